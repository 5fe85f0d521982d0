/*
 * Edits the patient configurations kept in ConfigStore's shared list through a form, a spinner of
 * display names and add, update and remove buttons. The spinner's ArrayAdapter wraps configNames,
 * and the code keeps adapter index i naming store entry i. The exception is while a new-entry
 * draft sits at store index 0 with the spinner disabled. One click listener serves every button:
 * help buttons open a HelpDialog, add and update open, save or cancel a draft or overwrite an
 * entry by name through copyFormInto, and remove deletes the selected entry. onDestroy drops any
 * open draft, moves the selected entry to the front and saves the list, all under
 * ConfigStore.patientsLock.
 */
package com.valravik.health.at.home;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lets the user add, edit and remove patient configurations.
 */
public class PatientConfigActivity extends AppCompatActivity {

    /**
     * Backing list of the spinner adapter, so the adapter's insert and remove calls change this
     * list too; it is filled once in onCreate from the store's display names.
     */
    private final ArrayList<String> configNames = new ArrayList<>();
    private static String TAG = PatientConfigActivity.class.getName();
    private TextInputEditText familyNameField;
    private TextInputEditText givenNameField;
    private TextInputEditText secondNameField;
    private TextInputEditText prefixField;
    private TextInputEditText suffixField;
    private TextInputEditText configNameField;
    private TextInputEditText patientIdField;
    private TextInputEditText assigningAuthField;
    private Spinner configSpinner;
    private ArrayAdapter<String> configAdapter;
    private RadioButton dnsRadio;
    private RadioButton isoRadio;
    private RadioButton guidRadio;
    private Button addConfigButton;
    private Button updateConfigButton;
    private Context context;
    private ConfigHolder settingsHolder = new ConfigHolder();
    /**
     * True while no draft is open. The add branch sets it false when it puts a draft at store
     * index 0, and saving or cancelling sets it back. onDestroy reads it to learn whether index 0
     * is an unsaved draft.
     */
    private boolean addingNew = true;
    /**
     * Dialog from the last help click; onSaveInstanceState checks whether it is still showing and
     * dismisses it.
     */
    private HelpDialog helpDialog = null;
    private boolean helpShown = false;
    /**
     * Id of the last clicked view whose resource entry name ends in _help_button, saved so
     * onCreate can replay that click after recreation.
     */
    private int helpButtonId = 0;
    /**
     * Store index of the entry shown in the form, kept in step with the spinner; onDestroy moves
     * that entry to the front before saving.
     */
    private int selectedIndex = 0;
    /**
     * Shows the store entry at the picked spinner position, which relies on the adapter and the
     * store sharing one order.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
            showConfig(ConfigStore.getPatients().get(position));
            selectedIndex = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };
    /**
     * Handles the help buttons, the three config buttons and the radio buttons; the radio ids
     * match no branch, so their clicks pass the help-name check and do nothing else.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Each help button records its id here before its branch below builds the dialog.
            // Views without an id are skipped because getResourceEntryName needs a real resource
            // id.
            if (v.getId() != View.NO_ID && getResources().getResourceEntryName(v.getId()).endsWith("_help_button")) helpButtonId = v.getId();

            // Each help branch pairs an asset page with a title string and replaces any earlier
            // helpDialog reference.
            if (id == R.id.patient_save_help_button) {
                AppLog.logMessage(TAG, context, "d", "HH2: Save buttons Help button clicked");
                helpDialog = new HelpDialog(context, "file:///android_asset/patient_save_help.html", R.string.patient_save_help_title);
            } else if (id == R.id.patient_config_name_help_button) {
                AppLog.logMessage(TAG, context, "d", "HH2: Config name Help button clicked");
                helpDialog = new HelpDialog(context, "file:///android_asset/patient_config_name_help.html", R.string.patient_config_name_help_title);
            } else if (id == R.id.patient_family_name_help_button) {
                AppLog.logMessage(TAG, context, "d", "HH2: Family name Help button clicked");
                helpDialog = new HelpDialog(context, "file:///android_asset/patient_family_name_help.html", R.string.patient_family_name_help_title);
            } else if (id == R.id.patient_given_name_help_button) {
                AppLog.logMessage(TAG, context, "d", "HH2: Given name Help button clicked");
                helpDialog = new HelpDialog(context, "file:///android_asset/patient_given_name_help.html", R.string.patient_given_name_help_title);
            } else if (id == R.id.patient_second_name_help_button) {
                AppLog.logMessage(TAG, context, "d", "HH2: Second name Help button clicked");
                helpDialog = new HelpDialog(context, "file:///android_asset/patient_second_name_help.html", R.string.patient_second_name_help_title);
            } else if (id == R.id.prefix_help_button) {
                AppLog.logMessage(TAG, context, "d", "HH2: Prefix Help button clicked");
                helpDialog = new HelpDialog(context, "file:///android_asset/prefix_help.html", R.string.prefix_help_title);
            } else if (id == R.id.suffix_help_button) {
                AppLog.logMessage(TAG, context, "d", "HH2: Suffix Help button clicked");
                helpDialog = new HelpDialog(context, "file:///android_asset/suffix_help.html", R.string.suffix_help_title);
            } else if (id == R.id.patient_id_help_button) {
                AppLog.logMessage(TAG, context, "d", "HH2: Patient id Help button clicked");
                helpDialog = new HelpDialog(context, "file:///android_asset/patient_id_help.html", R.string.patient_id_help_title);
            } else if (id == R.id.assigning_auth_help_button) {
                AppLog.logMessage(TAG, context, "d", "HH2: Assigning authority help button clicked");
                helpDialog = new HelpDialog(context, "file:///android_asset/assigning_auth_help.html", R.string.assigning_auth_help_title);
            } else if (id == R.id.authority_types_help_button) {
                AppLog.logMessage(TAG, context, "d", "HH2: Authority type Help button clicked");
                helpDialog = new HelpDialog(context, "file:///android_asset/assigning_auth_type_help.html", R.string.assigning_auth_type_help_title);
            } else if (id == R.id.btn_add_config) {
                // Toggles draft mode. Opening (addingNew true) makes the button Save New and
                // update Cancel New, locks remove and the spinner, and puts an empty Contact at
                // store index 0 with no adapter entry. Saving (addingNew false) lets copyFormInto
                // move the draft to index 0 after dropping any same-named entry, then inserts and
                // selects its name at adapter index 0, so store and adapter line up again.
                String btnsText = addingNew ? "Save New" : "Add New";
                addConfigButton.setText(btnsText);
                if (addingNew) {
                    updateConfigButton.setText("Cancel New");
                    findViewById(R.id.btn_remove_config).setEnabled(false);
                    configSpinner.setEnabled(false);
                    Contact tempSession = new Contact();
                    ConfigStore.getPatients().add(0, tempSession);
                    showConfig(tempSession);
                } else {
                    updateConfigButton.setText("Save/Update");
                    findViewById(R.id.btn_remove_config).setEnabled(true);
                    configSpinner.setEnabled(true);
                    selectedIndex = 0;
                    copyFormInto(ConfigStore.getPatients().get(0));
                    configAdapter.insert(ConfigStore.getPatients().get(0).getDisplayName(), 0);
                    configSpinner.setSelection(0);
                }
                configAdapter.setNotifyOnChange(true);
                addingNew = !addingNew;
                return;
            } else if (id == R.id.btn_update_config) {
                // Outside draft mode this saves the form as a new Contact that replaces any
                // same-named entry and goes first in both lists. Example: store [A, B] and a form
                // named B: copyFormInto drops B from store and adapter and adds the new B at 0,
                // giving store [B, A], and the insert below gives adapter [B, A].
                if (addingNew) {
                    Contact tempSession = new Contact();
                    copyFormInto(tempSession);
                    configAdapter.insert(tempSession.getDisplayName(), 0);
                    configAdapter.setNotifyOnChange(true);
                    selectedIndex = 0;
                    configSpinner.setSelection(0);
                } else {
                    // Cancel New: the draft at store index 0 is dropped and the buttons, spinner
                    // and addingNew return to normal.
                    updateConfigButton.setText("Save/Update");
                    findViewById(R.id.btn_remove_config).setEnabled(true);
                    configSpinner.setEnabled(true);
                    addingNew = !addingNew;
                    addConfigButton.setText("Add New");
                    ConfigStore.getPatients().remove(0);   //tempSession
                }
            } else if (id == R.id.btn_remove_config) {
                // Deletes the selected entry at the same index in store and adapter, then shows
                // the entry that slid into pos. Example: with three entries, removing pos 2 leaves
                // a count of two, 2 > 2 fails, and the fields are cleared with selectedIndex 0.
                int pos = configSpinner.getSelectedItemPosition();
                // An empty spinner has no selection, so there is nothing to remove.
                if (pos == AdapterView.INVALID_POSITION) {
                    return;
                }
                ConfigStore.getPatients().remove(pos);
                configAdapter.remove(configAdapter.getItem(pos));
                configAdapter.setNotifyOnChange(true);
                if (configAdapter.getCount() > pos) {
                    showConfig(ConfigStore.getPatients().get(pos));
                    selectedIndex = pos;
                } else {
                    clearFields();
                    selectedIndex = 0;
                }
            }
        }
    };

    /**
     * Blanks the eight text fields; the radio buttons keep their state.
     */
    private void clearFields() {
        familyNameField.setText("");
        givenNameField.setText("");
        secondNameField.setText("");
        prefixField.setText("");
        suffixField.setText("");
        configNameField.setText("");
        patientIdField.setText("");
        assigningAuthField.setText("");
    }

    /**
     * Installs the toolbar as the action bar with an up arrow; onOptionsItemSelected finishes the
     * activity when that arrow is pressed.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.patient_config);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

    }

    /**
     * Writes the form into target, drops the first store entry whose display name equals target's
     * (and that name from the adapter), then puts target at store index 0. At most one match is
     * removed besides target itself, which is taken out first if already stored. The caller must
     * add the name to the adapter itself. If no radio is checked,
     * target's type is left unchanged.
     */
    private void copyFormInto(Contact target) {
        // Field-to-setter pairs: prefix goes to title, suffix to nickname, patient id to code
        // system and assigning authority to code. showConfig reads the same pairs back, so both
        // must change together.
        target.setDisplayName(configNameField.getText().toString());
        target.setFamilyName(familyNameField.getText().toString());
        target.setTitle(prefixField.getText().toString());
        target.setGivenName(givenNameField.getText().toString());
        target.setMiddleName(secondNameField.getText().toString());
        target.setCodeSystem(patientIdField.getText().toString());
        target.setNickname(suffixField.getText().toString());
        target.setCode(assigningAuthField.getText().toString());
        if (dnsRadio.isChecked()) {
            target.setType(Contact.Kind.DNS.toString());
        } else if (isoRadio.isChecked()) {
            target.setType(Contact.Kind.ISO.toString());
        } else if (guidRadio.isChecked()) {
            target.setType(Contact.Kind.GUID.toString());
        } // end of if-else
        // Remove this config from the list if it already exists
        Iterator<Contact> it = ConfigStore.getPatients().iterator();
        // An explicit Iterator is needed because entries are removed mid-scan; removing through
        // the list inside a for-each would throw ConcurrentModificationException.
        while (it.hasNext()) {
            Contact item = it.next();
            if (item == target) {
                // An open draft is already in the store but not in the adapter.
                it.remove();
            } else if (item.getDisplayName().equals(target.getDisplayName())) {
                configAdapter.remove(target.getDisplayName());
                it.remove();
                break;
            }
        } // end of while(it.hasNext())
        ConfigStore.getPatients().add(0, target);  //always add at pos 0
    }

    /**
     * Wires the ten help buttons to clickListener; each id here has a matching branch in onClick,
     * so a new help button needs both.
     */
    private void bindHelpButtons() {
        Button button;
        button = findViewById(R.id.patient_save_help_button);
        button.setOnClickListener(clickListener);
        button = findViewById(R.id.patient_config_name_help_button);
        button.setOnClickListener(clickListener);
        button = findViewById(R.id.patient_family_name_help_button);
        button.setOnClickListener(clickListener);
        button = findViewById(R.id.patient_given_name_help_button);
        button.setOnClickListener(clickListener);
        button = findViewById(R.id.patient_second_name_help_button);
        button.setOnClickListener(clickListener);
        button = findViewById(R.id.prefix_help_button);
        button.setOnClickListener(clickListener);
        button = findViewById(R.id.suffix_help_button);
        button.setOnClickListener(clickListener);
        button = findViewById(R.id.patient_id_help_button);
        button.setOnClickListener(clickListener);
        button = findViewById(R.id.assigning_auth_help_button);
        button.setOnClickListener(clickListener);
        button = findViewById(R.id.authority_types_help_button);
        button.setOnClickListener(clickListener);

    }

    /**
     * Loads a Contact into the form with the same field pairs as copyFormInto. If its kind is none
     * of DNS, ISO or GUID, the radio buttons keep whatever was checked before.
     */
    private void showConfig(Contact config) {
        familyNameField.setText(config.getFamilyName());
        givenNameField.setText(config.getGivenName());
        secondNameField.setText(config.getMiddleName());
        prefixField.setText(config.getTitle());
        suffixField.setText(config.getNickname());
        configNameField.setText(config.getDisplayName());
        patientIdField.setText(config.getCodeSystem());
        assigningAuthField.setText(config.getCode());
        if (config.getKind() == Contact.Kind.DNS) {
            dnsRadio.setChecked(true);
        } else if (config.getKind() == Contact.Kind.ISO) {
            isoRadio.setChecked(true);
        } else if (config.getKind() == Contact.Kind.GUID) {
            guidRadio.setChecked(true);
        } else {
            return;
        } // end of if-else

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_config);

        setupToolbar();
        // Set before the help restore below, because clickListener uses context to build dialogs.
        context = this;

        bindHelpButtons();
        // Seeds a default entry when the store is empty, before the names are copied into
        // configNames.
        if (ConfigStore.getPatients().isEmpty()) {
            ConfigStore.addDefaultPatient(this);
        }
        for (Contact pSession : ConfigStore.getPatients()) {
            configNames.add(pSession.getDisplayName());
        }
        // Restore the help state when the activity is recreated
        if (savedInstanceState != null) {
            helpShown = savedInstanceState.getBoolean("Help");
            if (helpShown) {
                // Replays the saved help click through clickListener; the help branches use only
                // context and resources, so the form fields need not be bound yet. An id that
                // finds no view falls back to the general help page.
                View helpButton = findViewById(savedInstanceState.getInt("HelpButton", 0));
                if (helpButton != null) {
                    clickListener.onClick(helpButton);
                } else {
                    helpDialog = new HelpDialog(context, "file:///android_asset/layout_help.html", R.string.help_title);
                }
            } // end of if (helpShown)
        } // end of if (savedInstanceState != null)


        familyNameField = findViewById(R.id.edit_patient_family_name);
        givenNameField = findViewById(R.id.edit_patient_given_name);
        secondNameField = findViewById(R.id.edit_patient_second_name);
        prefixField = findViewById(R.id.edit_prefix);
        suffixField = findViewById(R.id.edit_suffix);
        configNameField = findViewById(R.id.edit_patientconfig_name);
        patientIdField = findViewById(R.id.edit_patient_id);
        assigningAuthField = findViewById(R.id.edit_assigning_auth);
        configSpinner = findViewById(R.id.settings_spinner);

        configAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                configNames
        );
        configAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
        );
        configSpinner.setAdapter(configAdapter);
        configSpinner.setOnItemSelectedListener(itemSelectedListener);
        dnsRadio = findViewById(R.id.radio_DNS);
        dnsRadio.setOnClickListener(clickListener);
        isoRadio = findViewById(R.id.radio_ISO);
        isoRadio.setOnClickListener(clickListener);
        guidRadio = findViewById(R.id.radio_GUID);
        guidRadio.setOnClickListener(clickListener);
        addConfigButton = (Button) findViewById(R.id.btn_add_config);
        addConfigButton.setOnClickListener(clickListener);
        updateConfigButton = (Button) findViewById(R.id.btn_update_config);
        updateConfigButton.setOnClickListener(clickListener);
        Button removeConfigButton = (Button) findViewById(R.id.btn_remove_config);
        removeConfigButton.setOnClickListener(clickListener);
        // selectedIndex is still 0 here, so the first stored entry is shown; an empty store
        // instead opens a new draft by simulating the add click.
        if (ConfigStore.getPatients().size() > 0) {
            showConfig(ConfigStore.getPatients().get(selectedIndex));
        } else {
            addConfigButton.performClick();
        }
    }

    /**
     * Moves the currently selected configuration to the front of the list
     * and saves the list.
     */
    @Override
    public void onDestroy() {
        // Held over the reorder and save so others using patientsLock never see the list mid-move.
        // Example: [A, B, C] with selectedIndex 2 becomes [C, A, B] before saving.
        synchronized (ConfigStore.patientsLock) {
            // A false addingNew means a draft still sits at index 0. Removing it first brings
            // store indexes back in line with selectedIndex, which does not change while the draft
            // is open.
            if (!addingNew) {
                ConfigStore.getPatients().remove(0);   // unsaved draft
            }
            if (!ConfigStore.getPatients().isEmpty()) {
                Contact keep = ConfigStore.getPatients().get(selectedIndex);
                ConfigStore.getPatients().remove(selectedIndex);
                ConfigStore.getPatients().add(0, keep);
            } // end of if
            // Saved while the lock is still held, so the stored order is the one just built.
            ConfigStore.savePatients(context);
        } // end of synchronized
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, whether or not it is the home arrow.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } // end of if
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "HH2: Saving  data for GUI refresh");
        // Records whether help is still visible, then dismisses the dialog before the activity
        // goes away; onCreate reads the same Help and HelpButton keys to reopen it.
        helpShown = helpDialog != null && helpDialog.isShowing();
        if (helpDialog != null) {
            helpDialog.dismiss();
        } // end of if
        outState.putBoolean("Help", helpShown);
        outState.putInt("HelpButton", helpButtonId);
        super.onSaveInstanceState(outState);
    }

}

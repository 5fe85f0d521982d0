package com.valravik.health.at.home;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Edits the configurations held in ConfigStore.soapConfigs. Outside add mode, adapter entry i is
 * the name of list entry i, so spinner positions index the list directly.
 */
public class SoapConfigActivity extends AppCompatActivity {
    private static String TAG = SoapConfigActivity.class.getName();
    private Context context;
    private TextInputEditText soapUrlField;
    private TextInputEditText stsPasswordField;
    private TextInputEditText passwordField;
    private TextInputEditText stsUrlField;
    private TextInputEditText claimsField;
    private TextInputEditText configNameField;
    private Spinner configSpinner;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> configNames = new ArrayList<>();
    /**
     * Used only as the outer instance needed to create ConfigHolder.SoapSettings objects; the
     * configurations themselves live in ConfigStore.soapConfigs.
     */
    private ConfigHolder configStore = new ConfigHolder();
    /**
     * True while no blank configuration is pending; the Add New and Save/Update buttons change
     * meaning when it is false.
     */
    private boolean isNewMode = true;
    private Button addButton;
    private Button updateButton;
    private HelpDialog helpDialog = null;
    private boolean helpShown = false;
    private int helpButtonId = 0;
    /**
     * Position of the configuration shown; onDestroy moves that entry to the front and makes it
     * current.
     */
    private int selectedPosition = 0;

    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

        // position indexes ConfigStore.soapConfigs directly, which depends on the adapter and the
        // list being kept in the same order.
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
            // Initialize the fields with the values of the selected config set

            showConfig(ConfigStore.soapConfigs.get(position));
            selectedPosition = position;
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() != View.NO_ID && getResources().getResourceEntryName(v.getId()).endsWith("_help_button")) helpButtonId = v.getId();

            switch (v.getId()) {
                case R.id.btn_add_config:
                    // Clicking the "Add New" button first disables everything
                    // and makes a blank configuration the active one
                    // After user clicks Add New the second time, it saves the configuration
                    String hint = isNewMode?"Save New":"Add New";
                    // The label is chosen from the state before the toggle below: entering add
                    // mode shows Save New, leaving it shows Add New.
                    addButton.setText(hint);
                    if (isNewMode) {
                        // Initialize fields to blank or default and disable until save or cancel button is pressed
                        updateButton.setText("Cancel New");
                        findViewById(R.id.btn_remove_config).setEnabled(false);
                        configSpinner.setEnabled(false);

                        // Create new config, set it to current and add to configuration list
                        ConfigHolder.SoapSettings store = configStore.new SoapSettings();
                        // The blank entry goes into the list but not the adapter until it is
                        // saved, so in add mode the list is one entry longer than the adapter. The
                        // spinner is disabled so its positions are never used against the shifted
                        // list.
                        ConfigStore.soapConfigs.add(0, store);
                        showConfig(store);
                    } else {
                        // Save the new configuration and enable UI elements
                        updateButton.setText("Save/Update");
                        findViewById(R.id.btn_remove_config).setEnabled(true);
                        configSpinner.setEnabled(true);
                        selectedPosition = 0;
                        // Save config, set it to current and add to configuration list
                        storeConfig(ConfigStore.soapConfigs.remove(0));
                        // storeConfig always leaves the saved entry at index 0, so inserting its
                        // name at 0 puts the adapter back in step with the list.
                        adapter.insert(ConfigStore.soapConfigs.get(0).getName(), 0);
                        configSpinner.setSelection(0);
                    }
                    adapter.setNotifyOnChange(true);
                    // Toggled after both branches, so each click alternates between entering and
                    // leaving add mode.
                    isNewMode = ! isNewMode;
                    break;
                case R.id.btn_update_config:
                    // With no add pending this button saves the fields as a configuration; in add
                    // mode it acts as Cancel New.
                    if (isNewMode) {
                        // Clicking the "Save/Update" button saves the current entries as a configuration
                        // After save, the name in configNameField is inserted at the top of the list
                        ConfigHolder.SoapSettings store = configStore.new SoapSettings();
                        // storeConfig drops the first stored entry with the same name, so saving
                        // under an existing name replaces that configuration instead of adding a
                        // second one.
                        storeConfig(store);
                        adapter.insert(store.getName(), 0);
                        configSpinner.setSelection(0);
                        adapter.setNotifyOnChange(true);
                        selectedPosition = 0;
                    } else {
                        // Cancel the adding the new configuration and enable UI elements
                        updateButton.setText("Save/Update");
                        findViewById(R.id.btn_remove_config).setEnabled(true);
                        configSpinner.setEnabled(true);
                        isNewMode = ! isNewMode;
                        addButton.setText("Add New");
                        // The pending blank entry never reached the adapter, so removing index 0
                        // from the list alone brings both back into the same order.
                        ConfigStore.soapConfigs.remove(0);
                    }
                    break;
                case R.id.btn_remove_config:
                    // Remove the current configuration
                    // and show the configuration now at that position (if any)
                    int current = configSpinner.getSelectedItemPosition();
                    if (current == AdapterView.INVALID_POSITION) break;
                    // Removed at the same index from both the list and the adapter to keep their
                    // order matched.
                    ConfigStore.soapConfigs.remove(current);
                    adapter.remove(adapter.getItem(current));
                    adapter.setNotifyOnChange(true);
                    // A following entry has moved into the removed slot, so it is shown instead of
                    // clearing the fields.
                    if (adapter.getCount() > current) {
                        showConfig(ConfigStore.soapConfigs.get(current));
                        selectedPosition = current;
                    } else {
                        // No config left at this position, so set the entry fields to unselected
                        clearFields();
                        // After removing the last entry the selection falls back to the first one,
                        // or to none if the list is now empty, which onDestroy checks.
                        selectedPosition = 0;
                    }
                    break;

                // Procedures for the "Help" button dialogs
                case R.id.soap_save_help_button:
                    // The dialog reference is kept so onSaveInstanceState can record whether it is
                    // showing and close it.
                    AppLog.logMessage(TAG, context, "i", "HH2: Config save Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/soap_save_help.html", R.string.soap_save_help_title);
                    break;
                case R.id.soap_name_help_button:
                    AppLog.logMessage(TAG, context, "i", "HH2: Config name Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/soap_name_help.html", R.string.soap_name_help_title);
                    break;
                case R.id.soap_url_help_button:
                    AppLog.logMessage(TAG, context, "i", "HH2: URL Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/soap_url_help.html", R.string.soap_url_help_title);
                    break;
                case R.id.soap_stsurl_help_button:
                    AppLog.logMessage(TAG, context, "i", "HH2: STS URL Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/soap_stsurl_help.html", R.string.soap_stsurl_help_title);
                    break;
                case R.id.soap_username_help_button:
                    AppLog.logMessage(TAG, context, "i", "HH2: STS Username Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/soap_username_help.html", R.string.soap_username_help_title);
                    break;
                case R.id.soap_password_help_button:
                    AppLog.logMessage(TAG, context, "i", "HH2: STS password Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/soap_password_help.html", R.string.soap_password_help_title);
                    break;
                case R.id.soap_claims_help_button:
                    AppLog.logMessage(TAG, context, "i", "HH2: STS URL Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/soap_claims_help.html", R.string.soap_claims_help_title);
                    break;

                default: // Button we are not responsible for
            }

        }
    };

    /**
     * Clear all the entry boxes
     */
    private void clearFields() {
        soapUrlField.setText("");
        stsUrlField.setText("");
        passwordField.setText("");
        stsPasswordField.setText("");
        claimsField.setText("");
        configNameField.setText("");
    }

    /**
     *   Initialize the toolbar
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.soap_config);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Transfer the values in the entry fields to a SoapSettings store and put it first in the list
     */
    private void storeConfig(ConfigHolder.SoapSettings configEntries) {
        configEntries.setToken(claimsField.getText().toString());
        configEntries.setName(configNameField.getText().toString());
        configEntries.setUrl(soapUrlField.getText().toString());
        configEntries.setStsPass(stsPasswordField.getText().toString());
        configEntries.setStsUrl(stsUrlField.getText().toString());
        // passwordField is bound to the STS username input, so it feeds setStsUser here and
        // showConfig fills it from getStsUser.
        configEntries.setStsUser(passwordField.getText().toString());
        Iterator<ConfigHolder.SoapSettings> iter = ConfigStore.soapConfigs.iterator();
        while(iter.hasNext()){
            // Names are compared exactly, case included, and only the first match is removed,
            // together with one adapter entry of that name.
            if (iter.next().getName().equals(configEntries.getName())) {
                // Remove the first configuration with the same name so the current one is first
                adapter.remove(configEntries.getName());
                // Removing through the iterator keeps the loop from throwing
                // ConcurrentModificationException.
                iter.remove();
                break;
            }
        }
        // Whether or not a match was found, the stored entry always ends up first in the list.
        ConfigStore.soapConfigs.add(0, configEntries);
    }

    /**
     * Add event handlers for all of the help buttons
     */
    private void setHelpListeners() {
        ((Button)findViewById(R.id.soap_save_help_button)).setOnClickListener(clickListener);
        ((Button)findViewById(R.id.soap_name_help_button)).setOnClickListener(clickListener);
        ((Button)findViewById(R.id.soap_url_help_button)).setOnClickListener(clickListener);
        ((Button)findViewById(R.id.soap_stsurl_help_button)).setOnClickListener(clickListener);
        ((Button)findViewById(R.id.soap_username_help_button)).setOnClickListener(clickListener);
        ((Button)findViewById(R.id.soap_password_help_button)).setOnClickListener(clickListener);
        ((Button)findViewById(R.id.soap_claims_help_button)).setOnClickListener(clickListener);
    }

    /**
     * Take the entries in a SoapSettings object and put them in the entry boxes
     * @param configEntries structure containing the entry values
     */
    private void showConfig(ConfigHolder.SoapSettings configEntries) {
        soapUrlField.setText(configEntries.getUrl());
        stsUrlField.setText(configEntries.getStsUrl());
        passwordField.setText(configEntries.getStsUser());
        stsPasswordField.setText(configEntries.getStsPass());
        claimsField.setText(configEntries.getToken());
        configNameField.setText(configEntries.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soap_config);
        setupToolbar();
        // Set before the defaults are loaded and before any help dialog is created, since both use
        // it.
        context = this;

        // Define listiners for help button popups
        setHelpListeners();

        // Add default configuration to ArrayList of configuration names and ConfigStore configuration store
        // (Generally happens just once when user first opens SoapConfig activity)
        if (ConfigStore.soapConfigs.isEmpty()) {         // Add default settings to list if it is empty
            // soapConfigs is static and outlives this activity; only an empty list is seeded from
            // the defaults, otherwise the names are rebuilt from it.
            ConfigHolder.SoapSettings store = configStore.new SoapSettings();
            store.loadDefaults(context);
            if (!store.getName().isEmpty()) { // Don't add if the default configuration has no name
                configNames.add(store.getName());
                ConfigStore.soapConfigs.add(store);
            }
        } else {                  // Build list of configuration names from ConfigStore
            for (ConfigHolder.SoapSettings config : ConfigStore.soapConfigs) {
                configNames.add(config.getName());
            }
        }
        // helpShown is assigned only when a saved state exists. On recreation the help dialog that
        // was showing is reopened from the "HelpButton" id, or the general layout help without one.
        if ((savedInstanceState != null) && (helpShown = savedInstanceState.getBoolean("Help"))) {
            View helpButton = findViewById(savedInstanceState.getInt("HelpButton", 0));
            if (helpButton != null) {
                clickListener.onClick(helpButton);
            } else {
                helpDialog = new HelpDialog(context, "file:///android_asset/layout_help.html", R.string.help_title);
            }
        }
        soapUrlField = (TextInputEditText) findViewById(R.id.edit_soapurl);
        stsUrlField = (TextInputEditText) findViewById(R.id.edit_stsurl);
        passwordField = (TextInputEditText) findViewById(R.id.edit_sts_username);
        stsPasswordField = (TextInputEditText) findViewById(R.id.edit_sts_password);
        claimsField = (TextInputEditText) findViewById(R.id.edit_claims);
        configNameField = (TextInputEditText) findViewById(R.id.edit_soapconfig_name);
        configSpinner = findViewById(R.id.settings_spinner);
        // The adapter wraps configNames itself, so adapter.insert and adapter.remove also change
        // configNames.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, configNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        configSpinner.setAdapter(adapter);
        configSpinner.setOnItemSelectedListener(spinnerListener);

        addButton = (Button) findViewById(R.id.btn_add_config);
        addButton.setOnClickListener(clickListener);
        updateButton = (Button) findViewById(R.id.btn_update_config);
        updateButton.setOnClickListener(clickListener);
        ((Button) findViewById(R.id.btn_remove_config)).setOnClickListener(clickListener);
        // Only the first entry's name is tested; an empty list or an unnamed first entry sends the
        // user straight into add mode.
        if (!ConfigStore.soapConfigs.isEmpty() && !ConfigStore.soapConfigs.get(0).getName().isEmpty()) {
            // A valid configuration exists, so initialize the fields with those values
            showConfig(ConfigStore.soapConfigs.get(selectedPosition));
        } else {
            // Simulate a click on "Add New" so user must create a configuration
            addButton.performClick();
        }
    }

    @Override
    public void onDestroy() {
        // A pending blank entry from add mode is dropped so it is neither saved nor shifts the positions
        if (!isNewMode) ConfigStore.soapConfigs.remove(0);
        // When exiting the activity, set the configuration that was most recently used to be first in the list
        if (!ConfigStore.soapConfigs.isEmpty()) {
            // Moving the selected entry to the front makes it the first configuration next time.
            // selectedPosition must be a valid index here. The configurations are saved even when
            // the list is empty.
            ConfigHolder.SoapSettings store = ConfigStore.soapConfigs.get(selectedPosition);
            ConfigStore.soapConfigs.remove(selectedPosition);
            ConfigStore.soapConfigs.add(0, store);
            ConfigStore.setCurrentSoapConfig(store);
        }

        // Save the SOAP configurations
        ConfigStore.saveSoapConfigs(context);
        super.onDestroy();
    }

    // Implement Back Button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Every menu item is reported as handled, including ones not matched above.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        Log.v(TAG, "HH2: Saving  data for GUI refresh");

        //Check to see if helps are open and close them
        helpShown = helpDialog != null && helpDialog.isShowing();
        // Closed before the state is saved; onCreate reopens a help dialog from the "Help" flag.
        if (helpDialog != null) helpDialog.dismiss();

        // Set the values of the bundle variables before calling the super onSaveInstanceState method
        outState.putBoolean("Help", helpShown);
        outState.putInt("HelpButton", helpButtonId);

        super.onSaveInstanceState(outState);
    } // end onSaveInstanceState()
}

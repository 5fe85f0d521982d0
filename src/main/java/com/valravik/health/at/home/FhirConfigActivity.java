/*
 * Lets the user browse, add, update and remove FHIR server configurations held in the static
 * ConfigStore.fhirConfigs list, where spinner positions are used as indices into that list.
 * showConfig copies one entry onto the form, and readFieldsInto copies the form back, drops any
 * entry with the same name and puts the result at index 0. The idle flag tracks a two-step add:
 * the first Add click puts a blank entry at index 0 of the list only, and Save New or Cancel New
 * ends it. On destroy the selected entry is moved to index 0, made current and the list is saved.
 * A help dialog is reopened after recreation from the flag and button id written in
 * onSaveInstanceState.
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
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

import app.phd.mapping.TransactionBundler;

import java.util.ArrayList;
import java.util.Iterator;

public class FhirConfigActivity extends AppCompatActivity {

    /**
     * Full class name, used as the tag for both AppLog and android.util.Log messages.
     */
    private static String logTag = FhirConfigActivity.class.getName();

    private TextInputEditText fhirUrlInput;
    private TextInputEditText oauthUrlInput;
    private TextInputEditText usernameInput;
    private TextInputEditText passwordInput;
    private TextInputEditText configNameInput;
    private TextInputEditText scopeInput;
    private TextInputEditText credentialIdInput;
    private TextInputEditText credentialSecretInput;
    private TextInputEditText norwayInput;

    private Spinner configSpinner;
    private Button addButton;
    private Button updateButton;

    /**
     * Backing list of configAdapter, so the adapter's insert and remove calls change it; outside
     * add mode its order matches ConfigStore.fhirConfigs position by position.
     */
    private ArrayList<String> configNames = new ArrayList<String>();
    private ArrayAdapter<String> configAdapter;

    private RadioButton radioV400, radioV350, radioV320;
    private CheckBox capsExchangeCheck, useOauthCheck, isFhirServerCheck;
    /**
     * Used only as the enclosing instance needed to construct ConfigHolder.FhirSettings
     * inner-class objects; the configurations themselves live in ConfigStore.fhirConfigs.
     */
    private ConfigHolder configStore = new ConfigHolder();
    private Context context;
    /**
     * True outside add mode. While false, ConfigStore.fhirConfigs holds one extra blank entry at
     * index 0 with no spinner item, so store positions are one ahead of spinner positions.
     */
    private boolean idle = true;

    private HelpDialog helpView = null;
    private boolean helpShowing = false;
    /**
     * Id of the last help button clicked, stored on rotation so the same help page can be
     * reopened; 0 until a help button is pressed.
     */
    private int helpButtonId = 0;
    /**
     * Spinner position of the entry shown on the form; onDestroy promotes the entry at this index,
     * so it has to stay below the list size.
     */
    private int selectedIndex = 0;

    /**
     * The spinner position is used directly as an index into ConfigStore.fhirConfigs, which relies
     * on the adapter and the store having the same order.
     */
    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                   int arg2, long arg3) {

            // show the selected config for editing
            showConfig(ConfigStore.fhirConfigs.get(arg2));
            selectedIndex = arg2;
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * One handler for the config buttons, help buttons, checkboxes and radio buttons; checkbox and
     * radio clicks match no case, so their state is read only when a config is saved.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            // Records which help button opened the dialog so onSaveInstanceState can store it; the
            // NO_ID check avoids asking for the resource name of a view without an id.
            if (button.getId() != View.NO_ID && getResources().getResourceEntryName(button.getId()).endsWith("_help_button")) helpButtonId = button.getId();

            switch (button.getId()) {
                case R.id.btn_remove_config: {
                    int current = configSpinner.getSelectedItemPosition();
                    // No selection, for example on an empty spinner, so there is nothing to
                    // remove.
                    if (current == AdapterView.INVALID_POSITION) {
                        break;
                    }
                    // The same position is removed from the store and the adapter to keep them
                    // aligned; the adapter removes the first string equal to that name.
                    ConfigStore.fhirConfigs.remove(current);
                    configAdapter.remove(configAdapter.getItem(current));
                    configAdapter.setNotifyOnChange(true);
                    // The next entry slides into the removed position, e.g. removing position 1 of
                    // A,B,C leaves A,C and shows C; removing the last entry goes to the else
                    // branch instead.
                    if (configAdapter.getCount() > current) {
                        // now will be the index of any removed
                        showConfig(ConfigStore.fhirConfigs.get(current));
                        selectedIndex = current;
                    } else {
                        clearFields();
                        selectedIndex = 0;
                    }
                    break;
                }

                case R.id.btn_add_config: {
                    // need to toggle to "Add New"
                    String label = idle ? "Save New" : "Add New";
                    addButton.setText(label);

                    // First click starts add mode: the blank entry goes into the store only, and
                    // the spinner and remove button are disabled so no spinner position is used
                    // while the two lists are out of step.
                    if (idle) {
                        updateButton.setText("Cancel New");
                        findViewById(R.id.btn_remove_config).setEnabled(false);
                        configSpinner.setEnabled(false);
                        // add a new empty config entry and show it for input
                        ConfigHolder.FhirSettings config = configStore.new FhirSettings();
                        ConfigStore.fhirConfigs.add(0, config);
                        showConfig(config);
                    } else {
                        updateButton.setText("Save/Update");
                        findViewById(R.id.btn_remove_config).setEnabled(true);
                        configSpinner.setEnabled(true);
                        selectedIndex = 0;

                        // Add this value back to the adapter list and its config list
                        readFieldsInto(ConfigStore.fhirConfigs.get(0));
                        configAdapter.insert(ConfigStore.fhirConfigs.get(0).getName(),0);
                        configSpinner.setSelection(0);
                    }
                    configAdapter.setNotifyOnChange(true);
                    // Flipping after both branches is what starts or ends add mode; the cancel
                    // path in the update case flips it back as well.
                    idle = !idle;
                    break;
                }

                case R.id.btn_update_config: {
                    //update existing config with data

                    if (!idle) {
                        // cancel an existing add
                        updateButton.setText("Save/Update");
                        findViewById(R.id.btn_remove_config).setEnabled(true);
                        configSpinner.setEnabled(true);
                        idle = !idle;
                        addButton.setText("Add New");
                        //clear empty config from stored
                        ConfigStore.fhirConfigs.remove(0);

                        break;
                    }

                    // Update always builds a fresh entry from the form. readFieldsInto replaces an
                    // existing entry only on an exact name match; with a changed name the old
                    // entry stays and the edit is stored as an extra entry at index 0.
                    ConfigHolder.FhirSettings config = configStore.new FhirSettings();
                    readFieldsInto(config);

                    //add it to the spinner list
                    configAdapter.insert(config.getName(), 0);
                    configAdapter.setNotifyOnChange(true);
                    selectedIndex = 0;
                    configSpinner.setSelection(0);
                    break;
                }

                // Each help case logs the click and builds a HelpDialog for a bundled asset page;
                // keeping it in helpView lets onSaveInstanceState check and dismiss it.
                case R.id.fhir_caps_exchange_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: Use Capability Exchange Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_use_caps_exchange_help.html",
                            R.string.fhir_caps_exchange_help_title);
                    break;
                }
                case R.id.fhir_use_oauth_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: Use oAuth Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_use_oauth_help.html",
                            R.string.fhir_use_oauth_help_title);
                    break;
                }
                case R.id.fhir_isfhirserver_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: Is Fhir server Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_isfhirserver_help.html",
                            R.string.fhir_isfhirserver_help_title);
                    break;
                }
                case R.id.fhir_version_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: FHIR version Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_version_help.html",
                            R.string.fhir_version_help_title);
                    break;
                }

                case R.id.fhir_name_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: Config name Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_name_help.html",
                            R.string.fhir_name_help_title);
                    break;
                }
                case R.id.fhir_url_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: URL Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_url_help.html",
                            R.string.fhir_url_help_title);
                    break;
                }
                case R.id.fhir_oauth_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: oAuth URL Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_oauthurl_help.html",
                            R.string.fhir_oauth_help_title);
                    break;
                }
                case R.id.fhir_username_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: oAuth Username Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_username_help.html",
                            R.string.fhir_username_help_title);
                    break;
                }
                case R.id.fhir_password_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: STS password Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_password_help.html",
                            R.string.fhir_password_help_title);
                    break;
                }
                case R.id.fhir_oauth_credential_id_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: oAuth Credential ID Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_credential_id_help.html",
                            R.string.fhir_oauth_credential_id_help_title);
                    break;
                }
                case R.id.fhir_oauth_credential_secret_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: oAuth Credential Secret Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_credential_secret_help.html",
                            R.string.fhir_oauth_credential_secret_help_title);
                    break;
                }
                case R.id.fhir_oauth_scope_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: oAuth Scope Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_scope_help.html",
                            R.string.fhir_oauth_scope_help_title);
                    break;
                }
                case R.id.fhir_norway_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: Norway logical id Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_norway_help.html",
                            R.string.fhir_norway_help_title);
                    break;
                }
                case R.id.fhir_save_help_button: {
                    AppLog.logMessage(logTag, context, "i", "HH2: Save buttons Help button clicked");
                    helpView = new HelpDialog(context, "file:///android_asset/fhir_save_help.html",
                            R.string.fhir_save_help_title);
                    break;
                }
            }
        }
    };

    /**
     * Empties only the text inputs; checkboxes and version radio buttons keep their last state.
     */
    private void clearFields() {
        fhirUrlInput.setText("");
        oauthUrlInput.setText("");
        usernameInput.setText("");
        passwordInput.setText("");
        norwayInput.setText("");
        configNameInput.setText("");
        scopeInput.setText("");
        credentialIdInput.setText("");
        credentialSecretInput.setText("");
    }

    /**
     * Enables the up arrow, whose press reaches onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

        toolbar.setTitle(R.string.fhir_config);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Copies the form into config and makes config the first entry of ConfigStore.fhirConfigs;
     * config is either already in the list (the blank add-mode entry) or new (an update).
     */
    private void readFieldsInto(ConfigHolder.FhirSettings config) {
        // read details off UI into the given FhirSettings object
        config.setName(configNameInput.getText().toString());
        config.setServerUrl(fhirUrlInput.getText().toString());
        config.setOauthPass(passwordInput.getText().toString());
        config.setOauthUrl(oauthUrlInput.getText().toString());
        config.setOauthUser(usernameInput.getText().toString());
        config.setCredentialId(credentialIdInput.getText().toString());
        config.setCredentialSecret(credentialSecretInput.getText().toString());
        config.setOauthScope(scopeInput.getText().toString());
        config.setCustomHeader(norwayInput.getText().toString());
        // The checkbox-to-setter pairing here mirrors showConfig, so each value goes back to the
        // box it came from.
        config.setSslEnabled(useOauthCheck.isChecked());
        config.setLogEnabled(capsExchangeCheck.isChecked());
        config.setVerifyCert(isFhirServerCheck.isChecked());
        // If no version radio is checked, the config keeps the version it already had.
        if (radioV400.isChecked()) {
            config.setFhirVersion(TransactionBundler.FhirRelease.R_400);
        } else if (radioV350.isChecked()) {
            config.setFhirVersion(TransactionBundler.FhirRelease.R_350);
        } else if (radioV320.isChecked()) {
            config.setFhirVersion(TransactionBundler.FhirRelease.R_320);
        }

        // remove any existing with same name and
        // insert into current data and list
        for (Iterator<ConfigHolder.FhirSettings> it = ConfigStore.fhirConfigs.iterator(); it.hasNext();) {
            ConfigHolder.FhirSettings cfg = it.next();
            // Exact, case-sensitive match. The loop stops at the first hit, so at most one other
            // entry is dropped.
            if (cfg == config) {
                it.remove();
            } else if (cfg.getName().equals(config.getName())) {
                // found one with same name - remove old
                configAdapter.remove(config.getName());
                it.remove();
                break;
            }
        }

        // Callers insert the name at spinner position 0 after this, keeping store and spinner
        // aligned.
        ConfigStore.fhirConfigs.add(0,config);
    }

    /**
     * All help buttons share clickListener, which picks the page by view id.
     */
    private void bindHelpButtons() {
        Button button;
        button = (Button) findViewById(R.id.fhir_save_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_name_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_url_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_oauth_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_username_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_password_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_norway_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_oauth_scope_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_oauth_credential_id_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_oauth_credential_secret_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_caps_exchange_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_use_oauth_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_isfhirserver_help_button);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(R.id.fhir_version_help_button);
        button.setOnClickListener(clickListener);

    }

    /**
     * Fills the form from config; a version other than the three handled leaves the radio buttons
     * as they were.
     */
    private void showConfig(ConfigHolder.FhirSettings config) {
        fhirUrlInput.setText(config.getServerUrl());
        oauthUrlInput.setText(config.getOauthUrl());
        usernameInput.setText(config.getOauthUser());
        passwordInput.setText(config.getOauthPass());
        norwayInput.setText(config.getCustomHeader());
        configNameInput.setText(config.getName());
        scopeInput.setText(config.getOauthScope());
        credentialIdInput.setText(config.getCredentialId());
        credentialSecretInput.setText(config.getCredentialSecret());
        isFhirServerCheck.setChecked(config.isVerifyCert());
        useOauthCheck.setChecked(config.isSslEnabled());
        capsExchangeCheck.setChecked(config.isLogEnabled());
        if (config.getFhirVersion() == TransactionBundler.FhirRelease.R_400) {
            radioV400.setChecked(true);
        } else if (config.getFhirVersion() == TransactionBundler.FhirRelease.R_350) {
            radioV350.setChecked(true);
        } else if (config.getFhirVersion() == TransactionBundler.FhirRelease.R_320) {
            radioV320.setChecked(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fhir_config);

        setupToolbar();

        context = this;

        bindHelpButtons();

        // Seeds the store with defaults on first use; otherwise the spinner names are taken from
        // the existing entries in list order.
        if (ConfigStore.fhirConfigs.isEmpty()) {
            // copy default settings into local copies
            ConfigHolder.FhirSettings config = configStore.new FhirSettings();
            config.loadDefaults(context);
            configNames.add(config.getName());
            ConfigStore.fhirConfigs.add(config);
        }
        else {
            for (ConfigHolder.FhirSettings config : ConfigStore.fhirConfigs) {
                configNames.add(config.getName());
            }
        }

        // restore the help dialog after recreation
        if (savedInstanceState != null) {
            // The dialog was dismissed in onSaveInstanceState. Here the one that was showing is
            // reopened from the "HelpButton" id, or the general help page without one.
            helpShowing = savedInstanceState.getBoolean("Help");
            // This runs before the input views are looked up; the help cases need only context and
            // logTag, so the order works.
            if (helpShowing) {
                View helpButton = findViewById(savedInstanceState.getInt("HelpButton", 0));
                if (helpButton != null) {
                    // Reopening through clickListener records helpButtonId again, so a further
                    // rotation restores the same page.
                    clickListener.onClick(helpButton);
                } else {
                    helpView = new HelpDialog(context, "file:///android_asset/layout_help.html",
                            R.string.help_title);
                }
            }
        }

        fhirUrlInput = (TextInputEditText) findViewById(R.id.edit_fhirurl);
        oauthUrlInput = (TextInputEditText) findViewById(R.id.edit_oauthurl);
        usernameInput = (TextInputEditText) findViewById(R.id.edit_oauth_username);
        passwordInput = (TextInputEditText) findViewById(R.id.edit_oauth_password);
        scopeInput = (TextInputEditText) findViewById(R.id.edit_oauth_scope);
        configNameInput = (TextInputEditText) findViewById(R.id.edit_fhirconfig_name);
        credentialIdInput = (TextInputEditText) findViewById(R.id.edit_oauth_credentail_id);
        credentialSecretInput = (TextInputEditText) findViewById(R.id.edit_oauth_credentail_secret);
        norwayInput = (TextInputEditText) findViewById(R.id.edit_norway);
        configSpinner = (Spinner) findViewById(R.id.settings_spinner);

        // Spinner config names is updated when new entry or name change
        configAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, configNames);
        configAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        configSpinner.setAdapter(configAdapter);
        configSpinner.setOnItemSelectedListener(spinnerListener);

        capsExchangeCheck = (CheckBox) findViewById(R.id.chk_caps_exchange);
        capsExchangeCheck.setOnClickListener(clickListener);

        useOauthCheck = (CheckBox) findViewById(R.id.chk_use_oauth);
        useOauthCheck.setOnClickListener(clickListener);

        isFhirServerCheck = (CheckBox) findViewById(R.id.chk_isfhirserver);
        isFhirServerCheck.setOnClickListener(clickListener);

        radioV400 = (RadioButton) findViewById(R.id.radio_v400);
        radioV400.setOnClickListener(clickListener);
        radioV350 = (RadioButton) findViewById(R.id.radio_v350);
        radioV350.setOnClickListener(clickListener);
        radioV320 = (RadioButton) findViewById(R.id.radio_v320);
        radioV320.setOnClickListener(clickListener);
        addButton = (Button) findViewById(R.id.btn_add_config);
        addButton.setOnClickListener(clickListener);
        updateButton = (Button) findViewById(R.id.btn_update_config);
        updateButton.setOnClickListener(clickListener);
        Button clearButton = (Button) findViewById(R.id.btn_remove_config);
        clearButton.setOnClickListener(clickListener);

        // Show current active config details - otherwise trigger add new
        if (ConfigStore.fhirConfigs.size() > 0 && !ConfigStore.fhirConfigs.get(0).getName().isEmpty()) {
            // selectedIndex is 0 on a fresh activity, so this shows the first entry. An empty
            // first name counts as nothing present, and performClick runs the Add handler with
            // idle true to open a blank entry for input.
            showConfig(ConfigStore.fhirConfigs.get(selectedIndex));
        } else {
            // Request adding a new config as nothing present
            addButton.performClick();
        }

    }

    @Override
    public void onDestroy() {

        // Index 0 is treated as the active config, so the selection is moved there before saving.
        // For example, with selectedIndex 2, entries A,B,C become C,A,B.
        // An unfinished add is dropped so the store lines up with the spinner again.
        if (!idle) {
            ConfigStore.fhirConfigs.remove(0);
        }
        // Skipped on an empty list, which can follow removing every entry; the save below still
        // runs.
        if (!ConfigStore.fhirConfigs.isEmpty()) {
            // promote current selection when closing
            ConfigHolder.FhirSettings config = ConfigStore.fhirConfigs.get(selectedIndex);
            ConfigStore.fhirConfigs.remove(selectedIndex);
            ConfigStore.fhirConfigs.add(0,config);

            // make it the current config
            ConfigStore.setCurrentFhirConfig(config);
        }

        // Runs after the reorder, so the saved order starts with the promoted entry.
        ConfigStore.saveFhirConfigs(context);
        super.onDestroy();
    }

    /**
     * Returns true for every item, not only home, so all menu selections are reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        Log.v(logTag, "HH2: Saving  data for GUI refresh");

        // Checked before dismiss, because after dismissing, isShowing would report false.
        helpShowing = (helpView != null && helpView.isShowing());
        if (helpView != null) helpView.dismiss();

        savedInstanceState.putBoolean("Help", helpShowing);
        // Stored even when no dialog was showing; onCreate reads it only when the Help flag is
        // true.
        savedInstanceState.putInt("HelpButton", helpButtonId);
        super.onSaveInstanceState(savedInstanceState);
    }

}

/*
 * Edits the single APS server configuration held in ConfigStore.apsConfig through a form of text
 * fields, a spinner of names and a set of help buttons. onCreate loads or initializes the
 * configuration, binds the fields and fills them through showConfig. The Update button writes the
 * form back with copyFormToConfig and adds the entered name to the top of the spinner list.
 * Whether a help dialog was showing, and the id of the button that opened it, survive recreation
 * through the instance-state bundle. The configuration is persisted in onDestroy.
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
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

public class ApsConfigActivity extends AppCompatActivity {

    private static String logTag = FhirConfigActivity.class.getName();
    private Context context;
    private ArrayAdapter<String> configAdapter;
    /**
     * Backing list for the spinner; it starts with the current configuration name and gains one
     * entry at index 0 per Update click, so the same name can appear several times.
     */
    private ArrayList<String> configNames = new ArrayList<String>();

    private TextInputEditText configNameField;
    private TextInputEditText urlField;
    private TextInputEditText usernameField;

    private TextInputEditText passwordField;
    private TextInputEditText oauthUrlField;
    private TextInputEditText scopeField;

    private TextInputEditText credentialIdField;
    private TextInputEditText credentialSecretField;

    private HelpDialog helpDialog = null;
    private boolean helpShown = false;
    /**
     * Id of the last help button clicked; the Update button is excluded, so a restored state can
     * only reopen a help page. Stays 0 if no help button was clicked.
     */
    private int helpButtonId = 0;

    /**
     * Index into configNames of the last selection; reset to 0 after Update because the new name
     * is inserted at the top.
     */
    private  int selectedIndex = 0;

    /**
     * Every selection reloads the form from the single ConfigStore.apsConfig; the position is only
     * recorded in selectedIndex.
     */
    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Every position shows the same object, so picking any entry reloads the form from the
            // stored configuration and discards unsaved edits.
            showConfig(ConfigStore.apsConfig);
            selectedIndex = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            ;
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The id is recorded before dispatch so onSaveInstanceState can save it even if the
            // dialog is still open.
            if (view.getId() != R.id.btn_update_config) helpButtonId = view.getId();
            switch (view.getId()) {
                case R.id.btn_update_config:
                    // The form is copied first so the name inserted next is the one just typed;
                    // inserting at 0 shifts earlier names down, e.g. [A] becomes [B, A].
                    copyFormToConfig(ConfigStore.apsConfig);
                    configAdapter.insert(ConfigStore.apsConfig.getUsername(), 0);
                    configAdapter.setNotifyOnChange(true);
                    selectedIndex = 0;       // just added to the top of the list
                    break;
                case R.id.aps_name_help_button:
                    AppLog.logMessage(logTag, context, "i", "HH2: Config name Help button clicked");
                    // Each help case logs and replaces helpDialog, so onSaveInstanceState checks
                    // only the most recently opened dialog.
                    helpDialog = new HelpDialog(context, "file:///android_asset/aps_name_help.html", R.string.aps_name_help_title);
                    break;
                case R.id.aps_url_help_button:
                    AppLog.logMessage(logTag, context, "i", "HH2: URL Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/aps_url_help.html", R.string.aps_url_help_title);
                    break;
                case R.id.aps_oauth_help_button:
                    AppLog.logMessage(logTag, context, "i", "HH2: oAuth URL Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/aps_oauthurl_help.html", R.string.aps_oauth_help_title);
                    break;
                case R.id.aps_update_config_help_button:
                    AppLog.logMessage(logTag, context, "i", "HH2: Update config button Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/aps_save_help.html", R.string.aps_save_help_title);
                    break;
                case R.id.aps_username_help_button:
                    AppLog.logMessage(logTag, context, "i", "HH2: oAuth Username Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/aps_username_help.html", R.string.aps_username_help_title);
                    break;
                case R.id.aps_password_help_button:
                    AppLog.logMessage(logTag, context, "i", "HH2: STS password Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/aps_password_help.html", R.string.aps_password_help_title);
                    break;
                case R.id.aps_oauth_scope_help_button:
                    AppLog.logMessage(logTag, context, "i", "HH2: oAuth Scope Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/aps_scope_help.html", R.string.aps_oauth_scope_help_title);
                    break;
                case R.id.aps_oauth_credential_id_help_button:
                    AppLog.logMessage(logTag, context, "i", "HH2: oAuth Credential ID Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/aps_credential_id_help.html", R.string.aps_oauth_credential_id_help_title);
                    break;
                case R.id.aps_oauth_credential_secret_help_button:
                    AppLog.logMessage(logTag, context, "i", "HH2: oAuth Credential Secret Help button clicked");
                    helpDialog = new HelpDialog(context, "file:///android_asset/aps_credential_secret_help.html", R.string.aps_oauth_credential_secret_help_title);
                    break;
            }
        }
    };

    private void setupToolbar() {
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.aps_config);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }


    /**
     * Writes all eight fields using the same pairing that showConfig reads back, so a value saved
     * here reappears in the same field. The pairs are config name and username, password field and
     * region, OAuth URL field and password, username field and token, and scope and tenant. URL,
     * client id and client secret map by name. Empty fields are stored as empty strings.
     */
    private void copyFormToConfig( ConfigHolder.ServerSettings config) {
        config.setUsername(configNameField.getText().toString());
        config.setUrl(urlField.getText().toString());
        config.setRegion(passwordField.getText().toString());
        config.setPassword(oauthUrlField.getText().toString());
        config.setToken(usernameField.getText().toString());
        config.setClientId(credentialIdField.getText().toString());
        config.setClientSecret(credentialSecretField.getText().toString());
        config.setTenant(scopeField.getText().toString());
    }

    /**
     * Wires the Update help button and each field's help button to the shared clickListener, which
     * tells them apart by view id.
     */
    private void bindHelpButtons() {
        Button helpButton = (Button) findViewById(R.id.aps_update_config_help_button);
        helpButton.setOnClickListener(clickListener);
        helpButton = (Button) findViewById(R.id.aps_name_help_button);
        helpButton.setOnClickListener(clickListener);
        helpButton = (Button) findViewById(R.id.aps_url_help_button);
        helpButton.setOnClickListener(clickListener);
        helpButton = (Button) findViewById(R.id.aps_oauth_help_button);
        helpButton.setOnClickListener(clickListener);
        helpButton = (Button) findViewById(R.id.aps_username_help_button);
        helpButton.setOnClickListener(clickListener);
        helpButton = (Button) findViewById(R.id.aps_password_help_button);
        helpButton.setOnClickListener(clickListener);
        helpButton = (Button) findViewById(R.id.aps_oauth_scope_help_button);
        helpButton.setOnClickListener(clickListener);
        helpButton = (Button) findViewById(R.id.aps_oauth_credential_id_help_button);
        helpButton.setOnClickListener(clickListener);
        helpButton = (Button) findViewById(R.id.aps_oauth_credential_secret_help_button);
        helpButton.setOnClickListener(clickListener);
    }

    /**
     * Requires all eight fields to have been bound in onCreate; called earlier, setText would run
     * on null references.
     */
    private void showConfig(ConfigHolder.ServerSettings config) {
        urlField.setText(config.getUrl());
        oauthUrlField.setText(config.getPassword());
        usernameField.setText(config.getToken());
        passwordField.setText(config.getRegion());
        configNameField.setText(config.getUsername());

        scopeField.setText(config.getTenant());
        credentialIdField.setText(config.getClientId());
        credentialSecretField.setText(config.getClientSecret());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aps_config);

        setupToolbar();

        context = this;
        bindHelpButtons();

        // An empty URL is treated as an unset configuration, so initialize runs before the
        // username is read for the spinner.
        if (ConfigStore.apsConfig.getUrl().isEmpty()) {
            ConfigStore.apsConfig.initialize(context);
        }

        configNames.add(ConfigStore.apsConfig.getUsername());

        // A help dialog open at rotation or process death is reopened from the "Help" flag and the
        // "HelpButton" id written in onSaveInstanceState.
        if (savedInstanceState != null) {
            helpShown = savedInstanceState.getBoolean("Help");
            if (helpShown) {
                // Replaying the click reopens the same help page and records helpButtonId again.
                // It runs before the form fields are bound, which works because the help cases
                // never touch them. If no view has the saved id, the general layout help is shown
                // instead.
                View helpButton = findViewById(savedInstanceState.getInt("HelpButton", 0));
                if (helpButton != null) {
                    clickListener.onClick(helpButton);
                } else {
                    helpDialog = new HelpDialog(context, "file:///android_asset/layout_help.html", R.string.help_title);
                }
            }
        }

        // Fields are bound before the spinner listener is attached and before showConfig, because
        // both write into them.
        urlField = (TextInputEditText)findViewById(R.id.edit_apsurl);
        oauthUrlField = (TextInputEditText)findViewById(R.id.edit_aps_oauthurl);
        usernameField = (TextInputEditText)findViewById(R.id.edit_aps_oauth_username);
        passwordField = (TextInputEditText)findViewById(R.id.edit_aps_oauth_password);

        scopeField = (TextInputEditText)findViewById(R.id.edit_aps_oauth_scope);
        configNameField = (TextInputEditText)findViewById(R.id.edit_apsconfig_name);
        credentialIdField = (TextInputEditText)findViewById(R.id.edit_aps_oauth_credentail_id);
        credentialSecretField = (TextInputEditText)findViewById(R.id.edit_aps_oauth_credentail_secret);

        Spinner spinner = (Spinner) findViewById(R.id.settings_spinner);

         // The adapter wraps configNames itself, so insert in the click listener changes that list
         // as well.
         configAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, configNames);
        configAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(configAdapter);

        spinner.setOnItemSelectedListener(spinnerListener);

        Button btnUpdate = (Button) findViewById(R.id.btn_update_config);
        btnUpdate.setOnClickListener(clickListener);

        showConfig(ConfigStore.apsConfig);
    }

    @Override
    public void onDestroy() {

        // The single APS configuration is saved before super.onDestroy.
        ConfigStore.saveApsConfig(context);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        // Returns true for every item, not only for Up.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.v(logTag, "HH2: Saving  data for GUI refresh");
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        helpShown = (helpDialog != null) && helpDialog.isShowing();
        if (helpDialog != null) {
            helpDialog.dismiss();
        }
        savedInstanceState.putBoolean("Help", helpShown);
        savedInstanceState.putInt("HelpButton", helpButtonId);

        super.onSaveInstanceState(savedInstanceState);
    }
}

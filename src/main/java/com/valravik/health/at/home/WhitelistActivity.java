/*
 * Lets the user view and edit PhdManager's allowed-name list and switch whitelisting on or off.
 * Names come from a 12-character entry turned into colon-separated pairs or from the known-device
 * list in the options menu; they are removed one at a time from the list rows or all at once
 * through the clear item. Entry and menu changes rebuild the WhitelistAdapter over
 * PhdManager.getAllowedNames(). The checkbox state is written to ConfigStore.whitelistingEnabled
 * and PhdManager.setVerbose only when the activity is destroyed.
 */
package com.valravik.health.at.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.valravik.manager.PhdInformation;
import com.valravik.manager.PhdManager;

import java.util.List;

public class WhitelistActivity extends AppCompatActivity {

    private static final String TAG = WhitelistActivity.class.getName();
    /**
     * Set to this in onCreate; the add listener uses it for the adapter and for toasts.
     */
    Context context;

    private ListView listView;
    private TextInputEditText addressInput;
    private CheckBox enableCheckBox;
    private WhitelistAdapter adapter;

    /**
     * Any 12 characters pass the length check, not only digits; "abcdefghijkl" is stored as
     * "ab:cd:ef:gh:ij:kl". An address already in the list is not added again, but the field is
     * cleared either way, and a new entry enables the checkbox.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (addressInput.getText() != null) {
                String addressStr = addressInput.getText().toString();
                if (addressStr.length() == 12) {
                    String address = addressStr.substring(0, 2) + ":" +
                            addressStr.substring(2, 4) + ":" +
                            addressStr.substring(4, 6) + ":" +
                            addressStr.substring(6, 8) + ":" +
                            addressStr.substring(8, 10) + ":" +
                            addressStr.substring(10, 12);
                    if (!PhdManager.getAllowedNames().contains(address)) {
                        PhdManager.getAllowedNames().add(address);
                        adapter = new WhitelistAdapter(context, PhdManager.getAllowedNames());
                        listView.setAdapter(adapter);
                        enableCheckBox.setEnabled(true);
                        adapter.notifyDataSetChanged();
                    }
                    addressInput.clearFocus();
                    addressInput.setText("");
                } else {
                    // Input of any other length stays in the field and only triggers a toast.
                    Toast.makeText(context, "Address entered " + addressStr + " must contain 12 digits", Toast.LENGTH_LONG).show();
                }
            }
        }
    };


    /**
     * Turns on up navigation, which onOptionsItemSelected handles by finishing the activity.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.tool_bar);

        toolbar.setTitle(R.string.configure_white_list);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_list);
        context = this;
        listView = findViewById(R.id.whitelist);
        Button addBtn = findViewById(R.id.whitelist_add_btn);
        addBtn.setOnClickListener(addClickListener);
        enableCheckBox = findViewById(R.id.chk_enable_whitelist);
        enableCheckBox.setChecked(ConfigStore.whitelistingEnabled);
        // The checkbox can be used only when whitelisting is already on or at least one name
        // exists.
        enableCheckBox.setEnabled(ConfigStore.whitelistingEnabled || PhdManager.getAllowedNames().size() > 0);
        Log.d(TAG, "Size of white list on entrance " + PhdManager.getAllowedNames().size());
        addressInput = findViewById(R.id.edit_whitelist);
        adapter = new WhitelistAdapter(this, PhdManager.getAllowedNames());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        setupToolbar();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.whitelist_menu, menu);
        // setOptionalIconsVisible is a restricted support-library API, which the annotation on
        // this method allows; it makes the menu items show their icons.
        if(menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The checkbox state is saved only here, so toggling it has no effect while the activity
        // is open.
        ConfigStore.whitelistingEnabled = enableCheckBox.isChecked();
        PhdManager.setVerbose(ConfigStore.whitelistingEnabled);
        Log.d(TAG, "Size of white list on exit " + PhdManager.getAllowedNames().size());
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int itemCode = item.getItemId();
        if (android.R.id.home == itemCode) {
            finish();
            return true;
        } else if (R.id.add_known_devices == itemCode) {
            // add all known devices to white list
            for (PhdInformation phdInfo : PhdManager.getKnownDevices()) {
                // Names already in the list and devices on HDP transport are skipped; any addition
                // enables the checkbox.
                if (!PhdManager.getAllowedNames().contains(phdInfo.getDeviceName())) {
                    if (phdInfo.getTransportType() != PhdInformation.TransportType.HDP) {
                        PhdManager.addAllowedName(phdInfo.getDeviceName());
                        enableCheckBox.setEnabled(true);
                    }
                }
            }
        } else if (R.id.clear_whitelist == itemCode) {
            // Clearing also unchecks and disables the checkbox and turns verbose off right away,
            // before onDestroy saves the unchecked state.
            PhdManager.setAllowedNames(null);
            enableCheckBox.setChecked(false);
            enableCheckBox.setEnabled(false);
            PhdManager.setVerbose(false);
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Reached only after a handled menu item; the adapter is recreated over whatever list
        // getAllowedNames now returns.
        adapter = new WhitelistAdapter(context, PhdManager.getAllowedNames());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        return true;
    }


    /* An adapter to handle displaying and editing the white list directly */
    static class WhitelistAdapter extends BaseAdapter {

        /**
         * The list passed in; removeDevice deletes through PhdManager.getAllowedNames(), so the
         * row shown matches the row deleted only while both refer to the same list.
         */
        private final List<String> devices;
        private final Context context;

        /**
         * Cached child views, stored as the row's tag so that recycled rows skip findViewById.
         */
        static class ViewHolder {
            public TextView addressView;
            public Button deleteButton;
        }

        public WhitelistAdapter(Context context, List<String> devices) {
            this.devices = devices;
            this.context = context;
        }

        @Override
        public int getCount() { return devices.size(); }

        @Override
        public Object getItem(int position) { return devices.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder;

            // A row view is inflated only when there is no recycled one to reuse.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewHolder = new ViewHolder();
                if (inflater != null) {
                    view = inflater.inflate(R.layout.whitelist_view, parent, false);
                    viewHolder.addressView = view.findViewById(R.id.whitelist_device_address);
                    viewHolder.deleteButton = view.findViewById(R.id.whitelist_delete_btn);
                    view.setTag(viewHolder);
                }
            }

            // The tag is read back for new and recycled rows alike.
            viewHolder = (ViewHolder) view.getTag();
            String address = devices.get(position);
            viewHolder.addressView.setText(address);
            // The listener is replaced on every call, so a recycled row deletes the position it
            // shows now.
            viewHolder.deleteButton.setOnClickListener(listener -> onDeleteClicked(position, listener));

            return view;
        }


        /**
         * Removes by index only when the index lies inside the list, then refreshes the rows; TAG
         * here is the activity's tag.
         */
        private void removeDevice(int position) {
            if (PhdManager.getAllowedNames().size() > position) {
                AppLog.logMessage(TAG, context, "i", "HH2: User deleting device " + devices.get(position) + " from white list");
                PhdManager.getAllowedNames().remove(position);
                notifyDataSetChanged();
            }
        }

        private void onDeleteClicked(int position, View v) {
            removeDevice(position);
        }
    }

}

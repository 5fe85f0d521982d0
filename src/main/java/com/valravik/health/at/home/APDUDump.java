/*
 * Lets the user pick a stored .apdu or .pcd01 dump from the app's private files and shows its
 * contents in a collapsible, checkable tree. The radio group picks which file list the selection
 * dialog offers and clears the tree. Choosing a file runs ApduDecoder or Hl7Reader against the
 * shared tree manager and adapter. The menu expands or collapses all nodes, deletes every dump
 * file and recreates the activity, or closes it on Up. onCreate builds the tree before loading the
 * file lists and calling switchDumpType, because switchDumpType clears the tree through
 * treeStateHelper.
 */
package com.valravik.health.at.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import pl.polidea.treeview.TreeViewList;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;

public class APDUDump extends AppCompatActivity {

    /**
     * Shared with whichever decoder is running, which fills it with nodes that the adapter then
     * displays.
     */
    private TreeStateManager<Long> treeManager = null;
    private CheckableTreeAdapter treeAdapter;
    /**
     * Passed to the adapter, which records checked node ids here.
     */
    private final Set<Long> selectedIds = new HashSet<>();
    private TreeBuilder<Long> treeStateHelper;

    private ArrayAdapter<String> pcd01Adapter;
    private ArrayAdapter<String> apduAdapter;
    /**
     * Points at either pcd01Adapter or apduAdapter and decides which files the selection dialog
     * lists.
     */
    private ArrayAdapter<String> currentAdapter;

    /**
     * Start the IO operation to either parse a .apdu file or a .pcd01 file and populate the tree
     *
     * @param fileName The name of the .apdu or .pcd01 file
     */
    private void openFile(String fileName) {
        try {
            FileInputStream openFile = openFileInput(fileName);
            IoAction ioAction;
            // The suffix alone picks the parser: .pcd01 files are read as text lines, and any
            // other name is decoded from the raw byte stream.
            if (fileName.endsWith(".pcd01")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(openFile));
                ioAction = new Hl7Reader(treeManager, treeAdapter, reader);
            } else {
                ioAction = new ApduDecoder(treeManager, treeAdapter, openFile);
            }
            ioAction.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filter a list of filenames to only include ones that end with a given suffix
     *
     * @param names  The array of filenames to filter
     * @param suffix The suffix required to remain in the filtered list
     */
    private ArrayList<String> filterFilesBySuffix(String[] names, String suffix) {
        // names.length is an upper bound on the result, so the list never grows.
        ArrayList<String> result = new ArrayList<>(names.length);
        for (String name : names) {
            if (name.endsWith(suffix)) {
                result.add(name);
            }
        }
        return result;
    }

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton selectedButton = findViewById(checkedId);
            // Maps by the button's label: "APDUs" gives 1 (APDU list) and any other label gives 0
            // (pcd01 list), so renaming the button changes the mapping.
            APDUDump.this.switchDumpType(selectedButton.getText().equals("APDUs") ? 1 : 0);
        }
    };

    private View.OnClickListener fileSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    APDUDump.this.currentAdapter.getContext())
                    .setTitle("Select a file...")
                    .setAdapter(APDUDump.this.currentAdapter,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the tapped position in currentAdapter, so getItem
                                    // returns the chosen file name.
                                    APDUDump.this.openFile(
                                            APDUDump.this.currentAdapter.getItem(which));
                                    dialog.dismiss();
                                }
                            }
                    ).create();
            alertDialog.show();
        }
    };

    /**
     * Setup the toolbar
     */
    private void setupToolbar() {
        Toolbar toolBar = findViewById(R.id.tool_bar);
        toolBar.setTitle(R.string.dumps);
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Load the list of .apdu and .pcd01 files into the ArrayAdapters
     */
    private void loadFileAdapters() {
        // The lists are fixed when the activity is created, so files saved later appear only after
        // a recreate.
        ArrayList<String> apduFiles = filterFilesBySuffix(fileList(), ".apdu");
        ArrayList<String> pcd01Files = filterFilesBySuffix(fileList(), ".pcd01");
        apduAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, apduFiles);
        pcd01Adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, pcd01Files);
        // switchDumpType(0) in onCreate overrides this choice right away.
        currentAdapter = apduAdapter;
    }

    private void switchDumpType(int dumpType) {
        if (dumpType == 0) {
            setTitle(R.string.pcd01_dialog);
            currentAdapter = pcd01Adapter;
        } else {
            setTitle(R.string.apdu_dialog);
            currentAdapter = apduAdapter;
        }
        // Clears nodes from the previous file so that two dump types are never mixed in one tree.
        treeStateHelper.clear();
    }

    void addMenuItem(Menu menu, int id) {
        // The string resource id serves as both the item id and the title source, which is why
        // onOptionsItemSelected compares item ids with R.string values.
        menu.add(0, id, 0, getString(id));
    }

    /**
     * Setup the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apdu);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setupToolbar();

        treeManager = new pl.polidea.treeview.InMemoryTreeStateManager<>();
        treeStateHelper = new TreeBuilder<>(treeManager);

        TreeViewList treeView = findViewById(R.id.treeView);
        treeAdapter = new CheckableTreeAdapter(this, selectedIds, treeManager, 4);
        treeView.setAdapter(treeAdapter);
        treeView.setCollapsible(true);
        treeView.setDividerHeight(1);

        loadFileAdapters();

        ((Button) findViewById(R.id.file_selector)).setOnClickListener(fileSelectListener);
        RadioGroup layoutRadio = findViewById(R.id.layout_radio);
        layoutRadio.setOnCheckedChangeListener(checkedChangeListener);
        // Starts on the pcd01 list and clears the tree.
        APDUDump.this.switchDumpType(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        addMenuItem(menu, R.string.expand_nodes);
        addMenuItem(menu, R.string.collapse_nodes);
        addMenuItem(menu, R.string.clear_debugging);

        return result;
    }

    /**
     * Handle the selection of a menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.expand_nodes) {
            // A null node stands for the root, so the whole tree is expanded;
            // collapseChildren(null) below collapses it the same way.
            treeManager.expandEverythingBelow(null);
            return true;
        } else if (item.getItemId() == R.string.collapse_nodes) {
            treeManager.collapseChildren(null);
            return true;
        } else if (item.getItemId() == R.string.clear_debugging) {
            // Deletes only the two dump types, then recreate rebuilds the file lists and the empty
            // tree.
            for (String fileName : fileList()) {
                if (fileName.endsWith(".apdu") || fileName.endsWith(".pcd01")) {
                    deleteFile(fileName);
                }
            }
            this.recreate();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}

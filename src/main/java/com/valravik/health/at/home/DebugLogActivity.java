/*
 * Keeps the received debug log in a static list, guarded by logLock, that outlives any one
 * instance of this screen. Each string arriving with the logAction broadcast is put at index 0.
 * The receiver is registered in onCreate and unregistered in onDestroy, and the visible flag marks
 * that span. Whenever the list changes, a new adapter is set on the list view, and the adapter
 * colours each row by its level prefix. The clear menu item empties the list under the same lock.
 */
package com.valravik.health.at.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the debug log lines that arrive by local broadcast, newest first.
 */
public class DebugLogActivity extends AppCompatActivity
{

    private static String TAG=DebugLogActivity.class.getName();
	public static ArrayList<String> logLines =new ArrayList<String>();
	public static long lastUpdate=0;
	public static String traceTag="TRACE";
	/**
	 * Set true in onCreate and false in onDestroy; nothing in this file reads it.
	 */
	static boolean visible = false;

	public static String logAction="dbLog";

	/**
	 * Held here around every change to logLines and lastUpdate.
	 */
	public static final Object logLock=new Object();


	private Toolbar toolbar;

	private void initToolbar()
	{
		toolbar=(Toolbar)findViewById(R.id.tool_bar);

		toolbar.setTitle("Debug Log");
		setSupportActionBar(toolbar);

		if(getSupportActionBar()!=null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	private Context context;
	class LogAdapter extends ArrayAdapter<String>
	{
		LogAdapter (Context context, int layoutResourceId,  List<String> text) {
			super(context, layoutResourceId, text);
		}
		
		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView tv = (TextView) view;
			// Blue is the default for a line without a known prefix; "E: timeout" turns red, while
			// "e: timeout" stays blue because startsWith is case-sensitive.
			int newColor = Color.rgb(0, 128, 255);
			String oneLine = tv.getText().toString();
			if (oneLine.startsWith("I: ")) newColor = Color.rgb(0, 127, 0);  //darker green
			else if (oneLine.startsWith("E: ")) newColor = Color.rgb(255, 0, 0);
			else if (oneLine.startsWith("W: ")) newColor = Color.rgb(255, 128, 0);
			else if (oneLine.startsWith("V: ")) newColor = Color.rgb(255, 50, 170);
			else if (oneLine.startsWith("D: ")) newColor = Color.rgb(255, 170, 50);
			tv.setTextColor(newColor);
			return view;
		}
	}

	private LogAdapter adapter;
	private BroadcastReceiver logReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			// An intent without a string under the logAction key leaves the list and view
			// unchanged.
			String message = intent.getStringExtra(logAction);
			if (message != null) {
				synchronized (logLock) {
					logLines.add(0, message);
					lastUpdate = System.currentTimeMillis();
				}

				// The new adapter wraps the same static list, so the view shows every stored line,
				// with the new one on top.
				adapter = new LogAdapter(context, android.R.layout.simple_list_item_1, logLines);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}

	};

	private ListView listView;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_debuglog);

		this.context = this;

		IntentFilter intent = new IntentFilter();
		// Only this action is registered, and it is also the extra key that onReceive reads.
		intent.addAction(logAction);
		//registers receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(logReceiver, intent);

		this.listView= (ListView)findViewById(R.id.debuglog_list);

		visible=true;
		// Lines stored before this screen opened appear at once, since logLines is static.
		adapter=new LogAdapter(this,android.R.layout.simple_list_item_1,logLines);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		initToolbar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.debuglog_menu, menu);
		// setOptionalIconsVisible lets overflow items show their icons; a menu of another type
		// skips this step.
		if(menu instanceof MenuBuilder) {
			((MenuBuilder)menu).setOptionalIconsVisible(true);
			}
		return true;
	}

	@Override
	public void onDestroy ()
	{
		visible=false;
		//unregister receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.clear_debuglog:
				// Cleared under logLock, the same lock the receiver holds while adding.
				synchronized(logLock)
				{
					logLines.clear();
				}

				adapter=new LogAdapter(this,android.R.layout.simple_list_item_1,logLines);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				return true;
			// The up arrow that initToolbar enables closes this screen.
			case android.R.id.home:
				finish();

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

}

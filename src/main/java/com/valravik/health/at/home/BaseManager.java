package com.valravik.health.at.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.agent.image.Nexus;
import app.lookup.CachedResolver;
import app.phd.mapping.FilterStore;
import app.phd.mapping.TransactionBundler;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.EnumEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MdcDictionary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.RtsaEntry;
import com.valravik.intermediary.TimeStruct;
import com.valravik.manager.ConnectionListener;
import com.valravik.manager.MdsEventListener;
import com.valravik.manager.Logger;
import com.valravik.manager.PhdInformation;
import com.valravik.manager.PhdManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Foreground service that runs the PHD manager and the APS thread, and broadcasts status,
 * log and measurement messages to the UI through local broadcasts.
 */
public class BaseManager extends Service
{
	private static final String TAG = BaseManager.class.getName();

	private PhdManager manager=null;
	
	/**
	 * Connection batches keyed by the hash code of their MDS intermediary
	 */
	private final HashMap <Integer,ConnectionBatch> intermediaries=new HashMap<Integer, ConnectionBatch>();
	
	/**
	 * Default observation configuration, built in onCreate
	 */
	private static ObservationInfo config;
	private FilterStore duplicateFilter;
	private ApsSessionThread apsThread;

	private TransactionBundler translator;
	private CachedResolver settings;
	
	
	
	// Registered for connecting, disconnecting and scanning events
	private final ConnectionListener statusListener = new ConnectionListener()
	{
		@Override
		public void onStateChanged(ConnectionState state, PhdInformation info, String errMessage)
		{
			String message;


			if (info != null) 
			{
				// Event from an actual device
				Log.i(TAG, "Status event: " + state.name() + " from device " + info.getDisplayName());
				
				switch(state)
				{
				case PAIRING:
					message = "Device " + info.getDisplayName() + " is pairing";
					broadcastMessage(message, "Show Toast Short",context);
					break;
				case PAIRED:
					message = "Device " + info.getDisplayName() + " paired";
					broadcastMessage(message, "Show Toast Short",context);
					break;
				case CONNECTING:
					message = "Status Event: Connecting to device " + info.getDisplayName();
				    broadcastState(context,"CONNECTING",info.getDeviceName());
					break;
				case CONNECTED:
					message = "Status Event: Connection from device " + info.getDisplayName();
				    broadcastState(context,"CONNECTED",info.getDeviceName());

					break;
				case DIS_READ:
					message = "Status Event: Device Information Service read on device " + info.getDisplayName();
					break;
				case SERVICE_DISCOVERY_DONE:
					message = "Status Event: Service discovery from device " + info.getDisplayName() + " done";
					break;
				case MDS_DONE:
					message = "Status Event: Mds and time info from device " + info.getDisplayName() + " complete";
					break;
				case MEASUREMENT_TRANSFER_READY:
					message = "Status Event: Measurements from device " + info.getDisplayName() + " are ready";
					break;
				case DISCONNECTED:
					// Device has disconnected						
					message = "Status Event: Disconnect from device " + info.getDisplayName();
				    broadcastState(context,"DISCONNECTED",info.getDeviceName());
					break;	
				case PROPRIETARY:
					message = "Device " + info.getDisplayName() + ": " + errMessage;
					broadcastMessage(message, "Show Toast Short",context);
					break;
				default:
					break;
				}
			}
			else 
			{
				Log.i(TAG, "Status event: " + state.name());

				// Not associated with an actual device
				switch(state)
				{
				case PROPRIETARY_DRIVER_INSTALLED:
					message = "A proprietary driver was found: " + errMessage;
					broadcastMessage(message, "Show Toast Short",context);					
					break;
				case PROPRIETARY_DRIVER_REMOVED:
					message = "A proprietary driver was removed";
					broadcastMessage(message, "Show Toast Short",context);					
					break;
				case SCANNING_PAUSED:
				case BTLE_SCAN_STARTED:
				case CLASSIC_SCAN_STARTED:
				case SCANNING_STOPPED:
					// UI can be updated to reflect scan state
					broadcastScanState(BaseManager.this.context, state);
					break;
				case UNPAIRED:
					message = "Device " + errMessage + " has unpaired. ";
					message += "Repairing will be necessary to work with it.";
					broadcastMessage(message, "Show Toast Short",context);					
				default:
					break;
				}
			}
		}
	};


	
	// Registered with Manager for logging
	private final Logger logListener = new Logger()
	{
		@Override
		public void log(LogLevel level, String message)
		{
			Log.i(TAG, "Log event: " + level.name() + ": " + message);
			if(level == LogLevel.TOAST_SHORT)
			{
				broadcastMessage(message, "Show Toast Short",context);
			}
			else if(level == LogLevel.TOAST_LONG)
			{
				broadcastMessage(message, "Show Toast Long", context);
			}
		}
	};


	static final Object measurementLock = new Object();
	
	/**
	 * Measurement listener for Bluetooth LE devices
	 */
	private final MdsEventListener measurementListener=new MdsEventListener()
	{
		@Override
		public void onDataReceived(List<MetricIntermediary> measurements, MdsIntermediary mdsIntermediary)
		{
			boolean refresh=false;

			// Add the measurements to the batch of the device they came from, if there is one
			synchronized (ConnectionBatch.lock)
			{
				ConnectionBatch cc = intermediaries.get(mdsIntermediary.hashCode());
				if (cc != null)
					refresh= cc.addMetrics(measurements);
			}

			// If this is *new* data for this device, refresh the display
			if (refresh)
			{
				broadcastEvent(context, "MSMTEV");
			}

			AppLog.logMessage(TAG, context, "", "HH2: There are " + measurements.size() + " new BTLE measurements from translator");

			// Log and process the measurements
			if (measurements.size() > 0)
				processMeasurements(measurements, mdsIntermediary);
		}

		@Override
		public void onAssociated(MdsIntermediary intermediary)
		{
			// Create a batch to hold the data as it comes in
			ConnectionBatch cc = new ConnectionBatch(Contact.instance, intermediary, intermediary.hashCode(), BaseManager.this.context);
			
			// Store this in the base manager
			synchronized (ConnectionBatch.lock)
			{
				HealthAtHome.measurements.add(0, cc);
				intermediaries.put(intermediary.hashCode(), cc);
			}
		}

		@Override
		public void onReleased(MdsIntermediary intermediary) 
		{
			// Forget the batch of this intermediary
			if (intermediary!=null)
			{
				intermediaries.remove(intermediary.hashCode());
			}


		}
	};


	private Context context=null;

	/**
	 * Binder handed out to clients that bind to this service.
	 */
	public class LocalBinder extends Binder
	{
		/**
		 * Returns reference to the service
		 * @return returns service instance
		 */
		BaseManager getService()
		{
			return BaseManager.this;
		}
	}

	private final IBinder binder=new LocalBinder();

	private NotificationChannel notificationChannel;

	/**
	 * Creates the notification channel used for the foreground notification
	 */
	private void createNotificationChannel() 
	{
		// NotificationChannel only exists on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
			String name = getString(R.string.app_name);

			int importance = NotificationManager.IMPORTANCE_LOW;
			String description = "PCHA channel";

			String channelId = "PCHA_channel_01";

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationChannel = new NotificationChannel(channelId, name, importance);					
			
			notificationChannel.setDescription(description);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
			if(mNotificationManager != null)
				mNotificationManager.createNotificationChannel(notificationChannel);
		}
	}

	Handler handler=new Handler(Looper.getMainLooper());


	/**
	 * Returns the configuration built in onCreate
	 * @return ObservationInfo
	 */
	public static ObservationInfo getConfig()
	{
		return config;
	}

	/**
	 * Builds the default observation configuration.
	 * @return ObservationInfo
	 */
	public static ObservationInfo createConfig()
	{
		ObservationInfo config = new ObservationInfo(-1378597287531970561L);

		config.setTitle("6.0");
		config.setNomenclatureCode(MetricFormatter.compose(8, 7938));
		config.setInterval(120000000L);
		
		config.addCode(ObservationInfo.Transport.CONTINUA10, 4100);

				
		config.setMode(32768);
		
		config.addService(ObservationInfo.ServiceType.OBS_UPLOAD_SOAP);
		config.addService(ObservationInfo.ServiceType.OBS_UPLOAD_HDATA);
		config.addService(ObservationInfo.ServiceType.OBS_UPLOAD_FHIR);
		config.addService(ObservationInfo.ServiceType.CAPABILITES);
		config.addService(ObservationInfo.ServiceType.APS);
		
		return config;
	}

	/**
	 * Sends a local broadcast whose action and extra key are both {@code message2}
	 * @param message the text put into the extra
	 * @param message2 the action and extra key of the broadcast
	 * @param context the context used to reach the local broadcast manager
	 */
	public static void broadcastMessage(String message, String message2, Context context)
	{
		Intent intent = new Intent(message2).putExtra(message2, message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	public static void broadcastScanState(Context context, ConnectionListener.ConnectionState state) 
	{
	    Intent intent = new Intent("Scan")
	      .putExtra("ScanState", state.ordinal());
	    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	  }

	public static void broadcastEvent(Context context, String message) 
	{
	    Intent intent = new Intent("EvntAct")
	      .putExtra("SgEvnt", message);
	    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

	  }

	public static void broadcastState(Context context,String state,String devAddr) 
	{
	    Intent intent = new Intent("StateAct")
	      .putExtra("SgState", state);//add data
	    intent.putExtra("devAddr", devAddr);

	    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	  }


	/**
	 * Formats each measurement as text and broadcasts it to the log
	 * @param measurements one or more decoded measurement objects
	 * @param intermediary the MDS intermediary of the device the measurements came from
	 */
	public void processMeasurements(List<MetricIntermediary> measurements, MdsIntermediary intermediary) {
		String message;
		for (MetricIntermediary m : measurements) {
			String header = "" + MetricFormatter.format(m.getCode32());
			String timeLabel = "\n    taken at time ";
			String time = "";

			TimeStruct ref = null;
			synchronized (measurementLock) {
				if (m.isBackward() || m.isForward()) {
					ref = m.getReferenceTime();
					TimeStruct actual = m.resolveTime(intermediary);
					if (m.isBackward())
						time = ref.getIsoText();
					else
						time = ref.getIso();
					if (!intermediary.isReportingEnabled()) {
						time += "\n    corrected time: " + actual.getIso();
					} else {
						time += "\n    !! Time Fault !!: ";
					}
				} else if (m.usesBaseOffset()) {
					ref = m.resolveTime(intermediary);
					time = ref.getIso();
					time += "\n    relative time in microseconds: " + m.getBaseOffset();

				}
			}

			// Without a time from the device, show the time the measurement was received
			if (ref == null) {
				timeLabel = "\n    received at time ";
				time = m.getMeasurementTime().getIso();
			}

			// Individual elements here.  These come from numeric, compound, enumerated or RTSA entries
			message = "";
			if (m.hasNumericEntry()) {
				MderFloat value = m.getNumericEntry().getValue();
				String unitText = "";
				if (m.getNumericEntry().hasOffset())
					unitText = MetricFormatter.format(m.getNumericEntry().getOffset());

				message = header + timeLabel + time + "\n    value " + value.toDecimalString() + " " + unitText;

			} else if (m.hasCompoundEntries()) {
				message = header + timeLabel + time;
				for (CompoundEntry ce : m.getCompoundEntries()) {
					String subText = MetricFormatter.format(ce.getSubtypeCode());
					String unitText = "";
					if (ce.hasExtraCode())
						unitText = MetricFormatter.format(ce.getExtraCode());
					message += "\n    " + subText + " " + ce.getValue().toDecimalString() + " " + unitText;
				}

			} else if (m.hasEnumEntry()) {
				EnumEntry entry = m.getEnumEntry();
				if (entry.hasLongCode()) {
					message = header + timeLabel + time + "\n    value " + MetricFormatter.format(entry.getCode());

				} else if (entry.isEnabled() || entry.isDisabled()) {
					message = "" + MetricFormatter.format(m.getCode32()) + timeLabel + time;
					message += describeFlags(m);

				} else if (entry.hasText()) {
					message = header + timeLabel + time + "\n    value " + entry.getText();
				}
			} else if (m.hasRtsaEntry()) {
				RtsaEntry entry = m.getRtsaEntry();
				message = header + timeLabel + time + "\n    This is an RTSA measurement with " + entry.getSamples().size() +
						" samples\n    and period " + entry.getSamplePeriod() + " microseconds " +
						"\n    and scale factor " + entry.getLowerLimit().toDecimalString() +
						"\n    and offset " + entry.getUpperLimit().toDecimalString();
			}

			// Non-essential info after the essential info displayed above
			if (m.hasFacets() && m.hasFloatValue())
				message += "\n    Msmt Duration " + m.getFloatValue().toDecimalString() + " sec";

			if (m.getLongCodes().size() > 0)
				for (long l : m.getLongCodes())
					message += "\n    Context info:\n      " + MetricFormatter.format(l);

			broadcastLog(message);
		}
	}

	/**
	 * Describes the bits of an enumerated bit-string measurement
	 * @param intermediary the intermediary object
	 * @return the description of the flags, one bit per line
	 */
	private static String describeFlags(MetricIntermediary intermediary)
	{
		EnumEntry enumEntry = intermediary.getEnumEntry();
		int flags = enumEntry.getType();
		int bits = enumEntry.isDisabled() ? 16 : 32;
		int mask = enumEntry.isDisabled() ? 0x8000 : 0x80000000;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bits; i++) {
			boolean set = (flags & mask) != 0;
			String lKey = MdcDictionary.makeLongKey(i, intermediary.getCode32());
			Boolean defFlag = MdcDictionary.flagOf(lKey);
			if (defFlag == null) defFlag = false;
			if (set || defFlag)
				sb.append("\n    ").append(MdcDictionary.describe(set, lKey));
			mask >>>= 1;
		}
		return sb.toString();
	}

	public void broadcastLog(String message)
	{
		String messageLog = "";

		messageLog += message;

		BaseManager.broadcastMessage(messageLog, "RxMsmt", context);	
	}

	public PhdManager getManager() { return manager; }

	/**
	 * Takes a measurement entered by hand the way a device's arrives: a batch for its MDS
	 * (onAssociated), then its metrics (onDataReceived), between the connection and the end of the
	 * emulated device's session (the state broadcasts of a device)
	 * @param intermediary the MDS intermediary holding the metrics
	 */
	public void addManualData(MdsIntermediary intermediary)
	{
		broadcastState(context, "CONNECTED", intermediary.getVendorName());
		try {
			measurementListener.onAssociated(intermediary);
			measurementListener.onDataReceived(intermediary.getMetrics(), intermediary);
		} catch (InterruptedException e) {
			// the listener above does not wait
			Thread.currentThread().interrupt();
		}
		broadcastState(context, "DISCONNECTED", intermediary.getVendorName());
	}

	/**
	 * Returns the current APS thread, if any
	 * @return APS session as a ApsSessionThread
	 */
	public ApsSessionThread getApsThread(){
		return apsThread;
	}

	/**
	 * Gets the duplicate filter store of this service.
	 */
	public FilterStore getDuplicateFilter()
	{
		return duplicateFilter;
	}
	
	/**
	 * @return the transaction translator
	 */
	public TransactionBundler getTranslator() { return translator; }
	
	/**
	 * @return the settings resolver
	 */
	public CachedResolver getSettings() { return settings; }

/**
 * 	
 *  Lifecycle methods. Generic methods defined in super class Service.
*/
    
	/**
	 * Returns the local binder of this service.
	 * @param arg0 the current intent
	 * @return IBinder
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{ return binder; }
	
    /**
     * Service created (once).
     */
    @Override
	public synchronized void onCreate()
    {
	    // Get the context
	    context = getApplicationContext();	// needs setting before anything else
	    
	    // Create the duplicate filter store, backed by a file in the app's files directory
		if (ConfigStore.duplicateFilterFileName.isEmpty())
			ConfigStore.duplicateFilterFileName = context.getFilesDir() + "/duplicateFilterFile";
	    try {
			duplicateFilter = new FilterStore(new File(ConfigStore.duplicateFilterFileName));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	    
	    
	    // Now set configuration
	    config = createConfig();
	    
	    intermediaries.clear();

		// Set up the settings resolver and the translator that uses it
		settings = new ConceptMapper().getRegistry();
		translator = new TransactionBundler(duplicateFilter, settings);

		PhdManager.setLoggingEnabled(ConfigStore.deleteStoredMeasurements);
		PhdManager.setRetryEnabled(ConfigStore.filterFast);
		PhdManager.setSaveEnabled(ConfigStore.filterSlow);
		PhdManager.setAutoSave(ConfigStore.filterContinuous);
		PhdManager.setAllowedNames(ConfigStore.getWhitelist());

		PhdManager.setVerbose(ConfigStore.whitelistingEnabled);
		Nexus.setVerbose(ConfigStore.serializeConfig);

		if(ConfigStore.saveApduDumps )
			Nexus.setAgentName(getFilesDir().toString());
		PhdManager.setEventListener(logListener);
		PhdManager.setDeviceFilter(statusListener);
		PhdManager.setConfig(measurementListener);
		PhdManager.scan(context, 0, PhdManager.ScanMode.MEDIUM_SCAN);
		PhdManager.setAutoReconnect(true);

		PhdManager.setCallback(new ObservationInfo(-1378597287531970561L).setNomenclatureCode(532226L));
			manager = new PhdManager(context, true, true, true);

    }
    
    /**
     * Service being destroyed: stops the manager and the APS thread and saves state to file.
   	 */
    @Override
	public void onDestroy()
    {
        Toast.makeText(this, "On Destroy called", Toast.LENGTH_LONG).show();
        Log.d("DEBUG", "onDestroy");
    	stopForeground(true);
		manager.close();

		AppLog.logMessage(TAG, context, "", "Shutting down APS");
		apsThread.shutDownAps();

		AppLog.logMessage(TAG, context, "", "Saving patients to file");
		ConfigStore.savePatients(context);

		AppLog.logMessage(TAG, context, "", "Saving the duplicate filters to file");
			duplicateFilter.save();

		AppLog.logMessage(TAG, context, "", "Saving all data to file");
			ConfigStore.saveGlobals(context);
			ConfigStore.saveApsConfig(context);

	}


	
    /**
     * Puts the service in the foreground with a notification and starts the APS thread.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			createNotificationChannel();
			Notification notification = new Notification.Builder(context, notificationChannel.getId())
				.setContentTitle(getString(R.string.app_name))
				.setSmallIcon(R.mipmap.ic_launcher_round)
				.setContentText("Pcha Compliant Personal Health Gateway")
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
				.setAutoCancel(true)
				.build();
				startForeground(6006, notification);
		}
		else
		{
			NotificationCompat.Builder nob = new NotificationCompat.Builder(context, "BtleScanChannel");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				nob.setPriority(2);

			nob.setContentTitle(getString(R.string.app_name)).setContentTitle(getString(R.string.app_name))
					.setContentText("Pcha Personal Health Gateway")
					.setSmallIcon(R.mipmap.ic_launcher_round)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round));

			Notification notification = nob.build();
			startForeground(6006, notification);
		}
		
		startApsThread();

		return START_STICKY;
	}


	/**
     * Unbinding a service
     */
    @Override
	public boolean onUnbind(Intent intent)
    { return false; }

	/**
	 * Starts a new APS thread if that thread has not already been started
	 * @return true if a new APS thread was started
	 */
	public boolean startApsThread()
	{
		if (apsThread != null && apsThread.isSessionEstablished())
			AppLog.logMessage(TAG, context, "", "APS thread is already started, not retarting");
		else {
			AppLog.logMessage(TAG, context, "", "Starting APS thread");
			apsThread = new ApsSessionThread(context);
			if (ConfigStore.demoMode) {
				apsThread.start();
				return true;
			}
		}

		return false;
	}


}

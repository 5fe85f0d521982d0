/*
 * Registers sink application configurations with the Android Bluetooth Health service, one for
 * each code in the specialization list, opens HDP channels to devices, and attaches each open
 * channel to an HdpConnection that carries a session from the SessionFactory. requestProfileProxy
 * starts the flow: profileListener stores the proxy in the static healthProfile and starts a
 * RegistrationThread. That thread runs registerAll, which blocks on registerLatch until
 * healthCallback reports each registration status. A device whose specialization is known is
 * connected directly; any other device is tried against each registered configuration on a
 * PassiveConnectThread, which waits on connectLatch. Channel state callbacks create connections
 * through createNexus or tear them down through onDeviceDisconnected. close releases the proxy and
 * empties the channel maps.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.SpecializationStruct;

import d.b.c.a.session.Session;
import d.b.c.a.session.SessionFactory;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** This class represents the Android-api-specific class for handling Bluetooth HDP devices. */
final class AndroidHdpAdapter implements Closeable {
  private static final String TAG =
      AndroidHdpAdapter.class.getName();

  /**
   * Static, so all instances and the static directConnect share one proxy. It stays null until
   * onServiceConnected runs and is reset to null by onServiceDisconnected and close; most callers
   * test it for null first.
   */
  private static BluetoothHealth healthProfile = null;

  private final BluetoothAdapter bluetoothAdapter;

  private final Context context;

  private final SessionFactory nexusAccepter;

  /**
   * Only the registration-success callback adds to this list. It is static so directConnect can
   * read it, and it is cleared by unregisterAll, by onServiceDisconnected, and by close when no
   * proxy is open.
   */
  private static final List<BluetoothHealthAppConfiguration> registeredConfigs = new ArrayList<BluetoothHealthAppConfiguration>();

  /**
   * The channel callback sets connected before counting down connectLatch, so passiveConnect sees
   * the outcome once its await returns.
   */
  private boolean connected = false;
  private CountDownLatch connectLatch = null;
  /**
   * A new latch is created before each register or unregister request. The configuration-status
   * callback counts it down under lock.
   */
  private CountDownLatch registerLatch = null;

  private static final Object lock = new Object();
  /**
   * Guards against starting a second PassiveConnectThread while one is running. passiveConnect
   * clears it on both of its exits.
   */
  private boolean passiveConnecting = false;
  /**
   * When set, registerAll first unregisters every configuration and then resets this flag.
   */
  private boolean needsUnregister = false;
  /**
   * Counts HEALTH service connections. Only the first one triggers registration, and the count
   * goes back to 0 on service disconnect and in close when no proxy is open.
   */
  private int connectedCount = 0;

  /** The channels opened on each device. */
  private final HashMap<BluetoothDevice, HashSet<ChannelKey>> deviceChannels =
      new HashMap<BluetoothDevice, HashSet<ChannelKey>>();

  /** Each HDP channel can be attached to a session for IEEE 11073 communication. */
  private final HashMap<ChannelKey, HdpConnection> nexusByChannel =
      new HashMap<ChannelKey, HdpConnection>();

  /** The specializations registered as sink applications with the Bluetooth Health service. */
  private static List<Long> specializationCodes = new ArrayList<Long>(Arrays.asList(
      528426L,
      528408L,
      528425L,
      528401L,
      528391L,
      528399L,
      528404L,
      528390L,
      528392L,
      528388L,
      528412L));


  /**
   * Only stores its references; nothing is registered until requestProfileProxy's listener fires.
   * The log expects null because the static proxy can outlive an earlier instance.
   */
  AndroidHdpAdapter(Context context, SessionFactory nexusAccepter, BluetoothAdapter bluetoothAdapter) {
    Log.i(TAG, "Starting AndroidHdpAdpater. BluetoothHealth object should be null and is " + healthProfile);
    this.context = context;
    this.nexusAccepter = nexusAccepter;
    this.bluetoothAdapter = bluetoothAdapter;
  }

  /**
   * For each specialization code, skips the code if a registered configuration already has the
   * same data type, and otherwise registers it and waits for the result. Returns the problem
   * messages, which form an empty list when everything succeeded.
   */
  private List<String> registerAll() {
    ArrayList<String> problems = new ArrayList<String>();
    if (needsUnregister) {
      unregisterAll();
      needsUnregister = false;
    }
    for (long type : specializationCodes) {
      List<BluetoothHealthAppConfiguration> configs = registeredConfigs;
      boolean typeFound = false;
      if (!configs.isEmpty()) {
        for (BluetoothHealthAppConfiguration config : configs) {
           // Only the low 16 bits of the code are compared. For example, a code of 0x10005 matches
           // a data type of 5.
           if (config.getDataType() == (0xFFFFL & type)) {
              typeFound = true;
              break;
            }
        }
      }
      if (typeFound) {
        Log.i(TAG, "Specialization " + MetricFormatter.specializationName(MetricFormatter.compose(8, (int) type)) + " already registered. Skipping.");
      } else {
        registerSpecialization(type,problems);
      }
    }
    Log.i(TAG, "Registrations completed");
    // Once the latch is null, late status callbacks skip their count-down because they test it for
    // null first.
    this.registerLatch = null;
    return problems;
  }

  /**
   * Creates the latch before sending the request so the status callback finds it, then waits up to
   * 4 seconds. A rejected request is reported as a short toast, while a timeout is only logged.
   * The configuration stays in registeredConfigs; unregisterAll clears the list after its loop.
   */
  private void unregisterConfiguration(BluetoothHealthAppConfiguration healthAppConfiguration) {
    String notification = "Un-Registration Specialization " + MetricFormatter.specializationName(MetricFormatter.compose(8, healthAppConfiguration.getDataType()));
    registerLatch = new CountDownLatch(1);
    if ((healthProfile == null) || !healthProfile.unregisterAppConfiguration(healthAppConfiguration)) {
      Log.e(TAG, notification + " returned failure");
      PhdManager2.logStatus(Logger.LogLevel.TOAST_SHORT, notification + " returned failure");
    } else {
      try {
        Log.i(TAG, "Trying to unregister: " + healthAppConfiguration.getDataType());
        boolean success = registerLatch.await(4, TimeUnit.SECONDS);
        if (!success) {
          Log.e(TAG, notification + " timed out.");
        }
      } catch (InterruptedException e) {
        Log.i(TAG, "The InterrupedException is signaled on countDownEnd. Message: " +
            e.getMessage());
      }
    }
  }

  /**
   * Accepts null. An IOException is logged rather than thrown, so a teardown that calls this keeps
   * going.
   */
  private static void closeDescriptor(ParcelFileDescriptor fileDescriptor) {
    if (fileDescriptor != null) {
      try {
        fileDescriptor.close();
      } catch (IOException e) {
        Log.e(TAG, "Closing file descriptor failed: " + e.getMessage());
      }
    }
  }

  /**
   * This method is called during an incoming connection.
   *
   * @param device Bluetooth device
   * @param channelId Bluetooth channel id
   * @param fileDescriptor used to read/write to the file
   * @param configuration the configuration of the device
   * @return the existing or newly created HdpConnection, or null if the accepter rejected it
   */
  private HdpConnection createNexus(
      BluetoothDevice device,
      int channelId,
      ParcelFileDescriptor fileDescriptor,
      BluetoothHealthAppConfiguration configuration) {

    Log.i(TAG, "device " + device + " added channel: " + channelId);

    // Equality covers device, channel id and configuration. A repeated CONNECTED callback for the
    // same channel therefore finds the existing connection.
    ChannelKey key = new ChannelKey(device, channelId, configuration);

    HdpConnection connection = nexusByChannel.get(key);

    Log.d(TAG, "There are " + nexusByChannel.size() + " remotes in the list of Nexii");

    // The existing connection keeps its own reader, so the duplicate descriptor from this callback
    // is closed and not used.
    if (connection != null) {
      Log.i(TAG, "nexus " + connection + " already created for connection.");
      closeDescriptor(fileDescriptor);
      return connection;
    }
    ApduTransport transport = new ApduTransport(healthProfile);
    connection = new HdpConnection(transport, key, this);
    // A null session is the accepter's rejection. The connection is then disconnected and its
    // descriptor closed, and nothing is added to the maps.
    Session session = nexusAccepter.createSession(connection);
    boolean accept = (session != null);
    if (!accept) {
      Log.i(TAG, "accepter rejected the new nexus");
      connection.disconnect();
      closeDescriptor(fileDescriptor);
      connection = null;
    } else {
      // The session is attached before startReading below, so the read thread cannot deliver an
      // APDU before the sink is set.
      connection.connectSink(session);
      HashSet<ChannelKey> currentDeviceChannels = deviceChannels.get(device);

      if (currentDeviceChannels == null) {
        // first remote channel on this device
        Log.d(TAG, "Creating a new map of connections and adding the current connection to it");
        currentDeviceChannels = new HashSet<ChannelKey>();
        deviceChannels.put(device, currentDeviceChannels);
      }
      // deviceChannels groups the keys by device, so onDeviceDisconnected and disconnectDevice can
      // find every channel of a device.
      currentDeviceChannels.add(key);
      nexusByChannel.put(key, connection);

      // start reading
      transport.startReading(fileDescriptor, connection);
    }
    return connection;
  }

  /**
   * Registers a sink configuration whose data type is the code's low 16 bits, using
   * healthCallback, then waits up to 10 seconds for the status. A rejected request, a timeout or
   * an interrupt adds a problem. A failure status also releases the latch, so that case is only
   * logged by the callback.
   */
  private void registerSpecialization(long type, ArrayList<String> problems) {
    registerLatch = new CountDownLatch(1);
    String notification = "Registering specialization  " + MetricFormatter.specializationName(MetricFormatter.compose(8, (int) type));
    Log.i(TAG, notification);
    // Reads the static field once, so the null test and the call use the same object even if a
    // service disconnect clears the field in between.
    BluetoothHealth profile = healthProfile;
    if ((profile == null) || !profile.registerSinkAppConfiguration("Health@Home", (int) (type & 0xFFFFL), healthCallback)) {
      problems.add(notification + " returned failure");
      Log.e(TAG, notification + " returned failure");
    } else {
      try {
        boolean success = registerLatch.await(10, TimeUnit.SECONDS);
        if (!success) {
          problems.add(notification + " timed out");
          Log.e(TAG, notification + " timed out.");
        }
      } catch (InterruptedException e) {
        String problem = "The InterrupedException is signaled on countDownEnd while " + notification
            + ". Message: " + e.getMessage();
        problems.add(problem);
        Log.i(TAG, problem);
      }
    }
  }

  /**
   * Keeps registerAll's blocking latch waits out of onServiceConnected. Any problems are joined
   * one per line and shown in a dialog together with advice.
   */
  private class RegistrationThread extends Thread {
    public RegistrationThread() {
    }

    @Override
    public void run() {
      List<String> problems = registerAll();
      if (!problems.isEmpty()) {
        String problemList = "";
        for (String problem: problems) {
          problemList = problemList.concat(problem + "\n");
        }
        String notification = problemList +
            "\n\nIt is likely that none of your HDP devices will work even though they can be paired and your device type did not fail. One may be able to address the issue by turning Bluetooth off then on in the Android Settings/Bluetooth menu. If that does not solve the problem, a reboot will be needed. Note that this error typically does not affect Bluetooth Low Energy and SPP devices.";
        PhdManager2.logStatus(Logger.LogLevel.DIALOG, notification);
      }
    }

  }

  /**
   * The caller clears the maps afterwards; this loop only tears down each connection, over a copy
   * because a device's teardown removes its channels from the map.
   */
  private void closeAllNexus() {
    for (HdpConnection connection : new ArrayList<HdpConnection>(nexusByChannel.values())) {
      connection.disconnectSink();
      connection.disconnect();
    }
  }

  /**
   * Requests the proxy only when the SDK level is below 29 and an adapter is present; otherwise
   * returns false. A true result means the request was accepted; the proxy itself arrives later in
   * profileListener.
   */
  boolean requestProfileProxy() {
    if (Build.VERSION.SDK_INT < 29)
    {
      if (bluetoothAdapter != null) {
        return bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEALTH);
      }
    }
    return false;
  }

  /**
   * With a proxy open and the adapter on, it unregisters everything (only below SDK 26) and closes
   * the proxy. Otherwise it resets the counter and the configuration list. In both cases it then
   * tears down every connection, empties both maps and nulls the static proxy.
   */
  @Override
  public void close() throws IOException {
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && healthProfile != null) {
      if (Build.VERSION.SDK_INT < 26) {
        unregisterAll();
      }
      Log.i(TAG,"Terminating Bluetooth Health profile.");
      bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEALTH, healthProfile);
    } else {
      // No profile proxy to close; forget the registered configurations.
      connectedCount = 0;
      registeredConfigs.clear();
    }
    closeAllNexus();
    deviceChannels.clear();
    nexusByChannel.clear();
    healthProfile = null;
  }

  /**
   * Unregisters the configurations one at a time, each with its own 4-second wait. The list is
   * then cleared whatever each result was, because the unregistration-success callback does not
   * remove entries.
   */
  void unregisterAll() {
    if (healthProfile != null && bluetoothAdapter.isEnabled()) {
      for (BluetoothHealthAppConfiguration config : registeredConfigs) {
        unregisterConfiguration(config);
      }
      registeredConfigs.clear();
      Log.i(TAG,"Unregistrations completed");
      registerLatch = null;
    } else {
      Log.e(TAG, "Health Application Configuration or BluetoothHealth object list is null or adapter is off. No registrations to clear.");
    }
  }

  @Override public String toString() {
    return AndroidHdpAdapter.class.getName();
  }

  /**
   * Uses the first registered configuration whose data type equals the low 16 bits of the device's
   * specialization. Returns false when there is no proxy or no match. A true result only means the
   * request was accepted; the channel callback reports the actual connection.
   */
  static boolean directConnect (BluetoothDevice device) {
        if (healthProfile != null) {
            // this type of device can attempt a direct connection
            long type = DeviceDiscovery.specializationOf(device);
            for (BluetoothHealthAppConfiguration config : registeredConfigs) {
                if (config.getDataType() == (0xFFFFL & type)) {
                    Log.i(TAG, "Direct connecting to device");
                    return healthProfile.connectChannelToSource(device, config);
                }
            }
        }
        return false;
  }

  /**
   * Tries the registered configurations in order. Each try resets connected, sends a request and
   * waits up to 10 seconds. A rejected request, a timeout, a failure callback or an interrupt
   * moves on to the next configuration. The method returns true only when the latch is released
   * with connected set.
   */
  private boolean passiveConnect(final BluetoothDevice device) {
      for (BluetoothHealthAppConfiguration config : registeredConfigs) {
        // Each attempt gets its own latch, which the channel callback counts down.
        connectLatch = new CountDownLatch(1);
        Log.i(TAG, "PassiveConnectThread: Trying to connect to the selected device at address " +
              device.getAddress() + " using configApp type " + MetricFormatter.specializationName(MetricFormatter.compose(8, config.getDataType())));
        connected = false;
        boolean connectCalled = healthProfile.connectChannelToSource(device, config);
        if (connectCalled) {
          String currentDeviceType = MetricFormatter.specializationName(MetricFormatter.compose(8, config.getDataType()));
          Log.i(TAG, "PassiveConnectThread: Connect API using configApp type " + currentDeviceType + " returned true." );
          try {
            Log.i(TAG, "Waiting for callback");
            boolean countDown = connectLatch.await(10, TimeUnit.SECONDS);
            if (countDown) {
              if (connected) {
                Log.i(TAG, "Connection attempt succeeded");
                passiveConnecting = false;
                return true;
              } else {
                 Log.i(TAG, "Connection attempt to device type " + currentDeviceType + " failed; trying next device type");
              }
             } else {
                Log.i(TAG, "Connection attempt to device type " + currentDeviceType + " timed out; trying next device type");
             }
          } catch (InterruptedException e) {
            Log.i(TAG, "The InterrupedException is signaled.");
          }
        }
      }
      // Reached only after every configuration was tried without success, including the case where
      // the list is empty.
      String failure = "Selected device did not match any of the registered specialization device types.";
      PhdManager2.logStatus(Logger.LogLevel.INFO, failure);
      Log.i(TAG, failure);
      passiveConnecting = false;
      return false;
  }

  /**
   * Initiates a connection to a Bluetooth HDP device.
   *
   * @param device Target device
   */
  boolean connectToDevice(BluetoothDevice device) {
    String failure;
    if (device == null || healthProfile == null) {
        failure = "Requested device is null or HDP not supported!";
        PhdManager2.logStatus(Logger.LogLevel.INFO, failure);
        Log.i(TAG, "Requested device is null!");
      return false;
    }

    // A specialization of 0 means the device's type is unknown, so the passive path tries each
    // registered type in turn.
    long type = DeviceDiscovery.specializationOf(device);
    if (type != 0L) {
      return directConnect(device);
    } else {
      if (!passiveConnecting) {
        passiveConnecting = true;
        (new PassiveConnectThread(device)).start();
        // Returns the flag as it stands when the thread starts; the result of the passive attempt
        // comes later through the channel callback.
        return connected;
      } else {
        failure = "Still attempting to make a passive connection to device.\r Try again later.";
        PhdManager2.logStatus(Logger.LogLevel.INFO, failure);
        Log.i(TAG, "Still attempting to make a passive connection to device");
        return false;
      }
    }
  }

  /**
   * @param device the Bluetooth Device which has disconnected.
   */
  final void onDeviceDisconnected(BluetoothDevice device) {
    HashSet<ChannelKey> deviceChannelsToClose = deviceChannels.get(device);
    if (deviceChannelsToClose == null) {
      Log.i(TAG,"unknown device  with address " + device.getAddress() + " disconnected");
    } else {
      for (ChannelKey key : deviceChannelsToClose) {
        HdpConnection nexus2 = nexusByChannel.remove(key);
        if (nexus2 != null) {
          try {
            // stopReading is called on the object that getOwner returns, before disconnectSink.
            nexus2.getOwner().stopReading();
          } catch (InterruptedException e) {
            Log.e(TAG, "Stopping Read thread threw an interrupted exception "+ e.getMessage());
            e.printStackTrace();
          }
          Log.i(TAG,"Signaling disconnect");
          nexus2.disconnectSink();
        } else {
          Log.e(TAG,"nexus for remote " + key  + " missing!");
        }
      }
      deviceChannels.remove(device);
    }
  }

  /**
   * Attempts to disconnect from an HDP device.
   *
   * @param device device to disconnect from.
   */
  void disconnectDevice(BluetoothDevice device) {
    // Only asks the service to disconnect each channel. The maps are emptied later, when the
    // DISCONNECTED callback reaches onDeviceDisconnected.
    if (device == null || deviceChannels.isEmpty() || healthProfile == null) {
      Log.e(TAG,"null device or nothing connected");
    } else {
      HashSet<ChannelKey> channelsToDisconnect = deviceChannels.get(device);
      if (channelsToDisconnect == null) {
        Log.e(TAG, "attempt to disconnect an unknown device");
      } else {
        for (ChannelKey key : channelsToDisconnect) {
          HdpConnection nexus = nexusByChannel.get(key);
          if (nexus != null) {
            healthProfile.disconnectChannel(device, key.configuration, key.channelId);
          } else {
            Log.e(TAG,"nexus for remote " + key  + " missing!");
          }
        }
      }
    }
  }

  /**
   * Replaces the list of specializations to register and, if the Bluetooth Health service is
   * connected, registers them.
   *
   * @return the problems found while registering, or null if the service is not connected
   */
  List<String> setSpecializationsAndRegister(List<Long> specializations) {
    // The static list is replaced for every instance. Already-registered types are skipped, and
    // types dropped from the list stay registered. This runs on the caller's thread and blocks up
    // to 10 seconds for each new type.
    specializationCodes = specializations;
    List<String> problems = null;
    if (healthProfile != null) {
      Log.d(TAG, "Registering loaded specializations");
      problems = registerAll();
    }
    return problems;
  }
  /**
   * The connection listener.  This is called when the adapter has been connected or disconnected from the
   * Bluetooth Health service.
   */
  private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
      if (profile == BluetoothProfile.HEALTH) {
        connectedCount++;
        // Only the first HEALTH connection stores the proxy and starts registration; later ones
        // are reported and skipped.
        if (connectedCount == 1) {
          PhdManager2.logStatus(Logger.LogLevel.INFO, "Health Device Profile (HDP) Service connected");
          Log.i(TAG, "Bluetooth Health Service has connected. Registering configurations.");
          healthProfile = (BluetoothHealth)proxy;
          Thread regThread = new RegistrationThread();
          regThread.start();
        } else {
          String problem = "Android Error: Bluetooth Health Service has been signaled connected " +
              connectedCount + " times. Skipping registrations.";
          Log.e(TAG, problem);
          PhdManager2.logStatus(Logger.LogLevel.INFO, problem);
        }
      }
    }

    @Override
    public void onServiceDisconnected(int profile) {
      if (profile == BluetoothProfile.HEALTH) {
        // Because the count and the configuration list are reset here, the next onServiceConnected
        // will register everything again.
        bluetoothAdapter.closeProfileProxy(profile, healthProfile);
        connectedCount = 0;
        Log.i(TAG,"Bluetooth Service has disconnected. Android system has deleted configurations.");
        // The registrations are gone with the service; forget them.
        registeredConfigs.clear();
        healthProfile = null;
      }
    }
  };

  /**
   * Receives registration and unregistration results for the sink application configurations
   * and the state changes of the HDP channels.
   */
  private final BluetoothHealthCallback healthCallback = new BluetoothHealthCallback() {

    // Every status releases registerLatch, except a success for a configuration already in the
    // list. Success adds the configuration; unregistration success leaves it in place.
    @Override
    public void onHealthAppConfigurationStatusChange(BluetoothHealthAppConfiguration config, int status) {
      String notification = " of the Bluetooth Health Application for " + MetricFormatter.specializationName(MetricFormatter.compose(8, config.getDataType()));
      if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_FAILURE) {
        Log.e(TAG,"Registration" + notification + " failed");
        synchronized (lock) {
          if (registerLatch != null) {
            registerLatch.countDown();
          }
        }
      } else if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS) {
        if (!registeredConfigs.contains(config)) {
          Log.i(TAG,"Registration" + notification + " is successful");
          // The configuration is added before the count-down, so the waiting thread sees the
          // updated list once await returns.
          registeredConfigs.add(config);
          synchronized (lock) {
            if (registerLatch != null) {
              registerLatch.countDown();
            }
          }
        }
      } else if (status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_FAILURE) {
        Log.e(TAG,"Un-Registration" + notification + " failed");
        synchronized (lock) {
          if (registerLatch != null) {
            registerLatch.countDown();
          }
        }
      } else if (status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_SUCCESS) {
        Log.i(TAG,"Un-Registration" + notification + " successful");
        synchronized (lock) {
          if (registerLatch != null) {
            registerLatch.countDown();
          }
        }
      }
    }

    // Ignores configurations that are not in registeredConfigs. DISCONNECTED to CONNECTING is only
    // logged. Any change to CONNECTED releases a passive wait and creates the connection. A change
    // to DISCONNECTED releases a passive wait with failure and tears down the device's channels,
    // unless the channel came from CONNECTING.
    @Override
    public void onHealthChannelStateChange(BluetoothHealthAppConfiguration config,
                                           BluetoothDevice device, int fromState,
                                           int toState, ParcelFileDescriptor fileDescriptor,
                                           int channelId) {
      Log.i(TAG, String.format("fromState %d ----------> toState %d on channelId %d specialization %d",
          fromState, toState, channelId, config.getDataType()));

      BluetoothHealthAppConfiguration currentDeviceType = null;
      for (BluetoothHealthAppConfiguration elem : registeredConfigs) {
          if (config.equals(elem)) {
              currentDeviceType = config;  // save the registered configuration for this device
              break;
          }
      }
      if (currentDeviceType == null) {
        // the configuration is not one of ours
        Log.e(TAG, "Bluetooth Health callback signaled for an unregistered device type. Ignoring!");
        return;
      }

      if ((fromState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED
          && toState == BluetoothHealth.STATE_CHANNEL_CONNECTING)) {
          if (device.getBondState() == BluetoothDevice.BOND_NONE) {
              try {
                  Log.i(TAG,"Bond state is unbonded; delay 100 ms");
                  // Blocks this callback for 100 ms when the device is unbonded, before the log
                  // that follows.
                  Thread.sleep(100);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
          }


        Log.i(TAG, String.format("Connecting to Bluetooth channel id %d; Data type is %s and Bond state is %d",
            channelId, MetricFormatter.specializationName(MetricFormatter.compose(8, config.getDataType())), device.getBondState() ));
        return;
      }
      if ((fromState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED ||
           fromState == BluetoothHealth.STATE_CHANNEL_CONNECTING   ||
           fromState == BluetoothHealth.STATE_CHANNEL_CONNECTED)
          && toState == BluetoothHealth.STATE_CHANNEL_CONNECTED) {
        Log.i(TAG, String.format("Connected to Bluetooth channel id %d; waiting for data.", channelId));
        // connectLatch is non-null only from a passive attempt until its thread ends. Direct
        // connects leave it null, so they skip this.
        if (connectLatch != null) {
            Log.i(TAG, "Callback signaled connected");
            connected = true;
            connectLatch.countDown();
        }
        // Runs for direct and passive connections alike.
        createNexus(device, channelId, fileDescriptor, config);
      } else if ((fromState == BluetoothHealth.STATE_CHANNEL_CONNECTED || fromState == BluetoothHealth.STATE_CHANNEL_CONNECTING
          || fromState == BluetoothHealth.STATE_CHANNEL_DISCONNECTING) && toState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED ) {
        Log.i(TAG, "The Bluetooth channel " + channelId + " has signaled disconnected.");
        if (connectLatch != null) {
            Log.i(TAG,"Callback signaled fail");
            connected = false;
            connectLatch.countDown();
        }

        if (fromState == BluetoothHealth.STATE_CHANNEL_CONNECTING) {
            Log.i(TAG,"Connecting attempt failed. Device may be paired but out of range or there is an error.");
        } else {
            Log.i(TAG,"Disconnect the mOXP stack from the device if connected");
            // Tears down every channel of the device, not only this one.
            onDeviceDisconnected(device);
            if (healthProfile.getConnectionState(device) != BluetoothProfile.STATE_DISCONNECTED) {
                Log.e(TAG,"Android Error: Bluetooth channel is signaled disconnected ("
                        + BluetoothProfile.STATE_DISCONNECTED + ") but API says it is " +
                        healthProfile.getConnectionState(device));
            }
        }
      } else if (toState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED) {
          onDeviceDisconnected(device);
          Log.i(TAG, String.format("Disconnection of Bluetooth HDP channel %d successful.", channelId));
      }
   }
  };

   private class PassiveConnectThread extends Thread {

      private final BluetoothDevice device;
      public PassiveConnectThread(BluetoothDevice dev) {
        device = dev;
      }

      @Override
      public void run() {
        passiveConnect(device);
        // Nulling the latch makes later channel callbacks skip the count-down.
        connectLatch = null;
      }
    }
}

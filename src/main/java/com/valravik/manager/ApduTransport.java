package com.valravik.manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import d.b.c.a.session.Quality;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reading from and writing APDUs to a {@link BluetoothDevice} using
 * the file descriptor of the HDP channel.
 *
 */
class ApduTransport {

  private static final String TAG = "com.valravik.manager.l";

  private final BluetoothHealth healthProfile;

  private ParcelFileDescriptor fileDescriptor = null;

  private HdpConnection nexus = null;

  private ReadThread readThread = null;

  /**
   * readThread reads APDUs from the channel and delivers them to the
   * Nexus.
   */
  private class ReadThread extends Thread {
    private final ParcelFileDescriptor descriptor;
    /**
     * cancel() nulls this from another thread, so it is volatile. The loop sees the change only
     * after the current blocking read() returns.
     */
    private volatile Thread readerThread;

    ReadThread(ParcelFileDescriptor descriptor) {
      this.descriptor = descriptor;
      readerThread = this;
    }

    /**
     * The second byte must be 0 and the first byte 0xE2 to 0xE7. For example, E3 00 gives 0xE300
     * and returns true, while E3 01 returns false.
     */
    private boolean isApduStart(byte first, byte last) {
      // Returns true if first two bytes are within the range allowed for an APDU header 0xE200 to 0xE700
      int combined = ((first & 255) << 8) + (last & 255);
      return (last == 0) && (combined >= 0xE200) && (combined <= 0xE700);
    }

    private void readLoop(FileInputStream stream)
    {
      while (readerThread == this) {
        try {
          if (readerThread == null) {
            readThread = null;
            return;
          }
          int result;
          Log.i(TAG,"Waiting for APDU");
          // Block here until a message is received
          result = stream.read();
          // At end of stream the descriptor is closed and the thread ends; readThread is left set.
          if (result == -1) {
            descriptor.close();
            return;
          }
          // Waits for one byte, then takes whatever is already buffered, so one delivery is one
          // burst from the channel.
          int availableBytes = 1 + stream.available();
          byte[] resultBytes = new byte[availableBytes];
          resultBytes[0] = (byte) (result & 0xFF);
          result = stream.read(resultBytes, 1, availableBytes - 1);

          Log.i(TAG, "Bytes available " + (availableBytes - 1) + " Bytes actually read " + result + " Dispatching APDU to mOXP stack");
          // Bytes 2 and 3 hold the length that follows the 4-byte header. For example, E3 00 00 10
          // gives 4 + 16 = 20, the end of the first APDU.
          int offset = (resultBytes.length >= 4)
              ? 4 + (((resultBytes[2] & 255) << 8) + (resultBytes[3] & 255))
              : resultBytes.length;
          // Splits only when more was read than fits one APDU and the bytes at offset look like
          // another header. The first offset bytes go out first, then the bytes after them.
          if ((result > (offset + 4)) && (offset + 1 < resultBytes.length)
              && (isApduStart(resultBytes[offset],resultBytes[offset+1]))) {
            Log.e(TAG, "More than one APDU has been packed into this packet! Splitting it and sending both separately.");
            byte[] apdu1Bytes = new byte[offset];
            System.arraycopy(resultBytes, 0 , apdu1Bytes, 0, offset);
            nexus.deliverToSink(apdu1Bytes, Quality.MEDIUM_BEST);
            byte[] apdu2Bytes = new byte[result + 1 - offset];
            System.arraycopy(resultBytes, offset , apdu2Bytes, 0, result + 1 - offset);
            nexus.deliverToSink(apdu2Bytes, Quality.MEDIUM_BEST);
          } else {
            nexus.deliverToSink(resultBytes, Quality.MEDIUM_BEST);
          }
        } catch (IOException ex) {
          // The loop stops after an IOException, as it does on cancel() or end of stream.
          Log.e(TAG,"Reading the Apdu generated an IOException with message " + ex.getMessage());
          return;
        }
      }
    }

    public void cancel() {
      readerThread = null;
    }

    @Override
    public void run() {
      readLoop(new FileInputStream(descriptor.getFileDescriptor()));
    }

  }

  ApduTransport(BluetoothHealth healthProfile) {
    this.healthProfile = healthProfile;
  }

  /**
   * Write an APDU to the channel's file descriptor.
   *
   * @param transmittedApdu The APDU that will be sent as output.
   */
  void sendApdu(BluetoothDevice device, byte[] transmittedApdu)
      throws IOException {
    // startReading must have run first, because the descriptor is set there. Nothing is written
    // unless the profile reports the device connected.
    Log.i(TAG,"Sending an APDU of length " + transmittedApdu.length + " bytes.");

    int manufacturerSdkVer = Build.VERSION.SDK_INT;
    // Do not send if the device is no longer connected.
    if (healthProfile.getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
      Log.i(TAG, "Device has disconnected: Not sending APDU.");
      return;
    }
    FileOutputStream stream = new FileOutputStream(fileDescriptor.getFileDescriptor());
    stream.write(transmittedApdu);
    stream.close();
  }

  /**
   * Creates and starts ReadThread.
   */
  void startReading(ParcelFileDescriptor fileDescriptor, HdpConnection nexus) {
    // nexus is set before the thread starts because the read loop delivers to it.
    this.nexus = nexus;
    this.fileDescriptor = fileDescriptor;
    readThread = new ReadThread(fileDescriptor);
    readThread.start();
  }

  /**
   * Cancels ReadThread and then calls join to wait for it to stop.
   */
  void stopReading() throws InterruptedException {
    // Returns at once when no reader was started. Otherwise it blocks until the loop exits, which
    // waits for the pending read() to return.
    if (readThread == null) {
      return;
    }
    Log.i(TAG, "Stopping read thread.");
    readThread.cancel();
    // Wait for the thread to stop
    Log.i(TAG,"Waiting for thread to finish.");
    readThread.join();
    Log.i(TAG,"Thread done.");
    readThread = null;
  }
}

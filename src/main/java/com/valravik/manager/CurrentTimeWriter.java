/*
 * Runs on its own thread to write the current date and time to a device's time characteristic.
 * Only if the write succeeds does it record that time on the session's PHD state, mark the device
 * as having a settable absolute clock that knows daylight saving, and build the MDS intermediary.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.valravik.intermediary.TimeStruct;

class CurrentTimeWriter extends Thread
{
    private final static String TAG = CurrentTimeWriter.class.getName();

    private final BluetoothGattCharacteristic characteristic;

    private final BtleConnection session;

    private final PhdConnectionThread connector;

    CurrentTimeWriter(BluetoothGattCharacteristic characteristic, BtleConnection session, PhdConnectionThread connector)
    {
        this.characteristic = characteristic;
        this.session = session;
        this.connector = connector;
    }

    @Override
    public void run()
    {
        Log.d(TAG, "Starting Omron write current time work around pain");

        // The same snapshot is both written to the device and stored, so the session's relative
        // and absolute times match what the device received.
        TimeStruct now = TimeStruct.now();
        characteristic.setValue(HexUtils.encodeDateTime(now.getCalendar(), true));
        boolean success = connector.writeCharacteristic(characteristic, 10);

        if (success)
        {
            session.phdSession.setRelativeTime(now);
            session.phdSession.setAbsoluteTime(now);
            session.phdSession
                    .addClock(PhdStateBuilder.ClockCapability.ABS_CLOCK);
            session.phdSession
                    .addClock(PhdStateBuilder.ClockCapability.SET_TIME);
            session.phdSession.setKnowsDst(true);
            // Created last, so that it is built only after the clock fields above have been filled
            // in.
            session.createMdsIntermediary();
        }
        else
        {
            Log.e(TAG, "Writing Omron current time characteristic failed");
        }
    }

}

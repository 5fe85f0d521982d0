/*
 * Delivers intermediary data from a remote caller to a local listener. The nested stub unpacks
 * each incoming Binder transaction and calls onMdsReceived for code 1, onMetricsReceived for code
 * 2 or onMessage for code 3 on the concrete subclass. Each payload must be read in exactly the
 * order and format in which it was written into the parcel. A change to any of the three
 * signatures therefore needs a matching change wherever these transactions are built.
 */
package com.valravik.proprietary.handler;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;

import java.util.List;

/**
 * Callback for intermediary messages.
 */
public interface IIntermediaryCallback extends IInterface {

    void onMdsReceived(MdsIntermediary mds);

    void onMetricsReceived(List<MetricIntermediary> metrics, String details);

    void onMessage(String message);

    /**
     * The type Intermediary callback stub.
     */
    abstract class IntermediaryCallbackStub extends Binder implements IIntermediaryCallback {

        public IntermediaryCallbackStub() {
            this.attachInterface(this, "com.valravik.proprietary.handler.IIntermediaryCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches an incoming transaction to the callback methods.
         *
         * @param code  The code.
         * @param data  The data.
         * @param reply The reply.
         * @param flags The flags.
         * @return boolean
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Used only by the code 1 branch; the other branches leave it unassigned.
            MdsIntermediary mds;
            switch (code) {
                case 1: {
                    data.enforceInterface("com.valravik.proprietary.handler.IIntermediaryCallback");
                    // Code 1 starts with an int presence flag. A value of 0 means a null object
                    // was sent, and onMdsReceived then receives null without anything further
                    // being read.
                    if (data.readInt() == 0) {
                        mds = null;
                    } else {
                        // Any nonzero flag means an MdsIntermediary follows, which its CREATOR
                        // reads from the current parcel position.
                        mds = MdsIntermediary.CREATOR.createFromParcel(data);
                    }

                    this.onMdsReceived(mds);
                    reply.writeNoException();
                    return true;
                }

                case 2: {
                    data.enforceInterface("com.valravik.proprietary.handler.IIntermediaryCallback");
                    // Java evaluates arguments left to right, so the typed list is read before the
                    // details string, matching their order in the parcel. createTypedArrayList
                    // yields null rather than an empty list when a null list was written.
                    this.onMetricsReceived(data.createTypedArrayList(MetricIntermediary.CREATOR), data.readString());
                    reply.writeNoException();
                    return true;
                }

                case 3: {
                    data.enforceInterface("com.valravik.proprietary.handler.IIntermediaryCallback");
                    // The message arrives as null if a null string was written.
                    this.onMessage(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case 1598968902: {
                    // As in the other callback stubs, this code returns only the descriptor, with
                    // no token check and no exception header.
                    reply.writeString("com.valravik.proprietary.handler.IIntermediaryCallback");
                    return true;
                }

                default: {
                    // Codes other than 1, 2 and 3 fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}

/*
 * Receives status events from a remote device handler. Such a stub is what gets registered through
 * the handler's registerStatusCallback. onTransact decodes code 1 into an event code, an optional
 * PhdInformation and a status string, then calls onStatusEvent on the concrete subclass. The
 * descriptor string must match the token used by whoever sends the events.
 */
package com.valravik.proprietary.handler;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.valravik.manager.PhdInformation;

/**
 * Callback for status events.
 */
public interface IStatusEventCallback extends IInterface {

    void onStatusEvent(int eventCode, PhdInformation phdInformation, String status);

    /**
     * The type Status event callback stub.
     */
    abstract class StatusEventCallbackStub extends Binder implements IStatusEventCallback {

        public StatusEventCallbackStub() {
            this.attachInterface(this, "com.valravik.proprietary.handler.IStatusEventCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches an incoming transaction to the callback method.
         *
         * @param code  The code.
         * @param data  The data.
         * @param reply The reply.
         * @param flags The flags.
         * @return boolean
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Assigned only in the code 1 branch.
            PhdInformation phdInformation;
            if (code == 1) {
                // Throws if the token does not match, before any payload is read.
                data.enforceInterface("com.valravik.proprietary.handler.IStatusEventCallback");
                // Fields are read in a fixed order: the event code, then a presence flag with an
                // optional PhdInformation, then the status. Swapping any two would misread
                // everything after them.
                int eventCode = data.readInt();
                // A flag of 0 means null was sent, and no PhdInformation bytes follow.
                if (data.readInt() == 0) {
                    phdInformation = null;
                } else {
                    // CREATOR must consume exactly the bytes writeToParcel produced; otherwise the
                    // status string below is read from the wrong position.
                    phdInformation = PhdInformation.CREATOR.createFromParcel(data);
                }

                // May be null if a null string was written.
                String status = data.readString();
                this.onStatusEvent(eventCode, phdInformation, status);
                reply.writeNoException();
                return true;
            } else if (code == 1598968902) {
                // The reply holds only the descriptor string, with no token check and no exception
                // header.
                reply.writeString("com.valravik.proprietary.handler.IStatusEventCallback");
                return true;
            } else {
                // Codes other than 1 and 1598968902 fall back to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}

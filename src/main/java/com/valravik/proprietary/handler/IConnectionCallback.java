/*
 * Receives connection-state notifications from another process over Binder. A concrete subclass of
 * the nested stub supplies onConnected and onDisconnected, and the stub's onTransact maps incoming
 * codes 1 and 2 to those calls. The descriptor string is used in three places: it is attached in
 * the constructor, checked on each call and written back for code 1598968902. All three must match
 * the token the calling side writes.
 */
package com.valravik.proprietary.handler;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback for connection statuses.
 */
public interface IConnectionCallback extends IInterface {

    void onConnected();

    void onDisconnected();

    /**
     * The type Connection callback stub.
     */
    abstract class ConnectionCallbackStub extends Binder implements IConnectionCallback {

        public ConnectionCallbackStub() {
            // Attaching this object under the descriptor lets queryLocalInterface on this binder
            // return the object itself within the same process, so local callers skip parceling.
            this.attachInterface(this, "com.valravik.proprietary.handler.IConnectionCallback");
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
            switch (code) {
                case 1: {
                    // enforceInterface reads the token the caller wrote first and throws on a
                    // mismatch, so a parcel meant for another interface never reaches onConnected.
                    data.enforceInterface("com.valravik.proprietary.handler.IConnectionCallback");
                    this.onConnected();
                    // Neither code carries a payload, so the reply holds only the no-exception
                    // header that lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
                }

                case 2: {
                    data.enforceInterface("com.valravik.proprietary.handler.IConnectionCallback");
                    this.onDisconnected();
                    reply.writeNoException();
                    return true;
                }

                // This code is answered without a token check, and the reply holds only the
                // descriptor string, with no exception header.
                case 1598968902: {
                    reply.writeString("com.valravik.proprietary.handler.IConnectionCallback");
                    return true;
                }

                default: {
                    // Any other code goes to Binder's own handling, which returns false for codes
                    // it does not know.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}

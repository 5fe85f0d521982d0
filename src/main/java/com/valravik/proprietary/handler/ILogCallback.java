package com.valravik.proprietary.handler;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback for logs.
 */
public interface ILogCallback extends IInterface {

    void onLog(int logLevel, String logMessage);


    /**
     * The type Log callback stub.
     */
    abstract class LogCallbackStub extends Binder implements ILogCallback {

        public LogCallbackStub() {
            // Lets a same-process queryLocalInterface return this object directly.
            this.attachInterface(this, "com.valravik.proprietary.handler.ILogCallback");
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
            switch (code) {
                case 1: {
                    data.enforceInterface("com.valravik.proprietary.handler.ILogCallback");
                    // The level int is read before the message string, so the sender must write
                    // them in that order.
                    this.onLog(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }

                // IBinder.INTERFACE_TRANSACTION: returns the descriptor without reading data.
                case 1598968902: {
                    reply.writeString("com.valravik.proprietary.handler.ILogCallback");
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}

/*
 * Client side of a device handler that runs behind a Binder. asInterface turns a binder into an
 * IProprietaryDeviceHandler: either the local object or a proxy that sends each method across as a
 * numbered transaction. Every proxy method follows the same steps. It obtains two parcels, writes
 * the interface token and then the arguments, and calls transact. If transact returns false and a
 * static defaultImpl is set, the call is repeated there; otherwise the exception header and result
 * are read from the reply. Both parcels are recycled in all cases. Callback objects from the
 * sibling files are passed as binder references, which lets the handler call back into this
 * process.
 */
package com.valravik.proprietary.handler;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.valravik.manager.PhdInformation;
import com.valravik.manager.ProprietaryDriverPhdInfo;

import java.util.List;

/**
 * Represents a proprietary device handler.
 */
public interface IProprietaryDeviceHandler extends IInterface {

    /**
     * The handler is requested to reset.
     *
     * @throws RemoteException the remote exception
     */
    void reset() throws RemoteException;

    /**
     * Query the handler for some data using query key.
     *
     * @param queryKey the query key.
     * @return the returned value.
     * @throws RemoteException the remote exception
     */
    String query(String queryKey) throws RemoteException;

    /**
     * Connect to device by given device.
     *
     * @param bluetoothDevice the bluetooth device
     * @param phdInformation  the phd information
     * @param connectedCB     the connected cb
     * @throws RemoteException the remote exception
     */
    void connect(BluetoothDevice bluetoothDevice, PhdInformation phdInformation, IConnectionCallback connectedCB) throws RemoteException;

    /**
     * Enable or disable driver.
     *
     * @param value if true, enable the driver. otherwise disable the driver.
     * @return the result reported by the handler.
     * @throws RemoteException the remote exception
     */
    boolean setEnabled(boolean value) throws RemoteException;


    /**
     * Registers log event callback.
     *
     * @param callback the callback
     * @throws RemoteException the remote exception
     */
    void registerLogCallback(ILogCallback callback) throws RemoteException;

    /**
     * Registers intermediary event callback.
     *
     * @param callback the callback
     * @throws RemoteException the remote exception
     */
    void registerIntermediaryCallback(IIntermediaryCallback callback) throws RemoteException;

    /**
     * Registers status event callback.
     *
     * @param callback the callback
     * @throws RemoteException the remote exception
     */
    void registerStatusCallback(IStatusEventCallback callback) throws RemoteException;


    /**
     * Gets phd info list.
     *
     * @return the phd info list
     * @throws RemoteException the remote exception
     */
    List<ProprietaryDriverPhdInfo> getPhdInfoList() throws RemoteException;

    /**
     * Gets the handler info.
     *
     * @return the info
     * @throws RemoteException the remote exception
     */
    String getInfo() throws RemoteException;


    /**
     * The type Proprietary device handler stub.
     */
    abstract class ProprietaryDeviceHandlerStub extends Binder implements IProprietaryDeviceHandler {

        /**
         * Cast an IBinder object into an com.valravik.proprietary.handler.IProprietaryDeviceHandler interface,
         * generating a proxy if needed.
         *
         * @param obj the obj
         * @return the interface
         */
        public static IProprietaryDeviceHandler asInterface(IBinder obj) {
            // A null binder gives null rather than a proxy, so callers must check the result
            // before using it.
            if (obj == null) {
                return null;
            } else {
                // queryLocalInterface finds an object only if one was attached under this exact
                // descriptor in the current process; for a binder from another process it returns
                // null.
                IInterface iin = obj.queryLocalInterface("com.valravik.proprietary.handler.IProprietaryDeviceHandler");
                // A local match is returned as is, and its calls skip parceling entirely.
                // Otherwise a new proxy is built each time, so two calls with the same binder give
                // two distinct proxy objects.
                return iin != null && iin instanceof IProprietaryDeviceHandler ? (IProprietaryDeviceHandler) iin : new IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.ProprietaryDeviceHandlerProxy(obj);
            }
        }

        /**
         * Gets default impl.
         *
         * @return the default impl
         */
        public static IProprietaryDeviceHandler getDefaultImpl() {
            // Returns null until something assigns defaultImpl. Proxies consult it only when
            // transact returns false.
            return ProprietaryDeviceHandlerProxy.defaultImpl;
        }

        /**
         * Keeps no state besides the remote binder; every method obtains its own parcels for each
         * call.
         */
        private static class ProprietaryDeviceHandlerProxy implements IProprietaryDeviceHandler {
            /**
             * Public and static, so one assignment serves every proxy in the process. Nothing in
             * this file assigns it.
             */
            public static IProprietaryDeviceHandler defaultImpl;
            private IBinder remote;

            ProprietaryDeviceHandlerProxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder rather than the proxy, so passing this handler
                // onward sends the original binder.
                return this.remote;
            }

            @Override
            public void reset() throws RemoteException {
                // Parcel.obtain takes parcels from a shared pool. The finally block returns both
                // on the normal, fallback and exception paths alike.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    // The token goes first so the receiving side can verify the interface before
                    // reading any argument.
                    _data.writeInterfaceToken("com.valravik.proprietary.handler.IProprietaryDeviceHandler");
                    // Flag 0 makes the call synchronous: transact waits until the remote side has
                    // filled _reply. Code 3 selects reset.
                    boolean _status = this.remote.transact(3, _data, _reply, 0);
                    // Only a false status combined with a non-null default implementation
                    // redirects the call. A false status with no default falls through to
                    // readException on an empty reply.
                    if (!_status && IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl() != null) {
                        IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl().reset();
                        return;
                    }

                    // readException rethrows any exception recorded in the reply header, so a
                    // remote failure surfaces here as a local exception.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public String query(String queryKey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;
                try {
                    _data.writeInterfaceToken("com.valravik.proprietary.handler.IProprietaryDeviceHandler");
                    // A null key is written as a null string and arrives as null on the other
                    // side.
                    _data.writeString(queryKey);
                    // Code 9 selects query. Its reply holds the exception header followed by one
                    // string.
                    boolean _status = this.remote.transact(9, _data, _reply, 0);
                    if (!_status && IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl() != null) {
                        _result = IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl().query(queryKey);
                        return _result;
                    }

                    _reply.readException();
                    // Read only after readException has passed; the result can be null if the
                    // remote side wrote a null string.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public void connect(BluetoothDevice bluetoothDevice, PhdInformation phdInformation, IConnectionCallback connectedCB) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.valravik.proprietary.handler.IProprietaryDeviceHandler");
                    // Each Parcelable argument is preceded by an int flag, 1 when the object
                    // follows and 0 for null, the same convention the callback stubs decode. For
                    // example, a null device with non-null information writes 0, then 1, then the
                    // information's fields.
                    if (bluetoothDevice != null) {
                        _data.writeInt(1);
                        bluetoothDevice.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (phdInformation != null) {
                        _data.writeInt(1);
                        phdInformation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // The callback travels as a binder reference rather than a copy, so the remote
                    // side can invoke it later. A null callback is written as a null binder.
                    IBinder _connectedCB = connectedCB != null ? connectedCB.asBinder() : null;
                    _data.writeStrongBinder(_connectedCB);
                    // Code 7 selects connect. The parcel then holds the token, the device flag and
                    // fields, the information flag and fields, and the callback binder, in that
                    // order.
                    boolean _status = this.remote.transact(7, _data, _reply, 0);
                    if (!_status && IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl() != null) {
                        IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl().connect(bluetoothDevice, phdInformation, connectedCB);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public boolean setEnabled(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken("com.valravik.proprietary.handler.IProprietaryDeviceHandler");
                    // The boolean travels as an int: 1 for true, 0 for false.
                    _data.writeInt(enable ? 1 : 0);
                    boolean _status = this.remote.transact(8, _data, _reply, 0);
                    if (!_status && IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl() != null) {
                        _result = IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl().setEnabled(enable);
                        return _result;
                    }

                    _reply.readException();
                    // Any nonzero int counts as true, so a reply of 2 also yields true.
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public void registerLogCallback(ILogCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.valravik.proprietary.handler.IProprietaryDeviceHandler");
                    // As in connect, the callback is sent as a binder reference, and null becomes
                    // a null binder.
                    IBinder _callback = callback != null ? callback.asBinder() : null;
                    _data.writeStrongBinder(_callback);
                    boolean _status = this.remote.transact(6, _data, _reply, 0);
                    if (!_status && IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl() != null) {
                        IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl().registerLogCallback(callback);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void registerIntermediaryCallback(IIntermediaryCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.valravik.proprietary.handler.IProprietaryDeviceHandler");
                    IBinder _callback = callback != null ? callback.asBinder() : null;
                    _data.writeStrongBinder(_callback);
                    // Code 5 selects registerIntermediaryCallback; the reply carries only the
                    // exception header.
                    boolean _status = this.remote.transact(5, _data, _reply, 0);
                    if (!_status && IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl() != null) {
                        IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl().registerIntermediaryCallback(callback);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void registerStatusCallback(IStatusEventCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.valravik.proprietary.handler.IProprietaryDeviceHandler");
                    IBinder _callback = callback != null ? callback.asBinder() : null;
                    _data.writeStrongBinder(_callback);
                    // Code 4 selects registerStatusCallback; the reply carries only the exception
                    // header.
                    boolean _status = this.remote.transact(4, _data, _reply, 0);
                    if (!_status && IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl() != null) {
                        IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl().registerStatusCallback(callback);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public List<ProprietaryDriverPhdInfo> getPhdInfoList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<ProprietaryDriverPhdInfo> _result;
                try {
                    _data.writeInterfaceToken("com.valravik.proprietary.handler.IProprietaryDeviceHandler");
                    // Code 2 selects getPhdInfoList; nothing follows the token.
                    boolean _status = this.remote.transact(2, _data, _reply, 0);
                    if (!_status && IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl() != null) {
                        _result = IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl().getPhdInfoList();
                        return _result;
                    }

                    _reply.readException();
                    // Each element is rebuilt through ProprietaryDriverPhdInfo.CREATOR. A null
                    // list written by the remote side comes back as null, not as an empty list.
                    _result = _reply.createTypedArrayList(ProprietaryDriverPhdInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public String getInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;
                try {
                    _data.writeInterfaceToken("com.valravik.proprietary.handler.IProprietaryDeviceHandler");
                    // Code 1 selects getInfo; nothing follows the token.
                    boolean _status = this.remote.transact(1, _data, _reply, 0);
                    if (!_status && IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl() != null) {
                        _result = IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.getDefaultImpl().getInfo();
                        return _result;
                    }

                    _reply.readException();
                    // The info string can be null if the remote side wrote a null string.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }

}

/*
 * onBind hands the manager a single Handler binder. Its onTransact checks the interface token,
 * reads each call's arguments from the Parcel and dispatches to the matching method. Codes 1, 2, 8
 * and 9 write a reply value; codes 3 to 7 get an empty no-exception reply. Each register call
 * wraps the given callback binder in a Proxy subclass and keeps it in a volatile field, which
 * measure later reads from the test's thread. measure needs all three callbacks registered first,
 * since it calls log, status and intermediary without null checks, while isRegistered checks only
 * the intermediary. Each callback is a synchronous transact, and a RemoteException from it is
 * thrown as IllegalStateException.
 */
package stub;

/*
 * Stand-in for another installed app's proprietary device driver: a bound service whose
 * binder implements IProprietaryDeviceHandler (com.valravik.proprietary.handler) as a driver app's
 * AIDL stub does, over Parcels with the transaction codes of the interface's proxy (getInfo 1,
 * getPhdInfoList 2, reset 3, registerStatusCallback 4, registerIntermediaryCallback 5,
 * registerLogCallback 6, connect 7, setEnabled 8, query 9). It calls the manager back through the
 * callback binders it is given, with the codes their stubs read (intermediary: MDS 1, metrics 2,
 * message 3; status 1; log 1).
 * It offers one PHD type: a thermometer with a vendor service UUID (MDC_TEMP_BODY), and on
 * measure(address, celsius) reports its MDS and one body temperature (MDC_DIM_DEGC), with a log
 * line and a status event, as a driver does once its device has sent a reading.
 * Its action is IProprietaryDeviceHandler's class name (ACTION), the intent the manager searches.
 */

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.RemoteException;

import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.intermediary.TimeStruct;
import com.valravik.manager.PhdInformation;
import com.valravik.manager.ProprietaryDriverPhdInfo;
import com.valravik.proprietary.handler.IConnectionCallback;
import com.valravik.proprietary.handler.IIntermediaryCallback;
import com.valravik.proprietary.handler.ILogCallback;
import com.valravik.proprietary.handler.IProprietaryDeviceHandler;
import com.valravik.proprietary.handler.IStatusEventCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DriverService extends Service {

    public static final String ACTION = IProprietaryDeviceHandler.class.getName();
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final String LABEL = "StandInThermo";
    public static final long TEMP_BODY = MetricFormatter.compose(2, 0x4B5C);
    public static final long DEGC = MetricFormatter.compose(4, 0x17A0);

    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return handler;
    }

    /** True once the manager has registered its intermediary callback. */
    public boolean isRegistered() {
        return handler.intermediary != null;
    }

    /** Reports the MDS of the thermometer at the address, then one body temperature. */
    public void measure(String address, double celsius) throws RemoteException {
        MdsIntermediary mds = new MdsIntermediary(TimeStruct.now(), new ObservationInfo(1));
        mds.setBluetoothAddress(address);
        mds.setDeviceName("Stand-in Thermo Inc.");
        mds.setSerialNumber("TH-1");
        mds.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x1008)));
        BigDecimal value = BigDecimal.valueOf(celsius).stripTrailingZeros();
        MetricIntermediary temperature = MetricIntermediary.createWithCode(TEMP_BODY, TimeStruct.now());
        temperature.setNumericEntry(new NumericEntry(new MderFloat(-value.scale(), value.unscaledValue().longValue(),
                MderFloat.FloatFormat.FLOAT), DEGC));
        handler.log.onLog(2, LABEL + " read " + celsius + " C");
        handler.status.onStatusEvent(5, new PhdInformation().setDeviceName(address).setDisplayName(LABEL), "");
        handler.intermediary.onMdsReceived(mds);
        handler.intermediary.onMetricsReceived(Collections.singletonList(temperature), address);
    }

    private static final class Handler extends IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub {
        private static final String DESCRIPTOR = ACTION;
        volatile IIntermediaryCallback intermediary;
        volatile IStatusEventCallback status;
        volatile ILogCallback log;
        boolean enabled;

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void reset() {
            intermediary = null;
        }

        @Override
        public String query(String queryKey) {
            return "1.0";
        }

        @Override
        public void connect(BluetoothDevice device, PhdInformation phd, IConnectionCallback callback) {
        }

        @Override
        public boolean setEnabled(boolean value) {
            enabled = value;
            return true;
        }

        @Override
        public void registerLogCallback(ILogCallback callback) {
            log = callback;
        }

        @Override
        public void registerIntermediaryCallback(IIntermediaryCallback callback) {
            intermediary = callback;
        }

        @Override
        public void registerStatusCallback(IStatusEventCallback callback) {
            status = callback;
        }

        @Override
        public List<ProprietaryDriverPhdInfo> getPhdInfoList() {
            // The driver app's own parcelable, written in the layout ProprietaryDriverPhdInfo reads.
            Parcel p = Parcel.obtain();
            try {
                p.writeParcelable(new ParcelUuid(SERVICE_UUID), 0);
                p.writeLongArray(new long[]{TEMP_BODY});
                p.writeString(LABEL);
                p.writeInt(0);
                p.writeByteArray(null);
                p.writeByteArray(null);
                p.writeString("Body temperature");
                p.writeInt(1);
                p.setDataPosition(0);
                return new ArrayList<>(Collections.singletonList(ProprietaryDriverPhdInfo.CREATOR.createFromParcel(p)));
            } finally {
                p.recycle();
            }
        }

        @Override
        public String getInfo() {
            return LABEL + " driver";
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 9) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    reply.writeNoException();
                    reply.writeString(getInfo());
                    return true;
                case 2:
                    reply.writeNoException();
                    reply.writeTypedList(getPhdInfoList());
                    return true;
                case 3:
                    reset();
                    break;
                case 4:
                    registerStatusCallback(new StatusProxy(data.readStrongBinder()));
                    break;
                case 5:
                    registerIntermediaryCallback(new IntermediaryProxy(data.readStrongBinder()));
                    break;
                case 6:
                    registerLogCallback(new LogProxy(data.readStrongBinder()));
                    break;
                case 7: {
                    BluetoothDevice device = data.readInt() != 0 ? BluetoothDevice.CREATOR.createFromParcel(data) : null;
                    PhdInformation phd = data.readInt() != 0 ? PhdInformation.CREATOR.createFromParcel(data) : null;
                    // The callback binder is read only to move the Parcel past it and is then
                    // dropped, so connect always receives null, whereas an AIDL-generated stub
                    // passes the caller's callback on through asInterface.
                    data.readStrongBinder();
                    connect(device, phd, null);
                    break;
                }
                case 8: {
                    boolean result = setEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default: {
                    String result = query(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
            }
            reply.writeNoException();
            return true;
        }
    }

    /** Calls into the manager's binder: writes the token and arguments, transacts, reads the reply. */
    private abstract static class Proxy {
        final IBinder remote;
        final String descriptor;

        Proxy(IBinder remote, String descriptor) {
            this.remote = remote;
            this.descriptor = descriptor;
        }

        public IBinder asBinder() {
            return remote;
        }

        interface Arguments {
            void write(Parcel data);
        }

        void call(int code, Arguments arguments) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(descriptor);
                arguments.write(data);
                remote.transact(code, data, reply, 0);
                reply.readException();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    private static final class IntermediaryProxy extends Proxy implements IIntermediaryCallback {
        IntermediaryProxy(IBinder remote) {
            super(remote, "com.valravik.proprietary.handler.IIntermediaryCallback");
        }

        @Override
        public void onMdsReceived(MdsIntermediary mds) {
            call(1, data -> {
                data.writeInt(1);
                mds.writeToParcel(data, 0);
            });
        }

        @Override
        public void onMetricsReceived(List<MetricIntermediary> metrics, String details) {
            call(2, data -> {
                data.writeTypedList(metrics);
                data.writeString(details);
            });
        }

        @Override
        public void onMessage(String message) {
            call(3, data -> data.writeString(message));
        }
    }

    private static final class StatusProxy extends Proxy implements IStatusEventCallback {
        StatusProxy(IBinder remote) {
            super(remote, "com.valravik.proprietary.handler.IStatusEventCallback");
        }

        @Override
        public void onStatusEvent(int eventCode, PhdInformation phd, String status) {
            call(1, data -> {
                data.writeInt(eventCode);
                data.writeInt(phd == null ? 0 : 1);
                if (phd != null) {
                    phd.writeToParcel(data, 0);
                }
                data.writeString(status);
            });
        }
    }

    private static final class LogProxy extends Proxy implements ILogCallback {
        LogProxy(IBinder remote) {
            super(remote, "com.valravik.proprietary.handler.ILogCallback");
        }

        @Override
        public void onLog(int level, String message) {
            call(1, data -> {
                data.writeInt(level);
                data.writeString(message);
            });
        }
    }
}

/*
 * Builds an MdsIntermediary from a device's collected state. The constructor checks its inputs and
 * creates the MDS from the relative time and observations. applyConfig then copies clock,
 * specialization, identity, payload and offset details onto it, and getMds hands out the result.
 * When the state's PhdInformation has no system id, one is derived and written back into that
 * object, so the caller's information changes as a side effect.
 */
package app.ble.translate;

import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.manager.HexUtils;
import com.valravik.manager.PhdInformation;
import com.valravik.manager.PhdStateBuilder;

/**
 * Configures the MDS.
 */

public class MdsConfigurer {

    private final MdsIntermediary mds;

    /**
     * Given a {@link PhdStateBuilder} and {@link ObservationInfo} to use to construct the
     * {@link MdsIntermediary}, this utility class configures the {@link MdsIntermediary}.
     *
     * @param state         The {@link PhdStateBuilder}.
     * @param observations The {@link ObservationInfo}.
     */
    public MdsConfigurer(PhdStateBuilder state, ObservationInfo observations) {
        // All three checks run before anything is built, so applyConfig can call getInformation
        // without its own null test.
        if (state == null || observations == null || state.getInformation() == null)
            throw new IllegalArgumentException("The MdsInfo, MdsInfo.PhdInformation, or PhgFields were null");
        this.mds = new MdsIntermediary(state.getRelativeTime(), observations);
        // applyConfig must run after mds is assigned, because every step of it writes into that
        // object.
        applyConfig(state);
    }

    /**
     * Given a {@link PhdStateBuilder}, this will configure the MDS's fields based on the fields
     * included in the object.
     *
     * @param f All the fields of the {@link PhdStateBuilder} passed to the constructor.
     */
    private void applyConfig(PhdStateBuilder f) {
        // The PhdInformation strings below are tested with isEmpty() and no null test, so a null
        // from any of those getters throws NullPointerException.
        PhdInformation pInfo = f.getInformation();
        boolean isBle = pInfo.getTransportType() == PhdInformation.TransportType.BTLE;
        if (f.getAbsoluteTime() != null) mds.setCurrentTime(f.getAbsoluteTime(), false);
        if (isBle) {
            // Clock capabilities are folded into a bit mask only for BLE transports. Each
            // capability ORs in one bit, so ABS_CLOCK plus RELATIVE_TIME_CLOCK gives 0x8000 |
            // 0x1000 = 0x9000, and a repeated capability leaves the mask unchanged.
            int clockCap = 0;
            for (PhdStateBuilder.ClockCapability c : f.getClocks()) {
                switch (c) {
                    case ABS_CLOCK:
                        clockCap |= 0x8000;
                        break;
                    case SET_TIME:
                        clockCap |= 0x4000;
                        break;
                    case RELATIVE_TIME_CLOCK:
                        clockCap |= 0x1000;
                        break;
                    case BO_CLOCK:
                        clockCap |= 0x100;
                        break;
                }
            }
            // With no listed capabilities the mask stays 0 and the MDS time capabilities are left
            // untouched.
            if (clockCap > 0) {
                mds.setTimeCapabilities(clockCap);
            }
            if (f.isValid()) {
                // Multiplying by a long literal keeps the product in long arithmetic, so a
                // timestamp of 5 is stored as 5000 and large values do not overflow int.
                mds.setDuration(f.getTimestamp() * 1000L);
            }
        }
        // Specializations are added in list order, with no filtering or deduplication here.
        for (SpecializationStruct spec : pInfo.getSpecializations()) {
            mds.addSpecialization(spec);
        }
        if (!pInfo.getSystemId().isEmpty()) {
            mds.setSystemId(pInfo.getSystemId());
        } else {
            // no system id reported: derive one from the device name
            pInfo.setSystemId(HexUtils.toEuiFromMac(pInfo.getDeviceName()));
            mds.setSystemId(pInfo.getSystemId());
        }
        // Each remaining string is copied only when non-empty, so an empty one leaves the matching
        // MDS field as it was. The pairings are the ones in the calls themselves; for example, the
        // serial number is passed to setHardwareVersion and the model number to setSerialNumber.
        if (!pInfo.getSerialNumber().isEmpty()) {
            mds.setHardwareVersion(pInfo.getSerialNumber());
        }
        if (!pInfo.getModelNumber().isEmpty()) {
            mds.setSerialNumber(pInfo.getModelNumber());
        }
        if (!pInfo.getManufacturerName().isEmpty()) {
            mds.setDeviceName(pInfo.getManufacturerName());
        }
        if (!pInfo.getFirmwareRevision().isEmpty()) {
            mds.setLocation(pInfo.getFirmwareRevision());
        }
        if (!pInfo.getHardwareRevision().isEmpty()) {
            mds.setModelName(pInfo.getHardwareRevision());
        }
        if (!pInfo.getSoftwareRevision().isEmpty()) {
            mds.setDeviceDescription(pInfo.getSoftwareRevision());
        }
        if (f.getPayload() != null) {
            mds.setPayload(f.getPayload());
        }
        // The device name also goes to setBluetoothAddress; it is the same string that fed the
        // derived system id above.
        if (!pInfo.getDeviceName().isEmpty()) {
            mds.setBluetoothAddress(pInfo.getDeviceName());
        }
        if (!pInfo.getDisplayName().isEmpty()) {
            mds.setVendorName(pInfo.getDisplayName());
        }
        // The type code is set unconditionally, unlike the guarded fields above.
        mds.setNomenclatureCode(f.getTypeCode());
        if (f.isOffsetSet()) {
            // An MderFloat in FLOAT format is built from 0 and the relative offset and passed to
            // setScale, but only when an offset was set.
            MderFloat offsetFloat = new MderFloat(0,
                                                  f.getRelativeOffset(),
                                                  MderFloat.FloatFormat.FLOAT);
            mds.setScale(offsetFloat);
        }
        // isKnowsDst can only turn the active flag on; a false value never clears it here.
        if (f.isKnowsDst()) {
            mds.setActiveFlag();
        }
    }

    /**
     * @return the configured {@link MdsIntermediary }
     */
    public MdsIntermediary getMds() {
        // Each call returns the same instance, so changes made by one holder are visible to all
        // others.
        return mds;
    }

}

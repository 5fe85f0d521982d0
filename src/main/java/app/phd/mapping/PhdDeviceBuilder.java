/*
 * Builds a FHIR Device resource from an MdsIntermediary as soon as the builder is constructed, and
 * getDevice then returns that one instance. populate first picks the Device model version from
 * TransactionBundler's FHIR release; only when the intermediary lists specializations does it fill
 * in the profile, identifiers, UDI carrier, type, names, versions, regulatory data, time-related
 * properties and the specialization list. The two static helpers turn the Bluetooth address and
 * system id into Identifiers, returning null when the source string is empty. Optional source
 * strings are tested with isEmpty, so each getter used must return non-null text.
 */
package app.phd.mapping;

import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdcDictionary;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.intermediary.MetricFormatter;

import fhir.model.CodeableConcept;
import fhir.model.Device;
import fhir.model.DeviceName;
import fhir.model.DeviceVersion;
import fhir.model.FhirCodes;
import fhir.model.Identifier;
import fhir.model.Meta;
import fhir.model.ObservationValue;
import fhir.model.Quantity;
import fhir.model.RegCertDataList;
import fhir.model.Specialization;
import fhir.model.UdiCarrier;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for creating Device resource
 */
public class PhdDeviceBuilder {

    /**
     * Assigned once in populate and never null afterwards; returned as-is by getDevice.
     */
    private Device device;

    /**
     * Package-private; the whole resource is built here, so each builder serves one intermediary.
     */
    PhdDeviceBuilder(MdsIntermediary mdsIntermediary) {
        populate(mdsIntermediary);
    }

    static Identifier bluetoothIdentifier(MdsIntermediary mdsIntermediary) {
        Identifier identifier = null;

        // An empty address yields null rather than an Identifier with a blank value.
        if (!mdsIntermediary.getBluetoothAddress().isEmpty()) {
            // remove :'es (which splits up the address)
            String btAddress = mdsIntermediary.getBluetoothAddress().replace(":", "");

            identifier = new Identifier();

            identifier.setType(CodeableConcept.ofCodingWithText(
                "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaDeviceIdentifiers", "BTMAC", "Bluetooth Address", null));

            // need to change btAddress again (split up with dashes)
            btAddress = mdsIntermediary.getBluetoothAddress().replace(":", "-");

            // Example: "00:1A:2B:3C:4D:5E" becomes the value "00-1A-2B-3C-4D-5E".
            identifier.setSystem("http://hl7.org/fhir/sid/eui-48/bluetooth");
            identifier.setValue(btAddress);
        }

        return identifier;
    }

    static Identifier systemIdentifier(MdsIntermediary mdsIntermediary) {
        Identifier identifier = null;

        // The id must hold at least 16 characters or append throws IndexOutOfBoundsException;
        // characters past the 16th are ignored.
        if (!mdsIntermediary.getSystemId().isEmpty()) {
            StringBuilder builder = new StringBuilder();
            // splitting up the string into 8 byte-pairs
            for (int i = 0; i < 8; i++) {
                // Pair i spans characters 2i to 2i+2, so "0011223344556677" becomes
                // "00-11-22-33-44-55-66-77-" before the trailing dash is cut.
                builder.append(mdsIntermediary.getSystemId(), i + i, i + i + 2);
                builder.append("-");
            }

            String extId = builder.toString();
            extId = extId.substring(0, extId.length() - 1);

            identifier = new Identifier();

            identifier.setType(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaDeviceIdentifiers",
                    "SYSID", "System Identifier", null));

            identifier.setSystem("urn:oid:1.2.840.10004.1.1.1.0.0.1.0.0.1.2680");
            identifier.setValue(extId);

        }

        return identifier;
    }

    private void populate(MdsIntermediary mdsIntermediary) {

        // Any release other than R_400 gets the R_350 model.
        device = TransactionBundler.getFhirRelease() == TransactionBundler.FhirRelease.R_400
            ? new Device() : new Device(Device.FhirVersion.R_350);

        // Everything below depends on this check; with no specializations none of the fields set
        // here are filled, not even the id or type.
        if (!mdsIntermediary.getSpecializations().isEmpty()) {
            Meta meta = new Meta();
            meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdDevice");
            device.setMeta(meta);

            device.addIdentifier(systemIdentifier(mdsIntermediary));

            device.addIdentifier(bluetoothIdentifier(mdsIntermediary));

            // UDI (showing it as data from CFG-MDS)
            if (!mdsIntermediary.getBluetoothAddress().isEmpty()) {
                // The colon-free address is read as hexadecimal and rewritten in decimal, so
                // non-hex text throws NumberFormatException. Example: FFFFFFFFFFFF is
                // 281474976710655, 15 digits, cut to 28147497671065.
                String deviceIdentifier = mdsIntermediary.getBluetoothAddress().replace(":", "");
                BigInteger bi = new BigInteger(deviceIdentifier, 16);
                deviceIdentifier = bi.toString();
                if (deviceIdentifier.length() > 14) {
                    deviceIdentifier = deviceIdentifier.substring(0, 14);
                }

                UdiCarrier udiCarrier = new UdiCarrier();
                udiCarrier.setDeviceIdentifier(deviceIdentifier);
                udiCarrier.setIssuer("http://hl7.org/fhir/NamingSystem/gs1-di");
                udiCarrier.setJurisdiction("http://hl7.org/fhir/NamingSystem/fda-udi");
                udiCarrier.setEntryType("unknown");

                String version = mdsIntermediary.getHardwareVersion();
                // Caps the version part of the HRF at 20 characters.
                if (version.length() > 20) {
                    version = version.substring(0, 20);
                }

                // HW version is shown in the carrier HRF
                udiCarrier.setCarrierHrf("(01)" + deviceIdentifier + (!version.isEmpty() ? "(21)" + version : ""));

                device.addUdiCarrier(udiCarrier);
            }

            // Every device built here gets this same fixed id.
            device.setId("urn:oid:1.2.3.2");

            // Definition of type of medical device
            device.setType(CodeableConcept.ofCodingWithText("urn:iso:std:iso:11073:10101",
                String.valueOf(MetricFormatter.compose(1, 37)),
                "MDC_MOC_VMS_MDS_SIMP", "MDC_MOC_VMS_MDS_SIMP: Personal Health Device"));

            // Vendor name
            if (!mdsIntermediary.getVendorName().isEmpty()) {
                DeviceName vendorName = new DeviceName();
                vendorName.setName(mdsIntermediary.getVendorName());
                vendorName.setType("user-friendly-name");

                device.addDeviceName(vendorName);
            }

            // Device name
            if (!mdsIntermediary.getDeviceName().isEmpty()) {
                device.setManufacturer(mdsIntermediary.getDeviceName());
            }

            // Model number
            if (!mdsIntermediary.getSerialNumber().isEmpty()) {
                device.setModelNumber(mdsIntermediary.getSerialNumber());
            }

            // Serial number
            if (!mdsIntermediary.getHardwareVersion().isEmpty()) {
                device.setSerialNumber(mdsIntermediary.getHardwareVersion());
            }

            // Part number
            if (!mdsIntermediary.getManufacturer().isEmpty()) {
                device.setPartNumber((mdsIntermediary.getManufacturer()));
            }

            // Version: Location
            if (!mdsIntermediary.getLocation().isEmpty()) {
                // The four version entries differ only in source field and the partition-8 term
                // passed to compose; they are added in this order.
                DeviceVersion deviceVersion = new DeviceVersion();
                deviceVersion.setValue(mdsIntermediary.getLocation());
                deviceVersion.setType(CodeableConcept.ofMdcCode(MetricFormatter.compose(8, 7688)));
                device.addVersion(deviceVersion);
            }

            // Version: Device description
            if (!mdsIntermediary.getDeviceDescription().isEmpty()) {
                DeviceVersion deviceVersion = new DeviceVersion();
                deviceVersion.setValue(mdsIntermediary.getDeviceDescription());
                deviceVersion.setType(CodeableConcept.ofMdcCode(MetricFormatter.compose(8, 7687)));
                device.addVersion(deviceVersion);
            }

            // Version: Model name
            if (!mdsIntermediary.getModelName().isEmpty()) {
                DeviceVersion deviceVersion = new DeviceVersion();
                deviceVersion.setValue(mdsIntermediary.getModelName());
                deviceVersion.setType(CodeableConcept.ofMdcCode(MetricFormatter.compose(8, 7686)));
                device.addVersion(deviceVersion);
            }

            // Version: Product Code
            if (!mdsIntermediary.getProductCode().isEmpty()) {
                DeviceVersion deviceVersion = new DeviceVersion();
                deviceVersion.setValue(mdsIntermediary.getProductCode());
                deviceVersion.setType(CodeableConcept.ofMdcCode(MetricFormatter.compose(8, 7689)));
                device.addVersion(deviceVersion);
            }

            // parsing regulatory cert data
            try {
                // Any IllegalArgumentException thrown in this block, by parsing or later, ends it
                // silently; entries added before the throw stay on the Device.
                RegCertDataList list = new RegCertDataList(mdsIntermediary.getPayload());

                if (!list.getVersion().isEmpty()) {
                    DeviceVersion deviceVersion = new DeviceVersion();
                    deviceVersion.setValue(list.getVersion());
                    deviceVersion.setType(CodeableConcept.ofMdcCode(MetricFormatter.compose(8, 8064)));
                    device.addVersion(deviceVersion);
                }

                if (!list.getTcodes().isEmpty()) {
                    List<String> tclist = new ArrayList<>();

                    // Each test code becomes its decimal string, so 12 becomes "12".
                    for (Integer value : list.getTcodes()) {
                        tclist.add(String.valueOf(value.intValue()));
                    }

                    device.addProperty(ObservationValue.createWithCodeList(MetricFormatter.compose(8, 8065), tclist, "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaPHD"));
                }

                // A flags value of -1 marks the flags as absent and adds no property.
                if (list.getFlags() != -1) {
                    String code = MdcDictionary.makeKey(0, 8, 8066);
                    // Only bit 0 of the flags is read; it selects the Y or N coding below.
                    boolean pdPromSpec = MdcDictionary.testBit(0, list.getFlags(), false);
                    ObservationValue obs = new ObservationValue();
                    obs.setCode(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7", code, MdcDictionary.nameOf(code), null));
                    // The v2 table URL is picked by the release's ordinal, so the array needs one
                    // entry per release value.
                    obs.addCoding(CodeableConcept.ofCodingWithText(FhirCodes.v2Table0136Urls[TransactionBundler.fhirRelease.ordinal()],
                        pdPromSpec ? "Y" : "N", null, MdcDictionary.describe(pdPromSpec, code)));
                    device.addProperty(obs);
                }
            } catch (IllegalArgumentException ignored) {
            }

            //cfg.time-synch
            long timeSyncCode;
            // Example: capabilities 0x04 masked with 0xe4 give 0x04, so the intermediary's
            // nomenclature code is used; 0x01 gives 0 and the fixed compose(8, 7936) code is used
            // instead.
            if (mdsIntermediary.isTimeCapabilitiesSet() && ((mdsIntermediary.getTimeCapabilities() & 0xe4) != 0)) {
                timeSyncCode = mdsIntermediary.getNomenclatureCode();
            } else {
                timeSyncCode = MetricFormatter.compose(8, 7936);
            }

            // Added whenever the specialization check passed, unlike the conditional properties
            // that follow.
            device.addProperty(ObservationValue.createWithCodes(MetricFormatter.compose(1, 2684), timeSyncCode));
            // cfg-tick-resolution
            if (mdsIntermediary.isTickIntervalSet()) {
                ObservationValue tickInterval = new ObservationValue();
                tickInterval.setCode(CodeableConcept.ofMdcCode(MetricFormatter.compose(1, 2685)));
                // Tick interval, periodic interval and session timeout share this Quantity shape:
                // a DFLOAT MderFloat with unit code 2195 in the UCUM system.
                Quantity numericPart = new Quantity();
                numericPart.setValue(new MderFloat(0, mdsIntermediary.getTickInterval(), MderFloat.FloatFormat.DFLOAT));
                numericPart.setSystem("http://unitsofmeasure.org");
                numericPart.setCode(MetricFormatter.getUnitCode(2195));
                tickInterval.addQuantity(numericPart);
                device.addProperty(tickInterval);
            }

            // one property per supported time capability bit
            if (mdsIntermediary.isTimeCapabilitiesSet()) {

                // Tests bits 0 to 15 and adds one property per set bit, each coded Y; clear bits
                // add nothing, so no N coding appears here.
                for (int i = 0; i < 16; i++) {
                    boolean isSupported = MdcDictionary.testBit(i, mdsIntermediary.getTimeCapabilities(), false);
                    if (isSupported) {
                        ObservationValue obs = new ObservationValue();
                        String code = MdcDictionary.makeKey(i, 1, 2683);
                        obs.setCode(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7", code, MdcDictionary.nameOf(code), null));
                        obs.addCoding(CodeableConcept.ofCodingWithText(FhirCodes.v2Table0136Urls[TransactionBundler.fhirRelease.ordinal()],
                            "Y", null, MdcDictionary.describe(isSupported, code)));
                        device.addProperty(obs);
                    }
                }
            }

            //cfg-timestamp-rtc
            if (mdsIntermediary.isPeriodicIntervalSet()) {

                // Example: capabilities 0x0104 have bit 0x100 set and pick MDC_TIME_RES_BO, while
                // 0x0004 picks MDC_TIME_RES_ABS; the capabilities are read even when their
                // set-flag is false.
                String codeStr = (mdsIntermediary.getTimeCapabilities() & 0x100) != 0 ? "MDC_TIME_RES_BO" : "MDC_TIME_RES_ABS";

                ObservationValue obs = new ObservationValue();
                Long code = MetricFormatter.lookupCode(codeStr);
                // A name the formatter cannot resolve leaves out this property without error.
                if (code != null) {
                    obs.setCode(CodeableConcept.ofMdcCode(code.intValue()));
                    Quantity q = new Quantity();
                    q.setValue(new MderFloat(0, mdsIntermediary.getPeriodicInterval(), MderFloat.FloatFormat.DFLOAT));
                    q.setCode(MetricFormatter.getUnitCode(2195));
                    q.setSystem("http://unitsofmeasure.org");
                    obs.addQuantity(q);
                    device.addProperty(obs);
                }
            }

            //cfg-supt-sess-time
            if (mdsIntermediary.isSessionTimeoutSet()) {
                ObservationValue sessionTimeout = new ObservationValue();
                sessionTimeout.setCode(CodeableConcept.ofMdcCode(MetricFormatter.compose(1, 2688)));
                Quantity duration = new Quantity();
                duration.setValue(new MderFloat(0, mdsIntermediary.getSessionTimeout(), MderFloat.FloatFormat.DFLOAT));
                duration.setCode(MetricFormatter.getUnitCode(2195));
                duration.setSystem("http://unitsofmeasure.org");
                sessionTimeout.addQuantity(duration);
                device.addProperty(sessionTimeout);
            }

            //System-Type-Spec-List
            if (!mdsIntermediary.getSpecializations().isEmpty()) {
                ArrayList<Specialization> fhirSpecializations = new ArrayList<>();

                // The intermediary's order is kept; the fraction becomes the version only when its
                // set-flag is on, otherwise no version is set.
                for (SpecializationStruct specialization : mdsIntermediary.getSpecializations()) {
                    Specialization fhirSpecialization = new Specialization();
                    fhirSpecialization.setSystemType(CodeableConcept.ofMdcCode(specialization.getSeconds()));
                    if (specialization.isFractionSet()) {
                        fhirSpecialization.setVersion(String.valueOf(specialization.getFraction()));
                    }
                    fhirSpecializations.add(fhirSpecialization);
                }

                device.setSpecializations(fhirSpecializations);
            }

        }
    }

    /**
     * Returns the same instance on every call, so changes the caller makes to it affect later
     * calls too.
     */
    public Device getDevice() {
        return device;
    }

}

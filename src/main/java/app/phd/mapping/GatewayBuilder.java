/*
 * Builds the gateway Device resource from an ObservationInfo in a single populate pass run by the
 * constructor, and getGateway returns the result. The form of Device depends on the configured
 * FHIR release. Identifiers come from the sequence handle and the display name, four text fields
 * fill the manufacturer, model, serial and part numbers, and five optional strings become version
 * entries with their own MDC type codes. Code lists, services, the mode bit, the interval and
 * specializations are added only when present, while the nomenclature property is always added.
 */
package app.phd.mapping;

import com.valravik.intermediary.MdcDictionary;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.SpecializationStruct;

import fhir.model.CodeableConcept;
import fhir.model.Device;
import fhir.model.DeviceVersion;
import fhir.model.FhirCodes;
import fhir.model.Identifier;
import fhir.model.Meta;
import fhir.model.ObservationValue;
import fhir.model.Quantity;
import fhir.model.Specialization;

import java.util.ArrayList;

public class GatewayBuilder {

    /**
     * Assigned by populate, which the constructor calls once, so each builder holds one Device.
     */
    private Device gateway;

    GatewayBuilder(ObservationInfo oi) {
        populate(oi);
    }

    private void populate(ObservationInfo oi) {

        // Any release other than R_400 gets the R_350 form of Device.
        if(TransactionBundler.getFhirRelease() == TransactionBundler.FhirRelease.R_400) {
            gateway = new Device();
        }
        else {
            gateway = new Device(Device.FhirVersion.R_350);
        }

        Meta meta = new Meta();
        meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhgDevice");
        gateway.setMeta(meta);

        if(oi.isSequenceSet()) {
            // format the 8-byte handle as hyphen-separated hex pairs
            StringBuilder builder = new StringBuilder();
            // Takes the two characters at offsets 2i and 2i+1 of the hex handle, so the handle
            // must hold at least 16 characters or append throws. A handle 0011223344556677 becomes
            // 00-11-22-33-44-55-66-77 once the trailing hyphen is cut below.
            for (int i = 0; i < 8; i++) {
                builder.append(oi.getHandleHex(), i + i, (i + i) + 2);
                builder.append("-");
            }
            String oid = builder.toString();
            oid = oid.substring(0, oid.length() - 1);

            Identifier identifier = new Identifier();
            identifier.setType(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaDeviceIdentifiers", "SYSID", "System Identifier", null));
            identifier.setSystem("urn:oid:1.2.840.10004.1.1.1.0.0.1.0.0.1.2680");
            identifier.setValue(oid);
            gateway.addIdentifier(identifier);
        }

        if(!oi.getDisplayName().isEmpty()) {
            Identifier identifier = new Identifier();
            identifier.setType(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaDeviceIdentifiers", "BTMAC", "Bluetooth Address", null));

            String displayName = oi.getDisplayName();
            // Colons become hyphens, so 01:02:03 is stored as 01-02-03.
            displayName = displayName.replace(":", "-");
            identifier.setValue(displayName);

            identifier.setSystem("http://hl7.org/fhir/sid/eui-48/bluetooth");
            gateway.addIdentifier(identifier);
        }

        gateway.setId("urn:oid:1.2.3.1");

        gateway.setType(CodeableConcept.ofCodingWithText("urn:iso:std:iso:11073:10101",
                String.valueOf(MetricFormatter.compose(8, 7693)), "MDC_MOC_VMS_MDS_AHD",
                "MDC_MOC_VMS_MDS_AHD: Continua compliant Gateway"));

        if(!oi.getSource().isEmpty())
            gateway.setManufacturer(oi.getSource());
        if(!oi.getOrigin().isEmpty())
            gateway.setModelNumber(oi.getOrigin());
        if(!oi.getSummary().isEmpty())
            gateway.setSerialNumber(oi.getSummary());
        if(!oi.getNotes().isEmpty())
            gateway.setPartNumber(oi.getNotes());

        // Versions are collected first and set in one call only when at least one exists, so a
        // gateway without version strings carries no versions element.
        ArrayList<DeviceVersion> versions = new ArrayList<>();
        if(!oi.getCategory().isEmpty()) {
            DeviceVersion version = new DeviceVersion();
            version.setValue(oi.getCategory());
            version.setType(CodeableConcept.ofMdcCode(MetricFormatter.compose(8, 7688)));
            versions.add(version);
        }
        if(!oi.getGroup().isEmpty()) {
            DeviceVersion version = new DeviceVersion();
            version.setValue(oi.getGroup());
            version.setType(CodeableConcept.ofMdcCode(MetricFormatter.compose(8, 7687)));
            versions.add(version);
        }
        if(!oi.getKind().isEmpty()) {
            DeviceVersion version = new DeviceVersion();
            version.setValue(oi.getKind());
            version.setType(CodeableConcept.ofMdcCode(MetricFormatter.compose(8, 7686)));
            versions.add(version);
        }
        if(!oi.getDetail().isEmpty()) {
            DeviceVersion version = new DeviceVersion();
            version.setValue(oi.getDetail());
            version.setType(CodeableConcept.ofMdcCode(MetricFormatter.compose(8, 7689)));
            versions.add(version);
        }
        if(!oi.getTitle().isEmpty()) {
            DeviceVersion version = new DeviceVersion();
            version.setValue(oi.getTitle());
            version.setType(CodeableConcept.ofMdcCode(MetricFormatter.compose(8, 8064)));
            versions.add(version);
        }
        if(!versions.isEmpty())
            gateway.setVersions(versions);

        if(!oi.getCodes().isEmpty()) {
            ArrayList<String> codes = new ArrayList<>();
            // Each code becomes its decimal string under the composed 8/8065 code, matching the
            // device component mapping.
            for(int code : oi.getCodes())
                codes.add(String.valueOf(code));
            gateway.addProperty(ObservationValue.createWithCodeList(MetricFormatter.compose(8, 8065), codes, "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaPHD"));
        }

        if(!oi.getServices().isEmpty()) {
            ArrayList<String> services = new ArrayList<>();
            for(ObservationInfo.ServiceType service : oi.getServices())
                services.add(String.valueOf(service.ordinal()));
            gateway.addProperty(ObservationValue.createWithCodeList(MetricFormatter.compose(8, 8067), services, "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaHFS"));
        }

        if(oi.isModeSet()) {
            String code = MdcDictionary.makeKey(0, 8, 8066);
            // Only bit 0 of the mode is reported, as Y or N, with the code-system URL chosen by
            // the FHIR release ordinal.
            boolean value = MdcDictionary.testBit(0, oi.getMode(), false);
            ObservationValue obs = new ObservationValue();
            obs.setCode(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7", code, MdcDictionary.nameOf(code), null));
            obs.addCoding(CodeableConcept.ofCodingWithText(FhirCodes.v2Table0136Urls[TransactionBundler.fhirRelease.ordinal()], value ? "Y" : "N", null, MdcDictionary.describe(value, code)));
            gateway.addProperty(obs);
        }

        // Added unconditionally, unlike the other properties, whatever getNomenclatureCode
        // returns.
        long value = oi.getNomenclatureCode();
        gateway.addProperty(ObservationValue.createWithCodes(MetricFormatter.compose(1, 2684), value));

        if(oi.isIntervalSet()) {
            ObservationValue obs = new ObservationValue();
            obs.setCode(CodeableConcept.ofMdcCode(MetricFormatter.compose(1, 2685)));
            Quantity quantity = new Quantity();
            double dvalue = oi.getInterval();
            // Casting to long truncates toward zero, so an interval of 1.9 is encoded as 1 with
            // exponent 0.
            quantity.setValue(new MderFloat(0, (long) dvalue, MderFloat.FloatFormat.DFLOAT));
            quantity.setSystem("http://unitsofmeasure.org");
            quantity.setCode(MetricFormatter.getUnitCode(2195));
            obs.addQuantity(quantity);
            gateway.addProperty(obs);
        }

        if(!oi.getSpecializations().isEmpty()) {
            ArrayList<Specialization> specializations = new ArrayList<>();
            for(SpecializationStruct ss : oi.getSpecializations()) {
                Specialization specialization = new Specialization();
                // Each getSeconds value becomes the MDC system type. The fraction becomes the
                // version string only when it is flagged as set; for example, fraction 2 gives
                // version 2.
                specialization.setSystemType(CodeableConcept.ofMdcCode(ss.getSeconds()));
                if(ss.isFractionSet())
                    specialization.setVersion(String.valueOf(ss.getFraction()));
                specializations.add(specialization);
            }
            gateway.setSpecializations(specializations);
        }
    }

    /**
     * Returns the same Device on every call.
     */
    public Device getGateway() { return gateway; }
}

/*
 * Converts an MdsIntermediary describing a personal health device into a DeviceComponent with the
 * PHD profile. The constructor runs populate once, and getComponent then returns the result.
 * Non-empty text attributes become production specifications. Registration data parsed from the
 * payload supplies the version, a code list and a flag property. Time capabilities and the tick,
 * periodic and session values become properties. An MDS with no specializations yields a bare
 * component with nothing filled in.
 */
package app.phd.mapping;

import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdcDictionary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MdsIntermediary;

import fhir.model.CodeableConcept;
import fhir.model.Coding;
import fhir.model.DeviceComponent;
import fhir.model.FhirCodes;
import fhir.model.Meta;
import fhir.model.ObservationValue;
import fhir.model.ProductionSpec;
import fhir.model.Quantity;
import fhir.model.RegCertDataList;

import java.util.ArrayList;

public class DeviceComponentBuilder2 {

    /**
     * Set by populate, which assigns a fresh component before its early return, so it is never
     * null after construction.
     */
    private DeviceComponent component;

    /**
     * Package-private; all mapping happens here, so getComponent needs no further call.
     */
    DeviceComponentBuilder2(MdsIntermediary mdsi) {
        populate(mdsi);
    }

    /**
     * Appends a production specification whose type carries two codings: the MDC code composed
     * from partition 8 and the given term, and the FHIR specification-type code. Its text joins
     * the MDC reference id and description. The inline blocks for name, serial number and version
     * add only the MDC coding.
     */
    private void addCodedAttribute(DeviceComponent component, String value, int code, String fhirCode) {
        component.addProductionSpecification( new ProductionSpec().setSpecType( new
                CodeableConcept() .addCoding( new Coding() .setCode( String.valueOf( MetricFormatter.compose(8,code)))
                .setSystem("urn:iso:std:iso:11073:10101")) .addCoding( new Coding() .setCode(fhirCode)
                .setSystem("http://hl7.org/fhir/specification-type"))
                .setText(MetricFormatter.getReferenceId(8,code) + ": " + MetricFormatter.getDescription(8,code))) .setProductionSpec(value));
    }

    private void populate(MdsIntermediary mdsi) {

        // Assigned before the early return so that getComponent yields an empty component rather
        // than null when there are no specializations.
        component = new DeviceComponent();

        // nothing is filled in without specializations
        if(mdsi.getSpecializations().isEmpty()) {
            return;
        }

        Meta meta = new Meta();
        meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdDeviceComponent");
        component.setMeta(meta);

        // identifiers of the PHD device
        component.addIdentifier(PhdDeviceBuilder.systemIdentifier(mdsi));
        component.addIdentifier(PhdDeviceBuilder.bluetoothIdentifier(mdsi));

        component.setId("urn:oid:1.2.3.4");

        // Provisional type; the specialization block at the end of populate replaces it.
        component.setType(CodeableConcept.ofCodingWithText("urn:iso:std:iso:11073:10101", String.valueOf(MetricFormatter.compose(1, 37)), "MDC_MOC_VMS_MDS_SIMP", "MDC_MOC_VMS_MDS_SIMP: Personal Health Device"));


        // Parsing the payload may throw IllegalArgumentException. That exception is swallowed and
        // registrationData stays null, which skips the version, code-list and flag blocks below
        // instead of failing the whole mapping.
        RegCertDataList registrationData = null;
        try {
            registrationData = new RegCertDataList(mdsi.getPayload());
        }
        catch (java.lang.IllegalArgumentException ignored) { }


        if(!mdsi.getDeviceName().isEmpty()) {
            component.addProductionSpecification( new ProductionSpec() .setSpecType( new
                    CodeableConcept() .addCoding( new Coding() .setCode( String.valueOf( MetricFormatter.compose(8,7682)))
                    .setSystem("urn:iso:std:iso:11073:10101"))
                    .setText(MetricFormatter.getReferenceId(8,7682) + ": " + MetricFormatter.getDescription(8,7682))) .setProductionSpec(mdsi.getDeviceName()));
        }

        if(!mdsi.getSerialNumber().isEmpty()) {
            component.addProductionSpecification( new ProductionSpec() .setSpecType( new
                    CodeableConcept() .addCoding( new Coding() .setCode( String.valueOf( MetricFormatter.compose(8,7681)))
                    .setSystem("urn:iso:std:iso:11073:10101"))
                    .setText(MetricFormatter.getReferenceId(8,7681) + ": " + MetricFormatter.getDescription(8,7681))) .setProductionSpec(mdsi.getSerialNumber()));
        }

        if(registrationData != null) {
            if (!registrationData.getVersion().isEmpty()) {
                component.addProductionSpecification( new ProductionSpec() .setSpecType( new
                        CodeableConcept() .addCoding( new Coding() .setCode( String.valueOf( MetricFormatter.compose(8,8064)))
                        .setSystem("urn:iso:std:iso:11073:10101"))
                        .setText(MetricFormatter.getReferenceId(8,8064) + ": " + MetricFormatter.getDescription(8,8064))) .setProductionSpec(registrationData.getVersion()));
            }
        }

        if(!mdsi.getHardwareVersion().isEmpty()) {
            addCodedAttribute(component , mdsi.getHardwareVersion() , 7684, FhirCodes.DeviceIdentifierType.SERIAL_NUMBER.code);
        }

        if(!mdsi.getManufacturer().isEmpty()) {
            addCodedAttribute(component , mdsi.getManufacturer() , 7685, FhirCodes.DeviceIdentifierType.PART_NUMBER.code);
        }

        if(!mdsi.getLocation().isEmpty()) {
            addCodedAttribute(component , mdsi.getLocation() , 7688, FhirCodes.DeviceIdentifierType.FIRMWARE_REVISION.code);
        }

        if(!mdsi.getModelName().isEmpty()) {
            addCodedAttribute(component , mdsi.getModelName() , 7686, FhirCodes.DeviceIdentifierType.HARDWARE_REVISION.code);
        }

        if(!mdsi.getDeviceDescription().isEmpty()) {
            addCodedAttribute(component , mdsi.getDeviceDescription() , 7687, FhirCodes.DeviceIdentifierType.SOFTWARE_REVISION.code);
        }

        if(!mdsi.getProductCode().isEmpty()) {
            addCodedAttribute(component , mdsi.getProductCode() , 7689, FhirCodes.DeviceIdentifierType.PROTOCOL_REVISION.code);
        }

        if(!mdsi.getFirmwareVersion().isEmpty()) {
            addCodedAttribute(component , mdsi.getFirmwareVersion() , 7683, FhirCodes.DeviceIdentifierType.UNSPECIFIED.code);
        }

        if(!mdsi.getDescription().isEmpty()) {
            addCodedAttribute(component , mdsi.getDescription() , 7690, FhirCodes.DeviceIdentifierType.GMDN.code);
        }


        if(registrationData != null) {
            if (!registrationData.getTcodes().isEmpty()) {
                ArrayList<String> codes = new ArrayList<>();
                // Each integer code becomes its decimal string, so codes 3 and 17 yield the
                // strings 3 and 17 in the list stored under the composed 8/8065 code.
                for(int code : registrationData.getTcodes()) {
                    codes.add(String.valueOf(code));
                }

                component.addProperty(ObservationValue.createWithCodeList(MetricFormatter.compose(8, 8065), codes, "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaPHD"));
            }
        }

        // A flags value of -1 is treated as absent. Otherwise only bit 0 is tested and reported as
        // Y or N, with the code-system URL picked by the ordinal of the configured FHIR release.
        if(registrationData != null && registrationData.getFlags() != -1) {
            String code = MdcDictionary.makeKey(0, 8, 8066);
            boolean value = MdcDictionary.testBit(0, registrationData.getFlags(), false);
            ObservationValue obs = new ObservationValue();
            obs.setCode(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7", code, MdcDictionary.nameOf(code), null));
            obs.addCoding(CodeableConcept.ofCodingWithText(FhirCodes.v2Table0136Urls[TransactionBundler.fhirRelease.ordinal()], value ? "Y" : "N", null, MdcDictionary.describe(value, code)));
            component.addProperty(obs);
        }

        long value;

        // The nomenclature code is used only when time capabilities were received and at least one
        // bit of mask 0xe4 is set. For example, capabilities 0x04 give 0x04 & 0xe4 = 0x04, so the
        // nomenclature code is chosen, while 0x01 gives 0 and falls back to the composed 8/7936
        // code. The property is added either way.
        if(mdsi.isTimeCapabilitiesSet() && (mdsi.getTimeCapabilities() & 0xe4) != 0) {
            value = mdsi.getNomenclatureCode();
        }
        else {
            value = MetricFormatter.compose(8, 7936);
        }

        component.addProperty(ObservationValue.createWithCodes(MetricFormatter.compose(1, 2684), value));

        if(mdsi.isTickIntervalSet()) {
            ObservationValue obs = new ObservationValue();
            obs.setCode(CodeableConcept.ofMdcCode(MetricFormatter.compose(1,2685)));
            Quantity quantity = new Quantity();
            double dvalue = mdsi.getTickInterval();
            // The cast to long drops any fraction, so a tick interval of 2.7 is sent as 2, with
            // exponent 0 and the unit of code 2195.
            quantity.setValue(new MderFloat(0, (long) dvalue, MderFloat.FloatFormat.DFLOAT));
            quantity.setCode(MetricFormatter.getUnitCode(2195));
            quantity.setSystem("http://unitsofmeasure.org");
            obs.addQuantity(quantity);
            component.addProperty(obs);
        }

        // one property for each of the first 16 time capability bits that is set
        if(mdsi.isTimeCapabilitiesSet()) {
            for(int idx = 0; idx < 16; idx++) {
                boolean value_ = MdcDictionary.testBit(idx, mdsi.getTimeCapabilities(), false);
                if(value_) {
                    ObservationValue obs = new ObservationValue();
                    String code = MdcDictionary.makeKey(idx, 1, 2683);
                    obs.setCode(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7", code, MdcDictionary.nameOf(code), null));

                    // Only set bits reach this point, so the coding is always Y.
                    obs.addCoding(CodeableConcept.ofCodingWithText(FhirCodes.v2Table0136Urls[TransactionBundler.fhirRelease.ordinal()], "Y", null, MdcDictionary.describe(value_, code)));
                    component.addProperty(obs);
                }
            }
        }


        if(mdsi.isPeriodicIntervalSet()) {
            // capability bit 0x100 selects the base-offset resolution code
            String code = (mdsi.getTimeCapabilities() & 0x100) != 0 ? "MDC_TIME_RES_BO" : "MDC_TIME_RES_ABS";
            ObservationValue obs = new ObservationValue();
            // If the code name is not found, the observation is dropped and no periodic interval
            // property is added.
            Long l = MetricFormatter.lookupCode(code);
            if(l != null) {
                obs.setCode(CodeableConcept.ofMdcCode(l.intValue()));
                Quantity quantity = new Quantity();

                // Truncated like the tick interval: 5.9 becomes 5.
                double dvalue = (double)mdsi.getPeriodicInterval();
                quantity.setValue(new MderFloat(0, (long) dvalue, MderFloat.FloatFormat.DFLOAT));
                quantity.setCode(MetricFormatter.getUnitCode(2195));
                quantity.setSystem("http://unitsofmeasure.org");
                obs.addQuantity(quantity);
                component.addProperty(obs);
            }
        }

        if(mdsi.isSessionTimeoutSet()) {
            ObservationValue obs = new ObservationValue();
            obs.setCode(CodeableConcept.ofMdcCode(MetricFormatter.compose(1, 2688)));
            Quantity quantity = new Quantity();
            double dvalue = (double)mdsi.getSessionTimeout();
            quantity.setValue(new MderFloat(0, (long) dvalue, MderFloat.FloatFormat.DFLOAT));
            quantity.setCode(MetricFormatter.getUnitCode(2195));
            quantity.setSystem("http://unitsofmeasure.org");
            obs.addQuantity(quantity);
            component.addProperty(obs);
        }



        // populate already returned when the list was empty, so this block always runs and
        // replaces the provisional type. Exactly one specialization supplies its own code from
        // getSeconds; two or more fall back to the generic composed 8/4096 code.
        if(!mdsi.getSpecializations().isEmpty()) {
            long code = MetricFormatter.compose(8, 4096);
            if(mdsi.getSpecializations().size() == 1) {
                code = mdsi.getSpecializations().get(0).getSeconds();
            }

            component.setType(new CodeableConcept() .addCoding( new Coding()
                    .setCode( String.valueOf( code)) .setSystem("urn:iso:std:iso:11073:10101"))
                    .setText(MetricFormatter.getReferenceId(code) + ": " + MetricFormatter.getDescription(code)));
        }

    }

    /**
     * Returns the same instance on each call, so changes made by a caller are seen by later
     * callers.
     */
    public DeviceComponent getComponent() { return component; }


}

/*
 * Builds one FHIR DeviceComponent for a gateway from an ObservationInfo, doing all the work in the
 * constructor, so getDevice only hands back the finished object. populateDevice fills it in a
 * fixed order: profile, identifiers, id and type, production specifications (some through
 * addCodedIdentifier), then list-valued and single-valued properties. Each optional part is added
 * only when its source string is non-empty or its flag is set, so the string getters must not
 * return null. TransactionBundler uses this builder only when the FHIR release is R_320, adds the
 * result to the bundle and reads its id as the component reference.
 */
package app.phd.mapping;

import com.valravik.intermediary.MdcDictionary;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.SpecializationStruct;

import fhir.model.CodeableConcept;
import fhir.model.Coding;
import fhir.model.DeviceComponent;
import fhir.model.FhirCodes;
import fhir.model.Identifier;
import fhir.model.Meta;
import fhir.model.ObservationValue;
import fhir.model.ProductionSpec;
import fhir.model.Quantity;

import java.util.ArrayList;

/**
 * Builder to create a FHIR version 3.2 DeviceComponent instance.
 */
public class DeviceComponentBuilder {
   /**
    * Created in populateDevice during construction and never replaced, so every call to getDevice
    * returns the same instance.
    */
   private DeviceComponent device;
   DeviceComponentBuilder(ObservationInfo info){
      populateDevice(info);
   }
   /**
    * Appends one production specification whose type has two codings: the code MetricFormatter
    * composes from 8 and the given code, and typeDisplay in the specification-type system. Its
    * text is the reference id and description of that code, and value becomes the specification
    * content.
    */
   private void addCodedIdentifier(DeviceComponent dev, String value, int code, String typeDisplay) {

      CodeableConcept type = new CodeableConcept().addCoding(new Coding().
         setCode(String.valueOf(MetricFormatter.compose(8, code))).setSystem("urn:iso:std:iso:11073:10101"))
         .addCoding(new Coding().setCode(typeDisplay).setSystem("http://hl7.org/fhir/specification-type"))
         .setText(MetricFormatter.getReferenceId(8, code) + ": " + MetricFormatter.getDescription(8, code));
      ProductionSpec productionSpec = new ProductionSpec().setSpecType(type).setProductionSpec(value);
      dev.addProductionSpecification(productionSpec);
   }
   private void populateDevice(ObservationInfo info) {
      device = new DeviceComponent();
      String profile = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhgDeviceComponent";
      Meta profileSet = new Meta();
      profileSet.addProfile(profile);
      device.setMeta(profileSet);
      // The system identifier is added before the Bluetooth one. TransactionBundler takes the
      // first identifier of a DeviceComponent as its conditional-create search key, so this order
      // decides which value is searched.
      if (info.isSequenceSet()) {
         String address = "";
         // Takes the first 16 hex characters two at a time and puts a dash after each pair. A
         // handle shorter than 16 characters makes substring throw. For example, 0011223344556677
         // gives 00-11-22-33-44-55-66-77- before the trailing dash is dropped.
         for (int i = 0; i < 8; i++) {
          
               String absolutePart = info.getHandleHex().substring(i + i, i + i + 2) + "-";
               address = address.concat(absolutePart);
          
         }
         address = address.substring(0, address.length() - 1); // drops last dash
         Identifier microAddressIdentifier = new Identifier();
         CodeableConcept type = CodeableConcept.ofCodingWithText(
                     "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaDeviceIdentifiers"
                   , "SYSID"
                   , "System Identifier"
                   , null);
         microAddressIdentifier.setType(type);
         microAddressIdentifier.setSystem("urn:oid:1.2.840.10004.1.1.1.0.0.1.0.0.1.2680"); // ISO/IEEE 11073
         microAddressIdentifier.setValue(address);
         device.addIdentifier(microAddressIdentifier);
      }
      if (!info.getDisplayName().isEmpty()){
          Identifier btAddressIdentifier = new Identifier();
          CodeableConcept type = CodeableConcept.ofCodingWithText(
                      "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaDeviceIdentifiers"
                    , "BTMAC"
                    , "Bluetooth Address"
                    , null);
          btAddressIdentifier.setType(type);
          // Colons become dashes, so AA:BB:CC:DD:EE:FF is stored as AA-BB-CC-DD-EE-FF; other
          // separators are kept as given.
          String value = info.getDisplayName().replace(":", "-");
          btAddressIdentifier.setSystem("http://hl7.org/fhir/sid/eui-48/bluetooth");
          btAddressIdentifier.setValue(value);
          device.addIdentifier(btAddressIdentifier);
      }
     
      // The id contains urn:oid, so TransactionBundler uses it as the component reference without
      // a DeviceComponent/ prefix. For the POST entry it moves the id to the entry fullUrl and
      // clears it on the resource.
      device.setId("urn:oid:1.2.3.3");
      device.setType(CodeableConcept.ofCodingWithText(
              "urn:iso:std:iso:11073:10101"
            , String.valueOf(MetricFormatter.compose(8, 7693))
            , "MDC_MOC_VMS_MDS_AHD"
            , "MDC_MOC_VMS_MDS_AHD: Continua compliant Gateway"));
      // Source, origin and title become production specifications with an MDC coding only, unlike
      // addCodedIdentifier, which also adds a specification-type coding.
      if (!info.getSource().isEmpty()) {
         ProductionSpec source = new ProductionSpec()
                                    .setSpecType(new CodeableConcept()
                                       .addCoding(new Coding()
                                          .setCode(String.valueOf(MetricFormatter.compose(8, 7682)))
                                          .setSystem("urn:iso:std:iso:11073:10101"))
                                       .setText(MetricFormatter.getReferenceId(8,  7682) + ": " + MetricFormatter.getDescription(8, 7682))
                                    )
                                    .setProductionSpec(info.getSource());
         device.addProductionSpecification(source);
      }
      if (!info.getOrigin().isEmpty()) {
         ProductionSpec origin = new ProductionSpec()
                                    .setSpecType(new CodeableConcept()
                                       .addCoding(new Coding()
                                          .setCode(String.valueOf(MetricFormatter.compose(8, 7681)))
                                          .setSystem("urn:iso:std:iso:11073:10101"))
                                       .setText(MetricFormatter.getReferenceId(8,  7681) + ": " + MetricFormatter.getDescription(8, 7681))
                                    )
                                    .setProductionSpec(info.getOrigin());
         device.addProductionSpecification(origin);
      }
      if (!info.getTitle().isEmpty()) {
         ProductionSpec title = new ProductionSpec()
                                    .setSpecType(new CodeableConcept()
                                       .addCoding(new Coding()
                                          .setCode(String.valueOf(MetricFormatter.compose(8, 8064)))
                                          .setSystem("urn:iso:std:iso:11073:10101"))
                                       .setText(MetricFormatter.getReferenceId(8,  8064) + ": " + MetricFormatter.getDescription(8, 8064))
                                    )
                                    .setProductionSpec(info.getTitle());
         device.addProductionSpecification(title);
      }
      // The following six values each go through addCodedIdentifier with their own MDC code and
      // specification type. Their fixed order sets the order of the production specifications, and
      // empty values are skipped.
      if (!info.getSummary().isEmpty()) {
         addCodedIdentifier(device, info.getSummary()
                                     , 7684
                                     , FhirCodes.DeviceIdentifierType.SERIAL_NUMBER.code);
      }
      if (!info.getNotes().isEmpty()) {
         addCodedIdentifier(device, info.getNotes()
                                     , 7685
                                     , FhirCodes.DeviceIdentifierType.PART_NUMBER.code);
      }
      if (!info.getCategory().isEmpty()) {
         addCodedIdentifier(device, info.getCategory()
                                     , 7688
                                     , FhirCodes.DeviceIdentifierType.FIRMWARE_REVISION.code);
      }
      if (!info.getKind().isEmpty()) {
         addCodedIdentifier(device, info.getKind()
                                     , 7686
                                     , FhirCodes.DeviceIdentifierType.HARDWARE_REVISION.code);
      }
      if (!info.getGroup().isEmpty()) {
         addCodedIdentifier(device, info.getGroup()
                                     , 7687
                                     , FhirCodes.DeviceIdentifierType.SOFTWARE_REVISION.code);
      }
      if (!info.getDetail().isEmpty()) {
         addCodedIdentifier(device, info.getDetail()
                                     , 7689
                                     , FhirCodes.DeviceIdentifierType.PROTOCOL_REVISION.code);
      }
     
      // Each integer code is written as its decimal string into one property; the list keeps the
      // order from getCodes, and duplicates are kept.
      if (!info.getCodes().isEmpty()) {
              java.util.List<String> codeList = new ArrayList<String>();
              for (int code : info.getCodes()) {
                  codeList.add(String.valueOf(code));
              }
              ObservationValue property = ObservationValue.createWithCodeList(
                        MetricFormatter.compose(8, 8065)
                      , codeList
                      , "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaPHD");
              device.addProperty(property);
          }
      if (!info.getSpecializations().isEmpty()) {
          java.util.List<String> codeList = new ArrayList<String>();
          for (SpecializationStruct spec : info.getSpecializations()) {
              // Only the seconds value of each specialization goes into the code list.
              codeList.add(String.valueOf(spec.getSeconds()));
          }
          ObservationValue property = ObservationValue.createWithCodeList(
                  MetricFormatter.compose(1, 2650)
                , codeList
                , "urn:iso:std:iso:11073:10101");
          device.addProperty(property);
      }
      if (!info.getServices().isEmpty()) {
          java.util.List<String> codeList = new ArrayList<String>();
          for (ObservationInfo.ServiceType service : info.getServices()) {
              // The code is the enum ordinal, so reordering or inserting ServiceType constants
              // changes the codes written here.
              codeList.add(String.valueOf(service.ordinal()));
          }
          ObservationValue property = ObservationValue.createWithCodeList(
                  MetricFormatter.compose(8, 8067)
                , codeList
                , "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaHFS");
          device.addProperty(property);
      }
      // A mode of -1 means no mode, and the property is skipped.
      if (info.getMode() != -1) {
          String code = MdcDictionary.makeKey(0, 8, 8066);
          // The tested bit chooses both the Y or N code and the description text from
          // MdcDictionary.describe.
          boolean active = MdcDictionary.testBit(0, info.getMode(), false);
          ObservationValue property = new ObservationValue();
          property.setCode(CodeableConcept.ofCodingWithText(
                      "http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7"
                    , code
                    , MdcDictionary.nameOf(code)
                    , null));
          // The code system URL is picked by release ordinal, so the array needs one entry per
          // FhirRelease constant in declaration order. When TransactionBundler calls this builder
          // the release is R_320, so index 2 is used.
          property.addCoding(CodeableConcept.ofCodingWithText(
                    FhirCodes.v2Table0136Urls[TransactionBundler.getFhirReleaseOrdinal()]
                  , active ? "Y" : "N"
                  , null
                  , MdcDictionary.describe(active, code)));
          device.addProperty(property);
      }
      /* Nomenclature code property */
      ObservationValue nomenclatureCodesObservation = ObservationValue.createWithCodes(
            MetricFormatter.compose(1, 2684)
          , info.getNomenclatureCode());
      // Added unconditionally, unlike the surrounding properties, so every device carries a
      // nomenclature property.
      device.addProperty(nomenclatureCodesObservation);
      if (info.isIntervalSet()) {
          ObservationValue property = new ObservationValue();
          property.setCode(CodeableConcept.ofMdcCode(MetricFormatter.compose(1, 2685)));
          Quantity measure = new Quantity();
          // The interval is encoded in DFLOAT format, and its unit is looked up through
          // MetricFormatter rather than fixed here.
          measure.setValue(new MderFloat(0, info.getInterval(), MderFloat.FloatFormat.DFLOAT));
          measure.setCode(MetricFormatter.getUnitCode(2195));
          property.addQuantity(measure);
          device.addProperty(property);
      }
   }
   /**
    * Returns the instance built in the constructor, so callers share and may modify the same
    * object.
    */
   public DeviceComponent getDevice() {
      return device;
   }
    
}

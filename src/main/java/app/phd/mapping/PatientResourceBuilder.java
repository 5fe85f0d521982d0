/*
 * Builds a FHIR Patient from a resolved identity, doing all the work in the constructor: an
 * optional contained AuditEvent, the PhdPatient profile and fixed id, one identifier, then name
 * and birth date. The identifier is the first in the list, and TransactionBundler reads the first
 * identifier for its conditional-create search. createIdentifier is static, so TransactionBundler
 * can build the same identifier without a Patient and use it to key its duplicate filter, even for
 * a null identity.
 */
package app.phd.mapping;

import app.lookup.Resolution;

import fhir.model.Agent;
import fhir.model.AuditEvent;
import fhir.model.AuditEventSource;
import fhir.model.CodeableConcept;
import fhir.model.Coding;
import fhir.model.DateTime;
import fhir.model.FhirCodes;
import fhir.model.HumanName;
import fhir.model.Identifier;
import fhir.model.Meta;
import fhir.model.Patient;
import fhir.model.Reference;

/**
 * Builder to create a FHIR instance of a Patient. If an authentication ID is given, the patient
 * also contains an AuditEvent for the user authentication.
 *
 */
public class PatientResourceBuilder {
    private Patient patient;

    PatientResourceBuilder(Resolution identity, String authId) {
        patient = new Patient();
        addAuditEvent(authId);
        addProfile();
        addPatientIdentifier(identity);
        addIdentifiers(identity);
    }
    /**
     * Adds the name and the birth date of the patient.
     *
     */
    private void addIdentifiers(Resolution patientInfo) {
        // Nothing is added for a null identity or null sets. A name is added only if the family
        // name or at least one given name is non-empty, and getGiven must not be null. The birth
        // date is parsed from getText whenever sets is present, even if no name was set.
        if (patientInfo != null && patientInfo.getSets() != null) {
            boolean nameSet = false;
            HumanName patientName = new HumanName();
            if (patientInfo.getSets().getFamily() != null
                    && !patientInfo.getSets().getFamily().isEmpty()) {
                patientName.setFamily(patientInfo.getSets().getFamily());
                nameSet = true;
            }
            for (String given : patientInfo.getSets().getGiven() ) {
                if (given != null && !given.isEmpty()) {
                    patientName.addGiven(given);
                    nameSet = true;
                }
            }
            if (nameSet) {
                patient.addName(patientName);
            }
            patient.setBirthDate(DateTime.parse(patientInfo.getText()));
        }
    }
    /**
     * Adds the patient identifier.
     */
    private void addPatientIdentifier(Resolution patientInfo) {
        patient.addIdentifier(createIdentifier(patientInfo));
    }

    /**
     * A null identity, an empty system, or a system equal to the current release's table 0004 URL
     * gives value U under that URL with type code U. Otherwise the system gets a prefix chosen by
     * version, case-sensitively: ISO gives urn:oid:, GUID gives urn:uuid:, and anything else gives
     * none. Example: system 1.2.3, version ISO and code 42 give system urn:oid:1.2.3, value 42 and
     * type MR. An empty code leaves the value unset.
     */
    static Identifier createIdentifier(Resolution patientInfo) {
        Identifier pIdentifier = new Identifier();
        String nameCode = "U";
        String typeCode = "U";
        String typeDisplay = "Unknown Patient Type";
        if (patientInfo == null ||  patientInfo.getCode().getSystem().equals(FhirCodes.v2Table0004Urls[TransactionBundler.getFhirReleaseOrdinal()])
                || patientInfo.getCode().getSystem().isEmpty()) {
            // unknown patient, so just keep code defaults
        } else {
            String system = patientInfo.getCode().getSystem();
            String prefix = "";

            if (patientInfo.getCode().getVersion().equals("ISO")) {
                prefix = "urn:oid:";
            } else if(patientInfo.getCode().getVersion().equals("GUID")) {
                prefix = "urn:uuid:";
            }
            system = prefix + system;
            pIdentifier.setSystem(system);
            String value = patientInfo.getCode().getCode();
            if (!value.isEmpty()) {
                pIdentifier.setValue(value); // uses alternate value
            }
            nameCode = "MR";
            typeCode = "MR";
            typeDisplay = "Medical record number";
        }
        // Only the unknown branch leaves nameCode at U, so this overwrites the value and system
        // just for that case.
        if (nameCode.equals("U")) {
            // unknown patient
            pIdentifier.setValue(nameCode);
            pIdentifier.setSystem(FhirCodes.v2Table0004Urls[TransactionBundler.getFhirReleaseOrdinal()]);
        }
        CodeableConcept type = CodeableConcept.ofCodingWithText(FhirCodes.v2Table0203Urls[TransactionBundler.getFhirReleaseOrdinal()], typeCode, "", typeDisplay);
        pIdentifier.setType(type);
        return pIdentifier;
    }
    /**
     * Adds patient-specific profile support.
     *
     */
    private void addProfile() {
        String profile = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhdPatient";
        // The id contains urn:oid, so TransactionBundler uses it directly as the patient reference
        // instead of prefixing Patient/.
        String id = "urn:oid:1.2.3.0";
        patient.setId(id);
        Meta profileSet = new Meta();
        profileSet.addProfile(profile);
        patient.setMeta(profileSet);
    }
    /**
     * Adds an audit event for user-directed patient data containing the authentication type
     *
     */
    private void addAuditEvent(String authId) {
    	// The event is added only for a non-empty authId; resolvePatient passes null, so bundles
    	// built there never contain it.
    	if (authId != null && !authId.isEmpty()) {
    		/*
    			Adds conditionally embedded audit event.
    		 */
 	             AuditEvent patientAuth = new AuditEvent();
    			 patientAuth.setId("Patient-Auth");
                 Coding authType = Coding.ofCoding("http://terminology.hl7.org/CodeSystem/audit-event-type",
                                                   "110114", "User Authentication");
                 patientAuth.setType(authType);
				 patientAuth.setRecorded(new DateTime());
                 AuditEventSource aeSource = new AuditEventSource();
                 Coding  coding = Coding.ofCoding("http://terminology.hl7.org/CodeSystem/security-source-type", "1", "User Device");
                 aeSource.addType(coding);
                 patientAuth.setSource(aeSource);
                 // the user is the requestor
                 Agent agent = new Agent();
                 agent.setRequestor(Boolean.TRUE);
    			 patientAuth.addAgent(agent);
                 Reference refAuth = new Reference();
    			 refAuth.setReference("#Patient-Auth");
          	     patient.addContained(patientAuth);
	    
    	}
 }
    /**
     * Package-private; returns the instance built in the constructor.
     */
    Patient getPatient() {
        return patient;
    }
}

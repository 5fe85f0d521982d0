package app.phd.mapping;

import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;

import com.eclipsesource.json.WriterConfig;
import app.lookup.CachedResolver;
import app.lookup.Resolution;

import fhir.model.Bundle2;
import fhir.model.BundleEntry;
import fhir.model.BundleRequest;
import fhir.model.Device;
import fhir.model.DeviceComponent;
import fhir.model.FhirCodes;
import fhir.model.Identifier;
import fhir.model.Observation2;
import fhir.model.Patient;
import fhir.model.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts the data of an MdsIntermediary into FHIR transaction bundles. A transaction bundle contains
 * the post operations to save the Patient, the Devices and the Observations.
 */

public class TransactionBundler {
	// User identification/authentication mode
	public enum UserAuthMode { NONE, VOICE, FINGER_SCAN, BTLE_UDS, CONFIRMED,  NOT_SET }
	// FHIR release the bundles are built for
	public enum FhirRelease {
		/**
		 * Constant order matters: getFhirReleaseOrdinal indexes the FhirCodes URL tables, so
		 * reordering or inserting constants changes the URL used for each release.
		 */
		R_400, // FHIR release 4.0.0 (the default)
		R_350, // FHIR release 3.5.0
		R_320  // FHIR release 3.2.0
	}
	/**
	 * Static and shared by every instance; the builders read it through getFhirReleaseOrdinal, so
	 * a change applies to everything built afterwards.
	 */
	static FhirRelease fhirRelease = FhirRelease.R_400;
	/**
	 * Static so the get-or-create in getContext is atomic across all bundler instances, not only
	 * within one.
	 */
	private static final Object bundleLock = new Object();
	private UserAuthMode authMode = UserAuthMode.NOT_SET;
	private boolean enabled = true;
	private int count = 0;
	/**
	 * Per-instance lock: builds on one bundler run one at a time, while builds on different
	 * bundlers can overlap.
	 */
	private final Object resultLock = new Object();
	private final CachedResolver patientIdentity;
	private final FilterStore duplicateFilter;

	/**
	 * Instance of TransactionBundler that converts observation data into FHIR Bundles
	 * @param identity  Service that resolves the patient identity
	 * @param filter  Service that filters duplicates
	 */
	public TransactionBundler(FilterStore filter, CachedResolver identity){
		if (identity == null)
			throw new IllegalArgumentException("PatientIdentityService is null");
		if (filter == null)
			throw new IllegalArgumentException("The DuplicateFilterService is null");
		this.duplicateFilter = filter;
		this.patientIdentity = identity;
	}

	/**
	 * A Patient resource is added only when the filter entry holds no patient ID. The returned ID
	 * is then the builder's fixed "urn:oid:" id, which buildEntries uses unprefixed as an
	 * in-bundle reference.
	 */
	private String resolvePatient(SyncFilter entry, Bundle2 bundle, Resolution patientIdentity) {
	/*
       PATIENT: if no patient ID is present, a Patient resource is added to the bundle,
         otherwise the patient ID is used
	 */
		String patientId = entry.getPatientId();
		if (patientId.isEmpty()) {
			PatientResourceBuilder patientBuilder = new PatientResourceBuilder(patientIdentity, null);
			Resource patientResource = patientBuilder.getPatient();
			BundleEntry entryP = BundleEntry.ofResource(patientResource);
					bundle.addEntry(entryP);
			patientId =patientResource.getId();
		}
		return patientId;
	}
	/**
	 * R_400 and R_350 get a Device, R_320 a resource from DeviceComponentBuilder2. This is skipped
	 * when the entry already stores a device ID.
	 */
	private String resolveDevice(SyncFilter entry, Bundle2 bundle, MdsIntermediary mds) {
	/*
       DEVICE: if no device ID is present, a Device resource is added to the bundle,
         otherwise the device ID is used
	 */
		String deviceId = entry.getPhdDeviceId();
		if (deviceId.isEmpty()) {
			Resource deviceResource;
			if (fhirRelease == FhirRelease.R_400 || fhirRelease == FhirRelease.R_350) {
				// Extraction of device resource information for R4.0 and R3.5 Bundle
				PhdDeviceBuilder deviceBuilder = new PhdDeviceBuilder(mds);
				deviceResource = deviceBuilder.getDevice();
			} else {
				// Extraction of device resource information for R3.2 Bundle
				DeviceComponentBuilder2 deviceBuilder2 = new DeviceComponentBuilder2(mds);
				deviceResource = deviceBuilder2.getComponent();
			}
			BundleEntry entryV = BundleEntry.ofResource(deviceResource);
			bundle.addEntry(entryV);
			deviceId = deviceResource.getId();
		}
		return deviceId;
	}
	/**
	 * The gateway follows the same pattern: GatewayBuilder for R_400 and R_350,
	 * DeviceComponentBuilder for R_320, both fed from mds.getSource().
	 */
	private String resolveDeviceComponent(SyncFilter entry, Bundle2 bundle, MdsIntermediary mds) {
		/*
       DEVICE COMPONENT: if no component ID is present, the gateway resource is added to the bundle,
         otherwise the component ID is used
	 */
		String deviceId = entry.getPhgDeviceId();
		if (deviceId.isEmpty()) {
			Resource deviceResource;
			if (fhirRelease == FhirRelease.R_400 || fhirRelease == FhirRelease.R_350) {
				// Extraction of device resource information for R4.0 and R3.5 Bundle
				GatewayBuilder deviceBuilder = new GatewayBuilder(mds.getSource());
				deviceResource = deviceBuilder.getGateway();
			} else {
				// Extraction of device resource information for R3.2 Bundle
				DeviceComponentBuilder deviceBuilder = new DeviceComponentBuilder(mds.getSource());
				deviceResource = deviceBuilder.getDevice();
			}
			BundleEntry entryV = BundleEntry.ofResource(deviceResource);
			bundle.addEntry(entryV);
			deviceId = deviceResource.getId();
		}
		return deviceId;
	}

	/**
	 * With a patient ID given, no resolution happens and every metric lands under the null key,
	 * which gives one group. Without one, each metric is resolved from system ID, Bluetooth
	 * address and its max code, so grouping relies on Resolution equality. No metrics gives an
	 * empty map.
	 */
	private Map<Resolution, List<MetricIntermediary>> groupByPatient(MdsIntermediary mdsIntermediary, String patientID) {
		Map<Resolution, List<MetricIntermediary>> hashPatients = new HashMap<>();
		for (MetricIntermediary o: mdsIntermediary.getMetrics()) {
			Resolution id = null; // result of user auth
			// if patient ID blank, resolve the identity, otherwise no identity is used
			if (patientID == null || patientID.isEmpty()) {
				int nik = o.getMaxCode();
				id = patientIdentity.resolve(mdsIntermediary.getSystemId(), mdsIntermediary.getBluetoothAddress(), nik);
			}
			List<MetricIntermediary> matches = hashPatients.get(id);
			if (matches == null) {
				matches = new ArrayList<>();
				// Runs once per new group, so the suppressed percentage metric is first in each
				// list and takes the time of that group's first metric.
				if (mdsIntermediary.isPercentageSet()) {
					MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(1, 2460), o.getMeasurementTime());
					MderFloat percentage = new MderFloat(0, mdsIntermediary.getPercentage(), MderFloat.FloatFormat.SFLOAT);
					NumericEntry numericEntry = new NumericEntry(percentage, MetricFormatter.compose(4, 544));
					metric.setNumericEntry(numericEntry);
					metric.setSuppressed();
					matches.add(metric);
				}

			}
			matches.add(o);
			hashPatients.put(id, matches);
		}
		return hashPatients;
	}

	/**
	 * Plain create: POST to the resource type with no search condition.
	 */
	private void setCreateRequest(BundleEntry entry) {
		BundleRequest request = new BundleRequest();
		request.setMethod(FhirCodes.HttpVerb.POST);
		request.setUrl(entry.getResource().getResourceType());
		entry.setRequest(request);
	}
	/*
	   Conditional Create applies if this is an Observation in a batch of observations
	   The server will do the following upon receipt of the request:
	   If no resources match the search criteria, create the resource.
	   If a single resource is found that matches the condition, return the existing resource.
	   If multiple resources are found that match the search criteria, return a 412 Precondition Failed error.
	 */
	private void setConditionalCreate(BundleEntry entry) {
		// Searches on the value of the first identifier only, so a non-null list must hold at
		// least one entry.
		Observation2 resource = (Observation2) entry.getResource();
		if (resource.getIdentifiers() != null) {
			// The backslash is doubled first so the backslashes added for commas are not doubled
			// again. Example: "a,b|c" becomes "a\,b%7Cc".
			String correctedIdentifier = resource.getIdentifiers().get(0).getValue()
				.replace("\\", "\\\\")
				.replace("$", "%24")
				.replace(",", "\\,")
				.replace("|", "%7C")
				.replace("+", "%2B");
			BundleRequest request = new BundleRequest();
			String queryString = "identifier=" + correctedIdentifier;
			request.setMethod(FhirCodes.HttpVerb.POST);
			request.setUrl("Observation");
			request.setIfNoneExist(queryString);
			entry.setRequest(request);
		} else {
			BundleRequest request = new BundleRequest();
			request.setMethod(FhirCodes.HttpVerb.POST);
			request.setUrl(entry.getResource().getResourceType());
			entry.setRequest(request);
		}
	}
	/*
       Conditional Create: Only create one PHD Device
	   The server will do the following upon receipt of the request:
       If no resources match the search criteria, create the resource.
       If a single resource is found that matches the condition, return the existing resource.
       If multiple resources are found that match the search criteria, return a 412 Precondition Failed error.
	 */
	private List<BundleResult> buildEntries(MdsIntermediary mds, String customerID, String patientID) {

		// Builds one transaction bundle per identity group and returns only the bundles that hold
		// at least one non-coincident Observation.
		List<BundleResult> entries = new ArrayList<>();
		/* Thread-safe lock on the resulting bundles */
		synchronized(resultLock) {

			Map<Resolution, List<MetricIntermediary>> mapPatients = groupByPatient(mds, patientID);
			if (mapPatients.isEmpty()) {
				return entries; // no user identification
			}

			for (Resolution patient : mapPatients.keySet()) {
				List<MetricIntermediary> metrics = mapPatients.get(patient);
				Identifier pId = PatientResourceBuilder.createIdentifier(patient);
				// URN prefixes are stripped so the filter key uses the bare system; the prefix is
				// added back from the assigning type for bundleIdentifier.
				pId.setSystem(pId.getSystem().replace("urn:oid:", "").replace("urn:uuid:", ""));
				// Patient reference from resolver
				String asnType = "";
				if (patient!= null) {
					// OID or GUID
					asnType = patient.getCode().getVersion();
				}
				Bundle2 bundle = new Bundle2();
				bundle.setType(FhirCodes.BundleType.TRANSACTION);
				bundle.setId(String.valueOf(System.currentTimeMillis()));
				// Key of the duplicate filter
				String patientIdentifier = pId.getValue() +  "." + pId.getSystem();
				if (patientID != null && !patientID.isEmpty())
					patientIdentifier = patientID;
				SyncFilter entry = getContext(customerID, mds.getSystemId() + "." + mds.getBluetoothAddress(),
						patientIdentifier);
				// Storing the given ID makes resolvePatient skip the Patient resource and
				// reference that ID instead.
				if (patientID != null && !patientID.isEmpty()) {
					// patient ID is given
					entry.setPatientId(patientID);
				}
				// adds the patient and device resources that have no stored ID
				String entryString = resolvePatient(entry, bundle, patient);
				String componentString = resolveDeviceComponent(entry, bundle, mds);
				String deviceString = resolveDevice(entry, bundle, mds);
				BundleReferences references = new BundleReferences();
				// IDs holding "urn:oid" are in-bundle references from the builders and stay as
				// they are. Stored IDs get a type prefix, which is "DeviceComponent/" under R_320.
				if (!entryString.contains("urn:oid")) entryString = "Patient/" + entryString;
				references.patientRef =  entryString ;
				String refPrefix = "Device/";
				if (fhirRelease == FhirRelease.R_320)
					refPrefix = "DeviceComponent/";
				if (!deviceString.contains("urn:oid")) deviceString = refPrefix + deviceString;
				references.deviceRef = deviceString;
				if (!componentString.contains("urn:oid")) componentString = refPrefix + componentString;
				references.componentRef = componentString;

				String prefix = "";
				if (asnType.equalsIgnoreCase("ISO")) {
					prefix = "urn:oid:";
				} else if(asnType.equalsIgnoreCase("GUID")) {
					prefix = "urn:uuid:";
				}

				String pSystem = prefix + pId.getSystem();
				// Example: value "123", system "1.2.3" and assigning type ISO give
				// "123-urn:oid:1.2.3".
				references.bundleIdentifier = pId.getValue() + "-" + pSystem;
				if (patientID != null && !patientID.isEmpty())
					references.bundleIdentifier = patientID; // replaces full bundle identifier
				// "00:1A:7D:DA:71:13" becomes "001A7DDA7113", and with no address twelve zeros are
				// used. Any system ID other than twelve zeros takes priority, and a system ID is
				// required.
				String sourceId = mds.getBluetoothAddress();
				if (sourceId != null && !sourceId.isEmpty()) sourceId = sourceId.replace(":", "");
				else sourceId = "000000000000";
				if (!mds.getSystemId().equals("000000000000")) {
					sourceId = mds.getSystemId();
				}
				references.sourceId = sourceId;
				// Run the builder
				ObservationMapper mapping = new ObservationMapper(bundle, mds, references, metrics, entry);
				if (mapping.getPendingCount() != 0 ) {
					int resourceCount = 0;
					// Observations that are not coincident are counted and get a conditional
					// create on their identifier value. Coincident time stamps get a plain POST.
					// Patient, Device and DeviceComponent get a conditional create on
					// system|value.
					for (BundleEntry source : bundle.getEntries()) {
						// Check coincident by profile
						Resource entryResource = source.getResource();
						boolean isObservation = entryResource.getResourceType().equals("Observation");
						String observationProfile = "";
						boolean isCoincident = false;
						if (isObservation){
							// The first profile decides whether this is the coincident time stamp,
							// so every Observation needs at least one profile.
							observationProfile = source.getResource().getMeta().getProfiles().get(0);
							isCoincident = observationProfile.equals("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdCoincidentTimeStampObservation");
						}
						if (isObservation && !isCoincident){
							++resourceCount;
							setConditionalCreate(source);
						} else if (isCoincident) {
							setCreateRequest(source);
						} else {
							String resourceName = "";
							Identifier pIdentifier = null;
							if (entryResource.getResourceType().equals("Patient")) {
								Patient patientResource = (Patient) entryResource;
								if (patientResource.getIdentifiers() == null)
									throw new IllegalArgumentException("No identifier in Patient resource using Conditional create");
								pIdentifier = patientResource.getIdentifiers().get(0);
								resourceName = "Patient";
							} else  if (entryResource.getResourceType().equals("Device")) {
								Device deviceResource = (Device) entryResource;
								if (deviceResource.getIdentifiers() == null)
									throw new IllegalArgumentException("No identifier in Device resource using Conditional create");
								pIdentifier = deviceResource.getIdentifiers().get(0);
								// A Device whose first identifier is all zeros and typed from
								// ContinuaDeviceIdentifiers is searched by its second identifier
								// instead, when one exists.
								boolean testIdentifier = pIdentifier.getValue().equals("00-00-00-00-00-00-00-00");
								if (testIdentifier && deviceResource.getIdentifiers().size() > 1
									&& !pIdentifier.getType().isEmpty()
									&& !pIdentifier.getType().getCoding().isEmpty()
									&& pIdentifier.getType().getCoding().get(0).getSystem().
									equals("http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaDeviceIdentifiers")) {
									// use the second identifier
									pIdentifier = deviceResource.getIdentifiers().get(1);
								}
								resourceName = "Device";
							} else if (entryResource.getResourceType().equals("DeviceComponent")) {
								DeviceComponent componentResource = (DeviceComponent) entryResource;
								if (componentResource.getIdentifiers() == null)
									throw new IllegalArgumentException("No identifier in Device/DeviceComponent resource using Conditional create");
								pIdentifier = componentResource.getIdentifiers().get(0);
								resourceName = "DeviceComponent";
							}
							if (pIdentifier != null) {
								BundleRequest request = new BundleRequest();
								// search on system|value of the identifier
								String system = pIdentifier.getSystem();
								String value = pIdentifier.getValue();
								// The backslash is escaped first so later escapes are not doubled.
								// Example: system "urn:oid:1.2" and value "a|b" give
								// "identifier=urn:oid:1.2|a\|b".
								String correctedSystem = system.replace("\\", "\\\\").replace("$", "\\$").replace(",", "\\,").replace("|", "\\|");
								String correctedValue = value.replace("\\", "\\\\").replace("$", "\\$").replace(",", "\\,").replace("|", "\\|");
								String queryString = "identifier=" + correctedSystem + "|" + correctedValue;
								request.setMethod(FhirCodes.HttpVerb.POST);
								request.setUrl(resourceName);
								request.setIfNoneExist(queryString);
								source.setRequest(request);
							}

						}
						if (source.getRequest().getMethod().equals(FhirCodes.HttpVerb.POST.code)) {
							source.setFullUrl(source.getResource().getId());
							source.getResource().setId(null);
						}
					}
					// Groups with only Patient, device or coincident entries yield no result,
					// though getContext has already stored their filter entry.
					if (resourceCount > 0) {
						BundleResult result = new BundleResult(bundle.encode(WriterConfig.MINIMAL), entry);
						entries.add(result);
					}
				}
			}
		}
		return entries;
	}
	/*
		Gets or creates the filter key for the customer-patient data
	 */
	private SyncFilter getContext(String customerID, String deviceID, String patientID) {
		// The key joins patient, device and customer with no separator, and a null customer ID
		// becomes "null".
		SyncFilter entry = null;
		synchronized(bundleLock) {
			/* Retrieves the filter for the customer-patient-device
			 */
			entry = duplicateFilter.getFilter(patientID + deviceID + customerID);
			if (entry == null) {
				entry = new SyncFilter(patientID, deviceID, customerID);
				duplicateFilter.add(entry);
			}
		}
		return entry;
	}
	public static FhirRelease getFhirRelease() {
		return fhirRelease;
	}
	public static int getFhirReleaseOrdinal() {
		return fhirRelease.ordinal();
	}
	/**
	 * Sets the FHIR release the bundles are built for.
	 * @param newRelease the FHIR release
	 */
	public static void setFhirRelease(FhirRelease newRelease) {
		fhirRelease = newRelease;
	}
	/**
	 * Builds a bundle of observations using input from the hardware device (or simulation).
	 *
	 * @param mds
	 *            Observations from one device in a MdsIntermediary
	 * @param patientID
	 * 			  Patient ID, empty or null if not decided
	 * @return a list of per patient bundle results containing a String representation of the bundle and the
	 *         duplicate filter entry.
	 */
	public List<BundleResult> buildBundles(MdsIntermediary mds, String customerID, String patientID) {
		// Only mds is checked. A null patient ID becomes empty, which turns on identity resolution
		// per metric.
		if (mds == null)
			throw new IllegalArgumentException("MdsIntermediary is null");
		MdsIntermediary workingIntermediary = new MdsIntermediary(mds); // copy
		if (patientID == null) patientID = "";
		// Thread-safe implementation
		return buildEntries(workingIntermediary, customerID, patientID);
	}
}

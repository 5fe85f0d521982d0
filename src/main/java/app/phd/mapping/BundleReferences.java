package app.phd.mapping;

/**
 * Class for communicating references between a series of resource builders to create a Bundle Object
 */
public class BundleReferences {
   /**
    * All fields start empty; buildEntries sets each one before handing the object to
    * ObservationMapper.
    */
   String patientRef = "";
   String componentRef = "";
   String deviceRef = "";
   String bundleIdentifier = "";
   String sourceId = "";
}

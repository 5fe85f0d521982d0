package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The intermediary representation of a MDS entity
 */

public class MdsIntermediary implements Parcelable {
    /**
     * Each *Set flag records whether the matching optional value was supplied through its setter.
     * The flags start false, and no method here sets one back to false, so a zero or default field
     * value alone does not mean "absent".
     */
    private boolean timeRelative = false, timeSynchronised = false, timeFlag = false, durationSet = false;
    private boolean reportingEnabled = false, activeFlag = false;
    private boolean timeCapabilitiesSet = false, tickIntervalSet = false, periodicIntervalSet = false, sessionTimeoutSet = false;
    private boolean scaleSet = false, payloadSet = false, percentageSet = false;
    private boolean referenceSet = false, sequenceNumberSet = false;
    private TimeStruct currentTime = null, scheduledTime = null;
    private long duration = 0;
    private int timeCapabilities = 0;
    /**
     * tickInterval starts at -1 with tickIntervalSet false. A set value can never be -1, because
     * setTickInterval always produces a non-negative product.
     */
    private long nomenclatureCode = MetricFormatter.compose(8,0x1f00), tickInterval = -1, periodicInterval = 0, auxiliaryLong = 0, sessionTimeout = 0;
    private MderFloat scale = null;
    private String deviceName = "", serialNumber = "", firmwareVersion = "", hardwareVersion = "", manufacturer = "", modelName = "", deviceDescription = "", location = "", productCode = "", description = "";
    private ArrayList<ProductionSpecOid> productionSpecs = new ArrayList<>();
    private String vendorName = "", systemId = "", bluetoothAddress = "", softwareBuild = "", manufacturerCode = "";
    private ArrayList<SpecializationStruct> specializations = new ArrayList<>();
    private byte[] payload = null;
    private int sequenceNumber = 0, percentage = 0;
    private MderFloat referenceScale = null;
    private long referenceUnits = 0;
    private ArrayList<MetricIntermediary> metrics = new ArrayList<>();

    private TimeStruct baseTime;
    private ObservationInfo source;                 // this MDS represents source


    /**
     * Creates a new intermediate MDS object with all parameters set to their default values
     * @param baseTime the base time the MDS will use
     * @param source the source the MDS represents
     */
    public MdsIntermediary (TimeStruct baseTime, ObservationInfo source) {
        // Both values are required here, because the copy constructor calls getBaseTime and copies
        // it without any null check.
        if (baseTime == null || source == null) {
            throw new IllegalArgumentException("Input is null");
        }

        this.baseTime = baseTime;
        this.source = source;
    }


    /**
     * Creates a deep copy of the provided MDS intermediary
     * @param obj the object to copy
     */
    public MdsIntermediary (MdsIntermediary obj) {
        // Throws NullPointerException when obj is null. The time structures, scale, reference
        // scale and payload get new instances. The source and the list elements are shared with
        // obj.
        this.baseTime = new TimeStruct(obj.getBaseTime());

        this.timeRelative = obj.timeRelative;
        this.timeSynchronised = obj.timeSynchronised;
        this.timeFlag = obj.timeFlag;
        this.durationSet = obj.durationSet;
        this.reportingEnabled = obj.reportingEnabled;
        this.activeFlag = obj.activeFlag;
        this.timeCapabilitiesSet = obj.timeCapabilitiesSet;
        this.tickIntervalSet = obj.tickIntervalSet;
        this.periodicIntervalSet = obj.periodicIntervalSet;
        this.sessionTimeoutSet = obj.sessionTimeoutSet;
        this.scaleSet = obj.scaleSet;
        this.payloadSet = obj.payloadSet;
        this.sequenceNumberSet = obj.sequenceNumberSet;
        this.percentageSet = obj.percentageSet;
        this.referenceSet = obj.referenceSet;
        // The source is shared by reference, not duplicated.
        this.source = obj.getSource();

        if (obj.currentTime != null)  this.currentTime = new TimeStruct(obj.getCurrentTime());
        if (obj.scheduledTime != null) this.scheduledTime = new TimeStruct(obj.scheduledTime);

        this.duration = obj.duration;
        this.timeCapabilities = obj.timeCapabilities;
        this.nomenclatureCode = obj.nomenclatureCode;
        this.tickInterval = obj.tickInterval;
        this.periodicInterval = obj.periodicInterval;
        this.auxiliaryLong = obj.auxiliaryLong;
        this.sessionTimeout = obj.sessionTimeout;

        // The scale is rebuilt from its exponent, mantissa and format, so changing one copy's
        // scale object does not affect the other.
        if (obj.scale != null) this.scale = new MderFloat(obj.scale.getExponent(), obj.scale.getMantissa(), obj.scale.getFormat());

        this.deviceName = obj.deviceName;
        this.serialNumber = obj.serialNumber;
        this.firmwareVersion = obj.firmwareVersion;
        this.hardwareVersion = obj.hardwareVersion;
        this.manufacturer = obj.manufacturer;
        this.modelName = obj.modelName;
        this.deviceDescription = obj.deviceDescription;
        this.location = obj.location;
        this.productCode = obj.productCode;
        this.description = obj.description;
        // Only the list is new; the ProductionSpecOid elements are the same objects as in obj.
        this.productionSpecs.addAll(obj.productionSpecs);
        this.vendorName = obj.vendorName;
        this.systemId = obj.systemId;
        this.bluetoothAddress = obj.bluetoothAddress;
        this.softwareBuild = obj.softwareBuild;
        this.manufacturerCode = obj.manufacturerCode;

        // The specialization elements are shared with obj, just like the production specs.
        this.specializations.addAll(obj.specializations);


        if (obj.payload != null) {
            this.payload = new byte[obj.payload.length];
            System.arraycopy(obj.payload, 0, this.payload, 0, this.payload.length);
        }

        this.sequenceNumber = obj.sequenceNumber;
        this.percentage = obj.percentage;

        if (obj.referenceScale != null) {
            this.referenceScale = new MderFloat(obj.referenceScale.getExponent(), obj.referenceScale.getMantissa(), obj.referenceScale.getFormat());
            // Reference units are copied only together with a reference scale. Without one, the
            // copy keeps units of 0.
            this.referenceUnits = obj.referenceUnits;
        }

        // The metric objects themselves are shared with obj. getMetricsCopy builds a list of new
        // MetricIntermediary instances instead.
        synchronized (MetricIntermediary.lock) {
            this.metrics.addAll(new CopyOnWriteArrayList<>(obj.metrics));           // Create a copy in order to prevent ConcurrentModificationException
        }
    }


    /**************************************************************************
     *
     *  CONVERSION FUNCTIONS
     *
     *************************************************************************/


    /**
     * Converts a 1/65536 fraction to microseconds
     * @param fraction the fraction to convert
     * @return the microseconds the fraction represent
     */
    public static long fractionToMicros (long fraction) {
        // Zero and negative fractions are rejected. Any positive long up to about 9.2e12
        // multiplies by 1000000 without overflowing.
        if (fraction <= 0) {
            throw new IllegalArgumentException("Value must be greater than 0");
        } else if (fraction == 65535) {
            return 1000000;
        } else {
            // Adds half a unit (1 << 15) before dividing by 65536, so the result is rounded to the
            // nearest microsecond instead of truncated. For example, fraction 1 gives (1000000 +
            // 32768) / 65536 = 15, and 32768 gives exactly 500000.
            return (1000000 * fraction + (1 << 15)) / (1 << 16);
        }
    }




    /**************************************************************************
     *
     *  PRIVATE FUNCTIONS
     *
     *************************************************************************/


    /**
     * Sets the current time to the provided one
     * @return the instance
     */
    private MdsIntermediary setCurrentTimeInternal (TimeStruct time, boolean timeFlag) {
        // This expects a non-null time; the public setCurrentTime checks for null before calling
        // here.
        this.currentTime = time;

        // A time with an offset counts as synchronised and absolute, and keeps the caller's time
        // flag. A time without an offset counts as relative, and the time flag is forced to false
        // whatever was passed.
        if (currentTime.isOffsetSet()) {
            timeSynchronised = true;
            this.timeFlag = timeFlag;
            timeRelative = false;
        } else {
            timeSynchronised = false;
            this.timeFlag = false;
            timeRelative = true;
        }

        return this;
    }




    /**************************************************************************
     *
     *  PUBLIC FUNCTIONS
     *
     *************************************************************************/


    /**
     * Returns a thread-safe deep copy of this object's metrics
     * @return the list of metrics
     */
    public List<MetricIntermediary> getMetricsCopy () {
        // A new list is built on every call, so later additions or clears on this MDS do not show
        // up in the returned list.
        ArrayList<MetricIntermediary> metrics = new ArrayList<>();

        synchronized (MetricIntermediary.lock) {                    // Copy while holding the shared metric lock
            for (MetricIntermediary obj : this.metrics) {
                metrics.add(new MetricIntermediary(obj, true));
            }
        }

        return metrics;
    }


    /**
     * Sets the product code of the represented device
     * @param productCode the product code
     * @return the instance
     */
    public MdsIntermediary setProductCode (String productCode) {
        // Empty strings are refused because the empty string is the default that stands for "not
        // provided". The other string setters follow the same rule.
        if (productCode == null || productCode.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        } else {
            this.productCode = productCode;
        }

        return this;
    }


    /**
     * Returns the current serial number of the represented device
     * @return the serial number
     */
    public String getSerialNumber () {
        return serialNumber;
    }


    /**
     * Sets the contained payload value
     * @param payload the value to set
     * @return the instance
     */
    public MdsIntermediary setPayload (byte[] payload) {
        // The array is stored without copying, so later changes the caller makes to it are visible
        // through getPayload.
        if (payload == null) {
            throw new IllegalArgumentException("Value must not be null");
        } else {
            this.payloadSet = true;
            this.payload = payload;
        }

        return this;
    }


    /**
     * Returns the current manufacturer name of the represented device
     * @return the manufacturer
     */
    public String getManufacturer () {
        return manufacturer;
    }


    /**
     * Sets the hardware version of the represented device
     * @param hardwareVersion the hardware version of the device
     * @return the instance
     */
    public MdsIntermediary setHardwareVersion (String hardwareVersion) {
        if (hardwareVersion == null || hardwareVersion.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        } else {
            this.hardwareVersion = hardwareVersion;
        }

        return this;
    }


    /**
     * Returns the contained absolute duration value
     * @return the duration value
     */
    public long getDuration () {
        return duration;
    }


    /**
     * Sets the device description of the represented device
     * @param deviceDescription the device description to set
     * @return the instance
     */
    public MdsIntermediary setDeviceDescription (String deviceDescription) {
        if (deviceDescription == null || deviceDescription.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        } else {
            this.deviceDescription = deviceDescription;
        }

        return this;
    }


    /**
     * Returns the MDS' contained current time
     * @return the current time struct
     */
    public TimeStruct getCurrentTime () {
        return currentTime;
    }


    /**
     * Sets the device's system id
     * @param systemId the system id as 16 hexadecimal characters
     * @return the instance
     */
    public MdsIntermediary setSystemId (String systemId) {
        // The length is checked first, so parsing only happens on exactly 16 characters. The value
        // is stored as given, with its original letter case.
        if (systemId == null || systemId.length() != 16) {
            throw new IllegalArgumentException("Value must not be null and must have length 16");
        } else {
            try {
                // BigInteger is used because 16 hex digits can exceed Long.MAX_VALUE. For example,
                // "FFFFFFFFFFFFFFFF" would make Long.parseLong throw even though it is valid hex.
                new BigInteger(systemId, 16);
                this.systemId = systemId;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("System Id is not a valid HEX value: " + e.getMessage());
            }
        }

        return this;
    }


    /**
     * Returns the MDS' contained base time
     * @return the base time
     */
    public TimeStruct getBaseTime () {
        return baseTime;
    }


    /**
     * Sets the contained scale value
     * @param scale the scale value
     * @return the instance
     */
    public MdsIntermediary setScale (MderFloat scale) {
        if (scale == null) {
            throw new IllegalArgumentException("Value must not be null");
        } else {
            this.scaleSet = true;
            this.scale = scale;
        }

        return this;
    }


    /**
     * Returns the sources represented by the MDS
     * @return the sources
     */
    public ObservationInfo getSource () {
        return source;
    }


    /**
     * Sets the supported time capabilities
     * @param timeCapabilities the time capabilities as binary flags
     * @return the instance
     */
    public MdsIntermediary setTimeCapabilities (int timeCapabilities) {
        // The flags must fit in 16 unsigned bits; negative ints are rejected rather than masked.
        if ((timeCapabilities < 0) || (timeCapabilities > 0xFFFF)) {
            throw new IllegalArgumentException("The time capabilities must be a BITs-16 integer ranging from 0 to 0xFFFF");
        } else {
            this.timeCapabilitiesSet = true;
            this.timeCapabilities = timeCapabilities;
        }

        return this;
    }


    /**
     * Returns the internal sequence number
     * @return the sequence number
     */
    public int getSequenceNumber () {
        return sequenceNumber;
    }


    /**
     * Sets the number of ticks between scans
     * @param tickInterval the number of ticks in between scans
     * @return the instance
     */
    public MdsIntermediary setTickInterval (int tickInterval) {
        // 0xFFFFFFFF arrives here as int -1 and is the only value refused. Every other bit
        // pattern, including negative ints, is accepted as a large unsigned count.
        if (tickInterval == -1) {
            throw new IllegalArgumentException("Illegal value of 0xFFFFFFFF which indicates unknown");
        }

        this.tickIntervalSet = true;
        // The int is read as an unsigned 32-bit count by masking into a long, then multiplied by
        // 125. The long product cannot overflow. For example, 8 gives 1000, and 0xFFFFFFFE (int
        // -2) gives 4294967294 * 125 = 536870911750.
        this.tickInterval = (tickInterval & 0xffffffffL) * 125;
        return this;
    }


    /**
     * Returns the product code of the represented device
     * @return the product code
     */
    public String getProductCode () {
        return productCode;
    }


    /**
     * Sets the nomenclature code of the represented device
     * @param nomenclatureCode the nomenclature code
     * @return the instance
     */
    public MdsIntermediary setNomenclatureCode (long nomenclatureCode) {
        // Only unsigned 32-bit values from 0x00010000 upward are accepted. A code whose upper 16
        // bits are all zero is rejected.
        if (nomenclatureCode < 0x00010000L || nomenclatureCode > 0xffffffffL) {
            throw new IllegalArgumentException("The value is not a possible 32-bit nomenclature code");
        } else {
            this.nomenclatureCode = nomenclatureCode;
        }

        return this;
    }


    /**
     * Returns the contained payload value
     * @return the payload value
     */
    public byte[] getPayload () {
        // This returns the stored array itself, not a copy.
        return payload;
    }


    /**
     * Sets the represented device's firmware version
     * @param firmwareVersion the firmware version of the device
     * @return the instance
     */
    public MdsIntermediary setFirmwareVersion (String firmwareVersion) {
        if (firmwareVersion == null || firmwareVersion.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        } else {
            this.firmwareVersion = firmwareVersion;
        }

        return this;
    }


    /**
     * Returns the hardware version of the represented device
     * @return the hardware version
     */
    public String getHardwareVersion () {
        return hardwareVersion;
    }


    /**
     * Sets the periodic interval when scans where made
     * @param periodicInterval the periodic interval length
     * @return the instance
     */
    public MdsIntermediary setPeriodicInterval (long periodicInterval) {
        // Zero is rejected along with negative values; only positive intervals mark the field as
        // set.
        if (periodicInterval <= 0) {
            throw new IllegalArgumentException("Value must be greater than 0");
        } else {
            this.periodicIntervalSet = true;
            this.periodicInterval = periodicInterval;
        }

        return this;
    }


    /**
     * Returns the list of specializations of the represented device
     * @return the list of specializations
     */
    public List<SpecializationStruct> getSpecializations () {
        // The view follows later additions to the specializations, but callers cannot modify the
        // list through it.
        return Collections.unmodifiableList(specializations);
    }


    /**
     * Returns the device description
     * @return the description
     */
    public String getDeviceDescription () {
        return deviceDescription;
    }


    /**
     * Returns the contained scale value
     * @return the scale
     */
    public MderFloat getScale () {
        return scale;
    }


    /**
     * Returns the contained time capabilities of the represented device
     * @return the time capabilities
     */
    public int getTimeCapabilities () {
        return timeCapabilities;
    }


    /**
     * Returns the contained absolute tick interval value
     * @return the absolute tick interval value
     */
    public long getTickInterval () {
        return tickInterval;
    }


    /**
     * Returns the nomenclature code of the represented device
     * @return the nomenclature code
     */
    public long getNomenclatureCode () {
        return nomenclatureCode;
    }


    /**
     * Returns the system id of the represented device
     * @return the system id
     */
    public String getSystemId () {
        return systemId;
    }


    /**
     * Returns the contained absolute periodic interval value
     * @return the absolute periodic interval value
     */
    public long getPeriodicInterval () {
        return periodicInterval;
    }


    /**
     * The firmware version of the represented device
     * @return the firmware version
     */
    public String getFirmwareVersion () {
        return firmwareVersion;
    }


    /**
     * Returns whether the time is set relative or not
     * @return is relative flag
     */
    public boolean isTimeRelative () {
        return timeRelative;
    }


    /**
     * Returns whether the time is synchronised with an external time source
     * @return is synchronised flag
     */
    public boolean isTimeSynchronised () {
        return timeSynchronised;
    }


    /**
     * Returns whether the percentage is set or not
     * @return is percentage flag
     */
    public boolean isPercentageSet () {
        return percentageSet;
    }


    /**
     * Returns whether a reference is set or not
     * @return is reference flag
     */
    public boolean isReferenceSet () {
        return referenceSet;
    }


    /**
     * Returns whether the duration is set or not
     * @return is duration flag
     */
    public boolean isDurationSet () {
        return durationSet;
    }


    /**
     * Returns whether the session timeout is set or not
     * @return is session timeout flag
     */
    public boolean isSessionTimeoutSet () {
        return sessionTimeoutSet;
    }


    /**
     * Adds a metric to the MDS
     * @param metric to be added
     * @return the instance
     */
    public MdsIntermediary addMetric (MetricIntermediary metric) {
        if (metric == null) {
            throw new IllegalArgumentException("Value must not be null");
        }

        synchronized (MetricIntermediary.lock) {
            metrics.add(metric);
        }
        return this;
    }


    /**
     * Returns whether the active flag is set or not
     * @return is active flag
     */
    public boolean isActiveFlag () {
        return activeFlag;
    }


    /**
     * Returns whether the sequence number is set or not
     * @return is sequence number flag
     */
    public boolean isSequenceNumberSet () {
        return sequenceNumberSet;
    }


    /**
     * Adds a production specification Oid to the MDS
     * @param productionSpec the production specification Oid
     * @return the instance
     */
    public MdsIntermediary addProductionSpec (ProductionSpecOid productionSpec) {
        if (productionSpec == null) {
            throw new IllegalArgumentException("Value must not be null");
        }

        productionSpecs.add(productionSpec);
        return this;
    }


    /**
     * Returns whether the time capabilities are set or not
     * @return is time capabilities flag
     */
    public boolean isTimeCapabilitiesSet () {
        return timeCapabilitiesSet;
    }


    /**
     * Returns whether reporting has started via this MDS or not
     * @return is reporting started
     */
    public boolean isReportingEnabled () {
        return reportingEnabled;
    }


    /**
     * Adds a specialization to the MDS
     * @param spec the specialization
     * @return the instance
     */
    public MdsIntermediary addSpecialization (SpecializationStruct spec) {
        // A spec that equals one already in the list is rejected with the same exception as a null
        // spec, so the list never holds duplicates.
        if (spec == null || specializations.contains(spec)) {
            throw new IllegalArgumentException("Value must not be null");
        }

        specializations.add(spec);
        return this;
    }


    /**
     * Returns whether the tick interval is set or not
     * @return is tick interval flag
     */
    public boolean isTickIntervalSet () {
        return tickIntervalSet;
    }


    /**
     * Returns the time flag of the set current time
     * @return the time flag
     */
    public boolean isTimeFlag () {
        return timeFlag;
    }


    /**
     * Returns whether the periodic interval is set or not
     * @return is periodic interval flag
     */
    public boolean isPeriodicIntervalSet () {
        return periodicIntervalSet;
    }


    /**
     * Shifts the scheduled time by the provided offset
     * @param offset the offset to shift in 10ms ticks
     * @return the instance
     */
    public MdsIntermediary shiftScheduledTime (long offset) {
        // When no scheduled time exists yet, the current time object itself is taken as the base,
        // so both fields can refer to the same instance until a shift replaces it.
        scheduledTime = (scheduledTime == null ? currentTime : scheduledTime);

        // Only a relative time is moved. The offset counts 10 ms ticks, so an offset of 50 moves
        // the time by 500 ms. If the time is relative and neither time was ever set, getMillis is
        // called on null.
        if (this.isTimeRelative()) scheduledTime = TimeStruct.fromMillisLocal(scheduledTime.getMillis() + (offset * 10L));

        return this;
    }


    /**
     * Clears all metrics contained by this MDS
     * @return the instance
     */
    public MdsIntermediary clearMetrics () {
        // Only the list is emptied; the removed metrics are not changed.
        synchronized (MetricIntermediary.lock) {
            this.metrics.clear();
        }
        return this;
    }


    /**
     * Sets the percentage value of the represented device
     * @param percentage the percentage value
     * @return the instance
     */
    public MdsIntermediary setPercentage (int percentage) {
        // Both bounds are inclusive, so 0 and 100 are accepted.
        if ((percentage < 0) || (percentage > 100)) {
            throw new IllegalArgumentException("Value must range from 0 to 100");
        } else {
            this.percentageSet = true;
            this.percentage = percentage;
        }

        return this;
    }


    /**
     * Sets the reference scale and units
     * @param referenceScale the reference scale (relationship unit to percent)
     * @param referenceUnits the reference units the percentage refers to
     * @return the instance
     */
    public MdsIntermediary setReference (MderFloat referenceScale, long referenceUnits) {
        // Units must lie in 0x00040000 to 0x0004FFFF, so the upper 16 bits must equal 4. The scale
        // and units are set together and always mark the reference as present.
        if ((referenceScale == null) || (referenceUnits < 0x00040000L) || (referenceUnits >= 0x00050000L)) {
            throw new IllegalArgumentException("Value must not be null and units must be a valid 32-bit dimension code");
        } else {
            this.referenceSet = true;
            this.referenceScale = referenceScale;
            this.referenceUnits = referenceUnits;
        }

        return this;
    }


    /**
     * Sets the contained Bluetooth address
     * @param bluetoothAddress the Bluetooth address
     * @return the instance
     */
    public MdsIntermediary setBluetoothAddress (String bluetoothAddress) {
        if (bluetoothAddress == null || bluetoothAddress.length() != 17) {
            throw new IllegalArgumentException("Value must not be null and must have length 17");
        } else {
            // Seventeen characters in the form xx:xx:xx:xx:xx:xx leave 12 hex digits once the
            // colons are removed. Twelve digits are 48 bits, which always fit in a long.
            String tmp = bluetoothAddress.replace(":", "");

            try {
                Long.parseLong(tmp, 16);
                // The original colon-separated string is stored, not the stripped digits.
                this.bluetoothAddress = bluetoothAddress;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bluetooth address does not contain valid HEX elements: " + e.getMessage());
            }
        }

        return this;
    }


    /**
     * Sets the contained detailed device location
     * @param location the detailed device location
     * @return the instance
     */
    public MdsIntermediary setLocation (String location) {
        if (location == null || location.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        } else {
            this.location = location;
        }

        return this;
    }


    /**
     * Sets the contained vendor name
     * @param vendorName the vendor name
     * @return the instance
     */
    public MdsIntermediary setVendorName (String vendorName) {
        if (vendorName == null || vendorName.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null");
        } else {
            this.vendorName = vendorName;
        }

        return this;
    }


    /**
     * Sets the description of the represented device
     * @param description the device description
     * @return the instance
     */
    public MdsIntermediary setDescription (String description) {
        if (description == null || description.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        } else {
            this.description = description;
        }

        return this;
    }


    /**
     * Returns the MDS' scheduled time
     * @return the current time struct
     */
    public TimeStruct getScheduledTime () {
        return scheduledTime;
    }


    /**
     * Sets the model name of the represented device
     * @param modelName the model name of the device
     * @return the instance
     */
    public MdsIntermediary setModelName (String modelName) {
        if (modelName == null || modelName.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        } else {
            this.modelName = modelName;
        }

        return this;
    }


    /**
     * Returns the contained percentage value
     * @return the percentage
     */
    public int getPercentage () {
        return percentage;
    }


    /**
     * Sets the reporting enabled flag
     * @return the instance
     */
    public MdsIntermediary setReportingEnabled () {
        // A one-way switch: no method here sets reporting back to false.
        this.reportingEnabled = true;
        return this;
    }


    /**
     * Returns the contained reference scale value
     * @return the reference scale
     */
    public MderFloat getReferenceScale () {
        return referenceScale;
    }


    /**
     * Sets the contained session timeout value
     * @param sessionTimeout the session timeout value
     * @return the instance
     */
    public MdsIntermediary setSessionTimeout (long sessionTimeout) {
        // Zero is rejected along with negative values; only positive timeouts mark the field as
        // set.
        if (sessionTimeout <= 0) {
            throw new IllegalArgumentException("Value must be greater than 0");
        } else {
            this.sessionTimeoutSet = true;
            this.sessionTimeout = sessionTimeout;
        }

        return this;
    }


    /**
     * Returns the contained percentage reference units value
     * @return the reference units value
     */
    public long getReferenceUnits () {
        return referenceUnits;
    }


    /**
     * Sets the represented device's name
     * @param deviceName the device name
     * @return the instance
     */
    public MdsIntermediary setDeviceName (String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        } else {
            this.deviceName = deviceName;
        }

        return this;
    }


    /**
     * Returns the Bluetooth Address contained by the MDS
     * @return the Bluetooth Address
     */
    public String getBluetoothAddress () {
        return bluetoothAddress;
    }


    /**
     * Sets the represented device's serial number
     * @param serialNumber the serial number of the device
     * @return the instance
     */
    public MdsIntermediary setSerialNumber (String serialNumber) {
        if (serialNumber == null || serialNumber.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        } else {
            this.serialNumber = serialNumber;
        }

        return this;
    }


    /**
     * Returns the detailed device location contained by the represented device
     * @return the detailed device location
     */
    public String getLocation () {
        return location;
    }


    /**
     * Sets the represented device's manufacturer
     * @param manufacturer the device's manufacturer
     * @return the instance
     */
    public MdsIntermediary setManufacturer (String manufacturer) {
        if (manufacturer == null || manufacturer.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        } else {
            this.manufacturer = manufacturer;
        }

        return this;
    }


    /**
     * Returns the vendor name of the represented device's agent
     * @return the vendor name
     */
    public String getVendorName () {
        return vendorName;
    }


    /**
     * Sets the absolute duration value
     * @param duration the duration value
     * @return the instance
     */
    public MdsIntermediary setDuration (long duration) {
        // No range check is made here, so zero and negative durations are stored as given and
        // still mark the duration as set.
        this.durationSet = true;
        this.duration = duration;
        return this;
    }


    /**
     * Returns the device description of the represented device's agent
     * @return the device description
     */
    public String getDescription () {
        return description;
    }


    /**
     * Returns the model name of the represented device
     * @return the model name
     */
    public String getModelName () {
        return modelName;
    }


    /**
     * Sets the MDS' current time
     * @param time the time to set
     * @param timeFlag the time flag of the set current time
     * @return the instance
     */
    public MdsIntermediary setCurrentTime (TimeStruct time, boolean timeFlag) {
        if (time == null) {
            throw new IllegalArgumentException("A null current time is not allowed is not allowed");
        } else {
            // setCurrentTimeInternal also updates the synchronised, relative and time flags from
            // the given time.
            return setCurrentTimeInternal(time, timeFlag);
        }
    }


    /**
     * Returns the contained session timeout value
     * @return the session timeout value
     */
    public long getSessionTimeout () {
        return sessionTimeout;
    }


    /**
     * Sets the source represented by the MDS
     * @param source the source
     * @return the instance
     */
    public MdsIntermediary setSource (ObservationInfo source) {
        this.source = source;
        return this;
    }


    /**
     * Returns the represented device's name
     * @return the device name
     */
    public String getDeviceName () {
        return deviceName;
    }


    /**
     * Sets the active flag
     * @return the instance
     */
    public MdsIntermediary setActiveFlag () {
        // A one-way switch: no method here clears the active flag.
        this.activeFlag = true;
        return this;
    }


    /**
     * Returns an unmodifiable view of this object's metrics
     * @return the list of metrics
     */
    public List<MetricIntermediary> getMetrics () {
        // Like the specializations view, this follows later addMetric and clearMetrics calls and
        // cannot be modified by callers.
        return Collections.unmodifiableList(metrics);
    }


    /**
     * Sets the internal sequence number
     * @param sequenceNumber the sequence number as BIT-16 value
     * @return the instance
     */
    public MdsIntermediary setSequenceNumber (int sequenceNumber) {
        // The sequence number must fit in 16 unsigned bits, 0 to 0xFFFF.
        if ((sequenceNumber < 0) || (sequenceNumber > 0xFFFF)) {
            throw new IllegalArgumentException("Invalid BIT-16 value");
        } else {
            this.sequenceNumberSet = true;
            this.sequenceNumber = sequenceNumber;
        }

        return this;
    }




    /**************************************************************************
     *
     *  PARCELABLE
     *
     *************************************************************************/


    /**
     * Creates the object from a Parcel
     * @param in the Parcel to convert to an object
     */
    protected MdsIntermediary(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. Any field added, removed
        // or reordered must be changed in both places, or every later value is read from the wrong
        // position.
        timeRelative = in.readByte() != 0;
        timeSynchronised = in.readByte() != 0;
        timeFlag = in.readByte() != 0;
        durationSet = in.readByte() != 0;
        reportingEnabled = in.readByte() != 0;
        this.activeFlag = in.readByte() != 0;
        timeCapabilitiesSet = in.readByte() != 0;
        tickIntervalSet = in.readByte() != 0;
        periodicIntervalSet = in.readByte() != 0;
        sessionTimeoutSet = in.readByte() != 0;
        scaleSet = in.readByte() != 0;
        payloadSet = in.readByte() != 0;
        sequenceNumberSet = in.readByte() != 0;
        percentageSet = in.readByte() != 0;
        referenceSet = in.readByte() != 0;

        // writeParcelable writes a null marker for a missing object and readParcelable returns
        // null for it, so an unset current or scheduled time comes back as null.
        baseTime = in.readParcelable(TimeStruct.class.getClassLoader());
        currentTime = in.readParcelable(TimeStruct.class.getClassLoader());
        scheduledTime = in.readParcelable(TimeStruct.class.getClassLoader());

        duration = in.readLong();
        timeCapabilities = in.readInt();
        nomenclatureCode = in.readLong();
        tickInterval = in.readLong();
        periodicInterval = in.readLong();
        auxiliaryLong = in.readLong();
        sessionTimeout = in.readLong();

        scale = in.readParcelable(MderFloat.class.getClassLoader());

        deviceName = in.readString();
        serialNumber = in.readString();
        firmwareVersion = in.readString();
        hardwareVersion = in.readString();
        manufacturer = in.readString();
        modelName = in.readString();
        deviceDescription = in.readString();
        location = in.readString();
        productCode = in.readString();
        description = in.readString();
        productionSpecs = in.createTypedArrayList(ProductionSpecOid.CREATOR);
        vendorName = in.readString();
        systemId = in.readString();
        bluetoothAddress = in.readString();
        softwareBuild = in.readString();
        manufacturerCode = in.readString();
        specializations = in.createTypedArrayList(SpecializationStruct.CREATOR);

        // An absent payload was written as a null array and is read back as null.
        payload = in.createByteArray();
        sequenceNumber = in.readInt();
        percentage = in.readInt();

        referenceScale = in.readParcelable(MderFloat.class.getClassLoader());
        referenceUnits = in.readLong();

        // This replaces the list created by the field initialiser, so the metrics field holds the
        // list built from the parcel.
        metrics = in.createTypedArrayList(MetricIntermediary.CREATOR);
    }


    @Override
    public int describeContents() {
        // No special contents such as file descriptors are written by this object itself.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as single bytes, 1 or 0, matching the readByte calls that compare
        // with 0.
        dest.writeByte((byte) (timeRelative ? 1 : 0));
        dest.writeByte((byte) (timeSynchronised ? 1 : 0));
        dest.writeByte((byte) (timeFlag ? 1 : 0));
        dest.writeByte((byte) (durationSet ? 1 : 0));
        dest.writeByte((byte) (reportingEnabled ? 1 : 0));
        dest.writeByte((byte) (this.activeFlag ? 1 : 0));
        dest.writeByte((byte) (timeCapabilitiesSet ? 1 : 0));
        dest.writeByte((byte) (tickIntervalSet ? 1 : 0));
        dest.writeByte((byte) (periodicIntervalSet ? 1 : 0));
        dest.writeByte((byte) (sessionTimeoutSet ? 1 : 0));
        dest.writeByte((byte) (scaleSet ? 1 : 0));
        dest.writeByte((byte) (payloadSet ? 1 : 0));
        dest.writeByte((byte) (sequenceNumberSet ? 1 : 0));
        dest.writeByte((byte) (percentageSet ? 1 : 0));
        dest.writeByte((byte) (referenceSet ? 1 : 0));

        dest.writeParcelable(baseTime, flags);
        dest.writeParcelable(currentTime, flags);
        dest.writeParcelable(scheduledTime, flags);

        dest.writeLong(duration);
        dest.writeInt(timeCapabilities);
        dest.writeLong(nomenclatureCode);
        dest.writeLong(tickInterval);
        dest.writeLong(periodicInterval);
        dest.writeLong(auxiliaryLong);
        dest.writeLong(sessionTimeout);

        dest.writeParcelable(scale, flags);

        dest.writeString(deviceName);
        dest.writeString(serialNumber);
        dest.writeString(firmwareVersion);
        dest.writeString(hardwareVersion);
        dest.writeString(manufacturer);
        dest.writeString(modelName);
        dest.writeString(deviceDescription);
        dest.writeString(location);
        dest.writeString(productCode);
        dest.writeString(description);
        dest.writeTypedList(productionSpecs);
        dest.writeString(vendorName);
        dest.writeString(systemId);
        dest.writeString(bluetoothAddress);
        dest.writeString(softwareBuild);
        dest.writeString(manufacturerCode);
        dest.writeTypedList(specializations);

        dest.writeByteArray(payload);
        dest.writeInt(sequenceNumber);
        dest.writeInt(percentage);

        dest.writeParcelable(referenceScale, flags);
        dest.writeLong(referenceUnits);

        // Written last, so the constructor must also read the metrics last.
        dest.writeTypedList(metrics);
    }


    // Parcelable creator
    public static final Creator<MdsIntermediary> CREATOR = new Creator<MdsIntermediary>() {
        @Override
        public MdsIntermediary createFromParcel(Parcel in) {
            return new MdsIntermediary(in);
        }

        @Override
        public MdsIntermediary[] newArray(int size) {
            return new MdsIntermediary[size];
        }
    };
}

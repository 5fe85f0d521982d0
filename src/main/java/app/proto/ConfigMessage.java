/*
 * Holds a configuration message made of ten nested sub-messages, plus two nested message types,
 * Globals and ApsConfig, each with its own builder, parser and wire format. Reading goes through
 * parseFrom or getParser into dynamicMethod's MERGE_FROM_STREAM branch, which matches each field
 * tag and fills the private fields. Writing goes through writeTo and getSerializedSize, which
 * apply the same field numbers in ascending order and skip absent or default values. Instances are
 * built only through a Builder, whose setters call copyOnWrite before changing the wrapped
 * instance. The lite runtime reaches all other behaviour through dynamicMethod.
 */
package app.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Provisioning configuration sent by the provisioning server: global settings, clinic, APS, FHIR
 * and SOAP settings, patients and the device whitelist.
 */
public final class ConfigMessage extends
        GeneratedMessageLite<
                ConfigMessage,
                ConfigMessage.Builder>
        implements MessageLiteOrBuilder {
    /**
     * Created lazily by the GET_PARSER branch of dynamicMethod; volatile so a parser set inside
     * the synchronized block is visible to threads that read it without the lock.
     */
    private static volatile Parser<ConfigMessage> PARSER;
    /**
     * Shared, frozen empty message: getters of enclosing messages return it when this field is
     * unset, and builders and parsers start from it.
     */
    private static final ConfigMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new ConfigMessage();
        // Freezing the shared default before any caller can reach it means no caller can change
        // the empty message that every unset getter returns.
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * Each sub-message field uses null to mean "not present": hasX tests for null, getX swaps in
     * that type's default instance, and writeTo and getSerializedSize skip it.
     */
    private ConfigMessage.Globals globals_;
    private ClinicMessage clinic_;
    private ConfigMessage.ApsConfig apsConfig_;
    private FhirConfigMessage fhirConfig_;
    private SoapConfigMessage soapConfig_;
    private PatientListMessage patientList_;
    private StringList whitelist_;
    /**
     * These three fields share the EntryList type and differ only in field number (8, 9, 10), so
     * mixing up their setters or tags would still compile.
     */
    private EntryList fhirConfigs_;
    private EntryList soapConfigs_;
    private EntryList apsConfigs_;

    /**
     * Private, so new instances come only from the static initializer, NEW_MUTABLE_INSTANCE or a
     * Builder.
     */
    private ConfigMessage() {
    }

    public static ConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Delegates to getParserForType, which the runtime answers through the GET_PARSER branch
     * below, so every call returns the same lazily created parser.
     */
    public static Parser<ConfigMessage> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * Parses starting from DEFAULT_INSTANCE; a malformed input surfaces as
     * InvalidProtocolBufferException.
     */
    public static ConfigMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    /**
     * Starts from the empty default, so a built message has only the fields that were set on the
     * builder.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Presence is tracked only by nullness, so a field set to an empty sub-message still reports
     * true here and is still written out.
     */
    public boolean hasGlobals() {
        return globals_ != null;
    }

    /**
     * Never returns null: an unset field yields Globals' shared frozen default, so callers cannot
     * tell unset from empty without hasGlobals.
     */
    public ConfigMessage.Globals getGlobals() {
        return globals_ == null ? ConfigMessage.Globals.getDefaultInstance() : globals_;
    }

    public boolean hasClinic() {
        return clinic_ != null;
    }

    public ClinicMessage getClinic() {
        return clinic_ == null ? ClinicMessage.getDefaultInstance() : clinic_;
    }

    public boolean hasApsConfig() {
        return apsConfig_ != null;
    }

    public ConfigMessage.ApsConfig getApsConfig() {
        return apsConfig_ == null ? ConfigMessage.ApsConfig.getDefaultInstance() : apsConfig_;
    }

    public boolean hasFhirConfig() {
        return fhirConfig_ != null;
    }

    public FhirConfigMessage getFhirConfig() {
        return fhirConfig_ == null ? FhirConfigMessage.getDefaultInstance() : fhirConfig_;
    }

    public boolean hasSoapConfig() {
        return soapConfig_ != null;
    }

    public SoapConfigMessage getSoapConfig() {
        return soapConfig_ == null ? SoapConfigMessage.getDefaultInstance() : soapConfig_;
    }

    public boolean hasPatientList() {
        return patientList_ != null;
    }

    public PatientListMessage getPatientList() {
        return patientList_ == null ? PatientListMessage.getDefaultInstance() : patientList_;
    }

    public boolean hasWhitelist() {
        return whitelist_ != null;
    }

    public StringList getWhitelist() {
        return whitelist_ == null ? StringList.getDefaultInstance() : whitelist_;
    }

    /**
     * The three EntryList getters below all fall back to the same EntryList default instance when
     * their field is null.
     */
    public boolean hasFhirConfigs() {
        return fhirConfigs_ != null;
    }

    public EntryList getFhirConfigs() {
        return fhirConfigs_ == null ? EntryList.getDefaultInstance() : fhirConfigs_;
    }

    public boolean hasSoapConfigs() {
        return soapConfigs_ != null;
    }

    public EntryList getSoapConfigs() {
        return soapConfigs_ == null ? EntryList.getDefaultInstance() : soapConfigs_;
    }

    public boolean hasApsConfigs() {
        return apsConfigs_ != null;
    }

    public EntryList getApsConfigs() {
        return apsConfigs_ == null ? EntryList.getDefaultInstance() : apsConfigs_;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields go out in ascending field-number order, and only non-null ones; an empty but set
        // sub-message is still written as its tag plus a zero length.
        if (globals_ != null) {
            output.writeMessage(1, globals_);
        }
        if (clinic_ != null) {
            output.writeMessage(2, clinic_);
        }
        if (apsConfig_ != null) {
            output.writeMessage(3, apsConfig_);
        }
        if (fhirConfig_ != null) {
            output.writeMessage(4, fhirConfig_);
        }
        if (soapConfig_ != null) {
            output.writeMessage(5, soapConfig_);
        }
        if (patientList_ != null) {
            output.writeMessage(6, patientList_);
        }
        if (whitelist_ != null) {
            output.writeMessage(7, whitelist_);
        }
        if (fhirConfigs_ != null) {
            output.writeMessage(8, fhirConfigs_);
        }
        if (soapConfigs_ != null) {
            output.writeMessage(9, soapConfigs_);
        }
        if (apsConfigs_ != null) {
            output.writeMessage(10, apsConfigs_);
        }
    }

    @Override
    public int getSerializedSize() {
        // memoizedSerializedSize holds -1 until the first computation, so later calls return the
        // cached total without walking the fields again.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (globals_ != null) {
            // computeMessageSize counts the tag, the length prefix and the nested size; for
            // example, a Globals holding only pollInterval 30 is 2 bytes, so this adds 1 + 1 + 2 =
            // 4.
            size += CodedOutputStream.computeMessageSize(1, globals_);
        }
        if (clinic_ != null) {
            size += CodedOutputStream.computeMessageSize(2, clinic_);
        }
        if (apsConfig_ != null) {
            size += CodedOutputStream.computeMessageSize(3, apsConfig_);
        }
        if (fhirConfig_ != null) {
            size += CodedOutputStream.computeMessageSize(4, fhirConfig_);
        }
        if (soapConfig_ != null) {
            size += CodedOutputStream.computeMessageSize(5, soapConfig_);
        }
        if (patientList_ != null) {
            size += CodedOutputStream.computeMessageSize(6, patientList_);
        }
        if (whitelist_ != null) {
            size += CodedOutputStream.computeMessageSize(7, whitelist_);
        }
        if (fhirConfigs_ != null) {
            size += CodedOutputStream.computeMessageSize(8, fhirConfigs_);
        }
        if (soapConfigs_ != null) {
            size += CodedOutputStream.computeMessageSize(9, soapConfigs_);
        }
        if (apsConfigs_ != null) {
            size += CodedOutputStream.computeMessageSize(10, apsConfigs_);
        }
        // The cache is only valid while the message no longer changes, which the frozen instances
        // returned by builders provide.
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            // Fresh, empty instance that the runtime then fills by parsing or merging.
            case NEW_MUTABLE_INSTANCE: {
                return new ConfigMessage();
            }
            case IS_INITIALIZED: {
                // Returning any non-null value tells the lite runtime the message counts as
                // initialized; this message has no check that could fail.
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                // Freezing needs no extra work for this message's fields, so nothing is returned.
                return null;
            }
            case NEW_BUILDER: {
                return new ConfigMessage.Builder();
            }
            case VISIT: {
                // arg0 is the visitor and arg1 the other message; visitMessage combines each pair
                // of field values and the result replaces this instance's field.
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                ConfigMessage other = (ConfigMessage) arg1;
                globals_ = visitor.visitMessage(globals_, other.globals_);
                clinic_ = visitor.visitMessage(clinic_, other.clinic_);
                apsConfig_ = visitor.visitMessage(apsConfig_, other.apsConfig_);
                fhirConfig_ = visitor.visitMessage(fhirConfig_, other.fhirConfig_);
                soapConfig_ = visitor.visitMessage(soapConfig_, other.soapConfig_);
                patientList_ = visitor.visitMessage(patientList_, other.patientList_);
                whitelist_ = visitor.visitMessage(whitelist_, other.whitelist_);
                fhirConfigs_ = visitor.visitMessage(fhirConfigs_, other.fhirConfigs_);
                soapConfigs_ = visitor.visitMessage(soapConfigs_, other.soapConfigs_);
                apsConfigs_ = visitor.visitMessage(apsConfigs_, other.apsConfigs_);
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean finished = false;
                // Reads tag after tag until end of input (tag 0) or until skipField reports an
                // end-group tag.
                while (!finished) {
                    try {
                        // A tag packs (field number << 3) | wire type, so each case below
                        // identifies both the field and how its bytes are encoded.
                        final int tag = input.readTag();
                        switch (tag) {
                            // readTag yields 0 when the input is exhausted, which ends this
                            // message.
                            case 0: {
                                finished = true;
                                break;
                            }
                            // 10 = field 1 with wire type 2 (length-delimited); each following
                            // case adds 8 for the next field number, up to 82 for field 10.
                            case 10: {
                                // Each occurrence replaces the field with a freshly parsed
                                // sub-message, so when a field number repeats the last occurrence
                                // on the wire is kept.
                                globals_ = input.readMessage(ConfigMessage.Globals.getParser(), extensionRegistry);
                                break;
                            }
                            case 18: {
                                clinic_ = input.readMessage(ClinicMessage.getParser(), extensionRegistry);
                                break;
                            }
                            case 26: {
                                apsConfig_ = input.readMessage(ConfigMessage.ApsConfig.getParser(), extensionRegistry);
                                break;
                            }
                            case 34: {
                                fhirConfig_ = input.readMessage(FhirConfigMessage.getParser(), extensionRegistry);
                                break;
                            }
                            case 42: {
                                soapConfig_ = input.readMessage(SoapConfigMessage.getParser(), extensionRegistry);
                                break;
                            }
                            case 50: {
                                patientList_ = input.readMessage(PatientListMessage.getParser(), extensionRegistry);
                                break;
                            }
                            case 58: {
                                whitelist_ = input.readMessage(StringList.getParser(), extensionRegistry);
                                break;
                            }
                            // Fields 8, 9 and 10 all use the EntryList parser; only the tag
                            // decides which field receives the result.
                            case 66: {
                                fhirConfigs_ = input.readMessage(EntryList.getParser(), extensionRegistry);
                                break;
                            }
                            case 74: {
                                soapConfigs_ = input.readMessage(EntryList.getParser(), extensionRegistry);
                                break;
                            }
                            case 82: {
                                apsConfigs_ = input.readMessage(EntryList.getParser(), extensionRegistry);
                                break;
                            }
                            // Unknown field numbers are skipped rather than rejected; skipField
                            // returns false on an end-group tag, which also ends this message.
                            default: {
                                if (!input.skipField(tag)) {
                                    finished = true;
                                }
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The parse error leaves dynamicMethod as an unchecked exception, carrying
                        // this partly filled instance as the unfinished message.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O failures are turned into InvalidProtocolBufferException first,
                        // so callers see a single parse exception type.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            }
            // MERGE_FROM_STREAM has no return, so when its loop ends control falls into this case
            // and DEFAULT_INSTANCE is returned; the parsed data stays in this instance.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking: the unlocked read is the fast path, and the second check
                // inside the lock stops two threads from each creating a parser.
                if (PARSER == null) {
                    synchronized (ConfigMessage.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        // Reached for any method kind that none of the cases above handles.
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps a private mutable ConfigMessage; each setter changes that instance and returns the
     * builder so calls can be chained.
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    ConfigMessage, Builder>
            implements MessageLiteOrBuilder {

        private Builder() {
            // The builder starts from the shared default and copies it on the first write, so the
            // default itself is never changed.
            super(DEFAULT_INSTANCE);
        }

        public Builder setGlobals(ConfigMessage.Globals value) {
            // copyOnWrite gives the builder its own instance before a change, so a message already
            // built from it is not changed afterwards.
            copyOnWrite();
            // The reference is stored as given; null makes the field absent again, because has,
            // get and writeTo all treat null as unset.
            instance.globals_ = value;
            return this;
        }

        public Builder setClinic(ClinicMessage value) {
            copyOnWrite();
            instance.clinic_ = value;
            return this;
        }

        public Builder setApsConfig(ConfigMessage.ApsConfig value) {
            copyOnWrite();
            instance.apsConfig_ = value;
            return this;
        }

        public Builder setFhirConfig(FhirConfigMessage value) {
            copyOnWrite();
            instance.fhirConfig_ = value;
            return this;
        }

        public Builder setSoapConfig(SoapConfigMessage value) {
            copyOnWrite();
            instance.soapConfig_ = value;
            return this;
        }

        public Builder setPatientList(PatientListMessage value) {
            copyOnWrite();
            instance.patientList_ = value;
            return this;
        }

        public Builder setWhitelist(StringList value) {
            copyOnWrite();
            instance.whitelist_ = value;
            return this;
        }

        public Builder setFhirConfigs(EntryList value) {
            copyOnWrite();
            instance.fhirConfigs_ = value;
            return this;
        }

        public Builder setSoapConfigs(EntryList value) {
            copyOnWrite();
            instance.soapConfigs_ = value;
            return this;
        }

        public Builder setApsConfigs(EntryList value) {
            copyOnWrite();
            instance.apsConfigs_ = value;
            return this;
        }
    }

    /**
     * Measurement handling flags and the poll interval.
     */
    public static final class Globals extends
            GeneratedMessageLite<
                    Globals,
                    Globals.Builder>
            implements MessageLiteOrBuilder {
        /**
         * Same lazy, lock-guarded parser scheme as the enclosing message, kept separately for
         * Globals.
         */
        private static volatile Parser<Globals> PARSER;
        private static final Globals DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new Globals();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Plain scalars with no presence flag: false and 0 count as unset and are never written,
         * so an explicit false or 0 looks the same as an absent field.
         */
        private boolean keepStoredMeasurements_;
        private boolean skipStoredMeasurements_;
        private int pollInterval_;

        private Globals() {
        }

        public static Globals getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<Globals> getParser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Returns false when the field was never set or never seen on the wire.
         */
        public boolean getKeepStoredMeasurements() {
            return keepStoredMeasurements_;
        }

        public boolean getSkipStoredMeasurements() {
            return skipStoredMeasurements_;
        }

        public int getPollInterval() {
            return pollInterval_;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Booleans are written only when true; for example, true under field 1 costs 2 bytes
            // (tag 8, value 1).
            if (keepStoredMeasurements_) {
                output.writeBool(1, keepStoredMeasurements_);
            }
            if (skipStoredMeasurements_) {
                output.writeBool(2, skipStoredMeasurements_);
            }
            // Zero is omitted; other values are written as varints, so 30 takes 1 byte after its
            // tag, while a negative value takes 10 bytes, because int32 is sign-extended to 64
            // bits.
            if (pollInterval_ != 0) {
                output.writeInt32(3, pollInterval_);
            }
        }

        @Override
        public int getSerializedSize() {
            // Same -1-means-not-computed cache as the enclosing message.
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (keepStoredMeasurements_) {
                size += CodedOutputStream.computeBoolSize(1, keepStoredMeasurements_);
            }
            if (skipStoredMeasurements_) {
                size += CodedOutputStream.computeBoolSize(2, skipStoredMeasurements_);
            }
            if (pollInterval_ != 0) {
                // For pollInterval 30 this adds 2 (tag plus one varint byte); with both flags true
                // as well the total is 2 + 2 + 2 = 6.
                size += CodedOutputStream.computeInt32Size(3, pollInterval_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new Globals();
                }
                case IS_INITIALIZED: {
                    // Non-null means initialized to the lite runtime; Globals has no check that
                    // could fail.
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    return null;
                }
                case NEW_BUILDER: {
                    return new Globals.Builder();
                }
                case VISIT: {
                    GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                    Globals other = (Globals) arg1;
                    // The flags double as their own "is set" markers, since a primitive boolean
                    // has no other presence information.
                    keepStoredMeasurements_ = visitor.visitBoolean(keepStoredMeasurements_, keepStoredMeasurements_, other.keepStoredMeasurements_, other.keepStoredMeasurements_);
                    skipStoredMeasurements_ = visitor.visitBoolean(skipStoredMeasurements_, skipStoredMeasurements_, other.skipStoredMeasurements_, other.skipStoredMeasurements_);
                    // Zero stands for "not set" when combining the two pollInterval values.
                    pollInterval_ = visitor.visitInt(pollInterval_ != 0, pollInterval_, other.pollInterval_ != 0, other.pollInterval_);
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    // Unlike the enclosing message, no extension registry is read here, because
                    // every field in Globals is a scalar.
                    CodedInputStream input = (CodedInputStream) arg0;
                    boolean finished = false;
                    while (!finished) {
                        try {
                            final int tag = input.readTag();
                            switch (tag) {
                                case 0: {
                                    finished = true;
                                    break;
                                }
                                // Tags 8, 16 and 24 are fields 1, 2 and 3 with wire type 0
                                // (varint).
                                case 8: {
                                    keepStoredMeasurements_ = input.readBool();
                                    break;
                                }
                                case 16: {
                                    skipStoredMeasurements_ = input.readBool();
                                    break;
                                }
                                case 24: {
                                    // readInt32 takes the low 32 bits of the varint, so the
                                    // 10-byte negative encodings written by writeTo read back
                                    // intact.
                                    pollInterval_ = input.readInt32();
                                    break;
                                }
                                // Unknown or unexpected fields are skipped as in the enclosing
                                // message; an end-group tag makes skipField return false and ends
                                // parsing.
                                default: {
                                    if (!input.skipField(tag)) {
                                        finished = true;
                                    }
                                    break;
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // The error is rethrown unchecked with the partly filled Globals
                            // attached.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(
                                    new InvalidProtocolBufferException(
                                            e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                }
                // MERGE_FROM_STREAM falls through to here and returns DEFAULT_INSTANCE; the parsed
                // values remain in this instance.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Double-checked initialization, locked on Globals.class so it does not
                    // contend with the enclosing message's lock.
                    if (PARSER == null) {
                        synchronized (Globals.class) {
                            if (PARSER == null) {
                                PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                }
            }
            throw new UnsupportedOperationException();
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        Globals, Builder>
                implements MessageLiteOrBuilder {

            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder setKeepStoredMeasurements(boolean value) {
                // copyOnWrite ensures a Globals returned earlier by build() is not changed by this
                // setter.
                copyOnWrite();
                instance.keepStoredMeasurements_ = value;
                return this;
            }

            public Builder setSkipStoredMeasurements(boolean value) {
                copyOnWrite();
                instance.skipStoredMeasurements_ = value;
                return this;
            }

            public Builder setPollInterval(int value) {
                copyOnWrite();
                instance.pollInterval_ = value;
                return this;
            }
        }
    }

    /**
     * APS (remote management) server URL and credentials.
     */
    public static final class ApsConfig extends
            GeneratedMessageLite<
                    ApsConfig,
                    ApsConfig.Builder>
            implements MessageLiteOrBuilder {
        /**
         * Lazily created parser for ApsConfig, set up through GET_PARSER in the same way as the
         * other two types.
         */
        private static volatile Parser<ApsConfig> PARSER;
        private static final ApsConfig DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new ApsConfig();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Empty strings are the defaults, so getters never return null, and an empty value counts
         * as unset when writing and combining.
         */
        private String url_ = "";
        private String user_ = "";
        private String password_ = "";

        private ApsConfig() {
        }

        public static ApsConfig getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ApsConfig> getParser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Returns "" when no URL was set or received.
         */
        public String getUrl() {
            return url_;
        }

        public String getUser() {
            return user_;
        }

        public String getPassword() {
            return password_;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Each string is written only when non-empty, as a tag, a length and UTF-8 bytes.
            if (!url_.isEmpty()) {
                output.writeString(1, url_);
            }
            if (!user_.isEmpty()) {
                output.writeString(2, user_);
            }
            if (!password_.isEmpty()) {
                output.writeString(3, password_);
            }
        }

        @Override
        public int getSerializedSize() {
            // Cached like the other two types; -1 means the size is not yet computed.
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (!url_.isEmpty()) {
                // computeStringSize counts the tag, the length varint and the UTF-8 byte count;
                // for example, a 20-character ASCII URL adds 1 + 1 + 20 = 22 bytes.
                size += CodedOutputStream.computeStringSize(1, url_);
            }
            if (!user_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(2, user_);
            }
            if (!password_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(3, password_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ApsConfig();
                }
                case IS_INITIALIZED: {
                    // Non-null tells the runtime ApsConfig counts as initialized.
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    return null;
                }
                case NEW_BUILDER: {
                    return new ApsConfig.Builder();
                }
                case VISIT: {
                    GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                    ApsConfig other = (ApsConfig) arg1;
                    // Non-emptiness acts as each string's presence flag when the visitor combines
                    // this message with the other one.
                    url_ = visitor.visitString(!url_.isEmpty(), url_,
                            !other.url_.isEmpty(), other.url_);
                    user_ = visitor.visitString(!user_.isEmpty(), user_,
                            !other.user_.isEmpty(), other.user_);
                    password_ = visitor.visitString(!password_.isEmpty(), password_,
                            !other.password_.isEmpty(), other.password_);
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    boolean finished = false;
                    while (!finished) {
                        try {
                            final int tag = input.readTag();
                            // Tags 10, 18 and 26 are fields 1, 2 and 3 with wire type 2
                            // (length-delimited).
                            switch (tag) {
                                case 0: {
                                    finished = true;
                                    break;
                                }
                                case 10: {
                                    // readStringRequireUtf8 rejects byte sequences that are not
                                    // valid UTF-8 with InvalidProtocolBufferException, which the
                                    // catch below wraps.
                                    url_ = input.readStringRequireUtf8();
                                    break;
                                }
                                case 18: {
                                    user_ = input.readStringRequireUtf8();
                                    break;
                                }
                                case 26: {
                                    // As with the other fields, a later occurrence of field 3
                                    // replaces an earlier one.
                                    password_ = input.readStringRequireUtf8();
                                    break;
                                }
                                default: {
                                    // Unrecognized tags are skipped so inputs with extra fields
                                    // still parse.
                                    if (!input.skipField(tag)) {
                                        finished = true;
                                    }
                                    break;
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // The partly parsed ApsConfig travels with the rethrown exception.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(
                                    new InvalidProtocolBufferException(
                                            e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                }
                // MERGE_FROM_STREAM ends by falling through to this case; the filled-in fields
                // stay on this instance.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    if (PARSER == null) {
                        // The lock is taken only on the first GET_PARSER call that finds no
                        // parser.
                        synchronized (ApsConfig.class) {
                            if (PARSER == null) {
                                PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                }
            }
            throw new UnsupportedOperationException();
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        ApsConfig, Builder>
                implements MessageLiteOrBuilder {

            /**
             * Starts from the frozen empty ApsConfig, which copyOnWrite copies before the first
             * change.
             */
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder setUrl(String value) {
                // Makes the builder's instance private to it before the URL is replaced.
                copyOnWrite();
                instance.url_ = value;
                return this;
            }

            public Builder setUser(String value) {
                copyOnWrite();
                instance.user_ = value;
                return this;
            }

            /**
             * Replaces the stored password; an empty value is omitted by writeTo and reads back as
             * "".
             */
            public Builder setPassword(String value) {
                copyOnWrite();
                instance.password_ = value;
                return this;
            }
        }
    }
}

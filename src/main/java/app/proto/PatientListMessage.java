/*
 * Holds an ordered list of patient entries as protobuf-lite messages, and converts it to and from
 * the protobuf wire format. The list message has one repeated field, number 1, whose elements are
 * PatientEntry messages. Each entry has five plain string fields, three optional StringValue
 * fields and a bool. Both types keep an immutable default instance for getters, builders and the
 * lazily created parser, and change only through Builder methods that copy before writing. Parsing
 * appends entries in stream order and writeTo emits them in list order, so the patient order
 * survives a round trip.
 */
package app.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Provisioned patients, in the order they are listed.
 */
public final class PatientListMessage extends
        GeneratedMessageLite<
                PatientListMessage,
                PatientListMessage.Builder>
        implements MessageLiteOrBuilder {
    /**
     * Created on first request and shared; volatile for the double-checked locking in
     * dynamicMethod.
     */
    private static volatile Parser<PatientListMessage> PARSER;
    /**
     * Immutable empty list message, used as the starting point for builders and the parser.
     */
    private static final PatientListMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new PatientListMessage();
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * Starts as the shared empty list, which cannot be modified; every add first swaps in a
     * mutable copy, checked through isModifiable.
     */
    private Internal.ProtobufList<PatientListMessage.PatientEntry> patients_ = GeneratedMessageLite.emptyProtobufList();

    private PatientListMessage() {
    }

    public static PatientListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<PatientListMessage> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Returns the internal list itself, not a copy; MAKE_IMMUTABLE freezes that same list, so a
     * built message's list is read-only.
     */
    public List<PatientListMessage.PatientEntry> getPatientsList() {
        return patients_;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // One field-1 record per element, in list order; an empty list writes nothing and parses
        // back as empty.
        for (PatientListMessage.PatientEntry element : patients_) {
            output.writeMessage(1, element);
        }
    }

    @Override
    public int getSerializedSize() {
        // -1 means not yet computed; the total is cached after the first call.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        for (PatientListMessage.PatientEntry element : patients_) {
            // Each element adds its own tag, length prefix and body; for example, three 30-byte
            // entries give 3 × (1 + 1 + 30) = 96 bytes.
            size += CodedOutputStream.computeMessageSize(1, element);
        }
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new PatientListMessage();
            }
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                // Freezes the list so that a built message, and the shared default, cannot be
                // changed through getPatientsList.
                patients_.makeImmutable();
                return null;
            }
            case NEW_BUILDER: {
                return new PatientListMessage.Builder();
            }
            case VISIT: {
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                PatientListMessage other = (PatientListMessage) arg1;
                // The visitor decides how the two lists are combined, and the result replaces this
                // instance's list.
                patients_ = visitor.visitList(patients_, other.patients_);
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean finished = false;
                while (!finished) {
                    try {
                        final int tag = input.readTag();
                        switch (tag) {
                            case 0: {
                                finished = true;
                                break;
                            }
                            // Tag 10 is field 1, length-delimited. Each occurrence appends one
                            // entry, so repeated tags build the list in stream order, and
                            // duplicates are kept.
                            case 10: {
                                // The list may still be the shared empty list or a frozen one, so
                                // a mutable copy is taken before the first append.
                                if (!patients_.isModifiable()) {
                                    patients_ = GeneratedMessageLite.mutableCopy(patients_);
                                }
                                patients_.add(input.readMessage(PatientListMessage.PatientEntry.getParser(), extensionRegistry));
                                break;
                            }
                            default: {
                                // Unknown fields are dropped; an end-group tag ends the loop.
                                if (!input.skipField(tag)) {
                                    finished = true;
                                }
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Parse errors leave as a RuntimeException with the entries read so far
                        // attached as the unfinished message.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            }
            // Reached by fall-through when the stream loop ends, so a merge also returns the
            // default instance.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking keeps later calls lock-free and stops two threads from
                // each creating a parser.
                if (PARSER == null) {
                    synchronized (PatientListMessage.class) {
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

    /**
     * Builder for the list; it can only append entries, not remove or reorder them.
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    PatientListMessage, Builder>
            implements MessageLiteOrBuilder {

        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        /**
         * copyOnWrite gives the builder its own message, but the list inside may still be shared
         * or frozen, so it is replaced by a mutable copy before the add. Entries are appended and
         * never replaced.
         */
        public Builder addPatients(PatientListMessage.PatientEntry value) {
            copyOnWrite();
            if (!instance.patients_.isModifiable()) {
                instance.patients_ = GeneratedMessageLite.mutableCopy(instance.patients_);
            }
            instance.patients_.add(value);
            return this;
        }
    }

    /**
     * One patient: identifier (code system and code), names, type, and whether it is the current
     * patient.
     */
    public static final class PatientEntry extends
            GeneratedMessageLite<
                    PatientEntry,
                    PatientEntry.Builder>
            implements MessageLiteOrBuilder {
        /**
         * Lazily created and shared, guarded by the PatientEntry class lock.
         */
        private static volatile Parser<PatientEntry> PARSER;
        /**
         * Immutable entry with all strings empty, all wrappers null and the flag false.
         */
        private static final PatientEntry DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new PatientEntry();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * The five plain strings default to empty rather than null; an empty string counts as
         * unset and is not written, so empty and absent cannot be told apart after a round trip.
         */
        private String codeSystem_ = "";
        private String code_ = "";
        private String familyName_ = "";
        private String givenName_ = "";
        private String type_ = "";
        /**
         * These three are optional wrappers: null means absent, and a value that is set but empty
         * is still written, unlike the plain strings above.
         */
        private StringValue nickname_;
        private StringValue middleName_;
        private StringValue title_;
        /**
         * Defaults to false; false is not written, so only a true value appears on the wire.
         */
        private boolean isCurrent_;

        private PatientEntry() {
        }

        public static PatientEntry getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<PatientEntry> getParser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public String getCodeSystem() {
            return codeSystem_;
        }

        public String getCode() {
            return code_;
        }

        public String getFamilyName() {
            return familyName_;
        }

        public String getGivenName() {
            return givenName_;
        }

        public String getType() {
            return type_;
        }

        public boolean hasNickname() {
            return nickname_ != null;
        }

        /**
         * Like the other wrapper getters, this never returns null; hasNickname tells an absent
         * nickname from an empty one.
         */
        public StringValue getNickname() {
            return nickname_ == null ? StringValue.getDefaultInstance() : nickname_;
        }

        public boolean hasMiddleName() {
            return middleName_ != null;
        }

        public StringValue getMiddleName() {
            return middleName_ == null ? StringValue.getDefaultInstance() : middleName_;
        }

        public boolean hasTitle() {
            return title_ != null;
        }

        public StringValue getTitle() {
            return title_ == null ? StringValue.getDefaultInstance() : title_;
        }

        public boolean getIsCurrent() {
            return isCurrent_;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Written in field order 1 to 9; plain strings are skipped when empty, and wrappers
            // are skipped when null.
            if (!codeSystem_.isEmpty()) {
                output.writeString(1, codeSystem_);
            }
            if (!code_.isEmpty()) {
                output.writeString(2, code_);
            }
            if (!familyName_.isEmpty()) {
                output.writeString(3, familyName_);
            }
            if (!givenName_.isEmpty()) {
                output.writeString(4, givenName_);
            }
            if (!type_.isEmpty()) {
                output.writeString(5, type_);
            }
            if (nickname_ != null) {
                output.writeMessage(6, nickname_);
            }
            if (middleName_ != null) {
                output.writeMessage(7, middleName_);
            }
            if (title_ != null) {
                output.writeMessage(8, title_);
            }
            // Field 9 as a varint uses tag 72 and a single value byte.
            if (isCurrent_) {
                output.writeBool(9, isCurrent_);
            }
        }

        @Override
        public int getSerializedSize() {
            // Same memo scheme: -1 until first computed, then reused.
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (!codeSystem_.isEmpty()) {
                // computeStringSize counts the tag, the length prefix and the UTF-8 bytes; for
                // example, a 5-letter ASCII code system adds 1 + 1 + 5 = 7 bytes.
                size += CodedOutputStream.computeStringSize(1, codeSystem_);
            }
            if (!code_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(2, code_);
            }
            if (!familyName_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(3, familyName_);
            }
            if (!givenName_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(4, givenName_);
            }
            if (!type_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(5, type_);
            }
            if (nickname_ != null) {
                size += CodedOutputStream.computeMessageSize(6, nickname_);
            }
            if (middleName_ != null) {
                size += CodedOutputStream.computeMessageSize(7, middleName_);
            }
            if (title_ != null) {
                size += CodedOutputStream.computeMessageSize(8, title_);
            }
            if (isCurrent_) {
                // A true flag adds 2 bytes: one tag byte and one value byte.
                size += CodedOutputStream.computeBoolSize(9, isCurrent_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new PatientEntry();
                }
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    // Nothing extra to freeze, since the entry has no list fields.
                    return null;
                }
                case NEW_BUILDER: {
                    return new PatientEntry.Builder();
                }
                case VISIT: {
                    GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                    PatientEntry other = (PatientEntry) arg1;
                    // visitString receives a presence flag for each side, derived from
                    // non-emptiness, because plain strings have no null state.
                    codeSystem_ = visitor.visitString(!codeSystem_.isEmpty(), codeSystem_,
                            !other.codeSystem_.isEmpty(), other.codeSystem_);
                    code_ = visitor.visitString(!code_.isEmpty(), code_,
                            !other.code_.isEmpty(), other.code_);
                    familyName_ = visitor.visitString(!familyName_.isEmpty(), familyName_,
                            !other.familyName_.isEmpty(), other.familyName_);
                    givenName_ = visitor.visitString(!givenName_.isEmpty(), givenName_,
                            !other.givenName_.isEmpty(), other.givenName_);
                    type_ = visitor.visitString(!type_.isEmpty(), type_,
                            !other.type_.isEmpty(), other.type_);
                    nickname_ = visitor.visitMessage(nickname_, other.nickname_);
                    middleName_ = visitor.visitMessage(middleName_, other.middleName_);
                    title_ = visitor.visitMessage(title_, other.title_);
                    // The bool serves as its own presence flag, so false is treated as unset.
                    isCurrent_ = visitor.visitBoolean(isCurrent_, isCurrent_, other.isCurrent_, other.isCurrent_);
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                    boolean finished = false;
                    while (!finished) {
                        try {
                            final int tag = input.readTag();
                            switch (tag) {
                                case 0: {
                                    finished = true;
                                    break;
                                }
                                case 10: {
                                    // readStringRequireUtf8 rejects bytes that are not valid
                                    // UTF-8, and the resulting InvalidProtocolBufferException ends
                                    // the parse through the catch below.
                                    codeSystem_ = input.readStringRequireUtf8();
                                    break;
                                }
                                case 18: {
                                    code_ = input.readStringRequireUtf8();
                                    break;
                                }
                                case 26: {
                                    familyName_ = input.readStringRequireUtf8();
                                    break;
                                }
                                case 34: {
                                    givenName_ = input.readStringRequireUtf8();
                                    break;
                                }
                                case 42: {
                                    type_ = input.readStringRequireUtf8();
                                    break;
                                }
                                // Tags 50, 58 and 66 are fields 6 to 8, each length-delimited; for
                                // example, 7 × 8 + 2 = 58 is the middle name.
                                case 50: {
                                    nickname_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                    break;
                                }
                                case 58: {
                                    middleName_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                    break;
                                }
                                case 66: {
                                    title_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                    break;
                                }
                                // Tag 72 = 9 × 8 + 0, which is field 9 with the varint wire type.
                                case 72: {
                                    isCurrent_ = input.readBool();
                                    break;
                                }
                                default: {
                                    // Unrecognized fields are skipped and lost; an end-group tag
                                    // stops the loop.
                                    if (!input.skipField(tag)) {
                                        finished = true;
                                    }
                                    break;
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // The partly parsed entry is attached to the wrapped error.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(
                                    new InvalidProtocolBufferException(
                                            e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                }
                // Also reached by fall-through from the stream loop.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Double-checked creation of the shared parser under the class lock.
                    if (PARSER == null) {
                        synchronized (PatientEntry.class) {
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

        /**
         * Builder for one entry; each setter copies before writing and returns this for chaining.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        PatientEntry, Builder>
                implements MessageLiteOrBuilder {

            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            /**
             * Setting an empty string has the same effect on the wire as never setting the field.
             */
            public Builder setCodeSystem(String value) {
                copyOnWrite();
                instance.codeSystem_ = value;
                return this;
            }

            public Builder setCode(String value) {
                copyOnWrite();
                instance.code_ = value;
                return this;
            }

            public Builder setFamilyName(String value) {
                copyOnWrite();
                instance.familyName_ = value;
                return this;
            }

            public Builder setGivenName(String value) {
                copyOnWrite();
                instance.givenName_ = value;
                return this;
            }

            public Builder setType(String value) {
                copyOnWrite();
                instance.type_ = value;
                return this;
            }

            /**
             * Null marks the nickname absent; an empty StringValue keeps it present.
             */
            public Builder setNickname(StringValue value) {
                copyOnWrite();
                instance.nickname_ = value;
                return this;
            }

            public Builder setMiddleName(StringValue value) {
                copyOnWrite();
                instance.middleName_ = value;
                return this;
            }

            public Builder setTitle(StringValue value) {
                copyOnWrite();
                instance.title_ = value;
                return this;
            }

            /**
             * Setting false makes the flag indistinguishable from never set, because false is not
             * written.
             */
            public Builder setIsCurrent(boolean value) {
                copyOnWrite();
                instance.isCurrent_ = value;
                return this;
            }
        }
    }
}

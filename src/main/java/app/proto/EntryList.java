/*
 * Protobuf lite message holding a repeated field 1 of Entry messages, each with a string and two
 * optional StringValue sub-messages. Decoding appends one Entry for each field-1 record and copies
 * the list first whenever it is frozen. Encoding writes the entries back in list order. EntryList
 * and the nested Entry each keep a frozen DEFAULT_INSTANCE and a lazily created parser, and
 * dynamicMethod handles the runtime's requests for instances, builders, merges and parsing.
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

public final class EntryList extends
        GeneratedMessageLite<
                EntryList,
                EntryList.Builder>
        implements MessageLiteOrBuilder {
    /**
     * Created on the first GET_PARSER request. volatile lets other threads see the parser
     * published under the lock.
     */
    private static volatile Parser<EntryList> PARSER;
    private static final EntryList DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new EntryList();
        // Freezes the shared empty list through MAKE_IMMUTABLE, so the default instance's list
        // rejects changes.
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * Starts from emptyProtobufList() and may be swapped for mutableCopy(entries_) while reading, before
     * anything is added.
     */
    private Internal.ProtobufList<Entry> entries_ = GeneratedMessageLite.emptyProtobufList();

    /**
     * Private so that instances come only from NEW_MUTABLE_INSTANCE or the Builder.
     */
    private EntryList() {
    }

    public static EntryList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<EntryList> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new EntryList();
            }
            // Non-null for any input, since no field is required.
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                // Freezing the list here is what makes the isModifiable check in MERGE_FROM_STREAM
                // copy the list before adding.
                entries_.makeImmutable();
                return null;
            }
            case NEW_BUILDER: {
                return new EntryList.Builder();
            }
            case VISIT: {
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                EntryList other = (EntryList) arg1;
                // The visitor decides how the two lists combine. Under the merge visitor, other's
                // entries are appended after this one's.
                entries_ = visitor.visitList(
                        entries_, other.entries_);
                GeneratedMessageLite.MergeFromVisitor ignored = GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry =
                        (ExtensionRegistryLite) arg1;
                boolean finished = false;
                while (!finished) {
                    try {
                        final int tag = input.readTag();
                        switch (tag) {
                            case 0: {
                                finished = true;
                                break;
                            }
                            // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2.
                            // Each record adds one Entry, so three records give getEntriesCount()
                            // 3, in input order.
                            case 10: {
                                // Checked before every add. When isModifiable() is false the list is replaced
                                // and the add goes to the replacement.
                                if (!entries_.isModifiable()) {
                                    entries_ = GeneratedMessageLite.mutableCopy(
                                            entries_);
                                }
                                // readMessage reads the length prefix and parses that many bytes
                                // with Entry's own parser.
                                entries_.add(input.readMessage(EntryList.Entry.getParser(), extensionRegistry));
                                break;
                            }
                            default: {
                                // Unknown fields are passed over and not stored. A false result
                                // ends the loop.
                                if (!input.skipField(tag)) {
                                    finished = true;
                                }
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Both failure kinds leave as unchecked RuntimeException. An IOException
                        // is wrapped in InvalidProtocolBufferException first.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    } finally {
                    }
                }
            }
            // Also reached by falling through from MERGE_FROM_STREAM, which has no return, so a
            // stream merge answers with DEFAULT_INSTANCE.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked: the lock is taken only while no parser exists, and the inner
                // check keeps it to a single creation.
                if (PARSER == null) {
                    synchronized (EntryList.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        // Requests without a case above end here.
        throw new UnsupportedOperationException();
    }

    public List<Entry> getEntries() {
        // Returns the internal list itself, not a copy. Whether it accepts changes depends on
        // whether MAKE_IMMUTABLE has run on this instance.
        return entries_;
    }

    public int getEntriesCount() {
        return entries_.size();
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Writes each entry as its own field-1 record in list order. An empty list writes nothing,
        // which matches getSerializedSize.
        for (Entry entry : entries_) {
            output.writeMessage(1, entry);
        }
    }

    @Override
    public int getSerializedSize() {
        // Cached after the first call, with -1 meaning not yet computed. Each entry costs its own
        // size plus a tag byte and a length prefix, so one 3-byte entry adds 5.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        for (Entry entry : entries_) {
            size += CodedOutputStream.computeMessageSize(1, entry);
        }
        memoizedSerializedSize = size;
        return size;
    }

    /**
     * Nested message: string field 1 and sub-message fields 2 and 3 of type StringValue. It keeps its own
     * parser and default instance, separate from EntryList's.
     */
    public static final class Entry extends
            GeneratedMessageLite<
                    Entry,
                    Entry.Builder>
            implements MessageLiteOrBuilder {
        private static volatile Parser<Entry> PARSER;
        private static final Entry DEFAULT_INSTANCE;

        static {
            // Frozen once, like EntryList's. Its empty string and null sub-messages are what the
            // parser and each Entry Builder start from.
            DEFAULT_INSTANCE = new Entry();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Starts as "" rather than null, so the checks below can call isEmpty directly. An empty
         * string counts as unset.
         */
        private String value_ = "";
        /**
         * Null means absent. Unlike value_, a sub-message that is set but empty is still written.
         */
        private StringValue primary_;
        private StringValue secondary_;

        private Entry() {
        }

        public static Parser<EntryList.Entry> getParser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Writes fields in number order. The string is skipped when empty, and each
            // sub-message only when null.
            if (!value_.isEmpty()) {
                output.writeString(1, value_);
            }
            if (primary_ != null) {
                output.writeMessage(2, primary_);
            }
            if (secondary_ != null) {
                output.writeMessage(3, secondary_);
            }
        }

        @Override
        public int getSerializedSize() {
            // Uses the same tests as writeTo. Example: value "ab" with both sub-messages null
            // costs 4 bytes: tag, length and two characters.
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (!value_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(1, value_);
            }
            if (primary_ != null) {
                size += CodedOutputStream.computeMessageSize(2, primary_);
            }
            if (secondary_ != null) {
                size += CodedOutputStream.computeMessageSize(3, secondary_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new EntryList.Entry();
                }
                // Non-null for any input, since Entry has no required fields.
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    return null;
                }
                case NEW_BUILDER: {
                    return new EntryList.Entry.Builder();
                }
                case VISIT: {
                    GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                    EntryList.Entry other = (EntryList.Entry) arg1;
                    // The string counts as present when it is non-empty. visitMessage decides from
                    // null which sub-message to keep or to merge.
                    value_ = visitor.visitString(!value_.isEmpty(), value_,
                            !other.value_.isEmpty(), other.value_);
                    primary_ = visitor.visitMessage(primary_, other.primary_);
                    secondary_ = visitor.visitMessage(secondary_, other.secondary_);
                    GeneratedMessageLite.MergeFromVisitor ignored = GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry =
                            (ExtensionRegistryLite) arg1;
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
                                    // Malformed UTF-8 raises InvalidProtocolBufferException, which
                                    // the catch below wraps in RuntimeException.
                                    value_ = input.readStringRequireUtf8();
                                    break;
                                }
                                // Tag 18 is field 2, length-delimited. A second record does not
                                // replace primary_: the earlier value becomes a builder and the
                                // new one is merged into it, so fields set only in the first copy
                                // survive.
                                case 18: {
                                    StringValue.Builder subBuilder = null;
                                    if (primary_ != null) {
                                        subBuilder = primary_.toBuilder();
                                    }
                                    primary_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(primary_);
                                        primary_ = subBuilder.buildPartial();
                                    }

                                    break;
                                }
                                // Tag 26 is field 3, handled like field 2 but for secondary_.
                                case 26: {
                                    StringValue.Builder subBuilder = null;
                                    if (secondary_ != null) {
                                        subBuilder = secondary_.toBuilder();
                                    }
                                    secondary_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(secondary_);
                                        secondary_ = subBuilder.buildPartial();
                                    }

                                    break;
                                }
                                default: {
                                    // Any other tag goes to input.skipField. A false result ends the loop
                                    // just as tag 0 does.
                                    if (!input.skipField(tag)) {
                                        finished = true;
                                    }
                                    break;
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // Both failure kinds leave as unchecked RuntimeException. An
                            // IOException is wrapped in InvalidProtocolBufferException first.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(
                                    new InvalidProtocolBufferException(
                                            e.getMessage()).setUnfinishedMessage(this));
                        } finally {
                        }
                    }
                }
                // Also reached by fall-through from MERGE_FROM_STREAM once its loop ends.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Lazy, double-checked creation, locked on Entry's own class, so it does not
                    // contend with EntryList's parser.
                    if (PARSER == null) {
                        synchronized (EntryList.Entry.class) {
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
                        Entry, Builder>
                implements MessageLiteOrBuilder {

            /**
             * Starts from Entry's DEFAULT_INSTANCE, not EntryList's.
             */
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    EntryList, Builder>
            implements MessageLiteOrBuilder {

        /**
         * Reachable only through NEW_BUILDER in dynamicMethod, and starts from DEFAULT_INSTANCE.
         */
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}

/*
 * Implements a protobuf-lite message whose repeated string field is written by writeTo, sized by
 * getSerializedSize and read by the MERGE_FROM_STREAM branch of dynamicMethod. A shared default
 * instance, frozen in the static block, is the prototype for builders and the parser. Because its
 * list starts immutable, every path that adds a string first swaps in a mutable copy.
 */
package app.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Message with one repeated string field, field 1. All the message operations are dispatched by op
 * through dynamicMethod below.
 */
public final class StringList extends GeneratedMessageLite<StringList, StringList.Builder> implements MessageLiteOrBuilder {

    private static final StringList defaultInstance;
    /**
     * Created lazily in GET_PARSER; volatile so that the double-checked lock there publishes a
     * fully built parser.
     */
    private static volatile Parser<StringList> parser;
    /**
     * Starts as the shared empty list, which cannot be modified; each add path replaces it with
     * mutableCopy first.
     */
    private Internal.ProtobufList<String> values;

    private StringList() {
        this.values = emptyProtobufList();
    }

    static {
        defaultInstance = new StringList();
        // Freezing the default makes its list immutable, so parsing and building must copy the
        // list before adding to it.
        defaultInstance.makeImmutable();
    }

    public static Parser<StringList> getParser() {
        return defaultInstance.getParserForType();
    }

    public static StringList getDefaultInstance() {
        return defaultInstance;
    }

    public List<String> getEntriesList() {
        return this.values;
    }

    public static Builder newBuilder() {
        return defaultInstance.toBuilder();
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        for (String value : this.values) {
            // Each entry is written as its own length-delimited record under field number 1, in
            // list order.
            output.writeString(1, value);
        }
    }

    @Override
    public int getSerializedSize() {
        // -1 marks a size not yet computed; the result is cached, so the entries must not change
        // once the size has been read.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        for (String value : this.values) {
            // Each string costs a one-byte tag, a varint length and its UTF-8 bytes; e.g. "a" and
            // "bc" give 3 + 4 = 7.
            size += CodedOutputStream.computeStringSize(1, value);
        }
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke op, Object param1, Object param2) {
        // MERGE_FROM_STREAM is the only op that breaks out of the switch, and it ends at the final
        // return of the default instance.
        switch (op) {
            case NEW_MUTABLE_INSTANCE:
                return new StringList();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                // Freezes the list so that the message can be shared; later adds must go through
                // mutableCopy.
                this.values.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) param1;
                // Combines the other message's list with this one in the way the visitor decides.
                this.values = visitor.visitList(this.values, ((StringList) param2).values);
                GeneratedMessageLite.MergeFromVisitor visitorInstance = GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                boolean done = false;

                while (!done) {
                    try {
                        int tag = ((CodedInputStream) param1).readTag();
                        // Tag 0 means end of input; tag 10 is field 1 with wire type 2 ((1 << 3) |
                        // 2), and readStringRequireUtf8 rejects invalid UTF-8.
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 10) {
                            // field 1: repeated string
                            String name = ((CodedInputStream) param1).readStringRequireUtf8();
                            // The list may still be the frozen shared empty list, so it is copied
                            // before the add.
                            if (!this.values.isModifiable()) {
                                this.values = mutableCopy(this.values);
                            }
                            this.values.add(name);
                        } else if (!((CodedInputStream) param1).skipField(tag)) {
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
                        // dynamicMethod declares no checked exceptions, so parse failures and I/O errors are
                        // both rethrown wrapped in RuntimeException.
                        throw new RuntimeException(invalidProtocolBufferException.setUnfinishedMessage(this));
                    } catch (IOException ioException) {
                        // Wraps the I/O failure as an InvalidProtocolBufferException that carries
                        // the partly filled message, just as the parse-failure branch does.
                        throw new RuntimeException(new InvalidProtocolBufferException(ioException.getMessage()).setUnfinishedMessage(this));
                    }
                }
                break;
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // The unsynchronized check avoids locking once the parser exists, and the second
                // check inside the lock stops two threads from each building a parser.
                if (parser == null) {
                    synchronized (StringList.class) {
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }

        return defaultInstance;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<StringList, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(StringList.defaultInstance);
        }

        public Builder addEntries(String value) {
            // Separates this builder's instance from the message it was made from before mutating;
            // the list is then copied if it is still immutable.
            copyOnWrite();
            if (!instance.values.isModifiable()) {
                instance.values = mutableCopy(instance.values);
            }
            instance.values.add(value);
            return this;
        }

    }
}

/*
 * Wraps one string as a lite message so an enclosing message can hold it in a nullable sub-message
 * field, where presence depends on whether the field is written at all and not on the string's
 * content. of() builds a frozen instance through the Builder. writeTo and getSerializedSize emit
 * field 1 only for a non-empty string, so a wrapper of "" encodes to zero bytes while the
 * enclosing field still appears with length 0.
 */
package app.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Wrapper message with a single string field 1, so that a sub-message field can tell "unset"
 * (has*() false) from "". protobuf-lite 3.0.1 ships no well-known wrapper types.
 */
public final class StringValue extends
        GeneratedMessageLite<
                StringValue,
                StringValue.Builder>
        implements MessageLiteOrBuilder {
    private static volatile Parser<StringValue> PARSER;
    private static final StringValue DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new StringValue();
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * An empty value is indistinguishable from an unset one inside this message; only the
     * enclosing field carries presence.
     */
    private String value_ = "";

    private StringValue() {
    }

    public static StringValue getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<StringValue> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static StringValue of(String value) {
        // Builds from the frozen default via a fresh builder, so each call returns a new frozen
        // instance.
        return newBuilder().setValue(value).build();
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public String getValue() {
        return value_;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Example: value "ab" writes tag 0x0A, length 2 and two bytes, 4 in all, and
        // getSerializedSize must report the same 4.
        if (!value_.isEmpty()) {
            output.writeString(1, value_);
        }
    }

    @Override
    public int getSerializedSize() {
        // -1 means not yet computed. The cache is kept because built instances do not change.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (!value_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(1, value_);
        }
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new StringValue();
            }
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                return null;
            }
            case NEW_BUILDER: {
                return new StringValue.Builder();
            }
            case VISIT: {
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                StringValue other = (StringValue) arg1;
                // The visitor only takes the other side's value when that value is non-empty.
                value_ = visitor.visitString(!value_.isEmpty(), value_,
                        !other.value_.isEmpty(), other.value_);
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                // Same tag loop as the other messages, written as an if-chain. arg1 is not read
                // since there are no sub-message fields.
                boolean finished = false;
                while (!finished) {
                    try {
                        final int tag = input.readTag();
                        if (tag == 0) {
                            finished = true;
                        } else if (tag == 10) {
                            value_ = input.readStringRequireUtf8();
                        } else if (!input.skipField(tag)) {
                            finished = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            }
            // Returned directly and after the merge loop, which falls through into this case.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                if (PARSER == null) {
                    synchronized (StringValue.class) {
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
                    StringValue, Builder>
            implements MessageLiteOrBuilder {

        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder setValue(String value) {
            copyOnWrite();
            // Writes to the builder's private copy made by copyOnWrite, not to DEFAULT_INSTANCE.
            instance.value_ = value;
            return this;
        }
    }
}

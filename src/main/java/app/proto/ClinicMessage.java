/*
 * Defines a protocol buffer lite message for a clinic contact with four optional submessage
 * fields: name, email, address and phone. Each field is a nullable reference, so presence is
 * tested against null. Parsing, merging and building all run through dynamicMethod, which the
 * GeneratedMessageLite base calls with a MethodToInvoke code. The Builder edits its own copy of
 * the message while the shared DEFAULT_INSTANCE stays empty and immutable. Serialization writes
 * fields in number order 1 to 4 and caches the computed size.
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
 * Provisioned clinic contact: name, e-mail, address and phone, each a wrapper so that an unset
 * field can be told from an empty one.
 */
public final class ClinicMessage extends
        GeneratedMessageLite<
                ClinicMessage,
                ClinicMessage.Builder>
        implements MessageLiteOrBuilder {
    /**
     * The parser is created lazily on the first GET_PARSER request. The field is volatile so that
     * the double-checked lock publishes it fully to other threads.
     */
    private static volatile Parser<ClinicMessage> PARSER;
    private static final ClinicMessage DEFAULT_INSTANCE;

    static {
        // All fields stay null here, so every has method of the default instance returns false.
        DEFAULT_INSTANCE = new ClinicMessage();
        DEFAULT_INSTANCE.makeImmutable();
    }

    private StringValue name_;
    private StringValue email_;
    private StringValue address_;
    private StringValue phone_;

    private ClinicMessage() {
    }

    public static ClinicMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ClinicMessage> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public boolean hasName() {
        return name_ != null;
    }

    /**
     * An unset field reads as the wrapper's default instance rather than null, so a caller that
     * needs presence must check hasName first; the same holds for the other getters.
     */
    public StringValue getName() {
        return name_ == null ? StringValue.getDefaultInstance() : name_;
    }

    public boolean hasEmail() {
        return email_ != null;
    }

    public StringValue getEmail() {
        return email_ == null ? StringValue.getDefaultInstance() : email_;
    }

    public boolean hasAddress() {
        return address_ != null;
    }

    public StringValue getAddress() {
        return address_ == null ? StringValue.getDefaultInstance() : address_;
    }

    public boolean hasPhone() {
        return phone_ != null;
    }

    public StringValue getPhone() {
        return phone_ == null ? StringValue.getDefaultInstance() : phone_;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Only non-null fields are written, each as a length-delimited submessage under its field
        // number, so an unset field costs no bytes.
        if (name_ != null) {
            output.writeMessage(1, name_);
        }
        if (email_ != null) {
            output.writeMessage(2, email_);
        }
        if (address_ != null) {
            output.writeMessage(3, address_);
        }
        if (phone_ != null) {
            output.writeMessage(4, phone_);
        }
    }

    @Override
    public int getSerializedSize() {
        // The size is cached in memoizedSerializedSize, where -1 means not yet computed. The cache
        // stays valid because the Builder copies before writing, so a built message is never
        // changed afterwards.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (name_ != null) {
            size += CodedOutputStream.computeMessageSize(1, name_);
        }
        if (email_ != null) {
            size += CodedOutputStream.computeMessageSize(2, email_);
        }
        if (address_ != null) {
            size += CodedOutputStream.computeMessageSize(3, address_);
        }
        if (phone_ != null) {
            size += CodedOutputStream.computeMessageSize(4, phone_);
        }
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new ClinicMessage();
            }
            case IS_INITIALIZED: {
                // A non-null reply tells the base class the message is initialized; this message
                // has no required fields.
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                return null;
            }
            case NEW_BUILDER: {
                return new ClinicMessage.Builder();
            }
            case VISIT: {
                // Each field and its counterpart from other are passed to the visitor, and the
                // visitor's result replaces the field. This one path serves every visit the base
                // class runs, such as a merge.
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                ClinicMessage other = (ClinicMessage) arg1;
                name_ = visitor.visitMessage(name_, other.name_);
                email_ = visitor.visitMessage(email_, other.email_);
                address_ = visitor.visitMessage(address_, other.address_);
                phone_ = visitor.visitMessage(phone_, other.phone_);
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean finished = false;
                while (!finished) {
                    try {
                        // readTag returns 0 at the end of input, which stops the loop.
                        final int tag = input.readTag();
                        switch (tag) {
                            case 0: {
                                finished = true;
                                break;
                            }
                            // Each tag is the field number times 8 plus wire type 2
                            // (length-delimited): field 1 gives 10, field 2 gives 18, field 3
                            // gives 26 and field 4 gives 34.
                            case 10: {
                                // If a field occurs again, the new value replaces the earlier one
                                // instead of merging into it.
                                name_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                break;
                            }
                            case 18: {
                                email_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                break;
                            }
                            case 26: {
                                address_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                break;
                            }
                            case 34: {
                                phone_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                break;
                            }
                            default: {
                                // Unknown fields are skipped and not kept. skipField returns false
                                // at an end-group tag, which also ends the loop.
                                if (!input.skipField(tag)) {
                                    finished = true;
                                }
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // A parse error is rethrown unchecked with the partly filled message
                        // attached, because dynamicMethod declares no checked exceptions.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Other I/O failures are first wrapped in InvalidProtocolBufferException,
                        // so callers see one error type.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            }
            // MERGE_FROM_STREAM has no return of its own and falls through to here after its loop,
            // so it also returns DEFAULT_INSTANCE.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                if (PARSER == null) {
                    synchronized (ClinicMessage.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        // Any other MethodToInvoke code is rejected.
        throw new UnsupportedOperationException();
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    ClinicMessage, Builder>
            implements MessageLiteOrBuilder {

        private Builder() {
            // The builder starts from the empty default instance; the base class makes a mutable
            // copy before the first change.
            super(DEFAULT_INSTANCE);
        }

        public Builder setName(StringValue value) {
            // copyOnWrite copies instance before this edit, so messages already returned by build
            // stay unchanged. Passing null stores null and leaves the field unset; the other
            // setters behave the same way.
            copyOnWrite();
            instance.name_ = value;
            return this;
        }

        public Builder setEmail(StringValue value) {
            copyOnWrite();
            instance.email_ = value;
            return this;
        }

        public Builder setAddress(StringValue value) {
            copyOnWrite();
            instance.address_ = value;
            return this;
        }

        public Builder setPhone(StringValue value) {
            copyOnWrite();
            instance.phone_ = value;
            return this;
        }
    }
}

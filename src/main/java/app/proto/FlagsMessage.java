/*
 * Protobuf lite message with three booleans (fields 1 to 3) and an optional StringValue (field 4).
 * Booleans are written only when true and the sub-message only when non-null, and
 * getSerializedSize applies the same tests, so the size matches the bytes written. dynamicMethod
 * serves the protobuf runtime: it creates instances and builders, merges by visitor, decodes
 * fields by tag and hands out a parser built once from the frozen DEFAULT_INSTANCE.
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

public final class FlagsMessage extends
        GeneratedMessageLite<
                FlagsMessage,
                FlagsMessage.Builder>
        implements MessageLiteOrBuilder {
    /**
     * Created lazily in GET_PARSER. volatile makes it visible to other threads once published
     * under the lock.
     */
    private static volatile Parser<FlagsMessage> PARSER;
    private static final FlagsMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new FlagsMessage();
        // The default instance, with all flags false and no details, is frozen before any parser
        // or Builder uses it.
        DEFAULT_INSTANCE.makeImmutable();
    }

    private boolean enabled_;
    private boolean active_;
    private boolean visible_;
    /**
     * Null means absent. Merging and decoding treat a non-null value as something to merge into.
     */
    private StringValue details_;

    /**
     * Private: instances come only from NEW_MUTABLE_INSTANCE in dynamicMethod or through the Builder.
     */
    private FlagsMessage() {
    }

    public static Parser<FlagsMessage> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static FlagsMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public boolean getActive() {
        return active_;
    }

    public boolean getEnabled() {
        return enabled_;
    }

    public boolean getVisible() {
        return visible_;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields go out in number order. Example: all three flags true and no details give 6
        // bytes, two per flag (tag and value).
        if (enabled_) {
            output.writeBool(1, enabled_);
        }
        if (active_) {
            output.writeBool(2, active_);
        }
        if (visible_) {
            output.writeBool(3, visible_);
        }
        if (details_ != null) {
            output.writeMessage(4, details_);
        }
    }

    @Override
    public int getSerializedSize() {
        // Cached after the first call, with -1 meaning not yet computed. It must test the same
        // fields as writeTo.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (enabled_) {
            size += CodedOutputStream.computeBoolSize(1, enabled_);
        }
        if (active_) {
            size += CodedOutputStream.computeBoolSize(2, active_);
        }
        if (visible_) {
            size += CodedOutputStream.computeBoolSize(3, visible_);
        }
        if (details_ != null) {
            size += CodedOutputStream.computeMessageSize(4, details_);
        }
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new FlagsMessage();
            }
            // Non-null for any input, since there are no required fields.
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                return null;
            }
            case NEW_BUILDER: {
                return new FlagsMessage.Builder();
            }
            case VISIT: {
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                FlagsMessage other = (FlagsMessage) arg1;

                // Each boolean is its own presence flag, so under a merge only a true value from
                // other changes a field. A false there leaves this field untouched.
                enabled_ = visitor.visitBoolean(enabled_, enabled_, other.enabled_, other.enabled_);
                active_ = visitor.visitBoolean(active_, active_, other.active_, other.active_);
                visible_ = visitor.visitBoolean(visible_, visible_, other.visible_, other.visible_);

                // visitMessage decides from null which side to keep. When both are set, a merge
                // visitor merges other's details into this one's.
                details_ = visitor.visitMessage(details_, other.details_);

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
                            // A tag is the field number shifted left by 3 plus the wire type: 8,
                            // 16 and 24 are fields 1 to 3 as varints, and 34 is field 4
                            // length-delimited, (4 << 3) | 2.
                            case 8: {

                                enabled_ = input.readBool();
                                break;
                            }
                            case 16: {

                                active_ = input.readBool();
                                break;
                            }
                            case 24: {

                                visible_ = input.readBool();
                                break;
                            }
                            case 34: {
                                // A repeated field-4 record merges into any details already read
                                // instead of replacing them, so fields set only in the earlier
                                // copy stay.
                                StringValue.Builder subBuilder = null;
                                if (details_ != null) {
                                    subBuilder = details_.toBuilder();
                                }
                                details_ = input.readMessage(
                                        StringValue.getParser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(details_);
                                    details_ = subBuilder.buildPartial();
                                }

                                break;
                            }
                            default: {
                                // Any other tag goes to input.skipField. A false result ends the loop just
                                // as tag 0 does.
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
            // Also reached by falling through from MERGE_FROM_STREAM after its loop, so a stream
            // merge answers with DEFAULT_INSTANCE.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // The lock is taken only while no parser exists, and the inner check keeps
                // creation to a single instance.
                if (PARSER == null) {
                    synchronized (FlagsMessage.class) {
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

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    FlagsMessage, Builder>
            implements MessageLiteOrBuilder {

        /**
         * Reachable only through NEW_BUILDER in dynamicMethod, and starts from DEFAULT_INSTANCE.
         */
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}

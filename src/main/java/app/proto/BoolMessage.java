/*
 * Protobuf lite message with one boolean, field 1, which is written only when true. dynamicMethod
 * answers the runtime's requests: it makes new instances and builders, merges by visitor, decodes
 * from a stream and hands out the shared parser. DEFAULT_INSTANCE is built and frozen once in the
 * static block, and both the parser and each Builder start from it.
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

public final class BoolMessage extends
        GeneratedMessageLite<
                BoolMessage,
                BoolMessage.Builder>
        implements MessageLiteOrBuilder {
    /**
     * Created lazily in GET_PARSER under double-checked locking. volatile makes the finished
     * parser visible to other threads.
     */
    private static volatile Parser<BoolMessage> PARSER;
    private static final BoolMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new BoolMessage();
        // Runs MAKE_IMMUTABLE, which has nothing to freeze because the only field is a primitive.
        DEFAULT_INSTANCE.makeImmutable();
    }

    private boolean flag_;

    private BoolMessage() {
    }

    public static BoolMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<BoolMessage> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new BoolMessage();
            }
            // Answers with a non-null object whatever the arguments, since there are no required
            // fields to check.
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                return null;
            }
            case NEW_BUILDER: {
                return new BoolMessage.Builder();
            }
            case VISIT: {
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                BoolMessage other = (BoolMessage) arg1;

                // The value is passed as its own presence flag, so false counts as unset. Under a
                // merge visitor, a true in other sets flag_, and a false in other leaves it as it
                // was.
                flag_ = visitor.visitBoolean(flag_, flag_, other.flag_, other.flag_);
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
                            // Tag 0 means the input has ended.
                            case 0: {
                                finished = true;
                                break;
                            }
                            // Tag 8 is field 1 with wire type 0 (varint): (1 << 3) | 0.
                            case 8: {

                                flag_ = input.readBool();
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
            // MERGE_FROM_STREAM has no return, so after its loop control falls through to here,
            // and a stream merge answers with DEFAULT_INSTANCE.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // The unlocked check skips locking once the parser exists. The second check,
                // inside the lock, stops two threads from each creating one.
                if (PARSER == null) {
                    synchronized (BoolMessage.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        // Any request without a case above ends here.
        throw new UnsupportedOperationException();
    }

    public boolean getFlag() {
        return flag_;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Skipping false keeps the default off the wire. This test must match the one in
        // getSerializedSize.
        if (flag_) {
            output.writeBool(1, flag_);
        }
    }

    @Override
    public int getSerializedSize() {
        // memoizedSerializedSize holds -1 until the first computation. A true flag costs 2 bytes,
        // one for the tag and one for the value, and false costs 0.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (flag_) {
            size += CodedOutputStream.computeBoolSize(1, flag_);
        }
        memoizedSerializedSize = size;
        return size;
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    BoolMessage, Builder>
            implements MessageLiteOrBuilder {

        /**
         * Reachable only through NEW_BUILDER in dynamicMethod, and starts from DEFAULT_INSTANCE.
         */
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}

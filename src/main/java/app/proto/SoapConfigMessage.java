/*
 * Holds the receiver configuration as a protobuf-lite message with two optional sub-messages:
 * Soap, with two strings, and SoapAuth, with two strings plus a StringValue token. Instances are
 * made only through the nested Builders, which copy the shared frozen default before the first
 * change, so built messages and each DEFAULT_INSTANCE are not changed afterward. The library
 * drives parsing, merging, equality and builder creation through dynamicMethod. writeTo and
 * getSerializedSize encode fields in field-number order and skip empty strings and unset
 * sub-messages. A sub-message found on the wire is kept even when all its fields are empty, so
 * has*() still reports it.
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
 * Provisioned PCD-01 SOAP receiver: its endpoint and STS URLs and the STS credentials.
 */
public final class SoapConfigMessage extends
        GeneratedMessageLite<
                SoapConfigMessage,
                SoapConfigMessage.Builder>
        implements MessageLiteOrBuilder {
    /**
     * Created lazily in GET_PARSER. Being volatile lets the double-checked lock there publish a
     * fully built parser to other threads without taking the lock on every read.
     */
    private static volatile Parser<SoapConfigMessage> PARSER;
    private static final SoapConfigMessage DEFAULT_INSTANCE;

    static {
        // Must be assigned before getParser, newBuilder or any Builder constructor runs, since all
        // of them dereference it. makeImmutable freezes it so it can be shared by every caller.
        DEFAULT_INSTANCE = new SoapConfigMessage();
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * Null means field 1 is absent. getSoap hides the null behind the Soap default instance, so
     * only hasSoap tells "absent" from "present with empty strings".
     */
    private SoapConfigMessage.Soap soap_;
    private SoapConfigMessage.SoapAuth soapAuth_;

    private SoapConfigMessage() {
    }

    public static SoapConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<SoapConfigMessage> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder() {
        // Starts from the frozen default, so a new builder holds no fields until a setter copies
        // the instance.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public boolean hasSoap() {
        return soap_ != null;
    }

    public SoapConfigMessage.Soap getSoap() {
        // Never returns null. For an absent field the Soap default answers "" for both URLs, the
        // same as a present but empty Soap.
        return soap_ == null ? SoapConfigMessage.Soap.getDefaultInstance() : soap_;
    }

    public boolean hasSoapAuth() {
        return soapAuth_ != null;
    }

    public SoapConfigMessage.SoapAuth getSoapAuth() {
        return soapAuth_ == null ? SoapConfigMessage.SoapAuth.getDefaultInstance() : soapAuth_;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Each sub-message is written as its tag, its length and then its bytes. The length comes
        // from the sub-message's own getSerializedSize, so the two methods must agree.
        if (soap_ != null) {
            output.writeMessage(1, soap_);
        }
        if (soapAuth_ != null) {
            output.writeMessage(2, soapAuth_);
        }
    }

    @Override
    public int getSerializedSize() {
        // -1 marks a size not yet computed. The cache stays valid because built messages are never
        // mutated. Example: soap_ holding only url "abc" has an inner size of 5, and
        // computeMessageSize(1, soap_) adds one tag byte and one length byte for 7. With soapAuth_
        // null, the total is 7.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (soap_ != null) {
            size += CodedOutputStream.computeMessageSize(1, soap_);
        }
        if (soapAuth_ != null) {
            size += CodedOutputStream.computeMessageSize(2, soapAuth_);
        }
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        // Every case except MERGE_FROM_STREAM returns directly. An unknown method value drops out
        // of the switch to the exception at the end.
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new SoapConfigMessage();
            }
            // The message has no required fields, so it always reports itself initialized by
            // answering with a non-null value.
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            // No repeated or map fields exist, so there is nothing to freeze beyond what the
            // library does itself.
            case MAKE_IMMUTABLE: {
                return null;
            }
            case NEW_BUILDER: {
                return new SoapConfigMessage.Builder();
            }
            case VISIT: {
                // The visitor decides per field which value survives, as used by the library for
                // merging and equality. visitMessage receives both sub-messages so it can combine
                // them or compare them.
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                SoapConfigMessage other = (SoapConfigMessage) arg1;
                soap_ = visitor.visitMessage(soap_, other.soap_);
                soapAuth_ = visitor.visitMessage(soapAuth_, other.soapAuth_);
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean finished = false;
                // Reads tags until readTag returns 0, which happens at the end of the input or at
                // the end of an enclosing length limit.
                while (!finished) {
                    try {
                        final int tag = input.readTag();
                        switch (tag) {
                            case 0: {
                                finished = true;
                                break;
                            }
                            // Tag 10 is field 1 shifted left by three, ORed with wire type 2 for
                            // length-delimited data. A second occurrence replaces soap_ with the
                            // newly read message instead of combining the two.
                            case 10: {
                                soap_ = input.readMessage(SoapConfigMessage.Soap.getParser(), extensionRegistry);
                                break;
                            }
                            // Tag 18 is (2 << 3) | 2, field 2 length-delimited.
                            case 18: {
                                soapAuth_ = input.readMessage(SoapConfigMessage.SoapAuth.getParser(), extensionRegistry);
                                break;
                            }
                            // Unknown fields are skipped and not kept. skipField returns false on
                            // an end-group tag, which also ends the loop.
                            default: {
                                if (!input.skipField(tag)) {
                                    finished = true;
                                }
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // dynamicMethod declares no checked exceptions, so the parse error travels
                        // wrapped in a RuntimeException. setUnfinishedMessage attaches this partly
                        // filled message to it.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Any other I/O failure is turned into an InvalidProtocolBufferException
                        // carrying only the original message text, then wrapped the same way.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            }
            // Reached directly and also by fall-through from MERGE_FROM_STREAM, which has no
            // return of its own. The merged data stays in this object, not in the value returned
            // here.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking: the outer check avoids the lock once the parser exists.
                // The inner check stops two threads that both saw null from each creating one.
                if (PARSER == null) {
                    synchronized (SoapConfigMessage.class) {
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
                    SoapConfigMessage, Builder>
            implements MessageLiteOrBuilder {

        private Builder() {
            // The builder's instance starts as the shared default. copyOnWrite in each setter
            // replaces it with a private copy before the first write, so the default is never
            // touched.
            super(DEFAULT_INSTANCE);
        }

        public Builder setSoap(SoapConfigMessage.Soap value) {
            copyOnWrite();
            // Stores the reference as given. Passing null clears field 1, and hasSoap then answers
            // false.
            instance.soap_ = value;
            return this;
        }

        public Builder setSoapAuth(SoapConfigMessage.SoapAuth value) {
            copyOnWrite();
            // Null here likewise clears field 2.
            instance.soapAuth_ = value;
            return this;
        }
    }

    /**
     * PCD-01 endpoint URL and the STS URL a SAML token is requested from.
     */
    public static final class Soap extends
            GeneratedMessageLite<
                    Soap,
                    Soap.Builder>
            implements MessageLiteOrBuilder {
        /**
         * Same lazy, lock-guarded creation as the outer PARSER, but for Soap.
         */
        private static volatile Parser<Soap> PARSER;
        private static final Soap DEFAULT_INSTANCE;

        static {
            // Frozen default returned by getSoap whenever the outer soap_ is null.
            DEFAULT_INSTANCE = new Soap();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Strings here have no presence of their own. "" counts as unset, is never written, and an
         * absent field parses back as "".
         */
        private String url_ = "";
        private String stsUrl_ = "";

        private Soap() {
        }

        public static Soap getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<Soap> getParser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public String getUrl() {
            return url_;
        }

        public String getStsUrl() {
            return stsUrl_;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // An empty string costs nothing on the wire. For example, url "abc" becomes tag 0x0A,
            // length 3 and three bytes, 5 in all.
            if (!url_.isEmpty()) {
                output.writeString(1, url_);
            }
            if (!stsUrl_.isEmpty()) {
                output.writeString(2, stsUrl_);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            // Mirrors writeTo field by field. Example: url "abc" (5) plus stsUrl "x" (3) gives 8,
            // while both empty gives 0.
            if (!url_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(1, url_);
            }
            if (!stsUrl_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(2, stsUrl_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new Soap();
                }
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    return null;
                }
                case NEW_BUILDER: {
                    return new Soap.Builder();
                }
                case VISIT: {
                    GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                    Soap other = (Soap) arg1;
                    // The flags tell the visitor whether each side holds a non-empty value, so an
                    // empty string in the other message never overrides a set one here.
                    url_ = visitor.visitString(!url_.isEmpty(), url_,
                            !other.url_.isEmpty(), other.url_);
                    stsUrl_ = visitor.visitString(!stsUrl_.isEmpty(), stsUrl_,
                            !other.stsUrl_.isEmpty(), other.stsUrl_);
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    // arg1, the extension registry, is not read because Soap has no sub-message
                    // fields to pass it to.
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
                                case 10: {
                                    // readStringRequireUtf8 throws InvalidProtocolBufferException
                                    // on bytes that are not valid UTF-8, which the catch below
                                    // wraps.
                                    url_ = input.readStringRequireUtf8();
                                    break;
                                }
                                case 18: {
                                    stsUrl_ = input.readStringRequireUtf8();
                                    break;
                                }
                                default: {
                                    if (!input.skipField(tag)) {
                                        finished = true;
                                    }
                                    break;
                                }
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
                // Also reached by fall-through once the merge loop ends.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    if (PARSER == null) {
                        synchronized (Soap.class) {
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
                        Soap, Builder>
                implements MessageLiteOrBuilder {

            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder setUrl(String value) {
                copyOnWrite();
                // After copyOnWrite, only this builder's private copy changes, not instances
                // already built.
                instance.url_ = value;
                return this;
            }

            public Builder setStsUrl(String value) {
                copyOnWrite();
                instance.stsUrl_ = value;
                return this;
            }
        }
    }

    /**
     * STS user and password, and an optional ready token.
     */
    public static final class SoapAuth extends
            GeneratedMessageLite<
                    SoapAuth,
                    SoapAuth.Builder>
            implements MessageLiteOrBuilder {
        /**
         * Lazily created parser for SoapAuth, guarded like the others.
         */
        private static volatile Parser<SoapAuth> PARSER;
        private static final SoapAuth DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new SoapAuth();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Like the Soap strings, an empty user or pass is treated as unset and left off the wire.
         */
        private String user_ = "";
        private String pass_ = "";
        /**
         * Unlike the strings, the token has presence. A null reference means absent, while a
         * StringValue holding "" means set to an empty token.
         */
        private StringValue token_;

        private SoapAuth() {
        }

        public static SoapAuth getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<SoapAuth> getParser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public String getUser() {
            return user_;
        }

        public String getPass() {
            return pass_;
        }

        public boolean hasToken() {
            // True after parsing whenever field 3 appeared on the wire, even with a zero-length
            // body.
            return token_ != null;
        }

        public StringValue getToken() {
            // Falls back to the StringValue default, whose value is "", so check hasToken before
            // treating an empty value as a real token.
            return token_ == null ? StringValue.getDefaultInstance() : token_;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (!user_.isEmpty()) {
                output.writeString(1, user_);
            }
            if (!pass_.isEmpty()) {
                output.writeString(2, pass_);
            }
            // A present token is always written, even an empty one. StringValue.of("") encodes as
            // tag 26 plus length 0, 2 bytes, and parses back with hasToken true.
            if (token_ != null) {
                output.writeMessage(3, token_);
            }
        }

        @Override
        public int getSerializedSize() {
            // Example: user "u" gives computeStringSize(1, "u") = 3, an empty pass adds 0 and an
            // empty but present token adds 2, for a total of 5.
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (!user_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(1, user_);
            }
            if (!pass_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(2, pass_);
            }
            if (token_ != null) {
                size += CodedOutputStream.computeMessageSize(3, token_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new SoapAuth();
                }
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    return null;
                }
                case NEW_BUILDER: {
                    return new SoapAuth.Builder();
                }
                case VISIT: {
                    GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                    SoapAuth other = (SoapAuth) arg1;
                    user_ = visitor.visitString(!user_.isEmpty(), user_,
                            !other.user_.isEmpty(), other.user_);
                    pass_ = visitor.visitString(!pass_.isEmpty(), pass_,
                            !other.pass_.isEmpty(), other.pass_);
                    // The strings are visited with their emptiness flags, but the token is handed
                    // over as a message so null versus non-null decides its presence.
                    token_ = visitor.visitMessage(token_, other.token_);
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
                                    user_ = input.readStringRequireUtf8();
                                    break;
                                }
                                case 18: {
                                    pass_ = input.readStringRequireUtf8();
                                    break;
                                }
                                // Tag 26 is (3 << 3) | 2, field 3 length-delimited. It is read
                                // with StringValue's parser and the same extension registry.
                                case 26: {
                                    token_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                    break;
                                }
                                default: {
                                    if (!input.skipField(tag)) {
                                        finished = true;
                                    }
                                    break;
                                }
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
                // Reached by fall-through from the merge loop as well as directly.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    if (PARSER == null) {
                        synchronized (SoapAuth.class) {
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
                        SoapAuth, Builder>
                implements MessageLiteOrBuilder {

            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder setUser(String value) {
                copyOnWrite();
                instance.user_ = value;
                return this;
            }

            public Builder setPass(String value) {
                copyOnWrite();
                instance.pass_ = value;
                return this;
            }

            public Builder setToken(StringValue value) {
                copyOnWrite();
                // Null clears the token, so hasToken becomes false; StringValue.of("") keeps it
                // present but empty.
                instance.token_ = value;
                return this;
            }
        }
    }
}

/*
 * Holds a FHIR server setting and optional OAuth credentials as protobuf-lite messages, and
 * converts them to and from the protobuf wire format. The outer message has two optional
 * submessage fields: field 1 is the server and field 2 is an Oauth message. Oauth has six optional
 * StringValue fields, numbered 1 to 6. Each type keeps one immutable default instance, which
 * getters return when a field is absent, builders start from, and the lazily created parser is
 * built on. Changes go only through Builder setters, which copy before writing, while
 * dynamicMethod serves the base class's requests for instances, merging and parsing.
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
 * Provisioned FHIR server: the server URL and, optionally, the OAuth settings used to get a token
 * for it.
 */
public final class FhirConfigMessage extends
        GeneratedMessageLite<
                FhirConfigMessage,
                FhirConfigMessage.Builder>
        implements MessageLiteOrBuilder {
    /**
     * Created on the first GET_PARSER request and shared after that; volatile so that the
     * double-checked locking in dynamicMethod publishes a fully built parser to other threads.
     */
    private static volatile Parser<FhirConfigMessage> PARSER;
    /**
     * Shared empty message: getters fall back to it, and builders and the parser start from it. It
     * is made immutable in the static block so no caller can change it.
     */
    private static final FhirConfigMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new FhirConfigMessage();
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * Both fields are null when unset; null is how presence is tracked, so hasServer and hasOauth
     * test for null rather than for an empty value.
     */
    private StringValue server_;
    private FhirConfigMessage.Oauth oauth_;

    private FhirConfigMessage() {
    }

    public static FhirConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returns the same lazily created parser on every call, obtained through the GET_PARSER branch
     * of dynamicMethod.
     */
    public static Parser<FhirConfigMessage> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * The builder begins from the empty default and copies it before its first write, so the
     * shared default itself never changes.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public boolean hasServer() {
        return server_ != null;
    }

    /**
     * Never returns null: an unset field yields the default StringValue, so use hasServer to tell
     * unset apart from set-but-empty.
     */
    public StringValue getServer() {
        return server_ == null ? StringValue.getDefaultInstance() : server_;
    }

    public boolean hasOauth() {
        return oauth_ != null;
    }

    /**
     * Same fallback as getServer; an absent Oauth reads as an Oauth with every field unset.
     */
    public FhirConfigMessage.Oauth getOauth() {
        return oauth_ == null ? FhirConfigMessage.Oauth.getDefaultInstance() : oauth_;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields are written in number order and skipped when null; a submessage that is set but
        // empty is still written as a tag plus a zero length, so its presence survives a round
        // trip.
        if (server_ != null) {
            output.writeMessage(1, server_);
        }
        if (oauth_ != null) {
            output.writeMessage(2, oauth_);
        }
    }

    @Override
    public int getSerializedSize() {
        // memoizedSerializedSize holds -1 until first computed, and the cached value is reused
        // afterwards, which relies on the message not changing once built.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (server_ != null) {
            // computeMessageSize counts the tag, the length prefix and the submessage body; for
            // example, a 22-byte submessage adds 1 + 1 + 22 = 24 bytes.
            size += CodedOutputStream.computeMessageSize(1, server_);
        }
        if (oauth_ != null) {
            size += CodedOutputStream.computeMessageSize(2, oauth_);
        }
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        // Single dispatch point that the protobuf-lite base class calls for creation,
        // immutability, merging, parsing and parser lookup; any request not listed throws
        // UnsupportedOperationException.
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new FhirConfigMessage();
            }
            // No field is required, so this check passes unconditionally by returning the non-null
            // default instance.
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            // Nothing extra to freeze, since this message has no list fields.
            case MAKE_IMMUTABLE: {
                return null;
            }
            case NEW_BUILDER: {
                return new FhirConfigMessage.Builder();
            }
            case VISIT: {
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                FhirConfigMessage other = (FhirConfigMessage) arg1;
                // The visitor decides how each field pair is combined; both fields are handled in
                // field order and the result is stored back into this instance.
                server_ = visitor.visitMessage(server_, other.server_);
                oauth_ = visitor.visitMessage(oauth_, other.oauth_);
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean finished = false;
                // Reads tag by tag until readTag returns 0 at the end of input, or until skipField
                // reports an end-group tag that closes this message.
                while (!finished) {
                    try {
                        final int tag = input.readTag();
                        switch (tag) {
                            case 0: {
                                finished = true;
                                break;
                            }
                            // Tag = field number × 8 + wire type, so 10 is field 1 with wire type
                            // 2 (length-delimited) and 18 is field 2. A repeated occurrence
                            // replaces the earlier value rather than merging into it.
                            case 10: {
                                server_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                break;
                            }
                            case 18: {
                                oauth_ = input.readMessage(FhirConfigMessage.Oauth.getParser(), extensionRegistry);
                                break;
                            }
                            default: {
                                // Unknown fields are skipped and not kept, so re-serializing this
                                // message drops them.
                                if (!input.skipField(tag)) {
                                    finished = true;
                                }
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Parse errors leave dynamicMethod wrapped in a RuntimeException, with
                        // this partly filled message attached as the unfinished message.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O failures are first turned into an
                        // InvalidProtocolBufferException carrying the same text, so callers see a
                        // single error type.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            }
            // The stream branch has no return of its own, so after the loop ends control falls
            // into this case and the merge also returns the default instance.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking: the unsynchronized check keeps later calls lock-free,
                // and the second check under the class lock stops two threads from each creating a
                // parser.
                if (PARSER == null) {
                    synchronized (FhirConfigMessage.class) {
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
     * Mutates a private copy of the message; it offers only the two setters below, each returning
     * this for chaining.
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    FhirConfigMessage, Builder>
            implements MessageLiteOrBuilder {

        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder setServer(StringValue value) {
            // copyOnWrite gives the builder its own instance before the write, so messages already
            // built from it stay unchanged. Passing null clears the field, and hasServer then
            // returns false.
            copyOnWrite();
            instance.server_ = value;
            return this;
        }

        public Builder setOauth(FhirConfigMessage.Oauth value) {
            // Same copy-before-write rule; null leaves the message with no OAuth settings.
            copyOnWrite();
            instance.oauth_ = value;
            return this;
        }
    }

    /**
     * OAuth token endpoint, scope, client credentials and resource owner user and password.
     */
    public static final class Oauth extends
            GeneratedMessageLite<
                    Oauth,
                    Oauth.Builder>
            implements MessageLiteOrBuilder {
        /**
         * Lazily created and shared, with the same volatile double-checked scheme as the outer
         * message's parser.
         */
        private static volatile Parser<Oauth> PARSER;
        /**
         * Immutable empty Oauth; the outer getOauth falls back to it when no OAuth settings are
         * present.
         */
        private static final Oauth DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new Oauth();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Six optional fields, numbered 1 to 6 on the wire in declaration order; each is null when
         * unset.
         */
        private StringValue url_;
        private StringValue scope_;
        private StringValue id_;
        private StringValue secret_;
        private StringValue user_;
        private StringValue pass_;

        private Oauth() {
        }

        public static Oauth getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<Oauth> getParser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public boolean hasUrl() {
            return url_ != null;
        }

        /**
         * Every getter here follows one pattern: it never returns null, and an unset field reads
         * as the default StringValue, so check the matching has-method when unset must differ from
         * empty.
         */
        public StringValue getUrl() {
            return url_ == null ? StringValue.getDefaultInstance() : url_;
        }

        public boolean hasScope() {
            return scope_ != null;
        }

        public StringValue getScope() {
            return scope_ == null ? StringValue.getDefaultInstance() : scope_;
        }

        public boolean hasId() {
            return id_ != null;
        }

        public StringValue getId() {
            return id_ == null ? StringValue.getDefaultInstance() : id_;
        }

        public boolean hasSecret() {
            return secret_ != null;
        }

        public StringValue getSecret() {
            return secret_ == null ? StringValue.getDefaultInstance() : secret_;
        }

        public boolean hasUser() {
            return user_ != null;
        }

        public StringValue getUser() {
            return user_ == null ? StringValue.getDefaultInstance() : user_;
        }

        public boolean hasPass() {
            return pass_ != null;
        }

        public StringValue getPass() {
            return pass_ == null ? StringValue.getDefaultInstance() : pass_;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Written in field order 1 to 6, each only when non-null; an all-unset Oauth
            // serializes to zero bytes.
            if (url_ != null) {
                output.writeMessage(1, url_);
            }
            if (scope_ != null) {
                output.writeMessage(2, scope_);
            }
            if (id_ != null) {
                output.writeMessage(3, id_);
            }
            if (secret_ != null) {
                output.writeMessage(4, secret_);
            }
            if (user_ != null) {
                output.writeMessage(5, user_);
            }
            if (pass_ != null) {
                output.writeMessage(6, pass_);
            }
        }

        @Override
        public int getSerializedSize() {
            // Same -1 memo scheme as the outer message; the size is the sum, over the set fields,
            // of tag, length-prefix and body bytes.
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (url_ != null) {
                size += CodedOutputStream.computeMessageSize(1, url_);
            }
            if (scope_ != null) {
                size += CodedOutputStream.computeMessageSize(2, scope_);
            }
            if (id_ != null) {
                size += CodedOutputStream.computeMessageSize(3, id_);
            }
            if (secret_ != null) {
                size += CodedOutputStream.computeMessageSize(4, secret_);
            }
            if (user_ != null) {
                size += CodedOutputStream.computeMessageSize(5, user_);
            }
            if (pass_ != null) {
                size += CodedOutputStream.computeMessageSize(6, pass_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new Oauth();
                }
                case IS_INITIALIZED: {
                    // No required fields, so initialization never fails.
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    return null;
                }
                case NEW_BUILDER: {
                    return new Oauth.Builder();
                }
                case VISIT: {
                    GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                    Oauth other = (Oauth) arg1;
                    // All six fields are visited in turn, so whatever the visitor does covers the
                    // whole message.
                    url_ = visitor.visitMessage(url_, other.url_);
                    scope_ = visitor.visitMessage(scope_, other.scope_);
                    id_ = visitor.visitMessage(id_, other.id_);
                    secret_ = visitor.visitMessage(secret_, other.secret_);
                    user_ = visitor.visitMessage(user_, other.user_);
                    pass_ = visitor.visitMessage(pass_, other.pass_);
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
                                // Tags 10, 18, 26, 34, 42 and 50 are fields 1 to 6, each
                                // length-delimited (number × 8 + 2); for example, 34 = 4 × 8 + 2
                                // is the secret.
                                case 10: {
                                    url_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                    break;
                                }
                                case 18: {
                                    scope_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                    break;
                                }
                                case 26: {
                                    id_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                    break;
                                }
                                case 34: {
                                    secret_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                    break;
                                }
                                case 42: {
                                    user_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                    break;
                                }
                                case 50: {
                                    pass_ = input.readMessage(StringValue.getParser(), extensionRegistry);
                                    break;
                                }
                                default: {
                                    // Unrecognized fields are discarded; only an end-group tag
                                    // stops the loop here.
                                    if (!input.skipField(tag)) {
                                        finished = true;
                                    }
                                    break;
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // Errors are wrapped the same way as in the outer message, with the
                            // partly parsed Oauth attached.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(
                                    new InvalidProtocolBufferException(
                                            e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                }
                // Reached by fall-through from the stream loop as well as directly.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    if (PARSER == null) {
                        // Locks on the Oauth class, separately from the outer message's lock.
                        synchronized (Oauth.class) {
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
         * Builder for Oauth, with one setter per field; every setter copies before writing and
         * returns this.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        Oauth, Builder>
                implements MessageLiteOrBuilder {

            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder setUrl(StringValue value) {
                // copyOnWrite isolates earlier built messages from this write; null clears the
                // URL.
                copyOnWrite();
                instance.url_ = value;
                return this;
            }

            public Builder setScope(StringValue value) {
                copyOnWrite();
                instance.scope_ = value;
                return this;
            }

            public Builder setId(StringValue value) {
                copyOnWrite();
                instance.id_ = value;
                return this;
            }

            public Builder setSecret(StringValue value) {
                // As with the other setters, the value is stored by reference, and null marks the
                // field unset.
                copyOnWrite();
                instance.secret_ = value;
                return this;
            }

            public Builder setUser(StringValue value) {
                copyOnWrite();
                instance.user_ = value;
                return this;
            }

            public Builder setPass(StringValue value) {
                copyOnWrite();
                instance.pass_ = value;
                return this;
            }
        }
    }
}

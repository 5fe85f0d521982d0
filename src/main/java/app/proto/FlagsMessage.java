package app.proto;

import d.a.b.q;
import d.a.b.v;

import java.io.IOException;

/**
 * Message with boolean fields 1 to 3 and a sub-message field 4, filled from the wire under
 * MERGE_FROM_STREAM.
 */
public final class FlagsMessage extends
        d.a.b.i<
                FlagsMessage,
                FlagsMessage.Builder>
        implements d.a.b.o {
    /**
     * volatile lets the double-checked creation in GET_PARSER hand a fully built parser to other
     * threads.
     */
    private static volatile q<FlagsMessage> PARSER;
    private static final FlagsMessage DEFAULT_INSTANCE;

    static {
        // Created once during class initialisation, before any getter can return it.
        DEFAULT_INSTANCE = new FlagsMessage();
        DEFAULT_INSTANCE.q();
    }

    private boolean enabled_;
    private boolean active_;
    private boolean visible_;
    private v details_;

    /**
     * Private: instances come only from NEW_MUTABLE_INSTANCE in k or through the Builder.
     */
    private FlagsMessage() {
    }

    public static q<FlagsMessage> getParser() {
        return DEFAULT_INSTANCE.d();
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
    protected final Object k(d.a.b.i.i_2 method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new FlagsMessage();
            }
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
                d.a.b.i.j visitor = (d.a.b.i.j) arg0;
                FlagsMessage other = (FlagsMessage) arg1;

                enabled_ = visitor.d(enabled_, enabled_, other.enabled_, other.enabled_);
                active_ = visitor.d(active_, active_, other.active_, other.active_);
                visible_ = visitor.d(visible_, visible_, other.visible_, other.visible_);

                details_ = visitor.e(details_, other.details_);

                d.a.b.i.h ignored = d.a.b.i.h.a;

                return this;
            }
            case MERGE_FROM_STREAM: {
                d.a.b.e_2 input = (d.a.b.e_2) arg0;
                d.a.b.g extensionRegistry =
                        (d.a.b.g) arg1;
                boolean finished = false;
                // There is no return after this loop. Control falls into GET_DEFAULT_INSTANCE and
                // returns DEFAULT_INSTANCE.
                while (!finished) {
                    try {
                        // A protobuf tag is the field number shifted left by 3, OR the wire type.
                        // So 8, 16 and 24 are fields 1 to 3 as varints, 34 is field 4
                        // length-delimited, and 0 ends the input.
                        final int tag = input.p();
                        switch (tag) {
                            case 0: {
                                finished = true;
                                break;
                            }
                            case 8: {

                                enabled_ = input.h();
                                break;
                            }
                            case 16: {

                                active_ = input.h();
                                break;
                            }
                            case 24: {

                                visible_ = input.h();
                                break;
                            }
                            // If field 4 was already read, the new value goes to a builder taken
                            // from the earlier one and that result is kept. A second field 4
                            // therefore does not simply replace the first.
                            case 34: {
                                v.b_2 subBuilder = null;
                                if (details_ != null) {
                                    subBuilder = details_.c();
                                }
                                details_ = input.i(
                                        v.z(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.p(details_);
                                    details_ = subBuilder.k();
                                }

                                break;
                            }
                            default: {
                                // Any other tag goes to input.t. A false result ends the loop just
                                // as tag 0 does.
                                if (!input.t(tag)) {
                                    finished = true;
                                }
                                break;
                            }
                        }
                    } catch (d.a.b.k e) {
                        // Both failure kinds leave as unchecked RuntimeException. An IOException
                        // is wrapped in d.a.b.k first.
                        throw new RuntimeException(e.l(this));
                    } catch (IOException e) {
                        throw new RuntimeException(
                                new d.a.b.k(
                                        e.getMessage()).l(this));
                    } finally {
                    }
                }
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // The unsynchronised read skips the lock once PARSER is set. The second check
                // stops two threads from both creating one.
                if (PARSER == null) {
                    synchronized (FlagsMessage.class) {
                        if (PARSER == null) {
                            PARSER = new d.a.b.i.c_2<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        // Reached for any method value not handled above.
        throw new UnsupportedOperationException();
    }

    public static final class Builder extends
            d.a.b.i.b_2<
                    FlagsMessage, Builder>
            implements d.a.b.o {

        /**
         * Reachable only through NEW_BUILDER in k, and starts from DEFAULT_INSTANCE.
         */
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}

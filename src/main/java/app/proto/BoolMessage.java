package app.proto;

import d.a.b.q;

import java.io.IOException;

/**
 * Message with a single boolean field 1.
 */
public final class BoolMessage extends
        d.a.b.i<
                BoolMessage,
                BoolMessage.Builder>
        implements d.a.b.o {
    /**
     * volatile lets the double-checked creation in GET_PARSER hand a fully built parser to other
     * threads.
     */
    private static volatile q<BoolMessage> PARSER;
    private static final BoolMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new BoolMessage();
        DEFAULT_INSTANCE.q();
    }

    /**
     * Stays false until tag 8 is read.
     */
    private boolean flag_;

    private BoolMessage() {
    }

    public static BoolMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static q<BoolMessage> getParser() {
        return DEFAULT_INSTANCE.d();
    }

    @Override
    protected final Object k(d.a.b.i.i_2 method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new BoolMessage();
            }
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
                d.a.b.i.j visitor = (d.a.b.i.j) arg0;
                BoolMessage other = (BoolMessage) arg1;

                flag_ = visitor.d(flag_, flag_, other.flag_, other.flag_);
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
                        final int tag = input.p();
                        switch (tag) {
                            case 0: {
                                finished = true;
                                break;
                            }
                            // Tag 8 is field 1 as a varint (1 shifted left by 3, OR wire type 0).
                            // A later occurrence overwrites the earlier value.
                            case 8: {

                                flag_ = input.h();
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
                    synchronized (BoolMessage.class) {
                        if (PARSER == null) {
                            PARSER = new d.a.b.i.c_2<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        throw new UnsupportedOperationException();
    }

    public boolean getFlag() {
        return flag_;
    }

    public static final class Builder extends
            d.a.b.i.b_2<
                    BoolMessage, Builder>
            implements d.a.b.o {

        /**
         * Reachable only through NEW_BUILDER in k, and starts from DEFAULT_INSTANCE.
         */
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}

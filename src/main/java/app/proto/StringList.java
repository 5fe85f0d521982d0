package app.proto;

import d.a.b.q;

import java.io.IOException;
import java.util.List;

/**
 * Message with one repeated string field, field 1. All the message operations are dispatched by op
 * through k below.
 */
public final class StringList extends d.a.b.i<StringList, StringList.Builder> implements d.a.b.o {

    private static final StringList defaultInstance;
    private static volatile q<StringList> parser;
    private d.a.b.j.a<String> values;

    private StringList() {
        this.values = l();
    }

    static {
        defaultInstance = new StringList();
        defaultInstance.q();
    }

    public static q<StringList> getParser() {
        return defaultInstance.d();
    }

    public static StringList getDefaultInstance() {
        return defaultInstance;
    }

    public List<String> getValues() {
        return this.values;
    }

    @Override
    protected final Object k(d.a.b.i.i_2 op, Object param1, Object param2) {
        switch (op) {
            case NEW_MUTABLE_INSTANCE:
                return new StringList();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                this.values.g();
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                d.a.b.i.j visitor = (d.a.b.i.j) param1;
                this.values = visitor.a(this.values, ((StringList) param2).values);
                d.a.b.i.h visitorInstance = d.a.b.i.h.a;
                return this;
            case MERGE_FROM_STREAM:
                boolean done = false;

                // Reads tags until tag 0, which marks end of input, or until the skip call on an
                // unknown tag returns false.
                while (!done) {
                    try {
                        int tag = ((d.a.b.e_2) param1).p();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 10) {
                            // field 1: repeated string
                            String name = ((d.a.b.e_2) param1).o();
                            if (!this.values.r()) {
                                this.values = r(this.values);
                            }
                            this.values.add(name);
                        } else if (!((d.a.b.e_2) param1).t(tag)) {
                            done = true;
                        }
                    } catch (d.a.b.k invalidProtocolBufferException) {
                        // k declares no checked exceptions, so parse failures and I/O errors are
                        // both rethrown wrapped in RuntimeException.
                        throw new RuntimeException(invalidProtocolBufferException.l(this));
                    } catch (IOException ioException) {
                        throw new RuntimeException(new d.a.b.k(ioException.getMessage()).l(this));
                    }
                }
                break;
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // Double-checked lazy creation. Because parser is volatile, a thread that sees it
                // non-null also sees it fully built, and it is created only once.
                if (parser == null) {
                    synchronized (StringList.class) {
                        if (parser == null) {
                            parser = new d.a.b.i.c_2<>(defaultInstance);
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }

        // Only MERGE_FROM_STREAM breaks out of the switch, so it returns the default instance.
        return defaultInstance;
    }

    public static final class Builder extends d.a.b.i.b_2<StringList, Builder> implements d.a.b.o {
        private Builder() {
            super(StringList.defaultInstance);
        }

    }
}

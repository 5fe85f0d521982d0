package app.proto;

import d.a.b.q;
import d.a.b.t;

import java.io.IOException;
import java.util.List;

/**
 * Message holding a repeated field 1 of Entry sub-messages.
 */
public final class EntryList extends
        d.a.b.i<
                EntryList,
                EntryList.Builder>
        implements d.a.b.o {
    private static volatile q<EntryList> PARSER;
    private static final EntryList DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new EntryList();
        DEFAULT_INSTANCE.q();
    }

    /**
     * Starts from d.a.b.i.l() and may be swapped for d.a.b.i.r(entries_) while reading, before
     * anything is added.
     */
    private d.a.b.j.a<Entry> entries_ = d.a.b.i.l();

    private EntryList() {
    }

    public static EntryList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static q<EntryList> getParser() {
        return DEFAULT_INSTANCE.d();
    }

    @Override
    protected final Object k(d.a.b.i.i_2 method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new EntryList();
            }
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                // The list is the only container field, so it is the only field touched here.
                entries_.g();
                return null;
            }
            case NEW_BUILDER: {
                return new EntryList.Builder();
            }
            case VISIT: {
                d.a.b.i.j visitor = (d.a.b.i.j) arg0;
                EntryList other = (EntryList) arg1;
                entries_ = visitor.a(
                        entries_, other.entries_);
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
                            // Tag 10 is field 1, length-delimited. Each occurrence appends one
                            // Entry, so wire order and duplicates are kept.
                            case 10: {
                                // Checked before every add. When r() is false the list is replaced
                                // and the add goes to the replacement.
                                if (!entries_.r()) {
                                    entries_ = d.a.b.i.r(
                                            entries_);
                                }
                                entries_.add(input.i(EntryList.Entry.getParser(), extensionRegistry));
                                break;
                            }
                            default: {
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
                // Double-checked creation. PARSER is volatile, so the unsynchronised read sees a
                // fully built parser.
                if (PARSER == null) {
                    synchronized (EntryList.class) {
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

    /**
     * Returns the stored list itself. No copy is made here.
     */
    public List<Entry> getEntries() {
        return entries_;
    }

    /**
     * Nested message: string field 1 and sub-message fields 2 and 3 of type t. It keeps its own
     * parser and default instance, separate from EntryList's.
     */
    public static final class Entry extends
            d.a.b.i<
                    Entry,
                    Entry.Builder>
            implements d.a.b.o {
        private static volatile q<Entry> PARSER;
        private static final Entry DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new Entry();
            DEFAULT_INSTANCE.q();
        }

        /**
         * Starts as "", so a fresh Entry passes the isEmpty() calls in VISIT.
         */
        private String value_ = "";
        private t primary_;
        private t secondary_;

        private Entry() {
        }

        public static q<EntryList.Entry> getParser() {
            return DEFAULT_INSTANCE.d();
        }

        @Override
        protected final Object k(d.a.b.i.i_2 method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new EntryList.Entry();
                }
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    return null;
                }
                case NEW_BUILDER: {
                    return new EntryList.Entry.Builder();
                }
                case VISIT: {
                    d.a.b.i.j visitor = (d.a.b.i.j) arg0;
                    EntryList.Entry other = (EntryList.Entry) arg1;
                    // Each string is passed together with whether it is non-empty.
                    value_ = visitor.c(!value_.isEmpty(), value_,
                            !other.value_.isEmpty(), other.value_);
                    primary_ = visitor.e(primary_, other.primary_);
                    secondary_ = visitor.e(secondary_, other.secondary_);
                    d.a.b.i.h ignored = d.a.b.i.h.a;
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    d.a.b.e_2 input = (d.a.b.e_2) arg0;
                    d.a.b.g extensionRegistry =
                            (d.a.b.g) arg1;
                    boolean finished = false;
                    // There is no return after this loop. Control falls into GET_DEFAULT_INSTANCE
                    // and returns DEFAULT_INSTANCE.
                    while (!finished) {
                        try {
                            final int tag = input.p();
                            switch (tag) {
                                case 0: {
                                    finished = true;
                                    break;
                                }
                                // Tag 10 is field 1, length-delimited. A later occurrence
                                // overwrites the earlier value.
                                case 10: {
                                    value_ = input.o();
                                    break;
                                }
                                // Tags 18 and 26 are fields 2 and 3, length-delimited. A repeat is
                                // combined with the earlier value through a builder instead of
                                // replacing it.
                                case 18: {
                                    t.b_2 subBuilder = null;
                                    if (primary_ != null) {
                                        subBuilder = primary_.c();
                                    }
                                    primary_ = input.i(t.B(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.p(primary_);
                                        primary_ = subBuilder.k();
                                    }

                                    break;
                                }
                                case 26: {
                                    t.b_2 subBuilder = null;
                                    if (secondary_ != null) {
                                        subBuilder = secondary_.c();
                                    }
                                    secondary_ = input.i(t.B(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.p(secondary_);
                                        secondary_ = subBuilder.k();
                                    }

                                    break;
                                }
                                default: {
                                    // Any other tag goes to input.t. A false result ends the loop
                                    // just as tag 0 does.
                                    if (!input.t(tag)) {
                                        finished = true;
                                    }
                                    break;
                                }
                            }
                        } catch (d.a.b.k e) {
                            // Both failure kinds leave as unchecked RuntimeException. An
                            // IOException is wrapped in d.a.b.k first.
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
                    if (PARSER == null) {
                        // Locks on Entry.class, not EntryList.class, so the two parsers are
                        // created independently.
                        synchronized (EntryList.Entry.class) {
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

        public static final class Builder extends
                d.a.b.i.b_2<
                        Entry, Builder>
                implements d.a.b.o {

            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }

    public static final class Builder extends
            d.a.b.i.b_2<
                    EntryList, Builder>
            implements d.a.b.o {

        /**
         * Reachable only through NEW_BUILDER in k, and starts from DEFAULT_INSTANCE.
         */
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}

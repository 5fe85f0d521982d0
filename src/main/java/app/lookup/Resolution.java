/*
 * Value types for a lookup result: a Resolution bundles an optional Code (system, version, code),
 * optional CodeSets (a name and three string lists) and a text. Each class records at construction
 * whether all its fields were null, exposed as isEmpty. Resolution equality and hashing use only
 * the Code, so sets and text never affect set membership, while Code compares all three strings.
 */
package app.lookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Resolution {
    private final Code code;
    private final CodeSets sets;
    private final String text;
    private final boolean empty;

    public Resolution(Code code, CodeSets sets, String text) {
        this.code = code;
        this.sets = sets;
        this.text = text;
        // Fixed at construction; a Resolution holding a Code object whose own fields are all null
        // is still not empty, since only the reference is tested.
        this.empty = (code == null) && (sets == null) && (text == null);
    }

    /**
     * Null-safe: two nulls are equal, a null and a non-null never are, otherwise the left value's
     * equals decides.
     */
    private static boolean equalValues(Object left, Object right) {
        return (left == right) || (left != null && left.equals(right));
    }

    /**
     * Arrays.hashCode treats null elements as 0 and depends on element order.
     */
    private static int hashValues(Object... values) {
        return Arrays.hashCode(values);
    }

    public String getText() {
        return text;
    }

    public Code getCode() {
        return code;
    }

    public CodeSets getSets() {
        return sets;
    }

    // equality is decided by the code only
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Exact class match, so a subclass instance never equals a Resolution even with the same
        // code.
        if (obj == null || obj.getClass() != Resolution.class) {
            return false;
        }

        Resolution right = (Resolution) obj;

        // Different text or sets with equal codes still compare equal, as do two null codes; a
        // HashSet keeps only the first one added per code.
        return equalValues(this.code, right.code);
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public int hashCode() {
        // Hashes the code alone to stay consistent with equals.
        return hashValues(code);
    }

    public static class Code {
        private final String system;
        private final String version;
        private final String code;
        private final boolean empty;

        public Code(String system, String version, String code) {
            this.system = system;
            this.version = version;
            this.code = code;
            this.empty = (system == null) && (version == null) && (code == null);
        }

        public String getSystem() {
            return system;
        }

        public String getVersion() {
            return version;
        }

        public String getCode() {
            return code;
        }

        public boolean isEmpty() {
            return empty;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || obj.getClass() != Code.class) {
                return false;
            }

            Code right = (Code) obj;

            return equalValues(this.getSystem(), right.getSystem())
                && equalValues(this.getVersion(), right.getVersion())
                && equalValues(this.getCode(), right.getCode());
        }

        @Override
        public int hashCode() {
            return hashValues(getSystem(), getVersion(), getCode());
        }
    }

    public static class CodeSets {
        private final String name;
        private final List<String> includes;
        private final List<String> excludes;
        private final List<String> aliases;
        private final boolean empty;

        public CodeSets(String name, List<String> includes, List<String> excludes, List<String> aliases) {
            this.name = name;
            this.includes = includes;
            this.excludes = excludes;
            this.aliases = aliases;
            this.empty = (name == null) && (includes == null) && (excludes == null) && (aliases == null);
        }

        public String getName() {
            return name;
        }

        public List<String> getIncludes() {
            return includes;
        }

        public List<String> getExcludes() {
            return excludes;
        }

        public List<String> getAliases() {
            return aliases;
        }

        // The person-name view of ConceptMapper's layout: name = given name, includes = family
        // name then middle names, excludes = titles, aliases = the remaining name part.

        /** The family name (first include), "" when there is none. */
        public String getFamily() {
            // Example: includes ["Lee", "Marie"] gives "Lee"; a null or empty list gives "".
            return (includes == null || includes.isEmpty()) ? "" : includes.get(0);
        }

        /** The given name followed by the middle names. */
        public List<String> getGiven() {
            // Example: name "Ann" and includes ["Lee", "Marie"] give ["Ann", "Marie"], skipping
            // the family at index 0; always a new list, empty when both are absent.
            List<String> given = new ArrayList<>();
            if (name != null) {
                given.add(name);
            }
            if (includes != null && includes.size() > 1) {
                given.addAll(includes.subList(1, includes.size()));
            }
            return given;
        }

        public List<String> getPrefix() {
            // Returns the stored list itself, which may be null; changes made through it show in
            // this object.
            return excludes;
        }

        public List<String> getSuffix() {
            return aliases;
        }
    }
}

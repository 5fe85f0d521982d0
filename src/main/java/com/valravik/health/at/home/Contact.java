/*
 * Holds one contact: identifying code data, name parts, a display label, a note and a list
 * position. Identity rests only on codeSystem, code and type, since equals and hashCode both read
 * just those three, so contacts that differ only in names or note collapse into one entry of a
 * hash set. The kind enum is derived from the type string and is kept in step by the full
 * constructor and setType. The display label is computed once in the full constructor; later name
 * or code setters do not refresh it.
 */
package com.valravik.health.at.home;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Contact {
    @NotNull
    private String displayName = "";
    @NotNull
    private String codeSystem = "";
    @NotNull
    private String code = "";
    @NotNull
    private String type = "";
    @NotNull
    private Contact.Kind kind = Kind.UNKNOWN;
    @NotNull
    private String givenName = "";
    @NotNull
    private String familyName = "";
    @NotNull
    private String middleName = "";
    @NotNull
    private String title = "";
    @NotNull
    private String nickname = "";
    @Nullable
    private String note  = "";

    /**
     * Starts at -1 and changes only through setIndex.
     */
    private int index = -1;

    public Contact() {}

    public Contact(@NotNull String givenName, @NotNull String familyName, @NotNull String middleName,
        @NotNull String codeSystem, @NotNull String code, @NotNull String type) {
        // The label falls back to codeSystem_code and is replaced by family plus given name if
        // either is non-empty; e.g. codeSystem "ISO", code "7" and no names give "ISO_7", while
        // family "Lee" and given "Ann" give "Lee Ann". One name alone keeps the separating space,
        // as in " Ann".
        this.displayName = codeSystem + "_" + code;
        if (!familyName.isEmpty() || !givenName.isEmpty()) {
            this.displayName = familyName + " " + givenName;
        }
        this.givenName = givenName;
        this.familyName = familyName;
        this.middleName = middleName;
        this.codeSystem = codeSystem;
        this.code = code;
        this.type = type;
        this.kind = parseType(type);
    }


    @NotNull
    public String getCode() {
        return code;
    }

    @NotNull
    public String getType() {
        return type;
    }

    public Contact.Kind getKind() {
        return kind;
    }
    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String  getNote() {return note;}


    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        } else if (o != null && Contact.class == o.getClass()) {
            Contact o1 = (Contact)o;
            // The three fields are compared with null-tolerant checks, in the same order hashCode
            // folds them in; two nulls count as equal.
            if (this.codeSystem == null) {
                if (o1.codeSystem != null) {
                    return false;
                }
            } else if (!this.codeSystem.equals(o1.codeSystem)) {
                return false;
            }

            if (this.code == null) {
                if (o1.code != null) {
                    return false;
                }
            } else if (!this.code.equals(o1.code)) {
                return false;
            }

            if (this.type == null) {
                if (o1.type != null) {
                    return false;
                }
            } else if (!this.type.equals(o1.type)) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public Contact.Kind parseType(@NotNull String type) {
        // Matching is exact and case-sensitive, so "dns" or "X400" fall through to UNKNOWN, as
        // does any unlisted string.
        switch (type) {
            case "DNS":
                return Kind.DNS;
            case "GUID":
                return Kind.GUID;
            case "EUI64":
                return Kind.EUI64;
            case "HCD":
                return Kind.HCD;
            case "HL7":
                return Kind.HL7;
            case "ISO":
                return Kind.ISO;
            case "L":
                return Kind.L;
            case "Random":
                return Kind.Random;
            case "URI":
                return Kind.URI;
            case "UUID":
                return Kind.UUID;
            case "x400":
                return Kind.x400;
            case "x500":
                return Kind.x500;
            case "UNKNOWN":
            default:
                return Kind.UNKNOWN;
        }
    }

    @NotNull
    public String getGivenName() {
        return this.givenName;
    }

    @NotNull
    public String getFamilyName() {
        return this.familyName;
    }

    @Override
    public int hashCode() {
        // Starts from 3 and folds in each field with multiplier 53, a null adding 0; only the
        // fields equals compares are used, so equal contacts get equal hashes.
        int result = 3;
        int result1 = 53 * result + (this.codeSystem != null ? this.codeSystem.hashCode() : 0);
        result1 = 53 * result1 + (this.code != null ? this.code.hashCode() : 0);
        result1 = 53 * result1 + (this.type != null ? this.type.hashCode() : 0);
        return result1;
    }

    public int getIndex() {
        return index;
    }
    @NotNull
    public String getCodeSystem() {
        return codeSystem;
    }
    @NotNull
    public String getTitle() {
        return title;
    }
    @NotNull
    public String getMiddleName() {
        return middleName;
    }
    @NotNull
    public String getNickname() {
        return nickname;
    }

    public void setCode(@NotNull String code) {
        this.code = code;
    }

    public void setType(@NotNull String type) {
        this.type = type;
        // Re-deriving kind here keeps getKind consistent with getType; the other setters leave
        // kind and displayName untouched.
        this.kind = parseType(type);
    }

    public void setDisplayName(@NotNull String displayName) {
        this.displayName = displayName;
    }

    /**
     * The note field is declared nullable and starts as an empty string, while this setter takes a
     * non-null value.
     */
    public void setNote(@NotNull String note) {
        this.note = note;
    }


    public void setGivenName(@NotNull String givenName) {
        this.givenName = givenName;
    }

    public void setFamilyName(@NotNull String familyName) {
        this.familyName = familyName;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCodeSystem(@NotNull String codeSystem) {
        this.codeSystem = codeSystem;
    }
    public void setTitle(@NotNull String title) {
        this.title = title;
    }

    public void setMiddleName(@NotNull String middleName) {
        this.middleName = middleName;
    }

    public void setNickname(@NotNull String nickname) {
        this.nickname = nickname;
    }

    public static Contact instance;

    public enum Kind {
        DNS,
        GUID,
        EUI64,
        HCD,
        HL7,
        ISO,
        L,
        Random,
        URI,
        UUID,
        x400,
        x500,
        UNKNOWN
    }
}

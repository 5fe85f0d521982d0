/*
 * Holds a tagged choice: a tag value and a TagBody, with the body written inside a nested span
 * after the tag. Decoding reads the tag first and picks one of six body classes from it, throwing
 * UnknownApduException for any other tag. Building from a body instead derives the tag with
 * TagMapper, so it agrees with the tag the decoder maps to that class. TagVisitor lets callers
 * reach the concrete body type.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Span;
import d.b.c.a.mder.UnknownApduException;

public final class TagChoice implements Encodable {
    public final int tag;
    public final TagBody body;

    public TagChoice(TagBody body) {
        // For example, a body whose acceptVisitor calls visitSimple gets tag 0xe200, the value the
        // decoder maps to SerialAndVersion.
        this.tag = body.acceptVisitor(new TagMapper()).intValue();
        this.body = body;
    }

    public TagChoice(MderDecoder decoder) {
        tag = decoder.readUInt16();
        Span length = decoder.beginNested();
        switch (tag) {
            case 0xe200:
                body = new SerialAndVersion(decoder);
                break;
            case 0xe300:
                body = new Pair(decoder);
                break;
            case 0xe400:
                body = new DigestWrapper(decoder);
                break;
            case 0xe500:
                body = new Wrapper(decoder);
                break;
            case 0xe600:
                body = new Tagged(decoder);
                break;
            case 0xe700:
                body = new MarkedBlock(decoder);
                break;
            default:
                throw new UnknownApduException("Invalid ASN choice value " + tag);
        }
        decoder.endNested(length);
    }

    /**
     * The tag is written outside the span and the body inside it, which is the same layout the
     * decoding constructor reads.
     */
    public final void encode(MderEncoder encoder) {
        encoder.writeUInt16(tag);
        Span length = encoder.beginNested();
        body.encode(encoder);
        encoder.endNested(length);
    }

    public static interface TagVisitor<O> {
        O visitExtended(DigestWrapper body);

        O visitProcedure(MarkedBlock body);

        O visitEnum(Pair body);

        O visitCompound(Wrapper body);

        O visitRecord(Tagged body);

        O visitSimple(SerialAndVersion body);
    }

    public static interface TagBody extends Encodable {
        <O> O acceptVisitor(TagVisitor<O> visitor);
    }

    // Maps each body type back to its tag value.
    private static final class TagMapper implements TagVisitor<Integer> {
        @Override
        public Integer visitExtended(DigestWrapper body) {
            // Each value here must match the decoding switch, or a TagChoice built from a body
            // would not decode back to the same body class.
            return new Integer(0xe400);
        }

        @Override
        public Integer visitProcedure(MarkedBlock body) {
            return new Integer(0xe700);
        }

        @Override
        public Integer visitEnum(Pair body) {
            return new Integer(0xe300);
        }

        @Override
        public Integer visitCompound(Wrapper body) {
            return new Integer(0xe500);
        }

        @Override
        public Integer visitRecord(Tagged body) {
            return new Integer(0xe600);
        }

        @Override
        public Integer visitSimple(SerialAndVersion body) {
            return new Integer(0xe200);
        }
    }
}

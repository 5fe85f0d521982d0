/*
 * Tagged union over four node types, written as a 16-bit index followed by the chosen node inside
 * a nested span. When built from a node, the index comes from ChoiceIndexVisitor; when decoded,
 * the index picks which constructor reads the node. Both paths must agree per type: 1 IntegerBase,
 * 2 RdnList, 3 DoubleElement, 4 DualField.
 */
package app.asn;

import d.b.c.a.mder.StringValue;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Span;

public final class Choice implements Encodable, ChoiceValue.ChoiceBody {
    public final int index;
    public final ChoiceNode node;

    public Choice(ChoiceNode node) {
        this.index = node.accept(new ChoiceIndexVisitor()).intValue();
        this.node = node;
    }

    public Choice(MderDecoder decoder) {
        ChoiceNode selected;
        this.index = decoder.readUInt16();
        Span span = decoder.beginNested();
        // Any index outside 1 to 4 throws before a node is read, so decoding stops at the first
        // unknown index.
        switch (this.index) {
            case 1:
                selected = new IntegerBase(decoder);
                break;
            case 2:
                selected = new RdnList(decoder);
                break;
            case 3:
                selected = new DoubleElement(decoder);
                break;
            case 4:
                selected = new DualField(decoder);
                break;
            default:
                throw new StringValue("Invalid ASN choice value " + this.index);
        }
        this.node = selected;
        decoder.endNested(span);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        // The index goes outside the span, as the decoding constructor expects.
        encoder.writeUInt16(this.index);
        Span span = encoder.beginNested();
        this.node.encode(encoder);
        encoder.endNested(span);
    }

    /**
     * Maps each node type to the index that encode writes; a new node type needs a case here, in
     * the decoding switch and in ChoiceVisitor.
     */
    private static final class ChoiceIndexVisitor implements ChoiceVisitor<Integer> {
        @Override
        public final Integer visitDualField(DualField dualField) {
            return new Integer(4);
        }

        @Override
        public final Integer visitIntegerBase(IntegerBase integerBase) {
            return new Integer(1);
        }

        @Override
        public final Integer visitDoubleElement(DoubleElement doubleElement) {
            return new Integer(3);
        }

        @Override
        public final Integer visitRdnList(RdnList rdnList) {
            return new Integer(2);
        }
    }

    public interface ChoiceNode extends Encodable {
        <O> O accept(ChoiceVisitor<O> choiceVisitor);
    }

    public interface ChoiceVisitor<O> {
        O visitDoubleElement(DoubleElement doubleElement);

        O visitRdnList(RdnList rdnList);

        O visitIntegerBase(IntegerBase integerBase);

        O visitDualField(DualField dualField);
    }
}

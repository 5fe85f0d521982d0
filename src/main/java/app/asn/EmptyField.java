/*
 * Represents an empty case that serves both as an identifier choice and as a message body,
 * dispatching to visitEmpty or visitNull respectively.
 */
package app.asn;

public final class EmptyField
implements d.b.c.a.mder.Encodable, ChoiceIdentifier.IdentifierChoice,
ChoiceMessage.MessageBody {

	@Override
	public final <O> O acceptVisitor(final ChoiceMessage.MessageVisitor<O> visitor) {
		return visitor.visitNull(this);
	}

	@Override
	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		/**
		 * Nothing to do.
		 */
	}

	@Override
	public final <O> O accept(final ChoiceIdentifier.IdentifierVisitor<O> visitor) {
		return visitor.visitEmpty(this);
	}
}

/*
 * Runtime exception carrying the unexpected reply message or observation; toString names only the
 * reply's class.
 */
package app.agent.image;

import app.asn.ChoiceMessage;
import app.asn.CodecRuntimeException;
import app.asn.ObservationChoice;
import d.b.c.a.mder.Encodable;

class InvalidResponseException extends CodecRuntimeException {
	
	private final Encodable response;

	InvalidResponseException(ChoiceMessage.MessageBody response) {
		this.response = response;
	}

	InvalidResponseException(ObservationChoice.ChoiceHolder response) {
		this.response = response;
	}
	
	@Override
	public String toString() {
		return "Invalid response:" + response.getClass().getName();
	}
}

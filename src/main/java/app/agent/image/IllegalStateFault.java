/*
 * Exception carrying the reply to send when processing must stop, plus whether the fault is
 * retryable.
 */
package app.agent.image;

import app.asn.CodecRuntimeException;
import app.asn.EmptyField;
import app.asn.EncodedPayload;
import app.asn.Enumerated;
import app.asn.IntegerBase;
import app.asn.MarkedBlock;
import app.asn.ObservationChoice;
import app.asn.Octets;
import app.asn.TagChoice;
import app.asn.Tagged;

class IllegalStateFault extends CodecRuntimeException {
    /**
     * Transient, so it is not serialized with the exception and is null after deserialization.
     */
    private final transient TagChoice.TagBody cause;
    private final boolean retryable;

    /**
     * Retryable form: wraps raw octets, such as ApduSession.ABORT_BY_USER, in a Tagged body.
     */
    IllegalStateFault(Octets response) {
        this.cause = new Tagged(response);
        this.retryable = true;
    }

    IllegalStateFault(IntegerBase handle, Enumerated result) {
        // Non-retryable form: builds a choice-768 message with the given handle and result and an
        // empty field.
        this.cause = new MarkedBlock(new ObservationChoice(handle, 768, new EncodedPayload(result, new EmptyField())));
        this.retryable = false;
    }

    boolean isRetryable() {
        return retryable;
    }
    
    TagChoice.TagBody getResponse() {
        return cause;
    }
    
    @Override
    public String toString() {
        return "Illegal state";
    }
}

package app.agent.image;

import app.asn.CodecRuntimeException;

/**
 * Thrown when a PM-store event cannot be processed; {@link #toString()} gives the message.
 */
final class PmStoreException extends CodecRuntimeException {
    /**
     * Nothing is passed to the superclass constructor; the text lives here.
     */
    private String message;
    PmStoreException(String value) {
        message = value;
    }
    @Override
    public String toString() {
        return message;
    }
}

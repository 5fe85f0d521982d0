package app.agent.image;

import app.asn.LengthValue;

/**
 * Drives a multi-step operation; start returns the first request.
 */
interface TransferHandler {
    AsyncRequest start(EventSink eventSink);//run
    AsyncRequest popNext2();
    LengthValue currentOperation();
}

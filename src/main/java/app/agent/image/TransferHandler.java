/*
 * Interface a transfer loop implements: start, queued requests, current code.
 */
package app.agent.image;

import app.asn.DeviceCode;

interface TransferHandler {
    AsyncRequest start(EventSink eventSink);//run
    AsyncRequest popNext2();
    DeviceCode currentOperation();
}

/*
 * Declares the callbacks the event-report code needs from its owner. These cover scheduling
 * Runnables, reaching the object tables and attribute sets, dispatching transactions, sending
 * replies and handling requests.
 */
package app.agent.image;

import app.asn.DualFieldChoice;
import app.asn.Envelope;
import app.asn.EntryIterable;
import app.asn.IntegerValue2;
import app.asn.MarkedBlock;
import app.asn.ObservationChoice;
import app.asn.SchemaProvider;
import app.asn.SerialAndVersion;
import app.asn.SmallInteger;
import app.asn.Uint8Value;
import app.asn.VisitablePair;
import app.attribute.AttributeMap;

import java.util.ArrayList;
import java.util.TreeMap;

interface EventSink {
    void schedule(Runnable r, long timeoutMillis);
    void post(Runnable r);

    /**
     * EventReportHandler reads the result as follows: 1 means no reply, 0 means a confirmation,
     * and 2 or any other value means an error reply.
     */
    int dispatchTransaction(EntryIterable transaction);
    void notifyObjects(IntegerValue2 handle, Iterable<Envelope> changes);

    Uint8Value createResponse(SerialAndVersion header);

    Nexus<?> getObjectTable();
    TreeMap<IntegerValue2,ArrayList<IntegerValue2>> getHandleMap();

    TimedSink	getSubscriptionHandler();
    AttributeMap<? extends Profile> getRootSet();

    void sendResponse(MarkedBlock response);
    /**
     * ObservationTransaction resolves the reporting object and its segments in the set this
     * returns.
     */
    AttributeMap<? extends Profile> hasMore();

    /**
     * Receives the set reached by the last segment of a confirmed transaction.
     */
    void setCurrentSet(AttributeMap<? extends Profile> lastSet);
    void handleAction(TransferHandler action);

    void reset();
    int getResultCode(SchemaProvider asnData);
    SmallInteger processRequest(ObservationChoice apdu);

    void queueRequest(ObservationChoice apdu);
    boolean checkAccess(VisitablePair request, DualFieldChoice actionInfo);

    SmallInteger buildReply(VisitablePair request, ObservationChoice apdu);

    int getStatus();
    boolean isActive();

    void close();
}

/*
 * Processes incoming ObservationChoice messages. Requests are visited by this handler, whose
 * visitSet turns an event report into a transaction and a reply. Messages with choice 512 or above
 * are matched by tag to an AsyncRequest sent earlier. pendingResponses, the handle counter and
 * lastScanNo persist across calls. abort() resets all three, and the constructor calls it.
 */
package app.agent.image;

import app.asn.ChoiceMessage;
import app.asn.ChoiceValue;
import app.asn.CompactInteger;
import app.asn.EncodedPayload;
import app.asn.EventLog;
import app.asn.ExtendedPair;
import app.asn.IntegerBase;
import app.asn.DeviceCode;
import app.asn.LongValue;
import app.asn.MarkedBlock;
import app.asn.MetricChoice;
import app.asn.ObservationChoice;
import app.asn.PairChoice;
import app.asn.PairedChoice;
import app.asn.SignedBlock;
import app.asn.TaggedChoice;
import app.asn.VisitablePair;
import d.b.c.a.mder.Encodable;

import java.util.Map;
import java.util.TreeMap;

final class EventReportHandler extends DefaultReportVisitor<ObservationChoice.ChoiceHolder> implements RequestListener {
    /**
     * Picks the reply's choice from the object visitSet returned: SignedBlock gives 513,
     * MetricChoice gives 1024 and EncodedPayload gives 768; other kinds throw PmStoreException.
     */
    private final static ObservationChoice.ChoiceVisitor<Integer> RESPONSE_CODES = new ObservationChoice.ChoiceVisitor<Integer>() {
        private PmStoreException invalidResponse() {
            return new PmStoreException("Invalid event report response");
        }
        
        @Override
        public Integer visitBlob(MetricChoice response) {
            return 1024;
        }

        @Override
        public Integer visitList(ChoiceValue ev) {
            throw invalidResponse();
        }

        @Override
        public Integer visitMap(ChoiceMessage ev) {
            throw invalidResponse();
        }

        @Override
        public Integer visitDate(EncodedPayload select) {
            return 768;
        }

        @Override
        public Integer visitSet(TaggedChoice ev) {
            throw invalidResponse();
        }

        @Override
        public Integer visitFlag(SignedBlock config) {
            return 513;
        }

        @Override
        public Integer visitBitstring(PairChoice ev) {
            throw invalidResponse();
        }

        @Override
        public Integer visitKey(VisitablePair ev) {
            throw invalidResponse();
        }
        
        @Override
        public Integer visitSigned(ExtendedPair ev) {
            throw invalidResponse();
        }

        @Override
        public Integer visitPaired(PairedChoice ev) {
            throw invalidResponse();
        }
    };

    /**
     * Requests awaiting a reply, keyed by the handle they were sent under.
     */
    private final Map<IntegerBase,AsyncRequest> pendingResponses = new TreeMap<>();
    private final EventSink				eventSink;

    private int nextSequence = 0;
    /**
     * Scan-report number expected next; it is handed to each new record and replaced by that
     * transaction's getStatus().
     */
    private int lastScanNo   = 0;

    EventReportHandler(EventSink eventSink) {
        this.eventSink = eventSink;
        abort();
    }

    private IntegerBase nextHandle() {
        // wrap around before reaching 0xFFFF
        if (++nextSequence >= 0xFFFF)
            nextSequence = 2;
        return new IntegerBase(nextSequence);
    }

    private ObservationChoice wrapResponse(AsyncRequest response) {
        final IntegerBase handle = nextHandle();
        final ObservationChoice apdu;

        // Registered before finish(), so the entry already exists when the reply for this handle
        // arrives.
        pendingResponses.put(handle, response);
        apdu = new ObservationChoice(handle, response.getKind(), response.getCallback());
        response.finish();

        return apdu;
    }

    @Override
    public ObservationChoice transform(ObservationChoice apdu) {
        final boolean isResponse = (apdu.choice >= 512);
        ObservationChoice result = null;
        
        if (isResponse) {
            AsyncRequest request = pendingResponses.remove(apdu.tag);

            // Rejects a reply whose tag has no pending request.
            if (request == null) {
                throw new InvalidResponseException(apdu.value);
            }

            try {
                // The matched request visits the reply. A non-null result is a follow-up request
                // sent under a new handle; null ends the exchange.
                AsyncRequest res = apdu.value.accept(request);
                return res != null ? wrapResponse(res) : result;
            } finally {
                // Runs whether visiting succeeds or throws, so a matched request is always
                // deactivated and released.
                request.deactivate();
                request.release();
            }
        } else {
            final ObservationChoice.ChoiceHolder response = apdu.value.accept(this);

            // Only choice 257 is answered, and only when visitSet built a reply; the reply keeps
            // the incoming tag.
            if (apdu.choice == 257 && response != null)
                result = new ObservationChoice(apdu.tag, response.accept(RESPONSE_CODES), response);
        }
        
        return result;
    }

    @Override
    public void finishRequest(AsyncRequest resp) {
        eventSink.sendResponse(new MarkedBlock(wrapResponse(resp)));
    }

    @Override
    public void abort() {
        nextSequence = 1;
        lastScanNo = 0;

        for (AsyncRequest request : pendingResponses.values()) {
            request.deactivate();
        }
        pendingResponses.clear();
    }

    @Override
    public final ObservationChoice.ChoiceHolder visitSet(TaggedChoice e) {
        Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Report, "Processing EventReportArgumentSimple.");

        // An unknown handle fails the whole report.
        final Profile dan = eventSink.getRootSet().get(e.identifier);
        if (dan == null)
            throw new PmStoreException("Object with handle " + e.identifier.value + " does not exist");

        final ObservationTransaction transaction = dan.newRecord(eventSink, e, lastScanNo);

        // Stored before dispatch, so the next report is checked against this number even if
        // dispatch refuses the transaction.
        lastScanNo = transaction.getStatus();

        final int transactionState;
        // A transaction left with no members skips dispatch and is confirmed as state 0.
        if (transaction.close()) {
            Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Report, "Dispatching Observation Transaction.");
            transactionState = eventSink.dispatchTransaction(transaction);
        } else {
            transactionState = 0;
        }

        // The states map as follows. 1 sends no reply. 0 confirms with a SignedBlock echoing
        // identifier and tag, and makes the transaction's last set current. 2 sends MetricChoice
        // 103, and any other value sends MetricChoice 303.
        switch (transactionState) {
        case 1:   return null;
        case 0:  {
            final Encodable observationState = transaction.getObservationState();
            eventSink.setCurrentSet(transaction.getLastSet());
            return new SignedBlock(e.identifier, new LongValue(0xFFFFFFFFL), new DeviceCode(e.tag), observationState);
        }
        default:                    return new MetricChoice((transactionState == 2) ? new CompactInteger(103) : new CompactInteger(303));
        }
    }
}

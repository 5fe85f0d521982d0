/*
 * Turns one event report into an EntryIterable of ConfigView members. The constructor picks an
 * accumulator, the inner TransactionBuilder unless one is passed in, and lets it visit the report
 * payload. It then records the next expected scan-report number, the set reached by the last
 * segment and the observation state. Finally it drops members without entries and, in debug mode,
 * those already listed for this object in the sink's handle map. The static checkDataReqId and
 * nextReportNo validate every accepted format and are shared with ScannerEventHandler.
 */
package app.agent.image;

import app.asn.AttributeIterable;
import app.asn.ArrayField;
import app.asn.ByteValue2;
import app.asn.DualFieldChoice;
import app.asn.EmptyField;
import app.asn.EntryGroup;
import app.asn.EntryIterable;
import app.asn.EventLog;
import app.asn.ExplicitTag;
import app.asn.IntegerBase;
import app.asn.IntegerValue2;
import app.asn.ModuleHeader;
import app.asn.OidValue;
import app.asn.PairStruct;
import app.asn.SequenceList;
import app.asn.SetValue;
import app.asn.StringValue;
import app.asn.TaggedChoice;
import app.asn.Uint32Value;
import app.asn.UtcTimeValue;
import app.asn.BitValue;
import app.attribute.AttributeMap;
import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

final class ObservationTransaction implements EntryIterable {
    private static final ConfigView[] EMPTY_MEMBERS = new ConfigView[0];

    static final EmptyField DEFAULT_CONTEXT = new EmptyField();

    private final IntegerValue2 objectHandle;
    private final TaggedChoice event;
    private final ConfigView[] members;
    private final int segmentCount;
    private final int scanReportNo;
    private final long timestamp;

    private final AttributeMap<? extends Profile> lastSet;
    private final Encodable observationState;

    private final Calendar calendar;

    private boolean secured;
    private boolean replyRequired;

    /**
     * Visitor over report payloads that, after visiting, also exposes the observation state and,
     * through getHandleMap, the next expected scan-report number.
     */
    interface TransactionAccumulator extends TaggedChoice.PayloadVisitor<LinkedList<ConfigView>> {
        Encodable getObservationState();
        int getHandleMap();
    }

    private final class TransactionBuilder implements TransactionAccumulator {
        private final LinkedList<ConfigView> builder = new LinkedList<>();
        /**
         * Set that segments are resolved in. Each added entry replaces it with its own objects, so
         * later segments see the result of earlier ones.
         */
        private AttributeMap<? extends Profile> currentSegment;
        private int        scanNo;

        TransactionBuilder(AttributeMap<? extends Profile> currentSegment, int scanNo) {
            this.currentSegment = currentSegment;
            this.scanNo = scanNo;
        }

        @Override
        public Encodable getObservationState() {
            return DEFAULT_CONTEXT;
        }

        protected final void addEntry(Uint32Value information, ObjectSet objectSet) {
            final ConfigView view = new ConfigView(currentSegment, information, objectSet);
            builder.add(view);
            currentSegment = view.getObjects();
        }
        
        @Override
        public LinkedList<ConfigView> visitDualField(DualFieldChoice ev) {
            throw new IllegalStateFault(ApduSession.ABORT_BY_USER);
        }

        @Override
        public int getHandleMap() {
            return scanNo;
        }

        @Override
        public LinkedList<ConfigView> visitSequence(SequenceList ev) {
            // Each accepted format checks the data-req-id and the report number before decoding,
            // so a bad header or a gap fails the report before any entry is built.
            checkDataReqId(ev.header, replyRequired, secured);
            scanNo = nextReportNo(scanNo, ev.version.version);
            for (ByteValue2 segment : ev) {
                final Profile o = currentSegment.get(segment.identifier);
                addEntry(AttributeIterable.UNSPECIFIED, o.buildFor(segment));
            }

            return builder;
        }

        @Override
        public LinkedList<ConfigView> visitString(StringValue ev) {
            // Grouped formats need the scanner's handle map and are decoded only by
            // ScannerEventHandler.
            throw new PmStoreException("Only scanners can send and decode grouped-format events!");
        }

        @Override
        public LinkedList<ConfigView> visitOid(OidValue ev) {
            checkDataReqId(ev.header, replyRequired, secured);
            scanNo = nextReportNo(scanNo, ev.version.version);

            for (EntryGroup seq : ev) {
                for (ByteValue2 segment : seq) {
                    final Profile o = currentSegment.get(segment.identifier);
                    // Multi-group formats give each entry its group's identifier as information;
                    // single-group formats use AttributeIterable.UNSPECIFIED.
                    addEntry(seq.identifier, o.buildFor(segment));
                }
            }

            return builder;
        }

        @Override
        public LinkedList<ConfigView> visitSet(SetValue ev) {
            throw new PmStoreException("Only scanners can send and decode grouped-format events!");
        }

        @Override
        public LinkedList<ConfigView> visitUtcTime(UtcTimeValue ev) {
            checkDataReqId(ev.header, replyRequired, secured);
            scanNo = nextReportNo(scanNo, ev.version.version);

            for (ArrayField list : ev) {
                for (PairStruct t : list) {
                    final Profile o = currentSegment.get(t.first);
                    addEntry(list.header, o.buildFromList(t));
                }
            }

            return builder;
        }

        @Override
        public LinkedList<ConfigView> visitBit(BitValue ev) {
            checkDataReqId(ev.header, replyRequired, secured);
            scanNo = nextReportNo(scanNo, ev.version.version);
            for (PairStruct t : ev) {
                final Profile o = currentSegment.get(t.first);
                addEntry(AttributeIterable.UNSPECIFIED, o.buildFromList(t));
            }

            return builder;
        }

        @Override
        public LinkedList<ConfigView> visitExplicitTag(ExplicitTag ev) {
            throw new PmStoreException("Received a segment data event on object " + event.identifier.value + " which isn't a PM-Store object");
        }
    }

    ObservationTransaction(final EventSink sink, final TaggedChoice ev, int scanNo, final TransactionAccumulator state) {
        Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601,"Entering Transaction constructor");

        // Whether the sink is active decides if data-req-id 0xF001 is accepted besides 0xF000.
        this.replyRequired = sink.isActive();
        this.calendar = Calendar.getInstance();
        this.scanReportNo = sink.getObjectTable().getOui();
        this.timestamp = sink.getObjectTable().getManufacturerId();

        this.event = ev;
        // Must follow the assignment of event, which it reads.
        this.secured = event.tag == 257;

        AttributeMap<? extends Profile> currentSet = sink.hasMore();
        // The reporting object must be in the sink's current set; its identifier is kept as
        // objectHandle.
        objectHandle = currentSet.get(ev.identifier).getIdentifier();

        TransactionAccumulator transaction = state != null ? state : new TransactionBuilder(currentSet, scanNo);
        LinkedList<ConfigView> members = ev.payload.accept(transaction);

        // Read after the visit, so it is the number following the report just accepted.
        segmentCount = transaction.getHandleMap();
        // Taken before filtering, so a segment dropped below still decides the set later handed to
        // setCurrentSet. An empty report leaves the set unchanged.
        lastSet = !members.isEmpty() ? members.getLast().getObjects() : currentSet;
        observationState = transaction.getObservationState();

        // Views without entries go first, then debug-mode duplicates; close() then reports whether
        // anything is left.
        removeUnmatched(members);
        removeDuplicates(members, sink);

        this.members = members.toArray(EMPTY_MEMBERS);
    }

    static void checkDataReqId(ModuleHeader header, boolean replyRequired, boolean secured) {
        // Example: with replyRequired false, 0xF000 passes and 0xF001 throws "Invalid data-req-id
        // 0xf001"; with it true, both pass.
        if (!replyRequired && header.identifier == 0xF000)
            return;
        if (replyRequired && (header.identifier == 0xF000 || header.identifier == 0xF001))
            return;
        throw new PmStoreException("Invalid data-req-id 0x" + Integer.toHexString(header.identifier));
    }

    static int nextReportNo(final int scanReportNo, final int remoteReportNo) {
        // the report number is 16 bits wide and may wrap around
        final int droppedScans = remoteReportNo - scanReportNo + ((remoteReportNo < scanReportNo) ? 0x10000 : 0);

        // Examples: expected 5 and remote 7 give 2, accepted, returning 8. Expected 0xFFFE and
        // remote 1 give 1 - 0xFFFE + 0x10000 = 3, accepted. Expected 10 and remote 9 give 0xFFFF,
        // and expected 5 and remote 10 give 5; both throw.
        if (droppedScans >= 5)
            throw new PmStoreException("Dropped event reports detected; scan-report-no jumped from " + scanReportNo + " to " + remoteReportNo);

        // Returned unmasked, so remote 0xFFFF yields 0x10000. The wrap term above still accepts a
        // following report numbered 0, since 0 - 0x10000 + 0x10000 is 0.
        return remoteReportNo + 1;
    }

    private void removeDuplicates(LinkedList<ConfigView> members, EventSink sink) {
        // Only in debug mode: members whose handle is listed in the sink's handle map under this
        // event's identifier are removed.
        if (Nexus.isDebugMode() && sink.getHandleMap().containsKey(isActive())) {
            final ArrayList<IntegerValue2> allHandles = sink.getHandleMap().get(isActive());
            final Iterator<ConfigView> it = members.iterator();
            while (it.hasNext()) {
                final IntegerBase handle = it.next().getValue().getIdentifier();
                if (allHandles.contains(handle)) {
                    Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Removing duplicate object with handle " + handle.value);
                    it.remove();
                }
            }
        }
    }

    private void removeUnmatched(LinkedList<ConfigView> handlers) {
        final Iterator<ConfigView> it = handlers.iterator();
        while (it.hasNext()) {
            final ConfigView view = it.next();
            // A view without entries contributes nothing and would otherwise make close() report a
            // non-empty transaction.
            if (!view.hasEntries())
                it.remove();
        }
    }

    @Override
    public Iterator<AttributeIterable> iterator() {
        return new ArrayIterator<AttributeIterable>(members);
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    Encodable getObservationState() {
        return observationState;
    }

    AttributeMap<? extends Profile> getLastSet() {
        return lastSet;
    }

    final int getStatus() {
        return segmentCount;
    }

    public IntegerValue2 isActive() {
        // Returns the reporting event's identifier, which removeDuplicates uses as the handle-map
        // key.
        return event.identifier;
    }

    boolean close() {
        // True when at least one member survived filtering; EventReportHandler dispatches only in
        // that case.
        return (members.length != 0);
    }
}

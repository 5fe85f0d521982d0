/*
 * Accumulates the members of an event report from a scanner object and can be passed as the state
 * argument of ObservationTransaction's constructor. Fixed and variable formats are decoded as in
 * the default builder. In these formats, every referenced object handle must also appear in the
 * scanner's scan-handle-list attribute. The grouped formats, which the default builder refuses,
 * are decoded through the scanner's handle-map attribute from packed octets. Every accepted format
 * first checks the data-req-id and advances scanNo with ObservationTransaction's shared helpers,
 * and each visit returns a fresh list.
 */
package app.agent.image;

import app.asn.AttributeIterable;
import app.asn.BitValue;
import app.asn.ByteValue2;
import app.asn.DualFieldChoice;
import app.asn.ItemArray;
import app.asn.EntryGroup;
import app.asn.EventLog;
import app.asn.ExplicitTag;
import app.asn.IntegerValue2;
import app.asn.OidValue;
import app.asn.PairEntry;
import app.asn.PairField;
import app.asn.PairStruct;
import app.asn.ArrayField;
import app.asn.SequenceList;
import app.asn.SetValue;
import app.asn.StringValue;
import app.asn.Uint32Value;
import app.asn.UtcTimeValue;
import app.asn.ValueArray;
import app.asn.WrappedOctets;
import app.attribute.AttributeMap;
import app.attribute.MiscAttributes;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

import java.util.LinkedList;

final class ScannerEventHandler implements ObservationTransaction.TransactionAccumulator {
    private final IntegerValue2 objectHandle;
    /**
     * Moves forward as segments are added, so each object in a report is looked up in the set
     * produced by the one before it.
     */
    private AttributeMap<? extends Profile> currentSegment;

    private boolean secured;
    private boolean authorized;

    private int scanNo;

    /**
     * secured and authorized fill the two flag arguments of checkDataReqId, so secured decides
     * whether 0xF001 is accepted besides 0xF000.
     */
    ScannerEventHandler(AttributeMap<? extends Profile> currentSet, IntegerValue2 objectHandle, int scanNo, boolean secured, boolean authorized) {
        this.secured = secured;
        this.authorized = authorized;
        this.currentSegment = currentSet;
        this.objectHandle = objectHandle;
        this.scanNo = scanNo;
    }

    private final void addSegment(Uint32Value handle, ObjectSet set, LinkedList<ConfigView> builder) {
        final ConfigView segment = new ConfigView(currentSegment, handle, set);
        builder.add(segment);
        currentSegment = segment.getObjects();
    }
    
    /**
     * Scans the whole list. Example: with handles {3, 7}, objHandle 5 logs an error and throws,
     * while objHandle 7 passes.
     */
    private void checkHandleList(ItemArray handles, int objHandle) {
        boolean contained = false;
        
        for(IntegerValue2 handle : handles) {
            if(objHandle == handle.value) {
                contained = true;
            }
        } 
            
        if(!contained) {
            Nexus.logger.log(EventLog.LogLevel.Error, EventLog.LogCategory.ApduDispatch, "Object in the scan event report dispatched by the scanner is not present in its scan handle list.");
            throw new PmStoreException("Received a scan report on a Scanner object");
        }
    }

    private void addScanSegments(ValueArray scans, WrappedOctets value, Uint32Value attributes, LinkedList<ConfigView> builder) {
        // Checked here rather than by the callers, so a grouped report with no packed values
        // succeeds even when the scanner has no handle map.
        if(scans == null) {
            Nexus.logger.log(EventLog.LogLevel.Error, EventLog.LogCategory.ApduDispatch, "Grouped format scan event report dispatched by a scanner with no handle attribute map.");
            throw new PmStoreException("Received a scan report on a Scanner object");
        }

        // One decoder per packed value; the handle-map entries read consecutive parts of its bytes
        // in map order.
        MderDecoder decoder = new MderDecoder(value.inner.bytes);
        
        for(PairEntry w : scans) {
            final IntegerValue2 objectHandle = w.identifier;
            final Profile o = currentSegment.get(objectHandle);

            // The map entry tells buildEntries what to read from the shared decoder for this
            // object.
            final ConfigView segment = new ConfigView(currentSegment, attributes, o.buildEntries(w.entry, decoder));
            builder.add(segment);
            currentSegment = segment.getObjects();
        }

        // Runs once after all entries, so the check covers the whole packed value rather than each
        // object's part.
        decoder.checkFullyRead();
    }

    @Override
    public Encodable getObservationState() {
        return ObservationTransaction.DEFAULT_CONTEXT;
    }

    @Override
    public int getHandleMap() {
        // After a visit this is the remote report number plus one, which ObservationTransaction
        // stores as its status.
        return scanNo;
    }

    @Override
    public LinkedList<ConfigView> visitDualField(DualFieldChoice ev) {
        throw new IllegalStateFault(ApduSession.ABORT_BY_USER);
    }

    @Override
    public LinkedList<ConfigView> visitSequence(SequenceList ev) {
        ObservationTransaction.checkDataReqId(ev.header, secured, authorized);
        scanNo = ObservationTransaction.nextReportNo(scanNo, ev.version.version);
        // Read from the scanner object's own profile before any segment, so a scanner without the
        // list refuses even an empty report.
        final ItemArray scanHandles = currentSegment.get(objectHandle).findPart(MiscAttributes.scanHandleListAttribute);
        final LinkedList<ConfigView> builder = new LinkedList<>();

        if(scanHandles == null) {
            Nexus.logger.log(EventLog.LogLevel.Error, EventLog.LogCategory.ApduDispatch, "Fixed format scan event report dispatched by a scanner with no scan handle list.");
            throw new PmStoreException("Received a scan report on a Scanner object");
        }
        
        for(ByteValue2 segment : ev) {
            // Membership is checked before the object is looked up and its segment built.
            checkHandleList(scanHandles, segment.identifier.value);
            final Profile o = currentSegment.get(segment.identifier);
            addSegment(AttributeIterable.UNSPECIFIED, o.buildFor(segment), builder);
        }
        
        return builder;
    }

    @Override
    public LinkedList<ConfigView> visitString(StringValue ev) {
        final LinkedList<ConfigView> builder = new LinkedList<>();
        ObservationTransaction.checkDataReqId(ev.header, secured, authorized);
        scanNo = ObservationTransaction.nextReportNo(scanNo, ev.version.version);
        // May be null; addScanSegments rejects it once a packed value is present.
        ValueArray scans = currentSegment.get(objectHandle).findPart(MiscAttributes.handleMapAttribute);
 
        for(WrappedOctets w : ev) {
            addScanSegments(scans, w, AttributeIterable.UNSPECIFIED, builder);
        }

        return builder;
    }

    @Override
    public LinkedList<ConfigView> visitOid(OidValue ev) {
        ObservationTransaction.checkDataReqId(ev.header, secured, authorized);
        scanNo = ObservationTransaction.nextReportNo(scanNo, ev.version.version);
        final ItemArray scanHandles = currentSegment.get(objectHandle).findPart(MiscAttributes.scanHandleListAttribute);
        final LinkedList<ConfigView> builder = new LinkedList<>();

        if(scanHandles == null) {
            Nexus.logger.log(EventLog.LogLevel.Error, EventLog.LogCategory.ApduDispatch, "MP fixed format scan event report dispatched by a scanner with no scan handle list.");
            throw new PmStoreException("Received a scan report on a Scanner object");
        }
        
        for(EntryGroup seq : ev) {
            for(ByteValue2 segment : seq) {
                checkHandleList(scanHandles, segment.identifier.value);
                final Profile o = currentSegment.get(segment.identifier);
                addSegment(seq.identifier, o.buildFor(segment), builder);
            }
        }
        
        return builder;
    }

    @Override
    public LinkedList<ConfigView> visitSet(SetValue ev) {
        LinkedList<ConfigView> builder = new LinkedList<>();
        ObservationTransaction.checkDataReqId(ev.header, secured, authorized);
        scanNo = ObservationTransaction.nextReportNo(scanNo, ev.version.version);
        ValueArray scans = currentSegment.get(objectHandle).findPart(MiscAttributes.handleMapAttribute);
        
        for(PairField w : ev) {
            // Each pair supplies its own entry information (head) and packed bytes (tail).
            addScanSegments(scans, w.tail, w.head, builder);
        }
        
        return builder;
    }

    @Override
    public LinkedList<ConfigView> visitUtcTime(UtcTimeValue ev) {
        ObservationTransaction.checkDataReqId(ev.header, secured, authorized);
        scanNo = ObservationTransaction.nextReportNo(scanNo, ev.version.version);
        final ItemArray scanHandles = currentSegment.get(objectHandle).findPart(MiscAttributes.scanHandleListAttribute);
        final LinkedList<ConfigView> builder = new LinkedList<>();

        if(scanHandles == null) {
            Nexus.logger.log(EventLog.LogLevel.Error, EventLog.LogCategory.ApduDispatch, "MP variable format scan event report dispatched by a scanner with no scan handle list.");
            throw new PmStoreException("Received a scan report on a Scanner object");
        }
        
        for(ArrayField list : ev) {
            for(PairStruct t : list) {
                // Variable formats take the object handle from the pair's first field.
                checkHandleList(scanHandles, t.first.value);
                final Profile o = currentSegment.get(t.first);
                addSegment(list.header, o.buildFromList(t), builder);
            }
        }
        
        return builder;
    }

    @Override
    public LinkedList<ConfigView> visitBit(BitValue ev) {
        ObservationTransaction.checkDataReqId(ev.header, secured, authorized);
        scanNo = ObservationTransaction.nextReportNo(scanNo, ev.version.version);
        final ItemArray scanHandles = currentSegment.get(objectHandle).findPart(MiscAttributes.scanHandleListAttribute);
        final LinkedList<ConfigView> builder = new LinkedList<>();

        if(scanHandles == null) {
            Nexus.logger.log(EventLog.LogLevel.Error, EventLog.LogCategory.ApduDispatch, "Variable format scan event report dispatched by a scanner with no scan handle list.");
            throw new PmStoreException("Received a scan report on a Scanner object");
        }
        
        for (PairStruct t : ev) {
            checkHandleList(scanHandles, t.first.value);
            final Profile o = currentSegment.get(t.first);
            addSegment(AttributeIterable.UNSPECIFIED, o.buildFromList(t), builder);
        }
        
        return builder;
    }

    @Override
    public LinkedList<ConfigView> visitExplicitTag(ExplicitTag ev) {
        throw new PmStoreException("Received a PM-Segment data eventon a Scanner object");
    }
}

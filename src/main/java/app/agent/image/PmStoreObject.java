/*
 * Runs the retrieval of stored segments from an agent's PM-store objects, then decodes the segment
 * data events the agent sends back. A TransferAction drives the loop as a chain of AsyncRequest
 * objects. For each store it first asks for the segment list, then triggers the transfer of each
 * segment. Once a segment is transferring, the store's SegmentDecoder checks each data event
 * against the TransferAction's currentSegment and byteOffset and decodes the entries. It then
 * queues the next transfer or a clear through queueNext2 or queueClearSegment2. The store's
 * transferAction field is the state both sides share.
 */
package app.agent.image;

import app.agent.image.ObservationTransaction.TransactionAccumulator;
import app.asn.AttributeGroup;
import app.asn.AttributeList;
import app.asn.AttributeListValue;
import app.asn.BitValue;
import app.asn.Choice;
import app.asn.ComponentSet;
import app.asn.CompositeField;
import app.asn.CountValue;
import app.asn.DeviceCodeTable;
import app.asn.DeviceStatus;
import app.asn.DualFieldChoice;
import app.asn.EightFieldGroup;
import app.asn.EmptyField;
import app.asn.EncodableWrapper;
import app.asn.EncodedPayload;
import app.asn.Envelope;
import app.asn.TaggedChoice;
import app.asn.ExplicitTag;
import app.asn.ExtendedIntegerValue;
import app.asn.FixedOctetField;
import app.asn.IntegerBase;
import app.asn.IntegerValue2;
import app.asn.ItemProvider;
import app.asn.DeviceCode;
import app.asn.EventLog.LogCategory;
import app.asn.EventLog.LogLevel;
import app.asn.LongValue;
import app.asn.MetricChoice;
import app.asn.OidValue;
import app.asn.RdnList;
import app.asn.SchemaProvider;
import app.asn.SequenceList;
import app.asn.SetValue;
import app.asn.SingleWrapper;
import app.asn.Octets;
import app.asn.StringValue;
import app.asn.StructArray;
import app.asn.TagValue;
import app.asn.TimeValue;
import app.asn.TwoPartStruct;
import app.asn.Uint32Value;
import app.asn.UtcTimeValue;
import app.attribute.AttributeEntry;
import app.attribute.AttributeFactories;
import app.attribute.AttributeMap;
import app.attribute.AttributeSet2;
import app.attribute.Converter;
import app.attribute.ModeCodec;
import app.attribute.StandardAttributes;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Profile for the PM-store class (CODE_61). It takes in segment data events through newRecord and
 * holds the TransferAction that is working on it.
 */
final class PmStoreObject extends Profile {
    /**
     * Global switch read by queueClearSegment2, shared by all stores. When false, the clear of all
     * segments is skipped.
     */
    private static boolean clearEnabled = true;
    /**
     * Global switch read by queueClearSegment2. When false, the agent's clear-by-instance
     * capability is ignored, and the code falls back to the clear-all rules.
     */
    private static boolean instanceClearEnabled = true;
    /**
     * Group used by requestSegments2 to build one Profile per entry of the segment info list, so
     * each segment's attributes can be found with findPart.
     */
    private final static ObjectGroup defaultSchema = new ObjectGroup(
            DeviceCodeTable.CODE_62,
            StandardAttributes.instanceNumberAttribute,
            StandardAttributes.segmentEntryMapAttribute,
            StandardAttributes.uint32Attribute,
            StandardAttributes.octetStringAltAttribute,
            StandardAttributes.eightFieldGroupAttribute,
            StandardAttributes.eightFieldGroupAltAttribute,
            StandardAttributes.timeValueAttribute,
            StandardAttributes.timeValueAltAttribute,
            StandardAttributes.longValue2AltAttribute,
            StandardAttributes.entryArrayAttribute,
            StandardAttributes.transferTimeoutAttribute,
            AttributeFactories.nuObsValueFactory,
            AttributeFactories.nuObsValueSimpleFactory,
            AttributeFactories.longValueFactory,
            AttributeFactories.enumerationFactory,
            AttributeFactories.taggedValueFactory);
    /**
     * Write-mode codec for CODE_2385 that decodes its value as one IntegerBase from the content.
     */
    static final ModeCodec<IntegerBase> integerCodec = new ModeCodec<IntegerBase>(DeviceCodeTable.CODE_2385,
            ModeCodec.MODE_WRITE) {
        @Override
        public AttributeEntry<IntegerBase, ?> createEncoder(AttributeSet2 next, MderDecoder content) {
            // The next attribute set is not used; only the decoder content gives the value.
            return new AttributeEntry<IntegerBase, Object>(new IntegerBase(content), DeviceCodeTable.CODE_2385);
        }
    };
    /**
     * Factory that makes PmStoreObject profiles from decoded attribute lists, through
     * PmStoreObjectFactory.newProfile.
     */
    static final ObjectGroup defaultFactory = new PmStoreObjectFactory(new ModeCodec<?>[] {
            AttributeFactories.nuObsValueFactory,
            AttributeFactories.enumerationFactory,
            AttributeFactories.nuObsValueSimpleFactory,
            StandardAttributes.storeCapabilitiesAttribute,
            StandardAttributes.secondaryRecordAttribute,
            StandardAttributes.longValue2Attribute,
            StandardAttributes.longValue2SecondAttribute,
            StandardAttributes.octetStringAttribute,
            StandardAttributes.clearTimeoutAttribute,
            integerCodec});

    /**
     * Context passed to EventSink.getResultCode before the first segment of an instance is
     * transferred. getSchema gives back the segment profile.
     */
    private static final class SegmentTransferSource implements SchemaProvider {
        private final ComponentSet<?> components;
        private final Profile profile;
        private final EventSink sink;
        private final IntegerValue2 handle;

        SegmentTransferSource(EventSink newSink, Profile newProfile, IntegerValue2 newHandle) {
            sink = newSink;
            profile = newProfile;
            handle = newHandle;

            // The sink's full object map, kept when the segment names no objects.
            final AttributeMap<? extends Profile> components = sink.hasMore();
            // Keyed by object handle, so the restricted map is sorted by handle and a handle
            // listed twice keeps one entry.
            final TreeMap<IntegerValue2, Profile> partial = new TreeMap<IntegerValue2, Profile>();
            final ModeCodec<AttributeListValue> transferFactory = StandardAttributes.segmentEntryMapAttribute;
            // the segment entry map may be absent
            if (null != profile.findPart(transferFactory)) {
                // collect the objects named by the segment entry map
                final AttributeList attributes = ((AttributeListValue) profile.findPart(transferFactory)).attributes;
                // An entry map attribute with a null list is handled like a missing one, and the
                // full map is kept.
                if (null != attributes) {
                    for (final DeviceStatus listItem : attributes) {
                        final IntegerValue2 refValue = listItem.third;
                        // The third field of each entry map item is the object handle, looked up
                        // in the sink's map.
                        partial.put(refValue, components.get(refValue));
                    }
                }
            }
            // restrict to the mapped objects when there are any
            this.components = !partial.isEmpty() ? new AttributeMap<Profile>(partial) : components;
        }

        @Override
        public ItemProvider<?> getSchema() {
            // The segment profile given to the constructor, not the restricted component map.
            return profile;
        }
    }

    /**
     * Builds a store from decoded attributes, using the PM-store class code CODE_61.
     */
    PmStoreObject(IntegerValue2 handle, Iterable<Envelope> next,
            Converter<DeviceCode, ModeCodec<?>> attribute) {
        super(DeviceCodeTable.CODE_61, handle, next, attribute);
    }

    /**
     * Copy constructor used by withIterator to rebuild this store with new attributes.
     */
    protected PmStoreObject(Profile source, Iterator<AttributeEntry<?, ?>> add) {
        super(source, add);
    }

    /**
     * Object group for CODE_61 whose newProfile builds PmStoreObject instances, with the group's
     * own lookup as the converter.
     */
    static class PmStoreObjectFactory extends ObjectGroup {
        PmStoreObjectFactory(ModeCodec<?>[] modes) {
            super(DeviceCodeTable.CODE_61, modes);
        }

        @Override
        Profile newProfile(IntegerValue2 handle, Iterable<Envelope> source) {
            return new PmStoreObject(handle, source, lookup);
        }
    }

    /**
     * Reads the optional header fields at the start of one segment entry, chosen by the flag bits
     * of the entry map's tag. Each present field is read from the content in turn, from the
     * highest bit down, so the order of the checks is the order on the wire. For example, tag
     * 0xA000 reads an EightFieldGroup and then a FixedOctetField, and tag 0 reads nothing and
     * returns an empty list.
     */
    private LinkedList<AttributeEntry<?, ?>> buildOptionalAttributes(TagValue tag,
            final MderDecoder content) {
        final LinkedList<AttributeEntry<?, ?>> addList = new LinkedList<AttributeEntry<?, ?>>();
        //transfer options
        int transfer = tag.value;
        //configure the optional attributes
        if (0x00 != (transfer & 0x8000)) {
            // Bit 0x8000 is checked first because its field comes first in the entry bytes.
            addList.add(new AttributeEntry<EightFieldGroup, Object>(
                    new EightFieldGroup(content), AttributeFactories.eightFieldGroupFactory.getKey()));
        }
        if (0x00 != (transfer & 0x4000)) {
            addList.add(new AttributeEntry<LongValue, Object>(
                    new LongValue(content), AttributeFactories.longValueThirdFactory.getKey()));
        }
        if (0x00 != (transfer & 0x2000)) {
            addList.add(new AttributeEntry<FixedOctetField, Object>(
                    new FixedOctetField(content), AttributeFactories.fixedOctetFieldAltFactory.getKey()));
        }
        if (0x00 != (transfer & 0x1000)) {
            addList.add(new AttributeEntry<TimeValue, Object>(
                    new TimeValue(content), AttributeFactories.timeValueAltFactory.getKey()));
        }

        // The same list is shared by every object view of this entry in decodeSegment.
        return addList;
    }

    /**
     * State machine that walks every PM store: it requests each store's segment list, then
     * triggers and follows the transfer of each segment, and may clear segments afterwards. start
     * returns the first request, and each reply handler returns or queues the next one.
     */
    static class TransferAction implements TransferHandler {
        /**
         * A null value means the store's segment list has not been requested yet. A list holds the
         * segments still to transfer, and a store leaves the map once its list is used up.
         */
        private final TreeMap<IntegerValue2, LinkedList<Profile>> pendingSegments;
        /**
         * Request queued from inside an event handler, handed out once by popNext2.
         */
        private AsyncRequest nextOperation = null;
        private EventSink storeObject = null;
        /**
         * Segment whose data events are expected now. It is null between transfers, and
         * SegmentDecoder rejects data events while it is null.
         */
        private Profile currentSegment = null;
        /**
         * Running offset a data event's index must match. It is reset to 0 when a transfer is
         * accepted and advanced by each accepted event's count.
         */
        private int byteOffset = 0;
        private final IntegerValue2 instanceFilter;
        private final ExtendedIntegerValue instanceNumber;
        /**
         * Identifier of the last segment picked, used to tell when a new instance starts.
         */
        private int lastInstance;
        /**
         * True until the getResultCode check passes for a new instance. While true and no instance
         * filter is set, segments are not transferred.
         */
        private boolean firstSegment;
        private DeviceCode operation = null;
        /**
         * Whether further segments stay in the current store's list after the one being sent,
         * passed on to the clear decision.
         */
        private boolean moreSegments = false;
        /**
         * Timed report for the segment being transferred. It is posted early and set to null when
         * the transfer ends.
         */
        private ResponseSender pendingReport = null;
        /**
         * Capability bits taken from the store being processed, refreshed each time findOperation
         * reaches its segment list.
         */
        private int clearFlag = 0;
        private int transferFlag = 0;

        /**
         * Either filter may be null. A null store handle takes all PM stores, and a null instance
         * number takes all segments.
         */
        public TransferAction(IntegerValue2 agentInstanceID, ExtendedIntegerValue filter) {
            /* segment lists of the PM stores, by store handle */
            this.pendingSegments = new TreeMap<IntegerValue2, LinkedList<Profile>>();

            instanceFilter = agentInstanceID;
            instanceNumber = filter;
            lastInstance = 0;
            firstSegment = true;
        }

        /**
         * Wraps findOperation. When nothing is left it tells the event sink the action has
         * finished before returning null, so callers that queue the result end the loop that way.
         */
        private AsyncRequest getNextOperation2() {
            Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "PMStoreObject::TransferAction::getNextOperation() Entry");

            //call the search routine
            final AsyncRequest operation = findOperation();

            if (null == operation) {
                //no more actions, so tell the manager the loop is done
                storeObject.handleAction(this);
            }
            return operation;
        }

        /*
         * Finds the next request to send for the pending PM stores: first the segment
         * list of a store, then the transfer of each of its segments. Returns null when
         * nothing is left.
         */
        private AsyncRequest findOperation() {
            Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "PMStoreObject::TransferAction::getOperation() entry");

            int confirmedFlag;
            // get iterator
            final Iterator<IntegerValue2> handles = pendingSegments.keySet().iterator();

            while (handles.hasNext()) {
                final IntegerValue2 handle = handles.next();

                // Marks the store as busy with this action, so its SegmentDecoder can reach
                // currentSegment and byteOffset.
                final PmStoreObject object = (PmStoreObject) storeObject.getRootSet().get(handle);
                //mark this object as the busy object
                object.transferAction = this;
                // A null value is the marker left by start.
                final LinkedList<Profile> segments = pendingSegments.get(handle);

                if (null == segments) {
                    // the segment list of this store has not been requested yet
                    Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                            "PMStoreObject::TransferAction::getOperation() Requesting all the segments on the PM Store object with handle: "
                                    + handle.value);
                    operation = DeviceCodeTable.CODE_3085;
                    // requestSegments2 replaces the null with an empty list at once. The key set
                    // does not change while it is iterated, and the next call does not ask again.
                    return requestSegments2(handle);
                }
                /* Create the transfer action for the next matching segment on the list.
                 */
                // remember the options from the object
                confirmedFlag = object.findPart(StandardAttributes.storeCapabilitiesAttribute).value;
                // For example, capabilities 0x120 give clearFlag 0x20 and transferFlag 0x100, both
                // non-zero, so both kinds of clear are possible.
                clearFlag = (confirmedFlag & 0x20);
                transferFlag = (confirmedFlag & 0x100); // clear by instance
                // Segments are taken from the head of the list. Each one is removed before any
                // request goes out, so a segment is attempted at most once unless it is added
                // again.
                final Iterator<Profile> iterator = segments.iterator();
                while (iterator.hasNext()) {
                    // examine each object
                    final Profile segment = iterator.next();
                    // see if filtering by instance number is in effect
                    final boolean filter = (null == instanceNumber || instanceNumber.value == segment
                            .findPart(StandardAttributes.instanceNumberAttribute).value);
                    // if the instance number does match, or no filter, proceed to next step
                    if (!filter) {
                        // the segment does not match the instance.
                        continue;
                    }
                    // initialize whether this is a new instance
                    final boolean newInstance;
                    // a new segment handle starts a new instance
                    if (lastInstance != segment.getIdentifier().value) {
                        // firstSegment goes back to true so the result code check runs again for
                        // the new instance.
                        firstSegment = true;
                        lastInstance = segment.getIdentifier().value;
                        newInstance = true;
                    } else {
                        newInstance = false;
                    }
                    // determine if more segments follow this one
                    moreSegments = iterator.hasNext();
                    // The segment is removed from the list whether or not a request follows.
                    Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                            "PMStoreObject::TransferAction::getOperation() Requesting the transfer of segment with instance number: "
                                    + segment.findPart(StandardAttributes.instanceNumberAttribute).value);

                    // the segments are no longer in the list
                    iterator.remove();
                    // Only without an instance filter: the check runs for a new instance, or while
                    // a previous check has not passed.
                    if (instanceNumber == null && (newInstance || firstSegment)) {
                        final EventSink iStore = storeObject;
                        // firstSegment is cleared only when the check returns 0 for a segment that
                        // started a new instance. Otherwise the segment just removed is passed
                        // over without a transfer.
                        if (iStore.getResultCode(new SegmentTransferSource(iStore, segment, object.getIdentifier())) == 0) {
                            if (newInstance) {
                                firstSegment = false;
                            }
                        }
                    }
                    // Now send the command...
                    if (!firstSegment || instanceNumber != null) {
                        // Recorded so currentOperation reports a segment transfer while this
                        // request is pending.
                        operation = DeviceCodeTable.CODE_3100;
                        return transferSegment2(object, segment);
                    }
                }
                // either all segments were transfered or none were found
                firstSegment = true;
                // Done with this store: it is no longer busy, and its handle is dropped from the
                // map through the key iterator.
                object.transferAction = null; /* Clear reference */
                // delete this key->value pair
                handles.remove();
            }
            // Reached once every store has left the map.
            return null;
        }

        /* Drops the current segment and queues the next operation, if any.
         */
        private void queueNext2() {
            Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "PMStoreObject::TransferAction::queueNext() Entry");

            // Cleared first, so data events that arrive after this point are rejected.
            currentSegment = null;
            nextOperation = getNextOperation2();
        }

        /**
         * Task that sends a two-byte octet event to the store's subscription handler. It is
         * scheduled when a transfer starts and posted at once when the transfer ends or is
         * abandoned.
         */
        private final class ResponseSender implements Runnable {
            @Override
            public void run() {
                storeObject.getSubscriptionHandler().handleEvent(new Octets(2));
            }
        }

        // TransferHandler

        @Override
        public AsyncRequest start(EventSink store) {
            // Stored first because findOperation and all later handlers reach the root set and the
            // sink through this field.
            storeObject = store;
            // Find all objects in the agent configuration that are pmstore
            // objects and add their handles to the table.
            for (final ItemProvider item : store.getRootSet()) {
                // find the pm store objects
                if (item.getLength().value == DeviceCodeTable.CODE_61.value) {
                    // If there is a handle filter in effect, skip the
                    // objects that do not match the filter.
                    if (instanceFilter != null && instanceFilter.value != item.getIdentifier().value) {
                        // Stores other than the one in the handle filter are left out of the map.
                        continue;
                    }
                    // add each object to the table
                    pendingSegments.put(item.getIdentifier(), null);
                }
            }
            // A count of 0 makes findOperation return null at once.
            Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                    "PMStoreObject::TransferAction::run() The agent has the following number of PM store objects: " +
                            pendingSegments.size());

            // Start processing
            return findOperation();
        }

        @Override
        public DeviceCode currentOperation() {
            // The code of the last request built, or null before any.
            return operation;
        }

        @Override
        public AsyncRequest popNext2() {
            Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "PMStoreObject::TransferAction::popNext() entry");

            // Hands out the queued request once. A second call returns null until a handler queues
            // another.
            AsyncRequest pending = nextOperation;
            nextOperation = null;
            return pending;
        }

        // queue a clear operation
        void queueClearSegment2(final IntegerValue2 resource,
                final ExtendedIntegerValue segmentId, final LongValue clearTimeout, boolean segmentsRemaining) {

            Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "PMStoreObject::TransferAction::queueClearSegment() Entry");

            final Choice parameter;

            // Clear by instance is tried first, and only for the segment that just finished.
            if (transferFlag != 0 && getInstanceClearEnabled()) {
                // The agent supports clear by instance: clear this segment.
                parameter = new Choice(new RdnList(segmentId));
            } else {
                // skip the clear while segments remain, or if clearing is not supported or disabled
                if (segmentsRemaining || clearFlag == 0 || !getClearEnabled()) {
                    // A clear-all waits until this store's last segment. Until then, or when no
                    // clear applies, the loop just moves on.
                    nextOperation = getNextOperation2();
                    return;
                }
                // Clear all segments (instance 0)
                parameter = new Choice(new IntegerBase(0));
            }
            // no segment is transferring now
            currentSegment = null;
            // A rounded-up division by 8. For example, a clear timeout of 20 gives (20 + 7) / 8 =
            // 3, and a missing attribute gives 3000.
            final long timeout = (null == clearTimeout) ? 3000L : ((clearTimeout.value + 7L) / 8L);
            operation = DeviceCodeTable.CODE_3084;
            // A rejection, an empty result or an error reply all go on to the next operation, so a
            // failed clear does not stop the loop.
            nextOperation = new AsyncRequest(storeObject, resource, operation, parameter, (int) timeout) {
                @Override
                public AsyncRequest visitBlob(MetricChoice error) {
                    return getNextOperation2();
                }

                @Override
                public AsyncRequest visitNull(EmptyField result) {
                    return getNextOperation2();
                }

                @Override
                public AsyncRequest visitDate(EncodedPayload roer) {
                    return getNextOperation2();
                }
            };
        }

        /* Request all the segments for the store object.
         */
        private AsyncRequest requestSegments2(final IntegerValue2 handle) {
            Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                    "PMStoreObject::TransferAction::requestSegments() Entry");

            // Segment info request with the selector IntegerBase(0), timeout 3000.
            return new AsyncRequest(storeObject, handle,
                    DeviceCodeTable.CODE_3085,
                    new Choice(new IntegerBase(0)),
                    3000) {
                private final LinkedList<Profile> segments = new LinkedList<Profile>();

                {
                    // Runs when the request is built, before any reply, so the store is marked as
                    // requested even if no reply comes.
                    pendingSegments.put(handle, segments);
                }

                @Override
                public AsyncRequest visitArray(final StructArray infoList) {
                    Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                            "PMStoreObject::TransferAction::receive(SegmentInfoList) Response to GetSegmentInfo received. "
                                    + infoList.length() + " segments found on the pm store with handle " + handle.value);
                    for (final TwoPartStruct segmentInfo : infoList) {
                        // Each segment info's second field holds the attributes used to build the
                        // segment profile.
                        final Profile attributes = defaultSchema.newProfile(handle, segmentInfo.second);
                        final boolean filter = (instanceNumber == null ||
                                instanceNumber.value == attributes.findPart(StandardAttributes.instanceNumberAttribute).value);

                        if (filter) {
                            segments.add(attributes);
                        }
                    }
                    // The filled list is used by the next findOperation, which starts with this
                    // store's segments.
                    return getNextOperation2();
                }
            };
        }

        /**
         * Sends the trigger for one segment, after checking that it carries the attributes the
         * data decoding needs.
         */
        private AsyncRequest transferSegment2(final PmStoreObject object, final Profile segment) {
            Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "PMStoreObject::TransferAction::transferSegment() Entry");

            // a segment instance number
            final ExtendedIntegerValue segmentId = segment.findPart(StandardAttributes.instanceNumberAttribute);
            // the transfer timeout
            final LongValue transferTimeout = segment.findPart(StandardAttributes.transferTimeoutAttribute);
            // the segment entry map
            final AttributeListValue segmentEntries = segment.findPart(StandardAttributes.segmentEntryMapAttribute);
            // check for the presence of the required attributes; only the header flag bits may be set
            if (transferTimeout == null || segmentId == null || segmentEntries == null ||
                    0 != (segmentEntries.tag.value & ~0xF000)) {
                // The segment has already left the list, so it is skipped and the loop goes on.
                Nexus.logger.log(LogLevel.Error, LogCategory.Process20601,
                        "PMStoreObject::TransferAction::transferSegment() There was an error in the segment. Either no transfer timeout, instance number, or segment entry map was present.");
                // try again
                return getNextOperation2();
            }

            Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                    "PMStoreObject::TransferAction::transferSegment() Sending a Trig Xfer Request for segment with instance number "
                            + segmentId.value);
            // Addressed to the store handle, carrying only the segment's instance number.
            return new AsyncRequest(storeObject, object.getIdentifier(),
                    DeviceCodeTable.CODE_3100, new SingleWrapper(segmentId), 3000) {

                // Stays true only for replies that end the whole action. The accepted and
                // rescheduled cases set it to false before release runs.
                boolean completed = true;

                @Override
                public AsyncRequest visitBlob(MetricChoice result) {
                    Nexus.logger.log(LogLevel.Error, LogCategory.Process20601,
                            "PMStoreObject::TransferAction::receive() A Rorj response was received to the Trig Xfer Request with reject result " +
                                    result.inner.toString());
                    // A rejection returns no follow-up. Because completed stays true, release then
                    // tells the sink the action is finished.
                    return null;
                }

                @Override
                public AsyncRequest visitString(final AttributeGroup transfer) {
                    Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                            "PMStoreObject::TransferAction::receive(TrigSegmDataXferRsp)");
                    // check the segment instance in the response
                    if (transfer.primary.value != segmentId.value) {
                        // if the segment numbers don't match, the response is bad!
                        Nexus.logger.log(LogLevel.Error, LogCategory.Process20601,
                                "PMStoreObject::TransferAction::receive() The Trig Xfer Response's segment instance ("
                                        + transfer.primary.value + ")did not match the requested segment instance "
                                        + segmentId.value);
                        // Raised before any state changes, so currentSegment is not set for a
                        // mismatched reply.
                        throw new InvalidResponseException(transfer);
                    }

                    Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                            "PMStoreObject::TransferAction::receive() The Trig Xfer response indicates "
                                    + transfer.secondary.toString());

                    // Only 0 starts a transfer. Any other value moves on to the next segment.
                    switch (transfer.secondary.value) {
                        case 0:
                            // the data is expected from byte offset 0
                            currentSegment = segment;
                            // Data events must start at index 0.
                            byteOffset = 0;
                            // prepare the delayed response
                            pendingReport = new ResponseSender();
                            // Same rounding as the clear timeout: for example, a transfer timeout
                            // of 80 gives 87 / 8 = 10.
                            storeObject
                                    .schedule(pendingReport, (transferTimeout.value + 7L) / 8L);
                            // return no operation now
                            completed = false;
                            return null;
                        case 1:
                        case 2:
                        default:
                            // when a clear is in progress, put this segment back on
                            // the list of pending segments
                            if (transfer.secondary.value == 2) {
                                // Appended at the end, so the other segments of this store are
                                // tried before it again.
                                Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                                        "PMStoreObject::TransferAction::receive() The Trig Xfer response indicates a clear is in progress. Reschedule the transfer after the others complete.");
                                // Add the incomplete segment to the end.
                                pendingSegments.get(object.getIdentifier()).add(segment);
                            }
                            // The loop goes on through queueNext2's queued request, not through a
                            // return value.
                            completed = false;
                            queueNext2();
                            return null;
                    }
                }

                @Override
                public AsyncRequest visitDate(EncodedPayload roer) {
                    Nexus.logger.log(LogLevel.Error, LogCategory.Process20601,
                            "PMStoreObject::TransferAction::receive() A Roer response was received to the Trig Xfer Request with with roer error value " +
                                    roer.content.toString());
                    // An error reply ends the action through release, as a rejection does.
                    return null;
                }

                @Override
                protected void release() {
                    Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                            "PMStoreObject::TransferAction::responseReceived() Entry");
                    // Called once the reply has been handled. It uses the completed flag to decide
                    // whether the action as a whole is finished.
                    if (completed) {
                        Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                                "PMStoreObject::TransferAction::responseReceived() Action completed");
                        storeObject.handleAction(TransferAction.this);
                    }
                }
            };
        }

    }

    /**
     * Static, so this changes clearing for every TransferAction from now on.
     */
    public static void setInstanceClearEnabled(boolean enabled) {
        instanceClearEnabled = enabled;
    }

    public static void setClearEnabled(boolean enabled) {
        clearEnabled = enabled;
    }

    public static boolean getInstanceClearEnabled() {
        return instanceClearEnabled;
    }

    public static boolean getClearEnabled() {
        return clearEnabled;
    }

    /**
     * Every event on this store is decoded by a new SegmentDecoder over the sink's root set, with
     * the event flags passed through.
     */
    @Override
    ObservationTransaction newRecord(EventSink sink, TaggedChoice report, int flags) {
        Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "PMStoreObject::processEventReport()  Segment data event");
        return new ObservationTransaction(sink, report, flags, new SegmentDecoder(sink.getRootSet(), flags));
    }

    /**
     * Returns a new store with the given attributes and leaves this one unchanged.
     */
    @Override
    Profile withIterator(Iterator<AttributeEntry<?, ?>> attributes) {
        return new PmStoreObject(this, attributes);
    }

    /**
     * Set by findOperation while its action works on this store, and reset to null once the
     * store's segments are used up.
     */
    private TransferAction transferAction = null;

    /**
     * Decoder for events on a PM store. Only segment data events (visitExplicitTag) are accepted.
     * The other report kinds throw, so scan-style reports cannot reach the segment logic.
     */
    private final class SegmentDecoder implements TransactionAccumulator {
        /**
         * Reply built by visitExplicitTag, returned by getObservationState. It is null until an
         * event has been handled.
         */
        private EncodableWrapper decodedResult = null;

        private final AttributeMap<? extends Profile> attributes;
        private final int transferFlags;


        SegmentDecoder(final AttributeMap<? extends Profile> rootSet, int flags) {
            Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "PMStoreObject::SegmentDecoder()  Constructor");

            attributes = rootSet;
            transferFlags = flags;
        }

        /**
         * Decodes all entries of one data event. It reads until the bytes run out, and each entry
         * yields one view per object in the segment's entry map. An entry map with tag 0x1000 and
         * two objects makes each entry a TimeValue followed by the two objects' fields, giving two
         * views per entry.
         */
        private LinkedList<ConfigView> decodeSegment(ExplicitTag eventInfo) {
            Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                    "PMStoreObject::process() Process segment data event.");

            // instance number of the segment being transferred
            final ExtendedIntegerValue requestedInstance = transferAction.currentSegment
                    .findPart(StandardAttributes.instanceNumberAttribute);
            // The first field of the event tag carries the segment instance.
            final IntegerBase eventInstance = eventInfo.tag.first;
            // Verify that the instance number in the event matches that
            // received in the response
            if ((requestedInstance.value != eventInstance.value)) {
                // Thrown before any bytes are read, so no partial views are returned.
                throw new PmStoreException("Received instance number " +
                        eventInstance.value + " does not match that requested");
            }
            // Views from all entries in order, each pointing at the shared root set.
            final LinkedList<ConfigView> views = new LinkedList<ConfigView>();

            // decoder over the entry data of the event
            final MderDecoder reader = new MderDecoder(eventInfo.content.bytes);

            // find the exact entries in the segment
            final AttributeListValue attributeList = transferAction.currentSegment
                    .findPart(StandardAttributes.segmentEntryMapAttribute);
            // The same offset value is given to every view of this segment.
            final Uint32Value offset = transferAction.currentSegment.findPart(StandardAttributes.uint32Attribute);

            // Parse the entries using the entry map of the segment
            while (!reader.isAtEnd()) {
                // optional header attributes of the entry
                final LinkedList<AttributeEntry<?, ?>> addList = buildOptionalAttributes(attributeList.tag, reader);
                // then one part per mapped object
                for (DeviceStatus listItem : attributeList.attributes) {
                    // The third field of the map item is the object handle, and the fourth field
                    // is used by buildEntries to read that object's fields.
                    final Profile object = attributes.get(listItem.third);
                    // Each view combines the mapped object's attributes with this entry's header
                    // attributes.
                    final Profile segmentView = new Profile(object, addList.iterator());
                    views.add(
                            new ConfigView(attributes, offset, segmentView.buildEntries(listItem.fourth, reader)));
                }
            }
            return views;
        }

        @Override
        public Encodable getObservationState() {
            return decodedResult;
        }

        @Override
        public LinkedList<ConfigView> visitDualField(DualFieldChoice unused) {
            // This event kind ends the association with a user abort instead of being decoded.
            throw new IllegalStateFault(ApduSession.ABORT_BY_USER);
        }

        @Override
        public int getHandleMap() {
            return transferFlags;
        }

        @Override
        public LinkedList<ConfigView> visitSequence(SequenceList unused) {
            // Each report visit except the explicit tag throws the same exception, telling the
            // caller the event kind is not allowed here.
            throw new PmStoreException("Received a scan report on a PM-Store object");
        }

        @Override
        public LinkedList<ConfigView> visitString(StringValue unused) {
            throw new PmStoreException("Received a scan report on a PM-Store object");
        }

        @Override
        public LinkedList<ConfigView> visitOid(OidValue unused) {
            throw new PmStoreException("Received a scan report on a PM-Store object");
        }

        @Override
        public LinkedList<ConfigView> visitSet(SetValue unused) {
            throw new PmStoreException("Received a scan report on a PM-Store object");
        }

        @Override
        public LinkedList<ConfigView> visitUtcTime(UtcTimeValue unused) {
            throw new PmStoreException("Received a scan report on a PM-Store object");
        }

        @Override
        public LinkedList<ConfigView> visitBit(BitValue unused) {
            throw new PmStoreException("Received a scan report on a PM-Store object");
        }

        /**
         * Handles one segment data event. The event is accepted only when its index equals the
         * running byteOffset and its instance matches the segment being transferred. An accepted
         * event moves the offset on, decodes the entries and may end the transfer. Any event
         * builds the reply stored for getObservationState.
         */
        @Override
        public LinkedList<ConfigView> visitExplicitTag(ExplicitTag tagged) {
            Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                    "PMStoreObject::receive(SegmentDataEvent) Entry");

            // Verify that a segment is transferring
            if (transferAction == null || (transferAction.currentSegment == null)) {
                // raise an exception
                throw new PmStoreException("No segments are transferring");
            }

            // instance number of the segment being transferred
            final ExtendedIntegerValue requestedSegment = transferAction.currentSegment
                    .findPart(StandardAttributes.instanceNumberAttribute);
            // timeout for a following clear
            final LongValue clearTimeout = findPart(StandardAttributes.clearTimeoutAttribute);

            // get the tagged portion of the object
            final CompositeField tag = tagged.tag;
            // Tag fields: first is the instance, second the index, third the count and fourth the
            // state bits. For example, with byteOffset 0, an event with index 0 and count 5 is
            // accepted and moves byteOffset to 5, so the next event must carry index 5.
            int transferState = tag.fourth.value;

            // check the index and instance numbers for errors
            if ((transferAction.byteOffset == tag.second.value) &&
                    (tag.first.value == requestedSegment.value)) {
                //increment segment offset
                transferAction.byteOffset += tag.third.value;
                LinkedList<ConfigView> updates;
                try {
                    // With bit 0x800 set, the log describes the agent as aborting, and no entries
                    // are decoded.
                    if (0 == (transferState & 0x800)) {
                        updates = decodeSegment(tagged);
                    } else {
                        Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                                "PMStoreObject::receive() The agent is aborting the transfer. Stopping the transfer and clearing the timeouts.");
                        updates = null;
                    }
                } catch (Throwable failure) {
                    // A decoding failure still posts the report and moves the loop on before the
                    // failure is rethrown, so the transfer does not stall.
                    Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                            "PMStoreObject::receive() Segment data event is empty.");
                    transferAction.storeObject.getSubscriptionHandler().post(transferAction.pendingReport);
                    transferAction.pendingReport = null;
                    transferAction.queueNext2();
                    new LinkedList<ConfigView>();
                    throw failure;
                }

                // An aborted transfer posts the pending report, goes on to the next segment and
                // returns no views.
                if (updates == null) {
                    Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                            "PMStoreObject::receive() Segment data event is empty.");
                    // send out the report
                    transferAction.storeObject.getSubscriptionHandler().post(transferAction.pendingReport);
                    transferAction.pendingReport = null;
                    // queue the next segment
                    transferAction.queueNext2();
                    updates = new LinkedList<ConfigView>();
                } else if (0 != (transferState & 0x4000)) {
                    // Bit 0x4000 marks the last entry. The report is posted and a clear is queued,
                    // which then also queues the next operation.
                    Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601,
                            "PMStoreObject::receive() The data segment event containing the last entry has been received. Now to clear the segment if agent supports clear by instance.");
                    // send out the report to the agent
                    transferAction.storeObject.getSubscriptionHandler().post(transferAction.pendingReport);
                    transferAction.pendingReport = null;
                    transferAction.queueClearSegment2(getIdentifier(), requestedSegment, clearTimeout,
                            transferAction.moreSegments);
                }
                // The reply echoes the tag with bit 0x80 ORed into the state. For example, state
                // 0x4000 gives 0x4080.
                decodedResult = new EncodableWrapper(new CompositeField(tag.first, tag.second, tag.third, new CountValue(transferState | 1 << 7)));
                return updates;
            }
            // Reached when the index does not equal byteOffset or the instance does not match.
            // byteOffset is left as it was.
            Nexus.logger.log(LogLevel.Error, LogCategory.Process20601,
                    "PMStoreObject::receive() The data segment event has an error in the index or instance value. Responding setting the manager-abort transfer bit.");

            // respond with the manager-abort bit
            decodedResult = new EncodableWrapper(new CompositeField(tag.first, tag.second, tag.third, new CountValue(1 << 6)));
            // The transfer is given up: the pending report is posted and the loop goes on to the
            // next segment.
            transferAction.storeObject.getSubscriptionHandler().post(transferAction.pendingReport);
            transferAction.pendingReport = null;
            transferAction.queueNext2();
            // No views are returned for a rejected event.
            return new LinkedList<ConfigView>();
        }

    }

}

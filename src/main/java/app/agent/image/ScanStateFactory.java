/*
 * Profile for scan objects, plus the logic that walks a session's objects and sends one request
 * per qualifying object. DefaultFactory.start takes the first object whose type code is CODE_18 or
 * CODE_19 and whose ChannelFilter the owner answers with result code 0, then builds a ScanRequest
 * for it. Each matching reply passes its objects to the owner and yields a ScanRequest for the
 * next match from the same shared iterator; when no match is recorded, release passes the factory
 * to the owner's handleAction. SpecFactory creates ScanStateFactory profiles for the two groups
 * built in the static block.
 */
package app.agent.image;

import app.asn.ComponentSet;
import app.asn.DeviceCodeTable;
import app.asn.ItemArray;
import app.asn.Envelope;
import app.asn.Flag;
import app.asn.IntegerValue2;
import app.asn.ItemProvider;
import app.asn.DeviceCode;
import app.asn.LongValue2;
import app.asn.PairEntry;
import app.asn.PairedChoice;
import app.asn.SchemaProvider;
import app.asn.TaggedChoice;
import app.asn.Uint16Value;
import app.asn.ValueArray;
import app.attribute.AttributeEntry;
import app.attribute.AttributeFactories;
import app.attribute.AttributeMap;
import app.attribute.Converter;
import app.attribute.MiscAttributes;
import app.asn.Attribute;
import app.attribute.ModeCodec;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class ScanStateFactory extends Profile {
  static TransferHandler sessionFactory;
  static final ObjectGroup typeA;
  static final ObjectGroup typeB;
  private static final ObjectGroup baseSpec;

  /**
   * Success means the owner returned result code 0 for this filter, and only then is the filter
   * marked cancelled.
   */
  private static boolean tryAcquire(EventSink owner, ScanStateFactory.ChannelFilter filter) {
    boolean success = (owner.getResultCode(filter) == 0);
    if (success) {
      filter.cancel();
    }
    return success;
  }

  /**
   * Consumes the iterator up to and including the first match, so a later call on the same
   * iterator resumes after it; a null iterator or no match gives null.
   */
  private static ItemProvider<?> findFirstMatch(
      EventSink owner, Iterator<? extends ItemProvider<?>> iterator) {
    if (iterator == null) {return null;}
    while (iterator.hasNext()) {
      ItemProvider<?> k = iterator.next();
      if (isRelevantSpec(k.getLength())
          && tryAcquire(owner, new ChannelFilter(owner, k))) {
        return k;
      }
    }
    return null;
  }

  private static boolean isRelevantSpec(DeviceCode type) {
    int c = type.value;
    return c == DeviceCodeTable.CODE_18.value || c == DeviceCodeTable.CODE_19.value;
  }

  ScanStateFactory(DeviceCode key,
                   IntegerValue2 channel,
                   Iterable<Envelope> values,
                   Converter<DeviceCode, ModeCodec<?>> converter) {
    super(key, channel, values, converter);
  }

  protected ScanStateFactory(Profile profile, Iterator<AttributeEntry<?, ?>> entries) {
    super(profile, entries);
  }

  /**
   * Builds an ObservationTransaction whose handler gets the owner's object map, this profile's
   * identifier, the scan number, the owner's active flag and whether the event tag is 257.
   */
  ObservationTransaction newRecord(EventSink owner, TaggedChoice e, int scanNo) {
    AttributeMap<? extends Profile> attributes = owner.hasMore();
    IntegerValue2 channel = getIdentifier();
    boolean nonEmpty = owner.isActive();
    boolean isReport = e.tag == 257;
    ScannerEventHandler handler = new ScannerEventHandler(attributes, channel, scanNo, nonEmpty, isReport);
    return new ObservationTransaction(owner, e, scanNo, handler);
  }

  Profile withIterator(Iterator<AttributeEntry<?, ?>> iterator) {
    return new ScanStateFactory(this, iterator);
  }

  static {
    // typeA and typeB below extend this shared base group, each adding one interval-type attribute
    // codec.
    baseSpec = new ObjectGroup(
        DeviceCodeTable.CODE_17,
        new ModeCodec[] {
            AttributeFactories.enumerationFactory,
            AttributeFactories.typeFactory,
            MiscAttributes.scanHandleListAttribute,
            MiscAttributes.handleMapAttribute,
            MiscAttributes.extendedIntegerAttribute,
            AttributeFactories.longValueFactory,
            MiscAttributes.integerBaseMiscAttribute
        });

    typeA =
        new SpecFactory(
            baseSpec,
            DeviceCodeTable.CODE_18,
            new ModeCodec[] {MiscAttributes.intervalAttribute});

    typeB =
        new SpecFactory(
            baseSpec,
            DeviceCodeTable.CODE_19,
            new ModeCodec[] {MiscAttributes.reportIntervalAttribute});

    sessionFactory = new DefaultFactory();
  }

  /**
   * Kind 261 request carrying one attribute under CODE_2387 whose value is 1 or 0 depending on
   * withFilters; both callers in this file pass true.
   */
  private static final class ScanRequest extends AsyncRequest {
    private final TransferHandler factory;
    private final Iterator<? extends ItemProvider<?>> candidates;
    private final IntegerValue2 channel;
    private ItemProvider<?> lastResult = null;
    private static final Attribute[] enableFilters;
    private static final Attribute[] disableFilters;

    ScanRequest(
        TransferHandler factory,
        EventSink owner,
        Iterator<? extends ItemProvider<?>> candidates,
        IntegerValue2 channel,
        boolean withFilters,
        int delay) {
      super(
          owner,
          channel,
          withFilters ? enableFilters : disableFilters,
          delay);
      this.factory = factory;
      this.candidates = candidates;
      this.channel = channel;
    }

    public AsyncRequest visitPaired(PairedChoice p) {
      // A reply for another channel is rejected before the owner sees anything.
      if (p.element.value != channel.value) {throw new InvalidResponseException(p);}
      EventSink owner = getOwner();
      owner.notifyObjects(p.element, p.extension);
      // The candidates iterator is shared by the whole chain, so this continues after the previous
      // match; every follow-up request uses a delay of 3000.
      ItemProvider<?> k = findFirstMatch(owner, this.candidates);
      this.lastResult = k;
      if (k == null) {return null;}
      return new ScanRequest(this.factory,
          owner,
          this.candidates,
          k.getIdentifier(),
          true,
          3000);
    }

    /**
     * Passes the factory to the owner's handleAction only when no next match was recorded,
     * including when no reply has been handled.
     */
    protected void release() {
      if (this.lastResult == null && this.factory != null) {
        getOwner().handleAction(this.factory);
      }
      this.lastResult = null;
    }

    static {
      DeviceCode p = DeviceCodeTable.CODE_2387;

      enableFilters = new Attribute[] {
          new Attribute(new Flag(0), new Envelope(p, new Uint16Value(1)))
      };

      disableFilters = new Attribute[] {new Attribute(new Flag(0), new Envelope(p, new Uint16Value(0)))};
    }
  }

  private static final class ChannelFilter implements SchemaProvider {
    private final EventSink session;
    private final ItemProvider<?> result;
    private final ComponentSet<?> filter;
    private final int lengthBytes;
    boolean cancelled = false;

    ChannelFilter(EventSink session, ItemProvider<?> result) {
      this.session = session;
      this.result = result;
      AttributeMap<? extends Profile> key = this.session.hasMore();
      // Keys are kept in their natural order, and an identifier listed in both attributes is
      // stored only once.
      Map<IntegerValue2, Profile> val = new TreeMap();

      ValueArray m = result.findPart(MiscAttributes.handleMapAttribute);
      if (m != null) {
        for (PairEntry n : m) {
          IntegerValue2 id = n.identifier;
          val.put(id, key.get(id));
        }
      }

      ItemArray o = result.findPart(MiscAttributes.scanHandleListAttribute);
      if (o != null) {
        for (IntegerValue2 id : o) {
          val.put(id, key.get(id));
        }
      }

      // With no listed identifiers, the filter falls back to the owner's whole map.
      this.filter = !val.isEmpty() ? new AttributeMap<Profile>(val) : key;
      LongValue2 f = result.findPart(MiscAttributes.reportIntervalAttribute);
      // Bits are rounded up to whole bytes, and the result is -1 when the attribute is absent; for
      // example, 12 gives (12 + 7) / 8 = 2.
      this.lengthBytes = (f == null) ? -1 : (int) (f.value + 7L) / 8;
    }

    public ItemProvider<?> getSchema() {
      return this.result;
    }

    void cancel() {
      this.cancelled = true;
    }
  }

  private static final class DefaultFactory implements TransferHandler {
    public AsyncRequest start(EventSink owner) {
      // The same iterator goes into the ScanRequest, so later replies continue from this first
      // match.
      Iterator iterator =
          owner.hasMore().iterator();
      ItemProvider<?> k = findFirstMatch(owner, iterator);
      return (k == null) ? null : new ScanRequest(this, owner, iterator,
          k.getIdentifier(), true, 3000);
    }

    public AsyncRequest popNext2() {
      return null;
    }

    public DeviceCode currentOperation() {
      return DeviceCodeTable.CODE_261;
    }
  }

  private static final class SpecFactory extends ObjectGroup {
    SpecFactory(ObjectGroup val, DeviceCode length, ModeCodec<?>[] converter) {
      super(val, length, converter);
    }

    /**
     * Each profile gets this group's key and the given channel and attribute values.
     */
    Profile newProfile(IntegerValue2 channel, Iterable<Envelope> iterable) {
      return new ScanStateFactory(getKey(), channel, iterable,
          lookup);
    }
  }

}

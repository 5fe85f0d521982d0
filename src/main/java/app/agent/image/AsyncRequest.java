/*
 * Represents one outstanding request to an EventSink and also acts as the visitor that checks its
 * reply. finish schedules it with its timeout, and run reports a timeout only while deactivate has
 * not been called. Replies enter through visitMap, which sends the body back into this visitor;
 * the other visit methods shown throw, and subclasses may override the non-final ones to return a
 * follow-up request or null.
 */
package app.agent.image;

import app.asn.Attribute;
import app.asn.AttributeGroup;
import app.asn.AttributeList2;
import app.asn.ByteBlock;
import app.asn.ChoiceMessage;
import app.asn.ChoiceMessage.MessageVisitor;
import app.asn.ChoiceValue;
import app.asn.ChoiceValue.ChoiceBody;
import app.asn.EmptyField;
import app.asn.EncodedPayload;
import app.asn.ExtendedPair;
import app.asn.IntegerValue2;
import app.asn.DeviceCode;
import app.asn.MetricChoice;
import app.asn.ObservationChoice.ChoiceHolder;
import app.asn.Octets;
import app.asn.PairChoice;
import app.asn.PairedChoice;
import app.asn.OidList;
import app.asn.StructArray;
import app.asn.TaggedChoice;
import app.asn.VisitablePair;

class AsyncRequest extends DefaultReportVisitor<AsyncRequest> implements MessageVisitor<AsyncRequest>, Runnable {
  /**
   * Built once in the static block, and the same instance goes to the subscription handler on
   * every timeout.
   */
  private static Octets scheduler;
  private final EventSink owner;
  private final int kind;
  private final ChoiceHolder callback;
  private boolean active = true;
  private final int timeout;

  /**
   * Empty hook; ScanRequest overrides it.
   */
  protected void release() {}
  /**
   * Final, so no subclass can accept this choice; it always aborts with the user-abort code
   * instead of returning a request.
   */
  @Override public final AsyncRequest visitSet(TaggedChoice e) {throw new IllegalStateFault(ApduSession.ABORT_BY_USER);}

  @Override public AsyncRequest visitKey(VisitablePair k) {
    throw new InvalidResponseException(k);
  }

  @Override public AsyncRequest visitBlob(MetricChoice b) {throw new InvalidResponseException(b);}
  @Override public AsyncRequest visitArray(StructArray k) {throw new InvalidResponseException(k);}
  @Override public AsyncRequest visitPaired(PairedChoice p) {throw new InvalidResponseException(p);}
  @Override public AsyncRequest visitString(AttributeGroup group) {throw new InvalidResponseException(group);}
  @Override public AsyncRequest visitReal(ByteBlock y) {throw new InvalidResponseException(y);}
  @Override public AsyncRequest visitNull(EmptyField z) {throw new InvalidResponseException(z);}
  @Override public AsyncRequest visitDate(EncodedPayload d) {throw new InvalidResponseException(d);}

  static {
    scheduler = new Octets(2);
  }

  private AsyncRequest(EventSink owner, int kind, ChoiceHolder callback, int timeout) {
    this.owner = owner;
    this.kind = kind;
    this.callback = callback;
    this.timeout = timeout;
  }

  /**
   * Kind 259: the payload pairs the identifier with an empty OidList.
   */
  protected AsyncRequest(EventSink owner, IntegerValue2 identifier, int timeout) {
    this(owner, 259, new PairChoice(identifier, new OidList()), timeout);
  }

  /**
   * Kind 263: only the numeric value of length goes into the payload.
   */
  protected AsyncRequest(EventSink owner, IntegerValue2 identifier, DeviceCode length, ChoiceBody body, int timeout) {
    this(owner, 263, new ChoiceValue(identifier, length.value, body), timeout);
  }

  /**
   * Kind 261: the attributes are wrapped in an AttributeList2 alongside the identifier.
   */
  protected AsyncRequest(
      EventSink owner, IntegerValue2 identifier, Attribute[] attributes, int timeout) {
    this(owner, 261, new ExtendedPair(identifier, new AttributeList2(attributes)), timeout);
  }

  final void finish() {
    owner.schedule(this, getTimeout());
  }

  protected boolean isActive() {
    return this.active;
  }

  /**
   * The flag is cleared before posting, so a scheduled run that fires afterwards does nothing.
   */
  final void deactivate() {
    this.active = false;
    owner.post(this);
  }

  protected final EventSink getOwner() {
    return this.owner;
  }

  final ChoiceHolder getCallback() {
    return this.callback;
  }

  public final void run() {
    if (isActive()) {owner.getSubscriptionHandler().handleEvent(scheduler);}
  }

  final int getKind() {
    return kind;
  }

  final int getTimeout() {
    return timeout;
  }

  /**
   * Double dispatch: the body's own accept method picks the matching visit method, and its result
   * is returned as the next request.
   */
  @Override public final AsyncRequest visitMap(ChoiceMessage m) {
    return m.body.acceptVisitor(this);
  }
}

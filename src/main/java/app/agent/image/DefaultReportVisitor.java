/*
 * Base for visitors over ObservationChoice payloads that refuses each kind it implements by
 * throwing IllegalStateFault with ApduSession.ABORT_BY_USER. It leaves visitSet to subclasses.
 * Subclasses override only the kinds they accept. visitList, visitBitstring, visitSigned and
 * visitFlag are final, so those four always abort.
 */
package app.agent.image;

import app.asn.MetricChoice;
import app.asn.ChoiceValue;
import app.asn.ChoiceMessage;
import app.asn.EncodedPayload;
import app.asn.ObservationChoice;
import app.asn.PairChoice;
import app.asn.ExtendedPair;
import app.asn.PairedChoice;
import app.asn.SignedBlock;
import app.asn.VisitablePair;

abstract class DefaultReportVisitor<T> implements ObservationChoice.ChoiceVisitor<T>  {
    @Override
    public T visitBlob(MetricChoice ev) {
        throw new IllegalStateFault(ApduSession.ABORT_BY_USER);
    }

    @Override
    public final T visitList(ChoiceValue ev) {
        throw new IllegalStateFault(ApduSession.ABORT_BY_USER);
    }

    @Override
    public T visitMap(ChoiceMessage ev) {
        throw new IllegalStateFault(ApduSession.ABORT_BY_USER);
    }

    @Override
    public T visitDate(EncodedPayload ev) {
        throw new IllegalStateFault(ApduSession.ABORT_BY_USER);
    }

    @Override
    public final T visitBitstring(PairChoice ev) {
        throw new IllegalStateFault(ApduSession.ABORT_BY_USER);
    }

    @Override
    public final T visitSigned(ExtendedPair ev) {
        throw new IllegalStateFault(ApduSession.ABORT_BY_USER);
    }

    @Override
    public T visitPaired(PairedChoice ev) {
        throw new IllegalStateFault(ApduSession.ABORT_BY_USER);
    }

    @Override
    public final T visitFlag(SignedBlock ev) {
        throw new IllegalStateFault(ApduSession.ABORT_BY_USER);
    }

    @Override
    public T visitKey(VisitablePair ev) {
        throw new IllegalStateFault(ApduSession.ABORT_BY_USER);
    }
}

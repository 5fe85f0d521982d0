/*
 * Carries the data request mode capability: a flags value followed by two one-octet counts, the
 * agent-initiated count first and the manager-initiated count second.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * DataReqModeCapab: mode flags, then the agent and manager initiated request counts.
 */
public final class DataBlock implements Encodable {
    public final IntValue flags;
    public final BaseRecord agentCount;
    public final BaseRecord managerCount;

    public DataBlock(IntValue flags, BaseRecord agentCount, BaseRecord managerCount) {
        this.flags = flags;
        this.agentCount = agentCount;
        this.managerCount = managerCount;
    }

    /**
     * Decoding follows the same order as encode. Both counts are one octet, so swapping these two
     * reads would silently exchange their values.
     */
    public DataBlock(MderDecoder decoder) {
        this.flags = new IntValue(decoder);
        this.agentCount = new BaseRecord(decoder);
        this.managerCount = new BaseRecord(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.flags.encode(encoder);
        this.agentCount.encode(encoder);
        this.managerCount.encode(encoder);
    }
}

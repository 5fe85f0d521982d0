/*
 * Declares three session callbacks, taking a schema provider, two connection states, or metric
 * entries.
 */
package app.asn;

public interface Visitor {
    int visitRequest(d.b.c.a.session.Session session, SchemaProvider provider);
    void visitPair(d.b.c.a.session.Session session, app.agent.image.ConnectionState state, app.agent.image.ConnectionState state1);
    int visitMetric(d.b.c.a.session.Session session, EntryIterable object);
}

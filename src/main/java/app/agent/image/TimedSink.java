/*
 * Extends Session with scheduling, posting and flushing of work, plus handlers for an incoming
 * APDU and an error body.
 */
package app.agent.image;

import app.asn.Octets;
import app.asn.TagChoice;
import d.b.c.a.session.Session;

interface TimedSink extends Session {
    void schedule(Runnable r, long timeoutMilis);
    void post(Runnable r);
    void flush();

    void handleEvent(Octets apdu);
    void handleError(TagChoice.TagBody body);
}

/*
 * Session contract: start, reset, a readiness check, buffer processing with a Quality, and access
 * to its Channel.
 */
package d.b.c.a.session;

public interface Session {
	void start();

	void reset();

	boolean isReady();

	long process(byte[] buffer, Quality quality);

	Channel getChannel();
}

package d.b.c.a.session;

import java.io.IOException;

/**
 * A communications channel used by a session.
 */
public interface Channel {

	String getName();

	String getDescription();

	void connect();

	void transmit(byte[] buffer, Quality quality, long timeoutMillis) throws IOException;
}

/*
 * Creates a Session bound to the given Channel.
 */
package d.b.c.a.session;

public interface SessionFactory {
	Session createSession(Channel channel);
}

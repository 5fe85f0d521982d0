/*
 * Fixed set of twelve connection states, each with a numeric code and a printable label; the
 * private constructor means no other instances exist, so states can be compared with ==, as
 * StateGate does.
 */
package app.agent.image;

public final class ConnectionState {
  public static final ConnectionState DISCONNECTED = new ConnectionState(
      0, "DISCONNECTED");

  public static final ConnectionState UNASSOCIATED = new ConnectionState(
      1, "UNASSOCIATED");

  public static final ConnectionState CONFIGURING = new ConnectionState(
      2, "CONFIGURING");

  public static final ConnectionState WAITING_BOTH = new ConnectionState(
      3, "WAITING_BOTH");

  public static final ConnectionState WAITING_CONFIG = new ConnectionState(
      4, "WAITING_CONFIG");

  public static final ConnectionState WAITING_MDS = new ConnectionState(
      5, "WAITING_MDS");

  public static final ConnectionState WAITING_SET_TIME = new ConnectionState(
      6, "WAITING_SET_TIME");

  public static final ConnectionState OPERATING = new ConnectionState(
      7, "OPERATING");

  public static final ConnectionState OPERATING_PEND = new ConnectionState(
      8, "OPERATING_PEND");

  public static final ConnectionState DISASSOCIATING = new ConnectionState(
      9, "DISASSOCIATING");

  public static final ConnectionState PAIRING = new ConnectionState(10,
      "PAIRING");

  public static final ConnectionState PAIRED = new ConnectionState(11,
      "PAIRED");

  /**
   * Package-visible numeric code; the label is exposed only through toString.
   */
  final int code;
  private final String label;

  private ConnectionState(int code, String label) {
    this.code = code;
    this.label = label;
  }

  /**
   * Returns the label, which matches the constant's field name in every case above.
   */
  public String toString() {
    return label;
  }
}

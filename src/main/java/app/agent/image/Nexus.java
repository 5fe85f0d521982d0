/*
 * Checks an agent's identity values, keeps them with its request decoder, event receiver and
 * configuration store, and acts as a SessionFactory that wraps each accepted transport channel in
 * an ApduSession given this instance. Static fields hold process-wide settings shared by every
 * instance, and two of the setters pass their flag on to PmStoreObject. Methods that take a
 * session, such as getCalendar, first confirm that the session is an ApduSession whose FSM's
 * object table is this instance. newConfigReport builds a ConfigReport from reported MDS values
 * and objects.
 */
package app.agent.image;

import app.asn.BaseRecord;
import app.asn.Codec;
import app.asn.Component;
import app.asn.ComponentSet;
import app.asn.ChoiceIdentifier;
import app.asn.CountField;
import app.asn.DataBlock;
import app.asn.Decoder;
import app.asn.EventLog;
import app.asn.EventLog.LogCategory;
import app.asn.EventLog.LogFilter;
import app.asn.EventLog.LogLevel;
import app.asn.EventLog.LogWriter;
import app.asn.ExtendedRecord;
import app.asn.Int32;
import app.asn.IntValue;
import app.asn.ItemProvider;
import app.asn.DeviceCode;
import app.asn.OctetString;
import app.asn.RecordList;
import app.asn.SmallValue;
import app.asn.Version;
import app.asn.Visitor;
import app.attribute.AttributeFactories;
import d.b.c.a.session.Channel;
import d.b.c.a.session.Session;
import d.b.c.a.session.SessionFactory;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Entry point of an agent. It checks the agent's identity, accepts transport
 * connections and opens an ApduSession for each of them.
 */
public final class Nexus<U> implements SessionFactory {

	private static String agentName;
	private static boolean debugMode;
	protected static boolean verbose = true;
	protected static int defaultVersion = 2;
	static boolean enabled = true;
	/** Decoder used when none is given; it ignores every request */
	private static final Decoder noopHandler = new Decoder() {
		@Override
		public int decodeValue(Session conn, int type, long length) {
			return 0;
		}
		
		@Override
		public int decodeList(Session conn, 
			ComponentSet<? extends ItemProvider<?>> maps) {
			return 0;
		}
	};
	private static ConnectionState[] defaultTypes = {
		ConnectionState.DISCONNECTED, ConnectionState.UNASSOCIATED };

	/** Logging for the agent library */
	public static EventLog logger = new LogWriter(System.out, System.err, 
		LogLevel.Debug, new LogFilter(LogCategory.values()));

	/**
	 * The comparator compares signed bytes, so 0x7F against 0x80 gives 127 - (-128) = 255 and 0x7F
	 * sorts after 0x80.
	 */
	private final TreeMap<OctetString, Map<DeviceCode, ObjectGroup>> sessions
		= new TreeMap<OctetString, Map<DeviceCode, ObjectGroup>>(
			new Comparator<OctetString>() {
			@Override
			public int compare(OctetString x, OctetString y) {
				byte[] a = x.bytes, b = y.bytes;
				
				for (int i = 0, c = Math.min(a.length, b.length); i < c; i++) {
					int test = ((int) a[i]) - ((int) b[i]);
					
					if (test != 0)
						return test;
				}
				return 0;
			}
		});
	/** OUI of the agent (24 bits) */
	private final int oui;
	/** Vendor specific id for the medical device (40 bits) */
	private final long manufacturerId;
	/** Name of the agent */
	private final String productName;
	final Codec configStore;
	/** AgentUpdateReceiver to whom incoming events are sent */
	final Visitor updateReceiver;
	/** Incoming request handler */
	final Decoder handler;
	/** Codec built from the agent's OUI and manufacturer ID */
	private final ChoiceIdentifier codec;
	
	public Nexus(int oui, long manufacturerId, String name, Visitor receiver,
			Codec config, Decoder custom) {
		// The OUI must fit in 24 bits (0 to 16777215) and the manufacturer ID in 40 bits (0 to
		// 1099511627775); every check runs before any field is assigned, so a rejected call leaves
		// no partial object.
		if ((oui < 0) || (oui >= (1 << 24)))
			throw new IllegalArgumentException("Invalid OUI specified");
		else if ((manufacturerId < 0) || (manufacturerId >= (1L << (5 * 8))))
			throw new IllegalArgumentException("Invalid manufacturer ID specified");
		else if (name == null)
			throw new IllegalArgumentException("Invalid name specified");
		else if (receiver == null)
			throw new IllegalArgumentException("Invalid AgentUpdateReceiver specified");
		else if (config == null)
			throw new IllegalArgumentException("Invalid ConfigurationStore specified");
		
		this.oui = oui;
		this.manufacturerId = manufacturerId;
		productName = name;
		updateReceiver = receiver;
		configStore = config;
		// A null decoder is replaced here, so handler is never null after construction.
		handler = custom == null ? noopHandler : custom;
		// Runs last because createCodec reads the oui and manufacturerId fields set just above.
		codec = createCodec();
	}

	public static final String getAgentName() {
		return agentName;
	}
	
	public static final boolean isDebugMode() {
		return debugMode;
	}
	
	public static final boolean isEnabled() {
		return enabled;
	}
	
	private final ChoiceIdentifier createCodec() {
		// Only the OUI and manufacturer ID come from this instance; the remaining fields are fixed
		// values.
		return new ChoiceIdentifier(new ExtendedRecord(
			new CountField(-536870912), new IntValue(32768),
			new Int32(0x80000000), new Version(0),
			new Int32(0x80000000), AttributeFactories.createOuiManufacturerId(oui, manufacturerId),
			new SmallValue(0), new DataBlock(new IntValue(0),
			new BaseRecord(0), new BaseRecord(0)), new Component()));
	}
	
	/**
	 * Static, so the name is shared by all instances; getAgentName returns null until this is
	 * called.
	 */
	public static final void setAgentName(String name) {
		agentName = name;
	}
	
	/**
	 * Sets a static flag on PmStoreObject, so it affects every Nexus in the process.
	 */
	public static final void setStrictMode(boolean enable) {
		PmStoreObject.setClearEnabled(enable);
	}
	
	public static final void setExtended(boolean enable) {
		PmStoreObject.setInstanceClearEnabled(enable);
	}
	
	public static final void setVerbose(boolean x) {
		verbose = x;
	}
	
	private final ApduSession toNexusSession(Session conn) {
		ApduSession session;
		
		// The cast runs only after instanceof succeeds; a session of another Nexus, or of another
		// type, ends in IllegalArgumentException.
		if ((conn instanceof ApduSession) && 
			((session = (ApduSession) conn).getFsm().getObjectTable() == this))
			return session;
		throw new IllegalArgumentException();
	}
	
	@Override
	public final Session createSession(Channel channel) {
		logger.log(LogLevel.Info, LogCategory.Transport, 
			"Accepting connection via nexus: " + channel);
		// Passes this instance to the session, which is what toNexusSession later compares
		// against.
		return new ApduSession(this, channel);
	}
	
	/**
	 * Constructs a ConfigReport from the MDS attribute values and the list
	 * of reported objects.
	 * 
	 * @param reportId first MDS attribute value
	 * @param reportNo second MDS attribute value
	 * @param events the reported objects
	 * @return a ConfigReport 
	 */
	final ConfigReport newConfigReport(OctetString reportId, SmallValue reportNo,
			RecordList events) {
		return new ConfigReport(reportId, reportNo, events);
	}
	
	public final Calendar getCalendar(Session conn) {
		// Throws IllegalArgumentException for a session that did not come from this Nexus.
		return toNexusSession(conn).getSessionTime();
	}

	final ChoiceIdentifier getCodec() {
		return codec;
	}
	
	public final long getManufacturerId() {
		return manufacturerId;
	}
	
	public final int getOui() {
		return oui;
	}
}

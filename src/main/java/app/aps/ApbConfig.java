package app.aps;

import app.http.XmlHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class parses and holds an APB config per the continua APS-CDC spec
 */
public class ApbConfig {

	enum ApsState {
		NEW,
		ENABLED,
		TERMINATED
	};

	public enum ConnectionState {
		NONE,		// Never Connected
		CONNECTED,	// Connected
		CLOSED,		// Closed
		LOST,		// We've lost the other endpoint
		INACTIVE
	};

	//=============================================================================
    String prefix = "aps";
    String extraXml = "";
    String name = "NoName";
    
    ConnectionState connectionState = ConnectionState.NONE;
    
    
    String wanApbi;
    String ahdApbi;
    String exchangeUrl;
    ApsState state;
    
    String clientId;
    String ahdCredential;
    
    //Example: PT86400S
    long expirationTime;     		// Expiration time
    long requiredResponseTime;    // How long the server has to respond

    String supportedMechanisms = "";
    String exchangeMechanism = "";
    String shoulderTapMechanism = "";

    //=============================================================================
    //Storage for SMS shoulder tap mechanism
    String msisdn = "";
    String smsHeaderDstPort = "";
    String smsApplicationId = "";
    
    //=============================================================================
    static String defaultNamespace;
    
    //=============================================================================
    public static void setDefaultNamespace(String namespace) {
        defaultNamespace = namespace;
    }

    //=============================================================================
    // Read the entire ABP config
    public ApbConfig(String data) {
        if (data == null || data.isEmpty()) {
        	throw(new IllegalArgumentException("The APB xml string is null or empty"));
        }

        // Escape bare ampersands so the string can be parsed
        if (data.contains("&") && !data.contains("&amp;")) {
        	// Only runs when no "&amp;" appears anywhere. It rewrites every ampersand that does not
        	// start a predefined entity or a character reference, so "a&b" becomes "a&amp;b" and
        	// "&lt;" is kept.
        	data = data.replaceAll("&(?!(?:lt|gt|quot|apos);|#[0-9]+;|#[xX][0-9a-fA-F]+;)", "&amp;");
        }
        
        // Must run first: it sets prefix, reads the mechanism fields and fills extraXml, and it
        // returns false when the data does not parse.
        if (!extractExtraXml(data)) {
        	throw(new IllegalArgumentException("Bad apbXml string could not be parsed."));
        }

        String pre = "";
        try {
            // A WAN server writes prefixed elements; toXml writes them without a prefix
            if (!prefix.isEmpty() && data.contains("<"+prefix+":WANAPBI")) {
                pre = prefix+":";
            }
            
            // This is the same string extractExtraXml already parsed, so d is not null here.
            Document d = XmlHelper.parseDocument(data);
            Element e = d.getDocumentElement();

            String value = XmlHelper.getElementValue(e, pre+"WANAPBI");
            if (value != null) {
                wanApbi = value;
            }
            
            value = XmlHelper.getElementValue(e, pre+"AHDAPBI");
            if (value != null) {
                ahdApbi = value;
            }

            value = XmlHelper.getElementValue(e, pre+"APSExchangeURL");
            if (value != null) {
                exchangeUrl = value;
            }

            value = XmlHelper.getElementValue(e, pre+"APSState");
            if (value != null) {
                // An unknown state name is ignored, so state keeps its previous value, which is
                // null for a new object.
                setState(value);
            }

            value = XmlHelper.getElementValue(e, pre+"clientId");
            if (value != null) {
                clientId = value;
            }

            value = XmlHelper.getElementValue(e, pre+"AHDCredential");
            if (value != null) {
                ahdCredential = value;
            }
            
            //Get the expiration time
            value = XmlHelper.getElementValue(e, pre+"expirationTime");
            if (value != null) {
                // Precise mode rejects year and month designators. A malformed value leaves the
                // field at 0 rather than failing.
                Duration dur = new Duration(value, true);
                expirationTime = dur.getSeconds();
            }
            
            //Get the required response time
            value = XmlHelper.getElementValue(e, pre+"requiredResponseTime");
            if (value != null) {
                Duration dur = new Duration(value, true);
                requiredResponseTime = dur.getSeconds();
            }

        } catch (DOMException  ex) {
        	throw(new IllegalArgumentException("Bad entry threw a DOMException. Message: " + ex.getMessage()));
        } catch (Exception  ex) {
        	// Every failure, including a NullPointerException, becomes an IllegalArgumentException
        	// carrying only the message.
        	throw(new IllegalArgumentException("Generic Exception creating APS - Message: " + ex.getMessage()));
        }
    }

    //=============================================================================
    // Read the supported mechanisms from the ABP config and load the parts we are interested in.

    private void readMechanisms(Element e) {
        String value;
        String pre = "";

        if (!prefix.isEmpty() && e.getElementsByTagName(prefix+":supportedMH").getLength() > 0) {
            pre = prefix+":";
        }

        value = XmlHelper.getElementValue(e, pre+"supportedMH");
        if (value != null) {
        	supportedMechanisms = value;
        }
            
        value = XmlHelper.getElementValue(e, pre+"exchangeMechanism");
        if (value != null) {
        	exchangeMechanism = value;
        }

        value = XmlHelper.getElementValue(e, pre+"shoulderTapMechanism");
        if (value != null) {
        	shoulderTapMechanism = value;
        }

        //If the shoulder tap mechanism is SMS, we need to look for additional parameters
        if (shoulderTapMechanism.contains("SMS")) {
            value = XmlHelper.getElementValue(e, pre+"MSISDN");
            if (value != null) {
            	msisdn = value;
            }
            
            value = XmlHelper.getElementValue(e, pre+"SMSHeaderDstPort");
            if (value != null) {
            	smsHeaderDstPort = value;
            }
            
            value = XmlHelper.getElementValue(e, pre+"SMSApplicationId");
            if (value != null) {
            	smsApplicationId = value;
            }
        }
    }


    //=============================================================================
    public String getMessagePath(String messageId) {

        // Example: wanApbi "W1", ahdApbi "A2", messageId "7" gives "pcha/message/W1/A2/7". A null
        // field appears as "null".
        return "pcha/message/"+wanApbi+"/"+ahdApbi+"/"+messageId;
    }


    //=============================================================================
    public String getResponsePath(String responseId) {

        return "pcha/response/"+wanApbi+"/"+ahdApbi+"/"+responseId;
    }

    //=============================================================================
    public String getStatusPath() {

        return "pcha/status/"+wanApbi+"/"+ahdApbi;
    }

    //=============================================================================
    public String getAhdCredential() {

        return ahdCredential; 
    }

    //=============================================================================
    //Create an APB config xml document
    public String toXml() {
        String pre = "";

        if (prefix.isEmpty()) {
            pre = prefix;
        } else {
            pre = prefix+":";
        }

        // Child elements are written without a prefix. extraXml goes back in where it was cut,
        // before WANAPBI, and durations go out as PT<seconds>S, which Duration reads back.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<"+pre+"APB xmlns"+(prefix.isEmpty() ? "" : ":"+prefix)+"=\"http://continuaalliance.org/aps-cdc\" " +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xsi:schemaLocation=\"http://continuaalliance.org/aps-cdc http://www.continuaalliance.org/hData/APS/2013/01/APBConfigResource.xsd\">\n" +
                extraXml +
                "<WANAPBI>" + escapeXml(wanApbi) + "</WANAPBI>\n" +
                "<AHDAPBI>" + escapeXml(ahdApbi) + "</AHDAPBI>\n" +
                "<APSExchangeURL>" + escapeXml(exchangeUrl) + "</APSExchangeURL>\n" +
                "<APSState>" + getState() + "</APSState>\n" +
                "<expirationTime>PT" + expirationTime + "S</expirationTime>\n" +
                "<requiredResponseTime>PT" + requiredResponseTime + "S</requiredResponseTime>\n" +
                "<clientId>" + escapeXml(clientId) + "</clientId>\n" +
                "<AHDCredential>" + escapeXml(ahdCredential) + "</AHDCredential>\n" +
                "</"+pre+"APB>";
    }

    //=============================================================================
    // Escape a value for use as element text
    private static String escapeXml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    //=============================================================================
    // Read the prefix string from the xml namespace.
    public String parsePrefix(String data) {
        Document doc = XmlHelper.parseDocument(data);
        Element element = doc.getDocumentElement();

        if (element == null) {
            return null;
        } else {
            return getPrefixFromElement(element);
        }
    }

    //=============================================================================
    // Read the prefix string from the xml namespace.
    String getPrefixFromElement(Element element) {

        // Look for the attribute that declares the APS namespace.
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            String namespace = element.getAttributes().item(i).getNodeValue();
            if (!namespace.equalsIgnoreCase("http://continuaalliance.org/aps-cdc")) {
                continue;
            }
            // "xmlns:aps" gives "aps", while "xmlns" or any unprefixed attribute gives "". For
            // "a:b:c" only "b" is returned.
            String namespaceKey = element.getAttributes().item(i).getNodeName();
    
            if (!namespaceKey.isEmpty()) {
                // Return the prefix from the namespaceKey
                if (!namespaceKey.contains(":")) {
                    return "";
                } else {
                    String[] parts = namespaceKey.split(":");
                    return parts[1];
                }
            }
        }
        return "";
    }

    //=============================================================================
    public String getState()
    {
        // Returns null while state is still null.
        return state == null ? null : state.toString();
    }

    //=============================================================================
    public ConnectionState getConnectionState()
    {
        return connectionState;
    }

    //=============================================================================
    public String getAhdApbi()
    {
        return ahdApbi;
    }

    //=============================================================================
    public String getClientId()
    {
        return clientId;
    }

    //=============================================================================
    public String getExchangeUrl()
    {
        return exchangeUrl;
    }
    
    //=============================================================================
    public List<String> getSupportedMechanisms()
    {
    	List<String> mechanisms = new ArrayList<String>();
    	// "HTTP SMS" gives [HTTP, SMS]. An empty string gives a list holding one empty string, and
    	// doubled spaces give empty entries.
    	String[] mechs = supportedMechanisms.split(" ");
    	
    	for (int i=0; i < mechs.length; i++) {
    		mechanisms.add(mechs[i]);
    	}

        return mechanisms;
    }

    //=============================================================================
    public String getWanApbi()
    {
        return wanApbi;
    }
    
    
    //=============================================================================
    // Set the APS state from its name; returns false if the name is unknown
    public boolean setState(String state)
    {
    	ApsState newState = ApsState.NEW;;
    	
        // Matching is case insensitive, so "enabled" sets ENABLED. An unmatched name returns false
        // and leaves state unchanged.
        if (!state.equalsIgnoreCase(ApsState.NEW.toString())) {
        	newState = ApsState.ENABLED;
            if (!state.equalsIgnoreCase(ApsState.ENABLED.toString())) {
            	newState = ApsState.TERMINATED;
                if (!state.equalsIgnoreCase(ApsState.TERMINATED.toString())) {
                	return false;
                }
            }
        }
        
        this.state = newState;
        return true;
    }
    
    //=============================================================================
    // Read the extra XML elements from the ABP config so we can output them again later
    // This is the xml from the supportedMH element up to WANAPBI (or the end of the APB)
    boolean extractExtraXml(String data) {
            int wanApbiLoc = 0;
            int mechanismsLoc = 0;

            // Parse the xml so we can read the prefix and mechanisms
            Document doc = XmlHelper.parseDocument(data);
            if (doc == null) {
                return false;
            }

            // Pull the first element so we can get prefix and mechanism items
            Element element  = doc.getDocumentElement();
            // These side effects remain even when this method later returns false.
            prefix = getPrefixFromElement(element);
            readMechanisms(element);

            mechanismsLoc = data.indexOf("supportedMH");
            wanApbiLoc = data.indexOf("WANAPBI");

            if (mechanismsLoc > 0) {
                // Grab the start of the element; the extra xml begins there
                mechanismsLoc = data.lastIndexOf("<", mechanismsLoc);

                if (wanApbiLoc > 0) {
                    // extraXml ends just before the first WANAPBI tag and covers everything
                    // between the two tags.
                    wanApbiLoc = data.lastIndexOf("<", wanApbiLoc);
                } else {
                    // we have to find the end of the APB xml
                    String prefix = parsePrefix(data);
                    String apbString = "";
                    if (prefix.isEmpty()) {
                        apbString = prefix;
                    } else {
                        apbString = prefix+":";
                    }
                    String closeApb = "</"+apbString+"APB>";
                    wanApbiLoc = data.lastIndexOf(closeApb);
                    if (wanApbiLoc < 0) {
                        // With no closing APB tag, everything from supportedMH to the end of the
                        // string is kept.
                        extraXml = data.substring(mechanismsLoc);
                        return true;
                    }
                }
            }
            // Without any "supportedMH" text, mechanismsLoc stays -1 and this returns false, so
            // the constructor rejects the data.
            if ((mechanismsLoc != -1) && (wanApbiLoc >= mechanismsLoc))
            {
                extraXml = data.substring(mechanismsLoc, wanApbiLoc);
                return true;
            }
            return false;
        }

    // =============================================================================
    public boolean setConnectionState(String state) {
        ConnectionState newState = ConnectionState.NONE;

        // Matching is case insensitive; an unmatched name returns false.
        if (!state.equalsIgnoreCase(ConnectionState.NONE.toString())) {
            newState = ConnectionState.CONNECTED;
            if (!state.equalsIgnoreCase(ConnectionState.CONNECTED.toString())) {
                newState = ConnectionState.CLOSED;
                if (!state.equalsIgnoreCase(ConnectionState.CLOSED.toString())) {
                    newState = ConnectionState.LOST;
                    if (!state.equalsIgnoreCase(ConnectionState.LOST.toString())) {
                        newState = ConnectionState.INACTIVE;
                        if (!state.equalsIgnoreCase(ConnectionState.INACTIVE.toString())) {
                            return false;
                        }
                    }
                }
            }
        }

        connectionState = newState;
        return true;
    }

    //=============================================================================
    /* Parses a duration such as PT86400S. Precise durations may not contain year or
       month designators and are converted into a total number of seconds. */

    public class Duration {
        private int years = 0;          // If precise, 0
        private int months = 0;         // If precise, 0
        private int days = 0;           // If precise, this will be converted into seconds
        private int hours = 0;          // If precise, this will be converted into seconds
        private int minutes = 0;        // If precise, this will be converted into seconds
        private int seconds = 0;        // If precise, this will be converted into seconds
        private long totalSeconds = 0;  // If precise, valid value.  Else zero
        private String text;
        private boolean negative;
        private boolean precise = false;

        public Duration(String duration, boolean precise) {
            this.precise = precise;
            try {
                text = duration;
                String num = "";
                negative = ((String) text.subSequence(0, 1)).matches("[-]");
                // Without a 'T', as in "P1D", the whole text is the date part.
                int timeStart = text.indexOf("T");
                if (timeStart < 0) timeStart = text.length();

                String datePart = duration.substring(0, timeStart);
                String timePart = text.substring(timeStart);

                // Convert the date part of the duration
                for (int i = 0; i < datePart.length(); i++) {
                    char[] c = new char[1];
                    c[0] = datePart.charAt(i);
                    String token = new String(c);

                    if (token.matches("\\d")) {
                        // We got a number.  Add it onto the num for later conversion
                        num = num + token;

                    } else {
                        if (token.matches("[Yy]")) {
                            if (precise) {
                                // Only the date part is checked here. 'M' before 'T' means months
                                // and after 'T' means minutes, because the two parts are scanned
                                // separately.
                                throw (new Exception("Precise durations shall not contain Y designators"));
                            }
                            // A designator with no digits before it, such as "PTS", makes parseInt
                            // throw, and the whole duration yields 0.
                            years = Integer.parseInt(num);
                        } else if (token.matches("[Mm]")) {
                            if (precise) {
                                throw (new Exception("Precise durations shall not contain M designators"));
                            }
                            months = Integer.parseInt(num);
                        } else if (token.matches("[Dd]")) {
                            days = Integer.parseInt(num);
                        } else {
                            // Characters such as 'P' and '-' are skipped without clearing num.
                            continue;
                        }
                        num = "";
                    }
                }

                // Convert the time part of the duration
                for (int i = 0; i < timePart.length(); i++) {
                    char[] c = new char[1];
                    c[0] = timePart.charAt(i);
                    String token = new String(c);

                    if (token.matches("\\d")) {
                        // We got a number.  Add it onto the num for later conversion
                        num = num + token;

                    } else {
                        if (token.matches("[Hh]")) {
                            hours = Integer.parseInt(num);
                        } else if (token.matches("[Mm]")) {
                            minutes = Integer.parseInt(num);
                        } else if (token.matches("[Ss]")) {
                            seconds = Integer.parseInt(num);
                        } else {
                            continue;
                        }
                        num = "";
                    }
                }

                if (precise) {
                    // Convert to total seconds
                    totalSeconds = seconds + ((hours + (days * 24)) * 60 + minutes) * 60;
                    if (negative) {
                        totalSeconds = -totalSeconds;
                    }
                }

            } catch (Exception e) {
                // Just return
            }
        }

        public long getSeconds() {
            return totalSeconds;
        }
    }
}

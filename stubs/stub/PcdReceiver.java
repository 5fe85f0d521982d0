/*
 * Runs a PCD-01 receiver and a WS-Trust token service on loopback over HTTP and HTTPS, with both
 * paths going through serve, which reads a POST body and hands it to receive or issue. serve then
 * writes the returned Reply (status and SOAP body). issue records every assertion it creates in
 * the issued map under its ID, and checkAssertion in receive looks that record up. A secured
 * upload therefore works only after this same instance has issued the assertion and before it
 * expires. receive stores the HL7 text in received only after the SOAP checks pass, then builds
 * the ACK with acknowledge. acknowledge checks MSH first and calls checkBody only when MSH passes.
 * fail writes code, location and detail into a three-slot array, and the first rule that fails
 * decides whether the ACK carries AE plus an ERR segment and whether the answer is a 400 fault.
 */
package stub;

/*
 * Stand-in for the two hosts of the PCD-01 upload, on loopback:
 *  - an IHE PCD-01 receiver (Device Observation Consumer): SOAP 1.2 with WS-Addressing, action
 *    urn:ihe:pcd:2010:CommunicatePCDData, body <CommunicatePCDData xmlns="urn:ihe:pcd:dec:2010">
 *    holding one HL7 v2 ORU^R01. It answers an HL7 ACK in <CommunicatePCDDataResponse>: MSA|AA
 *    with the message control id (HTTP 200), or MSA|AE with an ERR segment inside a SOAP Sender
 *    fault (HTTP 400) for a message it cannot parse or, once setKnownPatients has named the
 *    patient ids it serves, for a message whose PID-3 id is not one of them (ERR 204^Unknown key
 *    identifier at PID^1^3). The app reads only the HTTP status (PcdSendTask: non-200 = upload
 *    error, shown with the body), so an AE ACK travels in the fault, never in a 200 answer;
 *  - a WS-Trust (2005/02) security token service: it checks the wsse:UsernameToken (and the
 *    wsu:Timestamp expiry) and issues a SAML 2.0 assertion whose Conditions carry NotOnOrAfter, or
 *    answers a SOAP 1.2 fault with subcode wsse:FailedAuthentication / wsse:MessageExpired.
 * Both listen on plain HTTP and on HTTPS (certificate for localhost, see StandInTls) with the same
 * paths /pcd01 and /sts. Over HTTPS the receiver requires an assertion this STS issued and has not
 * expired; over HTTP it checks one only if the request carries it.
 * Trust: a test host calls StandInTls.trustStandIns() before the secured upload (see there).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PcdReceiver implements AutoCloseable {

    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String WSA = "http://www.w3.org/2005/08/addressing";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    static final String WST = "http://schemas.xmlsoap.org/ws/2005/02/trust";
    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String PCD = "urn:ihe:pcd:dec:2010";
    static final String PCD_ACTION = "urn:ihe:pcd:2010:CommunicatePCDData";
    private static final DateTimeFormatter XML_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter HL7_TIME =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmssZ").withZone(ZoneOffset.UTC);
    private static final Pattern DTM = Pattern.compile("\\d{4}(\\d{2}){0,5}(\\.\\d{1,4})?([+-]\\d{4})?");
    private static final Pattern NM = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)");

    /** An assertion this STS issued. */
    private static final class Issued {
        final String user;
        final String notOnOrAfter;
        final long expires;

        Issued(String user, String notOnOrAfter, long expires) {
            this.user = user;
            this.notOnOrAfter = notOnOrAfter;
            this.expires = expires;
        }
    }

    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final String stsUser;
    private final String stsPassword;
    private volatile long tokenLifetimeMillis = 30 * 60_000L;
    private final Map<String, Issued> issued = new ConcurrentHashMap<>();
    private final Set<String> knownPatients = ConcurrentHashMap.newKeySet();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger ackCount = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pcd-receiver");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer http;
    private final HttpsServer https;

    /** Starts both listeners; the STS accepts exactly this user name and password. */
    public PcdReceiver(String stsUser, String stsPassword) throws IOException {
        this.stsUser = stsUser;
        this.stsPassword = stsPassword;
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        http = HttpServer.create(loopback, 0);
        https = HttpsServer.create(loopback, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/pcd01", exchange -> serve(exchange, this::receive));
            server.createContext("/sts", exchange -> serve(exchange, this::issue));
            server.setExecutor(pool);
            server.start();
        }
    }

    public String httpBase() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public String httpsBase() {
        return "https://localhost:" + https.getAddress().getPort();
    }

    /** The plain receiver URL (the app sends to it through PcdSoapClient). */
    public String pcdUrl() {
        return httpBase() + "/pcd01";
    }

    /** The secured receiver URL (the app sends to it through SamlTokenStore). */
    public String securePcdUrl() {
        return httpsBase() + "/pcd01";
    }

    public String stsUrl() {
        return httpsBase() + "/sts";
    }

    /** How long issued assertions stay valid (default 30 minutes). */
    public void setTokenLifetime(long millis) {
        tokenLifetimeMillis = millis;
    }

    /** Serve only these patient ids (PID-3, first component); none (the default) = every patient. */
    public void setKnownPatients(String... ids) {
        knownPatients.clear();
        knownPatients.addAll(Arrays.asList(ids));
    }

    /** The HL7 messages received so far (CR-separated segments), in order, including rejected ones. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    public int tokensIssued() {
        return issued.size();
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange exchange, BiFunction<HttpExchange, String, Reply> handler) throws IOException {
        try {
            Reply reply = "POST".equals(exchange.getRequestMethod())
                    ? handler.apply(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : new Reply(405, "");
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    // ---- PCD-01 receiver

    private Reply receive(HttpExchange exchange, String body) {
        Document doc = parse(body);
        Reply wrong = checkEnvelope(doc);
        if (wrong != null) return wrong;
        String messageId = text(doc.getDocumentElement(), WSA, "MessageID");
        String action = text(doc.getDocumentElement(), WSA, "Action");
        if (action != null && !action.equals(PCD_ACTION)) {
            return fault(messageId, "env:Sender", "wsa:ActionNotSupported", "The action " + action + " is not supported", null);
        }
        Element security = first(doc.getDocumentElement(), WSSE, "Security");
        Element assertion = security == null ? null : first(security, SAML, "Assertion");
        if (assertion != null || exchange instanceof HttpsExchange) {
            String problem = checkAssertion(assertion);
            if (problem != null) {
                return fault(messageId, "env:Sender",
                        assertion == null ? "wsse:InvalidSecurity" : "wsse:InvalidSecurityToken", problem, null);
            }
        }
        Element data = first(doc.getDocumentElement(), PCD, "CommunicatePCDData");
        if (data == null) {
            return fault(messageId, "env:Sender", null, "The body holds no CommunicatePCDData", null);
        }
        String hl7 = data.getTextContent().strip();
        received.add(hl7);
        String[] error = new String[3]; // code^text, location, detail
        String ack = acknowledge(hl7, error);
        String response = "<CommunicatePCDDataResponse xmlns=\"" + PCD + "\">" + xml(ack) + "</CommunicatePCDDataResponse>";
        if (error[0] == null) {
            return new Reply(200, envelope(PCD_ACTION + "Response", messageId, response));
        }
        return fault(messageId, "env:Sender", null, "HL7 message rejected: " + error[2], response);
    }

    /** Null if the assertion is one this STS issued, unchanged and not expired; else why not. */
    private String checkAssertion(Element assertion) {
        if (assertion == null) return "The message carries no SAML assertion";
        Issued known = issued.get(assertion.getAttribute("ID"));
        if (known == null) return "The SAML assertion was not issued by this STS";
        Element conditions = first(assertion, SAML, "Conditions");
        if (conditions == null || !known.notOnOrAfter.equals(conditions.getAttribute("NotOnOrAfter"))
                || !known.user.equals(text(assertion, SAML, "NameID"))) {
            return "The SAML assertion was altered";
        }
        if (System.currentTimeMillis() >= known.expires) return "The SAML assertion has expired";
        return null;
    }

    /**
     * The ACK for an HL7 v2 message: MSA|AA, or MSA|AE plus ERR when a rule fails. Rules: the first
     * segment is MSH with encoding characters; MSH-7 is a DTM; MSH-9 is ORU^R01; MSH-10 is set;
     * MSH-12 is a 2.x version; every segment id is three capitals/digits; PID, OBR and OBX come in
     * that order; PID-3 names a known patient (setKnownPatients); every OBX has OBX-3, and an NM
     * OBX holds only numbers in OBX-5.
     */
    private String acknowledge(String hl7, String[] error) {
        List<String> segments = new ArrayList<>();
        for (String segment : hl7.split("[\r\n]+")) {
            if (!segment.isEmpty()) segments.add(segment);
        }
        char fs = '|';
        String enc = "^~\\&";
        String[] msh = {"MSH", enc};
        if (segments.isEmpty() || !segments.get(0).startsWith("MSH") || segments.get(0).length() < 8) {
            fail(error, "100^Segment sequence error", "MSH", "the message does not start with an MSH segment");
        } else {
            fs = segments.get(0).charAt(3);
            msh = split(segments.get(0), fs);
            if (msh[1].length() < 4 || msh[1].indexOf(fs) >= 0) {
                fail(error, "102^Data type error", "MSH^1^2", "MSH-2 holds no encoding characters");
                msh[1] = enc;
            }
            enc = msh[1];
        }
        String[] type = split(field(msh, 9), enc.charAt(0));
        if (error[0] != null) {
            // reported above
        } else if (!DTM.matcher(field(msh, 7)).matches()) {
            fail(error, field(msh, 7).isEmpty() ? "101^Required field missing" : "102^Data type error", "MSH^1^7",
                    "MSH-7 is no date/time");
        } else if (!type[0].equals("ORU") || type.length < 2 || !type[1].equals("R01")) {
            fail(error, "200^Unsupported message type", "MSH^1^9", "only ORU R01 messages are received");
        } else if (field(msh, 10).isEmpty()) {
            fail(error, "101^Required field missing", "MSH^1^10", "MSH-10 has no message control id");
        } else if (!field(msh, 12).startsWith("2.")) {
            fail(error, "203^Unsupported version id", "MSH^1^12", "MSH-12 names no HL7 v2 version");
        } else {
            checkBody(segments, fs, enc, error);
        }

        String sep = String.valueOf(fs);
        String version = field(msh, 12).isEmpty() ? "2.6" : field(msh, 12);
        StringBuilder ack = new StringBuilder("MSH").append(sep).append(enc).append(sep)
                .append(field(msh, 5).isEmpty() ? "PCD01-RECEIVER" : field(msh, 5)).append(sep).append(field(msh, 6))
                .append(sep).append(field(msh, 3)).append(sep).append(field(msh, 4)).append(sep)
                .append(HL7_TIME.format(Instant.now())).append(sep).append(sep)
                .append(String.join(String.valueOf(enc.charAt(0)), "ACK", type.length > 1 ? type[1] : "", "ACK")).append(sep)
                .append("ACK").append(ackCount.incrementAndGet()).append(sep).append("P").append(sep).append(version)
                .append('\r');
        ack.append("MSA").append(sep).append(error[0] == null ? "AA" : "AE").append(sep).append(field(msh, 10)).append('\r');
        if (error[0] != null) {
            String[] code = error[0].split("\\^");
            char cs = enc.charAt(0);
            ack.append("ERR").append(sep).append(sep).append(error[1].replace('^', cs)).append(sep)
                    .append(code[0]).append(cs).append(code[1]).append(cs).append("HL70357").append(sep).append("E")
                    .append(sep).append(sep).append(sep).append(sep).append(hl7Escape(error[2], fs, enc)).append('\r');
        }
        return ack.toString();
    }

    private void checkBody(List<String> segments, char fs, String enc, String[] error) {
        Pattern segmentId = Pattern.compile("[A-Z][A-Z0-9]{2}(" + Pattern.quote(String.valueOf(fs)) + ".*)?");
        int pid = -1, obr = -1, obx = -1;
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            if (!segmentId.matcher(segment).matches()) {
                fail(error, "100^Segment sequence error", "", "segment " + (i + 1) + " has no segment id");
                return;
            }
            String id = segment.substring(0, 3);
            if (id.equals("PID") && pid < 0) pid = i;
            if (id.equals("OBR") && obr < 0) obr = i;
            if (id.equals("OBX") && obx < 0) obx = i;
        }
        if (pid < 0 || obr < pid || obx < obr) {
            fail(error, "100^Segment sequence error", pid < 0 ? "PID" : obr < pid ? "OBR" : "OBX",
                    "an ORU R01 needs PID, OBR and OBX segments in that order");
            return;
        }
        String patient = split(at(split(segments.get(pid), fs), 3), enc.charAt(0))[0];
        if (!knownPatients.isEmpty() && !knownPatients.contains(patient)) {
            fail(error, "204^Unknown key identifier", "PID^1^3", "patient " + patient + " is not known to this receiver");
            return;
        }
        int count = 0;
        for (String segment : segments) {
            if (!segment.startsWith("OBX")) continue;
            count++;
            String[] f = split(segment, fs);
            if (at(f, 3).isEmpty()) {
                fail(error, "101^Required field missing", "OBX^" + count + "^3", "OBX " + count + " has no observation identifier");
                return;
            }
            if (at(f, 2).equals("NM")) {
                for (String value : split(at(f, 5), enc.charAt(1))) {
                    if (!value.isEmpty() && !NM.matcher(value).matches()) {
                        fail(error, "102^Data type error", "OBX^" + count + "^5", "OBX " + count + " value " + value + " is not a number");
                        return;
                    }
                }
            }
        }
    }

    private static void fail(String[] error, String code, String location, String detail) {
        error[0] = code;
        error[1] = location;
        error[2] = detail;
    }

    private static String[] split(String text, char separator) {
        return text.split(Pattern.quote(String.valueOf(separator)), -1);
    }

    private static String at(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    /** MSH-n: the field separator itself is MSH-1, so MSH-n is the (n-1)th split part. */
    private static String field(String[] msh, int n) {
        return at(msh, n - 1);
    }

    private static String hl7Escape(String text, char fs, String enc) {
        char esc = enc.charAt(2);
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // \F\ field, \S\ component, \R\ repetition, \E\ escape, \T\ subcomponent separator
            int kind = c == fs ? 0 : enc.substring(0, 4).indexOf(c) + 1;
            if (kind > 0 || c == fs) out.append(esc).append("FSRET".charAt(kind)).append(esc);
            else out.append(c);
        }
        return out.toString();
    }

    // ---- STS

    private Reply issue(HttpExchange exchange, String body) {
        Document doc = parse(body);
        Reply wrong = checkEnvelope(doc);
        if (wrong != null) return wrong;
        Element envelope = doc.getDocumentElement();
        String messageId = text(envelope, WSA, "MessageID");
        Element request = first(envelope, WST, "RequestSecurityToken");
        if (request == null || !(WST + "/Issue").equals(text(request, WST, "RequestType"))) {
            return fault(messageId, "env:Sender", "wst:InvalidRequest", "Only RequestSecurityToken Issue requests are served", null);
        }
        Element security = first(envelope, WSSE, "Security");
        Element token = security == null ? null : first(security, WSSE, "UsernameToken");
        if (token == null) {
            return fault(messageId, "env:Sender", "wsse:InvalidSecurity", "The request carries no UsernameToken", null);
        }
        String expires = text(security, WSU, "Expires");
        try {
            if (expires != null && Instant.parse(expires).isBefore(Instant.now())) {
                return fault(messageId, "env:Sender", "wsse:MessageExpired", "The message has expired", null);
            }
        } catch (DateTimeParseException e) {
            return fault(messageId, "env:Sender", "wsse:InvalidSecurity", "The timestamp is not a date/time", null);
        }
        Element password = first(token, WSSE, "Password");
        String passwordType = password == null ? "" : password.getAttribute("Type");
        // The WS-Security UsernameToken profile also defines PasswordDigest. This stub refuses any
        // Type other than PasswordText with UnsupportedSecurityToken, while a Password with no
        // Type attribute is compared as plain text.
        if (!passwordType.isEmpty() && !passwordType.endsWith("#PasswordText")) {
            return fault(messageId, "env:Sender", "wsse:UnsupportedSecurityToken", "Only PasswordText is supported", null);
        }
        String user = text(token, WSSE, "Username");
        if (!stsUser.equals(user) || password == null || !stsPassword.equals(password.getTextContent())) {
            return fault(messageId, "env:Sender", "wsse:FailedAuthentication",
                    "The security token could not be authenticated or authorized", null);
        }
        Element appliesTo = first(request, "http://schemas.xmlsoap.org/ws/2004/09/policy", "AppliesTo");
        String audience = appliesTo == null ? null : text(appliesTo, WSA, "Address");

        long now = System.currentTimeMillis();
        long end = now + tokenLifetimeMillis;
        String id = "_" + UUID.randomUUID();
        String created = XML_TIME.format(Instant.ofEpochMilli(now));
        String notOnOrAfter = XML_TIME.format(Instant.ofEpochMilli(end));
        issued.put(id, new Issued(user, notOnOrAfter, end));
        String host = exchange.getRequestHeaders().getFirst("Host");
        String assertion = "<saml:Assertion xmlns:saml=\"" + SAML + "\" ID=\"" + id + "\" IssueInstant=\"" + created
                + "\" Version=\"2.0\"><saml:Issuer>" + xml((exchange instanceof HttpsExchange ? "https://" : "http://") + host + "/sts")
                + "</saml:Issuer><saml:Subject><saml:NameID>" + xml(user) + "</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"/></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + created + "\" NotOnOrAfter=\"" + notOnOrAfter + "\">"
                + (audience == null ? "" : "<saml:AudienceRestriction><saml:Audience>" + xml(audience) + "</saml:Audience></saml:AudienceRestriction>")
                + "</saml:Conditions><saml:AuthnStatement AuthnInstant=\"" + created + "\"><saml:AuthnContext>"
                + "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef>"
                + "</saml:AuthnContext></saml:AuthnStatement></saml:Assertion>";
        String response = "<wst:RequestSecurityTokenResponse xmlns:wst=\"" + WST + "\" xmlns:wsu=\"" + WSU + "\">"
                + "<wst:TokenType>http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0</wst:TokenType>"
                + "<wst:RequestedSecurityToken>" + assertion + "</wst:RequestedSecurityToken>"
                + "<wst:Lifetime><wsu:Created>" + created + "</wsu:Created><wsu:Expires>" + notOnOrAfter
                + "</wsu:Expires></wst:Lifetime></wst:RequestSecurityTokenResponse>";
        return new Reply(200, envelope(WST + "/RSTR/Issue", messageId, response));
    }

    // ---- SOAP and XML

    private Reply checkEnvelope(Document doc) {
        if (doc == null) return fault(null, "env:Sender", null, "The request is not well-formed XML", null);
        Element root = doc.getDocumentElement();
        if (!"Envelope".equals(root.getLocalName()) || !SOAP12.equals(root.getNamespaceURI())) {
            return fault(null, "env:VersionMismatch", null, "Only SOAP 1.2 envelopes are accepted", null);
        }
        return null;
    }

    private static String envelope(String action, String relatesTo, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"" + SOAP12 + "\" xmlns:wsa=\"" + WSA
                + "\" xmlns:wsse=\"" + WSSE + "\" xmlns:wst=\"" + WST + "\"><env:Header><wsa:Action env:mustUnderstand=\"1\">"
                + action + "</wsa:Action>" + (relatesTo == null ? "" : "<wsa:RelatesTo>" + xml(relatesTo) + "</wsa:RelatesTo>")
                + "</env:Header><env:Body>" + body + "</env:Body></env:Envelope>";
    }

    /** A SOAP 1.2 fault: HTTP 400 for Sender faults, 500 otherwise. */
    private static Reply fault(String relatesTo, String code, String subcode, String reason, String detail) {
        String fault = "<env:Fault><env:Code><env:Value>" + code + "</env:Value>"
                + (subcode == null ? "" : "<env:Subcode><env:Value>" + subcode + "</env:Value></env:Subcode>")
                + "</env:Code><env:Reason><env:Text xml:lang=\"en\">" + xml(reason) + "</env:Text></env:Reason>"
                + (detail == null ? "" : "<env:Detail>" + detail + "</env:Detail>") + "</env:Fault>";
        return new Reply(code.equals("env:Sender") ? 400 : 500,
                envelope("http://www.w3.org/2005/08/addressing/soap/fault", relatesTo, fault));
    }

    private static Document parse(String body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    private static Element first(Element parent, String namespace, String localName) {
        NodeList list = parent.getElementsByTagNameNS(namespace, localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String namespace, String localName) {
        Node node = first(parent, namespace, localName);
        return node == null ? null : node.getTextContent().strip();
    }

    /** XML character data; CR as a character reference so it survives line-end normalisation. */
    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\r", "&#xd;");
    }
}

/*
 * Stand-in for the WAN APS server (capability discovery, OAuth token, APB resources) and its MQTT
 * broker, the hosts that ApsSessionThread and ApsController talk to.
 *
 * Loopback HTTPS (the StandInTls key: stubs/keys/server.p12, CN=localhost, SAN 127.0.0.1; the app
 * trusts it through its own truststore):
 *   GET  /root                 hData-style discovery document: profiles APS-CDC-WAN and APS-LNI
 *                              at path "aps", oAUTH at "oauth/token" (plus any added by profile()).
 *   POST /oauth/token          Basic client id:secret as given to the constructor; password grant
 *                              also checks the account(); answers a Bearer token.
 *   POST /aps                  Bearer token; stores the posted APB, answers 201 + Location.
 *   GET  /aps/{n}              Bearer token; the APB with the WAN part filled in (aps:-prefixed
 *                              elements, as a WAN server writes them): WANAPBI, AHDAPBI,
 *                              APSExchangeURL (this broker), APSState, clientId, AHDCredential.
 *   PUT  /aps/{n}/APSState     Bearer token; body is the new state.
 * Embedded MQTT broker: io.moquette:moquette-broker on 127.0.0.1, plain tcp and TLS ports; it admits
 * the AHDAPBI/AHDCredential pairs it handed out and its own WAN client. useTls(true) hands out the
 * ssl:// URL instead of tcp://.
 * The WAN side (a Paho client) lets a host publish commands and read replies and status.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ApsServer {

    private static final List<String> WAN_PART = List.of("WANAPBI", "AHDAPBI", "APSExchangeURL",
        "APS_ExchangeURL", "APSState", "expirationTime", "requiredResponseTime", "clientId", "AHDCredential");

    /** One APB resource. */
    public static final class Apb {
        public final String wanApbi = "wan-" + UUID.randomUUID().toString().substring(0, 8);
        public final String ahdApbi = "ahd-" + UUID.randomUUID().toString().substring(0, 8);
        public final String clientId = "hah-" + UUID.randomUUID().toString().substring(0, 8);
        public final String credential = UUID.randomUUID().toString().replace("-", "");
        volatile String state = "NEW";
        String ahdPart = "";

        public String state() {
            return state;
        }
    }

    private final String clientId;
    private final String clientSecret;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> profiles = new LinkedHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<Apb> apbs = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, BlockingQueue<byte[]>> received = new ConcurrentHashMap<>();
    private final String wanPassword = UUID.randomUUID().toString();
    private volatile boolean tls;
    private HttpsServer https;
    private Server broker;
    private MqttClient wan;

    /** clientId/clientSecret: the OAuth client the token endpoint accepts (Basic auth). */
    public ApsServer(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        profiles.put("APS-CDC-WAN", "aps");
        profiles.put("APS-LNI", "aps");
        profiles.put("oAUTH", "oauth/token");
    }

    /** A user the password grant accepts. */
    public ApsServer account(String user, String password) {
        accounts.put(user, password);
        return this;
    }

    /** Adds a service profile (id, path under baseUrl()) to the discovery document. */
    public ApsServer profile(String id, String path) {
        profiles.put(id, path);
        return this;
    }

    /** Hand out the broker's ssl:// URL (true) or its tcp:// URL (false, the default). */
    public ApsServer useTls(boolean on) {
        tls = on;
        return this;
    }

    /** Starts on 127.0.0.1; 0 takes a free port. */
    public ApsServer start(int httpsPort, int mqttPort, int mqttTlsPort) throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", Integer.toString(mqttPort));
        p.setProperty("ssl_port", Integer.toString(mqttTlsPort));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.mqtt.message_size", "1048576");   // the default 8,092 bytes is less than a GET_LOG reply
        SSLContext tlsKey = StandInTls.serverContext();
        // Moquette 0.17 takes a connection as connected only once its CONNACK has been written; a
        // SUBSCRIBE read before that (the client has the CONNACK already) makes it drop the
        // connection. It tells its interceptors of the connection after that step: the WAN side
        // subscribes only then.
        CountDownLatch wanConnected = new CountDownLatch(1);
        AbstractInterceptHandler connects = new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "wan-connected";
            }

            @Override
            public Class<?>[] getInterceptedMessageTypes() {
                return new Class<?>[] {InterceptConnectMessage.class};
            }

            @Override
            public void onConnect(InterceptConnectMessage m) {
                if (m.getClientID().equals("wan-server")) wanConnected.countDown();
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        };
        broker = new Server();
        broker.startServer(new MemoryConfig(p), List.of(connects), () -> new JdkSslContext(tlsKey, false, ClientAuth.NONE),
            (client, user, password) -> user != null && password != null && admits(user, new String(password, StandardCharsets.UTF_8)),
            null);

        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsKey));
        https.createContext("/root", this::root);
        https.createContext("/oauth/token", this::token);
        https.createContext("/aps", this::aps);
        https.start();

        wan = new MqttClient("tcp://127.0.0.1:" + broker.getPort(), "wan-server", new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName("wan");
        o.setPassword(wanPassword.toCharArray());
        o.setAutomaticReconnect(true);
        wan.connect(o);
        if (!wanConnected.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("the broker did not take the WAN client");
        wan.subscribe(new String[] {"pcha/response/#", "pcha/status/#"}, new int[] {2, 2},
            new org.eclipse.paho.client.mqttv3.IMqttMessageListener[] {this::arrived, this::arrived});
        return this;
    }

    public ApsServer start() throws Exception {
        return start(0, 0, 0);
    }

    public void stop() {
        try {
            if (wan != null) {
                wan.disconnectForcibly(1000);
                wan.close();
            }
        } catch (Exception e) {
            // the broker goes anyway
        }
        if (https != null) https.stop(0);
        if (broker != null) broker.stopServer();
    }

    /** The capability server URL (the app's APS url setting). */
    public String baseUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** The token endpoint (the app reads it from the APS password setting when discovery has none). */
    public String tokenUrl() {
        return baseUrl() + "/oauth/token";
    }

    /** The broker URL written into APBs. */
    public String brokerUrl() {
        return tls ? "ssl://127.0.0.1:" + broker.getSslPort() : "tcp://127.0.0.1:" + broker.getPort();
    }

    /** The newest APB, or null. */
    public Apb latest() {
        synchronized (apbs) {
            return apbs.isEmpty() ? null : apbs.get(apbs.size() - 1);
        }
    }

    private Apb current() {
        Apb a = latest();
        if (a == null) throw new IllegalStateException("no APB has been posted yet");
        return a;
    }

    /** Publishes a command to pcha/message/WANAPBI/AHDAPBI/cmd of the newest APB (QoS 2). */
    public void publish(String cmd, byte[] payload) throws Exception {
        Apb a = current();
        wan.publish("pcha/message/" + a.wanApbi + "/" + a.ahdApbi + "/" + cmd, payload, 2, false);
    }

    /** The next reply on pcha/response/WANAPBI/AHDAPBI/cmd of the newest APB, or null on time-out. */
    public byte[] awaitReply(String cmd, long millis) throws InterruptedException {
        Apb a = current();
        return queue("pcha/response/" + a.wanApbi + "/" + a.ahdApbi + "/" + cmd).poll(millis, TimeUnit.MILLISECONDS);
    }

    /** The next payload on the status topic of the newest APB (CONNECTED, CLOSED, LOST), or null. */
    public String awaitStatus(long millis) throws InterruptedException {
        Apb a = current();
        byte[] b = queue("pcha/status/" + a.wanApbi + "/" + a.ahdApbi).poll(millis, TimeUnit.MILLISECONDS);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** An LNI command payload: the transaction id in a 128-byte header, then the JSON. */
    public static byte[] lni(String transactionId, String json) {
        byte[] id = transactionId.getBytes(StandardCharsets.UTF_8);
        byte[] j = json.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[128 + j.length];
        System.arraycopy(id, 0, out, 0, Math.min(id.length, 128));
        System.arraycopy(j, 0, out, 128, j.length);
        return out;
    }

    /** The broker drops the gateway's connection (the client of the newest APB). */
    public boolean dropGateway() {
        Apb a = latest();
        return a != null && broker.disconnectClient(a.clientId);
    }

    private boolean admits(String user, String password) {
        if (user.equals("wan")) return password.equals(wanPassword);
        synchronized (apbs) {
            for (Apb a : apbs) {
                if (a.ahdApbi.equals(user) && a.credential.equals(password)) return true;
            }
        }
        return false;
    }

    private BlockingQueue<byte[]> queue(String topic) {
        return received.computeIfAbsent(topic, t -> new LinkedBlockingQueue<>());
    }

    private void arrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage m) {
        queue(topic).add(m.getPayload());
    }

    private void root(HttpExchange ex) throws IOException {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<root xmlns=\"http://projecthdata.org/hdata/schemas/2009/06/core\">\n<profiles>\n");
        for (String id : profiles.keySet()) x.append("<profile><id>").append(id).append("</id></profile>\n");
        x.append("</profiles>\n<sections>\n");
        for (Map.Entry<String, String> e : profiles.entrySet()) {
            x.append("<section><profileID>").append(e.getKey()).append("</profileID><path>")
                .append(e.getValue()).append("</path></section>\n");
        }
        ProvisioningServer.send(ex, 200, "application/xml",
            x.append("</sections>\n</root>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void token(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String client = null;
        if (auth != null && auth.startsWith("Basic ")) {
            client = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        }
        if (!"POST".equals(ex.getRequestMethod()) || !(clientId + ":" + clientSecret).equals(client)) {
            ProvisioningServer.send(ex, 401, "application/json", "{\"error\":\"invalid_client\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String grant = form.getOrDefault("grant_type", "");
        boolean ok = grant.equals("client_credentials")
            || (grant.equals("password") && form.getOrDefault("password", "").equals(accounts.get(form.get("username"))));
        if (!ok) {
            ProvisioningServer.send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.add(t);
        ProvisioningServer.send(ex, 200, "application/json",
            ("{\"access_token\":\"" + t + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void aps(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
            ProvisioningServer.send(ex, 401, "text/plain", "token required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] path = ex.getRequestURI().getPath().substring(1).split("/");   // aps, n, APSState
        String method = ex.getRequestMethod();
        if (!path[0].equals("aps")) {
            ProvisioningServer.send(ex, 404, "text/plain", "no such resource".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.length == 1 && method.equals("POST")) {
            Apb a = new Apb();
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getDocumentElement();
                StringBuilder ahd = new StringBuilder();
                for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && !WAN_PART.contains(local(n))) write((Element) n, ahd);
                }
                a.ahdPart = ahd.toString();
            } catch (Exception e) {
                ProvisioningServer.send(ex, 400, "text/plain", ("bad APB: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            int n;
            synchronized (apbs) {
                apbs.add(a);
                n = apbs.size();
            }
            ex.getResponseHeaders().set("Location", baseUrl() + "/aps/" + n);
            ProvisioningServer.send(ex, 201, "text/plain", new byte[0]);
            return;
        }
        Apb a = null;
        try {
            a = path.length > 1 ? apbs.get(Integer.parseInt(path[1]) - 1) : null;
        } catch (RuntimeException e) {
            a = null;
        }
        if (a == null) {
            ProvisioningServer.send(ex, 404, "text/plain", "no such APB".getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 2 && method.equals("GET")) {
            ProvisioningServer.send(ex, 200, "application/xml", xml(a).getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 3 && path[2].equals("APSState") && method.equals("PUT")) {
            a.state = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            ProvisioningServer.send(ex, 200, "text/plain", a.state.getBytes(StandardCharsets.UTF_8));
        } else {
            ProvisioningServer.send(ex, 405, "text/plain", "not allowed".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String xml(Apb a) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<aps:APB xmlns:aps=\"http://continuaalliance.org/aps-cdc\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://continuaalliance.org/aps-cdc "
            + "http://www.continuaalliance.org/hData/APS/2013/01/APBConfigResource.xsd\">\n" + a.ahdPart
            + "<aps:WANAPBI>" + a.wanApbi + "</aps:WANAPBI>\n<aps:AHDAPBI>" + a.ahdApbi + "</aps:AHDAPBI>\n"
            + "<aps:APSExchangeURL>" + brokerUrl() + "</aps:APSExchangeURL>\n<aps:APSState>" + a.state + "</aps:APSState>\n"
            + "<aps:expirationTime>P1D</aps:expirationTime>\n<aps:requiredResponseTime>PT60S</aps:requiredResponseTime>\n"
            + "<aps:clientId>" + a.clientId + "</aps:clientId>\n<aps:AHDCredential>" + a.credential + "</aps:AHDCredential>\n"
            + "</aps:APB>";
    }

    private static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** Writes a posted element again under the aps: prefix. */
    private static void write(Element e, StringBuilder out) {
        out.append("<aps:").append(local(e)).append('>');
        boolean children = false;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                write((Element) n, out);
                children = true;
            }
        }
        if (!children) {
            out.append(e.getTextContent().trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        out.append("</aps:").append(local(e)).append(">\n");
    }

    public static void main(String[] args) throws Exception {
        ApsServer s = new ApsServer(args.length > 1 ? args[0] : "hah-aps-client", args.length > 1 ? args[1] : "hah-aps-secret")
            .useTls(args.length > 2 && Boolean.parseBoolean(args[2]))
            .start(8444, 1883, 8883);
        System.out.println("APS server " + s.baseUrl() + ", token " + s.tokenUrl() + ", broker " + s.brokerUrl());
    }
}

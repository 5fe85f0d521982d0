/*
 * Stand-in for the gateway's boot server and provisioning ("Exchange") server, the hosts that
 * LoginActivity asks at login (fetchBootRecord, fetchProvisioningConfig).
 *
 * One loopback HTTPS listener (the StandInTls key: stubs/keys/server.p12, CN=localhost):
 *   GET /hub/config/{mac}   needs a client certificate signed by the test CA
 *                           (stubs/keys/truststore.p12); answers the flat boot record JSON
 *                           {configUrl, configBp, configProgram, configPassword, configId}.
 *   GET /api/provisioning/configuration/{bp}/{program}/{id}
 *                           Basic auth ":"+password (exchange.password, else boot.password),
 *                           else 401; answers a ConfigMessage
 *                           (app.proto) built from the settings at each request, with an ETag
 *                           (SHA-256 of the bytes) and 304 when If-None-Match equals it.
 * The app asks the Exchange part with no socket factory of its own (the runtime's default trust),
 * so by default (exchange.plain=true) the Exchange part is also served on a second, plain-http
 * loopback listener and the boot record's configUrl points there. With exchange.plain=false
 * configUrl is this HTTPS listener; the host must then make the default trust accept the test CA
 * (StandInTls.trustStandIns()).
 *
 * Settings: a .properties file (stubs/provisioning.properties); settings() is live, so a host may
 * put the URLs of the other stand-ins into it before the app asks.
 * Run alone: java stub.ProvisioningServer [settings-file [port]]  (port 8443 = the app's default).
 */
package stub;

import app.proto.ClinicMessage;
import app.proto.ConfigMessage;
import app.proto.FhirConfigMessage;
import app.proto.PatientListMessage;
import app.proto.SoapConfigMessage;
import app.proto.StringList;
import app.proto.StringValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

public final class ProvisioningServer {

    private final Properties settings = new Properties();
    private HttpsServer https;
    private HttpServer plain;

    public ProvisioningServer(Path settingsFile) throws IOException {
        try (Reader in = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            settings.load(in);
        }
    }

    /** The settings, read again at every request. */
    public Properties settings() {
        return settings;
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public ProvisioningServer start(int port) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(lo, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(clientCheckingContext()) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setWantClientAuth(true);  // checked per path: only the boot path demands it
                params.setSSLParameters(p);
            }
        });
        https.createContext("/hub/config/", this::boot);
        https.createContext("/api/provisioning/configuration/", this::exchange);
        https.start();
        if (Boolean.parseBoolean(settings.getProperty("exchange.plain", "true"))) {
            plain = HttpServer.create(new InetSocketAddress(lo, 0), 0);
            plain.createContext("/api/provisioning/configuration/", this::exchange);
            plain.start();
        }
        return this;
    }

    public void stop() {
        if (https != null) https.stop(0);
        if (plain != null) plain.stop(0);
    }

    /** The boot server URL the app's "exbootUrl" setting should hold. */
    public String bootUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** The Exchange base URL handed out as configUrl. */
    public String exchangeUrl() {
        return plain != null ? "http://127.0.0.1:" + plain.getAddress().getPort() : bootUrl();
    }

    /** The server key of StandInTls, with client certificates checked against the test CA. */
    private static SSLContext clientCheckingContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(StandInTls.SERVER_STORE)) {
            ks.load(in, StandInTls.SERVER_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, StandInTls.SERVER_PASSWORD.toCharArray());
        KeyStore ts = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(StandInTls.TRUST_STORE)) {
            ts.load(in, StandInTls.TRUST_PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private String get(String key) {
        return settings.getProperty(key, "");
    }

    private void boot(HttpExchange ex) throws IOException {
        try {
            ((HttpsExchange) ex).getSSLSession().getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            send(ex, 403, "text/plain", "client certificate required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String mac = ex.getRequestURI().getPath().substring("/hub/config/".length());
        String macs = get("boot.macs").trim();
        if (!macs.isEmpty() && !macs.equals("*")
                && !Arrays.asList(macs.toUpperCase().split("\\s*,\\s*")).contains(mac.toUpperCase())) {
            send(ex, 404, "text/plain", ("unknown gateway " + mac).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String json = "{\"configUrl\":" + quote(exchangeUrl()) + ",\"configBp\":" + quote(get("boot.bp"))
            + ",\"configProgram\":" + quote(get("boot.program")) + ",\"configPassword\":"
            + quote(get("boot.password")) + ",\"configId\":" + quote(get("boot.id")) + "}";
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void exchange(HttpExchange ex) throws IOException {
        String expected = "/api/provisioning/configuration/" + get("boot.bp") + "/" + get("boot.program")
            + "/" + get("boot.id");
        if (!ex.getRequestURI().getPath().equals(expected)) {
            send(ex, 404, "text/plain", "no such configuration".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String given = null;
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                given = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                given = null;
            }
        }
        if (!(":" + settings.getProperty("exchange.password", get("boot.password"))).equals(given)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"provisioning\"");
            send(ex, 401, "text/plain", "bad credentials".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = configMessage().toByteArray();
        String etag;
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hex.append(String.format("%02x", b));
            etag = hex.append('"').toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return;
        }
        send(ex, 200, "application/x-protobuf", body);
    }

    /** The provisioning message from the settings; a part is left out when its keys are absent. */
    ConfigMessage configMessage() {
        ConfigMessage.Builder msg = ConfigMessage.newBuilder();
        if (settings.containsKey("globals.pollInterval")) {
            msg.setGlobals(ConfigMessage.Globals.newBuilder()
                .setKeepStoredMeasurements(Boolean.parseBoolean(get("globals.keepStoredMeasurements")))
                .setSkipStoredMeasurements(Boolean.parseBoolean(get("globals.skipStoredMeasurements")))
                .setPollInterval(Integer.parseInt(get("globals.pollInterval").trim())).build());
        }
        if (settings.containsKey("clinic.name")) {
            ClinicMessage.Builder c = ClinicMessage.newBuilder().setName(StringValue.of(get("clinic.name")));
            if (settings.containsKey("clinic.email")) c.setEmail(StringValue.of(get("clinic.email")));
            if (settings.containsKey("clinic.address")) c.setAddress(StringValue.of(get("clinic.address")));
            if (settings.containsKey("clinic.phone")) c.setPhone(StringValue.of(get("clinic.phone")));
            msg.setClinic(c.build());
        }
        if (settings.containsKey("aps.url")) {
            msg.setApsConfig(ConfigMessage.ApsConfig.newBuilder().setUrl(get("aps.url"))
                .setUser(get("aps.user")).setPassword(get("aps.password")).build());
        }
        if (settings.containsKey("fhir.server")) {
            FhirConfigMessage.Builder f = FhirConfigMessage.newBuilder().setServer(StringValue.of(get("fhir.server")));
            if (settings.containsKey("fhir.oauth.url")) {
                FhirConfigMessage.Oauth.Builder o = FhirConfigMessage.Oauth.newBuilder()
                    .setUrl(StringValue.of(get("fhir.oauth.url")));
                if (settings.containsKey("fhir.oauth.scope")) o.setScope(StringValue.of(get("fhir.oauth.scope")));
                if (settings.containsKey("fhir.oauth.id")) o.setId(StringValue.of(get("fhir.oauth.id")));
                if (settings.containsKey("fhir.oauth.secret")) o.setSecret(StringValue.of(get("fhir.oauth.secret")));
                if (settings.containsKey("fhir.oauth.user")) o.setUser(StringValue.of(get("fhir.oauth.user")));
                if (settings.containsKey("fhir.oauth.pass")) o.setPass(StringValue.of(get("fhir.oauth.pass")));
                f.setOauth(o.build());
            }
            msg.setFhirConfig(f.build());
        }
        if (settings.containsKey("soap.url")) {
            SoapConfigMessage.SoapAuth.Builder a = SoapConfigMessage.SoapAuth.newBuilder()
                .setUser(get("soap.user")).setPass(get("soap.pass"));
            if (settings.containsKey("soap.token")) a.setToken(StringValue.of(get("soap.token")));
            msg.setSoapConfig(SoapConfigMessage.newBuilder()
                .setSoap(SoapConfigMessage.Soap.newBuilder().setUrl(get("soap.url")).setStsUrl(get("soap.stsUrl")).build())
                .setSoapAuth(a.build()).build());
        }
        PatientListMessage.Builder patients = PatientListMessage.newBuilder();
        for (int i = 1; settings.containsKey("patient." + i + ".code"); i++) {
            String p = "patient." + i + ".";
            PatientListMessage.PatientEntry.Builder e = PatientListMessage.PatientEntry.newBuilder()
                .setCodeSystem(get(p + "codeSystem")).setCode(get(p + "code"))
                .setFamilyName(get(p + "familyName")).setGivenName(get(p + "givenName"))
                .setType(get(p + "type")).setIsCurrent(Boolean.parseBoolean(get(p + "current")));
            if (settings.containsKey(p + "nickname")) e.setNickname(StringValue.of(get(p + "nickname")));
            if (settings.containsKey(p + "middleName")) e.setMiddleName(StringValue.of(get(p + "middleName")));
            if (settings.containsKey(p + "title")) e.setTitle(StringValue.of(get(p + "title")));
            patients.addPatients(e.build());
        }
        if (settings.containsKey("patient.1.code")) msg.setPatientList(patients.build());
        if (settings.containsKey("whitelist")) {
            StringList.Builder w = StringList.newBuilder();
            for (String name : get("whitelist").split("\\s*,\\s*")) {
                if (!name.isEmpty()) w.addEntries(name);
            }
            msg.setWhitelist(w.build());
        }
        return msg.build();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        ProvisioningServer s = new ProvisioningServer(args.length > 0 ? Paths.get(args[0])
                : Paths.get(System.getProperty("basedir", "."), "stubs/provisioning.properties"))
            .start(args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("boot server " + s.bootUrl() + ", exchange " + s.exchangeUrl());
    }
}

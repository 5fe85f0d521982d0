/*
 * Runs a FHIR server, its OAuth token endpoint and its discovery documents over HTTP and HTTPS on
 * loopback, with both listeners feeding one handler, serve, which picks the action from the
 * request method and path. The token endpoint records each token it issues in the tokens map, and
 * transaction accepts a Bundle only when its bearer token is in that map and unexpired, unless
 * setTokenRequired(false). run holds the object lock and works in three passes: it assigns ids,
 * rewrites and checks references, then commits. A Rejected thrown before the commit pass leaves
 * store and lastId unchanged, because the first two passes edit only parsed copies of the entries.
 * delete records the removed key in deleted, so a later reference to it is refused as "deleted"
 * rather than "not-found". resources and resource hand out reparsed copies, so callers cannot
 * change what is stored.
 */
package stub;

/*
 * Stand-in for the hosts of the FHIR upload, on loopback: a FHIR server that runs
 * transaction Bundles, its OAuth 2 token endpoint and its hData capability discovery documents.
 * Plain HTTP and HTTPS (certificate for localhost, see StandInTls) serve the same paths, all under
 * the FHIR base {scheme}://localhost:{port}/fhir:
 *   POST {base}               transaction Bundle (JSON) with "Authorization: Bearer <token issued here>";
 *                             creates (POST entries, ifNoneExist honoured against the stored
 *                             resources), resolves the bundle's fullUrl references, answers a
 *                             transaction-response whose entries carry each resource's location,
 *                             or 400 with an OperationOutcome and stores nothing
 *   POST {base}/token         OAuth 2 token: grant_type password or client_credentials, client
 *                             authenticated by Basic id:secret
 *   GET  {base}/root          hData root document (profiles and sections)
 *   GET  {base}/hdata/reporting, {base}/hdata/observation   Atom feeds linking the descriptor
 *   GET  {base}/hdata/oauth   JSON {tokenEndpointURL, resourceServerURL}
 * Trust: a test host calls StandInTls.trustStandIns() before an HTTPS upload (see there).
 */

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FhirServer implements AutoCloseable {

    private static final String FHIR_JSON = "application/fhir+json;charset=utf-8";
    private static final Pattern LITERAL = Pattern.compile("([A-Z][A-Za-z]+)/([A-Za-z0-9\\-.]{1,64})(/_history/[A-Za-z0-9\\-.]{1,64})?");

    /** Thrown while a transaction is checked: answered as an OperationOutcome. */
    private static final class Rejected extends Exception {
        final int status;
        final String code;

        Rejected(int status, String code, String diagnostics) {
            super(diagnostics);
            this.status = status;
            this.code = code;
        }
    }

    private final String clientId;
    private final String clientSecret;
    private final String user;
    private final String password;
    private volatile boolean tokenRequired = true;
    private volatile int tokenLifetimeSeconds = 3600;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** type -> id -> resource, as stored (with id and meta.versionId). Guarded by this. */
    private final Map<String, Map<String, JsonObject>> store = new LinkedHashMap<>();
    private final Set<String> deleted = new HashSet<>();
    private long lastId = 0;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fhir-server");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer http;
    private final HttpsServer https;

    /**
     * Starts both listeners. The token endpoint accepts the client clientId:clientSecret, and for
     * the password grant the user user/password.
     */
    public FhirServer(String clientId, String clientSecret, String user, String password) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.user = user;
        this.password = password;
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        http = HttpServer.create(loopback, 0);
        https = HttpsServer.create(loopback, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/fhir", this::serve);
            server.setExecutor(pool);
            server.start();
        }
    }

    /** The FHIR base over plain HTTP (transaction target; discovery at {base}/root). */
    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/fhir";
    }

    public String secureBaseUrl() {
        return "https://localhost:" + https.getAddress().getPort() + "/fhir";
    }

    public String tokenUrl() {
        return baseUrl() + "/token";
    }

    public String secureTokenUrl() {
        return secureBaseUrl() + "/token";
    }

    /** Whether a transaction needs a bearer token issued here (default true). */
    public void setTokenRequired(boolean required) {
        tokenRequired = required;
    }

    /** expires_in of the tokens issued from now on (default 3600 s). */
    public void setTokenLifetime(int seconds) {
        tokenLifetimeSeconds = seconds;
    }

    public int tokensIssued() {
        return tokens.size();
    }

    /** Copies of the stored resources of one type, in creation order. */
    public synchronized List<JsonObject> resources(String type) {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject resource : store.getOrDefault(type, Map.of()).values()) {
            copies.add(Json.parse(resource.toString()).asObject());
        }
        return copies;
    }

    /** A copy of one stored resource, or null. */
    public synchronized JsonObject resource(String type, String id) {
        JsonObject resource = store.getOrDefault(type, Map.of()).get(id);
        return resource == null ? null : Json.parse(resource.toString()).asObject();
    }

    /** Deletes a stored resource, as a FHIR DELETE would; references to it are then refused. */
    public synchronized boolean delete(String type, String id) {
        boolean found = store.getOrDefault(type, new HashMap<>()).remove(id) != null;
        if (found) deleted.add(type + "/" + id);
        return found;
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/fhir".length());
            String request = exchange.getRequestMethod() + " " + (path.equals("/") ? "" : path);
            String base = (exchange instanceof HttpsExchange ? "https://" : "http://")
                    + exchange.getRequestHeaders().getFirst("Host") + "/fhir";
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (request) {
                case "POST ":
                    transaction(exchange, body);
                    break;
                case "POST /token":
                    token(exchange, body);
                    break;
                case "GET /root":
                    send(exchange, 200, "application/xml; charset=utf-8", root());
                    break;
                case "GET /hdata/reporting":
                case "GET /hdata/observation":
                    send(exchange, 200, "application/atom+xml; charset=utf-8", feed(base, path));
                    break;
                case "GET /hdata/oauth":
                    send(exchange, 200, "application/json; charset=utf-8", new JsonObject()
                            .add("tokenEndpointURL", base + "/token").add("resourceServerURL", base).toString());
                    break;
                default:
                    send(exchange, 404, FHIR_JSON, outcome("not-supported", request + " is not served here"));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String outcome(String code, String diagnostics) {
        return new JsonObject().add("resourceType", "OperationOutcome").add("issue", new JsonArray().add(new JsonObject()
                .add("severity", "error").add("code", code).add("diagnostics", diagnostics))).toString();
    }

    // ---- OAuth 2 token endpoint (RFC 6749)

    private void token(HttpExchange exchange, String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String credentials = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                credentials = null;
            }
        }
        String grant = form.getOrDefault("grant_type", "");
        // RFC 6749 also lets a token endpoint accept client_id and client_secret as form
        // parameters in the body. This stub accepts the client only through Basic authentication,
        // so credentials sent in the body get 401 invalid_client.
        if (!(clientId + ":" + clientSecret).equals(credentials)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"fhir\"");
            oauthError(exchange, 401, "invalid_client", "Client authentication failed");
        } else if (!grant.equals("password") && !grant.equals("client_credentials")) {
            oauthError(exchange, 400, "unsupported_grant_type", "grant_type must be password or client_credentials");
        } else if (grant.equals("password") && (!form.containsKey("username") || !form.containsKey("password"))) {
            oauthError(exchange, 400, "invalid_request", "The password grant needs username and password");
        } else if (grant.equals("password") && (user == null || !user.equals(form.get("username"))
                || !password.equals(form.get("password")))) {
            oauthError(exchange, 400, "invalid_grant", "The user name or password is wrong");
        } else {
            String token = UUID.randomUUID().toString();
            int lifetime = tokenLifetimeSeconds;
            tokens.put(token, System.currentTimeMillis() + lifetime * 1000L);
            send(exchange, 200, "application/json;charset=UTF-8", new JsonObject().add("access_token", token)
                    .add("token_type", "Bearer").add("expires_in", lifetime).toString());
        }
    }

    private static void oauthError(HttpExchange exchange, int status, String error, String description) throws IOException {
        send(exchange, status, "application/json;charset=UTF-8",
                new JsonObject().add("error", error).add("error_description", description).toString());
    }

    private boolean bearerValid(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) return false;
        Long expiry = tokens.get(authorization.substring(7).trim());
        return expiry != null && System.currentTimeMillis() < expiry;
    }

    // ---- discovery

    private static String root() {
        String[][] services = {
                {"FHIR-Observation-Reporting-Server-4C", "hdata/reporting", "FHIR observation reporting"},
                {"FHIR-Observation-Server-4C", "hdata/observation", "FHIR observation server"},
                {"oAUTH", "token", "OAuth 2 token endpoint"}};
        StringBuilder profiles = new StringBuilder();
        StringBuilder sections = new StringBuilder();
        for (String[] service : services) {
            profiles.append("<profile><id>").append(service[0]).append("</id><reference>urn:hl7-org:fhir</reference></profile>");
            sections.append("<section><path>").append(service[1]).append("</path><profileID>").append(service[0])
                    .append("</profileID><resourceTypeID>").append(service[0]).append("</resourceTypeID><name>")
                    .append(service[2]).append("</name></section>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root xmlns=\"http://hl7.org/schemas/hdata/2013/08/hrf\">"
                + "<documentId>fhir-stand-in</documentId><version>1</version><created>2020-01-01T00:00:00Z</created>"
                + "<lastModified>2020-01-01T00:00:00Z</lastModified><profiles>" + profiles + "</profiles><sections>"
                + sections + "</sections></root>";
    }

    private static String feed(String base, String path) {
        String now = Instant.now().toString();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>" + path.substring(path.lastIndexOf('/') + 1) + "</title><id>" + base + path + "</id><updated>"
                + now + "</updated><author><name>FHIR stand-in</name></author><entry><title>OAuth descriptor</title>"
                + "<id>" + base + "/hdata/oauth</id><updated>" + now + "</updated><link href=\"" + base
                + "/hdata/oauth\" type=\"application/json\"/></entry></feed>";
    }

    // ---- transactions

    private void transaction(HttpExchange exchange, String body) throws IOException {
        if (tokenRequired && !bearerValid(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"fhir\", error=\"invalid_token\"");
            send(exchange, 401, FHIR_JSON, outcome("login", "A valid bearer token issued by this server is required"));
            return;
        }
        try {
            send(exchange, 200, FHIR_JSON, run(body));
        } catch (Rejected e) {
            send(exchange, e.status, FHIR_JSON, outcome(e.code, e.getMessage()));
        }
    }

    /** Runs one transaction all or nothing; returns the transaction-response. */
    private synchronized String run(String body) throws Rejected {
        JsonObject bundle;
        try {
            JsonValue value = Json.parse(body);
            bundle = value.isObject() ? value.asObject() : null;
        } catch (ParseException e) {
            throw new Rejected(400, "structure", "The body is not JSON: " + e.getMessage());
        }
        if (bundle == null || !"Bundle".equals(bundle.getString("resourceType", ""))
                || !"transaction".equals(bundle.getString("type", ""))) {
            throw new Rejected(400, "invalid", "Only a Bundle of type transaction is accepted");
        }
        JsonValue entryValue = bundle.get("entry");
        JsonArray entries = entryValue != null && entryValue.isArray() ? entryValue.asArray() : new JsonArray();

        // 1. ids: conditional creates matched against what is stored, the rest new
        Map<String, String> fullUrls = new HashMap<>();
        List<JsonObject> resources = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        List<Boolean> created = new ArrayList<>();
        Set<String> pending = new HashSet<>();
        long nextId = lastId;
        for (int i = 0; i < entries.size(); i++) {
            String where = "Bundle.entry[" + i + "]";
            JsonObject entry = entries.get(i).isObject() ? entries.get(i).asObject() : new JsonObject();
            JsonValue resourceValue = entry.get("resource");
            JsonValue requestValue = entry.get("request");
            if (resourceValue == null || !resourceValue.isObject() || requestValue == null || !requestValue.isObject()) {
                throw new Rejected(400, "required", where + " needs a resource and a request");
            }
            JsonObject resource = Json.parse(resourceValue.toString()).asObject();
            JsonObject request = requestValue.asObject();
            String type = resource.getString("resourceType", "");
            // FHIR transactions may also hold update, patch, delete and read entries. This stub
            // refuses the whole Bundle with 400 not-supported when any entry's method is not POST.
            if (!"POST".equals(request.getString("method", ""))) {
                throw new Rejected(400, "not-supported", where + ": only create (POST) entries are supported");
            }
            if (type.isEmpty() || !type.equals(request.getString("url", ""))) {
                throw new Rejected(400, "invalid", where + ": request.url must name the resource type " + type);
            }
            String id = null;
            String condition = request.getString("ifNoneExist", "");
            if (!condition.isEmpty()) {
                List<String> matches = search(type, condition, where);
                if (matches.size() > 1) {
                    throw new Rejected(412, "multiple-matches", where + ": ifNoneExist " + condition + " matches "
                            + matches.size() + " resources");
                }
                if (matches.size() == 1) id = matches.get(0);
            }
            created.add(id == null);
            if (id == null) {
                id = String.valueOf(++nextId);
                pending.add(type + "/" + id);
            }
            ids.add(id);
            resources.add(resource);
            String fullUrl = entry.getString("fullUrl", "");
            if (!fullUrl.isEmpty()) fullUrls.put(fullUrl, type + "/" + id);
        }

        // 2. references: bundle fullUrls become Type/id; every reference must resolve
        for (int i = 0; i < resources.size(); i++) {
            if (!created.get(i)) continue;
            JsonObject resource = resources.get(i);
            String where = "Bundle.entry[" + i + "].resource";
            // The FHIR Observation definition makes status required and subject optional. This
            // stub demands code and subject and never checks status, and it applies the check only
            // to entries it creates, not to ones matched by ifNoneExist.
            if (resource.getString("resourceType", "").equals("Observation")
                    && (resource.get("code") == null || resource.get("subject") == null)) {
                throw new Rejected(400, "required", where + ": an Observation needs code and subject");
            }
            List<JsonObject> holders = new ArrayList<>();
            collectReferences(resource, holders);
            for (JsonObject holder : holders) {
                String reference = holder.get("reference").asString();
                if (fullUrls.containsKey(reference)) {
                    holder.set("reference", fullUrls.get(reference));
                    continue;
                }
                if (reference.startsWith("#") || (reference.contains("://") && !reference.startsWith(baseOf(reference)))) {
                    continue; // contained, or on another server
                }
                Matcher literal = LITERAL.matcher(reference.substring(baseOf(reference).length()));
                if (!literal.matches()) {
                    throw new Rejected(400, "processing", where + ": reference " + reference + " cannot be resolved");
                }
                String key = literal.group(1) + "/" + literal.group(2);
                if (!pending.contains(key) && !store.getOrDefault(literal.group(1), Map.of()).containsKey(literal.group(2))) {
                    throw new Rejected(400, deleted.contains(key) ? "deleted" : "not-found",
                            where + ": reference " + reference + (deleted.contains(key) ? " was deleted" : " is not known"));
                }
            }
        }

        // 3. commit and answer
        lastId = nextId;
        String now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        JsonArray answers = new JsonArray();
        for (int i = 0; i < resources.size(); i++) {
            JsonObject resource = resources.get(i);
            String type = resource.getString("resourceType", "");
            if (created.get(i)) {
                resource.set("id", ids.get(i));
                JsonValue meta = resource.get("meta");
                JsonObject stored = meta != null && meta.isObject() ? meta.asObject() : new JsonObject();
                resource.set("meta", stored.set("versionId", "1").set("lastUpdated", now));
                store.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(ids.get(i), resource);
            }
            answers.add(new JsonObject().add("response", new JsonObject()
                    .add("status", created.get(i) ? "201 Created" : "200 OK")
                    .add("location", type + "/" + ids.get(i) + "/_history/1")
                    .add("etag", "W/\"1\"")
                    .add("lastModified", now)));
        }
        return new JsonObject().add("resourceType", "Bundle").add("id", UUID.randomUUID().toString())
                .add("type", "transaction-response").add("entry", answers).toString();
    }

    /** The part of an absolute reference up to this server's base, "" for relative ones. */
    private String baseOf(String reference) {
        for (String base : new String[] {baseUrl(), secureBaseUrl()}) {
            if (reference.startsWith(base + "/")) return base + "/";
        }
        return "";
    }

    private static void collectReferences(JsonValue value, List<JsonObject> holders) {
        if (value.isObject()) {
            JsonObject object = value.asObject();
            JsonValue reference = object.get("reference");
            if (reference != null && reference.isString()) holders.add(object);
            for (JsonObject.Member member : object) {
                collectReferences(member.getValue(), holders);
            }
        } else if (value.isArray()) {
            for (JsonValue item : value.asArray()) {
                collectReferences(item, holders);
            }
        }
    }

    /**
     * Ids of stored resources of the type matching a search: "identifier=" with token values
     * system|value, |value, value or system| (comma = or, backslash escapes), URL-encoded.
     */
    private List<String> search(String type, String query, String where) throws Rejected {
        List<String> result = new ArrayList<>(store.getOrDefault(type, Map.of()).keySet());
        for (String parameter : query.substring(query.indexOf('?') + 1).split("&")) {
            int eq = parameter.indexOf('=');
            String name = eq < 0 ? parameter : URLDecoder.decode(parameter.substring(0, eq), StandardCharsets.UTF_8);
            // A FHIR conditional create may use any search parameter defined for the type. This
            // stub knows only identifier and refuses every other parameter with 400 not-supported,
            // which rejects the whole transaction.
            if (!name.equals("identifier")) {
                throw new Rejected(400, "not-supported", where + ": search parameter " + name + " is not supported");
            }
            List<String> alternatives = splitUnescaped(URLDecoder.decode(parameter.substring(eq + 1), StandardCharsets.UTF_8), ',');
            result.removeIf(id -> {
                for (String alternative : alternatives) {
                    if (hasIdentifier(store.get(type).get(id), alternative)) return false;
                }
                return true;
            });
        }
        return result;
    }

    private static boolean hasIdentifier(JsonObject resource, String token) {
        List<String> parts = splitUnescaped(token, '|');
        String system = parts.size() > 1 ? unescape(parts.get(0)) : null;
        String value = unescape(parts.get(parts.size() - 1));
        JsonValue identifiers = resource.get("identifier");
        if (identifiers == null || !identifiers.isArray()) return false;
        for (JsonValue item : identifiers.asArray()) {
            if (!item.isObject()) continue;
            String itemSystem = item.asObject().getString("system", "");
            String itemValue = item.asObject().getString("value", "");
            if ((system == null || system.equals(itemSystem)) && (value.isEmpty() && system != null || value.equals(itemValue))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> splitUnescaped(String text, char separator) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                part.append(c).append(text.charAt(++i));
            } else if (c == separator) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        return parts;
    }

    private static String unescape(String text) {
        return text.replaceAll("\\\\(.)", "$1");
    }
}

/*
 * Posts a basic-auth request to a local JDK HttpServer and checks the Authorization header that
 * arrives.
 */
package app.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class HttpFaultsTest {

    @Test
    public void longBasicCredentialsStayOnOneHeaderLine() throws Exception {
        String idSecret = "client-id-0123456789abcdefghij:secret-0123456789abcdefghijklmnopqrstuvwxyz0123456789";
        // Port 0 lets the system pick a free port; the test reads it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        AtomicReference<String> auth = new AtomicReference<>();
        server.createContext("/token", exchange -> {
            auth.set(exchange.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 sends the 200 response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // HttpRequest(verifier, String) always sets a socket factory; an http URL must still work.
            HttpResponse response = new HttpRequest(null, "http://localhost:" + server.getAddress().getPort() + "/token")
                    .setMethod(HttpRequest.HttpMethod.POST).setBasicAuth(idSecret, "BASIC").post("grant_type=client_credentials");

            assertEquals(200, response.getResponseCode().intValue());
            // Base64.getEncoder() never inserts line breaks, unlike the MIME encoder, which wraps
            // at 76 characters. The credentials are longer than that, so the expected header is
            // one unbroken line.
            assertEquals("Basic " + Base64.getEncoder().encodeToString(idSecret.getBytes(StandardCharsets.UTF_8)), auth.get());
        } finally {
            // The server is stopped in finally so that a failing assertion does not leave it
            // running.
            server.stop(0);
        }
    }
}

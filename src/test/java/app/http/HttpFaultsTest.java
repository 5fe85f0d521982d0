package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        AtomicReference<String> auth = new AtomicReference<>();
        server.createContext("/token", exchange -> {
            auth.set(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // HttpRequest(verifier, String) always sets a socket factory; an http URL must still work.
            HttpResponse response = new HttpRequest(null, "http://localhost:" + server.getAddress().getPort() + "/token")
                    .setMethod(HttpRequest.HttpMethod.POST).setBasicAuth(idSecret, "BASIC").post("grant_type=client_credentials");

            assertEquals(200, response.getResponseCode().intValue());
            assertEquals("Basic " + Base64.getEncoder().encodeToString(idSecret.getBytes(StandardCharsets.UTF_8)), auth.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void stsRequestCarriesUsernameTokenAndServiceRequestTheAssertion() throws Exception {
        StsRequestBuilder builder = new StsRequestBuilder(false);
        String rst = builder.buildStsRequest(true, 10, "sts-user", "p&w", "https://localhost/sts", 0, "");
        String call = builder.buildServiceRequest(true, 10, "<saml:Assertion/>", "https://localhost/pcd01", "MSH|^~\\&|x\rPID|", 1);

        assertTrue(rst.contains("<wsse:Username>sts-user</wsse:Username>") && rst.contains(">p&amp;w</wsse:Password>"));
        assertTrue(rst.contains("<wst:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</wst:RequestType>"));
        assertTrue(call.contains("<saml:Assertion/></wsse:Security>"));
        assertTrue(call.contains("<CommunicatePCDData xmlns=\"urn:ihe:pcd:dec:2010\">MSH|^~\\&amp;|x&#xD;PID|</CommunicatePCDData>"));
        assertTrue(XmlHelper.parseDocument(rst) != null && XmlHelper.parseDocument(call.replace("<saml:Assertion/>", "")) != null);
    }
}

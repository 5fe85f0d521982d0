package app.http;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Builds the SOAP messages of the SAML-secured PCD-01 upload: the WS-Trust (2005/02) token request
 * sent to the STS with a UsernameToken, and the SOAP 1.2 service request that carries the obtained
 * SAML assertion around the PCD-01 payload.
 */
public class StsRequestBuilder {

	private static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";
	private static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String WSA_NS = "http://www.w3.org/2005/08/addressing";
	private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String WST_NS = "http://schemas.xmlsoap.org/ws/2005/02/trust";

	// When true, each built message is printed to the console
	private final boolean printMessages;

	public StsRequestBuilder(boolean printMessages) {
		this.printMessages = printMessages;
	}

	/**
	 * WS-Trust RST/Issue for a SAML 2.0 token, authenticated by a UsernameToken, with a random
	 * 256-bit binary secret as the client entropy.
	 * @param soap12 SOAP 1.2 envelope if true, else SOAP 1.1
	 * @param ttl minutes the request stays valid (wsu:Timestamp)
	 * @param count request number, used in the ids of the message parts
	 * @param scope the AppliesTo address; none is sent when empty
	 */
	public String buildStsRequest(boolean soap12, int ttl, String user, String pass, String stsUrl,
			int count, String scope) throws NoSuchAlgorithmException {
		byte[] secret = new byte[32];
		SecureRandom.getInstance("SHA1PRNG").nextBytes(secret);
		String appliesTo = (scope == null || scope.isEmpty()) ? ""
				: "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><wsa:EndpointReference><wsa:Address>"
				+ escape(scope) + "</wsa:Address></wsa:EndpointReference></wsp:AppliesTo>";
		String request = "<?xml version='1.0' encoding='UTF-8'?><s:Envelope xmlns:s=\"" + (soap12 ? SOAP12_NS : SOAP11_NS)
				+ "\" xmlns:wsa=\"" + WSA_NS + "\" xmlns:wsse=\"" + WSSE_NS + "\" xmlns:wsu=\"" + WSU_NS + "\"><s:Header>"
				+ "<wsa:Action s:mustUnderstand=\"1\">" + WST_NS + "/RST/Issue</wsa:Action>"
				+ "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
				+ "<wsa:To s:mustUnderstand=\"1\">" + escape(stsUrl) + "</wsa:To>"
				+ "<wsse:Security s:mustUnderstand=\"1\">" + timestamp(ttl, count)
				+ "<wsse:UsernameToken wsu:Id=\"UsernameToken-" + count + "\"><wsse:Username>" + escape(user)
				+ "</wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">"
				+ escape(pass) + "</wsse:Password></wsse:UsernameToken></wsse:Security></s:Header>"
				+ "<s:Body><wst:RequestSecurityToken xmlns:wst=\"" + WST_NS + "\">"
				+ "<wst:TokenType>http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0</wst:TokenType>"
				+ "<wst:RequestType>" + WST_NS + "/Issue</wst:RequestType>" + appliesTo
				+ "<wst:Entropy><wst:BinarySecret Type=\"" + WST_NS + "/Nonce\">" + Base64Codec.encodeBase64String(secret)
				+ "</wst:BinarySecret></wst:Entropy><wst:KeyType>" + WST_NS + "/SymmetricKey</wst:KeyType>"
				+ "<wst:KeySize>256</wst:KeySize></wst:RequestSecurityToken></s:Body></s:Envelope>";
		if (printMessages) System.out.println(request);
		return request;
	}

	/**
	 * SOAP 1.2 CommunicatePCDData request to the PCD-01 service, with the SAML assertion in the
	 * wsse:Security header. The payload is escaped as PcdSoapClient does ('&' and CR).
	 * @param replyToAnonymous adds the anonymous wsa:ReplyTo endpoint
	 * @param ttl minutes the request stays valid (wsu:Timestamp)
	 * @param token the SAML assertion element, inserted as it is
	 * @param count request number, used in the ids of the message parts
	 */
	public String buildServiceRequest(boolean replyToAnonymous, int ttl, String token, String url,
			String payload, int count) {
		String body = payload.replace("&", "&amp;").replace("\r", "&#xD;");
		String request = "<?xml version='1.0' encoding='UTF-8'?><s:Envelope xmlns:s=\"" + SOAP12_NS
				+ "\" xmlns:wsa=\"" + WSA_NS + "\" xmlns:wsse=\"" + WSSE_NS + "\" xmlns:wsu=\"" + WSU_NS + "\"><s:Header>"
				+ "<wsa:Action s:mustUnderstand=\"1\">urn:ihe:pcd:2010:CommunicatePCDData</wsa:Action>"
				+ "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
				+ "<wsa:To s:mustUnderstand=\"1\">" + escape(url) + "</wsa:To>"
				+ (replyToAnonymous ? "<wsa:ReplyTo><wsa:Address>" + WSA_NS + "/anonymous</wsa:Address></wsa:ReplyTo>" : "")
				+ "<wsse:Security s:mustUnderstand=\"1\">" + timestamp(ttl, count) + token + "</wsse:Security></s:Header>"
				+ "<s:Body><CommunicatePCDData xmlns=\"urn:ihe:pcd:dec:2010\">" + body
				+ "</CommunicatePCDData></s:Body></s:Envelope>";
		if (printMessages) System.out.println(request);
		return request;
	}

	private static String timestamp(int ttl, int count) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		return "<wsu:Timestamp wsu:Id=\"TS-" + count + "\"><wsu:Created>" + format.format(new Date(now))
				+ "</wsu:Created><wsu:Expires>" + format.format(new Date(now + ttl * 60000L))
				+ "</wsu:Expires></wsu:Timestamp>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

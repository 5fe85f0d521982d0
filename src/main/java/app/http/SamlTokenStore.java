package app.http;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/* A utility class to contain configuration information needed to obtain
 * a SAML token from an STS service, and once obtained, the SAML token itself.
 * It can be invoked to get and hold SAML tokens, and check for expiration.
 */
public class SamlTokenStore {
	/**
	 * These settings and the STS credentials below are static, so every instance shares them, and
	 * the static setters change them for all stores at once.
	 */
	private static String altToken = ""; // Saml token obtained out of band. 
	private static boolean useAltToken = false; // set to true to use altToken instead of the obtained token
	// Flag passed to the builder of the STS request
	private static boolean useSoap12 = true;
	// Flag passed to the builder of the service request
	private static boolean useAltEndpoint = true;

	private static String stsUsername = "sts-user";
	private static String stsPassword = "CHANGE_ME";
	private static String stsScope = "";

	private SSLSocketFactory socketFactory = null;
	private HostnameVerifier hostnameVerifier = null;
	private final URL serverUrl;  // To call the security services with this token
	private final URL stsUrl ;    // To get the SAML token from STS
	private int requestCount = 0;
	private String serviceName;  
	/**
	 * This is static as well: a token obtained through any instance replaces the one every other
	 * instance sees, and expiry checks read this shared value.
	 */
	private static String samlToken = ""; // The saml token that is actually obtained by this class.

	/** Constructor. Build the fields. 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyManagementException */
	public SamlTokenStore(URL serverUrl,URL stsUrl, HostnameVerifier verifier, SSLSocketFactory socketFactory) throws KeyManagementException, NoSuchAlgorithmException {
		// Only the server URL is required here; a null STS URL is accepted and reported later by
		// requestToken().
		if (serverUrl == null) {
			throw new IllegalArgumentException("server URL is null");
		}
		hostnameVerifier = verifier;  // for https
		this.serverUrl = serverUrl;
		this.stsUrl = stsUrl;

		// With no factory given, the runtime's default trust is used with no client keys; that
		// setup is where the declared checked exceptions come from.
		if (socketFactory == null) {
			this.socketFactory = new SocketFactoryProvider(false).getSocketFactory();
		}else {
			this.socketFactory = socketFactory;
		}
	}

	/** Send the Saml token to the server. Return the Https response.
	 * @throws IOException
	 */
	private HttpResponse sendSecurityRequest(URL serverUrl2) throws IOException {
		StsRequestBuilder stsBuilder = new StsRequestBuilder(false);
		// The stored token is sent unless useAltToken is set, in which case altToken is sent even
		// if it is empty.
		String token = samlToken;
		if (useAltToken) token = altToken;   // use alternate token only if allowed to
		
		// Build the service request carrying the token
		String request = stsBuilder.buildServiceRequest(useAltEndpoint, 10, token, serverUrl2.toString(), serviceName, requestCount);
		// The counter advances after the request is built, so an instance's first request carries
		// 0; STS and service requests share the one sequence.
		++requestCount;

		return postSoap(request, serverUrl2, "urn:ihe:pcd:2010:CommunicatePCDData");
	}

	/** Build the token request and send it to the STS service. Return the Https response. */
	private HttpResponse requestSamlToken() throws IOException {
		StsRequestBuilder stsBuilder = new StsRequestBuilder(false);
		System.out.println("Creating STS request");
		String request;
		try {
			request = stsBuilder.buildStsRequest(useSoap12, 10, stsUsername, stsPassword, stsUrl.toString(),requestCount,stsScope);
			// This is reached only when building succeeded, so a failed build does not use up a
			// count.
			++requestCount;
			return postSoap(request, stsUrl, "http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// The missing algorithm is reported as a never-connected response with an empty code
			// instead of being thrown.
			HttpResponse response = new HttpResponse();
			response.setNotConnected("NoSuchAlgorithmException", e.getMessage(), 
					"Unable to create the binary secret key: System does not support the Algotrithm to generate it.");
			return response;
		}
	}

	/** Return the token used in invoking security services when {@link #useAltToken} is true. 
	 * @deprecated Except for HL7 HER. */
	@Deprecated
	public static String getAltToken() {
		return altToken;
	}

	/** Return whether to use the {@link #altToken} or not. 
	 * @deprecated Except for HL7 HER. */
	@Deprecated
	public static boolean isUseAltToken() {
		return useAltToken;
	}


	/** Post a SOAP message to the given URL. Return the Https response. */
	private HttpResponse postSoap(String message, URL serverUrl, String soapAction) throws IOException {
		
		HttpRequest httpRequest = new HttpRequest(hostnameVerifier,serverUrl, socketFactory);
		HttpResponse response = httpRequest.setMethod(HttpRequest.HttpMethod.POST)
				.setHeader("Content-Type", "application/soap+xml; charset=UTF-8; action=\"" 
						+ soapAction + "\"")
						.post(message);
		return response;
	}

	/** Request a SAML token from STS and parse the response, storing the token if found. 
	 * @throws IOException */
	private HttpResponse parseSamlResponse() throws IOException {
		System.out.println("Starting the Https connection to STS service");
		HttpResponse response = requestSamlToken();  // makes the Https request, returns a response object though
		String errorMessage;

		// The token is cut from the body as text, not parsed as XML. It starts at the first '<'
		// after "RequestedSecurityToken" and ends after the next "Assertion>". For
		// "<wst:RequestedSecurityToken><saml:Assertion ...>" the prefix is skipped at the ':', and
		// the nine characters after it must read "Assertion".
		if(response.getResponseCode() == 200) {   // client pre- and post processing
			if (response.getBody().contains("urn:oasis:names:tc:SAML:2.0:assertion")) {
				int index = response.getBody().indexOf("RequestedSecurityToken");
				if (index >= 0) {
					int index2 = response.getBody().indexOf('<', index);
					int index3 = response.getBody().indexOf(':', index2);
					if ( response.getBody().substring(index3+1,index3+10).equals("Assertion")) {
						int index4 = response.getBody().indexOf("Assertion>", index2)+10; 
						samlToken = response.getBody().substring(index2,index4);
						System.out.println("======= SAML TOKEN OBTAINED =======");
						return response;
					}else {                      // no 'assertion' substring after 'RequestedSecurityToken'
						System.out.println("SAML 'Assertion' end element not found in response.");
						errorMessage = "SAML 'Assertion' end element not found in response; Returned SAML token is corrupt";
					}
				}else { // no 'RequestedSecurityToken' substring
					System.out.println("'RequestedSecurityToken' element not found in response.");
					errorMessage = "'RequestedSecurityToken' element not found in response. SAML token not in response.";
				}
			}else { // no 'assertion' substring in the SAML response
				// A 200 body without the SAML 2.0 assertion namespace is returned with no
				// analysis, and the stored token is left unchanged.
				return response;
			}
		}else {  // not HTTP 200 code - look for a SOAP fault reason
			// For other codes a SOAP 1.2 fault reason is looked for. A null prefix means there is
			// no such envelope; an empty prefix means the default namespace, with unprefixed
			// element names.
			String namespace = XmlHelper.findNamespacePrefix(response.getBody(), "http://www.w3.org/2003/05/soap-envelope");
			if (namespace == null) return response;
			String reasonToken;
			String textToken;
			if (!namespace.isEmpty()) {
				reasonToken = "<" + namespace + ":Reason";
				textToken =  "<" + namespace + ":Text";	
			} else {
				reasonToken = "<Reason";
				textToken = "<Text";
			}
			if (  ! response.getBody().contains(reasonToken) || response.getBody().indexOf(reasonToken) == -1 || 
					! response.getBody().contains(textToken)) return response;

			// The message is the text between the '>' that closes the first Text start tag and the
			// next '<'.
			int startIndex = response.getBody().indexOf(textToken);                         // Looking for <Reason><Text>
			startIndex = response.getBody().indexOf(">",startIndex);
			int endIndex = response.getBody().indexOf("<",startIndex);
			errorMessage = response.getBody().substring(startIndex+1,endIndex);
		}

		// Only failed parses reach this point; the message replaces the default text in the
		// analysis field.
		response.setPostAnalysis(errorMessage);
		return response;
	}
	
	
	/** Set the password for the STS service */ 
	public static void setStsPassword(String stsPasswordIn) {
		stsPassword = stsPasswordIn;
	}
	
	
	/** Set the user name for the STS service */ 
	public static void setStsUsername(String stsUsernameIn) {
		stsUsername = stsUsernameIn;
	}

	/** Set the alternate token for IHE security services. 
	 * For HL 7 HER use only. */ 
	@Deprecated
	public static void setAltToken(String altToken) {
		SamlTokenStore.altToken = altToken;
	}

	/** Set whether to substitute the alternative token for the security services token obtained
	 * from STS. */
	@Deprecated
	public static void setUseAltToken(boolean useAltToken) {
		SamlTokenStore.useAltToken = useAltToken;
	}

	/** Return the date-time in the SAML expiration field as a string in the same format.
	 *  Return an empty string if not found. */
	public String getExpiration() {
		if (samlToken.isEmpty()) return "";
		// Only the first NotOnOrAfter attribute in the token is read.
		String prefix = "NotOnOrAfter=\"";   // looking for <Conditions NotBefore="" NotOnOrAfter="">
		int startIndex = samlToken.indexOf(prefix);
		if (startIndex == -1) return "";
		int endIndex = samlToken.indexOf("\"", startIndex + prefix.length() );
		if (endIndex == -1) return "";
		return samlToken.substring(startIndex + prefix.length(), endIndex);  // yyyy-mm-ddThh:mm:ss.mmmZ
	}
	
	/** Check whether the currently stored Saml token is expired.
	 * Return true if it is.  
	 */
	public boolean isExpired() {
		String date = getExpiration();     // a parsable format without fractions of a second
		// A missing token or missing expiration counts as expired, so callers fetch a new token.
		if (date.isEmpty()) return true;
		// Both times are taken in GMT, so the comparison does not depend on the local time zone.
		Calendar expirationTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")); // the field is in GMT format

		try {
			// yyyy-mm-ddThh:mm:ss.mmm  Strips out the years, the day, the hours etc; Calendar months start at 0
			expirationTime.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1,
					Integer.parseInt(date.substring(8, 10)), Integer.parseInt(date.substring(11, 13)),
					Integer.parseInt(date.substring(14, 16)), Integer.parseInt(date.substring(17,19)));
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			return now.after(expirationTime);
		} catch (NumberFormatException nfe) {
			System.out.println("SAML expiration time stamp " + date + " not parsable.");
		}
		// This is reached only when a field is not a number; such a token is treated as expired.
		return true;
	}
	
	/** Send an assertion (or any other request needing a SAML token for authentication) to the server.  
	 * Return an Https Response object. 
	 * @param serviceName is the name of the service being requested, passed to the request builder */
	public HttpResponse sendServiceRequest(String serviceName) throws IOException{
		// The name is kept on the instance because sendSecurityRequest reads it from the field
		// when building the request.
		this.serviceName = serviceName;
		System.out.println("Starting the Https connection to server " + serverUrl.toString());
		return sendSecurityRequest(serverUrl);
	}
	
	/** Request a token from the STS service. 
	 * Return the HTTP Response.
	 * If not successful, then stored SamlToken is not changed, and console messages are printed.
	 */
	public HttpResponse requestToken() throws IOException{
		// The constructor allowed a null STS URL; it is reported here as a connection error rather
		// than failing while the request is built.
		if (stsUrl == null ) {
			System.out.println("The URL to the STS service is null");
			HttpResponse httpResponse = new HttpResponse();
			 httpResponse.setConnectionError("The URL to the STS service is null");
			 return httpResponse;
		}
		return parseSamlResponse();
	}
}

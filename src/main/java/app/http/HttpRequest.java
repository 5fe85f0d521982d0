package app.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a single connection. The setters open it lazily, and the socket factory is used only when
 * the URL gives an HTTPS connection.
 */
public class HttpRequest {

	private URL url = null;
	private HttpURLConnection httpConnection = null;
	private HttpsURLConnection httpsConnection = null;
	private boolean connected = false;
	private HttpMethod method = HttpMethod.NONE;
	private boolean utf8Body = false;
	private SSLSocketFactory sslSocketFactory = null;
	private HostnameVerifier hostnameVerifier = null;
    private static boolean verifierInstalled = false;
    private boolean verbose = false;

	/**
     * Used for initiating HTTP requests
     * @param urlString - The URL of the resource
     * @throws MalformedURLException - Thrown if the string is not a URL
     */
    public HttpRequest(String urlString) throws MalformedURLException{
    	this.url = new URL(urlString);
    }

    /**
     * Used for initiating HTTP requests. When initiating HTTPS requests use the other constructor.
     * @param url - resource URL
     */
    public HttpRequest(URL url){
    	this.url = url;
    }

    /**
     * Used for initiating HTTPS requests.
	 * @param hostnameVerifier - The hostname verifier to be used in the HTTPS request. Can be null.
	 * @param urlString - The URL to hit. Has to be in https form.
     */
    public HttpRequest(HostnameVerifier hostnameVerifier,  String urlString) throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException{
		// A null verifier is replaced by one that logs the hostname and then returns the default
		// verifier's result.
		this.hostnameVerifier = hostnameVerifier;

		if (this.hostnameVerifier == null) {
			System.out.println("Using default HostNameVerifier");
			this.hostnameVerifier = new LoggingHostnameVerifier();
		}

    	this.url = new URL(urlString);
    	this.sslSocketFactory = new SocketFactoryProvider(verifierInstalled).getSocketFactory();
    }

    /**
     * Used for initiating HTTPS requests with the given socket factory.
	 * @param hostnameVerifier - The hostname verifier to be used in the HTTPS request. Can be null.
	 * @param urlString - The URL to hit. Has to be in https form.
	 * @param sslSocketFactory - The SSL factory.
     */
    public HttpRequest(HostnameVerifier hostnameVerifier, String urlString, SSLSocketFactory sslSocketFactory) throws MalformedURLException{
		this.hostnameVerifier = hostnameVerifier;

		if (this.hostnameVerifier == null) {
			System.out.println("Using default HostNameVerifier");
			this.hostnameVerifier = new LoggingHostnameVerifier();
		}

    	this.url = new URL(urlString);
        this.sslSocketFactory = sslSocketFactory;
    }

	public HttpRequest(HostnameVerifier hostnameVerifier, URL url, SSLSocketFactory sslSocketFactory){
		this.hostnameVerifier = hostnameVerifier;

		if (this.hostnameVerifier == null) {
			System.out.println("Using default HostNameVerifier");
			this.hostnameVerifier = new LoggingHostnameVerifier();
		}

		// This is the only constructor that rejects a null URL up front; for the others, open()
		// reports a null URL as an IOException.
		if(url == null){
			throw new IllegalArgumentException("server URL is null");
		}else{
			this.url = url;
		}
		
		this.sslSocketFactory = sslSocketFactory;
	}
    
    /**
     * Opens a connection to the supplied URL.
     * @throws IOException - Thrown if the connection could not be opened
     */
    private void open() throws IOException {
    	if (url == null) {
			throw new IOException("URL was null");
		}
    	
    	// Repeated calls return here, so every setter works on the connection opened first.
    	// connected is never reset, even after disconnect.
    	if (connected) {
			return;
		}

    	SSLSocketFactory currentFactory = sslSocketFactory;

		URLConnection rawConnection = this.url.openConnection();

		// Exactly one of httpConnection and httpsConnection is non-null after this point, and the
		// rest of the class relies on that.
		if (currentFactory == null || !(rawConnection instanceof HttpsURLConnection)) {
			this.httpConnection = (HttpURLConnection) rawConnection;
		} else {
			this.httpsConnection = (HttpsURLConnection) rawConnection;
			this.httpsConnection.setSSLSocketFactory(sslSocketFactory);
			this.httpsConnection.setHostnameVerifier(hostnameVerifier);
		}

		connected = true;
    }

	/**
     * Sends a request body to the URL
     * @param body - Cannot be null
     * @return The HttpResponse object from the server.
     */
    private HttpResponse send(String body){
    	// Requires a prior setMethod(POST or PUT), which opens the connection. Content-Length
    	// counts bytes, not chars: "é" counts as 2 with UTF-8.
    	HttpResponse response = new HttpResponse();
    	
    	try {
    		byte[] bytes;

			if (utf8Body) {
				bytes = body.getBytes("UTF-8");
			} else {
				// Without setUtf8(true), the platform default charset encodes the body.
				bytes = body.getBytes();
			}

			if (verbose) {
				System.out.println(method + " " + url + "\n" + body);
			}

			OutputStream outputStream;

			if (this.httpConnection != null) {
				this.httpConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
				outputStream = this.httpConnection.getOutputStream();
			} else {
				this.httpsConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
				outputStream = this.httpsConnection.getOutputStream();
			}

			outputStream.write(bytes);
			outputStream.flush();
			outputStream.close();
			
            if (this.httpsConnection != null) {
                response.readResponse(this.httpsConnection,
                        "Response to " + method.toString() + " request.",
                        utf8Body);
			} else {
                response.readResponse(this.httpConnection,
                        "Response to " + method.toString() + " request.",
                        utf8Body);
			}

      	} catch (IOException e) {
      		// I/O failures are returned as an error response rather than thrown.
      		response.setIoError(e.getMessage(), method.toString() + " operation failed.");
      	} finally {
      		// The connection is always disconnected and never reopened, so each HttpRequest
      		// instance serves one request only.
      		if (this.httpConnection == null) {
				if (this.httpsConnection != null) {
					this.httpsConnection.disconnect();
				}
			} else {
				this.httpConnection.disconnect();
			}
      	}
		
      	return response;
    }

	/**
     * Sets a request header. A Content-Type gets a UTF-8 charset when the body is sent as UTF-8.
     * @param headerName - the header name
     * @param headerValue - header value
     * @return Itself
     * @throws IOException - Thrown if the connection could not be opened
     */
    public HttpRequest setHeader(String headerName, String headerValue) throws IOException{

    	open();

    	// The charset is appended only if setUtf8(true) was called before this header is set; the
    	// check happens here, not at send time.
    	if(headerName.equals("Content-Type") && this.utf8Body){
    		headerValue += "; charset=utf-8";
    	}
    	if (this.httpsConnection != null) {
    		this.httpsConnection.setRequestProperty(headerName, headerValue);
		} else {
			this.httpConnection.setRequestProperty(headerName, headerValue);
		}
    	return this;
    }

	/**
     * Performs the GET request for the supplied URL.
     * @return The HttpResponse object returned from the server
     */
    public HttpResponse get(){
    	HttpResponse response = new HttpResponse();
    	
    	// Needs setMethod(GET) first, which also opens the connection. Otherwise it returns an
    	// error response without any network traffic.
    	if (!method.equals(HttpMethod.GET)) {
			response.setConnectionError("Connection is not set to GET! Call 'setHttpGET'.");
			return response;
		}
    	
    	if (this.httpConnection == null) {
			response.readResponse(this.httpsConnection,
                    "Response to GET request.",
                    utf8Body);
		} else {
			response.readResponse(this.httpConnection,
                    "Response to GET request.",
                    utf8Body);
		}
    	
    	if (this.httpConnection == null) {
			if (this.httpsConnection != null) {
				this.httpsConnection.disconnect();
			}
		} else {
			this.httpConnection.disconnect();
		}
    	
    	return response;
    }

	/**
     * Performs a POST request for the supplied URL.
     * @param body - The body data for the POST request.
     * @return The HttpResponse object returned from the server.
     */
    public HttpResponse post(String body){

    	HttpResponse response = new HttpResponse();
    	// The method is checked before the body, so a null body on a non-POST request reports the
    	// method error.
    	if (!method.equals(HttpMethod.POST)) {
    		response.setConnectionError("Connection is not set to POST! Call 'setHttpPOST'.");
		} else if (body == null) {
			response.setConnectionError("POSTed document was null.");
		} else {
    		response = send(body);
    	}
    	return response;
    }

	/**
     * Performs a PUT request for the supplied URL.
     * @param body - The body data for the PUT request.
     * @return The HttpResponse object returned from the server.
     */
    public HttpResponse put(String body){
    	HttpResponse response = new HttpResponse();
    	if (!method.equals(HttpMethod.PUT)){
			response.setConnectionError("Connection is not set to PUT! Call 'setHttpPUT'.");
		} else{
    		if(body == null) {
				response.setConnectionError("PUT document was null.");
			}else{
    			response = send(body);
    		}

    	}
    	return response;
    }
    
    /**
     * Sets the authorization header.
     * @param token - The credentials, or the whole header value if the scheme is not 'BASIC'.
     * @param scheme - Can be null. Value 'BASIC' adds basic authorization, anything else does not.
     * @return Itself
     * @throws IOException - Thrown if the authorization could not be set.
     */

    public HttpRequest setBasicAuth(String token, String scheme) throws IOException{
		// A null or empty token adds no header and does not open the connection. The "BASIC" match
		// is case-sensitive. For example, "user:pw" becomes "Basic dXNlcjpwdw==" (token bytes in
		// the platform charset). Any other scheme sends the token verbatim as the whole header
		// value.
		if(token != null && !token.isEmpty()){
			open();

			String authorization = token;

			if ((scheme != null) && scheme.equals("BASIC")) {
				authorization = "Basic " + Base64Codec.encodeBase64String(token.getBytes());
			}

			if (this.httpsConnection != null) {
				this.httpsConnection.setRequestProperty("Authorization", authorization);
			} else {
				this.httpConnection.setRequestProperty("Authorization", authorization);
			}
		}
        return this;
    }
    
    /**
     * Sets the basic authorization header from already encoded credentials.
     * @param token - Encoded credentials to be set as the auth property
     * @return Itself
     * @throws IOException - Thrown if the authorization could not be set.
     */
    public HttpRequest setEncodedBasicAuth(String token) throws IOException{
		// The token must already be Base64-encoded; only the "Basic " prefix is added.
		if(token != null && !token.isEmpty()){
			open();
			if (this.httpsConnection != null) {
				this.httpsConnection.setRequestProperty("Authorization", "Basic " + token);
			} else {
				this.httpConnection.setRequestProperty("Authorization", "Basic " + token);
			}
		}
    	return this;
    }
    
    /**
     * Sets whether to encode the body in UTF-8.
     * @param encode - Whether to encode the body in UTF-8
     * @return Itself
     */
    public HttpRequest setUtf8(boolean encode){
    	// Does not open the connection. The flag affects body encoding, response decoding, and any
    	// Content-Type header set after this call.
    	this.utf8Body = encode;
    	return this;
    }
    
    /**
     * Sets the HTTP method of the connection.
     * @param method - The desired HTTP method.
     * @return Itself
     * @throws IOException - Thrown if the HTTPMethod could not be set
     */
    public HttpRequest setMethod(HttpMethod method) throws IOException{
    	open();
    	
    	if (this.httpsConnection != null) {
    		// The fall-through is intentional: POST and PUT enable output and then continue into
    		// the GET/DELETE branch, which enables input and sets the method. NONE throws.
    		switch (method) {
    		case POST:
    		case PUT:
        		this.httpsConnection.setDoOutput(true);
                // Only the HTTPS branch sets allowUserInteraction.
                this.httpsConnection.setAllowUserInteraction(true);
    		case DELETE:
    		case GET:
    			this.httpsConnection.setDoInput(true);
    			this.httpsConnection.setRequestMethod(method.toString());
    			break;
    		default:
    			throw new IllegalArgumentException("Http Method is not one of POST, PUT, GET, or DELETE");
    		}
    	} else {

    		switch (method) {
    		case POST:
    		case PUT:
    			this.httpConnection.setDoOutput(true);
    		case DELETE:
    		case GET:
    			this.httpConnection.setDoInput(true);
    			this.httpConnection.setRequestMethod(method.toString());
    			break;
    		default:
    			throw new IllegalArgumentException("Http Method is not one of POST, PUT, GET, or DELETE");
    		}
    	}
    	
    	// Recorded only after the connection accepted the method, so a rejected NONE keeps the
    	// previous value.
    	this.method = method;
    	return this;
    }
    
    /**
     * Sets the User-Agent header.
     * @param name - The name of the HTTP client
     * @return Itself
     * @throws IOException - Thrown if the connection could not be opened
     */
    public HttpRequest setUserAgent(String name) throws IOException{
    	open();
    	if (this.httpsConnection != null) {
    		this.httpsConnection.setRequestProperty("User-Agent", name);
    	} else {
    		this.httpConnection.setRequestProperty("User-Agent", name);
    	}

    	return this;
    }

    /**
     * Sets whether the connection follows HTTP redirects by itself.
     * @param follow - true to follow redirects
     * @return Itself
     * @throws IOException - Thrown if the connection could not be opened
     */
    public HttpRequest setFollowRedirects(boolean follow) throws IOException{
    	open();
    	if (this.httpsConnection != null) {
    		this.httpsConnection.setInstanceFollowRedirects(follow);
    	} else {
    		this.httpConnection.setInstanceFollowRedirects(follow);
    	}
    	return this;
    }

    /**
     * Sets whether the method, URL and body of a sent request are printed to the console.
     * @param verbose - true to print
     * @return Itself
     */
    public HttpRequest setVerbose(boolean verbose){
    	this.verbose = verbose;
    	return this;
    }

    /**
     * NONE is the initial state, and get, post and put all refuse it.
     */
    public enum HttpMethod {NONE, POST, GET, PUT, DELETE}

	/**
	 * Logs the server host name and checks it with the default verifier.
	 */
    private static class LoggingHostnameVerifier implements HostnameVerifier {

    	
		@Override
		public boolean verify(String hostname, SSLSession session) {
			System.out.println("Got notified to verify the server name: " + hostname);
			// The result is exactly that of the platform default verifier; this class only adds
			// logging.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}

    }
}

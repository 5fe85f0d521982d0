package app.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import javax.net.ssl.SSLSocketFactory;

/** A helper class to request tokens from an oAuth server. 
 * One request fetches one token, but the other fields are put into this object
 * so repeated calls to get the token use values stored.
 * If new request is for a different token, or different signing secret,
 * or anything else changes, then the saved values are emptied. 
 */
public class OAuthClient {
	
	// Fields to save what goes into requesting the token
	private String password = "";
	private String username = "";
	private String tokenUrl = "";
	private String authSecret = ""; // For Basic authentication
	private String scope = "";

	// Fields of the returned response
	private String accessToken = "";
	private String refreshToken = "";
	private String expiresIn = "";
	private HttpResponse response = null;   // The HttpResponse of the latest request
	private String tokenSummary = "";   // A summary of everything
	private String tokenError = "";     // used to describe the error
	
	
	/** Set all fields to zero-length or null. */
	private void clearState() {
		password = "";
		username = "";
		tokenUrl = "";
		scope = "";
		authSecret = "";
		accessToken = "";
		refreshToken = "";
		expiresIn = "";
		tokenError = "";
		tokenSummary = "";
		response = null;
	}
	
	/** In seconds, the value of the expires_in field in the response.
	 * Call after a successful requestToken() attempt.  */
	public int getExpiresIn() {
		 // An empty or non-numeric value throws NumberFormatException, as it does before any
		 // successful request.
		 return Integer.valueOf(expiresIn);
	}
	
	 /** The value of the access_token field in the response.
	 Call after a successful requestToken() attempt.  */
	public String getAccessToken() {
		return accessToken;
	}

	/** Sends an oAUTH request, and parses the return for the body values access_token,
		refresh_token, expires_in and token_type.
		It saves the request values, so repeat calls that are identical to the saved values 
 		return at once while a token is stored.  
		The keys of each name-value pair are case-sensitive.
		A token_type other than "Bearer" is reported through getError().
		Return 'true' if the server answered 200 with a body containing the token fields. 
		Otherwise return 'false'.  */
	public  boolean requestToken(String url, String user, String pwd, String scopeIn, 
			String secretForSigning, SSLSocketFactory sslSocketFactory) {

		// A null argument never equals the saved values, so it always clears the state and leads
		// to a new request.
		if (  password != null && password.equals(pwd) &&
				username != null && username.equals(user) &&
				tokenUrl != null && tokenUrl.equalsIgnoreCase(url) &&
				authSecret != null && authSecret.equals(secretForSigning) && 
				scope != null && scope.equalsIgnoreCase(scopeIn) ) {
			// Same request as before: reuse the stored token if there is one
			if ( ! accessToken.isEmpty()) {
				// A repeat of the same request returns without contacting the server while a token
				// is stored; the URL and scope match ignoring case.
				return true;
			}
		} else {
			// Any change drops the old token, error and response, so getError() then reflects only
			// this request.
			clearState();
		}
		
		scope = scopeIn;
		
		boolean success = false;
		try {
			// save the field values used
			password=pwd;
			username = user;
			tokenUrl=url;
			scope = scopeIn;
			authSecret = secretForSigning;

			String message = "";

			// Without both a user and a password, the client credentials grant is used and no user
			// fields are sent.
			if (user==null || user.isEmpty() || pwd==null || pwd.isEmpty())
				message = "grant_type=client_credentials";
			else
				// These need encoding due to certain characters that insist they can't be in a message body
				message = "grant_type=password&username="+URLEncoder.encode(user,"UTF-8")+"&password="
						+URLEncoder.encode(pwd,"UTF-8");
			
			if (scopeIn != null && ! scopeIn.isEmpty()) {
				message += "&scope=" + URLEncoder.encode(scopeIn, "UTF-8");
			}
			HttpRequest request;
			// The SSL factory is passed only for URLs containing "https:"; any other URL is sent
			// without it.
			if (url.contains("https:") ) {
				request = new HttpRequest(null,url, sslSocketFactory);
			} else {
				request = new HttpRequest(url);
			}

			// Make the request
			request = request.setMethod(HttpRequest.HttpMethod.POST).setHeader("Accept","application/json")
			.setHeader("Content-Type", "application/x-www-form-urlencoded")
			.setUserAgent("Health@Home-mOXP");

			// Basic authentication, used by some oAuth servers 
			if(authSecret!=null && !authSecret.isEmpty()) 
				request = request.setHeader("Authorization","Basic "+
						new String(Base64Codec.encodeBase64(authSecret.getBytes()))); 
			response= request.post(message);  // the actual connect-send-read


			// A 200 response lacking any of the three fields returns false and sets no new error
			// text.
			if (response.getResponseCode()==200) {
				String body = response.getBody();
				if (body != null && ! body.isEmpty() && 
						body.contains("access_token") && 
						body.contains("expires_in") &&
						body.contains("\"token_type\":")    // example  , "token_type": "Bearer" }
						) {
					// parse the response, putting values found into saved strings
					success = true;
					// Parsing splits on ',' and then on ':'. For
					// {"access_token":"abc","expires_in":5940,"token_type":"Bearer"} the pairs
					// give abc, 5940 and Bearer once the closing brace and the enclosing quotes
					// are removed.
					String elements[] = body.split(",");   // like {"access_token":"...","expires_in":5940,"token_type":"Bearer"}
					for (String name: elements) {
						String tokens[] = name.split(":");   //  ["access_token", "...."]
						if (tokens.length < 2) {    // a piece of a value that itself held a comma
							continue;
						}
						String value = tokens[1].trim();
						if (value.endsWith("}")) {    // the last pair carries the closing brace
							value = value.substring(0, value.length() - 1).trim();
						}
						if (value.length() > 1 && value.charAt(0) == '"') {    // strip enclosing " in access_token etc
							value = value.substring(1,value.length() - 1); 
						}
						// Keys are matched with contains, so the leading '{' on the first pair
						// does not matter.
						if (name.contains("access_token")) {
							accessToken = value;
						} else if (name.contains("refresh_token")) {
							refreshToken = value;
						} else if (name.contains("\"expires_in\"")) {
							expiresIn = value;
						} else if (name.contains("token_type") && ! value.equalsIgnoreCase("Bearer")) {  
							tokenError = "Response to oAUTH token contained incorrect token type " + value  
							+ ". Expected 'Bearer'";
						} 
					}
					tokenSummary = "Access Token: " + accessToken + " Refresh Token: " + refreshToken 
							+ " Expires in " + expiresIn + " seconds"; 
				}
			} else {     // response.getResponseCode() != 200, regardless of HttpResponse status
				// getCode() holds the code as text, or a description when no code was read.
				tokenError = "Response to oAUTH token request is " + response.getCode() + ": "
						+ response.getMessage() + "\nMessage is: " + response.getBody();
			}
		} catch (IllegalArgumentException e) {
			// On any caught exception success stays false while the request values stay saved, so
			// an identical call is sent again instead of returning at once.
			tokenError = "IllegalArgumentException thrown: Message " + e.getMessage();
			e.printStackTrace();
		} catch (MalformedURLException e) {
			tokenError = "MalformedUrlException thrown: Message " + e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			tokenError = "IOException thrown: Message " + e.getMessage();
			e.printStackTrace();
		}

		return success;

	}  // end requestToken
	
	
	/** Return any error message collected from the latest requestToken(). */ 
	public String getError(){
		return tokenError;
	}


}   // end class OAuthClient

package app.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class HttpResponse {
	/**
	 * These indexes fix the order of the six entries that reset() creates; every getter reads by
	 * them, so the list must always hold six entries.
	 */
	public static int CODE_INDEX = 0;
	public static int MESSAGE_INDEX = 1;
	public static int DESCRIPTION_INDEX = 2;
	public static int BODY_INDEX = 3;
	public static int URL_INDEX = 4; // If a redirect was done, this is the final URL
	
	public static int ANALYSIS_INDEX = 5;  // The last added field gets the analysis
	
	private ArrayList <String> fields = new ArrayList<String>();
	/**
	 * This stays 0 whenever no HTTP code was read, even when the code field holds error text.
	 */
	private Integer responseCode = 0;
	private String finalUrl = "";
	private HttpURLConnection connection = null;
	private byte rawBytes[] = null;

	
	HttpResponse (){
		reset();  // fills with default values.
	}
	
	/** The bytes read from the network. 
	 * Used when body content was binary.
	 * Filled by the readResponse() method.
	 */
	public byte[] getRawBytes() {
		return rawBytes;
	}
	
	/** The connection created by <code>HttpRequest</code>, returned here in the Response .*/
	public HttpURLConnection getConnection() {
		return connection;
	}

	/** The array of all parsed pieces of the response to one HTTP request/response. */
	public List<String> getFields() {
		return fields;
	}
	
	/** The HTTP Response code.
	 * Typically the 3-digit HTTP Return code (for example, 200 means success)
	 * 0 means no response code was obtained.
	 */
	public Integer getResponseCode() {
		return responseCode;
	}

	/** The body (The HTTP document). Typically XML, or JSON.
	 * It could be the empty string,
	 * but if not empty, it's either from the network or
	 * is error text generated in this package.
	 */
	public String getBody() {
		return fields.get(BODY_INDEX);
	}

	/** The string version of the HTTP Response Code returned by this package's methods.
	 * (digits) means the HTTP Response code.
	 *  Other strings mean conditions described in the error-setting methods
	 *  (no code returned). */
	public String getCode() {
		return fields.get(CODE_INDEX);
	}

	/** The description used in invoking the network. */
	public String getDescription() {
		return fields.get(DESCRIPTION_INDEX);
	}


	/** Typically the textual end of the HTTP Return code (for example, 
	 * 200/OK would be "OK"). */
	public String getMessage() {
		return fields.get(MESSAGE_INDEX);
	}

	/** Empty the reponse fields, initializing to default values. */
	void reset() {
		finalUrl = "";
		fields.clear();
		responseCode = 0;
		// The adds must follow the index order: code, message, description, body, URL, analysis.
		fields.add("");
		fields.add("Empty code means unable to start the send");
		fields.add("No description");
		fields.add("No response");
		fields.add("");
		fields.add("No post analysis done");
	}
	
	/** When the connection can't be attempted at all, call this method. */
	List<String> setConnectionError(String message){
		reset();
		// An empty code field marks that no HTTP code exists.
		fields.set(CODE_INDEX, "");
		fields.set(MESSAGE_INDEX, "Connection setup error");
		fields.set(DESCRIPTION_INDEX, message);
		fields.set(BODY_INDEX, "Connection could not be attempted.");
		return fields;
	}
	
	/** When the connection could not be made due to an IOexception.
	 * @param message should contain the message provided by the Exception being reported.
	 * @param description describes the attempted request.
	 */
	List<String> setIoError(String message, String description){
		reset();
		// reset() leaves the code field empty, so this branch always runs.
		if (fields.get(0).isEmpty()) {
			fields.set(CODE_INDEX, "");
			fields.set(MESSAGE_INDEX, "IOException thrown. Message: " + message);
			fields.set(DESCRIPTION_INDEX, description);	
		}
		fields.set(BODY_INDEX, "Error code of 0 means no connection to the server was possible.");
		return fields;
	}

	/** When no connection attempts were made at all (such as invalid URL). 
	 * The parameter strings detail the problem. */ 
	List<String> setNotConnected(String exceptionName, String exceptionMessage, String description){
		reset();
		fields.set(BODY_INDEX, "Cannot continue. Never connected");
		fields.set(CODE_INDEX, "" );
		fields.set(MESSAGE_INDEX, exceptionName + " thrown. Message " + exceptionMessage);
		fields.set(DESCRIPTION_INDEX, description);
		return fields;
	}
	
	// put the result of a last-minute analysis
	void setPostAnalysis(String analysis){
		// Removing and then inserting keeps the list at six entries with the analysis last.
		fields.remove(ANALYSIS_INDEX);
		fields.add(ANALYSIS_INDEX, analysis);
	}
	
	
		
	/** Read the response and save the parts.
	 * Returns a similar list of strings as the IO Error and initialization 
	 * constructions herein. */
	List<String>  readResponse(HttpURLConnection connection, String description, boolean isUTF8) {

		this.connection = connection;
		// reset() does not touch the connection or the raw bytes, so both survive it.
		reset();
		finalUrl = connection.getURL().toString();
		this.connection = connection;

		fields.set(URL_INDEX, finalUrl);
		fields.set(DESCRIPTION_INDEX, description);

		// On failure the code field carries the error text and responseCode stays 0.
		try { responseCode = connection.getResponseCode();
		fields.set(CODE_INDEX, Integer.toString(responseCode));
		} catch (IOException io) {
			fields.set(CODE_INDEX, "Attempting to get Response code gave an IOException. Reason: "+ io.getMessage());
		}
		try {
			fields.set(MESSAGE_INDEX, connection.getResponseMessage()); } 
		catch (IOException io1) {
			fields.set(MESSAGE_INDEX, 
					"Attempting to get Response message gave an IOException. Reason: "+ io1.getMessage()); } 
		InputStream stream = null;
		try {
			// The error stream is non-null only when the server sent an error status with a body.
			// Otherwise the normal stream is read, and getInputStream throws for error statuses
			// that have no body.
			stream = connection.getErrorStream();
			String codeType = "UTF-8";
			if (stream == null) {
				// rawBytes keeps the undecoded bytes so that binary bodies stay usable.
				stream = connection.getInputStream();
				ByteArrayOutputStream out = Base64Codec.readAll(stream); // Throws the IOException; then field not changed
				rawBytes = out.toByteArray();
				// When isUTF8 is false, the body text is decoded as US-ASCII.
				if ( ! isUTF8 ) codeType="US-ASCII";
				fields.set(BODY_INDEX, out.toString(codeType));
				// The stream is fetched again only to close it, since readAll() leaves it open.
				stream = connection.getInputStream();
			} else {
				ByteArrayOutputStream out = Base64Codec.readAll(connection.getErrorStream());
				rawBytes = out.toByteArray();
				if ( ! isUTF8 ) codeType="US-ASCII"; 
				fields.set(BODY_INDEX, out.toString(codeType));
				stream = connection.getErrorStream();
			}
			stream.close();
		}
		catch (IOException io) {
			fields.set(BODY_INDEX,
					"Attempting to get the Response itself gave an IOException. Reason: "+ io.getMessage() );
			if (stream != null) {
				try { stream.close(); } catch (IOException ignored) { }
			}
		}	
		return fields;
	}   // end readResponse
}   // end class

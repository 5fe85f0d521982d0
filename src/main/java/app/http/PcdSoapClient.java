package app.http;

import java.io.IOException;
import java.net.URL;
import java.util.UUID;

public class PcdSoapClient  {

	private final URL endpoint;

	public PcdSoapClient(URL endpoint) {
		this.endpoint = endpoint;	
	}
	   
    /**
     * Only "&" and CR are escaped, so markup in body is embedded as child elements. CR becomes
     * &#xD; so that XML line-end normalisation keeps it.
     */
    private String buildEnvelope(URL to, String body) {
        String sanitizedBody = body.replace("&", "&amp;");
        sanitizedBody = sanitizedBody.replace("\r", "&#xD;");

        return "<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\"><soapenv:Header xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><wsa:To>" +
        		to.toString() + "</wsa:To>" +
                "<wsa:ReplyTo soapenv:mustUnderstand=\"1\"><wsa:Address>http://www.w3.org/2005/08/addressing/anonymous</wsa:Address></wsa:ReplyTo><wsa:MessageID>urn:uuid:" + UUID.randomUUID().toString() + "</wsa:MessageID>" +
                "<wsa:Action soapenv:mustUnderstand=\"1\">urn:ihe:pcd:2010:CommunicatePCDData</wsa:Action></soapenv:Header>" +
                "<soapenv:Body><CommunicatePCDData xmlns=\"urn:ihe:pcd:dec:2010\">" + sanitizedBody + "</CommunicatePCDData></soapenv:Body></soapenv:Envelope>";
    }

    public HttpResponse sendPcdData(String body) throws IOException{
        // Each envelope carries a freshly generated urn:uuid message ID.
        String envelope = buildEnvelope(endpoint, body);

        // setUtf8 follows the header, so the envelope is encoded as UTF-8 as labelled and the
        // header is sent unchanged.
        return new HttpRequest(endpoint)
				.setMethod(HttpRequest.HttpMethod.POST)
                .setUserAgent("Health@Home")
                .setHeader("Content-Type","application/soap+xml; charset=UTF-8;")
                .setUtf8(true)
				.post(envelope);
	}
}

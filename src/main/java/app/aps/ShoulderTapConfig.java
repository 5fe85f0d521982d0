package app.aps;

import java.util.List;

/*** The shoulder tap config xml creater */
public class ShoulderTapConfig {

    /*** A string containing the supported MH */
    private String supportedMH = "";

    /*** A string containing the MSISDN used for shoulder tapping*/
    private String smsMsisdn = "";

    /*** A string containing the SMS message header destination port used for shoulder tapping */
    private String smsHeaderDstPort = "";

    /*** A string containing the SMS application ID */
    private String smsApplicationId = "";

    /*** A string containing the shoulder tap mechanism */
    private String shoulderTapMechanism = "";

    /*** A method for returning the shoulder tap config as an APB XML document */
    public String toXml() {

         // Prepare the shoulder tap mechanism tag
         String msg = "  <shoulderTapMechanism>" + shoulderTapMechanism + "</shoulderTapMechanism>\n";

         // Add if equals SMS
         if(shoulderTapMechanism.equals("SMS")){
             // The SMS block appears only when the mechanism is exactly "SMS". The values from
             // setSmsParams are inserted as given.
             msg += "  <SMS>\n    <MSISDN>" + smsMsisdn + "</MSISDN>\n    <SMSHeaderDstPort>" + smsHeaderDstPort + "</SMSHeaderDstPort>\n    <SMSApplicationId>" + smsApplicationId + "</SMSApplicationId>\n  </SMS>\n";
         }

        // Wrap it in top and tails
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                 "<tns:APB xmlns:tns=\"http://continuaalliance.org/aps-cdc\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://continuaalliance.org/aps-cdc http://www.continuaalliance.org/hData/APS/2013/01/APBConfigResource.xsd\">\n" +
                 "  <supportedMH>" + supportedMH + "</supportedMH>\n" +
                 "<hardwareId>"+ ApbConfig.defaultNamespace +"</hardwareId>\n"+
                 "  <exchangeMechanism>MQTT</exchangeMechanism>\n" + msg +
                 "</tns:APB>";
    }

    /*** A setter for SMS parameters used to set the values
     * @param msisdn A string containing the MSISDN used for shoulder tapping
     * @param header_port A string containing the SMS message header destination port used by the service
     * @param app_id A string containing the SMS application ID
     */
    public void setSmsParams(String msisdn, String header_port, String app_id) {
        smsMsisdn = msisdn;
        smsHeaderDstPort = header_port;
        smsApplicationId = app_id;
    }

    /*** A method for activating the shoulder tap mechanism */
    public void setShoulderTapMechanism(boolean state) {
        // Resetting first means false clears a previous "SMS". toXml then writes an empty
        // shoulderTapMechanism element and no SMS block.
        shoulderTapMechanism = "";
        if(state){
            shoulderTapMechanism = "SMS";
        }
    }

    /**
     * Joins the names with single spaces, e.g. ["A", "B"] gives "A B". The list must not be empty:
     * an empty list leaves "", and substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public void setSupportedMH(List<String> MH) {
        supportedMH = "";

        for(String mh : MH){
            supportedMH += mh + " ";
        }

        // Remove the last space on string
        supportedMH = supportedMH.substring(0, supportedMH.length() - 1);
    }
}

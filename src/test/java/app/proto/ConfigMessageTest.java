package app.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigMessageTest {

    @Test
    public void provisioningConfigRoundTrip() throws Exception {
        ConfigMessage sent = ConfigMessage.newBuilder()
                .setGlobals(ConfigMessage.Globals.newBuilder().setKeepStoredMeasurements(true).setPollInterval(30).build())
                .setApsConfig(ConfigMessage.ApsConfig.newBuilder().setUrl("https://127.0.0.1:8443").setUser("u").setPassword("p").build())
                .setFhirConfig(FhirConfigMessage.newBuilder().setServer(StringValue.of("https://localhost/fhir"))
                        .setOauth(FhirConfigMessage.Oauth.newBuilder().setUrl(StringValue.of("https://localhost/token")).build()).build())
                .setSoapConfig(SoapConfigMessage.newBuilder()
                        .setSoap(SoapConfigMessage.Soap.newBuilder().setUrl("http://localhost/pcd01").setStsUrl("http://localhost/sts").build())
                        .setSoapAuth(SoapConfigMessage.SoapAuth.newBuilder().setUser("sts").setPass("pw").build()).build())
                .setPatientList(PatientListMessage.newBuilder().addPatients(PatientListMessage.PatientEntry.newBuilder()
                        .setCodeSystem("urn:oid:1.2.3").setCode("42").setFamilyName("Doe").setTitle(StringValue.of("Dr"))
                        .setIsCurrent(true).build()).build())
                .setWhitelist(StringList.newBuilder().addEntries("AA:BB").build())
                .build();

        ConfigMessage got = ConfigMessage.parseFrom(sent.toByteArray());

        assertEquals(sent, got);
        assertTrue(got.getGlobals().getKeepStoredMeasurements());
        assertEquals(30, got.getGlobals().getPollInterval());
        assertEquals("https://127.0.0.1:8443", got.getApsConfig().getUrl());
        assertEquals("https://localhost/token", got.getFhirConfig().getOauth().getUrl().getValue());
        assertFalse(got.getFhirConfig().getOauth().hasScope());
        assertEquals("http://localhost/sts", got.getSoapConfig().getSoap().getStsUrl());
        assertEquals("pw", got.getSoapConfig().getSoapAuth().getPass());
        PatientListMessage.PatientEntry patient = got.getPatientList().getPatientsList().get(0);
        assertEquals("42", patient.getCode());
        assertEquals("Dr", patient.getTitle().getValue());
        assertTrue(patient.getIsCurrent());
        assertEquals("AA:BB", got.getWhitelist().getEntriesList().get(0));
        assertFalse(got.hasClinic());
    }
}

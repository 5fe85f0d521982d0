package fhir.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valravik.intermediary.MderFloat;
import org.junit.Test;

public class FhirModelTest {

    @Test
    public void devicePropertyQuantityKeyIsValueQuantityBeforeR4() {
        new Device(Device.FhirVersion.R_350);
        ObservationValue property = new ObservationValue();
        property.setCode(CodeableConcept.ofMdcCode(68221));
        Quantity q = new Quantity();
        q.setValue(new MderFloat(0, 5, MderFloat.FloatFormat.FLOAT));
        property.addQuantity(q);

        assertNotNull(property.toResource().get("valueQuantity"));
    }

    @Test
    public void operationOutcomeIssuesAreRead() {
        OperationOutcome outcome = OperationOutcome.fromText(
                "{\"resourceType\":\"OperationOutcome\",\"issue\":[{\"severity\":\"error\",\"code\":\"not-found\"}]}");

        OperationOutcomeIssue issue = outcome.getIssues().get(0);
        assertEquals(OperationOutcomeIssue.IssueSeverity.ERROR.code, issue.getSeverity());
        assertEquals(OperationOutcomeIssue.IssueCode.NOT_FOUND.code, issue.getCode());
    }
}

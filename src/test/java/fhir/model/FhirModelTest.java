/*
 * Checks that, once a Device has been made for FHIR version R_350, an MDC-coded observation value
 * puts its quantity under the key valueQuantity.
 */
package fhir.model;

import static org.junit.Assert.assertNotNull;

import com.valravik.intermediary.MderFloat;
import org.junit.Test;

public class FhirModelTest {

    @Test
    public void devicePropertyQuantityKeyIsValueQuantityBeforeR4() {
        // Built only for its constructor's effect.
        new Device(Device.FhirVersion.R_350);
        ObservationValue property = new ObservationValue();
        property.setCode(CodeableConcept.ofMdcCode(68221));
        Quantity q = new Quantity();
        q.setValue(new MderFloat(0, 5, MderFloat.FloatFormat.FLOAT));
        property.addQuantity(q);

        assertNotNull(property.toResource().get("valueQuantity"));
    }
}

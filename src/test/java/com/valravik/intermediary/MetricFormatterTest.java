/*
 * Checks MetricFormatter's code tables: how a partition and a term compose into one code, and the
 * mapping between codes and MDC reference names both ways. It also covers display text, unit
 * symbols and UCUM units, and the names of device specializations. Unknown codes and names yield
 * null, an "unknown code" text and no UCUM unit.
 */
package com.valravik.intermediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MetricFormatterTest {

    @Test
    public void composesPartitionAndTermIntoOneCode() {
        // Both values equal partition × 65536 + term: 2 × 65536 + 18949 = 150021 and 128 × 65536 +
        // 22000 = 8410608.
        assertEquals(150021, MetricFormatter.compose(2, 18949));
        assertEquals(8410608, MetricFormatter.compose(128, 22000));
    }

    @Test
    public void namesBloodPressureSystolicBothWays() {
        long systolic = MetricFormatter.compose(2, 18949);
        assertEquals("MDC_PRESS_BLD_NONINV_SYS", MetricFormatter.lookupName(systolic));
        assertEquals("Systolic", MetricFormatter.format(systolic));
        assertEquals(Long.valueOf(systolic), MetricFormatter.lookupCode("MDC_PRESS_BLD_NONINV_SYS"));
        assertEquals(Long.valueOf(68239), MetricFormatter.lookupCode("MDC_TIME_RES_BO"));
    }

    @Test
    public void givesUnitSymbolAndUcum() {
        assertEquals("mmHg", MetricFormatter.format(MetricFormatter.compose(4, 3872)));
        assertEquals("mm[Hg]", MetricFormatter.getUnitCode(3872));
        assertEquals("us", MetricFormatter.getUnitCode(2195));
    }

    @Test
    public void namesSpecialization() {
        assertEquals("Pulse Oximeter", MetricFormatter.specializationName(MetricFormatter.compose(8, 0x1004)));
        assertEquals("MDC_DEV_SPEC_PROFILE_GLUCOSE: Glucometer",
                MetricFormatter.getReferenceId(8, 4113) + ": " + MetricFormatter.getDescription(8, 4113));
    }

    @Test
    public void unknownCodeHasNoName() {
        long unknown = MetricFormatter.compose(2, 1);
        assertNull(MetricFormatter.lookupName(unknown));
        assertNull(MetricFormatter.lookupCode("MDC_NO_SUCH_TERM"));
        // format leaves the number off its text, while getDescription appends the code.
        assertEquals("unknown code ", MetricFormatter.format(unknown));
        assertEquals("unknown code " + unknown, MetricFormatter.getDescription(unknown));
        assertEquals("", MetricFormatter.getUcumUnit(unknown));
    }
}

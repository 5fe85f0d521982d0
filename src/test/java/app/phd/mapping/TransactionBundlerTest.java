/*
 * Builds an MDS with one blood-pressure compound metric, plus a resolver that can only yield one
 * patient. TransactionBundler turns them into FHIR transaction bundles, using a filter store kept
 * in a temporary file. The test parses the single bundle's JSON and checks the Patient, the device
 * identifier, and the Observation with its subject reference and its two component quantities.
 */
package app.phd.mapping;

import static org.junit.Assert.assertEquals;

import app.lookup.CachedResolver;
import app.lookup.Resolution;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.intermediary.TimeStruct;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransactionBundlerTest {
    /**
     * TemporaryFolder makes a fresh directory for each test and deletes it afterwards, so the
     * filter file never carries over between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bundleHoldsPatientDevicesAndObservation() throws Exception {
        MdsIntermediary mds = new MdsIntermediary(TimeStruct.fromIsoString("20240105103000+0100"), new ObservationInfo(0x1A));
        mds.setSystemId("0011223344556677");
        mds.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x1007)));
        MetricIntermediary bp = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 18948),
                TimeStruct.fromIsoString("20240105102900+0100"));
        long mmHg = MetricFormatter.compose(4, 3872);
        bp.addCompoundEntry(new CompoundEntry(new MderFloat(0, 120, MderFloat.FloatFormat.SFLOAT), MetricFormatter.compose(2, 18949), mmHg));
        bp.addCompoundEntry(new CompoundEntry(new MderFloat(0, 80, MderFloat.FloatFormat.SFLOAT), MetricFormatter.compose(2, 18950), mmHg));
        mds.addMetric(bp);
        Resolution patient = new Resolution(new Resolution.Code("1.2.3.4", "ISO", "PAT7"),
                new Resolution.CodeSets("John", Arrays.asList("Doe"), null, null), "19800101");
        // The chooser always returns the first element of a one-patient set, so PAT7 is the
        // result.
        CachedResolver resolver = new CachedResolver(Collections.singleton(patient), (set, s, v, n) -> set.iterator().next());

        List<BundleResult> results = new TransactionBundler(new FilterStore(new File(tmp.getRoot(), "filters.json")), resolver)
                .buildBundles(mds, "c1", "");

        assertEquals(1, results.size());
        JsonObject bundle = Json.parse(results.get(0).getJson()).asObject();
        assertEquals("transaction", bundle.getString("type", ""));
        JsonArray entries = bundle.get("entry").asArray();
        // Four entries are expected: the Patient at index 0, the device with the system id at
        // index 2, and the Observation at index 3.
        assertEquals(4, entries.size());
        JsonObject pat = entries.get(0).asObject().get("resource").asObject();
        assertEquals("Patient", pat.getString("resourceType", ""));
        // getString with the "" default makes a missing field fail the equality instead of
        // throwing.
        assertEquals("PAT7", pat.get("identifier").asArray().get(0).asObject().getString("value", ""));
        assertEquals("Doe", pat.get("name").asArray().get(0).asObject().getString("family", ""));
        assertEquals("John", pat.get("name").asArray().get(0).asObject().get("given").asArray().get(0).asString());
        JsonObject phd = entries.get(2).asObject().get("resource").asObject();
        assertEquals("Device", phd.getString("resourceType", ""));
        // The system id given as "0011223344556677" is expected with a hyphen between each pair of
        // hex digits.
        assertEquals("00-11-22-33-44-55-66-77", phd.get("identifier").asArray().get(0).asObject().getString("value", ""));
        JsonObject obs = entries.get(3).asObject().get("resource").asObject();
        assertEquals("Observation", obs.getString("resourceType", ""));
        // The two defaults differ ("?" against ""), so the test cannot pass just because both
        // fields are missing. The subject must point at the Patient entry's fullUrl.
        assertEquals(entries.get(0).asObject().getString("fullUrl", "?"), obs.get("subject").asObject().getString("reference", ""));
        JsonArray parts = obs.get("component").asArray();
        // The components follow the order of the compound entries, so 120 comes first and 80
        // second.
        assertEquals(120, parts.get(0).asObject().get("valueQuantity").asObject().getInt("value", 0));
        // The unit composed in the test as mmHg is expected to appear in the FHIR quantity as the
        // code "mm[Hg]".
        assertEquals("mm[Hg]", parts.get(1).asObject().get("valueQuantity").asObject().getString("code", ""));
        assertEquals(80, parts.get(1).asObject().get("valueQuantity").asObject().getInt("value", 0));
    }
}

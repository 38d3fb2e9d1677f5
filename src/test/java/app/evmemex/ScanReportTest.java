/*
 * Plain JUnit with no Robolectric. It covers ScanReport's scoring and clamping, the verdict bands,
 * and the JSON round trip including defaults for missing or bad fields.
 */
package app.evmemex;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ScanReportTest {

    static Finding f(String severity) {
        return new Finding("id", "t", severity, "", "", "");
    }

    @Test
    public void scoreSubtractsPenaltiesAndFloorsAtZero() {
        // One finding of each severity plus OK and an unknown "info" gives 49. The four penalties
        // therefore add up to 51, and OK and the unknown severity cost nothing.
        assertEquals(49, ScanReport.computeScore(Arrays.asList(
                f("CRITICAL"), f("HIGH"), f("MEDIUM"), f("LOW"), f("OK"), f("info"))));
        // Five criticals push the score below zero, where it is clamped to 0. A null list scores a
        // full 100.
        assertEquals(0, ScanReport.computeScore(Collections.nCopies(5, f("CRITICAL"))));
        assertEquals(100, ScanReport.computeScore(null));
    }

    @Test
    public void verdictBands() {
        // Bands: 90-100 share one verdict, 75-89 is "Good", 50-74 "Needs attention", and below 50
        // "At risk".
        assertEquals(ScanReport.buildVerdict(100), ScanReport.buildVerdict(90));
        assertEquals("Good — a few things to review.", ScanReport.buildVerdict(89));
        assertEquals(ScanReport.buildVerdict(89), ScanReport.buildVerdict(75));
        assertEquals("Needs attention — review the high findings.", ScanReport.buildVerdict(74));
        assertEquals(ScanReport.buildVerdict(74), ScanReport.buildVerdict(50));
        assertEquals("At risk — act on the critical findings soon.", ScanReport.buildVerdict(49));
    }

    @Test
    public void jsonRoundTripAndMissingFields() throws Exception {
        // Lower-case "high" comes back as "HIGH", so severity is upper-cased on the round trip.
        List<Finding> list = new ArrayList<>(Arrays.asList(new Finding("a", "T", "high", "d", "m", "x")));
        ScanReport back = ScanReport.fromJsonString(new ScanReport(7L, 85, "V", list).toJsonString());
        assertEquals(7L, back.timestamp);
        assertEquals(85, back.score);
        assertEquals("V", back.verdict);
        assertEquals("HIGH", back.findings.get(0).severity);
        assertEquals("x", back.findings.get(0).action);

        // Missing score defaults to 100 and missing verdict to "". The non-object entry 3 is
        // dropped, a missing id becomes "finding", and an unknown severity becomes OK.
        ScanReport partial = ScanReport.fromJsonString("{\"findings\":[{\"severity\":\"bogus\"}, 3]}");
        assertEquals(100, partial.score);
        assertEquals("", partial.verdict);
        assertEquals(1, partial.findings.size());
        assertEquals("finding", partial.findings.get(0).id);
        assertEquals("OK", partial.findings.get(0).severity);
    }
}

/*
 * Runs Master with -c on a spec that uses only Browse. It checks that the summary's load levels
 * start at 1 and 2, and that exactly one maximum-throughput level is named, which is one of those
 * levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** -c: capacity analysis over growing load levels. */
public class CapacityModeTest {

    @Test
    public void growsTheLoadAndNamesTheLevelOfMaximumThroughput() throws Exception {
        String report = AutoPerfRun.run(AutoPerfRun.spec(AutoPerfRun.BROWSE,
                AutoPerfRun.JAVA_NODE + AutoPerfRun.NON_JAVA_NODE, "Browse"), "-c");
        String summary = AutoPerfRun.summary(report);

        List<Double> levels = AutoPerfRun.figures(summary, "Load Level");
        assertTrue(levels.toString(), levels.size() > 1 && levels.get(0) == 1 && levels.get(1) == 2);
        List<Double> max = AutoPerfRun.figures(summary, "Max. throughput achieved at");
        assertEquals(1, max.size());
        assertTrue(levels.contains(max.get(0)));
    }
}

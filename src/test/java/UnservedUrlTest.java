import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** A spec url that the application doesn't serve: its requests count as timed out, and the run ends. */
public class UnservedUrlTest {

    @Test
    public void countsTheFailedUrlsAndEndsWithTheSummary() throws Exception {
        // The same transaction with /sell, a path the application doesn't serve.
        String missing = AutoPerfRun.BUY.replace("/buy?", "/sell?");
        // the NonJavaNode listed before the JavaNode
        String report = AutoPerfRun.run(AutoPerfRun.spec(missing,
                AutoPerfRun.NON_JAVA_NODE + AutoPerfRun.JAVA_NODE, "Buy"));
        String summary = AutoPerfRun.summary(report);

        List<Double> fired = AutoPerfRun.figures(summary, "Total number of urls fired on the server");
        List<Double> timedOut = AutoPerfRun.figures(summary, "Number of urls that timed out");
        assertEquals(1, timedOut.size());
        assertTrue(timedOut.get(0) > 0);
        // Every url fired timed out. The count after "::Total number of urls fired on the server"
        // in the full report equals the summary's time-out count.
        assertEquals(AutoPerfRun.figures(report, "::Total number of urls fired on the server").get(0), timedOut.get(0));
        // With StartLoad 1, the maximum is at level 1 even when every request fails.
        assertTrue(summary.contains("Max. throughput achieved at : 1"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** No flag: each transaction profiled at one load level. */
public class DefaultModeTest {

    @Test
    public void profilesEachTransactionAtOneLoadLevel() throws Exception {
        String report = AutoPerfRun.run(AutoPerfRun.spec(AutoPerfRun.BROWSE + AutoPerfRun.BUY,
                AutoPerfRun.JAVA_NODE + AutoPerfRun.NON_JAVA_NODE, "Browse", "Buy"));
        String summary = AutoPerfRun.summary(report);

        assertTrue(summary.contains("Transaction Name : Browse") && summary.contains("Transaction Name : Buy"));
        assertEquals(List.of(1.0, 1.0), AutoPerfRun.figures(summary, "Load Level"));
        for (String label : new String[] {"Throughput", "Service Demand", "::Heap Used", "\nHeap Memory"}) {
            List<Double> values = AutoPerfRun.figures(summary, label);
            assertEquals(label, 2, values.size());
            assertTrue(label + " " + values, values.get(0) > 0 && values.get(1) > 0);
        }
        // the Java node's scenario at load level 1: the pages each transaction called
        String browse = summary.substring(0, summary.indexOf("Transaction Name : Buy"));
        assertTrue(browse.contains("/home_") && browse.contains("/search_") && !browse.contains("/buy_"));
        assertTrue(summary.substring(summary.indexOf("Transaction Name : Buy")).contains("/buy_"));
    }
}

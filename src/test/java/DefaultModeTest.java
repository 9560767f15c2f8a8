/*
 * Runs Master.main with no flag, writing only the config and spec for the two failure cases and
 * using the full run for the profiling case. The method names order the runs as failsWhen…,
 * profiles… and then refuses….
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** No flag: each transaction profiled at one load level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the taken port first: an opened master port is kept for the JVM's life
public class DefaultModeTest {

    @Test(timeout = 60000)
    public void failsWhenTheMasterPortIsTaken() throws Exception {
        AutoPerfRun.writeConfig();
        AutoPerfRun.write("spec.xml", AutoPerfRun.SHOP);
        // Binding UDP 9700, the config's master_port, keeps Master from opening it.
        // try-with-resources releases the port afterwards.
        try (DatagramSocket taken = new DatagramSocket(9700)) {
            assertThrows(IllegalStateException.class, () -> Master.main(new String[0]));
        }
    }

    @Test
    public void profilesEachTransactionAtOneLoadLevel() throws Exception {
        String report = AutoPerfRun.run(AutoPerfRun.SHOP);
        String summary = AutoPerfRun.summary(report);

        assertTrue(summary.contains("Transaction Name : Browse") && summary.contains("Transaction Name : Buy"));
        // Browse and Buy are each reported once, both at load level 1.
        assertEquals(List.of(1.0, 1.0), AutoPerfRun.figures(summary, "Load Level"));
        // The leading newline in "\nHeap Memory" matches only lines that begin with that label.
        // Each label must give two positive values, one per transaction.
        for (String label : new String[] {"Throughput", "Service Demand", "::Heap Used", "\nHeap Memory"}) {
            List<Double> values = AutoPerfRun.figures(summary, label);
            assertEquals(label, 2, values.size());
            assertTrue(label + " " + values, values.get(0) > 0 && values.get(1) > 0);
        }
        // the Java node's scenario at load level 1: the pages each transaction called
        String browse = summary.substring(0, summary.indexOf("Transaction Name : Buy"));
        // ScenarioEditer appends an _index suffix to each resource, so the test matches the /home_
        // prefix rather than a full name.
        assertTrue(browse.contains("/home_") && browse.contains("/search_") && !browse.contains("/buy_"));
        assertTrue(summary.substring(summary.indexOf("Transaction Name : Buy")).contains("/buy_"));
    }

    @Test(timeout = 60000)
    public void refusesASpecItCannotRead() throws Exception {
        AutoPerfRun.writeConfig();
        // This spec is cut off mid-element, so it cannot be parsed.
        AutoPerfRun.write("spec.xml", "<AutoProf><LG>");
        assertThrows(IllegalArgumentException.class, () -> Master.main(new String[0]));
    }
}

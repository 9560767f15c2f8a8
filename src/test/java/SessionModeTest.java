import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** -p: probabilistic user sessions drawn from the CBMG file. */
public class SessionModeTest {

    @Test
    public void runsSessionsFromTheCbmgFile() throws Exception {
        String report = AutoPerfRun.run(AutoPerfRun.spec(AutoPerfRun.BROWSE + AutoPerfRun.BUY,
                AutoPerfRun.JAVA_NODE + AutoPerfRun.NON_JAVA_NODE, "Browse", "Buy"), "-p");
        String summary = AutoPerfRun.summary(report);

        assertTrue(summary.contains("Transaction Name : Probabilistic Session Generation"));
        List<Double> throughputs = AutoPerfRun.figures(summary, "Throughput");
        assertTrue(throughputs.toString(), !throughputs.isEmpty() && throughputs.get(0) > 0);
        // sessions went through both transactions: the Java node's scenario at load level 1
        assertTrue(report.contains("/search_") && report.contains("/buy_"));
    }
}

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** -p: probabilistic user sessions drawn from the CBMG file. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the refusal first: a read CBMG file is kept for the JVM's life
public class SessionModeTest {

    @Test(timeout = 60000)
    public void refusesACbmgFileItCannotRead() throws Exception {
        AutoPerfRun.writeConfig();
        AutoPerfRun.write("spec.xml", AutoPerfRun.SHOP);
        // Decimal commas make the Buy row unreadable. This method sorts before
        // runsSessionsFromTheCbmgFile, so this CBMG file is the first one read.
        AutoPerfRun.write("cbmg.txt", AutoPerfRun.CBMG.replace("Buy 0 0.5 0 0.5", "Buy 0 0,5 0 0,5"));
        assertThrows(IllegalArgumentException.class, () -> Master.main(new String[] {"-p"}));
    }

    @Test
    public void runsSessionsFromTheCbmgFile() throws Exception {
        String report = AutoPerfRun.run(AutoPerfRun.SHOP, "-p");
        String summary = AutoPerfRun.summary(report);

        // Sessions are reported under this name.
        assertTrue(summary.contains("Transaction Name : Probabilistic Session Generation"));
        List<Double> throughputs = AutoPerfRun.figures(summary, "Throughput");
        // The emptiness check comes first, so a missing figure fails the assertion instead of
        // throwing.
        assertTrue(throughputs.toString(), !throughputs.isEmpty() && throughputs.get(0) > 0);
        // sessions went through both transactions: the Java node's scenario at load level 1
        assertTrue(report.contains("/search_") && report.contains("/buy_"));
    }
}

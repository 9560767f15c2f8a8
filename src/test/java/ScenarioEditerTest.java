/*
 * Tests ScenarioEditer's static helpers on space-separated scenario lines. Each line starts with a
 * host and a resource, and the last field is the name that gets an _index suffix.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Naming the calls of a scenario, and the time a scenario's calls took on the node. */
public class ScenarioEditerTest {

    @Test
    public void namesEachCallByItsResourceOnce() {
        ArrayList<String> scenario = new ArrayList<>(List.of("localhost /a none none /a", "localhost /b none none /b"));
        List<String> named = List.of("localhost /a none none /a_0", "localhost /b none none /b_1");
        assertEquals(named, ScenarioEditer.transactionNamingScenario(scenario));
        // A second call on the same list gives the same names, so the suffix is not added twice.
        assertEquals(named, ScenarioEditer.transactionNamingScenario(scenario));

        // The third field, 1500, is taken out of the identifier and returned by getValue, while
        // the identifier gets the _0 suffix.
        ArrayList<String> times = ScenarioEditer.transactionNamingPs(
                new ArrayList<>(List.of("localhost /c 1500 none none /c")));
        assertEquals("localhost /c none none /c_0", ScenarioEditer.getIdentifier(times, 0));
        assertEquals(1500, ScenarioEditer.getValue(times, 0));
    }

    @Test
    public void addsTheElapsedTimesOfTheScenarioCalls() {
        ArrayList<String> times = new ArrayList<>(List.of("localhost /a 1000 none none /a",
                "localhost /b 2500 none none /b", "localhost /c 7 none none /c"));
        ArrayList<String> calls = new ArrayList<>(List.of("localhost calls 2",
                "localhost /a none none /a", "localhost /b none none /b"));
        // The header "localhost calls 2" is followed by two calls. Their times add up as 1000 +
        // 2500 = 3500, and /c is not counted because it is not called.
        assertEquals(3500, ScenarioEditer.totalTransactionTime(calls, times, "localhost"), 1e-9);
        // Summing does not add lines to or remove lines from the calls list.
        assertEquals(3, calls.size());
        // times taken on another server, or on one whose name doesn't resolve, don't count
        assertEquals(-1, ScenarioEditer.totalTransactionTime(new ArrayList<>(List.of("localhost calls 1",
                "localhost /a none none /a")), times, "127.0.0.2"), 1e-9);
        // A host in the header that does not resolve gives -1, as does a server name that differs
        // from the header's host.
        assertEquals(-1, ScenarioEditer.totalTransactionTime(new ArrayList<>(List.of("nosuchhost.invalid calls 1",
                "localhost /a none none /a")), times, "localhost"), 1e-9);
    }
}

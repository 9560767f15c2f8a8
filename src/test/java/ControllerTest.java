import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The load levels the capacity analysis steps through (max_seq_var_count 4, max_seq_var_threshold 10%). */
public class ControllerTest {

    @BeforeClass
    public static void config() throws Exception {
        AutoPerfRun.readConfig();
    }

    @Test
    public void stepsOneByOneThroughANarrowRange() {
        // Three levels, 2 to 4: each next gives the following level, and -2 after the last says
        // stop.
        Controller controller = new Controller(2, 4);
        // The first more gets -101, before any level has been measured.
        assertTrue(controller.more(-101));
        assertEquals(2, controller.next());
        assertTrue(controller.more(5));
        assertEquals(3, controller.next());
        assertEquals(4, controller.next());
        assertFalse(controller.more(7));
        assertEquals(-2, controller.next());
    }

    @Test
    public void searchesAWideRangeByHalvingIt() {
        Controller controller = new Controller(1, 20);
        assertTrue(controller.more(-101));
        assertEquals(1, controller.next());
        assertTrue(controller.more(10));
        assertEquals(20, controller.next());
        assertTrue(controller.more(20));
        assertEquals(10, controller.next());
        // 25 at level 10 is far from the 15 that a line from 1 to 20 predicts: both halves are measured
        assertTrue(controller.more(25));
        assertEquals(5, controller.next());
        // 17.5 is halfway between 10 at level 1 and 25 at level 10. 22.5, below, is halfway
        // between 25 and 20.
        assertTrue(controller.more(17.5));
        assertEquals(15, controller.next());
        // as predicted: nothing left to measure
        assertFalse(controller.more(22.5));
        // A halving search ends with -1, and the stepwise one ends with -2.
        assertEquals(-1, controller.next());
    }

}

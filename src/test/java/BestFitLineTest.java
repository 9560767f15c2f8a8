import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The straight lines fitted to GC and memory figures against the load level. */
public class BestFitLineTest {

    private final double[] users = {1, 2, 3, 4};
    /**
     * The first three points lie on y = 3 + 2x, and 100 is far off that line.
     */
    private final double[] figures = {5, 7, 9, 100};

    @Test
    public void fitsAllPointsForGc() {
        double[] line = new double[4];
        BestFitLineGC.fit(line, users, figures, null, null, 3);
        // line[0] is the intercept and line[1] the slope.
        assertEquals(3, line[0], 1e-9);
        assertEquals(2, line[1], 1e-9);
    }

    @Test
    public void leavesOutMemoryAboveTheLimit() {
        double[] line = new double[4];
        // Limit 50 drops the 100, which leaves the exact line through the first three points.
        BestFitLineMemory.fit(line, users, figures, null, null, 4, 50);
        assertEquals(3, line[0], 1e-9);
        assertEquals(2, line[1], 1e-9);
        BestFitLineMemory.fit(line, users, figures, null, null, 4, 1000);
        // With all four points, mean x is 2.5 and mean y is 30.25, so the slope is 143.5 / 5 =
        // 28.7.
        assertEquals(28.7, line[1], 1e-9);
        // with sigma, every point counts, by its weight
        BestFitLineMemory.fit(line, users, figures, null, new double[] {1, 1, 1, 1}, 3, 0);
        assertEquals(3, line[0], 1e-9);
        assertEquals(2, line[1], 1e-9);
    }
}

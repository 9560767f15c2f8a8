/*
 * Each row of the matrix gives the chances of moving from that state. Row 2 is all zeros, and row
 * 3 only leads back to itself.
 */
import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The next state of a session, drawn from the CBMG's transition matrix. */
public class StatePredictorTest {

    private final double[][] matrix = {
        {0, 1, 0, 0},
        {0, 0, 0.5, 0.5},
        {0, 0, 0, 0},
        {0, 0, 0, 1},
    };
    private final StatePredictor predictor = new StatePredictor(matrix, 4);

    @Test
    public void drawsOnlyStatesWithAChance() {
        Set<Integer> fromOne = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            // Row 0 puts its whole weight on state 1, so every draw gives 1.
            assertEquals(1, predictor.getNextState(0));
            fromOne.add(predictor.getNextState(1));
        }
        // With 0.5 each, 200 draws reach both states 2 and 3, and nothing else.
        assertEquals(Set.of(2, 3), fromOne);
    }

    @Test
    public void reportsARowWithNoWayOut() {
        // An all-zero row gives -1.
        assertEquals(-1, predictor.getNextState(2));
        assertEquals(3, predictor.getNextState(3));
    }
}

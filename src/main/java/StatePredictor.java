/*
 * Picks random next states by turning each transition-matrix row into running sums in the
 * constructor, then locating a uniform draw among those sums in getNextState.
 */
import org.apache.log4j.Category;

public class StatePredictor {

    static Category cat = Category.getInstance(StatePredictor.class.getName()); // Setting the Category for the class

    double[][] probMatrix = null;
    int n = -1; // number of states

    public StatePredictor(double[][] transitionMatrix, int nodes) {
        n = nodes;
        int i, j;
        // Column j of a row holds the sum of its first j probabilities; row {0.2, 0.5, 0.3}
        // becomes 0, 0.2, 0.7, 1.0.
        probMatrix = new double[n + 1][n + 1];
        for (i = 0; i < n; i++) {
            probMatrix[i][0] = 0;
            for (j = 1; j <= n; j++) {
                probMatrix[i][j] = probMatrix[i][j - 1] + (transitionMatrix[i][j - 1]);
            }
        }
        try {
            cat.debug("Customer Behavior Modeling Graph: ");
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (i = 0; i < n; i++) {
            for (j = 1; j <= n; j++) {
                cat.debug(" " + probMatrix[i][j]);
            }
            cat.debug("");
        }
        cat.debug("");

    }

    // get state No from 0 to n-1
    int getNextState(int state) {
        // With that row, a draw of 0.65 lands in (0.2, 0.7] and returns state 1.
        double val = Math.random();
        int j = 0;

        for (j = 1; j <= n; j++) {
            if (val > probMatrix[state][j - 1] && val <= probMatrix[state][j])
                return j - 1;
        }

        // A draw of exactly 0 fails every interval test above, so it goes to the first state with
        // positive probability.
        if (val == 0) {
            for (j = 1; j <= n; j++) {
                if (probMatrix[state][j] > 0)
                    return (j - 1);
            }
        }

        cat.debug("Error : Some Error in Logic Of StatePredictor :(");
        return -1;
    }

}

/*
 * Holds a transition matrix between transactions read from the CBMG file and walks it to emit a
 * user session. setInstance builds the singleton once; row 0 stands for entry, the last row for
 * exit, and row i for the i-th transaction counting from 1. run starts at entry, picks successive
 * states through StatePredictor and requests every URL of each visited transaction, carrying the
 * cookie along, until exit is reached. generateLoad instead hands all transactions to a Farmer at
 * the start load.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

public class ProbSessGen extends Thread {
	static Category cat = Category.getInstance(ProbSessGen.class.getName());

	private static ProbSessGen _instance = null;
	private static Vector transactionVector = null;
	private static int SIZE = 51;
	/**
	 * Static, so every instance, including one made by the public no-argument constructor, shares
	 * the matrix built by the singleton.
	 */
	private static double[][] matrix = null;
	private double[][] probVector = null;
	private int n = -1;

	private ProbSessGen(Element root) {
		try {
			transactionVector = AutoProf.getInstance().getTransactions();
			// Two extra states for entry and exit: three transactions give a 5x5 matrix with rows
			// 0 to 4.
			n = transactionVector.size()+2;
			matrix = new double[n][n];
			probVector = new double[n][n];
			try (BufferedReader inFile = new BufferedReader(new FileReader(
					PropertyFile.getInstance().getCbmgFileName()))) {
			// the first line is a header and is skipped
			String line = inFile.readLine();
			int rowPos = 0;
			String tname = null;
			boolean b = true;
			// Each later line is a state name followed by its row of probabilities; names are
			// matched case-insensitively.
			while ((line = inFile.readLine()) != null) {
				line = line.trim();
				StringTokenizer st = new StringTokenizer(line, " ");
				cat.debug(line);
				if (b) {
					b = !b;
				}
				tname = st.nextToken();
				cat.debug("Parsed PSG File for Transaction Name : " + tname );
				if (tname.equalsIgnoreCase("entry")) {
					rowPos = 0;
				} else if (tname.equalsIgnoreCase("exit")) {
					rowPos = n - 1;
				} else {
					rowPos = transactionVector.size();
					for(int i = 0; i < transactionVector.size(); i++) {
						if(((Transaction)transactionVector.get(i)).getTransactionName().equalsIgnoreCase(tname)) {
							rowPos = i + 1;
							break;
						}
					}
				}
				int colPos = 0;
				
				// Tokens fill columns left to right from 0; an unparsable number or too many
				// tokens aborts construction through the exception below.
				while (st.hasMoreTokens()) {
					String s = st.nextToken().trim();
					cat.debug(s);
					matrix[rowPos][colPos] = Double.parseDouble(s);
					colPos++;
				}
			}
			}

		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read the CBMG file " + PropertyFile.getInstance().getCbmgFileName() + " : " + e, e);
		}
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				cat.debug(matrix[i][j] + "  ");
			}
			cat.debug("");
		}
		cat.debug("");
	}

	public ProbSessGen() {

	}

	public static void setInstance() {
		if (_instance != null)
			return;
		_instance = new ProbSessGen(null);
	}

	public void run() {
		int nextState, currOperation;
		currOperation = 0;
		int lastState = n - 1;
		StatePredictor stPredictor = new StatePredictor(this.matrix, n);
		cat.debug("beginning execution");
		String cookie = null;
		cat.debug("Exit State : " + lastState);
		while (true) {
			nextState = stPredictor.getNextState(currOperation);
			// Any state at or beyond the exit index ends the session; otherwise state s runs
			// transaction s-1, since state 0 is entry.
			if (nextState >= lastState) {
				break;
			}
			Transaction trans = (Transaction) transactionVector
					.get(nextState - 1);
			int noOfUrls = trans.getUrls().size();
			// An exception skips only the remaining URLs of this transaction; the walk then
			// continues from the state just reached.
			try {
			for (int i = 0; i < noOfUrls; i++) {
				Url target = (Url) trans.getUrls().get(i);
				cat.debug("Am in State : " + nextState + "  " + "Connecting to Url --> " +"\"" +target.getUrlName() + "\"");
				cookie = target.makeConnection(cookie, trans,
						trans, trans.getTimeOut());
			}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			currOperation = nextState;
		}
	}
	
	public Vector generateLoad() throws InterruptedException
	{
		Profiler profiler = AutoProf.getInstance().getProfiler();
		
		int startLoad = AutoProf.getInstance().getStartLoad();
		Farmer farmer = new Farmer();
		Vector farmerResults = farmer.runFarmer(profiler, transactionVector, startLoad, false, -1, 1);
		
		Vector results = new Vector();
		results.add(farmerResults);
		return results;
	}
	
	public static ProbSessGen getInstance() {
		return _instance;
	}
	
	public int getN() {
		return this.n;
	}

	public double[][] getMatrix() {
		return matrix;
	}

	public static Vector getTransactionVector() {
		return transactionVector;
	}
}

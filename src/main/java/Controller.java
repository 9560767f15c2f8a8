/*
 * Steps a load level (thread count) through a user range and decides when enough levels have been
 * measured. For ranges wider than the configured sequential-run count it measures levels one at a
 * time and inserts midpoints wherever observed throughput strays from an interpolated prediction;
 * otherwise it walks linearly from startUsers to maxUsers. Callers alternate more(observed), which
 * records the last run and says whether to continue, with next(), which returns the level to run
 * or a negative end marker.
 */
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Controller that picks the next load level, either linearly or by a
 * binary search over the user range, based on the difference between
 * predicted and observed throughput.
 */
public class Controller
{
  static Category cat 
	  = Category.getInstance(Controller.class.getName());

	private int startUsers          = 1 ;
	private int maxUsers            = -1 ;
	
	private int maxSeqVarCount      = -1 ;
	private int currentState        = -1 ;
	private int stepSize            = 1 ;
	
	/**
	 * numThreads, throughput and tagVector are parallel: index i holds one level, its throughput
	 * (a prediction until measured, then the observed value) and its tag, 1 meaning still to
	 * measure and 2 meaning measured.
	 */
	private Vector numThreads       = new Vector(); 
	private Vector throughput   		= new Vector(); 	
	private Vector tagVector    		= new Vector(); 
	
	private boolean firstTime = true ;
	/**
	 * Static, so all Controllers share it; each constructor resets it to false, and while true
	 * next() and more() take the linear branch even for wide ranges.
	 */
	private static boolean lastPhaseLinearGrowth = false ;
	
	double predictedThroughput = -1;
	private double observedThroughput = -1;
	
    public Controller(int startUsers, int maxUsers)
    {
		this.startUsers   = startUsers ;
		this.maxUsers     = maxUsers ;
		
		// Total sequential runs
		maxSeqVarCount    = PropertyFile.getInstance().getMaxSeqVarCount() ;

		// Endpoints are seeded with minus and plus the configured infinity and tag 1, so both get
		// measured in binary mode.
		numThreads.add(new Integer(startUsers)) ;
		
		throughput.add(new Double(-PropertyFile.getInstance().getInfinity())) ;
		
		tagVector.add(new Integer(1)) ;

		numThreads.add(new Integer(this.maxUsers)) ;
		
		throughput.add(new Double(PropertyFile.getInstance().getInfinity())) ;
		
		tagVector.add(new Integer(1)) ;

		firstTime = true ;
		
		lastPhaseLinearGrowth = false ;

		cat.debug("info constructor : startUsers : "+this.startUsers+" maxUsers : "+this.maxUsers) ;

		// In linear mode the state starts one step below startUsers so the first next() returns
		// startUsers, e.g. startUsers 5 gives state 4 and next() returns 5; in binary mode it
		// stays -1.
		if ((this.maxUsers - this.startUsers) <= maxSeqVarCount) {
			currentState = this.startUsers - stepSize ;
		}
		

		cat.debug("info constructor : currentState : "+currentState) ;

	}

	public void setLastPhaseLinearGrowth(boolean b)
	{
		lastPhaseLinearGrowth = b ;
	}

	/**
	 * Rebuilds the points for a new range; a negative startUsers leaves only the maxUsers
	 * endpoint.
	 */
	public void setMaxUsers(int startUsers, int maxUsers)
	{
		this.startUsers = startUsers ;
		this.maxUsers = maxUsers ;

		currentState = startUsers ;
		numThreads = new Vector() ;
		throughput = new Vector()  ;
		tagVector =  new Vector()  ;

		if (startUsers > -1) {
			numThreads.add(new Integer(startUsers)) ;
			throughput.add(new Double(-PropertyFile.getInstance().getInfinity())) ;
			tagVector.add(new Integer(1)) ;
		}
		numThreads.add(new Integer(maxUsers)) ;
		throughput.add(new Double(PropertyFile.getInstance().getInfinity())) ;
		tagVector.add(new Integer(1)) ;

		firstTime = true ;
	}

	// next obtains the next data point and stores it in currentState,
	// which holds the number of threads that has to be run
	
    public int next()
    {
    	cat.debug("obs in next()");
    	cat.debug("info linear growth : " + lastPhaseLinearGrowth);
    	
		// For maxUsers - startUsers > maxSeqVarCount, do binary search
		cat.debug("info point 1");
		// Binary mode returns the next level tagged 1, or -1 once every level is measured.
		if (((maxUsers - startUsers) > maxSeqVarCount) && 
			(lastPhaseLinearGrowth == false)) {
			cat.debug("info next binary : "+startUsers+" "+maxUsers+" "+maxSeqVarCount+" "+lastPhaseLinearGrowth );
			// Record the observed throughput for the current state
			int updateIndex = -1;
            for(int kk=0;kk< numThreads.size();kk++){  
                if(((Integer)numThreads.get(kk)).intValue() == currentState){
				    updateIndex = kk;
				    break;
                }
			}   				   		
			if(updateIndex != -1){
				throughput.remove(updateIndex);
				throughput.add(updateIndex,new Double(observedThroughput));
			}
			
			long leftBound  = -PropertyFile.getInstance().getInfinity() ;
			long rightBound = -leftBound ;

			double leftThroughput  = -1 ;
			double rightThroughput = -1 ;
            // Find the nearest measured points on the left and right of the current state
			for (int ii = 0 ; ii < numThreads.size() ; ii++) {
				int thisNumThread = ((Integer)numThreads.get(ii)).intValue() ;
				double thisThroughput = ((Double)throughput.get(ii)).doubleValue() ;
				int thisTag = ((Integer)tagVector.get(ii)).intValue() ;

				// Only measured (tag 2) levels count as neighbours, so a bound stays at minus or
				// plus infinity when none lies on that side.
				if ((leftBound < thisNumThread && thisNumThread < currentState) && (thisTag == 2)) {
					leftBound = thisNumThread ;
					leftThroughput = thisThroughput ;
				}
				if ((rightBound > thisNumThread && thisNumThread > currentState) && (thisTag == 2)) {
					rightBound = thisNumThread ;
					rightThroughput = thisThroughput ;
				}
			}
            // Midpoints between the bounds and the current state
			int centreNumThread = (int)(leftBound + currentState)/2 ;
			boolean centreExists = false ;

			int rightCentreNumThread = (int)(rightBound + currentState)/2 ;
			boolean rightCentreExists = false ;

			for (int ii = 0 ; ii < numThreads.size() ; ii++) {
				if (((Integer)numThreads.get(ii)).intValue() == centreNumThread) {
					centreExists = true ;
				}
				if (((Integer)numThreads.get(ii)).intValue() == rightCentreNumThread) {
					rightCentreExists = true ;
				}
			}

			
			// If observed & predicted differ beyond the threshold, add the midpoints to be measured
			if ((Math.abs(observedThroughput - predictedThroughput)/observedThroughput)*100
				 > (PropertyFile.getInstance().getMaxSeqVarThreshold())) {
				// A midpoint is added only when its neighbour exists and the level is new,
				// predicted as the average of the neighbour and the observed value. Example: state
				// 50 observed 100, predicted 80, is a 20 percent gap; above the threshold, a
				// measured neighbour at 10 with throughput 40 adds level 30 predicted at 70.
				if (centreExists == false && leftBound != -PropertyFile.getInstance().getInfinity()) {
					numThreads.add(new Integer(centreNumThread)) ;
					cat.debug("addings a obs thru : "+(leftThroughput+observedThroughput)/2);

					throughput.add(new Double((leftThroughput+observedThroughput)/2)) ;

					tagVector.add(new Integer(1)) ;
				}
				if (rightCentreExists == false && rightBound != PropertyFile.getInstance().getInfinity()) {
					numThreads.add(new Integer(rightCentreNumThread)) ;
					cat.debug("addings b obs thru : "+(rightThroughput+observedThroughput)/2);

					throughput.add(new Double((rightThroughput+observedThroughput)/2)) ;

					tagVector.add(new Integer(1)) ;
				}
			}

			// Takes the first pending level in insertion order, not the lowest.
			for (int ii = 0 ; ii < numThreads.size() ; ii++) {
				if (((Integer)tagVector.get(ii)).intValue() == 1) {
					currentState = ((Integer)numThreads.get(ii)).intValue() ;
					return currentState ;
				}
			}

			// Nothing to be done. All values are filled
			return -1 ;
		}

		cat.debug("current state : "+currentState);
		// For maxUsers - startUsers <= maxSeqVarCount, do linear mode
		cat.debug("info point 2");

		if (currentState == -2) {
			cat.debug("info point 3");
			cat.debug("info next1 : "+startUsers+" "+maxUsers+" "+maxSeqVarCount+" "+lastPhaseLinearGrowth );

			// Means no more
			cat.debug("info 4"+currentState);

			return (-2) ;
		}

		cat.debug("info point 5");

		// Reaching maxUsers ends the walk without changing the state, so later calls keep
		// returning -2.
		if (currentState == maxUsers) {
			cat.debug("info point 6");

			// Means no more
			cat.debug("info next2 : "+startUsers+" "+maxUsers+" "+maxSeqVarCount+" "+lastPhaseLinearGrowth );
			cat.debug("info 7"+currentState);

			return (-2) ;
		}
		
		cat.debug("info point 8");

		// A state of -1, left by the constructor for a wide range later switched to linear growth,
		// restarts at startUsers.
		if (currentState != -1) {
			currentState = currentState + stepSize ;
		}
		else {
			currentState = startUsers ;
		}

		// Clamps an overshoot so the last level run is exactly maxUsers.
		if (currentState > maxUsers) {
			cat.debug("info point 9");
			cat.debug("info next3 : "+startUsers+" "+maxUsers+" "+maxSeqVarCount+" "+lastPhaseLinearGrowth );

			cat.debug("info 10"+currentState);

			currentState = maxUsers ;
		}
		
		cat.debug("info point 11");

		
		cat.debug("info next4 : "+startUsers+" "+maxUsers+" "+maxSeqVarCount+" "+lastPhaseLinearGrowth );
		cat.debug("info 12 : "+currentState);		
		return currentState ;
    }

  	/**
  	 * Call before next(), which compares the observed value stored here with the prediction this
  	 * method sets.
  	 */
  	public boolean more(double observedThroughput)
  	{
  		cat.debug("obs enquiring for more? ..");
  		this.observedThroughput = observedThroughput;
  		
  		if (((maxUsers - startUsers) > maxSeqVarCount) && 
  			(lastPhaseLinearGrowth == false)) {
  			// Do binary search
  			// If currentState = -1, this is for requesting
  			// the first users return a true
  			if (currentState == -1 && maxUsers >= 1) {
  				// Nothing measured yet, so the first level is requested whenever maxUsers is at
  				// least 1.
  				return true ;
  			}

  			for (int ii = 0 ; ii < numThreads.size() ; ii++) {
  				if (((Integer)numThreads.get(ii)).intValue() == currentState) {
  					tagVector.remove(ii) ;
  					tagVector.add(ii, new Integer(2)) ;

  					predictedThroughput = ((Double)throughput.get(ii)).doubleValue() ;
  					throughput.remove(ii) ;
  					throughput.add(ii, new Double(observedThroughput)) ;

  					cat.debug("pred : "+predictedThroughput+"  obs : "+observedThroughput);
  					cat.debug("percentage difference in pred and obs thruput : "+(Math.abs(predictedThroughput - observedThroughput)*100/observedThroughput));

  					// Within the threshold, continue only while a level is still tagged 1; beyond
  					// it, continue so next() can add midpoints. Example: predicted 95, observed
  					// 100 is 5 percent.
  					if ((Math.abs(predictedThroughput - observedThroughput)*100/observedThroughput)
	                     < PropertyFile.getInstance().getMaxSeqVarThreshold()) {
							for (int jj = 0 ; jj < numThreads.size() ; jj++) {
	  						if(((Integer)tagVector.get(jj)).intValue() == 1 ) {
	  							return true ;
	  						}
	  					}
  						cat.debug("info more returning false");

  						return false ;
  					} else
  						return true ;
  				}
            }
  		}
  		else {
			if (currentState < maxUsers) {
  				return true ;
  			}
  		}

  		// Reached when binary mode finds no entry for the current level, or linear mode has
  		// reached maxUsers.
  		return false ;
  	}
}

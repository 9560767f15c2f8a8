/*
 * Runs as a background thread that decides when a transaction's measured service times have
 * settled enough to trust. It waits until synchronize(1) is called, then repeatedly sleeps and,
 * once enough new executions have happened, fetches a profiling snapshot through the static
 * network interface and passes it to the instance check. That check keeps a sliding window of
 * recent service times per non-Java node and per Java identifier, and accepts when, within the
 * configured execution-count bounds, the windows hold valid values that each stay within the
 * allowed percentage of their window average. Success sets a mutex-guarded static flag that other
 * threads poll through the static checkIfServiceTimeGranularityOk(); setMastersNetworkInterface
 * must be called before the loop takes its first snapshot.
 */
import com.sun.corba.se.impl.orbutil.concurrent.Mutex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Category;

public class MonitorProfiling extends Thread {

	static Category cat = Category.getInstance(MonitorProfiling.class.getName());
	private long t1,t2,t3,t4;
	/**
	 * One window per non-Java node, in the order of the snapshot's per-node results; each holds
	 * avgServiceTimeWindowVectorSize Doubles, oldest first.
	 */
	private Vector allNodesAvgServiceTimeWindowVector= new Vector(); 

	private long avgServiceTimeWindowVectorSize;

	private double percentageErrorAllowedInAvgServiceTimeObserved;
	private int functionCount = 0;
	private static long warmupWindowDifferenceThreshold = -1;

        private static int numReadyThreads;
        private static boolean allThreadsReady;

	
	private static MastersNetworkInterface mastersNetworkInterface=null;

	private static long timeStamp1ForResponseTime;
	
	private static int interProfileRequestTime=PropertyFile.getInstance().getInterProfileRequestTime();

	/**
	 * Static initializer, so the profiler's node list must already be set up when this class is
	 * first loaded.
	 */
	static int numNodes = AutoProf.getInstance().getProfiler().getNodes().size();
	/**
	 * Written by run and read by the static getter, both while holding mutex.
	 */
	private static boolean serviceTimeGranularityOk = false;  
	private static Mutex mutex = new Mutex();

	private static Transaction parentTransaction = null;
	private static boolean startProfiling= false;
	
	/**
	 * Maps a Java identifier to the index of its window in valueWindowVector; entries are only
	 * ever added, so a recorded index stays valid.
	 */
	private Hashtable<String, Integer> javaIdAndServiceTimeWindowPositionInValueWindowVectorHash = null; 
	private Vector valueWindowVector = null; //this is a vector of vectors: each element holds the service time window of one Java identifier
	

	/**
	 * Resets the shared start flag and replaces the static parent transaction, so building an
	 * instance affects any other instance still running. One window is built per non-Java node,
	 * prefilled with negative infinity so the check rejects it, while the execution count is below
	 * the zero-demand maximum, until real samples have pushed every slot out.
	 */
	public MonitorProfiling(Transaction parentTransaction) {
		
		javaIdAndServiceTimeWindowPositionInValueWindowVectorHash = new Hashtable<String,Integer>();
		valueWindowVector = new Vector();
		
		this.avgServiceTimeWindowVectorSize=PropertyFile.getInstance().getAvgExecutionCountWindowSize();
		this.percentageErrorAllowedInAvgServiceTimeObserved=PropertyFile.getInstance().getPercentageErrorAllowedInAvgServiceTimeObserved();
		MonitorProfiling.parentTransaction = parentTransaction;
		MonitorProfiling.startProfiling = false;
		int nonJavaNodeCount = 0;
		for (int j=0;j<AutoProf.getInstance().getProfiler().getNodes().size();j++)
		{
			if(((Node)AutoProf.getInstance().getProfiler().getNodes().get(j)).isJavaNode() == false)
					{
						nonJavaNodeCount=nonJavaNodeCount+1;
					}
		}
		for (int j=0;j<nonJavaNodeCount;j++) {

				Vector vector = new Vector();
				if (vector.size() == 0) {
					for (int k = 0; k < avgServiceTimeWindowVectorSize; k++) {
						vector.addElement(new Double(-PropertyFile.getInstance().getInfinity()));
					}
				}
				
				allNodesAvgServiceTimeWindowVector.add(j,vector);
			}
		}
	
	// action 1 starts profiling, action 2 reports whether profiling has started
	public static synchronized boolean synchronize(int action) {
		
		// Static synchronized, so reads and writes of startProfiling are serialized on the class
		// monitor; action 1 and any unknown action both return false.
		switch(action) {
		case 1: {
			startProfiling = true;
			break;
		}
		case 2: {
			if (startProfiling) 
				return true; 
			else
				return false;
		}
		}
		return false;
	}
	
	/**
	 * Polls every 101 ms until startMonitoringForExecutionCount has set the flag; an interrupt is
	 * printed and polling continues.
	 */
	private void waitForStartOfLastUrlExecution() {
		while (synchronize(2) == false) {
			try {
				Thread.sleep(101);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	
	public static void startMonitoringForExecutionCount() {
		synchronize(1);
	}
	
	
	/**
	 * Does nothing unless monitoring is on. The flag is cleared first so pollers see false until
	 * this run finds stable windows; the loop exits only when the check succeeds.
	 */
	public void run() {
		if (AutoProf.getInstance().isMonitoringOn()) {
			Vector profilingSnapshot;
			try {
				mutex.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			serviceTimeGranularityOk = false;
			mutex.release();
			waitForStartOfLastUrlExecution();
			long lastGranularityCheck = 0;
			while (true) {
				try {
					Thread.sleep(interProfileRequestTime);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}

				// Skips the snapshot until the transaction has run
				// getInterServiceTimeMeasurementExecutionCount more times since the last check;
				// with a step of 50 and a last check at 200, nothing happens before 250
				// executions.
				if (lastGranularityCheck + PropertyFile.getInstance().getInterServiceTimeMeasurementExecutionCount() > parentTransaction
						.getExecutionCountTillNow()) {
					continue;
				}
				lastGranularityCheck = parentTransaction
					.getExecutionCountTillNow();

				cat.debug("profiler contacted when #executions = " + parentTransaction.getExecutionCountTillNow());
				
				// Requires setMastersNetworkInterface to have been called; the returned vector has
				// the layout the instance check reads.
				profilingSnapshot = mastersNetworkInterface
						.profilingSnapshotNew(parentTransaction);

				// calls the profiling method for checking granularity of
				// service time
				try {
					if (checkIfServiceTimeGranularityOk(profilingSnapshot)) 		
					{
						cat.debug("Service time granularity sufficient now!! Sufficient Execution Count reached!!  :-) ");
						// Written under the same mutex the static getter takes.
						mutex.acquire();

						serviceTimeGranularityOk = true;
						mutex.release();
						break;
					}
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Element 0 of the snapshot is a Result with one PerNonJavaNodeResult per non-Java node;
	 * element 1 is a Vector of per-node ArrayLists indexed like the profiler's node list. Above
	 * the upper execution bound it returns true before touching any window; below the lower bound
	 * it still records samples but returns false.
	 */
	public boolean checkIfServiceTimeGranularityOk(
			Vector profilingSnapshotValueFromAllNodes)
			throws InterruptedException {

		Result resultNonJavaNode = (Result) profilingSnapshotValueFromAllNodes
				.get(0);
                Vector vectorOfPerJavaNodePerIdentifierResult = (Vector)profilingSnapshotValueFromAllNodes.get(1);

		boolean granularityOk = true;
		
		if (parentTransaction.getExecutionCountTillNow() > PropertyFile.getInstance().getUpperBoundOnTransactionExecutionCount()) 
			return true;
				
	
	if (parentTransaction.getExecutionCountTillNow() < PropertyFile.getInstance().getLowerBoundOnTransactionExecutionCount())
				granularityOk = false;


		
		functionCount++;
		int numberOfNonJavaNodes=resultNonJavaNode.vectorOfPerNodeResult.size();	
		// shift each non-Java node's window left and append the newest service time
		for (int i = 0; i < numberOfNonJavaNodes; i++) {
			
			Vector vector = (Vector)allNodesAvgServiceTimeWindowVector.get(i);
			double serviceTimeToBeAdded=((PerNonJavaNodeResult)resultNonJavaNode.vectorOfPerNodeResult.get(i)).serviceTime;
			int k;
			// In-place left shift: for [a,b,c], k=0 removes a and reinserts b giving [b,b,c], k=1
			// gives [b,c,c], and the step after the loop replaces the last slot, giving [b,c,new].
			for (k = 0; k < avgServiceTimeWindowVectorSize - 1; k++) {
				vector.remove(k);
				vector.add(k,vector.get(k));
				
			}
			vector.remove(k);
			vector.add(k,new Double(serviceTimeToBeAdded));

		}

		for (int i = 0; i < numberOfNonJavaNodes; i++) {
			
			Vector vector = (Vector)allNodesAvgServiceTimeWindowVector.get(i);
			
			double averageOfPastServiceTimeValues=0;
			
			cat.debug("fin: Service Time Window for Non-Java Node " + (i+1) + " : ");
			for (int k=0;k<vector.size();k++)
				cat.debug("fin: " +vector.get(k) + "::");
			cat.debug("");
			
			
			int k;
			// NaN or negative slots, including the initial negative infinity, reject the window
			// while the execution count is below getMaximumExecutionCountWhenServiceDemandZero;
			// past that count they are summed like any value. Once granularityOk is false nothing
			// more is summed, in this or any later window.
			for (k = 0; k < avgServiceTimeWindowVectorSize; k++) {
				if (((java.lang.Double) vector.get(k)).isNaN()
						&&
							(parentTransaction.getExecutionCountTillNow() < 
									PropertyFile.getInstance().getMaximumExecutionCountWhenServiceDemandZero())
								)
					granularityOk = false;
				if (((java.lang.Double) vector.get(k)) < 0 && (parentTransaction.getExecutionCountTillNow() < 
						PropertyFile.getInstance().getMaximumExecutionCountWhenServiceDemandZero()
								))
					granularityOk = false;

				if (granularityOk)
				{
					averageOfPastServiceTimeValues+=((java.lang.Double) vector
						.get(k));
				}
				
			}
			
			
			// Divides by the full window size, not by the number of values actually summed.
			averageOfPastServiceTimeValues=averageOfPastServiceTimeValues/(avgServiceTimeWindowVectorSize);
			
			if (granularityOk && (Double)vector.get((int)avgServiceTimeWindowVectorSize - 1) <= 0 && parentTransaction.getExecutionCountTillNow() <
					PropertyFile.getInstance().getMaximumExecutionCountWhenServiceDemandZero()
								)
				granularityOk = false;
			
			// Each slot must lie within percentageErrorAllowedInAvgServiceTimeObserved percent of
			// the average: for [8,10,12] the average is 10 and both 8 and 12 deviate by 20
			// percent, so an allowance of 15 fails the window.
			if (granularityOk && (Double)vector.get((int)avgServiceTimeWindowVectorSize - 1) >0)
			{
				for (k = 0; k < avgServiceTimeWindowVectorSize; k++) {
						cat.debug("fin: Node : " + (i+1) + "  percentageErrorAllowedInAvgServiceTimeObserved : " + percentageErrorAllowedInAvgServiceTimeObserved + " and observed : " + Math.abs((averageOfPastServiceTimeValues - ((java.lang.Double) vector.get(k)))/averageOfPastServiceTimeValues *100));


						if ((Math.abs((averageOfPastServiceTimeValues - ((java.lang.Double) vector.get(k)))/averageOfPastServiceTimeValues *100))>percentageErrorAllowedInAvgServiceTimeObserved)
						{
							granularityOk = false;
						}
								
					}
				cat.debug("");
			}

		}

		
		// for service demand granularity checking
		for (int iterationCount = 0; iterationCount < vectorOfPerJavaNodePerIdentifierResult.size();iterationCount++){
            // The snapshot's list index is also used as an index into the profiler's node list, so
            // only positions whose node is a Java node are read.
            if(((Node)AutoProf.getInstance().getProfiler().getNodes().get(iterationCount)).isJavaNode()==true)
            {
                // ScenarioEditer turns the node's raw list into identifier and value pairs that
                // are then read by position.
                ArrayList serviceTimeArrayList= ScenarioEditer.transactionNamingPs( (ArrayList) vectorOfPerJavaNodePerIdentifierResult.get(iterationCount) );

                for ( int serviceTimeArrayListCounter = 0;serviceTimeArrayListCounter < serviceTimeArrayList.size();serviceTimeArrayListCounter++ )
                {
                       String identifierReceived = ScenarioEditer.getIdentifier(serviceTimeArrayList,serviceTimeArrayListCounter);
                       Double serviceTimeValueReceivedForGivenIdentifier = new Double (ScenarioEditer.getValue(serviceTimeArrayList,serviceTimeArrayListCounter));

						// A known identifier drops its oldest value and appends the new one,
						// keeping the window length fixed.
						if (javaIdAndServiceTimeWindowPositionInValueWindowVectorHash.containsKey(identifierReceived) )
						{
							int valueVectorPositionOfServiceTimeWindow = javaIdAndServiceTimeWindowPositionInValueWindowVectorHash.get(identifierReceived);
							Vector serviceTimeWindowVector = (Vector)valueWindowVector.get(valueVectorPositionOfServiceTimeWindow);
							serviceTimeWindowVector.remove(0);
							serviceTimeWindowVector.add(new Double(serviceTimeValueReceivedForGivenIdentifier.doubleValue()));
							
						}
						else{
							// A new identifier gets avgServiceTimeWindowVectorSize-1 negative
							// infinities followed by its first value; its index is the list size
							// taken before the add.
							Vector newAddedServiceTimeWindowVector = new Vector();
	        		             		for (int addingValueToCorrespondingIdentifiersServiceTimeWindowCounter = 0; addingValueToCorrespondingIdentifiersServiceTimeWindowCounter < avgServiceTimeWindowVectorSize - 1;addingValueToCorrespondingIdentifiersServiceTimeWindowCounter++  )
        		             		{
								newAddedServiceTimeWindowVector.addElement( new Double( -PropertyFile.getInstance().getInfinity() ) );
        		             		}
                                	        newAddedServiceTimeWindowVector.addElement( new Double( serviceTimeValueReceivedForGivenIdentifier.doubleValue() ) );
							int valueWindowVectorSize=valueWindowVector.size();
							valueWindowVector.add(newAddedServiceTimeWindowVector);
							javaIdAndServiceTimeWindowPositionInValueWindowVectorHash.put(identifierReceived, valueWindowVectorSize );



						}

                }

           }
        }

		// Java windows are checked only while the current load level is at most 1; above that only
		// the non-Java windows and the execution bounds decide the result.
		for (int i = 0; i < valueWindowVector.size() &&
			AutoProf.getInstance().getCurrentLoadLevel() <= 1
							; i++) {
			
			Vector vector = (Vector)valueWindowVector.get(i);
			
			double averageOfPastServiceTimeValues=0;
			
			
			cat.debug("Service Time Window for Java Node " + (i+1) + " : ");
			for (int k=0;k<vector.size();k++)
				cat.debug(vector.get(k) + "::");
			cat.debug("");
			
			cat.debug("\n");
			int k;
			// Same validity, summing and deviation rules as for the non-Java windows.
			for (k = 0; k < avgServiceTimeWindowVectorSize; k++) {
				if (((java.lang.Double) vector.get(k)).isNaN()
						&&
						
						(parentTransaction.getExecutionCountTillNow() < PropertyFile.getInstance().getMaximumExecutionCountWhenServiceDemandZero()
									)
								
							)
					granularityOk = false;
				if (((java.lang.Double) vector.get(k)) < 0 && (parentTransaction.getExecutionCountTillNow() < PropertyFile.getInstance().getMaximumExecutionCountWhenServiceDemandZero()
									))
					granularityOk = false;

				if (granularityOk)
				{
					averageOfPastServiceTimeValues+=((java.lang.Double) vector
						.get(k));
				}
				
			}
			
			
			averageOfPastServiceTimeValues=averageOfPastServiceTimeValues/(avgServiceTimeWindowVectorSize);
			
			 if (granularityOk && 
					 (Double)vector.get((int)avgServiceTimeWindowVectorSize - 1) <= 0
					 && (parentTransaction.getExecutionCountTillNow() < PropertyFile.getInstance().getMaximumExecutionCountWhenServiceDemandZero()
					 )
				 )
				{
				granularityOk = false;
				}
			
			if (granularityOk && (Double)vector.get((int)avgServiceTimeWindowVectorSize - 1) >0)
			{
				for (k = 0; k < avgServiceTimeWindowVectorSize; k++) {
						cat.debug("value being returned : " + granularityOk);
						cat.debug("Node : ||-->>" + (i+1) + "  percentageErrorAllowedInAvgServiceTimeObserved : " + percentageErrorAllowedInAvgServiceTimeObserved + " and observed : " + Math.abs((averageOfPastServiceTimeValues - ((java.lang.Double) vector.get(k)))/averageOfPastServiceTimeValues *100));


						if ((Math.abs((averageOfPastServiceTimeValues - ((java.lang.Double) vector.get(k)))/averageOfPastServiceTimeValues *100))>percentageErrorAllowedInAvgServiceTimeObserved)
						{
							granularityOk = false;
						}
								
					}
				cat.debug("");
			}

		}
		
		

		if (granularityOk == false) {
			return false;
		}
		
		if (parentTransaction.getExecutionCountTillNow() < PropertyFile.getInstance().getLowerBoundOnTransactionExecutionCount())
        	return false;
		
        return true;

	}
	
	
	public static void setMastersNetworkInterface(MastersNetworkInterface mastersNetworkInterface)
	{
		MonitorProfiling.mastersNetworkInterface=mastersNetworkInterface;
	}
		
	
	/**
	 * Lets other threads read the flag set by run, taking the same mutex so they see its latest
	 * write.
	 */
	public static boolean checkIfServiceTimeGranularityOk() {
		try {
			mutex.acquire();
		} catch (InterruptedException e3) {
			e3.printStackTrace();
		}
		boolean serviceTimeGranularityOkReceived = serviceTimeGranularityOk;
		mutex.release();
		return serviceTimeGranularityOkReceived;

	}

}

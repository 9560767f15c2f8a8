/*
 * Drives load-generation experiments for one farmer: it picks transactions, runs each at a series
 * of concurrent-user levels with one TransactionThread per user, measures throughput and response
 * time, and widens the level range from a capacity estimate. A Farmer is built from an XML spec
 * element or, with no element, for probabilistic session generation using the global think time.
 * runFarmer first pushes shared static settings into TransactionThread, Url and MonitorProfiling,
 * then for each load level resets per-level static counters in Url and TransactionThread, starts
 * and joins all threads, and records a Result. After each controller range it computes a user
 * bound from the heaviest qualifying run and either starts a new range or finishes the
 * transaction. Results come back as one vector per transaction, sorted by thread count.
 */
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

public class Farmer{
	static Category cat = Category.getInstance(Farmer.class.getName());


	/**
	 * Extra delay per request derived from a single-user run (response time minus summed service
	 * times); -1 means not yet measured, and it is reset to -1 at the start of each transaction.
	 */
	static double networkDelay = -1;

	private int executionCount ;
	private double thinkTime;

	/**
	 * Copies this farmer's think time and execution count into TransactionThread statics and hands
	 * one MastersNetworkInterface to Url, TransactionThread and MonitorProfiling; runFarmer calls
	 * it once, before any load level runs.
	 */
	private void initialisationPriorToEachNewLoadGeneration(MastersNetworkInterface mni){
		TransactionThread.setThinkTime(thinkTime);
		TransactionThread.setExecutionCount(executionCount);
		Url.setMastersNetworkInterface(mni);
		TransactionThread.setMastersNetworkInterface(mni);

		MonitorProfiling.setMastersNetworkInterface(mni);
	}

	/**
	 * Sorts in place by getNumThreads ascending with an exchange sort; each swap removes and
	 * reinserts both elements so every other position stays put. Example: levels 3,1,2 become
	 * 1,3,2 after the first outer pass and 1,2,3 after the second. Equal counts are never swapped.
	 */
	private void sortTransactionResultVector(Vector v){
		for(int ld=0;ld<v.size() ; ld++){
			for(int rd = ld+1 ; rd<v.size();rd++){
				Result resultld = (Result)v.get(ld);
				Result resultrd = (Result)v.get(rd);

				if(resultld.getNumThreads()>resultrd.getNumThreads()){
					v.remove(ld);
					v.add(ld,resultrd);
					v.remove(rd);
					v.add(rd, resultld);
				}
			}
		}
	}

	public int getExecutionCount(){
		return executionCount;
	}

	public double getThinkTime(){
		return thinkTime;
	}

	/**
	 * Reads the farmer from its spec element: the first name child, an optional executioncount, a
	 * thinktime that must parse as an integer, and every usetransaction name in document order. A
	 * missing or unparsable executioncount only clears executionCountSpecified; any other failure
	 * is rethrown as IllegalArgumentException carrying the cause.
	 */
	public Farmer(Element el){
		try{
			// The throughput history is static, so parsing any farmer zeroes it for all farmers;
			// throughputCount is not reset here.
			for(int i=0;i<throughputs.length;i++)
				throughputs[i]=0;

			XmlParser xmlParser = XmlParser.getInstance();

			name = ((Element)(xmlParser.buildSubTree(el,"name")).get(0)).getFirstChild().getNodeValue().toString();

			Vector temp = xmlParser.buildSubTree(el,"executioncount");
			if(temp!=null){
				try{
					executionCount = Integer.parseInt(((Element)(temp.get(0))).getFirstChild().getNodeValue().toString());
					executionCountSpecified=true;
				}catch(Exception e){
					executionCountSpecified=false;
				}
			}else
			executionCountSpecified = false;

			thinkTime = Integer.parseInt(((Element)(xmlParser.buildSubTree(el,"thinktime")).get(0)).getFirstChild().getNodeValue().toString());

			temp = xmlParser.buildSubTree(el,"usetransaction");

			for(int i=0;i<temp.size();i++){
				String s = ((Element)(temp.get(i))).getFirstChild().getNodeValue().toString();
				useTransactionsNames.add(s);
			}

		}catch(Exception e){
			throw new IllegalArgumentException("farmer in the spec : " + e, e);
		}
	}

	/**
	 * Farmer for probabilistic session generation, with execution count -1 and the think time from
	 * AutoProf; if that lookup throws, the stack trace is printed and think time stays 0.
	 */
	public Farmer(){
	try{
		name="Probabilistic Session Generation";
		executionCount = -1;
		thinkTime = 0;
		thinkTime = AutoProf.getInstance().getThinkTime();
	}catch(Exception e){
	e.printStackTrace();
	}
	}

	/**
	 * Prepares shared static state for one load level before its threads are built: profiling
	 * snapshot, thread count, ready counters cleared and the all-ready flag lowered in both Url
	 * and TransactionThread, plus the transaction's sequence, name, URLs and timeout. The
	 * transaction's running execution count is zeroed so the totals read after the joins cover
	 * this level only.
	 */
	private void initialisationForEachNewTransaction(Result result, MastersNetworkInterface mni, int numThreads, Transaction t){
		mni.initialiseProfilingSnapshot();
		Url.setNumThreads(numThreads);
		Url.setNumReadyThreads(0);
		Url.setAllThreadsReady(false);
		TransactionThread.setNumThreads(numThreads);
		TransactionThread.setNumReadyThreads(0);
		TransactionThread.setAllThreadsReady(false);
		TransactionThread.resetWarmUpStructures();
		result.setNumThreads(numThreads);
		TransactionThread.setSequenceList(t.getSequenceList());
		TransactionThread.setTransactionName(t.getTransactionName());
		TransactionThread.setUrls(t.getUrls());
		TransactionThread.setTransactionTimeOutForProfilingMode(t.getTimeOut());
		t.resetExecutionCountTillNow();
		AutoProf.getInstance().setCurrentLoadLevel(numThreads);
	}

	private String name = "";
	private Vector useTransactionsNames = new Vector();
	private Vector useTransactions = null;

	private double throughput;
	private static Vector transactionThread = null;

	/**
	 * History of measured throughputs shared by all farmers, one slot per load level run; with
	 * 1001 slots and throughputCount never reset, at most 1001 levels can be measured in total.
	 */
	private static double throughputs[] = new double [1001];
	private static int throughputCount = 0;

	/**
	 * Load level currently being generated, readable by other classes while the threads run.
	 */
	public static int currentNumThreads;
	/**
	 * prevUsers as passed to runFarmer, restored after each transaction so every transaction
	 * starts its capacity analysis from the same bound.
	 */
	private int savedMaxUsers = -1;

	/**
	 * Profiles the farmer's transactions and returns one Result vector per transaction. With
	 * usecase true each named transaction is profiled separately; otherwise one pass runs a fresh
	 * Transaction and hands all transactions to the threads. A singleLoadLevel other than -1 runs
	 * just that level once; otherwise levels come from a Controller first built with
	 * firstLoadLevel as both bounds, and prevUsers is the level that range must reach.
	 */
	public Vector runFarmer(Profiler profiler, Vector transactionVector, int prevUsers, boolean usecase, int singleLoadLevel, int firstLoadLevel) throws InterruptedException {
cat.warn("\nBeginning profiling of transactions in farmer Farmer '"+getFarmerName()+"'");


savedMaxUsers = prevUsers;

			useTransactions = new Vector();

				// Keeps the order of useTransactionsNames and takes the first transaction carrying
				// each name; names with no match are dropped, and a repeated name adds its
				// transaction again.
				if(usecase){
					for(int i=0;i<useTransactionsNames.size();i++) {
						for(int j=0;j<transactionVector.size();j++) {
							if(useTransactionsNames.get(i).equals(((Transaction)transactionVector.get(j)).getTransactionName()) ) {
								useTransactions.add(transactionVector.get(j));
								break;
							}
						}
					}
				}else {
					for(int i=0;i<transactionVector.size();i++) {
						useTransactions.add(transactionVector.get(i));
					}
				}


			Vector storeResults = null;


			MastersNetworkInterface mni = new MastersNetworkInterface(profiler);
			initialisationPriorToEachNewLoadGeneration(mni);
			Vector allResults = new Vector();
int transactionNumber = 0;
			// With an empty selection the loop never runs and an empty vector is returned.
			while((transactionNumber < useTransactions.size())){

								networkDelay = -1;
				Controller controller = null;
				// Pushing the index past the end makes this the only pass in probabilistic mode.
				if(!usecase) {
					transactionNumber = useTransactions.size()+1;
				}


				// Declared per transaction, so a linear-growth phase entered for one transaction
				// does not carry over to the next.
				boolean lastPhaseLinearGrowth = false;
				controller = new Controller(firstLoadLevel,firstLoadLevel);

				// The last Result whose level reached prevUsers; the capacity step below
				// dereferences it, so each controller range must reach prevUsers.
				Result resultMax = null;

				 storeResults = new Vector();
				Transaction t = null;

				if(usecase)
					t = (Transaction)useTransactions.get(transactionNumber);
				else{
					t = new Transaction();
					if(AutoProf.getInstance().isExecutionCountSpecified()){						
							cat.debug("ERROR error : in CBMG mode do not specify execution count");
					}
				}
if(t.getTransactionName() != null)
				cat.warn("\nTransaction Name : "+t.getTransactionName());

				// Sentinel passed to the first more() call, before any level has been measured.
				throughput=-101;

				// Repeated whenever the capacity analysis extends the controller to a higher range of load levels
				while(true){
cat.debug("info at beginning of while(true) farmerCount : " + singleLoadLevel);

				// In single-level mode the condition always holds, and the break at the end of the
				// body limits it to one run.
				while(   ( (controller.more(throughput) ) || singleLoadLevel!=-1)  ){
					int numThreads;

					if(singleLoadLevel==-1){
						numThreads = controller.next();
if(numThreads <= -1){
cat.debug("info breaking coz next() returned -1");
break;
}
					}else{
						numThreads = singleLoadLevel;
					}
					if(!usecase)
						t.setThroughputSaturated(false);
						
					boolean  throughputChanging = false;
					for(int zz=0; zz<throughputCount;zz++){

						if( (zz - 5) <=0 ){
						}else{
							boolean throughputSteady =  Math.abs(throughputs[zz] - throughputs[zz - 5]) < 1;
							if(!throughputSteady){
								throughputChanging = true;
							}else{
								break;
							}
						}
					}

					t.resetCumulativeResponseTime();

					int processesTB = 0;

					for(int zz=0; zz<profiler.getNodes().size();zz++){

						if( !((Node)profiler.getNodes().get(zz)).isJavaNode()   ){
							processesTB++;
						}else{
							StringTokenizer sT = new StringTokenizer( ((Node)profiler.getNodes().get(zz)).getProcessName(),",");
							while( sT.hasMoreTokens() ){
								processesTB++;
								sT.nextToken();
							}
						}
					}

					Result result = new Result(profiler.getNodes().size());

					initialisationForEachNewTransaction(result, mni, numThreads, t);

					transactionThread = new Vector();
					TransactionThread temp = null;

					// Threads are numbered from 1 and all receive the same Result object for this
					// level.
					for(int i=0;i<numThreads;i++){

						temp=new TransactionThread(t,useTransactions,usecase,(i+1),result);
						transactionThread.add(temp);
					}

					long Time1 = System.currentTimeMillis();

					// The monitor starts before the threads and is stopped right after the joins
					// rather than waited on.
					MonitorProfiling monitor = new MonitorProfiling(t);
					monitor.start();


						// Start stamps are taken after the monitor starts and before any thread
						// starts; Time1 is later reread from the Result stamp.
						Url.setTimeStamp1ForResponseTime();
						result.setTimeStamp1ForResponseTime();



currentNumThreads = numThreads;

cat.warn("\nBeginning load generation at load level : "+numThreads);
cat.debug("========================================================================");
cat.debug("::");
cat.debug("::");
cat.debug("::");
cat.debug("::============================================================================");
cat.debug("::                            Number of Users : "+numThreads);
cat.debug("::============================================================================");


// Probabilistic transactions have no name, so one is supplied before the Result copies it.
if(t.getTransactionName()==null){
	t.setTransactionName("Probabilistic Session Generation");
}
cat.debug("Tranaction Name : "+t.getTransactionName());

					// All threads are started before any is joined, so the level runs at full
					// concurrency; the joins block until every thread has finished.
					for(int i=0;i<numThreads;i++){
						((TransactionThread)transactionThread.get(i)).start();
					}
					for(int i=0;i<numThreads;i++){
						((TransactionThread)transactionThread.get(i)).join();
					}

cat.debug("NOT NOT NOT waiting for monitor thread to be over.. directly stopping it.. ");
					monitor.stop();
cat.debug("do u want the above line? only for paper purpose");


					 Time1 = result.getTimeStamp1ForResponseTime();

					long Time2 = System.currentTimeMillis();

					 long EndTime = 0;
					long EndTimeSgma = 0;

					// Duration b ends at the mean thread end time, not at the wall clock after the
					// joins. numThreads must be positive here, since a long division by zero
					// throws ArithmeticException.
					for(int i=0;i<numThreads;i++){
						EndTimeSgma += ((TransactionThread)transactionThread.get(i)).getThreadEndTime();
					}
					EndTime = EndTimeSgma/numThreads;

					result.setTotalRequestsGenerated(t.getExecutionCountTillNow());

					// Call scenarios are captured only from single-user runs, taking the
					// transaction's own vector when present and otherwise the profiler's.
					if(numThreads==1){
			  			result.setJavaNodeScenarioVector(t.getScenarioVector() != null ? t.getScenarioVector() : mni.getScenarioFromJavaProfiler());
		  			}

				// If the division throws, the level's response time is recorded as positive
				// infinity.
				try{
					result.setResponseTime( t.getCumulativeResponseTime()/t.getTotalExecutionsTriedTillNow() );
				}catch(Exception e){
					result.setResponseTime( Double.POSITIVE_INFINITY  );
				}
					cat.debug("total number of requests generated : "+t.getExecutionCountTillNow());

					long res;
					res = (Time2-Time1);
					cat.debug("Duration a of experiment : "+res+" milli sec");
					long res1 = (EndTime-Time1);
					cat.debug("Duration b of experiment : "+res1+" milli sec");
					cat.debug("We use only Duration b");

					// Requests per second over duration b. Example: 500 requests over 10000 ms
					// give 500*1000.0/10000 = 50.0; because the numerator is a double, a zero
					// duration yields infinity rather than an exception.
					throughput = (result.getTotalRequestsGenerated()*1000.0 )/res1 ;

					result.setThroughput(throughput);
					cat.debug("Throughput aa Observed      : "+(result.getTotalRequestsGenerated()*1000.0)/(res) + " transactions/sec");
					cat.debug("Throughput Observed      : "+throughput+" transactions/sec");


					try{
						cat.debug("Average Response Time : "+ (t.getCumulativeResponseTime()/t.getTotalExecutionsTriedTillNow())  + " milli sec");
					}catch(Exception e){
						cat.debug("Average Response Time : N.A. milli sec");
					}

					cat.debug("numerator : "+t.getCumulativeResponseTime());
					cat.debug("denominator : "+t.getTotalExecutionsTriedTillNow());
					try{
						cat.debug("shri Average Response Time : "+ (t.getCumulativeResponseTime()/t.getTotalExecutionsTriedTillNow()) + " milli sec");
						cat.debug("Average Response Time : "+ (t.getCumulativeResponseTime()/t.getTotalExecutionsTriedTillNow()) + " milli sec");
					}catch(Exception e){
						cat.debug("shri Average Response Time : N.A. milli sec");
						cat.debug("Average Response Time : N.A. milli sec");
					}

	throughputs[throughputCount] = throughput;
	throughputCount++;
mni.stopProfiler(result);

					// The thread list is static and is emptied once the level is done.
					transactionThread.removeAllElements();
					result.setTransactionName(t.getTransactionName());
					storeResults.add(result);


					cat.warn("Profiling over at load level : "+numThreads);
					cat.debug("::====================================================");

					// URLs tried but not completed are reported as timed out, clamped at 0.
					int urlsNotProcessed = t.getTotalExecutionsTriedTillNow() - t.getExecutionCountTillNow();
					if(urlsNotProcessed<0)
						urlsNotProcessed=0;

					if(result.getTransactionName()!= null )
						cat.warn("\n::Transaction Name : "+result.getTransactionName());

					cat.warn("::Load Level : "+numThreads);
					cat.warn("::Think Time : "+ thinkTime );
					cat.warn("::Duration of load generation : "+res1+" milli sec");
					cat.warn("::Total number of urls fired on the server : "+t.getTotalExecutionsTriedTillNow());
					cat.warn("::Number of urls that timed out : "+urlsNotProcessed);
					result.setTotalExperimentDuration(res1);
					result.setNumberUrlsGenerated(t.getTotalExecutionsTriedTillNow());
					result.setNumberUrlsTimedOut(urlsNotProcessed);
					cat.debug("::====================================================");
					cat.debug("::Num Threads : "+result.getNumThreads());
					try{
						cat.warn("::Response Time : "+(t.getCumulativeResponseTime()/t.getTotalExecutionsTriedTillNow())+" [milli sec]");
					}catch(Exception e){
						cat.warn("::Response Time : N.A.");
					}
					cat.warn("::Throughput : "+result.getThroughput()+" [requests/sec]");
					// Counts only Java nodes, so it indexes the scenario vector, which is read as
					// holding one entry per Java node in node order.
					int javaNodeIndex = 0;
					for(int i=0;i<AutoProf.getInstance().getProfiler().getNodes().size();i++){


								cat.warn("");
								cat.warn("::Node : "+((Node)AutoProf.getInstance().getProfiler().getNodes().get(i)).getNodeName());
								String processName = ((Node)AutoProf.getInstance().getProfiler().getNodes().get(i)).getProcessName();

								// Process names longer than 60 characters are cut to their first
								// 60 plus " ... " for the report.
								if(60 < processName.length() ){
									String subString = processName.substring(0,60);
									processName = subString +" ... ";
								}
								if(!((Node)AutoProf.getInstance().getProfiler().getNodes().get(i)).isJavaNode() ){
									cat.debug("::Process : "+processName);
									// Service time is multiplied by 1000 and divided by the
									// requests generated to report milliseconds per transaction.
									cat.warn("::Service Time : "+(result.getServiceTime(i)*1000.0)/result.getTotalRequestsGenerated()+" [milli sec per transaction]");
									cat.warn("::Cpu Utilization : "+result.getCpuUtilization(i));
									cat.warn("::Virtual Memory Usage : "+result.getVirtualMemoryUsage(i)+" [KB]");
									cat.warn("::Number of disk blocks read : "+result.getDiskRead(i));
									cat.warn("::Number of disk blocks written : "+result.getDiskWrite(i));
									cat.warn("::Number of error-free network packets read : "+result.getNetworkRead(i));
									cat.warn("::Number of error-free network packets written : "+result.getNetworkWrite(i));
								}else{

									// Call-level elapsed times are printed only for the
									// single-user level.
									if(AutoProf.getInstance().getCurrentLoadLevel()==1){
										ScenarioEditer.printScenario(ScenarioEditer.transactionNamingScenario( (ArrayList)result.getScenarioVector().get(javaNodeIndex) ) );
										ArrayList elapsedTimes = ScenarioEditer.transactionNamingPs(  result.getServiceTimesArrayList( i ));

										cat.warn("Elapsed time at software server:");
										cat.warn("CurrAppServ \t CurrResource \t CallToResouce \t CallToAppServ \t CallName \t ElapsedTime [milli sec]");
										for(int k=0; k<elapsedTimes.size();k++)
											ScenarioEditer.printExecutionTimes(ScenarioEditer.getIdentifier(elapsedTimes, k),ScenarioEditer.getValue(elapsedTimes, k));
									}

									cat.warn("::Average Garbage Collector pause : "+result.getJavaNodeAverageGcPause(i)+" [sec]");
									cat.warn("::Garbage Collector Frequency : "+result.getJavaNodeGcFrequency(i)+" [per second]");
									cat.warn("::Garbage Collector Percentage : "+result.getJavaNodeGcPercentage(i)+" [% of application execution time]");
									cat.warn("::Heap Committed : "+result.getJavaNodeHeapCommitted(i)+" [KB]");
									cat.warn("::Heap Max : "+result.getJavaNodeHeapMax(i)+" [KB]");
									cat.warn("::Heap Used : "+result.getJavaNodeHeapUsed(i)+" [KB]");
									cat.warn("::Non Heap Committed : "+result.getJavaNodeNonHeapCommitted(i)+" [KB]");
									cat.warn("::Non Heap Max : "+result.getJavaNodeNonHeapMax(i)+" [KB]");
									cat.warn("::Non Heap Used : "+result.getJavaNodeNonHeapUsed(i)+" [KB]");
									cat.warn("::Thread Pool Size at Software Server : "+result.getJavaNodeThreadDetails(i));
									javaNodeIndex++;
								}
					}




cat.debug("::==============================================================");
// A level at or above prevUsers makes this result the basis of the next capacity estimate; a later
// qualifying level replaces it.
if(numThreads >= prevUsers)
resultMax = result;
if(singleLoadLevel!=-1 ){
cat.debug("simple profiling breaking from here");
break;
}
}
// Single-level mode and a finished linear-growth range both end the transaction with its results
// sorted by thread count.
if(  (singleLoadLevel != -1) ){
	sortTransactionResultVector(storeResults);
	allResults.add(storeResults);
	cat.debug("simple proifiling breaking from here3");
	break;
}else if( lastPhaseLinearGrowth  ) {
	sortTransactionResultVector(storeResults);
	allResults.add(storeResults);
	cat.debug("breaking from here4");
	break;
}else{
cat.debug("info a");

// A zero maximum service time would make saturation throughput infinite, so the program exits with
// status 1 and a hint about the execution count.
if( resultMax.getMaxServiceTime()==0){
	cat.error("service time observed to be 0, ERROR : If you have specified execution count, then it's value may be too low. If you have not specified execution count, then the config parameters may be such that too low urls are fired on the server causing hardly any service time to be measured");
	System.exit(1);
}

// Saturation throughput is requests over the largest service time; the resource delay below is the
// remaining service times per request.
double saturationThroughput = resultMax.getTotalRequestsGenerated()/resultMax.getMaxServiceTime();

double resourceDelay = resultMax.getSumOfNonMaxServiceTimes()/resultMax.getTotalRequestsGenerated() ;

// Only a single-user base run sets networkDelay: mean response time divided by 1000, minus both
// service times per tried execution. It then stays set for the later ranges of this transaction.
if(resultMax.getNumThreads()==1){
	double responseTime = t.getCumulativeResponseTime()/t.getTotalExecutionsTriedTillNow();
	responseTime = responseTime/1000;
	cat.debug("responseTime  "+ responseTime  );
	cat.debug("resultMax.getMaxServiceTime()/t.getTotalExecutionsTriedTillNow() "+resultMax.getMaxServiceTime()/t.getTotalExecutionsTriedTillNow() );
	cat.debug("resultMax.getSumOfNonMaxServiceTimes()/t.getTotalExecutionsTriedTillNow() ;"+resultMax.getSumOfNonMaxServiceTimes()/t.getTotalExecutionsTriedTillNow() );
	networkDelay = responseTime - (resultMax.getMaxServiceTime()/t.getTotalExecutionsTriedTillNow() ) - ( resultMax.getSumOfNonMaxServiceTimes()/t.getTotalExecutionsTriedTillNow() );
}

cat.debug("pure resource delay : "+resourceDelay);

if(networkDelay!=-1)
	resourceDelay += networkDelay;

cat.debug("network dalay : "+networkDelay);
cat.debug("effective resource delay : "+resourceDelay);

// The transaction's own think time is used when non-negative, else the farmer's; in probabilistic
// mode the session average replaces both.
double thinkTimeUsedInFormula = t.getTransactionThinkTime();
if(thinkTimeUsedInFormula<0)
	thinkTimeUsedInFormula = thinkTime;

if(!usecase){
	thinkTimeUsedInFormula = t.getPsgAverageThinkTime();
}

// User bound = saturation throughput times (think time + delay) / 1000, plus 1, then scaled by the
// lower-bound multiplier and truncated. Example: 50, 1000 and 0.02 give 51.001; a multiplier of
// 0.8 gives 40.
double mStar = ( saturationThroughput * (thinkTimeUsedInFormula + resourceDelay) )/1000 + 1 ;

cat.debug("mStar purposes :--> thinkTime : "+thinkTimeUsedInFormula+" myu: "+saturationThroughput+"  1/myu : "+(1/saturationThroughput)+" resourceDelay : "+resourceDelay+" mStar : "+mStar );

cat.debug("mStar before multiplying by a : "+mStar);
mStar = (int)( mStar *  PropertyFile.getInstance().getMStarLowerBoundMultiplier() );

cat.debug("mStar after multiplying by a : "+mStar);

cat.debug("info b");

int tempUserHolder = prevUsers+1;

	// If the estimate does not exceed the users already tested, the last, linear phase uses
	// prevUsers times the upper-bound multiplier; if even that stays at or below prevUsers, the
	// transaction is finished. Example: prevUsers 40 and multiplier 1.5 give a final range up to
	// 60.
	if( (int)(mStar) <= prevUsers ){
cat.debug("info inside here");
		double tempMstar = prevUsers;
cat.debug("mStar before multiplying by b : "+tempMstar);
tempMstar=tempMstar*PropertyFile.getInstance().getMStarUpperBoundMultiplier();
cat.debug(PropertyFile.getInstance().getMStarUpperBoundMultiplier());
		mStar=tempMstar;
		lastPhaseLinearGrowth = true;
		controller.setLastPhaseLinearGrowth(true);
		cat.debug("info linear phase growth set at : "+tempUserHolder);
		cat.debug("Linear Phase started.. :-D");
		cat.debug("Linear Phase started.. :-D");
	if(mStar <= prevUsers ){
cat.debug("info breaking at p1 at : "+tempUserHolder);
sortTransactionResultVector(storeResults);
allResults.add(storeResults);
		cat.warn("Capacity Analysis Over!");
		break;
	}

	}
cat.debug("info c");
// Otherwise a new controller covers prevUsers+1 up to the bound, and the bound becomes the new
// prevUsers. Example: prevUsers 10 and bound 40 give Controller(11, 40); a bound below prevUsers+1
// ends the analysis.
if(tempUserHolder <= mStar ){
cat.debug("info d");
cat.debug("mStar : "+(int)(mStar));
cat.debug("mStar : "+(int)(mStar));
cat.debug("info e "+mStar);
cat.warn("");
cat.warn("");
cat.warn("Capacity Analysis will be performed upto : "+(int)(mStar));
controller = new Controller(tempUserHolder,(int)(mStar));
prevUsers = (int)mStar;
cat.debug("info f "+ tempUserHolder + " " + mStar);
}else{
cat.debug("info breaking at p2 at : "+tempUserHolder);
sortTransactionResultVector(storeResults);
allResults.add(storeResults);
cat.warn("\n\nCapacity Analysis Over!\n\n");
break;
}
}
}
// Restores the caller's bound for the next transaction.
prevUsers = savedMaxUsers;
transactionNumber++;
}
cat.warn("\nProfiled all the transactions in farmer '"+getFarmerName()+"'");

		return allResults;
}

	public String getFarmerName(){
		return name;
	}

/**
 * Set only when the spec's executioncount parses; false for the default constructor.
 */
private boolean executionCountSpecified = false;


		public boolean isExecutionSpecified(){
			return executionCountSpecified;
		}

}

/*
 * Generates HTTP load from many threads that share static configuration and counters, and decides
 * when to stop by watching warm-up, throughput and timeout ratios. Static setters fill in the URL
 * list, counts and think time, and the constructor stores a thread's transaction and the shared
 * Result, before run starts emulateUser. Each thread then either replays a fixed URL sequence
 * (profiling mode) or walks a random session of transactions drawn from a state matrix. Once
 * warmed up, threads meet at a polling barrier in synchronize, where the last arrival starts
 * profiling and monitoring. Throughput convergence is latched on the parent Transaction, and an
 * excess-timeout flag is shared across threads, so either can end every thread's loop.
 */
import com.sun.corba.se.impl.orbutil.concurrent.Mutex;

import java.util.Vector;

import org.apache.log4j.Category;

/**
 * class that implements the actual load generation functionality
 */
public class TransactionThread extends Thread
{
    private static Category cat = Category.getInstance(TransactionThread.class.getName());
    private static String name = null;
    /**
     * URL sequence shared by every thread; the first getInitialisationUrlsCount() entries are the
     * user-initialisation steps and the rest are replayed per transaction.
     */
    private static Vector urls = new Vector();
    private static Vector sequenceList = null;
    /**
     * Repetition count for the last initialisation URL in profiling mode, unless that URL carries
     * its own non-negative count.
     */
    private static int executionCount = 0;
    /**
     * Fallback think time in milliseconds, cast to int wherever a transaction's own think time is
     * negative.
     */
    private static double thinkTime;

    private long responseTime;
    private Transaction parentTransaction;

    private boolean profiling;
    private Vector transactionVector = null;
    private static int transactionTimeOutForProfilingMode;
    /**
     * Sticky flag shared by all threads: once set by timeOutTerminationCriteria it stays true, and
     * later checks return true at once, until resetTimedOutFlag clears it.
     */
    private static boolean timedOut = false;

    /**
     * Static, so the Result given to the most recently constructed thread is the one that
     * synchronize stamps.
     */
    private static Result result = null;
    private static long t1, t2, t3, t4;

    /**
     * Null until resetWarmUpStructures runs; checkIfWarmedup dereferences it, so that reset must
     * come first.
     */
    private static Vector warmUpWindowVector = null;
    private static Vector throughputWindowVector = null;

    /**
     * Both thresholds are read once, when the class is loaded, so later changes to the property
     * file do not affect running threads.
     */
    private static long throughputWindowVectorSize = PropertyFile.getInstance().getThroughputWindowSize();
    private static double percentageErrorAllowedInThroughputObserved = PropertyFile.getInstance().getPercentageErrorAllowedInThroughputObserved();

    private static MonitorProfiling monitorProfiling = null;

    private int threadId = -1;
    private long threadEndTime = -1;

    private static double warmupWindowDifferenceThreshold = PropertyFile.getInstance().getWarmupWindowDifferenceThreshold();

    /**
     * Barrier state for synchronize: numReadyThreads only grows there, so setNumReadyThreads is
     * the only way to lower it before another round.
     */
    private static int numThreads;
    private static int numReadyThreads;
    private static boolean allThreadsReady;
    private static MastersNetworkInterface mastersNetworkInterface = null;
    private static long timeStamp1ForResponseTime;

    /**
     * Countdown shared by all threads that spaces throughput measurements apart; see
     * throughputConverged.
     */
    private static int noTransactionsBeforePreviousThroughputMeasurement = 0;

    /**
     * mutex guards the throughput window and its countdown, and timeOutMutex guards timedOut; both
     * are used as monitors for synchronized blocks.
     */
    private static Mutex mutex = new Mutex();
    private static Mutex mutex2 = new Mutex();

    private static Mutex timeOutMutex = new Mutex();

    public static void setNumThreads(int n)
    {
        numThreads = n;
    }

    public static void setNumReadyThreads(int n)
    {
        numReadyThreads = n;
    }

    public static void setMastersNetworkInterface(MastersNetworkInterface m)
    {
        mastersNetworkInterface = m;
    }

    public static void setAllThreadsReady(boolean b)
    {
        allThreadsReady = b;
    }

    public static void setTransactionName(String s)
    {
        name = s;
    }

    public static void setUrls(Vector v)
    {
        urls = v;
    }

    public static void setTransactionTimeOutForProfilingMode(int timeout)
    {
        transactionTimeOutForProfilingMode = timeout;
    }

    public static void setSequenceList(Vector seqList)
    {
        sequenceList = seqList;
    }

    public static void setExecutionCount(int i)
    {
        executionCount = i;
    }

    public static void setThinkTime(double d)
    {
        thinkTime = d;
    }

    /**
     * Fills the warm-up window with warmupWindowSize + 1 entries of -1; because checkIfWarmedup
     * rejects any entry <= 0, warm-up cannot be declared until that many real samples have
     * replaced them.
     */
    public static void resetWarmUpStructures()
    {
	warmUpWindowVector = new Vector();
        int warmUpWindowSize = PropertyFile.getInstance().getWarmupWindowSize();
        for (int i = 0; i < warmUpWindowSize + 1; i++)
        {
            Double d = new Double(-1);
            warmUpWindowVector.add(d);
        }
    }

    /**
     * Returns true once throughput, measured from start time t, has settled inside a sliding
     * window, and then latches the result on the parent transaction so that later calls return
     * true at once.
     */
    private boolean throughputConverged(double t)
    {
        // the window and the counter are shared by all the threads, so they take the one lock
        synchronized (mutex)
        {
        cat.debug("throughputConverged -- ]");
        // The latched flag is shared through the parent Transaction, so one thread's convergence
        // ends measuring for all threads using it.
        if (parentTransaction.isThroughputSaturated() == true)
        {
            cat.debug("throughputConverged -- returning true 1");
            return true;
        }

        // Skips measuring until the countdown is spent, then reloads it with interCount *
        // numThreads; for example, with interCount 5 and 4 threads, 20 calls return false before
        // the next call measures.
        if (noTransactionsBeforePreviousThroughputMeasurement > 0)
        {
            noTransactionsBeforePreviousThroughputMeasurement--;
            cat.debug("throughputConverged -- returning false1");
            return false;
        }
        else
        {
            noTransactionsBeforePreviousThroughputMeasurement = ((PropertyFile.getInstance().getInterThroughputMeasurementExecutionCount()) * numThreads);
        }
        // On first use the window is seeded with the negated getInfinity value; those placeholders
        // are pushed out one per measurement, after throughputWindowVectorSize measurements.
        if (throughputWindowVector.size() == 0)
        {
            for (int i = 0; i < throughputWindowVectorSize; i++)
            {
                throughputWindowVector.addElement(new Double(-(PropertyFile.getInstance().getInfinity())));
            }
        }

        long u = System.currentTimeMillis();

        // Executions per second since t: completed executions divided by elapsed milliseconds,
        // times 1000.
        double throughput = (parentTransaction.getExecutionCountTillNow()) / (u - t) * 1000;

        cat.debug("throughput : " + throughput + " parentTransaction.getExecutionCountTillNow() : " + parentTransaction.getExecutionCountTillNow() + " t : " + t + " u : " + u);

        int i = -1;
        double v = 0, w = 0;

        //create the throughput window.
        cat.debug("throughputConverged Window : ");
        // Shifts the window left by one. With [a,b,c], i=0 turns it into [b,b,c] and i=1 into
        // [b,c,c]; then the step after the loop replaces the last slot with the new throughput,
        // giving [b,c,t]. v accumulates b + c, plus t.
        for (i = 0; i < throughputWindowVectorSize - 1; i++)
        {
            throughputWindowVector.remove(i);
            cat.debug(throughputWindowVector.get(i) + "  ");
            throughputWindowVector.add(i, throughputWindowVector.get(i));
            v += ((Double) (throughputWindowVector.get(i))).doubleValue();
        }
        throughputWindowVector.remove(i);
        cat.debug(throughput);
        throughputWindowVector.add(i, new Double(throughput));
        v += ((Double) (throughputWindowVector.get(i))).doubleValue();
        // w is the window mean; for example, [98,100,102] gives w = 100.
        w = v/throughputWindowVectorSize;

        //check if the largest error encountered between the current window and the 'w' value is within
        //the allowed threshold. If it is, then it means that the throughput has converged, given the
        //current concurrency level (numThreads).
        cat.debug("Throughput Window for node " + threadId + " : ");
        cat.debug("throughputConverged - Throughput Window for node " + threadId + " : ");
        for (int j = 0; j < throughputWindowVector.size(); j++)
        {
            cat.debug(((Double) (throughputWindowVector.get(j))).doubleValue() + "  ");
        }

        cat.debug("\n");
        cat.debug("");
        // Every entry must lie within the allowed percentage of the mean; with w = 100 and 5%
        // allowed, an entry of 106 (6%) returns false.
        for (int j = 0; j < throughputWindowVectorSize; j++)
        {
            cat.debug("i : " + j + " thru: percentErrObserved : " + Math.abs((((w - (((Double) (throughputWindowVector.get(j))).doubleValue())) / w) * 100)) + " percentErrAllowed : " + percentageErrorAllowedInThroughputObserved);
            if (Math.abs(((w - (((Double) (throughputWindowVector.get(j))).doubleValue())) / w) * 100) > percentageErrorAllowedInThroughputObserved)
            {
                mutex2.release();
                cat.debug("throughputConverged -- returning false3");
                return false;
            }
        }

        //if the latest throughput value is 0, continue the load generation activities, instead of halting
        if (((Double) (throughputWindowVector.get((int) (throughputWindowVectorSize - 1)))).doubleValue() == 0)
        {
            mutex2.release();
            cat.debug("throughputConverged -- returning false4");
            return false;
        }
        mutex2.release();

        cat.debug("Throughput Converged! :)");
        // The latch is reset to false only by the session-generation branch at the start of each
        // repetition.
        parentTransaction.setThroughputSaturated(true);
        cat.debug("throughputConverged -- returning true 2");
        cat.debug("Throughput stabilised!!");
        return true;
        }
    }

    /**
     * Holds the class lock, the same one used by synchronize. It records the latest warm-up
     * execution time and reports steady state once the old and new halves of the window agree.
     */
    private synchronized static boolean checkIfWarmedup(long e)
    {
        warmUpWindowVector.remove(0);
        warmUpWindowVector.add(new Double(e));

        // Any remaining -1 placeholder, or a non-positive sample, means too few real samples.
        for (int i = 0; i < warmUpWindowVector.size(); i++)
        {
            if (((Double) (warmUpWindowVector.get(i))).doubleValue() <= 0)
            {
                return false;
            }
        }

        double v = 0, w = 0;
        int size = warmUpWindowVector.size();

        // v is the mean of all entries but the newest, and w the mean of all entries but the
        // oldest; for [100,110,105,115], v = 105 and w = 110.
        for (int j = 0; j < size - 1; j++)
        {
            v += ((Double) (warmUpWindowVector.get(j))).doubleValue() / (size - 1);
        }

        for (int j = 1; j < size; j++)
        {
            w += ((Double) (warmUpWindowVector.get(j))).doubleValue() / (size - 1);
        }

        // Relative gap as a percentage of v: in the example, 5 / 105 * 100 is about 4.76, which
        // counts as warmed up only if the threshold is at least that.
        if (Math.abs(v - w) / v * 100 > warmupWindowDifferenceThreshold)
        {
            return false;
        }
        return true;
    }

    private boolean checkIfServiceTimeGranularityOk(double serviceTime) throws InterruptedException
    {
        return false;
    }

    /**
     * Barrier step under the class lock: step 1 registers the caller as ready, and step 2 returns
     * true while the caller must keep waiting, false once every thread has arrived.
     */
    static synchronized boolean synchronize(int i, Transaction t, boolean prof)
    {
        switch (i)
        {
            case 1:
                // Clearing the flag on arrival makes step 2 wait for the full count again, even if
                // an earlier round had already released.
                allThreadsReady = false;
                numReadyThreads++;
                cat.debug("XXnumReadyThreads  : " + numReadyThreads);
                break;

            case 2:
                cat.debug("XXnumReadyThreads  : " + numReadyThreads);
                cat.debug("XXnumThreads  : " + numThreads);
                cat.debug("XXallThreadsReady  : " + allThreadsReady);
                // Once one caller has released the barrier, the rest return false without starting
                // profiling a second time.
                if (allThreadsReady == true)
                {
                    return false;
                }
                // Only the caller that first sees the count reach numThreads starts the profiler
                // and monitor and resets the execution and thinker counts, so measurement begins
                // at a common instant.
                if (numReadyThreads == numThreads)
                {
                    allThreadsReady = true;
                    cat.debug("XXYallThreadsReady  : " + allThreadsReady);
                    cat.debug("XXY profiling : " + prof);
                    mastersNetworkInterface.initialiseProfiler();
                    cat.debug("Starting monitor");

                    // Stored statically as the response-time reference for this measuring round.
                    timeStamp1ForResponseTime = System.currentTimeMillis();
                    MonitorProfiling.startMonitoringForExecutionCount();
                    cat.debug("Started monitor");
                    t.resetExecutionCountTillNow();
                    t.resetThinkerCount();
                    result.setTimeStamp1ForResponseTime();
                    return false;
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Registers the caller as ready, then polls every 500 ms until the barrier opens; interrupts
     * are printed and polling goes on.
     */
    private static void synchronizeAllThreadsAndBeginProfiling(Transaction t, boolean prof)
    {
        synchronize(1, t, prof);

        //call the synchronise method again and again
        while (synchronize(2, t, prof) == true)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ioe)
            {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Besides per-thread state, each construction overwrites the static Result and throughput
     * window and clears the shared timeout flag, so threads are expected to be built before any of
     * them starts.
     */
    public TransactionThread(Transaction t, Vector tVector, boolean prof, int threadId, Result result)
    {
        parentTransaction = t;
        profiling = prof;
        transactionVector = tVector;
        this.threadId = threadId;
        this.result = result;
        throughputWindowVector = new Vector();
        timedOut = false;
    }

    /**
     * Runs one emulated user until a stop rule fires, then records the end time; the branch
     * depends on the profiling flag.
     */
    private void emulateUser()
    {
        String initialisationCookie = null;
        int timeOut = 0;
        long executionTime = -1;
        boolean warmUpStatus = false;
        // Profiling mode: replay the initialisation URLs once, then loop over the remaining URLs
        // as one transaction per iteration.
        if (profiling == true)
        {
            int transUrlsCount = parentTransaction.getInitialisationUrlsCount();
            int transactionThinkTime = parentTransaction.getTransactionThinkTime();
            if (transactionThinkTime < 0)
            {
                transactionThinkTime = (int) thinkTime;
            }
            for (int i = 0; i < transUrlsCount; i++)
            // Execute the first set of URLs which belongs to user initialisation step once
            {
                // First ..exclude servlet urls.. second ..include servlet urls
                int count = -51;

                boolean includeServlet = false;

                // Only the last URL of the whole list is sent with the servlet included, and that
                // happens only when the initialisation count covers every URL.
                if (i == urls.size() - 1)
                {
                    includeServlet = true;
                }
                Vector v = new Vector();    // Not used ..its a dummy vector
                count = this.executionCount;

                // Repetitions: 1 for ordinary URLs and executionCount for the last one, while a
                // URL's own count >= 0 overrides both; for example, a URL with count -1 that is
                // not last runs once.
                if (includeServlet == false)
                {
                    count = 1;
                }

                if (((Url) urls.get(i)).getCount() >= 0)
                {
                    count = ((Url) urls.get(i)).getCount();
                }

                Url urlC = ((Url) urls.get(i)).cloneBasic();

                cat.debug("Executing url \"" + urlC.getUrlName() + "\" " + count + " times");
                for (int j = 0; j < count; j++)
                {
                    try
                    {
                        initialisationCookie = ((Url) urls.get(i)).connectUrlTest(initialisationCookie, 1, transactionThinkTime, v, parentTransaction, includeServlet, profiling, 0);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // t1 and t2 here shadow the static fields and time one pass over the transaction URLs.
            long t1 = -2, t2 = -1;
            Vector scenarioVector = null;
            MastersNetworkInterface mi = new MastersNetworkInterface(AutoProf.getInstance().getProfiler());
            int scenarioMeasured = 0;
            int jj = 1;
            // When an execution count is configured, the loop stops by count instead of by
            // throughput convergence.
            boolean count = AutoProf.getInstance().isExecutionCountSpecified();
            int ec = AutoProf.getInstance().getExecutionCount();
            int exCount = 0;
            boolean includeServletBool = true;
            Url servletU = ((Url) (urls.get(urls.size() - 1))).cloneBasic();
            int requestCount = 1;

            long startTime = System.currentTimeMillis();
            cat.debug("beginning actual LG");
            String cookie = initialisationCookie;
            // jj stays 1, so the loop leaves only through a break: on excess timeouts, on reaching
            // the execution count, or on service-time granularity plus throughput convergence.
            while (jj != 0)
            {
                try
                {
                    // Until warm-up succeeds the start time moves to each iteration, so
                    // executionTime measures just the latest pass and throughput is measured from
                    // that pass's start.
                    if (warmUpStatus == false)
                    {
                        startTime = System.currentTimeMillis();
                    }

                    try
                    {
                        parentTransaction.incrementTotalExecutionsTriedTillNow();

                        cat.debug(threadId + " 1 : " + System.currentTimeMillis());
                        cat.debug("Connecting");
                        t1 = System.currentTimeMillis();
                        // Each transaction restarts from the cookie returned by initialisation,
                        // and the cookie is then chained through the transaction's URLs.
                        cookie = initialisationCookie;
                        for (int k = parentTransaction.getInitialisationUrlsCount(); k < urls.size(); k++)
                        {
                            Vector v = new Vector();
                            if (exCount == 0)
                            {
                                cat.debug("before ex .. ");
                            }
                            cookie = ((Url) urls.get(k)).connectUrlTest(cookie, 1, transactionThinkTime, v, parentTransaction, includeServletBool, profiling, transactionTimeOutForProfilingMode);
                            if (exCount == 0)
                            {
                                cat.debug("after ex .. ");
                            }
                        }
                        // The scenario is captured once, and only in a single-thread run after
                        // warm-up.
                        if (numThreads == 1 && scenarioMeasured == 0 && warmUpStatus == true)
                        {
                            scenarioVector = mi.getScenarioFromJavaProfiler();
                            scenarioMeasured = 1;
                            parentTransaction.setScenarioVector(scenarioVector);
                        }
                        t2 = System.currentTimeMillis();
                        cat.debug("connected");
                        cat.debug(threadId + " 2 : " + System.currentTimeMillis());
                        cat.debug("warmup check -- numthreads " + Farmer.currentNumThreads + " requestNo : " + requestCount + " response time : " + (t2 - t1));
                        requestCount++;
                        parentTransaction.incrementExecutionCountTillNow();
                        cat.debug("::Response time : " + (t2 - t1));
                    }
                    catch (Exception e)
                    {
                        // A failed pass still records its elapsed time, but it skips
                        // incrementExecutionCountTillNow, so it counts as tried and not completed
                        // and feeds the timeout ratio.
                        t2 = System.currentTimeMillis();
                        cat.debug("::Exception time : " + (t2 - t1));
                    }
                    parentTransaction.addToCumulativeResponseTime(t2 - t1);
                    boolean tO = timeOutTerminationCriteria();
                    cat.debug("timeoutterminationcriteria function returned " + tO);
                    if (tO == true)
                    {
                        break;
                    }
                    if (warmUpStatus == false)
                    {
                        executionTime = System.currentTimeMillis() - startTime;
                    }
                    cat.debug(threadId + " 3 : " + System.currentTimeMillis());

                    // Called on every iteration, including during warm-up, so the shared countdown
                    // and window advance either way.
                    boolean thruputSaturated = throughputConverged(startTime);

                    if (AutoProf.getInstance().warmupCheckRequired() == true && warmUpStatus == false)
                    {
                        //check here if the systems has achieved steady-state. Once Sat else continue.
                        warmUpStatus = checkIfWarmedup(executionTime);
                        // On warm-up the counters and timeout flag are reset before the barrier,
                        // so measured figures exclude the warm-up passes.
                        if (warmUpStatus == true)
                        {
                            //reset the executionCountTillNow
                            requestCount = 1;
                            parentTransaction.resetExecutionCountTillNow();

                            //reset the flag if timeout
                            resetTimedOutFlag();

                            //After warmups, call the synchronisation method so that all the threads start at the same time.
                            //Also, signal the scenario capture module to begin recording the time!
                            cat.debug("waiting for synch");
                            synchronizeAllThreadsAndBeginProfiling(parentTransaction, profiling);
                            cat.debug("waiting over for synch");

                            cat.debug("Warmed Up!!!!!");
                        }
                    }
                    else if (warmUpStatus == false)
                    {
                        // With no warm-up check required, the first pass is treated as warm and
                        // the thread goes straight to the barrier.
                        cat.debug(threadId + " 4 : " + System.currentTimeMillis());

                        warmUpStatus = true;
                        requestCount = 1;
                        parentTransaction.resetExecutionCountTillNow();
                        cat.debug(threadId + " 5 : " + System.currentTimeMillis());
                        synchronizeAllThreadsAndBeginProfiling(parentTransaction, profiling);
                        cat.debug(threadId + " 6 : " + System.currentTimeMillis());
                    }

                    cat.debug(threadId + " 7 : " + System.currentTimeMillis());
                    if (warmUpStatus == true)
                    {
                        if (count == true)
                        {
                            // With ec = 3, three warmed iterations increment exCount and the
                            // fourth breaks, after its requests have already been sent.
                            if (exCount < ec)
                            {
                                exCount++;
                            }
                            else
                            {
                                break;
                            }
                        }
                        else
                        {
                            // Without a count, the thread stops only when the monitor reports
                            // adequate service-time granularity and throughput has converged;
                            // otherwise it keeps looping.
                            if (MonitorProfiling.checkIfServiceTimeGranularityOk() == true && thruputSaturated == false) //also check for convergence of the system throughout, given the current load (numThreads).
                            {
                                cat.debug("waiting now only for thruput saturation, service time saturated");
                            }
                            else if (MonitorProfiling.checkIfServiceTimeGranularityOk() == true && thruputSaturated == true)
                            {
                                cat.debug("service time gran OK");
                                break;
                            }
                        }
                    }

                    cat.debug("thinking");
                    cat.debug(threadId + " 8 : " + System.currentTimeMillis());
                    // The thinker counter brackets the sleep, so the transaction can tell how many
                    // users are currently idle.
                    parentTransaction.incrementThinkerCount();
                    Thread.sleep(transactionThinkTime);
                    cat.debug("think time : " + transactionThinkTime);
                    parentTransaction.decrementThinkerCount();
                    cat.debug(threadId + " 9 : " + System.currentTimeMillis());
                    cat.debug("thought");
                }
                catch (InterruptedException e)
                {
                    // An interrupt during a pass or the think time is printed and the loop simply
                    // continues.
                    e.printStackTrace();
                }
            }
            cat.debug("thread done " + threadId + " " + System.currentTimeMillis());
        }
        else
        {
            // Session-generation mode: repetition 0 is a warm-up and repetition 1 the measured
            // run, each ending on throughput convergence or on excess timeouts.
            long t = -1;
            long t2 = -1, t3 = -1, t4 = -1;

            boolean count = AutoProf.getInstance().isExecutionCountSpecified();
            int ec = AutoProf.getInstance().getExecutionCount();
            int exCount = 0;
            boolean loopActive = true;
            int requestCount = 1;

            String logPrefix = "stillWarmingUp ";
            int i = 0;
            // Starting at 1 skips the warm-up repetition entirely.
            if (AutoProf.getInstance().warmupCheckRequired() == false)
            {
                i = 1;
            }
            else
            {
                cat.debug("Will warm up before starting measurements!");
            }

            // Random tag added to this thread's log lines so its output can be told apart from
            // other threads.
            double r = Math.random();

            for (; i < 2; i++)
            {
                cat.debug("rand : \t" + r);
                cat.debug(r + "rep : " + i);
                requestCount = 1;
                // Only the measured repetition waits at the barrier, which also starts profiling
                // and monitoring.
                if (i == 1)
                {
                    cat.debug(r + "synchronizing threads..");
                    synchronizeAllThreadsAndBeginProfiling(parentTransaction, profiling);
                    cat.debug(r + "synchronized threads");
                    logPrefix = "warmed up/may be warm up == false ";
                }
                t = System.currentTimeMillis();
                // Each repetition starts from zero counts, an unlatched throughput flag and a
                // cleared timeout flag, measured from the new start time t.
                parentTransaction.resetExecutionCountTillNow();
                parentTransaction.setThroughputSaturated(false);
                resetTimedOutFlag();

                boolean thruputSaturated = false;
                // A configured execution count ends the repetition loop here, so session
                // generation runs only without one.
                if (count == true)
                {
                    cat.debug(r + "For Prob Session Gen execution count shud not be specified!");
                    break;
                }

                cat.debug(r + "testNewApproach - " + i);

                // One session per iteration; loopActive never changes, so exit happens only
                // through break.
                while (loopActive)
                {
                    int n = ProbSessGen.getInstance().getN();
                    double matrix[][] = ProbSessGen.getInstance().getMatrix();

                    int initialState = 0;
                    // States run from 0 to n-1; a session starts at 0 and ends once the predictor
                    // yields a state >= n-1.
                    int finalState = n - 1;
                    Vector transactionVector = ProbSessGen.getTransactionVector();
                    StatePredictor statePredictor = new StatePredictor(matrix, n);
                    cat.debug(r + "testNewApproach - " + loopActive);

                    try
                    {
                        String cookie = null;
                        while (true)
                        {
                            cat.debug(r + "testNewApproach - 1");
                            int nextState = statePredictor.getNextState(initialState);
                            initialState = nextState;
                            if (initialState >= finalState)
                            {
                                break;
                            }

                            cat.debug(r + "state: " + nextState);

                            // State s maps to transaction s - 1, so state 1 selects the first
                            // transaction.
                            Transaction t_ = (Transaction) transactionVector.get(nextState - 1);
                            int noOfUrlsInCurrentTransaction = t_.getUrls().size();

                            try
                            {
                                parentTransaction.incrementTotalExecutionsTriedTillNow();

                                // The transaction's timeout is a budget for all of its URLs: with
                                // 5000 and responses of 1200 and 800 ms, the third URL is given
                                // 3000. A value of 0 is never reduced.
                                timeOut = t_.getTimeOut();
                                for (int k = t_.getInitialisationUrlsCount(); k < noOfUrlsInCurrentTransaction; k++)
                                {
                                    Url urlToConnect = ((Url) (t_.getUrls().get(k))).cloneBasic();

                                    cat.debug("Thread : " + threadId + "  " + "Connecting to Url --> \"" + urlToConnect.getUrlName() + "\"");

                                    cat.debug(logPrefix + "warmup check -- numthreads " + Farmer.currentNumThreads + " requestNo : " + requestCount + "  exCntTillNow : " + parentTransaction.getExecutionCountTillNow());
                                    requestCount++;

                                    cat.debug("Connecting");
                                    t3 = System.currentTimeMillis();
                                    // The cookie is chained across every transaction of the
                                    // session; it starts null for each new session.
                                    cookie = urlToConnect.makeConnection(cookie, parentTransaction, t_, timeOut);
                                    t4 = System.currentTimeMillis();
                                    cat.debug("::Response time : " + (t4 - t3) + " milli sec" + r);
                                    cat.debug("::" + r);
                                    cat.debug("Connected");
                                    parentTransaction.addToCumulativeResponseTime(t4 - t3);
                                    if (timeOut != 0)
                                    {
                                        timeOut -= (t4 - t3);
                                    }
                                }
                                // Counted as completed only if every URL of the transaction
                                // succeeded.
                                parentTransaction.incrementExecutionCountTillNow();
                            }
                            catch (Exception e)
                            {
                                t2 = System.currentTimeMillis();
                                cat.debug("::Exception time : " + (t2 - t3) + " " + r);
                            }

                            // Throughput is measured after every transaction, from the
                            // repetition's start time t.
                            thruputSaturated = throughputConverged(t);
                            cat.debug(r + "testNewApproach - 2");

                            // Excess timeouts end the current session; the same check after the
                            // session then ends the repetition.
                            boolean tO = timeOutTerminationCriteria();
                            if (tO == true)
                            {
                                break;
                            }

                            if (i == 1)
                            {
                                cat.debug(System.currentTimeMillis() + "  " + r + "testNewApproach - rep == 1" + " -- " + 'a');
                                if (count == true)
                                {
                                    cat.debug(r + "For Prob Session Gen execution count shud not be specified!");
                                    exCount++;
                                    if (exCount <= ec)
                                    {
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }
                                else
                                {
                                    // In the measured repetition, convergence ends the session
                                    // only when monitoring is off or the monitor reports adequate
                                    // service-time granularity.
                                    if (AutoProf.getInstance().isMonitoringOn() == false || MonitorProfiling.checkIfServiceTimeGranularityOk() == true) //also check for convergence of the system throughout, given the current load (numThreads).
                                    {
                                        cat.debug(r + "testNewApproach - checking throughput saturation" + " - " + 'a');
                                        if (thruputSaturated == false)
                                        {
                                            cat.debug(r + "testNewApproach - throughput not converged" + " - " + 'a');
                                        }
                                        else
                                        {
                                            cat.debug("testNewApproach - throughput converged" + " - " + 'b');
                                            cat.debug(r + "throughput converged 1");
                                            break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                cat.debug(System.currentTimeMillis() + "  " + r + "testNewApproach - rep == 0");
                                cat.debug(r + "testNewApproach - checking throughput saturation" + " - " + 'b');
                                if (thruputSaturated == false)
                                {
                                    cat.debug(r + "testNewApproach - throughput not converged" + " - " + 'b');
                                }
                                else
                                {
                                    cat.debug(r + "testNewApproach - throughput converged" + " - " + 'b');
                                    cat.debug(r + "throughput converged 11");
                                    break;
                                }
                            }
                            // Think time follows each transaction: the transaction's own value, or
                            // the shared fallback when it is negative.
                            parentTransaction.incrementThinkerCount();

                            // To find out transaction think time
                            int transactionThinkTime = t_.getTransactionThinkTime();
                            if (transactionThinkTime < 0)
                            {
                                transactionThinkTime = (int) thinkTime;
                            }
                            Thread.sleep(transactionThinkTime);
                            // The think time actually slept is passed on so the transaction can
                            // recompute its average think time.
                            parentTransaction.psgAverageThinkTimeReCalculation(transactionThinkTime);
                            parentTransaction.decrementThinkerCount();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    //If there were too many time outs, stop generating sessions for this rep
                    boolean tO = timeOutTerminationCriteria();
                    // A timeout break in repetition 0 moves on to repetition 1, which clears the
                    // flag; in repetition 1 it ends the thread's work.
                    if (tO == true)
                    {
                        cat.debug("Breaking because of too much time outs!");
                        break;
                    }

                    if (i == 1)
                    {
                        cat.debug(System.currentTimeMillis() + "  " + r + "testNewApproach - rep == 1" + " -- " + 'b');
                        if (count == true)
                        {
                            if (exCount <= ec)
                            {
                                continue;
                            }
                            else
                            {
                                break;
                            }
                        }
                        else
                        {
                            // With monitoring on, sessions go on until the monitor reports
                            // adequate granularity, whatever the throughput says.
                            if (AutoProf.getInstance().isMonitoringOn() == true)
                            {
                                if (MonitorProfiling.checkIfServiceTimeGranularityOk() == false)
                                {
                                    continue;
                                }
                            }
                            cat.debug(r + "testNewApproach - checking throughput saturation" + " - " + 'c');
                            if (thruputSaturated == false)
                            {
                                cat.debug(r + "testNewApproach - throughput not converged" + " - " + 'c');
                                continue;
                            }
                            else
                            {
                                cat.debug(r + "testNewApproach - throughput converged" + " - " + 'c');
                                cat.debug(r + "throughput converged 2");
                                break;
                            }
                        }
                    }
                    else
                    {
                        cat.debug(System.currentTimeMillis() + "  " + r + "testNewApproach - rep == 0" + " -- " + 'b');
                        cat.debug(r + "testNewApproach - checking throughput saturation" + " - " + 'd');
                        if (thruputSaturated == false)
                        {
                            cat.debug(r + "testNewApproach - throughput not converged" + " - " + 'd');
                            continue;
                        }
                        else
                        {
                            cat.debug(r + "testNewApproach - throughput converged" + " - " + 'd');
                            cat.debug(r + "throughput converged 21");
                            // After warm-up convergence the shared window is replaced under its
                            // lock, so the measured repetition's window is seeded afresh.
                            synchronized (mutex)
                            {
                                throughputWindowVector = new Vector();
                            }
                            break;
                        }
                    }
                }
            }
        }
        cat.debug("Done --> " + threadId);
        // Stays -1 until emulateUser returns.
        threadEndTime = System.currentTimeMillis();
    }

    public long getThreadEndTime()
    {
        return threadEndTime;
    }

    public void run()
    {
        emulateUser();
    }

    /**
     * Returns true once the share of tried executions that did not complete exceeds the allowed
     * percentage, but only after more than the configured number of tries. The result is then
     * latched in timedOut for every thread.
     */
    private boolean timeOutTerminationCriteria()
    {
        synchronized (timeOutMutex)
        {
            if (timedOut == true)
            {
                cat.debug("timeOutTerminationCriteria true 1");
                return true;
            }

            double x = parentTransaction.getExecutionCountTillNow();
            double y = parentTransaction.getTotalExecutionsTriedTillNow();
            // For example, 90 completed of 100 tried is 10%; with 5% allowed and the check
            // starting after 50 tries, the flag is set. With 0 tries the ratio is NaN and the
            // comparison is false.
            if (((y - x) / y) * 100 > PropertyFile.getInstance().getPercentageTimedOutTransactionsAllowed() && y > PropertyFile.getInstance().getCheckForPercentageTimeoutsAfter())
            {
                timedOut = true;
                cat.debug("timeOutTerminationCriteria true 2");
                return true;
            }
        }
        cat.debug("timeOutTerminationCriteria false 1");
        return false;
    }

    /**
     * Clears the shared flag under the same lock as the check, so a thread can't read a
     * half-finished reset.
     */
    private void resetTimedOutFlag()
    {
        synchronized (timeOutMutex)
        {
            timedOut = false;
        }
    }

    public long getResponseTime()
    {
        return responseTime;
    }
}

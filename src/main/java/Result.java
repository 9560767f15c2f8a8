/*
 * Holds the measurements of one experiment run: transaction-level figures (name, thread count,
 * requests generated, average response time, throughput, URL counts, duration) plus one per-node
 * record for each machine. The constructor builds vectorOfPerNodeResult by walking the profiler's
 * node list from AutoProf, so entry i corresponds to profiler node i. Java nodes get a
 * PerJavaNodeResult with heap, GC and thread figures; other nodes get a PerNonJavaNodeResult with
 * service time, network, disk, memory and CPU figures. Every indexed setter and getter casts entry
 * i to one of those two types, so the caller must pass an index of the matching kind.
 * getMaxServiceTime and getSumOfNonMaxServiceTimes re-read the profiler's node list and rely on it
 * keeping the same order as at construction.
 */
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Category;

public class Result {

    static Category cat = Category.getInstance(Result.class.getName()); // Setting the Category for the class

    private String transactionName;
    private int numThreads;
    private int totalRequestsGenerated;
    private double responseTime; // Average Response time
    private double throughput;
    /**
     * One entry per machine, in the profiler's node order. The entry type is fixed at
     * construction, and every indexed accessor casts to it, so an index of the wrong kind throws
     * ClassCastException.
     */
    public Vector vectorOfPerNodeResult = new Vector();
    /**
     * -1 until setTimeStamp1ForResponseTime stores the current wall-clock time in milliseconds.
     */
    private long timeStamp1ForResponseTime = -1;
    /**
     * One scenario Vector for the whole result rather than one per node; null until
     * setJavaNodeScenarioVector is called.
     */
    private Vector scenarioVector = null;

    /**
     * In this field and the next two, -1 means the value has not been set yet, and the getters
     * return that -1 unchanged.
     */
    double totalExperimentDuration = -1; // to store the time for which the experiment was running
    int numberUrlsGenerated = -1; // to store the total number of urls generated for the web server
    int numberUrlsTimedOut = -1; // to store the number of urls for which a tread Generation timed out

    /**
     * Scans only the non-Java entries and returns their largest serviceTime.
     */
    public double getMaxServiceTime() {
        double maxCPU = -1;
        for (int i = 0; i < vectorOfPerNodeResult.size(); i++) {
            // Profiler node i must still describe entry i here. Java nodes are skipped because
            // their entries are PerJavaNodeResult and have no serviceTime.
            if (((Node) (AutoProf.getInstance().getProfiler().getNodes().get(i))).isJavaNode())
                continue;
            else if (maxCPU < ((PerNonJavaNodeResult) vectorOfPerNodeResult.get(i)).serviceTime)
                maxCPU = ((PerNonJavaNodeResult) vectorOfPerNodeResult.get(i)).serviceTime;
        }
        // Stays -1 when there are no non-Java nodes.
        return maxCPU;
    }

    /**
     * Adds up the service times of non-Java nodes that fall strictly below the maximum. Every tie
     * with the maximum is left out. For example, times 5, 3, 5 and 2 give a maximum of 5 and a sum
     * of 3 + 2 = 5.
     */
    public double getSumOfNonMaxServiceTimes() {
        double maxST = getMaxServiceTime();
        double sum = 0;
        for (int i = 0; i < vectorOfPerNodeResult.size(); i++) {
            if (((Node) (AutoProf.getInstance().getProfiler().getNodes().get(i))).isJavaNode())
                continue;
            else if (maxST > ((PerNonJavaNodeResult) vectorOfPerNodeResult.get(i)).serviceTime)
                sum = sum + ((PerNonJavaNodeResult) vectorOfPerNodeResult.get(i)).serviceTime;
        }
        // With no non-Java nodes the maximum is -1, nothing is added, and the result is 0.
        return sum;
    }

    /**
     * numMachines must not exceed the profiler's node count, because node i is fetched for every i
     * below it.
     */
    public Result(int numMachines) {
        for (int i = 0; i < numMachines; i++) {
            if (!((Node) (AutoProf.getInstance().getProfiler().getNodes().get(i))).isJavaNode())
                vectorOfPerNodeResult.add(new PerNonJavaNodeResult());
            else
                vectorOfPerNodeResult.add(new PerJavaNodeResult());
        }
        // Runs only when numMachines is negative, and then the first loop has done nothing. For
        // example, -3 adds three PerNonJavaNodeResult entries without any profiler lookup.
        for (int i = 0; i < -numMachines; i++)
            vectorOfPerNodeResult.add(new PerNonJavaNodeResult());
    }

    //set XXX for ith non-java node
    public void setNonJavaNodeServiceTime(int i, double serviceTime) {
        ((PerNonJavaNodeResult) vectorOfPerNodeResult.get(i)).serviceTime = serviceTime;
    }

    public void setNonJavaNodeNetworkRead(int i, int networkRead) {
        ((PerNonJavaNodeResult) vectorOfPerNodeResult.get(i)).networkRead = networkRead;
    }

    public void setNonJavaNodeNetworkWrite(int i, int networkWrite) {
        ((PerNonJavaNodeResult) vectorOfPerNodeResult.get(i)).networkWrite = networkWrite;
    }

    public void setNonJavaNodeDiskRead(int i, int diskRead) {
        ((PerNonJavaNodeResult) vectorOfPerNodeResult.get(i)).diskRead = diskRead;
    }

    public void setNonJavaNodeDiskWrite(int i, int diskWrite) {
        ((PerNonJavaNodeResult) vectorOfPerNodeResult.get(i)).diskWrite = diskWrite;
    }

    public void setNonJavaVirtualMemoryUsage(int i, int VMUsage) {
        ((PerNonJavaNodeResult) vectorOfPerNodeResult.get(i)).virtualMemoryUsage = VMUsage;
    }

    public void setNonJavaNodeCpuUtilization(int i, double cpuUtil) {
        ((PerNonJavaNodeResult) vectorOfPerNodeResult.get(i)).cpuUtilization = cpuUtil;
    }

    /**
     * Divides by 1,000,000 before storing, so 2,500,000 is stored as 2.5.
     * getTotalExecutionTimePerNode returns the divided value.
     */
    public void setTotalExecutionTimePerNode(int i, double executionTimePerNode) {

        ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).setTotalExecutionTimePerNode(executionTimePerNode / 1000000); // in ms
    }

    /**
     * Entry i must be a Java node. The list is handed to PerJavaNodeResult's own setter.
     */
    public void setServiceTimesArrayList(int i, ArrayList<String> serviceTimesArrayList) {

        ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).setServiceTimesArrayList(serviceTimesArrayList);
    }

    public ArrayList<String> getServiceTimesArrayList(int i) {

        return (((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).getServiceTimesArrayList());
    }

    public double getTotalExecutionTimePerNode(int i) {

        return (((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).getTotalExecutionTimePerNode());
    }

    public void setJavaNodeIdentifier(int i, String identifier) {
    }

    /**
     * Takes no node index. The Vector is kept by reference, so later changes the caller makes to
     * it show through getScenarioVector.
     */
    public void setJavaNodeScenarioVector(Vector scenario) {

        scenarioVector = scenario;

    }

    public void setJavaNodeHeapUsed(int i, double value) {

        ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).heapUsed = value;

    }

    public void setJavaNodeHeapMax(int i, double value) {

        ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).heapMax = value;

    }

    public void setJavaNodeHeapCommitted(int i, double value) {
        ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).heapCommitted = value;
    }

    public void setJavaNodeNonHeapUsed(int i, double value) {
        ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).nonHeapUsed = value;
    }

    public void setJavaNodeNonHeapMax(int i, double value) {
        ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).nonHeapMax = value;
    }

    public void setJavaNodeNonHeapCommitted(int i, double value) {
        ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).nonHeapCommitted = value;
    }

    public void setJavaNodeGcFrequency(int i, double value) {
        ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).gcFrequency = value;
    }

    public void setJavaNodeAverageGcPause(int i, double value) {
        ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).averageGcPause = value;
    }

    public void setJavaNodeGcPercentage(int i, double value) {
        ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).gcPercentage = value;
    }

    public void setJavaNodeThreadDetails(int i, String value) {
        ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).threadDetails = value;
    }

    public void setTransactionName(String transactionName) {

        this.transactionName = transactionName;
    }

    public void setNumThreads(int numThreads) {

        this.numThreads = numThreads;
    }

    public void setResponseTime(double responseTime) {

        this.responseTime = responseTime;
    }

    public void setTotalRequestsGenerated(int totalRequestsGenerated) {

        this.totalRequestsGenerated = totalRequestsGenerated;
    }

    public void setThroughput(double throughput) {

        this.throughput = throughput;
    }

    /**
     * Non-Java getters cast the entry at machine_no and return the field as double. An index that
     * holds a Java node throws ClassCastException.
     */
    public double getServiceTime(int machine_no) {

        return ((PerNonJavaNodeResult) (vectorOfPerNodeResult.get(machine_no))).serviceTime;
    }

    public double getNetworkRead(int machine_no) {

        return ((PerNonJavaNodeResult) (vectorOfPerNodeResult.get(machine_no))).networkRead;
    }

    public double getNetworkWrite(int machine_no) {

        return ((PerNonJavaNodeResult) (vectorOfPerNodeResult.get(machine_no))).networkWrite;
    }

    public double getDiskRead(int machine_no) {

        return ((PerNonJavaNodeResult) (vectorOfPerNodeResult.get(machine_no))).diskRead;
    }

    public double getDiskWrite(int machine_no) {

        return ((PerNonJavaNodeResult) (vectorOfPerNodeResult.get(machine_no))).diskWrite;
    }

    public double getVirtualMemoryUsage(int machine_no) {

        return ((PerNonJavaNodeResult) (vectorOfPerNodeResult.get(machine_no))).virtualMemoryUsage;
    }


    public double getCpuUtilization(int machine_no) {

        return ((PerNonJavaNodeResult) (vectorOfPerNodeResult.get(machine_no))).cpuUtilization;
    }

    public double getResponseTime() {

        return responseTime;
    }

    /**
     * The stored int count is widened to double.
     */
    public double getTotalRequestsGenerated() {

        return totalRequestsGenerated;
    }

    public int getNumThreads() {

        return numThreads;
    }

    public String getTransactionName() {

        return transactionName;
    }

    public long getTimeStamp1ForResponseTime() {

        return timeStamp1ForResponseTime;
    }

    /**
     * Each call overwrites the earlier timestamp.
     */
    public void setTimeStamp1ForResponseTime() {

        timeStamp1ForResponseTime = System.currentTimeMillis();
    }

    public double getThroughput() {

        return throughput;
    }

    public Vector getScenarioVector() {

        return scenarioVector;
    }

    /**
     * Java-node getters read the fields filled by the matching setJavaNode setters. An index that
     * holds a non-Java node throws ClassCastException.
     */
    public double getJavaNodeHeapUsed(int i) {

        return ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).heapUsed;

    }

    public double getJavaNodeHeapMax(int i) {

        return ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).heapMax;

    }

    public double getJavaNodeHeapCommitted(int i) {
        return ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).heapCommitted;
    }

    public double getJavaNodeNonHeapUsed(int i) {
        return ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).nonHeapUsed;
    }

    public double getJavaNodeNonHeapMax(int i) {
        return ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).nonHeapMax;
    }

    public double getJavaNodeNonHeapCommitted(int i) {
        return ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).nonHeapCommitted;
    }

    public double getJavaNodeGcFrequency(int i) {
        return ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).gcFrequency;
    }

    public double getJavaNodeAverageGcPause(int i) {
        return ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).averageGcPause;
    }

    public double getJavaNodeGcPercentage(int i) {
        return ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).gcPercentage;
    }

    public String getJavaNodeThreadDetails(int i) {
        return ((PerJavaNodeResult) vectorOfPerNodeResult.get(i)).threadDetails;
    }

    /**
     * Stored as given, with no unit conversion, unlike setTotalExecutionTimePerNode.
     */
    public void setTotalExperimentDuration(double time) {
        totalExperimentDuration = time;
    }

    public void setNumberUrlsGenerated(int urls) {
        numberUrlsGenerated = urls;
    }

    public void setNumberUrlsTimedOut(int urls) {
        numberUrlsTimedOut = urls;
    }

    public double getTotalExperimentDuration() {
        return totalExperimentDuration;
    }

    public int getNumberUrlsGenerated() {
        return numberUrlsGenerated;
    }

    public int getNumberUrlsTimedOut() {
        return numberUrlsTimedOut;
    }
}

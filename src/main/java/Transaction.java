/*
 * Builds a transaction description from an XML element: its name, timeout, think time, an ordered
 * list of Url objects (initialisation urls first, then the rest) and named value sequences that
 * getValueOfVariable samples at random. After construction, the object serves as a shared tally
 * for concurrent callers. Execution counters sit behind one lock object, the cumulative response
 * time behind another, and a running mean of think times behind a third, while the thinker count
 * uses the instance monitor. The getters for urls and sequenceList return the object's own
 * vectors, not copies.
 */
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

import sun.awt.Mutex;

public class Transaction
{
    static Category cat = Category.getInstance(Transaction.class.getName());

    private String name = null;
    private Vector urls = new Vector();
    private Vector sequenceList = new Vector();
    /**
     * Holds the parsed timeout plus one, or 0 when the timeout element or its text is absent.
     */
    private int timeOut;
    private int executionCountTillNow;
    private int totalExecutionsTriedTillNow;

    private long cumulativeResponseTime = 0;

    private Mutex mutex = new Mutex();
    private Mutex mutexPsg = new Mutex();
    private Mutex mutexCumulativeResponseTime = new Mutex();

    private boolean throughputSaturated = false;
    private int thinkerCount;

    /**
     * Keeps -51 only with the no-argument constructor; the XML constructor replaces it with the
     * parsed value or -71.
     */
    private int transactionThinkTime = -51;
    private Vector scenarioVector = null;
    /**
     * Number of Url objects taken from initialisation blocks; they fill the first slots of urls.
     */
    private int initialisationUrlsCount = 0;

    /**
     * Running mean of the values passed to psgAverageThinkTimeReCalculation, with psgN counting
     * them.
     */
    private double psgAverageThinkTime = 0.0;
    private double psgN = 0.0;

    public synchronized void run() {
        cat.debug("i am here in another thread");
    }

    public Transaction() {

    }

    public Transaction(Element transactionElement) {

        executionCountTillNow = 0;
        totalExecutionsTriedTillNow = 0;
        try {
            XmlParser parser = XmlParser.getInstance();
            this.name = ((Element) (parser.buildSubTree(transactionElement, "name").get(0))).getFirstChild().getNodeValue().toString();
            Vector timeOuts = parser.buildSubTree(transactionElement, "timeout");
            if (timeOuts != null) {
                if ((((Element) timeOuts.get(0))).getFirstChild() != null) {
                    int timeOutValue = Integer.parseInt(((Element) timeOuts.get(0)).getFirstChild().getNodeValue().toString());
                    // For example, a timeout text of "30" stores 31.
                    this.timeOut = timeOutValue + 1;
                } else {
                    this.timeOut = 0;
                }
            } else {
                this.timeOut = 0;
            }
            // Any failure here, such as a missing element or non-numeric text, yields -71 instead
            // of aborting the whole constructor.
            try {
                this.transactionThinkTime = Integer.parseInt(((Element) (parser.buildSubTree(transactionElement, "thinktime").get(0))).getFirstChild().getNodeValue().toString());
            } catch (Exception p) {
                this.transactionThinkTime = -71;
            }


          //   for getting the urls in the initialisation block
            Vector initialisationVector = parser.buildSubTree(transactionElement,"initialisation");

            if(initialisationVector != null)
            {
                for(int i=0;i<initialisationVector.size();i++)
                {
                    Vector initialisationUrlList = parser.buildSubTree((Element)initialisationVector.get(i),"url");
                    if(initialisationUrlList!= null)
                    {
                        for(int k=0;k<initialisationUrlList.size();k++)
                        {
                            Url u1 = new Url((Element)initialisationUrlList.get(k));
                            urls.add(u1);
                            this.initialisationUrlsCount++;
                        }
                    }
                }
            }

            Vector urlList = parser.buildSubTree(transactionElement, "url");
            if (urlList != null) {
                // Starting at initialisationUrlsCount skips that many leading matches, so
                // initialisation urls returned again by this lookup are not added twice. With 2
                // initialisation urls and 5 matches, only indices 2 to 4 are added here.
                for (int i = this.initialisationUrlsCount; i < urlList.size(); i++) {
                    Url u1 = new Url((Element) urlList.get(i));
                    urls.add(u1);
                }
            }

            Vector sequenceListUrls = parser.buildSubTree(transactionElement, "sequencelist");
            if (sequenceListUrls != null) {
                for (int j = 0; j < sequenceListUrls.size(); j++) {
                    Vector sequence = parser.buildSubTree((Element) sequenceListUrls.get(j), "sequence");

                    for (int k = 0; k < sequence.size(); k++) {

                        Vector list = new Vector();
                        Element sequenceElement = (Element) sequence.get(k);
                        String name = null;

                        // DOM getAttribute returns an empty string for a missing attribute, so
                        // unnamed sequences keep a null name and never match a lookup.
                        if (!"".equals(sequenceElement.getAttribute("name")))
                            name = sequenceElement.getAttribute("name").toString();
                        String sequenceValues = sequenceElement.getFirstChild().getNodeValue();
                        // A text of "a,b,c" gives [a, b, c]. StringTokenizer drops empty tokens,
                        // so "a,,b" gives [a, b].
                        StringTokenizer st = new StringTokenizer(sequenceValues, ",");
                        Vector urlSequenceList = new Vector();
                        while (st.hasMoreTokens()) {
                            urlSequenceList.add(st.nextToken());
                        }
                        // Each entry is a two-element vector: the name at index 0 and the token
                        // vector at index 1.
                        list.add(name);
                        list.add(urlSequenceList);
                        sequenceList.add(list);
                    }
                }
            }
        } catch (Exception e) {
            // Every parsing failure reaches the caller as an IllegalArgumentException carrying the
            // original cause.
            throw new IllegalArgumentException("transaction in the spec : " + e, e);
        }
    }

    //Note: In the sequenceList vector, 0th index means the sequence name
//1st index means the sequence list
    synchronized public String getValueOfVariable(String variableName) {

        // Drops the first and last character, so "&city;" becomes "city".
        if (variableName.startsWith("&", 0)) {
            variableName = variableName.substring(1, variableName.length() - 1);
        }
        if (sequenceList == null)
            return null;
        for (int i = 0; i < sequenceList.size(); i++) {

            Vector newVector = (Vector) sequenceList.get(i);
            if (variableName.equals(newVector.get(0))) {
                Vector v = (Vector) newVector.get(1);
                // Math.random is in [0, 1), so the index runs from 0 to size minus 1. With 3
                // values and a draw of 0.7, index 2 is chosen.
                int index = (int) (Math.random() * v.size());
                return (String) v.get(index);
            }
        }
        // Reached when no sequence carries the requested name.
        return null;
    }

    public void setTransactionName(String name)
    {
        this.name = name;
    }

    public String getTransactionName()
    {
        return this.name;
    }

    public Vector getUrls()
    {
        return this.urls;
    }

    public Vector getSequenceList()
    {
        return this.sequenceList;
    }

    public void incrementExecutionCountTillNow() {
        // Both counters share one lock, so a reset cannot interleave with an increment and leave
        // them out of step.
        synchronized (mutex) {
            this.executionCountTillNow++;
        }
    }

    public void incrementTotalExecutionsTriedTillNow() {
        synchronized (mutex) {
            this.totalExecutionsTriedTillNow++;
        }
    }

    public void resetExecutionCountTillNow() {
        synchronized (mutex) {
            this.executionCountTillNow = 0;
            this.totalExecutionsTriedTillNow = 0;
        }
    }

    public int getExecutionCountTillNow() {
        // The -1 start value is always overwritten inside the lock.
        int executionCountTillNowLocal = -1;
        synchronized (mutex) {
            executionCountTillNowLocal = this.executionCountTillNow;
        }
        return executionCountTillNowLocal;
    }

    public int getTotalExecutionsTriedTillNow() {
        int totalExecutionsTriedTillNowLocal = -1;
        synchronized (mutex) {
            totalExecutionsTriedTillNowLocal = this.totalExecutionsTriedTillNow;
        }
        return totalExecutionsTriedTillNowLocal;
    }

    /**
     * Holds the instance monitor and the dedicated lock, while the getter takes only the dedicated
     * lock. Reading the long under that lock rules out a torn 64-bit read.
     */
    public synchronized void addToCumulativeResponseTime(long responseTime) {
        synchronized (mutexCumulativeResponseTime) {
            this.cumulativeResponseTime += responseTime;
        }
    }

    public synchronized void resetCumulativeResponseTime() {
        synchronized (mutexCumulativeResponseTime) {
            this.cumulativeResponseTime = 0;
        }
    }
    public long getCumulativeResponseTime() {
        synchronized (mutexCumulativeResponseTime) {
            return this.cumulativeResponseTime;
        }
    }

    public void setScenarioVector(Vector v) {
        this.scenarioVector = v;
    }

    public void setThroughputSaturated(boolean saturated) {
        // Unlike the counters, this flag is written and read without any lock.
        this.throughputSaturated = saturated;
    }

    public boolean isThroughputSaturated() {
        return this.throughputSaturated;
    }

    /**
     * Counted under the instance monitor, the same lock as getValueOfVariable and the
     * response-time updates.
     */
    synchronized public void incrementThinkerCount() {
        this.thinkerCount++;
        cat.debug("thinker count : " + this.thinkerCount);
    }

    synchronized public void decrementThinkerCount() {
        this.thinkerCount--;
    }

    synchronized public void resetThinkerCount() {
        this.thinkerCount = 0;
    }

    public int getTimeOut()
    {
        return this.timeOut;
    }

    public int getTransactionThinkTime() {
        return transactionThinkTime;
    }

    public Vector getScenarioVector() {
        return scenarioVector;
    }

    public int getInitialisationUrlsCount() {
        return initialisationUrlsCount;
    }

    /**
     * Incremental mean: new mean = old mean + (sample - old mean) / n. Starting from 0, a sample
     * of 4 gives n=1 and mean 4; then 10 gives n=2 and mean 4 + 6/2 = 7.
     */
    public void psgAverageThinkTimeReCalculation(double psgAverageThinkTimeLocal)
    {
        synchronized(mutexPsg)
        {
            this.psgN++;
            this.psgAverageThinkTime = this.psgAverageThinkTime + (psgAverageThinkTimeLocal-this.psgAverageThinkTime)/this.psgN;
        }
    }

    public double getPsgAverageThinkTime()
    {
        // The unlocked first read is discarded and replaced by the read taken under mutexPsg.
        double average = this.psgAverageThinkTime;
        synchronized(mutexPsg)
        {
            average = this.psgAverageThinkTime;
        }
        return average;
    }
}

import com.sun.corba.se.impl.orbutil.concurrent.Mutex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * Represents one request of a transaction. It keeps the request's own countdown timeout, the
 * cookies collected from the responses, and the samples used for the warm-up and service-time
 * checks.
 */
public class Url {

	static Category cat = Category.getInstance(Url.class.getName());
	
	private String urlName = "";
	private int count = -1;
	private String method = "get";
	private String cookieToBeReturned = null;
	private double t1,t2,t3,t4;
	// service time estimation variables
	private Vector avgServiceTimeWindowVector = new Vector();
	private long avgServiceTimeWindowVectorSize = ((PropertyFile.getInstance()).getAvgExecutionCountWindowSize());
	private double percentageErrorAllowedInAvgServiceTimeObserved = PropertyFile.getInstance().getPercentageErrorAllowedInAvgServiceTimeObserved();
	private static double warmupWindowDifferenceThreshold  = -1;
	
	private static int numThreads;
	private static int numReadyThreads;
	private static boolean allThreadsReady;
	private static MastersNetworkInterface mastersNetworkInterface = null;
	private static long timeStamp1ForResponseTime;
	private Mutex mutex = new Mutex();
	
	
	private int timeOut = -1;
	
	// These two values track the elapsed time so that the remaining timeout can be reduced
	// before each step of the connection.
	private long time1;
	private long time2;
	
	/**
	 * Redirects are followed here rather than by HttpURLConnection, so the Set-Cookie headers of
	 * every hop are joined with ";" and sent on to the next hop. It returns the body stream of the
	 * last response, and cookieToBeReturned holds every cookie gathered along the way.
	 */
	private InputStream openConnectionCheckRedirects(URLConnection c,String cook) throws IOException {
    boolean redir;
    
    int redirects = 0;
    InputStream in = null;
    do {
    	cat.debug("url c : " + c.getURL().getFile());
        if (c instanceof HttpURLConnection) {
        	((HttpURLConnection) c).setInstanceFollowRedirects(false);
        }
     	// Each hop first charges the time spent so far against the budget. A budget that has run
     	// out stops the request with an exception.
     	updateTimeOut();
	 	
    	if(timeOut >= 0 )
		{	
    		c.setConnectTimeout(	timeOut	);
		    c.setReadTimeout(	 	timeOut	);
		}
    	else
    		throw null;

 	 	in = c.getInputStream();
    	redir = false;
    	cat.debug("openConnectionCheckRedirects-1");
        if (c instanceof HttpURLConnection) {
            HttpURLConnection hc = (HttpURLConnection) c;
            int code = hc.getResponseCode();
	    	List<String> cookies = c.getHeaderFields().get("Set-Cookie");
	    	Iterator<String> cookieIterator = null;
	    	if(cookies != null)
	    		cookieIterator = cookies.iterator();
	    	if(cookieIterator != null)
	    	{
		    	 while(cookieIterator.hasNext())
		    	 {
		    		 String s = cookieIterator.next();
		    		 if(cook == null)
		    			 cook = s;
		    		 else
		    			 cook = cook + ";" + s;
		    	 }
	    	}
	    	cat.debug("openConnectionCheckRedirects-2");
	    	cookieToBeReturned = cook;
            // 3xx codes other than 304 (not modified) and 306 (unused) count as redirects, which
            // leaves 300 to 303, 305 and 307.
            if (code >= 300 && code <= 307 && code != 306 && code != 304) {
                URL base = hc.getURL();
                String loc = hc.getHeaderField("Location");
                URL target = null;
                if (loc != null) {
                	// A relative Location header is resolved against the URL that answered.
                	target = new URL(base, loc);
                }
                hc.disconnect();
                // Redirection should be allowed only for HTTP and HTTPS
                // and should be limited to 5 redirections at most.
                if (target == null
                    || !(target.getProtocol().equals("http")
                    || target.getProtocol().equals("https"))
                    || redirects >= 5) {
                    throw new SecurityException("illegal URL redirect");
                }
                redir = true;
                // The new connection carries the cookies collected so far.
                c = target.openConnection();
                if(cook != null)
                	c.setRequestProperty("Cookie",cook);
            	updateTimeOut();
        	    if(timeOut >= 0 )
        		{	
        	    	c.setConnectTimeout(	timeOut	);
        	    	c.setReadTimeout(	 	timeOut	);
        		}
            	else
            		throw null;
                
                // The limit is checked before this increment, so at most 5 redirects are followed
                // and the sixth one throws.
                redirects++;
            }
        }
    	cat.debug("openConnectionCheckRedirects-3");
    }
    while (redir);
    cat.debug("openConnectionCheckRedirects-4");
    return in;
}
	
	// connects to the url of this node with the given cookie and returns the cookie received back
	
	public String makeConnection(String cookie,Transaction t,Transaction lastTransactionExecuted,int timeOutUserSpecified)
				throws Exception
	{
			cat.debug("url : "+urlName);
			makeConnection(urlName,cookie,t,lastTransactionExecuted,timeOutUserSpecified);
			return cookieToBeReturned;
	}
	
	// returns the url with the variables of the url template replaced by their values
	// the values for the variables are taken from the Transaction variable which is passed in to the function
	
	private String prepareDynamicUrlOld(String urlTemplateFetched,Transaction t)
	{
		String url1 = urlTemplateFetched.replace("${", "|");
		String url = url1.replace("}", "|");		
		url = url + " ";	
		StringTokenizer st1 = new StringTokenizer(url,"|");
		String urlfromTokens = st1.nextToken();
		
		try{
		while(st1.hasMoreTokens())
		{
			// consume the token
			
			String con = st1.nextToken();
			
			if(st1.hasMoreTokens())
				con = t.getValueOfVariable(con);
			
			// consume the next token and form the url partially
			urlfromTokens = urlfromTokens + con;
			
			con = st1.nextToken();
			if(con != null)
				urlfromTokens = urlfromTokens + con;
		}}catch(Exception e){}
		
		st1 = new StringTokenizer(urlfromTokens," ");
		urlfromTokens = st1.nextToken();
		return urlfromTokens;
	}

	/**
	 * Replaces each {name} with its value from t. The character just before "{" is dropped, so
	 * "/a?x=${id}" with id=7 becomes "/a?x=7". Every "{" needs a later "}".
	 */
	private String prepareDynamicUrl(String urlTemplateFetched,Transaction t)
	{
		String url ="";
		while(true)
		{	
		int urlVariableStartInd = urlTemplateFetched.indexOf("{");
		int urlVariableEndInd = urlTemplateFetched.indexOf("}");
		if(urlVariableStartInd==-1)
			break;
		// drop the character just before "{"
		url = url + urlTemplateFetched.substring(0, urlVariableStartInd - 1);
		
		// isolate the variable name between the delimiters
		String variable = urlTemplateFetched.substring(urlVariableStartInd + 1, urlVariableEndInd);
		// Now get its value from the transaction
		String value = t.getValueOfVariable(variable);
		url = url + value;
		
		// modify the urlTemplateFetched to get rid of the variable 
		urlTemplateFetched = urlTemplateFetched.substring(urlVariableEndInd+1);
		
		}
		// form the rest of the url by appending the remaining part of the template
		url = url + urlTemplateFetched;
		return url;
	}
	// returns back the cookie
	private String makeConnection(String urlTemplateFetched,String cookie,Transaction t,Transaction lastTransactionExecuted,int timeOutUserSpecified) throws Exception
	{
		// a value for the timeout is provided by the user
		timeOut = timeOutUserSpecified;
		
		// Starts the clock for the timeout countdown. Each updateTimeOut() subtracts the time
		// since the previous call, so a 5000 ms budget with 1200 ms elapsed leaves 3800.
		time1 = System.currentTimeMillis();
		String url = null;
		
		// Template variables come from the last transaction executed when there is one, otherwise
		// from t.
		if(lastTransactionExecuted != null)
			url = prepareDynamicUrl(urlTemplateFetched, lastTransactionExecuted);
		else
			url = prepareDynamicUrl(urlTemplateFetched, t);
		
		cat.debug("::"+url);
		String substringUrl = null;
		if(method.equals("post")) {
			// the body follows the '?' of the resolved url; without one it is empty
			if(url.lastIndexOf('?') < 0)
				url = url + "?";
			substringUrl = url.substring(url.lastIndexOf('?') + 1);
			url = url.substring(0,url.lastIndexOf('?'));
		}
		
        URL serverAddress = new URL(url);
        cat.debug("anan1 "+System.currentTimeMillis());
        URLConnection uc=serverAddress.openConnection();
        
        // the remaining timeout is reduced by the time spent so far before it is assigned to the connection
        updateTimeOut();
        
        if(timeOut >= 0 )
		{	
        	uc.setConnectTimeout(	timeOut	);
        	uc.setReadTimeout(	 	timeOut	);		    
		}
    	else
    		throw null;
        
        cat.debug("anan2 "+System.currentTimeMillis());
		if(cookie != null)
			uc.setRequestProperty("Cookie",cookie);
		
        //outputStreamWriter stream used to sent data over the connection
        OutputStreamWriter outputStreamWriter = null;
        cat.debug("xyz: " + uc.getConnectTimeout());
        
        // The budget is charged again because opening the connection took time.
        updateTimeOut();
        cat.debug("xyz1 : timeout - " + timeOut);
        if(timeOut < 0)
    		throw null;
        cat.debug("xyz2 : timeout - " + timeOut);
        uc.setConnectTimeout(timeOut);
        cat.debug("xyz3 : timeout - " + timeOut);
        uc.setReadTimeout(timeOut);
        cat.debug("xyz4 : timeout - " + timeOut);
        // setDoOutput must be called before getOutputStream. The writer is closed in the finally
        // block below.
        if(method.equals("post")) {
        	uc.setDoOutput(true); 
        	outputStreamWriter = new OutputStreamWriter(uc.getOutputStream());
        	outputStreamWriter.write(substringUrl); 
        	outputStreamWriter.flush();
        }
        cat.debug("xyz5 : timeout - " + timeOut);
        // The budget is charged again after writing the body, before the response is read.
        updateTimeOut();
        cat.debug("xyz6 : timeout - " + timeOut);
        if(timeOut < 0)
    		throw null;
        cat.debug("xyz7 : timeout - " + timeOut);
        uc.setConnectTimeout(	timeOut	);
        cat.debug("xyz8 : timeout - " + timeOut);
        uc.setReadTimeout(	 	timeOut	);		
        cat.debug("xyz9 : timeout - " + timeOut);
        //BufferedInputStream stream used to streamed the input from the connection to the buffer
		InputStream in = openConnectionCheckRedirects(uc, cookie);
		cat.debug("xyz10 : timeout - " + timeOut);
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(in)));
		cat.debug("xyz11 : timeout - " + timeOut);
		boolean error = false;
		String currentLine;
		cat.debug("xyz12 : timeout - " + timeOut);
		try {
		// read one line at a time and look for the keyword ERROR
		while ((currentLine = bufferedReader.readLine()) != null) {
            // A line containing "ERROR" marks the response as failed, but reading goes on to the
            // end. The budget is checked per line, so a slow body aborts the read.
            if(currentLine.contains("ERROR"))
            	error = true;
            updateTimeOut();
            if(timeOut < 0)
            {
            	throw new Exception();
            }
			
        }
		} finally {
			in.close();
			bufferedReader.close();
			if(method.equals("post")) {
				outputStreamWriter.close();
			}
		}
		cat.debug("xyz13 : timeout - " + timeOut);
		// A response that contained ERROR ends in an exception instead of returning the cookie.
		// The streams are already closed at this point.
		if(error == true)
			throw null;
		
		return cookieToBeReturned;
	}
	// the parameter of this checkIfWarmedup() method is given with the elapsed time of the current connection
	
	private boolean checkIfWarmedup(long elapsedTime)
	{
		// the same check is used for all transactions
		
		// compare the averages of the last two windows of three elapsed times
		
		t1 = t2;
		t2 = t3;
		t3 = t4;
		t4 = elapsedTime;
		// t1..t4 are the last four elapsed times. Warm-up is reached when the mean of (t1,t2,t3)
		// and the mean of (t2,t3,t4) differ by at most the threshold, which is |t1-t4|/3. With
		// threshold 10 and times 100,95,90,70, the difference is 30/3 = 10, so the check passes.
		if(Math.abs(((t1+t2+t3)/3.0) - ((t2+t3+t4)/3.0)) > warmupWindowDifferenceThreshold)
			return false;
		else
			return true;
	}
		
	private boolean checkIfServiceTimeGranularityOk(double serviceTime) 
	throws InterruptedException
	{
		cat.debug("In checkIfServiceTimeGranularityOk now -- Service Time : " + serviceTime );
		// The mutex guards the window, and every return path below releases it.
		mutex.acquire();
			
		
		// if the window is empty, this is the first call. In that case the window is filled up to the size
		// indicated by the user
		
		if(avgServiceTimeWindowVector.size() == 0)
		{
			// On the first call the window is seeded up to the configured size.
			for(int i = 0;i < avgServiceTimeWindowVectorSize;i++)
			{
				avgServiceTimeWindowVector.addElement(new Double(-PropertyFile.getInstance().getInfinity()));
			}
		}
			
		
		int i;
		double sumLowerMItems = 0;
		for(i = 0;i < avgServiceTimeWindowVectorSize - 1;i++)
		{
			// shift the window by one position
			avgServiceTimeWindowVector.remove(i);
			avgServiceTimeWindowVector.add(i, avgServiceTimeWindowVector.get(i));
			sumLowerMItems = sumLowerMItems + ((Double)avgServiceTimeWindowVector.get(i)).doubleValue();
		}
		
		// i will have the value avgServiceTimeWindowVector.size() - 1 here
		// now place the latest service time at the last index of the vector
		
		// first remove it
		avgServiceTimeWindowVector.remove(i);
		
		// then add it
		avgServiceTimeWindowVector.add(i, new Double(serviceTime));
		
		// This is the mean over the whole window, including the newest sample.
		double avgServiceTimeInSession = (sumLowerMItems + ((Double)avgServiceTimeWindowVector.get(i)).doubleValue())/avgServiceTimeWindowVectorSize;

		
		cat.debug("Service Time Window:");
		for(int z=0; z<avgServiceTimeWindowVector.size(); z++)
		{
			cat.debug(((Double)avgServiceTimeWindowVector.get(z)).doubleValue() + "  ");
		}
		cat.debug("");
		cat.debug("");
		for(i = 0;i < avgServiceTimeWindowVectorSize;i++)
		{
			// Every sample must lie within the allowed percentage of the mean. With a mean of 50
			// and 10% allowed, that means 45 to 55.
			if(((Math.abs(avgServiceTimeInSession-((Double)avgServiceTimeWindowVector.get(i)).doubleValue())
					/avgServiceTimeInSession)*100) 
					> percentageErrorAllowedInAvgServiceTimeObserved)
			{
				mutex.release();
				return false;
			}
		}
		
		// if the service time moves from a high granular state to a lower granular state then the above check will return TRUE after this transition
		// and that is definitely not what we want
		// So we check the service time observed in the latest session and if this value is a 0, we would assume
		// that we have switched to a low granular state
		
		if(((Double)avgServiceTimeWindowVector.get((int)avgServiceTimeWindowVectorSize - 1)).doubleValue() == 0)
		{
			mutex.release();
			return false;
		}
		
		
		mutex.release();
		return true;
	}
	

	/**
	 * Code 1 registers one ready thread. Code 2 returns true while the caller must keep waiting
	 * and false once all threads are ready. The class lock makes the thread that finds
	 * numReadyThreads == numThreads the single one that starts profiling and the response-time
	 * clock.
	 */
	static synchronized boolean synchronize(int code,Transaction t)
	{
		switch(code)
		{
		case 1:
			numReadyThreads++;
			return true;
		case 2:
			if(allThreadsReady)
				return false;
			if(numReadyThreads == numThreads)
			{
				
				allThreadsReady = true;
	     		mastersNetworkInterface.initialiseProfiler();
	     		
	     		Url.setTimeStamp1ForResponseTime();
	     		MonitorProfiling.startMonitoringForExecutionCount();
	     		t.resetExecutionCountTillNow();
	     		return false;
			}
			break;
		}
		return true;
	}
	
	private static void synchronizeAllThreadsAndBeginProfiling(Transaction t)
	{
		synchronize(1,t);
		// busy waiting
		while(synchronize(2,t));
	}
	
	// builds the url from its node in the XML file
	public Url(Element handleToUrlNode)
	{
		try{
		// If an attribute is absent, the default method "get" or the count of -1 stays in place.
		if(handleToUrlNode.getAttribute("method") != "")
			method = handleToUrlNode.getAttribute("method").toLowerCase();
		if(handleToUrlNode.getAttribute("count") != "")
		{
			// A count of 0 or more overrides the repeatPeriod passed to connectUrl.
			count = Integer.parseInt(handleToUrlNode.getAttribute("count").toString());
		}
		urlName = handleToUrlNode.getFirstChild().getNodeValue();
		
		// The threshold is static and loaded once from PropertyFile. A negative value means it has
		// not been loaded yet.
		if(warmupWindowDifferenceThreshold < 0)
		{
			warmupWindowDifferenceThreshold = PropertyFile.getInstance().getWarmupWindowDifferenceThreshold();			
		}
		
		// The seeds are spaced 2d apart for threshold d. After the first sample e, |(-6d)-e|/3 is
		// at least 2d, so warm-up can never be declared on the first call when d > 0.
		t1 = (-2*4)*warmupWindowDifferenceThreshold;
		t2 = (-2*3)*warmupWindowDifferenceThreshold;
		t3 = (-2*2)*warmupWindowDifferenceThreshold;
		t4 = (-2*1)*warmupWindowDifferenceThreshold;
		
		}catch(Exception e){throw new IllegalArgumentException("url in the spec : " + e, e);}
	}
	
	// the following constructor adds a url to a transaction whose values were not given in the XML file
	
	public Url(String urlName)
	{
		try{
		this.urlName = urlName;
		}catch(Exception e){e.printStackTrace();}
	}
	
	private Url(int timeOut)
	{
		this.timeOut = timeOut;
	}
	

	/**
	 * Copies the settings, warm-up samples and timeout state. The new instance starts with no
	 * returned cookie, an empty service-time window and its own mutex.
	 */
	public Url cloneBasic()
	{
		Url u = new Url(this.timeOut);
		u.method = this.method;
		u.count = this.count;
		u.urlName = this.urlName;
		u.t1 = this.t1;
		u.t2 = this.t2;
		u.t3 = this.t3;
		u.t4 = this.t4;
		u.time1 = this.time1;
		u.time2 = this.time2;
		u.timeOut = this.timeOut;
		return u;
	}
	
	public String connectUrl(String cookie,int repeatPeriod,double servTime,Vector sessionVector,Transaction currentTransaction,boolean profiling,boolean testing)  throws Exception
	{
		// cookie is the value that is got from the webserver when a request is sent for getting a connection to it
		// count - represents the number of times we need to call this url within the session
		if(count >= 0)
			repeatPeriod = count;
		cat.debug("Executing "+urlName+" "+repeatPeriod+" times");
		cat.debug("Beginning to fetch url : "+urlName);
		long before = -1;
		long after = -1;
		long elapsedTime = -1;
		long totalTime;
		new MastersNetworkInterface(AutoProf.getInstance().getProfiler());
		
		int totalProfilingNum = 0;
		
		boolean doneWarmup = false;
		int count = 0;
		boolean loop = true;
		
		int monitoringMode = 1;
		int execCountBound = 101;
		int execCount = 0;
		while(loop == true || count < repeatPeriod)
		{
			try{
			if(profiling && doneWarmup == false)
			{
				before = System.currentTimeMillis();	
			}
			cat.debug("uncomment the last parameter of the next line");
			cat.debug("This functino should not have been called .. I mean this function i thought was not being by called by any part of the code");
			System.exit(1);
			makeConnection(urlName,cookie,currentTransaction,null,-1);
			
			count++;
			totalProfilingNum++;
			if(profiling)
			{
				if(doneWarmup == false)
				{
					after = System.currentTimeMillis();
					elapsedTime = after - before;
				}
				// the following if is true the first time profiling starts(i.e. after warmup period)
				
				// if a warmup check is required, doneWarmup is set by the check, otherwise it is set explicitly here
				if((AutoProf.getInstance().warmupCheckRequired()) && doneWarmup == false)
				{
					doneWarmup = checkIfWarmedup(elapsedTime);
		            if(doneWarmup)
		        	{
		            	synchronizeAllThreadsAndBeginProfiling(currentTransaction);
			        	count = 0;
			   			loop = false;
		        		cat.debug("Warmed Up!!!!!");
		        	}
				}
				else if(!doneWarmup){
					// explicitly setting doneWarmup here
					doneWarmup = true;
					synchronizeAllThreadsAndBeginProfiling(currentTransaction);
				}
				
				if(monitoringMode == 1 ? ++execCount > execCountBound : MonitorProfiling.checkIfServiceTimeGranularityOk())
					break;
        	}
			if(profiling)
			{
				Thread.sleep((int)servTime);
				continue;
			}
			return cookieToBeReturned;
		}catch(IOException e){e.printStackTrace();}catch(InterruptedException e){e.printStackTrace();}
		}
		after = System.currentTimeMillis();
		totalTime = after - before;
		sessionVector.add(new Long(totalTime));
		cat.debug("url fetched : "+urlName);
			
		return cookieToBeReturned;
	}
	
	public String connectUrlTest(String cookie,int repeatPeriod,double servTime,Vector sessionVector,Transaction currentTransaction
								,boolean profiling,boolean testing,int timeOut)  throws Exception
	{
	makeConnection(urlName,cookie,currentTransaction,null,timeOut);
	return cookieToBeReturned;
}

public void setCount(int count1) {
	count = count1;
	}	

public static void setNumThreads(int numThreads1)
{
	numThreads = numThreads1;
}

public static void setNumReadyThreads(int numReadyThreads1)
{
	numReadyThreads = numReadyThreads1;
}

public static void setMastersNetworkInterface(MastersNetworkInterface mastersNetworkInterface1)
{
	mastersNetworkInterface = mastersNetworkInterface1;
}

public static void setAllThreadsReady(boolean allThreadsReady1)
{
	allThreadsReady = allThreadsReady1;
}

public static void setTimeStamp1ForResponseTime()
{
	timeStamp1ForResponseTime = System.currentTimeMillis();
}

public String getUrlName()
{
       return this.urlName;
}

// reduces the remaining timeout by the time elapsed since the last call; a timeout of 0 is left unchanged
private void updateTimeOut()
{
	time2 = System.currentTimeMillis();
	if(timeOut != 0)
	{
		// URLConnection treats a timeout of 0 as no limit. A countdown that lands exactly on 0
		// becomes -1 so callers abort; for example, a 300 ms budget after 300 ms is -1.
		timeOut = (int)(timeOut - (time2 - time1)); 
		if(timeOut == 0)
			timeOut = -1;
	}
	// The clock is moved forward so each interval is charged only once.
	time1 = time2;
}

public int getCount()
{
	return count;
}
}

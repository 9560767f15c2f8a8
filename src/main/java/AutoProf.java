import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
  * This class encapsulates an LG specification, a Profiler specification
  * and contains the entry point for initiating auto profiling operations.
  * 
  */

public class AutoProf
{
  static Category cat = Category.getInstance(AutoProf.class.getName()) ;

  private LoadGenerator loadGenerator   = null ;
  private Profiler profiler             = null ;
  private boolean warmup                = false ;
  private int startLoad = 0 ;

  private Vector autoProfResultVector            = new Vector () ;
  
  /**
   * Created at most once, by setInstance, and null until then.
   */
  private static AutoProf _instance       = null ;
  
  /**
    * Private AutoProf constructor - ensures
    * that only one instance can be created
    *
    * @param autoProfSpecElement An W3C element describing the spec
    */
   
  private AutoProf(Element autoProfSpecElement) 
  {
	 // A spec whose LG or Profiler can't be read is refused as a whole
	
	 try{
		 
		 // Getting the elements regarding LG & Profiler
		 
	    XmlParser xmlParser= XmlParser.getInstance() ;
	    
	    // Only the first LG and the first Profiler element are used. If either is absent, get(0)
	    // throws and the whole spec is rejected below.
	    Vector LGElements = xmlParser.buildSubTree(autoProfSpecElement, "LG") ;
	    loadGenerator = new LoadGenerator((Element) LGElements.get(0)) ;
	    
		Vector profilerElements = xmlParser.buildSubTree(autoProfSpecElement, "Profiler") ;
		profiler = new Profiler((Element) profilerElements.get(0)) ;
		
		// Whether warmup needs to be checked before collecting actual samples
		
		Vector warmupElementVector = xmlParser.buildSubTree(autoProfSpecElement, "warmup");
                
        // Falls back to false if the element is missing or empty. parseBoolean gives true only for
        // "true" in any letter case, so any other text also means false.
        try {
           this.warmup = Boolean.parseBoolean(((Element) warmupElementVector.get(0)).getFirstChild().getNodeValue().toString());            
        } catch (Exception e) {
           this.warmup = false;
        }
                
		// The StartLoad level, defaults to 1 if missing or invalid
		Vector startLoadElementVector = xmlParser.buildSubTree(autoProfSpecElement, "StartLoad");

        // parseInt does not trim, so a value with surrounding whitespace also falls back to 1.
        try {
           this.startLoad = Integer.parseInt(((Element) startLoadElementVector.get(0)).getFirstChild().getNodeValue().toString());
        } catch (Exception e) {
           this.startLoad = 1;
        }
	  }
	  catch(Exception e){
		  // Any failure reaches the caller as one unchecked exception, with the cause kept. This
		  // includes the index error from a missing LG or Profiler.
		  throw new IllegalArgumentException("spec : " + e, e);
	  }
  }

  /**
    * Set the singleton AutoProf - can be set only at the
    * first time
    *
    * @param autoProfSpecElement An W3C element describing the spec
    */

  public static void setInstance(Element autoProfSpecElement)
  {
    // Later calls are ignored, even with a different spec, so the first spec stays in force.
    if (_instance != null) return ;
    _instance = new AutoProf(autoProfSpecElement) ;
  }

  /**
    * Get the singleton AutoProf
    *
    * @return the singleton AutoProf
    */

  public static AutoProf getInstance()
  {
    return _instance ;
  }
  
  public boolean warmupCheckRequired(){
	  
	  return warmup;
  }

  
  /**
    * Start auto profiling in simple mode - either using
    * the specified number of trail runs OR by continuous
    * monitoring
    *
    */
    
  public Vector startAutoProfilingInSimpleMode() throws InterruptedException
  {
	 // The result is kept in the AutoProf instance as well
	 autoProfResultVector = loadGenerator.runLoadGenerator(profiler, false, -1) ;
	  
    // This is the same object held in autoProfResultVector, so changes made by the caller show up
    // in the instance.
    return autoProfResultVector ;
      
   
  }


  /**
   * Binary capacity analysis (Recursive). This process involves probing the system
   * for optimum load conditions for finding capacity. The probing involves selecting delta data points around
   * a user-specified data point. If the change in throughput is significant (more than a
   * user-specified threshold delta), then more data is collected between the first data point
   * and the threshold point to see if the change is continuous. This probing method helps to
   * zoom into the exact load level for capacity in minimum possible time.
   *
   * @param firstUserLevel Minimum user level to start capacity analysis
   * @param firstThroughput Throughput for the minimum user level
   * @param lastUserLevel Maximum user level for capacity analysis
   * @param lastThroughput Throughput for the maximum user level
   * @param result Returns a vector that contains pairs of threads and throughput
   *                    for data points around user load level where capacity plateau exists
   */

  private void binaryCapacityAnalysis(int firstUserLevel, double firstThroughput,
                             int lastUserLevel, double lastThroughput,
                             Vector result) throws InterruptedException
  {
    boolean isFirstIteration    = false ;
    Vector firstIterationResult = new Vector() ;
    Vector lastIterationResult  = new Vector() ;

    // A firstThroughput of -1 marks the outermost call. Only then are both end levels run and the
    // end pairs recorded. Recursive calls pass measured throughputs instead.
    if (firstThroughput == -1) {
      isFirstIteration = true ;
    }

    // For the first iteration, run LG to get throughput data for the requested user-load level
    if (isFirstIteration) {
      firstIterationResult = loadGenerator.runLoadGenerator(profiler,true,firstUserLevel) ;
      // Every run, including both ends, is appended to autoProfResultVector in the order it ran.
      autoProfResultVector.add(firstIterationResult);
      
      lastIterationResult  = loadGenerator.runLoadGenerator(profiler,true,lastUserLevel) ;
      autoProfResultVector.add(lastIterationResult);
      
      double summation = 0 ;
      double threadCount = 0 ;
      for (int ii = 0 ; ii < firstIterationResult.size() ; ii++) {
      	Vector temp = (Vector) firstIterationResult.get(ii);
      	for(int jj = 0 ; jj<temp.size() ; jj ++){
      		
	        Result data = (Result)(temp.get(jj)) ;
	        summation   = summation + data.getResponseTime() ;
	        threadCount = threadCount + data.getNumThreads() ;
      	}
      }
      // Throughput is total threads over total response time across every Result of every run. For
      // example, 10 threads at 2.0 plus 10 threads at 3.0 gives 20 / 5.0 = 4.0. With no results
      // this is 0/0, which is NaN.
      firstThroughput = threadCount / summation ;
      summation = 0 ;
      threadCount = 0 ;
      for (int ii = 0 ; ii < lastIterationResult.size() ; ii++) {
      	Vector temp = (Vector) lastIterationResult.get(ii);
      	for(int jj = 0 ; jj<temp.size() ; jj ++){
      		
      	
	        Result data = (Result)(temp.get(jj)) ;
	        summation   = summation + data.getResponseTime() ;
	        threadCount = threadCount + data.getNumThreads() ;
      	}
      }
      lastThroughput = threadCount / summation ;
    }

    
    // Integer midpoint. For example, 10 and 20 give 15, while 10 and 11 give 10, which equals
    // firstUserLevel and stops the split below.
    int midUserLevel = (firstUserLevel + lastUserLevel) / 2 ;

    double meanThroughput = (firstThroughput + lastThroughput) / 2 ;

    // Collect results during first iteration to return to the user
    if (isFirstIteration) {
      result.add(new Integer(firstUserLevel)) ;
      result.add(new Double(firstThroughput)) ;
    }

    // If the number of samples is not sufficient for binary analysis, finish
    if (midUserLevel == firstUserLevel || midUserLevel == lastUserLevel) {
      if (isFirstIteration) {
        result.add(new Integer(lastUserLevel)) ;
        result.add(new Double(lastThroughput)) ;
      }
      return ;
    }

    // Run the LG again for the current user range to get a new data point
    lastIterationResult = loadGenerator.runLoadGenerator(profiler,true,midUserLevel) ;
    autoProfResultVector.add(lastIterationResult);

    // Get the throughput for the new data point
    double summation = 0 ;
    double threadCount = 0 ;

    for (int ii = 0 ; ii < lastIterationResult.size() ; ii++) {
      	Vector temp = (Vector) lastIterationResult.get(ii);
      	for(int jj = 0 ; jj<temp.size() ; jj ++){
      		
	        Result data = (Result)(temp.get(jj)) ;
	        summation   = summation + data.getResponseTime() ;
	        threadCount = threadCount + data.getNumThreads() ;
      	}
      }
    double midThroughput = threadCount / summation ;

    // Threshold above which a change in throughput is significant
    double rangeThreshold = PropertyFile.getInstance().getMaxSeqVarThreshold() ;
   

    // This is an absolute difference, in throughput units, between the measured midpoint and the
    // straight line through the two ends. Controller uses the same property as a percentage.
    if (Math.abs(midThroughput - meanThroughput) > rangeThreshold) {
      // Recursive call to collect for a new range (left side)
      binaryCapacityAnalysis(firstUserLevel, firstThroughput,
                             midUserLevel, midThroughput,
                             result) ;

      // Added between the two recursive calls so result stays ordered by ascending user level:
      // first, left half, mid, right half, last.
      result.add(new Integer(midUserLevel)) ;
      result.add(new Double(midThroughput)) ;

      // Recursive call to collect for a new range (right side)
      binaryCapacityAnalysis(midUserLevel, midThroughput,
                             lastUserLevel, lastThroughput,
                             result) ;
    }
    else {
      result.add(new Integer(midUserLevel)) ;
      result.add(new Double(midThroughput)) ;
    }

    if (isFirstIteration) {
      result.add(new Integer(lastUserLevel)) ;
      result.add(new Double(lastThroughput)) ;
    }
  }	


  /**
    * Start an auto profiling run in Capacity Analysis mode. The load generator
    * is run in range mode up to the configured StartLoad level.
    *
  */
    
  public Vector startAutoProfilingInCapacityAnalysisMode() throws InterruptedException
  {
    if (startLoad < PropertyFile.getInstance().getMaxSeqVarCount()) {
    	autoProfResultVector = loadGenerator.runLoadGenerator(profiler,true,startLoad) ;
      
    }
    else {
    	autoProfResultVector = loadGenerator.runLoadGenerator(profiler,true,startLoad) ;
    	
    }
    // The stored results are replaced by this run, not appended to.
    return autoProfResultVector ;
   
  }



/* ***********Methods needed by AutoProfMaker****************
 * 
 */



	 Profiler getProfiler(){
		
		return profiler ;
	}
	
	 public int getStartLoad(){
		 
		 return startLoad;
	 }
	 public Vector getTransactions() {
		 return loadGenerator.getTransactionVector();
	 }
	 public int getExecutionCount() {
		 return loadGenerator.getExecutionCount();
	 }
	 public double getThinkTime() {
		return loadGenerator.getThinkTime() ;
		
	}
	 public boolean isExecutionCountSpecified()
	  {
	    return loadGenerator.isExecutionCountSpecified();
	  }
	 public boolean isMonitoringOn()
	  {
		 // Monitoring is on exactly when no execution count was given.
		 if(isExecutionCountSpecified())
			 return false ;
		 	else
		 		return true ;
	  }	 
	  /**
	   * Only stored and returned here, and 0 until setCurrentLoadLevel is called.
	   */
	  private int  currentLoadLevel ;
		  public void setCurrentLoadLevel(int currentLoadLevel) {
		        this . currentLoadLevel = currentLoadLevel ;
		    }
		  public int  getCurrentLoadLevel() {
		        return this . currentLoadLevel ;
		    }
		  
	      
	   
}

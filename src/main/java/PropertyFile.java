/*
 * Loads a Java properties file into one shared instance and gives each setting back through a
 * getter. setInstance reads the named file, and the private constructor parses every required key
 * into a typed field in a single pass. getInstance then returns the instance that setInstance last
 * built. It returns null before the first successful setInstance, because nothing loads the file
 * lazily. A missing key or badly formed number stops the load, so a built instance never holds
 * partly read settings.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Instances can only come from setInstance, because the constructor is private.
 */
public class PropertyFile
{
	static Category cat = Category.getInstance(PropertyFile.class.getName());
	
	/**
	 * Null until setInstance succeeds; each later successful call replaces the whole instance
	 * rather than merging settings into it.
	 */
	private static PropertyFile _instance = null;
	
    /**
     * Initial values here, such as -1 or 1, are never seen through a built instance, since the
     * constructor assigns every field or throws before the instance is stored.
     */
    private String xmlFileName         = null; 
    private String cbmgFileName        = null; 
    private String logFileName         = null; 
	private int masterPort             = -1;
	private int maxSeqVarCount; 
	private double maxSeqVarThreshold      = 1; 
	private int warmupWindowSize      = -1; 
    private double warmupWindowDifferenceThreshold; 
    private long avgExecutionCountWindowSize;
    private long infinity;
    private double percentageErrorAllowedInAvgServiceTimeObserved;
    private int interProfileRequestTime = -1;
    private long throughputWindowSize;
    private double percentageErrorAllowedInThroughputObserved;
    private double mStarLowerBoundMultiplier;
    private double mStarUpperBoundMultiplier;
    private int maximumExecutionCountWhenServiceDemandZero;
    private int lowerBoundOnTransactionExecutionCount = -1;
    private int upperBoundOnTransactionExecutionCount = -1;
    private int interThroughputMeasurementExecutionCount = -1;
    private int interServiceTimeMeasurementExecutionCount = -1;
    private double percentageTimedOutTransactionsAllowed = -1;
    private int checkForPercentageTimeoutsAfter = -1;
    
	
	private PropertyFile(String propertyFileName) throws IOException 
	{

		// A relative name resolves against the JVM's working directory, and FileInputStream throws
		// FileNotFoundException, an IOException, when the file cannot be opened.
		File propertyFile = new File(propertyFileName);
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(propertyFile));

		Properties configFile = new Properties();
		// Properties.load reads key=value lines; if a key appears twice, the later line's value
		// wins.
		configFile.load(bis);
		bis.close();
		
		
		//	read the property file parameters
		xmlFileName = configFile.getProperty("config_file_name").trim();
		// Every key read here is required: getProperty returns null for an absent key, so trim
		// throws NullPointerException. Trimming lets a value such as " 8080 " still parse.
		cbmgFileName = configFile.getProperty("cbmg_file_name").trim();
		// Integer.parseInt throws NumberFormatException for text such as "8080.0" or a value
		// beyond the int range.
		masterPort =  Integer.parseInt(configFile.getProperty("master_port").trim());
		logFileName = configFile.getProperty("log_file_name").trim();
		maxSeqVarCount = Integer.parseInt(configFile.getProperty("max_seq_var_count").trim());
		// Double.parseDouble accepts forms such as "0.05" or "5e-2" for the threshold and
		// percentage settings.
		maxSeqVarThreshold = Double.parseDouble(configFile.getProperty("max_seq_var_threshold").trim());
		warmupWindowSize = Integer.parseInt(configFile.getProperty("warmup_window_size").trim());
		warmupWindowDifferenceThreshold = Double.parseDouble(configFile.getProperty("warmup_window_difference_threshold").trim());
		// Window sizes and infinity are parsed as long, so they may exceed the int range, up to
		// Long.MAX_VALUE.
		avgExecutionCountWindowSize = Long.parseLong(configFile.getProperty("avg_execution_count_window_size").trim());
		percentageErrorAllowedInAvgServiceTimeObserved = Double.parseDouble(configFile.getProperty("percentage_error_allowed_in_avg_service_time_observed").trim());
		throughputWindowSize = Long.parseLong(configFile.getProperty("throughput_window_size").trim());
		percentageErrorAllowedInThroughputObserved = Double.parseDouble(configFile.getProperty("percentage_error_allowed_in_throughput_observed").trim());
		interProfileRequestTime = Integer.parseInt(configFile.getProperty("inter_profile_request_time").trim());
		infinity = Long.parseLong(configFile.getProperty("infinity").trim());
		lowerBoundOnTransactionExecutionCount = Integer.parseInt(configFile.getProperty("lower_bound_on_transaction_execution_count").trim());
		upperBoundOnTransactionExecutionCount  = Integer.parseInt(configFile.getProperty("upper_bound_on_transaction_execution_count").trim());
		mStarLowerBoundMultiplier = Double.parseDouble(configFile.getProperty("mstar_lower_bound_multiplier").trim());
		mStarUpperBoundMultiplier = Double.parseDouble(configFile.getProperty("mstar_upper_bound_multiplier").trim());
		maximumExecutionCountWhenServiceDemandZero = Integer.parseInt(configFile.getProperty("maximum_execution_count_when_service_demand_zero").trim());
		interThroughputMeasurementExecutionCount = Integer.parseInt(configFile.getProperty("inter_throughput_measurement_execution_count").trim());
		interServiceTimeMeasurementExecutionCount = Integer.parseInt(configFile.getProperty("inter_service_time_measurement_execution_count").trim());
		percentageTimedOutTransactionsAllowed = Double.parseDouble(configFile.getProperty("percentage_time_outs_allowed").trim());
		checkForPercentageTimeoutsAfter  = Integer.parseInt(configFile.getProperty("check_for_percentage_time_outs_after").trim());		
	}
	
	
	/**
	 * No loading happens here, so callers must call setInstance first or get null.
	 */
	public static PropertyFile getInstance()
    {
        return _instance;
    }
    
    /**
     * If the constructor throws, the assignment never runs and the previously stored instance, if
     * any, stays in place.
     */
    public static PropertyFile setInstance(String propertyFileName) throws IOException
    {
        _instance = new PropertyFile(propertyFileName);	
        return _instance;
    }
	
	public String getXmlFileName()
	{
		return xmlFileName;
	}
	
	public String getCbmgFileName()
	{
		return cbmgFileName;
	}
	
	public String getLogFileName()
	{
		return logFileName;
	}
	public int getMasterPort()
	{
		return masterPort;
	}

	public int getMaxSeqVarCount()
	{
		return maxSeqVarCount;
	}

	public double getMaxSeqVarThreshold()
	{
		return maxSeqVarThreshold;
	}

	public int getWarmupWindowSize()
	{
		return warmupWindowSize;
	}

	public double getWarmupWindowDifferenceThreshold()
	{
		return warmupWindowDifferenceThreshold;
	}

    /**
     * @return Returns the avgExecutionCountWindowSize.
     */
    public long getAvgExecutionCountWindowSize() 
    {
        return avgExecutionCountWindowSize;
    }

    /**
     * @return Returns the infinity.
     */
    public long getInfinity() 
    {
        return infinity;
    }

    /**
     * @return Returns the percentageErrorAllowedInAvgServiceTimeObserved.
     */
    public double getPercentageErrorAllowedInAvgServiceTimeObserved() 
    {
        return percentageErrorAllowedInAvgServiceTimeObserved;
    }
    
        /**
     * @return Returns the interProfileRequestTime.
     */
    public int getInterProfileRequestTime() 
    {
        return interProfileRequestTime;
    }
    /**
     * @return Returns the percentageErrorAllowedInThroughputObserved.
     */
    public double getPercentageErrorAllowedInThroughputObserved() 
    {
        return percentageErrorAllowedInThroughputObserved;
    }
    /**
     * @return Returns the throughputWindowSize.
     */
    public long getThroughputWindowSize() 
    {
        return throughputWindowSize;
    }
    /**
     * @return Returns the mStarLowerBoundMultiplier.
     */
    public double getMStarLowerBoundMultiplier() 
    {
        return mStarLowerBoundMultiplier;
    }

    /**
     * @return Returns the mStarUpperBoundMultiplier.
     */
    public double getMStarUpperBoundMultiplier() 
    {
        return mStarUpperBoundMultiplier;
    }


    /**
     * @return Returns the maximumExecutionCountWhenServiceDemandZero.
     */
    public int getMaximumExecutionCountWhenServiceDemandZero() 
    {
        return maximumExecutionCountWhenServiceDemandZero;
    }
    /**
     * @return Returns the upperBoundOnTransactionExecutionCount.
     */
    public int getUpperBoundOnTransactionExecutionCount() 
    {
        return upperBoundOnTransactionExecutionCount;
    }
    /**
     * @return Returns the lowerBoundOnTransactionExecutionCount.
     */
    public int getLowerBoundOnTransactionExecutionCount() 
    {
        return lowerBoundOnTransactionExecutionCount;
    }
    public int getInterThroughputMeasurementExecutionCount() 
    {
        return interThroughputMeasurementExecutionCount;
    }
    public int getInterServiceTimeMeasurementExecutionCount() 
    {
        return interServiceTimeMeasurementExecutionCount;
    }
    public double getPercentageTimedOutTransactionsAllowed() 
    {
        return percentageTimedOutTransactionsAllowed;
    }
    /**
     * The stored value is an int widened to double on return, so a setting of 50 comes back as
     * 50.0.
     */
    public double getCheckForPercentageTimeoutsAfter() 
    {
        return checkForPercentageTimeoutsAfter;
    }
}

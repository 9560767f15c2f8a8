/*
 * Writes a profiling summary to the log at warn level by walking nested Vectors: farms, each
 * holding experiments, each holding Result objects for successive load levels. Each Result prints
 * request counts, response time and throughput, then per-node metrics for every node in AutoProf's
 * profiler. Java and non-Java nodes get different output. After each experiment, it fits lines
 * over each Java node's heap, non-heap and GC figures against thread count. It then estimates
 * where throughput stopped rising. Result metrics are looked up by the same index as the
 * profiler's node list.
 */
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 *This class accepts various experimental results and writes a summary of them to the log.
 */
public class ReportGenerator
{
	static Category cat = Category.getInstance(ReportGenerator.class.getName());
	/**
	 * Nested as farms, then experiments, then Result objects; set only by the constructor and read
	 * by displayResults.
	 */
	private Vector		autoProfResultVector = null;
	
	/**
	 *Given a vector of experiments, it determine the maximum throughput achieved.
	 *
	 *@param   v		Vector of experimental results
	 */
	private void determineMaxThroughPut(Vector v)
	{
		// Needs at least one result, since both branches below read the first element.
		int 	 sz = v.size();
		double[] tp = new double[sz];
		double[] th = new double[sz];

		for (int i = 0; i < sz; i++)
		{
			Result	r = (Result) v.get(i);

			tp[i] = r.getThroughput();

			th[i] = r.getNumThreads();
		}
		
		//find max throughtput achieved.
		cat.warn("");
		cat.warn("");
		cat.warn("");
		// With several results, the method walks consecutive pairs and stops once the
		// throughput-per-thread gradient falls below 10% of the steepest gradient seen so far, or
		// at the last pair.
		if (v.size() != 1)
		{
			double  tplevel	     = 0;
			double  thlevel      = 0;
			// Starting at -1, the first pair stops the walk only if its gradient is below -0.1.
			double  maxlevel     = -1;
			
			Result  r            = ((Result) v.get(0));
			double  told	     = r.getNumThreads();
			double  tpold	     = r.getThroughput();
			
			
			for (int i = 1; i < v.size(); i++)
			{
				 r            = (Result) v.get(i);
				 double tnow  = r.getNumThreads();
			     double tpnow = r.getThroughput();
				
				// Equal thread counts in consecutive results make this infinite or NaN, and NaN
				// fails every comparison below.
				double	gradient = (tpnow - tpold)/(tnow - told);
				
				if((gradient < (0.1 *maxlevel)) || (i==v.size()-1))
				{
					// A drop below 30% of the peak means the knee lies before the current point,
					// so the previous point is reported. For example, with
					// (1,10),(2,20),(4,40),(8,42), the gradients are 10, 10 and 0.5; 0.5 is below
					// both 1 and 3, so 4 threads and 40 are logged.
					if (gradient < (0.30*maxlevel))
					{
						 thlevel = told;
					     tplevel = tpold;
					}
					else
					{
						thlevel = tnow;
						tplevel = tpnow;
					}
					
					cat.warn("Max. throughput achieved at : " + thlevel);
					cat.warn("Max. throughput : " + tplevel);
					return;
				 }  
				
				if (gradient > maxlevel)
				{
					 maxlevel = gradient;
				}
				
				tpold = tpnow;
				told =  tnow;
			}
		}
		else
		{
			Result	r = (Result) v.get(0);
			cat.warn("Max. throughput achieved at : " + r.getNumThreads());
			cat.warn("Max. throughput : " + r.getThroughput());
		}
	}

	/**
	 *Initialize the report generator with the results as a vector.
	 *
	 *@param   autoProfResultVector Vector
	 */
	public ReportGenerator(Vector autoProfResultVector)
	{
		this.autoProfResultVector = autoProfResultVector;
	}

	/**
	 *Based on the experiments in the vector, this function logs the results summary.
	 */
	public void displayResults()
	{
		/* ***************************
		 * Display farm level results
		 * ***************************
		 */
		cat.warn("\n\nSummary:");
		cat.warn("========");
		for(int i = 0; i < autoProfResultVector.size(); i++)
		{
			Vector farmVector = (Vector)autoProfResultVector.get(i);
			cat.warn("\n\nFarmer no : " + (i + 1));
		

			/* ***************************
			 * Display experiment level results
			 * ***************************
			 */
			for(int j = 0; j < farmVector.size(); j++)
			{
				Vector experimentVector = (Vector)farmVector.get(j);

				/* ***************************
				 * Display iteration level results
				 * ***************************
				 */
				for(int k = 0; k < experimentVector.size(); k++)
				{
					Result rObj = (Result) experimentVector.get(k);

				
					cat.warn("==================================================");
					if(rObj.getTransactionName() != null)
						cat.warn("Transaction Name : " + rObj.getTransactionName());
					cat.warn("Load Level : " + rObj.getNumThreads());
					cat.warn("==================================================");
					cat.warn("Duration of load generation : " + rObj.getTotalExperimentDuration() + " [milli sec]");
					cat.warn("Total number of urls fired on the server : " + rObj.getTotalRequestsGenerated() );
					cat.warn("Number of urls that timed out : " + rObj.getNumberUrlsTimedOut());
					cat.warn("Response Time : " + rObj.getResponseTime() + " [milli sec]");
					cat.warn("Throughput : " + rObj.getThroughput() + " [requests/sec]");
					
					//Java node scenario vector index
					int javaNodeIndex=0;
					/* ***************************
					 * Display node level results
					 * ***************************
					 */
					for(int l = 0; l < AutoProf.getInstance().getProfiler().getNodes().size(); l++)
					{
						
						cat.warn("");
						// Nodes are read in profiler order, and l also indexes every per-node
						// metric in the Result.
						cat.warn("Node : " + ((Node)AutoProf.getInstance().getProfiler().getNodes().get(l)).getNodeName());
						String procName = ((Node)AutoProf.getInstance().getProfiler().getNodes().get(l)).getProcessName();

						// Long process names are cut to their first 60 characters plus " ... ". A
						// 75-character name therefore prints as 60 characters followed by the
						// marker.
						if(60 < procName.length())
						{
							String tempName = procName.substring(0, 60);
							procName = tempName + " ... ";
						}

						if(((Node)AutoProf.getInstance().getProfiler().getNodes().get(l)).isJavaNode() == false)
						{
							cat.warn("Process : " + procName);
							// Multiplying by 1000.0 makes the division floating point. For
							// example, 2.5 and 500 requests give 5 ms, while zero requests gives
							// Infinity or NaN instead of an exception.
							cat.warn("Service Demand : " + rObj.getServiceTime(l) * 1000.0 / rObj.getTotalRequestsGenerated() + " [milli sec per transaction] ");
							cat.warn("Cpu Utilization : " + rObj.getCpuUtilization(l));
							cat.warn("Virtual Memory Usage : " + rObj.getVirtualMemoryUsage(l) + " [KB]");
							cat.warn("Number of disk blocks read : " + rObj.getDiskRead(l));
							cat.warn("Number of disk blocks written : " + rObj.getDiskWrite(l));

							cat.warn("Number of error-free network packets read : " + rObj.getNetworkRead(l) );
							cat.warn("Number of error-free network packets written : " + rObj.getNetworkWrite(l));

						}
						else //is J2EE node
						{	
							// Scenario and timing detail print only while AutoProf's current load
							// level is 1, whatever thread count this Result holds.
							if (AutoProf.getInstance().getCurrentLoadLevel() == 1)
							{
								//get the scenario of the nth java node
								cat.warn("Scenario:");
								// The scenario vector has entries only for Java nodes, so it is
								// indexed by javaNodeIndex. With nodes [non-Java, Java, Java],
								// node l=1 uses scenario 0.
								ScenarioEditer.printScenario(ScenarioEditer.transactionNamingScenario((ArrayList) rObj.getScenarioVector().get(javaNodeIndex))); 
	
								
								//get the execution time slice for each of the entry of the scenario. 
								ArrayList scriptExecutionDelayArrayList=ScenarioEditer.transactionNamingPs(rObj.getServiceTimesArrayList(l));
								
								cat.warn("Execution Time Snapshot");
								cat.warn("CurrAppServ\tCurrResource\tCallToResouce\tCallToAppServ\tTransactionName\tEx. Time(millSec)");
								for (int k1=0;k1<scriptExecutionDelayArrayList.size();k1++)
								{
									ScenarioEditer.printExecutionTimes(ScenarioEditer.getIdentifier(scriptExecutionDelayArrayList,k1),ScenarioEditer.getValue(scriptExecutionDelayArrayList,k1));
								}
								cat.warn("Total time elapsed in local call execution of scenario : "+rObj.getTotalExecutionTimePerNode(l)+" [milli sec]");
								
							}
							
							
							cat.warn("::Average Garbage Collector pause : " + rObj.getJavaNodeAverageGcPause(l) + " [sec]");
							cat.warn("::Garbage Collector Frequency : " + rObj.getJavaNodeGcFrequency(l) + " [per second]");
							cat.warn("::Garbage Collector Percentage : " + rObj.getJavaNodeGcPercentage(l) + " [% of application execution time]");
							cat.warn("::Heap Committed : " + rObj.getJavaNodeHeapCommitted(l) +" [KB]");
							cat.warn("::Heap Max : "+rObj.getJavaNodeHeapMax(l) + " [KB]");
							cat.warn("::Heap Used : "+rObj.getJavaNodeHeapUsed(l) + " [KB]");
							cat.warn("::Non Heap Committed : "+rObj.getJavaNodeNonHeapCommitted(l) + " [KB]");
							cat.warn("::Non Heap Max : "+rObj.getJavaNodeNonHeapMax(l) + " [KB]");
							cat.warn("::Non Heap Used : "+rObj.getJavaNodeNonHeapUsed(l) + " [KB]");
							
							if(rObj.getJavaNodeThreadDetails(l) != null)
							{
								cat.warn("::Thread Pool Size at Software Server : "+rObj.getJavaNodeThreadDetails(l));	
							}
							//Increment to next index in the java node scenario vector
							javaNodeIndex++;	
						}

					}

					
				}
				
				//display overall experiment level summary for java node
				
				double xAxis[] = new double[experimentVector.size()];
				// Both axes are reused by the three fits below; each loop overwrites every entry
				// before a fit, so no values carry over.
				double yAxis[] = new double[experimentVector.size()];

				double [] coef = new double[4];
				
				// Replaced by the last Result's maximum before each fit, so the fit receives the
				// maximum from the highest load level run.
				double totalHeap = -21;
				//loop through all the nodes
				for(int k = 0; k < AutoProf.getInstance().getProfiler().getNodes().size(); k++)
				{
							
					
					if(((Node)AutoProf.getInstance().getProfiler().getNodes().get(k)).isJavaNode())
					{
						cat.warn("Heap and Non-Heap memory profile at " + ((Node)AutoProf.getInstance().getProfiler().getNodes().get(k)).getNodeName() + ":");
						
						//loop through the results
						for(int l = 0; l < experimentVector.size(); l++ )
						{
							Result rObj = (Result) experimentVector.get(l);
							xAxis[l] = rObj.getNumThreads();
							yAxis[l] = rObj.getJavaNodeHeapUsed(k);
							totalHeap =  rObj.getJavaNodeHeapMax(k);
						}
						
						// At least two load levels are needed to fit a line; otherwise the single
						// measured value is printed.
						if(xAxis.length > 1)
						{
							BestFitLineMemory.fit(coef, xAxis, yAxis, null, null, xAxis.length, (int)totalHeap);
							// Dividing by 1000 turns the KB figures into MB; coef[0] is printed as
							// the fixed part and coef[1] as the per-user part.
							cat.warn("Resident Heap Memory  : " + coef[0]/1000 + " MB");
							cat.warn("Transient Heap Memory : " + coef[1]/1000 + " MB/user");
						}
						else
						{
							cat.warn("Heap Memory  : " + yAxis[0]/1000 + " MB");
						}

						//loop throught the results
						
						for(int l = 0; l < experimentVector.size(); l++ )
						{
							Result rObj = (Result) experimentVector.get(l);
							xAxis[l] = rObj.getNumThreads();
							yAxis[l] = rObj.getJavaNodeNonHeapUsed(k);
							totalHeap =  rObj.getJavaNodeNonHeapMax(k);
						}

						
						if(xAxis.length > 1)
						{
							BestFitLineMemory.fit(coef, xAxis, yAxis, null, null, xAxis.length, (int)totalHeap);
							cat.warn("Resident Non-Heap Memory  : " + coef[0]/1000 + " MB");
							cat.warn("Transient Non-Heap Memory : " + coef[1]/1000 + " MB/user");

						}
						else
						{
							cat.warn("Non-Heap Memory  : " + yAxis[0]/1000 + " MB");
						}
					
					
					   
					   //loop throught the results	
					   for(int l = 0; l < experimentVector.size(); l++)
					   {
						    Result rObj = (Result) experimentVector.get(l);			
							xAxis[l] = rObj.getNumThreads();
							yAxis[l] = rObj.getJavaNodeGcPercentage(k);
					   }
						
						if(xAxis.length > 1)
						{
							// The GC fit passes no capacity limit, unlike the memory fits, and its
							// coefficients are printed as percentages without scaling.
							BestFitLineGC.fit(coef,xAxis, yAxis, null, null, xAxis.length);
							cat.warn("Time spent in Garbage collection when server idle : " + coef[0] + "% of total time");
							cat.warn("Increase in time spent in Garbage collection : " + coef[1] + "% per user");
						}
						else
						{
							cat.warn("Time spent in Garbage collection : " + yAxis[0] + "% of total time");
						}
					}
				}
		
				

				
				// Runs once per experiment, after all node summaries for that experiment are
				// logged.
				determineMaxThroughPut(experimentVector);

			}
		}
	}

}

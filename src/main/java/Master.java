/*
 * Runs the tool from the command line: it loads the "config" property file, configures log4j from
 * the log file that file names, and parses the XML file it names. It then picks one of three runs
 * from the first two arguments and prints the result vector through ReportGenerator.
 */
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class Master 
{
    //logger
    static Category cat = Category.getInstance(Master.class.getName());

    //prop filename
    private static String propFileName = "config";

    public String getPropFileName()
    {
      return propFileName;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
  
    // The property singleton must be set first, because both the XML file name and the log
    // configuration come from it.
    PropertyFile propFile = PropertyFile.setInstance(propFileName);
    String xmlFileName  = propFile.getXmlFileName();
    PropertyConfigurator.configure(propFile.getLogFileName());
    cat.warn("Beginning AutoPerf .. "); 
  
    cat.warn("Parsing input xml file - "+xmlFileName);
    //create the singleton
    XmlParser.setInstance(xmlFileName, 1);
    XmlParser.getInstance().parse();
  
    Vector result = null;
        
    boolean sessionOriented = false;
    // Only args[0] and args[1] are checked, so "-p" in the third position or later is ignored; for
    // example, "-c -p" selects this mode.
    if (args.length > 0 && args[0].equals("-p") || args.length>1 && (args[0].equals("-p") || args[1].equals("-p"))) {
      sessionOriented = true; 
    }
  
    if (!sessionOriented) {
      // Reached only without "-p"; with no "-c" either, the single-load-level run is used.
      if (args.length > 0 && args[0].equals("-c") || args.length>1 && (args[0].equals("-c") || args[1].equals("-c"))) {
        cat.warn("Entering transaction profiling mode (at multiple load levels)");
        result =  AutoProf.getInstance().startAutoProfilingInCapacityAnalysisMode();
      }  
      else {
        cat.warn("Entering transaction profiling mode (at a single load level)");
        result = AutoProf.getInstance().startAutoProfilingInSimpleMode();
      }

      ReportGenerator gen = new ReportGenerator(result);
      gen.displayResults();
    }
  
    // The two mode blocks exclude each other, so exactly one report is produced per run.
    if (sessionOriented) {
      cat.warn("Entering Capacity Analysis mode");
      ProbSessGen.setInstance();
      result = ProbSessGen.getInstance().generateLoad();
      ReportGenerator gen = new ReportGenerator(result);
      gen.displayResults();
    }
  
  }
  
  
}

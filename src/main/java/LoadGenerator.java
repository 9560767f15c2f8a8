/*
 * Builds the load-generation setup from a spec element (all transactions, one farm and the
 * farmers) and runs it by delegating to the farm.
 */
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

public class LoadGenerator{
	static Category cat = Category.getInstance(LoadGenerator.class.getName());

	Vector farm = new Vector();


	Vector farmers = new Vector();
	Vector transactions = new Vector();
	/**
	 * Execution count, its flag and think time come from the first farmer; with no farmer these
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public int getExecutionCount(){
		return ((Farmer)farmers.get(0)).getExecutionCount();
	}

	public boolean isExecutionCountSpecified(){
		return ((Farmer)farmers.get(0)).isExecutionSpecified();
	}
	public double getThinkTime(){
		return ((Farmer)farmers.get(0)).getThinkTime();
	}

	public Vector getTransactionVector(){
		return transactions;
	}


	public LoadGenerator(Element el){
		try{
			XmlParser xmlParser = XmlParser.getInstance();


			Vector temp=null;
			// Plain transactions are added first, then compound ones, into one shared list; a kind
			// that is absent is skipped.
			temp = xmlParser.buildSubTree(el,"transaction");
			if(temp!=null)
			for(int i=0;i<temp.size();i++){
				Transaction tr=new Transaction((Element)temp.get(i));
				transactions.add(tr);
			}

			temp = xmlParser.buildSubTree(el,"compound_transaction");
			if(temp!=null)

			for(int i=0;i<temp.size();i++){
				Transaction tr=new Transaction((Element)temp.get(i));
				transactions.add(tr);
			}

			temp = xmlParser.buildSubTree(el,"farm");

			// Only the first farm element is used.
			Farm farmTemp=new Farm((Element)temp.get(0));
			farm.add(farmTemp);

			temp = xmlParser.buildSubTree(el,"farmer");
			Farmer farmerTemp=null;
			for(int i=0;i<temp.size();i++){
				farmerTemp = new Farmer((Element)temp.get(i));
				farmers.add(farmerTemp);
			}
		}catch(Exception e){
			throw new IllegalArgumentException("LG in the spec : " + e, e);
		}
	}

	/**
	 * Runs the first farm with every parsed transaction and farmer; useCountAsFirst and startLoad
	 * pass through unchanged.
	 */
	public Vector runLoadGenerator(Profiler profiler,boolean useCountAsFirst, int startLoad) throws InterruptedException{
		return ((Farm)farm.get(0)).runFarm(profiler,transactions,farmers,useCountAsFirst,startLoad);
	}
}

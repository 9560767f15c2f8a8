/*
 * Builds a farm from a spec element, holding a name and an ordered list of farmer names with
 * per-farmer counts, and runs those farmers one after another. runFarm resolves the names against
 * the farmers it is given and collects one result vector per count entry, in list order.
 */
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**

 * This class encapsulates a farm abstraction (used by another farm OR a farmer).

 *

 * */



public class Farm {

	static Category cat = Category

	.getInstance(Farm.class.getName());



	private String name = "";



	/**
	 * useFarmerNames and useFarmersCount are parallel: entry i is a usefarmer element's text and
	 * its count attribute; a missing or non-numeric count makes the constructor throw.
	 */
	private Vector useFarmerNames = new Vector();

	private Vector useFarmersCount = new Vector();



	private Vector useFarmers = new Vector();



	public Farm(Element farmElement) {



		try {

			XmlParser xmlParser = XmlParser.getInstance();

			name = ((Element) xmlParser.buildSubTree(farmElement, "name").get(0))

			.getFirstChild().getNodeValue().toString();



			Vector useFarmerVector = xmlParser.buildSubTree(farmElement, "usefarmer");



			for (int ii = 0; ii < useFarmerVector.size(); ii++) {

				useFarmerNames.add(((Element) useFarmerVector.get(ii))

						.getFirstChild().getNodeValue());

				int farmerCount = Integer.parseInt(((Element) useFarmerVector

						.get(ii)).getAttribute("count"));

				useFarmersCount.add(new Integer(farmerCount));

			}





		} catch (Exception e) {

			throw new IllegalArgumentException("farm in the spec : " + e, e);

		}



	}



	/**

	 * Run a farm that does things in a sequential manner

	 *

	 *

	 */



	public Vector runFarm(Profiler profiler, Vector transactionVector,

			Vector availFarmers, boolean useCountAsFirst, int startLoad)

	throws InterruptedException {



		for (int k = 0; k < useFarmerNames.size(); k++) {



			for (int j = 0; j < availFarmers.size(); j++) {

				if (useFarmerNames.get(k).equals(((Farmer) availFarmers.get(j))

						.getFarmerName())) {



					// Matches are appended to the field, so every farmer with a matching name is
					// added, and repeated calls add to the matches of earlier calls.
					useFarmers.add(availFarmers.get(j));

				}



			}



		}





		Vector allFarmerResults = new Vector();

		Vector subFarmerResults = null;



		for (int ii = 0; ii < useFarmersCount.size(); ii++) {



			// The count goes in the second-to-last argument, or in the last when useCountAsFirst
			// is true, with -1 in the other slot.
			if (useCountAsFirst == false) {

				subFarmerResults = ((Farmer) useFarmers.get(ii)).runFarmer(

						profiler,

						transactionVector,

						startLoad,

						true,

						(Integer)useFarmersCount.get(ii),

						-1);

			}

			else {



				subFarmerResults = ((Farmer) useFarmers.get(ii)).runFarmer(

						profiler,

						transactionVector,

						startLoad,

						true,

						-1,

						(Integer)useFarmersCount.get(ii));

			}



			allFarmerResults.add(subFarmerResults);			

		}



		return allFarmerResults;



	}





}

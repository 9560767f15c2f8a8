/*
 * Reads a profiler configuration element once, in the constructor. Each NodeInfo child becomes a
 * Node, and the text of each Resource inside the first DisabledResources element becomes a
 * disabled resource name. An entry that throws while being parsed has its stack trace printed and
 * is skipped, so both lists hold only the entries that parsed.
 */
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

public class Profiler {

	static Category cat = Category.getInstance(Profiler.class.getName());
	/**
	 * Stays null when there is no DisabledResources element or no Resource list inside it, so
	 * getDisabledResources may return null.
	 */
	Vector disabledResourceNames = null;

	Vector nodes = new Vector();
	
	public Profiler(Element root) {
		try {
			XmlParser xmlParser = XmlParser.getInstance();
			Vector profilerNodes = xmlParser.buildSubTree(root, "NodeInfo");
			if (profilerNodes != null) {
				for (int i = 0; i < profilerNodes.size(); i++) {
					try {
						nodes.add (new Node((Element)profilerNodes.get(i)));
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}					
				}	
			}
			
			profilerNodes = xmlParser.buildSubTree(root, "DisabledResources");
			if(profilerNodes != null && profilerNodes.size() > 0) {
				profilerNodes = xmlParser.buildSubTree((Element)profilerNodes.get(0), "Resource");
				if (profilerNodes != null) {
					disabledResourceNames = new Vector();
					for (int i = 0; i < profilerNodes.size(); i++) {
						try {
							// Takes the Resource element's first child node value; an empty
							// Resource has no child, throws, and is skipped.
							disabledResourceNames.add (((Element)profilerNodes.get(i)).getFirstChild().getNodeValue().toString());
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}					
					}	
				}				
			}		
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	public Vector getDisabledResources() {
		return disabledResourceNames;
	}
	public Vector getNodes() {
		return nodes;
	}
}

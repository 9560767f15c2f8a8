import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A singleton that parses the spec file. With choice 1 it sets up AutoProf from the root element;
 * any other value sets up ProbSessGen.
 */
public class XmlParser
{
	static Category cat = Category.getInstance(XmlParser.class.getName());
	
	Document dom;
	int choice;
	String xmlFilename;
	static XmlParser _instance = null;
	
	/**
	 * The constructor registers itself as the singleton.
	 */
	private XmlParser(String xmlFilename1,int chc)
	{
		xmlFilename = xmlFilename1;
		_instance = this;
		choice = chc;
	}

// following function is called to call the parseXmlFile() and parseDocument()
public void parse()
{
	// parseXmlFile must run first because parseDocument reads dom.
	parseXmlFile();
	parseDocument();
}

// accesses the dom handle of the parse
private void parseXmlFile()
{
	//get the factory
	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

	// A parser that rejects any of these features throws ParserConfigurationException, which is
	// reported below like a bad file.
	try {
		// do not resolve external entities or load external DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		//Using factory get an instance of document builder
		DocumentBuilder db = dbFactory.newDocumentBuilder();

		//parse using builder to get DOM representation of the XML file
		dom = db.parse(xmlFilename);


	}catch(ParserConfigurationException pce) {
		throw new IllegalArgumentException("cannot read the spec " + xmlFilename + " : " + pce, pce);
	}catch(SAXException se) {
		throw new IllegalArgumentException("cannot read the spec " + xmlFilename + " : " + se, se);
	}catch(IOException ioe) {
		throw new IllegalArgumentException("cannot read the spec " + xmlFilename + " : " + ioe, ioe);
	}
}

// uses the handle to the parsed dom and sets the singleton instance chosen by the choice
private void parseDocument(){
	//get the root element
	Element docElement = dom.getDocumentElement();
	
	// set a singleton instance here 
	if(choice == 1)
	{
		AutoProf.setInstance(docElement);
	}
	else
	{
		ProbSessGen.setInstance();
	}
}
  
// uses the handle to parsed dom to extract a field
private String getTextValue(Element ele, String tagName) {
	String textVal = null;
	NodeList nl = ele.getElementsByTagName(tagName);
	if(nl != null && nl.getLength() > 0) {
		Element el = (Element)nl.item(0);
		// Only the first matching element is used. The result is null when there is no match.
		textVal = el.getFirstChild().getNodeValue();
	}

	return textVal;
}


// uses the handle to parsed dom to extract a field
private int getIntValue(Element ele, String tagName) {
	// A missing tag gives parseInt(null), which throws NumberFormatException.
	return Integer.parseInt(getTextValue(ele,tagName));
}

// uses the handle to parsed dom to build a subtree given the name of the root of the sub-tree
public Vector buildSubTree(Element ele, String tagName)
{
	// Returns null, not an empty Vector, when nothing matches.
	Vector v = null;
	NodeList nl = ele.getElementsByTagName(tagName);
	if(nl != null && nl.getLength() > 0) {
		v = new Vector();
		for(int i = 0; i < nl.getLength();i++)
			v.add(nl.item(i));
	}

	return v;
}
	
	
		public static void setInstance(String xmlFileName,int chc)
		{
			// Reuses the existing instance. The new file and choice take effect at the next
			// parse(), and until then dom still holds the earlier parse.
			if(_instance != null)
				{
				_instance.setXmlFileName(xmlFileName);
				 _instance.setChoice(chc);
				}
			else
				 _instance = new XmlParser(xmlFileName,chc);
		}
		
		// uses the singleton to return the handle to this class so as to access the non-static methods of the class
		public static XmlParser getInstance()
		{
			return _instance;
		}
		
		private void setChoice(int chc)
		{
			choice = chc;
		}
	
		private void setXmlFileName(String xmlFilename1)
		{
			xmlFilename = xmlFilename1;
		}
}

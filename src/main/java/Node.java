/*
 * Builds one monitored node from a DOM element of the spec: its name, whether its type attribute
 * marks it as a Java node, a normalized process or method list, and its port. Any parse failure,
 * such as a missing child element or a non-numeric port, surfaces as an IllegalArgumentException
 * wrapping the cause.
 */
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;

public class Node {

	private String nodeName;
	private String processName;
	private int port;
	private boolean isJavaNode;

	public Node(Element node) {
		this.nodeName = "";
		this.processName = "";
		this.port = -1;
		this.isJavaNode = false;
		try {
			XmlParser xmlParser = XmlParser.getInstance();
			Vector IPNodes = xmlParser.buildSubTree(node, "Node");
			this.nodeName = ((Element) IPNodes.get(0)).getFirstChild()
					.getNodeValue().toString();
			if (node.getAttribute("type").equals("JavaNode")) {
				this.isJavaNode = true;
			}

			IPNodes = xmlParser.buildSubTree(node, "Process");
			// fall back to method based monitoring when no Process element is given
			if(IPNodes==null)
				IPNodes=xmlParser.buildSubTree(node, "Methods");
				// Runs whether or not the fallback was taken; runs of spaces and tabs become ":::"
				// and leading or trailing colons are trimmed, so "  java  -jar" becomes
				// "java:::-jar".
				this.processName = ((Element) IPNodes.get(0)).getFirstChild().getNodeValue().toString();
				this.processName = this.processName.replaceAll("\n+", "\n");
				this.processName = this.processName.replaceAll("[\t ]+", ":::");
				this.processName = this.processName.replaceAll("^:+", "");
				this.processName = this.processName.replaceAll(":+$", "");
			// For Java nodes each line is a method name and the lines are joined with commas, so
			// "a\nb" becomes "a,b".
			if (this.isJavaNode) {
				StringTokenizer methodNames = new StringTokenizer(
						this.processName, "\n");
				String formattedMethodNames = "";
				while (methodNames.hasMoreTokens()) {
					formattedMethodNames += methodNames.nextToken();
					if (methodNames.hasMoreTokens())
						formattedMethodNames += ",";
				}
				this.processName = formattedMethodNames;
			}

			IPNodes = xmlParser.buildSubTree(node, "Port");
			this.port = Integer.parseInt(((Element) IPNodes.get(0))
					.getFirstChild().getNodeValue().toString());

		} catch (Exception ex) { throw new IllegalArgumentException("node in the spec : " + ex, ex); }
	}

	public String getNodeName() { return this.nodeName; }
	public String getProcessName() { return this.processName; }
	public int getPort() { return this.port; }
	public boolean isJavaNode() { return this.isJavaNode; }

}

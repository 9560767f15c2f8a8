/*
 * Builds the spec classes directly from XML elements after readConfig has set up PropertyFile and
 * XmlParser. It checks the values each constructor reads and the inputs each refuses with an
 * IllegalArgumentException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reading the spec: transactions, profiler nodes and farmers. */
public class SpecTest {

    @BeforeClass
    public static void config() throws Exception {
        AutoPerfRun.readConfig();
    }

    @Test
    public void readsATransaction() throws Exception {
        Transaction t = new Transaction(AutoPerfRun.element("<transaction><name>T</name><timeout>500</timeout>"
                + "<initialisation><url>http://h/login</url></initialisation>"
                + "<url>http://h/a</url><url count=\"2\" method=\"POST\">http://h/b?x=1</url>"
                + "<sequencelist><sequence name=\"item\">a,b</sequence></sequencelist></transaction>"));
        assertEquals("T", t.getTransactionName());
        // A timeout of 500 comes back as 501, while a transaction without a timeout reports 0.
        assertEquals(501, t.getTimeOut());
        assertEquals(1, t.getInitialisationUrlsCount());
        // The initialisation url is part of getUrls and comes first, so index 0 is /login and
        // index 2 is /b with its count of 2.
        assertEquals(3, t.getUrls().size());
        assertEquals("http://h/login", ((Url) t.getUrls().get(0)).getUrlName());
        assertEquals(2, ((Url) t.getUrls().get(2)).getCount());
        // The variable gets one of its sequence values, and a name with no sequence gives null.
        assertTrue(Set.of("a", "b").contains(t.getValueOfVariable("item")));
        assertNull(t.getValueOfVariable("other"));

        Transaction plain = new Transaction(AutoPerfRun.element("<transaction><name>P</name><url>http://h/a</url></transaction>"));
        assertEquals(0, plain.getTimeOut());
        assertEquals(0, plain.getInitialisationUrlsCount());
        assertEquals(-71, plain.getTransactionThinkTime());
    }

    @Test
    public void readsANodesProcessesOrMethods() throws Exception {
        Node java = new Node(AutoPerfRun.element("<NodeInfo type=\"JavaNode\"><Node>localhost</Node>"
                + "<Methods>/a\n/b c</Methods><Port>9711</Port></NodeInfo>"));
        assertTrue(java.isJavaNode());
        // In Methods, a line break between names becomes a comma and a space becomes ":::". So
        // "/a\n/b c" gives "/a,/b:::c".
        assertEquals("/a,/b:::c", java.getProcessName());
        assertEquals(9711, java.getPort());

        Node other = new Node(AutoPerfRun.element("<NodeInfo type=\"NonJavaNode\"><Node>db</Node>"
                + "<Process> mysqld  httpd </Process><Port>9712</Port></NodeInfo>"));
        assertFalse(other.isJavaNode());
        // The padding is trimmed and the run of spaces counts as one separator. The ":::" joiner
        // is what NodeAgent splits the process names on.
        assertEquals("mysqld:::httpd", other.getProcessName());

        // a node whose port can't be read is left out of the profiler
        Profiler profiler = new Profiler(AutoPerfRun.element("<Profiler>" + AutoPerfRun.JAVA_NODE
                + AutoPerfRun.NON_JAVA_NODE.replace("9712", "the agent's") + "</Profiler>"));
        assertEquals(1, profiler.getNodes().size());
    }

    @Test
    public void readsAFarmerWithOrWithoutExecutionCount() throws Exception {
        Farmer counted = new Farmer(AutoPerfRun.element("<farmer><name>F</name><executioncount>5</executioncount>"
                + "<thinktime>300</thinktime><usetransaction>T</usetransaction></farmer>"));
        // An executioncount element is what makes isExecutionSpecified true.
        assertTrue(counted.isExecutionSpecified());
        assertEquals(5, counted.getExecutionCount());
        // getThinkTime returns a floating value, so the assertion uses a delta of 0.
        assertEquals(300, counted.getThinkTime(), 0);

        Farmer monitored = new Farmer(AutoPerfRun.element("<farmer><name>G</name><thinktime>0</thinktime><usetransaction>T</usetransaction></farmer>"));
        assertFalse(monitored.isExecutionSpecified());
    }

    @Test
    public void refusesAnElementItCannotRead() throws Exception {
        // The five inputs are a non-numeric count, a transaction without a name, a non-numeric
        // usefarmer count, a farmer without thinktime, and an LG whose farmer uses a transaction T
        // that the LG does not define.
        assertThrows(IllegalArgumentException.class, () -> new Url(AutoPerfRun.element("<url count=\"two\">http://h/a</url>")));
        assertThrows(IllegalArgumentException.class, () -> new Transaction(AutoPerfRun.element("<transaction><url>http://h/a</url></transaction>")));
        assertThrows(IllegalArgumentException.class, () -> new Farm(AutoPerfRun.element("<farm><name>F</name><usefarmer count=\"x\">f</usefarmer></farm>")));
        assertThrows(IllegalArgumentException.class, () -> new Farmer(AutoPerfRun.element("<farmer><name>F</name><usetransaction>T</usetransaction></farmer>")));
        assertThrows(IllegalArgumentException.class, () -> new LoadGenerator(AutoPerfRun.element("<LG><farmer><name>F</name><thinktime>0</thinktime>"
                + "<usetransaction>T</usetransaction></farmer></LG>")));
    }
}

/*
 * Writes the inputs Master reads into the working folder: config, log4j.properties, spec.xml and
 * cbmg.txt. It then starts WebApp.java and NodeAgent.java as child java processes and runs
 * Master.main in this JVM with System.out captured, so tests get the report as text. Tests pick
 * numbers out of that text with summary and figures. readConfig and element serve tests that build
 * single classes without a run. The ports must agree across the constants, writeConfig and the
 * process arguments: master 9700, web 9780, JavaNode 9711 and NonJavaNode 9712.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Runs Master.main as a user does: config, spec and CBMG file in this JVM's working folder,
 * the stubs started as processes with this JVM's java, and the log4j report captured.
 */
public class AutoPerfRun {

    /**
     * The &amp; is XML escaping and reaches the url as a plain &. ${item} is filled from the item
     * sequence, which holds books and music.
     */
    static final String BROWSE = "<transaction><name>Browse</name><timeout>5000</timeout>"
            + "<initialisation><url>http://localhost:9780/login?work=5</url></initialisation>"
            + "<url>http://localhost:9780/home?work=10</url>"
            + "<url>http://localhost:9780/search?q=${item}&amp;work=20</url>"
            + "<sequencelist><sequence name=\"item\">books,music</sequence></sequencelist></transaction>";
    /**
     * The method="post" attribute marks this url for a POST; its ${item} comes from this
     * transaction's own sequence list.
     */
    static final String BUY = "<transaction><name>Buy</name>"
            + "<url method=\"post\">http://localhost:9780/buy?item=${item}&amp;work=30</url>"
            + "<sequencelist><sequence name=\"item\">books,music</sequence></sequencelist></transaction>";
    /**
     * Port 9711 is the same number run passes to WebApp.java as its second argument.
     */
    static final String JAVA_NODE = "<NodeInfo type=\"JavaNode\"><Node>localhost</Node>"
            + "<Methods>/login /home /search /buy</Methods><Port>9711</Port></NodeInfo>";
    /**
     * NodeAgent watches every process whose command line contains WebApp.java, and the WebApp
     * child started by run has that in its path. Port 9712 is NodeAgent's agentPort.
     */
    static final String NON_JAVA_NODE = "<NodeInfo type=\"NonJavaNode\"><Node>localhost</Node>"
            + "<Process>WebApp.java</Process><Port>9712</Port></NodeInfo>";
    /**
     * The header names four states, and the rows follow the same order (entry, Browse, Buy, exit).
     * Each row sums to 1, for example Browse: 0 + 0.25 + 0.25 + 0.5.
     */
    static final String CBMG = "state entry Browse Buy exit\n"
            + "entry 0 0.5 0.5 0\nBrowse 0 0.25 0.25 0.5\nBuy 0 0.5 0 0.5\nexit 0 0 0 1\n";

    static void writeConfig() throws Exception {
        // master_port=9700 must match the last argument given to both child processes, since they
        // reply to that port. PropertyFileTest shows that dropping any key makes
        // PropertyFile.setInstance fail.
        write("config", "config_file_name=spec.xml\ncbmg_file_name=cbmg.txt\nmaster_port=9700\n"
                + "log_file_name=log4j.properties\nmax_seq_var_count=4\nmax_seq_var_threshold=10\n"
                + "warmup_window_size=3\nwarmup_window_difference_threshold=10\n"
                + "avg_execution_count_window_size=3\npercentage_error_allowed_in_avg_service_time_observed=50\n"
                + "throughput_window_size=3\npercentage_error_allowed_in_throughput_observed=20\n"
                + "inter_profile_request_time=300\ninfinity=1000000\n"
                + "lower_bound_on_transaction_execution_count=10\nupper_bound_on_transaction_execution_count=40\n"
                + "mstar_lower_bound_multiplier=0.6\nmstar_upper_bound_multiplier=1.5\n"
                + "maximum_execution_count_when_service_demand_zero=20\n"
                + "inter_throughput_measurement_execution_count=2\ninter_service_time_measurement_execution_count=5\n"
                + "percentage_time_outs_allowed=20\ncheck_for_percentage_time_outs_after=10\n");
        // Only WARN and above reach the console, and the %m%n pattern prints the bare message.
        // This keeps lines such as "Load Level : 1" in the form figures parses.
        write("log4j.properties", "log4j.rootCategory=WARN, console\n"
                + "log4j.appender.console=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.console.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.console.layout.ConversionPattern=%m%n\n");
    }

    static void write(String name, String text) throws Exception {
        // Files.write creates the file or truncates an existing one, so each run starts from fresh
        // inputs.
        Files.write(Path.of(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A spec whose farmer runs the named transactions at load level 1, with a think time of 200 ms. */
    static String spec(String transactions, String nodes, String... names) {
        // The usetransaction elements are appended in the order the names are given.
        StringBuilder use = new StringBuilder();
        for (String name : names) {
            use.append("<usetransaction>").append(name).append("</usetransaction>");
        }
        return "<AutoProf><LG>" + transactions
                + "<farm><name>shop</name><usefarmer count=\"1\">shopper</usefarmer></farm>"
                + "<farmer><name>shopper</name><thinktime>200</thinktime>" + use + "</farmer></LG>"
                + "<Profiler>" + nodes + "</Profiler><warmup>false</warmup><StartLoad>1</StartLoad></AutoProf>";
    }

    /** The farmer runs Browse and Buy, with both nodes profiled. */
    static final String SHOP = spec(BROWSE + BUY, JAVA_NODE + NON_JAVA_NODE, "Browse", "Buy");

    /** Runs Master.main with the stubs up and returns what it reported. */
    static String run(String spec, String... args) throws Exception {
        // All input files are written before anything starts, because Master reads them on start.
        writeConfig();
        write("spec.xml", spec);
        write("cbmg.txt", CBMG);
        List<Process> stubs = new ArrayList<>();
        // The real System.out is kept so that it can be restored whatever Master.main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        try {
            // The arguments are WebApp's HTTP port, which matches the urls' 9780, then the
            // JavaNode Port 9711, then master_port 9700.
            stubs.add(start("WebApp.java", "9780", "9711", "9700"));
            // NodeAgent.main reads these as agentPort 9712 and masterPort 9700.
            stubs.add(start("NodeAgent.java", "9712", "9700"));
            // Output is redirected only after both processes are up, so the buffer holds only what
            // Master.main prints. Autoflush is on.
            System.setOut(new PrintStream(report, true, "UTF-8"));
            Master.main(args);
        } finally {
            // Output is restored before the processes are stopped, so nothing later is lost into
            // the buffer.
            System.setOut(out);
            for (Process stub : stubs) {
                // waitFor after destroy makes each process exit before the next run binds the same
                // ports.
                stub.destroy();
                stub.waitFor();
            }
        }
        String text = report.toString("UTF-8");
        // The captured report is echoed to the real console so that it still shows in the test
        // output.
        out.print(text);
        return text;
    }

    private static Process start(String stub, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // The child processes use the same java binary as this JVM and launch the .java source
        // file directly.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-XX:MaxMetaspaceSize=256m");
        // The basedir system property locates the stubs folder; without it the path is taken as
        // ../.. from the working folder.
        command.add(new File(System.getProperty("basedir", "../.."), "stubs/" + stub).getPath());
        command.addAll(List.of(args));
        // Merging stderr into stdout means a startup error is the line that readLine sees.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // the stub says so once it listens
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // NodeAgent first prints "NodeAgent: on UDP 9712", which starts with "NodeAgent:".
        // readLine gives null if the process exits before printing anything.
        if (line == null || !line.startsWith(stub.replace(".java", ":"))) {
            // The child is destroyed before throwing, so a failed start leaves no process holding
            // a port.
            process.destroy();
            throw new IllegalStateException(stub + " did not start: " + line);
        }
        return process;
    }

    /** The numbers that follow the label, one per line it ends. */
    static List<Double> figures(String report, String label) {
        List<Double> found = new ArrayList<>();
        // The label is quoted so its dots and colons match literally. Whitespace is allowed around
        // the colon. For example, "Load Level : 1\nLoad Level : 2" gives [1.0, 2.0]. Infinity and
        // NaN are parsed by Double.parseDouble like the numbers.
        Matcher m = Pattern.compile(Pattern.quote(label) + "\\s*:\\s*([-0-9.E]+|Infinity|NaN)").matcher(report);
        while (m.find()) {
            found.add(Double.parseDouble(m.group(1)));
        }
        return found;
    }

    /** The config in this folder, read, and the spec reader set up, for tests of single parts. */
    static void readConfig() throws Exception {
        // The config file is written first because PropertyFile.setInstance reads it from disk.
        writeConfig();
        PropertyFile.setInstance("config");
        XmlParser.setInstance("spec.xml", 1);
    }

    static Element element(String xml) throws Exception {
        // The default factory is used, and the parsed document's root element is returned for the
        // constructors under test.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** The part of the report from its Summary on. */
    static String summary(String report) {
        int at = report.indexOf("Summary:");
        // Without "Summary:" the result is the empty string, so figures finds nothing and a test
        // fails on its assertions.
        return at < 0 ? "" : report.substring(at);
    }
}

/*
 * Stand-in for the application server under test with AutoPerf's Java profiler attached
 * (a NodeInfo of type="JavaNode"), so that AutoPerf can be run on this machine. JDK only:
 *
 *   java -XX:MaxMetaspaceSize=256m stubs/WebApp.java <httpPort> <profilerPort> <masterPort>
 *
 * HTTP pages: /login (sets a session cookie, redirects to /home), /home, /search?q=..,
 * /buy (POST). Each spends the CPU time its "work" parameter asks for, in milliseconds.
 * Any other path answers a page that says ERROR.
 * The Java profiler answers "<id>!!!<command>" datagrams on profilerPort, sending each reply
 * line as "<id>!!!<text>" to the requesting host at masterPort; a reply of several lines is
 * first the number of lines. Every figure is measured in this JVM.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class WebApp {

    static final String HOST = InetAddress.getLoopbackAddress().getHostName();

    static final Set<String> named = new HashSet<>();
    // page -> {calls, total elapsed nanoseconds}, in first-seen order
    static final Map<String, long[]> seen = new LinkedHashMap<>();
    static long gcCountBase, gcMillisBase, startMillis;
    static ThreadPoolExecutor pool;

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(args[0]);
        int profilerPort = Integer.parseInt(args[1]);
        int masterPort = Integer.parseInt(args[2]);

        pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(16);
        HttpServer server = HttpServer.create(new InetSocketAddress(httpPort), 100);
        server.setExecutor(pool);
        server.createContext("/", WebApp::serve);
        resetProfile();
        DatagramSocket socket = new DatagramSocket(profilerPort);
        server.start();
        System.out.println("WebApp: HTTP on " + httpPort + ", Java profiler on UDP " + profilerPort);

        byte[] buf = new byte[256];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            int cut = request.indexOf("!!!");
            if (cut < 0) {
                continue;
            }
            String id = request.substring(0, cut);
            for (String line : answer(request.substring(cut + 3).trim())) {
                byte[] reply = (id + "!!!" + line).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), masterPort));
            }
        }
    }

    static void serve(HttpExchange exchange) throws IOException {
        long start = System.nanoTime();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        int status = 200;
        String body;
        switch (path) {
            case "/login":
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + Long.toHexString(start) + "; Path=/");
                exchange.getResponseHeaders().add("Location", "/home");
                status = 302;
                body = "redirecting to /home";
                break;
            case "/home":
                body = cookie == null ? "home" : "home of " + cookie;
                break;
            case "/search":
                body = "results for " + param(query, "q");
                break;
            case "/buy":
                body = "bought " + param(query, "item");
                break;
            default:
                body = "ERROR: no page " + path;
        }
        String work = param(query, "work");
        burnCpu(work == null ? 0 : Long.parseLong(work));

        byte[] bytes = ("<html><body>" + body + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        record(path, System.nanoTime() - start);
    }

    static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    static void burnCpu(long millis) {
        var threads = ManagementFactory.getThreadMXBean();
        long end = threads.getCurrentThreadCpuTime() + millis * 1000000L;
        double x = 0;
        while (threads.getCurrentThreadCpuTime() < end) {
            for (int i = 0; i < 1000; i++) {
                x += Math.sqrt(i + x);
            }
        }
    }

    static synchronized void record(String page, long nanos) {
        if (named.isEmpty() || named.contains(page)) {
            long[] figures = seen.computeIfAbsent(page, p -> new long[2]);
            figures[0]++;
            figures[1] += nanos;
        }
    }

    static synchronized void resetProfile() {
        seen.clear();
        gcCountBase = 0;
        gcMillisBase = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            gcCountBase += gc.getCollectionCount();
            gcMillisBase += gc.getCollectionTime();
        }
        startMillis = System.currentTimeMillis();
    }

    static synchronized List<String> answer(String command) {
        List<String> lines = new ArrayList<>();
        if (command.startsWith("startJavaProfiler")) {
            named.clear();
            int cut = command.indexOf("###");
            if (cut >= 0) {
                for (String name : command.substring(cut + 3).split("\\?\\?\\?|:::")) {
                    if (!name.trim().isEmpty()) {
                        named.add(name.trim());
                    }
                }
            }
            resetProfile();
            lines.add("started profiling " + (named.isEmpty() ? "all pages" : named.size() + " pages"));
        } else if (command.equals("reset")) {
            resetProfile();
            lines.add("reset");
        } else if (command.equals("getScenario") || command.equals("callsPerTransaction")) {
            if (command.equals("callsPerTransaction")) {
                lines.add(HOST + " calls " + seen.size());
            }
            for (String page : seen.keySet()) {
                lines.add(HOST + " " + page + " none none " + page);
            }
            lines.add(0, String.valueOf(lines.size()));
        } else if (command.equals("getPsSnapshot")) {
            for (Map.Entry<String, long[]> e : seen.entrySet()) {
                long average = e.getValue()[1] / e.getValue()[0];
                lines.add(HOST + " " + e.getKey() + " " + average + " none none " + e.getKey());
            }
            lines.add(0, String.valueOf(lines.size()));
        } else if (command.equals("getMemorySnapshot")) {
            MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
            lines.add("Heap: " + heap.getInit() + " init " + heap.getUsed() + " used " + heap.getCommitted()
                    + " committed " + heap.getMax() + " max NonHeap: " + nonHeap.getInit() + " init "
                    + nonHeap.getUsed() + " used " + nonHeap.getCommitted() + " committed " + nonHeap.getMax() + " max");
        } else if (command.equals("getGcSnapshot")) {
            long count = -gcCountBase, millis = -gcMillisBase;
            for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                count += gc.getCollectionCount();
                millis += gc.getCollectionTime();
            }
            long elapsed = Math.max(1, System.currentTimeMillis() - startMillis);
            double pause = count == 0 ? 0 : millis / 1000.0 / count;
            lines.add("frequency " + (count * 1000.0 / elapsed) + " perSec count " + count + " avgPause " + pause
                    + " sec percent " + (millis * 100.0 / elapsed));
        } else if (command.equals("softServPool")) {
            lines.add("size " + pool.getPoolSize() + " active " + pool.getActiveCount()
                    + " largest " + pool.getLargestPoolSize());
        } else {
            lines.add("unknown command " + command.replace('!', ' '));
        }
        return lines;
    }
}

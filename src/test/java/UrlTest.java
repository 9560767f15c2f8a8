/*
 * Starts a local HttpServer that records the last query and the last path with request body. It
 * delays /slow by a second and sends /error a page containing "ERROR 500". Each test then calls
 * Url.makeConnection with a transaction for its ${name} values and a timeout in ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Fetching a url: its ${name} variables, an ERROR page, and the transaction's timeout. */
public class UrlTest {

    private static HttpServer server;
    private static String lastQuery;
    private static String lastPathAndBody;

    @BeforeClass
    public static void start() throws Exception {
        AutoPerfRun.readConfig();
        // Port 0 lets the system choose a free port, and url reads that port back from getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            lastQuery = exchange.getRequestURI().getQuery();
            String path = exchange.getRequestURI().getPath();
            // The path and body are stored together so the POST test can check both in one string.
            lastPathAndBody = path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/slow")) {
                try {
                    // The one-second delay is longer than the 300 ms timeout used in
                    // failsOnAnErrorPageOrAfterTheTimeout.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // If interrupted, the handler returns without sending a response.
                    return;
                }
            }
            // The error page is still sent with status 200, so any failure must come from the
            // body's content.
            byte[] body = (path.equals("/error") ? "Sorry\nERROR 500\n" : "fine\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static Url url(String path) throws Exception {
        return new Url(AutoPerfRun.element("<url>http://localhost:" + server.getAddress().getPort() + path + "</url>"));
    }

    @Test
    public void putsASequenceValueForEachVariable() throws Exception {
        Transaction t = new Transaction(AutoPerfRun.element("<transaction><name>T</name><url>http://h/</url>"
                + "<sequencelist><sequence name=\"item\">pen</sequence><sequence name=\"n\">7</sequence></sequencelist></transaction>"));
        // &amp; becomes & once parsed, and ${item} and ${n} take the sequence values pen and 7.
        url("/find?what=${item}&amp;many=${n}").makeConnection(null, t, null, 0);
        assertEquals("what=pen&many=7", lastQuery);
    }

    @Test
    public void postsWhatFollowsTheResolvedUrlsQuestionMark() throws Exception {
        Transaction t = new Transaction(AutoPerfRun.element("<transaction><name>T</name><url>http://h/</url>"
                + "<sequencelist><sequence name=\"page\">buy</sequence></sequencelist></transaction>"));
        String at = "http://localhost:" + server.getAddress().getPort();
        // ${page} in the path resolves to buy, and the text after "?" is sent as the POST body, so
        // the server sees "/buy item=pen".
        new Url(AutoPerfRun.element("<url method=\"post\">" + at + "/${page}?item=pen</url>")).makeConnection(null, t, null, 0);
        assertEquals("/buy item=pen", lastPathAndBody);
        // Without a "?", the POST body is empty, which leaves only the space after the path.
        new Url(AutoPerfRun.element("<url method=\"post\">" + at + "/${page}</url>")).makeConnection(null, t, null, 0);
        assertEquals("/buy ", lastPathAndBody);
    }

    @Test
    public void failsOnAnErrorPageOrAfterTheTimeout() throws Exception {
        Transaction t = new Transaction();
        // The page containing ERROR ends in a NullPointerException, which is what this test pins
        // down.
        assertThrows(NullPointerException.class, () -> url("/error").makeConnection(null, t, null, 0));
        // A 300 ms timeout against the one-second reply ends in an exception.
        assertThrows(Exception.class, () -> url("/slow").makeConnection(null, t, null, 300));
        // With a timeout of 0, the same one-second reply completes without an exception.
        url("/slow").makeConnection(null, t, null, 0);
    }
}

/*
 * Runs the whole proxy inside the test JVM through LocalProxy2.main on a daemon thread and sends
 * raw HTTP requests to Constants.CLIENT_PROXY_PORT. The tests check the reply format, caching and
 * cache clearing, the content type taken from the URL, bypassed URLs, the cache reset port, and
 * silent or malformed connections. A separate test runs main as a child process in an empty
 * directory to check its exit messages. Every test shares one proxy, its cache and the origin's
 * hit counts, so each uses its own paths or compares against a count it read first.
 */
package localproxy2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The proxy as LocalProxy2.main starts it from the project root, with the node that its settings name. */
class LocalProxy2Test {

    /**
     * The exact bytes of every refusal: a status line and a blank line, with no headers or body.
     */
    static final String NOT_FOUND = "HTTP/1.0 404 Not Found\r\n\r\n";
    static String origin;
    static Process node;

    @BeforeAll
    static void start() throws Exception {
        origin = Fixtures.startOrigin();
        // Port 9000 is the node that the settings in the working directory name.
        node = Fixtures.startNode(9000);
        Thread proxy = new Thread(() -> LocalProxy2.main(new String[0]));
        // A daemon thread does not keep the JVM alive after the tests end.
        proxy.setDaemon(true);
        proxy.start();
        Fixtures.awaitListening(Constants.CLIENT_PROXY_PORT);
    }

    @AfterAll
    static void stop(){
        node.destroy();
    }

    static String get(String url) throws IOException {
        try(Socket socket = new Socket("127.0.0.1", Constants.CLIENT_PROXY_PORT)){
            socket.setSoTimeout(20000);
            // Sends Accept and User-Agent lines as a browser would; readAllBytes returns when the
            // proxy closes the connection.
            socket.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nAccept: */*\r\nUser-Agent: tester\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String runMain(Path dir) throws Exception {
        // Runs main with the test classpath in the given directory, so the settings files are
        // looked up there.
        Process process = new ProcessBuilder(Fixtures.JAVA, "-cp", System.getProperty("java.class.path"), "localproxy2.LocalProxy2")
            .directory(dir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Standard error is read to its end before waitFor, and trim removes the trailing line
        // break.
        String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(1, process.waitFor());
        return error;
    }

    @Test
    void startExitsWithoutSettingsFilesOrActiveNode(@TempDir Path dir) throws Exception {
        assertEquals("Unable to load properties file... exiting", runMain(dir));
        // The only region points at a free port with nothing listening, so no node can be reached.
        Files.writeString(dir.resolve(Constants.REGION_NODE_MAPPING_FILE), "local=127.0.0.1:" + Fixtures.freePort());
        Files.writeString(dir.resolve(Constants.DOMAIN_REGION_MAPPING_FILE), "127.0.0.1=local");
        assertEquals("No active intermediate node... exiting", runMain(dir));
    }

    @Test
    void pageComesThroughMasterAndRootClearsCache() throws Exception {
        get(origin + "/cached.txt");
        // PAGE is ASCII, so its character count equals the byte count in Content-Length.
        assertEquals("HTTP/1.0 200 OK\r\nCache-Control: max-age=86400\r\nContent-Type: text/html\r\nContent-Length: "
            + Fixtures.PAGE.length() + "\r\n\r\n" + Fixtures.PAGE, get(origin + "/"));
        get(origin + "/cached.txt");
        // Two hits show the root request cleared the cache between the two object requests.
        assertEquals(2, Fixtures.hits("/cached.txt"));
    }

    @Test
    void objectsComeThroughSlavesWithTheTypeTheirUrlNames() throws Exception {
        // The origin sends application/octet-stream for every one of these paths, so the expected
        // type can only come from the URL's extension.
        String[][] cases = {{"/x.css", "text/css"}, {"/x.js", "text/javascript"}, {"/x.gif", "image/gif"}, {"/x.png", "image/png"},
            {"/x.jpg", "image/jpeg"}, {"/x.bmp", "image/bmp"}, {"/x.webp", "image/webp"}, {"/x.txt", "text/plain"}};
        for(String[] object: cases){
            String response = get(origin + object[0]);
            assertTrue(response.startsWith("HTTP/1.0 200 OK\r\n"), response);
            assertTrue(response.contains("Content-Type: " + object[1] + "\r\n"), response);
            assertTrue(response.endsWith("\r\n\r\nbody of " + object[0]), response);
        }
    }

    @Test
    void pushedOrFetchedObjectsAreServedFromCache() throws Exception {
        // Earlier root requests may already have fetched /logo.png, so the count is taken first.
        int fetched = Fixtures.hits("/logo.png");
        get(origin + "/");
        // The node sends /logo.png after the page, so this waits for its fetch.
        Fixtures.await(() -> Fixtures.hits("/logo.png") == fetched + 1);
        assertTrue(get(origin + "/logo.png").endsWith("body of /logo.png"));
        assertTrue(get(origin + "/logo.png").endsWith("body of /logo.png"));
        // Neither later request reached the origin, so both replies came from the cache.
        assertEquals(fetched + 1, Fixtures.hits("/logo.png"));
    }

    @Test
    void objectTheNodeCouldNotFetchIsNotFound() throws Exception {
        assertEquals(NOT_FOUND, get(origin + "/missing-object.txt"));
        // One hit shows the node did ask the origin before the proxy answered 404.
        assertEquals(1, Fixtures.hits("/missing-object.txt"));
    }

    @Test
    void bypassedUrlsAreNotFoundWithoutReachingTheNode() throws Exception {
        for(String path: new String[]{"/static/a.txt", "/clip.mp4", "/favicon.ico", "/ocsp/check"}){
            assertEquals(NOT_FOUND, get(origin + path));
            // Zero hits show these requests never reached the node or the origin.
            assertEquals(0, Fixtures.hits(path));
        }
        assertEquals(NOT_FOUND, get("http://127.0.0.1:443/page"));
    }

    @Test
    void cacheResetPortClearsTheCache() throws Exception {
        get(origin + "/reset.txt");
        get(origin + "/reset.txt");
        assertEquals(1, Fixtures.hits("/reset.txt"));
        try(Socket socket = new Socket("127.0.0.1", 8081)){
            // Connecting to 8081 clears the cache; the proxy closes that connection without
            // sending anything.
            assertEquals(-1, socket.getInputStream().read());
        }
        Thread.sleep(200);
        get(origin + "/reset.txt");
        // The second origin hit shows the entry was gone.
        assertEquals(2, Fixtures.hits("/reset.txt"));
    }

    @Test
    void silentOrMalformedConnectionsAreClosedWithoutAnswer() throws Exception {
        try(Socket socket = new Socket("127.0.0.1", Constants.CLIENT_PROXY_PORT)){
            // Ends the stream without sending a request.
            socket.shutdownOutput();
            assertEquals(-1, socket.getInputStream().read());
        }
        try(Socket socket = new Socket("127.0.0.1", Constants.CLIENT_PROXY_PORT)){
            // A request line with no URL.
            socket.getOutputStream().write("GET\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            assertEquals(-1, socket.getInputStream().read());
        }
        // The proxy still serves normal requests after both.
        assertTrue(get(origin + "/after.txt").startsWith("HTTP/1.0 200 OK\r\n"));
    }
}

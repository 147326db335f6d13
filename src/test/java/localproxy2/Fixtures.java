/*
 * Provides shared test services: an HTTP origin on loopback, the intermediate node as a child
 * process, free ports and a polling wait. The origin answers "/" with PAGE as text/html and any
 * other path with "body of " plus the path, using 404 for paths starting with /missing, and it
 * counts hits per path. Hit counts are static, so they add up across every test and every origin
 * in one JVM, and tests compare against counts they read first or use paths no other test asks
 * for.
 */
package localproxy2;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** The node stand-in and a small origin with a page, its objects and a count of requests per path. */
class Fixtures {

    /**
     * The node resolves both relative links against the page URL, giving /style.css and /logo.png
     * on the same origin.
     */
    static final String PAGE = "<html><link href=\"style.css\"><img src=\"logo.png\"></html>";
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    static final Map<String, Integer> hits = new ConcurrentHashMap<>();

    static String startOrigin() throws IOException {
        // Port 0 takes an ephemeral port; a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The proxy answers every URL that contains ":443" with 404, so a port starting with 443 is
        // given back for another.
        while(String.valueOf(server.getAddress().getPort()).startsWith("443")){
            // The server is stopped before a new one is created, which gives its port back.
            server.stop(0);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            // A 404 still carries a body, but the node reads a body only on 200, so missing
            // objects reach the proxy as empty.
            byte[] body = (path.equals("/") ? PAGE : "body of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.equals("/") ? "text/html" : "application/octet-stream");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL has no trailing slash, so callers append paths such as "/a.txt".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static int hits(String path){
        return hits.getOrDefault(path, 0);
    }

    static Process startNode(int port) throws IOException {
        // The source path is relative, so tests must run from the project root; discarded output
        // keeps the child from blocking on a full pipe.
        Process node = new ProcessBuilder(JAVA, "stubs/IntermediateNode.java", String.valueOf(port))
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        awaitListening(port);
        return node;
    }

    static void awaitListening(int port){
        await(() -> {
            // The probe socket is closed at once, and the node's thread for it ends on end of
            // stream.
            try(Socket socket = new Socket("127.0.0.1", port)){
                return true;
            }catch(IOException ex){
                return false;
            }
        });
    }

    static int freePort() throws IOException {
        // The socket is closed on return, so the port is free but not reserved.
        try(ServerSocket socket = new ServerSocket(0)){
            return socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition){
        // The condition is checked first, so one that already holds returns without sleeping;
        // otherwise it is polled every 20 ms for up to 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while(!condition.getAsBoolean()){
            if(System.currentTimeMillis() > deadline){
                throw new AssertionError("condition not met in time");
            }
            try{
                Thread.sleep(20);
            }catch(InterruptedException ex){
                throw new AssertionError(ex);
            }
        }
    }
}

/*
 * Tests the connection pool against the intermediate node, run as a separate Java process, and an
 * HTTP origin, both started once by Fixtures and shared by every test in the class. startPool
 * starts a ConnectionPoolHandler and returns only once the pool status has left -1. The tests
 * check the pool status, slaves draining the pending queue into the shared cache, and the master
 * fetching a page whose objects arrive with it. They also check BrowserRequestHandler answers when
 * the node drops its links, a busy master refusing a second request, keep-alives on an idle
 * connection, and zlib inflation.
 */
package localproxy2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectionPoolTest {

    static String origin;
    static int nodePort;
    static Process node;

    @BeforeAll
    static void start() throws Exception {
        origin = Fixtures.startOrigin();
        // The port is free when read, and the node binds it afterwards.
        nodePort = Fixtures.freePort();
        // startNode returns only once the port accepts connections, so pools started later can
        // connect.
        node = Fixtures.startNode(nodePort);
    }

    @AfterAll
    static void stop(){
        node.destroy();
    }

    static ConnectionPoolParams startPool(int port, ConcurrentHashMap<String, byte[]> cache){
        ConnectionPoolParams pool = new ConnectionPoolParams("127.0.0.1", port);
        new Thread(new ConnectionPoolHandler(pool, cache)).start();
        // The handler sets the status to 0 or 1 only after the master's connect has ended, so -1
        // means setup is still running; await fails the test after 20 seconds.
        Fixtures.await(() -> pool.getConnectionPoolStatus() == 0 || pool.getConnectionPoolStatus() == 1);
        return pool;
    }

    @Test
    void poolStatusTellsWhetherTheNodeListens() throws Exception {
        assertEquals(1, startPool(nodePort, new ConcurrentHashMap<>()).getConnectionPoolStatus());
        // Nothing listens on a fresh free port, so the master's connect fails and the status
        // becomes 0.
        assertEquals(0, startPool(Fixtures.freePort(), new ConcurrentHashMap<>()).getConnectionPoolStatus());
    }

    @Test
    void slavesFetchObjectsAndMasterFetchesPagesWithTheirObjects(){
        ConcurrentHashMap<String, byte[]> cache = new ConcurrentHashMap<>();
        ConnectionPoolParams pool = startPool(nodePort, cache);
        // The origin answers paths starting with /missing with 404, and the node then sends that
        // object with body length 0.
        for(String object: new String[]{"/a.txt", "/b.txt", "/c.txt", "/d.txt", "/missing.txt"}){
            pool.addPendingRequests(origin + object);
        }
        // Five entries mean every queued URL was taken by a slave and stored, including the failed
        // one.
        Fixtures.await(() -> cache.size() == 5);
        assertEquals("body of /d.txt", new String(cache.get(origin + "/d.txt"), StandardCharsets.UTF_8));
        assertEquals(0, cache.get(origin + "/missing.txt").length);
        // No other test requests /d.txt, so one hit shows the object went to the origin only once.
        assertEquals(1, Fixtures.hits("/d.txt"));

        // The master is idle, so it takes the request; the node strips the "Accept:" prefix before
        // using the value.
        assertTrue(pool.setCurrentMasterRequest(origin + "/", "Accept: text/html", "tester"));
        // The node sends the page's objects after the page itself in the same reply, so this waits
        // for the last object and for the master to be IDLE again.
        Fixtures.await(() -> cache.containsKey(origin + "/logo.png") && pool.getMasterConnParams().isRequestServed());
        assertEquals(Fixtures.PAGE, new String(cache.get(origin + "/"), StandardCharsets.UTF_8));
        assertTrue(cache.containsKey(origin + "/style.css"));
    }

    /** A browser request handled by BrowserRequestHandler with the pool as the only region. */
    static String browse(ConnectionPoolParams pool, ConcurrentHashMap<String, byte[]> cache, String url) throws IOException {
        HashMap<String, ConnectionPoolParams> regions = new HashMap<>();
        regions.put("local", pool);
        try(ServerSocket proxy = new ServerSocket(0); Socket browser = new Socket("127.0.0.1", proxy.getLocalPort())){
            // The browser socket is already connected through the listen backlog, so accept
            // returns at once.
            new Thread(new BrowserRequestHandler(proxy.accept(), regions, new HashMap<>(), cache)).start();
            browser.setSoTimeout(10000);
            browser.getOutputStream().write(("GET " + url + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // readAllBytes returns when the handler closes the connection; the 10 second timeout
            // turns a hang into a failure.
            return new String(browser.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A node that answers HELLO and keep-alives, and drops the link when a request comes. */
    static void dropOnRequest(ServerSocket server){
        try{
            while(true){
                Socket socket = server.accept();
                new Thread(() -> {
                    try(socket){
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        in.readLine();
                        // Answers HELLO with a zero-length payload, then reads keep-alives; the
                        // first other line, a request, ends the loop and closing the socket drops
                        // the link.
                        new DataOutputStream(socket.getOutputStream()).writeInt(0);
                        while("IAMALIVE".equals(in.readLine())){}
                    }catch(IOException ex){}
                }).start();
            }
        }catch(IOException ex){}
    }

    @Test
    void droppedLinksEndTheirConnectionsAndWaitingBrowsersGetNotFound() throws Exception {
        try(ServerSocket server = new ServerSocket(0)){
            // The acceptor thread ends when the try closes the server socket and accept throws.
            new Thread(() -> dropOnRequest(server)).start();
            ConcurrentHashMap<String, byte[]> cache = new ConcurrentHashMap<>();
            ConnectionPoolParams pool = startPool(server.getLocalPort(), cache);
            // An object request goes to a slave, whose link is dropped, yet the master stays
            // connected, so the pool remains active.
            assertEquals(LocalProxy2Test.NOT_FOUND, browse(pool, cache, origin + "/object.txt"));
            assertEquals(1, pool.getConnectionPoolStatus());
            // A page request goes to the master; dropping its link sets its alive flag to 0, and
            // the handler then marks the pool inactive on its next 5 ms poll.
            assertEquals(LocalProxy2Test.NOT_FOUND, browse(pool, cache, origin + "/page"));
            assertEquals(0, pool.getMasterConnParams().getIsNodeAlive());
            Fixtures.await(() -> pool.getConnectionPoolStatus() == 0);
            assertEquals(LocalProxy2Test.NOT_FOUND, browse(pool, cache, origin + "/next"));
        }
    }

    @Test
    void busyMasterRefusesTheNextPage(){
        // No handler is started; only the request status is exercised, and the first call leaves
        // the master BUSY.
        ConnectionPoolParams pool = new ConnectionPoolParams("127.0.0.1", nodePort);
        assertTrue(pool.setCurrentMasterRequest(origin + "/one", null, null));
        assertFalse(pool.setCurrentMasterRequest(origin + "/two", null, null));
    }

    @Test
    void idleConnectionSendsKeepAlive() throws Exception {
        try(ServerSocket server = new ServerSocket(0)){
            // With no request set, the connection sends HELLO, reads the reply length and then
            // sends keep-alives.
            new Thread(new ConnectionHandler(new ConnectionParams("127.0.0.1", server.getLocalPort()), new ConcurrentHashMap<>())).start();
            Socket socket = server.accept();
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            assertEquals("HELLO", in.readLine());
            new DataOutputStream(socket.getOutputStream()).writeInt(0);
            assertEquals("IAMALIVE", in.readLine());
            socket.close();
        }
    }

    @Test
    void decompressInflatesZlibData() throws Exception {
        // Repeated text compresses far below its length, so a buffer of the input's size holds the
        // whole output and deflate returns the bytes written.
        byte[] data = "some page content ".repeat(100).getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] compressed = new byte[data.length];
        int length = deflater.deflate(compressed);
        assertArrayEquals(data, ConnectionHandler.decompress(java.util.Arrays.copyOf(compressed, length)));
    }
}

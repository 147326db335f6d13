/*
 * Stand-in for an intermediate node, the remote proxy server that LocalProxy2 connects to and that
 * this project does not have. It speaks the protocol of ConnectionHandler: HELLO is answered with a
 * length-prefixed payload, IAMALIVE with nothing, and any other line is a request URL followed by an
 * Accept line and a User-Agent value. The URL is fetched over HTTP, together with each src="..." and
 * href="..." an HTML page names, and each object goes back as URL length, URL, body length, body
 * (length 0 when it could not be fetched), closed by the int -1.
 *
 * Start: java stubs/IntermediateNode.java PORT
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntermediateNode {

    private static final Pattern LINK = Pattern.compile("(?:src|href)\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Intermediate node listening on " + server.getLocalSocketAddress());
        while(true){
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try(socket){
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            String line;
            while((line = in.readLine()) != null){
                if(line.equals("HELLO")){
                    writeBytes(out, "HELLO".getBytes(StandardCharsets.UTF_8));
                }else if(!line.equals("IAMALIVE")){
                    String accept = in.readLine(), userAgent = in.readLine();
                    serveRequest(out, line, accept, userAgent);
                    out.writeInt(-1);
                }
                out.flush();
            }
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }

    private static void serveRequest(DataOutputStream out, String url, String accept, String userAgent) throws IOException {
        String page = send(out, url, accept, userAgent);
        if(page == null){
            return;
        }
        // A page's objects are pushed with it, so the browser finds them in the cache.
        Set<String> objects = new LinkedHashSet<>();
        Matcher matcher = LINK.matcher(page);
        while(matcher.find()){
            try{
                String object = URI.create(url).resolve(matcher.group(1).trim()).toString();
                if(object.startsWith("http") && !object.equals(url)){
                    objects.add(object);
                }
            }catch(IllegalArgumentException ex){
                System.out.println("Skipped link " + matcher.group(1));
            }
        }
        for(String object: objects){
            send(out, object, null, userAgent);
        }
    }

    /** Fetches one URL and sends it; returns its text if it is an HTML page, else null. */
    private static String send(DataOutputStream out, String url, String accept, String userAgent) throws IOException {
        byte[] body = new byte[0];
        String type = null;
        try{
            HttpURLConnection connection = open(url, accept, userAgent);
            type = connection.getContentType();
            if(connection.getResponseCode() == 200){
                try(InputStream stream = connection.getInputStream()){
                    body = stream.readAllBytes();
                }
            }
        }catch(Exception ex){
            System.out.println("Could not fetch " + url + ": " + ex);
        }
        writeBytes(out, url.getBytes(StandardCharsets.UTF_8));
        writeBytes(out, body);
        return body.length > 0 && type != null && type.startsWith("text/html") ? new String(body, StandardCharsets.UTF_8) : null;
    }

    private static HttpURLConnection open(String url, String accept, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        if(isGiven(accept)){
            connection.setRequestProperty("Accept", accept.replaceFirst("^Accept:", "").trim());
        }
        if(isGiven(userAgent)){
            connection.setRequestProperty("User-Agent", userAgent.trim());
        }
        return connection;
    }

    private static boolean isGiven(String header){
        return header != null && !header.isBlank() && !header.equals("null");
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }
}

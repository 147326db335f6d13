package localproxy2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles one browser connection: serves a response from the shared cache when it arrives there,
 * answers 404 for bypassed URLs, and always closes the socket.
 */
public class BrowserRequestHandler implements Runnable{

    Socket clientSocket;
    private OutputStream outBytes = null;
    private PrintWriter out = null;
    private BufferedReader in = null;
    private final HashMap<String, ConnectionPoolParams> regionNodeMap;
    private final HashMap<String, String> domainRegionMap;
    private final ConcurrentHashMap<String, byte[]> dataCache;

    public BrowserRequestHandler(Socket clientSocket, HashMap<String, ConnectionPoolParams> regionNodeMap, HashMap<String, String> domainRegionMap, ConcurrentHashMap<String, byte[]> dataCache){
        this.clientSocket=clientSocket;
        this.regionNodeMap=regionNodeMap;
        this.domainRegionMap=domainRegionMap;
        this.dataCache=dataCache;
    }

    @Override
    public void run() {
        URI uri = null;

        try {
            // process request
            outBytes = clientSocket.getOutputStream();
            out = new PrintWriter(outBytes, true);
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            String[] httpRequest=null;
            try{                              
                // A read failure or empty stream leaves httpRequest null, and the connection is
                // then closed with no response.
                httpRequest = getRequest(in);               
            }catch(Exception e){}
            if(httpRequest!=null){
                // The second token of the request line is taken as the URL, so a request line with
                // no space throws and ends the handler.
                String url = httpRequest[0].split(" ")[1];
                ConnectionPoolParams node=null;
                System.out.println(url);
                try{
                    uri = new URI(url);
                }catch(Exception ex){
                    // Fallback for URLs that java.net.URI rejects, such as ones with spaces: URL
                    // accepts them, and the multi-argument URI constructor quotes illegal
                    // characters.
                    URL parsedUrl = new URL(url);
                    uri = new URI(parsedUrl.getProtocol(), parsedUrl.getAuthority(), parsedUrl.getPath(),
                        parsedUrl.getQuery(), null);
                }
                // A tunnel target such as "host:443" parses as an opaque URI with no path; its
                // port part stands in for the path, so the port-443 branch below answers it.
                String[] nameParts = (uri.getRawPath()!=null ? uri.getRawPath() : uri.getRawSchemeSpecificPart()).trim().split("/");
                String query = uri.getRawQuery();
                String fileName="";
                if(nameParts!=null && nameParts.length>0){
                    // The last path segment plus any query becomes the file name; "/a/b.css?v=2"
                    // gives "b.css?v=2". A root path splits to an empty array, so fileName stays
                    // "".
                    fileName = nameParts[nameParts.length - 1];
                    if(query!=null && !query.trim().equals("")){
                        fileName+="?"+query;
                    }
                }
                // An empty name means the site root was requested; the whole cache is cleared so a
                // fresh main page is never served from old content.
                if(fileName.equals("/") || fileName.equals("")){
                    fileName = "index.html";
                    //if main page is requested, we should remove content from cache, usually main page is a new page
                    dataCache.clear();
                }             

                //check if the requested url should be offloaded to proxy or we should serve it directly to the browser
                //here we handle https requests and part of websites that we are not interested in caching / 'audio/video stream' objects that usually take lot of time to download
                boolean isBypass=false;
                for(String pattern: Constants.getInstance().getBypassPatterns()){
                    if(url.trim().toLowerCase().contains(pattern)){
                        isBypass=true;
                        break;
                    }
                }
                //check for audio-video url
                if(!isBypass){
                    for(String pattern: Constants.getInstance().getAudioVideoFormats()){
                        if(url.trim().toLowerCase().contains(pattern)){
                            isBypass=true;
                            break;
                        }
                    }
                }

                // Bypassed, port-443, favicon and "ocsp" requests get an empty 404, which makes
                // the browser fetch nothing through this proxy.
                if(isBypass || url.contains(":443") || url.trim().endsWith(".ico") || url.trim().contains("ocsp")){
                    out.write("HTTP/1.0 404 Not Found\r\n");
                    out.write("\r\n");
                    out.flush();
                }else{
                    
                    // Picks the first pool whose status is 1; it returns null when none is active,
                    // and a URL not in the cache then gets a 404.
                    node = getActiveNode(uri.getHost());
                    
                    boolean simpleRequest=false;
                    
                    String parts[] = url.split("/");
                    if(url.contains("css") || (parts.length>3 && parts[parts.length-1].contains("."))){
                        simpleRequest=true;
                    }
                    boolean contentServed = false;
                    // Loop until the content shows up in the cache or the master connection
                    // reports its current request served (or no pool is active), polling every 5 ms.
                    while(true){

                        //if request is found in cache
                        contentServed = tryToFindAndServeContent(url, fileName);
                        if(contentServed)
                            break;

                        //every 5ms check the cache again until the master connection reports the current request as served
                        Thread.sleep(5);

                        // The served flag belongs to whatever request the master connection last
                        // handled, not necessarily this URL.
                        if(node==null || node.getMasterConnParams().isRequestServed()){
                            break;
                        }
                    }
                    //the content may have arrived right after the last check, so check again
                    if(!contentServed){
                        contentServed = tryToFindAndServeContent(url, fileName);
                    }

                    //serve the content from proxy
                    if(!contentServed && node==null){
                        sendFileNotFound();
                    }else if(!contentServed){
                        String accept=null, userAgent=null;
                        for(String line: httpRequest){
                            if(line.startsWith("Accept:")){
                                accept=line;
                            }else if(line.startsWith("User-Agent:")){
                                userAgent=line.replaceFirst("^User-Agent:", "");
                            }
                        }
                        if(simpleRequest){
                            node.addPendingRequests(url);
                        }else{
                            
                            // Retries every 2 ms until the master connection accepts this URL as
                            // its current request.
                            while(!node.setCurrentMasterRequest(url, accept, userAgent)){
                                try{
                                    Thread.sleep(2);
                                }catch(InterruptedException ex){}
                            }
                            System.out.println("@@@@@@ url sent to master conn:" + url);

                        }
                        // Waits until the URL lands in the cache, or answers 404 once the pool no
                        // longer has it pending; the pending state is read before the cache, so
                        // content stored before the request was served is found.
                        do{
                            boolean pending = node.isRequestPending(url);
                            //if request is found in cache
                            contentServed = tryToFindAndServeContent(url, fileName);
                            if(contentServed){
                                break;
                            }
                            if(!pending){
                                sendFileNotFound();
                                break;
                            }
                            Thread.sleep(2);
                        } while(!contentServed);
                    }
                    
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            try{
                clientSocket.close();
            }catch(IOException ex){}
        }
    }
    
    /**
     * Reads the request line and headers up to the blank line, and for "POST / HTTP/1.x" also the
     * body, sized by Content-Length.
     */
    private String[] getRequest(BufferedReader in) throws Exception {
        ArrayList<String> request = new ArrayList<>();
        String inLine;
        boolean isPost = false;
        String contentLength = "0";

        // readLine returns null at end of stream, and the following matches or equals call then
        // throws a NullPointerException.
        inLine = in.readLine();

        request.add(inLine);
        if(inLine.matches("^POST / HTTP/1\\..$")){
            isPost = true;

        }
        while (!(inLine = in.readLine()).equals("")) {            
            // Only an exact "Content-Length: " prefix with a single space is recognised; otherwise
            // the body length stays 0.
            if(inLine.matches("^Content-Length: [0-9]+"))
                contentLength = inLine.replaceAll("Content-Length: ", "").trim();
            request.add(inLine);
        }
        if(isPost){
            request.add(readContent(in, Integer.parseInt(contentLength)));
        }
        return request.toArray(new String[request.size()]);
    }
    
    /**
     * Reads chars until they make up length bytes in the default charset the reader decodes with,
     * stopping early at end of stream.
     */
    private static String readContent(BufferedReader in, int length) throws IOException {
        StringBuilder content = new StringBuilder();
        char[] buffer = new char[8192];
        int bytes = 0;
        while(bytes < length){
            int count = in.read(buffer, 0, Math.min(buffer.length, length - bytes));
            if(count == -1){
                break;
            }
            content.append(buffer, 0, count);
            bytes = content.toString().getBytes().length;
        }
        return content.toString();
    }
    
    /**
     * Returns the node of the last domain key contained in the request, or else the node with the
     * smallest positive RTT; null if no node has a positive RTT.
     */
    private ConnectionPoolParams checkStaticMapping(String request){
        ConnectionPoolParams node = null;
        //checking for domain mapping eg: google, live.com, youtube.com etc...
        long minRTT = Long.MAX_VALUE;
        for(String domain: domainRegionMap.keySet()){            
            if(request.contains(domain)){
                String region = domainRegionMap.get(domain);
                node = regionNodeMap.get(region);
            }
        }
        //no domain mapping is found, use min RTT node
        if(node==null){
            for(String region: regionNodeMap.keySet()){
                long distance=regionNodeMap.get(region).getMasterConnParams().getDistance();
                if(distance>0 && distance<minRTT){
                    minRTT = distance;
                    node = regionNodeMap.get(region);
                }
            } 
        }
        
        return node;
    }
    
    private ConnectionPoolParams getActiveNode(String host){
        ConnectionPoolParams node = null;
        ConnectionPoolParams pool;
        for(String key: regionNodeMap.keySet()){
            pool = regionNodeMap.get(key);
            if(pool.getConnectionPoolStatus()==1){
                node=pool;
                break;
            }
        }
        
        return node;
    }  
    
    /**
     * A zero-length cache entry is the marker for content the remote side could not supply and
     * becomes a 404, as does an entry cleared from the cache since it was matched.
     */
    private void serveFileToBrowser(String urlKey, String fileName){       
        byte[] content = dataCache.get(urlKey);
        if(content==null || content.length==0){
            out.write("HTTP/1.0 404 Not Found\r\n");
            out.write("\r\n");
            out.flush();
        }else{            
            String contentType = null;
            boolean isImage = false;

            // Type is chosen by substring anywhere in the URL, so "/a.json" matches ".js" and
            // "/x.css.map" is sent as text/css.
            if(urlKey.toLowerCase().contains(".css")){
                contentType = "text/css";
            }else if(urlKey.toLowerCase().contains(".js")){
                contentType = "text/javascript";
            }else if(urlKey.toLowerCase().contains(".gif")){
                contentType = "image/gif";
                isImage = true;
            }else if(urlKey.toLowerCase().contains(".png")){
                contentType = "image/png";
                isImage = true;
            }else if(urlKey.toLowerCase().contains(".jpeg") || urlKey.toLowerCase().contains(".jpg")){
                contentType = "image/jpeg";
                isImage = true;
            }else if(urlKey.toLowerCase().contains(".bmp")){
                contentType = "image/bmp";
                isImage = true;
            }else if(urlKey.toLowerCase().contains(".webp")){
                contentType = "image/webp";
                isImage = true;
            }else{
                contentType = URLConnection.guessContentTypeFromName(fileName);
            }

            try{
                out.write("HTTP/1.0 200 OK\r\n");            
                out.write("Cache-Control: max-age=86400\r\n");
                out.write("Content-Type: " + contentType + "\r\n");
                out.write("Content-Length: " + content.length + "\r\n");
                out.write("\r\n");
                out.flush();
                // Headers go through the PrintWriter and are flushed first so they reach the
                // socket before the raw body bytes written on the same stream.
                outBytes.write(content, 0, content.length);
                out.flush();    
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
    
    private void sendFileNotFound(){
        out.write("HTTP/1.0 404 Not Found\r\n");
        out.write("\r\n");
        out.flush();
    }
    
    private boolean tryToFindAndServeContent(String url, String fileName){
        boolean match=false;
        String urlKey="";
        
        //check if content is already in the cache
        for(String key: dataCache.keySet()){
            // Keys are compared after trimming, so the matching original key is kept for the later
            // cache lookup.
            if(url.equals(key.trim())){
                match=true;
                urlKey=key;
                break;
            }
        }
            
        if(match){
            System.out.println("Found in cache! URL: " + url);
            serveFileToBrowser(urlKey, fileName);
        }
        
        return match;
    }
    

            
}

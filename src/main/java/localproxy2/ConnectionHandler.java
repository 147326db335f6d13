/*
 * Keeps one connection to a remote proxy node and moves requests to it and content back from it.
 * run first connects and exchanges HELLO, which records the round-trip time, then polls the shared
 * ConnectionParams every 5 ms. While there is no unserved request, it sends IAMALIVE now and then.
 * When a request is set, it sends the URL, Accept and User-Agent lines, reads back a run of
 * url/content records into the shared cache, and marks the request served so that waiting browser
 * handlers can stop. Any IOException sets the node as not alive, which ends the loop and closes
 * the socket.
 */
package localproxy2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ConnectionHandler implements Runnable {
		
    /**
     * Shared with other threads: they set the current request here, and this thread writes the
     * alive status, distance and served flag back.
     */
    ConnectionParams params;
    private Socket clientSocket;
    ConcurrentHashMap<String, byte[]> dataCache;
    /**
     * Both streams are created only by connect(), so the loop in run uses them only after a
     * connect that succeeded.
     */
    DataInputStream dis;
    PrintWriter outToServer;
    
    /**
     * The constructor opens nothing; the socket is made in run.
     */
    public ConnectionHandler(ConnectionParams params, ConcurrentHashMap<String, byte[]> dataCache){        
        this.params=params;
        this.dataCache=dataCache;
    }

    @Override
    public void run() {
        try {                        
            System.out.println("Trying to connect " + params.getIpAddress() + ":" + params.getPort());
            connect();
            System.out.println("Connected to intermediate node " + params.getIpAddress() + ":" + params.getPort());
            // Alive status is 1 only after connect, including the HELLO exchange, completed; any
            // IOException marks it 0, closes the socket and the thread ends.
            params.setIsNodeAlive(1);
        } catch(IOException ex){    
            params.setIsNodeAlive(0);
        }
        if(params.getIsNodeAlive()==1){
            long keepaliveCounter=0, totalSize;
            int sizeOfFile, sizeOfNextUrlStr;
            String url;
            byte[] file, urlStr;
            while(params.getIsNodeAlive()==1){
                                                
                // The counter grows by 5 per idle 5 ms tick, so with a threshold of 1000 the first
                // IAMALIVE goes out on the 201st idle tick (1005 > 1000), and the counter then
                // restarts from zero.
                if(params.getCurrentRequest()==null || params.isRequestServed()){
                    keepaliveCounter += 5;
                    if(keepaliveCounter > Constants.KEEP_ALIVE_THRESHOLD){
                        outToServer.println("IAMALIVE");
                        outToServer.flush();
                        keepaliveCounter=0;
                    }                  
                }else{                                     
                    System.out.println("@@@@@ Request: " + params.getCurrentRequest() + " sent to remote proxy at " + System.currentTimeMillis());
                    outToServer.println(params.getCurrentRequest());
                    outToServer.println(params.getAccept());
                    outToServer.println(params.getUserAgent()); 
                    outToServer.flush();
                    // This is called after the request lines are flushed and before the blocking
                    // read of the reply.
                    params.setCurrentRequestRead();
                    try {

                        // read the response
                        sizeOfNextUrlStr = dis.readInt();
                        totalSize=0;
                        while (sizeOfNextUrlStr!=-1){
                            urlStr = readBytes(dis, sizeOfNextUrlStr);
                            url = new String(urlStr);                            
                            sizeOfFile = dis.readInt();
                            // A content length of zero or less stores an empty array, which the
                            // browser side answers with a 404.
                            if(sizeOfFile>0){
                                file = readBytes(dis, sizeOfFile);
                            }else{
                                file= new byte[0];
                            }
                            // A URL that is already present is replaced by the newer content.
                            dataCache.put(url, file);
                            System.out.println("Url: " + url + " received, size: " + file.length + " at " + System.currentTimeMillis());
                            sizeOfNextUrlStr = dis.readInt();
                            totalSize +=file.length;
                        }
                        System.out.println("#####All content received for request " + params.getCurrentRequest() + "#####");
                        System.out.println("#@#@" + totalSize + "#@#@");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A dropped link or a bad size leaves the stream unusable: the node is no
                        // longer alive and the loop ends.
                        params.setIsNodeAlive(0);
                    }
                    // The request is marked served even after a read failure, so that browser
                    // handlers polling this flag stop waiting.
                    params.setRequestServed(true);
                    // Skipping the sleep lets the next request be picked up at once.
                    continue;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached once the node is not alive, after a failed connect or a lost link.
        try{
            clientSocket.close();
        }catch(IOException ex){}
    }
    private void connect() throws IOException{
        clientSocket = new Socket();
        clientSocket.setReceiveBufferSize(1024000);
        clientSocket.setSendBufferSize(1024000);
        clientSocket.setTcpNoDelay(true);
        SocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(params.getIpAddress()), params.getPort());
        clientSocket.connect(sockaddr);
        dis = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
        outToServer = new PrintWriter(clientSocket.getOutputStream());
    
        // t1 is taken before the flush, so the measured time covers sending HELLO and waiting for
        // the first 4 bytes of the reply.
        outToServer.println("HELLO");
        long t1, t2, distance;
        
        t1 = System.currentTimeMillis();
        outToServer.flush();           
        
        int helloSize = dis.readInt();
        t2 = System.currentTimeMillis();
        
        //round-trip delay to the remote proxy
        distance = t2-t1;
        // This is the round trip in milliseconds; the minimum-RTT choice in the browser handler
        // skips a distance of 0.
        params.setDistance(distance);
        
        int counter=0;
        // The HELLO payload is read and discarded in chunks of at most 1000 bytes; for example,
        // 2500 bytes are read as 1000, 1000 and then 500.
        while(counter<helloSize){
            byte[] hello;
            if(helloSize-counter>1000){
                hello = new byte[1000];
                counter+=1000;
            }else{
                hello = new byte[helloSize-counter];
                counter = helloSize;
            }
            dis.readFully(hello);
        }

    }
    
    /**
     * This reads exactly size bytes or throws: a negative size is rejected, and readFully throws
     * EOFException if the stream ends first.
     */
    private static byte[] readBytes(DataInputStream dis, int size) throws IOException {
        if(size < 0){
            throw new IOException("Invalid size: " + size);
        }
        // Capping the initial capacity at 8192 means a large declared size is not allocated before
        // its bytes actually arrive.
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] buffer = new byte[8192];
        int remaining = size;
        while(remaining > 0){
            int chunk = Math.min(buffer.length, remaining);
            dis.readFully(buffer, 0, chunk);
            data.write(buffer, 0, chunk);
            remaining -= chunk;
        }
        return data.toByteArray();
    }
    
    /**
     * Inflates zlib data; input that ends before the zlib stream does, or that needs a preset
     * dictionary, throws a DataFormatException.
     */
    public static byte[] decompress(byte[] data) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[1024 * 100];
        try{
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // A zero count while more input or a dictionary is needed means the inflater
                // cannot make progress, so throwing here keeps the loop from spinning forever.
                if(count == 0 && (inflater.needsInput() || inflater.needsDictionary())){
                    throw new DataFormatException("Incomplete zlib data");
                }
                outputStream.write(buffer, 0, count);
            }
        }finally{
            // end() releases the inflater's native memory even when inflation throws.
            inflater.end();
        }
        outputStream.close();
        return outputStream.toByteArray();
    }


}

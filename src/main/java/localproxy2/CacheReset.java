/*
 * Listens on port 8081 for the life of the program; each accepted connection is closed at once and
 * empties the shared content cache, so connecting alone is the signal and no data is read.
 */
package localproxy2;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class CacheReset implements Runnable{
    private ConcurrentHashMap<String, byte[]> dataCache;
    public CacheReset(ConcurrentHashMap<String, byte[]> dataCache){
        this.dataCache=dataCache;
    }
    public void run(){
        try{
            ServerSocket cacheResetSocket = new ServerSocket(8081);

            Socket sock;
            //every connection on this port triggers a cache reset
            while(true){
                sock = cacheResetSocket.accept();
                sock.close();
                //Clears cache data
                dataCache.clear();
                // Clearing drops every cached byte array, and a garbage collection is requested so
                // that memory can be reclaimed.
                System.gc();
                System.out.println("Cache reset");
            }
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }
}

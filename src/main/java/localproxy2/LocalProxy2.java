/*
 * Starts the local proxy: it runs the TCP tuning commands and loads the region-to-node and
 * domain-to-region property files. It then starts one ConnectionPoolHandler per region and waits
 * until every pool status is 0 or 1, exiting if none is 1. Next it listens on port 8080, starts
 * the cache reset listener, and hands each browser connection to a BrowserRequestHandler on the
 * same thread pool. Failure at any of these startup stages exits with status 1.
 */
package localproxy2;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalProxy2 {
    
    private static HashMap<String, ConnectionPoolParams> regionNodeMap;
    private static HashMap<String, String> domainRegionMap;
    /**
     * The cache is concurrent because connection threads fill it while browser handlers read it
     * and the reset thread clears it; the two HashMaps are filled before any thread starts.
     */
    private static ConcurrentHashMap<String, byte[]> dataCache;
    
    private static ServerSocket localProxy = null;

    public static void main(String[] args) {
        regionNodeMap = new HashMap<>();
        domainRegionMap = new HashMap<>();
        dataCache = new ConcurrentHashMap<>();
        
        // This creates the singleton on the main thread before any worker thread can call
        // getInstance.
        Constants.getInstance();
        
        //modify tcp parameters once at startup, so that connections do not slow down after being idle
        try{
            modifyTCPParams();
        }catch(Exception ex){            
            System.err.println("Unable to modify TCP params... exiting");
            System.exit(1);
        }
        
        //Load file with intermediate nodes
        try{
            loadNodesFromProperties();
            loadDomainRegionMap();
        }catch(IOException ex){
            System.err.println("Unable to load properties file... exiting");
            System.exit(1);
        }
                
        ExecutorService threadPool = Executors.newCachedThreadPool();
        
        //start an intermediate connection thread for each region
        regionNodeMap.keySet().forEach((region) -> {
            threadPool.submit(new ConnectionPoolHandler(regionNodeMap.get(region), dataCache));
        });    
        
        boolean initializationDone = false;
        int total_counter, success_counter=0;
        ConnectionPoolParams poolParams;

        //wait until all intermediate connections are initialized (successfully connected or discarded)
        
        while(!initializationDone){
            // The wait ends only when every region's status is 0 or 1; for example, statuses 1, 0
            // and 1 give a total of 3 of 3 and 2 successes. On a pass where it has not ended,
            // success_counter is reset, so only the final pass counts. An empty map ends the wait
            // at once with zero successes.
            total_counter=0;    
            
            for(String region: regionNodeMap.keySet()){
                poolParams = regionNodeMap.get(region);
                
                if(poolParams.getConnectionPoolStatus()==0)
                    total_counter++;
                else if(poolParams.getConnectionPoolStatus()==1){
                    total_counter++;                    
                    success_counter++;
                }
            }
            if(total_counter==regionNodeMap.size()){
                initializationDone=true;
            }else{
                success_counter = 0;
                try{
                    Thread.sleep(5);
                }catch(InterruptedException ex){
                    ex.printStackTrace();
                }
            }
        }
        
        
        if(success_counter>0){
            System.out.println("Number of active intermediate nodes: " + success_counter);    
        }else{
            System.err.println("No active intermediate node... exiting");
            System.exit(1);
        }
         
        try{
            //Start to listen connections from the browser
            localProxy = new ServerSocket(Constants.CLIENT_PROXY_PORT);           
        }catch(IOException ex){
            System.err.println("Unable to start local proxy service... exiting");
            System.exit(1);
        }        
        Thread cacheResetThread = new Thread(new CacheReset(dataCache));
        cacheResetThread.start();
        
        ExecutorService localThreadPool = Executors.newCachedThreadPool();
        while(true){
            try{
                // accept blocks until a browser connects, and each handler closes its socket when
                // it is done.
                threadPool.submit(new BrowserRequestHandler(localProxy.accept(), regionNodeMap, domainRegionMap, dataCache));
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
    }
  
    private static void loadNodesFromProperties() throws IOException{
        Properties properties = new Properties();
        try(FileInputStream in = new FileInputStream(Constants.REGION_NODE_MAPPING_FILE)){
            properties.load(in);
        }
        
        Enumeration e = properties.propertyNames();
        String region, nodeDesc;       
        String[] parts;
        ConnectionPoolParams params;
        
        while (e.hasMoreElements()) {
            region = (String) e.nextElement();
            nodeDesc = properties.getProperty(region);
            // Each value has the form host:port, so nodehost:9000 gives host nodehost and port
            // 9000.
            parts = nodeDesc.split(":");
            
            params = new ConnectionPoolParams(parts[0], Integer.parseInt(parts[1]));
            
            regionNodeMap.put(region, params);
        }
    }
    
    private static void loadDomainRegionMap() throws IOException{
        Properties properties = new Properties();
        try(FileInputStream in = new FileInputStream(Constants.DOMAIN_REGION_MAPPING_FILE)){
            properties.load(in);
        }
        
        Enumeration e = properties.propertyNames();
        String domain, region;

        while (e.hasMoreElements()) {
            domain = (String) e.nextElement();
            region = properties.getProperty(domain);

            // Domain keys are later matched as substrings of the request URL.
            domainRegionMap.put(domain, region);
        }
    }
    
    private static void modifyTCPParams() throws IOException, InterruptedException, Exception{
        for(String command: Constants.getInstance().getTcpModCommands()){
            System.out.println("command executed:" + command);
            // Running the commands through bash -c lets the shell parse the quoted multi-value
            // settings inside them.
            Process p = Runtime.getRuntime().exec(new String[]{"bash", "-c", command});
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String line;
            // Only the first stderr line is read; if any exists it is printed and startup fails
            // before waitFor is reached.
            if ( (line = br.readLine()) != null){
                System.out.println("#####"+line);
                throw new Exception("Command execution error");
            }
            p.waitFor();
            
        }
    }
}

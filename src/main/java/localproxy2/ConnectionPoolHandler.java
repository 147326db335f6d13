package localproxy2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a pool: a ConnectionHandler thread for the master and for each slave, the pool status once
 * the master's connect has ended, then hands each pending URL to a free connected slave until the
 * master is lost, which makes the pool inactive.
 */
public class ConnectionPoolHandler implements Runnable {

    private final ConnectionPoolParams poolParams;
    private final ConcurrentHashMap<String, byte[]> dataCache;

    public ConnectionPoolHandler(ConnectionPoolParams poolParams, ConcurrentHashMap<String, byte[]> dataCache){
        this.poolParams=poolParams;
        this.dataCache=dataCache;
    }

    @Override
    public void run() {
        ConnectionParams master = poolParams.getMasterConnParams();
        new Thread(new ConnectionHandler(master, dataCache)).start();
        for(ConnectionParams slave: poolParams.getSlaveConnParams()){
            new Thread(new ConnectionHandler(slave, dataCache)).start();
        }
        try{
            // Polls every 5 ms while isNodeAlive is still -1, the value before the master's
            // connect has ended.
            while(master.getIsNodeAlive()!=0 && master.getIsNodeAlive()!=1){
                Thread.sleep(5);
            }
            poolParams.setConnectionPoolStatus(master.getIsNodeAlive());
            // Only this thread takes from the queue, so a URL is removed once a slave has taken it.
            while(master.getIsNodeAlive()==1){
                // Peek, not poll: the URL leaves the queue only once a slave has accepted it. If
                // no slave is free, it stays at the head and blocks the URLs behind it.
                String url = poolParams.getPendingRequests().peek();
                if(url!=null){
                    for(ConnectionParams slave: poolParams.getSlaveConnParams()){
                        // Object requests carry no Accept or User-Agent.
                        if(slave.getIsNodeAlive()==1 && slave.setCurrentRequest(url, null, null)){
                            poolParams.getPendingRequests().poll();
                            break;
                        }
                    }
                }
                Thread.sleep(5);
            }
            // URLs still queued stay there, but isRequestPending stops counting them once the
            // status is 0.
            poolParams.setConnectionPoolStatus(0);
        }catch(InterruptedException ex){
            ex.printStackTrace();
        }
    }
}

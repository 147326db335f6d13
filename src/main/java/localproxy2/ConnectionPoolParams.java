package localproxy2;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One region's node: a master connection for page requests, Constants.SLAVE_CONNS_PER_DAEMON slave
 * connections for object requests, and the object URLs waiting for a slave.
 */
public class ConnectionPoolParams {

    private final ConnectionParams masterConnParams;
    /**
     * All slaves share the master's address and port, each with its own connection state.
     */
    private final ConnectionParams[] slaveConnParams = new ConnectionParams[Constants.SLAVE_CONNS_PER_DAEMON];
    private final ConcurrentLinkedQueue<String> pendingRequests = new ConcurrentLinkedQueue<>();
    // -1 while the pool is being set up, then 1 while its master is connected, 0 once it is not
    private volatile int connectionPoolStatus = -1;

    public ConnectionPoolParams(String ipAddress, int port){
        masterConnParams = new ConnectionParams(ipAddress, port);
        for(int i=0; i<slaveConnParams.length; i++){
            slaveConnParams[i] = new ConnectionParams(ipAddress, port);
        }
    }

    public ConnectionParams getMasterConnParams(){
        return masterConnParams;
    }

    public ConnectionParams[] getSlaveConnParams(){
        return slaveConnParams;
    }

    public int getConnectionPoolStatus(){
        return connectionPoolStatus;
    }

    public void setConnectionPoolStatus(int connectionPoolStatus){
        this.connectionPoolStatus=connectionPoolStatus;
    }

    public void addPendingRequests(String url){
        pendingRequests.add(url);
    }

    public ConcurrentLinkedQueue<String> getPendingRequests(){
        return pendingRequests;
    }

    /** True while the URL waits for a slave of an active pool, or a connection is still fetching it. */
    public boolean isRequestPending(String url){
        // && binds tighter than ||, so queued URLs count only while the status is 1. The master
        // serving the URL counts in any status.
        if(connectionPoolStatus==1 && pendingRequests.contains(url) || masterConnParams.isServing(url)){
            return true;
        }
        for(ConnectionParams slave: slaveConnParams){
            if(slave.isServing(url)){
                return true;
            }
        }
        return false;
    }

    /** Returns false while the master connection is still serving another request. */
    public boolean setCurrentMasterRequest(String url, String accept, String userAgent){
        return masterConnParams.setCurrentRequest(url, accept, userAgent);
    }
}

package localproxy2;

/**
 * One connection to an intermediate node and the request it carries. The connection is IDLE while
 * its last request is served and BUSY from taking a new one until that one is served.
 */
public class ConnectionParams {

    private final String ipAddress;
    private final int port;
    // -1 until connect has ended, then 1 if it connected, 0 if it failed
    private volatile int isNodeAlive = -1;
    private volatile long distance;
    private String currentRequest, accept, userAgent;
    /**
     * Starts IDLE, so the first setCurrentRequest on a new connection is taken.
     */
    private volatile String connectionStatus = Constants.CONNECTION_STATUS_IDLE;

    public ConnectionParams(String ipAddress, int port){
        this.ipAddress=ipAddress;
        this.port=port;
    }

    public String getIpAddress(){
        return ipAddress;
    }

    public int getPort(){
        return port;
    }

    public int getIsNodeAlive(){
        return isNodeAlive;
    }

    public void setIsNodeAlive(int isNodeAlive){
        this.isNodeAlive=isNodeAlive;
    }

    public long getDistance(){
        return distance;
    }

    public void setDistance(long distance){
        this.distance=distance;
    }

    /**
     * Takes a request only while the last one is served; the status is written last, so a
     * connection that sees BUSY also sees the request.
     */
    public synchronized boolean setCurrentRequest(String url, String accept, String userAgent){
        // A BUSY connection refuses the request and the caller keeps it; the pool handler leaves
        // the URL at the head of its queue.
        if(!isRequestServed()){
            return false;
        }
        this.currentRequest=url;
        this.accept=accept;
        this.userAgent=userAgent;
        connectionStatus = Constants.CONNECTION_STATUS_BUSY;
        return true;
    }

    public String getCurrentRequest(){
        return currentRequest;
    }

    public String getAccept(){
        return accept;
    }

    public String getUserAgent(){
        return userAgent;
    }

    /** The request is on the wire: the connection stays BUSY until it is served. */
    public void setCurrentRequestRead(){
        setRequestServed(false);
    }

    /** True while this connection is alive and still serving the given URL. */
    public boolean isServing(String url){
        // A connection that failed or has not connected yet never counts as serving, even while
        // BUSY. url must not be null; currentRequest is null until the first request.
        return isNodeAlive==1 && !isRequestServed() && url.equals(currentRequest);
    }

    public boolean isRequestServed(){
        return connectionStatus.equals(Constants.CONNECTION_STATUS_IDLE);
    }

    /**
     * Synchronized with setCurrentRequest, so a status change cannot fall between that method's
     * check and its write.
     */
    public synchronized void setRequestServed(boolean requestServed){
        connectionStatus = requestServed ? Constants.CONNECTION_STATUS_IDLE : Constants.CONNECTION_STATUS_BUSY;
    }
}

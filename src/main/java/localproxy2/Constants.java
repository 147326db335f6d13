/*
 * Holds fixed settings, and a lazily created single instance that splits the bypass and
 * audio/video lists on commas once and hands out the resulting arrays.
 */
package localproxy2;

public class Constants {
    
    //resources
    public static final String REGION_NODE_MAPPING_FILE = "intermediate_nodes.list";
    public static final String DOMAIN_REGION_MAPPING_FILE = "domain_region.map";
   
    //numbers
    public static final long KEEP_ALIVE_THRESHOLD = 1000;
    
    public static final boolean IS_COMPRESSION_ENABLED = false;
    public static final boolean IS_TCP_PARAM_MOD_ENABLED = true;
    public static final int CLIENT_PROXY_PORT = 8080;    
    public static final String CONNECTION_STATUS_BUSY = "BUSY";
    public static final String CONNECTION_STATUS_IDLE = "IDLE";
    public static final int SLAVE_CONNS_PER_DAEMON = 3;    
    
    //domains
    public static final boolean IS_BYPASS_LIST_ENABLED = true;
    /**
     * A URL is bypassed when its lowercased form contains any of these entries, and a bypassed URL
     * is answered with a 404 instead of being fetched.
     */
    public static final String BYPASS_LIST = "https://,google,gstatic,.youtube.,cloudfront,s3.amazonaws,images-amazon,media-imdb,.ytimg.,akamai,.files.,analytics,static,.woff,.woff2,.ttf,cdn";
    private final String[] bypassPatterns;
    
    //multimedia
    public static final boolean IS_AUDIO_VIDEO_ENABLED = false;
    public static final String AUDIO_VIDEO_FORMATS = ".3gp,.mp3,.raw,.wav,.flv,.avi,.mov,.wmv,.mp4,.m4p,.mpg,.mp2,.mpeg,.3g2,.f4v,.f4p,.f4a,.f4b";
    private final String[] audioVideoFormats;
    
    
    private static Constants instance = null;
    
    /**
     * Each command is run through bash -c at startup, and any output on stderr aborts startup.
     */
    private final String[] tcpModCommands = {"sudo sysctl -w net.ipv4.tcp_slow_start_after_idle=0","sudo sysctl -w net.ipv4.tcp_wmem='4096 212992 8388608'", "sudo sysctl -w net.ipv4.tcp_rmem='4096 212992 8388608'", "sudo sysctl -w net.ipv4.tcp_mem='8388608 8388608 8388608'", "sudo sysctl -w net.core.rmem_default=212992", "sudo sysctl -w net.core.rmem_max=8388608", "sudo sysctl -w net.core.wmem_default=212992", "sudo sysctl -w net.core.wmem_max=8388608"};
    
    protected Constants(){
        // The split does not trim, so a space next to a comma would become part of a pattern.
        this.bypassPatterns = BYPASS_LIST.split(",");
        this.audioVideoFormats = AUDIO_VIDEO_FORMATS.split(",");
    }   
    
    /**
     * The instance is created on the first call and the same object is returned from then on.
     */
    public static Constants getInstance(){
        if(instance==null){
            instance = new Constants();
        }
        return instance;
    }

    public String[] getBypassPatterns(){
        return this.bypassPatterns;
    }  

    public String[] getTcpModCommands(){
        return this.tcpModCommands;
    } 
    
    public String[] getAudioVideoFormats(){
        return this.audioVideoFormats;
    } 
}

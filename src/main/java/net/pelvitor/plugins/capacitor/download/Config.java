package net.pelvitor.plugins.capacitor.download;

/**
 * Constant values
 * 
 */

public class Config {
	
    /**
     * 8 * 1024 = 8192 bytes per read.
     */
    public final static int BUFFER_SIZE = 8 * 1024;
    
    /**
     * Both timeouts are in milliseconds: 15 * 1000 = 15 seconds.
     */
    public final static int CONNECTION_RESPONSE_TIMEOUT = 15 * 1000; // the normal response time from server before sending the response
    
    public final static int CONNECTION_TIMEOUT = 15 * 1000; // just connect timeout before there is a response
}

/*
 * Loads key/value string pairs from Res.contents into a map and exposes lookup plus fixed
 * constants, some of which are resolved through that map at class load.
 */
package com.rennemex.QLUtils;

import java.util.HashMap;

public class HBAConstants {
    static HashMap resMap = new HashMap();
    // Populated before the constants below that look up resMap
    static{
            for(int i = 0; i < Res.contents.length; i++){
                // Column 0 is the key and column 1 the value; a repeated key keeps the later row.
                resMap.put(Res.contents[i][0], Res.contents[i][1]);
            }
    }
	
	public static String getString(String key){
			// An unknown key returns null, and a value that is not a String throws
			// ClassCastException.
			return (String)resMap.get(key);
	}
	
	// Host Node handling
	public static final String LAST_CONNECTED_HOST = getString("node_last_host_connected");
	
	public static final int MIN_POLLING_INTERVAL = 1;
	public static final int MAX_POLLING_INTERVAL = 3600;
	
    public static final int UNIQUE_LUN_NAME_LENGTH = 8;
    
    public static final boolean ISCSI_IPV6_SUPPORT = false;
        
}

/*
 * Map of BluetoothObject values keyed by String that trims its oldest-inserted entry after each
 * insertion.
 */
package com.elvovia.proximity;

import java.util.LinkedHashMap;
import java.util.Map;

public class TimedBOMap extends LinkedHashMap<String,BluetoothObject>{

	private static final long serialVersionUID = 1L;
	
		   @Override
		    protected boolean removeEldestEntry(Map.Entry<String,BluetoothObject> eldest) {
		        if(!eldest.getValue().isActive()) return true;
		        // Entries beyond an inactive eldest stay, so this cap keeps at most 999 entries.
		        return size() >= 1000;
		    }
		
		
}

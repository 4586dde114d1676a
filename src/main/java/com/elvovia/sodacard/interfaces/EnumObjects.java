/*
 * Groups two enums: connection states, and whether a data view has internet, no data or data.
 */
package com.elvovia.sodacard.interfaces;

public class EnumObjects {
    public enum CONNECTION_STATUS{
        CONNECTING,
        CONNECT_SUCCESS,
        RECONNECT
    }

    public enum DataStatusMode{
        NO_INTERNET,
        NO_DATA,
        HAS_DATA
    }
}

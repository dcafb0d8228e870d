/*
 * Stamp for addStamp; path starts null and resizable starts false.
 */
package com.welvavia.rtc.api;

public class WBStamp {
    public String stampId = "";
    public String path;
    public boolean resizable = false;
}

/*
 * Document details returned by getFileInfo; the strings start empty and creator starts at zero.
 */
package com.welvavia.rtc.api;

public class WBDocInfo {
    public String fileId = "";
    public String name = "";
    public long creator;
}

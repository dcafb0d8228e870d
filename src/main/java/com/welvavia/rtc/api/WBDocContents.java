/*
 * Describes a document for addDoc; name and docId start empty, and urls starts null.
 */
package com.welvavia.rtc.api;

import java.util.List;

public class WBDocContents {
    public String name = "";
    public String docId = "";
    public List<String> urls;
}

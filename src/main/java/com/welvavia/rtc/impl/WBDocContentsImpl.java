/*
 * Holds a document's name, page URLs and id, which native code reads through the annotated
 * getters. Fields start as empty strings and an empty list.
 */
package com.welvavia.rtc.impl;

import java.util.ArrayList;
import java.util.List;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

public class WBDocContentsImpl {
    private String name = "";
    private List<String> urls = new ArrayList<>();
    private String docId = "";

    @CalledByNative
    @Keep
    public String getName() {
        return name;
    }

    @CalledByNative
    @Keep
    public List<String> getUrls() {
        return urls;
    }

    @CalledByNative
    @Keep
    public String getDocId() {
        return docId;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getUrls.
     */
    void setUrls(List<String> urls) {
        this.urls = urls;
    }

    void setDocId(String docId) {
        this.docId = docId;
    }
}

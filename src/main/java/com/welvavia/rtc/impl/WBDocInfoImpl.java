/*
 * Describes a whiteboard document by file id, name and creator user id, defaulting to empty
 * strings and 0. Its setters are marked for native calls too, so native code can fill an instance
 * directly and read it back.
 */
package com.welvavia.rtc.impl;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

public class WBDocInfoImpl {
    private String fileId = "";
    private String name = "";
    private long creator = 0;

    @CalledByNative
    @Keep
    public String getFileID() {
        return fileId;
    }

    @CalledByNative
    @Keep
    public String getName() {
        return name;
    }

    @CalledByNative
    @Keep
    public long getCreator() {
        return creator;
    }

    @CalledByNative
    @Keep
    void setFileID(String fileID) {
        this.fileId = fileID;
    }

    @CalledByNative
    @Keep
    void setName(String name) {
        this.name = name;
    }

    @CalledByNative
    @Keep
    void setCreator(long creator) {
        this.creator = creator;
    }

}

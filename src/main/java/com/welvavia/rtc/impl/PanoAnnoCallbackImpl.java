/*
 * Callbacks for snapshot completion, reporting ec and name, and for annotation role changes.
 */
package com.welvavia.rtc.impl;

public interface PanoAnnoCallbackImpl {
    void onSnapshotComplete(int ec, String name);

    void onAnnoRoleChanged(int role);
}

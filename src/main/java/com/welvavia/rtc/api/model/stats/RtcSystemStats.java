/*
 * Carries CPU usage, memory usage, total physical memory and working set size.
 */
package com.welvavia.rtc.api.model.stats;

public class RtcSystemStats {
    public int totalCpuUsage;
    public int memoryUsage;
    public long totalPhysMemory;
    public long workingSetSize;
}

/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

import java.lang.management.ManagementFactory;

/**
 * The heap and its settings.
 */
public class MemorySystem {

    private final GarbageCollector m_garbageCollector = new GarbageCollector();
    private long m_suggestedHeapSize;
    private boolean m_exitOnOutOfMemory;
    private boolean m_heapSizeLocked;

    MemorySystem() {}

    public long getTotalHeapSize() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted();
    }

    public long getUsedHeapSize() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    /**
     * Suggests a heap size. The JDK can't resize its heap at run time, so it is only kept.
     */
    public void suggestHeapSize(long size) {
        m_suggestedHeapSize = size;
    }

    public void setExitOnOutOfMemory(boolean exit) {
        m_exitOnOutOfMemory = exit;
    }

    public boolean isExitOnOutOfMemory() {
        return m_exitOnOutOfMemory;
    }

    public void setHeapSizeLocked(boolean locked) {
        m_heapSizeLocked = locked;
    }

    public boolean isHeapSizeLocked() {
        return m_heapSizeLocked;
    }

    public GarbageCollector getGarbageCollector() {
        return m_garbageCollector;
    }
}

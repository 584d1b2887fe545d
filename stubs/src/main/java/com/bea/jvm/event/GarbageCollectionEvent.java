/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm.event;

/**
 * A garbage collection, its start and end in milliseconds since the epoch.
 */
public class GarbageCollectionEvent {

    private final long m_startTime;
    private final long m_endTime;

    public GarbageCollectionEvent(long startTime, long endTime) {
        m_startTime = startTime;
        m_endTime = endTime;
    }

    public long getStartTime() {
        return m_startTime;
    }

    public long getEndTime() {
        return m_endTime;
    }
}

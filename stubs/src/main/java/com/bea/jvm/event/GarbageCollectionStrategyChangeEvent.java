/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm.event;

import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.GarbageCollector;

/**
 * A change of the garbage collector's current strategy.
 */
public class GarbageCollectionStrategyChangeEvent {

    private final long m_time;
    private final GarbageCollectionStrategy m_previous;
    private final GarbageCollectionStrategy m_next;

    public GarbageCollectionStrategyChangeEvent(GarbageCollector source, long time,
            GarbageCollectionStrategy previous, GarbageCollectionStrategy next) {
        m_time = time;
        m_previous = previous;
        m_next = next;
    }

    public long getTime() {
        return m_time;
    }

    public GarbageCollectionStrategy getPrevious() {
        return m_previous;
    }

    public GarbageCollectionStrategy getNext() {
        return m_next;
    }
}

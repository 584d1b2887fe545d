/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;
import com.bea.jvm.event.GarbageCollectionStrategyChangeEvent;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * The garbage collector: the JDK's collections, and the strategies JRockit could switch between, kept as state.
 */
public class GarbageCollector implements NotificationListener {

    private final List<GarbageCollectionStrategy> m_strategies = new ArrayList<GarbageCollectionStrategy>();
    private GarbageCollectionStrategy m_strategy;
    private long m_nurserySize = -1;
    private boolean m_listening;
    private final List<GarbageCollectionListener> m_listeners = new CopyOnWriteArrayList<GarbageCollectionListener>();
    private final List<GarbageCollectionStrategyChangeListener> m_changeListeners =
        new CopyOnWriteArrayList<GarbageCollectionStrategyChangeListener>();

    GarbageCollector() {
        String[] ways = {"parallel", "concurrent"};
        for (String generational : new String[] {"true", "false"}) {
            for (String mark : ways) {
                for (String sweep : ways) {
                    Properties properties = new Properties();
                    properties.setProperty("generational", generational);
                    properties.setProperty("mark", mark);
                    properties.setProperty("sweep", sweep);
                    m_strategies.add(new GarbageCollectionStrategy(("true".equals(generational) ? "Generational" : "Single space")
                        + ", " + mark + " mark, " + sweep + " sweep", properties));
                }
            }
        }
        m_strategy = m_strategies.get(0);
    }

    public long getTotalGarbageCollectionCount() {
        long count = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            count += Math.max(0, bean.getCollectionCount());
        }
        return count;
    }

    public synchronized void addGarbageCollectionListener(GarbageCollectionListener listener) {
        if (!m_listening) {
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                ((NotificationEmitter) bean).addNotificationListener(this, null, null);
            }
            m_listening = true;
        }
        m_listeners.add(listener);
    }

    public void removeGarbageCollectionListener(GarbageCollectionListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * Tells the listeners of a collection the JDK reports.
     */
    public void handleNotification(Notification notification, Object handback) {
        if (GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(notification.getType())) {
            GcInfo info = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData()).getGcInfo();
            long start = JVMFactory.getJVM().getStartTime();
            GarbageCollectionEvent event = new GarbageCollectionEvent(start + info.getStartTime(), start + info.getEndTime());
            for (GarbageCollectionListener listener : m_listeners) {
                listener.onGarbageCollection(event);
            }
        }
    }

    public Collection<GarbageCollectionStrategy> getGarbageCollectionStrategies() {
        return new ArrayList<GarbageCollectionStrategy>(m_strategies);
    }

    public synchronized GarbageCollectionStrategy getGarbageCollectionStrategy() {
        return m_strategy;
    }

    /**
     * Makes the strategy current and tells the change listeners.
     */
    public void suggestGarbageCollectionStrategy(GarbageCollectionStrategy strategy) {
        GarbageCollectionStrategy previous;
        synchronized (this) {
            previous = m_strategy;
            m_strategy = strategy;
        }
        GarbageCollectionStrategyChangeEvent event =
            new GarbageCollectionStrategyChangeEvent(this, System.currentTimeMillis(), previous, strategy);
        for (GarbageCollectionStrategyChangeListener listener : m_changeListeners) {
            listener.onGarbageCollectionStrategyChange(event);
        }
    }

    public void addGarbageCollectionStrategyChangeListener(GarbageCollectionStrategyChangeListener listener) {
        m_changeListeners.add(listener);
    }

    public void removeGarbageCollectionStrategyChangeListener(GarbageCollectionStrategyChangeListener listener) {
        m_changeListeners.remove(listener);
    }

    /**
     * @return the nursery's size: the one set, else the young generation's committed size
     * @throws NotAvailableException if the current strategy is not generational
     */
    public synchronized long getNurserySize() {
        checkNursery();
        if (m_nurserySize >= 0) {
            return m_nurserySize;
        }
        long size = 0;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getName().contains("Eden") || pool.getName().contains("Survivor")) {
                size += pool.getUsage().getCommitted();
            }
        }
        return size;
    }

    /**
     * @throws NotAvailableException if the current strategy is not generational
     */
    public synchronized void setNurserySize(long size) {
        checkNursery();
        m_nurserySize = size;
    }

    private void checkNursery() {
        if (!"true".equals(m_strategy.getStrategyProperties().getProperty("generational"))) {
            throw new NotAvailableException("The current strategy has no nursery.");
        }
    }
}

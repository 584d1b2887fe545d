/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

import java.lang.management.ManagementFactory;
import java.util.Map;

/**
 * The JVM's threads.
 */
public class ThreadSystem {

    ThreadSystem() {}

    public int getTotalThreadCount() {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }

    public int getDaemonThreadCount() {
        return ManagementFactory.getThreadMXBean().getDaemonThreadCount();
    }

    /**
     * @return every live thread and its stack
     */
    public String getThreadStackDump() {
        StringBuffer buf = new StringBuffer();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            buf.append('"').append(thread.getName()).append('"').append(thread.isDaemon() ? " daemon" : "")
                .append(" prio=").append(thread.getPriority()).append(' ').append(thread.getState()).append('\n');
            for (StackTraceElement frame : entry.getValue()) {
                buf.append("    at ").append(frame).append('\n');
            }
            buf.append('\n');
        }
        return buf.toString();
    }
}

/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

/**
 * The machine's physical memory, in bytes.
 */
public class PhysicalMemory {

    PhysicalMemory() {}

    public long getTotalMemory() {
        return Machine.getOperatingSystem().getTotalMemorySize();
    }

    public long getUsedMemory() {
        return getTotalMemory() - Machine.getOperatingSystem().getFreeMemorySize();
    }
}

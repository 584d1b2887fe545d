/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.management.OperatingSystemMXBean;

/**
 * The machine the JVM runs on.
 */
public class Machine {

    private final List<CPU> m_cpus;

    Machine() {
        List<CPU> cpus = new ArrayList<CPU>();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            cpus.add(new CPU());
        }
        m_cpus = Collections.unmodifiableList(cpus);
    }

    static OperatingSystemMXBean getOperatingSystem() {
        return (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    }

    /**
     * @return one CPU a processor, the same objects each time
     */
    public List<CPU> getCPUs() {
        return m_cpus;
    }

    public PhysicalMemory getPhysicalMemory() {
        return new PhysicalMemory();
    }
}

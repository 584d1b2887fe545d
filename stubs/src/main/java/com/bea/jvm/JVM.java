/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The running JVM and its subsystems.
 */
public class JVM {

    private final Machine m_machine = new Machine();
    private final MemorySystem m_memorySystem = new MemorySystem();
    private final ThreadSystem m_threadSystem = new ThreadSystem();
    private final ClassLibrary m_classLibrary = new ClassLibrary();
    private final ProfilingSystem m_profilingSystem = new ProfilingSystem();
    private final CompilationSystem m_compilationSystem = new CompilationSystem();
    private Collection<CPU> m_processAffinity = new ArrayList<CPU>(m_machine.getCPUs());

    JVM() {}

    public Machine getMachine() {
        return m_machine;
    }

    public MemorySystem getMemorySystem() {
        return m_memorySystem;
    }

    public ThreadSystem getThreadSystem() {
        return m_threadSystem;
    }

    public ClassLibrary getClassLibrary() {
        return m_classLibrary;
    }

    public ProfilingSystem getProfilingSystem() {
        return m_profilingSystem;
    }

    public CompilationSystem getCompilationSystem() {
        return m_compilationSystem;
    }

    /**
     * @return when the JVM started, in milliseconds since the epoch
     */
    public long getStartTime() {
        return ManagementFactory.getRuntimeMXBean().getStartTime();
    }

    /**
     * @return the CPU load of this process, 0..1
     */
    public double getJVMLoad() {
        return Math.max(0, Machine.getOperatingSystem().getProcessCpuLoad());
    }

    /**
     * @return the CPUs the process may use
     */
    public synchronized Collection<CPU> getProcessAffinity() {
        return new ArrayList<CPU>(m_processAffinity);
    }

    /**
     * Sets the CPUs the process may use. The JDK can't bind a process to CPUs, so they are only kept.
     */
    public synchronized void suggestProcessAffinity(Collection<CPU> cpus) {
        m_processAffinity = new ArrayList<CPU>(cpus);
    }
}

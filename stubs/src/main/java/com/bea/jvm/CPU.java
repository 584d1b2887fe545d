/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

/**
 * A processor of the machine.
 */
public class CPU {

    CPU() {}

    /**
     * @return the system's CPU load, 0..1
     */
    public double getLoad() {
        return Math.max(0, Machine.getOperatingSystem().getCpuLoad());
    }
}

/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

/**
 * A level at which the JVM compiles methods.
 */
public class OptimizationLevel {

    private final String m_name;

    OptimizationLevel(String name) {
        m_name = name;
    }

    public String toString() {
        return m_name;
    }
}

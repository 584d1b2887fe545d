/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

/**
 * Hands out the one JVM this code runs in.
 */
public final class JVMFactory {

    private static final JVM JVM_INSTANCE = new JVM();

    private JVMFactory() {}

    public static JVM getJVM() {
        return JVM_INSTANCE;
    }
}

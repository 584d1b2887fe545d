/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * The JDK's instrumentation of this JVM, through Byte Buddy's agent.
 */
final class Agent {

    private static Instrumentation s_instrumentation;

    private Agent() {}

    static synchronized Instrumentation getInstrumentation() {
        if (s_instrumentation == null) {
            s_instrumentation = ByteBuddyAgent.install();
        }
        return s_instrumentation;
    }
}

/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm.event;

import com.bea.jvm.OptimizationLevel;

import java.lang.reflect.Method;

/**
 * A method compiled at an optimization level.
 */
public class CompilationEvent {

    private final Method m_method;
    private final OptimizationLevel m_level;

    public CompilationEvent(Method method, OptimizationLevel level) {
        m_method = method;
        m_level = level;
    }

    public Method getMethod() {
        return m_method;
    }

    public OptimizationLevel getOptimizationLevel() {
        return m_level;
    }
}

/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

import com.bea.jvm.event.CompilationEvent;
import com.bea.jvm.event.CompilationListener;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The JIT compiler. The JDK gives no control over it, so a forced compilation is only recorded and told to the
 * listeners.
 */
public class CompilationSystem {

    private final List<OptimizationLevel> m_levels = Arrays.asList(
        new OptimizationLevel("interpreted"), new OptimizationLevel("quick"), new OptimizationLevel("optimized"));
    private final Map<Method, OptimizationLevel> m_forcedLevels = new ConcurrentHashMap<Method, OptimizationLevel>();
    private final List<CompilationListener> m_listeners = new CopyOnWriteArrayList<CompilationListener>();

    CompilationSystem() {}

    /**
     * @return the levels, lowest first
     */
    public List<OptimizationLevel> getOptimizationLevels() {
        return m_levels;
    }

    public void forceCompilation(Method method, OptimizationLevel level) {
        m_forcedLevels.put(method, level);
        CompilationEvent event = new CompilationEvent(method, level);
        for (CompilationListener listener : m_listeners) {
            listener.onMethodCompilation(event);
        }
    }

    public void addCompilationListener(CompilationListener listener) {
        m_listeners.add(listener);
    }

    public void removeCompilationListener(CompilationListener listener) {
        m_listeners.remove(listener);
    }
}

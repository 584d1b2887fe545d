/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import jdk.jfr.consumer.RecordedClass;
import jdk.jfr.consumer.RecordingStream;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Method invocation counts and timing, by instrumenting the methods with Byte Buddy, and exception counts, from the
 * flight recorder's jdk.JavaExceptionThrow events for throwables that are not errors (it raises two for an error) and
 * its jdk.JavaErrorThrow events for errors.
 */
public class ProfilingSystem {

    private final Set<Method> m_instrumented = new HashSet<Method>();
    private final Map<Class, Boolean> m_exceptionSubclasses = new ConcurrentHashMap<Class, Boolean>();
    private final Map<Class, AtomicLong> m_exceptionCounts = new ConcurrentHashMap<Class, AtomicLong>();
    private final Map<String, Collection<Class>> m_loadedThrowables = new ConcurrentHashMap<String, Collection<Class>>();
    private RecordingStream m_exceptionStream;

    ProfilingSystem() {}

    public void setInvocationCountEnabled(Method method, boolean enabled) throws UnapplicableMethodException {
        instrument(method);
        Probe.enable(Probe.COUNTS, method.toString(), enabled);
    }

    public boolean isInvocationCountEnabled(Method method) {
        return Probe.isEnabled(Probe.COUNTS, method.toString());
    }

    public long getInvocationCount(Method method) {
        return Probe.get(Probe.COUNTS, method.toString());
    }

    public void setTimingEnabled(Method method, boolean enabled) throws UnapplicableMethodException {
        instrument(method);
        Probe.enable(Probe.TIMES, method.toString(), enabled);
    }

    public boolean isTimingEnabled(Method method) {
        return Probe.isEnabled(Probe.TIMES, method.toString());
    }

    /**
     * @return the time spent in the method while timing was enabled, in nanoseconds
     */
    public long getTiming(Method method) {
        return Probe.get(Probe.TIMES, method.toString());
    }

    /**
     * Counts the throwables of the class (and of its subclasses if asked) created from now on.
     */
    public synchronized void setExceptionCountEnabled(Class throwableClass, boolean enabled, boolean includeSubclasses) {
        if (!enabled) {
            m_exceptionCounts.remove(throwableClass);
            m_exceptionSubclasses.remove(throwableClass);
            return;
        }
        m_exceptionSubclasses.put(throwableClass, Boolean.valueOf(includeSubclasses));
        m_exceptionCounts.put(throwableClass, new AtomicLong());
        if (m_exceptionStream == null) {
            m_exceptionStream = new RecordingStream();
            m_exceptionStream.enable("jdk.JavaExceptionThrow");
            m_exceptionStream.enable("jdk.JavaErrorThrow");
            m_exceptionStream.onEvent("jdk.JavaExceptionThrow", event -> countException(event.getClass("thrownClass"), false));
            m_exceptionStream.onEvent("jdk.JavaErrorThrow", event -> countException(event.getClass("thrownClass"), true));
            Thread streamThread = new Thread(m_exceptionStream::start, "Exception counter");
            streamThread.setDaemon(true); // as JRockit's own threads, it does not keep the JVM running
            streamThread.start();
        }
    }

    public boolean isExceptionCountEnabled(Class throwableClass) {
        return m_exceptionCounts.containsKey(throwableClass);
    }

    public long getExceptionCount(Class throwableClass) {
        AtomicLong count = m_exceptionCounts.get(throwableClass);
        return count == null ? 0 : count.get();
    }

    private void countException(RecordedClass thrown, boolean errorEvent) {
        Collection<Class> thrownClasses = m_loadedThrowables.computeIfAbsent(thrown.getName(),
            name -> JVMFactory.getJVM().getClassLibrary().getLoadedClasses(name));
        for (Class thrownClass : thrownClasses) {
            if (errorEvent != Error.class.isAssignableFrom(thrownClass)) {
                continue;
            }
            for (Map.Entry<Class, AtomicLong> entry : m_exceptionCounts.entrySet()) {
                Class counted = entry.getKey();
                if (counted == thrownClass
                        || (Boolean.TRUE.equals(m_exceptionSubclasses.get(counted)) && counted.isAssignableFrom(thrownClass))) {
                    entry.getValue().incrementAndGet();
                }
            }
        }
    }

    /**
     * Adds the probe to the method, and again to those of its class that have it already.
     */
    private synchronized void instrument(Method method) throws UnapplicableMethodException {
        if (m_instrumented.contains(method)) {
            return;
        }
        Class owner = method.getDeclaringClass();
        ClassLoader loader = owner.getClassLoader();
        if (Modifier.isAbstract(method.getModifiers()) || Modifier.isNative(method.getModifiers()) || loader == null) {
            throw new UnapplicableMethodException("Can't instrument " + method);
        }
        m_instrumented.add(method);
        try {
            if (Class.forName(Probe.class.getName(), false, loader) != Probe.class) {
                throw new ClassNotFoundException(Probe.class.getName());
            }
            Set<Method> methods = new HashSet<Method>();
            for (Method instrumented : m_instrumented) {
                if (instrumented.getDeclaringClass() == owner) {
                    methods.add(instrumented);
                }
            }
            Agent.getInstrumentation();
            new ByteBuddy().redefine(owner, ClassFileLocator.ForClassLoader.of(loader))
                .visit(Advice.to(Probe.class).on(ElementMatchers.anyOf(methods.toArray(new Method[0]))))
                .make()
                .load(loader, ClassReloadingStrategy.fromInstalledAgent());
        } catch (Exception | LinkageError e) {
            m_instrumented.remove(method);
            throw new UnapplicableMethodException("Can't instrument " + method + ": " + e);
        }
    }

    /**
     * The code added to profiled methods, and what it counts. Public, as the profiled classes call it.
     */
    public static final class Probe {

        public static final Map<String, AtomicLong> COUNTS = new ConcurrentHashMap<String, AtomicLong>();
        public static final Map<String, AtomicLong> TIMES = new ConcurrentHashMap<String, AtomicLong>();

        private Probe() {}

        @Advice.OnMethodEnter
        public static long enter(@Advice.Origin String method) {
            AtomicLong count = COUNTS.get(method);
            if (count != null) {
                count.incrementAndGet();
            }
            return System.nanoTime();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(@Advice.Origin String method, @Advice.Enter long start) {
            AtomicLong time = TIMES.get(method);
            if (time != null) {
                time.addAndGet(System.nanoTime() - start);
            }
        }

        static void enable(Map<String, AtomicLong> values, String method, boolean enabled) {
            if (enabled) {
                values.putIfAbsent(method, new AtomicLong());
            } else {
                values.remove(method);
            }
        }

        static boolean isEnabled(Map<String, AtomicLong> values, String method) {
            return values.containsKey(method);
        }

        static long get(Map<String, AtomicLong> values, String method) {
            AtomicLong value = values.get(method);
            return value == null ? 0 : value.get();
        }
    }
}

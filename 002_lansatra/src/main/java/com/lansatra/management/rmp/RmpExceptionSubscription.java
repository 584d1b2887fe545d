/*
 * Polls the JVM for how many exceptions of a requested throwable class it has counted, and pushes
 * that count to the subscriber. The argument names the class and says whether subclasses are
 * included. Every class the class library returns for that name gets counting switched on at
 * construction and switched off again in close(). Each push sums the per-class counts, or reports
 * zero once counting is no longer enabled for any of them.
 */
package com.lansatra.management.rmp;

import com.bea.jvm.JVMFactory;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Debug;

import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

public final class RmpExceptionSubscription extends RmpAbstractPollingSubscription {

    /**
     * Holds every class the class library returned for the requested name; never empty after
     * construction.
     */
    private Collection m_throwableClasses; // Of class objects
    private boolean m_shouldIncludeSubclasses;

    RmpExceptionSubscription(RmpServer server, long messageID, String aspect, String argument, int updateInterval)
                throws ClassNotFoundException, ClassCastException {
        super(server, messageID, aspect, argument, updateInterval);

        // The argument has the form "<class name>#<true|false>", e.g. "java.io.IOException#true"
        // to include subclasses. Without a second token, nextToken throws NoSuchElementException,
        // which createSubscription does not catch.
        StringTokenizer tokenizer = new StringTokenizer(argument, "#");
        String exceptionClassName = tokenizer.nextToken(); // First token is the throwable class
        m_shouldIncludeSubclasses = Boolean.valueOf(tokenizer.nextToken()).booleanValue();
        m_throwableClasses = JVMFactory.getJVM().getClassLibrary().getAllClasses(exceptionClassName);

        // An empty result turns into ClassNotFoundException, which createSubscription converts
        // into a null subscription.
        if (m_throwableClasses.isEmpty()) {
            throw new ClassNotFoundException(exceptionClassName);
        }
        // Counting is switched on only after the class list is known to be non-empty.
        setExceptionCountEnabled(true);
    }

    public static boolean canHandle(RmpPacket requestPacket) {
        String aspect = requestPacket.getAspectName();
        // The argument is required because the constructor tokenizes it.
        return "EXCO".equals(aspect) && requestPacket.hasArgument();
    }

    public static RmpSubscription createSubscription(RmpServer server, RmpPacket requestPacket) {
        try {
            return new RmpExceptionSubscription(
                    server,
                    requestPacket.getMessageId(),
                    requestPacket.getAspectName(),
                    requestPacket.getArgument(),
                    requestPacket.getUpdateInterval());
        } catch (ClassNotFoundException e) {
            // The stack trace prints only when debugging is on; the caller just gets null.
            Debug.exception(e);
            return null;
        }
    }

    public void close() {
        setExceptionCountEnabled(false);
    }

    public void pushValue() {
        // The count is sent as decimal text, stamped with the current time.
        sendValue(getExceptionCount() + "", System.currentTimeMillis(), false);
    }

    private long getDataFromJRockit() {
        int count = 0;
        Class throwableClass;
        for (Iterator iter = m_throwableClasses.iterator(); iter.hasNext();) {
            throwableClass = (Class)iter.next();
            // Example: two matching classes with counts 3 and 5 give 8.
            count += JVMFactory.getJVM().getProfilingSystem().getExceptionCount(throwableClass);
        }
        return count;
    }

    private long getExceptionCount() {
        synchronized (this) {
            // Once counting has been disabled, e.g. by close(), the push reports 0 instead of
            // reading the profiler.
            if (isExceptionCountEnabled()) {
                return getDataFromJRockit();
            } else {
                return 0;
            }
        }
    }

    private void setExceptionCountEnabled(boolean enable) {
        Class throwableClass;
        for (Iterator iter = m_throwableClasses.iterator(); iter.hasNext();) {
            throwableClass = (Class) iter.next();
            JVMFactory.getJVM().getProfilingSystem().setExceptionCountEnabled(throwableClass, enable, m_shouldIncludeSubclasses);
        }
    }

    private boolean isExceptionCountEnabled() {
        boolean countEnabled = false;
        Class throwableClass;
        for (Iterator iter = m_throwableClasses.iterator(); iter.hasNext();) {
            throwableClass = (Class) iter.next();
            // Returns true as soon as any one class has counting enabled, and false only when none
            // do.
            countEnabled = JVMFactory.getJVM().getProfilingSystem().isExceptionCountEnabled(throwableClass);
            if (countEnabled) {
                return countEnabled;
            }
        }
        return countEnabled;
    }

}

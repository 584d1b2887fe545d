package com.lansatra.management.rmp;

import com.bea.jvm.JVMFactory;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Debug;

import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Polls the summed exception count of every loaded class that matches the class name in the
 * argument.
 */
public final class RmpExceptionSubscription extends RmpAbstractPollingSubscription {

	/**
	 * The classes to be profiled, looked up from the class name in
	 * <code>getArgument()</code>.
	 */
	private Collection m_throwableClasses;
	private boolean m_shouldIncludeSubclasses;

	RmpExceptionSubscription(
		RmpServer server,
		long messageID,
		String aspect,
		String argument,
		int updateInterval)
		throws ClassNotFoundException, ClassCastException {
		super(server, messageID, aspect, argument, updateInterval);
		// The argument has the form className#includeSubclasses. Any second token other than
		// "true", ignoring case, means false.
		StringTokenizer tokenizer = new StringTokenizer(argument, "#");
		String exceptionClassName = tokenizer.nextToken();
		m_shouldIncludeSubclasses = Boolean.valueOf(tokenizer.nextToken()).booleanValue();
		m_throwableClasses =
			JVMFactory.getJVM().getClassLibrary().getAllClasses(exceptionClassName);
		// An empty lookup is reported as ClassNotFoundException, so createSubscription returns
		// null.
		if (m_throwableClasses.isEmpty())
			throw new ClassNotFoundException(exceptionClassName);
		// Counting is switched on for every matching class here, and close() switches it off for
		// the same classes.
		setExceptionCountEnabled(true);
	}

	/**
	 * Decide whether this class can handle a subscription based on this packet.
	 *
	 * @param requestPacket
	 *
	 * @return Whether this class can connect the subscription to the server
	 * or not.
	 */
	public static boolean canHandle(RmpPacket requestPacket) {
		String aspect = requestPacket.getAspectName();
		// The argument is required because the constructor tokenizes it.
		return "EXCO".equals(aspect) && requestPacket.hasArgument();
	}

	/**
	 * Creates an RmpExceptionSubscription. 
	 * 
	 * @param server
	 * @param requestPacket
	 * 
	 * @return the subscription, or <code>null</code> if the exception class could not be found
	 */
	public static RmpSubscription createSubscription(
		RmpServer server,
		RmpPacket requestPacket) {
		try {
			return new RmpExceptionSubscription(
				server,
				requestPacket.getMessageId(),
				requestPacket.getAspectName(),
				requestPacket.getArgument(),
				requestPacket.getUpdateInterval());
		} catch (ClassNotFoundException e) {
			Debug.exception(e);
		}
		return null;
	}

	/**
	 * @see com.lansatra.management.rmp.RmpSubscription#close()
	 */
	public void close() {
		setExceptionCountEnabled(false);
	}

	public void pushValue() {
		sendValue(getExceptionCount() + "", System.currentTimeMillis(), false);
	}

	private long getDataFromJRockit() {
		int count = 0;
		for (Iterator iter = m_throwableClasses.iterator(); iter.hasNext();) {
			Class throwableClass = (Class) iter.next();
			count += JVMFactory.getJVM().getProfilingSystem().getExceptionCount(throwableClass);
		}
		return count;
	}

	/**
	 * @see com.lansatra.management.rmp.RmpMethodSubscription#getValue()
	 */
	private long getExceptionCount() {
		long count = 0;
		// Counts are read only while the profiling system reports counting as enabled. Otherwise 0
		// is sent, as after close().
		synchronized (this) {
			if (isExceptionCountEnabled())
				count = getDataFromJRockit();
		}
		return count;
	}

	private void setExceptionCountEnabled(boolean enable) {
		for (Iterator iter = m_throwableClasses.iterator(); iter.hasNext();) {
			Class throwableClass = (Class) iter.next();
			JVMFactory.getJVM().getProfilingSystem().setExceptionCountEnabled(
				throwableClass, enable, m_shouldIncludeSubclasses);
		}
	}

	/**
	 * Returns whether counting is enabled, according to the JRockit
	 * profiling system.
	 */
	private boolean isExceptionCountEnabled() {
		// Returns true as soon as any class has counting enabled.
		boolean countEnabled = false;
		for (Iterator iter = m_throwableClasses.iterator(); iter.hasNext();) {
			Class throwableClass = (Class) iter.next();
			countEnabled =
				JVMFactory.getJVM().getProfilingSystem().isExceptionCountEnabled(
					throwableClass);
			if (countEnabled) return countEnabled;
		}
		return countEnabled;
	}
}

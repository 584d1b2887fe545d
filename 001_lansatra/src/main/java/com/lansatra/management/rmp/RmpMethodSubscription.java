package com.lansatra.management.rmp;

import com.bea.jvm.JVMFactory;
import com.bea.jvm.UnapplicableMethodException;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Assertion;
import com.lansatra.common.util.AssertionFailedException;
import com.lansatra.common.util.Debug;
import com.lansatra.common.util.MalformedDescriptorException;
import com.lansatra.common.util.MethodIdentifier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class is used to subscriptions to MP
 */
public final class RmpMethodSubscription extends RmpAbstractPollingSubscription {

	/**
	 * The methods to be profiled, assembled from <code>getArgument()</code>.
	 */
	private Collection m_methods = new ArrayList(0);

	private long m_timestamp = System.currentTimeMillis();

	/** If no methods are found, it closes itself. */
	RmpMethodSubscription(
		RmpServer server,
		long messageID,
		String aspect,
		String argument,
		int updateInterval)
		throws
			ClassNotFoundException,
			NoSuchMethodException,
			UnapplicableMethodException {
		super(server, messageID, aspect, argument, updateInterval);

		// The methods are looked up again here, after canBeProfiled, so classes loaded in between
		// can change the result.
		m_methods = getMethods(argument);

		// With no methods, close() has nothing to disable, and every poll sends 0.
		if (m_methods.size() > 0)
			setDataCollectingEnabled(true);
		else
			close();
	}

	/**
	 * Returns whether the requestPacket is from MP or not
	 *
	 * @param requestPacket
	 *
	 * @return whether the requestPacket is from MP or not
	 */
	public static boolean canHandle(RmpPacket requestPacket) {
		String aspect = requestPacket.getAspectName();

		// Any aspect starting with "MP" is accepted, but data is collected only for MPIN and MPTI.
		return aspect.startsWith("MP") && requestPacket.hasArgument();
	}

	/**
	 * Creates an <code>RmpMethodSubscription</code> if the methods can be profiled.
	 *
	 * @param server
	 * @param requestPacket
	 *
	 * @return the <code>RmpMethodSubscription</code> object, or <code>null</code>
	 */
	public static RmpSubscription createSubscription(
		RmpServer server,
		RmpPacket requestPacket) {
		// Rejects malformed arguments and arguments that match no methods before any profiling is
		// switched on.
		if (canBeProfiled(requestPacket.getArgument())) {
			try {
				return new RmpMethodSubscription(
					server,
					requestPacket.getMessageId(),
					requestPacket.getAspectName(),
					requestPacket.getArgument(),
					requestPacket.getUpdateInterval());
			} catch (ClassNotFoundException e) {
				// Failures are logged, and the caller receives null.
				Debug.exception(e);
			} catch (NoSuchMethodException e) {
				Debug.exception(e);
			} catch (UnapplicableMethodException e) {
				Debug.exception(e);
			}
		}
		return null;
	}

	/**
	 * @see com.lansatra.management.rmp.RmpSubscription#close()
	 */
	public void close() {
		try {
			setDataCollectingEnabled(false);
		} catch (UnapplicableMethodException e) {
			// The same methods were accepted when collection was enabled, so failing to disable it
			// is treated as impossible.
			Assertion.assertTrue(false, "This should never happen!");
		}
	}

	public void pushValue() {
		sendValue(getValue() + "", System.currentTimeMillis(), false);
	}

	/**
	 * Looks up the described method in every loaded class with the given name.
	 * The argument has the form class#method#descriptor.
	 *
	 * @return a <code>Collection</code> of <code>Method</code>s representing
	 *         the methods in the classes.
	 *
	 * @throws NoSuchMethodException
	 */
	private static Collection getMethods(String argument)
		throws ClassNotFoundException, NoSuchMethodException {
		// The argument has the form class#method#descriptor. Fewer tokens throw
		// NoSuchElementException, and extra tokens are ignored.
		Collection methods = new LinkedList();
		StringTokenizer tokenizer = new StringTokenizer(argument, "#");
		String className = tokenizer.nextToken();
		String methodName = tokenizer.nextToken();
		String descriptor = tokenizer.nextToken();
		try {
			// The identifier is built before any lookup, so a malformed descriptor yields an empty
			// collection.
			MethodIdentifier identifier =
				new MethodIdentifier(className, methodName, descriptor);

			Collection classes =
				JVMFactory.getJVM().getClassLibrary().getAllClasses(className);
			// No loaded class with that name is reported as ClassNotFoundException.
			if (classes.isEmpty())
				throw new ClassNotFoundException(className);
			for (Iterator classIterator = classes.iterator();
				classIterator.hasNext();
				) {
				Class aClass = (Class) classIterator.next();
				// Adds one method for each class returned by the lookup.
				methods.add(RmpToolkit.getMethod(aClass, identifier));
			}
		} catch (MalformedDescriptorException e) {
			Debug.exception(e);
		}
		return methods;
	}

	/**
	 * Returns whether the subscription can be profiled or not.
	 */
	private static boolean canBeProfiled(String methodDescription) {
		try {
			return getMethods(methodDescription).size() > 0;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return false;
		} catch (NoSuchElementException e) { // Not class#method#descriptor
			return false;
		}
	}

	/**
	 * Sets whether counting or timing is enabled, according to the argument,
	 * according to the JRockit profiling system.
	 */
	private void setDataCollectingEnabled(boolean enabled)
		throws UnapplicableMethodException {
		// Any aspect other than MPIN or MPTI enables nothing.
		for (Iterator iter = m_methods.iterator(); iter.hasNext();) {
			Method method = (Method) iter.next();
			if (getAspect().equals("MPIN")) {
				JVMFactory.getJVM().getProfilingSystem().setInvocationCountEnabled(
					method,
					enabled);
			} else if (getAspect().equals("MPTI")) {
				JVMFactory.getJVM().getProfilingSystem().setTimingEnabled(method, enabled);
			}
		}
	}

	/**
	 * Returns whether counting or timing is enabled, according to the argument,
	 * according to the JRockit profiling system.
	 */
	private boolean isDataCollectingEnabled()
		throws UnapplicableMethodException {
		// Returns true as soon as any method has collection enabled.
		boolean isEnabled = false;
		Iterator iter = m_methods.iterator();
		if (getAspect().equals("MPIN")) {
			while (iter.hasNext()) {
				Method method = (Method) iter.next();
				isEnabled =
					JVMFactory.getJVM().getProfilingSystem().isInvocationCountEnabled(method);
				if (isEnabled)
					return isEnabled;
			}
		} else if (getAspect().equals("MPTI")) {
			while (iter.hasNext()) {
				Method method = (Method) iter.next();
				isEnabled =
					JVMFactory.getJVM().getProfilingSystem().isTimingEnabled(method);
				if (isEnabled)
					return isEnabled;
			}
		} else
			throw new AssertionFailedException("Invalid aspect type");
		return isEnabled;
	}

	/**
	 * Returns the method based data from the JRockit profiling system.
	 */
	private long getDataFromJRockit() throws UnapplicableMethodException {
		// Values are summed over all methods, so 3 and 5 invocations report 8.
		long count = 0;
		Iterator iter = m_methods.iterator();
		if (getAspect().equals("MPIN")) {
			while (iter.hasNext()) {
				Method method = (Method) iter.next();
				count +=
					JVMFactory.getJVM().getProfilingSystem().getInvocationCount(method);
			}
		} else if (getAspect().equals("MPTI")) {
			while (iter.hasNext()) {
				Method method = (Method) iter.next();
				count += JVMFactory.getJVM().getProfilingSystem().getTiming(method);
			}
		} else
			throw new AssertionFailedException("Invalid aspect type");
		return count;
	}

	/**
	 * Returns the value that is to be sent to the client.
	 * It adds up the timing/count for all methods specified.
	 *
	 * @return the value which is to be sent to the client
	 */
	private long getValue() {
		long sum = 0;
		m_timestamp = System.currentTimeMillis();
		// Collection is checked and read only while it is enabled, so 0 is sent after close().
		synchronized (this) {
			try {
				if (isDataCollectingEnabled())
					sum = getDataFromJRockit();
			} catch (UnapplicableMethodException e) {
				Debug.println("Method suddenly turned unapplicable. Strange.");
				Debug.exception(e);
				// The subscription disables its own collection, and this poll reports 0.
				close();
			}
		}
		return sum;
	}
}

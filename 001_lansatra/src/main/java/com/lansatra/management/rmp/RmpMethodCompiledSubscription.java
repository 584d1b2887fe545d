package com.lansatra.management.rmp;

import com.bea.jvm.JVMFactory;
import com.bea.jvm.event.CompilationEvent;
import com.bea.jvm.event.CompilationListener;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.MethodIdentifier;
import com.lansatra.common.util.ReflectionToolkit;

import java.lang.reflect.Method;

/**
 * Subscription to method compilation events.
 */
public final class RmpMethodCompiledSubscription
	extends RmpAbstractCallbackSubscription
	implements CompilationListener {

	/**
	 * setUpdateInterval stores this as 100. It is never used, because values come from compilation
	 * callbacks.
	 */
	private static final int NO_UPDATE_INTERVAL = -1;

	/** Constructor - should always be called. */
	RmpMethodCompiledSubscription(
		RmpServer server,
		long messageID,
		String aspect) {
		super(server, messageID, aspect, null, NO_UPDATE_INTERVAL);
		// Registers itself with the compilation system, and close() removes it.
		JVMFactory.getJVM().getCompilationSystem().addCompilationListener(this);
	}

	/**
	 * Returns whether the requestPacket is from COMP or not
	 *
	 * @param requestPacket
	 *
	 * @return whether the requestPacket is from COMP or not
	 */
	public static boolean canHandle(RmpPacket requestPacket) {
		String aspect = requestPacket.getAspectName();
		return "COMP".equals(aspect);
	}

	/**
	 * Creates an <code>RmpMethodCompiledSubscription</code> for this packet.
	 *
	 * @param server
	 * @param requestPacket
	 *
	 * @return the <code>RmpMethodCompiledSubscription</code> object
	 */
	public static RmpSubscription createSubscription(
		RmpServer server,
		RmpPacket requestPacket) {
		return new RmpMethodCompiledSubscription(
			server,
			requestPacket.getMessageId(),
			requestPacket.getAspectName());
	}

	/**
	 * @see com.lansatra.management.rmp.RmpSubscription#close()
	 */
	public void close() {
		JVMFactory.getJVM().getCompilationSystem().removeCompilationListener(this);
	}

	/**
	 * @see com.bea.jvm.event.CompilationListener#onMethodCompilation(com.bea.jvm.event.CompilationEvent)
	 */
	public void onMethodCompilation(CompilationEvent event) {
		// The timestamp is taken when the notification arrives.
		long timestamp = System.currentTimeMillis();
		Method method = event.getMethod();
		// Wrapped in a one-element array because encodeArrayToString takes an array.
		MethodIdentifier[] identifierArray = {new MethodIdentifier(method)};
		String value = ReflectionToolkit.encodeArrayToString(identifierArray);
		sendValue(value, timestamp, true);
	}
}

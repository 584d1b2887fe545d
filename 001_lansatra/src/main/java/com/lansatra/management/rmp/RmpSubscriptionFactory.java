package com.lansatra.management.rmp;

import com.lansatra.common.rmp.RmpPacket;

/**
 * Utility class that creates a subscription instance for a subscription
 * request. The <code>RmpServer</code> creates all
 * <code>RmpSubscriptions</code> using this class.
 */
public final class RmpSubscriptionFactory {

	/**
	 * Holds only static methods - no point in instantiating it.
	 */
	private RmpSubscriptionFactory() {
	// - do not instantiate
	}

	public static RmpSubscription createSubscription(RmpServer server,
			RmpPacket requestPacket) {
		// The order of the checks matters, because the first type that can handle the packet wins
		// and any other request falls through to the generic subscription. RmpServer answers a
		// null result with a NAK.
		if (RmpMethodSubscription.canHandle(requestPacket)) {
			return RmpMethodSubscription.createSubscription(server,
				requestPacket);
		} else if (RmpGcSubscription.canHandle(requestPacket)) {
			return RmpGcSubscription.createSubscription(server, requestPacket);
		} else if (RmpExceptionSubscription.canHandle(requestPacket)) {
			return RmpExceptionSubscription.createSubscription(server,
				requestPacket);
		} else if (RmpMethodCompiledSubscription.canHandle(requestPacket)) {
			return RmpMethodCompiledSubscription.createSubscription(server,
				requestPacket);
		} else if (RmpGarbageCollectionChangeSubscription
				.canHandle(requestPacket)) {
			return RmpGarbageCollectionChangeSubscription.createSubscription(
					server, requestPacket);
		} else {
			return RmpGenericSubscription.createSubscription(server,
					requestPacket);
		}
	}
}

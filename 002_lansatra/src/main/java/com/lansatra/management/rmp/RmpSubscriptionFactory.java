package com.lansatra.management.rmp;

import com.lansatra.common.rmp.RmpPacket;

/**
 * Constructs the correct instance of {@link RmpSubscription} depending on what
 * type of subscription is wanted.
 * 
 */
public final class RmpSubscriptionFactory {
	/**
	 * Private constructor just to enforce that we use static methods.
	 */
	private RmpSubscriptionFactory() {
	}

	/**
	 * Creates a specialized {@link RmpSubscription}. Normally the
	 * {@link RmpGenericSubscription} is returned. However with special
	 * subscription types (e.g GC snapshot) other than the generic subscription
	 * is returned.
	 * 
	 * @param server
	 *            the {@link RmpServer} to be associated with
	 * @param requestPacket
	 *            the {@link RmpPacket} to base the subscription on
	 * @return The correctly instantiated RmpSubscription.
	 */
	public static RmpSubscription createSubscription(RmpServer server,
			RmpPacket requestPacket) {
		// The first type whose canHandle accepts the packet wins, so the order of these checks
		// decides the result. The generic subscription is the fallback and must stay last. A new
		// type needs its check above it, placed before any broader check that would also accept
		// its packets.
		if (RmpMethodSubscription.canHandle(requestPacket)) {
			return RmpMethodSubscription.createSubscription(server,
					requestPacket);
		}

		if (RmpGcSubscription.canHandle(requestPacket)) {
			return RmpGcSubscription.createSubscription(server, requestPacket);
		}

		if (RmpExceptionSubscription.canHandle(requestPacket)) {
			return RmpExceptionSubscription.createSubscription(server,
					requestPacket);
		}

		if (RmpMethodCompiledSubscription.canHandle(requestPacket)) {
			return RmpMethodCompiledSubscription.createSubscription(server,
					requestPacket);
		}

		if (RmpGarbageCollectionChangeSubscription.canHandle(requestPacket)) {
			return RmpGarbageCollectionChangeSubscription.createSubscription(
					server, requestPacket);
		}
		
		if (RmpMemoryTrendSubscription.canHandle(requestPacket)) {
			return RmpMemoryTrendSubscription.createSubscription(
					server, requestPacket);
		}
		
		return RmpGenericSubscription.createSubscription(server, requestPacket);
	}
}

/*
 * Reports changes in the garbage collection strategy to the client as forced pushes. The
 * constructor registers the object as a strategy-change listener on the collector, and close
 * unregisters it. canHandle accepts requests whose aspect is GCCH, and createSubscription builds
 * one from the packet's message ID and aspect. Each change is serialized through
 * GarbageCollectorChangeEventWrapper with the descriptions and properties of both strategies.
 * pushInitialValue lets the client see the current strategy at once by sending a change from that
 * strategy to itself.
 */
package com.lansatra.management.rmp;

import com.bea.jvm.GarbageCollector;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.event.GarbageCollectionStrategyChangeEvent;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.GarbageCollectorChangeEventWrapper;

/**
 * Used to subscribe to any change in the current strategy
 * of garbage collection.
 */
public final class RmpGarbageCollectionChangeSubscription
	extends RmpAbstractCallbackSubscription
	implements GarbageCollectionStrategyChangeListener {

	/**
	 * Events drive the updates, not polling; -1 is not a multiple of the minimum interval, so
	 * setUpdateInterval stores the minimum instead.
	 */
	private static final int NO_UPDATE_INTERVAL = -1;

	RmpGarbageCollectionChangeSubscription(
		RmpServer server,
		long messageID,
		String aspect) {
		super(server, messageID, aspect, null, NO_UPDATE_INTERVAL);
		JVMFactory
			.getJVM()
			.getMemorySystem()
			.getGarbageCollector()
			.addGarbageCollectionStrategyChangeListener(
			this);
	}

	/**
	 * @param requestPacket
	 *
	 * @return whether the requestPacket is from GCCH
	 */
	public static boolean canHandle(RmpPacket requestPacket) {
		String aspect = requestPacket.getAspectName();
		return "GCCH".equals(aspect);
	}

	public static RmpSubscription createSubscription(
		RmpServer server,
		RmpPacket requestPacket) {
		return new RmpGarbageCollectionChangeSubscription(
			server,
			requestPacket.getMessageId(),
			requestPacket.getAspectName());
	}

	/**
	 * @see com.lansatra.management.rmp.RmpSubscription#close()
	 */
	public void close() {
		JVMFactory
			.getJVM()
			.getMemorySystem()
			.getGarbageCollector()
			.removeGarbageCollectionStrategyChangeListener(
			this);
	}

	/**
	 * Uses the event's own time as the timestamp and forces the update, so every change is sent.
	 */
	public void onGarbageCollectionStrategyChange(GarbageCollectionStrategyChangeEvent event) {
		sendValue(
			new GarbageCollectorChangeEventWrapper(
				event.getPrevious().getDescription(),
				event.getNext().getDescription(),
				event.getPrevious().getStrategyProperties(),
				event.getNext().getStrategyProperties()).exportToString(),
			event.getTime(),
			true);
	}

	/**
	 * Sends the current strategy as a change from itself to itself.
	 */
	public void pushInitialValue() {
		GarbageCollector gc = JVMFactory.getJVM().getMemorySystem().getGarbageCollector();
		onGarbageCollectionStrategyChange(
			new GarbageCollectionStrategyChangeEvent(
				gc,
				System.currentTimeMillis(),
				gc.getGarbageCollectionStrategy(),
				gc.getGarbageCollectionStrategy()));
	}
}

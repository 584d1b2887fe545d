/*
 * Streams each garbage collection to the client as a forced push of its start and end times, for
 * requests whose aspect is GCCM. The constructor registers the object as a collection listener and
 * close removes it, so events arrive only between those two calls.
 */
package com.lansatra.management.rmp;

import com.bea.jvm.JVMFactory;
import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;
import com.lansatra.common.rmp.RmpPacket;

/**
 * Subscription to garbage collection events.
 */
public final class RmpGcSubscription
	extends RmpAbstractCallbackSubscription
	implements GarbageCollectionListener {

	RmpGcSubscription(
		RmpServer server,
		long messageID,
		String aspect,
		int updateInterval) {
		super(server, messageID, aspect, null, updateInterval);
		JVMFactory.getJVM().getMemorySystem().getGarbageCollector().addGarbageCollectionListener(
			this);
	}

	/**
	 * Returns whether the requestPacket is from GCCM or not
	 *
	 * @param requestPacket
	 *
	 * @return whether the requestPacket is from GCCM or not
	 */
	public static boolean canHandle(RmpPacket requestPacket) {
		String aspect = requestPacket.getAspectName();
		return "GCCM".equals(aspect);
	}

	public static RmpSubscription createSubscription(
		RmpServer server,
		RmpPacket requestPacket) {
		return new RmpGcSubscription(
			server,
			requestPacket.getMessageId(),
			requestPacket.getAspectName(),
			requestPacket.getUpdateInterval());
	}

	/**
	 * @see com.bea.jvm.event.GarbageCollectionListener#onGarbageCollection(com.bea.jvm.event.GarbageCollectionEvent)
	 */
	public void onGarbageCollection(GarbageCollectionEvent event) {
		// The value is the start and end times separated by a space, such as 1200 1250, and the
		// end time also serves as the timestamp.
		String value = event.getStartTime() + " " + event.getEndTime();
		sendValue(value, event.getEndTime(), true);
	}

	/**
	 * @see com.lansatra.management.rmp.RmpSubscription#close()
	 */
	public void close() {
		JVMFactory.getJVM().getMemorySystem().getGarbageCollector().removeGarbageCollectionListener(
			this);
	}
}

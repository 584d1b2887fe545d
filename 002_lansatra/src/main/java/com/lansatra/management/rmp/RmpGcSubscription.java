/*
 * Forwards each garbage collection to the subscriber as its start and end times. The constructor
 * registers the listener with the collector and close() removes it. Unlike the other callback
 * subscriptions here, it keeps the update interval from the request.
 */
package com.lansatra.management.rmp;

import com.bea.jvm.JVMFactory;
import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;
import com.lansatra.common.rmp.RmpPacket;

public final class RmpGcSubscription extends RmpAbstractCallbackSubscription implements GarbageCollectionListener {

    RmpGcSubscription(RmpServer server, long messageID, String aspect, int updateInterval) {
        super(server, messageID, aspect, null, updateInterval);
        JVMFactory.getJVM().getMemorySystem().getGarbageCollector().addGarbageCollectionListener(this);
    }

    public static boolean canHandle(RmpPacket requestPacket) {
        String aspect = requestPacket.getAspectName();
        return "GCCM".equals(aspect);
    }

    public static RmpSubscription createSubscription(RmpServer server, RmpPacket requestPacket) {
        return new RmpGcSubscription(server, requestPacket.getMessageId(), requestPacket.getAspectName(), requestPacket.getUpdateInterval());
    }

    /**
     * @see com.bea.jvm.event.GarbageCollectionListener#onGarbageCollection(GarbageCollectionEvent)
     */
    public void onGarbageCollection(GarbageCollectionEvent event) {
        // Example: start 1000 and end 1250 give "1000 1250", stamped with 1250.
        String value = event.getStartTime() + " " + event.getEndTime();
        sendValue(value, event.getEndTime(), true);
    }

    public void close() {
        JVMFactory.getJVM().getMemorySystem().getGarbageCollector().removeGarbageCollectionListener(this);
    }
}

package com.lansatra.management.rmp;

/**
 * Base for subscriptions fed by listener callbacks instead of polling. usesCallback is always true
 * and pushValue does nothing.
 */
public abstract class RmpAbstractCallbackSubscription extends RmpAbstractSubscription {

    /**
     * Marks that no periodic update interval applies.
     */
    public static final int NO_UPDATE_INTERVAL = -1;

    /**
     * Instantiates a new callback subscription
     */
    public RmpAbstractCallbackSubscription(RmpServer server, long messageID, String aspect, String argument, int updateInterval) {
        super(server, messageID, aspect, argument, updateInterval);
    }

    /**
     * As callback subscription, this type of subscription does not support poll pushes.
     */
    public void pushValue() {
        //do nothing
    }

    /**
     * As callback subscription, this type of subscription does use callbacks.
     */
    public boolean usesCallback() {
        return true;
    }
}

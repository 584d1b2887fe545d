package com.lansatra.management.rmp;

/**
 * All subscriptions stored on the server are of one of these types.
 */
public abstract class RmpAbstractCallbackSubscription
	extends RmpAbstractSubscription {

	public RmpAbstractCallbackSubscription(
		RmpServer server,
		long messageID,
		String aspect,
		String argument,
		int updateInterval) {
		super(server, messageID, aspect, argument, updateInterval);
	}

	public boolean usesCallback() {
		return true;
	}

	/**
	 * Values are sent from listener callbacks, so the polling push does nothing.
	 */
	public void pushValue() {
	} //Callbacks doesn't push!
}

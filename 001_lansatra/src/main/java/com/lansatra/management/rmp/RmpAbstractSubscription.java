package com.lansatra.management.rmp;

/**
 * RmpAbstractSubscription is the common parent class for <code>RmpGenericSubscription</code>
 * and other classes.
 */
abstract class RmpAbstractSubscription implements RmpSubscription {

	private final String m_aspect;
	private final String m_argument;

	private int m_updateInterval;
	private final long m_subscriptionID;

	private final RmpServer m_server;

	/**
	 * Sets the <em>private properties</em> initially.
	 */
	RmpAbstractSubscription(
		RmpServer server,
		long messageID,
		String aspect,
		String argument,
		int updateInterval
	) {
		m_server = server;
		// The subscription ID is the message ID of the request packet.
		m_subscriptionID = messageID;
		m_aspect = aspect;
		m_argument = argument;
		setUpdateInterval(updateInterval);
	}

	public String getArgument() {
		return m_argument;
	}

	public String getAspect() {
		return m_aspect;
	}

	public long getSubscriptionID() {
		return m_subscriptionID;
	}

	/**
	 * Intervals that are not a multiple of 100 are rounded to the nearest
	 * multiple of 100, but never below 100.
	 */
	public void setUpdateInterval(int updateInterval) {
		// With a minimum of 100, 250 becomes 300, 40 becomes 100 and -1 becomes 100. Exact
		// multiples, including 0, are kept as given.
		if (updateInterval % MIN_UPDATE_INTERVAL != 0) {
			m_updateInterval = Math.max(MIN_UPDATE_INTERVAL, Math.round(updateInterval / (float) MIN_UPDATE_INTERVAL) * MIN_UPDATE_INTERVAL);
		} else {
			m_updateInterval = updateInterval;
		}
	}

	public int getUpdateInterval() {
		return m_updateInterval;
	}

	/**
	 * Every value goes to the server tagged with this subscription's ID and aspect.
	 */
	protected void sendValue(String value, long timestamp, boolean isForceUpdate) {
		getServer().pushSubscriptionValue(getSubscriptionID(), getAspect(), value, timestamp, isForceUpdate);
	}

	private RmpServer getServer() {
		return m_server;
	}
}

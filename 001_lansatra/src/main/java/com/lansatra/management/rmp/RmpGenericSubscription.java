package com.lansatra.management.rmp;

import com.lansatra.common.rmp.RmpPacket;

/**
 * This generic class used for most subscriptions.
 */
public final class RmpGenericSubscription extends RmpAbstractPollingSubscription {

	private boolean m_forceUpdate;

	/** Constructor */
	RmpGenericSubscription(
		RmpServer server,
		long messageID,
		String aspect,
		String argument,
		int updateInterval,
		boolean forceUpdate) {
		super(server, messageID, aspect, argument, updateInterval);
		// Passed to the server with every value this subscription sends.
		m_forceUpdate = forceUpdate;
	}

	/**
	 * Creates an <code>RmpGenericSubscription<code>
	 *
	 * @param server
	 * @param requestPacket
	 *
	 * @return <code>RmpGenericSubscription<code>
	 */
	public static RmpSubscription createSubscription(
		RmpServer server,
		RmpPacket requestPacket) {
		return new RmpGenericSubscription(
			server,
			requestPacket.getMessageId(),
			requestPacket.getAspectName(),
			requestPacket.getArgument(),
			requestPacket.getUpdateInterval(),
			requestPacket.getForceUpdate());
	}

	/**
	 * Should this value always be sent when available?
	 *
	 * @return whether this value should always be sent when available
	 */
	public boolean isForceUpdate() {
		return m_forceUpdate;
	}

	/*
	 * Sends the query result for the aspect, if there is one.
	 */
	public void pushValue() {
		// A null result means there is nothing to report, and no value is sent for that poll.
		String queryResult = RmpQueries.getQueryResult(getAspect(), getArgument());
		if (queryResult != null) {
			sendValue(queryResult, System.currentTimeMillis(), isForceUpdate());
		}
	}

	/**
	 * @see com.lansatra.management.rmp.RmpSubscription#close()
	 */
	public void close() {
	}
}

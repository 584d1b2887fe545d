package com.lansatra.management.rmp;

/**
 * @see RmpAbstractSubscription.
 */
public interface RmpSubscription {

 
	/**
	 * The smallest update interval allowed in the JRockit Management Server.
	 */
	public static final int MIN_UPDATE_INTERVAL = 100; //ms
	
	/**
	 * Returns which argument was used to initialize the subscription.
	 * @return The argument given to the constructor.
	 */
	String getArgument();

	/**
	 * Returns an aspect string that, this RmpSubscription represents.
	 * @return The aspect of this subscription.
	 */
	String getAspect();

	/**
	 * Returns a unique subscription ID.
	 * @return  A subscription id.
	 */
	long getSubscriptionID();

	/**
	 * Sets a new update interval in milliseconds.
	 * @param updateInterval New update interval.
	 */
	void setUpdateInterval(int updateInterval);

	/**
	 *  Returns the current update interval.
	 *  
	 *  @return The current update interval in ms.
	 */
	int getUpdateInterval();

	/**
	 * Fetch a new value and push it up to the client.
	 */
	void pushValue();

	/**
	 * This method must be called when the subscription is no longer used.
	 * It will clear any resources it uses.
	 */
	void close();

	/**
	 * Returns <code>true</code> if this subscription is based on callback.
	 * @return Returns true if the subscription is based on callback.
	 */
	boolean usesCallback();

}

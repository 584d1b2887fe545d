package com.lansatra.management.rmp;

import com.lansatra.common.util.Assertion;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Used by {@link RmpServer}s to push values at a predefined time interval.
 */
public class RmpSubscriptionThread implements Runnable {

	/**
	 * If the thread is currently in a running state
	 */
	private volatile boolean m_isAlive = true;

	/**
	 * The least common multiple of the time intervals of all registered
	 * subscriptions, so that each of them divides it
	 * 
	 * @see #registerSubscription
	 */
	private int m_highestUpdateInterval = 0;

	/**
	 * A map of Vectors, where each Vector holds all subscriptions which uses
	 * the specific update interval these Vectors are placed at.
	 */
	private Map m_subscriptionsMap = Collections.synchronizedMap(new HashMap());

	
	/**
	 * Constructor will also start a {@link Thread} that will call
	 * the {@link #run} method.<br>
	 * To stop the thread use the {@link #stop} method.
	 * 
	 * @see Thread#Thread
	 */
	public RmpSubscriptionThread(RmpServer rmpServer) {
		// The thread starts before the map has any entries; run() copes with empty slots.
		Thread t = new Thread(rmpServer.getSocketListener().getManagementServerThreadGroup(), this, "[JRockit] Subscription Update");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Changes the update interval on a registered
	 * {@link RmpSubscription}.
	 * <p>
	 * The {@link RmpSubscriptionThread} should be aware of the
	 * {@link RmpSubscription} and any change to it should be
	 * notified to the {@link RmpSubscriptionThread}, or the
	 * {@link RmpSubscriptionThread} could break.
	 * 
	 * @param subscription
	 *            the subscription to alter the update interval on
	 * @param newInterval
	 *            the new interval to set
	 * @see RmpSubscription#setUpdateInterval
	 * @see #registerSubscription
	 * @see #unregisterSubscription
	 */
	public void changeUpdateInterval(
			RmpSubscription subscription, int newInterval) {

		// Unregister must come before setUpdateInterval, because the map is keyed by the current
		// interval. In the other order, the lookup hits the wrong Vector, the assertion fails, and
		// the old entry stays.
		unregisterSubscription(subscription);
		subscription.setUpdateInterval(newInterval);
		registerSubscription(subscription);
	}

	/**
	 * Registers a subscription so it will start to have its {@link
	 * RmpSubscription#pushValue} method called at the
	 * interval specified by the subscription.
	 * <p>
	 * If the subcription does use a callback (that is handled in another way)
	 * the subscription is ignored.
	 * 
	 * @param subscription
	 *            the new subscription to start pushing values on
	 * @see RmpSubscription#setUpdateInterval
	 * @see RmpSubscription#getUpdateInterval
	 * @see #unregisterSubscription
	 */
	public void registerSubscription(RmpSubscription subscription) {
		if (subscription.usesCallback()) {
			// No need to add this subscription, since it is started through
			// a callback somewhere else.
			return;
		}

		// The common multiple only grows; unregistering never lowers it. Example: 300 and 200 give
		// 600, so the time counter wraps at 600.
		this.setHighestUpdateInterval(getLeastCommonMultiple(this.getHighestUpdateInterval(),
				subscription.getUpdateInterval()));

		Integer key = new Integer(subscription.getUpdateInterval());
		Vector subscriptions = (Vector) this.getSubscriptionsMap().get(key);

		if (subscriptions == null) {
			subscriptions = new Vector();

			// Vectors are never removed from the map, even when they become empty.
			this.getSubscriptionsMap().put(key, subscriptions);
		}

		subscriptions.add(subscription);
	}

	/**
	 * This is the run method of this {@link Runnable interface}. This methods
	 * will handle all the subscriptions that has been registered to this
	 * {@link RmpSubscriptionThread}.<p>
	 * The loop advances in steps of 100 ms. That means that an update
	 * interval of 100 ms will make the 
	 * {@link RmpSubscription#pushValue} method called every 100 ms.
	 * <p>
	 * To stop the thread use the {@link #stop} method or it will run
	 * forever.
	 */
	public void run() {
		// Until the timer update interval reaches the least common multiple of
		// the update intervals encountered, it will count upwards. Subscriptions
		// whose update interval divides the current time get their values pushed.

		int time = 0; // Current number of ms in the loop
		long timeSpentHandlingLoop = 0; // Time that has currently been spent
		// handling subscriptions.

		long rest = 0; // Rest (i.e sleep) time in each loop

		while (this.isAlive()) {
			try {
				// rest is negative when handling took longer than one tick. Sleeping 0 then
				// continues at once without catching up the lost time.
				rest = Math.max(0, rest); // Prevent negative remainders
				Thread.sleep(rest);
			} catch (InterruptedException e) {
				// We'll interrupt it anyway, so this doesn't matter
			}
			
			long startTime = System.currentTimeMillis();

			// Each pass advances one MIN_UPDATE_INTERVAL tick. Every multiple i of the tick that
			// divides time is pushed. Example with 100 ms ticks: at time 600, intervals 100, 200,
			// 300 and 600 are pushed. Intervals that are not multiples of the tick are never
			// looked up.
			time += RmpSubscription.MIN_UPDATE_INTERVAL;

			for (int i = RmpSubscription.MIN_UPDATE_INTERVAL; i <= time; i += RmpSubscription.MIN_UPDATE_INTERVAL) {
				if (time % i == 0) {
					// The number of ms in the loop currently aligns with the
					// update we're searching for, so push values to those
					// listeners

					Integer key = new Integer(i);
					Vector subscriptions = (Vector) this.getSubscriptionsMap()
							.get(key);

					this.handleSubscriptions(subscriptions);
				}
			}

			// Every registered interval divides the common multiple, so wrapping here keeps each
			// one in phase. With nothing registered the multiple is 0, and time wraps after every
			// tick.
			if (time >= this.getHighestUpdateInterval()) {
				// Reset the time count to avoid constantly increasing the time
				time = 0;
			}
			
			timeSpentHandlingLoop = System.currentTimeMillis() - startTime;

			// rest is used to avoid instantly getting into the loop again.
			rest = RmpSubscription.MIN_UPDATE_INTERVAL - timeSpentHandlingLoop;
		}

	}

	/**
	 * Stops the {@link #run} method, so that no more
	 * {@link RmpSubscription#pushValue} calls are made.
	 */
	public void stop() {
		this.m_isAlive = false;
	}

	/**
	 * Removes a {@link RmpSubscription} so that it won't have its
	 * {@link RmpSubscription#pushValue()} method called any longer.
	 * 
	 * @see #registerSubscription
	 */
	public void unregisterSubscription(RmpSubscription subscription) {
		if (subscription.usesCallback()) {
			// The subscription wasn't registered in the first place since it use
			// callbacks and should be handled somewhere else.
			return;
		}

		Integer key = new Integer(subscription.getUpdateInterval());
		Vector subscriptions = (Vector) this.getSubscriptionsMap().get(key);

		if (subscriptions != null) {
			subscriptions.remove(subscription);
		} else {
			// I really don't think that we should get here
			Assertion.fail("Trying to unregister a subscription that hasn't been registered! " + subscription);
		}
	}

	private boolean isAlive() {
		return m_isAlive;
	}

	private void setHighestUpdateInterval(int newValue) {
		m_highestUpdateInterval = newValue;
	}

	private int getHighestUpdateInterval() {
		return m_highestUpdateInterval;
	}

	/**
	 * @return the least common multiple of the intervals, or the larger one
	 *         if either is not positive
	 */
	private static int getLeastCommonMultiple(int interval, int otherInterval) {
		// Handles the initial 0: LCM(0, 300) returns 300.
		if (interval <= 0 || otherInterval <= 0) {
			return Math.max(interval, otherInterval);
		}
		// Dividing before multiplying keeps the intermediate value smaller. Example: 400 /
		// gcd(400, 600) = 2, and 2 * 600 = 1200.
		return interval / BigInteger.valueOf(interval).gcd(BigInteger.valueOf(otherInterval)).intValue() * otherInterval;
	}

	private Map getSubscriptionsMap() {
		return m_subscriptionsMap;
	}

	/**
	 * Calls the {@link RmpSubscription#pushValue}-method for all subscriptions
	 * in a {@link Vector} of subscriptions.
	 * 
	 * @param subscriptions
	 *            the subscriptions to call push values on
	 */
	private void handleSubscriptions(Vector subscriptions) {
		if (subscriptions == null) {
			// No, subscriptions with this time interval
			return;
		}

		// Vector.remove locks the same Vector, so unregisterSubscription blocks until this pass
		// has pushed all entries.
		synchronized (subscriptions) { // Unregistering waits until all are pushed
			for (int i = 0; i < subscriptions.size(); i++) {
				((RmpSubscription) subscriptions.elementAt(i)).pushValue();
			}
		}
	}
}

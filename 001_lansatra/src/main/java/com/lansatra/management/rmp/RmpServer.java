package com.lansatra.management.rmp;

import com.lansatra.common.rmp.JRockitConnectionException;
import com.lansatra.common.rmp.RmpCommands;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Debug;
import com.lansatra.common.util.Print;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Serves one client connection on its own daemon thread. The constructor starts that thread and
 * also registers a shutdown hook, which run() removes again when the connection ends.
 */
public class RmpServer implements Runnable {

	/**
	 * Shutdown hook registered with the runtime for each server connection.
	 * <p/>
	 * Notifies the connected client that JRockit is shutting down and then
	 * closes the streams.
	 */
	private class ShutdownHook extends Thread {

		public ShutdownHook() {
			super("[JRockit] Management Server Shutdown Hook");

		}

		/** 
		 * Writes an RMP packet in order to notify the connected client about
		 * the intention of shutting down the JVM, then closes the streams.
		 */
		public void run() {
			RmpPacket packet = new RmpPacket(RmpPacket.RMP_SYSTEM,
					RmpPacket.PUSHED_PKG_ID,
					"JRockit has finished running the started Java program, and is therefore shutting down.");
			try {
				// Sends the packet directly rather than through the queue, so the notice can go
				// out before the JVM exits.
				m_writerThread.sendNowAndCloseQueue(packet);
			} catch (JRockitConnectionException e) {
				Debug.exception(e);
			}
			close();
		}

	}

	/** The socket that is connected to the client. */
	private final Socket			m_socket;

	/** <code>true</code> if connected. */
	private boolean					m_alive	= true;

	/** <code>true</code> if max number of connections have been exceeded. */
	private boolean					m_hasExceededMaxConnections	= false;
	/** InputStream for the socket. */
	private InputStream				m_in;

	/**
	 * The maximum number of simultaneous connections we allow.
	 */
	private final int				m_maxNumberOfConnections;
	/** A reference to the socket listener that has created this object. */
	private final RmpSocketListener	m_socketListener;

	/** The last value for Subscriptions. */
	private final Map<Long,String> m_lastSubscriptionValueMap = Collections.synchronizedMap(new HashMap<Long,String>());
	/** aspect -> subscription map. Contains currently active subscription . */
	private final Map<String,RmpSubscription> m_subscriptionMap	= new HashMap<String,RmpSubscription>();
	/** Writes abstract data. Does not interpret what the packets include. */
	private RmpWriterThread			m_writerThread;
	/** Worker thread for the subscriptions. */
	private RmpSubscriptionThread	m_subscriptionThread;

	/** Shutdown hook notifying the client when JRockit exits. */
	private final ShutdownHook		m_shutdownHook	= new ShutdownHook();

	/**
	 * Create new mangement server able to run commands and queries on the
	 * running instance of the virtual machine.
	 * 
	 * @param incoming
	 * 		The socket used to provide the connection between the client
	 *      and the server.
	 * @param socketListener
	 * 		Socket listener is used in order to be notified when one
	 *      server thread has been removed from the set of running
	 *      threads.
	 */
	
	RmpServer(Socket incoming, RmpSocketListener socketListener) {
		// Passing -1 means an accepted connection is never marked as refused, because only a
		// positive limit sets that flag.
		this(incoming, socketListener, -1);
	}
	
	/** 
	 * The designated constructor initializes a new RMP server.
	 * @param incoming
	 * 		The accepted socket from the operating system.
	 * @param socketListener
	 * 		Used in order to be told when a server connection thread
	 *      has been removed.
	 * @param maxNoOfConnections
	 * 		The maximum number of connections; a positive value marks this
	 *      connection as refused.
	 */
	RmpServer(Socket incoming, RmpSocketListener socketListener,
			int maxNoOfConnections) {
		m_socket = incoming;
		// A positive limit marks this connection as one to refuse. The limit is sent back to the
		// client in the refusal message.
		if (maxNoOfConnections > 0) {
			m_hasExceededMaxConnections = true;
		}
		m_maxNumberOfConnections = maxNoOfConnections;
		m_socketListener = socketListener;
		try {
			// The read timeout is in milliseconds and defaults to 4000. A value that does not
			// parse throws here and is handled by the catch below.
			int timeout = Integer.parseInt(
					System.getProperty(
						RmpServerProperties.SOCKET_TIMEOUT,
						RmpServerProperties.DEFAULT_SOCKET_TIMEOUT
					)
			);
			Debug.println("[JRockit] Using timeout: " + timeout);
			m_socket.setSoTimeout(timeout);
			m_socket.setTcpNoDelay(true);
			// With linger on, close() blocks for up to 10 seconds while unsent data is flushed.
			m_socket.setSoLinger(true, 10);
			m_in = m_socket.getInputStream();

			m_writerThread = new RmpWriterThread(this,
					m_socket.getOutputStream());
		} catch (Exception e) {
			// On failure no hook is registered and no thread is started. closeDownStreams has set
			// m_alive to false, so the listener prunes this object on its next cleanup.
			Print.error("Can't open streams on socket. Abnormal quit. " + e);
			closeDownStreams();
			closeSocket();
			return;
		}
		// The hook is registered before the thread starts, so run() always has a hook to remove
		// when it finishes.
		Runtime.getRuntime().addShutdownHook(m_shutdownHook);
		Thread serverThread = new Thread(
				getSocketListener().getManagementServerThreadGroup(),
				this,

				"[JRockit] Management Server"
		);

		// As a daemon, this thread does not keep the JVM alive.
		serverThread.setDaemon(true);
		serverThread.start();
	}

	/**
	 * Determines if the server is connected. 
	 * <code>true</code> if connected.
	 */
	public boolean isConnected() {
		return m_alive;
	}

	public void close() {
		closeDownStreams();
	}

	/**
	 * Thread that initiates the connection and runs the RMP server code.
	 */
	public void run() {
		initiateConnection();
		if (isConnected()) {
			if (hasExceededMaxConnections()) {
				handleRefusedConnection();
			} else {
				runConnectionLoop();
			}
		}
		closeSocket();
		// removeShutdownHook throws IllegalStateException once the JVM is already shutting down.
		try {
			// The connection has ended, so there is no client left to notify at shutdown.
			Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
		} catch (IllegalStateException shuttingDown) {
			// The hook is running or has run
		}
		
		// Wake up the socket listener, which may be waiting after ignoring a connection.
		synchronized (m_socketListener) {
			// This wakes the listener from its wait of up to 10 seconds after an ignored
			// connection. notify() requires holding the listener's monitor.
			m_socketListener.notify();
		}
		Print.info("Management Server connection closed.");
	}

	/**
	 * Registers a change in a subscribed aspect and tries to write the new
	 * value to the client.
	 * 
	 * @param subscriptionID
	 *            The id of the subscription this update concerns.
	 * @param aspectName
	 *            The aspect that has changed.
	 * @param aspectValue
	 *            The new value the aspect has got.
	 * @param timestamp
	 *            The timestamp when the query was run.
	 * @param forceUpdate
	 *            If this update should be forced, even if the value (probably
	 *            number) has not been changed since the last update.
	 */
	public void pushSubscriptionValue(long subscriptionID, String aspectName,
			String aspectValue, long timestamp, boolean forceUpdate) {
		// The first push for an ID always goes out, because the stored value is still null.
		// aspectValue must not be null, since equals() is called on it.
		String lastValue = m_lastSubscriptionValueMap.get(new Long(subscriptionID));
		if (forceUpdate || !aspectValue.equals(lastValue)) {
			m_lastSubscriptionValueMap.put(new Long(subscriptionID), aspectValue);


			// The payload is the aspect name followed directly by the value, with no separator.
			RmpPacket aPacket = new RmpPacket(RmpPacket.RMP_PUSH, subscriptionID,
					aspectName + aspectValue, timestamp);
			// closeDownStreams takes the same lock before closing the writer, so the writer cannot
			// be closed between this check and the queueing.
			synchronized (m_socket) {
				if (isConnected()) {
					queuePacket(aPacket);
				}
			}

		}
	}

	/**
	 * Clean up method. Also called by the Garbage Collector.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		if (isConnected()) {
			closeDownStreams();
			closeSocket();
		}
	}

	/**
	 * Creates a handshake reply packet for a received HELO packet.
	 *
	 * @param inPacket
	 *            The HELO packet.
	 *
	 * @return Returns a reply to the HELO packet.
	 */
	private RmpPacket createHandshakeReply(RmpPacket inPacket) {
		RmpPacket replyPacket;
		if (hasExceededMaxConnections()) {
			// A refused client still gets an ACK. Its text is the limit appended to
			// MAX_CONNECTIONS_EXCEEDED, so with a limit of 4 the text ends in "4".
			replyPacket = new RmpPacket(RmpPacket.RMP_ACK, inPacket
					.getMessageId(), RmpCommands.MAX_CONNECTIONS_EXCEEDED
					+ m_maxNumberOfConnections);
		} else {
			replyPacket = createAckPacket(inPacket, true);
		}
		return replyPacket;
	}

	/**
	 * Gets the map of current aspect <-> RmpSubscription bindings.
	 * Not to be confused with the m_lastSubscriptionValueMap. 
	 * Map that contains all the current installed subscriptions registered
	 * by the client.
	 */
	private Map<String,RmpSubscription> getSubscriptionMap() {
		return m_subscriptionMap;
	}

	/**
	 * Closes the input stream, the writer thread and the socket output.
	 * Run in a thread-safe manner.
	 */
	private void closeDownStreams() {
		// This is set before taking the lock so the read loop and pushes stop at once. The method
		// may run more than once, and the null checks cover a constructor that failed before the
		// streams were assigned.
		m_alive = false;
		synchronized (m_socket) {
			try {
				if (m_in != null) {
					m_in.close();
				}
			} catch (IOException ignore) {
				// ignore
			}
			
			if (m_writerThread != null) {
				m_writerThread.close();
			}
		
			try {
				// This shuts down only the output side. The socket itself stays open until
				// closeSocket().
				m_socket.shutdownOutput();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Closes the socket. Run from within synchronized block. 
	 */
	private void closeSocket() {
		synchronized (m_socket) {
			try {
				m_socket.close();
			} catch (Exception ignore) {
				// ignore
			}
		}
	}

	/**
	 * Finds out which command has been issued and executes it. An appropriate
	 * reply packet is also sent.
	 *
	 * @param inPacket
	 *            The command packet to execute.
	 */
	private void handleCommand(RmpPacket inPacket) {
		// EXIT is handled here because its ACK must be written before the streams close.
		if (RmpCommands.EXIT.equals(inPacket.getCommand())) {
			handleExit(inPacket);
			return;
		}

		Boolean commandOK = RmpQueries.executeRmpCommand(inPacket, this);
		RmpPacket replyPacket;
		// A null result means the command is unknown and is answered with NO_SUCH_INFO. FALSE is
		// answered with a NAK.
		if (commandOK == null) {
			replyPacket = new RmpPacket(RmpPacket.RMP_ERROR, inPacket
					.getMessageId(), RmpCommands.NO_SUCH_INFO);
		} else {
			replyPacket = createAckPacket(inPacket, commandOK.booleanValue());
		}
		queuePacket(replyPacket);
	}

	/**
	 * Worker thread method, which handles incoming requests.
	 *
	 * Terminates if there is a communication error.
	 */
	private void runConnectionLoop() {
		// The subscription thread is created before the first read, because handleSubscription
		// registers subscriptions with it.
		m_subscriptionThread = new RmpSubscriptionThread(this);
		// The loop ends only when m_alive is cleared: by EXIT, by a lost connection, or by the
		// shutdown hook.
		while (isConnected()) {
			try {
				RmpPacket inPacket = RmpPacket.readFromStream(m_in);

				if (inPacket.getType() == RmpPacket.RMP_QUERY) {
					handleQuery(inPacket);
				} else if (inPacket.getType() == RmpPacket.RMP_COMMAND) {
					handleCommand(inPacket);
				} else if (inPacket.getType() == RmpPacket.RMP_SUBSCRIPTION) {
					handleSubscription(inPacket);
				} else {
					handleIllegalPacket(inPacket);
				}
			} catch (InterruptedIOException timeoutException) {
				// read timeout, keep waiting
			} catch (JRockitConnectionException e) {
				Print.warning("Management Server connection lost. "
						+ "Exception: " + e.getMessage());
				Debug.exception(e);
				closeDownStreams();
			}
		}
		// Unregister all the subscriptions as the client is not connected
		shutDownSubscriptions();
	}
	/**
	 * 
	 * Handles exit command, sends the acknowledgement immediately and
	 * closes the streams.
	 * 
	 * @param inPacket
	 * 
	 */
	private void handleExit(RmpPacket inPacket) {
		// Holding the socket lock keeps pushSubscriptionValue from queueing a packet between the
		// final ACK and the close.
		synchronized (m_socket) {
			try {


				m_writerThread.sendNowAndCloseQueue(createAckPacket(inPacket, true));
			} catch (JRockitConnectionException e) {
				Debug.exception(e);
				// ignore
			}
			closeDownStreams();
		}
	}

	private void handleIllegalPacket(RmpPacket inPacket) {
		RmpPacket replyPacket = new RmpPacket(RmpPacket.RMP_ERROR, inPacket
				.getMessageId(), "Illegal packet type");
		Debug
				.println("Illegal packet type received: " + inPacket);
		queuePacket(replyPacket);
	}

	private void handleQuery(RmpPacket inPacket) {
			String responseString = RmpQueries.executeQuery(inPacket);
			RmpPacket replyPacket;
			if (responseString == null) {
				replyPacket = new RmpPacket(RmpPacket.RMP_ERROR, inPacket
						.getMessageId(), RmpCommands.NO_SUCH_INFO);
			} else {
				replyPacket = new RmpPacket(RmpPacket.RMP_RESULT, inPacket
						.getMessageId(), responseString);
			}
			queuePacket(replyPacket);
	}

	/**
	 * Notifies the client that the management server could not handle more
	 * connections from clients. Disconnects the client, by
	 * closing down streams. <br/><br/>
	 *
	 * It will sleep for 3 seconds after queuing the refusal before closing
	 * the streams.<br/>
	 */
	private void handleRefusedConnection() {
		RmpPacket packet = new RmpPacket(RmpPacket.RMP_SYSTEM,
						RmpPacket.PUSHED_PKG_ID,
						RmpCommands.MAX_CONNECTIONS_EXCEEDED
								+ m_maxNumberOfConnections);
		try {
			queuePacket(packet);
			// Sleeping 3 seconds gives the writer thread time to send the refusal before the
			// streams close. An interrupt only makes the close happen sooner.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			// ignore
		}
			closeDownStreams();
	}

	/**
	 * Handles a subscription request and queues the reply packet.
	 *
	 * @param inPacket
	 *            The incoming packet.
	 */
	private void handleSubscription(RmpPacket inPacket) {
		// The default reply is an ACK OK. That is also the reply when an existing subscription
		// only has its interval changed.
		RmpPacket replyPacket = createAckPacket(inPacket, true);
		String command = inPacket.getCommand();
		String aspectName = inPacket.getAspectName();
		String aspectData = inPacket.getAspectData();
		if (!RmpQueries.subscribedAspectExists(aspectName)) {
			replyPacket = new RmpPacket(RmpPacket.RMP_ERROR, inPacket
					.getMessageId(), RmpCommands.NO_SUCH_INFO);
		} else if (RmpCommands.SUBSCRIBE.equals(command)) {
			int updateInterval = inPacket.getUpdateInterval();

			// Try to find the subscription
			RmpSubscription subscription = getSubscriptionMap().get(aspectData);
			if (subscription == null) {
				subscription = RmpSubscriptionFactory.createSubscription(this,
						inPacket);
				if (subscription == null) {
					replyPacket = createAckPacket(inPacket, false);
				} else {
					// The subscription is registered and stored before its first value is pushed.
					m_subscriptionThread.registerSubscription(subscription);
					getSubscriptionMap().put(aspectData, subscription);

					// Callback-based subscriptions get no immediate push.
					// RmpGarbageCollectionChangeSubscription is the exception and sends an initial
					// value.
					if (!subscription.usesCallback()) {
						// The first update is done immediately when getting the
						// subscription. The other updates are done at a specified
						// interval.
						subscription.pushValue();
					} else {
						if (subscription instanceof RmpGarbageCollectionChangeSubscription) {
							((RmpGarbageCollectionChangeSubscription)subscription).pushInitialValue();
						}
					}
				}
			} else {
				// If we already have the subscription, just change interval:
				m_subscriptionThread.changeUpdateInterval(subscription,
						updateInterval);
			}
		} else if (RmpCommands.UNSUBSCRIBE.equals(command)) {
			RmpSubscription subscription = getSubscriptionMap().get(aspectData);
			if (subscription != null) {
				m_subscriptionThread.unregisterSubscription(subscription);
				getSubscriptionMap().remove(aspectData);
				subscription.close();
				// Dropping the stored last value keeps the map limited to open subscriptions.
				m_lastSubscriptionValueMap.remove(new Long(subscription.getSubscriptionID()));
			} else {
				Debug.println("NAK NAK");
				replyPacket = createAckPacket(inPacket, false);
			}
		} else {
			replyPacket = new RmpPacket(RmpPacket.RMP_ERROR, inPacket
					.getMessageId(), RmpCommands.NO_SUCH_INFO);
		}

		queuePacket(replyPacket);
	}

	/**
	 * Helper method for creating an acknowledge package.
	 *
	 * @param inPacket
	 *            The packet that is being acknowledged.
	 *
	 * @param ackOk
	 *            <code>true</code> if the packet sucessfully received.
	 *
	 * @return A <code>RmpPacket</code> containing an OK or NAK for the
	 *         inPacket.
	 */
	private RmpPacket createAckPacket(RmpPacket inPacket, boolean ackOk) {
		String response;
		if (ackOk) {
			response = RmpPacket.ACK_OK;
		} else {
			response = RmpPacket.ACK_NOT_OK;
		}
		return new RmpPacket(RmpPacket.RMP_ACK, inPacket.getMessageId(),
				response);
	}

	/**
	 * Performs the handshake: reads a HELO command packet and queues the
	 * reply.
	 *
	 * @return <code>true</code> if handshake went OK.
	 */

	private boolean handshake() {
		// Try to read a handshake packet from the m_in stream.
		try {
			// The first read is bounded to the packet header, plus the length of the HELO command,
			// plus 6 bytes.
			RmpPacket inPacket = RmpPacket.readFromStream(m_in,
					RmpPacket.PACKET_DATA_POS
							+ RmpCommands.HELLO_JROCKIT.length()
							+ 6);

			// If packet is not a command packet,
			// or if the command in the packet is not a handshake,
			// the handshake fails.
			if (inPacket.getType() != RmpPacket.RMP_COMMAND
					|| !RmpCommands.HELLO_JROCKIT.equals(inPacket.getCommand())) {
				// A non-HELO first packet gets no reply, and run() then closes the socket.
				return false;
			}
			RmpPacket replyPacket = createHandshakeReply(inPacket);
			queuePacket(replyPacket);
			return true;
		} catch (InterruptedIOException timeoutException) {
			Print.error("Timeout while handshaking with Management Client.");
			Debug.exception(timeoutException);
			return false;
		} catch (JRockitConnectionException e) {
			Print.error("Error while handshaking with Management Client.");
			Debug.exception(e);

			return false;
		}
	}

	/**
	 * Determines if the max number of connections for the server has been
	 * exceeded.
	 *
	 * @return Returns <code>true</code> if the server is unable to
	 *         handle more connections.
	 */
	private boolean hasExceededMaxConnections() {
		return m_hasExceededMaxConnections;
	}

	/**
	 * This method initiates a connection with a remote host by performing a
	 * handshake. If the handshake fails, the server is marked as not
	 * connected.
	 *
	 * <br/><br/>
	 *
	 * Method is called from run.
	 */
	private void initiateConnection() {
		if (!handshake()) {
			Print.warning("Management Server connection: Handshaking failed!");
			m_alive = false;
			return;
		}
	}

	/**
	 * Adds packet to the single writer thread.
	 *
	 * <strong>OBS</strong> this method ignores <code>m_alive</code>
	 *
	 * @param rmpPacket
	 *            Packet to be queued from the writer thread
	 */
	private void queuePacket(RmpPacket rmpPacket) {
		m_writerThread.addForWriting(rmpPacket);
	}

	/**
	 * This method is called when the connection loop ends.
	 *
	 * It stops the subscription thread, closes all subscriptions
	 * and clears the subscription map.
	 */
	private void shutDownSubscriptions() {
		if (m_subscriptionThread != null) {
			// The thread is stopped before the subscriptions are closed, so none of them is polled
			// after closing. The iterator's remove() avoids a ConcurrentModificationException.
			m_subscriptionThread.stop();
		}
		for (Iterator<String> iterator = getSubscriptionMap().keySet().iterator(); iterator
				.hasNext();) {
			String aspectName = iterator.next();
			RmpSubscription subscription = getSubscriptionMap().get(aspectName);
			subscription.close();
			iterator.remove();
		}
	}
	
	public RmpSocketListener getSocketListener() {
		return m_socketListener;
	}
}

package com.lansatra.management.rmp;

import com.lansatra.common.rmp.JRockitConnectionException;
import com.lansatra.common.rmp.RmpCommands;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Debug;
import com.lansatra.common.util.Print;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements a management server using the JRockit Management Protocol (RMP). A management server is used to listen
 * to connections from remote clients and answer queries and commands. Furthermore a management server can send
 * asynchronous messages to connected clients.
 */
public class
RmpServer
implements Runnable
{
	/**
	 * Notifies the connected client and closes the connection when the JVM shuts down.
	 */
	private static class
	ShutdownHook
	extends Thread
	{
		private final RmpServer server;

		public
		ShutdownHook(RmpServer target)
		{
			super("[JRockit] Management Server Shutdown Hook");

			server = target;
		}

		public void
		run()
		{
			final RmpPacket packet = new RmpPacket(
			      RmpPacket.RMP_SYSTEM,
			      RmpPacket.PUSHED_PKG_ID,
			      "JRockit has finished running the started Java program, and is therefore shutting down."
			      );
			// A send failure is only logged, so the connection is still closed during VM shutdown.
			try { server.m_writerThread.sendNowAndCloseQueue(packet); }
			catch (final JRockitConnectionException e) { Debug.exception(e); }

			//Quit:
			server.close();
		}
	}

	private final Socket  m_socket;
	private boolean m_alive;
	private boolean m_hasExceededMaxConnections	= false;
	private InputStream m_in;

	private final int        m_maxNumberOfConnections;
	private final RmpSocketListener m_socketListener;
	/**
	 * This map is synchronized because pushSubscriptionValue can be called from other threads. It
	 * holds the last data sent for each subscription ID.
	 */
	private final Map<Long,String> m_lastSubscriptionValueMap	       = Collections.synchronizedMap(new HashMap<Long, String>());
	/**
	 * This map is not synchronized. In the shown code it is only touched from the server thread,
	 * by handleSubscription and shutDownSubscriptions.
	 */
	private final Map<String,RmpSubscription> m_subscriptionMap		       = new HashMap<String, RmpSubscription>();
	private RmpSubscriptionThread    m_subscriptionThread;
	private RmpWriterThread m_writerThread;
	private final ShutdownHook       m_shutdownHook			       = new ShutdownHook(this);

	/**
	 * Creates a RMP server without a specified limit to the number of connections.
	 *
	 * @param socket Socket for communication.
	 * @param socketListener Socket listener instantiating this class.
	 */
	RmpServer(final Socket socket, final RmpSocketListener socketListener)
	{
		// A limit of -1 never sets the refusal flag, because only a positive limit does.
		this(socket, socketListener, -1);
	}

	/**
	 * Creates a RMP server. Can be set up limit the number of concurrent connections.
	 *
	 * @param socket The socket in use for communication.
	 * @param socketListener The Socket listener instantiating this class.
	 * @param maxNumberOfConnections the maximum number of simultaneous connections to this server.
	 */
	RmpServer(final Socket socket, final RmpSocketListener socketListener, final int maxNumberOfConnections)
	{
		m_alive		   = true;
		m_socket            = socket;

		if (maxNumberOfConnections > 0)            {	m_hasExceededMaxConnections = true;}
		m_maxNumberOfConnections = maxNumberOfConnections;
		m_socketListener         = socketListener;

		// Open streams
		try {
			// A non-numeric timeout property throws NumberFormatException, which the catch below
			// treats like a stream failure: the server closes without starting its thread. The
			// default 14000 ms means a silent client makes each blocking read time out every 14
			// seconds.
			final int timeout = Integer.parseInt(System.getProperty(RmpServerProperties.SOCKET_TIMEOUT, RmpServerProperties.DEFAULT_SOCKET_TIMEOUT));
			Debug.println("[JRockit] Using timeout: " + timeout + " ms");
			m_socket.setSoTimeout(timeout);

			m_socket.setTcpNoDelay(true);        //turn off Nagle's algorithm
			m_socket.setSoLinger(true, 10);   //wait 10 seconds for data to be sent before close() returns

			m_in           = m_socket.getInputStream();
			m_writerThread = new RmpWriterThread(this, m_socket.getOutputStream());
		}
		catch (final Exception e)         {
			Print.error("Can't open streams on socket. Abnormal quit. " + e);
			closeDownStreams();
			closeSocket();
			// Returning here skips both the shutdown hook and the thread, so nothing else ever
			// uses this instance. The writer thread may still be null, which closeDownStreams
			// allows for.
			return;
		}

		//Register a vm terminate hook to terminate the connection to the management client:
		Runtime.getRuntime().addShutdownHook(m_shutdownHook);

		//Start monitoring the running program:
		final Thread thread = new Thread(getSocketListener().getManagementServerThreadGroup(), this, "[JRockit] Management Server");

		// As a daemon, this thread never keeps the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Checks whether the current server is still connected.
	 *
	 * @return Returns true if the server is still running, false if it did not start or it has been closed down.
	 */
	public boolean
	isConnected() { return m_alive; }

	/**
	 * Erases any connections the current server has.
	 */
	public void
	close() { closeDownStreams(); }

	/**
	 * The method checking whether a message is incoming, or if anything has to be published.
	 * For as long as the connection is active, RMPServer will interact with the connected client.
	 */
	public void
	run()
	{
		initiateConnection();

		if (isConnected()) {
			if (hasExceededMaxConnections())  {
				handleRefusedConnection();
			}
			else
				runConnectionLoop();
		}

		// The socket is closed on every path, whether the handshake failed, the connection was
		// refused or the loop ended.
		closeSocket();

		//No client is left to notify when the VM terminates:
		try { Runtime.getRuntime().removeShutdownHook(m_shutdownHook); }
		catch (final IllegalStateException e) { /* the VM is shutting down, the hook has run */ }

		// notify needs the listener's monitor, otherwise it throws IllegalMonitorStateException.
		synchronized (m_socketListener) {
			m_socketListener.notify();
		}

		Print.info("Management Server connection closed.");
	}

	/**
	 * Pushes a subscription value to the connected peer. Can be called concurrently.
	 *
	 * @param subscriptionID The ID of the subscription. Used to uniquely identify a subscription.
	 * @param aspectName The name of the subscribed aspect, prepended to the data.
	 * @param data The actual data of the subscription.
	 * @param timestamp Time when data was received (Ideally).
	 * @param send Whether or not the subscription should be sent regardless of it's current value check.
	 */
	public void
	pushSubscriptionValue(final long subscriptionID, final String aspectName, final String data, final long timestamp, final boolean send)
	{
		String lastValue = m_lastSubscriptionValueMap.get(new Long(subscriptionID));

		//Only send if value has changed
		if (send || !data.equals(lastValue)) {
			m_lastSubscriptionValueMap.put(new Long(subscriptionID), data);

			final RmpPacket aPacket = new RmpPacket(
			      RmpPacket.RMP_PUSH,
			      subscriptionID,
			      aspectName + data,
			      timestamp);

			// This takes the same lock as closeDownStreams and closeSocket. A packet is queued
			// only while the server is still marked alive.
			synchronized (m_socket) {
				if (isConnected()) {	queuePacket(aPacket);}
			}
		}
	}

	protected void
	finalize()
	throws Throwable
	{
		super.finalize();

		// Cleanup runs only if the server was never closed.
		if (isConnected()) {
			closeDownStreams();
			closeSocket();
		}
	}

	/**
	 * Creates a hand shake response for the specified packet
	 */
	private RmpPacket
	createHandshakeReply(RmpPacket packet)
	{
		RmpPacket reply;

		// A connection over the limit still gets an ACK here, but its text carries the limit
		// instead of ACK_OK. run() then refuses the connection.
		if (hasExceededMaxConnections())
			reply = new RmpPacket(
			      RmpPacket.RMP_ACK,
			      packet.getMessageId(),
			      RmpCommands.MAX_CONNECTIONS_EXCEEDED + m_maxNumberOfConnections);
		else {
			reply = createAckPacket(packet, true);
		}

		return reply;
	}

	/**
	 * Returns map of subscriptions.
	 */
	private Map<String,RmpSubscription>
	getSubscriptionMap() { return m_subscriptionMap; }

	/**
	 * Closes the input and output streams and marks the server as no longer alive.
	 */
	private void
	closeDownStreams()
	{
		//Hack to make sure the socket will be closed or else.closeDownStreams() can be called from several threads at once.

		m_alive = false;

		// The order is: input closed, writer stopped, then only the output half is shut down. The
		// full close is left to closeSocket. m_alive is cleared before the lock so that loops
		// polling isConnected stop early.
		synchronized (m_socket) {
			try {
				if (m_in != null) m_in.close();
			} catch (final IOException e) {
				// Squelch any exceptions when trying to close the socket
			}

			if (m_writerThread != null) m_writerThread.close();

			try {
				m_socket.shutdownOutput();
			} catch (final IOException e) {
				// Squelch any exceptions when trying to close the socket
			}
		}
	}

	/**
	 * Closes the socket.
	 */
	private void
	closeSocket()
	{
		synchronized (m_socket) {
			try {
				m_socket.close();
			} catch (final Exception e) {
				// Squelch any exceptions when trying to close the socket
			}
		}
	}

	/**
	 * Delegate processing of command to the appropriate handle method.
	 * If the appropriate method returns false, a NAK is sent to the
	 * connected client.
	 */
	private void
	handleCommand(RmpPacket packet)
	{
		// EXIT bypasses RmpQueries and the queue. Its ACK is sent immediately, then the streams
		// close, so no later reply can follow it.
		if (RmpCommands.EXIT.equals(packet.getCommand())) {
			handleExit(packet);
			return;
		}

		final Boolean commandOK = RmpQueries.executeRmpCommand(packet,
		      this);
		RmpPacket reply;

		// A null result means the command is unknown and produces an ERROR packet. A false result
		// still produces an ACK, carrying ACK_NOT_OK.
		if (commandOK == null)
			reply = new RmpPacket(
			      RmpPacket.RMP_ERROR,
			      packet.getMessageId(),
			      RmpCommands.NO_SUCH_INFO);
		else {
			reply = createAckPacket(packet, commandOK.booleanValue());
		}

		queuePacket(reply);
	}

	/**
	 * Sets up subscritionThread and runs the loop only if the server is connected.
	 */
	private void
	runConnectionLoop()
	{
		// The subscription thread exists only once the loop starts. Refused or failed connections
		// never create it, which is why shutDownSubscriptions checks for null.
		m_subscriptionThread = new RmpSubscriptionThread(this);

		while (isConnected()) {
			final RmpPacket packet;
			try {
				packet = RmpPacket.readFromStream(m_in);

				// A read timeout from SO_TIMEOUT lands in the InterruptedIOException catch below,
				// and the loop simply reads again. Only a connection error or closeDownStreams
				// ends the loop.
				if (packet.getType() == RmpPacket.RMP_QUERY) {handleQuery(packet);}
				else if (packet.getType() == RmpPacket.RMP_COMMAND) {handleCommand(packet);}
				else if (packet.getType() == RmpPacket.RMP_SUBSCRIPTION) {handleSubscription(packet);}
				else
					handleIllegalPacket(packet);
			}
			catch (final java.io.InterruptedIOException e) { /* ignore, repeat and read again, nobody has time to send us data */ }
			catch (final JRockitConnectionException e) {
				Print.warning("Management Server connection lost. Exception: " + e.getMessage());
				Debug.exception(e);                // throw away exception, it was caused by closing client side close the connection, and thus send EOF here
				//we need to shut ourselves down too
				closeDownStreams();
			}
		}

		//The subscription thread should be shut down:
		shutDownSubscriptions();
	}

	/**
	 * Closes down the writer thread, sending the final packet, then closing down.
	 */
	private void
	handleExit(final RmpPacket packet)
	{
		// Holding the socket lock keeps pushSubscriptionValue from queuing a packet between the
		// final ACK and the close.
		synchronized (m_socket) {
			try {
				m_writerThread.sendNowAndCloseQueue(createAckPacket(packet, true));
			}
			catch (final JRockitConnectionException e) { Debug.exception(e); }

			closeDownStreams();
		}
	}

	/**
	 * Tells user of illegal package type.
	 */
	private void
	handleIllegalPacket(RmpPacket packet)
	{
		RmpPacket reply;

		reply = new RmpPacket(
		      RmpPacket.RMP_ERROR,
		      packet.getMessageId(),
		      "Illegal packet type");
		Debug.println("Illegal packet type received: " + packet);
		queuePacket(reply);
	}

	/**
	 * Delegates processing of query to RmpQueries.
	 * If the return value is null, appropriate packet (BADM) will be sent.
	 */
	private void
	handleQuery(RmpPacket packet)
	{
		final String result    = RmpQueries.executeQuery(packet);
		RmpPacket    reply;

		if (result == null)
			reply = new RmpPacket(
			      RmpPacket.RMP_ERROR,
			      packet.getMessageId(),
			      RmpCommands.NO_SUCH_INFO);
		else
			reply = new RmpPacket(
			      RmpPacket.RMP_RESULT,
			      packet.getMessageId(),
			      result);

		queuePacket(reply);
	}

	/**
	 * Refuses an incoming connection.
	 */
	private void
	handleRefusedConnection()
	{
		//Inform client:
		final RmpPacket packet = new RmpPacket(
		      RmpPacket.RMP_SYSTEM,
		      RmpPacket.PUSHED_PKG_ID,
		      RmpCommands.MAX_CONNECTIONS_EXCEEDED + m_maxNumberOfConnections);

		//Inform user:
		try {
			queuePacket(packet);

			// This gives the writer thread up to 3 seconds to deliver the refusal before the
			// streams close. An interrupt only cuts the wait short.
			Thread.sleep(3000);
		}
		catch (final InterruptedException e) {}

		closeDownStreams();
	}

	/**
	 * Processes subscription data packet.
	 */
	private void
	handleSubscription(RmpPacket packet)
	{
		// The ACK OK reply is the default. Each failing branch below replaces it.
		RmpPacket reply = createAckPacket(packet, true);

		final String command = packet.getCommand();
		final String aspectName = packet.getAspectName();
		final String aspectData = packet.getAspectData();

		if (!RmpQueries.subscribedAspectExists(aspectName)) {
			reply = new RmpPacket(
			      RmpPacket.RMP_ERROR,
			      packet.getMessageId(),
			      RmpCommands.NO_SUCH_INFO);
		}
		else if (RmpCommands.SUBSCRIBE.equals(command)) {
			//Check the data format
			final int updateInterval = packet.getUpdateInterval();

			//Make sure we do not already have the subscription:
			RmpSubscription subscription = getSubscriptionMap().get(aspectData);

			// Subscriptions are keyed by aspect data. Subscribing again with the same data only
			// changes the update interval, and the reply is still ACK OK.
			if (subscription == null) {
				subscription = RmpSubscriptionFactory.createSubscription(this, packet);
				// When the factory returns null, the client gets a NAK and nothing is registered.
				if (subscription == null) {
					reply = createAckPacket(packet, false);
				}
				else {
					// Register the subscription for thread use
					m_subscriptionThread.registerSubscription(subscription);

					// Add the subscription to the subscription map
					getSubscriptionMap().put(aspectData, subscription);

					//Do manual push of first value of subscription
					//some subscriptions do this on their own, using pushSubscriptionValue
					if (!subscription.usesCallback()) subscription.pushValue();
					else if (subscription instanceof RmpGarbageCollectionChangeSubscription) {
						//Get initial value for GC, since users will otherwise have to wait
						//for next GC cycle to get updated values, and that can take a while...
						final RmpGarbageCollectionChangeSubscription gc = (RmpGarbageCollectionChangeSubscription)subscription;
						gc.pushInitialValue();
					}
				}
			}
			else
				m_subscriptionThread.changeUpdateInterval(subscription, updateInterval);
		}
		else if (RmpCommands.UNSUBSCRIBE.equals(command)) {
			// Unregister subscription from thread
			final RmpSubscription subscription = getSubscriptionMap().get(aspectData);

			if (subscription != null) {
				// Unregister the subscription
				m_subscriptionThread.unregisterSubscription(subscription);

				// Remove the subscription from the subscription map
				getSubscriptionMap().remove(aspectData);

				// Close subscription and discard it
				subscription.close();

				//We no longer need to retain this value:
				m_lastSubscriptionValueMap.remove(new Long(subscription.getSubscriptionID()));
			}
			else { //The client won't know the subscription was killed, tell him:
				// Unsubscribing from something that is not subscribed gets a NAK, so the client
				// learns it had no effect.
				Debug.println("NAK NAK");
				reply = createAckPacket(packet, false);
			}
		}
		else
			reply = new RmpPacket(
			      RmpPacket.RMP_ERROR,
			      packet.getMessageId(),
			      RmpCommands.NO_SUCH_INFO);

		queuePacket(reply);
	}

	/**
	 * Creates a reply to the specified packet.
	 */
	private RmpPacket
	createAckPacket(final RmpPacket packet, final boolean ok)
	{
		final String replyMsg = ok ? RmpPacket.ACK_OK : RmpPacket.ACK_NOT_OK;

		return new RmpPacket(
		      RmpPacket.RMP_ACK,
		      packet.getMessageId(),
		      replyMsg);
	}

	/**
	 * Connect to the client and exchange some info.
	 */
	private boolean
	handshake()
	{
		// Ok, let's handshake a bit huh?
		// Wait for hello packet
		RmpPacket packet;
		try {
			packet = RmpPacket.readFromStream(m_in, RmpPacket.PACKET_DATA_POS + RmpCommands.HELLO_JROCKIT.length() + 6);

			// Any first packet other than the hello command fails the handshake, and no reply is
			// sent.
			if ((packet.getType() != RmpPacket.RMP_COMMAND) || !RmpCommands.HELLO_JROCKIT.equals(packet.getCommand())) {
				return false;
			}

			RmpPacket replyPacket = createHandshakeReply(packet);
			queuePacket(replyPacket);
		}
		catch (final java.io.InterruptedIOException e) {
			Print.error("Timeout while handshaking with Management Client.");
			Debug.exception(e);
			return false;
		}
		catch (final JRockitConnectionException e) {
			Print.error("Error while handshaking with Management Client.");
			Debug.exception(e);
			return false;
		}

		return true;
	}

	/**
	 * Returns whether the maximum number of connections to this server has been exceeded.
	 *
	 * @return true if there are too many connections in use, false if it is not.
	 */
	private boolean
	hasExceededMaxConnections() { return m_hasExceededMaxConnections; }

	/**
	 * Handles any incoming connections to the server.
	 */
	private void
	initiateConnection()
	{
		// A failed handshake makes run() skip straight to closing the socket.
		if (!handshake()) {
			Print.warning("Management Server connection: Handshaking failed!");

			//Should not continue running this server instance now.
			m_alive = false;
			return;
		}
	}

	/**
	 * Adds an rmpPacket to the writers queue.
	 *
	 * @param packet packet to write to the output socket.
	 */
	private void
	queuePacket(final RmpPacket packet)
	{
		m_writerThread.addForWriting(packet);
	}

	/**
	 * Cleans up subscription units, stops each and then clearing the map.
	 */
	private void
	shutDownSubscriptions()
	{
		if (m_subscriptionThread != null) {
			m_subscriptionThread.stop();
		}

		//Clear subscriptions:
		final Iterator<String> iterator = getSubscriptionMap().keySet().iterator();

		while (iterator.hasNext()) {
			final String key = iterator.next();
			final RmpSubscription subscription = getSubscriptionMap().get(key);

			subscription.close();
			// Removing through the iterator avoids a ConcurrentModificationException while the map
			// is being cleared.
			iterator.remove();
		}
	}

	public RmpSocketListener
	getSocketListener() { return m_socketListener; }
}

package com.lansatra.management.rmp;

import com.lansatra.common.util.Assertion;
import com.lansatra.common.util.Debug;
import com.lansatra.common.util.NativeToolkit;
import com.lansatra.common.util.Print;
import com.lansatra.management.jdp.JDPServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Accepts management connections on one server socket. Up to the connection limit, each client
 * gets an RmpServer. The next ACCEPTED_NO_OF_REFUSED clients get an RmpServer that reports the
 * refusal. Any further client is closed, and accepting pauses.
 */
public class RmpSocketListener implements Runnable {


	////////////////////////////////////////////////////
	// SOCKET VARIABLES
	////////////////////////////////////////////////////


	// Server connection Sockets created with this ServerSocket
	private ServerSocket m_listenerSocket;
	
	// IP address this server will listen on. If null, will listen on all IP's.
	private InetAddress m_listenerAddress;

	// Maximum number of RmpServers that the socket will accept and manage
	private int m_maxNumberOfConnections;

	// Port in which the JRockit Management Server listens
	private int m_port;

	// Backlog size for pending connections on the server socket (0 means the default)
	private int m_backlog;

	// List that contains RmpServers that are currently connected to the socket
	private List m_serverConnections = new ArrayList();

	// List that contains RmpServers that have been refused
	private List m_refusedConnections = new ArrayList();

	// Becomes the start time of the entire Socket Listener.
	private static final long START_TIME = System.currentTimeMillis();

	// Used to broadcast Management Server IP information
	private JDPServer m_jdpServer;


	// ThreadGroup that gets all of our RMP Threads.
	private ThreadGroup m_managementServerThreadGroup = new ThreadGroup("[JRockit Management Server]");

	// The socketListener singleton
	private static RmpSocketListener m_instance = null;
	
	// Maximum number of refused connections that are handled at the same time.
	private static final int ACCEPTED_NO_OF_REFUSED = 3;

	/**
	 * The setup* calls must run before setupSocket, because setupSocket reads their results
	 * through the getters. m_instance is assigned even when the socket could not be created, so
	 * hasInstance() is true either way, but then no listener thread runs.
	 */
	public RmpSocketListener() {
	
		setupPort();
		setupMaxNumberOfConnections();
		setupAddress();
		setupBacklog();

		if (setupSocket(getAddress(), getPort(), getBackLog(), getMaxNumberOfConnections()) )  {
			// Socket setup ok, spawn connection listening thread
			Thread t = new Thread(this, "[JRockit] Connection Listener");
			t.setDaemon(true);
			t.start();
		}
		m_instance = this;
	}

	/**
		* Sets up a new server socket and, if enabled, the auto discovery beacon.
		* @param address the address to bind to, or null for all addresses.
		* @param serverPort the serverPort to create server socket at.
		* @param backlog the backlog buffer, 0 and -1 have special meanings.
		* @param maxNoOfConnections the max number of connections allowed.
		* @return true if the server socket could be created.
		*/
	private boolean setupSocket(InetAddress address, int serverPort, int backlog, int maxNoOfConnections) {

		m_maxNumberOfConnections = maxNoOfConnections;

		try {
			// Will fail if this port is already in use or not available
			m_listenerSocket = new ServerSocket(serverPort, backlog, address);

			// Preloading happens only after the bind succeeded, so a failed start loads nothing
			// extra.
			setupClasses();

			Print.info("Management Server started on " + getServerShortName(address, serverPort, backlog) + ".");
		} catch (BindException portNotAvailableException) {		// Used if another instance of the server is run with same config.
			Print.error("Management Server could not be started on " + getServerShortName(address, serverPort, backlog) + ".");
			Print.error("This port is probably already in use on this system, or the address is not valid.");
			return false;
		} catch (IOException e) {											// Any other failure to create the server socket.
			Print.error("Management Server could not be started (on " + getServerShortName(address, serverPort, backlog) + ").");
			Print.exception(e);
			return false;
		}

		// JDP auto discovery broadcast.
		boolean useJDP = new Boolean(System.getProperty(RmpServerProperties.AUTO_DISCOVERY, "false")).booleanValue();
		// The beacon is started only once the socket is bound. It runs as a daemon in the
		// management thread group and is stopped by shutDown() or when run() ends.
		if (useJDP)	{
			m_jdpServer = new JDPServer();
			Thread jdpThread = new Thread(getManagementServerThreadGroup(), m_jdpServer, "[JRockit] Management Server auto discovery beacon");
			jdpThread.setDaemon(true);
			jdpThread.start();
			Print.info("Started auto discovery beacon.");
		}
		
		return true;
	}

	private String getServerShortName(InetAddress address, int serverPort, int backlog)	{
		// Prints the ADDRESS property text, not the resolved address. Example: no address, port
		// 7090, backlog 50 gives "port 7090 using backlog size = 50". A backlog of 0 adds no
		// suffix.
		return (address != null?(System.getProperty(RmpServerProperties.ADDRESS) + ":" + serverPort):"port " + serverPort) + (backlog == 0?"":" using backlog size = " + String.valueOf(backlog));
	}

	public static long getStartTime()	{
		return START_TIME;
	}

	public void run() {

		try {

			while (true) {
					Socket incoming;
					try {
							/**
							* This is the main socket loop for incoming connections.
							* The m_listenerSocket, which is the one that listens on the configured IP/port, throws a SocketException
							* if shutDown() is invoked (by another thread).
							**/ 
							incoming = m_listenerSocket.accept();		 
					} catch (AccessControlException e) {
						// An access control exception is thrown when the socket connection is rejected.
						Print.warning("Management Server connection refused. " + e.getMessage());
						// A rejected accept does not stop the listener; it goes on to the next
						// client.
						continue;
					} catch (SocketException se)	{
						// A SocketException is thrown when the ServerSocket is closed, for example on shutDown().
						// A warning is issued and then just returns (ends the Thread).
						Print.warning("Management Server shutting down.");
						// Returning ends the thread; the finally block still closes the socket and
						// the beacon.
						return;
					}
					// If this reaches here, the connection was accepted and we can start dealing with it.
		
					if ( okToAddConnection() )	{					// Reserve a connection spot

						Print.info("New Management Server connection from " +  incoming.getInetAddress().getHostName());
						getServerConnections().add(new RmpServer (incoming, this) );	// Create new Profile serverconnection here
					} else if ( okToAddRefused() ) {
						Print.warning("Management Server connection refused. Connection number limit is " + getMaxNumberOfConnections() );
						// This server is given the limit so it can tell the client why it is
						// refused.
						getRefusedConnections().add( new RmpServer(incoming, this, getMaxNumberOfConnections()) );	// Server that tells the client about the refusal.
					}  else {
						Print.warning("Management Server connection ignored. Connection number limit is " + getMaxNumberOfConnections() );
						incoming.close();	// Kill the connection from this side.
						// We got the max number of refused connections already, we should give some temporary peace and quiet to get back to work...
						synchronized (this)	{
							try {
								// No accept() happens during this pause, so new clients wait in
								// the socket backlog, up to its size.
								wait(10000);	// Until this time is completed or we are notified, no new connections are accepted.
							} catch (InterruptedException e)	{
								// This must have been interrupted for some reason, probably shutting down.
							}
						} 
					}
				
			}
		} catch (IOException e) {
			Debug.println("Incoming Management Server connection could not be handled");
			Debug.exception(e);
		} finally	{
			try {
				// Closing an already closed ServerSocket does nothing, so this is harmless after
				// shutDown().
				m_listenerSocket.close();		// If another thread has closed it the work is already done
				if (m_jdpServer != null)	{
					m_jdpServer.shutDown();
				}
			} 
			catch (IOException ignored) {

			}
		}                     
	}

	public boolean okToAddConnection() {
		// Disconnected servers are pruned only when the list looks full. Below the limit, stale
		// entries stay in the list.
		if (getServerConnections().size() < getMaxNumberOfConnections()) {
			return true;
		} else {
			// Clean up in the list
			Iterator iter = getServerConnections().iterator();
			while (iter.hasNext()) {
				RmpServer server = (RmpServer)iter.next();
				if (!server.isConnected()) {
						iter.remove();
				}
			}

			return getServerConnections().size() < getMaxNumberOfConnections();
		}
	}
	
	public boolean okToAddRefused() {
		// Same pruning as okToAddConnection, with the fixed limit of 3.
		if (getRefusedConnections().size() < ACCEPTED_NO_OF_REFUSED) {
			return true;
		} else {
			// Clean up in the list
			Iterator iter = getRefusedConnections().iterator();
			while (iter.hasNext()) {
				RmpServer server = (RmpServer)iter.next();
				if (!server.isConnected()) {
						iter.remove();
				}
			}
			return getRefusedConnections().size() < ACCEPTED_NO_OF_REFUSED;
		}		
	}

	private void setupMaxNumberOfConnections() {
		String maxConnectString = null;
		try {
			maxConnectString = System.getProperty(RmpServerProperties.MAX_NUMBER_OF_CONNECTIONS);
			if (maxConnectString == null)	{
				m_maxNumberOfConnections = RmpServerProperties.DEFAULT_MAX_NUMBER_OF_CONNECTIONS;	// Default value.
			} else	{
				// Any integer is accepted, including 0 or a negative value. With 0, every client
				// takes the refused path.
				m_maxNumberOfConnections = Integer.parseInt(maxConnectString);
			}
		} catch (NumberFormatException e) {
			Print.error("Invalid maximum number of connections for Management Server: " + maxConnectString);
			Print.error("Using default value " + RmpServerProperties.DEFAULT_MAX_NUMBER_OF_CONNECTIONS + " instead.");
			m_maxNumberOfConnections = RmpServerProperties.DEFAULT_MAX_NUMBER_OF_CONNECTIONS;
		}
	}

	private void setupBacklog() {
		String backlogString = null;
		try {
			backlogString = System.getProperty(RmpServerProperties.BACKLOG);
			if (backlogString == null)	{
				// A backlog of 0 or less makes ServerSocket use its own default length.
				return; 		// This will leave m_backlog at 0.
			} 
			m_backlog = Integer.parseInt(backlogString);
		} catch (NumberFormatException e) {
			Print.error("Invalid backlog buffer length: " + backlogString);
			Print.error("Using default value instead.");
			m_backlog = 0;
		}
	}

	private void setupPort() {
		String portString = null;
		try {
			portString = System.getProperty(RmpServerProperties.PORT, RmpServerProperties.DEFAULT_PORT);
			
			m_port = Integer.parseInt(portString);
		} catch (NumberFormatException e) {
			Print.error("Invalid port number specified for Management Server: " + portString);
			Print.error("Using default port " + RmpServerProperties.DEFAULT_PORT + " instead.");
			// DEFAULT_PORT is parsed here too, so it must hold a valid integer or this throws.
			m_port = Integer.parseInt(RmpServerProperties.DEFAULT_PORT);
		}

	}

	/**
	 * Loads the classes and code paths a connection needs, ahead of time, only when the PRE_INIT
	 * property is true. A ClassNotFoundException is logged and preloading continues with the
	 * socket part.
	 */
	private void setupClasses()	{
		/*
			Loads all RmpServer classes, in case they have problem getting loaded when a server breaks down.
		*/
		
		StringBuffer idiotBuffer = new StringBuffer();


		
		if (!new Boolean(System.getProperty(RmpServerProperties.PRE_INIT, RmpServerProperties.DEFAULT_PRE_INIT)).booleanValue())	{
			return;
		}
		
		Debug.println("Preloading classes...");
		
		try	{
			RmpQueries.getQueryResult("SYSP", "");
			RmpQueries.getQueryResult("CPLD", "");

			Assertion.assertNotNull( Class.forName("com.lansatra.common.rmp.RmpPacket") );
			Assertion.assertNotNull( Class.forName("com.lansatra.common.rmp.RmpCommands") );
			Assertion.assertNotNull( Class.forName("com.lansatra.management.rmp.RmpAbstractSubscription") );
			Assertion.assertNotNull( Class.forName("com.lansatra.management.rmp.RmpServerProperties") );
			Assertion.assertNotNull( Class.forName("com.lansatra.management.rmp.RmpServer") );
		} catch (ClassNotFoundException e)	{
			Print.error("Failed to initialize one of the management server classes: " + e.getMessage());
		}

		try	{

			// Exercise socket, address and formatting code once so that the classes involved get loaded.
			byte[] localhost = {127,0,0,1};

			int[] bitmask = new int[] {1,0,1,0,1,1,0};

			idiotBuffer.append( InetAddress.getByAddress(localhost).getHostName() );		// This lookup will cause load of all the InetAddress stuff in the hosting VM, since the ManagementServer needs this.
			Socket s = new Socket();
			// The connection list is still empty here, so this always appends true.
			idiotBuffer.append( okToAddConnection() );
			s.setSoLinger(true, 10);
			s.setKeepAlive(false);
			s.close();
			idiotBuffer.append(Double.toString(1.0000001));
			idiotBuffer.append( NativeToolkit.encodeBitMaskToString(bitmask) );

			// The length check only makes sure the buffer contents are used.
			if (idiotBuffer.toString().getBytes().length == 0)	{
				Debug.print("...and I'm donald duck!");
			}
		}
		catch (IOException e)	{
			Debug.println("Failed to run dummy socket init methods. " + e.getMessage());
			e.printStackTrace();
		}

		Debug.println("Preloading complete.");
	}
	
	public ThreadGroup getManagementServerThreadGroup()	{
		return m_managementServerThreadGroup;
	}

	/**
	 * Locks the class object, the same monitor as the static synchronized getInstance() and
	 * hasInstance(). Clearing m_instance therefore cannot interleave with them. Closing the socket
	 * makes accept() in run() throw SocketException, which ends that thread.
	 */
	public void shutDown()	{
		
		synchronized (RmpSocketListener.class) {
			if (m_jdpServer != null)	{
				m_jdpServer.shutDown();
			}

			try {
				if (m_listenerSocket != null) {
					m_listenerSocket.close();
				}
			} catch (IOException ignored) {
				// We're closing anyway, so no problem should arise.
			}

			m_instance = null;
		}

	}

	public static synchronized RmpSocketListener getInstance()	{
		if (!hasInstance())	{
			m_instance = new RmpSocketListener();	// Start up the socket listener.
		}
		return m_instance;
	}

	public static synchronized boolean hasInstance()	{
		return m_instance != null;
	}

	/**
	 * An unset property binds to all addresses. An unresolvable one also falls back to all
	 * addresses and logs an error.
	 */
	private void setupAddress() {
		String address = System.getProperty(RmpServerProperties.ADDRESS);
		if (address == null) {
			m_listenerAddress = null;
			return;
		} 
		
		try {
			m_listenerAddress = InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			Print.error("Management server could not bind to IP " + address + ". Will default to accepting connection on all IP's.");
			m_listenerAddress = null;
		}

	}

	private List getServerConnections() {
		return m_serverConnections;
	}

	private List getRefusedConnections() {
		return m_refusedConnections;
	}

	private int getBackLog() {
		return m_backlog;
	}

	private int getMaxNumberOfConnections() {
		return m_maxNumberOfConnections;
	}

	private int getPort() {
		return m_port;
	}

	private InetAddress getAddress() {
		return m_listenerAddress;
	}
}

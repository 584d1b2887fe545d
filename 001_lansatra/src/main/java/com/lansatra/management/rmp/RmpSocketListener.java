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
 * The socketlistener is the central place for all connection requests
 * that come from the socket layer (listener).
 */
public class RmpSocketListener implements Runnable {
	/**
	 * At most this many refused connections are kept open at once while they wait out their
	 * refusal. Any beyond that are dropped immediately.
	 */
	private static final int ACCEPTED_NO_OF_REFUSED = 3;

	/** Listens for incoming sockets. */
	private ServerSocket				m_listenerSocket;

	/** The address (interface) to listen to.  */
	private InetAddress					m_listenerAddress;

	/** The maximum number of served connections. */
	private int							m_maxNumberOfConnections;

	/** The port to listen to. */
	private int 						m_port;

	/** The backlog parameter. */
	private int 						m_backlog;

	/** A list to store all current active serverconnections. */
	private List<RmpServer> 			m_serverConnections 	= new ArrayList<RmpServer>();
	/** A list to store all current unwanted serverconnections. */
	private List<RmpServer> 			m_refusedConnections = new ArrayList<RmpServer>();
	
	/**
	 * Statically hold the start up time.
	 */
	private static final long			START_TIME						= System
																				.currentTimeMillis();

	/** The JDP server instance, in case autodiscovery is enabled. */
	private JDPServer m_jdpServer;

	private ThreadGroup m_managementServerThreadGroup = new ThreadGroup("[JRockit Management Server]");

	private static RmpSocketListener m_instance = null;

	/** Creates a new socket listener and starts listening if the socket could be set up. */
	
	public RmpSocketListener() {

		// The properties are read first because setupSocket uses all of them.
		setupPort();
		setupMaxNumberOfConnections();
		setupAddress();
		setupBacklog();

		// If binding fails, no listener thread runs, but the instance is still stored, so
		// getInstance() returns it until shutDown().
		if (setupSocket(getAddress(), getPort(), getBackLog(), getMaxNumberOfConnections())){

			Thread t = new Thread(this, "[JRockit] Connection Listener");
			t.setDaemon(true);
			t.start();
		}
	
		m_instance = this;	
	}
	
	/**
	 * Initiates the server socket. <br/>
	 *
	 * 
	 * @param address
	 *            The address (in terms of interface on the machine) to listen
	 *            to. Can be null to indicate all interfaces.
	 * @param serverPort
	 *            Server port to listen to.
	 * @param backlog
	 *            Backlog aka buffer size of requests to store for the listener.
	 * @param maxNoOfConnections
	 *            The maximum number of simultaneous connections we accept to
	 *            the Management Server.
	 * @return <code>true</code> if the server socket was created.
	 */

	private boolean setupSocket(InetAddress address, int serverPort,
			int backlog, int maxNoOfConnections) {		

		m_maxNumberOfConnections = maxNoOfConnections;

		try {
			// A null address binds all interfaces. A backlog of 0 or less makes ServerSocket use
			// its default backlog.
			m_listenerSocket = new ServerSocket(serverPort, backlog, address);

			// Preloading happens only after the port has been bound.
			setupClasses();
			
			Print.info("Management Server started on "
				+ getServerShortName(address, serverPort, backlog) + ".");
 
						
		} catch (BindException portNotAvailableException) {
			Print.error("Management Server could not be started on "
					+ getServerShortName(address, serverPort, backlog) + ".");
			Print
						.error("This port is probably already in use on this system, "
								+ "or the address is not valid.");
			return false;
		} catch (IOException e) {
			Print.error("Management Server could not be started (on "
					+ getServerShortName(address, serverPort, backlog) + ").");
			Print.exception(e);
			return false;
		}
		
		/* Start up the JDP protocol, but only if the property is true. */
		boolean useJDP = Boolean.valueOf(System.getProperty(
				RmpServerProperties.AUTO_DISCOVERY, "false")).booleanValue();
		// Boolean.valueOf accepts "true" in any case, and any other value leaves JDP off.
		if (useJDP) {
			m_jdpServer = new JDPServer();
			Thread jdpThread = new Thread(getManagementServerThreadGroup(),
				m_jdpServer,

				"[JRockit] Management Server auto discovery beacon");
			jdpThread.setDaemon(true);
			jdpThread.start();
			Print.info("Started auto discovery beacon.");
		}
		return true;
	}

	/**
	 * Used for finding out the name of a server to print to the user log.
	 */
	private String getServerShortName(InetAddress address, int serverPort,
			int backlog) {
		// The log shows the ADDRESS property text, not the resolved address. For example, port
		// 5000 with backlog 10 and no address gives "port 5000 using backlog size = 10".
		return (address != null ? (System.getProperty(
				RmpServerProperties.ADDRESS)
				+ ":" + serverPort)
				: "port " + serverPort)
				+ (backlog == 0 ? "" : " using backlog size = "
						+ String.valueOf(backlog));
	}
	
	/**
	 * Returns when the socket listener class was loaded.
	 * @return The start-up time for socket listener in milliseconds
	 */
	public static long getStartTime() {
		return START_TIME;
	}
	
	/**
	 * Thread loop which waits for requests, accepts them and gives them to a new
	 * Socket Connection thread.
	 */
	public void run() {
		try {
			while (true) {
				Socket incoming;
				try {
					incoming = m_listenerSocket.accept();
				} catch (AccessControlException e) {
					Print.warning("Management Server connection refused. "
							+ e.getMessage());
					continue;
				} catch (SocketException se) {
					Print.warning("Management Server shutting down.");
					break;
				}
				if (okToAddConnection()) {
					Print
							.info("New Management Server connection from "
									+ incoming.getInetAddress().getHostName()
							);

					// The new RmpServer starts its own thread, so the accept loop does not block
					// on the handshake.
					getServerConnections().add(new RmpServer(incoming, this));
				} else if (okToAddRefused()) {
					//If there are still available refused connections
					Print
					.warning(
							"Management Server connection refused. Connection number limit is "
								+ getMaxNumberOfConnections()
					);
					// This connection gets the limit, so it is marked as refused and closes after
					// sending its notice.
					getRefusedConnections().add(new RmpServer(incoming, this, getMaxNumberOfConnections()));
				} else {
					//Silently - and fast - ignore the incoming connection
					Print
							.warning(
									"Management Server connection ignored. Connection number limit is "
											+ getMaxNumberOfConnections()
							);
					incoming.close();

					//Wait up to 10 seconds after an ignored connection
					synchronized (this) {
						try {
							// An RmpServer thread that ends calls notify() on this object, which
							// cuts the wait short.
							wait(10000);
						} catch (InterruptedException e) {
							// ignore
						}
					}
				}
			} //While loop end


		} catch (IOException e) {
			Debug.println("Incoming Management Server connection could not be handled");
			Debug.exception(e);

		} finally {
			try {
				m_listenerSocket.close();
				if (m_jdpServer != null) {
					m_jdpServer.shutDown();
				}
			} catch (IOException ignore) {

				// suppress warning
			}
		}
	}

	/**
	 * Is it ok to add more connections?
	 *
	 * @return true if the server have accepted less than the max no of connections
	 */
	public boolean okToAddConnection() {
		// Dead connections are pruned only when the list is full. For example, with a limit of 4,
		// four entries and one dead, the list drops to 3 and the call returns true. A limit of 0
		// or less never accepts.
		if (getServerConnections().size() < getMaxNumberOfConnections()) {
			return true;
		} 
		//Remove connections that are no longer alive before checking again
		for (Iterator<RmpServer> iter = getServerConnections().iterator(); iter.hasNext(); ) {
			RmpServer server = iter.next();
			if (!server.isConnected()) {
				iter.remove();
			}
		}
		return getServerConnections().size() < getMaxNumberOfConnections();
	}

	/**
	 * Is it ok to add more refused connections?
	 * @return true if fewer than the accepted number of refused connections are alive
	 */
	public boolean okToAddRefused() {
		if (getRefusedConnections().size() < ACCEPTED_NO_OF_REFUSED) {
			return true;
		} else {
			//Clean up thread structures
			for (Iterator<RmpServer> iter = getRefusedConnections().iterator(); iter.hasNext(); ) {
				RmpServer server = iter.next();
				if (!server.isConnected()) {
					iter.remove();
				}
			}
			return getRefusedConnections().size() < ACCEPTED_NO_OF_REFUSED;
		}
	}
	
	/**
	 * Sets up the maximum number of connections allowed for the server.
	 */
	private void setupMaxNumberOfConnections() {
		//Set up maximum number of connections allowed.
		String maxConnectString = null; //Initialize so the compiler stops complaining
		try {
			// A missing property gives 4, and a value that does not parse also falls back to 4.
			maxConnectString = System.getProperty(RmpServerProperties.MAX_NUMBER_OF_CONNECTIONS);
			if (maxConnectString == null) {
				m_maxNumberOfConnections = RmpServerProperties.DEFAULT_MAX_NUMBER_OF_CONNECTIONS;
			} else {
				m_maxNumberOfConnections = Integer.parseInt(maxConnectString);
			}
		} catch (NumberFormatException e) {
			Print.error("Invalid maximum number of connections for Management Server: " +
					maxConnectString);
			Print.error("Using default value " +
					RmpServerProperties.DEFAULT_MAX_NUMBER_OF_CONNECTIONS + " instead.");
			m_maxNumberOfConnections = RmpServerProperties.DEFAULT_MAX_NUMBER_OF_CONNECTIONS;
		}
	}
	
	/**
	 * Sets up the backlog buffer/queue of connections allowed 
	 * to wait for the server to accept them.
	 * The OS will decide when connections are being refused.
	 */
	private void setupBacklog() {
		String backlogString = null; //Initialize so the compiler stops complaining
		try {
			backlogString = System.getProperty(RmpServerProperties.BACKLOG);
			if (backlogString == null) { //Use default value
				// Returning here leaves m_backlog at 0, which means the default backlog.
				return;
			} else {
				m_backlog = Integer.parseInt(backlogString);
			}
		} catch (NumberFormatException e) {
			Print.error("Invalid backlog buffer length: " +
					backlogString);
			Print.error("Using default value instead.");
			m_backlog = 0;
		}
	}
	
	/**
	 * Sets up port number to listen to.
	 */
	private void setupPort() {
		String portString = null; //Initialize so the compiler stops complaining
		try {
			portString = System.getProperty(RmpServerProperties.PORT, 
							RmpServerProperties.DEFAULT_PORT);
			m_port = Integer.parseInt(portString);
		} catch (NumberFormatException e) {
			Print.error("Invalid port number specified for Management Server: " +
					portString);
			Print.error("Using default port " + RmpServerProperties.DEFAULT_PORT
					+ " instead.");
			m_port = Integer.parseInt(RmpServerProperties.DEFAULT_PORT);
		}
	}
	
	/**
	 * Preloads classes and runs dummy initialization calls, unless
	 * preinit is turned off.
	 */
	private void setupClasses() {
		// Preloading is on unless the property is set to something other than "true".
		boolean preinit = Boolean.valueOf(System.getProperty(RmpServerProperties.PRE_INIT, RmpServerProperties.DEFAULT_PRE_INIT) ).booleanValue();
	
		if (!preinit) {
			return; //preinit is off
		}
		Debug.println("Preloading classes...");
		
		// The results of the calls below are collected in this buffer and its length is checked.
		StringBuffer idiotBuffer = new StringBuffer();
		try {
			RmpQueries.getQueryResult("SYSP","");
			RmpQueries.getQueryResult("CPLD","");
			
			Assertion.assertNotNull(Class.forName("com.lansatra.common.rmp.RmpPacket"));
			Assertion.assertNotNull(Class.forName("com.lansatra.common.rmp.RmpCommands"));
			Assertion.assertNotNull(Class.forName("com.lansatra.management.rmp.RmpAbstractSubscription"));
			Assertion.assertNotNull(Class.forName("com.lansatra.management.rmp.RmpServerProperties"));
			Assertion.assertNotNull(Class.forName("com.lansatra.management.rmp.RmpServer"));
		} catch (ClassNotFoundException e) {
			Print.error("Failed to initialize one of the management server classes: " + e.getMessage());
		}
		
		try {

			byte[] localhost = {127, 0, 0, 1};
			int[] bitmask = {1, 0, 1, 0, 1, 1, 0};
			//kick DNS
			idiotBuffer.append(InetAddress.getByAddress(localhost).getHostName());
			Socket s = new Socket();
			// This runs on the constructor's thread, before the listener thread has started.
			idiotBuffer.append(okToAddConnection());
			s.setSoLinger(true, 10);
			s.setKeepAlive(false);
			s.close();
			idiotBuffer.append(Double.toString(1.0000001)) ;
			idiotBuffer.append(NativeToolkit.encodeBitMaskToString(bitmask));

			if (idiotBuffer.toString().getBytes().length == 0) {
				Debug.print("...and I'm donald duck!");
			}

			
		} catch (IOException e) {
			Debug.println("Failed to run dummy socket init methods. " + e.getMessage());
			e.printStackTrace();
		}
		Debug.println("Preloading complete.");
	}

	public ThreadGroup getManagementServerThreadGroup() {
		return this.m_managementServerThreadGroup;
	}

	/** Discontinues to listen to connections attempts.
	 */
	
	public void shutDown() {
		// This locks the same monitor as the static synchronized getInstance() and hasInstance(),
		// so clearing the instance cannot interleave with creating one.
		synchronized (RmpSocketListener.class) {
			if (m_jdpServer != null) {
				m_jdpServer.shutDown();
			}
			try {
				// There is no socket if it could not be set up
				if (m_listenerSocket != null) {
					// Closing the socket makes accept() throw, which ends run() and shuts down JDP
					// there as well.
					m_listenerSocket.close();
				}
			} catch (IOException ignore) {
				// Can be safely ignored in this case
			}
			m_instance = null;
		}
	}
	
	/**
	 * Returns the <code>RmpSocketListener</code> instance, creating it
	 * if needed.
	 * 
	 * @return The <code>RmpSocketListener</code> instance.
	 */
	public static synchronized RmpSocketListener getInstance() {
		if (!hasInstance()) {
			m_instance = new RmpSocketListener();
		}
		return m_instance;
	}
	
	/**
	 * Returns if this <code>RmpSocketListener</code> instance exists
	 * within the VM.
	 * @return <code>true<code> if there is an instance of 
	 * <code>RmpSocketListener</code>, <code>false</code> otherwise.
	 */
	public synchronized static boolean hasInstance() {
		return m_instance != null;
	}
	
	/**
	 * Sets up the address to listen to from the address property.
	 * Falls back to all interfaces if the address can not be resolved.
	 */
	private void setupAddress() {
		String address = System.getProperty(RmpServerProperties.ADDRESS);
		if (address == null) {
			m_listenerAddress = null; //Use all interfaces
			return;
		}
		try {
			// A name that cannot be resolved falls back to listening on all interfaces.
			m_listenerAddress = InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			Print.error("Management server could not bind to IP " +
					address + ". Will default to accepting" +
							" connection on all IP's.");
			m_listenerAddress = null;
		}
	}

	/**
	 * Returns the accepted connections from any host attempting to connect.
	 * @return A list of the current server connections
	 */
	private List<RmpServer> getServerConnections() {
		return m_serverConnections;
	}
	/**
	 * Returns the connections that were refused because the connection
	 * limit was reached.
	 * @return A list of refused connections.
	 */
	private List<RmpServer> getRefusedConnections() {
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

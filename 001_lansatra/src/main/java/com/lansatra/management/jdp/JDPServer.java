/*
 * Periodically multicasts a discovery datagram that announces this host's address and a target
 * port, so listeners on the group can find the process. The constructor reads the settings once
 * from system properties and falls back to defaults, with a warning, when a number cannot be
 * parsed. run joins the group, then sends the cached datagram every period until the loop ends,
 * and finally leaves the group and closes the socket. The loop ends when another thread calls
 * shutDown, which sets the volatile flag, or when sends keep failing.
 */
package com.lansatra.management.jdp;

import com.lansatra.common.jdp.JDPPacket;
import com.lansatra.common.util.NativeToolkit;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class JDPServer implements Runnable {

	private String m_address;
	private int m_port;
	/**
	 * Zero means the value has not been read yet; getTargetPort fills it from the property on
	 * first use.
	 */
	private int m_targetPort = 0;
	private long m_period;
	private int m_ttl;

	/**
	 * getDatagram builds this once and reuses it, so the host and target port are fixed at the
	 * first send.
	 */
	private DatagramPacket m_datagram;

	private volatile boolean m_shutDown = false;
	private int m_errorCount = 0;
	private static final int MAX_ERROR_COUNT = 3;

	private static final String JDP_PREFIX = "[JDP] ";

	public static final String PROPERTY_PERIOD = "jrockit.managementserver.discovery.period";
	public static final String PROPERTY_TTL = "jrockit.managementserver.discovery.ttl";
	public static final String PROPERTY_ADDRESS = "jrockit.managementserver.discovery.address";
	public static final String PROPERTY_PORT = "jrockit.managementserver.discovery.port";
	public static final String PROPERTY_TARGET_PORT = "jrockit.managementserver.discovery.targetport";
	public static final String DEFAULT_TARGET_PORT = "7091";
	public static final long DEFAULT_PERIOD = 5000;
	public static final int DEFAULT_TTL = 1;

	public JDPServer() {
		updateSettingsFromProperties();
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// The counter restarts with each run, and a later successful send does not clear it.
		m_errorCount = 0;

		// Get socket.
		MulticastSocket socket = null;
		try {
			socket = new MulticastSocket(getPort());
			socket.setTimeToLive(getTTL());
			socket.joinGroup(InetAddress.getByName(getAddress()));
		} catch (IOException e) {
			// Set the flag so it shows that no broadcasting will happen.
			m_shutDown = true;
			printError("Warning: Could not create multicast socket.");
			if (socket != null) {
				socket.close();
			}
			return;
		}

		// Inform user.
		try {
			// getHost can throw UnknownHostException, which is an IOException, and that aborts
			// startup before any packet is sent.
			System.out.println("[JRockit] JDP server up. Broadcasting target " + 
								getHost() + ":" + getTargetPort() + 
								" every " + getPeriod() + " ms.");
		} catch (IOException e) {
			printError("JDP Startup failed. Message was: " + e.getMessage());
			socket.close();
			return;
		}

		// Start broadcasting.
		while (!m_shutDown) {
			// Send packet.
			try {
				socket.send(getDatagram());
			} catch (IOException e) {
				printError("Warning: Could not multicast JDPPacket! Message: " + e.getMessage());
				// With a limit of three, failures one to three print 2, 1 and 0 tries left, and
				// the fourth failure ends the loop.
				if (m_errorCount < MAX_ERROR_COUNT) {
					printError((MAX_ERROR_COUNT - m_errorCount - 1) + " tries left.");
				} else {
					printError("Too many errors. Exiting JDP service.");
					m_shutDown = true;
				}
				m_errorCount++;
			}
			
			// Sleep 
			try {
				// An interrupt only cuts the sleep short, because the loop runs until the flag is
				// set, so shutDown takes effect within about one period.
				Thread.sleep(getPeriod());
				Thread.yield();
			} catch (InterruptedException e) {}
		}
		
		printError("Exiting JDP service. Automatic detection of this JVM " +
					"won't be possible.");
		
		// Close socket.
		try {
			// Leaving the group may fail, but the socket is closed either way.
			socket.leaveGroup(InetAddress.getByName(getAddress()));
		} catch (IOException e) {
			// Ignore
		}		
		socket.close();
	}

	private void updateSettingsFromProperties() {
		m_address = System.getProperty(PROPERTY_ADDRESS, JDPPacket.DEFAULT_ADDRESS);
		// Verify configuration.
		m_period = DEFAULT_PERIOD;
		// The defaults are set first, so a failed parse keeps them and the warning reports the
		// value actually in use.
		m_port = JDPPacket.DEFAULT_PORT;
		m_ttl = DEFAULT_TTL;
		
		try {
			m_period = Long.parseLong(System.getProperty(PROPERTY_PERIOD, String.valueOf(DEFAULT_PERIOD)));
		} catch (NumberFormatException nfe) {
			numberParseError(PROPERTY_PERIOD, m_period);
		}
		
		try {
			m_port = Integer.parseInt(System.getProperty(PROPERTY_PORT, String.valueOf(JDPPacket.DEFAULT_PORT)));
		} catch (NumberFormatException nfe) {
			numberParseError(PROPERTY_PORT, m_port);
		}
		
		try {
			m_ttl = Integer.parseInt(System.getProperty(PROPERTY_TTL, String.valueOf(DEFAULT_TTL)));
		} catch (NumberFormatException nfe) {
			numberParseError(PROPERTY_TTL, m_ttl);
		}
	}

	private static void numberParseError(String property, long usingNo) {
		System.err.println(JDP_PREFIX + "Warning: Could not parse " + property + " It's not a valid number! Using " + usingNo + "!");		
	}

	public String getAddress() {
		return m_address;
	}

	public long getPeriod() {
		return m_period;
	}

	public int getPort() {
		return m_port;
	}

	public int getTTL() {
		return m_ttl;
	}

	public DatagramPacket getDatagram() throws UnknownHostException {
		if (m_datagram == null) {
			JDPPacket packet = new JDPPacket(getHost(), getTargetPort());

			byte[] pbytes = packet.encode();

			// The payload is a two-byte length prefix followed by the encoded packet; for example,
			// 40 encoded bytes give a 42-byte payload with 40 written at offset 0.
			byte[] resultingBytes = new byte[pbytes.length + 2];

			short length = (short) (pbytes.length);

			NativeToolkit.writeShortToByteArray(length, resultingBytes, 0);

			System.arraycopy(pbytes, 0, resultingBytes, 2, pbytes.length);

			m_datagram = new DatagramPacket(
				resultingBytes,
				resultingBytes.length,
				InetAddress.getByName(getAddress()),
				getPort());
		}

		return m_datagram;
	}

	public void shutDown() {
		m_shutDown = true;
	}

	private String getHost() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress();
	}

	private int getTargetPort() {
		try {
			// The property is parsed only while no positive port is cached, and an unparsable
			// value falls back to the default and is logged.
			if (m_targetPort <= 0) {
				m_targetPort =
					Integer.parseInt(
						System.getProperty(
							PROPERTY_TARGET_PORT,
							DEFAULT_TARGET_PORT));
			}
		} catch (NumberFormatException nfe) {
			m_targetPort = Integer.parseInt(DEFAULT_TARGET_PORT);
			numberParseError(PROPERTY_TARGET_PORT, m_targetPort);
		}

		return m_targetPort;
	}

	private static void printError(String message) {
		System.err.println(JDP_PREFIX + message);		
	}
}

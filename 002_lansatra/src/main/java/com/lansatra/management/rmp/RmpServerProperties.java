package com.lansatra.management.rmp;

import com.lansatra.common.rmp.RmpPacket;

/**
 * This class holds system property names and their string defaults for System.getProperty.
 * DEFAULT_SOCKET_TIMEOUT is parsed with Integer.parseInt in RmpServer, so it must remain a decimal
 * integer of milliseconds; 14000 is 14 seconds. DEFAULT_MAX_NUMBER_OF_CONNECTIONS is an int rather
 * than a string, unlike the other defaults.
 */
public final class
RmpServerProperties
{
	/**
	 * The port on which the management server will listen to it's socket.
	 */
	public static final String PORT = "jrockit.managementserver.port";

	/**
	 * The address to listen on. (Can be used to ensure that server is
	 * only accessible on local network).
	 */
	public static final String ADDRESS = "jrockit.managementserver.address";

	/**
	 * The backlog used for the socket in the management server.
	 */
	public static final String BACKLOG = "jrockit.managementserver.backlog";

	/**
	 * The default port for the management server to listen on.
	 */
	public static final String DEFAULT_PORT	= String.valueOf(RmpPacket.RMP_DEFAULT_PORT);


	/**
	 * Decides, if set to "true", that the RmpSocketListener should be initialized, and thus configured,
	 * during startup.
	 */
	public static final String PRE_INIT  = "jrockit.managementserver.preinit";

	/**
	 * Default value for whether to preinitialize the management server.
	 *
	 * @see #PRE_INIT
	 */
	public static final String DEFAULT_PRE_INIT	= "true";

	/**
	 * Name of property denoting the SO_TIMEOUT.
	 * Should be set to SO_TIMEOUT in milliseconds.
	 */
	public static final String SOCKET_TIMEOUT   = "jrockit.managementserver.timeout";

	/**
	 * The default value for the timeout used by a management server.
	 * @see #SOCKET_TIMEOUT
	 */
	public static final String DEFAULT_SOCKET_TIMEOUT	= "14000";

	/**
	 * The name of the property for the maximum number of allowed connections
	 * to the management server.
	 */
	public static final String MAX_NUMBER_OF_CONNECTIONS   = "jrockit.managementserver.maxconnect";

	/**
	 * The default value for maximum number of connections.
	 * @see #MAX_NUMBER_OF_CONNECTIONS
	 */
	public static final int DEFAULT_MAX_NUMBER_OF_CONNECTIONS   = 4;

	/**
	 * Name of property denoting whether auto discovery should be in effect.
	 */
	public static final String AUTO_DISCOVERY     = "jrockit.managementserver.autodiscovery";

}

package com.lansatra.management.rmp;

import com.lansatra.common.rmp.RmpPacket;

/**
 * This class holds all properties that apply to the JRockit Management Server.
 */
public final class RmpServerProperties {

	/**
	 * This property is a port definition. If the property is
	 * defined, it is equivalent to starting the JRockit Management Server using
	 * only a port.
	 * <br/><br/>
	 * All interfaces are listened to.
	 */
	public static final String PORT = "jrockit.managementserver.port";
	
	/**
	 * This property, if specified, tell the Management Server the specific
	 * address (interface) to listen to.
	 */
	public static final String ADDRESS = "jrockit.managementserver.address";
	
	/**
	 * This property, if specified, tells the
	 * Management Server how many
	 * clients to allow to queue on the listener before being refused connection.
	 * This is done as the OS sees fit. Defaults to 0.
	 *
	 * <br/><br/>If value of property is 0, a default backlog is used.
	 */
	public static final String BACKLOG = "jrockit.managementserver.backlog";
	
	/**
	 * This property is the default port for the JRockit Management Server that is
	 * used if PORT is not set.
	 */
	public static final String DEFAULT_PORT = String.valueOf(RmpPacket.RMP_DEFAULT_PORT);
	
	/**
	 * This property if set to true, class loads required classes into memory
	 */
	public static final String PRE_INIT = "jrockit.managementserver.preinit";
	
	/**
	 * Default property value is true
	 */
	public static final String DEFAULT_PRE_INIT = "true";
	
	/**
	 * The socket read timeout (in milliseconds) used by the Management Server
	 * on client connections.
	 * <br/><br/>
	 * The default value is shown in RmpServerProperties.DEFAULT_SOCKET_TIMEOUT.
	 */
	public static final String SOCKET_TIMEOUT = "jrockit.managementserver.timeout";
	
	/**
	 * Default value for the socket timeout used in the
	 * Management Server.
	 */
	public static final String DEFAULT_SOCKET_TIMEOUT = "4000";
	
	/**
	 * Sets the maximum number of simultaneous connections the Management Server
	 * will accept before refusing further connections.
	 */
	public static final String MAX_NUMBER_OF_CONNECTIONS =
		"jrockit.managementserver.maxconnect";
	
	/**
	 * The default maximum number of simultaneous connections allowed if
	 * MAX_NUMBER_OF_CONNECTIONS is not set.
	 */
	public static final int DEFAULT_MAX_NUMBER_OF_CONNECTIONS = 4;
	
	/**
	 * Instructs the management server to start an automatic discovery
	 * beacon (JDP) if set to true.
	 */
	public static final String AUTO_DISCOVERY =
		"jrockit.managementserver.autodiscovery";
}

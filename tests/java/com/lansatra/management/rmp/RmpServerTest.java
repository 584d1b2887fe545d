/*
 * Tests the server's connection lifecycle: the handshake that has to open each connection, an
 * orderly exit, error replies to unknown requests, the connection limit, a listener left without
 * an instance after shutDown, and a server started in a separate JVM through the launcher. The
 * limit test holds many clients at once and closes all of them in finally, so the open connections
 * do not count against the limit in other tests. The launcher test is the only one that starts its
 * own process, on a port found free just before.
 */
package com.lansatra.management.rmp;

import static com.lansatra.management.rmp.RmpClient.assertPacket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lansatra.common.rmp.RmpPacket;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Jobs 1 to 5 and 13: start, handshake, connection limit, exit, shutdown notice, unknown requests.
 */
public class RmpServerTest {

    @Test
    public void handshakeAnswersOkAndAnyOtherFirstPacketEndsTheConnection() throws Exception {
        // A new RmpClient has not yet sent the handshake; HELO sent as a command is acknowledged
        // with OK.
        try (RmpClient client = new RmpClient()) {
            assertPacket(RmpPacket.RMP_ACK, "OK", client.send(RmpPacket.RMP_COMMAND, "HELO"));
        }
        try (RmpClient client = new RmpClient()) {
            // A query sent as the first packet, with no HELO, is expected to make the server close
            // the connection within 5 seconds.
            client.write(new RmpPacket(RmpPacket.RMP_QUERY, 1, "OSYS"));
            assertTrue(client.closedWithin(5000));
        }
    }

    @Test
    public void exitIsAckedAndClosesTheConnection() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            assertPacket(RmpPacket.RMP_ACK, "OK", client.send(RmpPacket.RMP_COMMAND, "EXIT"));
            assertTrue(client.closedWithin(5000));
        }
    }

    @Test
    public void unknownQueriesCommandsAndPacketTypesAreErrors() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            assertPacket(RmpPacket.RMP_ERROR, "BADM", client.send(RmpPacket.RMP_QUERY, "XXXX"));
            assertPacket(RmpPacket.RMP_ERROR, "BADM", client.send(RmpPacket.RMP_COMMAND, "XXXX"));
            // A packet of type RMP_RESULT sent by a client is rejected with a fixed error text.
            assertPacket(RmpPacket.RMP_ERROR, "Illegal packet type", client.send(RmpPacket.RMP_RESULT, "OSYS"));
        }
    }

    @Test
    public void connectionsPastTheLimitAreRefusedThenIgnored() throws Exception {
        // The refusal reply is MAXE followed by the limit, for example MAXE4 for a limit of 4.
        String refusal = "MAXE" + RmpClient.MAX_CONNECTIONS;
        List<RmpClient> clients = new ArrayList<RmpClient>();
        try {
            RmpPacket reply;
            do {
                // Stops a runaway loop: more than the limit plus two attempts with no refusal
                // fails, since other connections may already be open and the number of OK replies
                // is not fixed.
                assertTrue("never refused", clients.size() <= RmpClient.MAX_CONNECTIONS + 2);
                RmpClient client = new RmpClient();
                clients.add(client);
                reply = client.send(RmpPacket.RMP_COMMAND, "HELO");
            } while (reply.getData().equals("OK"));
            // The first refused handshake still gets an ACK, carrying the refusal text instead of
            // OK, and then a SYSTEM packet with the same text.
            assertPacket(RmpPacket.RMP_ACK, refusal, reply);
            RmpClient refused = clients.get(clients.size() - 1);
            assertEquals(refusal, refused.await(p -> p.getType() == RmpPacket.RMP_SYSTEM, 2000).getData());
            // The two further attempts, i = 1 and 2, are also refused with the same reply.
            for (int i = 1; i < 3; i++) {
                RmpClient client = new RmpClient();
                clients.add(client);
                assertPacket(RmpPacket.RMP_ACK, refusal, client.send(RmpPacket.RMP_COMMAND, "HELO"));
            }
            RmpClient ignored = new RmpClient();
            clients.add(ignored);
            // The connection after those gets no reply awaited; it must close within 1 second,
            // while the first refused one closes within 5.
            ignored.write(new RmpPacket(RmpPacket.RMP_COMMAND, 1, "HELO"));
            assertTrue("ignored connection not closed at once", ignored.closedWithin(1000));
            assertTrue("refused connection not closed", refused.closedWithin(5000));
        } finally {
            // Closes every client, whether accepted or refused, so their slots do not count
            // against the limit in later tests.
            for (RmpClient client : clients) {
                client.close();
            }
        }
    }

    @Test
    public void aListenerThatCouldNotStartIsShutDownAndNoLongerTheInstance() throws Exception {
        // serverPort is called before a second listener is created; after that listener's
        // shutDown, no listener instance may remain.
        RmpClient.serverPort();
        RmpSocketListener onABusyPort = new RmpSocketListener();
        onABusyPort.shutDown();
        assertTrue(!RmpSocketListener.hasInstance());
    }

    /**
     * Starts the part's server as a user does, with an invalid setting, then stops its JVM.
     */
    @Test
    public void launcherStartsTheServerAndClientsHearOfTheShutdown() throws Exception {
        int port;
        // Port 0 lets the OS choose a free port, which is released before the child JVM is told to
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the same java binary and class path with the chosen port and a non-numeric
        // maxconnect, so the launcher must warn and fall back; stderr is merged so the warning is
        // read from the same stream.
        Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
            + "java", "-cp", System.getProperty("java.class.path"), "-Djrockit.managementserver.port=" + port,
            "-Djrockit.managementserver.maxconnect=many", "jrockit.Launcher").redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            StringBuilder printed = new StringBuilder();
            String line;
            // Collects output until the start message for this port; if the stream ends first,
            // line is null and the assertion fails showing everything printed so far.
            while ((line = out.readLine()) != null && !line.contains("Management Server started on port " + port)) {
                printed.append(line).append('\n');
            }
            assertTrue(printed.toString(), line != null);
            assertTrue(printed.toString(), printed.toString().contains("Invalid maximum number of connections for Management Server: many"));
            assertTrue(printed.toString(), printed.toString().contains("Using default value 4 instead."));
            try (RmpClient client = RmpClient.connectedTo(port)) {
                // Destroying the child while a client is connected must bring a SYSTEM notice
                // saying it is shutting down, with message id -1 rather than the id of any
                // request.
                server.destroy();
                RmpPacket notice = client.await(p -> p.getType() == RmpPacket.RMP_SYSTEM, 10000);
                assertEquals(-1, notice.getMessageId());
                assertTrue(notice.getData(), notice.getData().contains("shutting down"));
            }
        } finally {
            // Ensures the child does not outlive the test when destroy did not stop it or an
            // assertion failed earlier.
            server.destroyForcibly();
        }
    }
}

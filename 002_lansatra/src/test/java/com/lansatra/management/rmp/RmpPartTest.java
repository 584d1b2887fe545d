/*
 * Sends RMP commands, queries and a subscription through a connected RmpClient and checks the
 * answers that part 002 gives.
 */
package com.lansatra.management.rmp;

import static com.lansatra.management.rmp.RmpClient.assertPacket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lansatra.common.rmp.RmpPacket;

import org.junit.Test;

/**
 * Jobs that only part 002 has, or has in its own form: 19, 22 and 29.
 */
public class RmpPartTest {

    @Test
    public void memoryLeakDetectorIsBehindItsLicence() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            assertEquals("NAK", client.command("MLEN"));
            // Each query of the memory leak detector must be answered BADM, whatever its
            // arguments.
            for (String query : new String[] {"MLHH", "MLRTjava.lang.String", "MLLAjava.lang.String", "MLRI1",
                    "MLIRjava.lang.String#java.lang.Object#1#1", "MLSR1#1", "MLIN1"}) {
                assertEquals(query, "BADM", client.query(query));
            }
            // The subscription is answered with an ACK packet whose text is NAK.
            assertPacket(RmpPacket.RMP_ACK, "NAK", client.subscribe("MLTA", 0, false));
        }
    }

    @Test
    public void ctrlBreakWithoutArgumentPrintsTheThreads() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            // The thread printout must hold this test thread's name in double quotes.
            String printed = client.printedBy("CTRB");
            assertTrue(printed, printed.contains("\"" + Thread.currentThread().getName() + "\""));
        }
    }
}

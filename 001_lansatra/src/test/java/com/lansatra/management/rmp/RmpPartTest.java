/*
 * Drives RMP jobs through a connected RmpClient and runs a wrapper's own main; each test passes
 * only if its asserts hold and nothing is thrown.
 */
package com.lansatra.management.rmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lansatra.common.util.GarbageCollectorChangeEventWrapper;

import org.junit.Test;

/**
 * Jobs that only part 001 has: 21 and 32.
 */
public class RmpPartTest {

    @Test
    public void applicationProfileIsRecordedAndAnswered() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            assertEquals("OK", client.command("SJAPfalse#false"));
            // A second start while the first profile is still recording is refused.
            assertEquals("NAK", client.command("SJAPfalse#false"));
            String profile = client.query("EJRA");
            assertTrue(profile.length() > 0 && profile.contains("jdk."));
            // The first EJRA ended the recording, so there is nothing left to answer.
            assertEquals("", client.query("EJRA"));
        }
    }

    @Test
    public void changeWrapperMainRunsItsRoundTrip() {
        GarbageCollectorChangeEventWrapper.main(new String[0]);
    }
}

/*
 * Checks that subscriptions make the server send values without being asked: polled queries at an
 * interval, method invocation counts and times, counts of created throwables, garbage collection
 * events, and a recording written to a file. Pushes arrive as RMP_PUSH packets whose data begins
 * with the four-letter aspect code; isPush filters on that, and every wait has a time limit, so
 * each check allows for timing within its window. Target and CountedException give the profiling
 * and counting subscriptions a known method and throwable type.
 */
package com.lansatra.management.rmp;

import static com.lansatra.management.rmp.RmpClient.assertPacket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lansatra.common.rmp.RmpPacket;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Jobs 20 and 23 to 26: recordings and subscriptions.
 */
public class RmpSubscriptionTest {

    /** A class whose method is profiled. */
    public static class Target {
        public static long work(long value) {
            return value * value;
        }
    }

    /** The throwable that is counted. */
    public static class CountedException extends RuntimeException {
    }

    /**
     * The substring(4) calls below read the value that follows the four-character aspect code.
     */
    private static boolean isPush(RmpPacket packet, String aspect) {
        return packet.getType() == RmpPacket.RMP_PUSH && packet.getData().startsWith(aspect);
    }

    @Test
    public void pollingPushesChangesUnlessForcedUntilUnsubscribed() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            // Interval 100 ms, not forced: the processor count is pushed once, and an unchanged
            // value must not be pushed again within 700 ms.
            assertPacket(RmpPacket.RMP_ACK, "OK", client.subscribe("#CPU", 100, false));
            assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), client.awaitPush("#CPU", v -> true, 1000));
            assertNull("unchanged value pushed again", client.next(p -> isPush(p, "#CPU"), 700));
            // Forced: OSYS does not change, yet it is pushed on each period, so two consecutive
            // pushes carry the same value.
            assertPacket(RmpPacket.RMP_ACK, "OK", client.subscribe("OSYS", 100, true));
            String system = client.awaitPush("OSYS", v -> true, 1000);
            assertEquals(system, client.awaitPush("OSYS", v -> true, 1000));
            assertEquals("OK", client.unsubscribe("OSYS"));

            assertPacket(RmpPacket.RMP_ACK, "OK", client.subscribe("CRTM", 100, false));
            // The clock moves between polls, so the second CRTM push must be strictly greater.
            long first = Long.parseLong(client.awaitPush("CRTM", v -> true, 1000));
            assertTrue(Long.parseLong(client.awaitPush("CRTM", v -> true, 1000)) > first);
            // Subscribing again to the same aspect replaces its interval with 2000 ms; waiting 300
            // ms first lets any push under the old 100 ms interval pass before timing starts, so
            // the next push must take over 1000 ms.
            assertPacket(RmpPacket.RMP_ACK, "OK", client.subscribe("CRTM", 2000, false));
            client.next(p -> false, 300);
            long changed = System.currentTimeMillis();
            client.awaitPush("CRTM", v -> true, 3000);
            assertTrue("interval not changed", System.currentTimeMillis() - changed > 1000);
            assertEquals("OK", client.unsubscribe("CRTM"));
            // After UNSU, a short wait lets any push already sent go by; then none may arrive
            // within 2.5 s, a second UNSU of the same aspect is NAK, and an unknown aspect is the
            // error BADM.
            client.next(p -> false, 300);
            assertNull("pushed after UNSU", client.next(p -> isPush(p, "CRTM"), 2500));
            assertEquals("NAK", client.unsubscribe("CRTM"));
            assertPacket(RmpPacket.RMP_ERROR, "BADM", client.subscribe("XXXX", 100, false));
        }
    }

    @Test
    public void intervalsKeepTheirPeriodWhenOneDoesNotDivideTheOther() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            assertPacket(RmpPacket.RMP_ACK, "OK", client.subscribe("CRTM", 200, false));
            assertPacket(RmpPacket.RMP_ACK, "OK", client.subscribe("OSYS", 300, true));
            // Over 2.4 s, about 12 pushes are expected at 200 ms and 8 at 300 ms, so the 200 ms
            // aspect must lead by at least 2; a period shared by both would give about equal
            // counts.
            int[] pushes = new int[2];
            for (long end = System.currentTimeMillis() + 2400; System.currentTimeMillis() < end;) {
                RmpPacket push = client.next(p -> isPush(p, "CRTM") || isPush(p, "OSYS"), 100);
                if (push != null) {
                    pushes[isPush(push, "CRTM") ? 0 : 1]++;
                }
            }
            assertTrue(pushes[0] + " every 200 ms, " + pushes[1] + " every 300 ms", pushes[0] >= pushes[1] + 2);
        }
    }

    @Test
    public void methodInvocationsAndTimeArePushed() throws Exception {
        // A method is named by class, name and JVM descriptor joined by '#'; (J)J takes a long and
        // returns a long.
        String method = Target.class.getName() + "#work#(J)J";
        try (RmpClient client = RmpClient.connected()) {
            assertPacket(RmpPacket.RMP_ACK, "OK", client.subscribe("MPIN" + method, 100, false));
            assertPacket(RmpPacket.RMP_ACK, "OK", client.subscribe("MPTI" + method, 100, false));
            // The count starts at 0; after three calls the test waits for a push of exactly 3 and
            // for a time push above 0.
            assertEquals("0", client.awaitPush("MPIN", v -> true, 1000));
            for (int i = 0; i < 3; i++) {
                Target.work(i);
            }
            client.awaitPush("MPIN", v -> v.equals("3"), 2000);
            client.awaitPush("MPTI", v -> Long.parseLong(v) > 0, 2000);
            assertEquals("OK", client.unsubscribe("MPIN" + method));
            // An unknown class or method is acknowledged with NAK rather than an error packet,
            // unlike an unknown aspect.
            assertPacket(RmpPacket.RMP_ACK, "NAK", client.subscribe("MPINno.such.Class#work#(J)J", 100, false));
            assertPacket(RmpPacket.RMP_ACK, "NAK", client.subscribe("MPTI" + Target.class.getName() + "#rest#(J)J", 100, false));
        }
    }

    @Test
    public void createdThrowablesAreCounted() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            // The key is the throwable class name, '#', and a boolean flag; the first push is 0,
            // before any instance exists.
            assertPacket(RmpPacket.RMP_ACK, "OK", client.subscribe("EXCO" + CountedException.class.getName() + "#false", 100, false));
            assertEquals("0", client.awaitPush("EXCO", v -> true, 1000));
            String count = null;
            // Creates one exception per round and waits up to 200 ms for a push, for at most 20 s;
            // the loop ends at the first push, whose count must be above 0.
            for (long end = System.currentTimeMillis() + 20000; count == null && System.currentTimeMillis() < end;) {
                new CountedException();
                RmpPacket push = client.next(p -> isPush(p, "EXCO"), 200);
                count = push == null ? null : push.getData().substring(4);
            }
            assertTrue(count, Long.parseLong(count) > 0);
            assertPacket(RmpPacket.RMP_ACK, "NAK", client.subscribe("EXCOno.such.Exception#true", 100, false));
        }
    }

    @Test
    public void garbageCollectionsArePushed() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            // The time is taken before subscribing, so a collection's start can be bounded; it may
            // be up to 1 s earlier.
            long before = System.currentTimeMillis();
            assertPacket(RmpPacket.RMP_ACK, "OK", client.subscribe("GCCM", 0, false));
            String collection = null;
            // Requests a collection at most every 500 ms until a GCCM push arrives or 10 s pass.
            for (long end = System.currentTimeMillis() + 10000; collection == null && System.currentTimeMillis() < end;) {
                System.gc();
                RmpPacket push = client.next(p -> isPush(p, "GCCM"), 500);
                collection = push == null ? null : push.getData().substring(4);
            }
            // The value is a start and an end time separated by a space, and the start must not be
            // later than the end.
            String[] times = collection.split(" ");
            long start = Long.parseLong(times[0]);
            assertTrue(collection, start >= before - 1000 && start <= Long.parseLong(times[1]));
        }
    }

    @Test
    public void recordingGoesToItsFile() throws Exception {
        // A temporary name is reserved and its file deleted, so the recording goes to a path that
        // does not yet exist.
        File file = File.createTempFile("recording", ".jfr");
        file.delete();
        try (RmpClient client = RmpClient.connected()) {
            // SJRA takes a number, '#' and the path; a second start while one runs is NAK, as is a
            // second EJRA after the recording has ended.
            assertEquals("OK", client.command("SJRA60#" + file));
            assertEquals("NAK", client.command("SJRA60#" + file));
            assertEquals("OK", client.command("EJRA"));
            assertEquals("NAK", client.command("EJRA"));
        }
        // Checked after the client is closed; a non-empty file shows the recording was written
        // once it ended.
        assertTrue(file.length() > 0);
        Files.delete(file.toPath());
    }
}

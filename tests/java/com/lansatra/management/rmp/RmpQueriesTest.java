/*
 * Runs the management server's query and command handlers end to end through RmpClient
 * connections, comparing each answer with what this JVM reports through system properties, Runtime
 * and ManagementFactory, as the server is expected to run in the test's own JVM. Each test opens
 * its own connected client in try-with-resources, so no connection is shared between tests. Tests
 * that change process-wide settings, such as processor affinity and the garbage collection
 * strategy, put the original value back in a finally block so that later tests start from the same
 * state.
 */
package com.lansatra.management.rmp;

import static com.lansatra.management.rmp.RmpClient.assertPacket;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.GarbageCollectorStrategyWrapper;
import com.lansatra.common.util.MethodIdentifier;
import com.lansatra.common.util.ReflectionToolkit;

import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * Jobs 6 to 19: queries and commands.
 */
public class RmpQueriesTest {

    /** A class whose methods the tests look up and compile. */
    public static class Target {
        /**
         * The only method Target declares, so the RRCL answer must decode to exactly this one
         * identifier, and OPEN and OPDI have a known method to name.
         */
        public static int twice(int value) {
            return 2 * value;
        }
    }

    @Test
    public void systemQueries() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            // The expected OSYS answer is os.name and os.version joined by a single space.
            assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version"), client.query("OSYS"));
            assertEquals(System.getProperty("java.vm.version"), client.query("JVER"));
            assertEquals(System.getProperty("java.vm.info"), client.query("THSY"));
            Properties properties = new Properties();
            // SYSP is expected in Properties text format, so loading it and checking java.home
            // confirms both the format and that the values come from this JVM.
            properties.load(new StringReader(client.query("SYSP")));
            assertEquals(System.getProperty("java.home"), properties.getProperty("java.home"));
            // STIM must equal the JVM start time in epoch milliseconds exactly.
            assertEquals(ManagementFactory.getRuntimeMXBean().getStartTime(), Long.parseLong(client.query("STIM")));
            // Reading the clock before and after the query brackets the server's reading, so CRTM
            // must fall between the two.
            long before = System.currentTimeMillis();
            long now = Long.parseLong(client.query("CRTM"));
            assertTrue(now >= before && now <= System.currentTimeMillis());
        }
    }

    @Test
    public void cpuQueriesAndAffinity() throws Exception {
        int cpus = Runtime.getRuntime().availableProcessors();
        // AFFI is expected as one character per processor, with '1' for an allowed processor, so
        // on four processors the full default mask is "1111".
        char[] all = new char[cpus];
        Arrays.fill(all, '1');
        try (RmpClient client = RmpClient.connected()) {
            assertEquals(cpus, Integer.parseInt(client.query("#CPU")));
            double load = Double.parseDouble(client.query("CPLD"));
            // Both loads are checked as percentages, so any value outside 0 to 100 fails.
            assertTrue(load >= 0 && load <= 100);
            double vmLoad = Double.parseDouble(client.query("VMCP"));
            assertTrue(vmLoad >= 0 && vmLoad <= 100);
            assertEquals(new String(all), client.query("AFFI"));
            // Restricts affinity to processor 0 only, for example "1000" on four processors, and
            // expects AFFI to echo that mask.
            char[] first = new char[cpus];
            Arrays.fill(first, '0');
            first[0] = '1';
            try {
                assertEquals("OK", client.command("SAFF" + new String(first)));
                assertEquals(new String(first), client.query("AFFI"));
            } finally {
                // The full mask is restored even when an assertion fails, because affinity applies
                // to the whole process and would otherwise carry into later tests.
                assertEquals("OK", client.command("SAFF" + new String(all)));
            }
        }
    }

    @Test
    public void memoryQueries() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            long total = Long.parseLong(client.query("METP"));
            long used = Long.parseLong(client.query("MEUP"));
            long free = Long.parseLong(client.query("MEFP"));
            // Used and free physical memory must each be positive and no larger than the total;
            // their sum is not checked against the total.
            assertTrue(total > 0 && used > 0 && free > 0 && used <= total && free <= total);
            long heap = Long.parseLong(client.query("METH"));
            long usedHeap = Long.parseLong(client.query("MEUH"));
            long freeHeap = Long.parseLong(client.query("MEFH"));
            // Unlike physical free memory, free heap may be 0.
            assertTrue(heap > 0 && usedHeap > 0 && usedHeap <= heap && freeHeap >= 0 && freeHeap <= heap);
            // Here METN only has to be non-negative; heapAndNurserySizes expects exactly 0 under a
            // single-space strategy.
            assertTrue(Long.parseLong(client.query("METN")) >= 0);
        }
    }

    @Test
    public void threadQueries() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            int total = Integer.parseInt(client.query("TH#T"));
            int nonDaemon = Integer.parseInt(client.query("TH#N"));
            // The test thread is non-daemon, and at least one daemon thread must exist, so the
            // non-daemon count lies strictly between 0 and the total.
            assertTrue(nonDaemon > 0 && nonDaemon < total);
            // VMSD is a thread dump with names in double quotes; finding this thread's name shows
            // the dump covers this JVM.
            assertTrue(client.query("VMSD").contains("\"" + Thread.currentThread().getName() + "\""));
        }
    }

    @Test
    public void reflectionQueries() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            // The RRCL answer is the class name, then MethodIdentifier.STR_CODING_DELIM, then the
            // encoded method array; the prefix is stripped before decoding.
            String reflected = client.query("RRCL" + Target.class.getName());
            String prefix = Target.class.getName() + MethodIdentifier.STR_CODING_DELIM;
            assertTrue(reflected, reflected.startsWith(prefix));
            MethodIdentifier[] methods = ReflectionToolkit.decodeArrayFromString(reflected.substring(prefix.length()));
            assertArrayEquals(new MethodIdentifier[] {new MethodIdentifier(Target.class.getMethod("twice", int.class))},
                methods);
            // An unknown class gives an empty answer rather than an error packet.
            assertEquals("", client.query("RRCLno.such.Class"));
            // EXTH answers "true" for a Throwable subclass, "false" for any other class, and an
            // empty string when the class is not found.
            assertEquals("true", client.query("EXTHjava.lang.IllegalStateException"));
            assertEquals("false", client.query("EXTHjava.lang.String"));
            assertEquals("", client.query("EXTHno.such.Class"));
        }
    }

    @Test
    public void flagsAreSetAndRead() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            // Each flag is set to true and then to false, so a read-back that ignored the command
            // and kept its default fails on one of the two passes.
            for (String value : new String[] {"true", "false"}) {
                assertEquals("OK", client.command("EXOO" + value));
                assertEquals(value, client.query("IEOO"));
                assertEquals("OK", client.command("MELH" + value));
                assertEquals(value, client.query("MILH"));
            }
            assertEquals("BADM", client.query("RUCL"));
            // EXCO as a plain query must return a time no earlier than just before the call.
            long before = System.currentTimeMillis();
            assertTrue(Long.parseLong(client.query("EXCO")) >= before);
        }
    }

    @Test
    public void optimizationIsForcedAndCompiledMethodsArePushed() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            // Subscribing to COMP before any compile request means the pushes caused by OPEN and
            // OPDI are not missed.
            assertPacket(RmpPacket.RMP_ACK, "OK", client.subscribe("COMP", 0, false));
            String encoded = ReflectionToolkit.encodeArrayToString(
                new MethodIdentifier[] {new MethodIdentifier(Target.class.getMethod("twice", int.class))});
            // The encoded string sent with OPEN must come back unchanged in the COMP push, and
            // OPDI pushes the same string.
            assertEquals("OK", client.command("OPEN" + encoded));
            assertEquals(encoded, client.awaitPush("COMP", v -> true, 5000));
            assertEquals("OK", client.command("OPDI" + encoded));
            assertEquals(encoded, client.awaitPush("COMP", v -> true, 5000));
            // String.valueOf(char[]) checks that a method with an array parameter round-trips
            // through the encoding and the server's lookup.
            String withArray = ReflectionToolkit.encodeArrayToString(
                new MethodIdentifier[] {new MethodIdentifier(String.class.getMethod("valueOf", char[].class))});
            assertEquals("OK", client.command("OPEN" + withArray));
            assertEquals(withArray, client.awaitPush("COMP", v -> true, 5000));
            // Each is answered NAK: a method name the class lacks, a class that does not exist,
            // and a string with no descriptor part.
            assertEquals("NAK", client.command("OPEN" + encoded.replace("twice", "thrice")));
            assertEquals("NAK", client.command("OPDIno.such.Class!twice!(I)I"));
            assertEquals("NAK", client.command("OPEN" + Target.class.getName() + "!twice"));
        }
    }

    @Test
    public void garbageCollectionStrategyIsChangedAndChangesArePushed() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            // GGCS lists eight entries separated by '|'; each entry begins with its description
            // followed by '#', which the checks below rely on.
            String[] strategies = client.query("GGCS").split("\\|");
            assertEquals(8, strategies.length);
            // GCSY returns only the description of the active strategy, so the loop compares
            // descriptions, keeping the last entry whose description differs.
            String current = client.query("GCSY");
            String next = null;
            for (String strategy : strategies) {
                String description = new GarbageCollectorStrategyWrapper(strategy).getDescription();
                if (!description.equals(current)) {
                    next = strategy;
                }
            }
            assertPacket(RmpPacket.RMP_ACK, "OK", client.subscribe("GCCH", 0, false));
            // The first GCCH push after subscribing starts with the current description and '#'.
            assertTrue(client.awaitPush("GCCH", v -> true, 5000).startsWith(current + "#"));
            try {
                assertEquals("OK", client.command("SGCC" + next));
                assertEquals(new GarbageCollectorStrategyWrapper(next).getDescription(), client.query("GCSY"));
                String change = client.awaitPush("GCCH", v -> true, 5000);
                // A change push holds the old strategy first and later '|' plus the new entry's
                // first field, so switching from A to B gives "A#...|B#...".
                assertTrue(change, change.startsWith(current + "#") && change.contains("|" + next.split("#")[0] + "#"));
            } finally {
                // SGCC needs a full entry while GCSY gave only a description, so the original is
                // found as the entry beginning with that description and '#'.
                for (String strategy : strategies) {
                    if (strategy.startsWith(current + "#")) {
                        assertEquals("OK", client.command("SGCC" + strategy));
                    }
                }
            }
            // An empty strategy and an unknown one are both refused, and the original strategy
            // must still be active afterwards.
            assertEquals("NAK", client.command("SGCC"));
            assertEquals("NAK", client.command("SGCCNo such strategy#mark#parallel#"));
            assertEquals(current, client.query("GCSY"));
        }
    }

    @Test
    public void heapAndNurserySizes() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            // 64 << 20 is 67108864 bytes; a non-numeric or negative heap size is refused.
            assertEquals("OK", client.command("MESH" + (64 << 20)));
            assertEquals("NAK", client.command("MESHlots"));
            assertEquals("NAK", client.command("MESH-1"));
            String current = client.query("GCSY");
            String generational = null;
            String singleSpace = null;
            // The entry's "generational" property decides the side, so the last generational entry
            // and the last single-space entry in the list are kept.
            for (String strategy : client.query("GGCS").split("\\|")) {
                if (new GarbageCollectorStrategyWrapper(strategy).getProperties().getProperty("generational").equals("true")) {
                    generational = strategy;
                } else {
                    singleSpace = strategy;
                }
            }
            try {
                assertEquals("OK", client.command("SGCC" + generational));
                // 8 << 20 is 8388608 bytes; under a generational strategy it is accepted and METN
                // reports it exactly.
                assertEquals("OK", client.command("MESN" + (8 << 20)));
                assertEquals(String.valueOf(8 << 20), client.query("METN"));
                assertEquals("NAK", client.command("MESN-1"));
                assertEquals("NAK", client.command("MESNlots"));
                // After switching to a single-space strategy, the same nursery size is refused and
                // METN reads 0.
                assertEquals("OK", client.command("SGCC" + singleSpace));
                assertEquals("NAK", client.command("MESN" + (8 << 20)));
                assertEquals("0", client.query("METN"));
            } finally {
                // Sends the original description followed by '#' to restore it; the reply is not
                // asserted here.
                client.command("SGCC" + current + "#");
            }
        }
    }

    @Test
    public void ctrlBreakPrintsTheThreads() throws Exception {
        try (RmpClient client = RmpClient.connected()) {
            // The text returned by printedBy for the print_threads request must contain this
            // thread's name in quotes, as the VMSD dump does.
            String printed = client.printedBy("CTRBprint_threads");
            assertTrue(printed, printed.contains("\"" + Thread.currentThread().getName() + "\""));
        }
    }
}

/*
 * Covers the encodings as round trips where possible: big-endian numbers in byte arrays,
 * digit-string masks, dotted method descriptors and their readable forms, '!'-joined method lists,
 * and '#'/'|'-joined garbage collection strategies and changes. Malformed descriptors and method
 * lists must throw MalformedDescriptorException, bad masks any RuntimeException.
 */
package com.lansatra.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * The codings the jobs rest on: byte order, bit masks, method descriptors, methods and GC strategies.
 */
public class ToolkitTest {

    private static void assertMalformed(String descriptor) {
        try {
            new MethodDescriptor(descriptor);
            fail(descriptor);
        } catch (MalformedDescriptorException expected) {
            // As it should
        }
    }

    @Test
    public void numbersAreWrittenMostSignificantByteFirst() {
        // Fourteen bytes hold a short at 0, an int at 2 and a long at 6, with no gaps.
        byte[] bytes = new byte[14];
        NativeToolkit.writeShortToByteArray((short) -2, bytes, 0);
        NativeToolkit.writeIntToByteArray(0x01020304, bytes, 2);
        NativeToolkit.writeLongToByteArray(-3L, bytes, 6);
        // Short -2 is 0xFFFE, giving -1, -2; the int gives 1, 2, 3, 4; long -3 is seven 0xFF bytes
        // then 0xFD, that is -3.
        assertArrayEquals(new byte[] {-1, -2, 1, 2, 3, 4, -1, -1, -1, -1, -1, -1, -1, -3}, bytes);
        assertEquals(-2, NativeToolkit.getShortFromByteArray(bytes, 0));
        assertEquals(0x01020304, NativeToolkit.getIntFromByteArray(bytes, 2));
        assertEquals(-3L, NativeToolkit.getLongFromByteArray(bytes, 6));
        // The double reuses the long's eight bytes and must come back exactly, hence a delta of 0.
        NativeToolkit.writeDoubleToByteArray(-1.5, bytes, 6);
        assertEquals(-1.5, NativeToolkit.getDoubleFromByteArray(bytes, 6), 0);
    }

    @Test
    public void bitMasks() {
        // Each element becomes one digit; 3 is refused on encoding and a non-digit on decoding.
        assertEquals("1021", NativeToolkit.encodeBitMaskToString(new int[] {1, 0, 2, 1}));
        assertArrayEquals(new int[] {1, 0, 2, 1}, NativeToolkit.decodeStringToBitMask("1021"));
        for (Runnable bad : new Runnable[] {() -> NativeToolkit.encodeBitMaskToString(new int[] {3}),
                () -> NativeToolkit.decodeStringToBitMask("1x")}) {
            try {
                bad.run();
                fail("not a bit mask");
            } catch (RuntimeException expected) {
                // As it should
            }
        }
    }

    @Test
    public void methodDescriptors() throws Exception {
        // Class names use dots, as Class.getName does, not slashes, and each '[' adds one array
        // dimension.
        MethodDescriptor descriptor = new MethodDescriptor("([[Ljava.util.Set;IZ)Ljava.util.List;");
        assertEquals("java.util.List m(java.util.Set[][],int,boolean)", descriptor.getHumanReadable("m"));
        assertEquals("List m(Set[][],int,boolean)", descriptor.getNonQualifiedHumanReadable("m"));
        assertArrayEquals(new Class[] {int.class, String.class},
            new MethodDescriptor("(ILjava.lang.String;)V").getParameterTypes(getClass().getClassLoader()));
        // A reflected Method yields the same dotted form: sample takes long and String and returns
        // int[].
        assertEquals("(JLjava.lang.String;)[I",
            MethodDescriptor.createFormalDescriptor(ToolkitTest.class.getDeclaredMethod("sample", long.class, String.class)));
        MethodIdentifier identifier = new MethodIdentifier(ToolkitTest.class.getDeclaredMethod("sample", long.class, String.class));
        assertEquals("int[] ToolkitTest.sample(long,String)", identifier.getNonQualifiedHumanReadable());
        // Each breaks one rule: no opening parenthesis, no closing one, no return type, an object
        // type without ';', an unknown type letter, text after the return type.
        for (String malformed : new String[] {"I)V", "(I", "(I)", "(Ljava.lang.String)V", "(Q)V", "()VI"}) {
            assertMalformed(malformed);
        }
        try {
            // The two-argument constructor must refuse Java type names such as int and void.
            new MethodDescriptor("int", "void");
            fail("human readable form converted");
        } catch (MalformedDescriptorException expected) {
            // As it should
        }
    }

    static int[] sample(long value, String name) {
        return null;
    }

    @Test
    public void methodsAreCodedAndDecoded() throws Exception {
        MethodIdentifier[] methods = {new MethodIdentifier("a.B", "c", "()V"),
            new MethodIdentifier(ToolkitTest.class.getDeclaredMethod("sample", long.class, String.class))};
        // Class, name and descriptor are joined by '!', and so are the methods, so a list with a
        // field short, like a.B!c, cannot be split into methods.
        String coded = ReflectionToolkit.encodeArrayToString(methods);
        assertEquals("a.B!c!()V!" + ToolkitTest.class.getName() + "!sample!(JLjava.lang.String;)[I", coded);
        assertArrayEquals(methods, ReflectionToolkit.decodeArrayFromString(coded));
        // An empty string gives no methods rather than one with empty fields.
        assertEquals(0, ReflectionToolkit.decodeArrayFromString("").length);
        for (String malformed : new String[] {"a.B!c", "a.B!c!(V"}) {
            try {
                ReflectionToolkit.decodeArrayFromString(malformed);
                fail(malformed);
            } catch (MalformedDescriptorException expected) {
                // As it should
            }
        }
    }

    @Test
    public void garbageCollectionStrategiesAndChangesAreExportedAndImported() {
        Properties from = new Properties();
        from.setProperty(GarbageCollectorChangeEventWrapper.PROPERTY_MARK, GarbageCollectorChangeEventWrapper.VALUE_PARALLEL);
        Properties to = new Properties();
        to.setProperty(GarbageCollectorChangeEventWrapper.PROPERTY_GENERATIONAL, GarbageCollectorChangeEventWrapper.VALUE_TRUE);
        GarbageCollectorStrategyWrapper strategy = new GarbageCollectorStrategyWrapper("Parallel", from);
        String exported = GarbageCollectionStrategyToolkit.exportToString(
            Arrays.asList(strategy, new GarbageCollectorStrategyWrapper("Generational", to)));
        // The description, each property key and each value each end in '#', and strategies are
        // joined by '|'.
        assertEquals("Parallel#mark#parallel#|Generational#generational#true#", exported);
        // The pipe must be escaped because split takes a regular expression.
        GarbageCollectorStrategyWrapper imported = new GarbageCollectorStrategyWrapper(exported.split("\\|")[0]);
        assertEquals("Parallel", imported.getDescription());
        assertEquals(from, imported.getProperties());
        // A change must survive its own exportToString with both strategies' descriptions and
        // properties.
        GarbageCollectorChangeEventWrapper change = new GarbageCollectorChangeEventWrapper(
            new GarbageCollectorChangeEventWrapper("Parallel", "Generational", from, to).exportToString());
        assertEquals("Parallel", change.getFrom().getDescription());
        assertEquals(to, change.getTo().getProperties());
    }
}

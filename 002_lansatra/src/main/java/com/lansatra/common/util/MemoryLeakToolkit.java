package com.lansatra.common.util;

/**
 * Encodes what the memory leak detector answers as strings, so that it can be sent in RMP packets.
 */
public final class MemoryLeakToolkit {

    /**
     * Delimiter between the elements of an encoded array.
     */
    public static final String DELIMITER = "#";

    private MemoryLeakToolkit() {}

    /**
     * @param object a result of the memory leak detector, or an array of them
     * @return the object's string form, or the elements' joined by DELIMITER for an array
     */
    public static String encodeObjectToString(Object object) {
        // Anything that is not an Object array, including null and primitive arrays, goes through
        // String.valueOf; null gives "null".
        if (!(object instanceof Object[])) {
            return String.valueOf(object);
        }
        Object[] array = (Object[]) object;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                buf.append(DELIMITER);
            }
            // A null element is appended as "null". An empty array gives an empty string.
            buf.append(array[i]);
        }
        return buf.toString();
    }
}

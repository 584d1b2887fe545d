package com.lansatra.common.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Wrapper class for the export and import of GarbageCollectors to strings.
 */
public class GarbageCollectorStrategyWrapper {
    private String m_description;

    private Properties m_properties;

    /**
     * The format is "description#key1#value1#key2#value2#". The description, keys and values must
     * be non-empty and contain no '#'. StringTokenizer drops empty tokens, which would shift the
     * key/value pairing.
     */
    private static final String DELIMITER = "#";

    /**
     * Creates a GarbageCollectorStrategyWrapper and imports its values from a string
     */
    public GarbageCollectorStrategyWrapper(String data) {
        importFromString(data);
    }

    /**
     * Creates a new GarbageCollectorStrategyWrapper
     */
    public GarbageCollectorStrategyWrapper(String description, Properties properties) {
        this.m_description = description;
        this.m_properties = properties;
    }

    /**
     * @return The most important information of this GC as a String.
     */
    public String exportToString() {
        // 150 is only the initial capacity; longer output still fits.
        StringBuffer buf = new StringBuffer(150);
        buf.append(getDescription());
        buf.append(DELIMITER);
        buf.append(encodeProperties(getProperties()));
        return buf.toString();
    }

    /**
     * Used when creating a new GarbageCollectorStrategyWrapper from a string
     */
    public void importFromString(String data) {
        // Empty data makes nextToken throw NoSuchElementException.
        StringTokenizer tok = new StringTokenizer(data, DELIMITER, false);
        this.m_description = tok.nextToken();
        this.m_properties = decodeProperties(tok);
    }

    private String encodeProperties(Properties properties) {
        StringBuffer buf = new StringBuffer();
        // propertyNames also yields defaults, and its order is not fixed, so two exports of equal
        // properties may differ in order.
        Enumeration enumeration = properties.propertyNames();
        while (enumeration.hasMoreElements()) {
            String nextProp = (String) enumeration.nextElement();
            String value = properties.getProperty(nextProp);
            buf.append(nextProp);
            buf.append(DELIMITER);
            buf.append(value);
            buf.append(DELIMITER);
        }
        return buf.toString();
    }

    private Properties decodeProperties(StringTokenizer tokenizer) {
        Properties props = new Properties();
        while (tokenizer.hasMoreTokens()) {
            // An odd number of remaining tokens makes the second nextToken throw
            // NoSuchElementException.
            props.setProperty(tokenizer.nextToken(), tokenizer.nextToken());
        }
        return props;
    }

    /**
     * @return The description of the GC
     */
    public String getDescription() {
        return this.m_description;
    }

    /**
     * @return The strategy properties of the GC
     */
    public Properties getProperties() {
        return this.m_properties;
    }

    public String toString() {
        return getDescription();
    }
}

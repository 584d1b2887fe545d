/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

import java.util.Properties;

/**
 * A way of collecting garbage, described by its mark, sweep and generational properties.
 */
public class GarbageCollectionStrategy {

    private final String m_description;
    private final Properties m_properties;

    GarbageCollectionStrategy(String description, Properties properties) {
        m_description = description;
        m_properties = properties;
    }

    public String getDescription() {
        return m_description;
    }

    public Properties getStrategyProperties() {
        return (Properties) m_properties.clone();
    }
}

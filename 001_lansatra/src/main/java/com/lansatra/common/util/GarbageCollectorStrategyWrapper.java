package com.lansatra.common.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A garbage collector strategy: a description plus properties, exported as
 * "description#key#value#key#value#".
 */
public class GarbageCollectorStrategyWrapper{

    private String m_description;

    private Properties m_properties;

    /**
     * "#" separates the description, keys and values. None of them may contain "#", or "|" when
     * used inside a change event.
     */
    private static final String DELIMITER="#";


    /**
     * Imports a String that represents a GCStrategyWrapper of the GC Strategy.
     *
     * @param data String containing data. This String was presumably
     *             achieved through the exportToString call in a
     *             GarbageCollectorStrategyWrapper object of the same class
     */
    public GarbageCollectorStrategyWrapper(String data){
        // data must hold at least the description token, or NoSuchElementException is thrown.
        importFromString(data);
    }

    /**
     * Explicit constructing this object using its data.
     *
     * @param description Human readable description of this Strategy.
     * @param properties  Implementation independent properties of this
     *                    GarbageCollectorStrategy.
     */
    public GarbageCollectorStrategyWrapper(String description,Properties properties){
        m_description=description;
        // The Properties object is stored by reference; getProperties() returns that same object.
        m_properties=properties;
    }

    /**
     * Generates a String representation of this class suitable for
     * serialization.
     *
     * @return Seriziable String representation of this
     *         GarbageCollectorStrategyWrapper.
     */
    public String exportToString(){
        StringBuffer buf=new StringBuffer(150);
        buf.append(getDescription());
        buf.append(DELIMITER);
        // "Gen" with {mark=parallel} gives "Gen#mark#parallel#". Pair order follows
        // propertyNames(), which includes defaults and is unsorted.
        buf.append(encodeProperties(getProperties()));
        return buf.toString();
    }

    /**
     * Imports the data of a String (data is of the same format produced
     * using the exportToString() call). This data is used to recreate a
     * representation of the GarbageCollectorStrategy that was
     * exported. This method simply sets this object's state from the content of
     * data.
     *
     * @param data String containing the description, the properties and
     *             their actual values of the GC Strategy.
     */
    public void importFromString(String data){
        StringTokenizer tok=new StringTokenizer(data,DELIMITER,false);
        // Empty tokens are skipped, so an empty description would make the first key be read as
        // the description.
        m_description=tok.nextToken();
        m_properties=decodeProperties(tok);
    }

    /**
     * Method to encode Properties to a String to be serialized (as part
     * of the GarbageCollectorStrategyWrapper). The Properties String uses
     * DELIMITER as delimiter between keys and values.
     *
     * @param properties The Properties of the GarbageCollectorStrategyWrapper
     *                   that we want to serialize to a String.
     * @return A String representation of the properties in the argument
     *         properties.
     */
    private String encodeProperties(Properties properties){
        StringBuffer buf=new StringBuffer();
        Enumeration enumer=properties.propertyNames();
        while(enumer.hasMoreElements()){
            String nextProp=(String)enumer.nextElement();
            String value=properties.getProperty(nextProp);
            buf.append(nextProp);
            buf.append(DELIMITER);
            buf.append(value);
            buf.append(DELIMITER);
        }
        return buf.toString();
    }

    /**
     * Method to decode the GarbageCollectorStrategyWrapper properties
     * from its String representation that was created using encodeProperties().
     *
     * @param tokenizer StringTokenizer with the string that contains
     *                  encoded properties.
     * @return The Properties of the decoded GC Strategy.
     */
    private Properties decodeProperties(StringTokenizer tokenizer){
        Properties props=new Properties();
        while(tokenizer.hasMoreTokens()){
            // Tokens are read in pairs. An odd count makes the second nextToken() throw
            // NoSuchElementException, and an empty value shifts every later pair.
            props.setProperty(tokenizer.nextToken(),tokenizer.nextToken());
        }
        return props;
    }

    /**
     * @return The human readable description of this
     *         GarbageCollectorStrategy.
     */
    public String getDescription(){
        return m_description;
    }

    /**
     * Returns the Properties of this Wrapper
     *
     * @return The current Wrappers Properties.
     */
    public Properties getProperties(){
        return m_properties;
    }

    /**
     * @return The human readable description of this GCStrategy.
     * @see #getDescription()
     */
    public String toString(){
        return getDescription();
    }

}

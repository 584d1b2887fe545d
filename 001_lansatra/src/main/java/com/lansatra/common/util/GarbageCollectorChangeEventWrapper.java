package com.lansatra.common.util;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Describes a change from one garbage collector strategy to another and
 * can be exported to and imported from a String.
 */
public class GarbageCollectorChangeEventWrapper{

    // Property keys and values used in the strategy properties.
    public static final String PROPERTY_SWEEP="sweep";
    public static final String PROPERTY_MARK="mark";
    public static final String PROPERTY_GENERATIONAL="generational";
    public static final String VALUE_PARALLEL="parallel";
    public static final String VALUE_CONCURRENT="concurrent";
    public static final String VALUE_TRUE="true";
    public static final String VALUE_FALSE="false";

    /**
     * "|" separates the two strategies, and each strategy uses "#" inside. No description, key or
     * value may contain either character, or the tokens split in the wrong places.
     */
    private static final String DELIMITER="|";

    private GarbageCollectorStrategyWrapper m_from;

    private GarbageCollectorStrategyWrapper m_to;

    /**
     * Constructs a GarbageCollectorWrapper using the data of a passed
     * in exported (using exportToString) String.
     *
     * @param export The exported GCWrapper String to use to instantiate this GCWrapper.
     */
    public GarbageCollectorChangeEventWrapper(String export){
        // Fewer than two "|"-separated tokens make importFromString throw NoSuchElementException.
        importFromString(export);
    }

    /**
     * Sets from and to GarbageCollectionStrategyWrappers with the meta
     * function getDescription(). Properties addressed by calling
     * getProperties().
     *
     * @param fromDescription Human readable description of the Strategy
     *                        that we switch from.
     * @param toDescription   Human readable description of the Strategy
     *                        that we switch to.
     * @param fromProperties  Implementation independent properties of the
     *                        GarbageCollectorStrategy that we switch from.
     * @param toProperties    Implementation independent properties of the
     *                        GarbageCollectorStrategy that we switch to.
     */
    public GarbageCollectorChangeEventWrapper(String fromDescription,String toDescription,
            Properties fromProperties,Properties toProperties){
        // The Properties objects are kept by reference, so later changes by the caller show
        // through getFrom() and getTo().
        m_from=new GarbageCollectorStrategyWrapper(fromDescription,fromProperties);
        m_to=new GarbageCollectorStrategyWrapper(toDescription,toProperties);
    }

    /**
     * @return The GarbageCollectorStrategyWrapper for the Strategy that
     *         we switch from.
     */
    public GarbageCollectorStrategyWrapper getFrom(){
        return m_from;
    }

    /**
     * @return The GarbageCollectorStrategyWrapper for the Strategy that we
     *         switch to.
     */
    public GarbageCollectorStrategyWrapper getTo(){
        return m_to;
    }

    /**
     * Generates a String representation of this class suitable for
     * serialization.
     *
     * @return Seriziable String representation of this GarbageCollectorChange
     *         EventWrapper.
     * @see #importFromString(String)
     */
    public String exportToString(){
        // From "Old" with {k=v} and to "New" with no properties, this gives "Old#k#v#|New#".
        StringBuffer buf=new StringBuffer(150);
        buf.append(getFrom().exportToString());
        buf.append(DELIMITER);
        buf.append(getTo().exportToString());
        return buf.toString();
    }

    /**
     * Imports the data of a String (importStr is of the same format produced
     * using the exportToString() call). This data (exported data) is used to
     * recreate a representation of the GCWrapper that was exported. This
     * method simply sets this GCWrapper's state from the content of importStr.
     *
     * @param importStr String containing the exported from and to
     *                  strategies.
     */
    public void importFromString(String importStr){
        // StringTokenizer skips empty tokens, so an empty side is not read as empty. Any tokens
        // after the second are ignored.
        StringTokenizer tok=new StringTokenizer(importStr,DELIMITER,false);
        m_from=new GarbageCollectorStrategyWrapper(tok.nextToken());
        m_to=new GarbageCollectorStrategyWrapper(tok.nextToken());
    }

    public static void main(String args[]){
        Properties propsFrom=new Properties();
        Properties propsTo=new Properties();
        propsFrom.put("NisseA","NisseVal");
        propsFrom.put("HugoA","HugoVal");
        propsTo.put("NisseB","NisseVal");
        propsTo.put("HugoB","HugoVal");
        GarbageCollectorChangeEventWrapper gccew=new GarbageCollectorChangeEventWrapper(
                "Smurf","Smurfan",propsFrom,propsTo);
        String exportedString=gccew.exportToString();
        new GarbageCollectorChangeEventWrapper(exportedString);
        System.out.println("");
    }
}

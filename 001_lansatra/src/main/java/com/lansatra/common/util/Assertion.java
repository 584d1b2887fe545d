package com.lansatra.common.util;

/**
 * Checks conditions that must hold in the Management Server. A condition
 * that does not hold throws an AssertionFailedException.
 */
public final class Assertion{

    /**
     * Private constructor, no instances of this class can be created.
     */
    private Assertion(){
    }

    public static void assertNotNull(Object object){
        assertNotNull(object,"Object is null");
    }

    public static void assertNotNull(Object object,String message){
        assertTrue(object!=null,message);
    }

    /**
     * A true condition does nothing. A false one throws an unchecked exception, so callers need no
     * throws clause.
     */
    public static void assertTrue(boolean condition,String message){
        if(!condition){
            fail(message);
        }
    }

    /**
     * Always throws, and never returns normally.
     */
    public static void fail(String message){
        throw new AssertionFailedException(message);
    }
}

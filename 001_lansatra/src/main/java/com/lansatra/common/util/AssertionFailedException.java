package com.lansatra.common.util;

/**
 * Thrown when an assertion made through Assertion does not hold.
 */
public class AssertionFailedException extends RuntimeException{

    /**
     * Unchecked, so a failed assertion propagates without any throws clauses.
     */
    public AssertionFailedException(String message){
        super(message);
    }
}

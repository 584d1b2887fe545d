package com.lansatra.common.util;

/**
 * Thrown when a method descriptor, or a string coding of methods, is not
 * in the expected format.
 */
public class MalformedDescriptorException extends Exception{

    /**
     * Checked, so callers of decodeArrayFromString must handle a bad coding.
     */
    public MalformedDescriptorException(String message){
        super(message);
    }
}

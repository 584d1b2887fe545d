/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

/**
 * Thrown when a method can't be profiled.
 */
public class UnapplicableMethodException extends Exception {

    public UnapplicableMethodException(String message) {
        super(message);
    }
}

/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package jrockit.license;

/**
 * Thrown when a licensed function is used without its licence.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}

/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package jrockit.memleak;

import jrockit.license.LicenseException;

/**
 * Hands out the memory leak detector. It is licensed, and this stand-in never grants the licence.
 */
public final class MemLeakFactory {

    private MemLeakFactory() {}

    /**
     * @throws LicenseException always
     */
    public static MemoryLeakDetector getInstance() throws LicenseException {
        throw new LicenseException("The memory leak detector is not licensed on this JVM.");
    }

    /**
     * Nothing to destroy: no detector is ever handed out.
     */
    public static void destroyMemLeakDetector() {
    }
}

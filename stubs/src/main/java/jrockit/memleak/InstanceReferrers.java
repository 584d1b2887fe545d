/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package jrockit.memleak;

public interface InstanceReferrers {
}

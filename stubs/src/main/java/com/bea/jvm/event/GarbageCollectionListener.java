/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm.event;

public interface GarbageCollectionListener {

    void onGarbageCollection(GarbageCollectionEvent event);
}

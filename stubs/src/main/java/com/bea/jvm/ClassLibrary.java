/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package com.bea.jvm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The classes the JVM has loaded.
 */
public class ClassLibrary {

    ClassLibrary() {}

    /**
     * @return the loaded classes with that name, one for each class loader that loaded one
     */
    public Collection<Class> getAllClasses(String name) throws ClassNotFoundException {
        return getLoadedClasses(name);
    }

    Collection<Class> getLoadedClasses(String name) {
        Collection<Class> classes = new ArrayList<Class>();
        for (Class aClass : Agent.getInstrumentation().getAllLoadedClasses()) {
            if (aClass.getName().equals(name)) {
                classes.add(aClass);
            }
        }
        return classes;
    }
}

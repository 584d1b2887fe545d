package com.lansatra.common.util;

/**
 * Helper methods for class names.
 */
public final class ClassIdentifier{

    /**
     * Private constructor, no instances of this class can be created.
     */
    private ClassIdentifier(){
    }

    /**
     * @param className Fully qualified class name, e.g. java.util.Map$Entry.
     * @return The class name without its package, e.g. Map$Entry.
     */
    public static String getBaseClassName(String className){
        // With no dot, lastIndexOf gives -1 and the whole name is returned. A null name throws
        // NullPointerException.
        return className.substring(className.lastIndexOf('.')+1);
    }
}

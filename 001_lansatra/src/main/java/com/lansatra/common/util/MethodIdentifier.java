package com.lansatra.common.util;

import java.lang.reflect.Method;

/**
 * This class contains the necessary information to represent a method.
 * The contents are a FQDN classname, the method name and its formal descriptor.
 * To model this object the information that defines a method has been
 * divided into 2 parts: 1 the FQDN name and 2 the information that defines the
 * method in this name.
 */
public class MethodIdentifier{

    private String m_className;

    private String m_methodName;

    private MethodDescriptor m_descriptor;

    /**
     * String delimiter used for coding into a string representation.
     */
    public static final String STR_CODING_DELIM="!";

    /**
     * Leaves every field null. equals, hashCode and toString then throw NullPointerException.
     */
    public MethodIdentifier(){
    }

    /**
     * Constructor - FQDN onwards - which means class.method(p1, p2...)
     * for other data see class description.
     *
     * @param className  Name of the class, FQDN.
     * @param methodName Name if the method, not FQDN.
     * @param descriptor MethodDescriptor for the method, constructed in the
     *                   appropriate manner.
     */
    public MethodIdentifier(String className,String methodName,MethodDescriptor descriptor){
        m_className=className;
        m_methodName=methodName;
        m_descriptor=descriptor;
    }

    /**
     * Constructor - FQDN onwards - which means class.method(p1, p2...)
     * for other data see class description.
     *
     * @param className        Name of the class, FQDN.
     * @param methodName       Name if the method, not FQDN.
     * @param formalDescriptor Formal descriptor of the method.
     * @throws MalformedDescriptorException If the formal descriptor was illegal.
     */
    public MethodIdentifier(String className,String methodName,String formalDescriptor)
            throws MalformedDescriptorException{
        this(className,methodName,new MethodDescriptor(formalDescriptor));
    }

    /**
     * Create a method identifier from a Method.
     *
     * @param method An instance of java.lang.Method used as base for
     *               creating the MethodIdentifier.
     */
    public MethodIdentifier(Method method){
        m_className=method.getDeclaringClass().getName();
        m_methodName=method.getName();
        // MethodDescriptor(Method) handles its own parse errors, so this constructor never throws
        // for the descriptor.
        m_descriptor=new MethodDescriptor(method);
    }

    public String getClassName(){
        return m_className;
    }

    public String getNonQualifiedClassName(){
        return ClassIdentifier.getBaseClassName(getClassName());
    }

    public String getMethodName(){
        return m_methodName;
    }

    public MethodDescriptor getDescriptor(){
        return m_descriptor;
    }

    /**
     * Returns the human readable form of the method, with fully qualified
     * class names.
     *
     * @return String describing the method.
     */
    public String toString(){
        return getHumanReadable();
    }

    public String getHumanReadable(){
        // Gives, e.g., "java.util.List pkg.Foo.bar(int,long)".
        return getDescriptor().getHumanReadable(getClassName()+"."+getMethodName());
    }

    public String getNonQualifiedHumanReadable(){
        return getDescriptor().getNonQualifiedHumanReadable(getNonQualifiedClassName()+"."
                +getMethodName());
    }

    public boolean equals(Object obj){
        if(this==obj)
            return true;

        if(!(obj instanceof MethodIdentifier))
            return false;

        MethodIdentifier other=(MethodIdentifier)obj;
        // Class name, method name and formal descriptor must all match. Overloads differ only by
        // descriptor.
        return other.getClassName().equals(getClassName())&&
                other.getMethodName().equals(getMethodName())&&
                other.getDescriptor().equals(getDescriptor());
    }

    public int hashCode(){
        // Equal identifiers have equal parts and so equal ORed hashes, which keeps this consistent
        // with equals.
        return getClassName().hashCode()|getMethodName().hashCode()|getDescriptor().hashCode();
    }

}

package com.lansatra.common.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This class sports two representations of the methods it has information
 * about, namely formal and human readable.
 * Formal: the JVM descriptor form with dots in class names, e.g.
 * ([[Ljava.util.Set;III)Ljava.util.List;
 * Human Readable: Java Source form of the return type and the comma
 * separated parameter list, with or without fully qualified class names.
 */
public class MethodDescriptor{

    /**
     * The only field equals and hashCode look at.
     */
    private String m_formalDescriptor;

    /**
     * Contains the classes, primitive or name-qualified separated by commas
     * but no line break in a String - total example: int,
     * java.util.List[][], boolean
     */
    private String m_parameters;

    /**
     * Return type should also be human readable.  Example: java.util.String[]
     */
    private String m_returnType;

    /* Non qualified parameters and return type are kept to avoid having to
       recompute this
       informantion every time it is needed.
    */
    private String m_nonQualifiedParameters;

    private String m_nonQualifiedReturnType;

    /**
     * Holds the result of one createHumanReadable pass. It is a non-static inner class, so it
     * needs an enclosing MethodDescriptor.
     */
    class HumanReadableForm{

        private String m_returnType;

        private String m_parameters;

        public String getParameters(){
            return m_parameters;
        }

        public String getReturnType(){
            return m_returnType;
        }

        public void setParameters(String parameters){
            m_parameters=parameters;
        }

        public void setReturnType(String returnType){
            m_returnType=returnType;
        }
    }

    /**
     * Constructor - descriptor must be in correct form. Class names use
     * dots, i.e. java.util.List, not java/util/List.
     * If the format is faulty an exception is raised.
     *
     * @param descriptor The descriptor to construct the MethodDescriptor from.
     * @throws MalformedDescriptorException If the descriptor was not in correct format.
     */
    public MethodDescriptor(String descriptor) throws MalformedDescriptorException{
        initializeFromDescriptor(descriptor);
    }

    /**
     * If the descriptor fails to parse, the exception is printed only in debug mode and every
     * field is left null.
     */
    public MethodDescriptor(Method method){
        try{
            initializeFromDescriptor(createFormalDescriptor(method));
        } catch(MalformedDescriptorException ignored){
            Debug.exception(ignored);
        }
    }

    /**
     * Constructor from human readable parameters and return type. This
     * conversion is not supported yet and always throws.
     *
     * @throws MalformedDescriptorException Always.
     */
    public MethodDescriptor(String parameters,String returnType) throws MalformedDescriptorException{
        // The fields are set, but createFormalDescriptor() always throws, so no instance is ever
        // returned.
        m_parameters=parameters;
        m_returnType=returnType;
        createFormalDescriptor();
    }

    /**
     * Counterpart of the descriptor constructor taking a java.lang.reflect.
     * Method, this time the other way around - i.e.
     * generate a formal descriptor.
     * Inner classes are rendered like foo.bar.baz$Foo$Bar
     *
     * @param method the Method object which needs a MethodDescriptor.
     * @return Descriptor string.
     */
    public static String createFormalDescriptor(Method method){
        // A method "List m(Set[][] a, int b)" gives "([[Ljava.util.Set;I)Ljava.util.List;". Class
        // names keep their dots, matching what the parser expects.
        StringBuffer s=new StringBuffer("(");

        Class[] parameters=method.getParameterTypes();
        for(int i=0;i<parameters.length;i++){
            appendDescriptorForClass(parameters[i],s);
        }
        s.append(")");

        appendDescriptorForClass(method.getReturnType(),s);
        return s.toString();
    }

    /**
     * Subcall from the constuctor
     */
    private void initializeFromDescriptor(String descriptor) throws MalformedDescriptorException{
        // m_formalDescriptor is set first because the parser's error messages read it. Two passes
        // store qualified and simple forms so the getters need not recompute them.
        m_formalDescriptor=descriptor;
        HumanReadableForm hr=createHumanReadable(m_formalDescriptor,true);
        m_parameters=hr.m_parameters;
        m_returnType=hr.m_returnType;
        hr=createHumanReadable(m_formalDescriptor,false);
        m_nonQualifiedParameters=hr.m_parameters;
        m_nonQualifiedReturnType=hr.m_returnType;
    }

    /**
     * Appends the formal descriptor of the class, including primitives.
     */
    private static void appendDescriptorForClass(Class aClass,StringBuffer s){
        if(!aClass.isPrimitive()){
            String className=aClass.getName();

            // Class.getName() already gives array classes in descriptor form with dots, e.g. "[I"
            // or "[Ljava.lang.String;".
            if(className.charAt(0)=='['){
                s.append(className);
            } else{
                s.append("L");
                s.append(className);
                s.append(";");
            }
        } else{
            // Long is J and boolean is Z, not their initials.
            if(aClass==Byte.TYPE)
                s.append("B");
            else if(aClass==Short.TYPE)
                s.append("S");
            else if(aClass==Character.TYPE)
                s.append("C");
            else if(aClass==Integer.TYPE)
                s.append("I");
            else if(aClass==Long.TYPE)
                s.append("J");
            else if(aClass==Float.TYPE)
                s.append("F");
            else if(aClass==Double.TYPE)
                s.append("D");
            else if(aClass==Boolean.TYPE)
                s.append("Z");
            else if(aClass==Void.TYPE)
                s.append("V");
        }

    }

    /**
     * @return Position after converted variable.
     */
    private int convertOneVariableToHumanReadable(int position,StringBuffer source,
            StringBuffer destination,boolean fullyQualified) throws MalformedDescriptorException{
        // position points at a type letter. The returned index is just past the whole type.
        char ch=source.charAt(position++);

        switch(ch){
            case 'B':
                destination.append("byte");
                break;
            case 'C':
                destination.append("char");
                break;
            case 'D':
                destination.append("double");
                break;
            case 'F':
                destination.append("float");
                break;
            case 'I':
                destination.append("int");
                break;
            case 'J':
                destination.append("long");
                break;
            case 'L':
                // This is the length from position to the ';'. In "(Ljava.util.List;I)V" at
                // position 2 it is 14, the name is "java.util.List", and position moves on to 17,
                // the 'I'.
                int classNameLength=source.substring(position).indexOf(';');
                if(classNameLength==-1)
                    throw new MalformedDescriptorException(
                            "Class name (L) not terminated by ; in descriptor: "
                                    +source);
                String fullyQualifiedName=source.substring(position,position+classNameLength);
                position+=classNameLength+1;

                // The simple form keeps text after the last dot, so "java.util.Map$Entry" becomes
                // "Map$Entry".
                if(fullyQualified)
                    destination.append(fullyQualifiedName);
                else
                    destination.append(fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.')+1));
                break;
            case 'S':
                destination.append("short");
                break;
            case 'V':
                destination.append("void");
                break;
            case 'Z':
                destination.append("boolean");
                break;
            // Converts the element type first, then adds one "[]" per '['. "[[I" becomes
            // "int[][]".
            case '[':
                position=convertOneVariableToHumanReadable(position,source,destination,
                        fullyQualified);
                destination.append("[]");
                break;
            default:
                throw new MalformedDescriptorException("Unknown type designator: "+ch);
        }
        return position;
    }

    private HumanReadableForm createHumanReadable(String descriptor,boolean fullyQualified)
            throws MalformedDescriptorException{
        HumanReadableForm humanReadable=new HumanReadableForm();

        int position=0;
        final StringBuffer source=new StringBuffer(descriptor);

        // An empty descriptor fails here with StringIndexOutOfBoundsException, not
        // MalformedDescriptorException.
        if(source.charAt(position)!='(')
            throw new MalformedDescriptorException("Descriptor does not begin with '(': "
                    +m_formalDescriptor);

        // The loop update converts one parameter at a time. position > 1 means one is already
        // written, so commas go between parameters: "(IJ)V" gives "int,long" with no spaces.
        StringBuffer parameters=new StringBuffer();

        /*
            Stepping through parameters and load arguments.
         */
        for(position=1;
                position<source.length()&&source.charAt(position)!=')';
                position=convertOneVariableToHumanReadable(position,source,parameters,
                        fullyQualified)){
            // Add a comma if we are not at start.
            if(position>1)
                parameters.append(",");
        }

        // Input ran out before ')'.
        if(position>=source.length())
            throw new MalformedDescriptorException("No ')' found in descriptor: "
                    +m_formalDescriptor);
        humanReadable.m_parameters=parameters.toString();

        position++;
        // A return type is required, even for void ("V").
        if(position>=source.length())
            throw new MalformedDescriptorException("No return type found in descriptor: "
                    +m_formalDescriptor);

        StringBuffer returnType=new StringBuffer();
        position=convertOneVariableToHumanReadable(position,source,returnType,
                fullyQualified);
        // Any input after the single return type is rejected, e.g. "()VV".
        if(position!=source.length())
            throw new MalformedDescriptorException(
                    "No more input expected after return type in descriptor: "
                            +m_formalDescriptor);

        humanReadable.m_returnType=returnType.toString();
        return humanReadable;

    }

    private void createFormalDescriptor() throws MalformedDescriptorException{
        throw new MalformedDescriptorException("Conversion not handled yet!");
    }

    /**
     * Gives, e.g., "void foo(int,long)".
     */
    public String getHumanReadable(String methodName){
        return getReturnType()+" "+methodName+"("+getParameters()+")";
    }

    public String getNonQualifiedHumanReadable(String methodName){
        return getNonQualifiedReturnType()+" "+methodName+"("+getNonQualifiedParameters()+")";
    }

    public String getFormalDescriptor(){
        return m_formalDescriptor;
    }

    // The following all return human readable forms
    public String getParameters(){
        return m_parameters;
    }

    /**
     * Interpret the type string that this object is holding and create an array
     * of corresponding Class objects.
     *
     * @param cl The classloader to use when loading classes.
     * @throws ClassNotFoundException If class was not found.
     */
    public Class[] getParameterTypes(ClassLoader cl) throws ClassNotFoundException{
        ArrayList parameters=new ArrayList();
        // Splits on commas with no trimming, so parameter names must be exactly as stored in
        // m_parameters.
        StringTokenizer tokenizer=new StringTokenizer(getParameters(),",");
        while(tokenizer.hasMoreTokens()){
            String parameter=tokenizer.nextToken();
            // An array parameter, e.g. java.lang.String[][], is loaded through its element type.
            int dimensions=0;
            while(parameter.endsWith("[]")){
                parameter=parameter.substring(0,parameter.length()-2);
                dimensions++;
            }
            try{
                // Passing true initializes each loaded class. Primitive names such as "int" cannot
                // be loaded this way and are handled in the catch.
                Class aClass=Class.forName(parameter,true,cl);
                parameters.add(getArrayType(aClass,dimensions));
            } catch(ClassNotFoundException e){
                // Check if it is a primitive type.
                Class primitiveType=getPrimitiveParameterType(parameter);
                if(primitiveType!=null){
                    parameters.add(getArrayType(primitiveType,dimensions));
                } else{
                    throw e;
                }
            }
        }
        Class[] parameterArray=new Class[parameters.size()];
        return (Class[])parameters.toArray(parameterArray);
    }

    /**
     * @return The array type with the given number of dimensions and element
     *         type, or the element type itself for no dimensions.
     */
    private static Class getArrayType(Class elementType,int dimensions){
        // int with 2 dimensions builds an empty int[0][0] only to obtain the class int[][].
        return dimensions==0?elementType:Array.newInstance(elementType,new int[dimensions]).getClass();
    }

    public String getReturnType(){
        return m_returnType;
    }

    public String getNonQualifiedParameters(){
        return m_nonQualifiedParameters;
    }

    public String getNonQualifiedReturnType(){
        return m_nonQualifiedReturnType;
    }

    public String toString(){
        return getHumanReadable("<method>");
    }

    public boolean equals(Object obj){
        if(this==obj)
            return true;

        if(!(obj instanceof MethodDescriptor))
            return false;

        MethodDescriptor other=(MethodDescriptor)obj;
        // Equal formal descriptors mean equal objects. The human-readable fields are derived from
        // the descriptor, so they need no separate check.
        return other.getFormalDescriptor().equals(getFormalDescriptor());
    }

    public int hashCode(){
        return getFormalDescriptor().hashCode();
    }

    /**
     * Get the primitive type represented by the passed parameter string.
     *
     * @param parameter The parameter string to get the type from.
     * @return The class object representing the type.
     *         Null if no primtive parameter type is represented by the input
     *         string.
     */
    private Class getPrimitiveParameterType(String parameter){
        // void has no entry because it cannot be a parameter type.
        Class returnValue;
        if(parameter.equals("int"))
            returnValue=int.class;
        else if(parameter.equals("boolean"))
            returnValue=boolean.class;
        else if(parameter.equals("double"))
            returnValue=double.class;
        else if(parameter.equals("long"))
            returnValue=long.class;
        else if(parameter.equals("float"))
            returnValue=float.class;
        else if(parameter.equals("char"))
            returnValue=char.class;
        else if(parameter.equals("short"))
            returnValue=short.class;
        else if(parameter.equals("byte"))
            returnValue=byte.class;
        else
            returnValue=null;
        return returnValue;
    }

}

package com.lansatra.common.util;

import java.util.StringTokenizer;

/**
 * Codes methods to and from strings, so that they can be sent in RMP packets.
 * Each method is written as class name, method name and formal descriptor,
 * all separated by MethodIdentifier.STR_CODING_DELIM.
 */
public final class ReflectionToolkit{

    /**
     * Private constructor, no instances of this class can be created.
     */
    private ReflectionToolkit(){
    }

    /**
     * @param identifiers The methods to code.
     * @return The string coding of the methods.
     * @see #decodeArrayFromString(String)
     */
    public static String encodeArrayToString(MethodIdentifier[] identifiers){
        StringBuffer buf=new StringBuffer();
        // The delimiter goes between methods as well as between fields, so the coding is a flat
        // run of three tokens for each method.
        for(int i=0;i<identifiers.length;i++){
            if(i>0)
                buf.append(MethodIdentifier.STR_CODING_DELIM);
            buf.append(identifiers[i].getClassName());
            buf.append(MethodIdentifier.STR_CODING_DELIM);
            buf.append(identifiers[i].getMethodName());
            buf.append(MethodIdentifier.STR_CODING_DELIM);
            buf.append(identifiers[i].getDescriptor().getFormalDescriptor());
        }
        return buf.toString();
    }

    /**
     * @param encoded A string made by encodeArrayToString.
     * @return The methods coded in the string.
     * @throws MalformedDescriptorException If the string is not such a coding.
     */
    public static MethodIdentifier[] decodeArrayFromString(String encoded)
            throws MalformedDescriptorException{
        StringTokenizer tok=new StringTokenizer(encoded,MethodIdentifier.STR_CODING_DELIM);
        // StringTokenizer skips empty tokens, so a field that is empty or holds the delimiter
        // shifts the count. A count that is not a multiple of three is rejected, and an empty
        // string gives an empty array.
        if(tok.countTokens()%3!=0)
            throw new MalformedDescriptorException("Not a coding of methods: "+encoded);
        MethodIdentifier[] identifiers=new MethodIdentifier[tok.countTokens()/3];
        for(int i=0;i<identifiers.length;i++){
            // Arguments are evaluated left to right, so the tokens go to class, method and
            // descriptor in that order.
            identifiers[i]=new MethodIdentifier(tok.nextToken(),tok.nextToken(),tok.nextToken());
        }
        return identifiers;
    }
}

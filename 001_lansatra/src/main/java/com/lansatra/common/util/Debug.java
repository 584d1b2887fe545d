package com.lansatra.common.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Util function for printing debugging stuff to System.out.
 */
public final class Debug {
    /**
     * The key to check, when determining if the Management Agent is started
     * with debugging turned on.
     */
    public static final String PROPERTY_KEY_USE_DEBUGGING="jrockit.managementserver.debug";

    /**
     * The key to check, when determining what modules to activate
     * debugging in.
     */
    public final static String PROPERTY_KEY_DEBUGGING_MODULES="jrockit.managementserver.debug.modules";

    /**
     * The key to check, when determining if  to activate the printing of
     * the class name of the object which call the print method.
     */
    public static final String PROPERTY_KEY_DEBUGGING_PRINT_CLASS="jrockit.managementserver.debug.printclass";

    /**
     * The key to check, when determining if to activate the printing of
     * the module which the message belongs.
     * <p>
     * Note: Even though this property have the default value of true this
     * functionality is only turned on if debugging is turned on.
     */
    public static final String PROPERTY_KEY_DEBUGGING_PRINT_MODULE="jrockit.managementserver.debug.printmodule";
    // Set up which modules to print messages for
    private static final Set<String> ACTIVE_MODULES=new HashSet<String>();
    // Whether debugging was requested through the system property.
    public static final boolean USE_DEBUGGING
            =Boolean.valueOf(System.getProperty(PROPERTY_KEY_USE_DEBUGGING)).booleanValue();
    // Setup whether to print out class and module or not.
    private static final boolean PRINT_CLASS
            =Boolean.valueOf(System.getProperty(PROPERTY_KEY_DEBUGGING_PRINT_CLASS,"false"));
    /**
     * Boolean.valueOf(String) is true only for "true" in any case, so any other value turns a flag
     * off. PRINT_MODULE is on unless set otherwise; PRINT_CLASS and USE_DEBUGGING are off unless
     * set to "true".
     */
    private static final boolean PRINT_MODULE
            =Boolean.valueOf(System.getProperty(PROPERTY_KEY_DEBUGGING_PRINT_MODULE,"true"));
    /**
     * Whether or not this is in debug mode.
     */
    public static final boolean DEBUG;
    /**
     * These streams only back getOut and getErr. The print methods below write to System.out and
     * System.err directly.
     */
    private static PrintStream m_out;
    private static PrintStream m_err;
    private static PrintStream m_ignoringPrintStream;

    static{
        // The static block relies on ACTIVE_MODULES and USE_DEBUGGING being initialized first,
        // which holds because they are declared above it. The banner and module list print
        // whenever the property is set, even if quiet mode then turns DEBUG off.
        if(USE_DEBUGGING){
            System.out.println("Debug printing is enabled...");
            parseModules(System.getProperty(PROPERTY_KEY_DEBUGGING_MODULES));
        }

        // Set DEBUG depending on the Print class's quite mode and USE_DEBUGING.
        DEBUG=USE_DEBUGGING&&!Print.QUIET;
        if(DEBUG){
            m_out=System.out;
            m_err=System.err;
        } else{
            // Create a zero length non-output print stream.
            m_ignoringPrintStream=new PrintStream(new OutputStream(){

                public void write(int b){
                    // Do nothing
                }
            });
            m_out=m_ignoringPrintStream;
            m_err=m_ignoringPrintStream;
        }
    }

    /**
     * Private constructor, no instances of this class can be created.
     */
    private Debug(){
    }

    /**
     * Parse the string which declare in what modules debugging information
     * should be printed.
     *
     * @param property The string defining which modules to log for.
     */
    private static void parseModules(String property){
        // A null or blank property leaves ACTIVE_MODULES empty, so every module-filtered println
        // is skipped.
        if(property==null||property.trim().equals("")){
            System.out.print("No active debug modules. Will only print global debug info.");
        } else{
            // Empty tokens are skipped and tokens are not trimmed. "net,,Jmx" gives NET and JMX,
            // but "net, jmx" stores " JMX" with a leading space.
            StringTokenizer st=new StringTokenizer(property,",",false);
            System.out.print("Active debug modules : ");
            while(st.hasMoreTokens()){
                // Names are stored upper-cased, while lookups use contains() unchanged, so callers
                // must pass upper-case module names.
                String module=st.nextToken().toUpperCase();
                ACTIVE_MODULES.add(module);
                System.out.print(module+" ");
            }
            System.out.print('\n');
            System.out.flush();
        }
    }

    /**
     * Returns a string for which module the printing belongs.
     *
     * @param module The debug module to print for.
     * @return A string (module) prefix to show which module printing
     *         the belongs to.
     */
    private static String getModulePrefix(String module){
        // Module "NET" gives the prefix "[NET] ".
        return PRINT_MODULE?"["+module+"] ":"";
    }

    /**
     * Prints the class name which called the Debug function if it has
     * been allowed in the properties.
     *
     * @param c object which is the source of the debug message
     * @return string with the name of incoming class
     */
    private static String getClassPrefix(Class c){
        // Uses the simple name from getClassName, e.g. "[Debug] ".
        return PRINT_CLASS?"["+getClassName(c)+"] ":"";
    }

    /**
     * Print a message including a line feed.
     *
     * @param s the message to print
     */
    public static void println(String s){
        // DEBUG is final, so this check makes every print a no-op for the whole run when debugging
        // is off.
        if(DEBUG){
            System.out.println(s);
            System.out.flush();
        }
    }

    /**
     * Print a message excluding a line feed.
     *
     * @param s the message to print
     */
    public static void print(String s){
        if(DEBUG){
            System.out.print(s);
            System.out.flush();
        }
    }

    /**
     * Print a message including a line feed. Prefixes the message with the
     * actual class where the message comes from.
     *
     * @param c Class from which the message is coming from
     * @param s the message to print
     */
    public static void println(Class c,String s){
        println(getClassPrefix(c)+s);
    }

    /**
     * Print a message including a line feed. This method prints debugging
     * info, else do nothing.
     *
     * @param module The debug module to print for.
     * @param c      Class from which the message is coming from
     * @param s      the message to print
     */
    public static void println(String module,Class c,String s){
        // This is an exact, case-sensitive match. ACTIVE_MODULES is only filled when the debug
        // property is set.
        if(ACTIVE_MODULES.contains(module)){
            println(c,getModulePrefix(module)+s);
        }
    }

    /**
     * Print a message including a line feed.  Prefixes the message with the
     * actual class where the message comes from.
     *
     * @param c         Class from which the message is coming from
     * @param s         the message to print
     * @param component Component abstract of the method which
     *                  initiates message printing
     */
    public static void println(Class c,String s,String component){
        println(getClassPrefix(c)+s);
    }

    /**
     * Print a message including a line feed. This method prints debugging
     * info, else do nothing.
     *
     * @param module    The debug module to print for.
     * @param c         Class from which the message is coming from
     * @param s         the message to print
     * @param component Component abstract of the method which
     *                  initiates message printing
     */
    public static void println(String module,Class c,String s,String component){
        if(ACTIVE_MODULES.contains(module)){
            println(c,getModulePrefix(module)+s,component);
        }
    }

    /**
     * Print a message including a line feed. This method prints debugging
     * info, else do nothing. Prefixes the message with the
     * actual class where the message comes from.
     *
     * @param module The debug module to print for.
     * @param o      Object from which the message is coming from
     * @param s      the message to print
     */
    public static void println(String module,Object o,String s){
        if(ACTIVE_MODULES.contains(module)){
            // o is dereferenced only when the module is active, so a null o passes silently for
            // inactive modules.
            println(o.getClass(),getModulePrefix(module)+s);
        }
    }

    /**
     * Print a message including a line feed. This method prints debugging
     * info, else do nothing.
     *
     * @param module The debug module to print for.
     * @param s      the message to print
     */
    public static void println(String module,String s){
        if(ACTIVE_MODULES.contains(module)){
            println(getModulePrefix(module)+s);
        }
    }

    /**
     * Stamps the text provided as argument with a time and thread-tag.
     * Can be used print data for time related development as deadlocks and
     * race conditions.
     *
     * @param s The text to print
     */
    public static void stamp(String s){
        // The thread's hashCode tells threads apart in the output; it is not the thread id.
        println("<"+System.currentTimeMillis()+" | "+Thread.currentThread().hashCode()+" >"
                +s);
    }

    /**
     * Get the name of a class.
     *
     * @param c Class for which data am needed of.
     * @return Name of the class.
     */
    public static String getClassName(Class c){
        String fullName=c.getName();
        // "java.util.Map$Entry" gives "Map$Entry". A name with no dot gives lastIndexOf -1 + 1 =
        // 0, so the whole name is kept.
        return fullName.substring(fullName.lastIndexOf(".")+1);
    }

    /**
     * Stamp message
     *
     * @param c Class to get current time for for
     * @param s Text to print
     */
    public static void stamp(Class c,String s){
        // The class name is always included here, whatever PRINT_CLASS says.
        println(""+System.currentTimeMillis()+" | "+getClassName(c)+": "+s);
    }

    /**
     * Stamp message prefixed with the module, the current time and the
     * class name.
     */
    public static void stamp(String module,Class c,String s){
        // Unlike println(module, ...), this is not filtered by ACTIVE_MODULES; it prints whenever
        // DEBUG is on.
        println(getModulePrefix(module)+System.currentTimeMillis()+" | "+getClassName(c)
                +": "+s);
    }

    /**
     * Print the stack trace of an exception but only in debug mode.
     *
     * @param t the throwable to print
     */
    public static void exception(Throwable t){
        // Writes to System.err, not to the stream returned by getErr().
        if(DEBUG){
            System.err.println("[JRockit] DEBUG Stack trace from exception in Management Server.");
            t.printStackTrace();
            System.err.flush();
        }
    }

    /**
     * Get the System.err or non output PrintStream if quite mode is set.
     *
     * @return The current PrintStream used for errors.
     */
    public static PrintStream getErr(){
        return m_err;
    }

    /**
     * Get the System.out ot non output PrintStream if quite mode is set.
     *
     * @return The current PrintStream used for non-error output.
     */
    public static PrintStream getOut(){
        return m_out;
    }

    /**
     * @param err Sets the PrintStream returned by getErr().
     */
    public static void setErr(PrintStream err){
        // Replaces only what getErr() returns. No print method in this class reads it.
        Debug.m_err=err;
    }

    /**
     * @param out Sets the PrintStream returned by getOut().
     */
    public static void setOut(PrintStream out){
        Debug.m_out=out;
    }
}

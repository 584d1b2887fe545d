/*
 * Four-character command codes that open the data string of an RMP packet. RmpPacket.getCommand
 * cuts the first COMMAND_LENGTH characters of the data, so each code here must be exactly four
 * characters long. Codes are compared by position, not split on RMP_ARGUMENT_DELIMITER, which is
 * why the '#' inside codes such as "#CPU" and "TH#N" is read as part of the code.
 */
package com.lansatra.common.rmp;

/**
 * The commands that can be used in RMP.  To make this more readable, all the
 * commands have been set to strings which maps to the constants.
 *
 *
 */
public interface RmpCommands {
    /**
     * Compared with the data string as plain four-character strings, so each value must stay
     * unique among these constants.
     */
    public static final String HELLO_JROCKIT = "HELO";
    public static final String NO_SUCH_INFO = "BADM";
    public static final String MAX_CONNECTIONS_EXCEEDED = "MAXE";
    /**
     * RmpPacket treats only this code as having a ten-character interval and flag field between
     * the command and the aspect name, in getAspectName and getAspectData.
     */
    public static final String SUBSCRIBE = "SUBS";
    /**
     * createUnsubscribePacket puts this code directly in front of the aspect name, with no
     * interval field.
     */
    public static final String UNSUBSCRIBE = "UNSU";
    public static final String EXIT = "EXIT";
    public static final String START_JRA_RECORDING = "SJRA";
    public static final String START_JAP_RECORDING = "SJAP";
    public static final String END_JRA_RECORDING = "EJRA";
    public static final String OPERATING_SYSTEM = "OSYS";

    public static final String JROCKIT_VERSION = "JVER";

    public static final String NO_OF_CPUS = "#CPU";
    public static final String START_TIME = "STIM";
    public static final String THREAD_SYSTEM = "THSY";
    public static final String RUNNING_CLASS = "RUCL";



    /**
     * RmpPacket.getAspectName reads a four-character name straight after the command, so codes
     * such as these can also serve as the aspect name in SUBS and UNSU data.
     */
    public static final String TOTAL_MEMORY = "METP";
    public static final String SYSTEM_PROPERTIES = "SYSP";
    public static final String FREE_MEMORY = "MEFP";
    public static final String USED_MEMORY = "MEUP";
    public static final String TOTAL_HEAP = "METH";
    public static final String USED_HEAP = "MEUH";
    public static final String FREE_HEAP = "MEFH";
    public static final String TOTAL_NURSERY = "METN";
    public static final String SET_NURSERY_SIZE = "MESN";



    public static final String NO_OF_GCS = "#GCS";
    public static final String LAST_GC_TIME_SPENT = "GCLT";
    public static final String LAST_GC_START_TIME = "GCTE";
    public static final String TOTAL_TIME_IN_GC = "GCTT";
    public static final String GC_COMPLETED = "GCCM"; // Got push from JRockit to indicate garbagecollection done.
    public static final String GC_SYSTEM = "GCSY";
    public static final String GC_CHANGE = "GCCH";
    public static final String SUGGEST_GC_CHANGE = "SGCC";
    public static final String GET_GC_STRATEGIES = "GGCS";


    public static final String SUGGEST_HEAP_SIZE = "MESH";
    public static final String SET_HEAP_SIZE_LOCKED = "MELH";
    public static final String IS_HEAP_SIZE_LOCKED = "MILH";
    public static final String IS_EXIT_ON_OOM = "IEOO";
    public static final String SET_EXIT_ON_OOM = "EXOO";



    public static final String NO_OF_NON_DAEMON_RUNNING_THREADS = "TH#N";
    public static final String NO_OF_RUNNING_THREADS_TOTAL = "TH#T";
    public static final String CPU_LOAD = "CPLD";
    public static final String VM_CPU_LOAD = "VMCP";
    public static final String CPU_AFFINITY = "AFFI";
    public static final String SUGGEST_AFFINITY = "SAFF";



    public static final String METHOD_ID = "MPID";
    public static final String METHOD_INVOCATIONS = "MPIN";
    public static final String METHOD_TIMING = "MPTI";
    public static final String ENABLE_OPTIMIZATIONS = "OPEN";
    public static final String DISABLE_OPTIMIZATIONS = "OPDI";


    public static final String EXCEPTION_COUNT = "EXCO";
    public static final String IS_THROWABLE = "EXTH";


    public static final String CURRENT_TIME = "CRTM";

    public static final String METHOD_COMPILED = "COMP";


    public static final String THREAD_STACK_DUMP = "VMSD";

    public static final String CTRL_BREAK_INVOCATION = "CTRB";


    public static final String PQUERY_REMOTE_REFLECTION_CLASS = "RRCL";
}

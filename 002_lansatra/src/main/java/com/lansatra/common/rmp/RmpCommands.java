package com.lansatra.common.rmp;

/**
 * Four-character codes placed at the start of a packet's data. Every code must be exactly
 * RmpPacket.COMMAND_LENGTH (4) characters long. RmpPacket.getCommand cuts off the first four
 * characters and compares them with equals, so matching is case-sensitive. A longer or shorter
 * code would shift the aspect name and argument that follow it. Codes must also stay distinct: any
 * value equal to SUBSCRIBE makes RmpPacket skip a ten-character interval field before the aspect
 * name.
 */
public interface RmpCommands {
	// These values gets returned by the client and the server to say that their
	// part of the connection is filled and ready to go
	String HELLO_JROCKIT = "HELO";
	/**
	 * These status codes are four characters long, like the command codes below.
	 */
	String NO_SUCH_INFO = "BADM";
	String MAX_CONNECTIONS_EXCEEDED = "MAXE";
	/**
	 * Same value as RmpPacket.RMP_ARGUMENT_DELIMITER. Several codes contain '#' themselves, such
	 * as NO_OF_CPUS, NO_OF_GCS and the two TH#... thread counts. A search for the delimiter
	 * therefore has to start after the four-character code, not at the start of the data.
	 */
	String ARGUMENT_DELIMITER = "#";

	/**
	 * SUBSCRIBE command used for subscribing to a certain aspect
	 */
	String SUBSCRIBE = "SUBS";
	/**
	 * UNSUBSCRIBE command used for unsubscribing to a certain aspect
	 */
	String UNSUBSCRIBE = "UNSU";
	/**
	 * EXIT command used for exiting the connection
	 */
	String EXIT = "EXIT";
	/**
	 * START_JRA_RECORDING command used for starting a JRA recording
	 */
	String START_JRA_RECORDING = "SJRA";
	/**
	 * END_JRA_RECORDING command used for ending a JRA recording
	 */
	String END_JRA_RECORDING = "EJRA";
	/**
	 * Command for retrieving memleak tool specific listing of classes ordered
	 * by candidacy.
	 */
	String MEMLEAK_TREND_ANALYSIS = "MLTA";
	/**
	 * Command for retrieving memleak tool specific listing of the entire heap
	 */
	String MEMLEAK_HEAP_HISTOGRAM = "MLHH";
	/**
	 * Command for retrieving memleak tool specific referring types information
	 */
	String MEMLEAK_REFERRING_TYPES = "MLRT";
	/**
	 * Command for retrieving memleak tool specific largest Arrays of type and
	 * size set in query.
	 */
	String MEMLEAK_LARGEST_ARRAYS = "MLLA";
	/**
	 * Command for retrieving memleak tool specific listing of instances
	 * referring to argument by ID.
	 */
	String MEMLEAK_REFERRING_INSTANCES = "MLRI";
	/**
	 * Command for retrieving memleak tool specific listing of all relationships
	 * for a certain class ID.
	 */
	String MEMLEAK_INSTANCE_RELATIONSHIPS = "MLIR";
	/**
	 * Command for retrieving a full listing of objects kept alive by the ID set
	 * in the query.
	 */
	String MEMLEAK_SIZEOF_KEPT_ALIVE = "MLSR";
	/**
	 * Command for destroying the current memleak session.
	 */
	String MEMLEAK_DESTROY = "MLDE";
	/**
	 * Command for enabling memleak tool.
	 */
	String MEMLEAK_ENABLE = "MLEN";
	/**
	 * Command for inspecting an instance
	 */
	String MEMLEAK_INSPECT_INSTANCE = "MLIN";
	/**
	 * OPERATING_SYSTEM gets the name of the OS.
	 */
	String OPERATING_SYSTEM = "OSYS";
	/**
	 * JROCKIT_VERSION gets the version of JRockit.
	 */
	String JROCKIT_VERSION = "JVER";
	/**
	 * NO_OF_CPUS gets the number of CPUs on the system.
	 */
	String NO_OF_CPUS = "#CPU";
	/**
	 * START_TIME gets the timestamp for when the server was started.
	 */
	String START_TIME = "STIM";
	/**
	 * THREAD_SYSTEM gets the thread system.
	 */
	String THREAD_SYSTEM = "THSY";
	/**
	 * RUNNING_CLASS gets what class is running in the Java Application.
	 */
	String RUNNING_CLASS = "RUCL";
	/**
	 * TOTAL_MEMORY gets the memory amount reserved by Vmem.
	 */
	String TOTAL_MEMORY = "METP";
	/**
	 * SYSTEM_PROPERTIES gets all set system properties.
	 */
	String SYSTEM_PROPERTIES = "SYSP";
	/**
	 * FREE_MEMORY gets the amount of memory that is currently free in the
	 * Managed Heap.
	 */
	String FREE_MEMORY = "MEFP";
	/**
	 * USED_MEMORY gets the amount of memory used on Vmem.
	 */
	String USED_MEMORY = "MEUP";
	/**
	 * TOTAL_HEAP gets the total amount of memory in the Managed Heap.
	 */
	String TOTAL_HEAP = "METH";
	/**
	 * USED_HEAP gets the amount of memory used in the Managed Heap.
	 */
	String USED_HEAP = "MEUH";
	/**
	 * FREE_HEAP gets the amount of memory free in the Managed Heap.
	 */
	String FREE_HEAP = "MEFH";
	/**
	 * TOTAL_NURSERY gets the total size of the Nursery Heap.
	 */
	String TOTAL_NURSERY = "METN";
	/**
	 * SET_NURSERY_SIZE sets the size of the Nursery Heap
	 */
	String SET_NURSERY_SIZE = "MESN";
	/**
	 * NO_OF_GCS gets the number of GCs that has occured.
	 */
	String NO_OF_GCS = "#GCS";
	/**
	 * LAST_GC_TIME_SPENT gets the amount of time spent in the last GC.
	 */
	String LAST_GC_TIME_SPENT = "GCLT";
	/**
	 * LAST_GC_START_TIME gets time stamp for when the last GC occured.
	 */
	String LAST_GC_START_TIME = "GCTE";
	/**
	 * TOTAL_TIME_IN_GC gets total amount of time spent in GC.
	 */
	String TOTAL_TIME_IN_GC = "GCTT";
	/**
	 * GC_COMPLETED checks whether last GC was completed or not.
	 */
	String GC_COMPLETED = "GCCM";
	/**
	 * GC_SYSTEM checks what GC system is currently used.
	 */
	String GC_SYSTEM = "GCSY";
	/**
	 * GC_CHANGE is used when changing the current GC system.
	 */
	String GC_CHANGE = "GCCH";
	/**
	 * SUGGEST_GC_CHANGE is used to read the name of the suggested GC algorithm.
	 */
	String SUGGEST_GC_CHANGE = "SGCC";
	/**
	 * GET_GC_STRATEGIES is used to retrieve a string with all possible GC
	 * strategies available.
	 */
	String GET_GC_STRATEGIES = "GGCS";
	/**
	 * SUGGEST_HEAP_SIZE is used to retrieve an estimate of the needed heap size
	 * of the VM.
	 */
	String SUGGEST_HEAP_SIZE = "MESH";
	/**
	 * SET_HEAP_SIZE_LOCKED is used when steering the heap, this is a master
	 * lock for heap changes.
	 */
	String SET_HEAP_SIZE_LOCKED = "MELH";
	/**
	 * IS_HEAP_SIZE_LOCKED is used when steering the heap, this is a master lock
	 * for heap changes.
	 */
	String IS_HEAP_SIZE_LOCKED = "MILH";
	/**
	 * IS_EXIT_ON_OOM is a command to get the OOM behaviour settings
	 */
	String IS_EXIT_ON_OOM = "IEOO";
	/**
	 * SET_EXIT_ON_OOM is a command to set the OOM behaviour settings
	 */
	String SET_EXIT_ON_OOM = "EXOO";
	/**
	 * NO_OF_NON_DAEMON_RUNNING_THREADS gets the number of created non daemon
	 * threads.
	 */
	String NO_OF_NON_DAEMON_RUNNING_THREADS = "TH#N";
	/**
	 * NO_OF_RUNNING_THREADS_TOTAL gets the total number of created threads.
	 */
	String NO_OF_RUNNING_THREADS_TOTAL = "TH#T";
	/**
	 * CPU_LOAD is used to get the current CPU load of the system.
	 */
	String CPU_LOAD = "CPLD";
	/**
	 * VM_CPU_LOAD is used to get the current CPU load made by the VM.
	 */
	String VM_CPU_LOAD = "VMCP";
	/**
	 * CPU_AFFINITY is used for getting or setting the CPU affinity mask.
	 */
	String CPU_AFFINITY = "AFFI";
	/**
	 * SUGGEST_AFFINITY is used for getting a suggested Affinity mask to be used
	 * by the current VM instance.
	 */
	String SUGGEST_AFFINITY = "SAFF";
	/**
	 * METHOD_ID is Method profiler aspect, used to tell if the profiler is
	 * available etc.
	 */
	String METHOD_ID = "MPID";
	/**
	 * METHOD_INVOCATIONS is Method profiler aspect, used to get a list of
	 * invocations for any or all methods.
	 */
	String METHOD_INVOCATIONS = "MPIN";
	/**
	 * METHOD_TIMING is Method profiler aspect, used to get a List of timings
	 * for any or all methods.
	 */
	String METHOD_TIMING = "MPTI";
	/**
	 * ENABLE_OPTIMIZATIONS is Executable Codeblock aspect, used to enable
	 * optimizations within the JVM
	 */
	String ENABLE_OPTIMIZATIONS = "OPEN";
	/**
	 * DISABLE_OPTIMIZATIONS is Executable Codeblock aspect, used to disable
	 * optimizations within the JVM
	 */
	String DISABLE_OPTIMIZATIONS = "OPDI";
	/**
	 * EXCEPTION_COUNT is Exception Monitor aspect, used to get number of
	 * exceptions caught of specified kind.
	 */
	String EXCEPTION_COUNT = "EXCO";
	/**
	 * IS_THROWABLE is Exception Monitor aspect, used for testing if passed
	 * string is of Throwable type. Command is used as a dynamic updating query
	 * and not as a data fetch method.
	 */
	String IS_THROWABLE = "EXTH";
	/**
	 * CURRENT_TIME gets the current time on the server formated as a String.
	 */
	String CURRENT_TIME = "CRTM";
	/**
	 * METHOD_COMPILED is Executable Codeblock aspect, used to check if a method
	 * is compiled in JRockit
	 */
	String METHOD_COMPILED = "COMP";
	/**
	 * THREAD_STACK_DUMP is used to get a string representation of the current
	 * VM Stack dump
	 */
	String THREAD_STACK_DUMP = "VMSD";
	/**
	 * CTRL_BREAK_INVOCATION is used to invoke a CTRL-Break on JRockit
	 */
	String CTRL_BREAK_INVOCATION = "CTRB";
	/**
	 * Command for retrieving the class name of any inspected instance.
	 */
	String PQUERY_REMOTE_REFLECTION_CLASS = "RRCL";
}

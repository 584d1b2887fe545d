/*
 * Holds the RMP protocol's server-side vocabulary in three static registries, filled once when the
 * class loads. They map four-character names to query objects that answer with a string, to
 * command objects that answer with a success flag, and to aspect names a client may subscribe to.
 * A received RmpPacket is dispatched by its command string, either to an RmpQuery through
 * executeQuery or getQueryResult, or to an RmpCommand through executeRmpCommand; the packet's
 * parameters become the handler's argument. Nearly every handler reads or changes the running
 * virtual machine through JVMFactory.getJVM(), and the memory-leak queries go through
 * MemLeakFactory.
 */
package com.lansatra.management.rmp;

import com.bea.jvm.CPU;
import com.bea.jvm.CompilationSystem;
import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OptimizationLevel;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Assertion;
import com.lansatra.common.util.Debug;
import com.lansatra.common.util.GarbageCollectionStrategyToolkit;
import com.lansatra.common.util.GarbageCollectorStrategyWrapper;
import com.lansatra.common.util.MalformedDescriptorException;
import com.lansatra.common.util.MemoryLeakToolkit;
import com.lansatra.common.util.MethodIdentifier;
import com.lansatra.common.util.NativeToolkit;
import com.lansatra.common.util.Print;
import com.lansatra.common.util.ReflectionToolkit;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import jrockit.internal.CtrlBreakHandler;
import jrockit.license.LicenseException;
import jrockit.memleak.ArraySizeInfo;
import jrockit.memleak.FieldValue;
import jrockit.memleak.HeapHistogram;
import jrockit.memleak.InstanceReferrers;
import jrockit.memleak.MemLeakFactory;
import jrockit.memleak.MemoryLeakDetector;
import jrockit.memleak.PointToTypeInfo;
import jrockit.memleak.RelationshipInfo;

/**
 * RmpQueries is a collection of known queries and commands for the RMP protocol.
 * 
 * <p>
 * To add a new query to the RMP protocol you should create a new RmpQuery and add it to the static table <code>m_queries</code>
 * in <code>RmpQueries</code>.
 * </p>
 *  
 */
public final class RmpQueries {
    /**
     * The implemented queries.
     */
    private static Map m_queries = new HashMap();

    /**
     * The implemented commands.
     */
    private static Map m_commands = new HashMap();

    /**
     * The implemented subscribable aspects.
     */
    private static List m_subscriptionTypes = new LinkedList();

    static {
        // The tables are filled in this order once, at class initialization, so they are complete
        // before any static lookup method runs. A name put again by a later init method replaces
        // the earlier entry, because HashMap.put overwrites.
        initQueries1(m_queries);
        initQueries2(m_queries);
        initQueries3(m_queries);
        initCommands1(m_commands);
        initCommands2(m_commands);
        initCommands3(m_commands);
        // Subscription names go into a list rather than a map, so subscribedAspectExists checks
        // them with a linear contains.
        initSubscriptionTypes(m_subscriptionTypes);
    }

    /**
     * Initialize the table of known commands.
     * 
     * @param commands
     *            the commands
     */
    private static void initCommands1(Map commands) {
        // OPEN and OPDI both decode the argument into method identifiers and force recompilation
        // of those methods. OPEN uses the last optimization level and OPDI the first.
        commands.put("OPEN", new RmpEnableOptimizationsCommand());
        commands.put("OPDI", new RmpCommand() {
            public boolean doCommand(RmpServer server, String argument) {
                // The level list is taken as ordered from lowest to highest, so index 0 is the
                // lowest level; the highest-level lookup in RmpEnableOptimizationsCommand relies
                // on the same order.
                List levels = JVMFactory.getJVM().getCompilationSystem().getOptimizationLevels();
                // An empty level list fails this assertion before get(0) is reached.
                Assertion.assertTrue(levels.size() > 0, "No optimization levels!");
                OptimizationLevel lowestLevel = (OptimizationLevel) levels.get(0);

                MethodIdentifier[] identifiers;

                try {
                    // A malformed descriptor string ends the command with false before any method
                    // is recompiled.
                    identifiers = ReflectionToolkit.decodeArrayFromString(argument);
                } catch (MalformedDescriptorException e) {
                    Debug.exception(e);
                    return false;
                }

                return setOptimizationLevelForMethods(identifiers, lowestLevel);
            }
        });
        commands.put("SAFF", new RmpCommand() {
            public boolean doCommand(RmpServer server, String argument) {
                // Position i of the mask stands for the i-th CPU in the machine's CPU list, and
                // only entries equal to 1 select that CPU. For example, a mask of {1,0,1,0} on
                // four CPUs suggests affinity to CPUs 0 and 2. Any other value, including the 2
                // that AFFI reports when affinity is unavailable, leaves the CPU out.
                int[] bitMask = NativeToolkit.decodeStringToBitMask(argument);
                List allCpus = JVMFactory.getJVM().getMachine().getCPUs();
                LinkedList activeCpus = new LinkedList();

                for (int i = 0; i < bitMask.length; i++)
                    if (bitMask[i] == 1) {
                        activeCpus.add(allCpus.get(i));
                    }

                try {
                    // The affinity is only suggested to the JVM; false is returned when the
                    // platform reports the feature as not available.
                    JVMFactory.getJVM().suggestProcessAffinity(activeCpus);
                } catch (NotAvailableException e) {
                    return false;
                }

                return true;
            }
        });
        commands.put("MLDE", new RmpCommand() {
            public boolean doCommand(RmpServer server, String argument) {
                try {
                    // Tears down the memory-leak detector; any throwable is printed and reported
                    // as failure instead of propagating to the server.
                    MemLeakFactory.destroyMemLeakDetector();
                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        });
        commands.put("MLEN", new RmpCommand() {
            public boolean doCommand(RmpServer server, String argument) {
                try {
                    // Obtaining the detector instance serves as the license check: a
                    // LicenseException makes the command return false. The memory-leak queries
                    // below each call getInstance themselves and answer BADM on the same
                    // exception.
                    MemLeakFactory.getInstance();
                    Debug.println("License OK for memory leak detection.");
                } catch (LicenseException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Initialize the table of known commands.
     * 
     * @param commands
     *            the commands
     */
    private static void initCommands2(Map commands) {
        commands.put("SJRA", new RmpCommand() {
            public boolean doCommand(RmpServer server, String argument) {
                // The argument is split on '#' into a recording time, an optional file name and an
                // optional third token. For example, "60#rec.xml#nonative" gives time 60, file
                // rec.xml and native samples turned off. With only "60", the file stays null and
                // native samples stay on.
                StringTokenizer tokenizer = new StringTokenizer(argument, "#");
                Integer recordingTime = new Integer(tokenizer.nextToken());
                String filename = null;
                boolean noNativeSamples = false;
                if (tokenizer.hasMoreTokens()) {
                    filename = tokenizer.nextToken();
                    if (tokenizer.hasMoreTokens()) {
                        noNativeSamples = tokenizer.nextToken().equalsIgnoreCase("nonative");
                    }
                }
                try {
                    // The recording API is reached by reflection, so this class loads even when
                    // the JRA classes are absent; in that case the ClassNotFoundException becomes
                    // a false result.
                    Class aClass = Class.forName("jrockit.jra.JraSystem");
                    Method[] methods = aClass.getMethods();
                    int i = 0;
                    // Takes the first public method named startRecording, whatever its parameter
                    // list. If none exists, the index runs past the array end and the resulting
                    // exception is caught below as a failed start.
                    while (!methods[i].getName().equals("startRecording")) {
                        i++;
                    }
                    Method method = methods[i];
                    // Arguments are passed boxed, in the order time, file name, native-sample
                    // flag, and the static method is invoked with a null target; its Boolean
                    // result becomes the command result.
                    Object[] arguments = new Object[] { recordingTime, filename, new Boolean(noNativeSamples) };
                    Object result = method.invoke(null, arguments);
                    return ((Boolean) result).booleanValue();
                } catch (ClassNotFoundException e) {
                    Debug.println("JRA recording probably not supported in this JRockit version: " + e.toString());
                    return false;
                } catch (Exception e) {
                    Debug.println("JRA recording could not start: " + e.toString());
                    return false;
                }
            }
        });
        commands.put("EJRA", new RmpCommand() {
            public boolean doCommand(RmpServer server, String argument) {
                try {
                    // Stops the recording by the same reflective lookup, here for the first method
                    // named stopRecording, invoked statically with no arguments.
                    Class aClass = Class.forName("jrockit.jra.JraSystem");
                    Method[] methods = aClass.getMethods();
                    int i = 0;
                    while (!methods[i].getName().equals("stopRecording")) {
                        i++;
                    }

                    Method method = methods[i];
                    Object[] arguments = new Object[0];
                    Object result = method.invoke(null, arguments);

                    return ((Boolean) result).booleanValue();
                } catch (ClassNotFoundException e) {
                    Debug.println("JRA recording probably not supported in this JRockit version: " + e.toString());
                    return false;
                } catch (Exception e) {
                    Debug.println("JRA recording could not be stopped: " + e.toString());
                    return false;
                }
            }
        });
        commands.put("CTRB", new RmpCommand() {
            public boolean doCommand(RmpServer server, String argument) {
                // A null, empty or whitespace-only argument runs the handler with no arguments;
                // otherwise the argument is passed on as received, without trimming.
                if (argument != null && !"".equals(argument.trim())) {
                    CtrlBreakHandler.execute(argument);
                } else {
                    CtrlBreakHandler.execute();
                }
                return true;
            }
        });
        commands.put("SGCC", new RmpCommand() {
            public boolean doCommand(RmpServer server, String argument) {
                // Strategies are matched by description text. Every available strategy is indexed
                // under getDescription(), the argument is parsed by
                // GarbageCollectorStrategyWrapper, and the wrapper's description selects the
                // strategy. If two strategies share a description, the one iterated last holds the
                // map entry.
                if (argument != null && !"".equals(argument)) {

                    GarbageCollectionStrategy strategy = null;
                    HashMap hashMap = new HashMap();

                    Iterator it = JVMFactory.getJVM().getMemorySystem().getGarbageCollector()
                            .getGarbageCollectionStrategies().iterator();
                    while (it.hasNext()) {
                        strategy = (GarbageCollectionStrategy) it.next();
                        hashMap.put(strategy.getDescription(), strategy);
                    }

                    GarbageCollectorStrategyWrapper gccw = new GarbageCollectorStrategyWrapper(argument);
                    strategy = (GarbageCollectionStrategy) hashMap.get(gccw.getDescription());

                    // An argument that names no available strategy returns false without changing
                    // the collector.
                    if (strategy == null) {
                        return false;
                    }
                    JVMFactory.getJVM().getMemorySystem().getGarbageCollector()
                            .suggestGarbageCollectionStrategy(strategy);
                    return true;
                }
                return false;
            }
        });
        commands.put("MESH", new RmpCommand() {
            public boolean doCommand(RmpServer server, String argument) {
                // The size must parse as a long and be zero or more. A null or non-numeric
                // argument makes parseLong throw NumberFormatException, which is reported as
                // false, and a negative value is rejected the same way; zero passes both checks.
                long size = -1;
                try {
                    size = Long.parseLong(argument);
                } catch (NumberFormatException e) {
                    Debug.print("Suggest heap size got non parsable argument! arg = " + argument);
                    return false;
                }

                if (size < 0) {
                    Debug.print("Suggest heap size got negative argument! size = " + size);
                    return false;
                }

                Debug.print("Suggesting new heapsize = " + size);
                // The heap size is only a suggestion to the memory system: true means the request
                // was passed on, not that the heap has changed.
                JVMFactory.getJVM().getMemorySystem().suggestHeapSize(size);

                return true;
            }
        });
        commands.put("MESN", new RmpCommand() {
            public boolean doCommand(RmpServer server, String argument) {
                // Validated like MESH: the argument must be parsable and non-negative, and zero is
                // accepted.
                long size = -1;
                try {
                    size = Long.parseLong(argument);
                } catch (NumberFormatException e) {
                    Debug.print("Set nursery size got non parsable argument! arg = " + argument);
                    return false;
                }

                if (size < 0) {
                    Debug.print("Set nursery size got negative argument! size = " + size);
                    return false;
                }

                try {
                    // A collector without a nursery reports NotAvailableException, which becomes
                    // false.
                    JVMFactory.getJVM().getMemorySystem().getGarbageCollector().setNurserySize(size);
                    return true;
                } catch (NotAvailableException e) {
                    Debug.print("Tried to set nursery size when no nursery exists!");
                    return false;
                }
            }
        });
        commands.put("EXOO", new RmpCommand() {
            public boolean doCommand(RmpServer server, String argument) {
                // Boolean.valueOf yields true only for "true" in any letter case. Null or any
                // other text turns the setting off instead of failing, so this command and MELH
                // always return true.
                boolean val = Boolean.valueOf(argument).booleanValue();
                JVMFactory.getJVM().getMemorySystem().setExitOnOutOfMemory(val);
                Debug.print("Setting exit on oom to " + val);
                return true;
            }
        });
        commands.put("MELH", new RmpCommand() {
            public boolean doCommand(RmpServer server, String argument) {
                // Parsed as in EXOO: anything but "true", ignoring case, unlocks the heap size.
                boolean val = Boolean.valueOf(argument).booleanValue();
                JVMFactory.getJVM().getMemorySystem().setHeapSizeLocked(val);
                Debug.print("Setting heap size locked to " + val);
                return true;
            }
        });
    }

    /**
     * Initialize the table of known commands.
     * 
     * @param commands
     *            the commands
     */
    private static void initCommands3(Map commands) {
    }

    /**
     * Initialize the table of known queries.
     * 
     * @param queries
     *            the queries
     */
    private static void initQueries1(Map queries) {

        // Each query returns its answer as text, and most of them ignore their argument.
        queries.put("OSYS", new RmpQuery() {
            public String getResult(String argument) {
                return System.getProperty("os.name") + " " + System.getProperty("os.version");
            }
        });

        queries.put("SYSP", new RmpSystemPropertiesQuery());

        queries.put("JVER", new RmpQuery() {
            public String getResult(String argument) {
                return System.getProperty("java.vm.version");
            }
        });

        queries.put("#CPU", new RmpQuery() {
            public String getResult(String argument) {
                return Integer.toString(JVMFactory.getJVM().getMachine().getCPUs().size());
            }
        });

        queries.put("CPLD", new RmpQuery() {
            public String getResult(String argument) {
                // Averages the per-CPU load over all CPUs and scales it to a whole percentage.
                // Loads 0.25 and 0.75 sum to 1.0, divide to 0.5 and scale to 50; the int cast
                // drops any fraction, and Double.toString then gives "50.0".
                Collection cpus = JVMFactory.getJVM().getMachine().getCPUs();

                double averageCpuLoad = 0.0;
                Iterator iter = cpus.iterator();
                while (iter.hasNext()) {
                    averageCpuLoad = averageCpuLoad + ((CPU) iter.next()).getLoad();
                }
                return Double.toString((int) ((averageCpuLoad / cpus.size()) * 100));
            }
        });

        queries.put("VMCP", new RmpQuery() {
            public String getResult(String argument) {
                double jvmLoad = JVMFactory.getJVM().getJVMLoad();
                // Scaled without truncation, so a load of 0.25 is returned as "25.0".
                return Double.toString(jvmLoad * 100);
            }
        });

        queries.put("AFFI", new RmpQuery() {
            public String getResult(String argument) {
                // The mask has one entry per CPU in machine order: 1 when the process affinity
                // includes that CPU and 0 when it does not. For example, affinity to CPUs 0 and 2
                // of four gives {1,0,1,0}.
                int noOfProcessors = JVMFactory.getJVM().getMachine().getCPUs().size();
                int[] bitMask = new int[noOfProcessors];

                try {
                    Collection activeCpus = JVMFactory.getJVM().getProcessAffinity();
                    List allCpus = JVMFactory.getJVM().getMachine().getCPUs();

                    for (int i = 0; i < allCpus.size(); i++) {
                        bitMask[i] = activeCpus.contains(allCpus.get(i)) ? 1 : 0;
                    }

                } catch (NotAvailableException e) {
                    // When affinity cannot be read, every entry is set to 2, a value SAFF never
                    // treats as selecting a CPU.
                    for (int i = 0; i < noOfProcessors; i++) {
                        bitMask[i] = 2;
                    }
                }

                return NativeToolkit.encodeBitMaskToString(bitMask);
            }
        });

        queries.put("STIM", new RmpQuery() {
            public String getResult(String argument) {
                return Long.toString(JVMFactory.getJVM().getStartTime());
            }
        });

        queries.put("GCSY", new RmpQuery() {
            public String getResult(String argument) {
                return JVMFactory.getJVM().getMemorySystem().getGarbageCollector().getGarbageCollectionStrategy()
                        .getDescription();
            }
        });

        queries.put("THSY", new RmpQuery() {
            public String getResult(String argument) {
                return System.getProperty("java.vm.info");
            }
        });

    }

    /**
     * Initialize the table of known queries.
     * 
     * @param queries
     *            the queries
     */
    private static void initQueries2(Map queries) {

        // Sizes below are returned as decimal strings, exactly as the management API reports them,
        // with no unit conversion.
        queries.put("METP", new RmpQuery() {
            public String getResult(String argument) {
                return Long.toString(JVMFactory.getJVM().getMachine().getPhysicalMemory().getTotalMemory());
            }
        });

        queries.put("CRTM", new RmpQuery() {
            public String getResult(String argument) {
                return Long.toString(System.currentTimeMillis());
            }
        });

        queries.put("MEUP", new RmpQuery() {
            public String getResult(String argument) {
                return Long.toString(JVMFactory.getJVM().getMachine().getPhysicalMemory().getUsedMemory());
            }
        });

        queries.put("MEFP", new RmpQuery() {
            public String getResult(String argument) {
                // Free physical memory is derived as total minus used; for example, 8192 total and
                // 6000 used give "2192". The two values come from separate calls, so the
                // difference combines readings from two moments.
                return Long.toString(JVMFactory.getJVM().getMachine().getPhysicalMemory().getTotalMemory()
                        - JVMFactory.getJVM().getMachine().getPhysicalMemory().getUsedMemory());
            }
        });

        queries.put("METH", new RmpQuery() {
            public String getResult(String argument) {
                return Long.toString(JVMFactory.getJVM().getMemorySystem().getTotalHeapSize());
            }
        });

        queries.put("MEUH", new RmpQuery() {
            public String getResult(String argument) {
                return Long.toString(JVMFactory.getJVM().getMemorySystem().getUsedHeapSize());
            }
        });

        queries.put("MEFH", new RmpQuery() {
            public String getResult(String argument) {
                // Free heap is computed the same way, as total heap size minus used heap size.
                return Long.toString(JVMFactory.getJVM().getMemorySystem().getTotalHeapSize()
                        - JVMFactory.getJVM().getMemorySystem().getUsedHeapSize());
            }
        });

        queries.put("METN", new RmpQuery() {
            public String getResult(String argument) {
                try {
                    // A collector without a nursery answers "0" instead of failing.
                    return Long.toString(JVMFactory.getJVM().getMemorySystem().getGarbageCollector().getNurserySize());
                } catch (NotAvailableException e) {
                    return "0";
                }
            }
        });

        queries.put("#GCS", new RmpQuery() {
            public String getResult(String argument) {
                return Long.toString(JVMFactory.getJVM().getMemorySystem().getGarbageCollector()
                        .getTotalGarbageCollectionCount());
            }
        });

        queries.put("TH#N", new RmpQuery() {
            public String getResult(String argument) {
                // Non-daemon threads are derived as total minus daemon threads; for example, 20
                // threads with 12 daemons give "8".
                return Integer.toString(JVMFactory.getJVM().getThreadSystem().getTotalThreadCount()
                        - JVMFactory.getJVM().getThreadSystem().getDaemonThreadCount());
            }
        });

        queries.put("TH#T", new RmpQuery() {
            public String getResult(String argument) {
                return Integer.toString(JVMFactory.getJVM().getThreadSystem().getTotalThreadCount());
            }
        });

        // CRTM is already registered earlier in this method. This put replaces that entry with one
        // that also returns the current time in milliseconds.
        queries.put("CRTM", new RmpQuery() {
            public String getResult(String argument) {
                return Long.toString(System.currentTimeMillis());
            }
        });

        // EXCO is also listed as a subscription type; as a query, it answers with the current time
        // in milliseconds.
        queries.put("EXCO", new RmpQuery() {
            public String getResult(String argument) {
                return Long.toString(System.currentTimeMillis());
            }
        });
    }

    /**
     * Initialize the table of known queries.
     * 
     * @param queries
     *            the queries
     */
    private static void initQueries3(Map queries) {
        queries.put("VMSD", new RmpQuery() {
            public String getResult(String argument) {
                return JVMFactory.getJVM().getThreadSystem().getThreadStackDump();
            }
        });

        queries.put("RRCL", new RmpQuery() {
            public String getResult(String className) {
                Debug.println("Remote Reflection: " + className);
                // Encoding the named class is left to RmpToolkit; the argument here is the class
                // name.
                return RmpToolkit.getEncodedClassAsString(className);
            }
        });

        queries.put("EXTH", new RmpQuery() {
            public String getResult(String className) {
                try {
                    // Only the first class found under the name is checked. The answer is "true"
                    // or "false" depending on whether that class is Throwable or a subclass of it,
                    // and an unknown name gives an empty string instead of an error.
                    Collection classes = JVMFactory.getJVM().getClassLibrary().getAllClasses(className);
                    if (classes.isEmpty()) {
                        return "";
                    }

                    return "" + Throwable.class.isAssignableFrom((Class) classes.iterator().next());
                } catch (ClassNotFoundException e) {
                    return "";
                }
            }
        });

        queries.put("IEOO", new RmpQuery() {
            public String getResult(String className) {
                return String.valueOf(JVMFactory.getJVM().getMemorySystem().isExitOnOutOfMemory());
            }
        });
        queries.put("MILH", new RmpQuery() {
            public String getResult(String className) {
                return String.valueOf(JVMFactory.getJVM().getMemorySystem().isHeapSizeLocked());
            }
        });

        queries.put("RUCL", new RmpQuery() {
            public String getResult(String argument) {
                // Always answers BADM, the same marker the other queries use when they cannot give
                // a result.
                return "BADM";
            }
        });

        queries.put("GGCS", new RmpQuery() {
            public String getResult(String argument) {
                // Each strategy is wrapped with its description and properties, and the whole list
                // is exported as one string; a null collection answers BADM. The capacity of 5 is
                // only an initial size, and the list grows as needed.
                Collection c = JVMFactory.getJVM().getMemorySystem().getGarbageCollector()
                        .getGarbageCollectionStrategies();
                ArrayList l = new ArrayList(5);

                if (c == null) {
                    return "BADM";
                }

                for (Iterator iter = c.iterator(); iter.hasNext();) {
                    GarbageCollectionStrategy strategy = (GarbageCollectionStrategy) iter.next();
                    l.add(new GarbageCollectorStrategyWrapper(strategy.getDescription(), strategy
                            .getStrategyProperties()));
                }

                return GarbageCollectionStrategyToolkit.exportToString(l);
            }
        });

        queries.put("MLHH", new RmpQuery() {
            public String getResult(String argument) {
                try {
                    // Every memory-leak query starts from MemLeakFactory.getInstance(), so a
                    // missing license answers BADM instead of throwing. The result object is then
                    // serialized to text by MemoryLeakToolkit.
                    MemoryLeakDetector memleak = MemLeakFactory.getInstance();
                    HeapHistogram hh = memleak.getHeapHistogram();
                    return MemoryLeakToolkit.encodeObjectToString(hh);
                } catch (LicenseException e) {
                    return "BADM";
                }
            }
        });

        queries.put("MLRT", new RmpQuery() {
            public String getResult(String argument) {
                try {
                    MemoryLeakDetector memleak = MemLeakFactory.getInstance();
                    // The argument is the type name whose referring types are collected.
                    PointToTypeInfo info = memleak.getTypesPointingTo(argument);
                    return MemoryLeakToolkit.encodeObjectToString(info);
                } catch (LicenseException e) {
                    return "BADM";
                }
            }
        });

        queries.put("MLLA", new RmpQuery() {
            public String getResult(String argument) {
                try {
                    MemoryLeakDetector memleak = MemLeakFactory.getInstance();
                    ArraySizeInfo[] infos = memleak.getLargestArrays(argument);
                    return MemoryLeakToolkit.encodeObjectToString(infos);
                } catch (LicenseException e) {
                    return "BADM";
                }
            }
        });

        queries.put("MLRI", new RmpQuery() {
            public String getResult(String argument) {
                try {
                    MemoryLeakDetector memleak = MemLeakFactory.getInstance();
                    // The argument is parsed as an integer object id before asking which instances
                    // point to it.
                    InstanceReferrers referrers = memleak.getInstancesPointingTo(Integer.parseInt(argument));
                    return MemoryLeakToolkit.encodeObjectToString(referrers);
                } catch (LicenseException e) {
                    return "BADM";
                }
            }
        });

        queries.put("MLIR", new RmpQuery() {
            public String getResult(String argument) {
                try {
                    MemoryLeakDetector memleak = MemLeakFactory.getInstance();

                    // The argument carries four '#'-separated fields in this order: from type, to
                    // type, maximum relations and stop value, for example "A#B#10#100".
                    StringTokenizer tokenizer = new StringTokenizer(argument, "#");
                    String fromType = tokenizer.nextToken();
                    String toType = tokenizer.nextToken();
                    int maxRelations = Integer.parseInt(tokenizer.nextToken());
                    int stopAt = Integer.parseInt(tokenizer.nextToken());

                    RelationshipInfo[] relationships = memleak.getInstanceRelationships(fromType, toType, maxRelations,
                            stopAt);
                    return MemoryLeakToolkit.encodeObjectToString(relationships);
                } catch (LicenseException e) {
                    return "BADM";
                }
            }
        });

        queries.put("MLSR", new RmpQuery() {
            public String getResult(String argument) {
                try {
                    MemoryLeakDetector memleak = MemLeakFactory.getInstance();

                    StringTokenizer tokenizer = new StringTokenizer(argument, "#");
                    // The argument is two '#'-separated integers, the object id and a cutoff size,
                    // for example "42#1024"; the answer is the keep-alive size as a decimal
                    // string.
                    int objectID = Integer.parseInt(tokenizer.nextToken());
                    int cutoffSize = Integer.parseInt(tokenizer.nextToken());

                    long sizeOfDataKeptAlive = memleak.getKeepAliveSizeOf(objectID, cutoffSize);

                    return String.valueOf(sizeOfDataKeptAlive);
                } catch (LicenseException e) {
                    return "BADM";
                }
            }
        });

        queries.put("MLIN", new RmpQuery() {
            public String getResult(String argument) {
                try {
                    MemoryLeakDetector memleak = MemLeakFactory.getInstance();

                    // The argument is the object id whose field values are returned.
                    int objectID = Integer.parseInt(argument);
                    FieldValue[] fieldValues = memleak.getFieldValues(objectID);
                    return MemoryLeakToolkit.encodeObjectToString(fieldValues);
                } catch (LicenseException e) {
                    return "BADM";
                }
            }
        });
    }

    /**
     * Initialize the table of known subscription types.
     * 
     * @param subscriptionTypes
     *            the subscription types
     */
    private static void initSubscriptionTypes(List subscriptionTypes) {

        // These names can be subscribed to even though, apart from EXCO, none of them is a
        // registered query; subscribedAspectExists accepts either kind.
        subscriptionTypes.add("MPIN");
        subscriptionTypes.add("MPTI");
        subscriptionTypes.add("COMP");
        subscriptionTypes.add("GCCH");
        subscriptionTypes.add("GCCM");
        subscriptionTypes.add("EXCO");
        subscriptionTypes.add("MLTA");
    }

    /**
     * Hidden constructor.
     */
    private RmpQueries() {

    }

    /**
     * Gets the type of the RMP queries implemented.
     * 
     * @return the query types.
     */
    public static Map getQueries() {
        // Returns the map itself, not a copy, so callers share the same table the dispatch methods
        // use.
        return m_queries;
    }

    /**
     * Sets the optimization level for all methods in the given method identifier array.
     * 
     * @param identifiers
     *            The array of methods to recompile
     * @param level
     *            The optimization level to apply to the methods.
     * @return if the recompilation was successful
     */
    static boolean setOptimizationLevelForMethods(MethodIdentifier[] identifiers, OptimizationLevel level) {
        try {
            // Each identifier is resolved by taking the first class the class library returns for
            // its class name and finding the matching Method in it; compilation of that method is
            // then forced at the given level. An empty array does nothing and returns true.
            for (int i = 0; i < identifiers.length; i++) {
                MethodIdentifier identifier = identifiers[i];

                Method method = RmpToolkit.getMethod(JVMFactory.getJVM().getClassLibrary()
                        .getAllClasses(identifier.getClassName()).iterator().next(), identifier);

                JVMFactory.getJVM().getCompilationSystem().forceCompilation(method, level);
            }
        } catch (Exception e) {
            // Any exception stops the loop and returns false, but methods already recompiled
            // earlier in the array keep their new level.
            Debug.exception(e);
            return false;
        }

        return true;
    }

    /**
     * Tries to get a query result for the specified aspect name.
     * 
     * @param aspectName
     *            the name of the aspect to try to get.
     * @param argument
     *            an optional argument that might be needed by some aspects.
     * @return the result of the query.
     */
    public static String getQueryResult(String aspectName, String argument) {
        // Unlike executeQuery, this method treats an unknown aspect name as an assertion failure,
        // not as a null answer.
        RmpQuery query = (RmpQuery) getQueries().get(aspectName);

        Assertion.assertNotNull(query, "Unknown aspect name: " + aspectName);

        try {
            // NotAvailableException is caught here even though getResult does not declare it,
            // which means it is unchecked. It is turned into an error message and an empty string.
            return query.getResult(argument);
        } catch (NotAvailableException e) {
            Print.error("Program error: Unimplemented functionality in the Management API: " + e.toString());
            Debug.exception(e);
            return "";
        }
    }

    /**
     * Gets the subscription types from the RMP protocol.
     * 
     * @return the subscription types.
     */
    public static List getSubscriptionTypes() {
        // Also returns the list itself rather than a copy.
        return m_subscriptionTypes;
    }

    /**
     * Base class for queries.
     */
    static abstract class RmpQuery {

        /**
         * Try to get the result for the query given
         * 
         * @param argument
         *            an optional argument for the query
         * @return the query result as a string.
         */
        public abstract String getResult(String argument);

    }

    /**
     * Base class for commands.
     */
    public abstract static class RmpCommand {

        /**
         * Try to execute the given command in the context given.
         * 
         * @param server
         *            the server context
         * @param argument
         *            an optional argument for the command
         * @return true iff the command was successfully executed.
         */
        public abstract boolean doCommand(RmpServer server, String argument);

    }

    /**
     * Forces the compilation of the given methods at the highest optimization level.
     */
    static class
    RmpEnableOptimizationsCommand
    extends RmpQueries.RmpCommand
    {
        /**
         * Works like OPDI but selects the last, highest optimization level. A decoding failure
         * returns false; otherwise the result of setOptimizationLevelForMethods is returned.
         */
        public boolean
        doCommand(final RmpServer server, final String commandData)
        {
            //Returns sorted
            final JVM thisJVM = JVMFactory.getJVM();
            final CompilationSystem compileSystem = thisJVM.getCompilationSystem();
            final List optLevels = compileSystem.getOptimizationLevels();

            // Checked before indexing, since size() - 1 would be -1 on an empty list.
            Assertion.assertTrue(optLevels.size() > 0, "No optimization levels!");

            //Get highest optimization level:
            final OptimizationLevel level = (OptimizationLevel)optLevels.get(optLevels.size() - 1);

            /**
             * Decode the command parameters and set optimization level.
             */
            MethodIdentifier[] identifiers = null;
            try { identifiers = ReflectionToolkit.decodeArrayFromString(commandData);}
            catch (final MalformedDescriptorException e) {
                Debug.exception(e);
                return false;
            }

            return RmpQueries.setOptimizationLevelForMethods(identifiers, level);
        }
    }

    /**
     * Returns the java system properties in internal data format
     * so they can easily be sent to the client.
     */
    static class
    RmpSystemPropertiesQuery
    extends RmpQueries.RmpQuery
    {
        RmpSystemPropertiesQuery() { super(); }

        public String
        getResult(final String q)
        {
            // Properties.store writes to a byte stream, so this adapter forwards each byte as a
            // character into the StringWriter. Because store emits Latin-1 text with other
            // characters escaped, mapping bytes to chars one to one keeps the content intact.
            final StringWriter writer = new StringWriter();

            final OutputStream ostream = new OutputStream()
            {
                public void
                write(final int b) throws IOException { writer.write(b); }
            };

            Properties props = System.getProperties();
            // Storing a clone lets the write iterate over a copy instead of the live system
            // properties.
            props = (Properties)props.clone();

            // An I/O failure yields an empty string; in practice the writes go to an in-memory
            // StringWriter.
            try { props.store(ostream, "The system properties. (Generated by the JRockit Management Console)"); }
            catch (final IOException e)  { return ""; }

            return writer.getBuffer().toString();
        }
    }

    /**
     * Executes the supplied RMP command.
     * 
     * @param inPacket
     *            the rmp packet.
     * @param rmpServer
     *            the server that received the call.
     * @return true if the command was executed ok, otherwise false if command could not be executed properly, null if
     *         no such command exists.
     */
    public static Boolean executeRmpCommand(RmpPacket inPacket, RmpServer rmpServer) {
        // The packet's command string is the lookup key, and its parameters become the command's
        // argument.
        RmpCommand command = (RmpCommand) m_commands.get(inPacket.getCommand());

        if (command == null) {
            // Null tells the caller the name is not a command at all, which differs from false for
            // a known command that failed.
            return null;
        }

        boolean actionOk = command.doCommand(rmpServer, inPacket.getParameters());
        return new Boolean(actionOk);
    }

    /**
     * Executes the query named by the packet's command.
     * 
     * @param inPacket
     *            the rmp packet.
     * @return the query result, or null if no such query exists or it could not be answered.
     */
    public static String executeQuery(RmpPacket inPacket) {
        // An unknown name and a NotAvailableException both give null, so callers cannot tell the
        // two cases apart from the result alone.
        RmpQuery query = (RmpQuery) getQueries().get(inPacket.getCommand());

        if (query != null) {
            try {
                return query.getResult(inPacket.getParameters());
            } catch (NotAvailableException e) {
                Debug.println("*** RmpServer.handleQuery: Something in the Management API was not available ***");
                Debug.exception(e);
                return null;
            }
        }

        return null;
    }

    /**
     * @param aspectName
     *            the aspect to look for
     * @return true if the aspect is a known query or subscription type
     */
    public static boolean subscribedAspectExists(String aspectName) {
        // An aspect exists if it is a registered query or a listed subscription type; for example,
        // GCCH counts only through the list and EXCO through both.
        return getQueries().containsKey(aspectName) || getSubscriptionTypes().contains(aspectName);
    }
}

/*
 * Maps four-letter RMP codes to handlers that read or change the running JVM through its
 * management API, and dispatches incoming packets to them. A static initializer fills three tables
 * before any dispatch method can run: a map of read-only queries, a map of commands, and a list of
 * subscription codes that have no query of their own. executeQuery and executeRmpCommand look up
 * the packet's command code in the matching map and pass the packet's parameter string to the
 * handler. Queries answer with a string and commands with a success flag. The same code can appear
 * in both maps with different meanings, as EJRA does, so the caller's choice of entry point
 * decides which handler runs. Several handlers reach recording features only by reflection on a
 * class looked up by name, so a JVM without that class makes those handlers report failure instead
 * of breaking class loading.
 */
package com.lansatra.management.rmp;

import com.bea.jvm.CPU;
import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OptimizationLevel;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Assertion;
import com.lansatra.common.util.Debug;
import com.lansatra.common.util.GarbageCollectionStrategyToolkit;
import com.lansatra.common.util.GarbageCollectorStrategyWrapper;
import com.lansatra.common.util.MalformedDescriptorException;
import com.lansatra.common.util.MethodIdentifier;
import com.lansatra.common.util.NativeToolkit;
import com.lansatra.common.util.Print;
import com.lansatra.common.util.ReflectionToolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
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

/**
 * 
 * Class with information on supported commands and queries of the RMP server. 
 * Information is stored in maps for easy lookup and to make it easy to add
 * or remove queries. 
 */
public final class RmpQueries {
	
	/**
	 * Abstract query.  
	 * All RmpQueries should extend this class and implement the getResult method. 
	 */
	private static abstract class RmpQuery {
		// Fetch the result of this query. 
		// @return the result of this query
		public abstract String getResult(String argument);
	}
	
	/**
	 * Abstract command.
	 * All RmpCommands should extend this class and implement the doCommand method.
	 */
	public static abstract class RmpCommand {
		// Perform this command. 
		// @param argument the argument(s) for the command as a string
		// @return true if the command succeeded in its operation
		public abstract boolean doCommand(RmpServer rmpServer, String argument);
	}	
	
	// All queries are put in this map. 
	private static Map<String, RmpQuery> m_queries = new HashMap<String, RmpQuery>();
	
	// All commands are put in this map. 
	private static Map<String, RmpCommand> m_commands = new HashMap<String, RmpCommand>();

	// All possible subscription types that does not map to any query
	// are put in this list.
	private static List<String> m_subscriptionTypes = new LinkedList<String>();


	// The static initializer fills all maps and lists. 
	static {

		// Initialize the queries. 
		initQueries1(m_queries);
		// The query groups fill one shared map in this order, so a code put again later replaces
		// the earlier handler. CRTM is put twice in initQueries2, and the second registration is
		// the one kept.
		initQueries2(m_queries);
		initQueries3(m_queries);

		// Initialize the commands. 
		initCommands1(m_commands);
		// Commands share one map keyed by code, separate from the query map, so a code such as
		// EJRA can name both a command and a query.
		initCommands2(m_commands);
		
		// Initiate the RMP subscription types
		initSubscriptionTypes(m_subscriptionTypes);
	}

	/**
	 * Registers the compile-level and processor-affinity commands. Each handler parses its own
	 * argument string and returns false when decoding fails or the feature is not available.
	 */
	private static void initCommands1(Map<String, RmpCommand> commands) {
		// Set method on high opt level
		commands.put("OPEN", new RmpCommand() {
			public boolean doCommand(RmpServer rmpServer, String argument) {
    			// Force this method to be compiled next time it is used. 
    			List levels = JVMFactory.getJVM().getCompilationSystem().getOptimizationLevels();
    			// The level list is treated as ordered from lowest to highest, so its last entry
    			// is taken as the highest. An empty list fails this assertion before any indexing.
    			Assertion.assertTrue(levels.size() > 0, "No optimization levels!");
    			OptimizationLevel highestLevel = 
    				(OptimizationLevel) levels.get(levels.size() - 1);
    			
    			MethodIdentifier[] identifiers;
    			try {
    				// The argument encodes an array of method descriptors. A malformed one rejects
    				// the whole command, so no method is recompiled.
    				identifiers = ReflectionToolkit.decodeArrayFromString(argument);
    			} catch (MalformedDescriptorException e) {
    				Debug.exception(e);
    				return false;
    			}
    			// Each decoded method is forced to compile at the chosen level; see
    			// setOptimizationLevelForMethods for what happens when one fails partway.
    			return setOptimizationLevelForMethods(identifiers, highestLevel);
			}
		});
		
		// Set method on low opt level
		commands.put("OPDI", new RmpCommand() {
			public boolean doCommand(RmpServer rmpServer, String argument) {
    			// Force this method to be compiled according to optimization level #0 
    			List levels = JVMFactory.getJVM().getCompilationSystem().getOptimizationLevels();
    			Assertion.assertTrue(levels.size() > 0, "No optimization levels!");
    			// Index 0 is taken as the lowest level, mirroring OPEN, which takes the last
    			// entry.
    			OptimizationLevel lowestLevel = (OptimizationLevel) levels.get(0);
    			
    			MethodIdentifier[] identifiers;
    			try {
    				identifiers = ReflectionToolkit.decodeArrayFromString(argument);
    			} catch (MalformedDescriptorException e) {
    				Debug.exception(e);
    				return false;
    			}
    			return setOptimizationLevelForMethods(identifiers, lowestLevel);
			}
		});

		// Set Active Processors
		commands.put("SAFF", new RmpCommand() {
			public boolean doCommand(RmpServer rmpServer, String argument) {
    			// Entry i of the mask selects CPU i in the machine's CPU list. For example, a mask
    			// of 1,0,1,0 on four CPUs picks CPUs 0 and 2. Entries other than 1 are skipped.
    			int[] bitMask = NativeToolkit.decodeStringToBitMask(argument);
    			List allCpus = JVMFactory.getJVM().getMachine().getCPUs();
    			LinkedList<CPU> activeCpus = new LinkedList<CPU>();
    			for (int i = 0; i < bitMask.length; i++) {
    				if (bitMask[i] == 1) {
    					activeCpus.add((CPU)allCpus.get(i));
    				}
    			}
    			
    			try {
    				// Ask JRockit to change active processor
    				JVMFactory.getJVM().suggestProcessAffinity(activeCpus);
    				return true;
    			} catch (NotAvailableException e) {
    				return false;
    			} 
			}
		});
		
	}

	/**
	 * Registers the recording, Ctrl-Break, garbage collector and heap commands.
	 */
	private static void initCommands2(Map<String, RmpCommand> commands) {
		// Start JRockit recording with these options:
		// Integer recording_time#String filename#Boolean no_method_sampling#
		//            Boolean no_gc_sampling#Boolean no_native_samples
		commands.put("SJRA", new RmpCommand() {
			public boolean doCommand(RmpServer rmpServer, String argument) {
				String filename = null;
				boolean noNativeSamples = false;
				boolean noMethodSampling = false;
				boolean noGcSampling = false;
				// Fields are split on '#'. Only the first field, the recording time, is required,
				// and it must parse as an integer. Each optional flag is true only for the text
				// true in any case, so a missing or different value leaves it false. For example,
				// 60#rec#true gives time 60, filename rec, noMethodSampling true and the other two
				// flags false.
				StringTokenizer tokenizer = new StringTokenizer(argument, "#");
				Integer recordingTime = new Integer(tokenizer.nextToken());
				if (tokenizer.hasMoreTokens()) {
					filename = tokenizer.nextToken();
				}
				if (tokenizer.hasMoreTokens()) {
					noMethodSampling = tokenizer.nextToken().equalsIgnoreCase("true");
				}
				if (tokenizer.hasMoreTokens()) {
					noGcSampling = tokenizer.nextToken().equalsIgnoreCase("true");
				}
				if (tokenizer.hasMoreTokens()) {
					noNativeSamples = tokenizer.nextToken().equalsIgnoreCase("true");
				}
				try {
                    // The recording class is looked up by name at run time, so a JVM without it
                    // raises ClassNotFoundException, which the catch below turns into false.
                    Class aClass = Class.forName("jrockit.jra.JraSystem");
                    Method[] methods = aClass.getMethods();
                   
                    //  find correct method
                    int i = 0;
                    // Scans the public methods for the first one named startRecording, ignoring
                    // parameter types. If none matches, the index runs past the array end, and the
                    // resulting exception falls into the general catch, so the command returns
                    // false.
                    while (!methods[i].getName().equals("startRecording")) {
                        i++;
                    }

                    Method method = methods[i];
                    Object[] arguments = { recordingTime, filename, noNativeSamples,
                            noMethodSampling, noGcSampling };
                    // A null target invokes the method as static. The primitive flags are boxed
                    // into the argument array, and the returned Boolean becomes the command
                    // result.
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

		// Start application profiling recording with these options:
		// Boolean no_method_sampling#Boolean no_gc_sampling
		commands.put("SJAP", new RmpCommand() {
			public boolean doCommand(RmpServer rmpServer, String argument) {
				String filename = null;
				boolean noMethodSampling = false;
				boolean noGcSampling = false;
				// Both optional fields follow the same true-in-any-case rule as SJRA, so an empty
				// argument leaves both no-sampling flags false.
				StringTokenizer tokenizer = new StringTokenizer(argument, "#");
				if (tokenizer.hasMoreTokens()) {
					noMethodSampling = tokenizer.nextToken().equalsIgnoreCase("true");
				}
				if (tokenizer.hasMoreTokens()) {
					noGcSampling = tokenizer.nextToken().equalsIgnoreCase("true");
				}
				try {
                    Class aClass = Class.forName("jrockit.jra.JraSystem");
                    Method[] methods = aClass.getMethods();

                    int i = 0;
                    // The method is located by name the same way as startRecording above, with the
                    // same fallback to false when no method matches.
                    while (!methods[i].getName().equals("startApplicationProfileRecording")) {
                        i++;
                    }

                    Method method = methods[i];
                    Object[] arguments = { new Boolean(noMethodSampling), new Boolean(noGcSampling) };
                    Object result = method.invoke(null, arguments);
                    return ((Boolean) result).booleanValue();
				} catch (ClassNotFoundException e) {
                    Debug.println("JAP recording probably not supported in this JRockit version: " + e.toString());
                    return false;
				} catch (Exception e) {
					Debug.println("JAP recording could not start: " + e.toString());
					return false;					
				}
			}
		});

        // Stop running JRA recording
		commands.put("EJRA", new RmpCommand() {
            public boolean doCommand(RmpServer rmpServer, String argument) {
                try {
                    // stopJraRecording lets its reflective exceptions escape. Both branches log
                    // and report false; the first covers a JVM without the recording class.
                    return stopJraRecording();
                } catch (ClassNotFoundException e) {
                    Debug.println("Recording probably not supported in this JRockit version: " + e.toString());
                    return false;
                } catch (Exception e) {
                    Debug.println("JRA recording could not be stopped: " + e.toString());
                    return false;
                }
            }
		});
		
        // Handle Ctrl-Break in JRockit 
        commands.put("CTRB", new RmpCommand() {
			public boolean doCommand(RmpServer rmpServer, String argument) {
				// The whole argument string is passed on unparsed, and the command reports true
				// once the call returns.
				CtrlBreakHandler.execute(argument);
                return true;
			}
		});

        // Set garbage collection strategy
        commands.put("SGCC", new RmpCommand() {
			public boolean doCommand(RmpServer rmpServer, String argument) {
                // A null or empty argument is rejected before the JVM is consulted.
                if (argument == null || "".equals(argument)) {
                    return false;
                }
                
                HashMap<String, GarbageCollectionStrategy> hashMap = 
                    new HashMap<String, GarbageCollectionStrategy>();
                 
				// Indexes the available strategies by description. If two strategies share a
				// description, the later one wins, because put replaces the earlier entry.
				for (GarbageCollectionStrategy strategy : JVMFactory.getJVM().getMemorySystem()
						.getGarbageCollector().getGarbageCollectionStrategies()) {
                    hashMap.put(strategy.getDescription(), strategy);
                }
                
                // The wrapper parses the argument, and only its description is used for the match.
                // An unknown description returns false without changing the collector.
                GarbageCollectorStrategyWrapper gccw = new GarbageCollectorStrategyWrapper(argument);
                GarbageCollectionStrategy strategy = hashMap.get(gccw.getDescription());
                if (strategy == null) {
                    return false;
                }
                
                JVMFactory.getJVM().getMemorySystem().getGarbageCollector()
                    .suggestGarbageCollectionStrategy(strategy);
                return true;
			}
        });
        
        // Suggest new Heapsize
		commands.put("MESH", new RmpCommand() {
			public boolean doCommand(RmpServer rmpServer, String argument) {
				long size = -1;
				try{
					// Long.parseLong throws NumberFormatException for null or non-numeric text,
					// which becomes false. Zero passes the sign check below and is suggested as
					// is.
					size = Long.parseLong(argument);
				}catch(NumberFormatException e){
					Debug.print("Suggest heap size got non parsable argument! arg = " + argument);
					return false;
				}
				if(size < 0){
					Debug.print("Suggest heap size got negative argument! size = " + size);
					return false;
				}
				Debug.print("Suggesting new heapsize = " + size);
				// The size is only suggested to the memory system, and the command reports true
				// whatever the JVM then does with it.
				JVMFactory.getJVM().getMemorySystem().suggestHeapSize(size);
				return true;
			}
		});
		
		 // Set nursery size
		commands.put("MESN", new RmpCommand() {
			public boolean doCommand(RmpServer rmpServer, String argument) {
				long size = -1;
				try{
					size = Long.parseLong(argument);
				}catch(NumberFormatException e){
					Debug.print("Set nursery size got non parsable argument! arg = " + argument);
					return false;
				}
				if(size < 0){
					Debug.print("Set nursery size got negative argument! size = " + size);
					return false;
				}
				try{
					// Unlike MESH, this call can report that the collector has no nursery, and
					// that case returns false.
					JVMFactory.getJVM().getMemorySystem().getGarbageCollector().setNurserySize(size);
					return true;
				}catch(NotAvailableException e){
					Debug.print("Tried to set nursery size when no nursery exists!");
					return false;
				}
			}
		});
		
		// Set exitOnOom
		commands.put("EXOO", new RmpCommand() {
			public boolean doCommand(RmpServer rmpServer, String argument) {
				// Boolean.valueOf is true only for the text true in any case. Null or any other
				// text turns the setting off, and the command still reports true.
				boolean val = Boolean.valueOf(argument).booleanValue();
				JVMFactory.getJVM().getMemorySystem().setExitOnOutOfMemory(val);
				Debug.print("Setting exit on oom to " + val);
				return true;
			}
		});
		
		// Set HEAPLOCK
		commands.put("MELH", new RmpCommand() {
			public boolean doCommand(RmpServer rmpServer, String argument) {
				// Uses the same parsing rule as EXOO, so anything but true in any case unlocks the
				// heap size.
				boolean val = Boolean.valueOf(argument).booleanValue();
				JVMFactory.getJVM().getMemorySystem().setHeapSizeLocked(val);
				Debug.print("Setting heap size locked to " + val);
				return true;
			}
		});

	}


	// Initial queries put in a map. 
	private static void initQueries1(Map<String, RmpQuery> queries) {
    	// Fetch the operating system name and version
    	queries.put("OSYS", new RmpQuery() {
    		// Registers queries on the operating system, JVM version, CPUs, affinity, start time
    		// and collection strategy. Here the OS name and version are joined by one space.
    		public String getResult(String argument) {
    			return System.getProperty("os.name") + " " +
    				   System.getProperty("os.version");
    		}
    	});
        queries.put("SYSP", new RmpQuery() {
    		public String getResult(String argument) {
                // Properties.store writes bytes, so this stream forwards each byte to the
                // StringWriter as one character. store uses ISO 8859-1 and escapes any other
                // character, so each byte maps back to the same character.
                final StringWriter writer = new StringWriter();
                OutputStream ostream = new OutputStream() {
                     public void write(int b) throws IOException {
                         writer .write(b);
                     }
                };
                // A copy with only String keys and values is stored, because store expects
                // strings; the live system properties are left untouched.
                Properties properties = getSafeSystemProperties();
                try {
                    properties.store(ostream, 
                       "The system properties. (Generated by the JRockit Management Console)");
                } catch (IOException e) {
                    Debug.exception(e);
                    // An I/O failure is logged and answered with an empty string, not with
                    // whatever was written so far.
                    return "";
                }
                return writer.getBuffer().toString();
    		}
    	});
        
    	queries.put("JVER", new RmpQuery() {
    		public String getResult(String argument) {
    			return System.getProperty("java.vm.version");
    		}
    	});
    	
    	
    	// Amount of available cpus. 
        queries.put("#CPU", new RmpQuery() {
    		public String getResult(String argument) {
    			// Answers the CPU count as a decimal integer. This is the same list size AFFI uses
    			// as its mask length.
    			return Integer.toString(JVMFactory.getJVM().
                                        getMachine().getCPUs().size());
    		}
    	});
    	
        // The average of all cpu loads in the system. 
        queries.put("CPLD", new RmpQuery() {
    		public String getResult(String argument) {
    			Collection cpus = JVMFactory.getJVM().getMachine().getCPUs();
    			double averageCpuLoad = 0.0;
    			Iterator iter = cpus.iterator();
    			while (iter.hasNext()) {
    				// Sums each CPU's load before dividing by the count.
    				averageCpuLoad += ((CPU)iter.next()).getLoad();
    			}
    			// The mean is scaled by 100 and truncated to int before being formatted as a
    			// double. Loads 0.3 and 0.55 average 0.425, become 42, and are sent as 42.0. With
    			// no CPUs, the division yields NaN, which casts to 0 and is sent as 0.0.
    			return Double.toString((int)((averageCpuLoad/cpus.size()) * 100)); 
    		}
    	});
    	
    	// The a measure of the cpu load used by the JVM
        queries.put("VMCP", new RmpQuery() {
    		public String getResult(String argument) {
    			double jvmLoad = JVMFactory.getJVM().getJVMLoad();
    			// This value is scaled but not truncated, so a load of 0.25 is sent as 25.0.
    			return Double.toString(jvmLoad * 100.0);
    		}
    	});
        
        // Get cpu affinity
        queries.put("AFFI", new RmpQuery() {
    		public String getResult(String argument) {
    			int noOfProcessors = JVMFactory.getJVM().getMachine().
										getCPUs().size();
    			// The mask has one entry per CPU, in machine list order. 1 marks a CPU in the
    			// process affinity set and 0 one outside it, so four CPUs with 0 and 2 active give
    			// 1,0,1,0.
    			int[] bitMask = new int[noOfProcessors];
    			try{
    				Collection activeCpus = JVMFactory.getJVM()
    												  .getProcessAffinity();
    				List allCpus = JVMFactory.getJVM().getMachine().getCPUs();
					
    				for (int i = 0; i < allCpus.size(); i++) {
    					bitMask[i] = activeCpus.contains(allCpus.get(i)) ? 1:0;
    				}    		
    			}catch(NotAvailableException e){
    				// Not supported: Set all cpus to unknown
        			for (int i = 0; i < noOfProcessors; i++) {
        				bitMask[i] = 2;
        			}
    			}
    			// This encoding pairs with the decoding that SAFF applies to its argument.
    			return NativeToolkit.encodeBitMaskToString(bitMask);
    		}
    	});
    	
        
    	// Startime of JRockit. 
        queries.put("STIM", new RmpQuery() {
    		public String getResult(String argument) {
    			return Long.toString(JVMFactory.getJVM().getStartTime());
    		}
    	});

    	// Get garbage collection startegy
    	queries.put("GCSY", new RmpQuery() {
    		public String getResult(String argument) {
    			// Answers the description string, which is the same key SGCC matches against when
    			// selecting a strategy.
    			return JVMFactory.getJVM().getMemorySystem().getGarbageCollector()
                    .getGarbageCollectionStrategy().getDescription();
			}
    	});
    	
    	
    	// Get thread system. 
    	queries.put("THSY", new RmpQuery() {
    		public String getResult(String argument) {
				// Answers the java.vm.info system property, which is null if that property is
				// unset.
				return System.getProperty("java.vm.info");
    		}
    	});

    	
	}

	/**
	 * Registers the memory, heap, collection count, thread count and clock queries. Each answer is
	 * a decimal number as a string.
	 */
	private static void initQueries2(Map<String, RmpQuery> queries) {
        // Total physical memory. 
        queries.put("METP", new RmpQuery() {
    		public String getResult(String argument) {
    			return Long.toString(JVMFactory.getJVM().getMachine().
    					 			 getPhysicalMemory().getTotalMemory());
    		}
    	});

    	// Current time in milliseconds. 
    	queries.put("CRTM", new RmpQuery() {
    		public String getResult(String argument) {
    			return Long.toString(System.currentTimeMillis());
    		}
    	});

        
        // Total Memory used. 
        queries.put("MEUP", new RmpQuery() {
    		public String getResult(String argument) {
    			return Long.toString(JVMFactory.getJVM().getMachine().
    					 		     getPhysicalMemory().getUsedMemory());
    		}
    	});
    	
    	
    	// Total Memory free. 
        queries.put("MEFP", new RmpQuery() {
    		public String getResult(String argument) {
    			// Free memory is derived as total minus used, from two separate reads of physical
    			// memory. For example, 8000 total and 5500 used gives 2500.
    			return Long.toString(JVMFactory.getJVM().getMachine().
    					 getPhysicalMemory().getTotalMemory() - 
    					 JVMFactory.getJVM().getMachine().
    					 getPhysicalMemory().getUsedMemory());
    		}
    	});
       
        // Total heap size 
        queries.put("METH", new RmpQuery() {
    		public String getResult(String argument) {
    			return Long.toString(JVMFactory.getJVM().getMemorySystem().
    					 getTotalHeapSize());
    		}
    	});
    	
        // Used heap size 
        queries.put("MEUH", new RmpQuery() {
    		public String getResult(String argument) {
    			return Long.toString(JVMFactory.getJVM().getMemorySystem().
    					 getUsedHeapSize());
    		}
    	});
    	
        // Free heap size  
        queries.put("MEFH", new RmpQuery() {
    		public String getResult(String argument) {
    			// Same derivation as MEFP, applied to the heap: total 512 and used 200 gives 312.
    			return Long.toString(JVMFactory.getJVM().getMemorySystem().
    					 getTotalHeapSize() - JVMFactory.getJVM().getMemorySystem().
    					 getUsedHeapSize());
    		}
    	});

        // Nursery size, or 0 if there is no nursery  
        queries.put("METN", new RmpQuery() {
    		public String getResult(String argument) {
    			try{
    				return Long.toString(JVMFactory.getJVM().getMemorySystem().
    			     getGarbageCollector().getNurserySize());
    			}catch(NotAvailableException e){
    				// A collector without a nursery answers 0 instead of failing the query.
    				return "0";
    			}
    		}
    	});
    	
        // Number of gc cycles executed. 
        queries.put("#GCS", new RmpQuery() {
    		public String getResult(String argument) {
    			return Long.toString(JVMFactory.getJVM().getMemorySystem().getGarbageCollector()
                    			 .getTotalGarbageCollectionCount());
    		}
    	});
    	
    	
    	// The number of nondemon threads running.  
        queries.put("TH#N", new RmpQuery() {
    		public String getResult(String argument) {
    			// The non-daemon count is total minus daemon threads. For example, 12 threads with
    			// 9 daemons gives 3.
    			return Integer.toString(JVMFactory.getJVM().
							    getThreadSystem().getTotalThreadCount()-
							    JVMFactory.getJVM().
							    getThreadSystem().getDaemonThreadCount());
    		}
    	});

    	
    	// The total number of threads running.  
        queries.put("TH#T", new RmpQuery() {
    		public String getResult(String argument) {
    			return Integer.toString(JVMFactory.getJVM().
    								    getThreadSystem().getTotalThreadCount());
    		}
    	});

    	// Current time in milliseconds. 
    	queries.put("CRTM", new RmpQuery() {
    		// This second registration under CRTM replaces the earlier one in the map. Both answer
    		// the same clock reading.
    		public String getResult(String argument) {
    			return Long.toString(System.currentTimeMillis());
    		}
    	});

    	// Answers the current time in milliseconds
    	queries.put("EXCO", new RmpQuery() {
    		public String getResult(String argument) {
                // EXCO is also listed as a subscription type, so subscribedAspectExists finds it
                // through either collection. As a query it only answers the current time.
                return Long.toString(System.currentTimeMillis());
    		}
    	});
	}

	// The rest of the queries.  
	private static void initQueries3(Map<String, RmpQuery> queries) {
    	// Fetch the vm stack dump
    	queries.put("VMSD", new RmpQuery() {
    		public String getResult(String argument) {
    			// Answers the whole stack dump text as one string; the argument is ignored.
    			return JVMFactory.getJVM().getThreadSystem().getThreadStackDump();			
    		}
    	});

    	// Fetch a class file from the JVM
    	queries.put("RRCL", new RmpQuery() {
    		public String getResult(String className) {
    			Debug.println("Remote Reflection: " + className);
    			// The argument is the class name, and RmpToolkit handles encoding the class.
    			return RmpToolkit.getEncodedClassAsString(className);    			
    		}
    	});    
    	
    	// Extends Throwable
    	queries.put("EXTH", new RmpQuery() {
    		public String getResult(String className) {
                try {
                    // Only the first class found under this name is tested. If several are
                    // returned, the answer reflects whichever one the collection yields first.
                    Collection<Class> classes = JVMFactory.getJVM().getClassLibrary().getAllClasses(className);
                    if (classes.isEmpty()) {
                        return "";
                    } else {
                        Class testClass = classes.iterator().next();
                        // Answers the text true or false. An empty answer means no class was found
                        // under that name.
                        return "" + Throwable.class.isAssignableFrom(testClass);
                    }
                } catch (ClassNotFoundException e) {
                    return "";
                }
    		}
    	});    
    	
    	// exitOnOom
    	queries.put("IEOO", new RmpQuery() {
    		public String getResult(String className) {
    			// Reports the flag that EXOO sets, as true or false.
    			return String.valueOf(JVMFactory.getJVM().getMemorySystem().isExitOnOutOfMemory());
    		}
    	}); 
       
    	// HEAPLOCK
    	queries.put("MILH", new RmpQuery() {
    		public String getResult(String className) {
    			// Reports the flag that MELH sets, as true or false.
    			return String.valueOf(JVMFactory.getJVM().getMemorySystem().isHeapSizeLocked());
    		}
    	}); 

    	// Unsupported query, always answers BADM
    	queries.put("RUCL", new RmpQuery() {
    		public String getResult(String argument) {
    			return "BADM";
    		}
    	});
    	
    	// Get supported garbage collection strategies
    	queries.put("GGCS", new RmpQuery() {
    		public String getResult(String argument) {
        		Collection<GarbageCollectionStrategy> c = JVMFactory
                        .getJVM().getMemorySystem().getGarbageCollector()
                        .getGarbageCollectionStrategies();
                
                // Each strategy is wrapped with its description and properties so the toolkit can
                // serialise the list. The capacity of 5 is only an initial size.
                ArrayList<GarbageCollectorStrategyWrapper> l = 
                    new ArrayList<GarbageCollectorStrategyWrapper>(5);
                
                // A null collection answers BADM, the same answer RUCL always gives.
                if (c == null) {
                    return "BADM";
                }
                for (GarbageCollectionStrategy strategy : c) {
                    l.add(new GarbageCollectorStrategyWrapper(
                            strategy.getDescription(), strategy.getStrategyProperties()));
                }
                    
    			return GarbageCollectionStrategyToolkit.exportToString(l);
			}
    	}); 

        // Stop running application profile recording and return the recorded file contents
        queries.put("EJRA", new RmpQuery() {
            // Registered under the same code as the EJRA command, but this handler stops the
            // application profile recording and answers with the recorded file's text.
            public String getResult(String argument) {
                try {
                    String fileName = stopApplicationProfileRecording();
                    // An empty filename is turned into an exception, so the general catch below
                    // logs it and the query answers an empty string.
                    if ("".equals(fileName)) {
                        throw new RuntimeException("Recording filename is empty.");
                    }
                    File recordingFile = new File(fileName);
                    // If the file cannot be opened, the IOException is thrown before the inner
                    // try, so the file is not deleted on that path.
                    FileReader fileReader = new FileReader(recordingFile);
                    BufferedReader reader = new BufferedReader(fileReader);
                    StringWriter writer = new StringWriter();
                    int ch;
                    try {
                        // Copies the file one character at a time into memory, so the whole
                        // recording is held as one string.
                        while ((ch = reader.read()) != -1) {
                            writer.write(ch);
                        }
                    } finally {
                        fileReader.close();
                        reader.close();
                        // The finally block deletes the recording file whether or not reading
                        // succeeded. The outcome is only printed to standard output.
                        if (recordingFile.delete()) {
                            System.out.println("[JRockit] Deleted temporary recording file " + fileName);
                        } else {
                            System.out.println("[JRockit] Could not delete temporary recording file " + fileName);
                        }
                    }
                    return writer.toString();
                } catch (ClassNotFoundException e) {
                    Debug.println("Recording probably not supported in this JRockit version: " + e.toString());
                } catch (IOException e) {
                    Debug.println("Error reading recording file.");
                } catch (Exception e) {
                    Debug.println("JRA recording could not be stopped: " + e.toString());
                }
                // Every failure path ends here with an empty string, which callers cannot tell
                // apart from an empty recording.
                return "";
            }
        });
    }
    
    /**
     * Initiates all supported subscription types that does not
	 * directly map to any query.
	 */
    private static void initSubscriptionTypes(
    		List<String> subscriptionTypes) {
    // subscribedAspectExists accepts these codes even though, apart from EXCO, none of them has a
    // query handler.
    subscriptionTypes.add("MPIN");
    subscriptionTypes.add("MPTI");
    subscriptionTypes.add("COMP");
    subscriptionTypes.add("GCCH");
    subscriptionTypes.add("GCCM");
    subscriptionTypes.add("EXCO");
	}


	/**
	 * Must not instatiate this class.
	 */
	private RmpQueries(){
		// Hidden constructor for a static class. 
	}
	
	/**
	 * Get all queries.
	 * @return the queries of this RMP server. 
	 */
	public static Map getQueries() {
        // Returns the live map itself, so callers see the table built at class load and must cast
        // its entries to RmpQuery.
        return m_queries;
	}

	/**
     * Set a particular optimization level for an array of methods. 
     * @param identifiers the methods
     * @param level the optimization level to compile with
     * @return true on success.
     */
	private static boolean setOptimizationLevelForMethods(MethodIdentifier[] identifiers, OptimizationLevel level) {
		// Identifiers are handled in order. The first exception, such as a lookup that finds no
		// class, stops the loop and returns false, while methods already forced keep their new
		// level. An empty array returns true.
		try {
			for (int i = 0; i < identifiers.length; i++) {
				MethodIdentifier identifier = identifiers[i];
                // Only the first class returned for the name is searched for the method.
                Method method = RmpToolkit.getMethod(JVMFactory.getJVM().getClassLibrary()
                        .getAllClasses(identifier.getClassName()).iterator().next(), identifier);
                JVMFactory.getJVM().getCompilationSystem().forceCompilation(method, level);
			}
    	} catch(Exception e){
        	Debug.exception(e);
        	return false;
    	}
        return true;
	}

    /**
     * Fetch the result for a certain query
     * @param aspectName
     * @return query result.
     */
    public static String getQueryResult(String aspectName, String argument) {
        // An unknown aspect name fails the assertion before the map result is used.
        RmpQuery query = (RmpQuery) RmpQueries.getQueries().get(aspectName);
		Assertion.assertNotNull(query, "Unknown aspect name: " + aspectName);
		try {
			// NotAvailableException can be caught here although getResult declares no exceptions,
			// so it must be unchecked. Such a failure answers an empty string, whereas
			// executeQuery answers null.
			return query.getResult(argument);
		} catch(NotAvailableException e){
			// This should never happen, bug in JRockit or in the Management API.
			Print.error("Program error: Unimplemented functionality in the Management API: " + e.toString());
			Debug.exception(e);
			return "";
		}
    }

	/**
	 * @return Returns the subscription types.
	 */
	public static List getSubscriptionTypes() {
		return m_subscriptionTypes;
	}
	/**
	 * Handle the commands
	 * @param inPacket
	 * @return null if the command is unknown, otherwise whether the command succeeded
	 */
	public static Boolean executeRmpCommand(RmpPacket inPacket, RmpServer rmpServer) {
    	// Returns one of three results: null for a code with no command, otherwise the boxed
    	// success flag. This lets a caller tell an unknown command from a failed one.
    	RmpCommand command = m_commands.get(inPacket.getCommand());
        if (command == null) {
            return null;
        } else {
            boolean actionOk = command.doCommand(rmpServer, inPacket.getParameters());
        	return new Boolean(actionOk);
        }
   	}
	/**
	 * Get the query result
	 * @param inPacket
	 * @return the query result, or null if the query is unknown or not available
	 */
	public static String executeQuery(RmpPacket inPacket) {
		// The packet's command code is the lookup key here too, but this lookup uses the query map
		// instead of the command map.
		RmpQuery query = (RmpQuery) RmpQueries.getQueries().get(inPacket.getCommand());
        if (query != null) {
            try {
                return query.getResult(inPacket.getParameters());
            } catch(NotAvailableException e){
                Debug.println("*** RmpServer.handleQuery: Something in the Management API was not available ***");
                Debug.exception(e);
            	// Answers null both for an unknown code and for an unavailable feature. Other
            	// runtime exceptions from the handler are not caught here.
            	return null;
            }
        } else {
            return null;
        }		
	}
	/**
	 * Check if a subscription exists for an aspect.
	 * @param aspectName must be the 4 letter code for the aspect
	 * @return true if the subscription exists
	 */
	public static boolean subscribedAspectExists(String aspectName) {
		// A code counts as subscribable if it has a query or is in the extra list. For example,
		// MPIN passes through the list and CPLD through the query map.
		return getQueries().containsKey(aspectName) ||
			   getSubscriptionTypes().contains(aspectName);
	}
	
    /**
     * Return the System Properties with only String keys and values.
     */
    static Properties getSafeSystemProperties() {
        // Works on a clone, so the live system properties are not changed. The key array is taken
        // first, so entries can be removed and re-added inside the loop without iterating the key
        // set itself.
        Properties props = (Properties) System.getProperties().clone();
        Object[] keys = props.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            // Every value is replaced by its toString form, and a non-String key is removed and
            // re-added under its string form. For example, an Integer key 5 ends up as the String
            // key 5, holding its value's string form.
            Object val = props.get(keys[i]).toString();
            if (!(keys[i] instanceof String)) {
                props.remove(keys[i]);
                keys[i] = keys[i].toString();
            }
            props.put(keys[i], val);
        }
        return props;
    }

    private static boolean stopJraRecording() throws ClassNotFoundException,
        IllegalAccessException, InvocationTargetException {
        // Looked up reflectively like the start commands. The checked reflective exceptions
        // propagate to the EJRA command, which reports false.
        Class aClass = Class.forName("jrockit.jra.JraSystem");
        Method[] methods = aClass.getMethods();

        // find correct method
        int i = 0;
        // If no method has this name, the scan runs off the array and throws
        // ArrayIndexOutOfBoundsException, which the caller's general catch turns into false.
        while (!methods[i].getName().equals("stopRecording")) {
            i++;
        }

        Method method = methods[i];
        Object[] arguments = {};
        Object result = method.invoke(null, arguments);
        // The method is invoked with no arguments, and its Boolean return becomes the stop result.
        return ((Boolean) result).booleanValue();
    }
    
    private static String stopApplicationProfileRecording()
        throws ClassNotFoundException, IllegalAccessException,
        InvocationTargetException {
        // Uses the same reflective lookup as stopJraRecording, but the result is the name of the
        // file holding the profile, which the EJRA query then reads and deletes.
        Class aClass = Class.forName("jrockit.jra.JraSystem");
        Method[] methods = aClass.getMethods();

        // find correct method
        int i = 0;
        while (!methods[i].getName().equals("stopApplicationProfileRecording")) {
            i++;
        }

        Method method = methods[i];
        Object[] arguments = {};
        Object result = method.invoke(null, arguments);
        return (String) result;
    }
}

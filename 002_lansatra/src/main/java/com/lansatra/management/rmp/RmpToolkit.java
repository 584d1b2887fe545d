package com.lansatra.management.rmp;

import com.bea.jvm.JVMFactory;
import com.lansatra.common.util.MethodIdentifier;
import com.lansatra.common.util.Print;
import com.lansatra.common.util.ReflectionToolkit;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds static RMP helper methods.
 */
public final class RmpToolkit {
	
	
	/**
	 * Timestamps for printDiff. Both are 0 until resetTime() is called, so an earlier printDiff
	 * reports raw epoch milliseconds.
	 */
	private static long m_diffTimeMajor;
	private static long m_diffTimeMinor;
	
	public static void resetTime()	{
		m_diffTimeMajor = System.currentTimeMillis();
		m_diffTimeMinor = m_diffTimeMajor;
	}
	
	public static void printDiff(int marker)	{
		long newTime = System.currentTimeMillis();
		
		Print.info(marker + " Time: " + (newTime - m_diffTimeMajor) + " Since last: " + (newTime - m_diffTimeMinor));
		
		m_diffTimeMinor = newTime;
	}
	/**
	 * Should not be instantiated, just for the static methods.
	 */
	private RmpToolkit() {

	}

	/**
	 * Combines the class name string with the encoded class
	 * (i.e the ReflectionToolkit.encodeArrayToString(...)).
	 * 
	 * @return the encoded class as an attachment string
	 */
	public static String getEncodedClassAsString(String className) {

		String encodedArray;
		try {
			encodedArray = ReflectionToolkit.encodeArrayToString(RmpToolkit
					.getMethodsFromClass(className));
		} catch (ClassNotFoundException e) {
			// An empty string signals that the class is not loaded; callers must check for it.
			return ""; // Empty string --> failure
		}

		// Format is className, STR_CODING_DELIM, then the encoded method array.
		return className + MethodIdentifier.STR_CODING_DELIM + encodedArray;
	}

	
	/**
	 * Returns a list of {@link MethodIdentifier}s of the class.
	 * 
	 * @param className
	 *            the name of the class to get MethodIdentifiers for
	 * @return a list of MethodIdentifiers of the class
	 * @throws ClassNotFoundException
	 *             if the class is not found
	 */
	private static MethodIdentifier[] getMethodsFromClass(String className)
			throws ClassNotFoundException {

		// Several loaded classes can share a name; only the first one returned is described.
		Collection classes = JVMFactory.getJVM().getClassLibrary().getAllClasses(className);

		if (classes.isEmpty()) {
			throw new ClassNotFoundException();
		}
	
		Class c = (Class) classes.iterator().next();
 
		Method[] declaredMethods = c.getDeclaredMethods();
		List methodIdentifiers = new ArrayList();

 
		for (int i = 0; i < declaredMethods.length; i++) {
			Method method = declaredMethods[i];
			// Native and abstract methods are left out of the list.
			if (!Modifier.isNative(method.getModifiers())
					&& !Modifier.isAbstract(method.getModifiers())) {
				methodIdentifiers.add(new MethodIdentifier(method));
			}
		}


		MethodIdentifier[] identMethods = new MethodIdentifier[methodIdentifiers
				.size()];
		for (int i = 0; i < methodIdentifiers.size(); i++) {
			identMethods[i] = (MethodIdentifier) methodIdentifiers.get(i);
		}

		return identMethods;
	}


	/**
	 * Finds the java.lang.reflect.Method of the class based
	 * on its MethodIdentifier.
	 * 
	 * @return the java.lang.reflect.Method of the class
	 * @see MethodIdentifier
	 */
	public static Method getMethod(Class c,
			MethodIdentifier methodIdentifier) throws NoSuchMethodException,
			ClassNotFoundException {

		// Only methods declared in c itself are found, not inherited ones. Parameter types are
		// resolved through c's own class loader.
		return c.getDeclaredMethod(
				methodIdentifier.getMethodName(),
				methodIdentifier.getDescriptor().getParameterTypes(
						c.getClassLoader()));
	}

}

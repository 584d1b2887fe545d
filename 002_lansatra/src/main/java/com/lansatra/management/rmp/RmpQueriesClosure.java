package com.lansatra.management.rmp;

import com.bea.jvm.CompilationSystem;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.OptimizationLevel;
import com.lansatra.common.util.Assertion;
import com.lansatra.common.util.Debug;
import com.lansatra.common.util.MalformedDescriptorException;
import com.lansatra.common.util.MethodIdentifier;
import com.lansatra.common.util.ReflectionToolkit;

import java.util.List;

class
RmpQueriesClosure
extends RmpQueries.RmpCommand
{
	public boolean
	doCommand(final RmpServer server, final String commandData)
	{
		//Returns sorted
		final JVM			m_thisJVM		= JVMFactory.getJVM();
		final CompilationSystem compileSystem	= m_thisJVM.getCompilationSystem();
		final List		       optLevels	= compileSystem.getOptimizationLevels();

		Assertion.assertTrue(optLevels.size() > 0, "No optimization levels!");

		//Get highest optimization level:
		final OptimizationLevel level = (OptimizationLevel)optLevels.get(optLevels.size() - 1);

		/**
		 * Decode the command parameters and set optimization level.
		 */
		MethodIdentifier[] identifiers = null;
		try {	identifiers = ReflectionToolkit.decodeArrayFromString(commandData);}
		catch (final MalformedDescriptorException e) {
			Debug.exception(e);
			return false;
		}

		return RmpQueries.setOptimizationLevelForMethods(identifiers, level);
	}
}

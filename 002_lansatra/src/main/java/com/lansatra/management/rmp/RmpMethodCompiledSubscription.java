/*
 * Reports each method the JVM compiles to the subscriber. The constructor adds this object as a
 * compilation listener and close() removes it. Each event's method is wrapped in a one-element
 * MethodIdentifier array and encoded to a string.
 */
package com.lansatra.management.rmp;

import com.bea.jvm.JVMFactory;
import com.bea.jvm.event.CompilationEvent;
import com.bea.jvm.event.CompilationListener;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.MethodIdentifier;
import com.lansatra.common.util.ReflectionToolkit;

import java.lang.reflect.Method;

public final class RmpMethodCompiledSubscription extends RmpAbstractCallbackSubscription implements CompilationListener {

    RmpMethodCompiledSubscription(RmpServer server, long messageID, String aspect) {
        super(server, messageID, aspect, null, NO_UPDATE_INTERVAL);
        JVMFactory.getJVM().getCompilationSystem().addCompilationListener(this);
    }

    public static boolean canHandle(RmpPacket requestPacket) {
        String aspect = requestPacket.getAspectName();
        return "COMP".equals(aspect);
    }

    public static RmpSubscription createSubscription(RmpServer server, RmpPacket requestPacket) {
        return new RmpMethodCompiledSubscription(server, requestPacket.getMessageId(), requestPacket.getAspectName());
    }

    public void onMethodCompilation(CompilationEvent event) {
        // The timestamp is taken when the callback runs; no time is read from the event.
        long timestamp = System.currentTimeMillis();
        Method method = event.getMethod();
        // The single method travels in an array, so it uses the same encoding as a list of
        // methods.
        String value = ReflectionToolkit.encodeArrayToString(new MethodIdentifier[] { new MethodIdentifier(method) });
        sendValue(value, timestamp, true);
    }

    public void close() {
        JVMFactory.getJVM().getCompilationSystem().removeCompilationListener(this);
    }
}

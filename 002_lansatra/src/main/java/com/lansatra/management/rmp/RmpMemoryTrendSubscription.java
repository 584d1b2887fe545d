/*
 * Turns on the memory leak detector's trend analysis and sends every heap histogram it reports to
 * the subscriber, encoded as a string. The constructor installs this object as the trend callback
 * before enabling analysis. close() disables analysis and then clears the callback. Creation
 * yields null when the constructor throws, e.g. a LicenseException while getting the detector.
 */
package com.lansatra.management.rmp;

import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Debug;
import com.lansatra.common.util.MemoryLeakToolkit;

import jrockit.license.LicenseException;
import jrockit.memleak.HeapHistogram;
import jrockit.memleak.MemLeakFactory;
import jrockit.memleak.MemoryLeakDetector;
import jrockit.memleak.TrendAnalysisCallback;

public class RmpMemoryTrendSubscription extends RmpAbstractCallbackSubscription implements TrendAnalysisCallback {

    RmpMemoryTrendSubscription(RmpServer server, long messageID, String aspect) throws LicenseException {
        super(server, messageID, aspect, null, NO_UPDATE_INTERVAL);
        MemoryLeakDetector memoryLeakDetector = MemLeakFactory.getInstance();
        // The callback is set before analysis is enabled, so no histogram arrives without a
        // receiver.
        memoryLeakDetector.setTrendAnalysisCallback(this);

        if (memoryLeakDetector.setTrendAnalysisEnabled(true)) {
            System.out.println("[JRockit] ManagementServer started trend analysis");
        } else {
            // A failure to enable is only printed. The subscription is still created and receives
            // no histograms.
            System.err.println("[JRockit] Failed to start memory trend analysis!");
        }
    }

    public static RmpSubscription createSubscription(RmpServer server, RmpPacket requestPacket) {
        try {
            return new RmpMemoryTrendSubscription(server, requestPacket.getMessageId(), requestPacket.getAspectName());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean canHandle(RmpPacket requestPacket) {
        String aspect = requestPacket.getAspectName();
        return "MLTA".equals(aspect);
    }

    /**
     * Implements {@link TrendAnalysisCallback#receiveHeapHistogram(HeapHistogram)}
     */
    public void receiveHeapHistogram(HeapHistogram hh) {
        Debug.println("Got heap histogram callback!");
        String encodedString = MemoryLeakToolkit.encodeObjectToString(hh);
        // The value is stamped with the histogram's own time.
        sendValue(encodedString, hh.getTime(), true);
    }

    public void close() {
        try {
            MemoryLeakDetector memoryLeakDetector = MemLeakFactory.getInstance();
            if(memoryLeakDetector.setTrendAnalysisEnabled(false)) {
                System.out.println("[JRockit] Managementserver stopped trend analysis");
            } else {
                System.err.println("[JRockit] Could not stop memory trend analysis!");
            }

            // The callback is cleared even when disabling failed. If getInstance throws, this line
            // is skipped and the callback stays set.
            memoryLeakDetector.setTrendAnalysisCallback(null);
        } catch (LicenseException e) {
            e.printStackTrace();
        }
    }
}

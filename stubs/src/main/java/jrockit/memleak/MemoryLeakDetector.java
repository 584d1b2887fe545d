/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package jrockit.memleak;

public interface MemoryLeakDetector {

    HeapHistogram getHeapHistogram();

    PointToTypeInfo getTypesPointingTo(String type);

    ArraySizeInfo[] getLargestArrays(String type);

    InstanceReferrers getInstancesPointingTo(int objectID);

    RelationshipInfo[] getInstanceRelationships(String fromType, String toType, int maxRelations, int stopAt);

    long getKeepAliveSizeOf(int objectID, int cutoffSize);

    FieldValue[] getFieldValues(int objectID);

    void setTrendAnalysisCallback(TrendAnalysisCallback callback);

    boolean setTrendAnalysisEnabled(boolean enabled);
}

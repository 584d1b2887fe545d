package com.lansatra.common.util;

import java.util.List;

/**
 * Exports lists of garbage collection strategies to strings.
 */
public final class GarbageCollectionStrategyToolkit{

    /**
     * Keeps the strategies apart; GarbageCollectorStrategyWrapper does not use it.
     */
    public static final String DELIMITER="|";

    /**
     * Private constructor, no instances of this class can be created.
     */
    private GarbageCollectionStrategyToolkit(){
    }

    /**
     * @param strategies The strategies to export.
     * @return Each strategy's exportToString, separated by DELIMITER.
     */
    public static String exportToString(List<GarbageCollectorStrategyWrapper> strategies){
        StringBuffer buf=new StringBuffer();
        // An empty list gives an empty string. DELIMITER goes only between entries, so strategies
        // exported as a, b and c give a|b|c.
        for(int i=0;i<strategies.size();i++){
            if(i>0)
                buf.append(DELIMITER);
            buf.append(strategies.get(i).exportToString());
        }
        return buf.toString();
    }
}

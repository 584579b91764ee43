// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.cellset;

import com.quartetfs.biz.pivot.ILocation;
import java.util.function.BiPredicate;

public interface IAggregatesRetrievalResultTransporter {
    int size();

    void forEachLocation(BiPredicate<ILocation, Integer> procedure);
}

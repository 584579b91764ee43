// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.context.drillthrough;

import com.quartetfs.biz.pivot.context.IContextValue;

public interface IDrillthroughProperties extends IContextValue {
}

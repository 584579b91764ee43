// Plain stand-in for the host's interface: only what the host's queries executor takes from it.
package com.quartetfs.biz.pivot;

import com.quartetfs.pivot.mdx.meta.IMdxCube;

public interface IActivePivotManager {
    /** Host side: the MDX cube of the given pivot. */
    IMdxCube getCube(String pivotId);
}

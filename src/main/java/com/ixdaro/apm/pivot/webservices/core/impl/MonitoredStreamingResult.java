/*
 * Holds an MDX cell set together with the size of its reply and a listener count, with all three
 * fields final, set once in the constructor and exposed only through getters.
 */
package com.ixdaro.apm.pivot.webservices.core.impl;

import com.quartetfs.pivot.mdx.result.impl.MdxCellSet;

public class MonitoredStreamingResult {

    protected final MdxCellSet cellSet;

    protected final long replySize;

    protected final int numOfListeners;

    /**
     * No argument is checked, so a null cell set is stored and returned as it is.
     */
    public MonitoredStreamingResult(MdxCellSet cellSet, long replySize, int numOfListeners) {
        this.cellSet = cellSet;
        this.replySize = replySize;
        this.numOfListeners = numOfListeners;
    }

    public MdxCellSet getCellSet() {
        return this.cellSet;
    }

    public long getReplySize() {
        return this.replySize;
    }

    public int getNumOfListeners() {
        return this.numOfListeners;
    }

}

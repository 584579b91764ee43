// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.tech.streaming;

public interface IStreamListener {
    /** Host side: takes a published event. */
    void onEvent(IStreamEvent event);
}

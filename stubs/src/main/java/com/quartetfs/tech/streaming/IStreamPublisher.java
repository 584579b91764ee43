// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.tech.streaming;

public interface IStreamPublisher {
    /** Host side: sends the event to the listeners of the publication domain. */
    void publish(String publicationDomain, IStreamEvent event);
}

// Plain stand-in for the host's interface: only the members the plug-in and the host's default
// security manager use.
package com.selsaren.distribution.security;

import com.quartetfs.fwk.security.ISecurityDetails;

public interface IAuthenticatedBroadcastMessage {
    /** Host side: the sender's user, null when none. */
    ISecurityDetails getSecurityDetails();
}

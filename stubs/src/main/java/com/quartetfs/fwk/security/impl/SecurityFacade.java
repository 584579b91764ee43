// Plain stand-in for the host's default security facade: it answers the details of the user that the
// host's authentication set for the current thread, or null when none is set.
package com.quartetfs.fwk.security.impl;

import com.quartetfs.fwk.QuartetType;
import com.quartetfs.fwk.security.ISecurityDetails;
import com.quartetfs.fwk.security.ISecurityFacade;

@QuartetType(intf = ISecurityFacade.class, description = "Default security facade")
public class SecurityFacade implements ISecurityFacade {
    private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

    /** Host side: what the host's authentication sets for the thread of a request (null clears it). */
    public static void setCurrentUser(String userName) {
        CURRENT_USER.set(userName);
    }

    @Override
    public ISecurityDetails snapshotSecurityDetails() {
        final String userName = CURRENT_USER.get();
        return userName == null ? null : () -> userName;
    }
}

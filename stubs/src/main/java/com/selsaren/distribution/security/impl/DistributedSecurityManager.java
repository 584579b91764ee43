// Plain stand-in for the host's default distributed security manager (no sign-in is rebuilt): a remote
// message runs as the user it carries, set for the thread through SecurityFacade and cleared afterwards.
package com.selsaren.distribution.security.impl;

import com.quartetfs.fwk.QuartetExtendedPluginValue;
import com.quartetfs.fwk.security.ISecurityDetails;
import com.quartetfs.fwk.security.ISecurityFacade;
import com.quartetfs.fwk.security.impl.SecurityFacade;
import com.selsaren.distribution.security.IAuthenticatedBroadcastMessage;
import com.selsaren.distribution.security.IDistributedSecurityManager;

@QuartetExtendedPluginValue(intf = IDistributedSecurityManager.class, key = "DISTRIBUTED_SECURITY_MANAGER")
public class DistributedSecurityManager implements IDistributedSecurityManager {
    public DistributedSecurityManager(ISecurityFacade facade) {
    }

    @Override
    public void authenticate(IAuthenticatedBroadcastMessage message) {
        final ISecurityDetails sender = message.getSecurityDetails();
        SecurityFacade.setCurrentUser(sender == null ? null : sender.getUserName());
    }

    @Override
    public void clearSecurity() {
        SecurityFacade.setCurrentUser(null);
    }
}

// Plain stand-in for the host's class: only the members the plug-in uses.
package io.vallarel;

public final class Session {
    public boolean isCommunityLicense() {
        return true;
    }
}

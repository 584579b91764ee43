// Plain stand-in for the host's exception: only the members the plug-in uses.
package io.vallarel.api.impl;

public class EnterpriseOnlyFeatureException extends RuntimeException {
    public EnterpriseOnlyFeatureException() {
        super("This feature needs an enterprise licence; the session has a community licence.");
    }
}

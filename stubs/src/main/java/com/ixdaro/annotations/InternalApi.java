// Plain stand-in for the host's annotation: only the members the plug-in uses.
package com.ixdaro.annotations;

public @interface InternalApi {
    String since();
}

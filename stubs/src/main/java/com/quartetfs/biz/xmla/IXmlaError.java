// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.xmla;

public interface IXmlaError {
    Throwable getUnderlyingException();
}

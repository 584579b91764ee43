// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.selsaren.pivot.rest.query;

public interface IExecuteStatement<T> {
    String getMdx();
}

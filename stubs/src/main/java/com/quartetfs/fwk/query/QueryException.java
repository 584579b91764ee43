// Plain stand-in for the host's exception: only the members the plug-in uses.
package com.quartetfs.fwk.query;

public class QueryException extends Exception {
}

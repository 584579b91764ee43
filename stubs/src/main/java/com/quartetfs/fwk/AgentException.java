// Plain stand-in for the host's exception: only the members the plug-in uses.
package com.quartetfs.fwk;

public class AgentException extends Exception {
}

// Plain stand-in for the host's exception: only the members the plug-in uses.
package com.selsaren.graph.impl;

public class VisitException extends Exception {
}

// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.tracing.impl;

public class Tracing {
    public static String normalizeSpace(String text) {
        return text == null ? null : text.replaceAll("\\s+", " ").trim();
    }
}

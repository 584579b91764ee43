// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.pivot.json;

public class JsonTabularHeader {
    private final String name;

    public JsonTabularHeader(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.dto;

public class DrillthroughHeaderDTO {
    private final String name;

    public DrillthroughHeaderDTO(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.dto;

public class HierarchyDTO {
}

// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.pivot.json.dataexport;

public class JsonDataExportOrder {
}

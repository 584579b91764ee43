// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.pivot.json.queryplan;

public class JsonQueryPlanData {
}

// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.pivot.json.drillthrough;

import com.selsaren.jackson.impl.JsonTypedObject;
import com.selsaren.pivot.json.JsonTabularData;

public class JsonDrillthroughData implements JsonTypedObject {
    private final JsonTabularData result;

    public JsonDrillthroughData(JsonTabularData result) {
        this.result = result;
    }

    public JsonTabularData getResult() {
        return result;
    }
}

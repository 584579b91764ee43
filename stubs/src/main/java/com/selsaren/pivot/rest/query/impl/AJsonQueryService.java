// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.pivot.rest.query.impl;

import com.selsaren.jackson.impl.JsonTypedObject;
import com.selsaren.pivot.json.JsonTabularHeader;
import com.selsaren.pivot.json.drillthrough.JsonDrillthroughData;
import com.selsaren.pivot.json.queryplan.JsonQueryPlanData;
import com.selsaren.pivot.rest.query.IExecuteStatement;
import com.selsaren.pivot.rest.query.IJsonQueryService;

import java.util.List;

public abstract class AJsonQueryService implements IJsonQueryService {
    public AJsonQueryService() {
    }

    public static class JsonSelectExecutor implements IExecuteStatement<JsonTypedObject> {
        private final String mdx;

        public JsonSelectExecutor(String mdx) {
            this.mdx = mdx;
        }

        @Override
        public String getMdx() {
            return mdx;
        }
    }

    public static class JsonSelectPlanExecutor implements IExecuteStatement<List<JsonQueryPlanData>> {
        private final String mdx;

        public JsonSelectPlanExecutor(String mdx) {
            this.mdx = mdx;
        }

        @Override
        public String getMdx() {
            return mdx;
        }
    }

    public static class JsonDrillthroughExecutor implements IExecuteStatement<JsonDrillthroughData> {
        private final String mdx;

        public JsonDrillthroughExecutor(String mdx) {
            this.mdx = mdx;
        }

        @Override
        public String getMdx() {
            return mdx;
        }
    }

    public static class JsonDrillthroughHeadersExecutor implements IExecuteStatement<List<JsonTabularHeader>> {
        private final String mdx;

        public JsonDrillthroughHeadersExecutor(String mdx) {
            this.mdx = mdx;
        }

        @Override
        public String getMdx() {
            return mdx;
        }
    }
}

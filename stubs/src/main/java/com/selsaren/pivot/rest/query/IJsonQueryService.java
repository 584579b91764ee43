// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.selsaren.pivot.rest.query;

import java.util.Map;

public interface IJsonQueryService {
    <T> T executeQuery(Map<String, String> context, String cube, IExecuteStatement<T> executeStatement);
}

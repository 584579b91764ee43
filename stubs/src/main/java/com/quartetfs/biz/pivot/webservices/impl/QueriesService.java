// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.webservices.impl;

import com.quartetfs.biz.pivot.IActivePivotVersion;
import com.quartetfs.biz.pivot.dto.AggregateDTO;
import com.quartetfs.biz.pivot.dto.AxisMemberDTO;
import com.quartetfs.biz.pivot.dto.CellSetDTO;
import com.quartetfs.biz.pivot.dto.DrillthroughHeaderDTO;
import com.quartetfs.biz.pivot.dto.DrillthroughResultDTO;
import com.quartetfs.biz.pivot.dto.HierarchyDTO;
import com.quartetfs.biz.pivot.dto.MemberDTO;
import com.quartetfs.biz.pivot.query.IDrillthroughHeadersQuery;
import com.quartetfs.biz.pivot.query.IDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IGetAggregatesQuery;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughHeadersQuery;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.biz.pivot.query.IMapDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMapGetAggregatesQuery;
import com.quartetfs.biz.pivot.webservices.IQueriesExecutor;
import com.quartetfs.biz.pivot.webservices.IQueriesService;
import com.quartetfs.fwk.util.IStringProperty;
import com.quartetfs.fwk.query.IQuery;
import com.selsaren.multiversion.IEpoch;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class QueriesService implements IQueriesService {
    public IQueriesExecutor queriesExecutor;
    private final QueriesServiceMonitor monitor = new QueriesServiceMonitor();
    private final Map<List<Object>, Object> results = new ConcurrentHashMap<>();

    /**
     * Host side: the result this service answers to queries of the given kind on the given pivot.
     * MDX statements name their cube in their text, which nothing here reads: give theirs for pivot null.
     */
    public <R> void setResult(String pivotId, Class<? extends IQuery<R>> kind, R result) {
        results.put(Arrays.asList(pivotId, kind), result);
    }

    @SuppressWarnings("unchecked")
    private <R> R result(String pivotId, Class<? extends IQuery<R>> kind) {
        final List<Object> key = Arrays.asList(pivotId, kind);
        if (!results.containsKey(key)) {
            throw new IllegalArgumentException("Nothing for " + kind.getSimpleName() + " on pivot " + pivotId);
        }
        return (R) results.get(key);
    }

    /** The monitor of its executor, when that is a QueriesExecutor: both then keep their flags and counts in it. */
    public QueriesServiceMonitor getMonitor() {
        return queriesExecutor instanceof QueriesExecutor ? ((QueriesExecutor) queriesExecutor).queriesServiceMonitor : monitor;
    }

    public List<AggregateDTO> execute(IActivePivotVersion pivot, IGetAggregatesQuery query) {
        return result(pivot.getId(), IGetAggregatesQuery.class);
    }

    public List<DrillthroughHeaderDTO> execute(IActivePivotVersion pivot, IDrillthroughHeadersQuery query) {
        return result(pivot.getId(), IDrillthroughHeadersQuery.class);
    }

    public DrillthroughResultDTO execute(IActivePivotVersion pivot, IDrillthroughQuery query) {
        return result(pivot.getId(), IDrillthroughQuery.class);
    }

    /**
     * The statement is never read: the result set stored for pivot null is given, while the host's
     * service evaluates the MDX.
     */
    public CellSetDTO execute(IMDXQuery query) {
        return result(null, IMDXQuery.class);
    }

    /**
     * Only the pivot id is read; the host's service computes the aggregates from the locations and
     * measures.
     */
    public List<AggregateDTO> execute(IGetAggregatesQuery query) {
        return result(query.getPivotId(), IGetAggregatesQuery.class);
    }

    public List<AggregateDTO> execute(IMapGetAggregatesQuery query) {
        return result(query.getPivotId(), IMapGetAggregatesQuery.class);
    }

    public List<DrillthroughHeaderDTO> execute(IDrillthroughHeadersQuery query) {
        return result(query.getPivotId(), IDrillthroughHeadersQuery.class);
    }

    public List<DrillthroughHeaderDTO> execute(IMDXDrillthroughHeadersQuery query) {
        return result(null, IMDXDrillthroughHeadersQuery.class);
    }

    public DrillthroughResultDTO execute(IDrillthroughQuery query) {
        return result(query.getPivotId(), IDrillthroughQuery.class);
    }

    public DrillthroughResultDTO execute(IMapDrillthroughQuery query) {
        return result(query.getPivotId(), IMapDrillthroughQuery.class);
    }

    public DrillthroughResultDTO execute(IMDXDrillthroughQuery query) {
        return result(null, IMDXDrillthroughQuery.class);
    }

    /** Discovery (metadata) calls are counted in the monitor, as processed and, when they answer, as successful. */
    private <T> T discovery(Supplier<T> call) {
        final QueriesServiceMonitor counts = getMonitor();
        counts.recordDiscoveryQuery();
        final T answer = call.get();
        counts.recordSuccessfulDiscoveryQuery();
        return answer;
    }

    public List<String> retrievePivotIds() {
        // Ids come from the keys of the preset results, so results set only for pivot null add
        // none; the host's service lists its pivots.
        return discovery(() -> results.keySet().stream().map(k -> (String) k.get(0)).filter(Objects::nonNull).distinct().toList());
    }

    /**
     * This and the metadata calls below answer empty whatever their arguments, unlike the host's
     * service, which describes the pivot.
     */
    public List<IEpoch> getRecordedEpochs(String pivotId, long fromEpoch) {
        return discovery(List::of);
    }

    public List<HierarchyDTO> retrieveAllHierarchies(String pivotId) {
        return discovery(List::of);
    }

    public List<HierarchyDTO> retrieveLocationHierarchies(String pivotId) {
        return discovery(List::of);
    }

    public List<MemberDTO> retrieveDefaultMembers(String pivotId) {
        return discovery(List::of);
    }

    public AxisMemberDTO[] retrieveChildMembers(String pivotId, String dimension, String hierarchy, AxisMemberDTO member) {
        return discovery(() -> new AxisMemberDTO[0]);
    }

    public AxisMemberDTO[] retrieveMembers(String pivotId, String dimension, String hierarchy, String level) {
        return discovery(() -> new AxisMemberDTO[0]);
    }

    public List<IStringProperty> getFlatContextValueProperties() {
        return discovery(List::of);
    }
}

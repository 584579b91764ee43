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
import com.selsaren.multiversion.IEpoch;
import java.util.List;

public class QueriesService implements IQueriesService {
    public IQueriesExecutor queriesExecutor;
    private final QueriesServiceMonitor monitor = new QueriesServiceMonitor();

    public QueriesServiceMonitor getMonitor() {
        return monitor;
    }

    public List<AggregateDTO> execute(IActivePivotVersion pivot, IGetAggregatesQuery query) {
        return List.of();
    }

    public List<DrillthroughHeaderDTO> execute(IActivePivotVersion pivot, IDrillthroughHeadersQuery query) {
        return List.of();
    }

    public DrillthroughResultDTO execute(IActivePivotVersion pivot, IDrillthroughQuery query) {
        return null;
    }

    public CellSetDTO execute(IMDXQuery query) {
        return null;
    }

    public List<AggregateDTO> execute(IGetAggregatesQuery query) {
        return List.of();
    }

    public List<AggregateDTO> execute(IMapGetAggregatesQuery query) {
        return List.of();
    }

    public List<DrillthroughHeaderDTO> execute(IDrillthroughHeadersQuery query) {
        return List.of();
    }

    public List<DrillthroughHeaderDTO> execute(IMDXDrillthroughHeadersQuery query) {
        return List.of();
    }

    public DrillthroughResultDTO execute(IDrillthroughQuery query) {
        return null;
    }

    public DrillthroughResultDTO execute(IMapDrillthroughQuery query) {
        return null;
    }

    public DrillthroughResultDTO execute(IMDXDrillthroughQuery query) {
        return null;
    }

    public List<String> retrievePivotIds() {
        return List.of();
    }

    public List<IEpoch> getRecordedEpochs(String pivotId, long fromEpoch) {
        return List.of();
    }

    public List<HierarchyDTO> retrieveAllHierarchies(String pivotId) {
        return List.of();
    }

    public List<HierarchyDTO> retrieveLocationHierarchies(String pivotId) {
        return List.of();
    }

    public List<MemberDTO> retrieveDefaultMembers(String pivotId) {
        return List.of();
    }

    public AxisMemberDTO[] retrieveChildMembers(String pivotId, String dimension, String hierarchy, AxisMemberDTO member) {
        return new AxisMemberDTO[0];
    }

    public AxisMemberDTO[] retrieveMembers(String pivotId, String dimension, String hierarchy, String level) {
        return new AxisMemberDTO[0];
    }

    public List<IStringProperty> getFlatContextValueProperties() {
        return List.of();
    }
}

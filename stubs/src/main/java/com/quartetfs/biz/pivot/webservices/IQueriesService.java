// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.webservices;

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
import com.quartetfs.fwk.util.IStringProperty;
import com.selsaren.multiversion.IEpoch;
import java.util.List;

public interface IQueriesService {
    CellSetDTO execute(IMDXQuery query);

    List<AggregateDTO> execute(IGetAggregatesQuery query);

    List<AggregateDTO> execute(IMapGetAggregatesQuery query);

    List<DrillthroughHeaderDTO> execute(IDrillthroughHeadersQuery query);

    List<DrillthroughHeaderDTO> execute(IMDXDrillthroughHeadersQuery query);

    DrillthroughResultDTO execute(IDrillthroughQuery query);

    DrillthroughResultDTO execute(IMapDrillthroughQuery query);

    DrillthroughResultDTO execute(IMDXDrillthroughQuery query);

    List<String> retrievePivotIds();

    List<IEpoch> getRecordedEpochs(String pivotId, long fromEpoch);

    List<HierarchyDTO> retrieveAllHierarchies(String pivotId);

    List<HierarchyDTO> retrieveLocationHierarchies(String pivotId);

    List<MemberDTO> retrieveDefaultMembers(String pivotId);

    AxisMemberDTO[] retrieveChildMembers(String pivotId, String dimension, String hierarchy, AxisMemberDTO member);

    AxisMemberDTO[] retrieveMembers(String pivotId, String dimension, String hierarchy, String level);

    List<IStringProperty> getFlatContextValueProperties();
}

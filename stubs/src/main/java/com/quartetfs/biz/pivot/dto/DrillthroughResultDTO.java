// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.dto;

import java.util.List;

public class DrillthroughResultDTO {
    private final List<DrillthroughHeaderDTO> headers;
    private final List<DrillthroughRowDTO> rows;

    public DrillthroughResultDTO(List<DrillthroughHeaderDTO> headers, List<DrillthroughRowDTO> rows) {
        this.headers = headers != null ? headers : List.of();
        this.rows = rows != null ? rows : List.of();
    }

    public List<DrillthroughHeaderDTO> getHeaders() {
        return headers;
    }

    public List<DrillthroughRowDTO> getRows() {
        return rows;
    }
}

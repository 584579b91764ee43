// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.ixdaro.pivot.rest.dataexport;

import com.ixdaro.pivot.json.dataexport.JsonDataExportOrder;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public interface IDataExportRestService {
    void mdxExport(JsonDataExportOrder order);

    StreamingResponseBody mdxDownload(JsonDataExportOrder order);
}

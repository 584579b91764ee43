package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IWebSocketActionMonitor;

import java.util.Objects;

import org.springframework.web.socket.WebSocketSession;

/**
 * Execution monitor for a web socket message.
 *
 */
public class WebSocketMonitor extends AActionMonitor implements IWebSocketActionMonitor {

    /** The class name of the session (can give a hint about the end client that sent the request) */
    protected final String sessionType;

    /** Session ID */
    protected final String sessionId;

    /** Session URI (websocket URI for instance) */
    protected final String sessionUri;

    /** Session remote address (useful to detect the source of requests)*/
    protected final String sessionRemoteAddress;

    /** Session user name, or "NO_USER" when the session has no principal */
    protected final String sessionUser;

    /** The simple class name of the message */
    protected final String messageType;

    /** The message payload */
    protected final String messagePayload;

    /**
     * Constructor taking all the values to report as parameter
     * @param session websocket session
     * @param message websocket message
     * @param reportMemoryStats should memory stats be reported
     * @param reportDetails should details be reported
     */
    public WebSocketMonitor(final WebSocketSession session, final String message, final boolean reportMemoryStats, final boolean reportDetails) {
        super(reportMemoryStats, reportDetails);

        this.sessionType = session.getClass().getSimpleName();
        this.sessionId = session.getId();
        // requireNonNull makes construction fail with a NullPointerException when the session has
        // no URI. The remote address below follows the same rule.
        this.sessionUri = Objects.requireNonNull(session.getUri()).toASCIIString();
        this.sessionUser = session.getPrincipal() == null ? "NO_USER" : session.getPrincipal().getName();
        // getHostString gives the host name or literal address without a reverse DNS lookup.
        this.sessionRemoteAddress = Objects.requireNonNull(session.getRemoteAddress()).getHostString();

        // message is a String, so this is always "String".
        this.messageType = message.getClass().getSimpleName();
        this.messagePayload = message;
    }

    @Override
    protected void buildActionDesc(final StringBuilder reportBuilder) {
        reportBuilder.append("Handling ");
        buildWebSocketReqDesc(reportBuilder);
    }

    protected void buildWebSocketReqDesc(final StringBuilder reportBuilder) {
        // The payload is appended in full, so the report grows with the message size.
        reportBuilder.append(this.messageType).append(" ").append(this.messagePayload).append(" ");
        reportBuilder.append("in ").append(this.sessionType).append("[")
                .append("user=").append(this.sessionUser)
                .append(",id=").append(this.sessionId)
                .append(",uri=").append(this.sessionUri)
                .append(",remote=").append(this.sessionRemoteAddress)
                .append("]");
    }

    @Override
    protected void buildResultDesc(final StringBuilder reportBuilder) {

        // Nothing particular to report here => just report that the query is done
        reportBuilder.append("Finished handling ");
    }
}

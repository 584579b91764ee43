// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.selsaren.msg;

public interface IMessageHandler<T> {
    void onMessageStarted(T message);

    void onError(T message, Throwable error);

    void onMessagePublished(T message, IPublicationInfo publicationInfo);
}

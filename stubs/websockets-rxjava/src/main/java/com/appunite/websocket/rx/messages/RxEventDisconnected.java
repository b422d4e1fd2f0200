package com.appunite.websocket.rx.messages;

/** Stand-in for websockets-rxjava's RxEventDisconnected: the socket closed, or failed with exception(). */
public class RxEventDisconnected extends RxEvent {
    private final Throwable exception;

    public RxEventDisconnected(Throwable exception) {
        this.exception = exception;
    }

    public Throwable exception() {
        return exception;
    }
}

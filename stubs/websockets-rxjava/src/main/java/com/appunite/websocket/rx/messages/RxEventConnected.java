package com.appunite.websocket.rx.messages;

import okhttp3.WebSocket;

/** Stand-in for websockets-rxjava's RxEventConnected: the socket opened; sender() writes to it. */
public class RxEventConnected extends RxEvent {
    private final WebSocket sender;

    public RxEventConnected(WebSocket sender) {
        this.sender = sender;
    }

    public WebSocket sender() {
        return sender;
    }
}

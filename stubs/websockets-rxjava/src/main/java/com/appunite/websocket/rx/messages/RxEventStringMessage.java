package com.appunite.websocket.rx.messages;

import okhttp3.WebSocket;

/** Stand-in for websockets-rxjava's RxEventStringMessage: a text frame from the server. */
public class RxEventStringMessage extends RxEventConnected {
    private final String message;

    public RxEventStringMessage(WebSocket sender, String message) {
        super(sender);
        this.message = message;
    }

    public String message() {
        return message;
    }
}

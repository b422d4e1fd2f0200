package com.appunite.websocket.rx.messages;

import okhttp3.WebSocket;

/**
 * Stand-in for websockets-rxjava's RxEventStringMessage: a text frame from the server. Like the
 * library's, it is no RxEventConnected, so a handler that asks for the connection first still sees
 * its messages.
 */
public class RxEventStringMessage extends RxEvent {
    private final WebSocket sender;
    private final String message;

    public RxEventStringMessage(WebSocket sender, String message) {
        this.sender = sender;
        this.message = message;
    }

    public WebSocket sender() {
        return sender;
    }

    public String message() {
        return message;
    }
}

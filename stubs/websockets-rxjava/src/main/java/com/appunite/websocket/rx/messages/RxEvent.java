package com.appunite.websocket.rx.messages;

/** Stand-in for websockets-rxjava's RxEvent: what a websocket subscription emits. */
public abstract class RxEvent {
}

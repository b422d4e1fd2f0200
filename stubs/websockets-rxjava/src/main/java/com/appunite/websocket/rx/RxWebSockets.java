/*
 * A close and a failure alike end with RxEventDisconnected and then onCompleted, never onError,
 * and events that arrive after unsubscribing are dropped.
 */
package com.appunite.websocket.rx;

import com.appunite.websocket.rx.messages.RxEvent;
import com.appunite.websocket.rx.messages.RxEventConnected;
import com.appunite.websocket.rx.messages.RxEventDisconnected;
import com.appunite.websocket.rx.messages.RxEventStringMessage;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import rx.Observable;
import rx.subscriptions.Subscriptions;

/**
 * Stand-in for websockets-rxjava's RxWebSockets: one OkHttp websocket per subscription, its
 * opening, text messages and end delivered as RxEvents; unsubscribing closes the socket.
 */
public class RxWebSockets {
    private final OkHttpClient client;
    private final Request request;

    public RxWebSockets(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    public Observable<RxEvent> webSocketObservable() {
        return Observable.unsafeCreate(subscriber -> {
            WebSocket socket = client.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    if (!subscriber.isUnsubscribed()) subscriber.onNext(new RxEventConnected(webSocket));
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    if (!subscriber.isUnsubscribed()) subscriber.onNext(new RxEventStringMessage(webSocket, text));
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    end(null);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    end(t);
                }

                private void end(Throwable cause) {
                    if (subscriber.isUnsubscribed()) return;
                    subscriber.onNext(new RxEventDisconnected(cause));
                    subscriber.onCompleted();
                }
            });
            subscriber.add(Subscriptions.create(() -> socket.close(1000, null)));
        });
    }
}

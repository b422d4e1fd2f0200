package network;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Builds the OkHttp clients of the websocket streams. Each stream gets a client of its own, built
 * from one shared client's settings but with its own dispatcher and connection pool, so that
 * closing one stream's client (WebSocketRepository.closeHttpClient) never stops another's.
 */
public class HttpClientFactory {
    private static final OkHttpClient SHARED = new OkHttpClient();

    public static OkHttpClient.Builder newClientBuilder() {
        return SHARED.newBuilder().dispatcher(new Dispatcher()).connectionPool(new ConnectionPool());
    }
}

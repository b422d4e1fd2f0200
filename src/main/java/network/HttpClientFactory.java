package network;

import okhttp3.OkHttpClient;

/**
 * Builds the OkHttp clients of the websocket streams. Each stream gets a client of its own, built
 * from one shared client so that they share its connection pool and threads.
 */
public class HttpClientFactory {
    private static final OkHttpClient SHARED = new OkHttpClient();

    public static OkHttpClient.Builder newClientBuilder() {
        return SHARED.newBuilder();
    }
}

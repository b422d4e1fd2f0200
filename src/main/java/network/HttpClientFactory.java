package network;

import okhttp3.OkHttpClient;

/**
 * Builds the OkHttp clients of the websocket streams. Each stream gets a client of its own, with
 * its own dispatcher and connection pool, so that closing one stream's client
 * (WebSocketRepository.closeHttpClient) never stops another's.
 */
public class HttpClientFactory {
    public static OkHttpClient.Builder newClientBuilder() {
        return new OkHttpClient.Builder();
    }
}

package network;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;

import java.io.IOException;
import java.util.ArrayList;

import clients.SpotClientHolder;
import okhttp3.HttpUrl;
import okhttp3.Request;
import retrofit2.Retrofit;

/**
 * Builds the Retrofit client of one set of API credentials over the hosts stored for their API URL:
 * a request whose connection fails is sent again to the next host of the list (round robin), up to
 * the given number of attempts in all. The key travels with each request, so the credentials only
 * chose the host list.
 */
public class RetrofitBuilder {

    private final ArrayList<String> endpoints;
    private final int attempts;

    public RetrofitBuilder(ArrayList<String> endpoints, APICredentials credentials, int attempts) {
        this.endpoints = endpoints;
        this.attempts = Math.max(1, attempts);
    }

    /** Null when no host is known. */
    public Retrofit build() {
        if (endpoints == null || endpoints.isEmpty()) {
            return null;
        }
        return SpotClientHolder.build(endpoints.get(0), chain -> {
            Request request = chain.request();
            IOException failure = null;
            for (int i = 0; i < attempts; i++) {
                HttpUrl host = i == 0 ? null : HttpUrl.parse(endpoints.get(i % endpoints.size()));
                Request attempt = host == null ? request : request.newBuilder()
                        .url(request.url().newBuilder().scheme(host.scheme()).host(host.host()).port(host.port()).build())
                        .build();
                try {
                    return chain.proceed(attempt);
                } catch (IOException e) {
                    failure = e;
                }
            }
            throw failure;
        });
    }
}

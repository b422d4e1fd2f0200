package clients;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the app-wide Retrofit client of the spot REST host (api.binance.com) and the request weight
 * the exchange last reported for it (X-MBX-USED-WEIGHT-1M). reset() drops the client so the next
 * getRetrofit() builds a fresh one. Every client built here records the reported weight on the
 * holder of the host that answered, so the futures and coin-margined holders share this code.
 */
public class SpotClientHolder {

    private static SpotClientHolder instance;

    private final String baseUrl;
    private Retrofit retrofit;
    private volatile int usedWeight;

    SpotClientHolder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static synchronized SpotClientHolder getInstance() {
        if (instance == null) {
            instance = new SpotClientHolder("https://api.binance.com/");
        }
        return instance;
    }

    public synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = build(baseUrl);
        }
        return retrofit;
    }

    public synchronized void reset() {
        retrofit = null;
    }

    public int getUsedWeight() {
        return usedWeight;
    }

    /**
     * A Retrofit on the given base URL with Gson replies, rx1 Observables and the weight record,
     * the given interceptors running first.
     */
    public static Retrofit build(String baseUrl, Interceptor... interceptors) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS);
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        OkHttpClient client = builder
                .addInterceptor(chain -> recordWeight(chain.proceed(chain.request())))
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    // USD-M paths start with /fapi and coin-margined ones with /dapi, on the live and testnet hosts.
    private static Response recordWeight(Response response) {
        String weight = response.header("X-MBX-USED-WEIGHT-1M");
        if (weight != null) {
            try {
                String path = response.request().url().encodedPath();
                SpotClientHolder holder = path.startsWith("/fapi") ? FuturesClientHolder.getInstance()
                        : path.startsWith("/dapi") ? CoinMClientHolder.getInstance() : getInstance();
                holder.usedWeight = Integer.parseInt(weight.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return response;
    }
}

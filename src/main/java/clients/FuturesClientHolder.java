package clients;

/**
 * Holds the Retrofit client of the USD-margined futures REST host (fapi.binance.com) and the request
 * weight it last reported; built and counted as SpotClientHolder does.
 */
public class FuturesClientHolder extends SpotClientHolder {

    private static FuturesClientHolder instance;

    private FuturesClientHolder() {
        super("https://fapi.binance.com/");
    }

    public static synchronized FuturesClientHolder getInstance() {
        if (instance == null) {
            instance = new FuturesClientHolder();
        }
        return instance;
    }
}

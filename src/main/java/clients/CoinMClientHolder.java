package clients;

/**
 * Holds the Retrofit client of the coin-margined futures REST host (dapi.binance.com) and the
 * request weight it last reported; built and counted as SpotClientHolder does.
 */
public class CoinMClientHolder extends SpotClientHolder {

    private static CoinMClientHolder instance;

    private CoinMClientHolder() {
        super("https://dapi.binance.com/");
    }

    public static synchronized CoinMClientHolder getInstance() {
        if (instance == null) {
            instance = new CoinMClientHolder();
        }
        return instance;
    }
}

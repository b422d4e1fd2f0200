/*
 * Maps two testnet exchange-info URLs to JSON file names through the four-argument
 * MapUtils.createMap.
 */
package app.orders2;

import java.util.Map;

public interface TestnetExchangeInfoUrls {
    public static final Map testnetExchangeInfoUrls = MapUtils.createMap("https://testnet.binance.vision/api/v1/exchangeInfo", "apiExchangeInfoTsnt.json", "https://testnet.binancefuture.com/fapi/v1/exchangeInfo", "fapiExchangeInfoTsnt.json");
}

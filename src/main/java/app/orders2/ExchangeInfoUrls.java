/*
 * Maps five exchange endpoint URLs to JSON file names through MapUtils.createMap; the map keeps
 * insertion order and cannot be modified.
 */
package app.orders2;

import java.util.Map;

public interface ExchangeInfoUrls {
    public static final Map exchangeInfoUrls = MapUtils.createMap("https://api.binance.com/api/v1/exchangeInfo", "apiExchangeInfo.json", "https://fapi.binance.com/fapi/v1/exchangeInfo", "fapiExchangeInfo.json", "https://api.binance.com/sapi/v1/margin/isolated/allPairs", "sapiIsoExchangeInfo.json", "https://dapi.binance.com/dapi/v1/exchangeInfo", "dapiExchangeInfo.json", "https://api.binance.com/api/v1/ticker/allPrices", "apiMarkets.json");
}

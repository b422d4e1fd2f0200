package com.zalvelio.forbittrex.modules.network.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.ResponseBody;
import retrofit2.Response;
import stubs.exchange.ExchangeStandIn;

/** The app's exchange client (NetworkManager's services over BinanceApi) against the exchange stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeClientTest {

    @BeforeClass
    public static void startExchange() {
        ExchangeStandIn.start();
    }

    @Test
    public void readsSpotTickerOfTheSeededBookAndTrades() throws Exception {
        // The proxy service is what the mapper resolves to: TLS 1.2 through TlsSocketFactory, rate-limit interceptor.
        BinanceApi api = new NetworkManager().getProxyService();
        BNCTickerResponse ticker = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> api.spotTicker24h("https://api.binance.com/api/v3/ticker/24hr?symbol=BTCUSDT", continuation));
        // data/books.json: best bid 64990, best ask 65010; the last of the day's trades at 65000,
        // the lowest at 64200.
        assertEquals("BTCUSDT", ticker.getSymbol());
        assertEquals(65000.0, ticker.getLastPriceValue(), 1e-9);
        assertEquals(64990.0, ticker.getBidPriceValue(), 1e-9);
        assertEquals(65010.0, ticker.getAskPriceValue(), 1e-9);
        assertEquals(64200.0, ticker.getLowPriceValue(), 1e-9);
    }

    @Test
    public void failedConnectionComesBackAsA999WithTheExchangesErrorShape() throws Exception {
        BinanceApi api = new NetworkManager().getService();
        // A host the run does not resolve: the error interceptor answers in place of the exchange.
        Response<ResponseBody> reply = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> api.ping("https://unresolved.invalid/api/v3/ping", continuation));
        assertEquals(999, reply.code());
        JsonObject body = JsonParser.parseString(reply.errorBody().string()).getAsJsonObject();
        assertEquals(999, body.get("code").getAsInt());
        assertTrue(body.get("msg").getAsString().length() > 0);
    }
}

package com.zalvelio.forbittrex.modules.network.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.ResponseBody;
import retrofit2.Response;

/** The app's exchange client (NetworkManager's services over BinanceApi) when the exchange can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeClientTest {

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

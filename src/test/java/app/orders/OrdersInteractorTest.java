package app.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Looper;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.orders.callback.BooleanErrorCallback;
import app.orders.callback.BrokerInfoCallback;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AppSettings2;
import stubs.exchange.ExchangeStandIn;

/** The interactor's own rules, against the exchange stand-in: the one retry on a "nonce" error, a transport error as an empty GenericError. */
@RunWith(RobolectricTestRunner.class)
public class OrdersInteractorTest {

    private Context context;
    private OrdersInteractor interactor;
    private final ArrayList<Object[]> results = new ArrayList<>();

    @BeforeClass
    public static void startExchange() {
        ExchangeStandIn.start();
    }

    @Before
    public void newInteractor() throws Exception {
        ExchangeStandIn.reset();
        Field instance = OrdersRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        AppSettings2.getInstance(context).setApiKey("standinAliceApiKey");
        AppSettings2.getInstance(context).setApiSecret("standinAliceSecretKey");
        interactor = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
    }

    @After
    public void forgetBrokerKeys() {
        // The settings outlive the test in this sandbox.
        AppSettings2.getInstance(context).removeBrokerAccount(1);
    }

    /** The callbacks' arguments once one has come; results are delivered on the main thread, so its looper runs meanwhile. */
    private Object[] awaitResult() throws InterruptedException {
        for (int i = 0; i < 2000 && results.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    private void storeBrokerKeys(String key, String secret) {
        AppSettings2.getInstance(context).setBrokerApiKey(key, 1);
        AppSettings2.getInstance(context).setBrokerApiSecret(secret, 1);
    }

    @Test
    public void retriesOnceOnANonceErrorAndDeliversOnlyTheRetrysResult() throws Exception {
        // The stand-in refuses this key, and the check's error names it: "... API Key: nonceRefusedKey ...".
        storeBrokerKeys("nonceRefusedKey", "nonceRefusedSecret");
        interactor.loadBrokerAccountInfo("EXCHANGE", 1, new BrokerInfoCallback() {
            @Override
            public void onResult(BrokerInfoItem item, GenericError error) {
                results.add(new Object[]{item, error});
            }
        });
        // The first request holds the refused key; the retry reads the slot again.
        storeBrokerKeys("standinBobApiKey", "standinBobSecretKey");
        Object[] result = awaitResult();
        assertNull(result[1]);
        assertNotNull(result[0]);
    }

    @Test
    public void reportsATransportErrorAsAnEmptyGenericError() throws Exception {
        // A key of the exchange's length that it does not know: the key check's request fails with HTTP 401.
        String unknown = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        AppSettings2.getInstance(context).setApiKey(unknown);
        AppSettings2.getInstance(context).setApiSecret(unknown);
        interactor.loadMarginModeInfo(new BooleanErrorCallback() {
            @Override
            public void onResult(boolean valid, GenericError error) {
                results.add(new Object[]{valid, error});
            }
        });
        Object[] result = awaitResult();
        assertFalse((Boolean) result[0]);
        assertNotNull(result[1]);
        assertNull(((GenericError) result[1]).getMessage());
    }
}

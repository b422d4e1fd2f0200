package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.settings.domain.model.ConnectivityAux;
import com.zalvelio.forbittrex.modules.settings.domain.model.DateUtilAux;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.callback.PurchaseCallback;
import rx.Observable;
import rx.Scheduler;
import rx.subscriptions.CompositeSubscription;
import settings.AppSettings2;

/**
 * Checks the app's five products with Play Billing: a connectivity probe (products, then
 * purchases), then one purchases query per product, whose listener and subscriber store what it
 * found in AppSettings2 and report it to a PurchaseCallback. The Settings screen starts it.
 */
public class BillingController {

	static final String[] PRODUCTS = {"copy_trading_subscription", "orders_notif_enabled", "orders_notif_enabled_v2", "pump_enabled", "trading_bot_pack1_enabled"};

	final Scheduler observeScheduler;
	final Scheduler subscribeScheduler;
	private final Context context;
	private final BillingClient client;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CompositeSubscription subscriptions = new CompositeSubscription();
	private boolean available;

	/** Results come on observeScheduler, the purchase checks run on subscribeScheduler. */
	public BillingController(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
		this(observeScheduler, subscribeScheduler, context, BillingClient.newBuilder(context).build());
	}

	BillingController(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context, BillingClient client) {
		this.observeScheduler = observeScheduler;
		this.subscribeScheduler = subscribeScheduler;
		this.context = context.getApplicationContext();
		this.client = client;
		client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				available = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
			}

			@Override
			public void onBillingServiceDisconnected() {
				// isBillingConnected asks the client itself.
			}
		});
	}

	/** Whether the stored purchase state is due a new check. */
	public boolean needsBillingCheck() {
		return AppSettings2.getInstance(context).isPurchaseCheckDue();
	}

	/**
	 * Checks the five products. Once the probe has reached the store, each product's query stores
	 * what it found and reports it to the callback, once per product. When billing can't be
	 * reached, the callback hears that once and nothing stored changes.
	 */
	public void checkPurchases(Activity activity, PurchaseCallback callback) {
		subscriptions.add(Observable.create(new ConnectivityOnSubscribe(this, activity))
				.observeOn(observeScheduler)
				.subscribe(result -> onProbeResult(result, callback)));
	}

	private void onProbeResult(Object result, PurchaseCallback callback) {
		if (result instanceof BillingResult && ((BillingResult) result).getResponseCode() == BillingClient.BillingResponseCode.OK) {
			new CopyTradingPurchaseQuery(this, callback, PRODUCTS[0]).start();
			new OrdersNotifPurchaseQuery(this, callback, PRODUCTS[1]).start();
			new OrdersNotifV2PurchaseQuery(this, callback, PRODUCTS[2]).start();
			new PumpPurchaseQuery(this, callback, PRODUCTS[3]).start();
			new TradingBotPurchaseQuery(this, callback, PRODUCTS[4]).start();
		}
		else if (result == null) {
			// Billing unavailable or not connected.
			deliverResult(this, null, null, new ConnectivityAux(), null, callback);
		}
		else {
			// The product or the purchases query failed.
			deliverResult(this, null, result instanceof GenericError ? (GenericError) result : new GenericError(), null, null, callback);
		}
	}

	public boolean isBillingAvailable() {
		return available;
	}

	public boolean isBillingConnected() {
		return client.isReady();
	}

	/** The products on sale, for the probe: a ListResultSubscriber goes on with them. */
	void queryProducts(Activity activity, ListSubscriber products) {
		ListResultSubscriber subscriber = new ListResultSubscriber(products);
		ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
		for (String productId : PRODUCTS) {
			productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build());
		}
		client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), (billingResult, details) -> {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				subscriber.onNext(new ArrayList(details));
				subscriber.onCompleted();
			}
			else {
				subscriber.onError(new IllegalStateException("Product query failed: " + billingResult.getResponseCode()));
			}
		});
	}

	/** The probe's purchases query: its result goes on to the probe's subscriber. */
	void queryPurchases(Activity activity, ResultSubscriber result) {
		queryPurchases((billingResult, purchases) -> {
			result.onNext(billingResult);
			result.onCompleted();
		});
	}

	/** The subscriptions held. */
	void queryPurchases(PurchasesResponseListener listener) {
		client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), listener);
	}

	/** Order notifications follow the last orders-notif check. */
	public void setOrdersNotifActive(boolean active) {
		AppSettings2.getInstance(context).setOrdersNotifActive(active);
	}

	/** Hands one product's result to the callback; extra names the product. */
	static void deliverResult(BillingController billing, DateUtilAux duration, GenericError error, ConnectivityAux connectivity, Object extra, PurchaseCallback callback) {
		if (callback != null) {
			callback.onResult(duration, error, connectivity);
		}
	}

	/** The product a purchase is for, "" when it names none. */
	static String getSku(BillingController billing, Purchase purchase) {
		List<String> products = purchase.getProducts();
		return products.isEmpty() ? "" : products.get(0);
	}

	/**
	 * The duration of a purchase, from the store's JSON: active while its purchase state is 0
	 * (purchased); a pending or unreadable purchase is not.
	 */
	static DateUtilAux parsePurchase(BillingController billing, String json, String orderId, String signature) {
		try {
			return new DateUtilAux(new JSONObject(json).optInt("purchaseState", -1) == 0 ? DateUtilAux.STATUS_ACTIVE : "", orderId);
		}
		catch (JSONException e) {
			return new DateUtilAux();
		}
	}

	// Without a purchase there is no duration: each default is not active.

	static DateUtilAux getDefaultCopyTradingDuration(BillingController billing) {
		return new DateUtilAux();
	}

	static DateUtilAux getDefaultOrdersNotifDuration(BillingController billing) {
		return new DateUtilAux();
	}

	static DateUtilAux getDefaultPumpDuration(BillingController billing) {
		return new DateUtilAux();
	}

	static DateUtilAux getDefaultTradingBotDuration(BillingController billing) {
		return new DateUtilAux();
	}

	static Handler getHandler(BillingController billing) {
		return billing.handler;
	}

	static Context getContext(BillingController billing) {
		return billing.context;
	}

	static CompositeSubscription getSubscriptions(BillingController billing) {
		return billing.subscriptions;
	}
}

package app.orders;

import android.content.Context;

import androidx.core.util.Pair;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;
import java.util.TreeMap;

import app.base.BasePresenter;
import app.orders.callback.ExchangeListCallback;
import rx.Scheduler;
import settings.AppSettings2;

/**
 * The exchange side of the presenters: finds markets among the market summaries a caller holds;
 * lists the exchanges the app can show and keeps the one selected; syncs accounts to the user's
 * sync store.
 */
public class ExchangeInteractor extends BasePresenter {
    private static final String EXCHANGES_DATABASE_URL = "https://exchanges.example/";

    private Context context;

    public ExchangeInteractor(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        super(observeScheduler, subscribeScheduler);
        this.context = context;
    }

    /**
     * The summary of asset quoted in quote, with true; else that of quote quoted in asset, with
     * false (its price is the inverse); (null, false) when the list holds neither. The app reaches
     * one exchange, so exchange does not narrow the search.
     */
    public Pair<MarketSummaryItem, Boolean> findMarketPair(ArrayList summaries, String quote, String asset, String exchange) {
        MarketSummaryItem inverted = null;
        for (Object summary : summaries) {
            MarketSummaryItem item = (MarketSummaryItem) summary;
            if (quote.equalsIgnoreCase(item.getTradingMarket()) && asset.equalsIgnoreCase(item.getCurrency())) {
                return new Pair<>(item, true);
            }
            if (inverted == null && asset.equalsIgnoreCase(item.getTradingMarket()) && quote.equalsIgnoreCase(item.getCurrency())) {
                inverted = item;
            }
        }
        return new Pair<>(inverted, false);
    }

    /** The market of coin against btc: coin quoted in btc (true, multiply by its price) or btc quoted in coin (false, divide). */
    public Pair<MarketSummaryItem, Boolean> findBtcPair(ArrayList summaries, String coin, String btc) {
        return findMarketPair(summaries, btc, coin, "");
    }

    /** The account's keys are synced from now on. */
    public void enableSync(int accountId) {
        AppSettings2.getInstance(context).getSyncReference().child("accounts").child(String.valueOf(accountId)).child("sync").setValue(true);
    }

    /** Accounts of this type are synced from now on. */
    public void enableSyncForType(String accountType) {
        AppSettings2.getInstance(context).getSyncReference().child("types").child(accountType).setValue(true);
    }

    /** The account is no longer synced: it leaves the sync store. */
    public void disableSync(int accountId) {
        AppSettings2.getInstance(context).getSyncReference().child("accounts").child(String.valueOf(accountId)).setValue(null);
    }

    public String getSelectedExchange() {
        return AppSettings2.getInstance(context).getExchange();
    }

    public void setSelectedExchange(String exchange) {
        AppSettings2.getInstance(context).setExchange(exchange);
    }

    /** The exchanges by name, each with its REST address, read from the exchanges database; null on failure. */
    public void loadExchanges(final ExchangeListCallback callback) {
        FirebaseDatabase.getInstance(EXCHANGES_DATABASE_URL).getReference("exchanges").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                TreeMap exchanges = new TreeMap();
                for (DataSnapshot exchange : snapshot.getChildren()) {
                    exchanges.put(String.valueOf(exchange.child("name").getValue()), exchange.child("api").getValue());
                }
                callback.onResult(exchanges, null);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onResult(null, new GenericError());
            }
        });
    }
}

package app.orders;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.TreeMap;

import app.base.BasePresenter;
import app.orders.callback.ExchangeListCallback;
import rx.Scheduler;
import settings.AppSettings2;

/**
 * The exchanges the app can show and the one selected, and the accounts synced to the user's
 * sync store.
 */
public class ExchangeInteractor extends BasePresenter {
    private static final String EXCHANGES_DATABASE_URL = "https://exchanges.example/";

    private final Context context;

    public ExchangeInteractor(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        super(observeScheduler, subscribeScheduler);
        this.context = context;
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

package app.melsatra.repository;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalvelio.forbittrex.modules.backup.domain.model.HodlBackupItem;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.markets.domain.model.HodlItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.melsatra.database.HodlDatabase;
import app.orders.callback.ListCallback;
import app.orders.callback.ListOnlyCallback;
import settings.AppSettings2;

/**
 * The remote copy of the HODL holdings, in the Realtime Database: each account slot's holdings of
 * a trading mode under holdings/<account>/<mode>, written from this device's database by sync,
 * and the saved copies a restore reads under backups/<account>/<mode>. Reads are of the selected
 * account.
 */
public class HodlSyncRepository {

    public static final String DATABASE_URL = "https://hodl-sync.example/";

    /** The holdings read from the remote copy; an empty list when it holds none. */
    public interface ItemsCallback extends ListOnlyCallback {
    }

    /** The holdings of a backup, or null with a GenericError when there is no such backup. */
    public interface SyncCallback extends ListCallback {
    }

    private static HodlSyncRepository instance;

    private final Context context;

    private HodlSyncRepository(Context context) {
        this.context = context;
    }

    public static synchronized HodlSyncRepository getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new HodlSyncRepository(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseReference reference(String branch, int accountId, String tradingMode) {
        return FirebaseDatabase.getInstance(DATABASE_URL).getReference(branch).child(accountId + "/" + tradingMode);
    }

    /** Writes the account's holdings in the trading mode, as this device holds them, over the remote copy. */
    public void sync(int accountId, String tradingMode) {
        Map<String, Object> entries = new HashMap<>();
        ArrayList items = HodlDatabase.getInstance(context).findAll(accountId, tradingMode);
        for (int i = 0; i < items.size(); i++) {
            HodlItem item = (HodlItem) items.get(i);
            Map<String, Object> entry = new HashMap<>();
            entry.put("market", item.getQuoteCurrency());
            entry.put("exchange", item.getExchange());
            entry.put("asset", item.getAsset());
            entry.put("amount", item.getAmount());
            entry.put("buyPrice", item.getBuyPrice());
            entry.put("date", item.getDate() == null ? null : item.getDate().getTime());
            entries.put(String.format(Locale.ROOT, "%04d", i), entry);
        }
        reference("holdings", accountId, tradingMode).setValue(entries.isEmpty() ? null : entries);
    }

    public void loadItems(final String tradingMode, final ItemsCallback callback) {
        read(reference("holdings", AppSettings2.getInstance(context).getSelectedAccount(), tradingMode), tradingMode, new SyncCallback() {
            @Override
            public void onResult(ArrayList items, GenericError error) {
                callback.onResult(items != null ? items : new ArrayList());
            }
        });
    }

    /** The holdings the backup saved for the selected account; its symbol is their trading mode. */
    public void restoreFromBackup(HodlBackupItem backup, SyncCallback callback) {
        read(reference("backups", AppSettings2.getInstance(context).getSelectedAccount(), backup.getSymbol()), backup.getSymbol(), callback);
    }

    private void read(DatabaseReference reference, final String tradingMode, final SyncCallback callback) {
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    callback.onResult(null, new GenericError());
                    return;
                }
                ArrayList<HodlItem> items = new ArrayList<>();
                for (DataSnapshot entry : snapshot.getChildren()) {
                    Object date = entry.child("date").getValue();
                    items.add(new HodlItem((String) entry.child("market").getValue(), (String) entry.child("exchange").getValue(),
                            number(entry, "amount"), number(entry, "buyPrice"), date instanceof Number ? new Date(((Number) date).longValue()) : null,
                            (String) entry.child("asset").getValue(), tradingMode));
                }
                callback.onResult(items, null);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onResult(null, new GenericError());
            }
        });
    }

    private static double number(DataSnapshot entry, String key) {
        Object value = entry.child(key).getValue();
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}

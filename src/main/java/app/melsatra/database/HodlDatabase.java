package app.melsatra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvelio.forbittrex.modules.markets.domain.model.HodlItem;

import java.util.ArrayList;
import java.util.Date;

import settings.AppSettings2;

/**
 * The HODL holdings kept on this device: one table, a row per holding of an account slot in a
 * trading mode. A holding is known by its asset and market (quote) within the account and mode,
 * so an update or delete reaches the row of the same asset and market. Writes and reads without an
 * account use the selected one.
 */
public class HodlDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "hodl_items";
    private static final String MATCH = "account_id = ? AND trading_mode = ? AND asset = ? AND market = ?";

    private static HodlDatabase instance;

    private final Context context;

    private HodlDatabase(Context context) {
        super(context, "hodl.db", null, 1);
        this.context = context;
    }

    public static synchronized HodlDatabase getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new HodlDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER NOT NULL, "
                + "trading_mode TEXT NOT NULL, market TEXT NOT NULL, exchange TEXT, asset TEXT NOT NULL, "
                + "amount REAL NOT NULL, buy_price REAL NOT NULL, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private int account() {
        return AppSettings2.getInstance(context).getSelectedAccount();
    }

    private ContentValues values(HodlItem item, String tradingMode) {
        ContentValues values = new ContentValues();
        values.put("account_id", account());
        values.put("trading_mode", tradingMode);
        values.put("market", item.getQuoteCurrency());
        values.put("exchange", item.getExchange());
        values.put("asset", item.getAsset());
        values.put("amount", item.getAmount());
        values.put("buy_price", item.getBuyPrice());
        values.put("date", item.getDate() == null ? null : item.getDate().getTime());
        return values;
    }

    private String[] match(HodlItem item, String tradingMode) {
        return new String[]{String.valueOf(account()), tradingMode, item.getAsset(), item.getQuoteCurrency()};
    }

    /** A new row in the item's own trading mode. */
    public void add(HodlItem item) {
        getWritableDatabase().insert(TABLE, null, values(item, item.getKey()));
    }

    /** The holding of the item's asset and market in that trading mode, written over or added. */
    public void upsert(HodlItem item, String tradingMode) {
        if (getWritableDatabase().update(TABLE, values(item, tradingMode), MATCH, match(item, tradingMode)) == 0) {
            getWritableDatabase().insert(TABLE, null, values(item, tradingMode));
        }
    }

    public void update(HodlItem item) {
        getWritableDatabase().update(TABLE, values(item, item.getKey()), MATCH, match(item, item.getKey()));
    }

    public void delete(HodlItem item) {
        getWritableDatabase().delete(TABLE, MATCH, match(item, item.getKey()));
    }

    /** The row of that id, or null. */
    public HodlItem findById(long id) {
        ArrayList items = read("_id = ?", new String[]{String.valueOf(id)});
        return items.isEmpty() ? null : (HodlItem) items.get(0);
    }

    /** The selected account's holdings in the trading mode, in the order they were added. */
    public ArrayList findAll(String tradingMode) {
        return findAll(account(), tradingMode);
    }

    public ArrayList findAll(int accountId, String tradingMode) {
        return read("account_id = ? AND trading_mode = ?", new String[]{String.valueOf(accountId), tradingMode});
    }

    /** Clears the account's holdings in the trading mode, for the ones that replace them. */
    public void replaceForAccount(int accountId, String tradingMode) {
        getWritableDatabase().delete(TABLE, "account_id = ? AND trading_mode = ?", new String[]{String.valueOf(accountId), tradingMode});
    }

    private ArrayList read(String selection, String[] args) {
        ArrayList<HodlItem> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, "_id")) {
            while (cursor.moveToNext()) {
                Date date = cursor.isNull(cursor.getColumnIndexOrThrow("date")) ? null : new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
                items.add(new HodlItem(cursor.getString(cursor.getColumnIndexOrThrow("market")), cursor.getString(cursor.getColumnIndexOrThrow("exchange")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("amount")), cursor.getDouble(cursor.getColumnIndexOrThrow("buy_price")), date,
                        cursor.getString(cursor.getColumnIndexOrThrow("asset")), cursor.getString(cursor.getColumnIndexOrThrow("trading_mode"))));
            }
        }
        return items;
    }
}

package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import app.orders2.OrderEnums;

/**
 * Broker mode's repository: the app-wide holder of the broker check results of the stored keys
 * (new user, rebate working, eligibility and the spot and futures permissions), in the order they
 * were checked, and of the number format broker messages print amounts with.
 */
public class BrokerRepository {

    private static BrokerRepository instance;

    private final Context context;
    private final ArrayList<BrokerInfoItem> brokerInfo = new ArrayList<>();
    final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);

    private BrokerRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BrokerRepository getInstance(Context context) {
        if (instance == null) {
            instance = new BrokerRepository(context);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    static Context getContext(BrokerRepository broker) {
        return broker.context;
    }

    public synchronized void saveBrokerInfo(BrokerInfoItem item) {
        if (item != null) {
            brokerInfo.add(item);
        }
    }
}

package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerPrepareSubAccountsResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeAccountResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeMasterConfig;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradePartialResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import app.orders2.OrderEnums;
import app.orders2.StringUtils;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import settings.AppSettings2;

/**
 * Broker mode's repository: the app-wide holder of the broker check results of the stored keys
 * (new user, rebate working, eligibility and the spot and futures permissions), in the order they
 * were checked, and of the number format broker messages print amounts with. It runs the master
 * trade's stages over the broker accounts (slot 0 the master, the others its sub-accounts, each
 * signing with its own stored key pair) and keeps the close running per account, so a failed close
 * can cancel the order it placed. Broker mode's buys, sells, cancels and closes start here.
 */
public class BrokerRepository {

    private static BrokerRepository instance;

    private final Context context;
    private final ArrayList<BrokerInfoItem> brokerInfo = new ArrayList<>();
    final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
    // The close running for each account index (ClosePositionOnSubscribe records itself).
    final ConcurrentHashMap<Integer, ClosePositionOnSubscribe> closes = new ConcurrentHashMap<>();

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

    /** The last held check of the account (its key or its seven-character account key) found it eligible. */
    static boolean isEligible(BrokerRepository broker, String accountId) {
        String accountKey = StringUtils.toAccountKey(accountId);
        synchronized (broker) {
            for (int i = broker.brokerInfo.size() - 1; i >= 0; i--) {
                BrokerInfoItem item = broker.brokerInfo.get(i);
                if (accountKey.equals(item.getKeySuffix())) return item.isEligible();
            }
        }
        return false;
    }

    /**
     * Opens a master trade: the master (broker slot 0) looks up its available amount with its own
     * keys. The config names the master, or carries the error when the lookup fails or the amount
     * can't cover the master's share (masterFactor).
     */
    public Observable openMasterTrade(String marketType, String baseAsset, double amount, double factor, final double masterFactor,
                                      String quoteAsset, final String masterAccountId, boolean reversed, String extraValue) {
        AppSettings2 settings = AppSettings2.getInstance(context);
        return Observable.create(new AvailableAmountOnSubscribe(this, null, 0, marketType, baseAsset, quoteAsset,
                        settings.getBrokerApiKey(0), settings.getBrokerApiSecret(0), null, extraValue, "1", reversed))
                .map(new Func1<BrokerTradePartialResult, BrokerTradeMasterConfig>() {
                    @Override
                    public BrokerTradeMasterConfig call(BrokerTradePartialResult available) {
                        String error = null;
                        if (available.getError() != null) {
                            error = available.getError().getMessage() != null ? available.getError().getMessage() : context.getString(R.string.error_getting_account_balance);
                        } else if (available.getAmount() < masterFactor) {
                            error = context.getString(R.string.error_broker_master_trade) + " (Q: " + masterFactor + " - Av: " + available.getAmount() + ")";
                        }
                        return new BrokerTradeMasterConfig(masterAccountId, error);
                    }
                });
    }

    /** Prepares the master's sub-accounts: each must hold a key pair to sign its sell, else the result carries the error. */
    public Observable executeMasterConfig(final BrokerTradeMasterConfig config) {
        return Observable.fromCallable(new Callable<BrokerPrepareSubAccountsResult>() {
            @Override
            public BrokerPrepareSubAccountsResult call() {
                AppSettings2 settings = AppSettings2.getInstance(context);
                for (BrokerInfoAccountItem item : settings.getSubAccountsFor(config.getAccountId())) {
                    if (settings.getBrokerApiKey(item.getIndex()).isEmpty() || settings.getBrokerApiSecret(item.getIndex()).isEmpty()) {
                        GenericError error = new GenericError();
                        error.setMessage(context.getString(R.string.invalid_api_keys_error) + " (" + item.getIndex() + ")");
                        return new BrokerPrepareSubAccountsResult(config, error);
                    }
                }
                return new BrokerPrepareSubAccountsResult(config, null);
            }
        });
    }

    /**
     * Sells each account's share in list order, the master (index 0) first: amount * factor for the
     * master, the rest split evenly over the sub-accounts. Each sells with its own keys through
     * SellOrderOnSubscribe, or buys through BuyOrderOnSubscribe when the trade is reversed (at
     * market when no order type is given), and its result is emitted once
     * the sell settles (final), with the sell's error. A failed master sell ends the trade (last,
     * ERROR); a sub-account's failure stays on its result and the next account sells.
     */
    static Observable sellOnSubAccounts(BrokerRepository broker, OrderEnums.OrderSide side, String marketType, String baseAsset, String masterId,
                                        double amount, double factor, boolean reversed, String extraValue, String quoteAsset, HashMap params,
                                        String orderType, boolean isLong, String positionSide,
                                        ArrayList<BrokerTradeAccountResult> results, final BrokerTradeResult tradeResult) {
        AppSettings2 settings = AppSettings2.getInstance(broker.context);
        double masterShare = amount * factor;
        ArrayList<Observable<BrokerTradeAccountResult>> sells = new ArrayList<>();
        for (final BrokerTradeAccountResult result : results) {
            int index = result.getIndex();
            double share = index == 0 ? masterShare : (amount - masterShare) / (results.size() - 1);
            String type = orderType != null ? orderType : "MARKET";
            sells.add(Observable.create(reversed ? new BuyOrderOnSubscribe(broker, baseAsset, quoteAsset, 0, share, type, isLong, positionSide, params,
                            settings.getBrokerApiKey(index), settings.getBrokerApiSecret(index), null, null, index, -1)
                            : new SellOrderOnSubscribe(broker, baseAsset, quoteAsset, 0, share, type, isLong, positionSide, params,
                            settings.getBrokerApiKey(index), settings.getBrokerApiSecret(index), null, null, index, -1))
                    .map(new Func1<BrokerTradePartialResult, BrokerTradeAccountResult>() {
                        @Override
                        public BrokerTradeAccountResult call(BrokerTradePartialResult sold) {
                            result.setFinal(true);
                            GenericError error = sold.getError();
                            if (error != null) {
                                result.setErrorMessage(error.getMessage() != null ? error.getMessage() : "");
                                if (result.getIndex() == 0) {
                                    result.setLast(true);
                                    tradeResult.setStatus(OrderEnums.OrderStatus.ERROR);
                                    tradeResult.setError(error);
                                }
                            }
                            return result;
                        }
                    }));
        }
        return Observable.concat(Observable.from(sells)).takeUntil(new Func1<BrokerTradeAccountResult, Boolean>() {
            @Override
            public Boolean call(BrokerTradeAccountResult result) {
                return result.isLast();
            }
        });
    }

    /** Reads again, with each account's own keys, the balance of the master and its sub-accounts in their stored currency, and stores it. */
    public void refreshAccounts() {
        final AppSettings2 settings = AppSettings2.getInstance(context);
        String masterId = settings.getMasterAccountId();
        ArrayList<BrokerInfoAccountItem> accounts = settings.getSubAccountsFor(masterId);
        BrokerInfoAccountItem master = settings.getBrokerAccountInfo(masterId, 0);
        if (master != null) accounts.add(0, master);
        for (final BrokerInfoAccountItem item : accounts) {
            if (item.getCurrency() == null) continue;
            OrdersRepository.getInstance(context).buildRequest(item.getCurrency(), "", settings.getTradingMode(),
                            settings.getBrokerApiKey(item.getIndex()), settings.getBrokerApiSecret(item.getIndex()), null, null, item.getIndex())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<Pair<CurrencyBalanceResponse, GenericError>>() {
                        @Override
                        public void call(Pair<CurrencyBalanceResponse, GenericError> balance) {
                            if (balance.first != null && balance.second == null) {
                                item.setBalance(balance.first.getAmount());
                                settings.saveBrokerAccountInfo(item);
                            }
                        }
                    }, Actions.empty());
        }
    }

    /**
     * A broker sell: the master trade, in which the master and each of its sub-accounts sell an
     * equal share of amount at market with their own keys, in the stored trading mode.
     */
    public Observable placeSellOrder(String quoteAsset, String baseAsset, double amount, double price, boolean closePosition,
                                     String orderType, String source, HashMap params) {
        return Observable.create(new MasterTradeOnSubscribe(this, amount, masterFactor(), AppSettings2.getInstance(context).getTradingMode(),
                quoteAsset, baseAsset, null, false, params));
    }

    /** A broker buy: the master trade reversed, each account buying its equal share (the master's amount checked in the quote asset). */
    public Observable placeBuyOrder(String quoteAsset, String baseAsset, double amount, double price, boolean postOnly,
                                    String orderType, String timeInForce, HashMap params) {
        return Observable.create(new MasterTradeOnSubscribe(this, amount, masterFactor(), AppSettings2.getInstance(context).getTradingMode(),
                quoteAsset, baseAsset, null, true, params));
    }

    /** The master's share of a trade split evenly over it and its sub-accounts. */
    private double masterFactor() {
        AppSettings2 settings = AppSettings2.getInstance(context);
        return 1.0 / (1 + settings.getSubAccountsFor(settings.getMasterAccountId()).size());
    }

    /**
     * Cancels a broker trade's order on the master and on each sub-account with its own keys: each
     * account's order carries the trade's client order id ("brk", the broker prefix, seven key and
     * four random characters) with the account's index as its batch.
     */
    public Observable cancelOrder(final String quoteAsset, final String baseAsset, String brokerOrderId, final boolean live, final String tradingMode) {
        final AppSettings2 settings = AppSettings2.getInstance(context);
        final String stem = brokerOrderId.substring(0, Math.min(brokerOrderId.length(), brokerOrderId.indexOf("brk") + 14 + settings.getBrokerPrefix().length()));
        return onEachAccount(new Func1<Integer, Observable>() {
            @Override
            public Observable call(Integer index) {
                return OrdersRepository.getInstance(context).cancelOrder(quoteAsset, baseAsset, stem + index + "_PTA", live, tradingMode,
                                settings.getBrokerApiKey(index), settings.getBrokerApiSecret(index), null, null)
                        .map(new Func1<CancelOrderResponse, GenericError>() {
                            @Override
                            public GenericError call(CancelOrderResponse canceled) {
                                return canceled != null ? canceled.getGenericError() : new GenericError();
                            }
                        });
            }
        });
    }

    /** Closes the request's position on the master and on each sub-account, in turn, each with its own keys. */
    public Observable closePosition(final ClosePositionRequest request) {
        final AppSettings2 settings = AppSettings2.getInstance(context);
        return onEachAccount(new Func1<Integer, Observable>() {
            @Override
            public Observable call(Integer index) {
                return Observable.create(new ClosePositionOnSubscribe(BrokerRepository.this, request, settings.getBrokerApiKey(index),
                                settings.getBrokerApiSecret(index), null, null, index))
                        .map(new Func1<BrokerTradePartialResult, GenericError>() {
                            @Override
                            public GenericError call(BrokerTradePartialResult closed) {
                                return closed.getError();
                            }
                        });
            }
        });
    }

    /**
     * Runs a step (emitting its error, null when done) on the master (slot 0) and then on each of
     * its sub-accounts, and emits the trade's result once all have answered: FILLED when every
     * account is done, else PARTIALLY_FILLED, each account's error kept on its result.
     */
    private Observable onEachAccount(Func1<Integer, Observable> step) {
        AppSettings2 settings = AppSettings2.getInstance(context);
        final BrokerTradeResult tradeResult = new BrokerTradeResult();
        ArrayList<BrokerTradeAccountResult> results = new ArrayList<>();
        results.add(new BrokerTradeAccountResult(0));
        for (BrokerInfoAccountItem item : settings.getSubAccountsFor(settings.getMasterAccountId())) {
            results.add(new BrokerTradeAccountResult(item.getIndex()));
        }
        tradeResult.setAccountResults(results);
        ArrayList<Observable<BrokerTradeAccountResult>> steps = new ArrayList<>();
        for (final BrokerTradeAccountResult result : results) {
            steps.add(step.call(result.getIndex()).map(new Func1<GenericError, BrokerTradeAccountResult>() {
                @Override
                public BrokerTradeAccountResult call(GenericError error) {
                    result.setFinal(true);
                    if (error != null) result.setErrorMessage(error.getMessage() != null ? error.getMessage() : "");
                    return result;
                }
            }));
        }
        return Observable.concat(Observable.from(steps)).toList().map(new Func1<Object, BrokerTradeResult>() {
            @Override
            public BrokerTradeResult call(Object done) {
                tradeResult.finish();
                return tradeResult;
            }
        });
    }

    /** Cancels, with the account's keys, the order the close running for this account placed. */
    static void cancelOrder(BrokerRepository broker, int accountIndex) {
        ClosePositionOnSubscribe close = broker.closes.remove(accountIndex);
        if (close == null || close.request.getCloseOrderId() == null) return;
        ExchangeInfoItem item = close.request.getInfoItem();
        // The close passes its key and secret in its orderFilter and accountId fields.
        OrdersRepository.getInstance(broker.context).cancelOrder(close.request.getTradingMarket(), close.request.getExchange(),
                        close.request.getCloseOrderId(), true, item != null ? item.getTradingMode() : null, close.orderFilter, close.accountId, null, null)
                .subscribeOn(Schedulers.io())
                .subscribe(Actions.empty(), Actions.empty());
    }
}

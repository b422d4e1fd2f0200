/*
 * Turns a position-risk response into OpenPositionResponse objects, then requests the futures
 * account so that FuturesBalanceSubscriber can merge balances before anything is emitted
 * downstream. Each row with a positive entry price gets base and quote assets from either the
 * configured quote-asset suffixes or exchange info. It also gets prices, margin mode, hedge mode,
 * bid and ask from cached market summaries, and a margin asset, after which the position computes
 * its totals. A null response, or a missing account observable, emits right away; otherwise
 * emission is left to FuturesBalanceSubscriber. onError maps HTTP failures to coded GenericErrors
 * with localized messages and asks the repository to sync server time when the timestamp was
 * rejected.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

import settings.AppSettings2;
import app.orders2.StringUtils;

class PositionsSubscriber extends Subscriber {
    final PositionRiskLoader loader;
    /**
     * Downstream subscriber that ends up with a Pair of position list and error, sent either from
     * here or from FuturesBalanceSubscriber.
     */
    final Subscriber subscriber;
    final String marketType;
    final String secretKey;
    /**
     * Selects testnet hosts for the follow-up account request.
     */
    final boolean testnet;
    final String apiKey;

    PositionsSubscriber(PositionRiskLoader loader, Subscriber subscriber, String marketType, String secretKey, boolean testnet, String apiKey) {
        this.loader = loader;
        this.subscriber = subscriber;
        this.marketType = marketType;
        this.secretKey = secretKey;
        this.testnet = testnet;
        this.apiKey = apiKey;
    }

    @Override
    public void onNext(Object _orders) {
        ArrayList<BNCMarginPositionResponse> orders = (ArrayList<BNCMarginPositionResponse>) _orders;
        ArrayList<OpenPositionResponse> positions = new ArrayList<OpenPositionResponse>();
        GenericError error = null;
        // A null list is reported as a GenericError in the emitted pair rather than thrown.
        if (orders != null) {
            for (BNCMarginPositionResponse trade : orders) {
                // Each row is parsed inside its own try, so a row that throws is dropped and the
                // rest still load.
                try {
                    // Rows without a positive entry price are treated as closed and produce no
                    // position.
                    if (trade.getEntryPrice() > 0) {
                        OpenPositionResponse position = new OpenPositionResponse();
                        String symbol = trade.getSymbol();
                        String baseAsset = "";
                        String quoteAsset = "";
                        String symbolName = "";
                        String marginAsset = "";
                        if (symbol != null) {
                            String symbolUpper = symbol;
                            // Spot-style markets outside USDC mode split the symbol by the first
                            // configured quote asset it ends with, in settings order; e.g. ETHBTC
                            // with BTC configured gives base ETH and quote BTC.
                            if (!marketType.equalsIgnoreCase("FUTURES") && !AppSettings2.getInstance(OrdersRepository.getContext(loader.repository)).isUsdcMode()) {
                                if (!marketType.equalsIgnoreCase("FUT_COIN_M")) {
                                    for (String asset : AppSettings2.getInstance(OrdersRepository.getContext(loader.repository)).getQuoteAssets()) {
                                        if (symbolUpper.endsWith(asset)) {
                                            quoteAsset = asset;
                                            baseAsset = StringUtils.replaceSuffix(symbolUpper, quoteAsset, "");
                                            break;
                                        }
                                    }
                                } else {
                                    // Coin-margined symbols are resolved through exchange info; a
                                    // null result leaves the assets unset, but the position is
                                    // still flagged as futures.
                                    ExchangeInfoItem itemInfo = OrdersRepository.fetchExchangeInfo(loader.repository,symbolUpper, "FUT_COIN_M");
                                    if (itemInfo != null) {
                                        position.setExchangeInfoItem(itemInfo);
                                        quoteAsset = itemInfo.getQuoteCurrency();
                                        // A six-character part after the underscore keeps its last
                                        // four characters, in brackets after the base, e.g. base
                                        // currency BTC and suffix 123456 give BTC(3456); a symbol
                                        // without an underscore gets no bracket.
                                        String[] chunks = symbolUpper.split("_");

                                        String expiration = "";
                                        if (chunks.length == 2) {
                                            expiration = chunks[1];
                                            if (expiration != null) {
                                                if (expiration.length() == 6) {
                                                    expiration = expiration.substring(expiration.length() - 4);
                                                }
                                            }
                                        }

                                        String expirationSplit = !expiration.isEmpty() ? "(" + expiration + ")" : "";
                                        baseAsset = itemInfo.getBaseCurrency()+expirationSplit;
                                        marginAsset = itemInfo.getBaseCurrency();
                                    }
                                    position.setFutures(true);
                                }
                            } else {
                                // USD-margined futures and USDC mode take the exchange-info route
                                // with the same handling of the part after the underscore.
                                ExchangeInfoItem itemInfo = OrdersRepository.fetchExchangeInfo(loader.repository,symbolUpper, "FUTURES");
                                if (itemInfo != null) {
                                    position.setExchangeInfoItem(itemInfo);
                                    quoteAsset = itemInfo.getQuoteCurrency();
                                    String[] chunks = symbolUpper.split("_");

                                    String expiration = "";
                                    if (chunks.length == 2) {
                                        expiration = chunks[1];
                                        if (expiration != null) {
                                            if (expiration.length() == 6) {
                                                expiration = expiration.substring(expiration.length() - 4);
                                            }
                                        }
                                    }

                                    String expirationSplit = !expiration.isEmpty() ? "(" + expiration + ")" : "";
                                    baseAsset = itemInfo.getBaseCurrency()+expirationSplit;
                                    marginAsset = itemInfo.getBaseCurrency();
                                }
                                position.setFutures(true);
                            }
                        } else {
                            symbol = baseAsset + quoteAsset;
                        }
                        position.setSymbol(symbol);
                        position.setQuoteAsset(quoteAsset);
                        position.setBaseAsset(baseAsset);
                        position.setAccountType(marketType);
                        position.setPositionAmount(trade.getPositionAmt());
                        position.setPositionSide(trade.getPositionSide());
                        // A zero or positive amount counts as a buy and only a negative one as a
                        // sell, e.g. -0.5 gives a sell.
                        boolean isBuy = !(trade.getPositionAmt() < 0);
                        // Hedge mode is set only for LONG or SHORT sides; any other side leaves
                        // the position's default untouched.
                        if (trade.getPositionSide() != null && (trade.getPositionSide().equalsIgnoreCase("LONG") || trade.getPositionSide().equalsIgnoreCase("SHORT")))
                        position.setHedgeMode(true);
                        position.setBuy(isBuy);

                        double notional = 0;
                        // Notional is parsed with Double.valueOf, and any failure leaves it at 0
                        // instead of dropping the row.
                        try {
                            notional = Double.valueOf(trade.getNotional());
                        } catch (Exception ignored) {
                        }
                        position.setNotional(notional);

                        position.setEntryPrice(trade.getEntryPrice());
                        position.setMarkPrice(trade.getMarkPrice());
                        position.setLiquidationPrice(trade.getLiquidationPrice());
                        position.setLeverage(String.valueOf(trade.getLeverage()));

                        position.setUnrealizedProfit(trade.getUnRealizedProfit());

                        MarketSummaryItem summaryItem = null;
                        // Bid and ask are looked up in the cached market summaries first by the
                        // row's symbol, then by the loader's base plus quote; with no cache or a
                        // missing currency both stay 0.
                        if (OrdersRepository.getMarketSummaries(loader.repository) != null && loader.baseCurrency != null && loader.quoteCurrency != null) {
                            symbolName = loader.baseCurrency.toUpperCase() + loader.quoteCurrency.toUpperCase();
                            if (OrdersRepository.getMarketSummaries(loader.repository).containsKey(symbol)) {
                                summaryItem = OrdersRepository.getMarketSummaries(loader.repository).get(symbol);
                            } else if (OrdersRepository.getMarketSummaries(loader.repository).containsKey(symbolName)) {
                                summaryItem = OrdersRepository.getMarketSummaries(loader.repository).get(symbolName);
                            }
                        }
                        double currentBid = 0;
                        double currentAsk = 0;
                        if (summaryItem != null) {
                            currentBid = summaryItem.getBid();
                            currentAsk = summaryItem.getAsk();
                        }
                        position.setCurrentBid(currentBid);
                        position.setCurrentAsk(currentAsk);

                        // A null margin type throws here and the row is dropped by the outer
                        // catch. For isolated rows, margin balance is the isolated margin and
                        // wallet balance removes unrealized profit, e.g. 110 with profit 10 gives
                        // wallet 100.
                        boolean isIsolated = trade.getMarginType().equalsIgnoreCase("isolated");
                        if (isIsolated) {
                            double walletBalance = trade.getIsolatedMargin();
                            position.setWalletBalance(walletBalance - trade.getUnRealizedProfit());
                            position.setMarginBalance(walletBalance);
                        }

                        position.setIsolated(isIsolated);

                        // The margin asset is reassigned here: USDC for USD-margined futures or
                        // USDC mode, the coin base currency kept for coin-margined, and empty for
                        // other markets. FuturesBalanceSubscriber matches account assets by this
                        // value.
                        if (!marketType.equalsIgnoreCase("FUTURES") && !AppSettings2.getInstance(OrdersRepository.getContext(loader.repository)).isUsdcMode()) {
                            if (!marketType.equalsIgnoreCase("FUT_COIN_M")) {
                                marginAsset = "";
                            }
                        } else {
                            marginAsset = "USDC";
                        }

                        position.setMarginAsset(marginAsset);

                        // These run last because they derive their figures from the fields set
                        // above.
                        position.updateTotals();
                        position.updateAmounts();
                        position.updateProfit();

                        positions.add(position);

                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            error = new GenericError();
        }

        // A null response emits the list with the error and skips the account request entirely.
        if (error != null) {
            subscriber.onNext(new Pair<ArrayList, GenericError>(positions, error));
            subscriber.onCompleted();
        } else {
            // Retrieving account balance
            long time = System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(loader.repository);
            String timestamp = String.valueOf(time);
            // The account request is signed over its query string, using the same 30000 ms window
            // and clock offset as the other signed calls.
            String path = String.format("recvWindow=30000&timestamp=%1$s",timestamp);
            String signature = OrdersRepository.signHmacSha256(path, secretKey);
            String accountDetailUrl = "";
            // USDC mode uses the USD-margined account endpoint whatever the market type is.
            if (marketType.equalsIgnoreCase("FUTURES") || AppSettings2.getInstance(OrdersRepository.getContext(loader.repository)).isUsdcMode()) {
                String baseUrl = "https://fapi.binance.com/fapi/v2/account";
                if (testnet) baseUrl = "https://testnet.binancefuture.com/fapi/v2/account";
                accountDetailUrl = baseUrl + "?" + path + "&signature=" + signature;
            } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                String baseUrl = "https://dapi.binance.com/dapi/v1/account";
                if (testnet) baseUrl = "https://testnet.binancefuture.com/dapi/v1/account";
                accountDetailUrl = baseUrl + "?" + path + "&signature=" + signature;
            }

            Observable call2 = loader.repository.getApi(true).getFuturesBalance(apiKey,accountDetailUrl);
            if (call2 != null) {
                // Emission is handed over: FuturesBalanceSubscriber merges balances into these
                // same positions and completes the downstream subscriber.
                call2.subscribe(new FuturesBalanceSubscriber(PositionsSubscriber.this,positions));
            } else {
                // Without an account observable, the positions go out unmerged with a null error.
                subscriber.onNext(new Pair<ArrayList, GenericError>(positions, error));
                subscriber.onCompleted();
            }
        }
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        try {
            // Only HttpException failures become a GenericError pair; any other throwable, or an
            // exception while building the error, is passed on through onError.
            if (e instanceof HttpException) {
                GenericError error = new GenericError();
                if (e instanceof NoProxyAvailableException) {
                    error = new GenericError("ERROR_CODE_5000");
                    error.setMessage(OrdersRepository.getContext(loader.repository).getString(R.string.servers_not_available_error_text));
                } else if (e instanceof HttpException) {
                    HttpException exception = (HttpException) e;
                    if (exception.code() != 200) {
                        String errorBody = "";
                        // If the body cannot be read, the JSON parsing below fails quietly and the
                        // error keeps the code and message it already had.
                        try {
                            errorBody = exception.response().errorBody().string();
                        } catch (Exception ex) {
                        }
                        // A 400 uses the server's msg text, replaced by a localized text and code
                        // ERROR_CODE_0600 when the message says the account does not exist.
                        if (exception.code() == 400) {
                            try {
                                JSONObject jsonError = new JSONObject(errorBody);
                                String errorMessage = jsonError.getString("msg");
                                error.setMessage(errorMessage);

                                if (errorMessage.contains("account does not exist")) {
                                    errorMessage = OrdersRepository.getContext(loader.repository).getString(R.string.margin_account_not_exist_message_error);
                                    error.setMessage(errorMessage);
                                    error.setCode("ERROR_CODE_0600");
                                }
                            } catch (Exception ex) {
                            }
                        } else if (exception.code() == 401) {
                            try {
                                JSONObject jsonError = new JSONObject(errorBody);
                                String errorMessage;
                                // A 401 maps API-key complaints to the localized invalid-keys text
                                // and otherwise keeps the server text; ERROR_CODE_0401 is set once
                                // the body parses.
                                if (jsonError.getString("msg").contains("API-key")) {
                                    errorMessage = OrdersRepository.getContext(loader.repository).getString(R.string.invalid_api_keys_error);
                                    error.setMessage(OrdersRepository.getContext(loader.repository).getString(R.string.invalid_api_keys_error));
                                } else {
                                    errorMessage = jsonError.getString("msg");
                                }
                                error.setMessage(errorMessage);
                                error.setCode("ERROR_CODE_0401");
                            } catch (Exception ex) {
                            }
                        } else if (exception.code() == 429) {
                            // Rate limits 429 and 418 share one localized text with the status
                            // appended, e.g. ending in (429); 503 gets its own unavailable text,
                            // and other codes get ERROR_CODE_0000.
                            error = new GenericError("ERROR_CODE_0429");
                            error.setMessage(OrdersRepository.getContext(loader.repository).getString(R.string.too_many_api_requests_error_text) + "(429)");
                        } else if (exception.code() == 418) {
                            error = new GenericError("ERROR_CODE_0418");
                            error.setMessage(OrdersRepository.getContext(loader.repository).getString(R.string.too_many_api_requests_error_text) + "(418)");
                        } else if (exception.code() == 503) {
                            error = new GenericError("ERROR_CODE_0503");
                            error.setMessage(OrdersRepository.getContext(loader.repository).getString(R.string.unavailable_api_requests_error_text));
                        } else {
                            error = new GenericError("ERROR_CODE_0000");
                        }
                        // Whatever the status, a msg saying the timestamp is outside the window
                        // triggers the repository's server time sync.
                        try {
                            JSONObject jsonError = new JSONObject(errorBody);
                            String errorMessage = jsonError.getString("msg");
                            if (errorMessage.contains("Timestamp for this request is outside")) {
                                loader.repository.syncServerTime();
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                // HTTP failures end as a normal emission with a null list and the error, not as
                // onError.
                subscriber.onNext(new Pair<ArrayList, GenericError>(null, error));
                subscriber.onCompleted();
                return;
            }
        } catch (Exception ignored) {
        }
        // Reached for throwables that are not HttpException, or when building the error pair
        // threw.
        subscriber.onError(e);
        subscriber.onCompleted();
    }
}

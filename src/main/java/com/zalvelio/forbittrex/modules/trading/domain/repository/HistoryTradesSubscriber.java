/*
 * Converts one symbol's trade-history response into OrderHistoryResponse items, or maps a failed
 * request to a coded GenericError; either way it sends one Pair and then onCompleted to the
 * subscriber handed over by HistorySubscribe. The fields read depend on the market type: the two
 * futures modes use status filtering, executed quantity, average price and the limit-order flag,
 * while the other modes use trade quantity, price and the maker flag. Each item gets exchange info
 * from the repository and the pair's currencies from HistorySubscribe, and the list is sorted with
 * the repository's OrderHistoryComparator.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderTradeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

class HistoryTradesSubscriber extends Subscriber {
    /**
     * Provides the repository used for context, exchange info, date formatting and time resync,
     * plus the base and quote currencies copied into every item.
     */
    final HistorySubscribe historySubscribe;
    final Subscriber subscriber;
    final String marketType;
    final String symbol;

    HistoryTradesSubscriber(HistorySubscribe historySubscribe, Subscriber subscriber, String marketType, String symbol) {
        this.historySubscribe = historySubscribe;
        this.subscriber = subscriber;
        this.marketType = marketType;
        this.symbol = symbol;
    }

    @Override
    public void onNext(Object response) {
        // The response must be an ArrayList of BNCOrderTradeResponse; a null response makes
        // convertTrades report onError(null).
        this.convertTrades((ArrayList) response);
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable th) {
        HttpException httpError;
        JSONObject jsonDataObject;
        String errorBodyText = null;
        // This uncoded default is sent for any failure that is neither NoProxyAvailableException
        // nor HttpException.
        GenericError sendError = new GenericError();
        // Never assigned, so every error Pair carries a null list.
        Pair<List<OrderHistoryResponse>, GenericError> generic2 = null;
        if ((th instanceof NoProxyAvailableException)) {
            sendError = new GenericError("ERROR_CODE_5000");
            sendError.setMessage(OrdersRepository.getContext(historySubscribe.sourceOrdersRepository).getString(R.string.servers_not_available_error_text));
        } else if ((th instanceof HttpException)) {
            httpError = (HttpException) th;
            if (httpError.code() != 200) {
                // The statuses are checked as 429, 418, 503 and then 400; only the 400 branch
                // reads the error body inside this chain.
                if (httpError.code() == 429) {
                    sendError = new GenericError("ERROR_CODE_0429");
                    sendError.setMessage(OrdersRepository.getContext(historySubscribe.sourceOrdersRepository).getString(R.string.too_many_api_requests_error_text) + "(429)");
                } else {
                    if (httpError.code() == 418) {
                        sendError = new GenericError("ERROR_CODE_0418");
                        sendError.setMessage(OrdersRepository.getContext(historySubscribe.sourceOrdersRepository).getString(R.string.too_many_api_requests_error_text) + "(418)");
                    } else {
                        if (httpError.code() == 503) {
                            sendError = new GenericError("ERROR_CODE_0503");
                            sendError.setMessage(OrdersRepository.getContext(historySubscribe.sourceOrdersRepository).getString(R.string.unavailable_api_requests_error_text));
                        } else {
                            if (httpError.code() == 400) {
                                try {
                                    errorBodyText = httpError.response().errorBody().string();
                                    jsonDataObject = new JSONObject(errorBodyText);
                                    // An isolated-margin account message is treated as having no
                                    // history: it sends an empty list with no error and returns
                                    // before the timestamp check. Any other 400 message, or an
                                    // unreadable body, reports the service-unavailable error
                                    // ERROR_CODE_0503.
                                    if (!jsonDataObject.getString("msg").contains("Isolated margin account")) {
                                        sendError = new GenericError("ERROR_CODE_0503");
                                        sendError.setMessage(OrdersRepository.getContext(historySubscribe.sourceOrdersRepository).getString(R.string.unavailable_api_requests_error_text));
                                    } else {
                                        this.subscriber.onNext(new Pair(new ArrayList(), null));
                                        this.subscriber.onCompleted();
                                        return;
                                    }
                                } catch (Exception e) {
                                    sendError = new GenericError("ERROR_CODE_0503");
                                    sendError.setMessage(OrdersRepository.getContext(historySubscribe.sourceOrdersRepository).getString(R.string.unavailable_api_requests_error_text));
                                }
                            } else {
                                // Any other non-200 status gets only the generic code
                                // ERROR_CODE_0000, with no message.
                                sendError = new GenericError("ERROR_CODE_0000");
                            }
                        }
                    }
                }
            }
            // Reuses the body text already read by the 400 branch, because the body is read only
            // once; other statuses, including 200, read it here. A timestamp-window message asks
            // the repository to resync server time.
            try {
                if (errorBodyText == null) {
                    errorBodyText = httpError.response().errorBody().string();
                }
                if (new JSONObject(errorBodyText).getString("msg").contains("Timestamp for this request is outside")) {
                    historySubscribe.sourceOrdersRepository.syncServerTime();
                }
            } catch (Exception e) {
            }
        }
        // Error results always pair a null list with the mapped error.
        this.subscriber.onNext(new Pair(generic2, sendError));
        this.subscriber.onCompleted();
    }

    /**
     * A null list produces onError(null) followed by onCompleted; otherwise one converted, sorted
     * list is emitted with a null error.
     */
    public void convertTrades(ArrayList tradesTemp) {
        if (tradesTemp != null) {
            ArrayList<OrderHistoryResponse> origTrades = new ArrayList<>();
            Iterator tradesTempList = tradesTemp.iterator();
            while (tradesTempList.hasNext()) {
                // Every element must be a BNCOrderTradeResponse, or the cast throws.
                BNCOrderTradeResponse singleTrade = (BNCOrderTradeResponse) tradesTempList.next();
                // futures markets only keep filled orders
                if (marketType.equalsIgnoreCase("FUTURES") || marketType.equalsIgnoreCase("FUT_COIN_M")) {
                    String status = singleTrade.getStatus();
                    if (!"FILLED".equalsIgnoreCase(status)) {
                        continue;
                    }
                }

                OrderHistoryResponse origTrade = new OrderHistoryResponse();
                origTrade.setOrderId(String.valueOf(singleTrade.getOrderId()));
                origTrade.setClientOrderId(singleTrade.getClientOrderId());
                // If the quantity is missing or non-numeric, 0.0 is kept.
                double tmpDouble = 0.0;
                try {
                    if (!marketType.equalsIgnoreCase("FUTURES") && !marketType.equalsIgnoreCase("FUT_COIN_M")) {
                        tmpDouble = Double.valueOf(singleTrade.getQty()).doubleValue();
                    } else {
                        tmpDouble = Double.valueOf(singleTrade.getExecutedQty()).doubleValue();
                    }
                } catch (Exception e) {
                }
                origTrade.setQuantity(tmpDouble);
                // Commission, like realized PnL below, is always set to 0 here rather than taken
                // from the response.
                origTrade.setCommission(0.0d);
                // Exchange info is looked up for every trade with the same symbol; every mode
                // other than the two futures modes, margin included, uses "EXCHANGE".
                ExchangeInfoItem exchangeFuturesInfoItemTemp = null;
                if (marketType.equalsIgnoreCase("FUTURES")) {
                    exchangeFuturesInfoItemTemp = OrdersRepository.fetchExchangeInfo(historySubscribe.sourceOrdersRepository, symbol, "FUTURES");
                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                    exchangeFuturesInfoItemTemp = OrdersRepository.fetchExchangeInfo(historySubscribe.sourceOrdersRepository, symbol, "FUT_COIN_M");
                } else {
                    exchangeFuturesInfoItemTemp = OrdersRepository.fetchExchangeInfo(historySubscribe.sourceOrdersRepository, symbol, "EXCHANGE");
                }
                if (exchangeFuturesInfoItemTemp != null) {
                    origTrade.setExchangeInfoItem(exchangeFuturesInfoItemTemp);
                }

                // Futures modes use the order's limit flag; other modes label maker trades LIMIT
                // and taker trades MARKET.
                if (marketType.equalsIgnoreCase("FUTURES")) {
                    if (singleTrade.isLimitOrder()) {
                        origTrade.setOrderType("LIMIT");
                    } else {
                        origTrade.setOrderType("MARKET");
                    }
                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                    if (singleTrade.isLimitOrder()) {
                        origTrade.setOrderType("LIMIT");
                    } else {
                        origTrade.setOrderType("MARKET");
                    }
                } else if (singleTrade.isMaker()) {
                    origTrade.setOrderType("LIMIT");
                } else {
                    origTrade.setOrderType("MARKET");
                }
                // Futures modes use the average price and other modes use the trade price; a parse
                // failure leaves 0.0, and the same value fills the price, average price and limit
                // price.
                double priceTemp = 0.0d;
                try {
                    if (marketType.equalsIgnoreCase("FUTURES") || marketType.equalsIgnoreCase("FUT_COIN_M")) {
                        priceTemp = Double.valueOf(singleTrade.getAvgPrice()).doubleValue();
                    } else {
                        priceTemp = Double.valueOf(singleTrade.getPrice()).doubleValue();
                    }
                } catch (Exception e2) {
                }
                origTrade.setPrice(priceTemp);
                origTrade.setAveragePrice(priceTemp);
                origTrade.setLimitPrice(priceTemp);
                // A missing or empty stop price is stored as 0.0.
                if (singleTrade.getStopPrice() == null || singleTrade.getStopPrice().isEmpty()) {
                    origTrade.setStopPrice(0.0);
                } else {
                    origTrade.setStopPrice(Double.valueOf(singleTrade.getStopPrice()).doubleValue());
                }
                origTrade.setRealizedPnl(0.0d);
                origTrade.setBaseCurrency(historySubscribe.baseCurrency);
                origTrade.setQuoteCurrency(historySubscribe.quoteCurrency);
                origTrade.setHistorical(true);
                // The side text decides when it is present, so "buy" or "BUY" gives BUY; without
                // it the buyer flag decides, and every other case gives SELL.
                if (singleTrade.getSide() != null ? singleTrade.getSide().equalsIgnoreCase("buy") : singleTrade.isBuyer()) {
                    origTrade.setSide("BUY");
                } else {
                    origTrade.setSide("SELL");
                }
                origTrade.setTime(singleTrade.getTime());
                if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                    // Only coin-margined futures items get a futures price, taken from the
                    // repository singleton with 0.0 as the first argument.
                    origTrade.setFuturesPrice(OrdersRepository.getInstance(OrdersRepository.getContext(historySubscribe.sourceOrdersRepository)).getCoinMFuturesPrice(0.0d, historySubscribe.quoteCurrency, historySubscribe.baseCurrency, marketType));
                }
                try {
                    // A formatting failure only prints the stack trace and leaves the date time
                    // unset; the trade is still added to the list.
                    origTrade.setDateTime(OrdersRepository.getDateTimeMillisFormat(historySubscribe.sourceOrdersRepository).format(new Date(singleTrade.getTime())));
                } catch (Exception dex) {
                    dex.printStackTrace();
                }
                origTrade.setMarketType(marketType);
                origTrades.add(origTrade);
            }
            if (!origTrades.isEmpty()) {
                // Sorting uses an inner comparator instance created from the repository; an empty
                // list is sent without sorting.
                Collections.sort(origTrades, historySubscribe.sourceOrdersRepository.new OrderHistoryComparator());
            }
            this.subscriber.onNext(new Pair(origTrades, null));
            this.subscriber.onCompleted();
            return;
        }
        this.subscriber.onError(null);
        this.subscriber.onCompleted();
    }
}

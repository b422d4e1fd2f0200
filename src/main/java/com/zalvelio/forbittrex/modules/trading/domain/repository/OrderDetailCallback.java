/*
 * Converts the exchange's reply to a single order lookup into an OrderDetailResponse and emits it
 * to a downstream subscriber as a pair with a null error, followed by completion; a failure emits
 * a null result with a GenericError instead. The parent PlaceOrderSubscribe provides the
 * repository, for exchange info and date formatting, plus the base and quote assets. Building the
 * response parses quantities and prices from strings and falls back to the average price when the
 * price is zero. It also maps futures stop types back to app names, derives a trigger direction,
 * and sets open and closed flags from the status.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;

import java.util.Date;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

import connectivity.ConnectionChecker;

class OrderDetailCallback extends Subscriber {
    PlaceOrderSubscribe parent;
    Subscriber subscriber;
    String marketType;

    OrderDetailCallback(PlaceOrderSubscribe parent, Subscriber subscriber, String marketType) {
        this.parent = parent;
        this.subscriber = subscriber;
        this.marketType = marketType;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {

        // The only code set here is ERROR_CODE_0700, for an HTTP error whose message contains "not
        // exist" while the device reports a connection; every other failure emits this plain
        // error.
        GenericError error = new GenericError();

        //check for http response error
        if (e instanceof HttpException) {
            HttpException err = (HttpException) e;
            if (ConnectionChecker.getInstance(OrdersRepository.getContext(parent.repository)).isConnected()) {
                //parse error
                if (err.code() != 200) {

                    // A body that cannot be read or parsed leaves errBody null, and one without
                    // "msg" is skipped the same way.
                    JSONObject errBody = null;
                    try {
                        errBody = new JSONObject(err.response().errorBody().string());
                    } catch (Exception e1) {
                    }

                    if (errBody != null) {
                        try {
                            String errorMsg = errBody.getString("msg");
                            if (errorMsg.contains("not exist")) {
                                error.setCode("ERROR_CODE_0700");
                            }
                        } catch (Exception ex) {
                        }
                    }

                }
            }
        }

        subscriber.onNext(new Pair(null, error));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object o) {
        BNCOrderDetailResponse item = (BNCOrderDetailResponse) o;
        handleOrderDetailResponse(item);
    }

    public void handleOrderDetailResponse(BNCOrderDetailResponse item) {

        OrderDetailResponse res = null;
        GenericError error = null;

        if (item != null) {
            res = new OrderDetailResponse();
            res.setOrderId(String.valueOf(item.getOrderId()));
            res.setClientOrderId(item.getClientOrderId());
            res.setSymbol(parent.baseAsset);
            res.setTradingMarket(parent.quoteAsset);
            String itemType = item.getType();
            res.setOrderType(itemType);

            String s = item.getOrigQty();
            String s2 = item.getExecutedQty();

            // Example: origQty "1.5" and executedQty "0.4" give quantity 1.5 and remaining about
            // 1.1 in double arithmetic; a string that is not a number throws here.
            Double vTmp = Double.valueOf(s);
            Double vExecTmp = Double.valueOf(s2);

            double quantity = vTmp;
            double quantityRemaining = vTmp - vExecTmp;

            res.setQuantity(quantity);
            res.setQuantityRemaining(quantityRemaining);

            ExchangeInfoItem infoItem = parent.repository.getExchangeInfo(parent.quoteAsset, parent.baseAsset, marketType);
            res.setExchangeInfo(infoItem);

            // Example: price "0.00000000" with avgPrice "27000.5" gives 27000.5; a missing, empty
            // or unparseable average leaves 0.
            double vTmpPrice = Double.valueOf(item.getPrice());

            //check for avgPrice
            if (vTmpPrice == 0) {
                //check for avg price if price was empty
                try {
                    if (item.getAvgPrice() != null) {
                        if (!item.getAvgPrice().isEmpty()) {
                            vTmpPrice = Double.valueOf(item.getAvgPrice());
                        }
                    }
                } catch (Exception e) {
                    //ignore
                }
            }

            // For FUT_COIN_M, a positive average price replaces even a non-zero order price.
            if (marketType.equalsIgnoreCase("FUT_COIN_M")){
                //check for avgPrice again for coin-m pair
                if (item.getAvgPrice() != null) {
                    if (!item.getAvgPrice().isEmpty()) {
                        try {
                            double m = Double.valueOf(item.getAvgPrice());
                            if (m > 0) vTmpPrice = m;
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }
            }

            res.setPrice(vTmpPrice);

            // Price and average price always receive the same value.
            res.setAvgPrice(vTmpPrice);

            double stopPrice = 0D;
            String trigDir = "";

            // A missing, empty or non-positive stop price leaves trigDir empty and the order type
            // as set above; a parsed value is still stored, so "0" stores 0.
            if (item.getStopPrice() != null) {
                if (!item.getStopPrice().isEmpty()) {
                    stopPrice = Double.valueOf(item.getStopPrice());
                    if (stopPrice > 0) {

                        boolean buy = false;

                        // Any side containing "buy", in any case, counts as buying; every other
                        // side is treated as selling.
                        String side = item.getSide().toLowerCase();
                        if (side.contains("buy")) buy = true;

                        // The type is lowercased, but all comparisons ignore case. For FUTURES and
                        // FUT_COIN_M, a type matching none of the four is written back in
                        // lowercase, e.g. "limit".
                        String type = item.getType().toLowerCase();
                        // Maps the futures API types back to the app names, the reverse of the
                        // mapping in ClosePositionSubscribe. For other market types the raw
                        // exchange type set above is kept.
                        if (marketType.equalsIgnoreCase("FUTURES")) {
                            if (type.equalsIgnoreCase("TAKE_PROFIT_MARKET")) type = "TAKE_PROFIT"; //take profit
                            else if (type.equalsIgnoreCase("TAKE_PROFIT")) type = "TAKE_PROFIT_LIMIT"; //take profit limit
                            else if (type.equalsIgnoreCase("STOP_MARKET")) type = "STOP_LOSS"; //stop loss
                            else if (type.equalsIgnoreCase("STOP")) type = "STOP_LOSS_LIMIT"; //stop loss limit

                            res.setOrderType(type);
                        } else if (marketType.equalsIgnoreCase("FUT_COIN_M")){
                            if (type.equalsIgnoreCase("TAKE_PROFIT_MARKET")) type = "TAKE_PROFIT"; //take profit
                            else if (type.equalsIgnoreCase("TAKE_PROFIT")) type = "TAKE_PROFIT_LIMIT"; //take profit limit
                            else if (type.equalsIgnoreCase("STOP_MARKET")) type = "STOP_LOSS"; //stop loss
                            else if (type.equalsIgnoreCase("STOP")) type = "STOP_LOSS_LIMIT"; //stop loss limit

                            res.setOrderType(type);
                        }

                        // A buy stop loss stores ">=" and a buy take profit "<="; sells are the
                        // reverse. Example: a FUTURES SELL STOP_MARKET becomes STOP_LOSS with
                        // "<=". Other types leave the direction empty.
                        if (buy) {
                            if (type.equalsIgnoreCase("STOP_LOSS") || type.equalsIgnoreCase("STOP_LOSS_LIMIT")) {
                                trigDir = ">="; //gte
                            } else if (type.equalsIgnoreCase("TAKE_PROFIT") || type.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
                                trigDir = "<="; //lte
                            }
                        } else {
                            if (type.equalsIgnoreCase("STOP_LOSS") || type.equalsIgnoreCase("STOP_LOSS_LIMIT")) {
                                trigDir = "<="; //lte
                            } else if (type.equalsIgnoreCase("TAKE_PROFIT") || type.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
                                trigDir = ">="; //gte
                            }
                        }
                    }
                }
            }

            res.setStopPrice(stopPrice);

            res.setTriggerDirection(trigDir);

            try {
                // Date reads item.getTime() as epoch milliseconds. Created and updated times get
                // the same formatted value, and a failure is printed and leaves both unset.
                Date dt = new Date(item.getTime());
                res.setCreatedAt(OrdersRepository.getDateTimeMillisFormat(parent.repository).format(dt));
                res.setUpdatedAt(OrdersRepository.getDateTimeMillisFormat(parent.repository).format(dt));
            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean test = false;
            // FILLED sets neither flag, so a filled order is neither open nor closed here; an
            // unknown status does the same.
            if (item.getStatus().equalsIgnoreCase("NEW") || item.getStatus().equalsIgnoreCase("PARTIALLY_FILLED")) {
                test = true; //NEW status means it is open
            }

            res.setOpen(test);

            test = false;
            if (item.getStatus().equalsIgnoreCase("CANCELED") || item.getStatus().equalsIgnoreCase("REJECTED") || item.getStatus().equalsIgnoreCase("EXPIRED")) {
                test = true; //these statuses mean it is closed
            }

            res.setClosed(test);

        } else {
            //handle error
            error = new GenericError();
        }

        // On success the error is null, and exactly one pair is emitted per reply.
        subscriber.onNext(new Pair(res, error));
        subscriber.onCompleted();
    }
}

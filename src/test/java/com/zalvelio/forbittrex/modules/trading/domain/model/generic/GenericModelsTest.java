package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import app.orders2.OrderEnums;

/** The rules the app-side models carry: derived precision, order status, broker trade outcome, position figures. */
public class GenericModelsTest {

    @Test
    public void exchangeInfoDerivesTrailingPercentAndTradeCurrencies() {
        ExchangeInfoItem item = new ExchangeInfoItem();
        item.setTrailingStopPercIncrBIPs(25);
        assertEquals(0.25, item.getTrailingStopPerc(), 1e-12);
        item.setTrailingStopPercIncrBIPs(10);
        assertEquals(2, item.getTrailingStopPercDecimals());
        item.setBaseCurrency("BTC");
        item.setQuoteCurrency("USD");
        item.quoteQuantoCurrency = "USDT";
        item.isQuanto = true;
        assertEquals("USDT", item.getEffectiveQuoteCurrency());
        assertEquals("USD", item.getSettleOrTradeCurrency());
        item.isInverse = true;
        assertEquals("USD", item.getEffectiveQuoteCurrency());
        assertEquals("BTC", item.getSettleOrTradeCurrency());
        item.setSymbol("BTCUSD_PERP");
        item.setTradingMode("FUT_COIN_M");
        assertTrue(item.isFutures());
        ExchangeInfoItem other = new ExchangeInfoItem();
        other.setSymbol("btcusd_perp");
        other.setTradingMode("fut_coin_m");
        assertTrue(item.isSameInstrument(other));
    }

    @Test
    public void orderStatusFollowsStreamFillDetailRemainderAndCancellation() {
        OrderDetailResponse stream = new OrderDetailResponse();
        stream.setQuantity(1.0);
        stream.setFilledQuantity(0.4);
        stream.setLastFilledPrice(101);
        stream.computeFields();
        assertEquals("PARTIALLY_FILLED", stream.getStatus());
        assertEquals(101, stream.getAvgPrice(), 0);
        stream.setFilledQuantity(1.0);
        stream.computeFields();
        assertTrue(stream.isFilled());

        OrderDetailResponse detail = new OrderDetailResponse();
        detail.setQuantity(2.0);
        detail.setQuantityRemaining(0.5);
        assertEquals(1.5, detail.getFilledQuantity(), 1e-12);
        assertEquals("PARTIALLY_FILLED", detail.getStatus());
        detail.setQuantityRemaining(0);
        assertEquals("FILLED", detail.getStatus());
        detail.setClosed(true);
        assertTrue(detail.isCanceled());
        assertTrue(detail.isRejected());
        assertEquals("CANCELED", detail.getStatus());
    }

    @Test
    public void brokerTradeSettlesFromItsAccounts() {
        BrokerTradeAccountResult master = new BrokerTradeAccountResult(0);
        BrokerTradeAccountResult sub = new BrokerTradeAccountResult(1);
        BrokerTradeResult trade = new BrokerTradeResult();
        trade.setAccountResults(new ArrayList<>(Arrays.asList(master, sub)));
        master.setFinal(true);
        assertFalse(trade.isAllDone());
        assertTrue(trade.needsRefresh());
        trade.finish();
        assertEquals(true, trade.isCompleted());
        sub.setFinal(true);
        assertTrue(trade.isAllDone());
        sub.setErrorMessage("rejected");
        assertFalse(trade.isAllDone());
        sub.reset();
        assertFalse(sub.isFinal());
        trade.setStatus(OrderEnums.OrderStatus.ERROR);
        trade.finish();
        assertTrue(trade.isFailed());
        assertFalse(trade.isCompleted());
    }

    @Test
    public void positionDerivesSizeBalanceMarginAndValues() {
        OpenPositionResponse position = new OpenPositionResponse();
        position.setPositionAmount(-2);
        position.setEntryPrice(100);
        position.setMarkPrice(90);
        position.setNotional(-180);
        position.setLeverage("10");
        position.setWalletBalance(45);
        position.setUnrealizedProfit(5);
        position.updateAmounts();
        position.updateTotals();
        position.updateProfit();
        assertEquals(2, position.getQuantity(), 0);
        assertEquals("90", position.getPrice());
        assertEquals(50, position.getTotalBalance(), 1e-12);
        assertEquals(18, position.getInvestment(), 1e-12);
        assertEquals(160, position.getOpenValueAt(80), 1e-12);
        assertEquals(40, position.getMarkValueAt(80), 1e-12);

        ExchangeInfoItem inverse = new ExchangeInfoItem();
        inverse.isInverse = true;
        inverse.contractSize = 100;
        position.setExchangeInfoItem(inverse);
        assertEquals(2.5, position.getOpenValueAt(80), 1e-12);
        assertEquals(-2 * 100 * (1 / 100.0 - 1 / 80.0), position.getMarkValueAt(80), 1e-12);
    }

    @Test
    public void brokerKeyStatusComesFromCheckAndPermissions() {
        BrokerInfoItem item = new BrokerInfoItem();
        item.setAllowed(true);
        assertTrue(item.isPendingVerification());
        item.setExchangeEnabled(true);
        assertTrue(item.isValid());
        assertTrue(item.hasSpotPermission());
        assertFalse(item.hasFuturesPermission());
        item.setNewUser(true);
        assertTrue(item.isPendingApproval());
        item.setCheckFailed(true);
        assertTrue(item.isInvalid());
        assertFalse(item.isValid());
    }

    @Test
    public void balanceAmountAndTickerTextFallBackSensibly() {
        CurrencyBalanceResponse futures = new CurrencyBalanceResponse();
        futures.setMarginBalance(12);
        assertEquals(12, futures.getAmount(), 0);
        futures.setAvailable(3);
        assertEquals(3, futures.getAmount(), 0);

        TickerResponse ticker = new TickerResponse();
        ticker.setLast("101.5");
        ticker.setLast("n/a");
        assertEquals(101.5, ticker.getLast(), 0);
    }
}

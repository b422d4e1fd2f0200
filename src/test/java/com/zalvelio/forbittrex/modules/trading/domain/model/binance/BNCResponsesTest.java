package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

/**
 * The rules the exchange reply models carry, fed the exchange's JSON shapes: values derived from
 * or flattened out of the reply, and keys that differ between spot and futures replies.
 */
public class BNCResponsesTest {

    private static <T> T parse(String json, Class<T> type) {
        return new Gson().fromJson(json.replace('\'', '"'), type);
    }

    @Test
    public void futuresOrderIsTrailingWhenOriginalOrCurrentTypeIsTrailingStop() {
        String order = "{'orderId':7,'status':'NEW','type':'%s','origType':'%s','priceRate':'0.3'}";
        Class<BNCFuturesOrderDetailResponse> type = BNCFuturesOrderDetailResponse.class;
        assertTrue(parse(String.format(order, "MARKET", "TRAILING_STOP_MARKET"), type).isTrailing());
        assertTrue(parse(String.format(order, "TRAILING_STOP_MARKET", "LIMIT"), type).isTrailing());
        assertFalse(parse(String.format(order, "STOP_MARKET", "STOP_MARKET"), type).isTrailing());
    }

    @Test
    public void klineValuesAreReadFromTheNestedCandle() {
        BNCKLineSocketUpdateResponse kline = parse("{'e':'kline','E':1700000000100,'s':'BTCUSDT',"
                + "'k':{'t':1700000000000,'T':1700000059999,'s':'BTCUSDT','i':'1m','o':'100.5',"
                + "'c':'101.0','h':'102.25','l':'99.75','v':'12.5','n':42,'x':false,'q':'1262.5'}}",
                BNCKLineSocketUpdateResponse.class);
        assertEquals(1700000000000L, kline.getStartTime());
        assertEquals(100.5, kline.getOpenPrice(), 0);
        assertEquals(101.0, kline.getClosePrice(), 0);
        assertEquals(102.25, kline.getHighPrice(), 0);
        assertEquals(99.75, kline.getLowPrice(), 0);
        assertEquals(12.5, kline.getVolume(), 0);
        assertEquals(1262.5, kline.getQuoteVolume(), 0);
        assertEquals(0, parse("{'e':'kline'}", BNCKLineSocketUpdateResponse.class).getClosePrice(), 0);
    }

    @Test
    public void maxLeverageIsTheHighestInitialLeverageOfTheBrackets() {
        BNCGetMaxLeverageResponse brackets = parse("{'symbol':'ETHUSDT','brackets':["
                + "{'bracket':2,'initialLeverage':50,'notionalCap':100000},"
                + "{'bracket':1,'initialLeverage':75,'notionalCap':10000}]}",
                BNCGetMaxLeverageResponse.class);
        assertEquals("75", brackets.getLeverage());
        assertEquals("", parse("{'brackets':[]}", BNCGetMaxLeverageResponse.class).getLeverage());
    }

    @Test
    public void futuresAccountBindsDecimalStringsAndDerivesTheIsolatedBalance() {
        BNCFuturesBalanceResponse account = parse("{'totalMarginBalance':'103.5',"
                + "'assets':[{'asset':'USDT','walletBalance':'100.0','crossWalletBalance':'70.0',"
                + "'crossUnPnl':'-2.5'}],'positions':[{'symbol':'BTCUSDT','isolated':true,"
                + "'leverage':'20','positionInitialMargin':'12.5'}]}", BNCFuturesBalanceResponse.class);
        assertEquals(103.5, account.getTotalMarginBalance(), 0);
        assertEquals(30.0, account.getAssets().get(0).getIsolatedBalance(), 0);
        assertEquals(-2.5, account.getAssets().get(0).getCrossUnPnl(), 0);
        assertEquals(20.0, account.getPositions().get(0).getLeverage(), 0);
        assertEquals(12.5, account.getPositions().get(0).getPositionInitialMargin(), 0);
    }

    @Test
    public void futuresOrderUpdateKeepsKeysThatDifferOnlyInCase() {
        BNCFuturesUserDataStreamExecutionReportResponse report = parse("{'e':'ORDER_TRADE_UPDATE',"
                + "'E':1700000000000,'o':{'s':'BTCUSDT','o':'TRAILING_STOP_MARKET','x':'TRADE',"
                + "'X':'FILLED','l':'0.001','z':'0.002','L':'30010','ap':'30005','AP':'30100',"
                + "'T':1700000000001,'t':555}}", BNCFuturesUserDataStreamExecutionReportResponse.class);
        BNCFuturesUserDataStreamExecutionReportResponse.EventObject order = report.getEventObject();
        assertEquals("TRADE", order.getExecutionType());
        assertEquals("FILLED", order.getOrderStatus());
        assertEquals("30010", order.getLastFilledPrice());
        assertEquals("30005", order.getExecutedPrice());
        assertEquals("30100", order.getActivationPrice());
        assertEquals("1700000000001", order.getTime());
        assertEquals("555", order.getTradeId());
    }

    @Test
    public void spotAndFuturesKeysMeetInOneTradeAndOneOpenOrderModel() {
        Class<BNCOrderTradeResponse> trade = BNCOrderTradeResponse.class;
        assertTrue(parse("{'id':698,'orderId':25,'buyer':true,'qty':'0.5'}", trade).isBuyer());
        assertTrue(parse("{'id':12,'orderId':25,'isBuyer':true,'qty':'0.5'}", trade).isBuyer());
        assertTrue(parse("{'orderId':1,'type':'LIMIT','status':'FILLED'}", trade).isLimitOrder());
        assertFalse(parse("{'orderId':1,'type':'MARKET','status':'FILLED'}", trade).isLimitOrder());
        Class<BNCOpenOrdersResponse> open = BNCOpenOrdersResponse.class;
        assertEquals("250.5", parse("{'cumQuote':'250.5'}", open).getCummulativeQuoteQty());
        assertEquals("12.0", parse("{'cummulativeQuoteQty':'12.0'}", open).getCummulativeQuoteQty());
    }
}

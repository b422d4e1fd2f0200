/*
 * Holds a trading repository's cached state and its remote API contract. A Retrofit interface maps
 * each endpoint to one HTTP verb and returns an rx Observable of a typed response. Each endpoint
 * takes its full address through a @Url argument, so the caller builds the path and query string.
 * Account endpoints also take the key header value. Inner comparator classes sort order-book rows,
 * strings, positions, markets, order history, chart points and open orders, and small callback
 * interfaces hand results back to callers. Apart from the initializers shown, nothing here reads
 * or writes the fields.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import com.google.firebase.database.DataSnapshot;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIPermissionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceItemResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBorrowBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerCustomizeUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerNewUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCCancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCCreateMarginIsoAccountResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCIncomeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCLastPriceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCLastTradeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginIsoBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginIsoExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarketSummariesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarketsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMaxBorrowableResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderTradeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCPositionModeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCRepayBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCSellOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCServerTimeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTransferBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUpdateLeverageResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUpdateMarginTypeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamListenKeyResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

import rx.Observable;
import rx.Subscription;

import app.orders2.OrderEnums;

public class OrdersRepository{
    private ArrayList marketItems;
    private Map balances;
    private ArrayList orderHistory;
    private ArrayList openOrders;
    private Map assetMap;
    private Map accountCache;
    private Timer heartbeatTimer;
    private TickerResponse lastTicker;
    private Timer refreshTimer;
    private Timer chartTimer;
    private HashMap balanceMap2;
    private boolean futuresEnabled;
    private boolean closed;
    private HashMap marketSummaries;
    private ArrayList openOrders2;
    private HashMap cache;
    private String accountKey;
    private Subscription tickerSubscription;
    private ArrayList listeners;
    private HashMap asks2;
    /**
     * Unlike the HashMap fields above, these ConcurrentHashMap fields reject null keys and null
     * values, so anything put into them must be non-null or the put throws NullPointerException.
     */
    private ConcurrentHashMap orderCache;
    private ConcurrentHashMap coinMExchangeInfo;
    private ConcurrentHashMap futuresItems;
    private ConcurrentHashMap exchangeInfoItems;
    private Map currencyInfo;
    private Map balanceMap;
    private long timeOffset;
    private Map positionsMap;
    private Map marketSummaries2;
    private Map asks;
    private Map settings;
    private boolean loaded = false;
    /**
     * Built with the one-argument SimpleDateFormat constructor, so this and the formats below use
     * the default locale and time zone; output for the same instant changes with device settings.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * The two-letter fraction field sets a minimum width, not a maximum: when formatting, 5 ms
     * prints as "05" and 123 ms prints as "123".
     */
    private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    /**
     * Formats as four digits, month then day, each padded to two digits.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("MMdd");
    /**
     * The three-letter month is the default locale's short month name, so the text depends on the
     * device language.
     */
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
    /**
     * The cast assumes the locale's number instance is a DecimalFormat; if a locale returned
     * another NumberFormat subclass, constructing the repository would throw ClassCastException.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
    private String cachedApiKey = null;
    private boolean initialized = false;
    private boolean orderBookStarted = false;
    private boolean balanceStarted = false;
    /**
     * Three ApiService instances of the same interface; any difference between them comes only
     * from how each was built, not from the interface.
     */
    private ApiService spotClient;
    private ApiService futuresClient;
    private ApiService futuresApi;

    public interface ApiService {


        /**
         * Sends no key header; only the URL decides what is fetched.
         */
        @GET
        Observable<ArrayList<BNCMarketsResponse>> getMarkets(@Url String ignored);

        /**
         * The key travels in the X-MBX-APIKEY header. Any other authentication data must already
         * be in the URL string the caller passes.
         */
        @GET
        Observable<ArrayList<BNCIncomeResponse>> getIncome(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored

        );

        /**
         * Returns the same element type as getTickers and getTickerList; this one and getTickers
         * also send an Accept: application/json header, getTickerList does not.
         */
        @GET
        @Headers("Accept: application/json")
        Observable<ArrayList<BNCTickerResponse>> getAllTickers(
                @Url String ignored);

        @GET()
        @Headers("Accept: application/json")
        Observable<ArrayList<BNCLastPriceResponse>> getLastPrice(
                @Url String ignored);


        @GET()
        @Headers("Accept: application/json")
        Observable<ArrayList<BNCLastTradeResponse>> getLastTrades(
                @Url String jSonRequest);

        /**
         * Returns one order-book object, not a list, unlike the ticker and trade calls above.
         */
        @Headers("Accept: application/json")
        @GET()
        Observable<BNCOrderBookResponse> getOrderBook(
                @Url String ignored);


        @GET
        Observable<ArrayList<BNCOpenOrdersResponse>> getOpenOrders(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @GET()
        @Headers("Accept: application/json")
        Observable<BNCTickerResponse> getTicker(@Url String jSonRequest);

        /**
         * Uses DELETE with the key header; the cancelled order's details come back parsed as
         * BNCCancelOrderResponse.
         */
        @DELETE()
        Observable<BNCCancelOrderResponse> cancelOrder(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @GET()
        Observable<BNCExchangeInfoResponse> getExchangeInfo(@Url String jSonRequest);

        @GET
        Observable<BNCOrderDetailResponse> getOrderDetail(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored);

        /**
         * Buy and sell differ only in the response type they parse; both POST to whatever URL the
         * caller supplies, so order parameters must be in that URL.
         */
        @POST
        Observable<BNCBuyOrderResponse> postBuyOrder(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @POST
        Observable<BNCSellOrderResponse> postSellOrder(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        /**
         * Needs no key header.
         */
        @GET()
        Observable<BNCServerTimeResponse> getServerTime(
                @Url String ignored
        );

        /**
         * PUT and the POST below share the listen-key response type; the caller picks the verb by
         * which method it invokes.
         */
        @PUT()
        Observable<BNCUserDataStreamListenKeyResponse> putListenKey(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        /**
         * Parses the whole account balance into one object, unlike postBalanceItems, which returns
         * a list of items.
         */
        @GET()
        Observable<BNCBalanceResponse> getBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @POST()
        Observable<BNCUserDataStreamListenKeyResponse> postListenKey(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        
        @GET()
        Observable<BNCAPIPermissionsResponse> getApiPermissions(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        
        );
        

        @GET()
        @Headers("Accept: application/json")
        Observable<ArrayList<BNCTickerResponse>> getTickers(@Url String jSonRequest);

        /**
         * Returns the raw Response with an unconverted body. With the RxJava adapter this
         * Observable emits for any HTTP status, so the caller must check the status code itself;
         * only transport failures reach onError.
         */
        @DELETE()
        Observable<Response<ResponseBody>> deleteResponse(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        /**
         * Parses only into the base response object, so the caller gets the fields common to
         * responses and no call-specific data.
         */
        @POST()
        Observable<BNCAPIResponseBaseObject> postApiResponse(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @POST
        Observable<BNCAPIResponseBaseObject> postOrderBase(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        /**
         * Each inner list is one row of fields kept as strings; the caller must parse numbers from
         * them by position.
         */
        @GET()
        @Headers("Accept: application/json")
        Observable<ArrayList<ArrayList<String>>> getKlines(@Url String jSonRequest);

        @GET
        Observable<ArrayList<BNCTickerResponse>> getTickerList(
                @Url String ignored
        );

        @GET
        Observable<ArrayList<BNCMarketSummariesResponse>> getMarketSummaries(
                @Url String ignored
        );
    
    
        /**
         * Returns the same list type as getMarginPositionsList; the two differ only by name and
         * the URL the caller passes.
         */
        @GET()
        Observable<ArrayList<BNCMarginPositionResponse>> getMarginPositions(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        
        );

        /**
         * Margin and isolated-margin balances, max borrowable, transfer, borrow and repay all
         * follow the same pattern: the key header plus a caller-built URL, each parsed into its
         * own response type.
         */
        @GET
        Observable<BNCMarginBalanceResponse> getMarginBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @GET
        Observable<BNCMaxBorrowableResponse> getMaxBorrowable(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        
        );

        @POST
        Observable<BNCTransferBalanceResponse> postTransfer(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @POST
        Observable<BNCBorrowBalanceResponse> postBorrowBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @GET
        Observable<ArrayList<BNCMarginIsoExchangeInfoResponse>> getMarginIsoExchangeInfo(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @GET
        Observable<BNCBrokerNewUserResponse> getBrokerNewUser(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        
        @GET
        Observable<BNCMarginIsoBalanceResponse> getMarginIsoBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        
        /**
         * Uses POST yet expects a list of balance items back, not a single object.
         */
        @POST
        Observable<ArrayList<BNCBalanceItemResponse>> postBalanceItems(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
    
        @POST
        Observable<BNCCreateMarginIsoAccountResponse> createMarginIsoAccount(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        
        /**
         * Leverage and margin-type updates are POSTs whose parameters live entirely in the URL.
         */
        @POST
        Observable<BNCUpdateLeverageResponse> postLeverage(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
    
        @POST
        Observable<BNCUpdateMarginTypeResponse> postMarginType(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        
        @GET()
        Observable<BNCFuturesBalanceResponse> getFuturesBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        /**
         * Shares its element type with getMarginPositions; which endpoint answers depends only on
         * the URL.
         */
        @GET()
        Observable<ArrayList<BNCMarginPositionResponse>> getMarginPositionsList(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @GET
        Observable<ArrayList<BNCOrderTradeResponse>> getOrderTrades(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @POST
        Observable<BNCTransferBalanceResponse> postTransferBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @POST
        Observable<BNCBrokerCustomizeUserResponse> postBrokerCustomizeUser(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @POST
        Observable<BNCRepayBalanceResponse> postRepay(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        /**
         * Parses into the same response type as postBrokerCustomizeUser.
         */
        @POST
        Observable<BNCBrokerCustomizeUserResponse> postBrokerUserUpdate(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @GET
        Observable<BNCBrokerNewUserResponse> getBrokerUser(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @GET
        Observable<BNCPositionModeResponse> getPositionMode(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @GET
        Observable<BNCBalanceResponse> getAccountBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        
    }
    
    
    
	/**
	 * Raw Comparator: compare casts both arguments, so passing anything but OrderBookItem throws
	 * ClassCastException. It is an inner (non-static) class, so creating one needs an
	 * OrdersRepository instance.
	 */
	public class AscendingComparator implements Comparator {
	    @Override
	    public int compare(Object a, Object b) {
	        // The cast alone does not throw for null; the null check happens inside
	        // compareAscending.
	        return compareAscending((OrderBookItem)a, (OrderBookItem)b);
	    }
	    /**
	     * Orders by price, lowest first. Prices 10.5 and 11 give -1, so the 10.5 row sorts first.
	     */
	    public int compareAscending(OrderBookItem a, OrderBookItem b)
	    {
	        if (a != null && b != null)

	            if (a.getPrice() < b.getPrice())
	                return -1;
	            else if (a.getPrice() > b.getPrice())
	                return 1;
	
	        // Reached for equal prices and whenever either item is null, so such pairs count as
	        // equal.
	        return 0;
	    }
	}
	/**
	 * Mirror of AscendingComparator that puts the highest price first; it also casts both
	 * arguments, so other types throw ClassCastException.
	 */
	public class DescendingComparator implements Comparator {
	    @Override
	    public int compare(Object a, Object b) {
	        return compareDescending((OrderBookItem)a, (OrderBookItem)b);
	    }
	    /**
	     * Prices 11 and 10.5 give -1, so the 11 row sorts before the 10.5 row.
	     */
	    public int compareDescending(OrderBookItem a, OrderBookItem b)
	    {
	        if (a != null && b != null)

	            if (a.getPrice() > b.getPrice())

	                return -1;
	            else if (a.getPrice() < b.getPrice())
	                return 1;
	        
	        // Equal prices and null items both return 0.
	        return 0;
	    }
	}

	/**
	 * Casts both arguments to String.
	 */
	public class StringComparator implements Comparator {
	    @Override
	    public int compare(Object a, Object b) {
	        return compareStrings((String)a, (String)b);
	    }
	    /**
	     * For two non-null strings, defers to String.compareTo, which orders by UTF-16 code unit,
	     * so "B" sorts before "a".
	     */
	    public int compareStrings(String a, String b)
	    {
	        if (a != null && b != null)

	            return a.compareTo(b);
	        
	        return -1;
	    }
	}

	/**
	 * Orders positions by symbol using String.compareTo, so "BTC" comes before "ETH".
	 */
	public class OpenPositionComparator implements Comparator {
	    @Override
	    public int compare(Object a, Object b) {
	        return compareOpenPositions((OpenPositionResponse)a, (OpenPositionResponse)b);
	    }
	    public int compareOpenPositions(OpenPositionResponse a, OpenPositionResponse b)
	    {
	        if (a != null && a.getSymbol() != null && b != null && b.getSymbol() != null)

	            return a.getSymbol().compareTo(b.getSymbol());
	        
	    	return -1;
	    }
	}
	
	
	/**
	 * Orders markets by their market currency string, case-sensitively, through String.compareTo.
	 */
	public class MarketItemComparator implements Comparator {
		@Override
		public int compare(Object a, Object b) {
		    return compareBySymbol((MarketItem)a, (MarketItem)b);
		}
		public int compareBySymbol(MarketItem a, MarketItem b)
		{
		if (a != null && a.getMarketCurrency() != null && b != null && b.getMarketCurrency() != null)
		    return a.getMarketCurrency().compareTo(b.getMarketCurrency());
		
		return -1;
		}
	}

	
	/**
	 * Sorts order history newest first by timestamp.
	 */
	public class OrderHistoryComparator implements Comparator {
		@Override
		public int compare(Object a, Object b) {
		    return compareOrderHistory((OrderHistoryResponse)a, (OrderHistoryResponse)b);
		}
		/**
		 * Timestamps 200 and 100 give -1, so the record with 200 comes first; equal timestamps
		 * fall through to 0.
		 */
		public int compareOrderHistory(OrderHistoryResponse a, OrderHistoryResponse b)
		{
		if (a != null && b != null)

		  if (a.getTimestamp()>b.getTimestamp())
		       return -1;
		 else if(a.getTimestamp() < b.getTimestamp())
		       return 1;
		
		return 0;
		}
	}
	
	/**
	 * Sorts chart points oldest first by date.
	 */
	public class ChartHistoryDateComparator implements Comparator {
		@Override
		public int compare(Object a, Object b) {
		    return compareChartHistoryDates((ChartHistoryTickerItem)a, (ChartHistoryTickerItem)b);
		}
		/**
		 * Calls getDate on both items, so a non-null item whose date is null throws
		 * NullPointerException here.
		 */
		public int compareChartHistoryDates(ChartHistoryTickerItem a, ChartHistoryTickerItem b)
		{
		    if (a != null && b != null)
		
		
		            if (a.getDate().before(b.getDate())) {
		                // a's date is earlier, so a sorts first.
		                return -1;
		            }
		            else if (a.getDate().after(b.getDate())) {
		                return 1;
		            }

		        // Reached for equal dates and when either item is null.
		        return 0;
		    }
		}

	
	/**
	 * Sorts open orders newest first by creation timestamp, the same way OrderHistoryComparator
	 * treats history.
	 */
	public class OpenOrderComparator implements Comparator {
		@Override
		public int compare(Object a, Object b) {
		    return compareDescending((OpenOrderResponse)a, (OpenOrderResponse)b);
		}
		/**
		 * Creation stamps 500 and 300 give -1, so the order created at 500 is listed first; equal
		 * stamps return 0.
		 */
		public int compareDescending(OpenOrderResponse a, OpenOrderResponse b)
		{
		    if (a != null && b != null)
		
		
		            if (a.getCreationTS()>b.getCreationTS())
		                return -1;
		             else if(a.getCreationTS() < b.getCreationTS())
		                return 1;
		            
		            return 0;
		    }
		}
	
	/**
	 * Delivers an order-book result together with a GenericError in one call, so an implementation
	 * receives both through the same method.
	 */
	public interface OrderBookCallback{
	    void onOrderBook(OrderBookResponse orderBookResponse, GenericError error);
	}
	public interface TickerCallback{
	    void onTicker(TickerResponse ticker);
	
	}
	
	public interface BrokerInfoCallback{
	    void onBrokerInfo(BrokerInfoItem brokerInfo);
	
	}
	/**
	 * Three separate entry points, so an implementation must handle each of them; none has a
	 * default.
	 */
	public interface OrderDetailCallback{
	    void onOrderDetail(OrderDetailResponse orderDetail);
	    void onFilled(OrderDetailResponse orderDetail);
	    void onNew(OrderDetailResponse orderDetail);
	}
	
	/**
	 * Reports a single yes/no outcome.
	 */
	public interface BooleanCallback{
	    void onResult(boolean result);
	}
	/**
	 * Passes back a DataSnapshot from the Firebase Realtime Database library.
	 */
	public interface DataSnapshotCallback{
	    void onSnapshot(DataSnapshot snapshot);
	}
}

/*
 * Gson model for exchange metadata: rate limits plus a list of symbols, each with its assets,
 * flags, allowed order types and a list of filters. ExchangeInfo reads trading rules out of those
 * filters by scanning for a filterType name (LOT_SIZE, MARKET_LOT_SIZE, PRICE_FILTER,
 * MIN_NOTIONAL, TRAILING_DELTA), matched case-insensitively, with the last matching entry winning
 * because no loop breaks early. Numeric values arrive as strings and are parsed on demand; when a
 * filter or value is missing or does not parse, the getters return 0, an empty string or a fixed
 * default instead.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.orders2.StringUtils;

public class BNCExchangeInfoResponse extends BNCAPIResponseBaseObject {

    @SerializedName("rateLimits")
    private ArrayList<RateLimitInfo> rateLimits;
    @SerializedName("symbols")
    private ArrayList<ExchangeInfo> symbols;

    /**
     * Returns a raw ArrayList, so callers must cast each element to RateLimitInfo.
     */
    public ArrayList getRateLimits() {
        return rateLimits;
    }

    /**
     * Raw list of ExchangeInfo entries, or null when the JSON has no symbols array; callers cast
     * the elements.
     */
    public ArrayList getSymbols() {
        return symbols;
    }

    /**
     * One rate limit entry; only limit and rateLimitType have getters, while interval and
     * intervalNum are parsed but not exposed.
     */
    public class RateLimitInfo {

        @SerializedName("rateLimitType")
        private String rateLimitType;
        @SerializedName("interval")
        private String interval;
        @SerializedName("intervalNum")
        private int intervalNum;
        @SerializedName("limit")
        private int limit;

        public int getLimit() {
            return limit;
        }

        public String getRateLimitType() {
            return rateLimitType;
        }

    }

    /**
     * One symbol's rules. Fields such as pair, contractType, contractSize, contractStatus and
     * marginAsset keep their defaults (null or 0) for replies that omit them.
     */
    public class ExchangeInfo {

        @SerializedName("symbol")
        private String symbol;
        @SerializedName("pair")
        private String pair;
        @SerializedName("contractType")
        private String contractType;
        @SerializedName("status")
        private String status;
        @SerializedName("baseAsset")
        private String baseAsset;
        /**
         * Defaults to 0 when the reply has no contractSize.
         */
        @SerializedName("contractSize")
        private double contractSize;
        @SerializedName("quoteAsset")
        private String quoteAsset;
        @SerializedName("isMarginTradingAllowed")
        private boolean isMarginTradingAllowed;
        @SerializedName("contractStatus")
        private String contractStatus;
        @SerializedName("marginAsset")
        private String marginAsset;
        /**
         * Symbol-level flags; Gson leaves them false when the JSON omits them.
         */
        @SerializedName("ocoAllowed")
        private boolean ocoAllowed;
        @SerializedName("allowTrailingStop")
        private boolean allowTrailingStop;
        /**
         * Order type names as strings, returned as a raw list by getOrderTypes.
         */
        @SerializedName("orderTypes")
        private ArrayList<String> orderTypes;
        /**
         * Entries differ by type: each fills only the fields its filterType uses, so the getters
         * below match the type first and then null-check the value.
         */
        @SerializedName("filters")
        private ArrayList<ExchangeFilters> filters;

        public String getBaseAsset() { return baseAsset; }

        public double getContractSize() {
            return contractSize;
        }

        public String getContractStatus() {
            return contractStatus;
        }

        public String getMarginAsset() {
            return marginAsset;
        }

        public String getContractType() { return contractType; }

        public int getQuantityPrecision() {
            // Stays 0 when there are no filters or no LOT_SIZE entry with a step size.
            int precision = 0;
            if (filters != null) {
                // No break: with several LOT_SIZE entries, the last one decides.
                for (ExchangeFilters filtersObj : filters) {
                    if (filtersObj.getFilterType() != null
                            && filtersObj.getFilterType().equalsIgnoreCase("LOT_SIZE") ) {
                        if (filtersObj.getStepSize() != null) {
                            try {
                                // Counts the digits before the first 1 once the dot is removed:
                                // "0.00100000" becomes "000100000" and gives 3, "1.00000000" gives
                                // 0, and a step with no 1, such as "0.00500000", gives -1.
                                precision = filtersObj.getStepSize().replace(".","").indexOf("1");
                            } catch (Exception e) { }
                        }
                    }
                }
            }
            return precision;
        }

        public double getMarketMaxQty() {
            // Reads MARKET_LOT_SIZE rather than the LOT_SIZE used by getMaxQty; stays 0 when that
            // filter is missing or its maxQty does not parse.
            double maxQty = 0;
            if (filters != null) {
                for (ExchangeFilters filtersObj : filters) {
                    if (filtersObj.getFilterType() != null
                            && filtersObj.getFilterType().equalsIgnoreCase("MARKET_LOT_SIZE") ) {
                        if (filtersObj.getMaxQty() != null) {
                            try {
                                maxQty = Double.valueOf(filtersObj.getMaxQty());
                            } catch (Exception e) { }
                        }
                    }
                }
            }
            return maxQty;
        }

        public double getMaxQty() {
            // LOT_SIZE maxQty as a number, for example "9000.00000000" gives 9000.0; 0 means none
            // was found or it did not parse.
            double maxQty = 0;
            if (filters != null) {
                for (ExchangeFilters filtersObj : filters) {
                    if (filtersObj.getFilterType() != null
                            && filtersObj.getFilterType().equalsIgnoreCase("LOT_SIZE") ) {
                        if (filtersObj.getMaxQty() != null) {
                            try {
                                maxQty = Double.valueOf(filtersObj.getMaxQty());
                            } catch (Exception e) { }
                        }
                    }
                }
            }
            return maxQty;
        }

        public String getMinPrice() {
            // Returns the raw string, not a number, with "" when no PRICE_FILTER carries a
            // minPrice, so callers parse it and handle the empty case.
            String minPrice = "";
            if (filters != null) {
                for (ExchangeFilters filtersObj : filters) {
                    if (filtersObj.getFilterType() != null
                            && filtersObj.getFilterType().equalsIgnoreCase("PRICE_FILTER") ) {
                        if (filtersObj.getMinPrice() != null) {
                            minPrice = filtersObj.getMinPrice();
                        }
                    }
                }
            }
            return minPrice;
        }

        /**
         * Same "" fallback as getMinPrice, taken from the LOT_SIZE filter.
         */
        public String getMinQty() {
            String minQty = "";
            if (filters != null) {
                for (ExchangeFilters filtersObj : filters) {
                    if (filtersObj.getFilterType() != null
                            && filtersObj.getFilterType().equalsIgnoreCase("LOT_SIZE")
                            && filtersObj.getMinQty() != null) {
                        minQty = filtersObj.getMinQty();
                    }
                }
            }
            return minQty;
        }

        /**
         * Same "" fallback as getMinPrice, taken from the MIN_NOTIONAL filter.
         */
        public String getMinNotionalString() {
            String minNotional = "";
            if (filters != null) {
                for (ExchangeFilters filtersObj : filters) {
                    if (filtersObj.getFilterType() != null
                            && filtersObj.getFilterType().equalsIgnoreCase("MIN_NOTIONAL") ) {
                        if (filtersObj.getMinNotional() != null) {
                            minNotional = filtersObj.getMinNotional();
                        }
                    }
                }
            }
            return minNotional;
        }

        /**
         * Raw list of order type strings, or null when the JSON omits orderTypes.
         */
        public ArrayList getOrderTypes() {
            return orderTypes;
        }

        public String getPair() { return pair; }

        public int getPricePrecision() {
            // Same digit count as getQuantityPrecision, but from the PRICE_FILTER tick size:
            // "0.01000000" becomes "001000000" and gives 2.
            int precision = 0;
            if (filters != null) {
                for (ExchangeFilters filtersObj : filters) {
                    if (filtersObj.getFilterType() != null
                            && filtersObj.getFilterType().equalsIgnoreCase("PRICE_FILTER") ) {
                        if (filtersObj.getTickSize() != null) {
                            try {
                                precision = filtersObj.getTickSize().replace(".","").indexOf("1");
                            } catch (Exception e) { }
                        }
                    }
                }
            }
            return precision;
        }

        public String getQuoteAsset() { return quoteAsset; }

        public String getStatus() {
            return status;
        }

        public double getLotSize() {
            // Step size as a number, for example "0.00100000" gives 0.001; 0 is returned for a
            // missing or unparsable LOT_SIZE step, so a caller that rounds or divides by it must
            // handle 0.
            double stepSize = 0;
            if (filters != null) {
                for (ExchangeFilters filtersObj : filters) {
                    if (filtersObj.getFilterType() != null
                            && filtersObj.getFilterType().equalsIgnoreCase("LOT_SIZE")) {
                        if (filtersObj.getStepSize() != null) {
                            try {
                                stepSize = Double.valueOf(filtersObj.getStepSize());
                            } catch (Exception e) { }
                        }
                    }
                }
            }
            return stepSize;
        }

        public String getSymbol() {
            return symbol;
        }

        public double getTickSize() {
            // PRICE_FILTER tick size as a number, for example "0.01000000" gives 0.01, with 0 when
            // missing or unparsable.
            double tickSize = 0;
            if (filters != null) {
                for (ExchangeFilters filtersObj : filters) {
                    if (filtersObj.getFilterType() != null
                            && filtersObj.getFilterType().equalsIgnoreCase("PRICE_FILTER") ) {
                        if (filtersObj.getTickSize() != null) {
                            try {
                                tickSize = Double.valueOf(filtersObj.getTickSize());
                            } catch (Exception e) { }
                        }
                    }
                }
            }
            return tickSize;
        }

        /**
         * Defaults to 10 when there is no TRAILING_DELTA filter or its minTrailingAboveDelta fails
         * StringUtils.hasNumericValue. Only the "above" delta is read.
         */
        public int getTrailingStopPercIncrBIPs() {
            int trailingDelta = 10;
            if (filters != null) {
                for (ExchangeFilters filtersObj : filters) {
                    if (filtersObj.getFilterType() != null
                            && filtersObj.getFilterType().equalsIgnoreCase("TRAILING_DELTA")) {
                        String deltaString = filtersObj.getMinTrailingAboveDelta();
                        if (deltaString != null && StringUtils.hasNumericValue(deltaString)) {
                            // Overwrites the default on each matching filter whose delta passes
                            // the check, so the last such TRAILING_DELTA entry wins.
                            trailingDelta = StringUtils.toIntSafe(deltaString);
                        }
                    }
                }
            }
            return trailingDelta;
        }

        /**
         * Reports the allowTrailingStop flag, under a name that differs from the field.
         */
        public boolean isTrailingStopAvailable() { return allowTrailingStop; }

        public boolean isMarginTradingAllowed() {
            return isMarginTradingAllowed;
        }

        public boolean isOcoAllowed() {
            return ocoAllowed;
        }

        /**
         * One class covers every filter shape: Gson fills only the keys present in each entry and
         * leaves the rest null.
         */
        public class ExchangeFilters {

            /**
             * Read only for TRAILING_DELTA entries, by getTrailingStopPercIncrBIPs.
             */
            @SerializedName("minTrailingAboveDelta")
            private String minTrailingAboveDelta;
            @SerializedName("filterType")
            private String filterType;
            /**
             * Feeds both getTickSize and getPricePrecision.
             */
            @SerializedName("tickSize")
            private String tickSize;
            @SerializedName("minPrice")
            private String minPrice;
            /**
             * Parsed but has no getter.
             */
            @SerializedName("maxPrice")
            private String maxPrice;
            /**
             * Shared by LOT_SIZE and MARKET_LOT_SIZE entries; filterType tells which limit a value
             * belongs to.
             */
            @SerializedName("maxQty")
            private String maxQty;
            /**
             * Kept as a string; getMinNotionalString passes it on unparsed.
             */
            @SerializedName("minNotional")
            private String minNotional;
            /**
             * Feeds both getLotSize and getQuantityPrecision.
             */
            @SerializedName("stepSize")
            private String stepSize;
            @SerializedName("minQty")
            private String minQty;

            public String getFilterType() {
                return filterType;
            }

            public String getMaxQty() {
                return maxQty;
            }

            public String getMinNotional() {
                return minNotional;
            }

            public String getMinPrice() {
                return minPrice;
            }

            public String getMinQty() {
                return minQty;
            }

            public String getMinTrailingAboveDelta() {
                return minTrailingAboveDelta;
            }

            public String getStepSize() {
                return stepSize;
            }

            public String getTickSize() {
                return tickSize;
            }

        }

    }

}

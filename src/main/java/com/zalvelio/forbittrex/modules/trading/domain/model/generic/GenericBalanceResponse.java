/*
 * Holds an account's per-currency balance list, filled by Gson from the "balances" key, together
 * with totals and display choices set by callers. getWalletBalance walks every item, picks one
 * quantity per item according to walletType, pairs it with a coin rate from PriceCache under the
 * current tradingMode through StringUtils.getMultipliedValue, and adds the results.
 * getSelectedWalletBalance and getTotalConvertedValue both recompute that sum on each call and
 * then convert it: the first only when the selected currency is BTC, the second by the fiat rate
 * from CurrenciesRepository. totalValue and totalFiatValue are never computed here; callers store
 * them and getDisplayTotal picks one. Nothing is cached, so walletType, tradingMode and the list
 * must be set before a total is read.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;

import java.util.ArrayList;

import app.orders2.OrderEnums;
import app.orders2.PriceCache;
import app.orders2.StringUtils;

public class GenericBalanceResponse {

    /**
     * Iterated by getWalletBalance with no null check, so it must be set by Gson or setBalances
     * before any computed total is requested; an empty list gives 0.0.
     */
    @SerializedName("balances")
    private ArrayList<CurrencyBalanceItem> balances;
    private String totalInstrumentId;
    private double totalValue = 0;
    private double totalFiatValue = 0;
    private String walletTotalCurrency = "";
    private String fiatSymbol = "";
    private boolean optionsAvailable = false;
    /**
     * Steers two choices: getDisplayTotal returns totalFiatValue when StringUtils.isFiatCurrency
     * accepts it, and getSelectedWalletBalance converts only when it equals BTC ignoring case;
     * storing null here makes that equalsIgnoreCase call throw NullPointerException.
     */
    private String selectedWalletTotalCurrency  = "";
    /**
     * Passed to every PriceCache rate lookup in this class, so changing it changes which rates all
     * computed totals use.
     */
    private String tradingMode = "EXCHANGE";
    /**
     * Chooses which per-item quantity getWalletBalance sums, and is read fresh on every call.
     */
    private OrderEnums.WalletType walletType = OrderEnums.WalletType.BALANCE_WALLET;
    private String accountName;
    private String accountType;


    public ArrayList getBalances() {
        return this.balances;
    }

    /**
     * Recomputes the full wallet sum, then combines it with the fiat rate from the
     * CurrenciesRepository singleton via StringUtils.getMultipliedValue; the BTC selection has no
     * effect here.
     */
    public double getTotalConvertedValue() {
        return StringUtils.getMultipliedValue(getWalletBalance(), CurrenciesRepository.getInstance().getFiatRate());
    }

    public String getFiatSymbol() {
        return this.fiatSymbol;
    }

    public String getSelectedWalletTotalCurrency() {
        return this.selectedWalletTotalCurrency;
    }

    /**
     * Only chooses between the two caller-stored totals and never looks at the balance list or at
     * rates.
     */
    public double getDisplayTotal() {
        if (StringUtils.isFiatCurrency(this.selectedWalletTotalCurrency)) {
            return this.totalFiatValue;
        }

        return this.totalValue;
    }

    public double getTotalFiatValue() {
        return this.totalFiatValue;
    }

    public String getTotalInstrumentId() {
        return this.totalInstrumentId;
    }

    public double getTotalValue() {
        return this.totalValue;
    }

    /**
     * The running sum starts at 0.0 and each case resets it before its loop, so only items of the
     * selected wallet kind contribute.
     */
    public double getWalletBalance() {
        double walletBalanceBTC = 0.0;
        // Switching on a null walletType throws NullPointerException, and any constant without a
        // case here returns 0.0.
        switch (this.walletType) {
            case BALANCE_WALLET:
                walletBalanceBTC = 0.0;
                for (CurrencyBalanceItem currencyBalanceItem : this.balances) {
                    walletBalanceBTC += StringUtils.getMultipliedValue(currencyBalanceItem.getBalance(), PriceCache.Companion.getCoinRate(currencyBalanceItem.getCurrency(), this.tradingMode));
                    // Only a positive trading-market balance is added, and it is priced at the
                    // rate of the item's trading market rather than the item's own currency.
                    if (currencyBalanceItem.getTradingMarketBalance() > 0.0) {
                        walletBalanceBTC += StringUtils.getMultipliedValue(currencyBalanceItem.getTradingMarketBalance(), PriceCache.Companion.getCoinRate(currencyBalanceItem.getTradingMarket(), this.tradingMode));
                    }
                }
                break;
            // The remaining cases each add one field per item, priced at the item's own currency
            // rate: available, withdrawable, position margin and unrealized PNL respectively.
            case AVAILABLE_WALLET:
                walletBalanceBTC = 0.0;
                for (CurrencyBalanceItem currencyBalanceItem2 : this.balances) {
                    walletBalanceBTC += StringUtils.getMultipliedValue(currencyBalanceItem2.getAvailable(), PriceCache.Companion.getCoinRate(currencyBalanceItem2.getCurrency(), this.tradingMode));
                }
                break;
            case WITHDRAWABLE_WALLET:
                walletBalanceBTC = 0.0;
                for (CurrencyBalanceItem currencyBalanceItem3 : this.balances) {
                    walletBalanceBTC += StringUtils.getMultipliedValue(currencyBalanceItem3.getAvailableWithdraw(), PriceCache.Companion.getCoinRate(currencyBalanceItem3.getCurrency(), this.tradingMode));
                }
                break;
            case TRADE_WALLET:
                walletBalanceBTC = 0.0;
                for (CurrencyBalanceItem currencyBalanceItem4 : this.balances) {
                    walletBalanceBTC += StringUtils.getMultipliedValue(currencyBalanceItem4.getPositionMargin(), PriceCache.Companion.getCoinRate(currencyBalanceItem4.getCurrency(), this.tradingMode));
                }
                break;
            case UPNL_WALLET:
                walletBalanceBTC = 0.0;
                for (CurrencyBalanceItem currencyBalanceItem5 : this.balances) {
                    walletBalanceBTC += StringUtils.getMultipliedValue(currencyBalanceItem5.getUnrealizedPNL(), PriceCache.Companion.getCoinRate(currencyBalanceItem5.getCurrency(), this.tradingMode));
                }
                break;
        }
        return walletBalanceBTC;
    }

    public String getWalletTotalCurrency() {
        return this.walletTotalCurrency;
    }

    public double getSelectedWalletBalance() {
        double walletBalance = getWalletBalance();

        // Only a case-insensitive "BTC" selection converts, passing the sum and the fallback rate
        // to StringUtils.getDividedValue. Every other selection, including the empty default, returns the
        // sum unchanged.
        if (this.selectedWalletTotalCurrency.equalsIgnoreCase("BTC")) {
            return StringUtils.getDividedValue(walletBalance, PriceCache.Companion.getRateWithFallback(this.tradingMode, true));
        }

        return walletBalance;
    }

    public OrderEnums.WalletType getWalletType() {
        return this.walletType;
    }

    public boolean isOptionsAvailable() {
        return this.optionsAvailable;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up in the next
     * computed total.
     */
    public void setBalances(ArrayList arrayList) {
        this.balances = arrayList;
    }

    public void setFiatSymbol(String str) {
        this.fiatSymbol = str;
    }

    public void setOptionsAvailable(boolean z) {
        this.optionsAvailable = z;
    }

    public void setSelectedWalletTotalCurrency(String str) {
        this.selectedWalletTotalCurrency = str;
    }

    public void setTotalFiatValue(double totalFiatValue) {
        this.totalFiatValue = totalFiatValue;
    }

    public void setTotalInstrumentId(String str) {
        this.totalInstrumentId = str;
    }

    public void setTotalValue(double d) {
        this.totalValue = d;
    }

    public void setTradingMode(String str) {
        this.tradingMode = str;
    }

    public void setWalletTotalCurrency(String str) {
        this.walletTotalCurrency = str;
    }

    /**
     * Takes effect on the next getWalletBalance call, since no earlier result is kept.
     */
    public void setWalletType(OrderEnums.WalletType walletType) {
        this.walletType = walletType;
    }

}

package com.zalvelio.forbittrex.modules.copytrading.domain.model;

/**
 * One copier account of the user: its broker account slot (0 while it is new), its alias and API
 * key state, whether it copies the master's spot or futures trades, whether it is paused or
 * virtual, how much each copied trade puts in (fiat per trade or a balance percentage), its
 * leverage, the order handling options, its risk limits, and the master it copies. The screens
 * read some values under more than one name; each name reads the one value.
 */
public class CTMECopierInfoItem {
    private int index;
    private String alias = "";
    private String apiKeyPrefix = "";
    private boolean hideUserApi;
    private boolean spotApiValid;
    private boolean futuresApiValid;
    private boolean copySpotEnabled = true;
    private boolean copyFuturesEnabled;
    private boolean paused;
    private boolean virtual;
    private double fiatPerTrade;
    private double balancePercent;
    private double leverage;
    private boolean useMasterLeverage;
    private boolean leverageCustom;
    private double maxOpenFiat;
    private int maxOpenPositions;
    private double maxLossFiat;
    private double maxLossPositionFiat;
    private String masterAlias = "";
    private String masterK5 = "";
    private boolean copyOnFilled;
    private boolean cancelUnfilledAtClose;

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }

    /** Saved copiers have a broker account slot. */
    public boolean isExisting() { return index > 0; }

    /** The market whose trades it copies. */
    public String tradingMode() { return copyFuturesEnabled ? "FUTURES" : "EXCHANGE"; }

    public String getAlias() { return alias; }
    public String alias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }

    public String getApiKeyPrefix() { return apiKeyPrefix; }
    public String getApiKey() { return apiKeyPrefix; }
    public void setApiKeyPrefix(String apiKeyPrefix) { this.apiKeyPrefix = apiKeyPrefix; }

    public boolean getHideUserApi() { return hideUserApi; }
    public void setHideUserApi(boolean hideUserApi) { this.hideUserApi = hideUserApi; }

    public boolean getSpotApiValid() { return spotApiValid; }
    public boolean isSpotValid() { return spotApiValid; }
    public void setSpotApiValid(boolean valid) { this.spotApiValid = valid; }

    public boolean getFuturesApiValid() { return futuresApiValid; }
    public boolean isFuturesValid() { return futuresApiValid; }
    public void setFuturesApiValid(boolean valid) { this.futuresApiValid = valid; }

    public boolean getCopySpotEnabled() { return copySpotEnabled; }
    public boolean getSpotEnabled() { return copySpotEnabled; }
    public boolean isSpotEnabled() { return copySpotEnabled; }
    public boolean isSpot() { return copySpotEnabled; }
    public void setCopySpotEnabled(boolean enabled) { this.copySpotEnabled = enabled; }

    public boolean getCopyFuturesEnabled() { return copyFuturesEnabled; }
    public boolean getFuturesEnabled() { return copyFuturesEnabled; }
    public boolean isFutures() { return copyFuturesEnabled; }
    public void setCopyFuturesEnabled(boolean enabled) { this.copyFuturesEnabled = enabled; }

    public boolean getPaused() { return paused; }
    public boolean isPaused() { return paused; }
    public boolean isPauseEnabled() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }

    public boolean isVirtual() { return virtual; }
    public boolean isVirtualEnabled() { return virtual; }
    public void setVirtual(boolean virtual) { this.virtual = virtual; }

    /** The fixed fiat amount of each copied trade, 0 when another balance type is used. */
    public double getFiatPerTrade() { return fiatPerTrade; }
    public double getFixedBalance() { return fiatPerTrade; }
    public double getBalancePerTrade() { return fiatPerTrade; }
    public void setFiatPerTrade(double value) { this.fiatPerTrade = value; }
    public void setFixedBalance(double value) { this.fiatPerTrade = value; }

    /** The balance percentage of each copied trade, 0 when another balance type is used. */
    public double getBalancePercent() { return balancePercent; }
    public double getCustomBalance() { return balancePercent; }
    public void setBalancePercent(double value) { this.balancePercent = value; }
    public void setCustomBalance(double value) { this.balancePercent = value; }

    /** The fixed leverage, 0 when the master's or the current one is used. */
    public double getLeverage() { return leverage; }
    public double getFixedLeverage() { return leverage; }
    public void setLeverage(double leverage) { this.leverage = leverage; }
    public void setFixedLeverage(double leverage) { this.leverage = leverage; }

    public boolean getUseMasterLeverage() { return useMasterLeverage; }
    public void setUseMasterLeverage(boolean value) { this.useMasterLeverage = value; }

    public boolean isLeverageCustom() { return leverageCustom; }
    public void setLeverageCustom(boolean value) { this.leverageCustom = value; }

    /** Leverage applies only to copied futures trades. */
    public boolean getCanUseLeverage() { return copyFuturesEnabled; }

    public double getMaxOpenFiat() { return maxOpenFiat; }
    public void setMaxOpenFiat(double value) { this.maxOpenFiat = value; }

    public int getMaxOpenPositions() { return maxOpenPositions; }
    public void setMaxOpenPositions(int value) { this.maxOpenPositions = value; }

    public double getMaxLossFiat() { return maxLossFiat; }
    public void setMaxLossFiat(double value) { this.maxLossFiat = value; }

    public double getMaxLossPositionFiat() { return maxLossPositionFiat; }
    public void setMaxLossPositionFiat(double value) { this.maxLossPositionFiat = value; }

    public String getMasterAlias() { return masterAlias; }
    public void setMasterAlias(String masterAlias) { this.masterAlias = masterAlias; }

    public String getMasterK5() { return masterK5; }
    public void setMasterK5(String masterK5) { this.masterK5 = masterK5; }

    public boolean copyOnFill() { return copyOnFilled; }
    public void setCopyOnFilled(boolean value) { this.copyOnFilled = value; }

    public boolean cancelUnfilled() { return cancelUnfilledAtClose; }
    public void setCancelUnfilledAtClose(boolean value) { this.cancelUnfilledAtClose = value; }
}

/*
 * Holds one leverage setting with its margin type, parsed from text or set directly, and renders
 * it as text.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import app.orders2.StringUtils;

public class LeverageItem {

    /**
     * Stays 1.0 when the string constructor rejects its input or when the no-argument constructor
     * is used.
     */
    double leverage = 1.0;
    String marginType = "";
    /**
     * No setter exists here, so these remain 0.0 unless same-package code or deserialization fills
     * them.
     */
    double longLeverage = 0.0d;
    double shortLeverage = 0.0d;

    public LeverageItem() {
    }

    /**
     * A string that fails StringUtils.hasNumericValue leaves leverage at its 1.0 default instead of
     * throwing.
     */
    public LeverageItem(String str) {
        if (StringUtils.hasNumericValue(str)) {
            this.leverage = Double.valueOf(str).doubleValue();
        }
    }

    public double getLeverage() {
        return this.leverage;
    }

    public String getFormattedLeverage() {
        return StringUtils.getDecimalFormattedAmount(this.leverage, 2, false);
    }

    /**
     * Uses Java's own double text, so 2.0 gives "2.0", unlike getFormattedLeverage, which goes
     * through StringUtils.
     */
    public String getLeverageString() {
        return String.valueOf(this.leverage);
    }

    public double getLongLeverage() {
        return this.longLeverage;
    }

    public String getMarginType() {
        return this.marginType;
    }

    public double getShortLeverage() {
        return this.shortLeverage;
    }

    public void setLeverage(double d) {
        this.leverage = d;
    }

    public void setMarginType(String str) {
        this.marginType = str;
    }
}

/*
 * Groups a market's position entries: one entry for non-hedge mode, and separate long and short
 * entries for hedge mode. The hedge flag decides which of them getPositionItem returns. Leverage
 * and margin mode are read from the default selection, which is the long entry in hedge mode.
 * mergeFrom forwards each slot to the matching slot of another item.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import app.orders2.OrderEnums
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType

class KTPositionInfoItem (val infoItem: ExchangeInfoItem)
{
    //Neutral mode
    var positionItem: KTPositionInfoEntryItem? = null

    //Hedge mode
    var longPositionItem: KTPositionInfoEntryItem? = null;
    var shortPositionItem: KTPositionInfoEntryItem? = null;

    var hedge: Boolean = false;

    /**
     * isLong matters only when hedge is true; otherwise the single entry is returned whatever is
     * passed.
     */
    fun getPositionItem(isLong: Boolean = true): KTPositionInfoEntryItem?
    {
        if(this.hedge)
        {
            if(isLong)
                return longPositionItem;
            else
                return shortPositionItem;
        }
        else
        {
            return this.positionItem;
        }
    }

    fun getLeverage(): String
    {
        // Uses the default selection, so in hedge mode the leverage comes from the long entry
        // only.
        val item: KTPositionInfoEntryItem? = this.getPositionItem();
        if (item != null)
        {
            return item.leverage;
        }

        return "";
    }

    fun getMarginModeType(): KTMarginModeType
    {
        val item: KTPositionInfoEntryItem? = this.getPositionItem()
        if (item != null) {
            val marginModeType: KTMarginModeType? = item.marginModeType
            if (marginModeType != null) {
                return marginModeType
            }
        }

        // Falls back to isolated when the selected entry is null.
        return KTMarginModeType(OrderEnums.MarginMode.ISOLATED)
    }

    /**
     * Only slots that are already non-null here are updated. A slot that is null here is not
     * created from the source. A null source or source slot reaches the entry's mergeFrom as null,
     * which returns without change. The hedge flag is not merged.
     */
    fun mergeFrom(positionItem: KTPositionInfoItem?)
    {
        val thisPositionItem: KTPositionInfoEntryItem? = this.positionItem;
        val thisLongPositionItem: KTPositionInfoEntryItem? = this.longPositionItem;
        val thisShortPositionItem: KTPositionInfoEntryItem? = this.shortPositionItem;

        thisPositionItem?.mergeFrom(positionItem?.positionItem);
        thisLongPositionItem?.mergeFrom(positionItem?.longPositionItem);
        thisShortPositionItem?.mergeFrom(positionItem?.shortPositionItem);
    }
}

/*
 * Marks exchange-info entries as open to isolated margin trading, using the isolated-symbol list
 * its request returns. It holds the spot exchange-info subscriber only to reach that subscriber's
 * repository and emits nothing downstream itself. The flag set here is what TickerOnSubscribe
 * checks before serving a MARGIN_ISO ticker.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginIsoExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.util.ArrayList;

import rx.Subscriber;

class MarginIsoExchangeInfoSubscriber extends Subscriber {

    /**
     * Constructor
     *
     * @param spotSubscriber Subscriptor que lanzó esta consulta
     */
    MarginIsoExchangeInfoSubscriber(SpotExchangeInfoSubscriber spotSubscriber) {
        this.spotSubscriber = spotSubscriber;
    }

    final SpotExchangeInfoSubscriber spotSubscriber;

    public void handleExchangeInfo(ArrayList isolatedSymbols) {
        if (isolatedSymbols != null) {
            // Each symbol is looked up under the EXCHANGE type; symbols with no entry are skipped,
            // not created.
            for (BNCMarginIsoExchangeInfoResponse item : (ArrayList<BNCMarginIsoExchangeInfoResponse>) isolatedSymbols) {
                ExchangeInfoItem edi = OrdersRepository.fetchExchangeInfo(spotSubscriber.exchangeInfoOnSubscribe.repository, item.getSymbol(), "EXCHANGE");
                if (edi != null) {
                    edi.setIsoMarginTradingAllowed(true);
                }
            }
        } else {
            // A null list falls back to the repository's default label, split on "/", with each
            // part looked up on its own.
            String[] labels = OrdersRepository.getDefaultLabel().split("/");
            for (String label : labels) {
                ExchangeInfoItem edi = OrdersRepository.fetchExchangeInfo(spotSubscriber.exchangeInfoOnSubscribe.repository, label, "EXCHANGE");
                if (edi != null) {
                    edi.setIsoMarginTradingAllowed(true);
                }
            }
        }
    }

    /**
     * Nothing happens on completion, since all the work is done in onNext or onError.
     */
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // Errors apply the same default-label fallback. The downstream is left to the futures
        // subscriber, which emits the merged maps (the isolated-margin list needs a key, which a
        // first start does not have).
        String[] labels = OrdersRepository.getDefaultLabel().split("/");
        for (String label : labels) {
            ExchangeInfoItem edi = OrdersRepository.fetchExchangeInfo(spotSubscriber.exchangeInfoOnSubscribe.repository, label, "EXCHANGE");
            if (edi != null) {
                edi.setIsoMarginTradingAllowed(true);
            }
        }
    }

    @Override
    public void onNext(Object o) {
        handleExchangeInfo((ArrayList) o);
    }

}

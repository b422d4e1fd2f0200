/*
 * Merges the futures account response into open positions that have already been built, then hands
 * the finished list downstream. PositionsSubscriber creates this object with its own position list
 * and subscribes it to the account request, so this class reads that subscriber's loader, market
 * type and downstream subscriber. Each open position is matched to an account row with a positive
 * entry price, the same symbol and, when the repository check on the market type passes, the same
 * long or short side. Margin figures are then copied in different ways for coin-margined versus
 * other markets and for isolated versus cross margin. The list is sorted and emitted with an error
 * slot, followed by completion, while a failed account request still emits the unmerged list.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;
import java.util.Collections;

import rx.Subscriber;

class FuturesBalanceSubscriber extends Subscriber {
    /**
     * Supplies the market type, the repository and the downstream subscriber that receives the
     * final pair.
     */
    final PositionsSubscriber positionsSubscriber;
    /**
     * Positions built by PositionsSubscriber, updated in place; the same list object is sorted and
     * emitted, so no copy is made.
     */
    final ArrayList openPositions;

    FuturesBalanceSubscriber(PositionsSubscriber positionsSubscriber, ArrayList openPositions) {
        this.positionsSubscriber = positionsSubscriber;
        this.openPositions = openPositions;
    }

    @Override
    public void onNext(Object _balanceResponse) {
        BNCFuturesBalanceResponse balanceResponse = (BNCFuturesBalanceResponse) _balanceResponse;
        GenericError error = null;
        // A null response skips all merging and yields a new GenericError next to the unchanged
        // positions.
        if (balanceResponse != null) {
            if (balanceResponse.getAssets() != null) {
                // Only account rows with a positive entry price are kept for matching, so flat
                // rows with entry price 0 cannot overwrite an open position's figures.
                ArrayList<BNCFuturesBalanceResponse.AssetResponsePositions> openAssetPositions =
                        new ArrayList<>();
                for (BNCFuturesBalanceResponse.AssetResponsePositions assetPosition : balanceResponse.getPositions()) {
                    if (assetPosition.getEntryPrice() > 0) {
                        openAssetPositions.add(assetPosition);
                    }
                }

                for (OpenPositionResponse openPosition : (ArrayList<OpenPositionResponse>) openPositions) {
                    for (BNCFuturesBalanceResponse.AssetResponsePositions assetResponsePosition : openAssetPositions) {
                        String openPositionSymbol = openPosition.getSymbol();
                        // Side matching defaults to true, so when the repository check fails or
                        // the row has no position side, the symbol alone decides the match.
                        boolean isSameSideCondition = true;
                        if (positionsSubscriber.loader.repository.isTradableSymbol(positionsSubscriber.marketType)) {
                            if (assetResponsePosition.getPositionSide() != null) {
                                // A buy position only matches a LONG row and a sell only a SHORT
                                // row; for example, a sell on a symbol skips that symbol's LONG
                                // row and goes on to its SHORT row.
                                if (openPosition.isBuy() && assetResponsePosition.getPositionSide().equalsIgnoreCase("LONG")) {
                                    isSameSideCondition = true;
                                } else if (!openPosition.isBuy() && assetResponsePosition.getPositionSide().equalsIgnoreCase("SHORT")) {
                                    isSameSideCondition = true;
                                } else {
                                    isSameSideCondition = false;
                                }
                            }
                        }
                        // The first matching row wins, and the break after this block stops the
                        // inner loop even if later rows would also match.
                        if (assetResponsePosition.getSymbol().equalsIgnoreCase(openPositionSymbol) && isSameSideCondition) {
                            if (assetResponsePosition.getEntryPrice() > 0) {
                                // Any exception while merging is swallowed, leaving this position
                                // with whatever fields were set before it was thrown.
                                try {
                                    if (positionsSubscriber.marketType.equalsIgnoreCase("FUT_COIN_M")) {
                                        // Coin-margined isolated: available balance comes from the
                                        // asset entry named by the margin asset, and remaining
                                        // balance is total minus this row's position initial
                                        // margin, e.g. total 1.5 minus 0.4 gives 1.1.
                                        if (assetResponsePosition.isIsolated()) {
                                            for (BNCFuturesBalanceResponse.AssetResponseObject assetResponseObject : balanceResponse.getAssets()) {
                                                if (assetResponseObject.getAsset().equalsIgnoreCase(openPosition.getMarginAsset())) {
                                                    openPosition.setAvailableBalance(assetResponseObject.getAvailableBalance());
                                                    break;
                                                }
                                            }
                                            openPosition.setRemainingBalance(openPosition.getTotalBalance()-assetResponsePosition.getPositionInitialMargin());
                                            openPosition.setInitialMargin(assetResponsePosition.getInitialMargin());
                                        } else {
                                            // Coin-margined cross: margin balance comes from the
                                            // margin asset's entry, wallet balance from this row's
                                            // isolated wallet field, and available balance from
                                            // the account-wide figure.
                                            for (BNCFuturesBalanceResponse.AssetResponseObject assetResponseObject : balanceResponse.getAssets()) {
                                                if (assetResponseObject.getAsset().equalsIgnoreCase(openPosition.getMarginAsset())) {
                                                    openPosition.setMarginBalance(assetResponseObject.getMarginBalance());
                                                    break;
                                                }
                                            }
                                            openPosition.setWalletBalance(assetResponsePosition.getIsolatedWallet());
                                            openPosition.setAvailableBalance(balanceResponse.getAvailableBalance());
                                            // Initial margin is summed over every open row with
                                            // the same symbol, so both hedge legs count; e.g. a
                                            // LONG row at 0.3 and a SHORT row at 0.2 give 0.5.
                                            double positionAmount = 0;
                                            for (BNCFuturesBalanceResponse.AssetResponsePositions assetResponsePositions : balanceResponse.getPositions()) {
                                                if (assetResponsePositions.getSymbol().equalsIgnoreCase(openPositionSymbol) && assetResponsePositions.getEntryPrice() > 0) {
                                                    positionAmount += assetResponsePositions.getInitialMargin();
                                                }
                                            }
                                            openPosition.setInitialMargin(positionAmount);
                                        }
                                    } else {
                                        // Other markets, cross margin: margin balance comes from
                                        // the asset entry named by the position's margin asset,
                                        // and initial margin again sums every open row of the
                                        // symbol.
                                        if (!assetResponsePosition.isIsolated()) {
                                            for (BNCFuturesBalanceResponse.AssetResponseObject assetResponseObject : balanceResponse.getAssets()) {
                                                if (assetResponseObject.getAsset().equalsIgnoreCase(openPosition.getMarginAsset())) {
                                                    openPosition.setMarginBalance(assetResponseObject.getMarginBalance());
                                                    break;
                                                }
                                            }
                                            openPosition.setWalletBalance(assetResponsePosition.getIsolatedWallet());
                                            double positionAmount = 0;
                                            for (BNCFuturesBalanceResponse.AssetResponsePositions assetResponsePositions : balanceResponse.getPositions()) {
                                                if (assetResponsePositions.getSymbol().equalsIgnoreCase(openPositionSymbol) && assetResponsePositions.getEntryPrice() > 0) {
                                                    positionAmount += assetResponsePositions.getInitialMargin();
                                                }
                                            }
                                            openPosition.setInitialMargin(positionAmount);
                                        } else {
                                            // Other markets, isolated margin: remaining balance
                                            // subtracts both open-order and position initial
                                            // margin from the total, e.g. 100 − 5 − 20 = 75.
                                            openPosition.setAvailableBalance(balanceResponse.getAvailableBalance());
                                            openPosition.setRemainingBalance(openPosition.getTotalBalance()-assetResponsePosition.getOpenOrderInitialMargin()-assetResponsePosition.getPositionInitialMargin());
                                            openPosition.setInitialMargin(assetResponsePosition.getInitialMargin());
                                        }
                                    }
                                    double quantity = openPosition.getQuantity();
                                    double investment = openPosition.getInvestment();
                                    // Rentability is investment over quantity as a percentage,
                                    // e.g. investment 2 and quantity 40 give 5.0; a zero or
                                    // negative quantity yields 0 instead of dividing.
                                    double rentability = quantity > 0 ? (investment / quantity) * 100.00 : 0;
                                    openPosition.setRentability(rentability);
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            error = new GenericError();
        }

        // Sorting runs on both outcomes, including a null response, using a comparator instance
        // created from the repository's inner class.
        Collections.sort(openPositions,positionsSubscriber.loader.repository.new OpenPositionComparator());

        // The positions and the error travel together as one pair, and completion follows right
        // away, which is why onCompleted below does nothing.
        positionsSubscriber.subscriber.onNext(new Pair<ArrayList, GenericError>(openPositions, error));
        positionsSubscriber.subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // A failed account request is not reported as an error: the positions built so far are
        // emitted unmerged and unsorted with a null error.
        positionsSubscriber.subscriber.onNext(new Pair<ArrayList, GenericError>(openPositions, null));
        positionsSubscriber.subscriber.onCompleted();
    }
}

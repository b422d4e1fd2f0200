package com.zalvelio.forbittrex.modules.trading.domain.repository;

import rx.Subscriber;

/** Reports the leverage answer as MarginTypeResultSubscriber reports the margin type's. */
class LeverageResultSubscriber extends MarginTypeResultSubscriber {

    LeverageResultSubscriber(LeverageOnSubscribe leverage, Subscriber<? super MarginTypePartialResult> subscriber,
                             String logMessage) {
        super(leverage, subscriber, logMessage);
    }
}

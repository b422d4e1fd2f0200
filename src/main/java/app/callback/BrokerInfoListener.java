package app.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

/**
 * Hands back the broker info of the selected account.
 */
public interface BrokerInfoListener {
    void onResult(BrokerInfoItem data);
}

package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The user's futures margin, shown by the trading screen. Callers pass it on whole; no member of it is read yet.
 */
public class UserMargin {
}

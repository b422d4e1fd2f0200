package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

/**
 * A margin order's side effect (one of OrderConstants.sideEffectTypes: NORMAL, AUTO_BORROW,
 * AUTO_REPAY).
 */
class KTSideEffectType(val type: String)

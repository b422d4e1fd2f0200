package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * A closed futures position of the position history. Callers pass it on whole; no member of it is read yet.
 */
public class PositionHistoryResponse {
}

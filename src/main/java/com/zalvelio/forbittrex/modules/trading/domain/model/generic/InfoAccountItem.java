package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * A saved account, known by the slot its API keys are stored under.
 */
public class InfoAccountItem {
    final int id;

    public InfoAccountItem(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

package app.ui;

/** A section that shows the trading content of one trading mode (markets, trading, orders, wallet). */
public class ContentFragment extends BaseHiltFragment {
}

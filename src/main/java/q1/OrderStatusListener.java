/*
 * Callbacks that report order status changes and bracket loading.
 */
package q1;

public interface OrderStatusListener {
    void onOrderUpdated(String orderId, String status, boolean isFinal);
    void onLoadStart();
    void onLoadEnd();
}

/*
 * Callbacks that deliver notification lists, the unread count and badge changes, and open, close
 * and dismiss events.
 */
package q1;

import java.util.ArrayList;

public interface NotificationListener {
    void onNotificationsLoaded(ArrayList unread, String clearAll, boolean hasUnread, int count);
    void onNotificationsCleared(ArrayList remaining);
    void onBadgeChanged(int badgeCount, boolean hasUnread);
    void onOpen();
    void onAlertDismissed();
    void onClose();
}

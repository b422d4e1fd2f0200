package connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, from Android's ConnectivityManager. Request
 * error handlers ask it to tell a server failure from a missing connection.
 */
public class ConnectionChecker {

    private static ConnectionChecker instance;

    private final Context context;

    private ConnectionChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConnectionChecker getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionChecker(context);
        }
        return instance;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}

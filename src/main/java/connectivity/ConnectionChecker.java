package connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import settings.AppSettings2;

/**
 * Tells whether the device has a connected network, from Android's ConnectivityManager. Request
 * error handlers ask it to tell a server failure from a missing connection; the streams listen to
 * it to close and reopen with the network.
 */
public class ConnectionChecker {

    /** Told when a network with internet access comes, goes or changes its capabilities. */
    public interface Listener {
        void onNetworkChanged();

        void onNetworkAvailable();

        void onNetworkLost();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean watching;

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

    /** For code without a context: the checker on the context the Application started AppSettings2 with. */
    public static ConnectionChecker getInstance() {
        return getInstance(AppSettings2.getInstance().getContext());
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (watching || manager == null) return;
        watching = true;
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        manager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                for (Listener l : listeners) l.onNetworkAvailable();
            }

            @Override
            public void onLost(Network network) {
                for (Listener l : listeners) l.onNetworkLost();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                for (Listener l : listeners) l.onNetworkChanged();
            }
        });
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}

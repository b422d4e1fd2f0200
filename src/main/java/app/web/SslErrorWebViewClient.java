package app.web;

import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.zalvelio.forbittrex.R;

/**
 * A web view client that asks the user what to do when a page's certificate fails: the page goes
 * on loading only if the user chooses to continue.
 */
public class SslErrorWebViewClient extends WebViewClient {

    private final Context context;

    public SslErrorWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.ssl_error_message)
                .setPositiveButton(R.string.ssl_error_continue, (dialog, which) -> handler.proceed())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> handler.cancel())
                .setOnCancelListener(dialog -> handler.cancel())
                .show();
    }
}

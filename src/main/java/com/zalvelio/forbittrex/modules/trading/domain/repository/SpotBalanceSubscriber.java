/*
 * Turns the outcome of a spot balance request into a credential verdict for a waiting subscriber.
 * A non-null response stores the key and secret and starts broker and exchange info loading. When
 * saved credentials exist for the account key, it also authenticates the repository with them. The
 * connected setting is then refreshed and one Pair of validity and null error is emitted before
 * completion. An error either triggers one session reset and a new checkCredentials run per
 * subscriber after an SSL handshake failure, or is mapped to a GenericError message, and the retry
 * set is static to this class.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;

import connectivity.ConnectionChecker;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

import app.orders2.StringUtils;
import managers.SessionManager;
import settings.AppSettings2;

/**
 * Credential check on the balance call: it emits exactly one Pair of validity and error, then
 * completes, except after a first SSL handshake failure, where a new check reports instead.
 */
class SpotBalanceSubscriber extends Subscriber {
  //region VARIABLES&CONSTANTS
  CredentialsCheck outer;
  Subscriber subscriber;
  /**
   * Weakly keyed, synchronized record of subscribers that already had their handshake retry; add
   * returns false for members, which blocks a second retry.
   */
  private static final Set<Subscriber> retriedSubscribers =
      Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Subscriber, Boolean>()));
  //endregion

  //region CONSTRUCTOR
  SpotBalanceSubscriber(CredentialsCheck outer, Subscriber subscriber) {
    this.outer = outer;
    this.subscriber = subscriber;
  }
  //endregion

  public void onBalanceResponse(BNCBalanceResponse response) {
    //region CHECK CREDENTIALS

    // a balance response means the credentials are valid
    Boolean isValid = Boolean.FALSE;
    // A null response counts as invalid, so no credentials are stored and the Pair carries false.
    if (response != null) isValid = Boolean.TRUE;

    // The repository's initialized flag follows the verdict before anything is stored.
    OrdersRepository.setInitialized(outer.repository, isValid);

    if (isValid) {
      // store credentials only if they are valid
      AppSettings2.getInstance(OrdersRepository.getContext(outer.repository)).setApiKey(outer.apiKey);
      AppSettings2.getInstance(OrdersRepository.getContext(outer.repository)).setApiSecret(outer.apiSecret);

      outer.repository.requestDefaultBrokerInfo(null);
      // After these requests, saved credentials found for the key through toAccountKey are used to
      // authenticate the repository.
      outer.repository.requestExchangeInfoLocally();

      // only for keys that are already stored
      if (AppSettings2.getInstance(OrdersRepository.getContext(outer.repository)).isCredentialSaved(StringUtils.toAccountKey(outer.apiKey)))
        OrdersRepository.authenticate(outer.repository, AppSettings2.getInstance(OrdersRepository.getContext(outer.repository)).getCredentialsFor(StringUtils.toAccountKey(outer.apiKey)));
    }

    // Runs for both valid and invalid responses, after the steps above.
    AppSettings2.getInstance(OrdersRepository.getContext(outer.repository)).setConnected(OrdersRepository.isConnected(outer.repository));
    subscriber.onNext(new Pair<>(isValid, null));
    subscriber.onCompleted();
    //endregion
  }

  @Override
  public void onError(Throwable error) {
    //region CHECK CREDENTIALS ERROR

    //region VARIABLES&CONSTANTS
    GenericError exchangeError = new GenericError();
    String errorJsonStr;
    //endregion

    // on a first handshake failure reset the session and check again
    if (error instanceof SSLHandshakeException && retriedSubscribers.add(subscriber)) {
      // The session is cleared and orders refreshed before checking again; returning leaves the
      // subscriber open so the new check emits the result.
      SessionManager.getInstance(OrdersRepository.getContext(outer.repository)).clearSession();
      OrdersRepository.refreshOrders(outer.repository);
      outer.checkCredentials(subscriber);
      return;
    }

    // Dropping the mark after a final failure lets a later check retry a handshake failure once
    // more.
    retriedSubscribers.remove(subscriber);

    // Non-HTTP errors, including a repeated handshake failure, produce an error Pair with no
    // message set.
    if (error instanceof HttpException) {
      HttpException httpError = (HttpException) (error);
      // offline: report a connection error
      if (!ConnectionChecker.getInstance(OrdersRepository.getContext(outer.repository)).isConnected()) exchangeError.setMessage(OrdersRepository.getContext(outer.repository).getString(R.string.connection_error));

      else {
        if (httpError.code() != 200) {
          // A code starting with 5, for example 502, gives the server-down message; other non-200
          // codes read the JSON body.
          if (String.valueOf(httpError.code()).startsWith("5")) exchangeError.setMessage("Binance API server down. Please try again later.");
          else {
            try {
              // Failures reading the body, parsing it or finding its msg field are caught, leaving
              // the message unset.
              errorJsonStr = httpError.response().errorBody().string();
              JSONObject errorObj = new JSONObject(errorJsonStr);
              if (errorObj.getString("msg").contains("1000ms ahead"))
                exchangeError.setMessage("Server time sync error. As a Binance requirement, your device datetime should be syncronized with the Internet. Please update it at your device system settings, restart your device and try again.");
              else {
                String keysDetail = "API Key: " + outer.apiKey + "\n";
                exchangeError.setMessage("API Keys not valid, please check them\n" + keysDetail
                    + "(" + errorObj.getString("msg") + ")");
              }

            }
            catch (Exception err) {
            }
          }
        }
      }
    }

    AppSettings2.getInstance(OrdersRepository.getContext(outer.repository)).setConnected(OrdersRepository.isConnected(outer.repository));
    // Validity is always false on this path, whether or not a message was set.
    subscriber.onNext(new Pair<>(Boolean.FALSE, exchangeError));
    subscriber.onCompleted();
    //endregion
  }

  @Override
  public void onNext(Object o) {
    // A response of another type fails here with ClassCastException.
    onBalanceResponse((BNCBalanceResponse) o);
  }

  /**
   * The downstream subscriber is completed by the handlers, not by upstream completion.
   */
  @Override
  public void onCompleted() {
  }
}

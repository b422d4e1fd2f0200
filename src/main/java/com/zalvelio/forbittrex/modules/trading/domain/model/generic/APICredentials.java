package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One exchange API key: key, secret and passphrase, with the account it belongs to (account id,
 * the stored key slot, trading mode, exchange, label, user id). Valid when key and secret are set.
 */
public class APICredentials {
    String apiKey = "";
    String apiSecret = "";
    String apiPassphrase = "";
    String mode;
    String accountId;
    int accountType;
    String exchange;
    String label;
    String userId;

    public APICredentials() {
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public String getApiPassphrase() {
        return apiPassphrase;
    }

    public void setApiPassphrase(String apiPassphrase) {
        this.apiPassphrase = apiPassphrase;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /** The stored key slot these credentials come from. */
    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The key, secret and passphrase under the short names the credential sheets read. */
    public String key() {
        return apiKey;
    }

    public String secret() {
        return apiSecret;
    }

    public String passphrase() {
        return apiPassphrase;
    }

    public boolean isValid() {
        return apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty();
    }

    /** The REST base URL the key is used on: the futures host or the spot host. */
    public String getApiUrl(boolean isFutures) {
        return isFutures ? "https://fapi.binance.com/" : "https://api.binance.com/";
    }
}

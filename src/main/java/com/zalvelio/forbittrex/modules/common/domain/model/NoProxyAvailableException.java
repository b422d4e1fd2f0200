package com.zalvelio.forbittrex.modules.common.domain.model;

import java.io.IOException;

/**
 * Raised when a request has to go through a proxy and none is available. An IOException, so an
 * OkHttp interceptor can throw it and the caller's onError receives it.
 */
public class NoProxyAvailableException extends IOException {

    public NoProxyAvailableException() {
        super("No proxy available");
    }
}

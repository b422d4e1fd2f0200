package com.zalvelio.forbittrex.modules.settings.domain.model;

/**
 * The result of connecting to the billing service before a purchase check; stored per product
 * once the check has run. Callers create and pass it on; no member of it is read yet.
 */
public class ConnectivityAux {
}

package com.android.billingclient.api;

/**
 * Stands in for Play Billing's details of a product on sale. With no store behind the stand-in,
 * none is ever found, and the app reads none of its members.
 */
public class ProductDetails {
}

// Stand-in for Google Play Billing's BillingResult: a response code with Play's values.
package com.android.billingclient.api;

public final class BillingResult { private final int code; BillingResult(int c){ code=c; } public int getResponseCode(){ return code; } }

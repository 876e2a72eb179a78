/*
 * Stand-in for a Google Mobile Ads request: no ad service is reachable here, so a request carries
 * nothing. ERROR_CODE_NETWORK_ERROR is the code that the stand-in ads report on every load.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

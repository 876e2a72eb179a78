/*
 * Stand-in for the Google Mobile Ads listener: no ad service is reachable here. The stand-in ads
 * only ever call onAdFailedToLoad; the other callbacks are there for listeners to override.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}

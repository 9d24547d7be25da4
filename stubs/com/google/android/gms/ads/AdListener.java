// Stand-in for the ad service (not the real SDK): only the members this app calls.
package com.google.android.gms.ads;

public class AdListener {
    /** Called when an ad that was shown closes. */
    public void onAdClosed() {
    }
}

/*
 * When an interstitial closes, asks the activity to load the next ad and unpauses the engine.
 */
package com.talrivel.swapit;

import com.google.android.gms.ads.AdListener;

class AdStateListener extends AdListener {
 final GameActivity activity;

 AdStateListener(GameActivity activity) {
  this.activity = activity;
 }

 @Override
 public void onAdClosed() {
  activity.requestAd();
  activity.engine.paused = false;
 }
}

package com.talrivel.swapit;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class GameActivity extends Activity
{
 private TouchGLSurfaceView gameView;
 GameController engine;

 // ad timer

 private long lastAdTime;

 private InterstitialAd interstitialAd;
 
 public void initAds() {
  interstitialAd = new InterstitialAd(this);
  interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
  interstitialAd.setAdListener(new AdStateListener(this));
  requestAd();
  lastAdTime = SystemClock.uptimeMillis();
 }

 public void requestAd() {
  AdRequest adRequest = new AdRequest.Builder().build();
  interstitialAd.loadAd(adRequest);
 }

 // shows an interstitial at most once every two minutes
 public void showAdIfDue() {
  // uptimeMillis does not advance during deep sleep, so time with the screen off does not count
  // toward the 120000 ms gap.
  if (SystemClock.uptimeMillis() - lastAdTime >= 120000L) {
   // The engine is paused before the ad shows. AdStateListener.onAdClosed() clears the flag again
   // after reloading.
   engine.paused = true;
   // The timer is reset even when no ad is loaded. A missing ad therefore pushes the next attempt
   // back by another two minutes.
   lastAdTime = SystemClock.uptimeMillis();
   if (interstitialAd.isLoaded())
    interstitialAd.show();
   else
    engine.paused = false;
  }
 }

 // the engine gets the back key first
 
 @Override
 public void onBackPressed() {
  // While the engine handles the back key, it is swallowed and the activity stays open.
  if (engine.onBackPressed())
   return;
  else
   super.onBackPressed();
 }
 
 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  Window w = getWindow();
  w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // fullscreen
  w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
  // requestFeature must run before setContentView, or Android throws.
  w.requestFeature(Window.FEATURE_NO_TITLE);  // no title
  engine = new GameController(this);
  gameView = new TouchGLSurfaceView(engine, new GameRenderer(engine));
  setContentView(gameView);
 }

 @Override
 protected void onDestroy()
 {
  engine.release();
  engine.sounds.release();
  super.onDestroy();
 }

 @Override
 public boolean onKeyDown(int keyCode, KeyEvent msg)
 {
  engine.onKeyDown(keyCode, msg);
  // The engine only observes keys. The default handling still runs after it.
  return super.onKeyDown(keyCode, msg);
 }

 @Override
 public boolean onKeyUp(int keyCode, KeyEvent msg)
 {
  engine.onKeyUp(keyCode, msg);
  return super.onKeyUp(keyCode, msg);
 }

 @Override
 public void onPause()
 {
  gameView.onPause();
  engine.onPause();
  engine.paused = true;
  super.onPause();
 }

 @Override
 public void onResume()
 {
  gameView.onResume();
  engine.onResume();
  engine.paused = false;
  super.onResume();
 }
}

/*
 * Shows the main menu, with an optional timed intro first. While intro is true, updateFade runs a
 * 4000 ms animation: the logo halves appear at 1000 and 2000 ms with particle bursts and sounds
 * and wobble through menuWobble. At the end the menu music starts and ads are set up on the UI
 * thread. After the intro, phase drives the menu: 0 takes taps, 1 dims the scene, 2 cycles fading
 * credit pages, and 3 fades back. A tapped button's action waits in selectedAction until the
 * fade-out ends.
 */
package com.talrivel.swapit;

import javax.microedition.khronos.opengles.GL10;

public class MenuScene extends Screen {

 private MenuItem exitButton;
 private MenuItem playButton, continueButton;
 private TintedPanel soundIcon, musicIcon, creditsIcon;
 private ScrollingBackground scrollingBackground;
 private TextRenderer creditsText;
 private MenuItem creditsExitButton;

 private MenuAction selectedAction; 
 private int creditsIndex;
 /**
  * 0 is the menu, 1 dims toward the credits, 2 shows the credits and 3 fades back to 0.
  */
 private int phase = 0;

 /**
  * During the intro this counts milliseconds since the start. Afterwards it is reused to time each
  * credit page.
  */
 private int timer = 0;
 private boolean intro = true;
 private int introStage = 0;

 /**
  * Only filled when intro is true; every use is guarded by intro or by introStage, which only
  * advances during the intro.
  */
 private Particle[] particles = new Particle[50];

 /**
  * Read once here; without a save the continue button is drawn clear and grey and cannot be
  * selected.
  */
 private boolean hasSave;

 /**
  * All three credit lines take this array as their colour, so writing it fades them together.
  */
 private int[] fadeLevels = new int[4];

 private float menuWobble;  // cosine perturbation applied to logo scale

 public MenuScene(GameController game, boolean intro) {
  super(game);
  this.intro = intro;

  if (intro)
   for (int i = 0; i < 50; ++i) {
    particles[i] = new Particle();
   }

  // getFileStreamPath resolves the name in the app's private files directory.
  hasSave = game.context.getFileStreamPath("currentGame").exists();
  scrollingBackground = new ScrollingBackground(game);
  continueButton = new MenuItem(640, 370, hasSave? GameController.BROWN : GameController.CLEAR, game.context.getString(R.string.mainMenuContinue), hasSave? GameController.WHITE : GameController.GRAY_27, false);
  playButton = new MenuItem(640, 243, GameController.BROWN, game.context.getString(R.string.mainMenuPlay), GameController.WHITE, false);
  exitButton = new MenuItem(640, 116, GameController.BROWN, game.context.getString(R.string.mainMenuExit), GameController.WHITE, false);
  // musicIcon toggles game.musicEnabled. soundIcon toggles game.sounds.enabled.
  musicIcon = new TintedPanel(TextureAtlas.iconMusic, 60, 60, GameController.GRAY_27);
  soundIcon = new TintedPanel(TextureAtlas.iconSound, 160, 60, GameController.GRAY_27);
  creditsIcon = new TintedPanel(TextureAtlas.iconAbout, 1220, 60, GameController.GRAY_27);
  
  creditsText = new TextRenderer(3);
  creditsText.lines[0] = new TextLine(creditsText, TextureAtlas.largeFont, -8, 640, 468, 0, fadeLevels, "");
  creditsText.lines[1] = new TextLine(creditsText, TextureAtlas.smallFont, -9, 640, 408, 0, fadeLevels, "");
  creditsText.lines[2] = new TextLine(creditsText, TextureAtlas.smallFont, -9, 640, 368, 0, fadeLevels, "");

  creditsExitButton = new MenuItem(640, 280, GameController.BLUE, game.context.getString(R.string.creditsExit), GameController.WHITE, false);

  if (drawn) startFadeIn();
 }

 @Override
 public void onEnter() {
  // After the intro, it starts the menu music if none is playing; during the intro the music
  // starts at the 4000 ms mark instead.
  if (!intro && (game.music == null || !game.music.isPlaying()))
   game.playMusic("music/menu.mp3", true);
 }

 @Override
 public void updateFade(int dt) {
  scrollingBackground.update(dt);
  super.updateFade(dt);

  if (intro) {
   timer += dt;

   // Each stage fires once as the timer passes 1000 ms. Positions are shifted << 16 into 16.16
   // fixed point; x falls in 410..709, around the first logo half at 560.
   if (introStage == 0 && timer > 1000) {
    introStage = 1;
    for (int i = 0; i < 50; ++i) {
     particles[i].startX = (game.random.nextInt(300) + 410) << 16;
     particles[i].startY = (game.random.nextInt(60) + 530) << 16;
     particles[i].offsetX = (game.random.nextInt(200) - 100) << 16;
     particles[i].offsetY = (game.random.nextInt(200) - 100) << 16;
     particles[i].reset(game);
    }
    game.sounds.playSound(1);
   }

   if (introStage == 1 && timer > 2000) {
    introStage = 2;
    for (int i = 0; i < 50; ++i) {
     // The second burst uses x in 790..849, around the second logo half at 820.
     particles[i].startX = (game.random.nextInt(60) + 790) << 16;
     particles[i].startY = (game.random.nextInt(60) + 500) << 16;
     particles[i].offsetX = (game.random.nextInt(200) - 100) << 16;
     particles[i].offsetY = (game.random.nextInt(200) - 100) << 16;
     particles[i].reset(game);
    }
    game.sounds.playSound(2);
   }

   // Clamping at 4000 drives menuWobble to exactly 0, and clearing intro makes this run once.
   // runOnUiThread makes initAds run on the UI thread.
   if (timer > 4000) {
    timer = 4000;
    intro = false;
    game.playMusic("music/menu.mp3", true);
    game.activity.runOnUiThread(new Runnable() {
     @Override
     public void run() {
      game.activity.initAds();
     }
    });
   }

   // The amplitude shrinks linearly to 0 at 4000 ms. For example, at timer 1000 it is 3000 /
   // 35000, about 0.086, times cos(10).
   menuWobble = (4000 - timer) / 35000.0f * (float)Math.cos(timer / 100.0f);

   if (introStage > 0)
    for (int i = 0; i < 50; ++i) {
     particles[i].update(dt);
    }
  } else {
   // As in LevelPackScene, the fade-out is cut at 32768 and marked done, so the credits appear
   // over a dimmed menu.
   if (phase == 1 && fadingOut && fadeAlpha > 32768) {
    fadingOut = false;
    fadeDone = true;
    fadeAlpha = 32768;
    phase = 2;
   } else if (phase == 2) {
    // At timer 0, set when credits open, or past 4000 ms, the next page loads. creditsIndex 0..4
    // picks the page, and 5 wraps back to the first. Pages 1, 3 and 4 change only some lines and
    // keep the rest from the page before.
    if (timer == 0 || timer > 4000) {
     timer = 0;

     if (creditsIndex == 5 || creditsIndex == 0) {
      creditsIndex = 0;
      creditsText.lines[0].setText(game.context.getString(R.string.creditsTitleProgramming));
      creditsText.lines[1].setText(game.context.getString(R.string.creditsProgramming));
      creditsText.lines[2].setText("");
     } else if (creditsIndex == 1) {
      creditsText.lines[0].setText(game.context.getString(R.string.creditsTitleGraphics));
     } else if (creditsIndex == 2) {
      creditsText.lines[0].setText(game.context.getString(R.string.creditsTitleMusic));
      creditsText.lines[1].setText(game.context.getString(R.string.creditsMusicMenu));
      creditsText.lines[2].setText(game.context.getString(R.string.creditsMusicWeb));
     } else if (creditsIndex == 3) {
      creditsText.lines[1].setText(game.context.getString(R.string.creditsMusicIngame));
     } else if (creditsIndex == 4) {
      creditsText.lines[1].setText(game.context.getString(R.string.creditsMusicSuccess));
     }
     ++creditsIndex;
    } else if (timer <= 1000) {
      // The first 1000 ms fade the text in; at timer 500 the level is 500 * 65535 / 1000 = 32767.
      fadeLevels[0] = fadeLevels[1] = fadeLevels[2] = fadeLevels[3] = timer * 65535 / 1000;
    } else if (timer <= 4000) {
     // From 3000 ms the text fades out; at timer 3500 the level is again 32767.
     fadeLevels[0] = fadeLevels[1] = fadeLevels[2] = fadeLevels[3] = (4000 - timer) * 65535 / 1000;
    } else {
     fadeLevels[0] = fadeLevels[1] = fadeLevels[2] = fadeLevels[3] = 65535;
    }

    // The timer advances after the checks, so a freshly loaded page starts its fade on the next
    // update.
    timer += dt;
   } else if (phase == 3 && fadingIn && fadeDone) {
    fadingIn = false;
    phase = 0;
   }

   // The else-if below belongs to the inner if (fadingOut), not to if (fadeDone).
   if (fadeDone)
    if (fadingOut) {
     fadingOut = false;

     switch(selectedAction) {
     case PLAY:
      // If pack 0's first score is -1, the tutorial starts directly; otherwise the pack picker
      // opens.
      LevelScores scores = new LevelScores(game, 0);
      scores.loadScores();
      if (scores.scores[0] == -1) {
       game.fadeOutMusic();
       game.setNextScreen(new GameScreen(game, false, 0, 0));
      } else
       game.setNextScreen(new LevelPackScene(game));
      break;
     case CONTINUE:
      game.fadeOutMusic();
      game.setNextScreen(new GameScreen(game, true, 0, 0));
      break;
     case EXIT:
      // Calling activity.onPause first pauses the view and engine and sets engine.paused before
      // finish.
      game.activity.onPause();
      game.activity.finish();
      break;
     }
    } else if (fadingIn) fadingIn = false;      
  }
 }

 @Override
 public void onTouchDown(int id, int x, int y) {
  // Touch down is also blocked during the intro, so nothing can be selected for onTouchUp, which
  // has no intro check.
  if (intro || fadingOut || fadingIn) return;

  if (phase == 2) {
   if (creditsExitButton.isHit(x, y)) {
    creditsExitButton.selected = true;
    game.sounds.playSound(0);
   }
  } else if (phase == 0) {
   if (playButton.isHit(x, y)) {
    playButton.selected = true;
    game.sounds.playSound(0);
   } else if (hasSave && continueButton.isHit(x, y)) {
    continueButton.selected = true;
    game.sounds.playSound(0);
   } else if (exitButton.isHit(x, y)) {
    exitButton.selected = true;
    game.sounds.playSound(0);
   } else if (musicIcon.isHit(x, y)) {
    musicIcon.selected = true;
    game.sounds.playSound(0);
   } else if (soundIcon.isHit(x, y)) {
    soundIcon.selected = true;
    game.sounds.playSound(0);
   } else if (creditsIcon.isHit(x, y)) {
    creditsIcon.selected = true;
    game.sounds.playSound(0);
   }
  }      
 }

 @Override
 public void onTouchUp(int id, int x, int y) {
  if (fadingOut || fadingIn) return;

  if (phase == 2) {
   if (creditsExitButton.selected && creditsExitButton.isHit(x, y)) {
    phase = 3;
    startFadeIn();
    // Set after startFadeIn so the fade back starts from the dimmed 32768 level.
    fadeAlpha = 32768;
   }
   creditsExitButton.selected = false;
  } else if (phase == 0) {
   if (exitButton.selected && exitButton.isHit(x, y)) {
    selectedAction = MenuAction.EXIT;
    // Exit from the button fades the music; exit from the back key does not.
    game.fadeOutMusic();
    startFadeOut();
   } else if (playButton.selected && playButton.isHit(x, y)) {
    selectedAction = MenuAction.PLAY;
    startFadeOut();
   } else if (continueButton.selected && continueButton.isHit(x, y)) {
    selectedAction = MenuAction.CONTINUE;
    startFadeOut();
   } else if (musicIcon.selected && musicIcon.isHit(x, y)) {
    // Toggling calls start or pause on game.music directly.
    game.musicEnabled = !game.musicEnabled;
    if (game.musicEnabled)
     game.music.start();
    else
     game.music.pause();
   } else if (soundIcon.selected && soundIcon.isHit(x, y)) {
    game.sounds.enabled = !game.sounds.enabled;
   } else if (creditsIcon.selected && creditsIcon.isHit(x, y)) {
    // Resetting creditsIndex and timer makes phase 2 load the first page on its first update.
    creditsIndex = 0;
    timer = 0;
    phase = 1;
    startFadeOut();        
   }

   playButton.selected = false;
   continueButton.selected = false;
   exitButton.selected = false;
   musicIcon.selected = false;
   soundIcon.selected = false;
   creditsIcon.selected = false;
  }
 }

 @Override
 public void draw(GL10 gl) {
  synchronized(GameController.LOCK) {
   game.loadTintedTexture(gl, "backgrounds/stars.texture", 0x103580E4);
   game.loadSheetTexture(gl);
   game.loadTexture(gl, 2, "logo/sheet.texture");
   TextureAtlas.refreshAll();
   TextureAtlas.refreshLogo();

   startFadeIn();
  }
 }

 @Override
 public void drawFade(GL10 gl) {
  gl.glClearColor(0, 0, 0, 65535);
  gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

  scrollingBackground.draw(gl);

  // During the intro, each logo half appears only after its stage time; the two halves squash on
  // opposite axes.
  if ((!intro || timer > 1000)) {
   gl.glLoadIdentity();
   gl.glTranslatex(560 << 16, 560 << 16, 0);
   if (intro) gl.glScalef(1.0f + menuWobble, 1.0f - menuWobble, 1.0f);
   TextureAtlas.logoPart1.draw(gl);
  }

  if ((!intro || timer > 2000)) {
   gl.glLoadIdentity();
   gl.glTranslatex(820 << 16, 530 << 16, 0);
   if (intro) gl.glScalef(1.0f - menuWobble, 1.0f + menuWobble, 1.0f);
   TextureAtlas.logoPart2.draw(gl);
  }

  if (introStage > 0) {
   for (int i = 0; i < 50; ++i) {
    particles[i].draw(gl);
   }
   // Resets the colour to opaque white after the particles so later draws are not tinted.
   gl.glColor4x(65535, 65535, 65535, 65535);
  }

  // During the intro no buttons or icons are drawn.
  if (intro)
   super.drawFade(gl);
  else {
   playButton.draw(gl);
   continueButton.draw(gl);
   exitButton.draw(gl);
   musicIcon.draw(gl);
   // iconForbidden is drawn right after an icon whose setting is off.
   if (!game.musicEnabled)
    TextureAtlas.iconForbidden.draw(gl);
   soundIcon.draw(gl);
   if (!game.sounds.enabled)
    TextureAtlas.iconForbidden.draw(gl);
   creditsIcon.draw(gl);

   super.drawFade(gl);

   if (phase == 2) {
    gl.glLoadIdentity();
    gl.glTranslatex(640 << 16, 368 << 16, 0);
    TextureAtlas.sheetSmall.draw(gl);

    creditsText.draw(gl);
    creditsExitButton.draw(gl);
   }
  }
 }

 @Override
 public boolean onBackPressed() {
  if (fadingOut || fadingIn) return false;
  else {
   // In the credits, back closes them like the exit button. Elsewhere it chooses EXIT without
   // fading the music.
   if (phase == 2) {
    phase = 3;
    startFadeIn();
    fadeAlpha = 32768;
   } else {
    selectedAction = MenuAction.EXIT;
    startFadeOut();
   }

   return true;
  }
 }
}

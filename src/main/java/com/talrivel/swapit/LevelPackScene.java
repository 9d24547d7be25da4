/*
 * Lets the player pick a level pack: tutorial, classic, expert or bonus. A touch down marks one
 * button as selected. A touch up on that same button stores the choice in pendingPack and starts a
 * fade-out. When the fade ends, updateFade picks the next screen: a GameScreen for the pack's
 * first level if that level's score is still -1, otherwise a LevelSelectScene. A separate
 * unlockStage sequence handles locked packs: it dims the scene, shows the unlock text with a
 * continue button, and then fades back in.
 */
package com.talrivel.swapit;

import javax.microedition.khronos.opengles.GL10;

public class LevelPackScene extends Screen {
 private ScrollingBackground scrollingBackground;
 private TextRenderer titleText;
 private MenuItem classicButton, bonusButton, tutorialButton, expertButton;
 /**
  * Set on touch up or back and read only by updateFade once a fade-out completes; BACK returns to
  * the main menu.
  */
 private GameMode pendingPack;
 private boolean tutorialChosen = false;
 private TextRenderer unlockText;
 private MenuItem continueButton;

 /**
  * 0 is the normal menu, 1 is dimming toward the unlock message, 2 shows the message with
  * continue, and 3 fades back to 0.
  */
 private int unlockStage = 0;

 public LevelPackScene(GameController game) {
  super(game);
  scrollingBackground = new ScrollingBackground(game);
  titleText = new TextRenderer(1);
  titleText.lines[0] = new TextLine(titleText, TextureAtlas.largeFont, -8, 640, 613, 0, GameController.WHITE, game.context.getString(R.string.levelPackSelect));
  tutorialButton = new MenuItem(640, 491, GameController.BLUE, game.context.getString(R.string.levelPackTutorial), GameController.WHITE, false);
  classicButton = new MenuItem(640, 368, GameController.BROWN, game.context.getString(R.string.levelPackClassic), GameController.WHITE, false);

  LevelScores scores = new LevelScores(game, 1);
  scores.loadScores();
  // Expert looks locked while pack 1's score at index 9 is -1. Bonus depends on pack 2's
  // score at index 14.
  expertButton = new MenuItem(640, 245, GameController.BROWN, game.context.getString(R.string.levelPackExpert), GameController.WHITE, scores.scores[9] == -1);

  scores = new LevelScores(game, 2);
  scores.loadScores();
  bonusButton = new MenuItem(640, 122, GameController.BROWN, game.context.getString(R.string.levelPackBonus), GameController.WHITE, scores.scores[14] == -1);

  // Both lines stay empty until a locked pack is tapped, which fills them with that pack's unlock
  // requirement.
  unlockText = new TextRenderer(2);
  unlockText.lines[0] = new TextLine(unlockText, TextureAtlas.smallFont, -9, 640, 468, 0, GameController.WHITE, "");
  unlockText.lines[1] = new TextLine(unlockText, TextureAtlas.smallFont, -9, 640, 418, 0, GameController.WHITE, "");

  continueButton = new MenuItem(640, 293, GameController.BLUE, game.context.getString(R.string.unlockLevelsContinue), GameController.WHITE, false);

  // If drawn, which is inherited from Screen, is already set, the fade-in starts here instead of
  // waiting for draw.
  if (drawn) startFadeIn();
 }

 @Override
 public void onEnter() {
  // Keeps the menu music running across menu screens rather than restarting it.
  if (!game.music.isPlaying())
   game.playMusic("music/menu.mp3", true);
 }

 @Override
 public void updateFade(int dt) {
  scrollingBackground.update(dt);
  // super.updateFade advances the fade, and the stage checks below read the flags it leaves.
  super.updateFade(dt);

  // Stage 1 cuts its fade-out at fadeAlpha 32768 and marks it done, so the scene stays dimmed
  // under the message. Clearing fadingOut keeps the screen switch below from running.
  if (unlockStage == 1 && fadingOut && fadeAlpha > 32768) {
   fadingOut = false;
   fadeDone = true;
   fadeAlpha = 32768;
   unlockStage = 2;
  } else if (unlockStage == 3 && fadingIn && fadeDone) {
   fadingIn = false;
   unlockStage = 0;
  }

  // With stage 1 handled above, fadingOut here only remains for a real pack choice or back.
  if (fadeDone) {
   if (fadingOut) {
    fadingOut = false;
    
    // Each case loads the scores of the pack it opens: classic opens pack 1, expert pack 2 and
    // bonus pack 3. If a pack's first score is -1, its level 0 starts directly with the music
    // faded out; otherwise the level grid opens.
    switch (pendingPack) {
    case CLASSIC:
     LevelScores scores = new LevelScores(game, 1);
     scores.loadScores();
     // tutorialChosen is set only by the tutorial button. It sends CLASSIC to pack 0 level 0
     // instead.
     if (tutorialChosen) {
      game.fadeOutMusic();
      game.setNextScreen(new GameScreen(game, false, 0, 0));
     } else if (scores.scores[0] == -1) {
      game.fadeOutMusic();
      game.setNextScreen(new GameScreen(game, false, 1, 0));
     } else {
      game.setNextScreen(new LevelSelectScene(game, scores));
     }
     break;
    case EXPERT:
     scores = new LevelScores(game, 2);
     scores.loadScores();
     if (scores.scores[0] == -1) {
      game.fadeOutMusic();
      game.setNextScreen(new GameScreen(game, false, 2, 0));
     } else {
      game.setNextScreen(new LevelSelectScene(game, scores));
     }
     break;
    case BONUS:
     scores = new LevelScores(game, 3);
     scores.loadScores();
     if (scores.scores[0] == -1) {
      game.fadeOutMusic();
      game.setNextScreen(new GameScreen(game, false, 3, 0));
     } else {
      game.setNextScreen(new LevelSelectScene(game, scores));
     }
     break;
    case BACK:
     game.setNextScreen(new MenuScene(game, false));
     break;
    }
   } else if (fadingIn) fadingIn = false;
  }      
 }

 @Override
 public void onTouchDown(int id, int x, int y) {
  // Touches are ignored while any fade runs, so a choice cannot be changed mid-transition.
  if (fadingOut || fadingIn) return;

  // Only stages 2 and 0 react; in stage 2 the pack buttons underneath are inactive.
  if (unlockStage == 2) {
   if (continueButton.isHit(x, y)) {
    continueButton.selected = true;
    game.sounds.playSound(0);
   }
  } else if (unlockStage == 0) {
   // The else-if chain selects at most one button per touch down.
   if (tutorialButton.isHit(x, y)) {
    tutorialButton.selected = true;
    game.sounds.playSound(0);
   } else if (classicButton.isHit(x, y)) {
    classicButton.selected = true;
    game.sounds.playSound(0);
   } else if (expertButton.isHit(x, y)) {
    expertButton.selected = true;
    game.sounds.playSound(0);
   } else if (bonusButton.isHit(x, y)) {
    bonusButton.selected = true;
    game.sounds.playSound(0);
   }
  }
 }

 /**
  * A button fires only if it was selected on touch down and the finger lifts still on it; sliding
  * off cancels.
  */
 @Override
 public void onTouchUp(int id, int x, int y) {
  if (fadingOut || fadingIn) return;

  if (unlockStage == 2) {
   if (continueButton.selected && continueButton.isHit(x, y)) {
    unlockStage = 3;
    startFadeIn();
    // Set after startFadeIn so the fade back starts from the dimmed 32768 level.
    fadeAlpha = 32768;
   }

   // Cleared whether or not continue fired, so a later touch must start over.
   continueButton.selected = false;
  } else if (unlockStage == 0) {
   if (tutorialButton.selected && tutorialButton.isHit(x, y)) {
    // starts the tutorial (pack 0)
    tutorialChosen = true;
    pendingPack = GameMode.CLASSIC;
    startFadeOut();
   } else if (classicButton.selected && classicButton.isHit(x, y)) {
    pendingPack = GameMode.CLASSIC;
    startFadeOut();
   } else if (expertButton.selected && expertButton.isHit(x, y)) {
    // Tapping a locked pack shows the unlock requirement instead of entering.
    if (expertButton.locked) {
     // show locked message
     unlockText.lines[0].setText(game.context.getString(R.string.expertsLevelsUnlock1));
     unlockText.lines[1].setText(game.context.getString(R.string.expertsLevelsUnlock2));
     // pendingPack is left as it was; updateFade turns this fade-out into stage 2 instead of a
     // screen change.
     unlockStage = 1;
     startFadeOut();
    } else {
     pendingPack = GameMode.EXPERT;
     startFadeOut();
    }
   } else if (bonusButton.selected && bonusButton.isHit(x, y)) {
    if (bonusButton.locked) {
     // show locked message
     unlockText.lines[0].setText(game.context.getString(R.string.bonusLevelsUnlock1));
     unlockText.lines[1].setText(game.context.getString(R.string.bonusLevelsUnlock2));
     unlockStage = 1;
     startFadeOut();
    } else {
     pendingPack = GameMode.BONUS;
     startFadeOut();
    }
   }

   // Every stage 0 touch up clears all selections, including ones that did not fire.
   tutorialButton.selected = false;
   classicButton.selected = false;
   expertButton.selected = false;
   bonusButton.selected = false;
  }
 }

 @Override
 public void draw(GL10 gl) {
  synchronized(GameController.LOCK) {
   // Textures load under GameController.LOCK before the fade-in starts.
   game.loadTintedTexture(gl, "backgrounds/paint.texture", 0x208660C0);
   game.loadSheetTexture(gl);
   TextureAtlas.refreshAll();

   startFadeIn();
  }
 }

 @Override
 public void drawFade(GL10 gl) {
  // glClearColor takes floats clamped to 0..1, so an alpha of 65535 gives opaque black.
  gl.glClearColor(0, 0, 0, 65535);
  gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

  scrollingBackground.draw(gl);
  titleText.draw(gl);
  classicButton.draw(gl);
  expertButton.draw(gl);
  bonusButton.draw(gl);
  tutorialButton.draw(gl);

  // The unlock panel is drawn after super.drawFade, so it sits above the fade layer.
  super.drawFade(gl);

  if (unlockStage == 2) {
   gl.glLoadIdentity();
   // glTranslatex takes 16.16 fixed point, so 640 << 16 is 640.0, the panel centre.
   gl.glTranslatex(640 << 16, 368 << 16, 0);
   TextureAtlas.sheetSmall.draw(gl);

   unlockText.draw(gl);
   continueButton.draw(gl);
  }
 }

 @Override
 public boolean onBackPressed() {
  // During a fade it returns false, so the key is not reported as handled.
  if (fadingOut || fadingIn) return false;
  else {
   // In stage 2, back acts like continue; otherwise it fades out toward the main menu.
   if (unlockStage == 2) {
    unlockStage = 3;
    startFadeIn();
    fadeAlpha = 32768;
   } else {
    pendingPack = GameMode.BACK;
    startFadeOut();
   }

   return true;
  }
 }
}

/*
 * Shows a grid of level badges for one pack. The pack number from scores.pack sets the badge
 * colour, the grid origin and the column count, and LEVEL_SIZES gives how many badges there are. A
 * touch up on the badge that was selected on touch down records selectedLevel and fades out.
 * updateFade then opens that level in a GameScreen, or returns to LevelPackScene on back.
 */
package com.talrivel.swapit;

import javax.microedition.khronos.opengles.GL10;

public class LevelSelectScene extends Screen {
 private ScrollingBackground scrollingBackground;
 private TextRenderer titleText;
 private LivesBadge[] levelButtons;
 private int levelCount;
 private LevelSelectAction pendingAction;
 private int levelPackIndex;
 private int selectedLevel;

 public LevelSelectScene(GameController game, LevelScores scores) {
  super(game);
  this.levelPackIndex = scores.pack;
  // scores.scores must hold at least levelCount entries for the badge loop below.
  levelCount = LevelScores.LEVEL_SIZES[levelPackIndex];
  scrollingBackground = new ScrollingBackground(game);
  titleText = new TextRenderer(1);
  titleText.lines[0] = new TextLine(titleText, TextureAtlas.largeFont, -8, 640, 680, 0, GameController.WHITE, game.context.getString(R.string.levelSelect));

  int[] badgeColor;
  int startX, startY, columns;
  // For example, with 8 columns, i = 9 lands in column 1
  // of row 1, at x = 336 and y = 396.
  switch(levelPackIndex) {
  case 2:
   badgeColor = GameController.NAVY;
   startX = 96; startY = 572; columns = 10;
   break;
  case 3:
   badgeColor = GameController.FOREST_GREEN;
   startX = 216; startY = 516; columns = 8;
   break;
  default:
   badgeColor = GameController.BROWN;
   startX = 216;
   startY = 516;
   columns = 8;
   break;
  }
  levelButtons = new LivesBadge[levelCount];
  for(int i = 0; i < levelCount; ++i) {
   // Badges are labelled from 1, while i and selectedLevel count from 0. The stars come from that
   // level's score.
   levelButtons[i] = new LivesBadge(i+1, 120*(i%columns)+startX, startY-120*(i/columns), badgeColor, scores.scores[i]);
  }
  if (drawn) startFadeIn();
 }

 @Override
 public void updateFade(int dt) {
  scrollingBackground.update(dt);
  super.updateFade(dt);

  if (fadeDone) {
   if (fadingOut) {
    fadingOut = false;

    // Only PLAY fades the music; BACK keeps it for LevelPackScene.onEnter.
    switch (pendingAction) {
    case BACK: game.setNextScreen(new LevelPackScene(game)); break;
    case PLAY:
     game.fadeOutMusic();
     game.setNextScreen(new GameScreen(game, false, levelPackIndex, selectedLevel)); break;
    }
   } else if (fadingIn) fadingIn = false;           
  }
 }

 @Override
 public void onTouchDown(int id, int x, int y) {
  if (fadingOut || fadingIn) return;

  // The scan stops at the first button whose stars is -1. That button and every later one can
  // never be selected.
  for (int i = 0; i < levelCount && levelButtons[i].stars != -1; ++i) {
   if (levelButtons[i].isHit(x, y)) {
    game.sounds.playSound(0);
    levelButtons[i].selected = true;
   }
  }    
 }

 @Override
 public void onTouchUp(int id, int x, int y) {
  if (fadingOut || fadingIn) return;

  // It stops at the same first -1 badge as touch down. The break means at most one level starts.
  for (int i = 0; i < levelCount && levelButtons[i].stars != -1; ++i) {
   if (levelButtons[i].selected && levelButtons[i].isHit(x, y)) {
    selectedLevel = i;
    pendingAction = LevelSelectAction.PLAY;
    startFadeOut();
    break;
   }
  }

  // Clears only the badges before the first -1, which are the only ones touch down can select.
  for (int i = 0; i < levelCount && levelButtons[i].stars != -1; ++i) {
   levelButtons[i].selected = false;
  }
 }

 @Override
 public void draw(GL10 gl) {
  synchronized(GameController.LOCK) {
   // Packs 2 and 3 share the fruits background with different tints; every other pack uses
   // seasons.
   switch(levelPackIndex) {
   case 2:
    game.loadTintedTexture(gl, "backgrounds/fruits.texture", 0x10D28D00);
    break;
   case 3:
    game.loadTintedTexture(gl, "backgrounds/fruits.texture", 0x207C0505);
    break;
   default:
    game.loadTintedTexture(gl, "backgrounds/seasons.texture", 0x20095482);
    break;
   }
   TextureAtlas.refreshAll();

   startFadeIn();
  }
 }

 @Override
 public void drawFade(GL10 gl) {
  gl.glClearColor(0, 0, 0, 65535);
  gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

  scrollingBackground.draw(gl);
  titleText.draw(gl);

  for (int i = 0; i < levelCount; ++i) {
   levelButtons[i].draw(gl);
  }

  super.drawFade(gl);
 }

 @Override
 public boolean onBackPressed() {
  if (fadingOut || fadingIn) return false;
  else {
   pendingAction = LevelSelectAction.BACK;
   startFadeOut();
   return true;
  }
 }
}

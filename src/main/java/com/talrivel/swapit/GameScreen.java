/*
 * Runs one level of a tile-swapping puzzle on a board of 10 columns by 12 rows of characters. In
 * it '.' is empty, 'b' and 'p' turn a leftward path downward, and 'a', 'o', 't' and 'x' are tiles.
 * The player drags a held tile to a row and releases it: tracePath lays out the cells it crosses,
 * and the launch state walks that path collecting a run of matching tiles and swapping with the
 * first different one. The board then compacts with falling tiles, the tile flies back and
 * checkMoveResult judges the board. updateFade advances two nested state machines each frame,
 * screenState for the screen phase and gameState for the move in progress, while drawFade renders
 * the phase and draw loads the pack's textures. Progress is saved to the private file currentGame,
 * the constructor can resume from it, and touch-down, touch-up and back presses are ignored while
 * a fade runs.
 */
package com.talrivel.swapit;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.microedition.khronos.opengles.GL10;

public class GameScreen extends Screen {
    /**
     * Chosen before each startFadeOut; when the fade-out finishes, the tail of updateFade switches
     * on it to decide which screen or phase comes next.
     */
    private LevelEvent nextState;
    /**
     * 'a', 'o', 't' or 'x' for a normal tile, or '*' for a wildcard that takes on whatever tile
     * its path meets first.
     */
    private char heldTile;
    /**
     * Pixel position of the held tile's centre; 1212 by 338 is the resting spot set by
     * introduceLevel, and during a launch these follow the path cell by cell.
     */
    private int playerX;
    private int playerY;
    /**
     * playerY and the touch's y when the drag began; onTouchMove adds the finger's movement since
     * then to dragStartY, so the tile moves by the drag distance instead of jumping under the
     * finger.
     */
    private int dragStartY;
    private int dragStartTouchY;
    /**
     * Written by tracePreview: whether the path from the aimed row ends on a tile the held one can
     * collect, and the cell where the aiming arrow sits, with previewVertical choosing a down or
     * left arrow.
     */
    private boolean previewMatches;
    private boolean previewVertical;
    private int previewX;
    private int previewY;
    /**
     * Return flight: returnShift is where the tile starts and returnDestination the offset added
     * to it over 500 time units, so the end point is their sum.
     */
    private int returnShiftX;
    private int returnShiftY;
    private int returnDestinationX;
    private int returnDestinationY;
    /**
     * Spin in degrees and extra upward arc in pixels, used by drawBoard only while gameState is
     * PLAYER_TILE_RETURNING.
     */
    private float returnAngle;
    private int returnY;
    /**
     * Tile count last written to the HUD; -1 forces a refresh. Because the launch code compares it
     * with boardTileCount, compaction runs only in an update where the count changed since the
     * last refresh.
     */
    private int currentBoardTileCount;
    /**
     * Tiles ('a', 'o', 't', 'x') still on the board, counted when a board is loaded and decreased
     * by one on each collection.
     */
    private int boardTileCount;
    /**
     * The level clears once the remaining tiles drop to this value or fewer.
     */
    private int tileGoal;
    /**
     * Score that fills the progress bar, read from the level table and halved in timed packs.
     */
    private int targetScore;
    /**
     * Combo bookkeeping for one launch: combos counts the tiles collected and currentComboScore is
     * the running total, both reset on each release.
     */
    private int currentComboScore;
    private int combos;
    /**
     * Number of bonus units paid some time after a clear, each worth 1000 points.
     */
    private int bonusLeft;
    /**
     * Tutorial hint stage: 0 at level start and raised after each return on tutorial level 2; hint
     * text is drawn only while it is below 2.
     */
    private int tutorialStep;
    private int timeOrMovesLeft;
    private ScreenState screenState = ScreenState.INTRODUCING_LEVEL;
    /**
     * Score last written to the HUD; -1 forces the next update to rewrite the score text.
     */
    private int currentGameScore = 0;
    private int score = 0;
    private int stateCounter = 0; // General counter
    /**
     * Time left in a tutorial PAUSE; the launch resumes when it reaches zero or on any touch.
     */
    private int pauseCounter = 0;
    /**
     * Set when clearing a level also opened another pack, so NEXT_LEVEL shows the pack-unlocked
     * screen first.
     */
    private boolean additionalPackUnlocked = false;
    /**
     * Filled in draw; slot 0 draws 't', 1 draws 'x', 2 draws 'o' and 3 draws 'a' everywhere in
     * this class.
     */
    private TexturedQuad tileTextures[] = new TexturedQuad[4];
    /**
     * Makes the next draw call reload only the tinted background and tile sheet, skipping the UI
     * textures and the fade-in it would otherwise start.
     */
    private boolean clearBackground = false;
    /**
     * Fixed pool; spawnExplosion reuses the first inactive slot and drops the request when all ten
     * are busy.
     */
    private SpriteState explosions[] = new SpriteState[10];
    /**
     * Last row key seen by onTouchMove; -1 can never equal row * 59 - 16, so the first move after
     * a grab always retraces the preview.
     */
    private int newTargetY = -1;
    /**
     * Pointer dragging the held tile, or -1 when none; the aiming arrow and tutorial dots are
     * drawn only while it is set.
     */
    private int dragPointerId = -1;
    private GameState gameState = GameState.IDLE;
    /**
     * Hop offset of the aiming arrow in 16.16 fixed point, and its velocity.
     */
    private int arrowBounce = 0;
    private int arrowVelocity = 0;
    /**
     * Cells of the current path in order, each with a flag telling whether the tile moves down
     * (true) or left from it. Twenty-two entries hold ten cells across row 0 plus the eleven rows
     * below it.
     */
    private int jumpingPathX[] = new int[22];
    private int jumpingPathY[] = new int[22];
    private boolean jumpingPathV[] = new boolean[22];
    /**
     * Number of valid entries in the path arrays.
     */
    private int jumpingPathCount = 0;
    /**
     * Index of the last path cell already handled in a launch; it starts at -1 so cell 0 is
     * handled too.
     */
    private int visitedPathIndex = 0;
    /**
     * Total elapsed update time while playing, driving the portal glow.
     */
    private int animationTimer = 0;
    /**
     * Result of the last checkMoveResult scan: whether some row still leads to a collectable tile.
     */
    private boolean hasMoreMoves = true;
    /**
     * Each Tile's letter is '.', 'b', 'p' or a tile letter; row 0 is drawn at the top and row 11
     * at the bottom.
     */
    private Tile board[][] = new Tile[10][12]; // column, row
    /**
     * Keeps a track from being started again while one is marked as playing.
     */
    private boolean musicPlaying;
    /**
     * True while the screen should resume from the save file; introduceLevel then skips the level
     * table and clears it.
     */
    private boolean pendingLoad;
    private int levelPackIndex;
    private int levelIndex;
    /**
     * Star progress for the level, positioned in pixels.
     */
    private ProgressBar progressBar;
    private LevelScores levelScores;
    /**
     * Text rows per level for the pack, decoded by EncodedTable; introduceLevel shows their
     * layout.
     */
    private String levelData[][];
    /**
     * Created only in timed packs; every use checks timedMode first.
     */
    private Gauge timerGauge;
    private TextRenderer frameText;
    private TextRenderer tapScreenText;
    private TextRenderer levelPackUnlockedText;
    private TextRenderer levelPackCompletedText;
    private ScrollingBackground scrollingBackground;
    private TextRenderer hudText; // Tiles left, tile goal, score, level number, moves left
    private TextRenderer noMovesLeftText;
    private TextRenderer levelClearedText;
    private TextRenderer outOfTimeText;
    private MenuItem restartLevelMenuItem;
    private MenuItem backToMenuMenuItem;
    private boolean timedMode;
    /**
     * Created only for pack 0; every use checks levelPackIndex == 0 first.
     */
    private TextRenderer tutorialText;

    /**
     * Builds the board and effect pools, optionally resumes from the save file, and creates every
     * text line and menu item at fixed screen positions. Pack 0 is the tutorial, packs 1 and 3 are
     * timed and pack 2 counts moves.
     */
    public GameScreen(GameController game, boolean pendingLoad, int levelPackIndex, int levelIndex) {
        super(game);

        this.musicPlaying = false;
        this.pendingLoad = pendingLoad;
        this.levelPackIndex = levelPackIndex;
        this.levelIndex = levelIndex;

        // Tiles are allocated once and reused for every level; only their fields change between
        // levels.
        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 12; j++)
                board[i][j] = new Tile(this);

        for (int i = 0; i < 10; i++) {
            explosions[i] = new SpriteState(this);
            // Each explosion owns ten sparks allocated up front, so spawning an explosion never
            // allocates.
            explosions[i].sparks = new Particle[10];
            for (int j = 0; j < 10; j++)
                explosions[i].sparks[j] = new Particle();
        }

        // The progress bar must exist before loadGameState, which writes stars, target and value
        // into it.
        progressBar = new ProgressBar();
        progressBar.x = 172;
        progressBar.y = 58;

        // Loading replaces levelPackIndex and levelIndex with the saved values, so it has to run
        // before anything below reads them.
        if (pendingLoad)
            loadGameState();

        // Best star count per level of this pack; unlockNextLevel treats -1 as a locked level.
        levelScores = new LevelScores(game, this.levelPackIndex);
        levelScores.loadScores();

        // A pack index outside 0 to 3 leaves timedMode false and creates no tutorial text.
        switch (this.levelPackIndex) {
            case 0:
                timedMode = false;
                tutorialText = new TextRenderer(3);
                tutorialText.lines[0] = new TextLine(tutorialText, TextureAtlas.smallFont, -9, 0, 0, 0, GameController.WHITE, "");
                tutorialText.lines[1] = new TextLine(tutorialText, TextureAtlas.smallFont, -9, 0, 0, 0, GameController.WHITE, "");
                tutorialText.lines[2] = new TextLine(tutorialText, TextureAtlas.smallFont, -9, 0, 0, 0, GameController.WHITE, "");
                break;

            case 1:
                timedMode = true;
                break;

            case 2:
                timedMode = false;
                break;

            case 3:
                timedMode = true;
                break;
        }

        // Level rows for this pack, indexed by level number.
        levelData = new EncodedTable(this.levelPackIndex).table;

        if (timedMode) {
            timerGauge = new Gauge();
            timerGauge.x = 172;
            timerGauge.y = 350;
        }

        frameText = new TextRenderer(1);
        frameText.lines[0] = new TextLine(frameText, TextureAtlas.largeFont, -8, 640, 393, 0, GameController.WHITE, "");

        tapScreenText = new TextRenderer(1);
        tapScreenText.lines[0] = new TextLine(tapScreenText, TextureAtlas.smallFont, -9, 640, 318, 0, GameController.SKY_BLUE, game.context.getString(R.string.tapScreen));

        levelPackUnlockedText = new TextRenderer(1);
        levelPackUnlockedText.lines[0] = new TextLine(levelPackUnlockedText, TextureAtlas.largeFont, -8, 640, 398, 0, GameController.WHITE, game.context.getString(R.string.levelPackUnlock));

        levelPackCompletedText = new TextRenderer(1);
        levelPackCompletedText.lines[0] = new TextLine(levelPackCompletedText, TextureAtlas.smallFont, -9, 640, 338, 0, GameController.ORANGE, "");

        scrollingBackground = new ScrollingBackground(game);

        hudText = new TextRenderer(5);
        hudText.lines[0] = new TextLine(hudText, TextureAtlas.largeFont, -8, 102, 512, 0, GameController.ORANGE, "");
        hudText.lines[1] = new TextLine(hudText, TextureAtlas.largeFont, -8, 253, 512, 0, GameController.GREEN, "");
        hudText.lines[2] = new TextLine(hudText, TextureAtlas.largeFont, -8, 175, 189, 0, GameController.WHITE, "");
        hudText.lines[3] = new TextLine(hudText, TextureAtlas.largeFont, -8, 249, 678, 0, GameController.WHITE, "");
        hudText.lines[4] = new TextLine(hudText, TextureAtlas.largeFont, -8, 175, 346, 0, GameController.PINK, "");

        noMovesLeftText = new TextRenderer(2);
        noMovesLeftText.lines[0] = new TextLine(noMovesLeftText, TextureAtlas.largeFont, -8, 843, 443, 0, GameController.ORANGE, game.context.getString(R.string.mainNoMovesLeft1));
        noMovesLeftText.lines[1] = new TextLine(noMovesLeftText, TextureAtlas.largeFont, -8, 843, 368, 0, GameController.ORANGE, game.context.getString(R.string.mainNoMovesLeft2));

        levelClearedText = new TextRenderer(2);
        levelClearedText.lines[0] = new TextLine(levelClearedText, TextureAtlas.largeFont, -8, 843, 443, 0, GameController.WHITE, game.context.getString(R.string.mainLevelCleared));
        levelClearedText.lines[1] = new TextLine(levelClearedText, TextureAtlas.largeFont, -8, 843, 368, 0, GameController.LIGHT_GRAY, "");

        outOfTimeText = new TextRenderer(2);
        // The same renderer reports running out of time or, in move packs, running out of moves.
        outOfTimeText.lines[0] = new TextLine(outOfTimeText, TextureAtlas.largeFont, -8, 843, 443, 0, GameController.PINK, timedMode ? game.context.getString(R.string.mainOutOfTime) : game.context.getString(R.string.mainOutOfMoves1));
        outOfTimeText.lines[1] = new TextLine(outOfTimeText, TextureAtlas.largeFont, -8, 843, 368, 0, GameController.PINK, timedMode ? "" : game.context.getString(R.string.mainOutOfMoves2));

        restartLevelMenuItem = new MenuItem(637, 442, GameController.BROWN, game.context.getString(R.string.mainRestartLevel), GameController.WHITE, false);
        backToMenuMenuItem = new MenuItem(637, 294, GameController.BROWN, game.context.getString(R.string.mainBackToMenu), GameController.WHITE, false);

        // If the textures are already in place the fade-in starts now; otherwise draw starts it
        // after loading them.
        if (drawn) {
            startFadeIn();
        }
    }

    // Starts a burst of sparks (and an optional shrinking tile) in the first free slot
    private void spawnExplosion(char tile, int x, int y) {
        int spark = 0;

        for (int i = 0; i < 10; i++) {
            if (explosions[i].active) continue;

            // Position and scale are 16.16 fixed point: x << 16 is x pixels and 65536 is a scale
            // of 1.
            explosions[i].x = x << 16;
            explosions[i].y = y << 16;
            explosions[i].scale = 65536;
            explosions[i].angle = 0.0F;

            // Picks the tile picture that shrinks away; any other character, such as '.', gives
            // sparks only.
            switch (tile) {
                case 'a':
                    explosions[i].texture = tileTextures[3];
                    break;

                case 'o':
                    explosions[i].texture = tileTextures[2];
                    break;

                case 't':
                    explosions[i].texture = tileTextures[0];
                    break;

                case 'x':
                    explosions[i].texture = tileTextures[1];
                    break;

                default:
                    explosions[i].texture = null;
                    break;
            }

            for (; spark < 10; spark++) {
                explosions[i].sparks[spark].startX = explosions[i].x;
                explosions[i].sparks[spark].startY = explosions[i].y;
                // Each spark gets a random offset of -29 to 29 pixels per axis; the subtraction
                // binds before the shift.
                explosions[i].sparks[spark].offsetX = game.random.nextInt(59) - 29 << 16;
                explosions[i].sparks[spark].offsetY = game.random.nextInt(59) - 29 << 16;
                explosions[i].sparks[spark].reset(game);
            }

            explosions[i].active = true;
            break;
        }
    }

    /**
     * Advances each active explosion: the tile picture shrinks by dt << 8 from a scale of 65536,
     * so about 256 units of dt take it to zero, and it spins dt / 5 degrees while shrinking.
     */
    private void updateExplosions(int dt) {
        for (int i = 0; i < 10; i++) {
            if (explosions[i].active) {
                if (explosions[i].scale > 0) {
                    explosions[i].scale -= dt << 8;
                    // Clamped at zero so drawExplosions, which tests scale > 0, stops drawing the
                    // picture.
                    if (explosions[i].scale < 0) {
                        explosions[i].scale = 0;
                    } else {
                        explosions[i].angle += dt / 5.0F;
                    }
                }

                // Stays active while any spark is still alive
                explosions[i].active = false;
                for (int j = 0; j < 10; j++) {
                    if (explosions[i].sparks[j].alpha != 0) {
                        explosions[i].active = true;
                        explosions[i].sparks[j].update(dt);
                    }
                }
            }
        }
    }

    // Follows the path the held tile would take from the given row, for the aiming arrow and the moves check
    private void tracePreview(int row) {
        // Starts at column 9 of the given row moving left, recording each visited cell in the path
        // arrays as it goes.
        previewVertical = false;
        previewX = 9;
        previewY = row;
        previewMatches = false;
        jumpingPathCount = 0;

        while (true) {
            jumpingPathX[jumpingPathCount] = previewX;
            jumpingPathY[jumpingPathCount] = previewY;
            // Recording happens before stepping, so each entry is the cell the tile stands on
            // before its next move.
            jumpingPathV[jumpingPathCount++] = previewVertical;

            if (previewVertical) {
                previewY++;
            } else {
                previewX--;
            }

            // Moving down, only leaving the bottom row ends the trace; previewY is clamped back to
            // 11 and previewMatches stays false.
            if (previewVertical) {
                if (previewY > 11) {
                    previewY = 11;
                    return;
                }
            } else if (previewX < 0 || board[previewX][previewY].letter == 'b' || board[previewX][previewY].letter == 'p') {
                // Blocked: turn down from the previous cell
                jumpingPathCount--;
                previewX++;
                previewVertical = true;
                continue;
            }

            // Stops on the first cell that is neither empty nor a portal; while moving down this
            // includes a 'b' block.
            if (board[previewX][previewY].letter != '.' && board[previewX][previewY].letter != 'p') break;
        }

        // A wildcard matches whatever it stopped on. Example: holding 'o' on a row reading '.',
        // '.', 'o' from the right, the trace stops on the 'o' and previewMatches becomes true.
        if (heldTile == '*' || board[previewX][previewY].letter == heldTile) {
            previewMatches = true;
        }

        // Steps back one cell so the preview names the last free cell before the stop, where the
        // arrow is drawn.
        if (previewVertical) {
            previewY--;
        } else {
            previewX++;
        }
    }

    /**
     * Draws in layers so shadows sit under every tile: tile shadows, held-tile shadow, portals
     * with glow, tiles and blocks, the held tile, then the aiming arrow and tutorial dots. Cell
     * (i, j) is centred at x = i * 59 + 445 and y = (12 - j) * 59 - 16, so row 0 is at y 692 and
     * row 11 at 43; glTranslatex takes 16.16 values, hence the << 16.
     */
    private void drawBoard(GL10 gl) {
        // Tile shadows
        for (int j = 0; j < 12; j++)
            for (int i = 0; i < 10; i++) {
                TexturedQuad quad;

                switch (board[i][j].letter) {
                    case 'a':
                    case 'o':
                    case 't':
                    case 'x':
                        quad = TextureAtlas.tileShadow;
                        break;

                    default:
                        quad = null;
                        break;
                }

                if (quad != null) {
                    gl.glLoadIdentity();
                    // A falling tile is drawn lower by its dy, which is already 16.16, so it is
                    // subtracted after the shift.
                    gl.glTranslatex(
                        i * 59 + 445 + 3 << 16,
                        ((12 - j) * 59 - 16 - 3 << 16) - (board[i][j].type == TileType.FALLING ? board[i][j].dy : 0),
                        0
                    );
                    quad.draw(gl);
                }
            }

        // Held tile shadow
        gl.glLoadIdentity();
        // Shadows sit 3 pixels right of and below their tile; returnY adds the arc of the return
        // flight.
        gl.glTranslatex(
            playerX + 3 << 16,
            (gameState == GameState.PLAYER_TILE_RETURNING ? returnY : 0) + playerY - 3 << 16,
            0
        );

        if (gameState == GameState.PLAYER_TILE_RETURNING) {
            gl.glRotatef(returnAngle, 0.0F, 0.0F, 1.0F);
        }

        TextureAtlas.tileShadow.draw(gl);

        // Portals with rising glow
        for (int j = 0; j < 12; j++)
            for (int i = 0; i < 10; i++) {
                if (board[i][j].letter == 'p') {
                    for (int k = 0; k < 3; k++) {
                        // glow runs from 0 to 40 pixels in 16.16 (2621440 is 40 << 16), with the
                        // three arrows a third of a cycle apart; with animationTimer << 10 one
                        // cycle takes 2560 time units.
                        int glow = ((animationTimer << 10) + 2621440 * k / 3) % 2621440;
                        int shade;

                        // Each arrow fades in over its first 10 pixels and out over its last 10,
                        // fully opaque between; 655360 is 10 << 16 and 1966080 is 30 << 16.
                        // Example: glow at 5 pixels gives shade 32767.
                        if (glow < 655360) {
                            shade = (int) (65535L * glow / 655360L);
                        } else if (glow > 1966080) {
                            shade = (int) (65535L * (2621440 - glow) / 655360L);
                        } else {
                            shade = 65535;
                        }

                        // The colour is restored after drawing only when it was changed, leaving
                        // opaque white for the rest of the board.
                        if (shade != 65535) gl.glColor4x(shade, shade, shade, shade);

                        gl.glLoadIdentity();
                        // Each arrow starts 20 pixels above the cell centre and moves down as glow
                        // grows.
                        gl.glTranslatex(i * 59 + 445 << 16, ((12 - j) * 59 - 16 + 20 << 16) - glow, 0);
                        TextureAtlas.pipeArrow.draw(gl);

                        if (shade != 65535) gl.glColor4x(65535, 65535, 65535, 65535);
                    }

                    gl.glLoadIdentity();
                    gl.glTranslatex(i * 59 + 445 + 3 << 16, (12 - j) * 59 - 16 - 3 << 16, 0);
                    TextureAtlas.tileBlock.draw(gl);
                }
            }

        // Tiles and blocks
        for (int j = 0; j < 12; j++)
            for (int i = 0; i < 10; i++) {
                int offsetX;
                TexturedQuad quad;
                int offsetY;

                // Blocks get the same 3-pixel offset as shadows; tile letters map to the same
                // tileTextures slots as in spawnExplosion.
                switch (board[i][j].letter) {
                    case 'a':
                        quad = tileTextures[3];
                        offsetX = 0;
                        offsetY = 0;
                        break;

                    case 'b':
                        quad = TextureAtlas.tileBlock;
                        offsetY = -3;
                        offsetX = 3;
                        break;

                    case 'o':
                        quad = tileTextures[2];
                        offsetX = 0;
                        offsetY = 0;
                        break;

                    case 't':
                        quad = tileTextures[0];
                        offsetX = 0;
                        offsetY = 0;
                        break;

                    case 'x':
                        quad = tileTextures[1];
                        offsetX = 0;
                        offsetY = 0;
                        break;

                    default:
                        offsetX = 0;
                        quad = null;
                        offsetY = 0;
                        break;
                }

                if (quad != null) {
                    gl.glLoadIdentity();
                    gl.glTranslatex(
                        offsetX + (i * 59 + 445) << 16,
                        (offsetY + ((12 - j) * 59 - 16) << 16) - (board[i][j].type == TileType.FALLING ? board[i][j].dy : 0),
                        0
                    );
                    quad.draw(gl);
                }
            }

        // Held tile
        gl.glLoadIdentity();
        gl.glTranslatex(
            playerX << 16,
            (gameState == GameState.PLAYER_TILE_RETURNING ? returnY : 0) + playerY << 16,
            0
        );

        if (gameState == GameState.PLAYER_TILE_RETURNING) {
            gl.glRotatef(returnAngle, 0.0F, 0.0F, 1.0F);
        }

        // Any other held character draws nothing.
        switch (heldTile) {
            case '*':
                TextureAtlas.tileBonus.draw(gl);
                break;

            case 'a':
                tileTextures[3].draw(gl);
                break;

            case 'o':
                tileTextures[2].draw(gl);
                break;

            case 't':
                tileTextures[0].draw(gl);
                break;

            case 'x':
                tileTextures[1].draw(gl);
                break;

            default:
                break;
        }

        // Aiming arrow
        if (dragPointerId != -1) {
            gl.glLoadIdentity();
            // Placed at the preview cell; previewVertical picks the down or left arrow and
            // arrowBounce nudges it along that direction.
            gl.glTranslatex(previewX * 59 + 445 + 3 << 16, (11 - previewY) * 59 + 13 + 26 << 16, 0);

            if (previewVertical) {
                gl.glTranslatex(0, arrowBounce, 0);
                TextureAtlas.arrowDown.draw(gl);
            } else {
                gl.glTranslatex(arrowBounce, 0, 0);
                TextureAtlas.arrowLeft.draw(gl);
            }
        }

        // Tutorial path
        if (levelPackIndex == 0 && dragPointerId != -1 && jumpingPathCount > 0) {
            // Dots ahead of the start
            for (int i = 1; i < 4; i++) {
                gl.glLoadIdentity();
                gl.glTranslatex((jumpingPathX[0] + i) * 59 + 445 << 16, (12 - jumpingPathY[0]) * 59 - 16 << 16, 0);
                TextureAtlas.dot.draw(gl);
            }

            // The full path
            for (int i = 0; i < jumpingPathCount - 1; i++) {
                gl.glLoadIdentity();
                gl.glTranslatex(jumpingPathX[i] * 59 + 445 << 16, (12 - jumpingPathY[i]) * 59 - 16 << 16, 0);
                TextureAtlas.dot.draw(gl);
            }
        }
    }

    // Traces the path the held tile takes when dropped at the given row
    private void tracePath(int row) {
        // Unlike tracePreview, this trace carries on through a run of tiles equal to
        // matchedCharacter, so the path covers every tile the launch will collect.
        boolean matchedTile = false;
        int column = 9;
        // A wildcard takes the letter of the first tile it reaches.
        char matchedCharacter = heldTile;
        jumpingPathCount = 0;
        boolean vertical = false;

        while (true) {
            jumpingPathX[jumpingPathCount] = column;
            jumpingPathY[jumpingPathCount] = row;
            jumpingPathV[jumpingPathCount++] = vertical;

            if (vertical) {
                row++;
            } else {
                column--;
            }

            if (vertical) {
                // A block below ends a downward path as the bottom edge does, leaving the tile on
                // the cell above it.
                if (row > 11 || board[column][row].letter == 'b') {
                    return;
                }
            } else if (column < 0 || board[column][row].letter == 'b' || board[column][row].letter == 'p') {
                jumpingPathCount--;
                column++;
                vertical = true;
                continue;
            }

            // Empty cells and portals are passed over; a portal met while moving left has already
            // turned the path, so here it only matters while moving down.
            if (board[column][row].letter == '.' || board[column][row].letter == 'p') {
                continue;
            }

            if (matchedCharacter == '*') {
                matchedCharacter = board[column][row].letter;
            }

            // Example: holding 'x' on a row reading 'x', 'x', 'a' from the right collects both x
            // tiles and breaks on the 'a'. If the first tile met differs, the loop breaks with
            // matchedTile false and the path ends on the empty cell before it.
            if (board[column][row].letter != matchedCharacter) break;

            matchedTile = true;
        }

        // Include the first different tile, which gets swapped with the held one
        if (matchedTile) {
            // The appended cell is where the launch swaps tiles; without a match nothing is
            // appended, so no swap happens.
            jumpingPathX[jumpingPathCount] = column;
            jumpingPathY[jumpingPathCount] = row;
            jumpingPathV[jumpingPathCount++] = vertical;
        }
    }

    /**
     * For each active explosion, draws the shrinking tile picture scaled and spun about its 16.16
     * position, then its ten sparks.
     */
    private void drawExplosions(GL10 gl) {
        for (int i = 0; i < 10; i++) {
            if (explosions[i].active) {
                gl.glLoadIdentity();

                if (explosions[i].texture != null && explosions[i].scale > 0) {
                    gl.glTranslatex(explosions[i].x, explosions[i].y, 0);
                    gl.glScalex(explosions[i].scale, explosions[i].scale, 65536);
                    gl.glRotatef(explosions[i].angle, 0.0F, 0.0F, 1.0F);
                    explosions[i].texture.draw(gl);
                }

                for (int j = 0; j < 10; j++) {
                    explosions[i].sparks[j].draw(gl);
                }
            }
        }

        // Restores opaque white for whatever is drawn next.
        gl.glColor4x(65535, 65535, 65535, 65535);
    }

    /**
     * Tries all 12 start rows with tracePreview, which overwrites the preview fields and the path
     * arrays. A clear is checked before anything else, so a board that is both cleared and stuck
     * counts as cleared. The level clears once no more than tileGoal tiles remain.
     */
    private void checkMoveResult() {
        hasMoreMoves = false;

        for (int row = 0; row < 12; row++) {
            tracePreview(row);

            if (previewMatches) {
                hasMoreMoves = true;
                break;
            }
        }

        // bonusLeft becomes the tiles cleared beyond the goal in timed packs, or the unused moves
        // in move packs. Example: goal 5 with 3 tiles left on a timed level gives 2, paid later as
        // 2000 points.
        if (boardTileCount <= tileGoal) {
            if (timedMode) {
                bonusLeft = tileGoal - boardTileCount;
            } else {
                bonusLeft = timeOrMovesLeft;
            }

            stateCounter = 0;
            gameState = GameState.LEVEL_CLEARED;

            // Five bursts along the cleared text, at x = 581, 699, 817, 935 and 1053.
            for (int i = -2; i < 3; i++) {
                spawnExplosion('.', (i * 2 + 3) * 59 + 640, 443);
            }

            game.sounds.playSound(1);
        } else if (!hasMoreMoves) { // No more moves
            stateCounter = 0;
            gameState = GameState.NO_NEXT_MOVE;
            game.sounds.playSound(3);
        } else if (!timedMode && timeOrMovesLeft == 0) { // Out of moves
            stateCounter = 0;
            gameState = GameState.OUT_OF_TIME;
            game.sounds.playSound(3);
        }
    }

    /**
     * Records the best star count for this level, unlocks the next one by turning its -1 into 0,
     * and notes when this also opens another pack; the last level of a pack has no next level to
     * unlock. It saves only when something changed. Calling it twice per clear only records more
     * stars the second time, because the next level is already open by then.
     */
    private void unlockNextLevel() {
        boolean newStarsEarned = false;

        // Unlock best star count
        if (levelScores.scores[levelIndex] < progressBar.stars) {
            levelScores.scores[levelIndex] = progressBar.stars;
            newStarsEarned = true;
        }

        // Unlock next level in the pack
        if (levelIndex < LevelScores.LEVEL_SIZES[levelPackIndex] - 1 && levelScores.scores[levelIndex + 1] == -1) {
            levelScores.scores[levelIndex + 1] = 0;

            // Check for level pack unlocking
            if (levelPackIndex == 1 && levelIndex == 8) {
                // Finishing level 9 of pack 1 or level 14 of pack 2 (indexes 8 and 13) the first
                // time also sets additionalPackUnlocked for the unlocked screen.
                levelPackCompletedText.lines[0].setText(game.context.getString(R.string.levelPackExpertUnlock));
                additionalPackUnlocked = true;
            } else if (levelPackIndex == 2 && levelIndex == 13) {
                levelPackCompletedText.lines[0].setText(game.context.getString(R.string.levelPackBonusUnlock));
                additionalPackUnlocked = true;
            }

            newStarsEarned = true;
        }

        if (newStarsEarned) levelScores.saveScores();
    }

    /**
     * Writes the running level to the private file currentGame; the tutorial pack is never saved.
     */
    private void saveGameState() {
        if (levelPackIndex != 0) {
            // Fix the board
            for (int j = 11; j >= 0; j--)
                for (int i = 0; i < 10; i++) {
                    // Lands every falling tile at once so the file holds letters in their final
                    // cells.
                    if (board[i][j].type == TileType.FALLING) {
                        board[i][j + board[i][j].dropRows].letter = board[i][j].letter;
                        board[i][j + board[i][j].dropRows].type = TileType.IDLE;
                        board[i][j].type = TileType.IDLE;
                        board[i][j].letter = '.';
                    }
                }

            // After the header come 120 board bytes, row 0 first with columns 0 to 9 in each row,
            // then the held tile and the tile goal, 141 bytes in all.
            try (FileOutputStream fos = game.context.openFileOutput("currentGame", Context.MODE_PRIVATE)) {

                // Level pack index, level index, stars, progress, moves or time, score, target score
                fos.write(levelPackIndex);
                // write(int) keeps only the low 8 bits, so stars and the tile goal read back
                // unchanged only below 256, and each character is stored as its low byte.
                fos.write(levelIndex);
                fos.write(progressBar.stars); // int -> 1 byte
                // Masking then shifting takes one byte at a time, least significant first; the
                // sign extension of >> on the top byte does not matter because only the low 8 bits
                // are written.
                fos.write((progressBar.target & 0x000000FF) >> 0); // int -> 4 bytes
                fos.write((progressBar.target & 0x0000FF00) >> 8);
                fos.write((progressBar.target & 0x00FF0000) >> 16);
                fos.write((progressBar.target & 0xFF000000) >> 24);
                fos.write((timeOrMovesLeft & 0x000000FF) >> 0); // int -> 4 bytes
                fos.write((timeOrMovesLeft & 0x0000FF00) >> 8);
                fos.write((timeOrMovesLeft & 0x00FF0000) >> 16);
                fos.write((timeOrMovesLeft & 0xFF000000) >> 24);
                fos.write((score & 0x000000FF) >> 0); // int -> 4 bytes
                fos.write((score & 0x0000FF00) >> 8);
                fos.write((score & 0x00FF0000) >> 16);
                fos.write((score & 0xFF000000) >> 24);
                fos.write((targetScore & 0x000000FF) >> 0); // int -> 4 bytes
                fos.write((targetScore & 0x0000FF00) >> 8);
                fos.write((targetScore & 0x00FF0000) >> 16);
                fos.write((targetScore & 0xFF000000) >> 24);

                for (int j = 0; j < 12; j++)
                    for (int i = 0; i < 10; i++)
                        fos.write(board[i][j].letter); // Board

                fos.write(heldTile); // Held
                fos.write(tileGoal);
            } catch (Exception e) {
                // Any failure is only logged and play carries on.
                Log.i("Error saving game", e.toString());
            }
        }
    }

    /**
     * Reads the layout written by saveGameState back into the fields, including levelPackIndex and
     * levelIndex, which is why the constructor runs it before using them.
     */
    private void loadGameState() {
        try {
            FileInputStream fis = game.context.openFileInput("currentGame");

            levelPackIndex = fis.read();
            levelIndex = fis.read();
            progressBar.stars = fis.read();
            // Reassembles the little-endian int; the progress value starts equal to the target.
            progressBar.target = fis.read() +
                (fis.read() << 8) +
                (fis.read() << 16) +
                (fis.read() << 24);
            progressBar.value = progressBar.target;
            timeOrMovesLeft = fis.read() +
                (fis.read() << 8) +
                (fis.read() << 16) +
                (fis.read() << 24);
            // -1 forces the HUD score text to refresh on the first update.
            currentGameScore = -1;
            score = fis.read() +
                (fis.read() << 8) +
                (fis.read() << 16) +
                (fis.read() << 24);
            targetScore = fis.read() +
                (fis.read() << 8) +
                (fis.read() << 16) +
                (fis.read() << 24);
            // The tile count is not stored; it is recounted from the board letters, and every tile
            // is reset to still with no motion.
            currentBoardTileCount = -1;
            boardTileCount = 0;
            for (int j = 0; j < 12; j++)
                for (int i = 0; i < 10; i++) {
                    board[i][j].letter = (char) fis.read();
                    board[i][j].type = TileType.IDLE;
                    board[i][j].dy = 0;
                    board[i][j].speed = 0;
                    board[i][j].dropRows = 0;

                    if ("aoxt".indexOf(board[i][j].letter) != -1)
                        boardTileCount++;
                }

            heldTile = (char) fis.read();
            tileGoal = fis.read();
            fis.close();
        } catch (Exception e) {
            Log.i("Error loading game", e.toString());
        }
    }

    /**
     * Copies the 12 board rows of the level table (rows 3 to 14) into the tiles, one character per
     * column, marks each tile still and counts the tiles.
     */
    private void loadLevelBoard() {
        currentBoardTileCount = -1;
        boardTileCount = 0;

        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 12; j++) {
                board[i][j].type = TileType.IDLE;
                board[i][j].letter = levelData[levelIndex][j + 3].charAt(i);

                if ("aoxt".indexOf(board[i][j].letter) != -1)
                    boardTileCount++;
            }
    }

    /**
     * Prepares the level at levelIndex for play: frame and HUD texts, tutorial hints and, unless
     * resuming, a fresh board, counters and a save. It ends by putting the held tile back at 1212,
     * 338.
     */
    private void introduceLevel() {
        if (levelPackIndex == 0) {
            frameText.lines[0].setText(game.context.getString(R.string.frameTutorial));
            // The tutorial shows no level number.
            hudText.lines[3].setText("");

            switch (levelIndex) {
                case 0:
                    tutorialText.lines[0].x = 702;
                    tutorialText.lines[0].y = 418;
                    tutorialText.lines[0].setText(game.context.getString(R.string.tutorialPart011));
                    tutorialText.lines[1].x = 702;
                    tutorialText.lines[1].y = 378;
                    tutorialText.lines[1].setText(game.context.getString(R.string.tutorialPart012));
                    tutorialText.lines[2].x = 702;
                    tutorialText.lines[2].y = 338;
                    tutorialText.lines[2].setText(game.context.getString(R.string.tutorialPart013));
                    break;

                case 1:
                    tutorialText.lines[0].x = 990;
                    tutorialText.lines[0].y = 651;
                    tutorialText.lines[0].setText(game.context.getString(R.string.tutorialPart111));
                    tutorialText.lines[1].x = 990;
                    tutorialText.lines[1].y = 611;
                    tutorialText.lines[1].setText(game.context.getString(R.string.tutorialPart112));
                    tutorialText.lines[2].x = 990;
                    tutorialText.lines[2].y = 571;
                    tutorialText.lines[2].setText(game.context.getString(R.string.tutorialPart113));
                    break;

                case 2:
                    tutorialText.lines[0].x = 900;
                    tutorialText.lines[0].y = 637;
                    tutorialText.lines[0].setText(game.context.getString(R.string.tutorialPart211));
                    tutorialText.lines[1].x = 900;
                    tutorialText.lines[1].y = 597;
                    tutorialText.lines[1].setText(game.context.getString(R.string.tutorialPart212));
                    tutorialText.lines[2].x = 900;
                    tutorialText.lines[2].y = 557;
                    tutorialText.lines[2].setText(game.context.getString(R.string.tutorialPart213));
                    break;

                default:
                    break;
            }

            tutorialStep = 0;
        } else {
            frameText.lines[0].setText(String.format(game.context.getString(R.string.mainLevel), levelIndex + 1));
            hudText.lines[3].setText(String.valueOf(levelIndex + 1));
        }

        gameState = GameState.IDLE;

        if (!pendingLoad) {
            // Level table rows: 0 is the held tile, 1 is the tile goal, 2 is the target score, and
            // 3 to 14 are the board rows, one character per column.
            heldTile = levelData[levelIndex][0].charAt(0);
            tileGoal = Integer.parseInt(levelData[levelIndex][1]);
            loadLevelBoard();
            targetScore = Integer.parseInt(levelData[levelIndex][2]);

            if (timedMode) {
                // Timed packs use half the table's target score.
                targetScore /= 2;
            }

            // Timed packs allow 3000 time units per tile and move packs three moves fewer than the
            // tile count. Example: 30 tiles give 90000 time or 27 moves.
            timeOrMovesLeft = timedMode ? boardTileCount * 3000 : boardTileCount - 3;
            currentGameScore = -1;
            score = 0;
            progressBar.stars = 0;
            progressBar.value = 0;
            progressBar.target = 0;
            // A save exists from the moment a level starts, except in the tutorial, which
            // saveGameState skips.
            saveGameState();
        }

        if (timedMode) {
            // The gauge is scaled from the current tile count, which after a resume is the
            // remaining count.
            timerGauge.maxValue = boardTileCount * 3000;
        }

        currentGameScore = -1;
        progressBar.setMaxValue(targetScore);
        hudText.lines[1].setText(String.valueOf(tileGoal));

        if (!timedMode) {
            hudText.lines[4].setText(String.valueOf(timeOrMovesLeft));
        }

        levelClearedText.lines[1].setText("");
        // With pendingLoad cleared, later restarts and new levels read from the level table.
        pendingLoad = false;
        playerX = 1212;
        playerY = 338;
    }

    /**
     * Per-frame update. The first switch advances the current screen phase; the tail after
     * super.updateFade reacts to finished fades, applying nextState after a fade-out and running
     * the first move check after fading into play.
     */
    @Override
    public void updateFade(int dt) {
        switch (screenState) {
            case INTRODUCING_LEVEL:
                // stateCounter is 0 only on the first update of this phase, so the level is set up
                // once; later updates just advance the counter that times the intro animation and
                // the tap prompt.
                if (stateCounter == 0) {
                    game.activity.runOnUiThread(new ResumeTask(this));

                    for (int i = 0; i < 10; i++) {
                        explosions[i].active = false;
                    }

                    introduceLevel();
                }

                stateCounter += dt;
                break;

            case LEVEL_PACK_COMPLETED:
            case LEVEL_PACK_UNLOCKED:
                if (!fadingOut) {
                    if (game.paused) {
                        return;
                    }

                    if (!musicPlaying) {
                        musicPlaying = true;
                        game.playMusic("music/success.mp3", false);
                    }
                }

                scrollingBackground.update(dt);

                // A burst spawns with a chance of dt in 100 per update, at a random spot within
                // 1280 by 736.
                if (game.random.nextInt(100) < dt) {
                    spawnExplosion('.', game.random.nextInt(1280), game.random.nextInt(736));
                }

                updateExplosions(dt);
                stateCounter += dt;

                // Leaves after 8000 units once the fade-in is done, or at once after a touch has
                // set stateCounter to 10000.
                if (fadeDone && stateCounter >= 8000) {
                    musicPlaying = false;
                    game.fadeOutMusic();
                    // additionalPackUnlocked is cleared so the following NEXT_LEVEL goes to the
                    // level intro instead of back to this screen.
                    additionalPackUnlocked = false;
                    nextState = screenState == ScreenState.LEVEL_PACK_COMPLETED ? LevelEvent.LEVEL_PACK_COMPLETED : LevelEvent.NEXT_LEVEL;
                    startFadeOut();
                }

                break;

            case PLAYING_LEVEL:
                scrollingBackground.update(dt);
                progressBar.animate(dt);
                animationTimer += dt;

                // Bounce the aiming arrow
                if (dragPointerId != -1) {
                    // Restarts the hop from zero with velocity 6144 each time the arrow comes back
                    // down. Velocity drops by dt * 30 per update, so a hop peaks after about 205
                    // units.
                    if (arrowBounce <= 0) {
                        arrowBounce = 0;
                        arrowVelocity = 6144;
                    }

                    arrowVelocity -= dt * 30;
                    arrowBounce += arrowVelocity * dt;
                }

                // Falling tiles
                for (int j = 11; j >= 0; j--)
                    for (int i = 0; i < 10; i++) {
                        // Rows are visited bottom up, so a tile that lands in a lower row this
                        // update is not moved again. speed grows by dt << 7 per update. dy is a
                        // 16.16 pixel offset, and the tile lands once dy passes dropRows cells of
                        // 59 pixels.
                        if (board[i][j].type == TileType.FALLING) {
                            board[i][j].speed += dt << 7;
                            board[i][j].dy += board[i][j].speed * dt;

                            // Landing writes the letter into the destination cell and frees this
                            // one. dropRows is set by the compaction.
                            if (board[i][j].dy > board[i][j].dropRows * 59 << 16) {
                                board[i][j + board[i][j].dropRows].letter = board[i][j].letter;
                                board[i][j + board[i][j].dropRows].type = TileType.IDLE;
                                board[i][j].type = TileType.IDLE;
                                board[i][j].letter = '.';
                            }
                        }
                    }

                updateExplosions(dt);

                // The clock stops once the level is cleared or time has run out; running out also
                // cancels any drag.
                if (timedMode && gameState != GameState.LEVEL_CLEARED && timeOrMovesLeft > 0) {
                    timeOrMovesLeft -= dt;

                    if (timeOrMovesLeft <= 0) {
                        timeOrMovesLeft = 0;
                        stateCounter = 0;
                        gameState = GameState.OUT_OF_TIME;
                        dragPointerId = -1;
                    }

                    timerGauge.value = timeOrMovesLeft;
                    timerGauge.recalculate();
                }

                switch (gameState) {
                    case LEVEL_CLEARED:
                        // A pending bonus is paid 2000 units after the clear, and stateCounter
                        // restarts so the move on comes 3000 units after the payout. Example:
                        // bonusLeft 3 adds 3000 points.
                        if (stateCounter >= 2000 && bonusLeft > 0) {
                            stateCounter = 0;

                            levelClearedText.lines[1].setText(String.format("BONUS %d X 1000", bonusLeft));

                            for (int i = -2; i < 3; i++) {
                                spawnExplosion('.', (i * 2 + 3) * 59 + 640, 368);
                            }

                            game.sounds.playSound(2);

                            int bonus = bonusLeft * 1000;
                            score += bonus;
                            progressBar.addValue(bonus);
                            // Called here so stars earned from the bonus are recorded.
                            unlockNextLevel();

                            bonusLeft = 0;
                        } else if (stateCounter >= 3000 && !fadingOut) {
                            unlockNextLevel();

                            levelIndex++;

                            stateCounter = 0;

                            if (levelIndex >= LevelScores.LEVEL_SIZES[levelPackIndex]) {
                                musicPlaying = false;
                                game.fadeOutMusic();
                                nextState = LevelEvent.LEVEL_PACK_COMPLETED;
                            } else if (levelPackIndex == 0) {
                                nextState = LevelEvent.RESTART_LEVEL;
                            } else {
                                nextState = LevelEvent.NEXT_LEVEL;
                            }

                            startFadeOut();
                        } else
                            stateCounter += dt;

                        break;

                    case NO_NEXT_MOVE:
                        if (stateCounter >= 3000 && !fadingOut) {
                            // Timed packs with a star left carry on with a wildcard, which
                            // tracePreview matches on whatever its path stops at, so play resumes;
                            // otherwise the save is removed and the restart screen follows.
                            if (timedMode && progressBar.stars != 0) {
                                // Trade a star for a wildcard tile
                                progressBar.penalize();

                                spawnExplosion(heldTile, playerX, playerY);

                                heldTile = '*';
                                gameState = GameState.IDLE;
                            } else {
                                // Deleting the save keeps a failed level from being resumed.
                                game.context.getFileStreamPath("currentGame").delete();

                                nextState = LevelEvent.RESTART_SCREEN;
                                startFadeOut();
                            }
                        } else
                            stateCounter += dt;
                        break;

                    case OUT_OF_TIME:
                        if (stateCounter >= 3000 && !fadingOut) {
                            game.context.getFileStreamPath("currentGame").delete();

                            nextState = LevelEvent.RESTART_SCREEN;
                            startFadeOut();
                        } else
                            stateCounter += dt;
                        break;

                    case PAUSE:
                        // stateCounter is frozen during the pause because the launch case does not
                        // run.
                        pauseCounter -= dt;

                        if (pauseCounter <= 0) {
                            gameState = GameState.PLAYER_TILE_LAUNCHING;
                        }

                        break;

                    // The launch moves one path cell every 24 time units. stateCounter starts at
                    // -96 from onTouchUp, so the first indexes are negative while the tile slides
                    // from x 1212 to column 9 at 976.
                    case PLAYER_TILE_LAUNCHING: {
                        stateCounter += dt;
                        int currentIndex = stateCounter / 24;

                        // At the last cell the return flight is prepared and the state switches;
                        // with stateCounter now 0, the position code below puts the tile exactly
                        // on that cell.
                        if (currentIndex >= jumpingPathCount - 1) {
                            currentIndex = jumpingPathCount - 1;

                            returnShiftX = playerX;
                            returnShiftY = playerY;
                            // Destinations are offsets from the start; x always returns to 1212,
                            // and y to the launched row unless the tutorial case below applies.
                            returnDestinationX = 1212 - playerX;

                            if (levelPackIndex == 0 && levelIndex < 2 && combos == 0) {
                                // Nothing collected in the first tutorial levels: back to the start position
                                returnDestinationY = 338 - playerY;
                            } else {
                                returnDestinationY = (12 - jumpingPathY[0]) * 59 - 16 - playerY;
                            }

                            gameState = GameState.PLAYER_TILE_RETURNING;
                            stateCounter = 0;
                        }

                        // Within a cell the remainder moves the tile toward the next one, left or
                        // down by the path flag. Java division truncates toward zero, so from -23
                        // to -1 the index is already 0 and, for a leftward first cell, the
                        // negative remainder keeps the tile right of column 9, continuing the
                        // slide.
                        if (currentIndex >= 0) {
                            playerX = jumpingPathX[currentIndex] * 59 + 445;
                            playerY = (12 - jumpingPathY[currentIndex]) * 59 - 16;

                            if (jumpingPathV[currentIndex]) {
                                playerY -= stateCounter % 24 * 59 / 24;
                            } else {
                                playerX -= stateCounter % 24 * 59 / 24;
                            }
                        } else {
                            // Before the path begins the tile slides left at 59 pixels per 24
                            // units. Example: stateCounter -48 puts it at 976 + 118 = 1094.
                            playerX = jumpingPathX[0] * 59 + 445 - stateCounter * 59 / 24;
                        }

                        if (currentIndex >= 0) {
                            // Catches up on every cell passed since the last update, so a long
                            // frame does not skip any collection.
                            while (currentIndex > visitedPathIndex) {
                                visitedPathIndex++;

                                if (visitedPathIndex == 22) {
                                    game.sounds.playSound(3);
                                    break;
                                }

                                // Tutorial level 0 pauses with new hints when the tile reaches
                                // path cells 3 and 8 on the bottom row.
                                if (levelPackIndex == 0 && levelIndex == 0) {
                                    if (visitedPathIndex == 3 && jumpingPathY[visitedPathIndex] == 11) {
                                        tutorialText.lines[0].x = 682;
                                        tutorialText.lines[0].y = 309;
                                        tutorialText.lines[0].setText(game.context.getString(R.string.tutorialPart021));
                                        tutorialText.lines[1].x = 682;
                                        tutorialText.lines[1].y = 269;
                                        tutorialText.lines[1].setText(game.context.getString(R.string.tutorialPart022));
                                        tutorialText.lines[2].x = 682;
                                        tutorialText.lines[2].y = 229;
                                        tutorialText.lines[2].setText(game.context.getString(R.string.tutorialPart023));
                                        pauseCounter = 10000;
                                        gameState = GameState.PAUSE;
                                    } else if (visitedPathIndex == 8 && jumpingPathY[visitedPathIndex] == 11) {
                                        tutorialText.lines[0].setText(game.context.getString(R.string.tutorialPart031));
                                        tutorialText.lines[1].setText(game.context.getString(R.string.tutorialPart032));
                                        tutorialText.lines[2].setText(game.context.getString(R.string.tutorialPart033));
                                        pauseCounter = 10000;
                                        gameState = GameState.PAUSE;
                                    }
                                }

                                Tile cell = board[jumpingPathX[visitedPathIndex]][jumpingPathY[visitedPathIndex]];

                                if ("aoxt".indexOf(cell.letter) != -1) {
                                    // Last tile of the path differs: swap it with the held one
                                    if (heldTile != '*' && visitedPathIndex == jumpingPathCount - 1 && heldTile != cell.letter) {
                                        // The swap cell takes the old held letter, so no tile
                                        // leaves the board and the count is unchanged.
                                        char swapped = heldTile;
                                        heldTile = cell.letter;
                                        cell.letter = swapped;
                                        continue;
                                    }

                                    // Tile collected
                                    heldTile = cell.letter;
                                    cell.letter = '.';
                                    cell.type = TileType.IDLE;

                                    spawnExplosion(heldTile, jumpingPathX[visitedPathIndex] * 59 + 445, (12 - jumpingPathY[visitedPathIndex]) * 59 - 16);

                                    if (combos == 0) {
                                        game.sounds.playSound(4);
                                    }

                                    boardTileCount--;
                                    combos++;

                                    // Makes a launch's total 100 times the square of the tiles
                                    // collected: the first adds 100, the second 300, the third
                                    // 500, for 900 after three.
                                    int value = combos * 100 * combos - currentComboScore;
                                    currentComboScore += value;
                                    score += value;
                                    progressBar.addValue(value);
                                }
                            }

                            // Compact board
                            if (currentBoardTileCount != boardTileCount) {
                                // Scanning each column upward, empty counts free cells since the
                                // last block or portal; each tile above free cells starts or keeps
                                // falling with dropRows set to that count. Example: bottom-up '.',
                                // 'a', 'o' gives both tiles a drop of one row. A tile already
                                // falling keeps its dy and speed.
                                for (int i = 0; i < 10; i++) {
                                    int empty = 0;

                                    for (int j = 11; j >= 0; j--) {
                                        if ("aoxt".indexOf(board[i][j].letter) != -1) {
                                            if (empty > 0) {
                                                if (board[i][j].type != TileType.FALLING) {
                                                    board[i][j].type = TileType.FALLING;
                                                    board[i][j].dy = 0;
                                                    board[i][j].speed = 0;
                                                }

                                                board[i][j].dropRows = empty;
                                            }
                                        } else if (board[i][j].letter == '.')
                                            empty++;
                                        else
                                            empty = 0;
                                    }
                                }
                            }
                        }

                        break;
                    }

                    case PLAYER_TILE_RETURNING:
                        stateCounter += dt;

                        // After 500 units the tile is placed exactly at its destination and the
                        // board is judged; IDLE is set only if checkMoveResult chose no end state.
                        if (stateCounter >= 500) {
                            // Tutorial level 2 advances its hint after each return; the first
                            // return shows the second hint.
                            if (levelPackIndex == 0 && levelIndex == 2) {
                                tutorialStep++;

                                if (tutorialStep == 1) {
                                    tutorialText.lines[0].x = 778;
                                    tutorialText.lines[0].y = 590;
                                    tutorialText.lines[0].setText(game.context.getString(R.string.tutorialPart221));
                                    tutorialText.lines[1].x = 778;
                                    tutorialText.lines[1].y = 550;
                                    tutorialText.lines[1].setText(game.context.getString(R.string.tutorialPart222));
                                    tutorialText.lines[2].x = 778;
                                    tutorialText.lines[2].y = 510;
                                    tutorialText.lines[2].setText(game.context.getString(R.string.tutorialPart223));
                                }
                            }

                            stateCounter = 500;
                            playerX = returnShiftX + returnDestinationX;
                            playerY = returnShiftY + returnDestinationY;

                            checkMoveResult();

                            if (gameState == GameState.PLAYER_TILE_RETURNING)
                                gameState = GameState.IDLE;
                        } else {
                            // Linear flight with one full turn in the negative direction; returnY
                            // follows sin over 0 to pi, rising to 300 pixels at the midpoint.
                            // Example: at 250 units returnAngle is -180 and returnY is 300.
                            playerX = returnShiftX + returnDestinationX * stateCounter / 500;
                            playerY = returnShiftY + returnDestinationY * stateCounter / 500;
                            returnAngle = -(stateCounter * 360.0F) / 500.0F;
                            returnY = (int) (Math.sin(-returnAngle * Math.PI / 360.0) * 300.0);
                        }

                        break;

                    default:
                        break;
                }

                // Check tile count
                if (currentBoardTileCount != boardTileCount) {
                    // Texts are rebuilt only when the value changed since the last update.
                    currentBoardTileCount = boardTileCount;
                    hudText.lines[0].setText(String.valueOf(boardTileCount));
                }

                // Check score
                if (currentGameScore != score) {
                    currentGameScore = score;
                    hudText.lines[2].setText(String.valueOf(score));
                }

                break;

            case RESTART_SCREEN:
                scrollingBackground.update(dt);
                break;

            default:
                break;
        }

        // The fade flags tested below are read after this base update.
        super.updateFade(dt);

        if (fadeDone) {
            if (fadingOut) {
                fadingOut = false;
                switch (nextState) {
                    case LEVEL_PACK_COMPLETED:
                        // From play, a completed pack other than the tutorial first gets its own
                        // celebration screen; when that screen fades out, control falls through to
                        // leaving the game screen.
                        if (levelPackIndex != 0 && screenState != ScreenState.LEVEL_PACK_COMPLETED) {
                            stateCounter = 0;
                            screenState = ScreenState.LEVEL_PACK_COMPLETED;

                            if (levelPackIndex == 1) {
                                levelPackCompletedText.lines[0].setText(game.context.getString(R.string.levelPackClassicCompleted));
                            } else if (levelPackIndex == 2) {
                                levelPackCompletedText.lines[0].setText(game.context.getString(R.string.levelPackExpertCompleted));
                            } else if (levelPackIndex == 3) {
                                levelPackCompletedText.lines[0].setText(game.context.getString(R.string.levelPackBonusCompleted));
                            }

                            startFadeIn();
                            break;
                        }

                        game.fadeOutMusic();

                        // After that, pack 1's scores decide: if its first level is still locked
                        // pack 1 starts at level 0, otherwise the pack selection scene opens.
                        // Finishing the tutorial therefore leads straight into pack 1 the first
                        // time.
                        LevelScores levelScores = new LevelScores(game, 1);
                        levelScores.loadScores();

                        if (levelScores.scores[0] == -1)
                            game.setNextScreen(new GameScreen(game, false, 1, 0));
                        else
                            game.setNextScreen(new LevelPackScene(game));

                        break;

                    case BACK_TO_MENU:
                        game.fadeOutMusic();
                        game.setNextScreen(new MenuScene(game, false));
                        break;

                    case RESTART_LEVEL:
                        // Restarting calls introduceLevel directly and goes straight to play,
                        // skipping the intro phase; pendingLoad is already false, so the level
                        // comes from the table.
                        game.activity.runOnUiThread(new RestartTask(this));

                        introduceLevel();

                        screenState = ScreenState.PLAYING_LEVEL;
                        startFadeIn();
                        break;

                    // Reached after a tap ends the intro; the in-game track starts only if none is
                    // marked playing.
                    case START_LEVEL:
                        screenState = ScreenState.PLAYING_LEVEL;
                        startFadeIn();

                        if (!musicPlaying) {
                            musicPlaying = true;
                            game.playMusic("music/ingame.mp3", true);
                        }
                        break;

                    case NEXT_LEVEL:
                        stateCounter = 0;

                        if (additionalPackUnlocked) {
                            game.fadeOutMusic();

                            musicPlaying = false;

                            screenState = ScreenState.LEVEL_PACK_UNLOCKED;
                        } else {
                            // Going through INTRODUCING_LEVEL again sets up the new level on its
                            // first update.
                            clearBackground = true;
                            drawn = false;

                            screenState = ScreenState.INTRODUCING_LEVEL;
                        }

                        startFadeIn();
                        break;

                    // Stats and buttons
                    case RESTART_SCREEN:
                        screenState = ScreenState.RESTART_SCREEN;
                        startFadeIn();
                        break;

                    default:
                        break;
                }
            } else if (fadingIn) {
                // Once the fade into play ends the board is judged, so a level or resumed save
                // with no possible move is caught before the first touch.
                if (screenState == ScreenState.PLAYING_LEVEL) {
                    checkMoveResult();
                }

                fadingIn = false;
            }
        }
    }

    /**
     * Ignored during fades. A tap leaves the intro, presses a restart-screen button, grabs the
     * held tile, ends a tutorial pause, or shortens the wait after a level ends.
     */
    @Override
    public void onTouchDown(int pointerId, int pointerX, int pointerY) {
        if (!fadingOut && !fadingIn) {
            if (screenState == ScreenState.INTRODUCING_LEVEL && fadeDone) {
                nextState = LevelEvent.START_LEVEL;
                startFadeOut();
            } else if (screenState != ScreenState.LEVEL_PACK_UNLOCKED && screenState != ScreenState.LEVEL_PACK_COMPLETED) {
                if (screenState == ScreenState.RESTART_SCREEN) {
                    // Check which button was hit.
                    if (restartLevelMenuItem.isHit(pointerX, pointerY)) {
                        game.sounds.playSound(0);
                        // Pressing only marks the button; the action waits for a release over the
                        // same button in onTouchUp.
                        restartLevelMenuItem.selected = true;
                    } else if (backToMenuMenuItem.isHit(pointerX, pointerY)) {
                        game.sounds.playSound(0);
                        backToMenuMenuItem.selected = true;
                    }
                } else if (gameState == GameState.IDLE && dragPointerId == -1) {
                    // Grab the held tile
                    if (pointerX >= playerX - 59 && pointerX <= playerX + 59 && pointerY >= playerY - 59 && pointerY <= playerY + 59) {
                        // The grab area is a 118-pixel square centred on the held tile.
                        dragStartY = playerY;
                        dragStartTouchY = pointerY;
                        dragPointerId = pointerId;
                        newTargetY = -1;
                        // Calling onTouchMove at once makes the preview and arrow appear before
                        // the finger moves.
                        onTouchMove(pointerId, pointerX, pointerY);
                    }
                } else if (gameState == GameState.PAUSE) {
                    gameState = GameState.PLAYER_TILE_LAUNCHING;
                } else if ((gameState == GameState.LEVEL_CLEARED || gameState == GameState.NO_NEXT_MOVE || gameState == GameState.OUT_OF_TIME) && stateCounter < 3000) {
                    // Jumps to the 3000-unit mark so the next update proceeds; after a clear with
                    // a bonus pending, the bonus is paid first.
                    stateCounter = 3000;
                }
            } else {
                // On the pack screens any tap sets the counter past 8000, so the screen leaves
                // once its fade-in is done.
                stateCounter = 10000;
            }
        }
    }

    /**
     * Loads the pack's textures under GameController.LOCK, with the background tint picked by
     * levelIndex % 3, and fills tileTextures with the pack's four tile pictures.
     */
    @Override
    public void draw(GL10 gl) {
        synchronized (GameController.LOCK) {
            int color;

            switch (levelIndex % 3) {
                case 0:
                    color = 274817437;
                    break;

                case 1:
                    color = 274810251;
                    break;

                case 2:
                    color = 269046914;
                    break;

                default:
                    color = 0;
                    break;
            }

            // Packs 0 and 1 share the same background and tiles.
            switch (levelPackIndex) {
                case 0:
                case 1:
                    game.loadTintedTexture(gl, "backgrounds/seasons.texture", color);
                    game.loadTexture(gl, 4, "tiles-seasons/sheet.texture");
                    TextureAtlas.refreshSeasons();

                    tileTextures[0] = TextureAtlas.tileWinter;
                    tileTextures[1] = TextureAtlas.tileSpring;
                    tileTextures[2] = TextureAtlas.tileSummer;
                    tileTextures[3] = TextureAtlas.tileAutumn;
                    break;

                case 2:
                    game.loadTintedTexture(gl, "backgrounds/fruits.texture", color);
                    game.loadTexture(gl, 4, "tiles-fruits/sheet.texture");
                    TextureAtlas.refreshFruits();

                    tileTextures[0] = TextureAtlas.tilePear;
                    tileTextures[1] = TextureAtlas.tileCoconut;
                    tileTextures[2] = TextureAtlas.tileOrange;
                    tileTextures[3] = TextureAtlas.tileGrape;
                    break;

                case 3:
                    game.loadTintedTexture(gl, "backgrounds/space.texture", color);
                    game.loadTexture(gl, 4, "tiles-space/sheet.texture");
                    TextureAtlas.refreshSpace();

                    tileTextures[0] = TextureAtlas.tileAlien;
                    tileTextures[1] = TextureAtlas.tileSaturn;
                    tileTextures[2] = TextureAtlas.tileGalaxy;
                    tileTextures[3] = TextureAtlas.tileStar;
                    break;

                default:
                    break;
            }

            // After a level change only the pack textures are reloaded; NEXT_LEVEL has already
            // started the fade-in, so it is not started again here.
            if (clearBackground) {
                clearBackground = false;
            } else {
                game.loadUiTexture(gl, timedMode, levelPackIndex == 0);
                game.loadGridTexture(gl);
                TextureAtlas.refreshAll();

                startFadeIn();
            }
        }
    }

    /**
     * Finishes a restart-screen button press or releases the dragged tile into a launch.
     */
    @Override
    public void onTouchUp(int pointerId, int pointerX, int pointerY) {
        if (!fadingOut && !fadingIn) {
            // Press and release must land on the same button; both selections are cleared on every
            // release.
            if (screenState == ScreenState.RESTART_SCREEN) {
                // Check which button was released.
                if (restartLevelMenuItem.selected && restartLevelMenuItem.isHit(pointerX, pointerY)) {
                    nextState = LevelEvent.RESTART_LEVEL;
                    startFadeOut();
                } else if (backToMenuMenuItem.selected && backToMenuMenuItem.isHit(pointerX, pointerY)) {
                    nextState = LevelEvent.BACK_TO_MENU;
                    startFadeOut();
                }

                restartLevelMenuItem.selected = false;
                backToMenuMenuItem.selected = false;
            } else if (gameState == GameState.IDLE && pointerId == dragPointerId) {
                // Snap the held tile to the row and launch it
                int row = (playerY + 16 - 29) / 59;

                // row rounds playerY to the nearest row, row r covering playerY 59r + 13 to 59r +
                // 71, and counts from the bottom. Example: playerY 400 gives row 6, board row 5,
                // snapped to y 397.
                tracePath(11 - row);

                playerY = (row + 1) * 59 - 16;

                // Moves are spent here in move packs only; the tutorial never counts moves.
                if (levelPackIndex != 0 && !timedMode) {
                    timeOrMovesLeft--;

                    hudText.lines[4].setText(String.valueOf(timeOrMovesLeft));
                }

                visitedPathIndex = -1;
                currentComboScore = 0;
                combos = 0;
                // -96 gives the tile four cells of run-up from 1212 to column 9 before the path
                // starts.
                stateCounter = -96;
                gameState = GameState.PLAYER_TILE_LAUNCHING;
                dragPointerId = -1;
            }
        }
    }

    /**
     * Clears to black and draws the current phase; super.drawFade runs after everything else is
     * drawn.
     */
    @Override
    public void drawFade(GL10 gl) {
        gl.glClearColor(0.0F, 0.0F, 0.0F, 65535.0F);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        switch (screenState) {
            case INTRODUCING_LEVEL:
                frameText.draw(gl);

                gl.glLoadIdentity();
                gl.glTranslatex(490 << 16, 318 << 16, 0);

                // Tiles fade in and out one after another
                for (int i = 0; i < 4; i++) {
                    // Tile i starts (i + 2) * 150 units into the intro, fades in over 500, holds
                    // until 1000 and is gone by 1500. Example: tile 0 is fully lit from 800 to
                    // 1300.
                    int j = stateCounter - (i + 2) * 150;

                    if (j < 0) j = 0;

                    int shade;
                    if (j < 500) shade = j * 65535 / 500;
                    else if (j > 1500) shade = 0;
                    else if (j > 1000) shade = (1500 - j) * 65535 / 500;
                    else shade = 65535;
                    gl.glColor4x(shade, shade, shade, shade);
                    tileTextures[i].draw(gl);
                    gl.glTranslatex(100 << 16, 0, 0);
                }

                // The tap prompt appears after 3000 units.
                if (stateCounter > 3000)
                    tapScreenText.draw(gl);

                gl.glColor4x(65535, 65535, 65535, 65535);
                break;

            case LEVEL_PACK_COMPLETED:
            case LEVEL_PACK_UNLOCKED:
                scrollingBackground.draw(gl);

                levelPackUnlockedText.draw(gl);
                levelPackCompletedText.draw(gl);

                drawExplosions(gl);
                break;

            case PLAYING_LEVEL:
                scrollingBackground.draw(gl);

                gl.glLoadIdentity();
                // width << 15 is half the width in 16.16, so each sheet is offset by half its
                // size; the right sheet starts 38 pixels before the left sheet's width.
                gl.glTranslatex(TextureAtlas.sheetLeft.width << 15, TextureAtlas.sheetLeft.height << 15, 0);
                TextureAtlas.sheetLeft.draw(gl);
                gl.glLoadIdentity();
                gl.glTranslatex((TextureAtlas.sheetLeft.width - 38 << 16) + (TextureAtlas.sheetRight.width << 15), TextureAtlas.sheetRight.height << 15, 0);
                TextureAtlas.sheetRight.draw(gl);

                hudText.draw(gl);
                progressBar.draw(gl);
                if (timedMode) timerGauge.draw(gl);

                drawBoard(gl);

                stateOverlay:
                switch (gameState) {
                    case LEVEL_CLEARED:
                        levelClearedText.draw(gl);
                        break;

                    case NO_NEXT_MOVE:
                        noMovesLeftText.draw(gl);
                        break;

                    case OUT_OF_TIME:
                        outOfTimeText.draw(gl);
                        break;

                    case IDLE:
                        // Tutorial hints show only while nothing is dragged; levels past 2 leave
                        // the overlay through the label before any step arrow is drawn.
                        if (levelPackIndex == 0 && dragPointerId == -1) {
                            if (tutorialStep < 2)
                                tutorialText.draw(gl);

                            gl.glLoadIdentity();
                            switch (levelIndex) {
                                case 0:
                                    gl.glTranslatex(1066 << 16, 334 << 16, 0);
                                    TextureAtlas.tutorialArrowRight.draw(gl);
                                    break;

                                case 1:
                                    gl.glTranslatex(647 << 16, 572 << 16, 0);
                                    TextureAtlas.tutorialArrowLeft.draw(gl);
                                    break;

                                case 2:
                                    break;

                                default:
                                    break stateOverlay;
                            }

                            if (tutorialStep == 0) {
                                gl.glTranslatex(1214 << 16, 453 << 16, 0);
                                TextureAtlas.tutorialArrowDown.draw(gl);
                            } else if (tutorialStep == 1) {
                                gl.glTranslatex(380 << 16, 512 << 16, 0);
                                TextureAtlas.tutorialArrowLeft.draw(gl);
                            }
                        }
                        break;

                    case PAUSE:
                        if (levelPackIndex == 0)
                            tutorialText.draw(gl);
                        break;

                    default:
                        break;
                }

                drawExplosions(gl);
                break;

            case RESTART_SCREEN:
                scrollingBackground.draw(gl);

                restartLevelMenuItem.draw(gl);
                backToMenuMenuItem.draw(gl);
                break;

            default:
                break;
        }

        super.drawFade(gl);
    }

    /**
     * Moves the held tile vertically with the drag, clamped to the centres of the top and bottom
     * rows (692 and 43), and retraces the aiming preview when the row changes.
     */
    @Override
    public void onTouchMove(int pointerId, int pointerX, int pointerY) {
        if (pointerId == dragPointerId) {
            playerY = dragStartY + pointerY - dragStartTouchY;

            if (playerY < 43) {
                playerY = 43;
            } else if (playerY > 692) {
                playerY = 692;
            }

            int previousTargetY = newTargetY;
            // row counts from the bottom, so 11 - row is the board row; playerY 692 gives row 11,
            // board row 0.
            int row = (playerY + 16 - 29) / 59;
            newTargetY = row * 59 - 16;

            // Retrace the preview only when the row changes
            if (previousTargetY != newTargetY) {
                // Retracing overwrites the preview fields and the path arrays, which drawBoard
                // reads for the arrow and tutorial dots.
                tracePreview(11 - row);
            }
        }
    }

    /**
     * Saves a level in play, then fades to the restart screen, or from the restart screen to the
     * menu. It always returns true, even during fades when nothing else happens.
     */
    @Override
    public boolean onBackPressed() {
        if (!fadingOut && !fadingIn) {
            // Save game
            if (screenState == ScreenState.PLAYING_LEVEL) {
                saveGameState();
            }

            nextState = screenState == ScreenState.RESTART_SCREEN ? LevelEvent.BACK_TO_MENU : LevelEvent.RESTART_SCREEN;
            startFadeOut();
        }
        return true;
    }
}

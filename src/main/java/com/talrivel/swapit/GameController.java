/*
 * Runs the game on two threads: the GL render thread calls onSurfaceCreated, setupViewport and
 * renderFrame through the renderer, and the update thread started from onSurfaceCreated calls
 * update with elapsed milliseconds. Screens change when setNextScreen raises the current screen's
 * leaving flag and update then swaps in nextScreen. Touch input from the view is scaled into a
 * fixed 1280 by 736 space before it reaches the current screen. The texture loaders read encoded
 * image assets, compose panels and labels on a Canvas, and upload the result into the GL texture
 * names held in the static textureIds slots. Music is one MediaPlayer that playMusic replaces,
 * update fades out, and onPause and onResume pause and resume.
 */
package com.talrivel.swapit;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.opengl.GLES10;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Main game engine: Controls game flow, asset loading, music and rendering.
 *
 */
public class GameController {
    public GameActivity activity;
    public Context context;
    public AssetManager assets;
    public Random random;
    public SoundManager sounds;

    /**
     * Started once by onSurfaceCreated; release stops it by setting its stopRequested flag.
     */
    public UpdateThread updateThread;
    /**
     * The one player that playMusic replaces; null until the first playMusic call with music
     * enabled.
     */
    public MediaPlayer music;

    /**
     * Created as a menu scene by the first update and replaced only inside update.
     */
    public Screen currentScreen;
    /**
     * Held from setNextScreen until update makes it current, then cleared to null.
     */
    public Screen nextScreen;

    /**
     * Read by UpdateThread on each pass; while it is true the thread sleeps and no update runs.
     */
    public boolean paused = false;
    /**
     * True only when onPause paused a playing player, so onResume restarts only music that this
     * class paused.
     */
    private boolean musicPaused = false;
    /**
     * Current fade level, lowered from 1.0 toward 0 by update while fadingOut is set.
     */
    private float musicVolume = 1.0f;
    /**
     * While set, update spends each call on the fade and returns before it touches screens.
     */
    public boolean fadingOut = false;

    /**
     * When false, playMusic and fadeOutMusic do nothing.
     */
    public boolean musicEnabled = true;

    /**
     * Static, so it is shared by every controller; set only around a full screen draw in
     * renderFrame.
     */
    public static boolean rendering;

    /**
     * Colors as four GL fixed-point components in red, green, blue, alpha order, the form taken by
     * x-suffixed calls such as glClearColorx below, where 0xffff is just under full intensity.
     */
    public static final int[] BLACK      = { 0x0000, 0x0000, 0x0000, 0xffff };
    public static final int[] DARK_GRAY  = { 0x4000, 0x4000, 0x4000, 0xffff };
    public static final int[] GRAY       = { 0x8000, 0x8000, 0x8000, 0xffff };
    public static final int[] LIGHT_GRAY = { 0xc000, 0xc000, 0xc000, 0xffff };
    public static final int[] WHITE      = { 0xffff, 0xffff, 0xffff, 0xffff };
    public static final int[] BROWN      = { 0xd2d2, 0x8d8d, 0x0000, 0xffff };
    public static final int[] GREEN      = { 0x0000, 0xffff, 0x0000, 0xffff };
    public static final int[] TEAL       = { 0x3737, 0xb5b5, 0x0808, 0xffff };
    public static final int[] SKY_BLUE   = { 0x1500, 0xe0e0, 0xffff, 0xffff };
    public static final int[] RED        = { 0xffff, 0x1800, 0x1600, 0xffff };
    public static final int[] FOREST_GREEN  = { 0x1414, 0x9797, 0x0c0c, 0xffff };
    public static final int[] BLUE       = { 0x1616, 0x3030, 0xb0b0, 0xffff };
    public static final int[] NAVY       = { 0x0909, 0x5454, 0x8282, 0xffff };
    public static final int[] ORANGE     = { 0xffff, 0xcccc, 0x1010, 0xffff };
    public static final int[] PINK       = { 0xffff, 0x8000, 0xffff, 0xffff };
    public static final int[] PURPLE     = { 0x9999, 0x0000, 0x9999, 0xffff };

    /**
     * These grays carry alpha equal to their color, so under the premultiplied blend set in
     * setupViewport they draw white at about 80, 53 and 27 percent opacity.
     */
    public static final int[] GRAY_80    = { 0xcccc, 0xcccc, 0xcccc, 0xcccc };
    public static final int[] GRAY_53    = { 0x8888, 0x8888, 0x8888, 0x8888 };
    public static final int[] GRAY_27    = { 0x4444, 0x4444, 0x4444, 0x4444 };

    public static final int[] CLEAR      = { 0x0000, 0x0000, 0x0000, 0x0000 };

    public static final int[] MAROON     = { 0xebeb, 0x5c5c, 0x5c5c, 0xffff };

    /**
     * Letterbox placement of the virtual 1280 by 736 area in surface pixels, set by setupViewport
     * and read by the touch mapping.
     */
    private int offsetX, offsetY, viewportWidth, viewportHeight;
    private double scaledWidth, scaledHeight;

    /**
     * Monitor held by onSurfaceCreated while textures, the atlas and the update thread are set up.
     */
    public static final Object LOCK = new Object();


    /**
     * Only creates helpers; no GL or music work happens until the renderer and the screens call
     * in.
     */
    public GameController(GameActivity activity) {
        this.activity = activity;

        context = activity.getApplicationContext();
        assets = context.getAssets();
        random = new Random();
        sounds = new SoundManager(assets);
    }

    /**
     * Reads the whole asset into memory, decodes it in place and hands the bytes to BitmapFactory.
     * It returns null and logs if the asset cannot be read, and BitmapFactory itself returns null
     * for bytes it cannot parse.
     */
    private Bitmap loadBitmap(String uri) {
        byte[] buffer;
        try {
            InputStream inputStream = assets.open(uri);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // Reads in 16 KB chunks; read returns -1 only at end of stream.
            byte[] tmp = new byte[16384];
            int count;
            while ((count = inputStream.read(tmp, 0, tmp.length)) != -1) {
                byteStream.write(tmp, 0, count);
            }
            byteStream.flush();
            buffer = byteStream.toByteArray();
            inputStream.close();
            byteStream.close();
        } catch (Exception ex) {
            Log.e(toString(), String.format("Error loading bitmap %s: %s", uri, ex.toString()));
            return null;
        }

        // Each 4-byte word is XORed with a key derived from the previous encoded word
        int value = buffer.length;
        // The chain starts from the buffer length, and value is set to the still-encoded word
        // before decoding, so each key depends on encoded data and writing decoded bytes back in
        // place does not disturb it. A final word shorter than four bytes is padded with zeros
        // when read, and only its real bytes are written back.
        for (int i = 0; i < buffer.length; i += 4) {
            int key = 2396403 + value * 8253729;
            value = (buffer[i] & 0xff) | ((i + 1 < buffer.length ? buffer[i + 1] << 8 : 0) & 0xff00) |
                    ((i + 2 < buffer.length ? buffer[i + 2] << 16 : 0) & 0xff0000) | ((i + 3 < buffer.length ? buffer[i + 3] << 24 : 0) & 0xff000000);
            int decoded = key ^ value;
            buffer[i] = (byte)decoded;
            if (i + 1 < buffer.length) buffer[i + 1] = (byte)(decoded >> 8);
            if (i + 2 < buffer.length) buffer[i + 2] = (byte)(decoded >> 16);
            if (i + 3 < buffer.length) buffer[i + 3] = (byte)(decoded >> 24);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

        return bitmap;
    }

    /**
     * Draws a bordered panel from atlas pieces, optionally filled with a rounded background; a
     * backgroundColor of 0 skips the fill. The caller's box is moved up-left by 7 and shrunk by 8,
     * so for 7, 7, 950, 340 the corners land at x 0 and 942, y 0 and 332, and the fill covers 8,8
     * to 956,346.
     */
    private void drawPanel(Bitmap atlas, Canvas canvas, int x, int y, int width, int height, int backgroundColor) {
        x -= 7; y -= 7;
        width -= 8; height -= 8;

        if (backgroundColor != 0) {
            Paint backgroundPaint = new Paint();
            backgroundPaint.setColor(backgroundColor);
            backgroundPaint.setStrokeWidth(0);
            canvas.drawRoundRect(new RectF(x + 8, y + 8, x + width + 14, y + height + 14), 13, 13, backgroundPaint);
        }

        canvas.drawBitmap(atlas, new Rect(TextureAtlas.panelCornerTopLeft.x, TextureAtlas.panelCornerTopLeft.y, TextureAtlas.panelCornerTopLeft.x + TextureAtlas.panelCornerTopLeft.width, TextureAtlas.panelCornerTopLeft.y + TextureAtlas.panelCornerTopLeft.height),
                new Rect(x, y, x + TextureAtlas.panelCornerTopLeft.width, y + TextureAtlas.panelCornerTopLeft.height), null);
        canvas.drawBitmap(atlas, new Rect(TextureAtlas.panelCornerBottomLeft.x, TextureAtlas.panelCornerBottomLeft.y, TextureAtlas.panelCornerBottomLeft.x + TextureAtlas.panelCornerBottomLeft.width, TextureAtlas.panelCornerBottomLeft.y + TextureAtlas.panelCornerBottomLeft.height),
                new Rect(x, y + height, x + TextureAtlas.panelCornerBottomLeft.width, y + height + TextureAtlas.panelCornerBottomLeft.height), null);
        canvas.drawBitmap(atlas, new Rect(TextureAtlas.panelCornerTopRight.x, TextureAtlas.panelCornerTopRight.y, TextureAtlas.panelCornerTopRight.x + TextureAtlas.panelCornerTopRight.width, TextureAtlas.panelCornerTopRight.y + TextureAtlas.panelCornerTopRight.height),
                new Rect(x + width, y, x + width + TextureAtlas.panelCornerTopRight.width, y + TextureAtlas.panelCornerTopRight.height), null);
        canvas.drawBitmap(atlas, new Rect(TextureAtlas.panelCornerBottomRight.x, TextureAtlas.panelCornerBottomRight.y, TextureAtlas.panelCornerBottomRight.x + TextureAtlas.panelCornerBottomRight.width, TextureAtlas.panelCornerBottomRight.y + TextureAtlas.panelCornerBottomRight.height),
                new Rect(x + width, y + height, x + width + TextureAtlas.panelCornerBottomRight.width, y + height + TextureAtlas.panelCornerBottomRight.height), null);
        Rect horizontalSource = new Rect(TextureAtlas.panelBorderHorizontal.x, TextureAtlas.panelBorderHorizontal.y, TextureAtlas.panelBorderHorizontal.x + TextureAtlas.panelBorderHorizontal.width, TextureAtlas.panelBorderHorizontal.y + TextureAtlas.panelBorderHorizontal.height);
        // Border pieces are stamped once per pixel, from 28 past the corner up to the far corner,
        // each overlapping the last; the bottom and right edges sit 5 pixels beyond height and
        // width.
        for (int sx = x + 28; sx < x + width; sx++) {
            canvas.drawBitmap(atlas, horizontalSource, new Rect(sx, y, sx + TextureAtlas.panelBorderHorizontal.width, y + TextureAtlas.panelBorderHorizontal.height), null);
            canvas.drawBitmap(atlas, horizontalSource, new Rect(sx, y + height + 5, sx + TextureAtlas.panelBorderHorizontal.width, y + height + 5 + TextureAtlas.panelBorderHorizontal.height), null);
        }
        Rect verticalSource = new Rect(TextureAtlas.panelBorderVertical.x, TextureAtlas.panelBorderVertical.y, TextureAtlas.panelBorderVertical.x + TextureAtlas.panelBorderVertical.width, TextureAtlas.panelBorderVertical.y + TextureAtlas.panelBorderVertical.height);
        for (int sy = y + 28; sy < y + height; sy++) {
            canvas.drawBitmap(atlas, verticalSource, new Rect(x, sy, x + TextureAtlas.panelBorderVertical.width, sy + TextureAtlas.panelBorderVertical.height), null);
            canvas.drawBitmap(atlas, verticalSource, new Rect(x + width + 5, sy, x + width + 5 + TextureAtlas.panelBorderVertical.width, sy + TextureAtlas.panelBorderVertical.height), null);
        }

    }

    /**
     * Draws text from font glyphs, tinted by color through a MULTIPLY filter. A first pass
     * measures the string as the sum of glyph widths plus spacing between each pair. Every
     * alignment is measured from x plus half the first glyph's width: align 0 centers the text on
     * that point, 1 ends it there, and any other value starts it there. With widths 30 and 20 and
     * spacing -9, width is 41 and offset goes from 15 to -5 for align 0, so the glyphs land at x-5
     * and x+16.
     */
    private void drawText(Bitmap atlas, Canvas canvas, int x, int y, String text, int align, TexturedQuad[] font, int spacing, int color) {
        int offset = 0, width = spacing * (text.length() - 1);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The same five characters are mapped in both passes, so the measured and drawn widths
            // agree.
            switch (c) {
                case 0xc1: c = 'A'; break;
                case 0xc9: c = 'E'; break;
                case 0xcd: c = 'I'; break;
                case 0xd3: c = 'O'; break;
                case 0xda: c = 'U'; break;
            }
            int glyph = TextRenderer.TEXT_GLYPHS.indexOf(c);
            if (glyph == -1) glyph = TextRenderer.unknownGlyph;
            TexturedQuad quad = font[glyph];
            if (i == 0) offset = quad.width >> 1;
            width += quad.width;
        }
        if (align == 0) {
            offset -= width >> 1;
        } else if (align == 1) offset -= width;

        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        for (int i = 0; i < text.length(); i++) {
            boolean accented = false;
            char c = text.charAt(i);
            switch (c) {
                case 0xc1: c = 'A'; accented = true; break;
                case 0xc9: c = 'E'; accented = true; break;
                case 0xcd: c = 'I'; accented = true; break;
                case 0xd3: c = 'O'; accented = true; break;
                case 0xda: c = 'U'; accented = true; break;
            }
            int glyph = TextRenderer.TEXT_GLYPHS.indexOf(c);
            // A character missing from the font, even after mapping, advances by the unknown
            // glyph's width but draws nothing, which matches the width the first pass counted.
            if (glyph == -1) {
                x += font[TextRenderer.unknownGlyph].width + spacing;
                continue;
            }
            TexturedQuad quad = font[glyph];
            // The accent glyph is centered horizontally on the letter and vertically on its top
            // edge y, and it is drawn first so the letter paints over it.
            if (accented) {
                glyph = TextRenderer.TEXT_GLYPHS.indexOf(0xb4);
                TexturedQuad accent = font[glyph];
                canvas.drawBitmap(atlas, new Rect(accent.x, accent.y, accent.x + accent.width, accent.y + accent.height),
                        new Rect(x + offset + quad.width / 2 - accent.width / 2, y - accent.height / 2, x + offset + quad.width / 2 + accent.width / 2, y + accent.height / 2), paint);
            }
            canvas.drawBitmap(atlas, new Rect(quad.x, quad.y, quad.x + quad.width, quad.y + quad.height),
                    new Rect(x + offset, y, x + offset + quad.width, y + quad.height), paint);
            x += quad.width + spacing;
        }
    }

    /**
     * Five GL texture names, generated only while the array is still null. The loaders here use
     * slot 0 for the tinted texture, 1 for the sheet, 2 for the UI and 3 for the sheet panel or
     * the grid.
     */
    public static int[] textureIds = null;
    /**
     * Pixel size of the last bitmap uploaded into each slot, indexed like textureIds.
     */
    public static int[] textureWidths;
    public static int[] textureHeights;
    
    /**
     * Runs on each surface creation. Names are generated only the first time, but the sheet is
     * uploaded again into slot 1 every time, and then the current screen, if any, draws with the
     * new context.
     */
    private void loadCommonTextures(GL10 gl) {
        if (textureIds == null) {
            textureIds = new int[5];
            textureWidths = new int[5];
            textureHeights = new int[5];
            gl.glGenTextures(5, textureIds, 0);
            Log.i("glGenTextures", String.format("%d, %d, %d, %d, %d",
                    textureIds[0], textureIds[1], textureIds[2],
                    textureIds[3], textureIds[4]));
        }

        loadTexture(gl, 1, "common/sheet.texture");
        if (currentScreen != null) currentScreen.draw(gl);
    }

    /**
     *
     * @param deltaTime The number of milliseconds since the last update call.
     */
    public void update(int deltaTime) {
        if (fadingOut) {
            // Volume drops by deltaTime/500 per call, so a full fade takes 500 ms; a 16 ms step
            // lowers it by 0.032.
            musicVolume -= (float)deltaTime / 500.0f;
            if (musicVolume <= 0) {
                // On reaching zero the player is stopped, and this same call goes on into the
                // screen logic below.
                music.stop();
                fadingOut = false;
            } else {
                music.setVolume(musicVolume, musicVolume);
                // While the fade runs, screen switching and fade updates wait.
                return;
            }
        }
        
        if (currentScreen == null) {
            // The first update builds the menu, so a screen exists only after the update thread
            // has run once.
            currentScreen = new MenuScene(this, true);
            currentScreen.onEnter();
        }

        // setNextScreen only raises the current screen's leaving flag; the actual switch happens
        // here, on the update thread.
        if (currentScreen.leaving) {
            // setNextScreen assigns nextScreen before it raises the flag, so a screen is waiting
            // here.
            currentScreen = nextScreen;
            nextScreen = null;

            currentScreen.onEnter();
        }
        
        currentScreen.updateFade(deltaTime);
    }

    /**
     * Maps surface pixels into the 1280 by 736 space, with y flipped to match the bottom-up ortho
     * projection; onTouchUp and onTouchMove use the same mapping. With a 1920 by 1200 surface the
     * area is 1920 by 1104 at offsetY 48, so a touch at 960, 48 becomes 640, 736 and one at y 1152
     * becomes y 0. Touches in the black bars map outside 0–1280 or 0–736.
     */
    public void onTouchDown(int id, float x, float y) {
        if (currentScreen != null) currentScreen.onTouchDown(id, (int)(1280.0 * (double)(x - offsetX) / scaledWidth),
                (int)(736.0 * (1.0 - (double)(y - offsetY) / scaledHeight)));
    }

    public void onTouchUp(int id, float x, float y) {
        if (currentScreen != null) currentScreen.onTouchUp(id, (int)(1280.0 * (double)(x - offsetX) / scaledWidth),
                (int)(736.0 * (1.0 - (double)(y - offsetY) / scaledHeight)));
    }

    public void onTouchMove(int id, float x, float y) {
        if (currentScreen != null) currentScreen.onTouchMove(id, (int)(1280.0 * (double)(x - offsetX) / scaledWidth),
                (int)(736.0 * (1.0 - (double)(y - offsetY) / scaledHeight)));
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        if (currentScreen != null) currentScreen.onKeyDown(keyCode, event);
    }

    public void onKeyUp(int keyCode, KeyEvent event) {
        if (currentScreen != null) currentScreen.onKeyUp(keyCode, event);
    }

    /**
     * Requires a current screen. The new screen's leaving flag is cleared so it doesn't switch away
     * as soon as it becomes current.
     */
    public void setNextScreen(Screen screen) {
        screen.leaving = false;
        nextScreen = screen;
        // Raised only after nextScreen is assigned, because update reads nextScreen as soon as it
        // sees this flag.
        currentScreen.leaving = true;
    }

    /**
     *
     * @param uri Asset path of the music file
     * @param repeat Repeat at end of file.
     */
    public void playMusic(String uri, boolean repeat) {
        if (!musicEnabled) return;
        
        try {
            if (music != null) music.release();
            music = new MediaPlayer();
            AssetFileDescriptor afd = assets.openFd(uri);
            music.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            music.prepare();
            music.setVolume(1.0f, 1.0f);
            music.setLooping(repeat);
            music.start();
        } catch (Exception ex) {
            Log.e(toString(), String.format("Error playing music: %s", ex.toString()));
        }
    }

    /**
     * Restarts the fade from full volume; update then lowers the volume and stops the player.
     */
    public void fadeOutMusic() {
        if (musicEnabled) {
            musicVolume = 1.0f;
            fadingOut = true;
        }
    }

    /**
     * Composes one panel with an opaque fill on a transparent 1024 by 512 bitmap and uploads it to
     * slot 3. loadGridTexture also uploads to slot 3, so slot 3 holds whichever of the two ran
     * last; the atlas is freed once drawing is done.
     */
    public void loadSheetTexture(GL10 gl) {
        Bitmap bitmap = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);

        Bitmap atlas = loadBitmap("common/sheet.texture");
        drawPanel(atlas, canvas, 7, 7, 950, 340, 0xff8888ff);
        atlas.recycle();

        uploadTexture(gl, 3, bitmap);
        bitmap.recycle();
    }

    /**
     * Fits the 1280 by 736 virtual area into the surface while keeping its aspect ratio: it scales
     * to the width first, shrinks to the height if the result is too tall, and centers it. For
     * 1920 by 1080, width scaling gives 1920 by 1104, the height check then scales by 1080/1104 to
     * about 1878 by 1080, so offsetX is 21 and offsetY is 0.
     */
    public void setupViewport(GL10 gl, int surfaceWidth, int surfaceHeight) {
        scaledWidth = 1280.0;
        scaledHeight = 736.0;
        double ratio = ((double)surfaceWidth) / scaledWidth;
        scaledWidth *= ratio;
        scaledHeight *= ratio;
        if (scaledHeight > surfaceHeight) {
            ratio = ((double)surfaceHeight) / scaledHeight;
            scaledWidth *= ratio;
            scaledHeight *= ratio;
        }
        offsetX = (int)Math.round((surfaceWidth - scaledWidth) / 2.0);
        offsetY = (int)Math.round((surfaceHeight - scaledHeight) / 2.0);
        viewportWidth = (int)Math.round(scaledWidth);
        viewportHeight = (int)Math.round(scaledHeight);

        // The clear runs before glViewport narrows drawing; glClear is not limited by the
        // viewport, so the bars outside the game area end up black.
        gl.glClearColorx(0, 0, 0, 0xffff);
        gl.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);

        gl.glViewport(offsetX, offsetY, viewportWidth, viewportHeight);
        // With no depth test, later draws cover earlier ones.
        gl.glDisable(GLES10.GL_DEPTH_TEST);
        gl.glMatrixMode(GLES10.GL_PROJECTION);
        gl.glLoadIdentity();
        // One unit equals one virtual pixel, with y rising from the bottom, which is why the touch
        // y values are flipped.
        gl.glOrthof(0.0f, 1280.0f, 0.0f, 736.0f, 1.0f, -1.0f);
        gl.glMatrixMode(GLES10.GL_MODELVIEW);

        gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GLES10.GL_TEXTURE_2D);
        // GL_ONE as the source factor expects colors that are already multiplied by their alpha.
        gl.glEnable(GLES10.GL_BLEND);
        gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Must run on the GL thread after loadCommonTextures has filled textureIds. It replaces the
     * slot's image with the bitmap at level 0, using linear filtering and repeat wrapping;
     * MODULATE multiplies texel colors by the current GL color. Failures inside texImage2D are
     * logged, not thrown.
     */
    public void uploadTexture(GL10 gl, int textureId, Bitmap bitmap) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureId]);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,  GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,  GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

        try {
            // The size is recorded even if the upload then fails.
            textureWidths[textureId] = bitmap.getWidth();
            textureHeights[textureId] = bitmap.getHeight();
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap, GL10.GL_UNSIGNED_BYTE, 0);
            int error = gl.glGetError();
            Log.i(toString(), String.format("texImage2D(%d): %d", textureId, error));
        } catch (Exception ex) {
            Log.e(toString(), String.format("Error loading texture: %s", ex.toString()));
        }
    }

    /**
     * The bitmap can be recycled right after the upload because texImage2D copies the pixels into
     * GL.
     */
    public void loadTexture(GL10 gl, int textureId, String uri) {
        Bitmap bitmap = loadBitmap(uri);
        uploadTexture(gl, textureId, bitmap);
        bitmap.recycle();
    }

    /**
     * Builds a 512 by 512 texture in slot 0. The canvas is filled with the color's RGB at full
     * opacity, and the asset is drawn over it with the color's alpha as its opacity. For color
     * 0x80ff0000 the result is the asset at about half opacity over solid red; any part of the
     * asset beyond 512 by 512 is cut off.
     */
    public void loadTintedTexture(GL10 gl, String uri, int color) {
        Bitmap tinted = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        tinted.eraseColor(0xff000000 | (color & 0x00ffffff));
        Canvas canvas = new Canvas(tinted);

        Bitmap bitmap = loadBitmap(uri);
        Paint paint = new Paint();
        paint.setColor(color & 0xff000000);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();

        uploadTexture(gl, 0, tinted);
        tinted.recycle();
    }

    /**
     * Called through the renderer when a GL context is created. Textures are uploaded every time,
     * the atlas is loaded only while TextureAtlas.loaded is false, and the update thread is
     * created once per controller. The thread starts after the atlas load, so its first update,
     * which builds the menu, finds the atlas ready.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        synchronized (GameController.LOCK) {
            loadCommonTextures(gl);
            if (!TextureAtlas.loaded) TextureAtlas.load(this);
            if (updateThread == null) {
                updateThread = new UpdateThread(this);
                updateThread.start();
            }
        }
    }

    /**
     * Draws the side panel art into a 512 by 1024 bitmap and uploads it to slot 2. The art is four
     * stacked panels with translucent fills, a framed three-color bar, labels from string
     * resources in the small font, and three star slots 86 pixels apart. The timed flag adds a
     * dark panel and chooses the time label over the moves label; tutorial replaces the level
     * label with a centered tutorial label.
     */
    public void loadUiTexture(GL10 gl, boolean timed, boolean tutorial) {
        Bitmap bitmap = Bitmap.createBitmap(512, 1024, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);

        Bitmap atlas = loadBitmap("common/sheet.texture");
        drawPanel(atlas, canvas, 7, 7, 330, 100, 0x30000000);
        drawPanel(atlas, canvas, 7, 119, 330, 152, 0x30ffffff);
        drawPanel(atlas, canvas, 7, 283, 330, 157, 0x30ffffff);
        drawPanel(atlas, canvas, 7, 452, 330, 277, 0x30ffffff);

        Paint barPaint = new Paint();
        barPaint.setStrokeWidth(0);
        barPaint.setColor(0xff0071c8);
        // The two rounded bars meet at x 172, and the square middle rect covers 129 to 215. This
        // gives bands 43–129, 129–215 and 215–301 and hides the inner rounded corners.
        canvas.drawRoundRect(new RectF(43, 661, 43 + 129, 661 + 34), 13, 13, barPaint);
        barPaint.setColor(0xff9cf1ff);
        canvas.drawRoundRect(new RectF(43 + 129, 661, 172 + 129, 661 + 34), 13, 13, barPaint);
        barPaint.setColor(0xff2da4ff);
        canvas.drawRect(new RectF(43 + 86, 661, 129 + 86, 661 + 34), barPaint);

        drawPanel(atlas, canvas, 42, 660, 260, 36, 0);
        if (timed) drawPanel(atlas, canvas, 42, 368, 260, 36, 0x60000000);

        // Spacing -9 makes neighboring glyphs overlap by 9 pixels.
        if (tutorial) drawText(atlas, canvas, 160, 47, context.getString(R.string.frameTutorial), 0, TextureAtlas.smallFont, -9, 0xffc0c0c0);
        else drawText(atlas, canvas, 60, 47, context.getString(R.string.frameLevel), -1, TextureAtlas.smallFont, -9, 0xffc0c0c0);
        drawText(atlas, canvas, 85, 147, context.getString(R.string.frameBlocks), 0, TextureAtlas.smallFont, -9, 0xffc0c000);
        drawText(atlas, canvas, 237, 147, context.getString(R.string.frameGoal), 0, TextureAtlas.smallFont, -9, 0xff00c000);
        drawText(atlas, canvas, 160, 316, timed ? context.getString(R.string.frameTimeLeft) : context.getString(R.string.frameMovesLeft), 0, TextureAtlas.smallFont, -9, 0xffc078c0);
        drawText(atlas, canvas, 160, 484, context.getString(R.string.frameScore), 0, TextureAtlas.smallFont, -9, 0xffc0c0c0);

        Rect srcRect = new Rect(TextureAtlas.scoreStarRoom.x, TextureAtlas.scoreStarRoom.y, TextureAtlas.scoreStarRoom.x + TextureAtlas.scoreStarRoom.width, TextureAtlas.scoreStarRoom.y + TextureAtlas.scoreStarRoom.height);
        canvas.drawBitmap(atlas, srcRect, new Rect(62, 600, 62 + TextureAtlas.scoreStarRoom.width, 600 + TextureAtlas.scoreStarRoom.height), null);
        canvas.drawBitmap(atlas, srcRect, new Rect(148, 600, 148 + TextureAtlas.scoreStarRoom.width, 600 + TextureAtlas.scoreStarRoom.height), null);
        canvas.drawBitmap(atlas, srcRect, new Rect(234, 600, 234 + TextureAtlas.scoreStarRoom.width, 600 + TextureAtlas.scoreStarRoom.height), null);

        atlas.recycle();
        uploadTexture(gl, 2, bitmap);
        bitmap.recycle();
    }

    public boolean onBackPressed() {
        if (currentScreen != null) return currentScreen.onBackPressed();
        else return false;
    }

    public void onResume() {
        // Only music paused by onPause resumes; a player stopped by a fade or one that was not
        // playing stays quiet.
        if (music != null && musicPaused) {
            musicPaused = false;
            music.start();
        }
        if (currentScreen != null) currentScreen.onResume();
    }

    /**
     * Draws one large panel with no fill on a transparent 1024 by 1024 bitmap, plus a column of 12
     * transparent tiles at x 8, spaced 59 pixels apart from y 8 to y 657. It then uploads the
     * bitmap to slot 3, replacing what loadSheetTexture put there.
     */
    public void loadGridTexture(GL10 gl) {
        Bitmap bitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);

        Bitmap atlas = loadBitmap("common/sheet.texture");
        drawPanel(atlas, canvas, 7, 7, 924, 722, 0);
        Rect source = new Rect(TextureAtlas.tileTransparent.x, TextureAtlas.tileTransparent.y, TextureAtlas.tileTransparent.x + TextureAtlas.tileTransparent.width, TextureAtlas.tileTransparent.y + TextureAtlas.tileTransparent.height);
        for (int i = 0; i < 12; i++) {
            canvas.drawBitmap(atlas, source, new Rect(8, 8 + i * 59, 8 + TextureAtlas.tileTransparent.width, 8 + i * 59 + TextureAtlas.tileTransparent.height), null);
        }

        atlas.recycle();
        uploadTexture(gl, 3, bitmap);
        bitmap.recycle();
    }

    public void onPause() {
        if (music != null && music.isPlaying()) {
            musicPaused = true;
            music.pause();
        }
        if (currentScreen != null) currentScreen.onPause();
    }

    /**
     * The static rendering flag makes overlapping calls return early. A full draw runs only while
     * the screen's drawn flag is clear, and it sets that flag, so the screen is drawn again only
     * after the flag is cleared. drawFade runs every frame.
     */
    public void renderFrame(GL10 gl) {
        if (currentScreen == null || rendering) return;
        if (!currentScreen.drawn) {
            rendering = true;
            currentScreen.drawn = true;
            currentScreen.draw(gl);
            rendering = false;
        }
        currentScreen.drawFade(gl);
    }

    /**
     * The update thread sees stopRequested at its next loop check and ends; it is not joined, so
     * an update may still be running when this returns.
     */
    public void release() {
        if (music != null) music.release();
        if (currentScreen != null) currentScreen.onExit();
        if (updateThread != null) updateThread.stopRequested = true;
    }
}

/*
 * Base class for game screens. Its input, lifecycle and draw hooks do nothing, and subclasses
 * override them. It also owns a full-screen black fade overlay. startFadeIn and startFadeOut set
 * the alpha and its per-time-unit step, updateFade advances and clamps the alpha each tick, and
 * drawFade paints the overlay.
 */
package com.talrivel.swapit;

import android.view.KeyEvent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Screen {
	protected ShortBuffer quadBuffer;
	protected GameController game;
	public boolean drawn, fadingIn, fadingOut, fadeDone, leaving = false;
	public int fadeAlpha, fadeStep;
	
	public Screen(GameController app) {
		game = app;
		
		// GL needs a direct, native-order buffer: 8 shorts (16 bytes) hold the four corners of a
		// 1280x736 quad in triangle-strip order.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(16);
		byteBuf.order(ByteOrder.nativeOrder());
		quadBuffer = byteBuf.asShortBuffer();
		
		quadBuffer.put(new short[] { 0, 736, 1280, 736, 0, 0, 1280, 0 });
		((Buffer) quadBuffer).position(0);
	}
	
	public void onEnter() {
		
	}
	
	public void onExit() {
		
	}
	
	public void onPause() {
		
	}
	
	public void onResume() {
		
	}
	
	public void updateFade(int interval) {
		// Update screen fading
		if ((fadingIn || fadingOut) && !fadeDone) {
			// At step ±150, a full fade of 65535 takes about 437 time units; fadeDone is set once
			// alpha is clamped to 0 or 65535.
			fadeAlpha += (fadeStep * interval);
			
			if (fadeAlpha < 0) {
				fadeAlpha = 0;
				fadeDone = true;
			}
			else if (fadeAlpha > 65535) {
				fadeAlpha = 65535;
				fadeDone = true;
			}
		}
	}
	
	public void onTouchDown(int id, int x, int y) {
		
	}
	
	public void onTouchMove(int id, int x, int y) {
		
	}
	
	public void onTouchUp(int id, int x, int y) {
		
	}
	
	public void onKeyDown(int keyCode, KeyEvent event) {
		
	}
	
	public void onKeyUp(int key, KeyEvent event) {
		
	}
	
	public boolean onBackPressed() {
		return false;
	}
	
	public void draw(GL10 gl) {
		
	}
	
	public void startFadeIn() {
		// A repeat call during a fade in the same direction does not restart it.
		if (fadingIn)
			return;
		
		fadeAlpha = 65535;
		fadeStep = -150;
		fadingOut = false;
		fadingIn = true;
		fadeDone = false;
	}
	
	public void startFadeOut() {
		if (fadingOut)
			return;

		fadeAlpha = 0;
		fadeStep = 150;
		fadingIn = false;
		fadingOut = true;
		fadeDone = false;
	}
	
	public void drawFade(GL10 gl) {
		// Fully clear means nothing is drawn.
		if (fadeAlpha == 0)
			return;
		
		gl.glColor4x(0, 0, 0, fadeAlpha);
		// Texturing is off so the quad is plain black at fadeAlpha; it is turned back on and the
		// colour reset to white for the next draw.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		
		gl.glVertexPointer(2, GL10.GL_SHORT, 0, quadBuffer);
		
		gl.glLoadIdentity();
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glColor4x(65535, 65535, 65535, 65535);
	}
}

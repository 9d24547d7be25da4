/*
 * Holds one star particle. The caller sets its start, and reset randomises its motion, size, spin
 * and fade. update moves it and fades its alpha each tick, and draw renders it. Alpha 0 marks it
 * as finished, and both update and draw then do nothing.
 */
package com.talrivel.swapit;

import javax.microedition.khronos.opengles.GL10;

public class Particle {
	public int startX, startY, offsetX, offsetY, velocityX, velocityY, scale, alpha, fadeRate;
	public float angle, spin;
	
	public void update(int elapsedTime) {
		if (alpha == 0)
			return;
		
		// Position and scale are in 16.16 fixed point, passed to GL unshifted. Alpha falls from
		// 65535 at fadeRate 65..129 per time unit, so it lives about 508 to 1008 units.
		alpha -= fadeRate * elapsedTime;
		
		if (alpha < 0)
			alpha = 0;
		else {
			offsetX += velocityX * elapsedTime;
			offsetY += velocityY * elapsedTime;
			angle += spin * elapsedTime;
		}
	}
	
	public void reset(GameController game) {
		alpha = 65535;
		// reset leaves startX, startY and both offsets unchanged.
		fadeRate = 65 + game.random.nextInt(65);
		velocityX = game.random.nextInt(15000) - 7500;
		velocityY = game.random.nextInt(15000) - 7500;
		scale = 32768 + game.random.nextInt(32768);
		angle = game.random.nextFloat() * 360;
		spin = (game.random.nextFloat() * 0.3f) - 0.15f;
	}
	
	public void draw(GL10 gl) {
		if (alpha == 0)
			return;
		
		gl.glLoadIdentity();
		gl.glTranslatex(startX + offsetX, startY + offsetY, 0);
		gl.glScalex(scale, scale, 65536);
		gl.glRotatef(angle, 0, 0, 1);
		
		gl.glColor4x(alpha, alpha, alpha, alpha);
		TextureAtlas.scoreStar.draw(gl);
	}
	
}

/*
 * Draws an animated yellow fill bar with three score stars above it, at one third, two thirds and
 * full. target is where the bar is heading and stars counts thresholds earned by target. animate
 * moves value toward target, starts star appear/vanish animations and refreshes the cached quad
 * edge and texture column that draw writes into the progressBar sprite's buffers. setMaxValue must
 * run before addValue, animate or draw, because it sets maxValue (a divisor) and the thresholds.
 */
package com.talrivel.swapit;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

public class ProgressBar {
	public int x, y, value, target, stars;
	private int maxValue;
	private short[] vertices = new short[8];
	private float[] uvBuffer = new float[8];
	/**
	 * starStates[i]: -1 means hidden, 0..499 means appearing (elapsed time) and 500 or more means
	 * shown. starTimers[i]: -1 means idle, 0..499 means vanishing and 500 or more means finished.
	 */
	private int[] starStates, starTimers;
	private int[] thresholds;
	
	private short left = (short)(- (TextureAtlas.progressBar.width / 2));
	private short fill = left;
	private short bottom = (short)(- (TextureAtlas.progressBar.height / 2));
	private short top = (short)((TextureAtlas.progressBar.height / 2));
	
	float u0 = (TextureAtlas.progressBar.x + 0.5f) / GameController.textureWidths[TextureAtlas.progressBar.sheetIndex];
	float u1 = u0;
	float v0 = (TextureAtlas.progressBar.y + 0.5f) / GameController.textureHeights[TextureAtlas.progressBar.sheetIndex];
	float v1 = (TextureAtlas.progressBar.y + TextureAtlas.progressBar.height - 0.5f) / GameController.textureHeights[TextureAtlas.progressBar.sheetIndex];

	public ProgressBar() {
		thresholds = new int[3];
		starStates = new int[3];
		starTimers = new int[3];
	}
	
	public void penalize() {
		target -= maxValue / 3;
		stars--;
	}
	
	public void setMaxValue(int max) {
		maxValue = max;
		
		// With maxValue 90 the thresholds are 30, 60 and 90.
		thresholds[0] = maxValue / 3;
		thresholds[1] = (maxValue * 2) / 3;
		thresholds[2] = maxValue;
		
		// Stars the current value already reaches are shown at once, with no appear animation.
		starStates[0] = value >= thresholds[0] ? 500 : -1;
		starStates[1] = value >= thresholds[1] ? 500 : -1;
		starStates[2] = value >= thresholds[2] ? 500 : -1;

		starTimers[0] = -1;
		starTimers[1] = -1;
		starTimers[2] = -1;
	}
	
	public void draw(GL10 gl) {
		// While the bar is empty, nothing is drawn, including the stars.
		if (fill == left)
			return;
		
		for (int i = 0; i < 3; i++) {
			if (starStates[i] == -1) {
				if (starTimers[i] == -1 || starTimers[i] >= 500)
					continue;
				
				gl.glLoadIdentity();
				// Stars are centred at x-85, x+1 and x+87, 53 units from y.
				gl.glTranslatex((x + 1 + ((i - 1) * 86)) << 16, (y + 53) << 16, 0);
				
				// A vanishing star shrinks from scale 1 to 0 while turning from 270 to 360
				// degrees; at 250 ms it is 0.5 and 315 degrees.
				int scale = 65536 - ((starTimers[i] * 65536) / 500);
				gl.glScalex(scale, scale, 65536);
				
				float angle = 270 + (((starTimers[i] * 90) / 500));
				gl.glRotatef(angle, 0, 0, 1);
				TextureAtlas.scoreStar.draw(gl);
				
				continue;
			}

			gl.glLoadIdentity();
			gl.glTranslatex((x + 1 + ((i - 1) * 86)) << 16, (y + 53) << 16, 0);
			
			if (starStates[i] < 500) {
				// An appearing star goes from scale 3 down to 1 and alpha 0 to full. At state 250,
				// scale = 196608 - 65536 = 131072, which is 2.0, and alpha is about half.
				int scale = 196608 - (131072 * starStates[i]) / 500;
				int alpha = (starStates[i] * 65535) / 500;

				gl.glColor4x(alpha, alpha, alpha, alpha);
				gl.glScalex(scale, scale, 65536);

				float angle = 270 + (((starStates[i] * 90) / 500));
				gl.glRotatef(angle, 0, 0, 1);
			}
			
			TextureAtlas.scoreStar.draw(gl);
		}
		
		gl.glColor4x(65535, 61166, 0, 65535);

		// Draw the bar quad cut off at the current fill width
		vertices[0] = left;
		vertices[1] = top;
		vertices[2] = fill;
		vertices[3] = top;
		vertices[4] = left;
		vertices[5] = bottom;
		vertices[6] = fill;
		vertices[7] = bottom;
		
		TextureAtlas.progressBar.vertexBuffer.put(vertices);
		((Buffer) TextureAtlas.progressBar.vertexBuffer).position(0);

		uvBuffer[0] = u0; uvBuffer[1] = v0;
		uvBuffer[2] = u1; uvBuffer[3] = v0;
		uvBuffer[4] = u0; uvBuffer[5] = v1;
		uvBuffer[6] = u1; uvBuffer[7] = v1;

		TextureAtlas.progressBar.texCoordBuffer.put(uvBuffer);
		((Buffer) TextureAtlas.progressBar.texCoordBuffer).position(0);
		
		gl.glLoadIdentity();
		gl.glTranslatex(x << 16, y << 16, 0);
		TextureAtlas.progressBar.draw(gl);

		gl.glColor4x(65535, 65535, 65535, 65535);
		TextureAtlas.progressBarBorder.draw(gl);
	}
	
	public void addValue(int v) {
		target += v;
		
		// target is clamped to [0, maxValue].
		if (target > maxValue)
			target = maxValue;
		else if (target < 0)
			target = 0;
		
		// Stars are only gained on a positive add, in order. With stars 0 and target 70 of 90: i=0
		// gives 70>=30, so stars becomes 1; i=1 gives 70>=60 with stars==1, so it becomes 2; i=2
		// fails.
		if (v > 0) for (int i = 0; i < 3; i++) {
			if (target >= thresholds[i] && stars == i)
				stars++;
		}
	}
	
	public void animate(int interval) {
		if (value < target) {
			// The full range takes 2000 time units; with maxValue 1000 and interval 20 value moves
			// 10 per call.
			value += (maxValue * interval) / 2000;
			
			if (value > target)
				value = target;
			
			for (int i = 0; i < 3; i++) {
				if (starStates[i] != -1)
					continue;
				
				if (value >= thresholds[i]) {
					// Crossing a threshold upward cancels any vanish timer and starts the appear
					// animation.
					starTimers[i] = -1;
					starStates[i] = 0;
				}
			}
		}
		else if (value > target) {
			value -= (maxValue * interval) / 2000;
			
			if (value < target)
				value = target;
			
			for (int i = 0; i < 3; i++) {
				// Only a visible star with no vanish already running starts vanishing when value
				// drops below its threshold.
				if (starStates[i] == -1 || starTimers[i] != -1)
					continue;
				
				if (value < thresholds[i]) {
					starStates[i] = -1;
					starTimers[i] = 0;
				}
			}
		}
		
		for (int i = 0; i < 3; i++) {
			// Animations run until they reach 500 and then stop advancing.
			if (starStates[i] >= 0 && starStates[i] < 500)
				starStates[i] += interval;
			
			if (starTimers[i] >= 0 && starTimers[i] < 500)
				starTimers[i] += interval;
		}
		
		fill = (short)(left + ((TextureAtlas.progressBar.width * value) / maxValue));

		u1 = (TextureAtlas.progressBar.x + ((TextureAtlas.progressBar.width * value) / maxValue) - 0.5f) / GameController.textureWidths[TextureAtlas.progressBar.sheetIndex];

	}
	
}

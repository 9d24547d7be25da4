/*
 * Draws a horizontal fill bar in a fixed magenta-tinted colour, with a white border over it,
 * placed at (x, y). recalculate turns value/maxValue into the right edge of the quad and into the
 * matching texture column. draw then writes both into the progressBar sprite's shared vertex and
 * texture-coordinate buffers before drawing it. The bar is cropped rather than stretched.
 * recalculate must run after value or maxValue change, because draw only reads the cached fill and
 * u1.
 */
package com.talrivel.swapit;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

public class Gauge {
	public int x, y, value, maxValue;
	private short[] vertices = new short[8];
	private float[] uvBuffer = new float[8];

	/**
	 * Quad edges are centred on the origin, so glTranslatex in draw places the bar's centre at (x,
	 * y); fill starts at left, which means an empty bar.
	 */
	private short left = (short)(- (TextureAtlas.progressBar.width / 2));
	private short fill = left;
	private short bottom = (short)(- (TextureAtlas.progressBar.height / 2));
	private short top = (short)((TextureAtlas.progressBar.height / 2));
	
	/**
	 * The half-texel insets keep sampling inside the sprite's pixels on the texture sheet.
	 */
	float u0 = (TextureAtlas.progressBar.x + 0.5f) / GameController.textureWidths[TextureAtlas.progressBar.sheetIndex];
	float u1 = u0;
	float v0 = (TextureAtlas.progressBar.y + 0.5f) / GameController.textureHeights[TextureAtlas.progressBar.sheetIndex];
	float v1 = (TextureAtlas.progressBar.y + TextureAtlas.progressBar.height - 0.5f) / GameController.textureHeights[TextureAtlas.progressBar.sheetIndex];
	
	public void recalculate() {
		// Integer arithmetic; maxValue must be nonzero. With width 200, value 50 and maxValue 100,
		// fill = -100 + 100 = 0, the bar's centre.
		fill = (short)(left + ((TextureAtlas.progressBar.width * value) / maxValue));
		u1 = (TextureAtlas.progressBar.x + ((TextureAtlas.progressBar.width * value) / maxValue) - 0.5f) / GameController.textureWidths[TextureAtlas.progressBar.sheetIndex];
	}

	public Gauge() {
		
	}
	
	public void draw(GL10 gl) {
		// An empty bar draws nothing, not even the border; this also covers the state before
		// recalculate is first called.
		if (fill == left)
			return;
		
		gl.glColor4x(65535, 40960, 65535, 65535);

		vertices[0] = left;
		vertices[1] = top;
		vertices[2] = fill;
		vertices[3] = top;
		vertices[4] = left;
		vertices[5] = bottom;
		vertices[6] = fill;
		vertices[7] = bottom;
		
		// put advances the buffer position, so it is reset to 0 for GL to read from the start and
		// for the next put to overwrite the same slots.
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

		// The border reuses the bar's transform; colour goes back to opaque white for later draws.
		gl.glColor4x(65535, 65535, 65535, 65535);
		TextureAtlas.progressBarBorder.draw(gl);
	}
	
}

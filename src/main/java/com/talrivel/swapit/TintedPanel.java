/*
 * Draws a tinted level-size button with its decor, a shadow when not selected, and a given sprite
 * on top, all centred at a fixed point. The whole panel moves (2, -2) when selected. isHit uses
 * the level button's rectangle.
 */
package com.talrivel.swapit;

import javax.microedition.khronos.opengles.GL10;

public class TintedPanel {
	public boolean selected = false;
	
	private TexturedQuad sprite;
	private int posX, posY;
	private int[] colors;

	public TintedPanel(TexturedQuad sprite, int x, int y, int[] colors) {
		this.sprite = sprite;
		posX = x;
		posY = y;
		this.colors = colors;
	}
	
	public void draw(GL10 gl) {
		gl.glLoadIdentity();
		gl.glTranslatex((posX + (selected ? 2 : 0)) << 16, (posY - (selected ? 2 : 0)) << 16, 0);
		
		gl.glColor4x(colors[0], colors[1], colors[2], colors[3]);
		TextureAtlas.buttonLevel.draw(gl);
		
		gl.glColor4x(65535, 65535, 65535, 65535);
		TextureAtlas.buttonLevelDecor.draw(gl);
		
		if (!selected) {
			gl.glTranslatex(262144, -262144, 0);
			TextureAtlas.buttonLevelShadow.draw(gl);
			// The shadow shift is undone so the sprite is drawn at the panel centre.
			gl.glTranslatex(-262144, 262144, 0);
		}
		
		sprite.draw(gl);
	}
	
	public boolean isHit(int x, int y) {
		// Point is made relative to the button's lower-left corner; edges do not count as hits.
		x -= (posX - (TextureAtlas.buttonLevel.width >> 1));
		y -= (posY - (TextureAtlas.buttonLevel.height >> 1));
		
		return x > 0 && x < TextureAtlas.buttonLevel.width && y > 0 && y < TextureAtlas.buttonLevel.height;
	}
	
}

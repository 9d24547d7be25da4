/*
 * Draws a level-select badge at a fixed centre: a tinted button, its decor, a shadow when not
 * selected, and then either a padlock or the level number with a row of three stars. Selection
 * offsets everything by (2, -2) and hides the shadow. isHit tests a touch point against the
 * button's rectangle around the same centre.
 */
package com.talrivel.swapit;

import javax.microedition.khronos.opengles.GL10;

/**
 * stars == -1 marks a locked badge: grey number, no tint, and a padlock instead of the number and
 * stars.
 */
public class LivesBadge {
	private TextRenderer label;
	public boolean selected = false;
	public int stars, value;
	private int posX, posY;
	private int[] colors;

	public LivesBadge(int v, int x, int y, int[] colors, int stars) {
		value = v;
		
		posX = x;
		posY = y;
		this.colors = colors;
		this.stars = stars;
		
		label = new TextRenderer(1);
		// The number is white, or grey when the badge is locked; its position is set again in
		// every draw.
		label.lines[0] = new TextLine(label, TextureAtlas.largeFont, -8, 0, 0, 0, stars == -1 ? GameController.GRAY_27 : GameController.WHITE, String.valueOf(v));
	}
	
	public void draw(GL10 gl) {
		gl.glLoadIdentity();
		gl.glTranslatex((posX + (selected ? 2 : 0)) << 16, (posY - (selected ? 2 : 0)) << 16, 0);
		
		if (stars != -1) {
			gl.glColor4x(colors[0], colors[1], colors[2], colors[3]);
			TextureAtlas.buttonLevel.draw(gl);
		
			gl.glColor4x(65535, 65535, 65535, 65535);
		}
		
		TextureAtlas.buttonLevelDecor.draw(gl);
		
		if (!selected) {
			// 262144 is 4 in 16.16 fixed point. The shadow sits at (+4, -4), and this shift stays
			// on the matrix for the padlock below.
			gl.glTranslatex(262144, -262144, 0);
			TextureAtlas.buttonLevelShadow.draw(gl);
		}
		
		if (stars == -1) {
			gl.glTranslatex(-196608, 327680, 0);
			TextureAtlas.buttonPadlock.draw(gl);
		}
		else {
			// The label's coordinates are absolute because TextRenderer.draw reloads the identity
			// matrix for each line.
			TextLine line = label.lines[0];
			line.x = posX + 3 + (selected ? 2 : 0);
			line.y = posY + 8 - (selected ? 2 : 0);
		
			label.draw(gl);
			
			// The identity is reloaded because label.draw replaced the matrix.
			gl.glLoadIdentity();
			gl.glTranslatex((posX - 24 + (selected ? 2 : 0)) << 16, (posY - 26 - (selected ? 2 : 0)) << 16, 0);
			// At half scale, each 50-unit step moves 25 px, so the three stars are centred at
			// posX-24, posX+1 and posX+26.
			gl.glScalex(32768, 32768, 65536);
			
			for (int i = 0; i < 3; i++) {
				// The first `stars` stars (up to 3) are bright. The rest are drawn dim.
				if (i >= stars)
					gl.glColor4x(20480, 20480, 20480, 20480);
				else
					gl.glColor4x(65535, 65535, 65535, 45056);
				
				TextureAtlas.scoreStar.draw(gl);
			
				gl.glTranslatex((50 << 16), 0, 0);
			}
			
			gl.glColor4x(65535, 65535, 65535, 65535);
		}
	}
	
	public boolean isHit(int x, int y) {
		// Shifts the point so the button's lower-left corner becomes the origin. With width 100
		// and posX 200, x = 151..249 hits, and the edges are excluded.
		x -= (posX - (TextureAtlas.buttonLevel.width >> 1));
		y -= (posY - (TextureAtlas.buttonLevel.height >> 1));
		
		return x > 0 && x < TextureAtlas.buttonLevel.width && y > 0 && y < TextureAtlas.buttonLevel.height;
	}
	
}

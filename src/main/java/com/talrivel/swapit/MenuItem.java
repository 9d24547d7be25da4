/*
 * Draws a wide menu button with an optional small-font label, handling selected and locked looks
 * the same way as the level badges. When locked, the button fill is skipped, a padlock is drawn
 * and the text turns grey and shifts right. isHit uses the button sprite's size around the stored
 * centre.
 */
package com.talrivel.swapit;

import javax.microedition.khronos.opengles.GL10;

public class MenuItem {
	public TextRenderer label;
	public boolean selected = false;
	public boolean locked;
	private int posX, posY;
	private int[] colors;
	
	public MenuItem(int x, int y, int[] colors, String text, int[] textColor, boolean locked) {
		posX = x;
		posY = y;
		this.colors = colors;
		this.locked = locked;
		
		// With text or textColor null no label is created, and draw skips it.
		if (text != null && textColor != null) {
			label = new TextRenderer(1);
			label.lines[0] = new TextLine(label, TextureAtlas.smallFont, -9, 0, 0, 0, locked ? GameController.GRAY_27 : textColor, text);
		}
	}
	
	public void draw(GL10 gl) {
		gl.glLoadIdentity();
		gl.glTranslatex((posX + (selected ? 2 : 0)) << 16, (posY - (selected ? 2 : 0)) << 16, 0);
		
		if (!locked) {
			gl.glColor4x(colors[0], colors[1], colors[2], colors[3]);
			TextureAtlas.button.draw(gl);
			gl.glColor4x(65535, 65535, 65535, 65535);
		}

		TextureAtlas.buttonDecor.draw(gl);
		
		if (!selected) {
			gl.glTranslatex(262144, -262144, 0);
			TextureAtlas.buttonShadow.draw(gl);
		}
		
		if (locked) {
			// This is relative to the matrix after the shadow shift. Unselected: (+4-150, -4+6)
			// gives (-146, +2). Selected: no shadow, so (+2, -2) plus (-146, +2) gives (-144, 0),
			// following the 2 px selection offset.
			gl.glTranslatex(((selected ? 4 : 0) - 150) << 16, (6 - (selected ? 4 : 0)) << 16, 0);
			TextureAtlas.buttonPadlock.draw(gl);
		}

		if (label != null) {
			TextLine line = label.lines[0];
			// A locked item's text is moved 30 px right of the button centre.
			line.x = posX + (selected ? 2 : 0) + (locked ? 30 : 0);
			line.y = posY - (selected ? 2 : 0) - 3;

			label.draw(gl);
		}
	}
	
	/**
	 * The hit box is always button-sized, even for locked items, and excludes its edges.
	 */
	public boolean isHit(int x, int y) {
		x -= (posX - (TextureAtlas.button.width >> 1));
		y -= (posY - (TextureAtlas.button.height >> 1));
		
		return x > 0 && x < TextureAtlas.button.width && y > 0 && y < TextureAtlas.button.height;
	}
}

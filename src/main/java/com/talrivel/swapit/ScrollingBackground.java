/*
 * Scrolls a tiled texture over the full 1280x736 screen. update moves the texture offsets with
 * elapsed time and wraps negative offsets back into range. draw writes the offset coordinates into
 * the fullSheet sprite's texture-coordinate buffer and draws it centred on screen with texture 0
 * bound.
 */
package com.talrivel.swapit;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

public class ScrollingBackground {
	private float offsetY = 0, offsetX = 0;
	private float speedX, speedY;
	private float[] texCoords = { 0, 0, 2.5f, 0, 0, 0, 2.5f, 0 };
	
	public ScrollingBackground(GameController game) {
		// Each direction is chosen at random; 60000 is the time it takes to scroll one whole
		// texture length.
		speedX = (game.random.nextBoolean() ? 1 : -1) * 60000.0f;
		speedY = (game.random.nextBoolean() ? 1 : -1) * 60000.0f;
	}
	
	public void update(int elapsedTime) {
		if (speedX != 0) {
			// speedX drives offsetY and speedY drives offsetX. Only negative offsets are wrapped
			// by adding 1, so a negative speed lets the offset grow.
			offsetY -= (elapsedTime / speedX);
			
			while (offsetY < 0)
				offsetY += 1;
		}
		
		if (speedY != 0) {
			offsetX -= (elapsedTime / speedY);

			while (offsetX < 0)
				offsetX += 1;
		}
	}
	
	public void draw(GL10 gl) {
		texCoords[0] = offsetX;
		texCoords[1] = offsetY;
		// The quad shows 2.5 by 1.4375 texture lengths.
		texCoords[2] = offsetX + 2.5f;
		texCoords[3] = offsetY;
		texCoords[4] = offsetX;
		texCoords[5] = offsetY + 1.4375f;
		texCoords[6] = offsetX + 2.5f;
		texCoords[7] = offsetY + 1.4375f;
		
		TextureAtlas.fullSheet.texCoordBuffer.put(texCoords);
		((Buffer) TextureAtlas.fullSheet.texCoordBuffer).position(0);
		
		// The texture is bound directly here, not through TexturedQuad, so its boundTexture field
		// is set to -1.
		TexturedQuad.boundTexture = -1;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, GameController.textureIds[0]);

		gl.glVertexPointer(2, GL10.GL_SHORT, 0, TextureAtlas.fullSheet.vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TextureAtlas.fullSheet.texCoordBuffer);
		
		gl.glLoadIdentity();
		// The quad is centred at (640, 368), the middle of the 1280x736 screen.
		gl.glTranslatex(640 << 16, 368 << 16, 0);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}

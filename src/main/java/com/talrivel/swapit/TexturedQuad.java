/*
 * Draws one sprite as a width by height rectangle centred on the origin, textured with a
 * sub-rectangle of the GameController texture chosen by sheetIndex. The constructor allocates
 * direct native-order buffers for four short vertex pairs (16 bytes) and four float texture pairs
 * (32 bytes), then fills them. fillBuffers can be called again to recompute both from the current
 * fields and texture sizes.
 */
package com.talrivel.swapit;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TexturedQuad {

    /**
     * Texture id last bound through draw, shared by every quad; a bind made elsewhere without
     * updating it can make draw skip a needed bind.
     */
    public static int boundTexture = -1;
    public GameController game;
    public int sheetIndex, width, height, x, y;
    public boolean flipU, flipV;
    public ShortBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;

    public TexturedQuad(GameController game, int width, int height, int sheetIndex, int x, int y, boolean flipU, boolean flipV) {
        this.game = game;
        this.sheetIndex = sheetIndex;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.flipU = flipU;
        this.flipV = flipV;

        // vertex buffer
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(16);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asShortBuffer();

        // tex coord buffer
        byteBuffer = ByteBuffer.allocateDirect(32);
        byteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuffer.asFloatBuffer();

        fillBuffers();
    }

    public TexturedQuad(GameController game, TextureRegion textureRegion, int sheetIndex) {
        this(game, textureRegion.width, textureRegion.height, sheetIndex, textureRegion.left, textureRegion.top, false, false);
    }

    public void fillBuffers() {
        // vertex positions, centered on the origin
        short left = (short) (-width / 2);
        short right = (short) (left + width);
        short bottom = (short) (-height / 2);
        short top = (short) (bottom + height);
        short[] vertices = {left, top, right, top, left, bottom, right, bottom};
        // Each call writes all eight values from index 0 and then rewinds, so a refill overwrites
        // the previous contents.
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

        // tex coords
        float left2 = (float) x / (float) GameController.textureWidths[sheetIndex];
        float right2 = (float) (x + width) / (float) GameController.textureWidths[sheetIndex];
        float bottom2 = (float) y / (float) GameController.textureHeights[sheetIndex];
        float top2 = (float) (y + height) / (float) GameController.textureHeights[sheetIndex];
        // With both flags false, the two swaps plus the array's reversed order give the plain
        // mapping. For x 10, width 20 and a 100-wide texture, the left vertices get u 0.1 and the
        // right ones 0.3; setting flipU mirrors this.
        if (!flipU) {
            float temp = left2;
            left2 = right2;
            right2 = temp;
        }
        if (!flipV) {
            float temp = bottom2;
            bottom2 = top2;
            top2 = temp;
        }
        float[] texCoords = {right2, top2, left2, top2, right2, bottom2, left2, bottom2};
        texCoordBuffer.put(texCoords);
        ((Buffer) texCoordBuffer).position(0);
    }

    public void draw(GL10 gl) {
        // Binds only when this sheet's texture is not already current, then draws the four points
        // as a triangle strip.
        if (boundTexture != GameController.textureIds[sheetIndex]) {
            boundTexture = GameController.textureIds[sheetIndex];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, boundTexture);
        }
        gl.glVertexPointer(2, GL10.GL_SHORT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }
}

package com.talrivel.swapit;

import javax.microedition.khronos.opengles.GL10;

public class TextRenderer {
	private int lineCount;
	
	public TextLine[] lines;

	public TextRenderer(int lines) {
		lineCount = lines;
		
		this.lines = new TextLine[lines];
	}
	
	/**
	 * Each line is drawn from its own identity matrix: translate to x + xOffset, set its colour,
	 * then step right glyph by glyph. Null lines and empty text are skipped, and colour is reset
	 * to white at the end.
	 */
	public void draw(GL10 gl) {
		for (int i = 0; i < lineCount; i++) {
			TextLine line = lines[i];
			
			if (line == null)
				continue;
			
			String text = line.text;
			int length = text.length();
			
			if (length <= 0)
				continue;
			
			gl.glLoadIdentity();
			gl.glTranslatex((line.x + line.xOffset) << 16, line.y << 16, 0);
			gl.glColor4x(line.color[0], line.color[1], line.color[2], line.color[3]);
		
			int lastWidth = 0;
			
			for (int j = 0; j < length; j++) {
				boolean accent = false;
				char glyph = text.charAt(j);
				
				switch (glyph) {
					// A lone accent is drawn over a space; space is not in TEXT_GLYPHS, so it
					// takes the fallback width and is not drawn itself.
					case '´': glyph = ' '; accent = true; break;
					case 'Á': glyph = 'A'; accent = true; break;
					case 'É': glyph = 'E'; accent = true; break;
					case 'Í': glyph = 'I'; accent = true; break;
					case 'Ó': glyph = 'O'; accent = true; break;
					case 'Ú': glyph = 'U'; accent = true; break;
				}

				int glyphIndex = TEXT_GLYPHS.indexOf(glyph);
				// Unknown characters use the width of the fallback glyph for spacing but are not
				// drawn.
				int glyphWidth = line.glyphs[glyphIndex == -1 ? unknownGlyph : glyphIndex].width;
				int glyphHeight = line.glyphs[glyphIndex == -1 ? unknownGlyph : glyphIndex].height;

				if (lastWidth != 0)
					gl.glTranslatex((lastWidth + glyphWidth + (line.spacing << 1)) << 15, 0, 0);
				
				if (glyphIndex != -1)
					line.glyphs[glyphIndex].draw(gl);
				
				if (accent) {
					TexturedQuad accentSprite = line.glyphs[TEXT_GLYPHS.indexOf('´')];
					
					// Raised by (glyph height + accent height/2)/2. Height 20 and accent height 10
					// give 12.5 px. The shift is undone afterwards.
					int accentOffset = ((glyphHeight + (accentSprite.height >> 1)) << 15);
					gl.glTranslatex(0, accentOffset, 0);
					accentSprite.draw(gl);
					gl.glTranslatex(0, -accentOffset, 0);
				}
				
				lastWidth = glyphWidth;
			}
		}
		
		gl.glColor4x(65535, 65535, 65535, 65535);
	}
	
	public static final String TEXT_GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!.,¡´";
	/**
	 * The fallback glyph index is that of 'I'.
	 */
	public static final int unknownGlyph = TEXT_GLYPHS.indexOf('I');
}

/*
 * Holds one line of text for a TextRenderer, with its glyph set, spacing, position, alignment and
 * colour. setText measures the line and stores xOffset, the shift from x to the first glyph's
 * centre, which TextRenderer adds when drawing.
 */
package com.talrivel.swapit;

public class TextLine {
	final TextRenderer parent;
	private int width;
	int xOffset;
	TexturedQuad[] glyphs;
	public int x, y, alignment, spacing;
	public int[] color;
	String text;

	public TextLine(TextRenderer parent, TexturedQuad[] glyphs, int spacing, int x, int y, int alignment, int[] color, String text) {
		this.parent = parent;
		
		this.glyphs = glyphs;
		this.spacing = spacing;
		
		this.x = x;
		this.y = y;
		
		this.alignment = alignment;
		this.color = color;
		this.setText(text);
		this.text = text;
	}
	
	public void setText(String text) {
		this.text = text;
		// Width is the sum of the glyph widths plus spacing between each pair. For "AB" with 20 px
		// glyphs and spacing -8, width = -8 + 40 = 32.
		width = spacing * (text.length() - 1);

		for (int i = 0; i < text.length(); i++) {
			char glyph = text.charAt(i);
			
			switch (glyph) {
				// Accented capitals are measured as their base letter, since the accent is drawn
				// above the letter.
				case 'Á': glyph = 'A'; break;
				case 'É': glyph = 'E'; break;
				case 'Í': glyph = 'I'; break;
				case 'Ó': glyph = 'O'; break;
				case 'Ú': glyph = 'U'; break;
			}
			
			int index = TextRenderer.TEXT_GLYPHS.indexOf(glyph);
			
			if (index == -1)
				index = TextRenderer.unknownGlyph;
			
			if (i == 0)
				xOffset = glyphs[index].width >> 1;
			
			width += glyphs[index].width;
		}
		
		// 0 centers the text, 1 right-aligns it
		if (alignment == 0)
			xOffset -= (width >> 1);
		else if (alignment == 1)
			xOffset -= width;
	}
}

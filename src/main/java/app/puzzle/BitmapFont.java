/*
 * Draws text from a glyph sheet image, with optional recoloured copies of the sheet made by
 * overwriting the PNG palette. load reads the sheet and a config whose sections give the line
 * height, glyph widths, the glyph index where each sheet row begins, the space width and one entry
 * per character; it then derives each glyph's x position on its row. drawString places the text by
 * anchor and draws each character through drawChar, which clips the sheet to one or two glyph
 * cells and advances by the width charWidth also computes. The clip is saved once per string and
 * restored after every cell, so saveClip must come before drawChar.
 */
package app.puzzle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	// user values
	public int lineHeight; // minimum line spacing in pixels
		
	// palette values	
	public int paletteCount;
	/**
	 * Index into images chosen by setPalette; every draw uses images[palette].
	 */
	private int palette = 0;
	private Image[] images;
	/**
	 * One palette per image; entry 0 is never read, since image 0 keeps the sheet's own palette.
	 */
	private byte[][] palettes;
	private Font fallbackFont;
	
	// parsed config values
	private int[] glyphWidths;
	/**
	 * Glyph indices at which sheet rows begin; a glyph's row is the count of entries not above its
	 * index.
	 */
	private int[] rowStarts;
	private int spaceWidth = 4;
	private int yOffset = 0;
	/**
	 * One entry per character: the character code, the first part's glyph index, then optionally a
	 * second part's index, an x offset and a y offset, all but the character stored one less than
	 * in the config.
	 */
	private int[][] glyphs;
	/**
	 * Each glyph's x on its sheet row, the sum of the widths of the glyphs before it on that row.
	 */
	private int[] glyphX;
	public int letterSpacing = 0;
	
	// clip state to restore
	private int clipX, clipY, clipWidth, clipHeight;

	public BitmapFont() {
		
		this(null);
	}
	
	
	/**
	 * With null palettes there is one image, the sheet as loaded; otherwise one image per palette
	 * array.
	 */
	public BitmapFont(byte[][] srcPalettes) {
		
		if (srcPalettes == null) {
			
			this.paletteCount = 1;
		} else
			this.paletteCount = srcPalettes.length;

		this.palettes = srcPalettes;
		this.images = new Image[paletteCount];

		// Gives the width of characters that have no glyph entry; those characters are not drawn.
		this.fallbackFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	
	/**
	 * Values past the last image select image 0.
	 */
	public final void setPalette(int val) {
		
		if (val > paletteCount-1) val = 0;
		this.palette = val;
	}
	
	/**
	 * Example: widths 5 and 6 with letterSpacing 1 give (6 + 7) - 1 + 1 = 13.
	 */
	public final int stringWidth(String str) {
		
		if (str == null || str.length() == 0) return 0;
			
		int width = 0;
		                
		for (int i = 0; i < str.length(); i++)
			width += charWidth(str.charAt(i));
		
		width -= letterSpacing; // remove extra spacing after last letter
		width += 1;
		
		return width;
	}
	
	
	/**
	 * Matches drawChar's advance: a space takes spaceWidth, a glyph its widest drawn extent, an
	 * unknown character the fallback width, each plus letterSpacing. A glyph whose first part
	 * index is past the width table counts as width 0.
	 */
	public final int charWidth(char c) {
		
		int width = 0, offs = 0, advance = 0;
		
		if (c == ' ') {
			
			width = spaceWidth;
		} else {

			int i; for (i = 0; i < glyphs.length && glyphs[i][0] != c; ++i);

			if (i < glyphs.length) {

				if (glyphs[i][1] < glyphWidths.length) {

					if (2 < glyphs[i].length) {
						
						// The offset is read only when both offsets are present; with a second
						// part but no offsets both parts start at x.
						if (4 < glyphs[i].length) {
							
							offs = glyphs[i][3]; // x offset of the second part, negative if it comes first
						}
						
					    // With a negative offset the first part is shifted right by -offs, as drawChar
					    // draws it, so it ends at its width less offs. Example: widths 8 and 6, offs
					    // -2 gives max(8+2, 6) = 10.
					    if (offs < 0) {
					    	
							width = glyphWidths[glyphs[i][1]] - offs;
							 
							if (width < glyphWidths[glyphs[i][2]])
								width = glyphWidths[glyphs[i][2]];
					    } else {
					    	
							// With a non-negative offset the second part starts offs pixels right,
							// so the extent is max(first width, second width + offs).
							width = glyphWidths[glyphs[i][1]];
					    
							if (width < glyphWidths[glyphs[i][2]] + offs)
								width = glyphWidths[glyphs[i][2]] + offs;
					    }
					} else
						width = glyphWidths[glyphs[i][1]];
				}
				 
			} else
				width = fallbackFont.charWidth(c);
		}
		
		return width + letterSpacing;
	}
	

	public final void drawString(Graphics g, String str, int x, int y, int anchor) {
		
		if (str == null || str.length() == 0) return;
		
		// Moves y from the requested baseline to the top of the sheet row, lineHeight above it,
		// shifted by yOffset.
		y = y-lineHeight+yOffset;
		
		if ((anchor & Graphics.LEFT) == 0) {
			
			if ((anchor & Graphics.HCENTER) != 0) {
				
				// Example: a 30-pixel string anchored HCENTER starts 15 pixels left of x.
				x -= stringWidth(str)/2;
			} else if ((anchor & Graphics.RIGHT) != 0)
				x -= stringWidth(str);
		}
		
		if ((anchor & Graphics.BASELINE) == 0) {
			
			if ((anchor & Graphics.TOP) != 0)
				y += lineHeight;
			else if ((anchor & Graphics.BOTTOM) != 0)
				y -= lineHeight-lineHeight;
			else if ((anchor & Graphics.VCENTER) != 0)
				y += lineHeight/2;
		}
		
		// Each drawFrame narrows the clip to one cell and then restores this saved clip.
		saveClip(g);		
		
		// Any exception ends drawing of the rest of the string without reaching the caller.
		try {
			
			for (int i = 0; i < str.length(); i++) {
				
				char c = str.charAt(i);
				
				if (c == ' ') {
					
					x += spaceWidth+letterSpacing;
				} else
					x += drawChar(g, c, x, y)+letterSpacing;
			}
			
		} catch (Exception e) {
			
			 // crash gracefully
		}
	}
	

	/**
	 * Intersects the clip with the target cell and draws the whole sheet shifted so the cell at
	 * (imgX, imgY) lands at (startX, startY); only that cell shows.
	 */
	private void drawFrame(Graphics g, Image src, int startX, int startY, int imgX, int imgY, int width, int height) {
		
		g.clipRect(startX, startY, width, height);
		g.drawImage(src, startX-imgX, startY-imgY, Graphics.TOP|Graphics.LEFT);
		restoreClip(g);
	}
	
	public final int drawChar(Graphics g, char c, int x, int y) {
				
		int width = -1;
		int x1 = x;
		int y1 = y;
		
		// The scan does not stop at a match, so every entry for c is drawn and the last one's
		// width is returned.
		for (int i = 0; i < glyphs.length; i++) {
			
			if (glyphs[i][0] == c) {

				int offs = 0, offsY = 0;
				
				// glyph entry: char, first part, optional second part, x offset, y offset
				
				if (2 < glyphs[i].length) {
										
					if (4 < glyphs[i].length) {
						
						offs = glyphs[i][3];
						// The y offset moves only the second part, upward for positive values.
						offsY = -glyphs[i][4];
					}
					
				    if (offs < 0) {
				    	
						// row ends as the number of rowStarts entries not above the glyph index;
						// the cell sits row * lineHeight down. Example: rowStarts {10, 20} and
						// glyph 12 give row 1.
						int row; for (row = 0; row < rowStarts.length && glyphs[i][1] >= rowStarts[row]; ++row);

						// A negative offset shifts the first part right by -offs; the second part
						// is drawn at x.
						drawFrame(g, images[palette], x1-offs, y1, glyphX[glyphs[i][1]], row*lineHeight, glyphWidths[glyphs[i][1]], lineHeight);
							
						width = glyphWidths[glyphs[i][1]]-offs;
						 	
						for (row = 0; row < rowStarts.length && glyphs[i][2] >= rowStarts[row]; ++row);
						
						drawFrame(g, images[palette], x1, y1+offsY, glyphX[glyphs[i][2]], row*lineHeight, glyphWidths[glyphs[i][2]], lineHeight);
										
						if (width < glyphWidths[glyphs[i][2]])
							width = glyphWidths[glyphs[i][2]];
				    } else {
				    	
						int row; for (row = 0; row < rowStarts.length && glyphs[i][1] >= rowStarts[row]; ++row);
				    
						drawFrame(g, images[palette], x1, y1, glyphX[glyphs[i][1]], row*lineHeight, glyphWidths[glyphs[i][1]], lineHeight);
							
						width = glyphWidths[glyphs[i][1]];
						 	
						for (row = 0; row < rowStarts.length && glyphs[i][2] >= rowStarts[row]; ++row);
						
						drawFrame(g, images[palette], x1+offs, y1+offsY, glyphX[glyphs[i][2]], row*lineHeight, glyphWidths[glyphs[i][2]], lineHeight);	
									
						if (width < glyphWidths[glyphs[i][2]]+offs)
							width = glyphWidths[glyphs[i][2]]+offs;
				    }
				
					 
				} else { // single part
					
					int row; for (row = 0; row < rowStarts.length && glyphs[i][1] >= rowStarts[row]; ++row);

					drawFrame(g, images[palette], x1, y1, glyphX[glyphs[i][1]], row*lineHeight, glyphWidths[glyphs[i][1]], lineHeight);
							
					width = glyphWidths[glyphs[i][1]];
				}				
			}
		}
		
		// A character with no glyph is not drawn, but takes the width charWidth gives it.
		return width < 0 ? fallbackFont.charWidth(c) : width;
	}
	
	/**
	 * The image step and config step fail separately: if the image fails, the config is still
	 * parsed.
	 */
	public final void load(String imgFile, String cfg) {
		
		try {
			
			byte[] buffer = readResource(imgFile);

			// Image 0 is always the unmodified image; the other images take their palettes from
			// palettes starting at index 1.
			this.images[0] = Image.createImage(buffer, 0, buffer.length);
			
			for (int i = 1; i < this.paletteCount; i++) {
				
				this.images[i] = createPaletteImage(buffer, palettes[i]);
			}

		} catch (Exception e) {
			
			// can crash gracefully
		}
		
		try {
			
			ConfigReader reader = new ConfigReader(cfg);

			// Each section's first line is a comma-terminated list; height and blank_char use its
			// first value.
			this.lineHeight = parseIntList(reader.getSection("height")[0])[0];
			   
			String[] charConfig = reader.getSection("char"); // read char array
			   
			this.glyphWidths = parseIntList(reader.getSection("width")[0]);

			this.rowStarts = parseIntList(reader.getSection("row")[0]);
			 
			this.spaceWidth = parseIntList(reader.getSection("blank_char")[0])[0];
					   
			// Drops the section text before the tables are built; charConfig still holds the char
			// lines.
			reader.sections.clear();
			System.gc();
			
			this.glyphX = new int[glyphWidths.length]; // create X offsets to speed glyph drawing
			int glyphRow = 0;
			int nextX = 0;
			
			for (int i = 0; i < glyphX.length; i++) {
				
				// Reaching a row start moves to the next row and restarts x at 0. Example: widths
				// {4, 5, 6} with rowStarts {2} give glyphX {0, 4, 0}.
				if (glyphRow < rowStarts.length && rowStarts[glyphRow] <= i) {
					glyphRow++;
					nextX = 0;
				}
				
				glyphX[i] = nextX;
				nextX += glyphWidths[i];
			}
			
			this.glyphs = new int[charConfig.length][];
			
			for (int i = 0; i < charConfig.length; i++) {
				
				this.glyphs[i] = parseGlyph(charConfig[i]);
			}
			
		} catch (Exception e) {
				
			// can crash gracefully
		}
	}
	

	/**
	 * Every value must end with a comma; reading stops when the string is used up or 256 values
	 * are read. Example: "3,5,8," gives {3, 5, 8}. A value that fails to parse makes it return
	 * null.
	 */
	private final int[] parseIntList(String str) {
		// expects ints in comma delimited list, each followed by a comma
		
		int[] buffer = new int[256];
		int[] bufferCopy = null;
	   	int start = 0;
	   	int end = 0;
	   	int count = 0;
	   	
	   	try {

		   	for (int i = 0; i < buffer.length; i++) {
		   		
		   		end = str.indexOf(',', start);
			
			   	buffer[i] = Integer.parseInt(str.substring(start, end), 10);
			   	start = end+1;
			   	count++;
			   	
			   	if (str.length() <= start) break;
		   	}
		   	
		   	bufferCopy = new int[count];
		   	System.arraycopy(buffer, 0, bufferCopy, 0, count);
		   	
	   	} catch (NumberFormatException nfe) {
	   		
	   		// crash gracefully
	   	}
	   	
	   	return bufferCopy;
	}


	/**
	 * Splits on single spaces into at most 8 values; the last token needs no trailing space. The
	 * first token's first character is the glyph, every later value is reduced by one. Example: "A
	 * 3 5 2 1" gives {'A', 2, 4, 1, 0}. A parse failure prints the trace and returns null.
	 */
	public final int[] parseGlyph(String str) {
		// expects a char followed by ints in space delimited list
		
		int[] buffer = new int[8]; // max values
			
		int[] bufferCopy = null;
	   	int start = 0;
	   	int end = 0;
	   	int count = 0;
	   	
	   	try {

		   	for (int i = 0; i < buffer.length; i++) {
		   		
		   		end = str.indexOf(' ', start);
			   	if (end == -1) end = str.length();
			   	
			   	if (0 == i) {
			   		
			   		buffer[i] = str.substring(start, end).charAt(0);
			   	} else
			   		buffer[i] = Integer.parseInt(str.substring(start, end), 10)-1; // remap value to 0+
			
			   	start = end+1;
			   	count++;
			   	
			   	if (str.length() <= start) break;
		   	}
		   	
		   	bufferCopy = new int[count];
		   	System.arraycopy(buffer, 0, bufferCopy, 0, count);
		   	
	   	} catch (NumberFormatException nfe) {
	   		
	   		nfe.printStackTrace();
	   	}
	   	
	   	return bufferCopy;
	}	


	/**
	 * Copies the PNG bytes, finds the first "PLTE" chunk name from byte 13 on, writes the palette
	 * over the bytes right after that name and decodes the copy; any exception gives null.
	 */
	public final Image createPaletteImage(byte[] baseImage, byte[] palette) {
		

		try {
			// locate PLTE chunk and deploy palette to create indexed image

			int paletteStart = 0;
			
			for (int i = 16; i < baseImage.length; i++) {
				   
			   if (baseImage[i-3] == 'P' && baseImage[i-2] == 'L' && baseImage[i-1] == 'T' && baseImage[i-0] == 'E') {

				   paletteStart = i+1; // point at start of data, rather than name
				   
				   break;
			   }
			}
				   
			// create replaced palette version
			   
			byte[] buffer = new byte[baseImage.length];
			
			System.arraycopy(baseImage, 0, buffer, 0, baseImage.length);
			
			System.arraycopy(palette, 0, buffer, paletteStart, palette.length);
			
			return Image.createImage(buffer, 0, buffer.length);
		} catch (Exception e) {
			
			return null;
		}
	}
	
	
	/**
	 * One saved clip is shared by all drawing with this font until the next call.
	 */
	public final void saveClip(Graphics g) {
		
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}
	
	
	public final void restoreClip(Graphics g) {
		
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	
	private byte[] readResource(String name) throws IOException {
		
	    // Looks under /b: "font.png" and "/font.png" both become "/b/font.png"; then reads in
	    // 2048-byte chunks to the end.
	    InputStream in = getClass().getResourceAsStream((name.startsWith("/") ? "/b" : "/b/") + name);
	    
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    byte[] buffer = new byte[2048];
	    int read = 0;

	    while ((read = in.read(buffer)) != -1)
	       bout.write(buffer, 0, read);
	    
	    in.close();
	    
	    return bout.toByteArray();
	}	
}

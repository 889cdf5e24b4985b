/*
 * Static drawing helpers for a 128-pixel-wide screen, built around one shared Graphics that a
 * canvas's paint hands over through setGraphics. Text uses a bitmap font: a table of 4 bytes per
 * glyph (x offset, y offset, width, height) locates each glyph in the font image loaded by
 * loadTitleImages. Sprite sheets hold their frames stacked vertically. Each draw method clips to
 * one frame and shifts the sheet so that frame lands at the target. The MIDlet loads and releases
 * the image sets as screens change.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx {
	/**
	 * Creating this instance runs the constructor, which fills fontData when the class is first
	 * used.
	 */
	private static final Gfx instance = new Gfx();
	private static byte[] fontData;
	public static Graphics graphics;

	public static Image fontImage;
	private static int fontHeight;

	private static Image rockfordImage;
	private static Image[] tiles;
	private static Image icons;
	private static Image items;
	public static Image arrows;
	private static Image title;

	private Gfx() {
		// 256 bytes hold 64 glyph entries of 4 bytes each, covering codes 32 to 95 once lowercase
		// is folded to uppercase.
		fontData = new byte[96 * 2 + 64];
		try {
			DataInputStream dis = new DataInputStream(getClass()
					.getResourceAsStream("/misc/font_5px_outline.dat"));
			dis.readFully(fontData);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	public static void setBacklight() {
		// Sets light 0 to level 100 through the Nokia UI DeviceControl API; every SplashCanvas
		// paint calls this.
		DeviceControl.setLights(0, 100);
	}

	public static void releaseImages() {
		tiles = null;
		rockfordImage = null;
		items = null;
		icons = null;
	}

	public static void loadTitleImages() {
		try {
			arrows = Image.createImage("/images/arrows.png");
			title = Image.createImage("/images/title.png");
			fontImage = Image.createImage("/images/font5px_outline.png");
			// The font image holds three stacked variants; the variant argument picks one by adding
			// multiples of fontHeight.
			fontHeight = fontImage.getHeight() / 3;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loadGameImages() {
		tiles = loadTiles("/images/tiles16x16.png", 16, 16);
		try {
			rockfordImage = Image
					.createImage("/images/rockford16x19.png");
			items = Image.createImage("/images/items15.png");
			icons = Image.createImage("/images/icons2.png");			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	private static int drawChar(int ch, int x, int y, int variant) {
		// Folds lowercase to uppercase, then shifts so that code 32 is entry 0. For example, 'A'
		// (65) becomes 33 and reads bytes 132 to 135.
		if (ch >= 'a') {
			ch -= 32;
		}
		ch -= 32;
		int delta = ch << 2;
		byte hscale = fontData[delta + 2];
		if (0 == hscale)
			return hscale; // zero-width character
		byte xoffs;
		byte vscale = fontData[delta + 3];
		xoffs = fontData[delta + 0];
		int yoffs = fontData[delta + 1];
		yoffs += variant * fontHeight;
		if (ch != 32) {
			// The clip limits drawing to one glyph cell, while the image is offset so that its
			// (xoffs, yoffs) corner lands at (x, y).
			setClip(x, y, hscale, vscale);
			graphics.drawImage(fontImage, x - xoffs, y - yoffs,
					Graphics.LEFT | Graphics.TOP);
		}
		// Returns one less than the width, so neighbouring outline glyphs share a pixel column;
		// stringWidth counts widths the same way.
		return hscale - 1;
	}

	public static void drawString(String s, int x, int y, int variant) {
		if (null == s) {
			return;
		}
		for (int i=0; i<s.length(); i++) {
			// Characters are drawn only while x lies inside -8..127. Once x leaves that range it
			// stops advancing, so the rest of the string is skipped.
			if (x > -8 && x < 128) {
				x += drawChar(s.charAt(i), x, y, variant);
			}
		}
	}

	public static void drawLabel(String s, int x, int y, boolean showText,
			int variant) {
		if (null == s) {
			return;
		}
		if (showText) {
			drawString(s, x, y, variant);
		} else {
			// Otherwise only a highlight bar one pixel wider than the text is filled; the text
			// itself is not drawn.
			int width = stringWidth(s);
			width++;
			graphics.setColor(0xCCFF66);
			setClip(x, y, width, 7);
			graphics.fillRect(x, y, width, 7);
		}
	}

	public static void drawCentered(String s, int y, int variant) {
		if (null == s) {
			return;
		}
		// Centres the text on x = 64, half of the 128-pixel screen width.
		int x = 64 - stringWidth(s) / 2;
		drawString(s, x, y, variant);
	}

	public static void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public static void drawBox(int x, int y, int width, int height,
			int insideColor, int outlineColor) {
		// The clip is one pixel larger each way because drawRect covers width + 1 by height + 1
		// pixels.
		setClip(x, y, width + 1, height + 1);
		setColor(insideColor);
		graphics.fillRect(x, y, width, height);
		if (insideColor != outlineColor) {
			setColor(outlineColor);
			graphics.drawRect(x, y, width, height);
		}
	}

	public static int stringWidth(String s) {
		if (null == s) {
			return 0;
		}
		// Starts at 1 and adds width - 1 per glyph, matching drawChar's step. Glyphs 5 and 4 wide
		// give 1 + 4 + 3 = 8.
		int result = 1;
		for (int i=0; i<s.length(); i++) {
			result += charWidth(s.charAt(i)) - 1;
		}
		return result;
	}

	public static int charWidth(char ch) {
		byte hscale;
		int delta;
		// Lowercase letters measure as the uppercase glyphs that drawChar draws.
		if (ch >= 'a') {
			ch -= 32;
		}
		delta = ((ch - 32) << 2);
		hscale = fontData[delta + 2];
		return hscale;
	}

	public static void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	private static Image[] loadTiles(String name, int width, int height) {
		try {
			Image sourceImage = Image.createImage(name);
			int sourceWidth = sourceImage.getWidth();
			int sourceHeight = sourceImage.getHeight();
			Image[] tempArray = new Image[(sourceWidth / width)
					* (sourceHeight / height)];
			int index = 0;
			// Cuts the sheet column by column, so indices run down the first column first. A 32 by
			// 48 sheet gives six tiles, with 0 to 2 in the left column.
			for (int x = 0; x < sourceWidth; x += width) {
				for (int y = 0; y < sourceHeight; y += height) {
					Image img = Image.createImage(width, height);
					Graphics g = img.getGraphics();
					g.setClip(0, 0, width, height);
					g.drawImage(sourceImage, -x, -y, Graphics.LEFT
							| Graphics.TOP);
					tempArray[index++] = img;
				}
			}
			return tempArray;
		} catch (Exception e) {
			// When loading fails, the tile array is null.
			e.printStackTrace();
			return null;
		}
	}

	public static void drawRockford(int animationState, int startX, int startY) {
		final int WIDTH = 16;
		final int HEIGHT = 19;
		setClip(startX, startY, WIDTH, HEIGHT);
		// Frames are 19 pixels tall; frame n is shown by moving the sheet up n * 19.
		graphics.drawImage(rockfordImage, startX, startY - animationState
				* HEIGHT, Graphics.LEFT | Graphics.TOP);
	}

	public static void drawTile(int index, int startX, int startY) {
		// No clip is set here because each tile is already its own 16 by 16 image; whatever clip
		// an earlier call left still applies.
		graphics.drawImage(tiles[index], startX, startY, Graphics.LEFT
				| Graphics.TOP);
	}

	public static void drawItem(int index, int startX, int startY) {
		final int SIZE = 15;
		setClip(startX, startY, SIZE, SIZE);
		graphics.drawImage(items, startX, startY - index * SIZE, Graphics.LEFT
				| Graphics.TOP);
	}

	public static void drawIcon(int index, int startX, int startY) {
		// Frames repeat every 9 indices, each 9 pixels tall. Index 2 alone is 14 wide; every other
		// index is 10 wide.
		int realIndex = index % 9;
		int width = 2 == index ? 14 : 10;
		int height = 9;
		setClip(startX, startY, width, height);
		graphics.drawImage(icons, startX, startY - realIndex * height,
				Graphics.LEFT | Graphics.TOP);
	}

	public static void drawArrow(int index, int startX, int startY,
			boolean pressed) {
		// Sheet layout: index 0 sits at (0,0) and index 1 at (5,0), both 5 by 8; index 2 sits at
		// (0,8) and index 3 at (0,13), both 10 by 5. Any other index uses index 0's cell, and the
		// pressed versions sit 18 rows lower.
		int x = 0, y = 0, width = 5, height = 8;
		if (pressed) {
			y += 18;
		}
		switch (index) {
		case 1:
			x += 5;
			break;			
		case 2:
			width = 10;
			height = 5;
			y += 8;
			break;			
		case 3:
			width = 10;
			height = 5;
			y += 13;
			break;			
		}
		setClip(startX, startY, width, height);
		graphics
				.drawImage(arrows, startX - x, startY - y, Graphics.LEFT
						| Graphics.TOP);
	}

	public static void drawNumber(int value, int x, int y, int count,
			int variant) {
		int base;
		int period;
		// count is the total number of digits shown, leading zeros included: a place's digit is
		// drawn when count reaches that place's period. Example: value 42 with count 3 gives
		// "042". Counts above 5 still show five digits.
		for (base = 10000, period = 5; base > 1; base /= 10, period--) {
			if (count >= period) {
				x += drawChar(48 + (value / base) % 10, x, y, variant);
			}
		}
		drawChar(48 + value % 10, x, y, variant);
	}

	public static void setColor(int color) {
		graphics.setColor(color);
	}

	public static void drawImage(Image image, int startX, int startY, int v) {
		graphics.drawImage(image, startX, startY, v);
	}

	public static void translate(int x, int y) {
		graphics.translate(x, y);
	}

	public static int drawText(Graphics g, String text, int variant,
			boolean centered) {
		// Text drawn this way starts at y = 2.
		return drawTextRows(g, text, variant, centered, 2);
	}

	public static int drawTextRows(Graphics g, String text,
			int variant, boolean centered, int y) {
		int textlen = text.length();
		int x = centered ? 64
				- stringWidth(text) / 2 : 0;
		int textIndex = 0;
		for (textIndex = 0; textIndex < textlen; ++textIndex) {
			char c = text.charAt(textIndex);
			if ('@' == c) {
				x = 0;
				y += 8;
			} else if ('$' == c) { // advance to the next tab stop
				// Tab stops fall every 12 pixels and always move forward: x 17 goes to 24, and x
				// 24 goes to 36.
				x /= 12;
				x++;
				x *= 12;
			} else {
				x += drawGlyph(c, g, x, y, variant);
			}
		}
		// Returns the y just below the text. A final row that still holds glyphs adds 8, while
		// text ending in '@' has already moved y down.
		if (x > 0)
			y += 8;
		return y;
	}

	/**
	 * Does the same glyph lookup as drawChar but draws onto the given Graphics, so text can go
	 * into an off-screen image as the credits page does.
	 */
	private static int drawGlyph(char c, Graphics g, int x, int y,
			int variant) {
		byte hscale;
		byte vscale;
		byte xoffs;
		int yoffs;
		if (c >= 'a')
			c -= 32;
		c -= 32; // make space starting character.
		int delta = c << 2; // 4 times - font structure has 4 bytes for
							// character.
		hscale = fontData[delta + 2]; // skip two first bytes...
		if (0 == hscale)
			return hscale; // zero-width character
		vscale = fontData[delta + 3]; // fetch vscale...
		xoffs = fontData[delta + 0];
		yoffs = fontData[delta + 1];
		yoffs += variant * fontHeight;
		if (c != ' ') {
			g.setClip(x, y, hscale, vscale);
			g.drawImage(fontImage, x - xoffs, y - yoffs, Graphics.LEFT
					| Graphics.TOP);
		}
		return hscale - 1;
	}
	
	public static void drawMessage(String messageRow1, String messageRow2) {
		// Clears the screen to black and draws the title image centred at the top, then up to two
		// centred rows at y 54 and 64. A null first row is skipped, and the second row then moves
		// up to 54.
		int y = 54;
		setColor(0x000000);
		setClip(0, 0, 128, 128);
		fillRect(0, 0, 128, 128);
		drawImage(title, 64, 0, Graphics.HCENTER | Graphics.TOP);
		if (null != messageRow1) {
			Gfx.drawCentered(messageRow1, y, 0);
			y += 10;
		}
		if (null != messageRow2) {
			Gfx.drawCentered(messageRow2, y, 0);
		}
	}
}

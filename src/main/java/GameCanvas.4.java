import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements PlayerListener {
	private int lineHeight;
	private int frame;
	private int lastKey;
	private int frameCounter;
	private int actorIndex;
	private int pageIndex;
	private int[][] tileMap;
	private int mapHeight;
	private int gameMode;
	private int activeUnitIndex;
	public boolean running;
	private Font font;
	private Graphics graphics;
	private Image images[];
	private int frameSize[];
	private int[][] equipData;
	public Player player;
	private static byte[] cachedBytes = null;
	private static int[][] cachedTable = null;
	private static int imageCount;
	private int[][] heroStats;
	public boolean dirty;
	private int scrollOffset;
	private String message;
	private int descriptionLength;
	private int animFrame2;

	/**
	 * Stream layout: total byte count as an int, entry count as an unsigned char, then one
	 * unsigned char length per entry. Only the buffer size is read here; cachedBytes is allocated
	 * but not filled.
	 */
	private static void loadSpriteData(DataInputStream stream) {
		try {
			cachedBytes = new byte[stream.readInt()];
			imageCount = stream.readChar();
			cachedTable = new int[imageCount][2];
			// Offsets are running sums of lengths, so lengths 100, 50, 30 give offsets 0, 100,
			// 150.
			int cumulativeOffset = 0;
			for (int idx = 0; idx < imageCount; idx++) {
				cachedTable[idx][0] = cumulativeOffset;
				cachedTable[idx][1] = stream.readChar();
				cumulativeOffset += cachedTable[idx][1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Image loadImage(String name) {
		try {
			return Image.createImage(new StringBuffer().append("/res/").append(
					name).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	// Rebuilds a PNG from the packed data by restoring the stripped signature,
	// IHDR chunk start and the trailing IEND chunk.
	private static Image decodeSprite(int index) {
		Image image = null;
		byte preAlpha[] = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00,
				0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52 };
		byte afterAlpha[] = { 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE,
				0x42, 0x60, (byte) 0x82 };
		// Buffer is 16 header bytes, the stored entry, then 12 trailer bytes, so an entry of
		// length 200 gives 228 bytes.
		byte imageBytes[] = new byte[preAlpha.length + cachedTable[index][1] + afterAlpha.length];
		System.arraycopy(preAlpha, 0, imageBytes, 0, preAlpha.length);
		System.arraycopy(cachedBytes, cachedTable[index][0], imageBytes,
				preAlpha.length, cachedTable[index][1]);
		System.arraycopy(afterAlpha, 0, imageBytes, preAlpha.length
				+ cachedTable[index][1], afterAlpha.length);
		try {
			// Returns null when the index is outside the table or the bytes do not decode.
			if ((0 <= index) && (index < imageCount)) {
				image = Image.createImage(imageBytes, 0, imageBytes.length);
			}
		} catch (Exception e) {
			System.out.println(index);
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * A 32x32 clip selects the active unit's frame from a strip of 32-pixel frames in images[2].
	 */
	private final void drawCorners() {
		graphics.setClip(10, 10, 32, 32);
		graphics.drawImage(images[2], 10 - (activeUnitIndex << 5), 10, 0);
		// animFrame2 % 4 moves each marker 0 to 3 pixels outward. Each draw offset exposes a
		// different part of images[3]: columns 6-11 on top, 0-5 on the bottom, 16-19 on the left
		// and 12-15 on the right.
		graphics.setClip(23, 12 - animFrame2 % 4, 6, 4);
		graphics.drawImage(images[3], 17, 12 - animFrame2 % 4, 0);
		graphics.setClip(23, 37 + animFrame2 % 4, 6, 4);
		graphics.drawImage(images[3], 23, 37 + animFrame2 % 4, 0);
		graphics.setClip(12 - animFrame2 % 4, 23, 4, 6);
		graphics.drawImage(images[3], 12 - animFrame2 % 4 - 16, 23, 0);
		graphics.setClip(37 + animFrame2 % 4, 23, 4, 6);
		graphics.drawImage(images[3], 37 + animFrame2 % 4 - 12, 23, 0);
	}

	/**
	 * Hiding the canvas is passed on as a release with key code 0.
	 */
	protected final void hideNotify() {
		keyReleased(0);
	}

	private final void drawSkillPanel() {
		drawPanel(0, 0, 176, 208);
		drawCorners();
		graphics.setClip(65, 10, 100, 12);
		graphics.drawImage(images[12], 65, 10 - activeUnitIndex * 12, 0);
		graphics.drawImage(images[8], 108, 10, 0);
		drawDigits(heroStats[activeUnitIndex][9] + 11, 146, 14, 8, 8, 0, 0);
		graphics.setClip(65, 30, 24, 12);
		graphics.drawImage(images[13], 65, 18, 0);
		drawProgressBar(94, 34, 1, heroStats[activeUnitIndex][1],
				heroStats[activeUnitIndex][7], 50, 8);
		drawDigits(heroStats[activeUnitIndex][1], 120, 26, 8, 8, 1, 2);
		drawDigits(heroStats[activeUnitIndex][7], 156, 26, 8, 8, 1, 0);
		for (int row = 0; row < heroStats[actorIndex][4]; row++) {
			graphics.setClip(64, 60 + row * 20, 48, 12);
			// Row r of unit u shows icon u*5+r from a strip of 12-pixel rows. That limits
			// activeUnitIndex to 0-2 and rows to 0-4.
			short[][] mapping = { { 0, 1, 2, 3, 4 }, { 5, 6, 7, 8, 9 },
					{ 10, 11, 12, 13, 14 } };
			graphics.drawImage(images[16], 64, 60 + row * 20 - mapping[activeUnitIndex][row] * 12, 0);
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0x00d9a974);
		// The highlight uses the same 20-pixel row pitch as the icons, two pixels above the
		// selected row.
		graphics.drawRect(42, 60 + equipData[actorIndex][0] * 20 - 2, 92, 16);
	}

	private final void drawSkillDescription() {
		drawSkillPanel();
		// Five entries per actor, so actor 1 with row 2 selects entry 7. Valid indexes are 0 to
		// 14.
		int index = equipData[actorIndex][0] + actorIndex * 5;
		String descriptions[] = { "对单个敌人攻击,内力-6",
				"对单个敌人攻击,内力-8", "防御+20%,内力-15", "对全体敌人攻击,内力-12",
				"对全体敌人攻击,内力-15", "体力+50,内力-5", "对单个敌人攻击,内力-8",
				"对单个敌人攻击,内力-10", "体力+70,内力-12", "对全体敌人攻击,内力-16",
				"对单个敌人攻击,内力-7", "攻击+20%,内力-15", "对单个敌人攻击,内力-9",
				"对全体敌人攻击,内力-13", "对多个敌人攻击,内力-17" };
		setText(descriptions[index]);
		drawWrappedText();
	}

	private final void loadSkillParams(int skillId, int level) {
		// Each level takes six consecutive ints from the 42-slot table, so level must be 0 to 6.
		// Slots past a skill's array stay zero, and an unlisted skillId leaves every frameSize
		// value zero.
		int offset = level * 6;
		int table[] = new int[42];
		switch (skillId) {
		case 1:
			int frames1[] = {
					0,
					0,
					0,
					0,
					(16), (16),
					0,
					0,
					(16), 0, (21), (21),
					0,
					0,
					0,
					(21),
					(32), (27),
					0,
					0,
					(85), 0, (38), (37),
					0,
					0, (0x25), 0, (48), (22),
					0,
					0, (0x21), (22), (48), (22) };
			System.arraycopy(frames1, 0, table, 0, frames1.length);
			break;
		case 2:
			int frames2[] = {
					0,
					0,
					0,
					0,
					(31), (27),
					0,
					0,
					(31), 0, (24), (27),
					0,
					0, (0x37), 0, (22), (27) };
			System.arraycopy(frames2, 0, table, 0, frames2.length);
			break;
		case 3:
			int frames3[] = { 0, 0, 0, 0, (38), (38), 0, 0, (38), 0,
					(38), (38), 0, 0, (76), 0, (38), (38), 0, 0, (114), 0,
					(38), (38) };
			System.arraycopy(frames3, 0, table, 0, frames3.length);
			break;
		case 4:
			int frames4[] = {
					0,
					0,
					0,
					0,
					(25), (26),
					0,
					0,
					(25), 0, (26), (26),
					0,
					0, (0x33), 0, (29), (26),
					0,
					0, (82), 0, (30), (26),
					0,
					0, (112), 0, (32), (26) };
			System.arraycopy(frames4, 0, table, 0, frames4.length);
			break;
		case 5:
			int frames5[] = {
					0,
					0,
					0,
					0,
					(19), (19),
					0,
					0,
					0,
					(19), (16), (14),
					0,
					0,
					0, (32),
					(16), (16),
					0,
					0, (19), 0, (11), (12),
					0,
					0, (19), (12), (18), (26),
					0,
					0, (37), 0, (31), (48),
					0,
					0, (68), 0, (33), (48) };
			System.arraycopy(frames5, 0, table, 0, frames5.length);
			break;
		case 6:
			int frames6[] = {
					0,
					0,
					0,
					0,
					(26), (64),
					0,
					0, (32), 0, (32), (32),
					0,
					0, (64), 0, (32), (32),
					0,
					0, (32), (32), (32), (32) };
			System.arraycopy(frames6, 0, table, 0, frames6.length);
			break;
		case 16:
			int frames16[] = {
					0,
					0,
					0,
					0,
					(21), (19),
					0,
					0, (21), 0, (21), (19),
					0,
					0,
					0,
					0,
					(21), (19) };
			System.arraycopy(frames16, 0, table, 0, frames16.length);
			break;
		case 18:
			int frames18[] = {
					0,
					0,
					0,
					0,
					(31), (34),
					0,
					0, (31), 0, (31), (34),
					0,
					0,
					0,
					0,
					(31), (34) };
			System.arraycopy(frames18, 0, table, 0, frames18.length);
			break;
		case 25:
			int frames25[] = {
					5,
					0,
					0,
					0,
					(27), (33),
					0,
					0,
					(28),
					0, (21), (33),
					-3,
					0,
					(51),
					0, (25), (33) };
			System.arraycopy(frames25, 0, table, 0, frames25.length);
			break;
		case 11:
			int frames11[] = {
					0,
					0,
					0,
					0,
					(39), (40),
					0,
					0, (39), 0, (39), (40),
					0,
					0,
					(78),
					0, (39), (40),
					0,
					0, (117), 0, (39), (40) };
			System.arraycopy(frames11, 0, table, 0, frames11.length);
			break;
		case 23:
			int frames23[] = {
					0,
					0,
					0,
					0,
					(19), (19),
					0,
					0, (19), 0, (19), (19),
					0,
					0,
					0,
					0,
					(19), (19) };
			System.arraycopy(frames23, 0, table, 0, frames23.length);
			break;
		case 13:
			int frames13[] = {
					0,
					0,
					0,
					0,
					(17), (40),
					6,
					0, (18), 0, (31), (40),
					9,
					0,
					(50),
					0, (36), (40),
					0,
					0, (86), 0, (22), (40),
					0,
					0, (109), 15, (18), (23) };
			System.arraycopy(frames13, 0, table, 0, frames13.length);
			break;
		// Skills 14 and 15 share one frame table.
		case 14:
		case 15:
			int frames14[] = {
					0,
					0,
					0,
					0,
					(16), (35),
					5,
					0, (16), 0, (28), (35),
					0,
					0,
					(45),
					0, (22), (35),
					-5,
					0, (67), 0, (26), (35),
					0,
					0, (95), 11, (13), (22) };
			System.arraycopy(frames14, 0, table, 0, frames14.length);
			break;
		case 17:
			int frames17[] = { 0, 0, 0, 0, (31), (28), 0, 0, (31), 0,
					(33), (28), 0, 0, (64), 0, (29), (28), 0, 0, (93), 0,
					(28), (28) };
			System.arraycopy(frames17, 0, table, 0, frames17.length);
			break;
		case 19:
			int frames19[] = { 0, 0, 0, 0, (29), (30), 0, 0, (29), 0,
					(29), (30), 0, 0, (58), 0, (29), (30) };
			System.arraycopy(frames19, 0, table, 0, frames19.length);
			break;
		case 22:
			int frames22[] = { 0, 0, 0, 0, (25), (37), 0, 0, (25), 0,
					(25), (37), 0, 0, 0, 0, (25), (37) };
			System.arraycopy(frames22, 0, table, 0, frames22.length);
			break;
		case 24:
			int frames24[] = { 0, 0, 0, 0, (27), (31), 0, 0, (27), 0,
					(27), (31), 0, 0, 0, 0, (27), (31) };
			System.arraycopy(frames24, 0, table, 0, frames24.length);
			break;
		case 20:
			int frames20[] = { 0, 0, 0, 0, (24), (17), 0, 0, (24), 0,
					(24), (17), 0, 0, 0, 0, (24), (17) };
			System.arraycopy(frames20, 0, table, 0, frames20.length);
			break;
		case 21:
			int frames21[] = { 0, 0, 0, 0, (23), (26), 0, 0, (23), 0,
					(23), (26), 0, 0, 0, 0, (23), (26) };
			System.arraycopy(frames21, 0, table, 0, frames21.length);
			break;
		}
		frameSize[0] = table[offset + 0];
		frameSize[1] = table[offset + 1];
		frameSize[2] = table[offset + 2];
		frameSize[3] = table[offset + 3];
		frameSize[4] = table[offset + 4];
		frameSize[5] = table[offset + 5];
	}

	/**
	 * The length is cached here, so this must be called before drawWrappedText.
	 */
	private final void setText(String msg) {
		message = msg;
		descriptionLength = message.length();
	}

	private final void drawWrappedText() {
		// The panel sits at the screen bottom and is four lines plus 16 pixels tall. With
		// lineHeight 16 its top is 128 and its height is 80.
		drawPanel(0, 208 - (lineHeight << 2) - 16, 176,
				(lineHeight << 2) + (16));
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0x00ffffff);
		int lineStart = 0;
		int lineIndex = 0;
		while (lineStart != descriptionLength) {
			int charsInLine = 0;
			for (int visualWidth = 0; lineStart + charsInLine != descriptionLength; charsInLine++) {
				visualWidth += font
						.charWidth(message.charAt(lineStart + charsInLine));
				// Once the running width passes 170, the overflowing character is pushed to the
				// next line.
				if (visualWidth > 170) {
					charsInLine--;
					break;
				}
			}
			// Anchor 0 acts as TOP|LEFT. Lines start at x 3 and eight pixels below the panel top,
			// and nothing caps them at four.
			graphics.drawString(message
					.substring(lineStart, lineStart + charsInLine), (2) + (1),
					208 - (lineHeight << 2) - (16) + (8)
							+ (lineIndex * lineHeight), 0);
			lineStart += charsInLine;
			lineIndex++;
		}
	}

	/**
	 * Arguments are both origins first, then both sizes. The comparisons are strict, so rectangles
	 * that only share an edge, or have zero width or height, do not overlap.
	 */
	private static boolean rectsOverlap(int rx1, int ry1, int rx2, int ry2,
			int w1, int h1, int w2, int h2) {
		if (((rx1 + w1) > rx2) && (rx1 < (rx2 + w2)) && ((ry1 + h1) > ry2)
				&& (ry1 < (ry2 + h2))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns 0 to bound inclusive and is repeatable for a given seed. abs undoes the negative
	 * remainder of nextInt. A bound of -1 makes the modulus zero and throws ArithmeticException.
	 */
	private static int seededRandom(int bound, long seed) {
		return Math.abs(new Random(seed).nextInt() % (bound + 1));
	}
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements PlayerListener {
	private int[] equipIds;
	private boolean battleActive;
	private byte[][] eventTable;
	private int actorX;
	private int actorY;
	private int scrollOffset;
	private int battleState;
	private int level;
	private int partyCursor;
	private int activeUnitIndex;
	private int cursorMax;
	private byte[][] dialogData;
	private boolean[][] visited;
	private int battleCount;
	private int cameraY;
	private int boxCount;
	private int[][] equipKeys;
	private int lastStateCode;
	private int itemCount;
	private int animFrame;
	private Graphics graphics;
	private boolean canInteract;
	private int itemLastIndex;
	private int animStep;
	private Image backgroundImage;
	private Image[] images;
	private Image[] enemyImages;
	private Image[] actorImages;
	private int inputState;
	private byte[][] mapTiles;
	private int gold2;
	private byte[][] dialogData2;
	private boolean confirmPressed;
	private int bgmOffset;
	private int[] buyItemList;
	private int[][] actorData;
	private int[] itemList;
	private int checkpointX;
	private int checkpointY;
	public Player player;
	private boolean[][] clearedCells;
	private byte[][] effectSlots;
	private int[][] heroStats;
	private byte[][] partyList;
	private int startupTicks;
	private byte[][] enemyCounts;

	/**
	 * 16777215 matches none of the key codes the input handlers test for, so it stands for no key.
	 */
	protected final void keyReleased(final int keyCode) {
		this.inputState = 16777215;
		this.cursorIndex = 16777215;
		this.animSpeed = 0;
	}

	private int cursorIndex;
	private int activeCount;

	private final void checkStartPressed() {
		if (cursorIndex == 6 || cursorIndex == 8 || inputState == 7)
			confirmPressed = true;
	}

	private boolean busy;
	private int frame;
	private boolean terrainBlocked;
	private boolean eventPending;
	private boolean jumping;
	private boolean fadeOut;
	private int gameMode;
	private int[] itemCounts;
	private int[] itemCounts2;
	private int[] doorState;
	public boolean dirty;
	public boolean running;
	private int checkpoint;
	private int battleState2;
	private int animSpeed;
	private int sceneState;
	public int level2;
	private int animFrame2;
	private boolean[] buttonHeld = new boolean[4];
	private int mapHeight;
	private int mapWidth;

	/**
	 * Code 2 moves up and code 5 moves down, wrapping within 0..cursorMax.
	 */
	private final void moveCursorVertical() {
		switch (cursorIndex) {
		case 2:
			activeUnitIndex--;
			if (activeUnitIndex < 0) {
				activeUnitIndex = cursorMax;
				return;
			}
			break;
		case 5:
			activeUnitIndex++;
			if (activeUnitIndex > cursorMax)
				activeUnitIndex = 0;
			break;
		}
	}

	private int menuIndex;

	private final void updateMenuState() {
		busy = false;
		if (cursorIndex == 8 || inputState == 7) {
			switch (lastStateCode) {
			case 25:
				switch (menuIndex) {
				case 0:
					sceneState = 19;
					lastStateCode = 19;
					break;
				case 1:
					sceneState = 13;
					lastStateCode = 13;
					break;
				case 2:
					sceneState = 14;
					lastStateCode = 14;
					break;
				case 3:
					sceneState = 15;
					lastStateCode = 15;
					// Starts the cursor on the current sound setting. itemLastIndex 1 allows two
					// choices.
					menuIndex = soundEnabled ? 0 : 1;
					itemLastIndex = 1;
					break;
				case 4:
					sceneState = 16;
					lastStateCode = 16;
					loadResource("m");
					// These two sprites are held only while state 16 is shown. The back key sets
					// them to null again.
					images[20] = decodeSprite(5);
					images[21] = decodeSprite(6);
					clearCaches();
					menuIndex = 0;
					itemLastIndex = 1;
					break;
				case 5:
					sceneState = 12;
					lastStateCode = 12;
				}
				break;
			case 15:
				busy = false;
				switch (menuIndex) {
				case 0:
					if (soundEnabled == false) {
						soundEnabled = true;
						// The setting is saved before music starts, so the stored flag changes
						// even if loading the music fails.
						saveSettings();
						startLoad("/res/bg.mid", -1);
					}
					break;
				case 1:
					if (soundEnabled != false) {
						stopMusic();
						soundEnabled = false;
						saveSettings();
					}
				}
				busy = true;
				sceneState = 19;
				lastStateCode = 19;
			}
		} else if (inputState == 6) {
			sceneState = 19;
			lastStateCode = 19;
			images[20] = null;
			images[21] = null;
			System.gc();
		}
		busy = true;
	}

	private final void advanceScene() {
		if (cursorIndex == 8 || inputState == 7) {
			if (!canAct)
				return;
			switch (sceneState) {
			case 35:
			case 44:
			case 53:
				// Each of these states is followed by one state per entry. Choosing the last entry
				// (activeUnitIndex == cursorMax) returns to state 19.
				lastStateCode = sceneState = sceneState + activeUnitIndex + 1;
				if (activeUnitIndex == cursorMax) {
					sceneState = 19;
					lastStateCode = 19;
				}
				return;
			case 38:
			case 39:
			case 42:
			case 47:
			case 48:
			case 51:
				lastStateCode = ++sceneState;
				return;
			case 41:
				// The high 16 bits of an itemList entry select the counter that caps the quantity.
				cursorMax = itemCounts2[itemList[animStep] >> 16];
				lastStateCode = ++sceneState;
				return;
			case 50:
				cursorMax = itemCounts[buyItemList[animStep] >> 16];
				lastStateCode = ++sceneState;
				return;
			}
		} else if (inputState == 6)
			switch (sceneState) {
			case 38:
			case 41:
			case 47:
			case 50:
				sceneState = 19;
				lastStateCode = 19;
				canAct = true;
				return;
			case 39:
			case 42:
			case 48:
			case 51:
				// Goes back one step with the cursor reset and then falls into default, which
				// returns.
				lastStateCode = --sceneState;
				activeUnitIndex = 0;
			default:
				return;
			}
	}

	/**
	 * Codes 1 and 6 step menuIndex and stop at 0 and itemLastIndex.
	 */
	private final void stepMenuClamped() {
		switch (cursorIndex) {
		case 1:
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 0;
				return;
			}
			break;
		case 6:
			menuIndex++;
			if (menuIndex > itemLastIndex)
				menuIndex = itemLastIndex;
			break;
		}
	}

	/**
	 * Same keys as stepMenuClamped, but the index wraps past either end.
	 */
	private final void stepMenuWrapped() {
		switch (cursorIndex) {
		case 1:
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = itemLastIndex;
				return;
			}
			break;
		case 6:
			menuIndex++;
			if (menuIndex > itemLastIndex)
				menuIndex = 0;
			break;
		}
	}

	/**
	 * Reads record 2 field by field, so the read order and array sizes must match whatever wrote
	 * the record. Every array must already be allocated. Any exception is only printed, which
	 * leaves the fields read so far overwritten.
	 */
	private final void loadGameState() {
		try {
			RecordStore store = RecordStore.openRecordStore("pa2", false);
			ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(2));
			DataInputStream input = new DataInputStream(stream);
			int row;
			int col;
			for (row = 0; row < this.equipKeys.length; row++)
				for (col = 0; col < this.equipKeys[0].length; col++)
					this.equipKeys[row][col] = input.readInt();

			for (row = 0; row < this.visited.length; row++)
				for (col = 0; col < this.visited[0].length; col++)
					this.visited[row][col] = input.readBoolean();

			for (row = 0; row < this.clearedCells.length; row++)
				for (col = 0; col < this.clearedCells[0].length; col++)
					this.clearedCells[row][col] = input.readBoolean();

			for (row = 0; row < 4; row++)
				this.buttonHeld[row] = input.readBoolean();

			this.clearScreen = input.readBoolean();
			this.gameMode = input.readInt();
			this.level2 = input.readInt();
			this.bgmOffset = input.readInt();
			this.activeCount = input.readInt();
			this.itemCount = input.readInt();

			for (row = 0; row < 3; ++row)
				for (col = 0; col < 20; ++col)
					this.heroStats[row][col] = input.readInt();

			for (row = 0; row < 37; ++row)
				this.itemCounts[row] = input.readInt();

			for (row = 0; row < 13; ++row)
				this.itemCounts2[row] = input.readInt();

			// This call sits between two reads. Moving it changes when the screen switch happens
			// relative to the fields that follow.
			this.switchScreen(3, 0);
			this.fadeOut = input.readBoolean();
			this.bossDefeated2 = input.readBoolean();
			this.needsRedraw = input.readBoolean();
			this.bossDefeated = input.readBoolean();
			this.battleState2 = input.readInt();
			this.battleState = input.readInt();
			this.checkpoint = input.readInt();
			this.sceneState = input.readInt();
			this.lastStateCode = input.readInt();
			this.gold2 = input.readInt();
			this.cameraY = input.readInt();
			this.battleCount = input.readInt();

			for (row = 0; row < 5; row++)
				for (col = 0; col < 7; col++)
					this.enemyCounts[row][col] = input.readByte();

			for (row = 0; row < 5; row++)
				for (col = 0; col < 7; col++)
					this.actorData[row][col] = input.readInt();

			for (row = 0; row < 6; row++)
				this.equipIds[row] = input.readInt();

			for (row = 0; row < 8; row++)
				this.doorState[row] = input.readInt();

			this.unpackCells();
			this.unpackPositions();
			row = 0;

			// The actor list ends at the first row whose type is 0. Type 2 decodes its sprite from
			// the "pk" resource and every other type from "f". The cache is cleared after each
			// actor.
			while (row < 5 && this.actorData[row][0] != 0) {
				if (this.actorData[row][0] == 2)
					this.loadResource("pk");
				else
					this.loadResource("f");

				this.actorImages[row] = this.decodeSprite(this.actorData[row][3]);
				this.clearCaches();
				++row;
			}

			this.loadResource("f");

			// Column 6 is an index into enemyImages, and -1 means the actor has no enemy sprite.
			for (row = 0; row < 5 && this.actorData[row][0] != 0; ++row) {
				if (this.actorData[row][6] != -1)
					this.enemyImages[this.actorData[row][6]] = this.decodeSprite(this.actorData[row][6]);
			}

			this.clearCaches();
			stream.close();
			input.close();
			store.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean soundEnabled;
	/**
	 * Does nothing until startupTicks passes 40.
	 */
	private final void loadSettings() {
		if (this.startupTicks > 40) {
			this.switchScreen(2, 1);

			try {
				RecordStore store = RecordStore.openRecordStore("pa2", false);
				// Exactly two records means record 2, the saved game, exists.
				if (store.getNumRecords() == 2)
					this.canInteract = true;

				store.closeRecordStore();
			} catch (Exception e) {
			}

			try {
				RecordStore store = RecordStore.openRecordStore("pa2", false);
				ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream input = new DataInputStream(stream);
				this.soundEnabled = input.readBoolean();
				input.close();
				stream.close();
				store.closeRecordStore();
				System.gc();
			} catch (Exception e) {
				this.saveSettings();
			}

			if (this.soundEnabled)
				this.startLoad("/res/bg.mid", -1);
		}

	}

	private boolean paused;
	private int spawnCountdown;
	/**
	 * row is 0..2 and col is 0..4, and the same holds for the two tables below.
	 */
	private static int getStageRowValue(final int row, final int col) {
		final short[][] table = {{50, 55, 20, 40, 45}, {50, 53, 57, 70, 47}, {55, 20, 60, 46, 50}};
		return table[row][col];
	}

	private static int getStageRowTimer(final int row, final int col) {
		final short[][] table = {{6, 8, 15, 12, 15}, {5, 8, 10, 12, 16}, {7, 15, 9, 13, 17}};
		return table[row][col];
	}

	private static int getStageRowFlag(final int row, final int col) {
		final short[][] table = {{1, 1, 64, 2, 2}, {16, 1, 1, 32, 2}, {1, 48, 1, 2, 2}};
		return table[row][col];
	}

	private int counter;

	private final void applyStageCommand() {
		final byte[][] commands = {{2, 1, 0, 17, 23, 2}, {21, 1, 0, 1, 18, 3}, {4, 1, 0, 11, 23, 2}, {7, 3, 0, 3, 22, 0}, {17, 3, 0, 21, 5, 0, 21, 12, 0, 21, 22, 0}, {3, 4, 0, 3, 15, 0, 14, 16, 0, 21, 20, 0, 7, 22, 0}, {21, 9, 0, 21, 14, 0}, {19, 4, 0, 13, 22, 0}, {21, 3, 0, 22, 13, 0, 17, 17, 0, 3, 22, 0, 21, 22, 0}, {1, 21, 3, 20, 23, 2}, {23, 11, 1, 1, 21, 3}, {8, 1, 0, 8, 18, 2}, {1, 21, 3, 17, 23, 2}, {1, 14, 3, 4, 23, 2}, {21, 1, 0, 23, 18, 1}, {9, 18, 2}, {18, 9, 1, 8, 18, 2}, {1, 9, 3, 18, 9, 1, 8, 18, 2}, {1, 9, 3, 18, 9, 1}, {1, 9, 3, 8, 18, 2}};
		// high half of bgmOffset is the stage (1-based), low half the entry within it
		final int stage = (bgmOffset >> 16) - 1;
		final int offset = (bgmOffset & '\uffff') * 3;

		// Converts tile units to pixels relative to the map size. With mapWidth 320, tile 9 gives
		// 144 - 320 + 176 = 0, and with mapHeight 320, tile 18 gives 288 - 320 + 208 = 176.
		heroStats[0][16] = (commands[stage][offset] << 4) - mapWidth + 176;
		heroStats[0][17] = (commands[stage][offset + 1] << 4) - mapHeight + 208;
		checkpointX = heroStats[0][16];
		checkpointY = heroStats[0][17];
		// Facing 0 to 3 picks down, left, up or right. Any other value leaves the facing
		// unchanged.
		switch (commands[stage][offset + 2]) {
		case 0:
			startDownward();
			return;
		case 1:
			startLeftward();
			return;
		case 2:
			startUpward();
			return;
		case 3:
			startRightward();
		}
	}

	/**
	 * stage must be 16..25, or the array index fails.
	 */
	private static int getSpawnOffset(int stage) {
		stage -= 16;
		final int[] offsets = new int[]{150, 450, 990, 270, 240, 380, 350, 180, 100, 600};

		return offsets[stage];
	}

	private int spawnTimer;
	/**
	 * level2 values outside 4..15 use row 0. column must be 0 or 1.
	 */
	private final int getLevelOffset(int column) {
		int[][] table = new int[][]{{24, 16}, {19, 21}, {21, 17}, {23, 20}, {19, 21}};
		byte row = 0;
		switch (this.level2) {
		case 4:
		case 5:
		case 6:
			row = 1;
			break;
		case 7:
		case 8:
		case 9:
			row = 2;
			break;
		case 10:
		case 11:
		case 12:
			row = 3;
			break;
		case 13:
		case 14:
		case 15:
			row = 4;
		}

		return table[row][column];
	}

	private boolean bossDefeated2;
	/**
	 * There are four slots, and a slot is free while its type byte is 0. When all four are taken
	 * the event is dropped. A type of 0 would look free, and x and y are narrowed to a byte.
	 */
	private final void queueEvent(final int type, final int x, final int y) {
		for (int slot = 0; slot < 4; ++slot) {
			if (this.dialogData2[slot][0] == 0) {
				this.dialogData2[slot][0] = (byte) type;
				this.dialogData2[slot][1] = (byte) x;
				this.dialogData2[slot][2] = (byte) y;
				this.eventPending = true;
				this.sceneState = 0;
				this.lastStateCode = 0;
				return;
			}
		}

	}

	private boolean bossDefeated;
	private boolean needsRedraw;
	private boolean clearScreen;
	private boolean canAct;

	/**
	 * Positions off the 16-pixel grid always pass. A tile blocks when its value is at least frame.
	 * Only the top row and the left column of the footprint are tested, and a width or height
	 * under 16 still tests one tile.
	 */
	private final boolean canMoveTo(final int dx, final int dy, final int width, final int height, final int offset, final int direction) {
		// only checked when aligned to the 16-pixel tile grid
		if (dx % 16 == 0 && dy % 16 == 0) {
			// The upper bounds are inclusive, so a position exactly at mapWidth or mapHeight gets
			// past this check.
			if (dx + offset >= 0 && dx + offset <= mapWidth && dy + direction >= 0 && dy + direction <= mapHeight) {
				final int tileOffsetX = dx + offset;
				final int tileOffsetY = dy + direction;
				final int tx = tileOffsetX / 16;
				final int ty = tileOffsetY / 16;
				final int sw = width / 16;
				final int sh = height / 16;

				for (int sx = 0; tx + sx < mapWidth / 16; ++sx) {
					if (this.mapTiles[ty][tx + sx] >= this.frame) return false;
					if (sx + 1 >= sw)
						break;
				}

				for (int sy = 0; ty + sy < mapHeight / 16; ++sy) {
					if (this.mapTiles[ty + sy][tx] >= this.frame) return false;
					if (sy + 1 >= sh)
						break;
				}

				return true;
			}

			return false;
		}
		return true;
	}

	private int spawnAnimFrame;

	private final void resetState() {
		bgmOffset = 1048576;
		mapHeight = 320;
		mapWidth = 320;
		heroStats = new int[3][20];
		int i;
		for (i = 0; i < 3; ++i) {
			heroStats[i][14] = 0;
			heroStats[i][15] = 0;
		}
		// These calls run before the position writes below, so the explicit positions take effect
		// last.
		this.initCharacterStats(0, 0);
		this.initCharacterStats(1, 0);
		this.initCharacterStats(2, 0);

		this.sceneState = 19;
		this.lastStateCode = 19;
		this.heroStats[0][16] = 0;
		this.heroStats[0][17] = -16;
		this.heroStats[0][14] = 1;
		this.heroStats[0][15] = 1;
		this.heroStats[1][16] = 16;
		this.heroStats[1][17] = -16;
		this.heroStats[1][14] = 1;
		this.heroStats[1][15] = 1;
		this.heroStats[1][18] = 4;
		this.heroStats[1][19] = 1;
		this.heroStats[2][16] = 160;
		this.heroStats[2][17] = 32;
		this.itemCount = 0;

		for (i = 0; i < this.itemCounts.length; ++i) {
			this.itemCounts[i] = 0;
		}

		for (i = 0; i < this.itemCounts2.length; ++i) {
			this.itemCounts2[i] = 0;
		}

		this.activeCount = 1;
		// Set after the zeroing loop, because the loop would clear it.
		this.itemCounts2[0] = 5;
		this.gold2 = 100;
		this.spawnCountdown = 20;
		this.eventPending = false;
		this.confirmPressed = true;
		this.canAct = true;
		this.busy = true;
		this.partyCursor = 0;
		this.boxCount = 0;
		this.needsRedraw = false;
		this.bossDefeated = false;
		this.terrainBlocked = false;
		this.jumping = false;
		this.paused = false;

		for (i = 0; i < this.clearedCells.length; ++i) {
			for (int j = 0; j < this.clearedCells[0].length; ++j) {
				this.clearedCells[i][j] = false;
			}
		}

		for (i = 0; i < this.visited.length; ++i) {
			for (int j = 0; j < this.visited[0].length; ++j) {
				this.visited[i][j] = false;
			}
		}

		for (i = 0; i < this.equipKeys.length; ++i) {
			for (int j = 0; j < this.equipKeys[0].length; ++j) {
				this.equipKeys[i][j] = -1;
			}
		}

		// Only the first entry of these tables is cleared. A 0 there, or -1 in partyList and
		// equipIds, marks an empty list.
		this.dialogData[0][0] = 0;
		this.eventTable[0][0] = 0;
		this.effectSlots[0][0] = 0;

		for (i = 0; i < 5; ++i) {
			this.actorData[i][0] = 0;
		}

		this.partyList[0][0] = -1;

		for (i = 0; i < 4; ++i) {
			this.buttonHeld[i] = false;
		}

		for (i = 0; i < 4; ++i) {
			this.dialogData2[i][0] = 0;
			this.dialogData2[i][3] = 0;
		}

		this.clearActionFlags();
		this.checkpoint = 0;
		this.bossDefeated2 = true;
		this.battleState2 = 1;
		this.clearScreen = true;
		this.battleActive = false;
		this.equipIds[0] = -1;
		this.doorState[0] = -1;
		// Runs last so that it uses the final leader position.
		this.updateScrollOffset(this.heroStats[0][16], this.heroStats[0][17]);
		this.updateViewBounds(this.heroStats[0][16], this.heroStats[0][17]);
	}
}

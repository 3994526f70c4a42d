import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements PlayerListener
{
	private int gameMode;
	private int lineHeight;
	private int mapHeight;
	private int mapWidth;
	private int[][] tileMap;
	private byte[] dataBuffer;
	private boolean dirty;
	private boolean clearScreen;
	private boolean cutsceneRunning;
	private boolean bossDefeated2;
	private boolean actionDone;
	private boolean eventPending;
	private boolean canAct;
	private int actorX;
	private int actorY;
	private int scrollOffset;
	private int battleState;
	private int lastStateCode;
	private boolean atEnd;
	private Image[] enemyImages;
	private Image[] actorImages;
	private int[] stepDelta;
	private int level;
	private int[][] actorData;
	private int checkpointX;
	private int checkpointY;
	public Player player;
	private int activeCount;
	private int[][] heroStats;
	private boolean fadeOut;
	private int[] itemCounts2;
	public boolean active;
	private int frameCounter;
	private byte[] script;
	private int checkpoint;
	private int battleState2;
	private int sceneState;
	private int currentFrameLength;
	private int lastAction;
	private int lastScore;
	public int level2;
	private byte[][] enemyCounts;

	/**
	 * Interprets the event script: runs opcodes from {@code script} until one of them
	 * needs to wait for a later frame.
	 */
	private final void runScript()
	{

		// Each opcode returns either with infiniteLoop at 0, which ends this call so the opcode
		// waits for a later frame, or with it at 1 to keep going in this call. bossDefeated2 set
		// to true makes the next pass read a new opcode from script[checkpoint].
		int infiniteLoop;
		int onTrue3;

		int unsignedByte2;
		int keyCode3;
		int onTrue4;
		int direction;

		infiniteLoop = 1;


		while (infiniteLoop != 0)
		{
			infiniteLoop = 0;
			// While bossDefeated2 is false, the same opcode runs again on the next pass or call.
			// Multi-frame opcodes like walking and fades rely on this.
			if (bossDefeated2)
			{
				bossDefeated2 = false;
				battleState = script[checkpoint++];
			}

			switch (battleState)
			{
			// This is a one-frame wait: the next opcode is fetched, but only on the next call.
			case 19:

				bossDefeated2 = true;
				continue;
			case 20:

				lastAction = script[checkpoint++];
				currentFrameLength = getFrameLength(lastAction);
				setMessage(getLine(lastAction));
				// lastScore is the exclusive end index. Operands 4 and 3 show lines 4, 5 and 6.
				lastScore = lastAction + script[checkpoint++];
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 21:

				// The opcode stays current until atEnd is set. Each time it is set, the next line
				// is shown, and after the last line the script moves on in the same call.
				wrapDescription();
				if (atEnd)
				{
					lastAction++;
					atEnd = false;
					if (lastAction < lastScore)
					{
						currentFrameLength = getFrameLength(lastAction);
						setMessage(getLine(lastAction));
						continue;
					}
					infiniteLoop = 1;
					bossDefeated2 = true;
				}
				continue;
			case 22:

				clearScreen = true;
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 23:

				clearScreen = false;
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 24:
				sceneState = 19;
				lastStateCode = 19;
				battleState2 = 2;
				bossDefeated2 = true;
				continue;
			case 25:

				// The operand is only peeked, so it is read again every frame while the hero
				// walks. It is consumed on arrival.
				onTrue3 = script[checkpoint];
				// The target is the hero 0 position converted to a tile, the inverse of the
				// formula in opcodes 40 and 45.
				if ((direction = computeScrollDirection(heroStats[onTrue3][16], heroStats[onTrue3][17],
						(heroStats[0][16] + mapWidth - 176) / 16, (heroStats[0][17] + mapHeight - 208) / 16)) != -1)
				{
					heroStats[onTrue3][16] += stepDelta[0];
					heroStats[onTrue3][17] += stepDelta[1];
					heroStats[onTrue3][18] = direction;
					heroStats[onTrue3][19] = direction / 4;

				}
				else
				{
					checkpoint++;

					heroStats[onTrue3][14] = 0;
					infiniteLoop = 1;
					bossDefeated2 = true;
				}
				continue;
			case 26:
				onTrue3 = script[checkpoint++];
				heroStats[onTrue3][16] = heroStats[0][16];
				heroStats[onTrue3][17] = heroStats[0][17];
				heroStats[onTrue3][14] = 1;
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 27:
				onTrue3 = script[checkpoint];
				if ((direction = computeScrollDirection(heroStats[onTrue3][16], heroStats[onTrue3][17], script[checkpoint + 1], script[checkpoint + 2])) == -1)
				{
					// On arrival the facing is reset to the base frame of the current direction,
					// [19] * 4.
					heroStats[onTrue3][18] = heroStats[onTrue3][19] << 2;
					checkpoint += 3;
					infiniteLoop = 1;
					bossDefeated2 = true;
				}
				else
				{
					heroStats[onTrue3][16] += stepDelta[0];
					heroStats[onTrue3][17] += stepDelta[1];
					heroStats[onTrue3][18] = direction;
					heroStats[onTrue3][19] = direction / 4;
					updateScrollOffset(heroStats[onTrue3][16], heroStats[onTrue3][17]);
					updateViewBounds(heroStats[onTrue3][16], heroStats[onTrue3][17]);
				}
				continue;
			case 28:

				onTrue3 = script[checkpoint++];
				unsignedByte2 = script[checkpoint++];
				heroStats[onTrue3][19] = unsignedByte2;
				heroStats[onTrue3][18] = unsignedByte2 << 2;
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 29:

				onTrue4 = 0;

				while (onTrue4 < 5)
				{
					// A row whose column 1 is 0 counts as a free slot.
					if (!((enemyCounts[onTrue4][1] == 0)))
					{
						onTrue4++;
						continue;
					}

					for (int column = 0; column < 7; column++)
					{
						enemyCounts[onTrue4][column] = script[checkpoint++];
					}
					break;
				}
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 30:

				onTrue4 = 0;
				// The search stops at the first free row, since used rows stay packed at the
				// front.
				while (onTrue4 < 5 && enemyCounts[onTrue4][1] != 0)
				{
					for (unsignedByte2 = 0; unsignedByte2 < 7 && enemyCounts[onTrue4][unsignedByte2] == script[checkpoint + unsignedByte2]; unsignedByte2++)
					{
					}

					if (unsignedByte2 == 7)
					{
						// The rows after the match are shifted up and the last row is marked free.
						// Setting onTrue4 to 5 ends the outer search.
						while (onTrue4 < 4)
						{

							for (int column = 0; column < 7; column++)
							{
								enemyCounts[onTrue4][column] = enemyCounts[onTrue4 + 1][column];
							}
							onTrue4++;
						}
						enemyCounts[4][1] = 0;
						onTrue4 = 5;
					}
					onTrue4++;
				}
				// All 7 operand bytes are skipped whether or not a row matched.
				checkpoint += 7;
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 31:

				// scrollOffset counts the frames of the fade. It is 0 only on the first frame and
				// goes back to 0 when the fade ends.
				if (scrollOffset == 0)
				{
					resetFade();
				}
				scrollOffset++;
				if (fadeOut())
				{
					infiniteLoop = 1;
					bossDefeated2 = true;
					scrollOffset = 0;
				}
				continue;
			case 32:

				if (scrollOffset == 0)
				{
					clearFade();
				}
				scrollOffset++;
				if (fadeIn())
				{
					infiniteLoop = 1;
					bossDefeated2 = true;
					scrollOffset = 0;
				}
				continue;
			case 33:

				if ((direction = computeScrollDirection(actorX, actorY, script[checkpoint], script[checkpoint + 1])) == -1)
				{
					checkpoint += 2;
					infiniteLoop = 1;
					bossDefeated2 = true;
				}
				else
				{
					actorX += stepDelta[0];
					actorY += stepDelta[1];
					updateScrollOffset(actorX, actorY);
					updateViewBounds(actorX, actorY);
				}
				continue;
			case 34:

				if ((direction = computeScrollDirection(actorX, actorY, (heroStats[0][16] + mapWidth - 176) / 16, (heroStats[0][17] + mapHeight - 208) / 16)) == -1)
				{
					infiniteLoop = 1;
					bossDefeated2 = true;
				}
				else
				{
					actorX += stepDelta[0];
					actorY += stepDelta[1];
					updateScrollOffset(actorX, actorY);
					updateViewBounds(actorX, actorY);
				}
				continue;
			case 35:

				actorX = heroStats[0][16];
				actorY = heroStats[0][17];
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 36:

				onTrue3 = script[checkpoint++];
				unsignedByte2 = script[checkpoint++];
				heroStats[onTrue3][14] = unsignedByte2;
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 37:

				onTrue3 = script[checkpoint++];
				heroStats[onTrue3][15] = 1;
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 38:

				onTrue3 = script[checkpoint++];
				heroStats[onTrue3][15] = 0;
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 39:

				battleState2 = 4;

				// Java evaluates arguments from left to right, so the three operands are passed in
				// script order.
				setupBattle(script[checkpoint++], script[checkpoint++], script[checkpoint++]);

				switchScreen(4, 3);
				bossDefeated2 = true;
				continue;
			case 40:

				onTrue3 = script[checkpoint++];
				// This turns tile units into position units, (tile << 4) - mapWidth + 176. For
				// tile 5 and mapWidth 176 the result is 80.
				heroStats[onTrue3][16] = (script[checkpoint++] << 4) - mapWidth + 176;
				heroStats[onTrue3][17] = (script[checkpoint++] << 4) - mapHeight + 208;
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 41:

				onTrue3 = script[checkpoint++];
				itemCounts2[onTrue3]--;
				if (itemCounts2[onTrue3] == 0)
				{
					activeCount--;
				}
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 42:

				onTrue4 = 0;
				while (onTrue4 < 5)
				{
					// A slot whose column 0 is 0 is free, and new actors go into the first such
					// slot.
					if (actorData[onTrue4][0] != 0)
					{
						onTrue4++;
						continue;
					}

					actorData[onTrue4][0] = script[checkpoint++];
					actorData[onTrue4][1] = script[checkpoint++];
					actorData[onTrue4][2] = script[checkpoint++];
					actorData[onTrue4][3] = script[checkpoint++];
					actorData[onTrue4][4] = script[checkpoint++];
					actorData[onTrue4][5] = script[checkpoint++];
					actorData[onTrue4][6] = script[checkpoint++];
					// Type 2 sprites come from resource "pk", all others from "f".
					if (actorData[onTrue4][0] == 2)
					{
						loadResource("pk");
					}
					else
					{
						loadResource("f");
					}
					actorImages[onTrue4] = decodeSprite(actorData[onTrue4][3]);

					clearCaches();
					// A value of -1 in column 6 means the actor has no enemy image.
					if (actorData[onTrue4][6] != -1)
					{
						loadResource("f");
						enemyImages[actorData[onTrue4][6]] = decodeSprite(actorData[onTrue4][6]);
						clearCaches();
					}
					break;
				}
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 43:
				// Operands are peeked and all 3 are skipped afterwards, even when no actor
				// matches.
				if ((onTrue3 = script[checkpoint + 2]) != -1)
				{
					enemyImages[onTrue3] = null;
				}
				for (onTrue4 = 0; onTrue4 < 5; onTrue4++)
				{
					if (actorData[onTrue4][0] == script[checkpoint] && actorData[onTrue4][3] == script[checkpoint + 1])
					{

						// Shifting stops early at the first free slot, since nothing behind it
						// needs to move.
						while (onTrue4 < 4)
						{

							for (int column = 0; column < 7; column++)
							{
								actorData[onTrue4][column] = actorData[onTrue4 + 1][column];
							}
							actorImages[onTrue4] = null;
							actorImages[onTrue4] = actorImages[onTrue4 + 1];
							actorImages[onTrue4 + 1] = null;
							System.gc();
							try
							{
								Thread.sleep(10);
							}
							catch (final Exception e)
							{
							}
							if (actorData[onTrue4 + 1][0] == 0)
							{
								break;
							}
							onTrue4++;
						}
						actorData[4][0] = 0;
						actorImages[4] = null;
						break;
					}
				}
				System.gc();
				checkpoint += 3;
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 44:

				onTrue3 = script[checkpoint++];
				unsignedByte2 = script[checkpoint++];

				for (int slot = 0; slot < 5; slot++)
				{
					if (actorData[slot][0] == onTrue3 && actorData[slot][3] == unsignedByte2)
					{
						actorData[slot][4] = script[checkpoint++];
						break;
					}
				}
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 45:

				// The level number is kept in the upper 16 bits.
				level = (script[checkpoint++]) << 16;
				switchScreen(3, 3);

				fadeOut = false;

				heroStats[0][16] = ((script[checkpoint++]) << 4) - mapWidth + 176;
				heroStats[0][17] = ((script[checkpoint++]) << 4) - mapHeight + 208;
				heroStats[0][19] = script[checkpoint++];
				heroStats[0][18] = heroStats[0][19] << 2;

				checkpointX = heroStats[0][16];
				checkpointY = heroStats[0][17];
				updateScrollOffset(heroStats[0][16], heroStats[0][17]);
				updateViewBounds(heroStats[0][16], heroStats[0][17]);
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 46:

				onTrue3 = script[checkpoint++];
				unsignedByte2 = script[checkpoint++];
				keyCode3 = script[checkpoint++];
				// A value of 0 restores the field from the entry 6 further along in the same row.
				if (keyCode3 == 0)
				{
					heroStats[onTrue3][unsignedByte2] = heroStats[onTrue3][unsignedByte2 + 6];
				}
				else
				{
					heroStats[onTrue3][unsignedByte2] = keyCode3;
				}

				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 47:

				queueEvent(script[checkpoint++], script[checkpoint++], script[checkpoint++]);
				infiniteLoop = 1;
				bossDefeated2 = true;
				continue;
			case 48:

				battleState2 = 4;
				sceneState = 0;
				lastStateCode = 0;
				bossDefeated2 = true;
				continue;
			case 49:

				battleState2 = 2;
				releaseImages();

				switchScreen(5, 3);


				// The fetch flag is left off, so this call ends and no further opcode is read from
				// the script.
				bossDefeated2 = false;

				continue;
			}

			if (infiniteLoop == 0)
			{
				return;
			}
		}
	}

	private static byte getFrameLength(int index)
	{
		final byte frameLengths[] = new byte[]
		{
			31, 30, 31, 31, 30, 31, 30, 31, 30, 31, 30, 10, 9, 10, 9, 30, 31, 32, 31, 32, 31, 30, 32, 31, 32, 31, 0, 30,
			0, 30, 0, 31, 30, 0, 31, 0, 1, 11, 1, 11, 30, 11, 1, 11, 1, 11, 30, 11, 1, 32, 1, 31, 1, 30, 1, 31, 30, 31,
			1, 31, 30, 31, 1, 31, 31, 32, 30, 32, 30, 32, 31, 30, 31, 32, 32, 32, 31, 32, 31, 32, 30, 32, 30, 32, 31,
			12, 12, 32, 31, 30, 31, 32, 32
		};
		// The index must be within the table, or an ArrayIndexOutOfBoundsException is thrown.
		return frameLengths[index];
	}
}

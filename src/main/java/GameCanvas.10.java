import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that also receives Player events. switchScreen moves it between numbered modes and loads
 * each mode's images.
 */
public final class GameCanvas extends Canvas implements PlayerListener {

    private int lineHeight;

    private int[][] actorData;

    private boolean battleActive;

    private boolean[][] clearedCells;

    private int frameCounter;

    private int[][] equipKeys;

    private int equipIds[];

    private boolean eventPending;

    private int[][] blockRects;

    private Image effectImages[];

    private int scrollOffset;

    private byte[][] partyList;

    private boolean exitRequested;

    private boolean[][] visited;

    private int menuIndex;

    private int menuLastIndex;

    private int menuAnimFrame;

    private int menuAnimDelay;

    private Main midlet;

    private Image spriteImages[];

    public boolean running;

    private int[] doorState;

    public int level2;

    private Image bonusImage;

    private int gameMode;

    private int[][] activeRows;

    private byte[][] mapTiles;

    private byte[][] animData;

    /**
     * Static, so shared by every GameCanvas. Mode 3 reads it directly right after
     * loadResource("md").
     */
    private static int[][] cachedTable = null;

    private static byte[] cachedBytes = null;

    private int bgmOffset;

    public boolean dirty;

    private byte[][] eventTable;
    private int[][] boxRects;
    private Image enemyImages[];
    private boolean waitingInput;
    private Image[] titleImages;
    private Image[] bulletImages;
    private byte[][] effectSlots;
    /**
     * Only buttonHeld[0] is read in switchScreen, where it gates both level 18 changes.
     */
    private boolean[] buttonHeld = new boolean[4];
    private Image[] bossFrames;
    private boolean cutsceneRunning;
    private Image cursorImage;
    public Player player;
    private int sceneState;
    private int mapWidth;
    private boolean paused;
    private int mapHeight;
    private int frame;
    private int boxCount;
    private Image backgroundImage;
    private int[][] tileMap;
    private byte[][] dialogData;

    /**
     * Releases the images and state held by currentmode, then loads what switchedmode needs and
     * records it in gameMode. Mode 3 reads its level from bgmOffset and builds the map from the
     * per-level tables below.
     */
    private final void switchScreen(int switchedmode, int currentmode) {
        // Stays true for the whole switch, through both teardown and loading.
        exitRequested = true;
        if (switchedmode == 4) {
            // Set before the teardown below runs, because leaving mode 3 checks it to decide
            // whether equipIds[0] and doorState[0] keep their values. A switch from 3 to 4 keeps
            // them; any other switch out of 3 resets them to -1.
            battleActive = true;
        }
        // release the resources of the screen being left
        switch (currentmode) {
            case 5: {
                // Mode 5 only fills titleImages[0], so only that slot is cleared.
                for (int i = 0; i < 1; i++) {
                    titleImages[i] = null;
                }
                break;
            }
            case 3: {
                updateItemUnlocks();
                updateEquipKeys();

                for (int i = 0; i < 8; i++) {
                    enemyImages[i] = null;
                }
                // These first-row sentinels make the list loops of the next level see an empty
                // list unless that level fills them again. partyList uses -1; dialogData,
                // eventTable and effectSlots use 0.
                partyList[0][0] = -1;
                paused = false;
                cutsceneRunning = false;
                tileMap = null;
                blockRects = null;
                dialogData[0][0] = 0;

                eventTable[0][0] = 0;
                boxCount = 0;
                effectSlots[0][0] = 0;
                backgroundImage = null;
                bossFrames[0] = null;
                bossFrames[1] = null;
                bulletImages[0] = null;
                bulletImages[1] = null;
                cursorImage = null;
                bonusImage = null;
                // Only a switch into mode 4 skips this reset. battleActive is cleared right after,
                // so the flag holds for one teardown only.
                if (!battleActive) {
                    equipIds[0] = -1;
                    doorState[0] = -1;
                }
                battleActive = false;
                break;
            }
            case 4: {
                for (int i = 0; i < 27; i++) {
                    spriteImages[i] = null;
                }
                break;
            }
            case 2: {
                for (int i = 1; i < 7; i++) {
                    effectImages[i] = null;
                }
                break;
            }
            case 1: {
                effectImages[0] = null;
                effectImages[8] = null;
                break;
            }
        }

        // The gc hint runs after the old screen's images are dropped and before the new ones are
        // decoded. The short sleep gives it time, and an interrupt only ends the wait early.
        System.gc();
        try {
            Thread.sleep(30);
        } catch (Exception e) {
        }

        gameMode = switchedmode;

        switch (switchedmode) {
            case 1:
                // Mode 1 loads its single image through loadImage instead of loadResource.
                effectImages[8] = loadImage("funline.png");
                break;

            case 2:
                // Every decodeSprite call sits between a loadResource and the following
                // clearCaches. Keep new image loads inside that span.
                loadResource("m");
                for (int m = 1; m < 8; m++) {
                    effectImages[m] = decodeSprite(m);
                }
                clearCaches();
                menuAnimFrame = 11;
                menuIndex = 0;
                menuLastIndex = 6;
                menuAnimDelay = 11;
                break;

            case 3:
                // the level number is kept in the high 16 bits
                level2 = bgmOffset >> 16;

                switch (level2) {
                    case 1:
                    case 2:
                    case 3:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        backgroundImage = decodeSprite(0);
                        bonusImage = decodeSprite(9);
                        bossFrames[0] = decodeSprite(4);
                        bossFrames[1] = decodeSprite(5);
                        clearCaches();
                        frame = 11;
                        break;

                    case 4:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        backgroundImage = decodeSprite(2);
                        cursorImage = decodeSprite(8);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 21;
                        paused = true;
                        // Levels 4 to 8, 10 and 12 pair tileMap with cursorImage and paused =
                        // true. Keep the three together when adding a level.
                        tileMap = new int[][]{{176, 336, 16, 16, 0, 0}, {304, 160, 16, 16, 0, 0}};
                        break;

                    case 5:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        backgroundImage = decodeSprite(2);
                        cursorImage = decodeSprite(8);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 21;
                        paused = true;
                        tileMap = new int[][]{{272, 272, 16, 16, 0, 0}, {336, 288, 16, 16, 0, 0}, {112, 320, 16, 16, 0, 0}};
                        break;

                    case 6:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        backgroundImage = decodeSprite(2);
                        cursorImage = decodeSprite(8);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 21;
                        paused = true;
                        tileMap = new int[][]{{96, 96, 16, 16, 0, 0}, {256, 144, 16, 16, 0, 0}, {272, 160, 16, 16, 0, 0}, {272, 336, 16, 16, 0, 0}, {288, 304, 16, 16, 0, 0}, {64, 304, 16, 16, 0, 0}};
                        break;

                    case 7:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        backgroundImage = decodeSprite(2);
                        bulletImages[0] = decodeSprite(6);
                        bulletImages[1] = decodeSprite(7);
                        cursorImage = decodeSprite(8);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 21;
                        // cutsceneRunning, both bullet images and blockRects go together in levels
                        // 7, 8 and 11 to 15.
                        cutsceneRunning = true;
                        // The fifth value is 0 for 48x16 rows and 1 for 16x48 rows in every
                        // blockRects table. Keep it in step with the size when adding a row.
                        blockRects = new int[][]{{192, 288, 48, 16, 0, 0}, {208, 304, 48, 16, 0, 0}};
                        paused = true;
                        tileMap = new int[][]{{224, 320, 16, 16, 0, 0}, {192, 336, 16, 16, 0, 0}};
                        break;

                    case 8:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        backgroundImage = decodeSprite(2);
                        bulletImages[0] = decodeSprite(6);
                        bulletImages[1] = decodeSprite(7);
                        cursorImage = decodeSprite(8);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 21;
                        cutsceneRunning = true;
                        blockRects = new int[][]{{32, 176, 48, 16, 0, 0}, {96, 160, 48, 16, 0, 0}, {80, 160, 16, 48, 1, 0}, {144, 128, 16, 48, 1, 0}, {144, 176, 16, 48, 1, 0}};
                        paused = true;
                        tileMap = new int[][]{{272, 240, 16, 16, 0, 0}};
                        break;

                    case 9:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        backgroundImage = decodeSprite(2);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 21;
                        break;

                    case 10:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        backgroundImage = decodeSprite(1);
                        cursorImage = decodeSprite(8);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 8;
                        paused = true;
                        tileMap = new int[][]{{176, 96, 16, 16, 0, 0}, {192, 352, 16, 16, 0, 0}};
                        break;

                    case 11:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        backgroundImage = decodeSprite(1);
                        bulletImages[0] = decodeSprite(6);
                        bulletImages[1] = decodeSprite(7);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 8;
                        cutsceneRunning = true;
                        blockRects = new int[][]{{32, 160, 48, 16, 0, 0}, {240, 320, 16, 48, 1, 0}};
                        break;

                    case 12:
                        mapHeight = 320;
                        mapWidth = 320;
                        loadResource("map");
                        backgroundImage = decodeSprite(1);
                        bulletImages[0] = decodeSprite(6);
                        bulletImages[1] = decodeSprite(7);
                        cursorImage = decodeSprite(8);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 8;
                        cutsceneRunning = true;
                        blockRects = new int[][]{{80, 144, 16, 48, 1, 0}};
                        paused = true;
                        tileMap = new int[][]{{224, 160, 16, 16, 0, 0}};
                        break;

                    case 13:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        backgroundImage = decodeSprite(1);
                        bulletImages[0] = decodeSprite(6);
                        bulletImages[1] = decodeSprite(7);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 8;
                        cutsceneRunning = true;
                        blockRects = new int[][]{{64, 176, 16, 48, 1, 0}, {224, 48, 16, 48, 1, 0}, {320, 80, 48, 16, 0, 0}};
                        break;

                    case 14:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        backgroundImage = decodeSprite(1);
                        bulletImages[0] = decodeSprite(6);
                        bulletImages[1] = decodeSprite(7);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 8;
                        cutsceneRunning = true;
                        blockRects = new int[][]{{256, 96, 16, 48, 1, 0}, {208, 160, 48, 16, 0, 0}, {320, 96, 48, 16, 0, 0}};
                        break;

                    case 15:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        backgroundImage = decodeSprite(1);
                        bulletImages[0] = decodeSprite(6);
                        bulletImages[1] = decodeSprite(7);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 8;
                        cutsceneRunning = true;
                        blockRects = new int[][]{{288, 48, 16, 48, 1, 0}, {160, 128, 16, 48, 1, 0}, {240, 288, 16, 48, 1, 0}, {144, 320, 16, 48, 1, 0}, {128, 112, 48, 16, 0, 0}, {256, 112, 48, 16, 0, 0}, {224, 160, 48, 16, 0, 0}, {192, 304, 48, 16, 0, 0}};
                        break;

                    case 16:
                        mapHeight = 320;
                        mapWidth = 320;
                        loadResource("map");
                        backgroundImage = decodeSprite(0);
                        bonusImage = decodeSprite(9);
                        clearCaches();
                        frame = 11;
                        break;

                    case 17:
                        mapHeight = 320;
                        mapWidth = 320;
                        loadResource("map");
                        backgroundImage = decodeSprite(3);
                        clearCaches();
                        frame = 9;

                        byte partyRows17[][] =
                            {
                                {2, 10, 4, 3, 19},
                                {1, 3, 7, 4, 106},
                                {3, 13, 5, 6, 19},
                                {4, 2, 14, 5, 65},
                                {8, 11, 14, 0, 44},
                                {7, 15, 14, 1, 35},
                                {6, 4, 14, 2, 53},
                                {-1, 0, 0, 0, 0}
                            };

                        // partyList takes the rows by reference. The {-1, ...} row ends the list
                        // for the sprite loop below, which also stops after 8 rows.
                        System.arraycopy(partyRows17, 0, partyList, 0, partyRows17.length);
                        break;

                    case 18:
                        mapHeight = 320;
                        mapWidth = 320;
                        loadResource("map");
                        backgroundImage = decodeSprite(3);
                        clearCaches();
                        frame = 9;

                        byte partyRows18[][] =
                            {
                                {8, 11, 6, 0, 44},
                                {7, 15, 6, 1, 35},
                                {6, 11, 14, 2, 53},
                                {0, 3, 8, 8, 19},
                                {2, 6, 15, 9, 106},
                                {5, 4, 5, 10, 19},
                                {4, 17, 15, 11, 104},
                                {-1, 0, 0, 0, 0}
                            };

                        System.arraycopy(partyRows18, 0, partyList, 0, partyRows18.length);

                        if (!buttonHeld[0]) {
                            // Row 3 is {0, 3, 8, 8, 19}, and its fourth value becomes 7 while
                            // buttonHeld[0] is false. This is safe because partyRows18 is rebuilt
                            // on every call.
                            partyList[3][3] = 7;
                        }
                        break;

                    case 19:
                        mapHeight = 320;
                        mapWidth = 320;
                        loadResource("map");
                        backgroundImage = decodeSprite(3);
                        clearCaches();
                        frame = 9;
                        byte partyRows19[][] =
                            {
                                {8, 16, 14, 0, 44},
                                {7, 12, 14, 1, 35},
                                {6, 4, 14, 2, 53},
                                {0, 5, 8, 12, 19},
                                {3, 13, 5, 13, 19},
                                {2, 15, 8, 14, 67},
                                {5, 7, 15, 15, 19},
                                {-1, 0, 0, 0, 0}
                            };

                        System.arraycopy(partyRows19, 0, partyList, 0, partyRows19.length);
                        break;

                    case 20:
                        mapHeight = 320;
                        mapWidth = 320;
                        loadResource("map");
                        backgroundImage = decodeSprite(3);
                        clearCaches();
                        frame = 9;
                        byte partyRows20[][] =
                            {
                                {8, 4, 14, 0, 44},
                                {7, 12, 14, 1, 35},
                                {6, 4, 5, 2, 53},
                                {1, 8, 5, 16, 19},
                                {5, 13, 5, 17, 19},
                                {4, 2, 15, 18, 106},
                                {-1, 0, 0, 0, 0}
                            };

                        System.arraycopy(partyRows20, 0, partyList, 0, partyRows20.length);
                        break;
                }

                int mapIndex = level2 - 1;
                // 400 pixels give 25 tiles per side and 320 give 20, so mapTiles must hold at
                // least 25 by 25.
                int cols = mapWidth / 16;
                int rows = mapHeight / 16;
                loadResource("md");

                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        // cachedTable[mapIndex][0] is where this level's tiles start in
                        // cachedBytes, stored row by row. With 25 columns, row 2 column 3 reads
                        // start + 53. This must run after loadResource("md") and before the
                        // clearCaches call below.
                        mapTiles[m][n] = cachedBytes[cachedTable[mapIndex][0] + (cols * m + n)];
                    }
                }

                clearCaches();

                {
                    byte[][][] exitTable =
                        {
                            {{1, 0, 2, 0, 16, 0, 32, 16}, {1, 0, 17, 24, 2, 1, 32, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 21, 0, 3, 1, 32, 16}, {1, 0, 0, 18, 1, 1, 16, 32}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 4, 0, 17, 1, 32, 16}, {1, 0, 11, 24, 2, 0, 32, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 7, 2, 5, 3, 16, 16}, {1, 0, 3, 21, 18, 2, 16, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 17, 2, 5, 1, 16, 16}, {1, 0, 21, 4, 5, 0, 16, 16}, {1, 0, 21, 11, 6, 3, 16, 16}, {1, 0, 21, 21, 4, 0, 16, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 3, 3, 6, 1, 16, 16}, {1, 0, 3, 14, 6, 0, 16, 16}, {1, 0, 14, 15, 6, 4, 16, 16}, {1, 0, 21, 19, 5, 2, 16, 16}, {1, 0, 7, 21, 6, 2, 16, 16}},
                            {{1, 0, 21, 8, 8, 1, 16, 16}, {1, 0, 21, 13, 20, 1, 16, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 19, 3, 9, 3, 16, 16}, {1, 0, 13, 21, 7, 0, 16, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 21, 2, 9, 1, 16, 16}, {1, 0, 22, 12, 9, 0, 16, 16}, {1, 0, 17, 16, 9, 4, 16, 16}, {1, 0, 3, 21, 8, 0, 16, 16}, {1, 0, 21, 21, 9, 2, 16, 16}},
                            {{1, 0, 0, 21, 17, 0, 16, 32}, {1, 0, 20, 24, 18, 0, 48, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 24, 10, 19, 0, 16, 48}, {1, 0, 0, 21, 18, 1, 16, 32}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 8, 0, 13, 0, 64, 16}, {1, 0, 8, 19, 19, 1, 64, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 0, 21, 12, 0, 16, 32}, {1, 0, 16, 24, 14, 0, 48, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 0, 13, 13, 1, 16, 64}, {1, 0, 4, 24, 15, 0, 48, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 21, 0, 14, 1, 32, 16}, {1, 0, 24, 18, 20, 0, 16, 32}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 8, 19, 1, 0, 64, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 19, 9, 10, 0, 16, 32}, {1, 0, 8, 19, 3, 0, 32, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 0, 9, 10, 1, 16, 32}, {1, 7, 19, 9, 11, 1, 16, 32}, {1, 0, 8, 19, 4, 1, 32, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 0, 9, 11, 0, 16, 32}, {1, 0, 19, 9, 12, 1, 16, 32}, {-1, 0, 0, 0, 0, 0, 0, 0}},
                            {{1, 0, 0, 9, 15, 1, 16, 32}, {1, 0, 8, 19, 7, 1, 32, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}}
                        };

                    // arraycopy copies row references, so animData now points at this call's fresh
                    // exitTable rows. Edits to them, like the level 18 change below, last only
                    // until the next map load.
                    System.arraycopy(exitTable[level2 - 1], 0, animData, 0, exitTable[level2 - 1].length);
                }

                if (level2 == 18 && buttonHeld[0] == false) {
                    // Level 18 zeroes the first value of its second exit row while buttonHeld[0]
                    // is false. The party change for level 18 above tests the same flag.
                    animData[1][0] = 0;
                }

                if (level2 >= 4 && level2 <= 8) {
                    byte dialogTable[][][] =
                        {
                            {
                                {2, 0, 14, 18},
                                {0, 0, 0, 0}
                            },
                            {
                                {2, 16, 19, 14},
                                {2, 2, 8, 15}
                            },
                            {
                                {2, 16, 15, 5},
                                {2, 50, 14, 20}
                            },
                            {
                                {2, 1, 6, 15},
                                {2, 16, 11, 15}
                            },
                            {
                                {2, 0, 21, 18},
                                {0, 0, 0, 0}
                            }
                        };

                    System.arraycopy(dialogTable[level2 - 4], 0, dialogData, 0, dialogTable[level2 - 4].length);

                    // Stops at the first row whose first value is 0, or at the end of dialogData.
                    for (int m = 0; m < dialogData.length && dialogData[m][0] != 0; m++) {
                        if (visited[level2 - 4][m] == true) {
                            // The lasting flag is visited, with one row per level 4..8. The 3
                            // written here only lives in this call's dialogTable rows.
                            dialogData[m][0] = 3;
                            // Value 2 of a dialog row is the tile column and value 3 the tile row.
                            // This writes tile 14 at that cell and tile 15 one row above, so the
                            // row value must be at least 1. It depends on mapTiles already being
                            // filled from "md" above.
                            mapTiles[dialogData[m][3]][dialogData[m][2]] = 14;
                            mapTiles[dialogData[m][3] - 1][dialogData[m][2]] = 15;
                        }
                    }
                }

                if (level2 >= 4 && level2 <= 8) {
                    byte eventRows[][][] =
                        {
                            {{12, 13, 21}, {0, 0, 0}},
                            {{12, 19, 17}, {12, 21, 17}, {12, 7, 18}, {0, 0, 0}},
                            {{12, 15, 9}, {12, 17, 9}, {12, 12, 19}, {12, 11, 21}},
                            {{12, 12, 17}, {12, 12, 19}, {0, 0, 0}},
                            {{12, 20, 21}, {0, 0, 0}}
                        };

                    System.arraycopy(eventRows[level2 - 4], 0, eventTable, 0, eventRows[level2 - 4].length);
                }

                if (level2 <= 3) {
                    int[][][] chestData =
                        {
                            {{80, 320, 32, 16, 0, 0}, {208, 272, 32, 16, 0, 2}},
                            {{112, 80, 16, 32, 1, 0}, {96, 176, 16, 32, 1, 1}, {144, 176, 16, 32, 1, 2}, {256, 144, 32, 16, 0, 0}, {288, 144, 32, 16, 0, 1}},
                            {{64, 144, 16, 32, 1, 0}, {96, 256, 16, 32, 1, 1}, {96, 320, 32, 16, 0, 0}, {176, 208, 32, 16, 0, 1}, {240, 304, 32, 16, 0, 2}, {240, 144, 32, 16, 0, 0}}
                        };

                    // Rows hold six ints. The fifth is 0 for a 32x16 box and 1 for a 16x32 box.
                    // boxRects takes these fresh rows by reference, so overwriting positions below
                    // does not carry into later calls.
                    System.arraycopy(chestData[level2 - 1], 0, boxRects, 0, chestData[level2 - 1].length);
                    // 2, 5 or 6 chests for levels 1 to 3.
                    boxCount = chestData[level2 - 1].length;

                    // saved positions pack x in the high 16 bits and y in the low 16 bits
                    for (int m = 0; m < boxCount && equipKeys[level2 - 1][m] != -1; m++) {
                        // For example, x = 208 and y = 272 are stored as 208 << 16 | 272 =
                        // 13631760. A stored -1 ends the saved list, and the remaining chests keep
                        // their chestData positions.
                        boxRects[m][0] = equipKeys[level2 - 1][m] >> 16;
                        boxRects[m][1] = equipKeys[level2 - 1][m] & 0xffff;
                    }
                }

                if (level2 <= 16) {
                    byte npcTable[][][] =
                        {
                            {{1, 6, 2, 0, 0}, {1, 11, 17, 0, 0}, {1, 11, 22, 0, 0}, {1, 17, 17, 0, 0}, {0, 0, 0, 0, 0}},
                            {{1, 3, 2, 0, 0}, {1, 13, 3, 0, 0}, {1, 7, 17, 0, 0}, {1, 20, 22, 0, 0}, {0, 0, 0, 0, 0}},
                            {{1, 6, 5, 0, 0}, {1, 22, 4, 0, 0}, {1, 23, 10, 0, 0}, {2, 8, 12, 1, 0}, {0, 0, 0, 0, 0}},
                            {{1, 6, 9, 1, 0}, {1, 5, 15, 1, 0}, {1, 2, 17, 1, 0}, {1, 19, 20, 1, 1, 17}, {0, 0, 0, 0, 0}},
                            {{1, 13, 4, 1, 1, 17}, {1, 8, 6, 1, 0}, {1, 2, 12, 1, 1, 17}, {1, 11, 18, 1, 0}, {0, 0, 0, 0, 0}},
                            {{3, 20, 3, 12, 0}, {1, 10, 4, 1, 1, 17}, {1, 10, 10, 1, 1, 17}, {1, 8, 16, 1, 0}, {0, 0, 0, 0, 0}},
                            {{1, 21, 3, 2, 0}, {1, 5, 12, 2, 0}, {2, 14, 13, 36, 0}, {1, 8, 14, 2, 1, 17}, {0, 0, 0, 0, 0}},
                            {{1, 2, 4, 3, 0}, {1, 11, 4, 3, 1, 17}, {1, 21, 7, 3, 0}, {2, 21, 11, 22, 0}, {2, 13, 16, 29, 0}},
                            {{1, 13, 3, 3, 0}, {2, 22, 7, 13, 0}, {1, 7, 12, 3, 0}, {1, 3, 14, 3, 0}, {0, 0, 0, 0, 0}},
                            {{1, 2, 2, 0, 0}, {1, 12, 2, 0, 0}, {1, 5, 11, 0, 0}, {1, 22, 12, 0, 0}, {1, 15, 20, 0, 0}},
                            {{1, 16, 2, 1, 0}, {1, 6, 13, 1, 0}, {1, 18, 18, 1, 0}, {1, 21, 21, 1, 0}, {0, 0, 0, 0, 0}},
                            {{1, 4, 5, 1, 0}, {1, 17, 10, 1, 0}, {0, 0, 0, 0, 0}},
                            {{1, 2, 4, 2, 0}, {1, 20, 8, 2, 0}, {1, 3, 9, 2, 0}, {1, 17, 13, 2, 0}, {1, 17, 16, 2, 0}},
                            {{1, 15, 2, 2, 0}, {1, 18, 2, 2, 0}, {1, 10, 5, 2, 0}, {1, 21, 13, 2, 0}, {1, 21, 16, 2, 0}},
                            {{1, 12, 2, 2, 0}, {1, 19, 8, 2, 0}, {1, 4, 10, 2, 0}, {1, 11, 14, 2, 0}, {2, 19, 18, 7, 0}},
                            {{3, 9, 5, 0, 0}, {0, 0, 0, 0, 0}}
                        };

                    System.arraycopy(npcTable[level2 - 1], 0, effectSlots, 0, npcTable[level2 - 1].length);

                    // A row whose first value is 0 ends the list. A level with five real entries
                    // fills every copied row.
                    for (int m = 0; m < effectSlots.length && effectSlots[m][0] != 0; m++) {
                        // clearedCells is indexed by level2 itself rather than level2 - 1, so it
                        // needs rows up to 16.
                        if (clearedCells[level2][m] == true) {
                            effectSlots[m][0] = 4;
                        }
                    }
                }

                loadResource("f");
                for (int m = 0; m < 8 && partyList[m][0] != -1; m++) {
                    // The first value of a party row picks both the enemyImages slot and the
                    // sprite decoded into it.
                    enemyImages[partyList[m][0]] = decodeSprite(partyList[m][0]);
                }

                for (int m = 0; m < 5 && actorData[m][0] != 0; m++) {
                    if (actorData[m][6] != -1) {
                        // A value of -1 here means the actor has no sprite. The loop ends at the
                        // first row whose first value is 0, after at most 5 rows.
                        enemyImages[actorData[m][6]] = decodeSprite(actorData[m][6]);
                    }
                }

                clearCaches();
                unpackCells();
                unpackPositions();

                try {
                    // Integer division maps two levels onto each stats slot: levels 2 and 3 give
                    // 0, level 7 gives 2, and levels 12 and 13 give 5. Level 1 and levels 14 to 20
                    // fall outside 0..5 and are skipped.
                    if ((((level2 / 2) - 1) <= 5) && (((level2 / 2) - 1) >= 0)) {
                        if (midlet.stats[(level2 / 2) - 1] == 0) {
                            midlet.quitting = true;
                        }
                    }
                } catch (Exception ex) {
                    // An exception from the stats check is only printed, so the map load still
                    // completes.
                    ex.printStackTrace();
                }

                break;

            case 4:
                loadResource("pk");
                for (int m = 0; m < 16; m++) {
                    spriteImages[m] = decodeSprite(m);
                }

                for (int i = 0; i < 3 && activeRows[i][3] != -1; i++) {
                    // Loads extra sprites named by activeRows[i][3] on top of 0..15. A -1 ends the
                    // list, after at most 3 rows.
                    spriteImages[activeRows[i][3]] = decodeSprite(activeRows[i][3]);
                }

                if (level2 > 3 && level2 < 10) {
                    // Slot 26 takes sprite 27 for levels 4 to 9 and sprite 26 otherwise. The mode
                    // 4 teardown clears slots 0..26.
                    spriteImages[26] = decodeSprite(26 + 1);
                } else {
                    spriteImages[26] = decodeSprite(26);
                }

                clearCaches();
                break;

            case 5: {
                // Music is stopped before the "over" resource is loaded.
                stopMusic();

                loadResource("over");
                for (int m = 0; m < 1; m++) {
                    titleImages[0] = decodeSprite(m);
                }

                clearCaches();
                scrollOffset = 0;
                break;
            }

            default:
                break;
        }

        // Reached only if loading finishes. An exception above leaves exitRequested true.
        exitRequested = false;
    }

}

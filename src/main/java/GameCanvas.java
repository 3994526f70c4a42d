import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements PlayerListener {
    private int fontHeight;
    private int charWidth;
    private int menuIndex;
    private int menuCount;
    private int scrollOffset;
    private int selection;
    private int turnIndex;
    private int actorIndex;
    private int[][] targetPositions;
    private int scriptPos;
    private byte[] effectScript;
    private boolean enemyTurn;
    private boolean keyPressed;
    private boolean keyReleased;
    private boolean inputLocked;
    private boolean loading;
    private boolean dialogOpen;
    private boolean menuOpen;
    private boolean battleOver;
    private boolean victory;
    private boolean defeated;
    private boolean escaped;
    private boolean redraw;
    private boolean soundOn;
    private boolean active;
    private boolean flashOn;
    private int stage;
    private int[][] mapData;
    private int mapWidth;
    private int mapHeight;
    private int[] partyIds;
    private byte[][] shopItems;
    private int gold;
    private int experience;
    private int level;
    private int steps;
    private int encounterRate;
    private int posX;
    private int posY;
    private int direction;
    private byte[][] saveSlots;
    private boolean[][] eventFlags;
    private int cameraX;
    private int cameraY;
    private int[][] npcData;
    private int npcCount;
    private int[][] enemyStats;
    private int messageIndex;
    private int messageLine;
    private int messageLength;
    public boolean running;
    private int textX;
    private int textY;
    private boolean textDone;
    private Font font;
    private Graphics graphics;
    private boolean bufferReady;
    private int fadeLevel;
    private int fadeStep;
    private int fadeColor;
    private Image backBuffer;
    private Image titleImage;
    private Image frameImage;
    private Image[] tileImages;
    private Image[] cursorImages;
    private Image[] iconImages;
    private Image[] effectImages;
    private Image[] heroImages;
    private Image[] faceImages;
    private Image[] bossImages;
    private Image backgroundImage;
    private Image[] arrowImages;
    private static int frameIntervalMs = 50;
    private int volume;
    private int loopCount;
    private int soundState;
    private int[][] enemyRewards;
    private Main midlet;
    private byte[][] mapGrid;
    private byte[][] itemTable;
    private int itemIndex;
    private int itemCount;
    private int equipIndex;
    private int equipCount;
    private int shopIndex;
    private int shopCount;
    private byte[][] equipment;
    private int[] keyBuffer;
    private boolean keyLocked;
    private int battleState;
    private int[] itemCounts;
    private int[][] actorActions;
    private int[][] enemySprites;
    private int[][] heroSprites;
    private int[] frameRect;
    private int[][] damagePositions;
    private int[][] skillData;
    private int[] flagValues;
    private int[][] damageValues;
    private int savedX;
    private int savedY;
    public Player player;
    private PlayerListener playerListener;
    private boolean musicPlaying;
    private int musicId;
    private boolean[][] chestFlags;
    private byte[][] skillLevels;
    private int skillIndex;
    private static byte[] resourceData = null;
    private static int[][] resourceTable = null;
    private static int resourceCount;
    private int[] enemyIds;
    private int[][] heroStats;
    private boolean levelUp;
    private int[] itemPrices;
    private int[] storyFlags;
    private int damageAmount;
    private int damageTarget;
    private int[][] enemyData;
    private int[] spellCosts;
    public boolean exitRequested;
    private int gameState;
    private byte[] scriptData;
    private int scriptStart;
    private int scriptLength;
    private boolean[] heroActed;
    private String soundFile;
    private int textScroll;
    private int textWidth;
    private int textColumns;
    private int textRows;
    private String messageText;
    private int messageType;
    private String titleText;
    private String infoText;
    private int timer;
    private int timerLimit;
    private int timerStep;
    private byte[][] shopStock;
    public int score;
    private int tickCount;
    private byte[][] enemyGroups;
    private int enemyGroup;
    private boolean[] keyStates = new boolean[4];
    private int keyRepeat;
    private int lastKey;

    public GameCanvas(Main midlet) {
        skillData = new int[5][7];
        faceImages = new Image[5];
        damagePositions = new int[3][2];
        itemPrices = new int[37];
        itemCounts = new int[37];
        storyFlags = new int[13];
        damageValues = new int[3][2];
        flagValues = new int[13];
        skillLevels = new byte[5][6];
        saveSlots = new byte[2][4];
        npcData = new int[6][6];
        chestFlags = new boolean[17][5];
        eventFlags = new boolean[5][2];
        enemyStats = new int[3][6];
        partyIds = new int[6];
        spellCosts = new int[8];
        shopItems = new byte[4][3];
        itemTable = new byte[5][8];
        heroImages = new Image[9];
        tileImages = new Image[22];
        cursorImages = new Image[2];
        arrowImages = new Image[2];
        effectImages = new Image[27];
        frameRect = new int[6];
        heroSprites = new int[3][3];
        heroActed = new boolean[3];
        enemySprites = new int[3][6];
        enemyIds = new int[3];
        actorActions = new int[3][3];
        enemyRewards = new int[3][5];
        effectScript = new byte[121];
        targetPositions = new int[3][2];
        shopStock = new byte[8][5];
        iconImages = new Image[13];
        bossImages = new Image[1];
        equipment = new byte[4][4];
        enemyGroups = new byte[5][7];
        keyBuffer = new int[2];
        scriptData = new byte[]{22, 20, 0, 3, 21, 23, 20, 3, 1, 21, 47, 1, 10, 4, 48, 20, 4, 3, 21, 47, 1, 9, 4, 48, 20, 7, 3,
                21, 47, 5, 9, 4, 48, 20, 10, 1, 21, 25, 1, 29, 0, 2, 17, 8, 13, 2, 1, 42, 2, 7, 6, 20, 0, 17, 10, 42, 2,
                8, 6, 23, 0, 17, 9, 24, 27, 0, 8, 12, 30, 0, 2, 17, 8, 13, 2, 1, 35, 33, 8, 8, 36, 2, 1, 27, 2, 7, 8,
                20, 11, 4, 21, 47, 1, 8, 5, 48, 20, 15, 1, 21, 47, 2, 8, 10, 48, 34, 27, 0, 8, 8, 26, 1, 27, 1, 8, 9,
                28, 1, 2, 43, 2, 20, 10, 43, 2, 23, 9, 39, 20, 23, -1, 28, 2, 0, 20, 16, 3, 21, 47, 1, 8, 7, 48, 20, 19,
                7, 21, 25, 1, 25, 2, 37, 2, 29, 0, 1, 18, 2, 9, 0, 0, 24, 30, 0, 1, 18, 2, 9, 0, 0, 26, 1, 27, 1, 2, 10,
                28, 1, 3, 20, 26, 6, 21, 47, 5, 2, 8, 48, 20, 32, 4, 21, 25, 1, 29, 0, 2, 12, 8, 16, 4, 1, 42, 1, 9, 10,
                1, -1, 12, 1, 24, 30, 0, 2, 12, 8, 16, 4, 1, 27, 0, 9, 12, 20, 36, 1, 21, 47, 4, 9, 10, 48, 42, 2, 10,
                10, 17, 0, 12, 11, 20, 37, 1, 21, 47, 5, 9, 10, 48, 43, 2, 17, 11, 39, 17, -1, -1, 42, 2, 10, 10, 17, 0,
                12, 11, 40, 1, 8, 12, 36, 1, 1, 28, 1, 2, 42, 2, 10, 12, 15, 0, 12, -1, 20, 38, 1, 21, 47, 5, 9, 9, 48,
                20, 39, 3, 21, 47, 1, 10, 9, 48, 20, 42, 7, 21, 44, 2, 15, 1, 42, 2, 10, 10, 4, 0, 12, -1, 19, 44, 2,
                15, 2, 44, 2, 4, 1, 19, 44, 2, 17, 3, 43, 2, 4, -1, 19, 42, 2, 9, 12, 4, 0, 12, -1, 44, 2, 15, 1, 19,
                44, 2, 15, 2, 44, 2, 4, 1, 19, 43, 2, 4, -1, 44, 2, 15, 0, 42, 2, 9, 12, 13, 4, 12, -1, 36, 0, 0, 20,
                49, 1, 21, 47, 1, 10, 11, 48, 38, 2, 32, 43, 2, 15, -1, 36, 1, 0, 42, 2, 8, 12, 14, 2, 12, -1, 31, 44,
                2, 14, 3, 42, 2, 10, 10, 2, 0, 12, -1, 19, 44, 2, 14, 2, 44, 2, 2, 1, 19, 44, 2, 14, 0, 43, 2, 2, -1,
                19, 20, 50, 2, 21, 44, 2, 14, 2, 42, 2, 10, 10, 2, 0, 12, -1, 19, 44, 2, 14, 2, 44, 2, 2, 1, 19, 44, 2,
                14, 4, 43, 2, 2, -1, 32, 43, 2, 17, 11, 43, 2, 13, -1, 43, 2, 14, -1, 43, 1, 1, -1, 45, 19, 6, 16, 2,
                40, 0, 6, 16, 40, 1, 7, 16, 42, 2, 6, 16, 13, 4, 19, -1, 42, 2, 7, 16, 14, 4, 19, -1, 42, 1, 6, 14, 1,
                -1, 19, 1, 31, 20, 52, 1, 21, 43, 2, 13, -1, 36, 0, 1, 20, 53, 2, 21, 43, 2, 14, -1, 36, 1, 1, 20, 55,
                3, 21, 47, 3, 7, 14, 48, 20, 58, 6, 21, 32, 43, 1, 1, 1, 31, 25, 1, 41, 12, 29, 0, 2, 9, 4, 8, 2, 1, 42,
                2, 3, 5, 25, 0, 9, -1, 24, 30, 0, 2, 9, 4, 8, 2, 1, 27, 0, 4, 8, 28, 0, 2, 26, 1, 27, 1, 5, 6, 20, 64,
                3, 21, 47, 2, 4, 6, 48, 20, 67, 5, 21, 47, 2, 4, 6, 48, 43, 2, 25, -1, 39, 25, -1, -1, 42, 2, 3, 5, 25,
                0, 9, -1, 20, 72, 2, 21, 47, 4, 5, 4, 48, 20, 74, 1, 21, 47, 4, 4, 6, 48, 20, 75, 10, 21, 42, 2, 4, 2,
                18, 0, 9, 12, 20, 85, 1, 21, 47, 4, 3, 4, 48, 20, 86, 1, 21, 42, 2, 5, 5, 6, 1, 9, -1, 44, 2, 18, 1, 19,
                44, 2, 6, 2, 44, 2, 18, 0, 19, 44, 2, 6, 3, 44, 2, 18, 1, 19, 44, 2, 18, 0, 43, 2, 6, -1, 20, 87, 3, 21,
                47, 4, 3, 4, 48, 20, 90, 2, 21, 47, 5, 4, 1, 48, 46, 0, 4, 5, 46, 1, 4, 5, 46, 2, 4, 5, 46, 0, 0, 0, 46,
                1, 0, 50, 46, 2, 0, 0, 37, 2, 39, 18, -1, -1, 20, 92, 1, 21, 47, 2, 3, 4, 48, 44, 2, 25, 1, 42, 2, 4, 2,
                6, 0, 9, -1, 19, 44, 2, 25, 2, 44, 2, 6, 1, 19, 44, 2, 25, 1, 44, 2, 6, 2, 19, 44, 2, 25, 0, 44, 2, 6,
                3, 19, 43, 2, 18, 12, 43, 2, 6, -1, 32, 49};
        mapGrid = new byte[25][25];
        // This canvas acts as its own player listener, and getListener hands it out.
        playerListener = this;
        active = true;
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        // Width of one CJK ideograph, taken as the width of one full-width character.
        charWidth = font.stringWidth("\u5b57");
        // The state is set last, after the font metrics are stored.
        setState(1, 0);
    }

    static PlayerListener getListener(GameCanvas canvas) {
        return canvas.playerListener;
    }

    static String getSoundFile(GameCanvas canvas) {
        return canvas.soundFile;
    }

    static int getLoopCount(GameCanvas canvas) {
        return canvas.loopCount;
    }

    // A value of 255 restores the stat from its base copy six slots further on.
    private final void adjustStat(int hero, int stat, int delta) {
        // Any other delta is added as it is, so 255 can never be used as an increase. stat must
        // leave room for stat + 6 in the hero's row.
        if (delta == 255) {
            heroStats[hero][stat] = heroStats[hero][stat + 6];
            return;
        }
        heroStats[hero][stat] += delta;
    }

    private final void clearTargets(int from) {
        // Marks slots from..2 as unused by setting x to -1 only. y keeps its old value, since
        // drawing checks x alone. A start of 3 or more changes nothing.
        for (; from < 3; from++) {
            targetPositions[from][0] = -1;
        }
    }

    // Runs effect commands until the end marker (returns true) or until a command
    // without the continue bit has been handled (returns false).
    private final boolean runEffectScript() {
        // keepGoing starts at 1, so at least one command runs per call. On a false return
        // scriptPos already points at the next command, so the next call resumes there.
        int keepGoing = 1;
        while (true) {
            if (keepGoing == 0) {
                return false;
            }
            byte command;
            // Only the exact byte 8 ends the script. A byte such as 40 has opcode 8 with the
            // continue bit set, so it is not the end and falls to the default branch. The script
            // must reach a marker, or a command without the continue bit, before the array ends,
            // or the read throws ArrayIndexOutOfBoundsException.
            if ((command = effectScript[scriptPos++]) == 8) {
                return true;
            }
            // Continue only when the top three bits are exactly 001, that is byte values 32 to 63;
            // a negative byte shifts to a negative value and stops. Example: 33 runs opcode 1 and
            // goes on, while 1 runs opcode 1 and stops.
            keepGoing = command >> 5 == 1 ? 1 : 0;
            // The low four bits pick the opcode and bit 4 is ignored. Only opcodes 1 and 4 read
            // operand bytes, so the others advance scriptPos by the command byte alone.
            switch (command & 0xf) {
                case 1:
                    {
                        // Operands are read in this fixed order: image, all-targets flag, side,
                        // frame, signed x and y offsets (-128 to 127), then the self flag. Side 0
                        // means the actor's own side, so on the enemy turn the hero and enemy
                        // arrays swap roles.
                        byte imageId = effectScript[scriptPos++];
                        byte allTargets = effectScript[scriptPos++];
                        byte side = effectScript[scriptPos++];
                        byte frame = effectScript[scriptPos++];
                        byte offsetX = effectScript[scriptPos++];
                        byte offsetY = effectScript[scriptPos++];
                        byte onSelf = effectScript[scriptPos++];
                        if (!enemyTurn) {
                            if (allTargets == 1) {
                                if (side == 0) {
                                    for (int t = 0; t < 3; t++) {
                                        // A hero is a target only when stat 0 is at least 1 and
                                        // stat 15 is non-zero; otherwise its slot gets -1 and is
                                        // not drawn.
                                        if (heroStats[t][0] >= 1 && heroStats[t][15] != 0) {
                                            targetPositions[t][0] = heroSprites[t][0];
                                            targetPositions[t][1] = heroSprites[t][1];
                                        } else {
                                            targetPositions[t][0] = -1;
                                        }
                                    }
                                } else {
                                    for (int t = 0; t < 3; t++) {
                                        // Enemies whose sprite value 4 is below 1 get -1 and are
                                        // not drawn.
                                        if (enemySprites[t][4] < 1) {
                                            targetPositions[t][0] = -1;
                                        } else {
                                            targetPositions[t][0] = enemySprites[t][0];
                                            targetPositions[t][1] = enemySprites[t][1];
                                        }
                                    }
                                }
                            } else if (side == 0) {
                                // For a single target, slot 0 is either the target chosen in
                                // actorActions[actorIndex][1] or, by the self flag, the actor
                                // itself. Slots 1 and 2 are cleared so only one effect is drawn.
                                if (onSelf == 0) {
                                    targetPositions[0][0] = heroSprites[actorActions[actorIndex][1]][0];
                                    targetPositions[0][1] = heroSprites[actorActions[actorIndex][1]][1];
                                    clearTargets(1);
                                } else {
                                    targetPositions[0][0] = heroSprites[actorIndex][0];
                                    targetPositions[0][1] = heroSprites[actorIndex][1];
                                    clearTargets(1);
                                }
                            } else {
                                targetPositions[0][0] = enemySprites[actorActions[actorIndex][1]][0];
                                targetPositions[0][1] = enemySprites[actorActions[actorIndex][1]][1];
                                clearTargets(1);
                            }
                        } else if (allTargets == 1) {
                            if (side == 0) {
                                for (int t = 0; t < 3; t++) {
                                    if (enemySprites[t][4] < 1) {
                                        targetPositions[t][0] = -1;
                                    } else {
                                        targetPositions[t][0] = enemySprites[t][0];
                                        targetPositions[t][1] = enemySprites[t][1];
                                    }
                                }
                            } else {
                                for (int t = 0; t < 3; t++) {
                                    if (heroStats[t][0] >= 1 && heroStats[t][15] != 0) {
                                        targetPositions[t][0] = heroSprites[t][0];
                                        targetPositions[t][1] = heroSprites[t][1];
                                    } else {
                                        targetPositions[t][0] = -1;
                                    }
                                }
                            }
                        } else if (side == 0) {
                            if (onSelf == 1) {
                                targetPositions[0][0] = enemySprites[actorIndex][0];
                                targetPositions[0][1] = enemySprites[actorIndex][1];
                                clearTargets(1);
                            } else {
                                targetPositions[0][0] = enemySprites[actorActions[actorIndex][1]][0];
                                targetPositions[0][1] = enemySprites[actorActions[actorIndex][1]][1];
                                clearTargets(1);
                            }
                        } else {
                            targetPositions[0][0] = heroSprites[actorActions[actorIndex][1]][0];
                            targetPositions[0][1] = heroSprites[actorActions[actorIndex][1]][1];
                            clearTargets(1);
                        }
                        // frameRect is read right after setFrame. Entries 4 and 5 serve as the
                        // clip size, and entries 2 and 3 as the frame's offset inside the effect
                        // image.
                        setFrame(imageId, frame);
                        for (int t = 0; t < 3; t++) {
                            if (targetPositions[t][0] != -1) {
                                // Centres the frame on the target, then applies the signed
                                // offsets. Example: a target at (100, 60) with a 32 by 24 frame
                                // and offsets of 0 gives a draw corner of (84, 48).
                                int drawX = targetPositions[t][0] - frameRect[4] / 2 + offsetX;
                                int drawY = targetPositions[t][1] - frameRect[5] / 2 + offsetY;
                                // The clip stays set to the last drawn rectangle after the loop,
                                // so later drawing on graphics has to set its own clip.
                                graphics.setClip(drawX, drawY, frameRect[4], frameRect[5]);
                                graphics.drawImage(effectImages[imageId], drawX - frameRect[2], drawY - frameRect[3], 0);
                            }
                        }
                        continue;
                    }
                case 4:
                    {
                        // Three operands: all-targets flag, side and frame. The all-targets form
                        // writes the frame into all three slots, alive or not.
                        byte allTargets = effectScript[scriptPos++];
                        byte side = effectScript[scriptPos++];
                        byte frame = effectScript[scriptPos++];
                        if (!enemyTurn) {
                            if (allTargets == 1) {
                                if (side == 0) {
                                    for (int t = 0; t < 3; t++) {
                                        heroSprites[t][2] = frame;
                                    }
                                    continue;
                                }
                                for (int t = 0; t < 3; t++) {
                                    enemySprites[t][2] = frame;
                                }
                                continue;
                            }
                            if (side == 0) {
                                // A single change on the own side means the actor itself; on the
                                // other side it means the actor's chosen target.
                                heroSprites[actorIndex][2] = frame;
                                continue;
                            }
                            enemySprites[actorActions[actorIndex][1]][2] = frame;
                            continue;
                        }
                        if (allTargets == 1) {
                            if (side == 0) {
                                for (int t = 0; t < 3; t++) {
                                    enemySprites[t][2] = frame;
                                }
                                continue;
                            }
                            for (int t = 0; t < 3; t++) {
                                heroSprites[t][2] = frame;
                            }
                            continue;
                        }
                        if (side == 0) {
                            enemySprites[actorIndex][2] = frame;
                            continue;
                        }
                        heroSprites[actorActions[actorIndex][1]][2] = frame;
                        continue;
                    }
                case 5:
                    // Remember the actor's position and move it in front of its target.
                    if (!enemyTurn) {
                        // Only one saved position exists, so opcode 6 must undo each move before
                        // another actor moves, or the first position is lost.
                        savedX = heroSprites[actorIndex][0];
                        savedY = heroSprites[actorIndex][1];
                        setFrame(13 + actorIndex, heroSprites[actorIndex][2]);
                        // The actor is placed left of and above the target by half its own frame
                        // size, then 20 lower. Example: a target at (120, 40) and a 24 by 32 frame
                        // give (108, 44).
                        heroSprites[actorIndex][0] = enemySprites[actorActions[actorIndex][1]][0] - frameRect[4] / 2;
                        heroSprites[actorIndex][1] = enemySprites[actorActions[actorIndex][1]][1] - frameRect[5] / 2 + 20;
                        continue;
                    }
                    savedX = enemySprites[actorIndex][0];
                    savedY = enemySprites[actorIndex][1];
                    setFrame(enemySprites[actorIndex][3], enemySprites[actorIndex][2]);
                    enemySprites[actorIndex][0] = heroSprites[actorActions[actorIndex][1]][0] - frameRect[4] / 2;
                    enemySprites[actorIndex][1] = heroSprites[actorActions[actorIndex][1]][1] - frameRect[5] / 2 + 20;
                    continue;
                case 6:
                    // Put the actor back where it was.
                    if (!enemyTurn) {
                        heroSprites[actorIndex][0] = savedX;
                        heroSprites[actorIndex][1] = savedY;
                        continue;
                    }
                    enemySprites[actorIndex][0] = savedX;
                    enemySprites[actorIndex][1] = savedY;
                    continue;
                case 7:
                    // Shake the targeted enemy up and down.
                    if (!enemyTurn) {
                        // The target moves 2 pixels down on even ticks and 2 up on odd ones,
                        // directly in its stored y. It is back in place only after equal numbers
                        // of even-tick and odd-tick runs.
                        int shake = tickCount % 2 == 0 ? 1 : -1;
                        enemySprites[actorActions[actorIndex][1]][1] += shake << 1;
                    }
                    continue;
                default:
                    continue;
            }
        }
    }
}

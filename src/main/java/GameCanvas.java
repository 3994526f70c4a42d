import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements PlayerListener {
    private int lineHeight;
    private int cjkCharWidth;
    private int menuIndex;
    private int menuCount;
    private int stepCounter;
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
    public boolean active;
    private boolean flashOn;
    private int stage;
    private int[][] mapData;
    private int mapWidth;
    private int mapHeight;
    private int[] stonePositions;
    private byte[][] plates;
    private int gold;
    private int experience;
    private int pageStart;
    private int steps;
    private int encounterRate;
    private int posX;
    private int posY;
    private int direction;
    private byte[][] gates;
    private boolean[][] openedGates;
    private int cameraX;
    private int cameraY;
    private int[][] platforms;
    private int npcCount;
    private int[][] platformPositions;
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
    private Image frameOverlay;
    private Image titleImage;
    private Image frameImage;
    private Image[] images;
    private Image[] platformImages;
    private Image[] peopleImages;
    private Image[] battleImages;
    private Image[] menuImages;
    private Image[] actorImages;
    private Image[] creditsImages;
    private Image tileImage;
    private Image[] crateImages;
    private static int frameDelay = 50;
    private int volume;
    private int loopCount;
    private int soundState;
    private int[][] chosenSkills;
    private Main midlet;
    private byte[][] mapTiles;
    private byte[][] mapEvents;
    private int itemIndex;
    private int equipKindCount;
    private int equipIndex;
    private int equipCount;
    private int shopIndex;
    private int shopCount;
    private byte[][] popups;
    private int[] stepDelta;
    private boolean keyLocked;
    private int scriptOpcode;
    // 每一种物品的数量，为0表示没有
    private int[] equipCounts;
    private int[][] actorActions;
    private int[][] enemySlots;
    private int[][] heroSprites;
    private int[] frameRect;
    private int[][] skillChoices;
    private int[][] actorData;
    private int[] itemCounts;
    private int[][] itemChoices;
    private int savedX;
    private int savedY;
    public Player player;
    private PlayerListener playerListener;
    private boolean musicPlaying;
    private int musicId;
    private boolean[][] openedChests;
    private byte[][] chests;
    private int skillIndex;
    private static byte[] resourceData = null;
    private static int[][] resourceTable = null;
    private static int resourceCount;
    private int[] damagePopup;
    private int[][] heroStats;
    private boolean levelUp;
    /**
     * 在渲染时，记录下展示的宝物的位置。 如果为-1，说明这一格没有道具
     */
    private int[] equipList;
    private int[] itemList;
    private int damageAmount;
    private int damageTarget;
    private int[][] enemyData;
    private int[] cratePositions;
    public boolean exitRequested;
    public int gameState;
    private byte[] script;
    private int scriptStart;
    private int scriptLength;
    private boolean[] revivedHeroes;
    private String soundFile;
    private int textScroll;
    private int textWidth;
    private int textColumns;
    private int textRows;
    private String messageText;
    private int messageType;
    private String titleText;
    private String secondLine;
    private int timer;
    private int timerLimit;
    private int timerStep;
    private byte[][] npcs;
    public int score;
    private int frameCount;
    private byte[][] scriptTriggers;
    private int enemyGroup;
    private boolean[] keyStates = new boolean[4];
    private int keyRepeat;
    private int lastKey;

    public GameCanvas(Main midlet) {
        actorData = new int[5][7];
        actorImages = new Image[5];
        skillChoices = new int[3][2];
        equipList = new int[37];
        equipCounts = new int[37];
        itemList = new int[13];
        itemChoices = new int[3][2];
        itemCounts = new int[13];
        chests = new byte[5][6];
        gates = new byte[2][4];
        platforms = new int[6][6];
        openedChests = new boolean[17][5];
        openedGates = new boolean[5][2];
        platformPositions = new int[3][6];
        stonePositions = new int[6];
        cratePositions = new int[8];
        plates = new byte[4][3];
        mapEvents = new byte[5][8];
        menuImages = new Image[9];
        images = new Image[22];
        platformImages = new Image[2];
        crateImages = new Image[2];
        battleImages = new Image[27];
        frameRect = new int[6];
        heroSprites = new int[3][3];
        revivedHeroes = new boolean[3];
        enemySlots = new int[3][6];
        damagePopup = new int[3];
        actorActions = new int[3][3];
        chosenSkills = new int[3][5];
        effectScript = new byte[121];
        targetPositions = new int[3][2];
        npcs = new byte[8][5];
        peopleImages = new Image[13];
        creditsImages = new Image[1];
        popups = new byte[4][4];
        scriptTriggers = new byte[5][7];
        stepDelta = new int[2];
        script = new byte[]{22, 20, 0, 3, 21, 23, 20, 3, 1, 21, 47, 1, 10, 4, 48, 20, 4, 3, 21, 47, 1, 9, 4, 48, 20, 7, 3,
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
        mapTiles = new byte[25][25];
        // This canvas acts as its own player listener, and getListener hands it out.
        playerListener = this;
        active = true;
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getDefaultFont();
        lineHeight = font.getHeight();
        // Width of one CJK ideograph, taken as the width of one full-width character.
        cjkCharWidth = font.stringWidth("\u5b57");
        // The state is set last, after the font metrics are stored.
        switchScreen(1, 0);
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
                                        if (enemySlots[t][4] < 1) {
                                            targetPositions[t][0] = -1;
                                        } else {
                                            targetPositions[t][0] = enemySlots[t][0];
                                            targetPositions[t][1] = enemySlots[t][1];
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
                                targetPositions[0][0] = enemySlots[actorActions[actorIndex][1]][0];
                                targetPositions[0][1] = enemySlots[actorActions[actorIndex][1]][1];
                                clearTargets(1);
                            }
                        } else if (allTargets == 1) {
                            if (side == 0) {
                                for (int t = 0; t < 3; t++) {
                                    if (enemySlots[t][4] < 1) {
                                        targetPositions[t][0] = -1;
                                    } else {
                                        targetPositions[t][0] = enemySlots[t][0];
                                        targetPositions[t][1] = enemySlots[t][1];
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
                                targetPositions[0][0] = enemySlots[actorIndex][0];
                                targetPositions[0][1] = enemySlots[actorIndex][1];
                                clearTargets(1);
                            } else {
                                targetPositions[0][0] = enemySlots[actorActions[actorIndex][1]][0];
                                targetPositions[0][1] = enemySlots[actorActions[actorIndex][1]][1];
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
                                graphics.drawImage(battleImages[imageId], drawX - frameRect[2], drawY - frameRect[3], 0);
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
                                    enemySlots[t][2] = frame;
                                }
                                continue;
                            }
                            if (side == 0) {
                                // A single change on the own side means the actor itself; on the
                                // other side it means the actor's chosen target.
                                heroSprites[actorIndex][2] = frame;
                                continue;
                            }
                            enemySlots[actorActions[actorIndex][1]][2] = frame;
                            continue;
                        }
                        if (allTargets == 1) {
                            if (side == 0) {
                                for (int t = 0; t < 3; t++) {
                                    enemySlots[t][2] = frame;
                                }
                                continue;
                            }
                            for (int t = 0; t < 3; t++) {
                                heroSprites[t][2] = frame;
                            }
                            continue;
                        }
                        if (side == 0) {
                            enemySlots[actorIndex][2] = frame;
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
                        heroSprites[actorIndex][0] = enemySlots[actorActions[actorIndex][1]][0] - frameRect[4] / 2;
                        heroSprites[actorIndex][1] = enemySlots[actorActions[actorIndex][1]][1] - frameRect[5] / 2 + 20;
                        continue;
                    }
                    savedX = enemySlots[actorIndex][0];
                    savedY = enemySlots[actorIndex][1];
                    setFrame(enemySlots[actorIndex][3], enemySlots[actorIndex][2]);
                    enemySlots[actorIndex][0] = heroSprites[actorActions[actorIndex][1]][0] - frameRect[4] / 2;
                    enemySlots[actorIndex][1] = heroSprites[actorActions[actorIndex][1]][1] - frameRect[5] / 2 + 20;
                    continue;
                case 6:
                    // Put the actor back where it was.
                    if (!enemyTurn) {
                        heroSprites[actorIndex][0] = savedX;
                        heroSprites[actorIndex][1] = savedY;
                        continue;
                    }
                    enemySlots[actorIndex][0] = savedX;
                    enemySlots[actorIndex][1] = savedY;
                    continue;
                case 7:
                    // Shake the targeted enemy up and down.
                    if (!enemyTurn) {
                        // The target moves 2 pixels down on even ticks and 2 up on odd ones,
                        // directly in its stored y. It is back in place only after equal numbers
                        // of even-tick and odd-tick runs.
                        int shake = frameCount % 2 == 0 ? 1 : -1;
                        enemySlots[actorActions[actorIndex][1]][1] += shake << 1;
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    private int[][] tileGrid;
    private int tileCount;
    private byte[] rawData;
    private boolean stonesEnabled;
    private boolean vibrateOn;
    private boolean battleActive;
    private boolean dialogActive;
    private boolean listHasEntries;
    private boolean walkLocked;
    private int walkableLimit;
    private int selectionIndex;
    private int platformCount;
    private int screenState;
    private boolean messageDone;
    private int listLast;
    private int listCursor;
    private int secondLineStart;
    private int money;
    private boolean confirmPressed;
    private boolean heroWalking;
    public boolean soundEnabled;
    private int sceneState;
    private String message;
    private int descriptionLength;
    private String firstLine;
    public int level2;
    private int offsetX;
    private int offsetY;

    /**
     * Scans from start + step toward one end of the three party slots and returns the first hero
     * with [0] > 0 and [15] == 1. Returns start when none matches; step is meant to be +1 or -1.
     */
    private final int nextAllyTarget( int start, int step )
    {
        for( int index = start + step; index >= 0 && index < 3; index += step )
            if( heroStats[index][0] > 0 && heroStats[index][15] == 1 ) return index;
        return start;
    }

    /**
     * Moves hero 0 by 4 px in the direction held in [19]: 0 up, 1 right, 2 down, 3 left. Any other
     * code leaves it in place.
     */
    private final void stepHero()
    {
        heroWalking = false;
        walkLocked = true;
        int dx = 0;
        int dy = 0;
        switch( heroStats[0][19] )
        {
            case 0:
                dy = -4;
                break;
            case 1:
                dx = 4;
                break;
            case 2:
                dy = 4;
                break;
            case 3:
                dx = -4;
                break;
            default:
                break;
        }
        heroStats[0][16] += dx;
        heroStats[0][17] += dy;
        // Rounds [18] to a multiple of 4 by truncating division, e.g. 7 becomes 4 and -7 becomes
        // -4.
        heroStats[0][18] = heroStats[0][18] / 4 << 2;
    }

    private final void clearSkillChoices()
    {
        for( int index = 0; index < 3; index++ )
        {
            skillChoices[index][0] = 0;
            skillChoices[index][1] = 0;
        }
    }

    private final void clearItemChoices()
    {
        for( int index = 0; index < 2; index++ )
        {
            itemChoices[index][0] = 0;
            itemChoices[index][1] = 0;
        }

    }

    private final void releaseImages()
    {
        // Drops all 22 image slots and frameOverlay before asking for garbage collection.
        for( int index = 0; index < 22; index++ ) images[index] = null;
        frameOverlay = null;
        System.gc();
    }

    private final void loadResources()
    {
        loadResource( "c" );
        for( int index = 0; index < 20; index++ ) images[index] = decodeSprite( index );
        clearCaches();
        frameOverlay = loadImage( "frame.png" );
    }

    /**
     * Draws the map tiles that cover the given rectangle; x and y are map pixels and tiles are 16
     * px. An unaligned x or y adds one more column or row so partly visible tiles at the edge are
     * drawn.
     */
    private final void drawMapTiles( int x, int y, int width, int height )
    {
        int tileCols = width / 16;
        int tileRows = height / 16;
        int cols = x % 16 == 0 ? tileCols : tileCols + 1;
        int rows = y % 16 == 0 ? tileRows : tileRows + 1;
        int startCol = x / 16;
        int row = y / 16;
        for( int rowIndex = 0; rowIndex < rows; row++ )
        {
            for( int col = 0; col < cols; col++ )
            {
                // Cells outside the map grid are skipped, so a view near or past the map edge
                // never indexes outside mapTiles.
                if( startCol + col > -1 && startCol + col < mapWidth / 16 && row > -1 && row < mapHeight / 16 )
                {
                    int tile = mapTiles[row][startCol + col];
                    // Screen position is the tile's map pixel minus mapWidth/mapHeight, plus
                    // 176/208 and the offset; e.g. column 2 with mapWidth 176 and offsetX 0 lands
                    // at x = 32.
                    int drawX = ( startCol + col << 4 ) - mapWidth + 176 + offsetX;
                    int drawY = ( row << 4 ) - mapHeight + 208 + offsetY;
                    // Only tile ids from 15 up to below walkableLimit are drawn. The background image is a
                    // horizontal strip of 16 px tiles, and the 16x16 clip shows only tile (tile
                    // - 1).
                    if( tile >= 15 && tile < walkableLimit )
                    {
                        graphics.setClip( drawX, drawY, 16, 16 );
                        graphics.drawImage( tileImage, drawX - ( ( tile - 1 ) << 4 ), drawY, 0 );
                    }
                }
            }

            ++rowIndex;
        }

    }

    private final void drawMessage()
    {
        drawPanel( 0, 208 - ( lineHeight << 1 ) - 12, 176, ( lineHeight << 1 ) + 12 );
        graphics.setColor( 16777215 );
        graphics.setClip( 0, 0, 176, 208 );
        graphics.drawString( firstLine, 18, 208 - ( lineHeight << 1 ) - 6, 0 );
        graphics.drawString( secondLine, 18, 208 - lineHeight - 6, 0 );
    }

    /**
     * Pages message into two lines of at most 152 px each, once per confirm press. pageStart is where
     * the next page starts and secondLineStart is where its second line starts.
     */
    private final void updateMessage()
    {
        if( confirmPressed )
        {
            confirmPressed = false;
            // A confirm after the last page resets pageStart to 0, sets messageDone and leaves
            // confirmPressed set.
            if( pageStart == descriptionLength )
            {
                pageStart = 0;
                messageDone = true;
                confirmPressed = true;
                return;
            }
            int firstLength = 0;
            int secondLength = 0;
            int lineWidth = 0;
            while( true )
            {
                if( pageStart + firstLength == descriptionLength )
                {
                    firstLine = message.substring( pageStart, pageStart + firstLength );
                    secondLine = "";
                    secondLineStart = pageStart = descriptionLength;
                    break;
                }
                lineWidth += font.charWidth( message.charAt( pageStart + firstLength ) );
                // The character that pushes the width past 152 px is left out and begins the next
                // line.
                if( lineWidth > 152 )
                {
                    firstLine = message.substring( pageStart, pageStart + firstLength );
                    secondLineStart = pageStart + firstLength;
                    break;
                }
                firstLength++;
            }
            lineWidth = 0;
            // When the first line already reached the end, this loop does not run and secondLine
            // keeps the empty string set above.
            while( secondLineStart < descriptionLength )
            {
                if( secondLineStart + secondLength == descriptionLength )
                {
                    secondLine = message.substring( secondLineStart, secondLineStart + secondLength );
                    pageStart = descriptionLength;
                    break;
                }
                lineWidth += font.charWidth( message.charAt( secondLineStart + secondLength ) );
                if( lineWidth > 152 )
                {
                    secondLine = message.substring( secondLineStart, secondLineStart + secondLength );
                    pageStart = secondLineStart + secondLength;
                    break;
                }
                secondLength++;
            }
        }
    }

    /**
     * level2 values 4 to 8 map to openedGates rows 0 to 4. An entry is true when its gates code
     * is 1 or 3.
     */
    private final void storeOpenedGates()
    {
        if( level2 < 4 || level2 > 8 ) return;
        for( int index = 0; index < gates.length; index++ )
            openedGates[level2 - 4][index] = gates[index][0] == 1 || gates[index][0] == 3;

    }

    /**
     * Packs each box's [0] into the high 16 bits and [1] into the low 16 bits of row level2 - 1.
     */
    private final void packPlatforms()
    {
        if( level2 > 3 )
            return;
        for( int index = 0; index < platformCount; index++ )
            platformPositions[level2 - 1][index] = platforms[index][0] << 16 | platforms[index][1];

    }

    /**
     * Builds a new table on each call; index must be 0 to 36.
     */
    private static final int getEquipBonus( int index )
    {
        return new int[]{513, 514, 516, 518, 521, 526, 530, 532, 33621761, 33687298, 33752836, 33883909, 34080518, 34211592, 769, 770, 772, 774, 776, 780, 783, 786, 788, 769, 770, 771, 773, 774, 776, 50988802, 769, 770, 771, 773, 774, 776, 778}[index];
    }

    private final void drawEquipList()
    {
        drawPanel( 0, 0, 176, 208 );
        if( equipKindCount == 0 )
        {
            graphics.setClip( 0, 0, 176, 208 );
            graphics.setColor( 16777215 );
            graphics.drawString( "\u6ca1\u6709\u88c5\u5907\uff01", 16, 16, 0 );
        }
        else
        {
            drawPanel( 0, 176, 176, 32 );
            // Shows one page of 8 starting at listCursor / 8 * 8. For example, listCursor 11 starts
            // the page at 8 and highlights row 3.
            for( int line = 0; line < 8 && ( ( listCursor / 8 << 3 ) + line != 37 && equipList[( listCursor / 8 << 3 ) + line] != -1 ); line++ )
            {
                graphics.setClip( 16, 16 + line * 20, 48, 12 );
                // images[15] is a vertical strip with one 12 px row per item, and the 48x12 clip
                // picks out that row.
                graphics.drawImage( images[15], 16, 16 + line * 20 - equipList[( listCursor / 8 << 3 ) + line] * 12, 0 );
                drawDigits( equipCounts[equipList[( listCursor / 8 << 3 ) + line]], 156, 20 + line * 20, 8, 8, 1, 1 );
            }

            graphics.setClip( 0, 0, 176, 208 );
            graphics.setColor( 14264692 );
            graphics.drawRect( 14, 14 + listCursor % 8 * 20, 152, 16 );
            graphics.drawImage( images[4], 8, 184, 0 );
            drawDigits( money, 156, 188, 8, 8, 1, 0 );
            // Scroll arrows move up and down over a 4 frame cycle driven by frameCount.
            graphics.setClip( 85, 172 + frameCount % 4, 6, 4 );
            graphics.drawImage( images[3], 85 - menuIndex / 32 * 6, 172 + frameCount % 4, 0 );
            if( menuIndex > 7 && menuIndex < 32 )
            {
                graphics.setClip( 85, 168 - frameCount % 4, 6, 4 );
                graphics.drawImage( images[3], 79, 168 - frameCount % 4, 0 );
            }

        }
    }

    private static final String getEquipDescription( int index )
    {
        return new String[]{"具有龙型雕刻的木剑。攻击力+1", "使用很厚青铜制成的剑。攻击力+2", "古代使用的经典铁制剑。攻击力+4", "使用万年玄冰所制成的剑。攻击力+6", "具有龙型雕刻的宝剑。攻击力+9", "在烈火中锻炼千年的剑。攻击力+14", "使用女娲补天余下的五色石制成的剑。攻击力+18", "古代神制造的一种威力无比的兵器。攻击力+20", "一种简易的木杖。攻击力+1,内力+1", "使用有魔力木料制成的法杖。攻击力+2,内力+2", "镶有水晶的魔杖。攻击力+3,内力+4", "镶有骨玉的魔杖。攻击力+5,内力+5", "会吸附灵魂的法杖。攻击力+8,内力+6", "被赋予神圣力量的法杖。攻击力+10，内力+8", "一种简易的布制长袍。防御力+1", "为士兵制造的很轻的皮革铠甲。防御力+2", "使用很多金属环扣成的铠甲。防御力+4", "使用有魔力布料制成的长袍。防御力+6", "使用爬行动物鳞片制成的铠甲。防御力+8", "使用很厚青铜制成的铠甲。防御力+12", "古代使用的经典铁制铠甲。防御力+15", "使用金丝制成的铠甲。防御力+18", "被赋予神圣力量的长袍。防御力+20", "使用皮革制成的帽子。防御力+1", "使用彩色羽毛装饰的一种帽子。防御力+2", "使用链条制造的小头盔。防御力+3", "使用很厚青铜制成的头盔。防御力+5", "古代使用的经典铁制头盔。防御力+6", "使用金丝制成的头盔。防御力+8", "具有不可思议力量的头饰。防御力+10，内力+2", "一种很轻的布制鞋子。防御力+1", "使用皮革制成的鞋子。防御力+2", "为战斗而特制的靴子。防御力+3", "使用很厚青铜制成的靴子。防御力+5", "古代使用的经典铁制靴子。防御力+6", "使用金丝制成的靴子。防御力+8", "被赋予神圣力量的靴子。防御力+10"}[index];
    }

    /**
     * Table of 37 items by 2 columns. Column 1 is the value packed into equipList.
     */
    private static final int getEquipPrice( int column, int item )
    {
        return new int[][]{{60, 42}, {100, 70}, {200, 140}, {420, 294}, {700, 490}, {900, 630}, {1200, 840}, {0, 999}, {100, 70}, {180, 126}, {400, 280}, {600, 420}, {900, 630}, {0, 999}, {60, 42}, {100, 70}, {160, 112}, {260, 182}, {400, 280}, {500, 350}, {600, 420}, {800, 560}, {0, 999}, {40, 28}, {80, 56}, {140, 98}, {220, 154}, {320, 224}, {460, 322}, {0, 499}, {40, 28}, {80, 56}, {140, 98}, {220, 154}, {320, 224}, {460, 322}, {0, 499}}[item][column];
    }

    private final void openEquipSellMenu()
    {
        if( equipKindCount == 0 )
        {
            listHasEntries = false;
            sceneState = 50;
            screenState = 50;
        }
        else
        {
            int count = 0;
            for( int item = 0; item < 37; item++ )
                if( equipCounts[item] != 0 ) equipList[count++] = ( item << 16 ) + getEquipPrice( 1, item );

            if( count < 37 ) equipList[count] = -1;
            listCursor = 0;
            menuIndex = 0;
            listLast = count - 1;
            selectionIndex = 0;
            sceneState = 50;
            screenState = 50;
        }

    }

    private final void drawEquipSellPage()
    {
        drawPanel( 0, 0, 176, 208 );
        if( sceneState == 50 && equipKindCount == 0 )
        {
            graphics.setClip( 0, 0, 176, 208 );
            graphics.setColor( 16777215 );
            graphics.drawString( "\u6ca1\u6709\u88c5\u5907\uff01", 16, 16, 0 );
        }
        else
        {
            drawPanel( 0, 176, 176, 32 );
            for( int line = 0; line < 8 && ( ( listCursor / 8 << 3 ) + line < 37 && equipList[( listCursor / 8 << 3 ) + line] != -1 ); line++ )
            {
                graphics.setClip( 16, 16 + line * 20, 48, 12 );
                graphics.drawImage( images[15], 16, 16 + line * 20 - ( equipList[( listCursor / 8 << 3 ) + line] >> 16 ) * 12, 0 );
                drawDigits( equipList[( listCursor / 8 << 3 ) + line] & 0xffff, 156, 20 + line * 20, 8, 8, 1, 1 );
                graphics.setClip( 64, 14 + line * 20, 16, 16 );
            }

            graphics.setClip( 0, 0, 176, 208 );
            graphics.setColor( 14264692 );
            graphics.drawRect( 14, 14 + listCursor % 8 * 20, 152, 16 );
            graphics.drawImage( images[4], 8, 184, 0 );
            drawDigits( money, 156, 188, 8, 8, 1, 0 );
        }
    }

    private int frameTick;
    private int fadeAlpha;
    private int turnStep;
    private boolean escapeBlocked;
    private boolean waitingForKey;
    private boolean keyHandled;
    private boolean saveExists;
    private boolean gameLoaded;
    private boolean vibrationOn;
    private boolean soundLoaded;
    private Image stoneImage;
    private int fadeArgb;
    private int tileEndX;
    private int tileEndY;
    private int tileStartX;
    private int tileStartY;
    private static byte[] cachedBytes = null;
    /**
     * Static, so shared by every GameCanvas. Mode 3 reads it directly right after
     * loadResource("md").
     */
    private static int[][] cachedTable = null;

    private static int getEquipInfo(int index) {
        return new int[]{268505372, 268505372, 268505372, 269488412, 268439836, 269484316, 269484060, 268435468,
                17895708, 17895708, 17830172, 17826076, 17825820, 17825804, 286331163, 286331163, 268505371, 17830171,
                286265627, 268435739, 268435739, 286261275, 286261259, 286331162, 17895706, 286265626, 268435738,
                268435738, 286261274, 17825802, 286331165, 286331165, 286331165, 268435741, 268435741, 286261277,
                286261261}[index];
    }

    private final void setFullFade() {
        // 0x0F000000 is alpha 15, the highest level drawFade uses, on black.
        fadeArgb = 251658240;
        fadeColor = fadeArgb & 0xffffff;
        fadeAlpha = fadeArgb >> 24;
    }

    // Draws the fade as a dot grid whose spacing shrinks as the alpha grows.
    private final void drawFade() {
        int alpha;
        if ((alpha = fadeArgb >> 24 & 0xff) > 0) {
            int color = fadeArgb & 0xffffff | 0xff000000;
            // Alpha runs 0-15: at 14 or 15 the step is 1 or 0 and the screen is filled solid; at 1
            // or 2 dots are 7 px apart.
            int step = (16 - alpha) / 2;
            graphics.setColor(color);
            graphics.setClip(0, 0, 176, 208);
            if (step <= 1) {
                graphics.fillRect(0, 0, 176, 208);
                return;
            }
            for (int x = 0; x < 176; x += step) {
                for (int y = 0; y < 208; y += step) {
                    graphics.drawLine(x, y, x, y);
                }
            }
            return;
        }
    }

    // Fades in over the first 7 steps and out over the next 7; true once finished.
    private final boolean updateFadeTransition() {
        // Traced from stepCounter 0, the applied alphas are 0, 2, 4, 6, 8, 10, 12, then 15, 13,
        // 11, 9, 7, 5; the fourteenth call resets stepCounter and returns true without touching
        // fadeArgb.
        if (stepCounter == 0) {
            resetFade();
        } else if (stepCounter == 7) {
            // Alpha jumps to 15 here, whatever level the fade-in reached.
            setFullFade();
        }
        stepCounter++;
        if (stepCounter < 7) {
            fadeInStep();
        } else {
            if (stepCounter >= 14) {
                stepCounter = 0;
                return true;
            }
            fadeOutStep();
        }
        return false;
    }

    private final boolean fadeOutStep() {
        // fadeArgb takes the alpha before it changes, so the returned flag describes the next
        // step, not the one just shown.
        fadeArgb = fadeAlpha << 24 | fadeColor;
        fadeAlpha -= 2;
        if (fadeAlpha < 1) {
            return true;
        }
        return false;
    }

    private final void resetFade() {
        fadeArgb = 0;
        fadeColor = 0;
        fadeAlpha = 0;
    }

    private final boolean fadeInStep() {
        // As in fadeOutStep, the value shown is the alpha from before the increment.
        fadeArgb = fadeAlpha << 24 | fadeColor;
        fadeAlpha += 2;
        if (fadeAlpha > 15) {
            return true;
        }
        return false;
    }

    // An enemy type of -1 picks a random group for the current stage.
    private final void startBattle(int firstEnemy, int secondEnemy, int thirdEnemy) {
        if (soundEnabled) {
            stopMusic();
            playMusic("/res/fbg.mid", -1);
        }
        int roll = seededRandom(8, System.currentTimeMillis() * 1000L);
        int count = 0;
        if (firstEnemy == -1) {
            // The stage picks a row (stage must be 1-15) and roll / 3 picks one of its three enemy
            // counts.
            int column = roll / 3;
            int enemyCount = new int[][]{{1, 1, 2}, {1, 1, 2}, {1, 2, 2}, {1, 2, 3}, {2, 2, 3}, {2, 3, 3}, {1, 2, 3},
                    {2, 2, 3}, {2, 3, 3}, {1, 2, 3}, {1, 2, 2}, {1, 1, 1}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}}[level2 - 1][column];
            for (; count < enemyCount; count++) {
                int typeRoll = seededRandom(5, System.currentTimeMillis() * 1000L);
                if (count == 0) {
                    firstEnemy = getEnemyType(typeRoll / 3);
                } else if (count == 1) {
                    secondEnemy = getEnemyType(typeRoll / 3);
                } else if (count == 2) {
                    thirdEnemy = getEnemyType(typeRoll / 3);
                }
            }
        } else {
            // Passing an explicit first enemy marks the battle as fixed; this method never clears
            // the flag.
            escapeBlocked = true;
        }
        enemySlots[0][0] = 20;
        enemySlots[0][1] = 104;
        enemySlots[0][2] = 0;
        enemySlots[0][3] = firstEnemy;
        // Columns are x, y, a value reset to 0, type, current HP and starting HP. An empty slot
        // keeps type -1 and HP 0.
        enemySlots[0][4] = getEnemyMaxHp(firstEnemy);
        enemySlots[0][5] = enemySlots[0][4];
        enemySlots[1][3] = secondEnemy;
        enemySlots[1][4] = 0;
        if (secondEnemy != -1) {
            enemySlots[1][0] = 60;
            enemySlots[1][1] = 96;
            enemySlots[1][2] = 0;
            enemySlots[1][4] = getEnemyMaxHp(secondEnemy);
            enemySlots[1][5] = enemySlots[1][4];
        }
        enemySlots[2][3] = thirdEnemy;
        enemySlots[2][4] = 0;
        if (thirdEnemy != -1) {
            enemySlots[2][0] = 100;
            enemySlots[2][1] = 88;
            enemySlots[2][2] = 0;
            enemySlots[2][4] = getEnemyMaxHp(thirdEnemy);
            enemySlots[2][5] = enemySlots[2][4];
        }
        // In stages 4-9 the enemy row sits 16 px lower.
        if (level2 <= 9 && level2 >= 4) {
            enemySlots[0][1] += 16;
            enemySlots[1][1] += 16;
            enemySlots[2][1] += 16;
        }
        // Columns are x, y and state; state 4 marks a fallen hero.
        heroSprites[0][0] = 100;
        heroSprites[0][1] = 138;
        heroSprites[0][2] = 0;
        heroSprites[1][0] = 130;
        heroSprites[1][1] = 133;
        heroSprites[1][2] = 0;
        heroSprites[2][0] = 160;
        heroSprites[2][1] = 128;
        heroSprites[2][2] = 0;
        sceneState = 0;
        screenState = 0;
        enemyTurn = false;
        stepCounter = 0;
    }

    private final void advancePhase() {
        // Only steps 1 and 3 wait here, advancing to 2 and 4 once runEffectScript() reports
        // true.
        if (stepCounter == 1) {
            if (runEffectScript()) {
                stepCounter++;
            }
            return;
        }
        if (stepCounter == 3 && runEffectScript()) {
            stepCounter = 4;
        }
    }

    private static byte getEnemyGold(int index) {
        // Valid indexes are 16-25.
        index -= 16;
        return new byte[]{8, 24, 40, 14, 12, 20, 16, 10, 6, 0}[index];
    }

    // Draws the number right-aligned at x, followed on the left by a sign glyph when suffix is 1 or 2.
    private final void drawNumber(int value, int x, int y, int suffix) {
        int digit = 0;
        // The do-while draws one digit even for 0. Glyphs are 6 px wide at sheet offset digit * 6
        // and placed 7 px apart leftward, so 205 puts 5 at x, 0 at x-7 and 2 at x-14. The value
        // must be non-negative for % 10 to pick a glyph.
        do {
            graphics.setClip(x - digit * 7, y, 6, 5);
            graphics.drawImage(battleImages[8], x - value % 10 * 6 - digit * 7, y, 0);
            digit++;
        } while ((value /= 10) != 0);
        // The two sign glyphs follow the digits in the sheet, at offsets 66 and 60.
        if (suffix == 2) {
            graphics.setClip(x - digit * 7, y, 6, 5);
            graphics.drawImage(battleImages[8], x - 66 - digit * 7, y, 0);
            return;
        }
        if (suffix == 1) {
            graphics.setClip(x - digit * 7, y, 6, 5);
            graphics.drawImage(battleImages[8], x - 60 - digit * 7, y, 0);
        }
    }

    // Animates the damage or healing number of the current action and applies it on step 5.
    private final void updateActionEffect() {
        if (!enemyTurn) {
            if (stepCounter == 0) {
                if (actorActions[actorIndex][0] == 6) {
                    damagePopup[0] = enemySlots[actorActions[actorIndex][1]][0];
                    damagePopup[1] = enemySlots[actorActions[actorIndex][1]][1] - 10;
                    // With stat 2 at 40, stat 9 at 10 and a roll of 5: -26 - 5 = -31. Since 5 is
                    // below 9 + 10 - 2 = 17, the hit becomes -31 * 120 / 100 = -37. A roll of 0 is
                    // a miss.
                    damagePopup[2] = 0 - heroStats[actorIndex][2] * 65 / 100;
                    int roll = seededRandom(9 + heroStats[actorIndex][9], System.currentTimeMillis());
                    damagePopup[2] -= roll;
                    if (roll == 0) {
                        damagePopup[2] = 0;
                    } else if (roll < 9 + heroStats[actorIndex][9] - heroStats[actorIndex][9] / 5) {
                        damagePopup[2] = damagePopup[2] * 120 / 100;
                    }
                } else if (actorActions[actorIndex][0] == 7) {
                    if (chosenSkills[actorIndex][2] == 0) {
                        damagePopup[0] = enemySlots[actorActions[actorIndex][1]][0];
                        damagePopup[1] = enemySlots[actorActions[actorIndex][1]][1] - 10;
                        damagePopup[2] = -chosenSkills[actorIndex][3];
                    } else {
                        damagePopup[0] = heroSprites[actorActions[actorIndex][1]][0];
                        damagePopup[1] = heroSprites[actorActions[actorIndex][1]][1] - 10;
                        damagePopup[2] = chosenSkills[actorIndex][3];
                    }
                } else if (actorActions[actorIndex][0] == 8) {
                    damagePopup[0] = heroSprites[actorActions[actorIndex][1]][0];
                    damagePopup[1] = heroSprites[actorActions[actorIndex][1]][1] - 10;
                    // The popup shows only the low-byte amount of the packed effect.
                    damagePopup[2] = getItemEffect(itemChoices[actorIndex][0]) & 0xff;
                }
            }
            stepCounter++;
            // The popup rises 4 px per call. Its amount is negative for damage and positive for
            // healing, and it is applied only when stepCounter reaches 5.
            damagePopup[1] -= 4;
            if (stepCounter == 5) {
                if (actorActions[actorIndex][0] == 6) {
                    enemySlots[actorActions[actorIndex][1]][4] += damagePopup[2];
                } else if (actorActions[actorIndex][0] == 7) {
                    // The cost in chosenSkills column 4 is paid from stat 1 only when the effect
                    // lands.
                    heroStats[actorIndex][1] -= chosenSkills[actorIndex][4];
                    if (chosenSkills[actorIndex][2] == 0) {
                        if (chosenSkills[actorIndex][1] == 0) {
                            enemySlots[actorActions[actorIndex][1]][4] += damagePopup[2];
                        } else {
                            for (int enemy = 0; enemy < 3; enemy++) {
                                enemySlots[enemy][4] += damagePopup[2];
                            }
                        }
                    } else {
                        int target = actorActions[actorIndex][1];
                        if (chosenSkills[actorIndex][1] == 1) {
                            for (int hero = 0; hero < 3; hero++) {
                                // Stat 15 non-zero marks an occupied hero slot and stat 0 is HP
                                // capped at stat 6; group healing skips fallen heroes.
                                if (heroStats[hero][15] != 0 && heroStats[hero][0] >= 1) {
                                    heroStats[hero][0] += damagePopup[2];
                                    heroStats[hero][0] = heroStats[hero][0] > heroStats[hero][6] ? heroStats[hero][6] : heroStats[hero][0];
                                }
                            }
                        } else if (chosenSkills[actorIndex][1] == 0) {
                            heroStats[target][0] += damagePopup[2];
                            heroStats[target][0] = heroStats[target][0] > heroStats[target][6] ? heroStats[target][6] : heroStats[target][0];
                        } else if (chosenSkills[actorIndex][1] == 2) {
                            // Modes 2 and 3 treat the amount as a percentage: a stat of 50 with
                            // amount 20 becomes 60.
                            heroStats[target][2] = heroStats[target][2] * (100 + damagePopup[2]) / 100;
                        } else if (chosenSkills[actorIndex][1] == 3) {
                            heroStats[target][3] = heroStats[target][3] * (100 + damagePopup[2]) / 100;
                        }
                    }
                } else if (actorActions[actorIndex][0] == 8) {
                    int effect = getItemEffect(itemChoices[actorIndex][0]);
                    int target = actorActions[actorIndex][1];
                    // Item 8 also clears the fallen state 4 and records the hero in revivedHeroes.
                    if (itemChoices[actorIndex][0] == 8) {
                        heroSprites[target][2] = 0;
                        revivedHeroes[target] = true;
                    }
                    // The effect packs two (stat index, amount) pairs into one int.
                    heroStats[target][effect >> 8 & 0xff] += effect & 0xff;
                    heroStats[target][effect >> 24 & 0xff] += effect >> 16 & 0xff;
                    heroStats[target][0] = heroStats[target][0] > heroStats[target][6] ? heroStats[target][6] : heroStats[target][0];
                    // Stat 1 is capped at stat 7.
                    heroStats[target][1] = heroStats[target][1] > heroStats[target][7] ? heroStats[target][7] : heroStats[target][1];
                }
                advanceTurn();
            }
            return;
        }
        if (stepCounter == 0) {
            damagePopup[0] = heroSprites[actorActions[actorIndex][1]][0];
            damagePopup[1] = heroSprites[actorActions[actorIndex][1]][1];
            int power = chosenSkills[actorIndex][3];
            // Damage is power squared over the target's stat 3, which must be non-zero. Power 20
            // against 40 gives -10 before the roll is subtracted.
            damagePopup[2] = -power * power / heroStats[actorActions[actorIndex][1]][3];
            int roll;
            if ((roll = seededRandom(8 + heroStats[actorActions[actorIndex][1]][9], System.currentTimeMillis())) < 1 + heroStats[actorActions[actorIndex][1]][9] / 5) {
                damagePopup[2] = 0;
            } else {
                damagePopup[2] -= roll;
            }
        }
        stepCounter++;
        damagePopup[1] -= 4;
        if (stepCounter == 5) {
            // A group spell hits all three slots, occupied or not. Only occupied slots are then
            // floored at 0 HP and set to state 4.
            if (chosenSkills[actorIndex][1] != 0) {
                for (int hero = 0; hero < 3; hero++) {
                    heroStats[hero][0] += damagePopup[2];
                }
            } else {
                heroStats[actorActions[actorIndex][1]][0] += damagePopup[2];
            }
            for (int hero = 0; hero < 3; hero++) {
                if (heroStats[hero][15] != 0 && heroStats[hero][0] < 1) {
                    heroStats[hero][0] = 0;
                    heroSprites[hero][2] = 4;
                }
            }
            stepCounter = 0;
            int firstAlive;
            for (firstAlive = 0; firstAlive < 3 && (heroStats[firstAlive][15] == 0 || heroStats[firstAlive][0] <= 0); firstAlive++) {}
            if (firstAlive == 3) {
                // When no hero is left standing, the battle moves to state 26.
                sceneState = 26;
                screenState = 26;
                return;
            }
            // Find the next enemy that is still alive.
            // Enemies act in slot order. The search starts after the enemy that just acted, so
            // each living enemy acts once per round.
            int candidate = actorIndex + 1;
            int next;
            while (true) {
                if (candidate >= 3) {
                    next = -1;
                    break;
                }
                if (enemySlots[candidate][4] > 0) {
                    next = candidate;
                    break;
                }
                candidate++;
            }
            actorIndex = next;
            if (actorIndex != -1) {
                // An enemy whose target has fallen or is absent is sent to the first living hero.
                if (heroStats[actorActions[actorIndex][1]][0] < 1 || heroStats[actorActions[actorIndex][1]][15] == 0) {
                    actorActions[actorIndex][1] = firstAlive;
                }
                sceneState = 21;
                screenState = 21;
                return;
            }
            // With no enemy left to act, control returns to the heroes.
            actorIndex = firstActingMember();
            enemyTurn = false;
            turnStep = 0;
            sceneState = 0;
            screenState = 0;
            return;
        }
    }

    // Draws a framed panel from the 16x16 border tiles of the frame sheet.
    private void drawPanel(int x, int y, int width, int height) {
        int columns = width / 16;
        int rows = height / 16;
        graphics.setClip(x, y, 16, 16);
        // Frame pieces sit side by side in images[0]. Each is cut out with a 16x16 clip and
        // the sheet shifted left by its offset: 0 top-left, 16 top edge, 32 top-right, 48
        // bottom-left, 64 bottom edge, 80 bottom-right, 96 left edge, 112 fill, 128 right edge.
        graphics.drawImage(images[0], x, y, 0);
        if (width > 32) {
            // Edge tiles run one past the corner. For width 64 they land at x+16, x+32 and x+48,
            // and the corner drawn next covers the last one, so corners must be drawn after their
            // edges. The bottom row likewise covers the last body row.
            for (int col = 0; col < columns - 1; col++) {
                graphics.setClip(x + 16 + (col << 4), y, 16, 16);
                graphics.drawImage(images[0], x + 16 + (col << 4) - 16, y, 0);
            }
        }
        graphics.setClip(x + width - 16, y, 16, 16);
        graphics.drawImage(images[0], x + width - 16 - 32, y, 0);
        if (height > 32) {
            for (int row = 0; row < rows - 1; row++) {
                graphics.setClip(x, y + 16 + (row << 4), 16, 16);
                graphics.drawImage(images[0], x - 96, y + 16 + (row << 4), 0);
                if (width > 32) {
                    for (int col = 0; col < columns - 1; col++) {
                        graphics.setClip(x + 16 + (col << 4), y + 16 + (row << 4), 16, 16);
                        graphics.drawImage(images[0], x + 16 + (col << 4) - 112, y + 16 + (row << 4), 0);
                    }
                }
                graphics.setClip(x + width - 16, y + 16 + (row << 4), 16, 16);
                graphics.drawImage(images[0], x + width - 16 - 128, y + 16 + (row << 4), 0);
            }
        }
        graphics.setClip(x, y + height - 16, 16, 16);
        graphics.drawImage(images[0], x - 48, y + height - 16, 0);
        if (width > 32) {
            for (int col = 0; col < columns - 1; col++) {
                graphics.setClip(x + 16 + (col << 4), y + height - 16, 16, 16);
                graphics.drawImage(images[0], x + 16 + (col << 4) - 64, y + height - 16, 0);
            }
        }
        graphics.setClip(x + width - 16, y + height - 16, 16, 16);
        graphics.drawImage(images[0], x + width - 16 - 80, y + height - 16, 0);
    }

    private static void clearCaches() {
        // The map arrays are static and shared by every instance; nulling both lets gc reclaim
        // them.
        cachedBytes = null;
        cachedTable = null;
        System.gc();
    }

    public final int getGameAction(int keyCode) {
        // Codes -6 and -7 report no game action (0), so they are never read as fire or a
        // direction.
        if (keyCode == -6) {
            return 0;
        }
        if (keyCode == -7) {
            return 0;
        }
        return super.getGameAction(keyCode);
    }

    // Computes the range of map tiles visible around the given position.
    private final void updateVisibleTiles(int x, int y) {
        if (offsetX > 0) {
            // The screen spans 11 x 13 tiles (176/16, 208/16). The range adds one tile on each
            // side and is clamped between 0 and the map size in tiles.
            tileStartX = (x + (mapWidth - 176)) / 16 - 5 - 1 > 0 ? (x + (mapWidth - 176)) / 16 - 5 - 1 : 0;
            tileEndX = tileStartX + 11 + 2 < mapWidth / 16 ? tileStartX + 11 + 2 : mapWidth / 16;
        } else {
            tileEndX = (x + (mapWidth - 176)) / 16 + 5 + 1 < mapWidth / 16 ? (x + (mapWidth - 176)) / 16 + 5 + 1 : mapWidth / 16;
            tileStartX = tileEndX - 11 - 2 > 0 ? tileEndX - 11 - 2 : 0;
        }
        if (offsetY > 0) {
            tileStartY = (y + (this.mapHeight - 208)) / 16 - 6 - 1 > 0 ? (y + (this.mapHeight - 208)) / 16 - 6 - 1 : 0;
            tileEndY = tileStartY + 13 + 2 < this.mapHeight / 16 ? tileStartY + 13 + 2 : this.mapHeight / 16;
            return;
        }
        tileEndY = (y + (this.mapHeight - 208)) / 16 + 6 + 1 < this.mapHeight / 16 ? (y + (this.mapHeight - 208)) / 16 + 6 + 1 : this.mapHeight / 16;
        tileStartY = tileEndY - 13 - 2 > 0 ? tileEndY - 13 - 2 : 0;
    }

    // Keeps the given position centred on the 176x208 screen, clamped to the map edges.
    private final void updateScrollOffset(int x, int y) {
        // 88 and 104 are half the screen; 264 and 312 are the screen plus that half. With mapWidth
        // 320, x >= 88 gives 0, x = 0 gives 88, and x <= -56 gives 144, so the offset stays in
        // 0..mapWidth-176 without jumps.
        if (x >= 88) {
            offsetX = 0;
        } else if (x < 88 && x > 264 - mapWidth) {
            offsetX = 88 - x;
        } else if (x <= 264 - mapWidth) {
            offsetX = mapWidth - 176;
        }
        if (y >= 104) {
            offsetY = 0;
            return;
        }
        if (y < 104 && y > 312 - this.mapHeight) {
            offsetY = 104 - y;
            return;
        }
        if (y <= 312 - this.mapHeight) {
            offsetY = this.mapHeight - 208;
        }
    }

	private int frameCounter;
	private int pageIndex;
	private int[][] stones;
	private int gameMode;
	private static int imageCount;
	public boolean dirty;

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
			return Image.createImage("/res/" + name);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	// Rebuilds a PNG from the packed data by restoring the stripped signature,
	// IHDR chunk start and the trailing IEND chunk.
	private static Image decodeSprite(int index) {
		Image image = null;
		byte pngHeader[] = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00,
				0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52 };
		byte pngTrailer[] = { 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE,
				0x42, 0x60, (byte) 0x82 };
		// Buffer is 16 header bytes, the stored entry, then 12 trailer bytes, so an entry of
		// length 200 gives 228 bytes.
		byte imageBytes[] = new byte[pngHeader.length + cachedTable[index][1] + pngTrailer.length];
		System.arraycopy(pngHeader, 0, imageBytes, 0, pngHeader.length);
		System.arraycopy(cachedBytes, cachedTable[index][0], imageBytes,
				pngHeader.length, cachedTable[index][1]);
		System.arraycopy(pngTrailer, 0, imageBytes, pngHeader.length
				+ cachedTable[index][1], pngTrailer.length);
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
		graphics.drawImage(images[2], 10 - (selectionIndex << 5), 10, 0);
		// frameCount % 4 moves each marker 0 to 3 pixels outward. Each draw offset exposes a
		// different part of images[3]: columns 6-11 on top, 0-5 on the bottom, 16-19 on the left
		// and 12-15 on the right.
		graphics.setClip(23, 12 - frameCount % 4, 6, 4);
		graphics.drawImage(images[3], 17, 12 - frameCount % 4, 0);
		graphics.setClip(23, 37 + frameCount % 4, 6, 4);
		graphics.drawImage(images[3], 23, 37 + frameCount % 4, 0);
		graphics.setClip(12 - frameCount % 4, 23, 4, 6);
		graphics.drawImage(images[3], 12 - frameCount % 4 - 16, 23, 0);
		graphics.setClip(37 + frameCount % 4, 23, 4, 6);
		graphics.drawImage(images[3], 37 + frameCount % 4 - 12, 23, 0);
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
		graphics.drawImage(images[12], 65, 10 - selectionIndex * 12, 0);
		graphics.drawImage(images[8], 108, 10, 0);
		drawDigits(heroStats[selectionIndex][9] + 11, 146, 14, 8, 8, 0, 0);
		graphics.setClip(65, 30, 24, 12);
		graphics.drawImage(images[13], 65, 18, 0);
		drawProgressBar(94, 34, 1, heroStats[selectionIndex][1],
				heroStats[selectionIndex][7], 50, 8);
		drawDigits(heroStats[selectionIndex][1], 120, 26, 8, 8, 1, 2);
		drawDigits(heroStats[selectionIndex][7], 156, 26, 8, 8, 1, 0);
		for (int row = 0; row < heroStats[actorIndex][4]; row++) {
			graphics.setClip(64, 60 + row * 20, 48, 12);
			// Row r of unit u shows icon u*5+r from a strip of 12-pixel rows. That limits
			// selectionIndex to 0-2 and rows to 0-4.
			short[][] mapping = { { 0, 1, 2, 3, 4 }, { 5, 6, 7, 8, 9 },
					{ 10, 11, 12, 13, 14 } };
			graphics.drawImage(images[16], 64, 60 + row * 20 - mapping[selectionIndex][row] * 12, 0);
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0x00d9a974);
		// The highlight uses the same 20-pixel row pitch as the icons, two pixels above the
		// selected row.
		graphics.drawRect(42, 60 + skillChoices[actorIndex][0] * 20 - 2, 92, 16);
	}

	private final void drawSkillDescription() {
		drawSkillPanel();
		// Five entries per actor, so actor 1 with row 2 selects entry 7. Valid indexes are 0 to
		// 14.
		int index = skillChoices[actorIndex][0] + actorIndex * 5;
		String descriptions[] = { "对单个敌人攻击,内力-6",
				"对单个敌人攻击,内力-8", "防御+20%,内力-15", "对全体敌人攻击,内力-12",
				"对全体敌人攻击,内力-15", "体力+50,内力-5", "对单个敌人攻击,内力-8",
				"对单个敌人攻击,内力-10", "体力+70,内力-12", "对全体敌人攻击,内力-16",
				"对单个敌人攻击,内力-7", "攻击+20%,内力-15", "对单个敌人攻击,内力-9",
				"对全体敌人攻击,内力-13", "对多个敌人攻击,内力-17" };
		setText(descriptions[index]);
		drawWrappedText();
	}

	private final void setFrame(int imageId, int frame) {
		// Each frame takes six consecutive ints from the 42-slot table, so frame must be 0 to 6.
		// Slots past an image's array stay zero, and an unlisted imageId leaves every frameRect
		// value zero.
		int offset = frame * 6;
		int table[] = new int[42];
		switch (imageId) {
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
		// Images 14 and 15 share one frame table.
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
		frameRect[0] = table[offset + 0];
		frameRect[1] = table[offset + 1];
		frameRect[2] = table[offset + 2];
		frameRect[3] = table[offset + 3];
		frameRect[4] = table[offset + 4];
		frameRect[5] = table[offset + 5];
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

    private int screenWidth;
    private int screenHeight;
    private int fontHeight;
    private int gameAction;
    private int animCounter;
    private boolean busy;
    private byte[][] textData;
    private int tileCols;
    private int tileRows;
    private int loadStep;
    private int npcIndex;
    private int selectionMax;
    private byte[][] effectData;
    private boolean[][] mapFlags;
    private int moveStep;
    private int equipTarget;
    public boolean quit;
    private int noticeTimer;
    private int absKeyCode;
    private int itemKindCount;
    private int scriptState;
    private int creditsSpeed;
    private int returnState;
    /**
     * Only questFlags[0] is read in switchScreen, where it gates both level 18 changes.
     */
    private boolean[] questFlags = new boolean[4];

    protected final void keyPressed(int key) {
        try {
            // While input is locked every key is ignored, before the game action is even read.
            if (inputLocked) {
                return;
            }
            gameAction = getGameAction(key);
            // soft keys arrive as negative codes; 6 is back, 7 is confirm
            absKeyCode = Math.abs(key);
            // In mode 3 story scenes (scriptState 1), only scene 21 reacts, by closing its message.
            if (gameMode == 3) {
                if (scriptState == 1) {
                    switch (scriptOpcode) {
                        case 21:
                            checkConfirmPressed();
                            return;
                        default:
                            return;
                    }
                }
                if (busy) {
                    switch (screenState) {
                        case 15:
                        case 16:
                            stepMenuClamped();
                            updateMenuState();
                            return;
                        case 19:
                            if (!walkLocked) {
                                if (gameAction == FIRE || absKeyCode == 7) {
                                    // busy stays false while this press rewrites the state and is
                                    // raised again before returning. Keys in this mode are only
                                    // handled while it is set.
                                    busy = false;
                                    // tile in front of the hero
                                    int col = (heroStats[0][16] + mapWidth - 176) / 16;
                                    int row = (heroStats[0][17] + mapHeight - 208) / 16;
                                    // Each facing code moves one tile. 0 adds a row, 1 takes a
                                    // column away, 2 takes a row away and 3 adds a column. Any
                                    // other value checks the hero's own tile.
                                    switch (heroStats[0][19]) {
                                        case 0:
                                            row++;
                                            break;
                                        case 1:
                                            col--;
                                            break;
                                        case 2:
                                            row--;
                                            break;
                                        case 3:
                                            col++;
                                            break;
                                        default:
                                            break;
                                    }
                                    boolean handled = false;
                                    // The NPC table holds at most 8 rows and ends early at a row
                                    // whose id is -1.
                                    for (int npc = 0; npc < 8; npc++) {
                                        if (npcs[npc][0] == -1) {
                                            break;
                                        }
                                        if (col == npcs[npc][1] && row == npcs[npc][2]) {
                                            // A text index of -1 makes the NPC jump straight to
                                            // the state in column 4. Otherwise its text is shown
                                            // in state 61, and npcIndex remembers which NPC
                                            // spoke.
                                            if (npcs[npc][3] == -1) {
                                                screenState = sceneState = npcs[npc][4];
                                            } else {
                                                setMessage(getText(npcs[npc][3]));
                                                npcIndex = npc;
                                                sceneState = 61;
                                                screenState = 61;
                                            }
                                            handled = true;
                                            break;
                                        }
                                    }
                                    // When row 0 has type 0 the chest list is empty, and the scan
                                    // is skipped.
                                    if (!handled && chests[0][0] != 0) {
                                        // The chest list ends at the first row of type 0. Type 4
                                        // marks an opened chest, which is skipped.
                                        for (int slot = 0; slot < chests.length; slot++) {
                                            if (chests[slot][0] == 0) {
                                                break;
                                            }
                                            if (chests[slot][0] != 4 && chests[slot][1] == col && chests[slot][2] == row) {
                                                int item = chests[slot][3];
                                                switch (chests[slot][0]) {
                                                    case 1:
                                                        {
                                                            // random item out of the chest's group
                                                            int[][] groups = {{0, 3, 9}, {1, 10, 11}, {2, 5, 4},
                                                                    {6, 8}};
                                                            // groups is indexed by the chest's item field, so
                                                            // type 1 chests must carry a value from 0 to 3
                                                            // there.
                                                            int pick = seededRandom(2, System.currentTimeMillis());
                                                            // The last group holds only two items, so its pick
                                                            // is folded into 0 or 1. The other three groups hold
                                                            // three items each.
                                                            if (item == 3) {
                                                                pick %= 2;
                                                            }
                                                            item = groups[item][pick];
                                                        }
                                                        // falls through: the picked item is given like a plain item
                                                    case 3:
                                                        // The name table is indexed by the same id as
                                                        // equipCounts, so both must cover the same ids.
                                                        setMessage(new StringBuffer()
                                                                .append("\u5f97\u5230\u7269\u54c1\uff1a")
                                                                .append(new String[]{"\u8349\u836f",
                                                                "\u91d1\u521b\u836f", "\u7075\u829d",
                                                                "\u9b54\u529b\u836f\u6c34",
                                                                "\u8d85\u7ea7\u9b54\u6c34",
                                                                "\u51dd\u795e\u4e39", "\u5947\u8ff9\u4e39",
                                                                "\u5305\u5b50", "\u590d\u6d3b\u4e39",
                                                                "\u5f15\u8def\u8702", "\u5723\u6c34",
                                                                "\u9b54\u77f3", "\u83e9\u63d0\u73e0"}[item])
                                                                .toString());
                                                        // itemKindCount counts the item ids held and sets the
                                                        // item list length. It grows only when a count steps
                                                        // from 0 to 1.
                                                        if (itemCounts[item] == 0) {
                                                            itemKindCount++;
                                                        }
                                                        itemCounts[item]++;
                                                        // Taking item 12 sets the first quest flag.
                                                        if (item == 12) {
                                                            questFlags[0] = true;
                                                        }
                                                        break;
                                                    case 2:
                                                        setMessage(new StringBuffer()
                                                                .append("\u5f97\u5230\u88c5\u5907\uff1a")
                                                                .append(new String[]{"\u6728\u5251",
                                                                "\u94dc\u5251", "\u94c1\u5251",
                                                                "\u7384\u51b0\u5251", "\u795e\u9f99\u5251",
                                                                "\u706b\u7130\u5251", "\u4e94\u8272\u5251",
                                                                "\u4e0a\u53e4\u795e\u5668", "\u6cd5\u6756",
                                                                "\u9b54\u6756", "\u6c34\u6676\u9b54\u6756",
                                                                "\u9aa8\u7389\u6743\u6756",
                                                                "\u55dc\u9b42\u6cd5\u6756", "\u5723\u6756",
                                                                "\u957f\u888d", "\u76ae\u94e0",
                                                                "\u9501\u94fe\u7532", "\u9b54\u6cd5\u888d",
                                                                "\u9cde\u7532", "\u94dc\u94e0",
                                                                "\u94c1\u94e0", "\u91d1\u4e1d\u5b9d\u7532",
                                                                "\u5723\u888d", "\u76ae\u5e3d",
                                                                "\u7fbd\u6bdb\u5e3d",
                                                                "\u94fe\u6761\u5934\u5dfe", "\u94dc\u76d4",
                                                                "\u94c1\u76d4", "\u91d1\u4e1d\u5b9d\u76d4",
                                                                "\u65e5\u6708\u5934\u9970", "\u5e03\u978b",
                                                                "\u76ae\u978b", "\u6218\u9774",
                                                                "\u94dc\u9774", "\u94c1\u9774",
                                                                "\u91d1\u4e1d\u5b9d\u9774", "\u5723\u9774"}[item])
                                                                .toString());
                                                        // equipKindCount follows the same rule for equipment and
                                                        // sets the equipment list length.
                                                        if (equipCounts[item] == 0) {
                                                            equipKindCount++;
                                                        }
                                                        equipCounts[item]++;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Setting the row to type 4 keeps this chest from
                                                // being given again on this map. openedChests
                                                // records the opening per map and slot.
                                                chests[slot][0] = 4;
                                                openedChests[level2][slot] = true;
                                                sceneState = 57;
                                                screenState = 57;
                                                handled = true;
                                                break;
                                            }
                                        }
                                    }
                                    // With no NPC or chest in front, confirm opens the field menu
                                    // (state 20) with rows 0 to 4.
                                    if (!handled) {
                                        sceneState = 20;
                                        screenState = 20;
                                        menuIndex = 0;
                                        listLast = 4;
                                        // hidden passage on map 8
                                        if (level2 == 8 && heroStats[0][19] != 3 && gameAction == FIRE) {
                                            // This is the same one-tile step as above, now in
                                            // pixels.
                                            int dx = 0;
                                            int dy = 0;
                                            switch (heroStats[0][19]) {
                                                case 0:
                                                    dy = 16;
                                                    break;
                                                case 1:
                                                    dx = -16;
                                                    break;
                                                case 2:
                                                    dy = -16;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            int x = heroStats[0][16] + mapWidth - 176 + dx;
                                            int y = heroStats[0][17] + mapHeight - 208 + dy;
                                            // Each sum of absolute differences is zero only on an
                                            // exact match, so the tile in front must sit at one of
                                            // the two pixel positions. Only then are the two tiles
                                            // in column 17 replaced.
                                            if (Math.abs(x - 256) + Math.abs(y - 336) == 0
                                                    || Math.abs(x - 240) + Math.abs(y - 288) == 0) {
                                                mapTiles[19][17] = 14;
                                                mapTiles[18][17] = 15;
                                            }
                                        }
                                    }
                                    busy = true;
                                    return;
                                }
                                if (absKeyCode == 6) {
                                    sceneState = 20;
                                    screenState = 20;
                                    menuIndex = 0;
                                    listLast = 4;
                                }
                            }
                            return;
                        case 20:
                            stepMenuWrapped();
                            break;
                        case 21:
                            stepMenuClamped();
                            moveTargetCursor();
                            break;
                        case 22:
                            stepMenuWrapped();
                            moveTargetCursor();
                            // Switching member resets the cursor, so a row from one member's skill
                            // list is not carried into another's. Field 4 of the member gives that
                            // list's length.
                            if (actorIndex != selectionIndex) {
                                menuIndex = 0;
                            }
                            actorIndex = selectionIndex;
                            skillChoices[actorIndex][0] = menuIndex;
                            listLast = heroStats[actorIndex][4] - 1;
                            break;
                        case 23:
                            stepMenuClamped();
                            listCursor = menuIndex;
                            break;
                        case 24:
                            if (listHasEntries) {
                                stepMenuClamped();
                                itemChoices[actorIndex][0] = itemList[menuIndex];
                                listCursor = menuIndex;
                            }
                            break;
                        case 25:
                            stepMenuWrapped();
                            updateMenuState();
                            return;
                        case 26:
                            stepMenuWrapped();
                            break;
                        case 27:
                            stepMenuClamped();
                            break;
                        case 35:
                        case 44:
                        case 53:
                            moveTargetCursor();
                            advanceScene();
                            return;
                        case 38:
                        case 41:
                        case 47:
                        case 50:
                            stepMenuClamped();
                            listCursor = menuIndex;
                            advanceScene();
                            return;
                        case 39:
                        case 48:
                            switch (gameAction) {
                                case LEFT:
                                    selectionIndex--;
                                    if (selectionIndex < 0) {
                                        selectionIndex = 0;
                                    }
                                    break;
                                case RIGHT:
                                    selectionIndex++;
                                    if (selectionIndex > selectionMax) {
                                        selectionIndex = selectionMax;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            advanceScene();
                            return;
                        case 42:
                        case 51:
                            moveTargetCursor();
                            advanceScene();
                            return;
                        case 57:
                        case 61:
                        case 69:
                            checkConfirmPressed();
                            return;
                        case 59:
                        case 62:
                        case 63:
                            updateMenuState();
                            return;
                        default:
                            break;
                    }
                    // After the per-state cursor step, any key other than confirm matters only if
                    // it is back.
                    if (gameAction != FIRE && absKeyCode != 7) {
                        if (absKeyCode == 6) {
                            switch (screenState) {
                                case 20:
                                    screenState = 19;
                                    sceneState = 19;
                                    return;
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                    sceneState = 20;
                                    screenState = 20;
                                    listHasEntries = true;
                                    actorIndex = 0;
                                    menuIndex = 0;
                                    listLast = 4;
                                    return;
                                case 26:
                                case 34:
                                    // Back from the submenu restores the caller's list bound and
                                    // its remembered cursor.
                                    screenState = sceneState = returnState;
                                    switch (sceneState) {
                                        case 22:
                                            listLast = heroStats[actorIndex][4] - 1;
                                            selectionMax = partySize() - 1;
                                            menuIndex = skillChoices[actorIndex][0];
                                            return;
                                        case 23:
                                            listLast = equipKindCount - 1;
                                            menuIndex = listCursor;
                                            return;
                                        case 24:
                                            listLast = itemKindCount - 1;
                                            menuIndex = listCursor;
                                            break;
                                        default:
                                            break;
                                    }
                                    return;
                                case 27:
                                case 28:
                                case 29:
                                case 30:
                                    sceneState = 26;
                                    screenState = 26;
                                    menuIndex = 0;
                                    listLast = 1;
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    }
                    // All confirm handling in this menu depends on listHasEntries.
                    if (listHasEntries) {
                        switch (screenState) {
                            case 20:
                                // Menu rows 0 to 4 open states 21 to 25, so row 2 opens state 23.
                                screenState = sceneState = 21 + menuIndex;
                                switch (sceneState) {
                                    case 21:
                                        listLast = 0;
                                        selectionIndex = 0;
                                        selectionMax = partySize() - 1;
                                        break;
                                    case 22:
                                        actorIndex = 0;
                                        selectionIndex = 0;
                                        listLast = heroStats[0][4] - 1;
                                        selectionMax = partySize() - 1;
                                        break;
                                    case 23:
                                        listLast = equipKindCount - 1;
                                        rebuildEquipList();
                                        break;
                                    case 24:
                                        actorIndex = 0;
                                        listLast = itemKindCount - 1;
                                        rebuildItemList();
                                        clearItemChoices();
                                        break;
                                    case 25:
                                        listLast = 5;
                                        break;
                                    default:
                                        break;
                                }
                                listCursor = 0;
                                menuIndex = 0;
                                return;
                            case 22:
                            case 23:
                            case 24:
                                // Remembers which list opened the submenu, so back and the later
                                // states can return to it.
                                returnState = sceneState;
                                sceneState = 26;
                                screenState = 26;
                                menuIndex = 0;
                                listLast = 1;
                                return;
                            case 26:
                                if (menuIndex == 0) {
                                    sceneState = 27;
                                    screenState = 27;
                                    menuIndex = 0;
                                    listLast = partySize() - 1;
                                    return;
                                }
                                // Other rows send the caller on to states 28 to 30: 22 goes to 28,
                                // 23 to 29 and 24 to 30.
                                screenState = sceneState = 28 + (returnState - 22);
                                return;
                            case 27:
                                switch (returnState) {
                                    case 22:
                                        skillChoices[actorIndex][1] = menuIndex;
                                        break;
                                    case 23:
                                        equipTarget = menuIndex;
                                        break;
                                    case 24:
                                        itemChoices[actorIndex][1] = menuIndex;
                                        break;
                                    default:
                                        break;
                                }
                                // The chosen member is stored per caller, then states 31 to 33
                                // follow with the same offset: 22 goes to 31, 23 to 32 and 24 to
                                // 33.
                                sceneState = 31 + (returnState - 22);
                                return;
                            default:
                                return;
                        }
                    }
                }
                return;
            }
            if (gameMode == 4) {
                switch (screenState) {
                    case 1:
                        // The battle command menu is a cross: up is row 0, left row 1, right row 2
                        // and down row 3. Confirm turns these rows into states 2 to 5.
                        if (gameAction == UP) {
                            menuIndex = 0;
                            break;
                        }
                        if (gameAction == DOWN) {
                            menuIndex = 3;
                            break;
                        }
                        if (gameAction == LEFT) {
                            menuIndex = 1;
                            break;
                        }
                        if (gameAction == RIGHT) {
                            menuIndex = 2;
                        }
                        break;
                    case 2:
                    case 9:
                        // Field 2 of the pending skill decides which side the target cursor
                        // cycles. Plain attacks set it to 0 on entry, so they always cycle
                        // enemies.
                        if (chosenSkills[actorIndex][2] == 0) {
                            switch (gameAction) {
                                case LEFT:
                                    selectionIndex = nextEnemyTarget(selectionIndex, -1);
                                    break;
                                case RIGHT:
                                    selectionIndex = nextEnemyTarget(selectionIndex, 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (gameAction) {
                            case LEFT:
                                selectionIndex = nextAllyTarget(selectionIndex, -1);
                                break;
                            case RIGHT:
                                selectionIndex = nextAllyTarget(selectionIndex, 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        stepMenuWrapped();
                        skillChoices[actorIndex][0] = menuIndex;
                        break;
                    case 4:
                        if (listHasEntries) {
                            stepMenuClamped();
                            itemChoices[actorIndex][0] = itemList[menuIndex];
                            listCursor = menuIndex;
                        }
                        break;
                    case 10:
                        moveTargetCursor();
                        break;
                    case 13:
                    case 15:
                        stepMenuWrapped();
                        break;
                    default:
                        break;
                }
                busy = false;
                // Back cases that must not reset the command menu leave the block with break
                // keyDone. States 2, 3 and 4 fall through to the reset after the switch.
                keyDone: {
                    if (gameAction != FIRE && absKeyCode != 7) {
                        if (absKeyCode == 6) {
                            switch (sceneState) {
                                case 2:
                                case 3:
                                    clearSkillChoices();
                                    break;
                                case 4:
                                    break;
                                case 9:
                                    // Back from target choice returns to the skill confirm rows,
                                    // with the target reset to the acting member.
                                    selectionIndex = actorIndex;
                                    sceneState = 13;
                                    screenState = 13;
                                    break keyDone;
                                case 10:
                                    sceneState = 15;
                                    screenState = 15;
                                    break keyDone;
                                case 11:
                                    menuIndex = listCursor;
                                    listLast = itemKindCount - 1;
                                    sceneState = 4;
                                    screenState = 4;
                                    break keyDone;
                                case 12:
                                    listLast = heroStats[actorIndex][4] - 1;
                                    selectionIndex = actorIndex;
                                    menuIndex = skillChoices[actorIndex][0];
                                    sceneState = 3;
                                    screenState = 3;
                                    break keyDone;
                                case 13:
                                    menuIndex = skillChoices[actorIndex][0];
                                    listLast = heroStats[actorIndex][4] - 1;
                                    selectionIndex = actorIndex;
                                    screenState = sceneState = returnState;
                                    break keyDone;
                                case 14:
                                    sceneState = 13;
                                    screenState = 13;
                                    break keyDone;
                                case 15:
                                    menuIndex = listCursor;
                                    listLast = itemKindCount - 1;
                                    screenState = sceneState = returnState;
                                    break keyDone;
                                case 16:
                                    sceneState = 15;
                                    screenState = 15;
                                    break keyDone;
                                case 22:
                                    sceneState = 28;
                                    screenState = 28;
                                    break keyDone;
                                case 23:
                                    actorIndex = 3;
                                    advanceTurn();
                                    break keyDone;
                                case 26:
                                    sceneState = 29;
                                    screenState = 29;
                                    break keyDone;
                                case 27:
                                    sceneState = 28;
                                    screenState = 28;
                                    break keyDone;
                                default:
                                    break keyDone;
                            }
                            // back to the command menu
                            clearItemChoices();
                            listHasEntries = true;
                            sceneState = 1;
                            screenState = 1;
                            menuIndex = 0;
                        }
                    } else if (listHasEntries) {
                        switch (screenState) {
                            case 0:
                                // State 0 starts a new round of command input with the first
                                // member able to act.
                                menuIndex = 0;
                                actorIndex = firstActingMember();
                                clearSkillChoices();
                                clearItemChoices();
                                sceneState = 1;
                                screenState = 1;
                                break;
                            case 1:
                                selectionIndex = 0;
                                screenState = sceneState = 2 + menuIndex;
                                switch (sceneState) {
                                    case 2:
                                        chosenSkills[actorIndex][2] = 0;
                                        resetEnemyTarget();
                                        break;
                                    case 3:
                                        listLast = heroStats[actorIndex][4] - 1;
                                        selectionIndex = actorIndex;
                                        menuIndex = 0;
                                        break;
                                    case 4:
                                        menuIndex = 0;
                                        listCursor = 0;
                                        listLast = itemKindCount - 1;
                                        rebuildItemList();
                                        break;
                                    case 5:
                                        // When escape is blocked the choice is undone and the
                                        // command menu stays open.
                                        if (escapeBlocked) {
                                            sceneState = 1;
                                            screenState = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                // plain attack
                                actorActions[actorIndex][0] = 6;
                                actorActions[actorIndex][1] = selectionIndex;
                                actorActions[actorIndex][2] = 0;
                                // nextCommandMember returns -1 once no member is left to choose.
                                // Only then does the first acting member's command start, with its
                                // code becoming the scene state.
                                actorIndex = nextCommandMember(actorIndex);
                                if (actorIndex != -1) {
                                    sceneState = 1;
                                    screenState = 1;
                                    break;
                                }
                                actorIndex = firstActingMember();
                                screenState = sceneState = actorActions[actorIndex][0];
                                loadSequence(actorActions[actorIndex][2]);
                                break;
                            case 3:
                                {
                                    // Skill ids are laid out five per member, starting at 3.
                                    // Member 1 on row 2 gives 3 + 5 + 2 = 10, and this id is later
                                    // passed to loadSequence through actorActions[][2].
                                    chosenSkills[actorIndex][0] = 3 + actorIndex * 5 + menuIndex;
                                    // The high nibble of the target info picks the side. 0 makes
                                    // the target cursor cycle enemies (states 9 and 13), and any
                                    // other value makes it cycle allies.
                                    chosenSkills[actorIndex][2] = getSkillInfo(actorIndex, menuIndex) >> 4;
                                    // The second nibble is read from bits 4-7 when the side is
                                    // nonzero and from bits 0-3 when it is zero, so the shift is 4
                                    // or 0. For 0x13 the side is 1 and the nibble is (0x13 >> 4) &
                                    // 0xf = 1. For 0x03 the side is 0 and the nibble is 3.
                                    int shift = chosenSkills[actorIndex][2] > 0 ? 1 : 0;
                                    chosenSkills[actorIndex][1] =
                                            (getSkillInfo(actorIndex, menuIndex) >> (shift << 2)) & 0xf;
                                    // Field 1 holds that nibble minus one, so 1 becomes 0 and 3
                                    // becomes 2.
                                    chosenSkills[actorIndex][1]--;
                                    chosenSkills[actorIndex][3] = getSkillPower(actorIndex, menuIndex);
                                    // Only enemy-side skills scale with the member's field 9, in
                                    // tenths. Power 20 with field 9 at 5 gives 20 * 15 / 10 = 30,
                                    // and the integer division drops any remainder.
                                    if (chosenSkills[actorIndex][2] == 0) {
                                        chosenSkills[actorIndex][3] =
                                                chosenSkills[actorIndex][3] * (10 + heroStats[actorIndex][9]) / 10;
                                    }
                                    chosenSkills[actorIndex][4] = getSkillCost(actorIndex, menuIndex);
                                    // A cost above the member's field 1 leads to state 12. Back
                                    // from state 12 returns to the skill list with the remembered
                                    // cursor.
                                    if (chosenSkills[actorIndex][4] > heroStats[actorIndex][1]) {
                                        sceneState = 12;
                                        screenState = 12;
                                        break;
                                    }
                                    sceneState = 13;
                                    screenState = 13;
                                    menuIndex = 0;
                                    listLast = 1;
                                    returnState = 3;
                                    break;
                                }
                            case 4:
                                // Ids above 8 are refused from the battle list. State 11 then
                                // waits for back, which restores the item list and its cursor.
                                if (itemChoices[actorIndex][0] > 8) {
                                    sceneState = 11;
                                    screenState = 11;
                                    break;
                                }
                                menuIndex = 0;
                                listLast = 1;
                                sceneState = 15;
                                screenState = 15;
                                returnState = 4;
                                break;
                            case 9:
                                // skill
                                actorActions[actorIndex][0] = 7;
                                actorActions[actorIndex][1] = selectionIndex;
                                actorActions[actorIndex][2] = chosenSkills[actorIndex][0];
                                actorIndex = nextCommandMember(actorIndex);
                                if (actorIndex != -1) {
                                    sceneState = 1;
                                    screenState = 1;
                                    menuIndex = 0;
                                    selectionIndex = 0;
                                    skillChoices[actorIndex][0] = 0;
                                    break;
                                }
                                actorIndex = firstActingMember();
                                screenState = sceneState = actorActions[actorIndex][0];
                                loadSequence(actorActions[actorIndex][2]);
                                menuIndex = 0;
                                selectionIndex = 0;
                                skillChoices[actorIndex][0] = 0;
                                break;
                            case 10:
                                {
                                    // item: each member has a 4-bit slot in the item's target mask
                                    int mask = getItemInfo(itemChoices[actorIndex][0]);
                                    // Target 0 reads bits 24-27 of the mask, target 1 reads bits
                                    // 20-23, target 2 reads bits 16-19, each member four bits
                                    // lower. A zero nibble means the item cannot go on that
                                    // member, and state 11 is shown instead.
                                    if (((mask >> (24 - (selectionIndex << 2))) & 0xf) == 0) {
                                        sceneState = 11;
                                        screenState = 11;
                                        break;
                                    }
                                    // Item 8 only accepts a member whose field 0 is 0 or below.
                                    // Items 0 to 7 only accept a member whose field 0 is at least
                                    // 1.
                                    if (itemChoices[actorIndex][0] == 8 && heroStats[selectionIndex][0] > 0) {
                                        sceneState = 11;
                                        screenState = 11;
                                        break;
                                    }
                                    if (itemChoices[actorIndex][0] < 8 && heroStats[selectionIndex][0] < 1) {
                                        sceneState = 11;
                                        screenState = 11;
                                        break;
                                    }
                                    actorActions[actorIndex][0] = 8;
                                    actorActions[actorIndex][1] = selectionIndex;
                                    actorActions[actorIndex][2] = 122;
                                    // The item is taken when the command is queued, not when it
                                    // runs. itemKindCount counts the ids with a count above zero, so
                                    // it drops exactly when a count reaches zero, the reverse of
                                    // the chest pickup.
                                    itemCounts[itemChoices[actorIndex][0]]--;
                                    if (itemCounts[itemChoices[actorIndex][0]] == 0) {
                                        itemKindCount--;
                                    }
                                    actorIndex = nextCommandMember(actorIndex);
                                    if (actorIndex != -1) {
                                        sceneState = 1;
                                        screenState = 1;
                                        menuIndex = 0;
                                        selectionIndex = 0;
                                        break;
                                    }
                                    actorIndex = firstActingMember();
                                    screenState = sceneState = actorActions[actorIndex][0];
                                    loadSequence(actorActions[actorIndex][2]);
                                    menuIndex = 0;
                                    selectionIndex = 0;
                                    break;
                                }
                            case 13:
                                // Row 0 confirms the skill and opens target choice on its side.
                                // Row 1 goes to state 14, whose back key returns here.
                                if (menuIndex == 0) {
                                    if (chosenSkills[actorIndex][2] == 0) {
                                        resetEnemyTarget();
                                    } else {
                                        resetAllyTarget();
                                    }
                                    sceneState = 9;
                                    screenState = 9;
                                    break;
                                }
                                if (menuIndex == 1) {
                                    sceneState = 14;
                                    screenState = 14;
                                }
                                break;
                            case 15:
                                // Row 0 opens target choice among the party members. Row 1 goes to
                                // state 16, whose back key returns here.
                                if (menuIndex == 0) {
                                    selectionIndex = 0;
                                    selectionMax = partySize() - 1;
                                    sceneState = 10;
                                    screenState = 10;
                                    break;
                                }
                                if (menuIndex == 1) {
                                    sceneState = 16;
                                    screenState = 16;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                busy = true;
                return;
            }
            if (gameMode == 2) {
                // The cursor moves before any other check, within the bound left by the previous
                // key.
                stepMenuClamped();
                if (gameAction != FIRE && absKeyCode != 7) {
                    if (absKeyCode == 6) {
                        // Back from a sub page puts the cursor on the row that opened it: page 15
                        // returns to row 2, page 16 to row 3 and page 17 to row 4.
                        if (sceneState == 15) {
                            menuIndex = 2;
                        } else if (sceneState == 16) {
                            menuIndex = 3;
                        } else if (sceneState == 17) {
                            menuIndex = 4;
                        }
                        sceneState = 11;
                        listLast = 6;
                    }
                } else if (sceneState == 11) {
                    switch (menuIndex) {
                        case 0:
                            sceneState = 18;
                            break;
                        case 1:
                            sceneState = 14;
                            break;
                        case 2:
                            sceneState = 15;
                            listLast = 1;
                            // The cursor starts on the current setting, row 0 for sound on and row
                            // 1 for off.
                            menuIndex = soundEnabled ? 0 : 1;
                            break;
                        case 3:
                            sceneState = 16;
                            menuIndex = 0;
                            listLast = 1;
                            break;
                        case 4:
                            sceneState = 17;
                            menuIndex = 0;
                            listLast = 0;
                            break;
                        case 5:
                            // Music is stopped before returning to the title or quitting.
                            if (soundEnabled) {
                                stopMusic();
                            }
                            openWebsite();
                            break;
                        case 6:
                            if (soundEnabled) {
                                stopMusic();
                            }
                            quit = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    if (sceneState == 15) {
                        // sound on / off
                        busy = false;
                        switch (menuIndex) {
                            case 0:
                                // Settings are saved only when the value actually changes, and the
                                // music starts or stops along with it.
                                if (!soundEnabled) {
                                    soundEnabled = true;
                                    playMusic("/res/bg.mid", -1);
                                    saveSettings();
                                }
                                break;
                            case 1:
                                if (soundEnabled) {
                                    stopMusic();
                                    soundEnabled = false;
                                    saveSettings();
                                }
                                break;
                            default:
                                break;
                        }
                        busy = true;
                        menuIndex = 2;
                    } else if (sceneState == 16) {
                        menuIndex = 3;
                    } else if (sceneState == 17) {
                        menuIndex = 4;
                    }
                    sceneState = 11;
                    listLast = 6;
                }
                return;
            }
            if (gameMode != 5) {
                return;
            }
            // In mode 5, back jumps to state 12, and any other key sets creditsSpeed to 3.
            if (absKeyCode == 6) {
                sceneState = 12;
                return;
            }
            creditsSpeed = 3;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

	private int actorX;
	private int actorY;
	private int stepCount;
	private int encounterSteps;
	private int goldWon;
	private boolean savedGameExists;
	private int warpTarget;
	private int checkpointX;
	private int checkpointY;

	/**
	 * 16777215 matches none of the key codes the input handlers test for, so it stands for no key.
	 */
	protected final void keyReleased(final int keyCode) {
		this.absKeyCode = 16777215;
		this.gameAction = 16777215;
		this.creditsSpeed = 0;
	}

	private final void checkConfirmPressed() {
		if (gameAction == DOWN || gameAction == FIRE || absKeyCode == 7)
			confirmPressed = true;
	}
	private boolean crateMoving;
	private boolean stoneMoving;
	private int scriptIndex;

	/**
	 * LEFT moves back and RIGHT moves on, wrapping within 0..selectionMax.
	 */
	private final void moveTargetCursor() {
		switch (gameAction) {
		case LEFT:
			selectionIndex--;
			if (selectionIndex < 0) {
				selectionIndex = selectionMax;
				return;
			}
			break;
		case RIGHT:
			selectionIndex++;
			if (selectionIndex > selectionMax)
				selectionIndex = 0;
			break;
		}
	}

	private final void updateMenuState() {
		busy = false;
		if (gameAction == FIRE || absKeyCode == 7) {
			switch (screenState) {
			case 25:
				switch (menuIndex) {
				case 0:
					sceneState = 19;
					screenState = 19;
					break;
				case 1:
					sceneState = 13;
					screenState = 13;
					break;
				case 2:
					sceneState = 14;
					screenState = 14;
					break;
				case 3:
					sceneState = 15;
					screenState = 15;
					// Starts the cursor on the current sound setting. listLast 1 allows two
					// choices.
					menuIndex = soundEnabled ? 0 : 1;
					listLast = 1;
					break;
				case 4:
					sceneState = 16;
					screenState = 16;
					loadResource("m");
					// These two sprites are held only while state 16 is shown. The back key sets
					// them to null again.
					images[20] = decodeSprite(5);
					images[21] = decodeSprite(6);
					clearCaches();
					menuIndex = 0;
					listLast = 1;
					break;
				case 5:
					sceneState = 12;
					screenState = 12;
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
						playMusic("/res/bg.mid", -1);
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
				screenState = 19;
			}
		} else if (absKeyCode == 6) {
			sceneState = 19;
			screenState = 19;
			images[20] = null;
			images[21] = null;
			System.gc();
		}
		busy = true;
	}

	private final void advanceScene() {
		if (gameAction == FIRE || absKeyCode == 7) {
			if (!listHasEntries)
				return;
			switch (sceneState) {
			case 35:
			case 44:
			case 53:
				// Each of these states is followed by one state per entry. Choosing the last entry
				// (selectionIndex == selectionMax) returns to state 19.
				screenState = sceneState = sceneState + selectionIndex + 1;
				if (selectionIndex == selectionMax) {
					sceneState = 19;
					screenState = 19;
				}
				return;
			case 38:
			case 39:
			case 42:
			case 47:
			case 48:
			case 51:
				screenState = ++sceneState;
				return;
			case 41:
				// The high 16 bits of an itemList entry select the counter that caps the quantity.
				selectionMax = itemCounts[itemList[listCursor] >> 16];
				screenState = ++sceneState;
				return;
			case 50:
				selectionMax = equipCounts[equipList[listCursor] >> 16];
				screenState = ++sceneState;
				return;
			}
		} else if (absKeyCode == 6)
			switch (sceneState) {
			case 38:
			case 41:
			case 47:
			case 50:
				sceneState = 19;
				screenState = 19;
				listHasEntries = true;
				return;
			case 39:
			case 42:
			case 48:
			case 51:
				// Goes back one step with the cursor reset and then falls into default, which
				// returns.
				screenState = --sceneState;
				selectionIndex = 0;
			default:
				return;
			}
	}

	/**
	 * UP and DOWN step menuIndex and stop at 0 and listLast.
	 */
	private final void stepMenuClamped() {
		switch (gameAction) {
		case UP:
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 0;
				return;
			}
			break;
		case DOWN:
			menuIndex++;
			if (menuIndex > listLast)
				menuIndex = listLast;
			break;
		}
	}

	/**
	 * Same keys as stepMenuClamped, but the index wraps past either end.
	 */
	private final void stepMenuWrapped() {
		switch (gameAction) {
		case UP:
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = listLast;
				return;
			}
			break;
		case DOWN:
			menuIndex++;
			if (menuIndex > listLast)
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
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("pa2", false);
			ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(2));
			DataInputStream input = new DataInputStream(stream);
			int row;
			int col;
			for (row = 0; row < this.platformPositions.length; row++)
				for (col = 0; col < this.platformPositions[0].length; col++)
					this.platformPositions[row][col] = input.readInt();

			for (row = 0; row < this.openedGates.length; row++)
				for (col = 0; col < this.openedGates[0].length; col++)
					this.openedGates[row][col] = input.readBoolean();

			for (row = 0; row < this.openedChests.length; row++)
				for (col = 0; col < this.openedChests[0].length; col++)
					this.openedChests[row][col] = input.readBoolean();

			for (row = 0; row < 4; row++)
				this.questFlags[row] = input.readBoolean();

			this.clearScreen = input.readBoolean();
			this.gameMode = input.readInt();
			this.level2 = input.readInt();
			this.warpTarget = input.readInt();
			this.itemKindCount = input.readInt();
			this.equipKindCount = input.readInt();

			for (row = 0; row < 3; ++row)
				for (col = 0; col < 20; ++col)
					this.heroStats[row][col] = input.readInt();

			for (row = 0; row < 37; ++row)
				this.equipCounts[row] = input.readInt();

			for (row = 0; row < 13; ++row)
				this.itemCounts[row] = input.readInt();

			// This call sits between two reads. Moving it changes when the screen switch happens
			// relative to the fields that follow.
			this.switchScreen(3, 0);
			this.heroWalking = input.readBoolean();
			this.fetchOpcode = input.readBoolean();
			this.platformContact = input.readBoolean();
			this.platformMoving = input.readBoolean();
			this.scriptState = input.readInt();
			this.scriptOpcode = input.readInt();
			this.scriptIndex = input.readInt();
			this.sceneState = input.readInt();
			this.screenState = input.readInt();
			this.money = input.readInt();
			this.encounterSteps = input.readInt();
			this.stepCount = input.readInt();

			for (row = 0; row < 5; row++)
				for (col = 0; col < 7; col++)
					this.scriptTriggers[row][col] = input.readByte();

			for (row = 0; row < 5; row++)
				for (col = 0; col < 7; col++)
					this.actorData[row][col] = input.readInt();

			for (row = 0; row < 6; row++)
				this.stonePositions[row] = input.readInt();

			for (row = 0; row < 8; row++)
				this.cratePositions[row] = input.readInt();

			this.unpackStones();
			this.unpackCrates();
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

			// Column 6 is an index into peopleImages, and -1 means the actor has no sprite.
			for (row = 0; row < 5 && this.actorData[row][0] != 0; ++row) {
				if (this.actorData[row][6] != -1)
					this.peopleImages[this.actorData[row][6]] = this.decodeSprite(this.actorData[row][6]);
			}

			this.clearCaches();
			stream.close();
			input.close();
			store.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			closeStore(store);
		}

	}
	/**
	 * Does nothing until frameCount passes 40.
	 */
	private final void loadSettings() {
		if (this.frameCount > 40) {
			this.switchScreen(2, 1);

			try {
				RecordStore store = RecordStore.openRecordStore("pa2", false);
				// Exactly two records means record 2, the saved game, exists.
				if (store.getNumRecords() == 2)
					this.savedGameExists = true;

				store.closeRecordStore();
			} catch (Exception e) {
			}

			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("pa2", false);
				ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream input = new DataInputStream(stream);
				this.soundEnabled = input.readBoolean();
				input.close();
				stream.close();
				store.closeRecordStore();
				System.gc();
			} catch (Exception e) {
				closeStore(store);
				this.saveSettings();
			}

			if (this.soundEnabled)
				this.playMusic("/res/bg.mid", -1);
		}

	}
	/**
	 * row is 0..2 and col is 0..4, and the same holds for the two tables below.
	 */
	private static int getSkillPower(final int row, final int col) {
		final short[][] table = {{50, 55, 20, 40, 45}, {50, 53, 57, 70, 47}, {55, 20, 60, 46, 50}};
		return table[row][col];
	}

	private static int getSkillCost(final int row, final int col) {
		final short[][] table = {{6, 8, 15, 12, 15}, {5, 8, 10, 12, 16}, {7, 15, 9, 13, 17}};
		return table[row][col];
	}

	private static int getSkillInfo(final int row, final int col) {
		final short[][] table = {{1, 1, 64, 2, 2}, {16, 1, 1, 32, 2}, {1, 48, 1, 2, 2}};
		return table[row][col];
	}

	private int counter;

	private final void teleport() {
		final byte[][] commands = {{2, 1, 0, 17, 23, 2}, {21, 1, 0, 1, 18, 3}, {4, 1, 0, 11, 23, 2}, {7, 3, 0, 3, 22, 0}, {17, 3, 0, 21, 5, 0, 21, 12, 0, 21, 22, 0}, {3, 4, 0, 3, 15, 0, 14, 16, 0, 21, 20, 0, 7, 22, 0}, {21, 9, 0, 21, 14, 0}, {19, 4, 0, 13, 22, 0}, {21, 3, 0, 22, 13, 0, 17, 17, 0, 3, 22, 0, 21, 22, 0}, {1, 21, 3, 20, 23, 2}, {23, 11, 1, 1, 21, 3}, {8, 1, 0, 8, 18, 2}, {1, 21, 3, 17, 23, 2}, {1, 14, 3, 4, 23, 2}, {21, 1, 0, 23, 18, 1}, {9, 18, 2}, {18, 9, 1, 8, 18, 2}, {1, 9, 3, 18, 9, 1, 8, 18, 2}, {1, 9, 3, 18, 9, 1}, {1, 9, 3, 8, 18, 2}};
		// high half of warpTarget is the stage (1-based), low half the entry within it
		final int stage = (warpTarget >> 16) - 1;
		final int offset = (warpTarget & '\uffff') * 3;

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
	private static int getEnemyMaxHp(int stage) {
		stage -= 16;
		final int[] offsets = new int[]{150, 450, 990, 270, 240, 380, 350, 180, 100, 600};

		return offsets[stage];
	}

	private int spawnTimer;
	/**
	 * level2 values outside 4..15 use row 0. column must be 0 or 1.
	 */
	private final int getEnemyType(int column) {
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

	private boolean fetchOpcode;
	/**
	 * There are four slots, and a slot is free while its type byte is 0. When all four are taken
	 * the event is dropped. A type of 0 would look free, and x and y are narrowed to a byte.
	 */
	private final void addPopup(final int type, final int x, final int y) {
		for (int slot = 0; slot < 4; ++slot) {
			if (this.popups[slot][0] == 0) {
				this.popups[slot][0] = (byte) type;
				this.popups[slot][1] = (byte) x;
				this.popups[slot][2] = (byte) y;
				this.walkLocked = true;
				this.sceneState = 0;
				this.screenState = 0;
				return;
			}
		}

	}

	private boolean platformMoving;
	private boolean platformContact;
	private boolean clearScreen;

	/**
	 * Positions off the 16-pixel grid always pass. A tile blocks when its value is at least walkableLimit.
	 * Only the top row and the left column of the footprint are tested, and a width or height
	 * under 16 still tests one tile.
	 */
	private final boolean canMoveTo(final int dx, final int dy, final int width, final int height, final int offset, final int direction) {
		// only checked when aligned to the 16-pixel tile grid
		if (dx % 16 == 0 && dy % 16 == 0) {
			if (dx + offset >= 0 && dx + offset < mapWidth && dy + direction >= 0 && dy + direction < mapHeight) {
				final int tileOffsetX = dx + offset;
				final int tileOffsetY = dy + direction;
				final int tx = tileOffsetX / 16;
				final int ty = tileOffsetY / 16;
				final int sw = width / 16;
				final int sh = height / 16;

				for (int sx = 0; tx + sx < mapWidth / 16; ++sx) {
					if (this.mapTiles[ty][tx + sx] >= this.walkableLimit) return false;
					if (sx + 1 >= sw)
						break;
				}

				for (int sy = 0; ty + sy < mapHeight / 16; ++sy) {
					if (this.mapTiles[ty + sy][tx] >= this.walkableLimit) return false;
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
		warpTarget = 1048576;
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
		this.screenState = 19;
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
		this.equipKindCount = 0;

		for (i = 0; i < this.equipCounts.length; ++i) {
			this.equipCounts[i] = 0;
		}

		for (i = 0; i < this.itemCounts.length; ++i) {
			this.itemCounts[i] = 0;
		}

		this.itemKindCount = 1;
		// Set after the zeroing loop, because the loop would clear it.
		this.itemCounts[0] = 5;
		this.money = 100;
		this.encounterSteps = 20;
		this.walkLocked = false;
		this.confirmPressed = true;
		this.listHasEntries = true;
		this.busy = true;
		this.npcIndex = 0;
		this.platformCount = 0;
		this.platformContact = false;
		this.platformMoving = false;
		this.crateMoving = false;
		this.stoneMoving = false;
		this.stonesEnabled = false;

		for (i = 0; i < this.openedChests.length; ++i) {
			for (int j = 0; j < this.openedChests[0].length; ++j) {
				this.openedChests[i][j] = false;
			}
		}

		for (i = 0; i < this.openedGates.length; ++i) {
			for (int j = 0; j < this.openedGates[0].length; ++j) {
				this.openedGates[i][j] = false;
			}
		}

		for (i = 0; i < this.platformPositions.length; ++i) {
			for (int j = 0; j < this.platformPositions[0].length; ++j) {
				this.platformPositions[i][j] = -1;
			}
		}

		// Only the first entry of these tables is cleared. A 0 there, or -1 in npcs and
		// stonePositions, marks an empty list.
		this.gates[0][0] = 0;
		this.plates[0][0] = 0;
		this.chests[0][0] = 0;

		for (i = 0; i < 5; ++i) {
			this.actorData[i][0] = 0;
			this.scriptTriggers[i][1] = 0;
		}

		this.npcs[0][0] = -1;

		for (i = 0; i < 4; ++i) {
			this.questFlags[i] = false;
		}

		for (i = 0; i < 4; ++i) {
			this.popups[i][0] = 0;
			this.popups[i][3] = 0;
		}

		this.clearActionFlags();
		this.scriptIndex = 0;
		this.fetchOpcode = true;
		this.scriptState = 1;
		this.clearScreen = true;
		this.battleActive = false;
		this.stonePositions[0] = -1;
		this.cratePositions[0] = -1;
		// Runs last so that it uses the final leader position.
		this.updateScrollOffset(this.heroStats[0][16], this.heroStats[0][17]);
		this.updateVisibleTiles(this.heroStats[0][16], this.heroStats[0][17]);
	}

    private int backgroundIndex,
            cursorIndex;
    private int battleCount;

    /**
     * Index must be 0 to 23, or the array access throws.
     */
    private static String getText(int i) {
        return new String[]{
                    "各类物品，价格公道，童叟无欺！",
                    "各种药品，请随便看看。",
                    "旅途辛劳，仅需20文钱就在小店休息了？",
                    "怪物再敢来，我不打的他满脸桃花开,他就不知道花儿为什么这样红！",
                    "最近怪物多了起来啊，是不是怪物也发春？",
                    "我好饿哦~~~~~~要是现在有一个包子就好了。",
                    "你们看到过我的旺才么？我可怜的小心肝到底跑在哪去了？",
                    "村长：取得菩提珠，我就让你们出村。",
                    "村长：自古英雄多少年啊！我不服老也不行了，你们可以出村了。",
                    "我的理想是：天上纷纷掉银票，天下美男都死掉。美女脑子都坏掉，哭着喊着让我抱。",
                    "我的儿子到现在还没有回来，真担心！",
                    "长大以后我也要象哥哥一样，每天都带着二个姐姐。",
                    "冥思山就是从东门出去。",
                    "前面那家伙不知在想些什么，每天都神神秘秘的。",
                    "你身上一半的钱给我，那么就告诉你一个秘密.",
                    "给你说个笑话：0碰见8说，胖就胖呗，还系什么裤腰带啊；2碰见5说，几天没见胸部居然大了这么多？",
                    "南边就是魔窟了，村子里的人都因此离开了这个村子",
                    "反正人也老了，死也要死在生我养我的地方",
                    "郎中说，数到一千只羊可以治失眠。我就照做了，当我数到一百只羊的时候实在困的吃不消，就喝了一杯浓茶，结果我数到二千只羊也没睡着。原来郎中也骗人！",
                    "大哥哥，你真好！",
                    "哇，旺才！太谢谢你们了，这个给你们，一定要收下！",
                    "汪……汪汪……",
                    "我已经暗恋我身后的女人很多年！",
                    "你没钱？我不告诉你！"
                }[i];

    }

    /**
     * 根据当前的宝物数量，初始化出当前有什么宝物。
     */
    private final void rebuildEquipList() {

        // When empty, listHasEntries is cleared and the list is not rebuilt.
        if (equipKindCount == 0) {
            // 一件商品都没有，不该商店吧
            listHasEntries = false;
        } else {
            // 有东西的话，就把所有物品的类型罗列出来
            int index = 0;
            // Types with a nonzero count are packed to the front in ascending order; equipList
            // and equipCounts need at least 37 slots.
            for (int a = 0; a < 37; a++) {
                if (equipCounts[a] != 0) {
                    equipList[index++] = a;
                }
            }
            while (index < 37) {
                // 把剩下的空位补-1
                equipList[index++] = -1;
            }
        }
    }

    private final void rebuildItemList() {
        if (itemKindCount == 0) {
            // 一件宝物都没有，不该药房吧
            listHasEntries = false;
        } else {
            // 有东西的话，就把所有物品的类型罗列出来
            int index = 0;
            for (int a = 0; a < 13; a++) {
                if (itemCounts[a] != 0) {
                    itemList[index++] = a;
                }
            }
            while (index < 13) {
                // 把剩下的空位补-1
                itemList[index++] = -1;
            }
        }
    }

    /**
     * 在指定位置从右向左画出数字，direction为1时在左边多画一个符号，为2时在右边多画一个符号
     */
    private final void drawDigits(int value, int x, int y, int width, int height, int space, int direction) {
        int xOffset = 0;
        // Digits go right to left, each step 8+space pixels; with space 2, value 305 puts 5 at x,
        // 0 at x-10 and 3 at x-20. The do-while draws a single 0 for value 0.
        do {
            // Clip to one 8x8 cell so only one glyph of the digit strip in images[1] shows; digit
            // d sits at strip offset d*8.
            graphics.setClip(x - (xOffset * (8 + space)), y, 8, 8);
            graphics.drawImage(this.images[1], x - ((value % 10) << 3) - (xOffset * (8 + space)), y, 0);
            ++xOffset;
        } while ((value /= 10) != 0);

        // The extra glyphs are strip cell 11 (offset 88), left of the highest digit, or cell 10
        // (offset 80), one step right of x.
        if (direction == 1) {
            graphics.setClip(x - (xOffset * (8 + space)), y, 8, 8);
            graphics.drawImage(this.images[1], x - 88 - (xOffset * (8 + space)), y, 0);
        } else if (direction == 2) {
            graphics.setClip(x + 8 + space, y, 8, 8);
            graphics.drawImage(images[1], x - 80 + 8 + space, y, 0);
        }
    }

    private void openWebsite() {
        String url = "http://wap.gameportal.example";
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when the request throws.
        running = true;
    }

    private int menuState;
    private int speaker;
    private int[][] crates;
    private Image chestImage;
    private boolean scrolling;

    private boolean cratesEnabled, draining;
    private int actedBitmask;
    private int expWon;
    private int[][] actionSlots;

    /**
     * Draws the current gameMode. Besides drawing, this also advances some state: box animation
     * frames, the credits wrap, and calls to runEffectScript and advancePhase. Repaint frequency
     * therefore affects game progress.
     */
    protected final void paint(Graphics g) {
        try {
            if (midlet.quitting) return;
            if (exitRequested) return;
            graphics = g;
            graphics.setFont(font);
            // Modes 1 and 2 draw in 240x320 screen coordinates. All other modes draw into a
            // 176x208 area shifted by (32, 56), which centres it: (240-176)/2 = 32 and (320-208)/2
            // = 56. The reverse translate below must be guarded by the same condition.
            if (gameMode != 1 && gameMode != 2) {
                graphics.translate(32, 56);
            }
            switch (gameMode) {
                case 1:
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(menuImages[8], 32, 58, 0);
                    break;
                case 2:
                    graphics.setClip(0, 0, 240, 320);
                    g.drawImage(menuImages[1], 0, 0, 0);
                    if (sceneState == 11) {
                        // Right-aligns the panel to x 176.
                        int panelX = 176 - menuImages[3].getWidth();
                        g.drawImage(menuImages[3], panelX, 79, 0);
                        graphics.setColor(0);
                        // The clip is one 69x17 window over the menu row menuIndex, with rows 18
                        // px apart. The highlight strip is drawn whole from the top, so only the
                        // selected row shows through. Example: menuIndex 2 gives a clip top of 79
                        // + 36 + 4 = 119.
                        graphics.setClip(panelX + 13, 79 + menuIndex * 18 + 4, 69, 17);
                        graphics.drawImage(menuImages[2], panelX + 13, 79 + 4, 0);
                        if (!savedGameExists) {
                            // The clip set above is still active, so this line at y 109 is only
                            // visible while the second row (menuIndex 1, clip 101..117) is
                            // selected.
                            graphics.drawLine(panelX + 18, 109, panelX + 18 + 60, 109);
                        }
                    } else if (sceneState == 15) {
                        graphics.setClip(0, 0, 240, 320);
                        g.drawImage(menuImages[4], 94, 80 + 160, 0);
                        graphics.fillRect(103, 106 + menuIndex * 17 + 160, 3, 3);
                    } else if (sceneState == 16) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen
                        // midpoint (120, 160).
                        g.drawImage(menuImages[5 + menuIndex], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (sceneState == 17) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        g.drawImage(menuImages[7], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 3:
                    // Only rows tileStartY..tileEndY-1 and columns tileStartX..tileEndX-1 are drawn; the
                    // upper bounds are exclusive. A map cell (col, row) lands at 176 - mapWidth +
                    // offsetX + col*16, and likewise for y with 208 and mapHeight.
                    for (int tileRow = tileStartY; tileRow < tileEndY; tileRow++) {
                        for (int tileCol = tileStartX; tileCol < tileEndX; tileCol++) {
                            graphics.setClip(176 - mapWidth + offsetX + (tileCol << 4), 208 - mapHeight + offsetY + (tileRow << 4), 16, 16);
                            // tileImage is a horizontal strip of 16-px tiles, and tile value
                            // v shows cell v - 1. Example: v = 3 shifts the strip 32 px left under
                            // a 16x16 clip.
                            graphics.drawImage(tileImage, 176 - mapWidth + offsetX + (tileCol << 4) - ((mapTiles[tileRow][tileCol] - 1) << 4), 208 - mapHeight + offsetY + (tileRow << 4), 0);
                        }
                    }
                    graphics.setClip(0, 0, 176, 208);
                    // Up to 8 entries, ended early by -1 in [0]. [1] and [2] are tile coordinates,
                    // and the -4 lifts the sprite.
                    for (int index = 0; index < 8 && npcs[index][0] != -1; index++) {
                        graphics.drawImage(peopleImages[npcs[index][0]], 176 + (npcs[index][1] << 4) - mapWidth + offsetX, 208 + (npcs[index][2] << 4) - mapHeight + offsetY - 4, 0);
                    }
                    if (platformCount != 0) {
                        for (int index = 0; index < platformCount; index++) {
                            int x = 176 + platforms[index][0] - mapWidth + offsetX;
                            int y = 208 + platforms[index][1] - mapHeight + offsetY;
                            // [4] picks the orientation: 0 gives a 30x15 box and 1 gives a 15x30
                            // box. The animation frames in [5] are laid out 15 px apart along the
                            // narrow axis.
                            graphics.setClip(x, y, 30 - platforms[index][4] * 15, 15 + platforms[index][4] * 15);
                            graphics.drawImage(platformImages[platforms[index][4]], x - platforms[index][4] * platforms[index][5] * 15, y - platforms[index][5] * 15 * (1 - platforms[index][4]), 0);
                            // The frame cycles 0, 1, 2 once per paint, so the animation speed
                            // follows the repaint rate.
                            platforms[index][5] = (platforms[index][5] + 1) % 3;
                        }
                    }
                    if (cratesEnabled) {
                        for (int index = 0; index < crates.length; index++) {
                            int x = 176 + crates[index][0] - mapWidth + offsetX;
                            int y = 208 + crates[index][1] - mapHeight + offsetY;
                            // Same scheme as the boxes: [4] = 0 gives 48x16, [4] = 1 gives 16x48,
                            // and frames are 14 px apart.
                            graphics.setClip(x, y, 48 - (crates[index][4] << 5), 16 + (crates[index][4] << 5));
                            graphics.drawImage(crateImages[crates[index][4]], x - 14 * crates[index][5] * crates[index][4], y - crates[index][5] * 14 * (1 - crates[index][4]), 0);
                            // drawMapTiles runs after each block image, so whatever it draws for
                            // that rectangle lies over the block.
                            drawMapTiles(crates[index][0], crates[index][1], crates[index][2], crates[index][3]);
                        }
                    }
                    // The list ends at the first entry with [0] == 0.
                    for (int index = 0; index < chests.length; index++) {
                        if (chests[index][0] == 0) break;
                        int x = 176 + (chests[index][1] << 4) - mapWidth + offsetX;
                        int y = 208 + (chests[index][2] << 4) - mapHeight + offsetY;
                        if (chests[index][4] == 1) {
                            graphics.setClip(x, y, 16, 16);
                            // Unlike map tiles, [5] is the strip cell itself with no -1. Example:
                            // [5] = 2 shifts the strip 32 px.
                            graphics.drawImage(tileImage, x - (chests[index][5] << 4), y, 0);
                        } else if (chests[index][0] == 4) {
                            graphics.setClip(x, y, 16, 16);
                            graphics.drawImage(chestImage, x, y, 0);
                        }
                    }
                    // This builds a reordered copy of stones keyed on y ([1]). Each entry is
                    // inserted just before the first earlier entry with a larger y, or appended
                    // when none is larger. The copy in sorted, not stones, sets the drawing order
                    // below.
                    if (stonesEnabled) {
                        int[][] sorted = new int[stones.length][2];
                        sorted[0][0] = stones[0][0];
                        sorted[0][1] = stones[0][1];
                        for (int x = 1; x < stones.length; x++) {
                            int index = x;
                            for (; index > 0; index--) {
                                if (stones[x][1] < sorted[index - 1][1] && (index == 1 || stones[x][1] >= sorted[index - 2][1])) {
                                    for (int sx = x; sx >= index; sx--) {
                                        sorted[sx][0] = sorted[sx - 1][0];
                                        sorted[sx][1] = sorted[sx - 1][1];
                                    }
                                    sorted[index - 1][0] = stones[x][0];
                                    sorted[index - 1][1] = stones[x][1];
                                    break;
                                }
                            }
                            if (index == 0) {
                                sorted[x][0] = stones[x][0];
                                sorted[x][1] = stones[x][1];
                            }
                        }
                        graphics.setClip(0, 0, 176, 208);
                        for (int x = 0; x < stones.length; x++) {
                            int x2 = 176 + sorted[x][0] - mapWidth + offsetX;
                            int y2 = 208 + sorted[x][1] - mapHeight + offsetY - 8;
                            graphics.drawImage(stoneImage, x2, y2, 0);
                        }
                        for (int x = 0; x < stones.length; x++) {
                            drawMapTiles(sorted[x][0], sorted[x][1], 16, 16);
                        }
                    }
                    for (int index = 0; index < 3; index++) {
                        // Heroes with [14] == 0 are skipped. [16] and [17] are already screen
                        // positions, so only offsetX and offsetY are added. [18] selects the 16-px
                        // frame column.
                        if (heroStats[index][14] == 0) continue;
                        graphics.setClip(heroStats[index][16] + offsetX, heroStats[index][17] + offsetY - 16, 16, 28);
                        graphics.drawImage(images[5 + index], heroStats[index][16] + offsetX - (heroStats[index][18] << 4), heroStats[index][17] + offsetY - 16, 0);
                    }
                    // Only the first stones entry that overlaps hero 0's 16x16 box is redrawn, on
                    // top of the hero. Both sides of the test use positions without
                    // offsetX/offsetY, so they stay comparable.
                    if (stonesEnabled) {
                        for (int index = 0; index < stones.length; index++) {
                            int x2 = 176 + stones[index][0] - mapWidth;
                            int y2 = 208 + stones[index][1] - mapHeight;
                            if (rectsOverlap(x2, y2 - 16, heroStats[0][16], heroStats[0][17], 16, 16, 16, 16)) {
                                graphics.setClip(x2 + offsetX, y2 - 16 + offsetY, 16, 16);
                                graphics.drawImage(stoneImage, x2 + offsetX, y2 - 8 + offsetY, 0);
                                break;
                            }
                        }
                    }
                    // This undoes the map-to-screen transform (x + mapWidth - 176). Starting 16 px
                    // above the hero with height 32 covers the 28-px-tall hero sprite.
                    drawMapTiles(heroStats[0][16] + mapWidth - 176, heroStats[0][17] + mapHeight - 208 - 16, 16, 32);
                    // Up to 5 actors, ended by [0] == 0, and only those whose [5] equals level2
                    // are drawn. Type 1 is a still image raised 8 px, type 2 an animated frame;
                    // other types draw nothing.
                    if (actorData[0][0] != 0) {
                        for (int index = 0; index < 5; index++) {
                            if (actorData[index][0] == 0) break;
                            if (actorData[index][5] == level2) {
                                int x2 = (actorData[index][1] << 4) + 176 - mapWidth;
                                int y2 = (actorData[index][2] << 4) + 208 - mapHeight;
                                switch (actorData[index][0]) {
                                    case 1:
                                        graphics.setClip(0, 0, 176, 208);
                                        graphics.drawImage(actorImages[index], x2 + offsetX, y2 + offsetY - 8, 0);
                                        break;
                                    case 2:
                                        setFrame(actorData[index][3], actorData[index][4]);
                                        // setFrame fills frameRect: [0],[1] offset the
                                        // frame, [2],[3] locate it in the sheet, and [4],[5] are
                                        // its size. The +8 centres the frame on the 16-px cell.
                                        int x3 = x2 + offsetX + 8 - frameRect[4] / 2 + frameRect[0];
                                        int y3 = y2 + offsetY + 8 - frameRect[5] / 2 + frameRect[1];
                                        graphics.setClip(x3, y3, frameRect[4], frameRect[5]);
                                        graphics.drawImage(actorImages[index], x3 - frameRect[2], y3 - frameRect[3], 0);
                                        break;
                                }
                            }
                        }
                    }
                    // Once the first entry is non-zero, all four entries are drawn. Cell [0] - 1
                    // of images[19] is shown because of the +16; example: [0] = 1 means no shift.
                    if (popups[0][0] != 0) {
                        for (int index = 0; index < 4; index++) {
                            int x = (popups[index][1] << 4) + 176 - mapWidth + offsetX;
                            int y = (popups[index][2] << 4) + 208 - mapHeight + offsetY;
                            graphics.setClip(x, y, 16, 16);
                            graphics.drawImage(images[19], x - (popups[index][0] << 4) + 16, y, 0);
                        }
                    }
                    // When scriptState is 1, this overlay replaces the sceneState menus for the
                    // frame.
                    if (scriptState == 1) {
                        if (clearScreen) {
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 176, 208);
                            graphics.fillRect(0, 0, 176, 208);
                        }
                        switch (scriptOpcode) {
                            case 21:
                                drawMessage();
                                if (speaker != -1) {
                                    // Values under 30 index peopleImages. From 30 up, the value
                                    // maps to hero sprite images[5 + n - 30], clipped to its first
                                    // 16x28 frame. -1 shows no portrait.
                                    if (speaker < 30) {
                                        graphics.setClip(0, 0, 176, 208);
                                        g.drawImage(peopleImages[speaker], 3, 174, 0);
                                    } else {
                                        graphics.setClip(3, 174, 16, 28);
                                        g.drawImage(images[5 + speaker - 30], 3, 174, 0);
                                    }
                                }
                                break;
                            case 31:
                            case 32:
                            case 45:
                                drawFade();
                                break;
                        }
                    } else {
                        switch (sceneState) {
                            case 15:
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(images[18], 0, 0, 0);
                                graphics.fillRect(9, 26 + menuIndex * 17, 3, 3);
                                break;
                            case 16:
                                graphics.setClip(0, 0, 176, 208);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 176, 208);
                                g.drawImage(images[20 + menuIndex], 0, 0, 0);
                                break;
                            case 20:
                                drawPanel(0, 0, 40, 96);
                                for (int index = 0; index < 5; index++) {
                                    graphics.setClip(8, 8 + (index << 4), 24, 12);
                                    graphics.drawImage(images[10], 8, 8 + (index << 4) - index * 12, 0);
                                }
                                graphics.setColor(14264692);
                                graphics.setClip(0, 0, 176, 208);
                                graphics.drawRect(6, 6 + (menuIndex << 4), 27, 16);
                                break;
                            case 21:
                                drawPanel(0, 0, 176, 208);
                                drawCorners();
                                graphics.setClip(65, 30, 100, 12);
                                // images[12] is a column of 12-px rows, and selectionIndex picks
                                // the row shown through the 100x12 clip.
                                g.drawImage(images[12], 65, 30 - selectionIndex * 12, 0);
                                g.drawImage(images[8], 108, 30, 0);
                                drawDigits(heroStats[selectionIndex][9] + 11, 146, 34, 8, 8, 0, 0);
                                for (int index = 0; index < 9; index++) {
                                    graphics.setClip(10, 48 + (index << 4), 24, 12);
                                    graphics.drawImage(images[13], 10, 48 + (index << 4) - index * 12, 0);
                                }
                                // Each bar pairs a current value with a maximum: [0]/[6], [1]/[7]
                                // and [5]/[8]. [2] and [3] are passed as both, so those bars
                                // always draw full.
                                drawProgressBar(44, 52, 0, heroStats[selectionIndex][0], heroStats[selectionIndex][6], 50, 8);
                                drawDigits(heroStats[selectionIndex][0], 120, 52, 8, 8, 1, 2);
                                drawDigits(heroStats[selectionIndex][6], 156, 52, 8, 8, 1, 0);
                                drawProgressBar(44, 68, 1, heroStats[selectionIndex][1], heroStats[selectionIndex][7], 50, 8);
                                drawDigits(heroStats[selectionIndex][1], 120, 68, 8, 8, 1, 2);
                                drawDigits(heroStats[selectionIndex][7], 156, 68, 8, 8, 1, 0);
                                drawProgressBar(44, 84, 2, heroStats[selectionIndex][2], heroStats[selectionIndex][2], 50, 8);
                                drawDigits(heroStats[selectionIndex][2], 156, 84, 8, 8, 1, 0);
                                drawProgressBar(44, 100, 3, heroStats[selectionIndex][3], heroStats[selectionIndex][3], 50, 8);
                                drawDigits(heroStats[selectionIndex][3], 156, 100, 8, 8, 1, 0);
                                drawProgressBar(44, 116, 4, heroStats[selectionIndex][5], heroStats[selectionIndex][8], 50, 8);
                                drawDigits(heroStats[selectionIndex][5], 156, 116, 8, 8, 1, 0);
                                graphics.setColor(14264692);
                                for (int index = 0; index < 4; index++) {
                                    graphics.setClip(0, 0, 176, 208);
                                    // + binds tighter than <<, so (5 + index) << 4 gives 80, 96,
                                    // 112, 128. Example: index 0 puts the box at y 127.
                                    graphics.drawRect(44, 47 + (5 + index << 4), 120, 14);
                                    // Slots [10..13] hold a row index into images[15], 12 px per
                                    // row; -1 leaves the slot empty.
                                    if (heroStats[selectionIndex][10 + index] != -1) {
                                        graphics.setClip(86, 48 + (5 + index << 4), 48, 12);
                                        g.drawImage(images[15], 86, 48 + (5 + index << 4) - heroStats[selectionIndex][10 + index] * 12, 0);
                                    }
                                }
                                break;
                            case 22:
                                drawSkillPanel();
                                break;
                            case 23:
                                drawEquipList();
                                break;
                            case 24:
                                drawItemList();
                                break;
                            case 25:
                                drawPanel(0, 0, 64, 96);
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(images[17], 0, 0, 0);
                                graphics.setColor(14264692);
                                graphics.drawRect(6, 5 + menuIndex * 14, 51, 14);
                                break;
                            case 26:
                                drawMenu();
                                break;
                            case 27:
                                drawPanel(0, 0, 176, 208);
                                // Heroes are paged two per screen, each 95 px tall. Example:
                                // menuIndex 3 gives (3/2*2)*95 = 190, so row 2 starts at the top
                                // and row 3 follows.
                                int scroll = (menuIndex / 2 << 1) * 95;
                                for (int row = 0; row < 3; row++) {
                                    // break, not continue: the first hero with no HP in [0] or
                                    // with [15] == 0 hides every hero after it.
                                    if (heroStats[row][0] == 0 || heroStats[row][15] == 0) break;
                                    graphics.setClip(10, 20 + row * 95 - scroll, 32, 32);
                                    graphics.drawImage(images[2], 10 - (row << 5), 20 + row * 95 - scroll, 0);
                                    for (int col = 0; col < 2; col++) {
                                        graphics.setClip(10, 60 + (col << 4) + row * 95 - scroll, 24, 12);
                                        graphics.drawImage(images[13], 10, 60 + (col << 4) - col * 12 + row * 95 - scroll, 0);
                                    }
                                    drawProgressBar(44, 64 + row * 95 - scroll, 0, heroStats[row][0], heroStats[row][6], 50, 8);
                                    drawDigits(heroStats[row][0], 120, 64 + row * 95 - scroll, 8, 8, 1, 2);
                                    drawDigits(heroStats[row][6], 156, 64 + row * 95 - scroll, 8, 8, 1, 0);
                                    drawProgressBar(44, 80 + row * 95 - scroll, 1, heroStats[row][1], heroStats[row][7], 50, 8);
                                    drawDigits(heroStats[row][1], 120, 80 + row * 95 - scroll, 8, 8, 1, 2);
                                    drawDigits(heroStats[row][7], 156, 80 + row * 95 - scroll, 8, 8, 1, 0);
                                }
                                graphics.setClip(0, 0, 176, 208);
                                graphics.setColor(14264692);
                                // The highlight moves by menuIndex % 2, matching the two-per-page
                                // scroll above.
                                graphics.drawRect(8, 18 + (menuIndex % 2) * 95, 158, 72);
                                // frameCount % 4 makes the arrow bob 0 to 3 px. menuIndex / 8
                                // picks its 6-px cell, which is cell 0 while menuIndex is below 8.
                                graphics.setClip(85, 196 + frameCount % 4, 6, 4);
                                graphics.drawImage(images[3], 85 - menuIndex / 8*6, 196 + frameCount % 4, 0);
                                break;
                            case 28:
                                drawSkillDescription();
                                break;
                            case 29:
                                drawEquipList();
                                setText(getEquipDescription(equipList[listCursor]));
                                drawWrappedText();
                                break;
                            case 30:
                                drawItemDetail();
                                break;
                            case 34:
                                switch (returnState) {
                                    case 22:
                                        drawSkillPanel();
                                        break;
                                    case 23:
                                        drawEquipList();
                                        break;
                                    case 24:
                                        drawItemList();
                                        break;
                                }
                                drawPanel(56, 90, 64, 28);
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(images[11], 64, 98, 0);
                                break;
                            case 35:
                            case 44:
                            case 53:
                                // This panel is two text lines plus 12 px of padding, anchored to
                                // the bottom edge at 208.
                                drawPanel(0, 208 - (lineHeight << 1) - 12, 176, (lineHeight << 1) + 12);
                                int portrait = 0;
                                // The third option is empty for sceneState 53, so only two choices
                                // show there, while the arrow still uses selectionIndex * 34.
                                String[] options = new String[3];
                                switch (sceneState) {
                                    case 35:
                                        portrait = 7;
                                        options[0] = "\u4e70";
                                        options[1] = "\u5356";
                                        options[2] = "\u5b8c\u6210";
                                        break;
                                    case 44:
                                        portrait = 8;
                                        options[0] = "\u4e70";
                                        options[1] = "\u5356";
                                        options[2] = "\u5b8c\u6210";
                                        break;
                                    case 53:
                                        portrait = 6;
                                        options[0] = "\u597d";
                                        options[1] = "\u4e0d\u597d";
                                        options[2] = "";
                                        break;
                                }
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(peopleImages[portrait], 3, 178, 0);
                                graphics.setColor(16777215);
                                for (int index = 0; index < 3; index++) {
                                    graphics.drawString(options[index], 42 + index * 34, 178, 0);
                                }
                                // The arrow sits 5 px above the option at x 42 + selectionIndex *
                                // 34.
                                graphics.setClip(42 + selectionIndex * 34, 178 - 5, 6, 4);
                                g.drawImage(images[3], 42 + selectionIndex * 34, 178 - 5, 0);
                                break;
                            case 38:
                            case 41:
                                drawItemSellPage();
                                break;
                            case 39:
                            case 42:
                                drawItemSellPage();
                                // The upper 16 bits of an itemList entry are the value passed on.
                                // Example: 0x00050003 passes 5.
                                setText(getItemDescription(itemList[listCursor] >> 16));
                                drawWrappedText();
                                drawCountBar();
                                break;
                            case 40:
                            case 43:
                                drawMessage();
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(peopleImages[7], 3, 178, 0);
                                break;
                            case 47:
                            case 50:
                                drawEquipSellPage();
                                break;
                            case 48:
                            case 51:
                                drawEquipSellPage();
                                // equipList entries are shifted the same way here: the upper 16
                                // bits are passed.
                                setText(getEquipDescription(equipList[listCursor] >> 16));
                                drawWrappedText();
                                drawCountBar();
                                break;
                            case 49:
                            case 52:
                                drawMessage();
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(peopleImages[8], 3, 178, 0);
                                break;
                            case 55:
                                drawMessage();
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(peopleImages[6], 3, 178, 0);
                                break;
                            case 56:
                                drawFade();
                                break;
                            case 57:
                                drawMessage();
                                break;
                            case 58:
                                drawFade();
                                break;
                            case 59:
                                // The panel is sized for five full-width characters plus 16 px of
                                // padding. Changing the text means changing the multiplier.
                                drawPanel(0, 0, 5 * cjkCharWidth + 16, lineHeight + 16);
                                graphics.setClip(0, 0, 176, 208);
                                graphics.setColor(16777215);
                                graphics.drawString("没有记录！", 8, 8, 0);
                                break;
                            case 61:
                                drawMessage();
                                graphics.setClip(0, 0, 176, 208);
                                if (npcs[npcIndex][0] != -1) {
                                    g.drawImage(peopleImages[npcs[npcIndex][0]], 3, 178, 0);
                                }
                                break;
                            case 62:
                                // The width is sized for seven full-width characters, matching the
                                // string below.
                                drawPanel(0, 0, 7 * cjkCharWidth + 16, lineHeight + 16);
                                graphics.setClip(0, 0, 176, 208);
                                graphics.setColor(16777215);
                                graphics.drawString("成功存储记录！", 8, 8, 0);
                                break;
                            case 63:
                                drawPanel(0, 0, 7 * cjkCharWidth + 16, lineHeight + 16);
                                graphics.setClip(0, 0, 176, 208);
                                graphics.setColor(16777215);
                                graphics.drawString("存储记录失败！", 8, 8, 0);
                                break;
                            case 66:
                                drawPanel(0, 208 - lineHeight * 3 - 12, 176, lineHeight * 3 + 12);
                                String[] exchangeAnswers = {"好", "不好"};
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(peopleImages[4], 3, 178, 0);
                                graphics.setColor(16777215);
                                graphics.drawString("给我个包子？", 3, 178 + 24 - lineHeight * 3, 0);
                                for (int index = 0; index < 2; index++) {
                                    graphics.drawString(exchangeAnswers[index], 42 + index * 34, 178 + 24 - lineHeight, 0);
                                }
                                graphics.setClip(42 + selectionIndex * 34, 178 - 5, 6, 4);
                                g.drawImage(images[3], 42 + selectionIndex * 34, 178 - 5, 0);
                                break;
                            case 68:
                                drawPanel(0, 208 - (lineHeight << 1) - 12, 176, (lineHeight << 1) + 12);
                                String[] tradeAnswers = {"好", "不好"};
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(peopleImages[2], 3, 178, 0);
                                graphics.setColor(16777215);
                                for (int index = 0; index < 2; index++) {
                                    graphics.drawString(tradeAnswers[index], 42 + index * 34, 178 + 24 - lineHeight, 0);
                                }
                                graphics.setClip(42 + selectionIndex * 34, 178 - 5, 6, 4);
                                g.drawImage(images[3], 42 + selectionIndex * 34, 178 - 5, 0);
                                break;
                            case 69:
                                drawMessage();
                                break;
                        }
                    }
                    break;
                case 4:
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    g.drawImage(battleImages[26], 0, 48, 0);
                    for (int row = 0; row < 3; row++) {
                        // An enemy row is drawn only when it has a sprite ([3] != -1), a frame
                        // ([2] != -1) and at least 1 in [4]. [4] over [5] feeds its bar.
                        if (enemySlots[row][3] == -1 || enemySlots[row][4] < 1 || enemySlots[row][2] == -1) continue;
                        setFrame(enemySlots[row][3], enemySlots[row][2]);
                        int x2 = enemySlots[row][0] - frameRect[4] / 2 + frameRect[0];
                        int y2 = enemySlots[row][1] - frameRect[5] / 2 + frameRect[1];
                        graphics.setClip(x2, y2, frameRect[4], frameRect[5]);
                        g.drawImage(battleImages[enemySlots[row][3]], x2 - frameRect[2], y2 - frameRect[3], 0);
                        drawProgressBar(enemySlots[row][0] - 12, y2 - 6, 0, enemySlots[row][4], enemySlots[row][5], 24, 6);
                    }
                    switch (sceneState) {
                        case 2:
                            drawCursor();
                            break;
                        case 6:
                            // stepCounter works as a once-flag here: runEffectScript runs every paint
                            // until it returns true, then the increment stops further calls while
                            // sceneState stays 6. State 8 below has no such guard and counts up on
                            // every true result.
                            if (stepCounter == 0 && runEffectScript()) {
                                stepCounter++;
                            }
                            break;
                        case 7:
                            // Together with the check under case 7 in the second switch,
                            // sceneState 7 calls advancePhase once per paint whichever way this
                            // condition falls. That holds only if the first call changes neither
                            // sceneState, enemyTurn nor chosenSkills[actorIndex][0].
                            if (enemyTurn || chosenSkills[actorIndex][0] == 5 || chosenSkills[actorIndex][0] == 8 || chosenSkills[actorIndex][0] == 11 || chosenSkills[actorIndex][0] == 14) break;
                            advancePhase();
                            break;
                        case 9:
                            graphics.setClip(0, 0, 176, 208);
                            // When [2] == 0 the marks go over enemySlots: a cursor if [1] == 0,
                            // otherwise every row with [4] >= 1. When [2] != 0 they go over
                            // heroSprites: every living hero with [15] != 0 if [1] == 1,
                            // otherwise only selectionIndex.
                            if (chosenSkills[actorIndex][2] == 0) {
                                if (chosenSkills[actorIndex][1] == 0) {
                                    drawCursor();
                                } else {
                                    for (int row = 0; row < 3; row++) {
                                        if (enemySlots[row][4] >= 1) {
                                            setFrame(enemySlots[row][3], enemySlots[row][2]);
                                            // frameCount % 2 << 1 makes the marker bob between 0
                                            // and 2 px.
                                            graphics.drawImage(battleImages[9], enemySlots[row][0] - 6, enemySlots[row][1] - frameRect[5] / 2 - 20 - (frameCount % 2 << 1), 0);
                                        }
                                    }
                                }
                            } else if (chosenSkills[actorIndex][1] == 1) {
                                for (int row = 0; row < 3; row++) {
                                    if (heroStats[row][0] >= 1 && heroStats[row][15] != 0) {
                                        setFrame(13 + row, heroSprites[row][2]);
                                        graphics.drawImage(battleImages[9], heroSprites[row][0] - 6, heroSprites[row][1] - frameRect[5] / 2 - 20 - (frameCount % 2 << 1), 0);
                                    }
                                }
                            } else {
                                setFrame(13 + selectionIndex, heroSprites[selectionIndex][2]);
                                graphics.drawImage(battleImages[9], heroSprites[selectionIndex][0] - 6, heroSprites[selectionIndex][1] - frameRect[5] / 2 - 20 - (frameCount % 2 << 1), 0);
                            }
                            break;
                        case 10:
                            graphics.setClip(0, 0, 176, 208);
                            setFrame(13 + selectionIndex, heroSprites[selectionIndex][2]);
                            graphics.drawImage(battleImages[9], heroSprites[selectionIndex][0] - 6, heroSprites[selectionIndex][1] - frameRect[5] / 2 - 20, 0);
                            break;
                    }
                    for (int index = 0; index < 3; index++) {
                        if (heroSprites[index][2] == -1 || heroStats[index][15] == 0) continue;
                        setFrame(13 + index, heroSprites[index][2]);
                        int x3 = heroSprites[index][0] - frameRect[4] / 2 + frameRect[0];
                        int y3 = heroSprites[index][1] - frameRect[5] / 2 + frameRect[1];
                        graphics.setClip(x3, y3, frameRect[4], frameRect[5]);
                        g.drawImage(battleImages[13 + index], x3 - frameRect[2], y3 - frameRect[3], 0);
                        // Bars are hidden for the acting hero while sceneState is 6.
                        if (!(actorIndex == index && sceneState == 6)) {
                            drawProgressBar(heroSprites[index][0] - 12, y3 - 6, 0, heroStats[index][0], heroStats[index][6], 24, 6);
                            drawProgressBar(heroSprites[index][0] - 12, y3, 1, heroStats[index][1], heroStats[index][7], 24, 6);
                        }
                    }
                    switch (sceneState) {
                        case 1:
                            int x4 = 104;
                            int y4 = 54;
                            graphics.setClip(0, 0, 176, 208);
                            setFrame(13 + actorIndex, heroSprites[actorIndex][2]);
                            graphics.drawImage(battleImages[9], heroSprites[actorIndex][0] - 6, heroSprites[actorIndex][1] - frameRect[5] / 2 - 20 - (frameCount % 2 << 1), 0);
                            g.drawImage(battleImages[7], 104, 54, 0);
                            // The four cursor spots are top, left, right and bottom. Any other
                            // menuIndex leaves the cursor at 104,54.
                            switch (menuIndex) {
                                case 0:
                                    y4 = 47;
                                    x4 = 114;
                                    break;
                                case 1:
                                    x4 = 97;
                                    y4 = 65;
                                    break;
                                case 2:
                                    x4 = 131;
                                    y4 = 65;
                                    break;
                                case 3:
                                    y4 = 81;
                                    x4 = 114;
                                    break;
                            }
                            graphics.drawImage(battleImages[0], x4, y4, 0);
                            break;
                        case 3:
                            drawSkillPanel();
                            break;
                        case 4:
                            drawItemList();
                            break;
                        case 7:
                        case 21:
                            if (enemyTurn || chosenSkills[actorIndex][0] == 5 || chosenSkills[actorIndex][0] == 8 || chosenSkills[actorIndex][0] == 11 || chosenSkills[actorIndex][0] == 14) {
                                advancePhase();
                            }
                            break;
                        case 8:
                            if (runEffectScript()) {
                                stepCounter++;
                            }
                            break;
                        case 11:
                            drawItemList();
                            drawPanel(56, 90, 64, 28);
                            graphics.setClip(0, 0, 176, 208);
                            g.drawImage(images[11], 64, 98, 0);
                            break;
                        case 12:
                            drawSkillPanel();
                            drawPanel(56, 90, 64, 28);
                            graphics.setClip(0, 0, 176, 208);
                            g.drawImage(images[11], 64, 98, 0);
                            break;
                        case 13:
                        case 15:
                            drawMenu();
                            break;
                        case 14:
                            drawSkillDescription();
                            break;
                        case 16:
                            drawItemDetail();
                            break;
                        case 22:
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(65535);
                            graphics.drawString("逃跑成功！", 0, 135, 0);
                            break;
                        case 23:
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(16711680);
                            graphics.drawString("逃跑失败！", 0, 135, 0);
                            break;
                        case 24:
                            // The sign of damagePopup[2] selects id 2 when positive, otherwise id 1,
                            // and the magnitude is what gets shown. Example: -35 draws 35 with id
                            // 1; 0 draws 0 with id 1.
                            int signGlyph = damagePopup[2] > 0 ? 2 : 1;
                            int amount;
                            amount = damagePopup[2] > 0 ? damagePopup[2] : -damagePopup[2];
                            // Values 6 and 8 draw one number at damagePopup[0]. Value 7 repeats it
                            // over the same targets that case 9 marks. Any other value draws
                            // nothing.
                            if (actorActions[actorIndex][0] == 6 || actorActions[actorIndex][0] == 8) {
                                drawNumber(amount, damagePopup[0], damagePopup[1], signGlyph);
                            } else if (actorActions[actorIndex][0] == 7) {
                                if (chosenSkills[actorIndex][1] == 1) {
                                    if (!enemyTurn) {
                                        if (chosenSkills[actorIndex][2] == 0) {
                                            for (int slot = 0; slot < 3; slot++) {
                                                if (enemySlots[slot][4] < 1) continue;
                                                drawNumber(amount, enemySlots[slot][0], damagePopup[1], signGlyph);
                                            }
                                        } else {
                                            for (int slot = 0; slot < 3; slot++) {
                                                if (heroStats[slot][0] < 1 || heroStats[slot][15] == 0) continue;
                                                drawNumber(amount, heroSprites[slot][0], damagePopup[1], signGlyph);
                                            }
                                        }
                                    } else {
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (heroStats[slot][0] < 1 || heroStats[slot][15] == 0) continue;
                                            drawNumber(amount, heroSprites[slot][0], damagePopup[1], signGlyph);
                                        }
                                    }
                                } else {
                                    drawNumber(amount, damagePopup[0], damagePopup[1], signGlyph);
                                }
                            }
                            break;
                        case 26:
                            graphics.setClip(0, 0, 176, 208);
                            graphics.drawImage(battleImages[10], 94, 112, 0);
                            graphics.setColor(16711680);
                            graphics.drawString("胜败乃兵家常事，", 0, 118, 0);
                            graphics.drawString("请大侠重新来过！", 0, 135, 0);
                            break;
                        case 27:
                            int actedCount = 0;
                            int slot = 0;
                            // Counts the set bits among the low three of actedBitmask; the
                            // do-while visits bits 0, 1 and 2. Example: 0b101 gives 2, so the box
                            // grows 24 px.
                            do {
                                actedCount += actedBitmask >> slot & 1;
                            } while (++slot != 3);
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(13149293);
                            graphics.fillRect(48, 64, 81, 37 + actedCount * 12);
                            graphics.setColor(0);
                            graphics.drawRect(47, 63, 82, 38 + actedCount * 12);
                            graphics.setClip(64, 64, 48, 12);
                            graphics.drawImage(battleImages[12], 64, 64, 0);
                            // The 48x24 clip at y 76 over a sheet drawn at y 64 shows sheet rows 1
                            // and 2, which are 12 px each.
                            graphics.setClip(48, 76, 48, 24);
                            graphics.drawImage(battleImages[12], 48, 64, 0);
                            drawDigits(goldWon, 118, 80, 8, 8, 1, 0);
                            drawDigits(expWon, 118, 92, 8, 8, 1, 0);
                            int row = 0;
                            int hero = 0;
                            do {
                                // A continue inside a do-while jumps to the loop condition, so
                                // ++hero still runs for unset bits. Each set bit s of actedBitmask
                                // adds one row, taken from sheet row 3 + s (offset -s*12 - 36) and
                                // stacked downward in row order.
                                if ((actedBitmask >> hero & 1) != 1) continue;
                                graphics.setClip(48, 100 + row * 12, 72, 12);
                                graphics.drawImage(battleImages[12], 48, 100 + row * 12 - hero * 12 - 36, 0);
                                ++row;
                            } while (++hero != 3);
                            break;
                    }
                    break;
                case 5:
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(creditsImages[0], 0, 0, 0);
                    String[] credits = new String[]{
                            "发行公司", "北辰游戏", "", "开发公司", "青木互动", "", "艺术总监", "kira",
                            "", "技术总监", "ben", "dax", "", "策划", "陈一凡", "", "美工", "mono"
                    };
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(65535);
                    // Eighteen lines 20 px apart scroll up by stepCounter.
                    for (int index = 0; index < 18; index++) {
                        graphics.drawString(credits[index], 6, 208 - stepCounter + index * 20, 0);
                    }
                    // Past 568 the last line, at 208 - 569 + 340 = -21, has fully left the top, so
                    // the scroll restarts.
                    if (stepCounter > 568) {
                        stepCounter = 0;
                    }
                    break;
            }
            // The translation is removed and the clip widened before frameOverlay is drawn, so
            // frameOverlay is placed in screen coordinates and lies over the game area.
            if (gameMode != 1 && gameMode != 2) {
                graphics.translate(-32, -56);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(frameOverlay, 0, 0, 0);
            }
        } catch (Exception ex) {
            // An exception skips the rest of the frame, including the reverse translate and the
            // frameOverlay draw.
            ex.printStackTrace();
        }
    }

    /**
     * loopCount is set to -1 before the thread starts, so this assignment cannot overwrite a value
     * the thread sets. n is not read.
     */
    private void playMusic(String string, int n) {
        soundFile = string;
        loopCount = -1;
        new MusicThread(this).start();
    }

    /**
     * On deviceAvailable this restarts the canvas's own player field, not the player argument. A
     * failing start is ignored, and other events do nothing.
     */
    public final void playerUpdate(Player player, String string, Object object) {
        if (string == "deviceAvailable") {
            try {
                this.player.start();
                return;
            } catch (Exception exception) {
                return;
            }
        }
    }

  private int viewWidth;
  private int viewHeight;
  private int messageOffset;
  private int[][] menuTable;
  private int stoneDirection;
  private int stoneIndex;
  private boolean[][] tileFlags;
  private int platformDirection;
  private int platformIndex;
  private int[][] npcPositions;
  private Graphics offscreenGraphics;
  private boolean frozen;
  private int crateDirection;
  private int crateIndex;

  public final boolean run() {
    running = true;
    long lastFrame = 0L;
    while (running && !this.quit) {
      if (!midlet.paused) {
        if (this.quit) {
          return true;
        }
        long now;
        // Updates run at most once every frameDelay ms (50, so up to 20 a second), and the loop
        // spins between them without sleeping. While frozen, the update and the repaint are
        // skipped but the timer keeps moving.
        if ((now = System.currentTimeMillis()) >= frameDelay + lastFrame) {
          lastFrame = now;
          if (!frozen) {
            // frameCount wraps to 0 after 99999999, so it never overflows.
            frameCount = frameCount < 99999999 ? frameCount + 1 : 0;
            switch (gameMode) {
              case 1:
                loadSettings();
                break;
              case 2:
                switch (sceneState) {
                  case 14:
                    // Loading needs savedGameExists; without it, state 11 takes over.
                    if (!savedGameExists) {
                      sceneState = 11;
                      screenState = 11;
                      break;
                    }
                    switchScreen(0, 2);
                    loadResources();
                    resetState();
                    loadGameState();
                    break;
                  case 18:
                    switchScreen(0, 2);
                    gameMode = 3;
                    resetState();
                    loadResources();
                    switchScreen(3, 0);
                    break;
                  default:
                    break;
                }
                break;
              case 3:
                {
                  // A running script takes over mode 3: no state below updates while scriptState
                  // is 1.
                  if (scriptState == 1) {
                    runScript();
                    break;
                  }
                  switch (sceneState) {
                    case 12:
                      releaseImages();
                      // Battle images are dropped before leaving for mode 2.
                      for (int index = 0; index < 5; index++) {
                        battleImages[index] = null;
                      }
                      switchScreen(2, 3);
                      break;
                    case 13:
                      screenState = 0;
                      // State 62 follows a successful save and 63 a failed one.
                      if (saveGame()) {
                        sceneState = 62;
                        screenState = 62;
                        break;
                      }
                      sceneState = 63;
                      screenState = 63;
                      break;
                    case 14:
                      screenState = 0;
                      if (!savedGameExists) {
                        sceneState = 59;
                        screenState = 59;
                        break;
                      }
                      switchScreen(0, 3);
                      loadGameState();
                      sceneState = 19;
                      screenState = 19;
                      break;
                    case 19:
                      {
                        // The camera is recentred on the hero every frame, before input is read.
                        updateScrollOffset(heroStats[0][16], heroStats[0][17]);
                        updateVisibleTiles(heroStats[0][16], heroStats[0][17]);
                        if (!walkLocked) {
                          // Each walking frame moves 4 pixels and advances the frame within the
                          // direction's group of four: 0–3 for direction 0, 4–7 for 1, 8–11 for 2
                          // and 12–15 for 3. The walk ends when the frame wraps to a multiple of
                          // 4, after four frames or 16 pixels, one tile.
                          if (heroWalking) {
                            switch (heroStats[0][19]) {
                              case 0:
                                heroStats[0][18] = (heroStats[0][18] + 1) % 4;
                                heroStats[0][17] += 4;
                                break;
                              case 1:
                                heroStats[0][18] = (heroStats[0][18] + 1) % 4 + 4;
                                heroStats[0][16] -= 4;
                                break;
                              case 2:
                                heroStats[0][18] = (heroStats[0][18] + 1) % 4 + 8;
                                heroStats[0][17] -= 4;
                                break;
                              case 3:
                                heroStats[0][18] = (heroStats[0][18] + 1) % 4 + 12;
                                heroStats[0][16] += 4;
                                break;
                              default:
                                break;
                            }
                            if (heroStats[0][18] % 4 == 0) {
                              heroWalking = false;
                            }
                          } else if (heroStats[0][18] % 4 == 0) {
                            // The first press in a new direction only turns the hero: the frame base
                            // is direction × 4, e.g. 2 × 4 = 8 for up. A step needs a second press
                            // while already facing that way.
                            keys: switch (gameAction) {
                              case UP:
                                if (heroStats[0][18] != 8) {
                                  heroStats[0][18] = 8;
                                  heroStats[0][19] = 2;
                                  break;
                                }
                                // Screen position plus mapWidth - 176 and mapHeight - 208 gives map
                                // pixels, and / 16 gives the tile, offset by one toward the step.
                                // Tiles below walkableLimit are walkable. Tiles walkableLimit and
                                // walkableLimit + 1 are not walkable for the hero, but platforms
                                // may slide over them.
                                if (mapTiles[(heroStats[0][17] + mapHeight - 208) / 16 - 1][(heroStats[0][16] + mapWidth - 176) / 16] < walkableLimit && !platformMoving) {
                                  startUpward();
                                  platformContact = false;
                                  break;
                                }
                                if (platformCount > 0 && !platformMoving) {
                                  for (int index = 0; index < platformCount; index++) {
                                    // The probe is an 8×4 strip starting 12 pixels above heroY.
                                    // Meeting a platform there lets the hero step onto it and
                                    // records which one.
                                    if (rectsOverlap(heroStats[0][16] + mapWidth - 176, heroStats[0][17] + mapHeight - 208 - 8 - 4,
                                        platforms[index][0], platforms[index][1], 8, 4, platforms[index][2], platforms[index][3])) {
                                      startUpward();
                                      platformContact = true;
                                      platformIndex = index;
                                      break keys;
                                    }
                                  }
                                }
                                // Getting here means the adjacent tile is not walkable and no
                                // platform lies ahead. If the hero last stepped onto a platform,
                                // the blocked push becomes a slide of that platform in the facing
                                // direction.
                                if (platformContact) {
                                  platformContact = false;
                                  platformMoving = true;
                                  platformDirection = 2;
                                }
                                break;
                              case LEFT:
                                if (heroStats[0][18] != 4) {
                                  heroStats[0][18] = 4;
                                  heroStats[0][19] = 1;
                                  break;
                                }
                                if (mapTiles[(heroStats[0][17] + mapHeight - 208) / 16][(heroStats[0][16] + mapWidth - 176) / 16 - 1] < walkableLimit && !platformMoving) {
                                  startLeftward();
                                  platformContact = false;
                                  break;
                                }
                                if (platformCount > 0 && !platformMoving) {
                                  for (int index = 0; index < platformCount; index++) {
                                    if (rectsOverlap(heroStats[0][16] + mapWidth - 176 - 8 - 4, heroStats[0][17] + mapHeight - 208,
                                        platforms[index][0], platforms[index][1], 4, 8, platforms[index][2], platforms[index][3])) {
                                      startLeftward();
                                      platformContact = true;
                                      platformIndex = index;
                                      break keys;
                                    }
                                  }
                                }
                                if (platformContact) {
                                  platformContact = false;
                                  platformMoving = true;
                                  platformDirection = 1;
                                }
                                break;
                              case RIGHT:
                                if (heroStats[0][18] != 12) {
                                  heroStats[0][18] = 12;
                                  heroStats[0][19] = 3;
                                  break;
                                }
                                if (mapTiles[(heroStats[0][17] + mapHeight - 208) / 16][(heroStats[0][16] + mapWidth - 176) / 16 + 1] < walkableLimit && !platformMoving) {
                                  startRightward();
                                  platformContact = false;
                                  break;
                                }
                                if (platformCount > 0 && !platformMoving) {
                                  for (int index = 0; index < platformCount; index++) {
                                    if (rectsOverlap(heroStats[0][16] + mapWidth - 176 + 24 + 4, heroStats[0][17] + mapHeight - 208,
                                        platforms[index][0], platforms[index][1], 4, 8, platforms[index][2], platforms[index][3])) {
                                      startRightward();
                                      platformContact = true;
                                      platformIndex = index;
                                      break keys;
                                    }
                                  }
                                }
                                if (platformContact) {
                                  platformContact = false;
                                  platformMoving = true;
                                  platformDirection = 3;
                                }
                                break;
                              case DOWN:
                                if (heroStats[0][18] != 0) {
                                  heroStats[0][18] = 0;
                                  heroStats[0][19] = 0;
                                  break;
                                }
                                if (mapTiles[(heroStats[0][17] + mapHeight - 208) / 16 + 1][(heroStats[0][16] + mapWidth - 176) / 16] < walkableLimit && !platformMoving) {
                                  startDownward();
                                  platformContact = false;
                                  break;
                                }
                                if (platformCount > 0 && !platformMoving) {
                                  for (int index = 0; index < platformCount; index++) {
                                    if (rectsOverlap(heroStats[0][16] + mapWidth - 176, heroStats[0][17] + mapHeight - 208 + 24 + 4,
                                        platforms[index][0], platforms[index][1], 8, 4, platforms[index][2], platforms[index][3])) {
                                      startDownward();
                                      platformContact = true;
                                      platformIndex = index;
                                      break keys;
                                    }
                                  }
                                }
                                if (platformContact) {
                                  platformContact = false;
                                  platformMoving = true;
                                  platformDirection = 0;
                                }
                                break;
                              default:
                                break;
                            }
                          }
                        }
                        // Platform being pushed by the hero
                        if (platformMoving) {
                          // A dx or dy of 20 or -4 has two uses. The full value probes the tile
                          // the leading edge enters: at x = 32, (32 + 20) / 16 is column 3 to the
                          // right and (32 - 4) / 16 is column 1 to the left. dx % 16 is the
                          // 4-pixel step per frame, so one tile takes four frames.
                          int vertical = 0;
                          int dx = 0;
                          int dy = 0;
                          switch (platformDirection) {
                            case 0:
                              dy = 20;
                              vertical = 1;
                              break;
                            case 1:
                              dx = -4;
                              vertical = 0;
                              break;
                            case 2:
                              dy = -4;
                              vertical = 1;
                              break;
                            case 3:
                              dx = 20;
                              vertical = 0;
                              break;
                            default:
                              break;
                          }
                          // A platform moves only across its long side. One wider than tall can be
                          // pushed only up or down; any other, square included, only left or
                          // right. A push along the wrong axis is refused at once.
                          boolean canPush = vertical == (platforms[platformIndex][2] > platforms[platformIndex][3] ? 1 : 0);
                          if (canPush) {
                            int platformX = platforms[platformIndex][0];
                            int platformY = platforms[platformIndex][1];
                            int platformWidth = platforms[platformIndex][2];
                            int platformHeight = platforms[platformIndex][3];
                            boolean free;
                            check: {
                              // Obstacles are checked only while the platform sits exactly on the
                              // 16-pixel grid. Between grid points the slide always continues, so
                              // a started step always completes its tile.
                              if (platformX % 16 == 0 && platformY % 16 == 0) {
                                if (platformX + dx >= 0 && platformX + dx <= mapWidth
                                    && platformY + dy >= 0 && platformY + dy <= mapHeight) {
                                  int column = (platformX + dx) / 16;
                                  int row = (platformY + dy) / 16;
                                  int columns = platformWidth / 16;
                                  int rows = platformHeight / 16;
                                  int offset = 0;
                                  while (column + offset < mapWidth / 16) {
                                    // Each destination cell must hold exactly walkableLimit or
                                    // walkableLimit + 1. Only the top row and the left column of
                                    // the shifted footprint are scanned.
                                    if (mapTiles[row][column + offset] < walkableLimit
                                        || mapTiles[row][column + offset] > walkableLimit + 1) {
                                      free = false;
                                      break check;
                                    }
                                    if (++offset >= columns) {
                                      break;
                                    }
                                  }
                                  offset = 0;
                                  while (row + offset < mapHeight / 16) {
                                    if (mapTiles[row + offset][column] < walkableLimit
                                        || mapTiles[row + offset][column] > walkableLimit + 1) {
                                      free = false;
                                      break check;
                                    }
                                    if (++offset >= rows) {
                                      break;
                                    }
                                  }
                                  free = true;
                                } else {
                                  free = false;
                                }
                              } else {
                                free = true;
                              }
                            }
                            canPush = free;
                          }
                          // Overlap with other platforms is also tested only on the grid, using
                          // the pushed platform's own size one step ahead.
                          if (canPush && platforms[platformIndex][0] % 16 == 0 && platforms[platformIndex][1] % 16 == 0) {
                            for (int other = 0; other < platformCount; other++) {
                              if (other != platformIndex && rectsOverlap(platforms[platformIndex][0] + dx % 16,
                                  platforms[platformIndex][1] + dy % 16, platforms[other][0], platforms[other][1],
                                  platforms[platformIndex][2], platforms[platformIndex][3], platforms[other][2], platforms[other][3])) {
                                canPush = false;
                                break;
                              }
                            }
                          }
                          // A blocked platform leaves platformContact set, so the hero still
                          // counts as standing on it and the next push into a wall starts it
                          // again.
                          if (!canPush) {
                            platformContact = true;
                            platformMoving = false;
                          } else {
                            // The hero's screen position moves with the platform. Only a block
                            // ends the slide, so the platform keeps travelling, carrying the hero,
                            // until something stops it.
                            platforms[platformIndex][0] += dx % 16;
                            platforms[platformIndex][1] += dy % 16;
                            heroStats[0][16] += dx % 16;
                            heroStats[0][17] += dy % 16;
                          }
                        }
                        // Crate being pushed, or a push starting
                        if (crateMoving) {
                          int vertical = 0;
                          int dx = 0;
                          int dy = 0;
                          switch (crateDirection) {
                            case 0:
                              dy = 20;
                              vertical = 1;
                              break;
                            case 1:
                              dx = -4;
                              vertical = 0;
                              break;
                            case 2:
                              dy = -4;
                              vertical = 1;
                              break;
                            case 3:
                              dx = 20;
                              vertical = 0;
                              break;
                            default:
                              break;
                          }
                          boolean canPush;
                          // Crates follow the same axis rule as platforms; canMoveTo is consulted on
                          // every frame of the slide.
                          if (canPush = vertical == (crates[crateIndex][2] > crates[crateIndex][3] ? 1 : 0)) {
                            canPush = canMoveTo(crates[crateIndex][0], crates[crateIndex][1],
                                crates[crateIndex][2], crates[crateIndex][3], dx, dy);
                          }
                          // Overlap with other crates and with stones is tested only on the grid,
                          // once per tile.
                          if (crates[crateIndex][0] % 16 == 0 && crates[crateIndex][1] % 16 == 0) {
                            if (canPush) {
                              for (int other = 0; other < crates.length; other++) {
                                if (other != crateIndex && rectsOverlap(crates[crateIndex][0] + dx % 16,
                                    crates[crateIndex][1] + dy % 16, crates[other][0], crates[other][1],
                                    crates[crateIndex][2], crates[crateIndex][3], crates[other][2], crates[other][3])) {
                                  canPush = false;
                                  break;
                                }
                              }
                            }
                            if (canPush && stonesEnabled) {
                              for (int stone = 0; stone < stones.length; stone++) {
                                if (rectsOverlap(crates[crateIndex][0] + dx % 16, crates[crateIndex][1] + dy % 16,
                                    stones[stone][0], stones[stone][1], crates[crateIndex][2], crates[crateIndex][3],
                                    stones[stone][2], stones[stone][3])) {
                                  canPush = false;
                                  break;
                                }
                              }
                            }
                          }
                          if (!canPush) {
                            packCrates();
                            crateMoving = false;
                            walkLocked = false;
                          } else {
                            // A crate does not stop at the next grid cell. It keeps sliding 4
                            // pixels a frame until blocked, with the camera following.
                            // crates[i][5] flips between 0 and 1 on each step.
                            crates[crateIndex][0] += dx % 16;
                            crates[crateIndex][1] += dy % 16;
                            crates[crateIndex][5] = (crates[crateIndex][5] + 1) % 2;
                            updateScrollOffset(crates[crateIndex][0] - mapWidth + 176, crates[crateIndex][1] - mapHeight + 208);
                            updateVisibleTiles(crates[crateIndex][0] - mapWidth + 176, crates[crateIndex][1] - mapHeight + 208);
                          }
                        } else if (cratesEnabled && heroWalking) {
                          int heroX = heroStats[0][16] + mapWidth - 176;
                          int heroY = heroStats[0][17] + mapHeight - 208;
                          // Steps are 4 pixels, so a coordinate of 4 mod 8 means the hero is
                          // partway into a tile. Only then is the 16×16 hero box tested against
                          // each crate, and the push takes the hero's facing.
                          if (heroX % 8 == 4 || heroY % 8 == 4) {
                            for (int crate = 0; crate < crates.length; crate++) {
                              if (rectsOverlap(heroX, heroY, crates[crate][0], crates[crate][1], 16, 16,
                                  crates[crate][2], crates[crate][3])) {
                                crateMoving = true;
                                crateIndex = crate;
                                crateDirection = heroStats[0][19];
                                stepHero();
                                break;
                              }
                            }
                          }
                        }
                        // Stone being pushed, or a push starting
                        if (stoneMoving) {
                          int dx = 0;
                          int dy = 0;
                          switch (stoneDirection) {
                            case 0:
                              dy = 20;
                              break;
                            case 1:
                              dx = -4;
                              break;
                            case 2:
                              dy = -4;
                              break;
                            case 3:
                              dx = 20;
                              break;
                            default:
                              break;
                          }
                          // Stones have no axis rule and can be pushed in any direction.
                          boolean canPush = canMoveTo(stones[stoneIndex][0], stones[stoneIndex][1], stones[stoneIndex][2],
                              stones[stoneIndex][3], dx, dy);
                          if (stones[stoneIndex][0] % 16 == 0 && stones[stoneIndex][1] % 16 == 0) {
                            if (canPush) {
                              for (int other = 0; other < stones.length; other++) {
                                if (other != stoneIndex && rectsOverlap(stones[stoneIndex][0] + dx % 16,
                                    stones[stoneIndex][1] + dy % 16, stones[other][0], stones[other][1],
                                    stones[stoneIndex][2], stones[stoneIndex][3], stones[other][2], stones[other][3])) {
                                  canPush = false;
                                  break;
                                }
                              }
                            }
                            if (canPush && cratesEnabled) {
                              for (int crate = 0; crate < crates.length; crate++) {
                                if (rectsOverlap(stones[stoneIndex][0] + dx % 16, stones[stoneIndex][1] + dy % 16,
                                    crates[crate][0], crates[crate][1], stones[stoneIndex][2], stones[stoneIndex][3],
                                    crates[crate][2], crates[crate][3])) {
                                  canPush = false;
                                  break;
                                }
                              }
                            }
                          }
                          if (!canPush) {
                            stoneMoving = false;
                            walkLocked = false;
                          } else {
                            stones[stoneIndex][0] += dx % 16;
                            stones[stoneIndex][1] += dy % 16;
                            // A stone moves exactly one tile per push. Once it is back on the
                            // 16-pixel grid, packStones runs and input unlocks.
                            if (stones[stoneIndex][0] % 16 == 0 && stones[stoneIndex][1] % 16 == 0) {
                              packStones();
                              stoneMoving = false;
                              walkLocked = false;
                            }
                          }
                        } else if (stonesEnabled && heroWalking) {
                          int heroX = heroStats[0][16] + mapWidth - 176;
                          int heroY = heroStats[0][17] + mapHeight - 208;
                          if (heroX % 8 == 4 || heroY % 8 == 4) {
                            for (int stone = 0; stone < stones.length; stone++) {
                              if (rectsOverlap(heroX, heroY, stones[stone][0], stones[stone][1], 16, 16,
                                  stones[stone][2], stones[stone][3])) {
                                stoneMoving = true;
                                stoneIndex = stone;
                                stoneDirection = heroStats[0][19];
                                stepHero();
                                break;
                              }
                            }
                          }
                        }
                        // Pressure plates: pressed while a stone, crate or the hero stands on them
                        for (int plate = 0; plate < plates.length; plate++) {
                          boolean pressed = false;
                          if (plates[plate][0] == 0) {
                            break;
                          }
                          if (stonesEnabled) {
                            // plates[][1] and plates[][2] are the tile column and row, shifted by
                            // 4 into pixels. Stones are tested as 16×16 whatever their size,
                            // crates at their own size, and the hero as 16×16 at map pixels. Each
                            // loop stops at the first covering piece.
                            for (int stone = 0; stone < stones.length && !(pressed = rectsOverlap(plates[plate][1] << 4,
                                plates[plate][2] << 4, stones[stone][0], stones[stone][1], 16, 16,
                                16, 16)); stone++) {}
                          }
                          if (cratesEnabled && !pressed) {
                            for (int crate = 0; crate < crates.length && !(pressed = rectsOverlap(plates[plate][1] << 4,
                                plates[plate][2] << 4, crates[crate][0], crates[crate][1], 16, 16,
                                crates[crate][2], crates[crate][3])); crate++) {}
                          }
                          if (!pressed) {
                            pressed = rectsOverlap(plates[plate][1] << 4, plates[plate][2] << 4,
                                heroStats[0][16] + mapWidth - 176,
                                heroStats[0][17] + mapHeight - 208, 16, 16, 16, 16);
                          }
                          // The tile and plates[][0] both get 12 or 13 every frame, so a plate
                          // releases as soon as nothing covers it. plates[][0] == 0 ends the list,
                          // and this write never puts 0 back.
                          mapTiles[plates[plate][2]][plates[plate][1]] = pressed ? (byte) 13 : (byte) 12;
                          plates[plate][0] = pressed ? (byte) 13 : (byte) 12;
                        }
                        // Gates open when all of their linked plates are pressed
                        for (int gate = 0; gate < gates.length && gates[gate][0] != 0; gate++) {
                          if (gates[gate][0] != 3) {
                            boolean open = true;
                            int shift = 0;
                            int plate = gates[gate][1] & 0xf;
                            do {
                              open &= plates[plate][0] == 13;
                              shift++;
                            } while ((plate = gates[gate][1] >> (shift << 2) & 0xf) > 0);
                            if (open) {
                              gates[gate][0] = 1;
                              mapTiles[gates[gate][3]][gates[gate][2]] = 14;
                              mapTiles[gates[gate][3] - 1][gates[gate][2]] = 15;
                            } else {
                              gates[gate][0] = 2;
                              mapTiles[gates[gate][3]][gates[gate][2]] = 22;
                              mapTiles[gates[gate][3] - 1][gates[gate][2]] = 16;
                            }
                          }
                        }
                        int event = 0;
                        // There are at most five events, and type -1 ends the list. Event tiles
                        // are converted to screen coordinates to match the hero's screen position.
                        // Only the first overlapping event acts.
                        while (event < 5 && mapEvents[event][0] != -1) {
                          int eventX = (mapEvents[event][2] << 4) - mapWidth + 176;
                          int eventY = (mapEvents[event][3] << 4) - mapHeight + 208;
                          byte eventWidth = mapEvents[event][6];
                          byte eventHeight = mapEvents[event][7];
                          if (!rectsOverlap(heroStats[0][16], heroStats[0][17], eventX, eventY, 16, 16, eventWidth, eventHeight)) {
                            event++;
                            continue;
                          }
                          // Type 0 shows a message, ends the walk at the facing's frame base and
                          // moves the hero 4 pixels back against the facing direction.
                          if (mapEvents[event][0] == 0) {
                            sceneState = 57;
                            screenState = 57;
                            setMessage(getText(mapEvents[event][1]));
                            heroWalking = false;
                            heroStats[0][18] = heroStats[0][19] << 2;
                            switch (heroStats[0][19]) {
                              case 0:
                                heroStats[0][17] -= 4;
                                break;
                              case 1:
                                heroStats[0][16] += 4;
                                break;
                              case 2:
                                heroStats[0][17] += 4;
                                break;
                              case 3:
                                heroStats[0][16] -= 4;
                                break;
                              default:
                                break;
                            }
                          } else {
                            sceneState = 58;
                            screenState = 58;
                            // Any other type warps. warpTarget holds [4] in the high 16 bits and
                            // [5] in the low 16.
                            warpTarget = mapEvents[event][4] << 16 | mapEvents[event][5];
                          }
                          break;
                        }
                        // Random encounters and MP regeneration while walking
                        if (level2 <= 15 && level2 != 12 && !heroWalking && (!platformContact && !platformMoving)
                            && (heroStats[0][16] != checkpointX || heroStats[0][17] != checkpointY)) {
                          stepCount++;
                          checkpointX = heroStats[0][16];
                          checkpointY = heroStats[0][17];
                          // On every third step (1, 4, 7, ...) each of the three members gains one
                          // point of [1], capped at [7].
                          if (stepCount % 3 == 1) {
                            for (int member = 0; member < 3; member++) {
                              heroStats[member][1] = heroStats[member][1] >= heroStats[member][7]
                                  ? heroStats[member][7] : heroStats[member][1] + 1;
                            }
                          }
                          // Reaching encounterSteps starts a random battle, with all arguments -1,
                          // and resets the count. Items 10 and 11 move this threshold.
                          if (stepCount >= encounterSteps) {
                            startBattle(-1, -1, -1);
                            switchScreen(4, 3);
                            stepCount = 0;
                          }
                        }
                        if (!heroWalking) {
                          int heroX = heroStats[0][16] + mapWidth - 176;
                          int heroY = heroStats[0][17] + mapHeight - 208;
                          // There are at most five triggers, and [1] == 0 ends the list. A trigger
                          // fires only on map [2] and only while the hero stands still. Type 1
                          // needs the exact tile [3], [4]; type 2 needs any overlap with a box [5]
                          // by [6] tiles.
                          for (int trigger = 0; trigger < 5 && scriptTriggers[trigger][1] != 0; trigger++) {
                            if (scriptTriggers[trigger][2] == level2) {
                              switch (scriptTriggers[trigger][1]) {
                                case 1:
                                  if (heroX == scriptTriggers[trigger][3] << 4
                                      && heroY == scriptTriggers[trigger][4] << 4) {
                                    scriptState = 1;
                                    runScript();
                                  }
                                  break;
                                case 2:
                                  if (rectsOverlap(heroX, heroY, scriptTriggers[trigger][3] << 4,
                                      scriptTriggers[trigger][4] << 4, 16, 16,
                                      scriptTriggers[trigger][5] << 4, scriptTriggers[trigger][6] << 4)) {
                                    scriptState = 1;
                                    runScript();
                                  }
                                  break;
                                default:
                                  break;
                              }
                            }
                          }
                        }
                        break;
                      }
                    case 31:
                      {
                        int effect;
                        int cost;
                        // Bits 4–7 of getSkillInfo give the effect, and 0 means the skill cannot be
                        // used here. The cost must not exceed heroStats[actor][1], which pays it.
                        // Effects 1 and 2 add power to [0], capped at [6], for the chosen target
                        // or for all three slots. Effects 3 and 4 raise [2] or [3] by power
                        // percent: 50 with power 20 becomes 50 × 120 / 100 = 60, truncated.
                        if ((effect = getSkillInfo(actorIndex, skillChoices[actorIndex][0]) >> 4 & 0xf) > 0
                            && (cost = getSkillCost(actorIndex, skillChoices[actorIndex][0])) <= heroStats[actorIndex][1]) {
                          heroStats[actorIndex][1] -= cost;
                          int power = getSkillPower(actorIndex, skillChoices[actorIndex][0]);
                          if (effect == 1) {
                            heroStats[skillChoices[actorIndex][1]][0] += power;
                            if (heroStats[skillChoices[actorIndex][1]][0] > heroStats[skillChoices[actorIndex][1]][6]) {
                              heroStats[skillChoices[actorIndex][1]][0] = heroStats[skillChoices[actorIndex][1]][6];
                            }
                          } else if (effect == 2) {
                            for (int member = 0; member < 3; member++) {
                              heroStats[member][0] += power;
                              if (heroStats[member][0] > heroStats[member][6]) {
                                heroStats[member][0] = heroStats[member][6];
                              }
                            }
                          } else if (effect == 3) {
                            heroStats[skillChoices[actorIndex][1]][2] = heroStats[skillChoices[actorIndex][1]][2]
                                * (100 + power) / 100;
                          } else if (effect == 4) {
                            heroStats[skillChoices[actorIndex][1]][3] = heroStats[skillChoices[actorIndex][1]][3]
                                * (100 + power) / 100;
                          }
                          sceneState = 22;
                          screenState = 22;
                          menuIndex = 0;
                          selectionIndex = actorIndex;
                          listLast = heroStats[actorIndex][4] - 1;
                          selectionMax = partySize() - 1;
                          break;
                        }
                        sceneState = 34;
                        screenState = 34;
                        break;
                      }
                    case 32:
                      {
                        int chosen = 0;
                        int seen = 0;
                        // The cursor counts only kinds with a nonzero count, so this finds the
                        // listCursor-th owned kind among 37. If none matches, kind 0 is used.
                        for (int kind = 0; kind < 37; kind++) {
                          if (equipCounts[kind] != 0) {
                            if (seen == listCursor) {
                              chosen = kind;
                              break;
                            }
                            seen++;
                          }
                        }
                        int info;
                        // getEquipInfo holds a 4-bit flag per member: member 0 in bits 28–31, member
                        // 1 in bits 24–27, and so on. A flag of 1 means that member may equip the
                        // item. The low nibble is the party field that serves as the slot.
                        if (((info = getEquipInfo(chosen)) >> 28 - (equipTarget << 2) & 0xf) == 1) {
                          int previous;
                          if ((previous = heroStats[equipTarget][info & 0xf]) != -1) {
                            // getEquipBonus packs two stat changes: an amount in bits 0–7 for the
                            // field named in bits 8–15, and an optional second amount in bits
                            // 16–23 for the field in bits 24–31. The old item's bonus is removed
                            // before the new one is added.
                            int bonus = getEquipBonus(previous);
                            heroStats[equipTarget][bonus >> 8 & 0xff] -= bonus & 0xff;
                            if ((bonus >> 16 & 0xff) > 0) {
                              heroStats[equipTarget][bonus >> 24 & 0xff] -= bonus >> 16 & 0xff;
                            }
                          }
                          int bonus = getEquipBonus(chosen);
                          heroStats[equipTarget][bonus >> 8 & 0xff] += bonus & 0xff;
                          if ((bonus >> 16 & 0xff) > 0) {
                            heroStats[equipTarget][bonus >> 24 & 0xff] += bonus >> 16 & 0xff;
                          }
                          // Only [1] is clamped here, to [7], which the swap may have lowered; [0]
                          // is left as is.
                          heroStats[equipTarget][1] = heroStats[equipTarget][1] > heroStats[equipTarget][7]
                              ? heroStats[equipTarget][7] : heroStats[equipTarget][1];
                          // equipKindCount counts kinds with a nonzero count. It rises when the
                          // returned kind goes from 0 to 1 and falls when the chosen kind reaches
                          // 0. itemKindCount follows the same rule in the shops and exchanges.
                          if (previous != -1) {
                            if (equipCounts[previous] == 0) {
                              equipKindCount++;
                            }
                            equipCounts[previous]++;
                          }
                          equipCounts[chosen]--;
                          if (equipCounts[chosen] == 0) {
                            equipKindCount--;
                          }
                          heroStats[equipTarget][info & 0xf] = chosen;
                          sceneState = 23;
                          screenState = 23;
                          rebuildEquipList();
                          menuIndex = 0;
                          listLast = equipKindCount - 1;
                          listCursor = 0;
                          break;
                        }
                        sceneState = 34;
                        screenState = 34;
                        break;
                      }
                    case 33:
                      {
                        // Items 8 and 12 cannot be used here, and item 9 works only on maps 4 to
                        // 15.
                        if (itemChoices[actorIndex][0] != 8 && itemChoices[actorIndex][0] != 12) {
                          if (itemChoices[actorIndex][0] == 9) {
                            if (3 < level2 && level2 < 16) {
                              teleport();
                              sceneState = 19;
                              screenState = 19;
                              consumeItem();
                              break;
                            }
                            sceneState = 34;
                            screenState = 34;
                            break;
                          }
                          if (itemChoices[actorIndex][0] == 10) {
                            encounterSteps += 5;
                            consumeItem();
                            sceneState = 19;
                            screenState = 19;
                            break;
                          }
                          if (itemChoices[actorIndex][0] == 11) {
                            // Item 10 adds 5 to encounterSteps. Item 11 subtracts 5 but never goes
                            // below 1: 8 becomes 3 and 6 becomes 1.
                            encounterSteps = encounterSteps > 6 ? encounterSteps - 5 : 1;
                            consumeItem();
                            sceneState = 19;
                            screenState = 19;
                            break;
                          }
                          // getItemInfo has a 4-bit flag per target, starting at bits 24–27 for
                          // target 0. The effect packs stat changes the same way as getEquipBonus.
                          // The item is consumed before the effect is applied, and [0] and [1] are
                          // then clamped to [6] and [7].
                          if ((getItemInfo(itemChoices[actorIndex][0]) >> 24 - (itemChoices[actorIndex][1] << 2)
                              & 0xf) == 1) {
                            consumeItem();
                            int effect = getItemEffect(itemChoices[actorIndex][0]);
                            int target = itemChoices[actorIndex][1];
                            adjustStat(target, effect >> 8 & 0xff, effect & 0xff);
                            if ((effect >> 16 & 0xff) > 0) {
                              adjustStat(target, effect >> 24 & 0xff, effect >> 16 & 0xff);
                            }
                            heroStats[target][0] = heroStats[target][0] > heroStats[target][6] ? heroStats[target][6]
                                : heroStats[target][0];
                            heroStats[target][1] = heroStats[target][1] > heroStats[target][7] ? heroStats[target][7]
                                : heroStats[target][1];
                            sceneState = 24;
                            screenState = 24;
                            menuIndex = 0;
                            listCursor = 0;
                            listLast = itemKindCount - 1;
                            rebuildItemList();
                            clearItemChoices();
                            break;
                          }
                          sceneState = 34;
                          screenState = 34;
                          break;
                        }
                        sceneState = 34;
                        screenState = 34;
                        break;
                      }
                    case 36:
                      {
                        int count = 0;
                        // Shift binds looser than + and -, so this is (20 - level2) << 2: map 17
                        // reads bits 12–15 of getItemInfo and map 20 reads bits 0–3. Each entry packs
                        // kind << 16 plus a price that must fit in 16 bits; -1 ends a list shorter
                        // than 13, and selectionMax 999 caps the quantity.
                        int shift = 3 - level2 + 17 << 2;
                        for (int kind = 0; kind < 13; kind++) {
                          if ((getItemInfo(kind) >> shift & 0xf) != 0) {
                            itemList[count++] = (kind << 16) + getItemPrice(0, kind);
                          }
                        }
                        if (count < 13) {
                          itemList[count] = -1;
                        }
                        listCursor = 0;
                        menuIndex = 0;
                        listLast = count - 1;
                        selectionIndex = 0;
                        selectionMax = 999;
                        sceneState = 38;
                        screenState = 38;
                        break;
                      }
                    case 37:
                      openItemSellMenu();
                      break;
                    case 40:
                      {
                        // selection is the quantity; 0 returns to the list with the scroll at the
                        // cursor. The total is quantity times unit price and is charged only if
                        // money covers it. The result message then shows under screenState 61
                        // while state stays here until the message closes.
                        if (pageStart == 0) {
                          if (selectionIndex == 0) {
                            sceneState = 38;
                            screenState = 38;
                            menuIndex = listCursor;
                            selectionIndex = 0;
                            break;
                          }
                          int total;
                          if ((total = selectionIndex * (itemList[listCursor] & 0xffff)) <= money) {
                            if (itemCounts[itemList[listCursor] >> 16] == 0) {
                              itemKindCount++;
                            }
                            money -= total;
                            itemCounts[itemList[listCursor] >> 16] += selectionIndex;
                            setMessage("\u4ea4\u6613\u6210\u529f\uff01");
                          } else {
                            setMessage("\u94f6\u4e24\u4e0d\u8db3\uff01");
                          }
                          screenState = 61;
                        }
                        updateMessage();
                        if (messageDone) {
                          messageDone = false;
                          sceneState = 38;
                          screenState = 38;
                          listCursor = 0;
                          menuIndex = 0;
                          selectionIndex = 0;
                        }
                        break;
                      }
                    case 43:
                      {
                        if (pageStart == 0) {
                          if (selectionIndex == 0) {
                            sceneState = 41;
                            screenState = 41;
                            menuIndex = listCursor;
                            selectionIndex = 0;
                            break;
                          }
                          // Selling pays the listed unit price times the quantity. The kind count
                          // drops when the stock reaches 0.
                          int total = selectionIndex * (itemList[listCursor] & 0xffff);
                          money += total;
                          itemCounts[itemList[listCursor] >> 16] -= selectionIndex;
                          if (itemCounts[itemList[listCursor] >> 16] == 0) {
                            itemKindCount--;
                          }
                          setMessage("\u4ea4\u6613\u6210\u529f\uff01");
                          screenState = 61;
                        }
                        updateMessage();
                        if (messageDone) {
                          messageDone = false;
                          openItemSellMenu();
                        }
                        break;
                      }
                    case 45:
                      {
                        int count = 0;
                        // Same scheme for equipment: (21 - level2) << 2 over 37 kinds, so map 18
                        // reads bits 12–15 of getEquipInfo.
                        int shift = 4 - level2 + 17 << 2;
                        for (int kind = 0; kind < 37; kind++) {
                          if ((getEquipInfo(kind) >> shift & 0xf) != 0) {
                            equipList[count++] = (kind << 16) + getEquipPrice(0, kind);
                          }
                        }
                        if (count < 37) {
                          equipList[count] = -1;
                        }
                        listCursor = 0;
                        menuIndex = 0;
                        listLast = count - 1;
                        selectionIndex = 0;
                        selectionMax = 999;
                        sceneState = 47;
                        screenState = 47;
                        break;
                      }
                    case 46:
                      openEquipSellMenu();
                      break;
                    case 49:
                      {
                        if (pageStart == 0) {
                          if (selectionIndex == 0) {
                            sceneState = 47;
                            screenState = 47;
                            menuIndex = listCursor;
                            selectionIndex = 0;
                            break;
                          }
                          int total;
                          if ((total = selectionIndex * (equipList[listCursor] & 0xffff)) <= money) {
                            if (equipCounts[equipList[listCursor] >> 16] == 0) {
                              equipKindCount++;
                            }
                            money -= total;
                            equipCounts[equipList[listCursor] >> 16] += selectionIndex;
                            setMessage("\u4ea4\u6613\u6210\u529f\uff01");
                          } else {
                            setMessage("\u94f6\u4e24\u4e0d\u8db3\uff01");
                          }
                          screenState = 61;
                        }
                        updateMessage();
                        if (messageDone) {
                          messageDone = false;
                          sceneState = 47;
                          screenState = 47;
                          listCursor = 0;
                          menuIndex = 0;
                          selectionIndex = 0;
                        }
                        break;
                      }
                    case 52:
                      {
                        if (pageStart == 0) {
                          if (selectionIndex == 0) {
                            sceneState = 50;
                            screenState = 50;
                            menuIndex = listCursor;
                            selectionIndex = 0;
                            break;
                          }
                          int total = selectionIndex * (equipList[listCursor] & 0xffff);
                          money += total;
                          equipCounts[equipList[listCursor] >> 16] -= selectionIndex;
                          if (equipCounts[equipList[listCursor] >> 16] == 0) {
                            equipKindCount--;
                          }
                          setMessage("\u4ea4\u6613\u6210\u529f\uff01");
                          screenState = 61;
                        }
                        updateMessage();
                        if (messageDone) {
                          messageDone = false;
                          openEquipSellMenu();
                        }
                        break;
                      }
                    case 54:
                      {
                        // The inn costs 20. Only members with [15] != 0 are restored, [0] to [6]
                        // and [1] to [7]. When money is short, state 55 keeps the message up and
                        // then returns to walking.
                        if (money > 19) {
                          money -= 20;
                          for (int member = 0; member < 3; member++) {
                            if (heroStats[member][15] != 0) {
                              heroStats[member][0] = heroStats[member][6];
                              heroStats[member][1] = heroStats[member][7];
                            }
                          }
                          sceneState = 56;
                          screenState = 56;
                          break;
                        }
                        setMessage("\u94f6\u4e24\u4e0d\u8db3\uff01");
                        sceneState = 55;
                        screenState = 61;
                        break;
                      }
                    case 55:
                      updateMessage();
                      if (messageDone) {
                        messageDone = false;
                        sceneState = 19;
                        screenState = 19;
                      }
                      break;
                    case 56:
                      if (updateFadeTransition()) {
                        sceneState = 19;
                        screenState = 19;
                      }
                      break;
                    case 57:
                      updateMessage();
                      if (messageDone) {
                        messageDone = false;
                        sceneState = 19;
                        screenState = 19;
                      }
                      break;
                    case 58:
                      if (updateFadeTransition()) {
                        sceneState = 19;
                        screenState = 19;
                        stepCounter = 0;
                      }
                      // The map swap happens on the frame when stepCounter equals 8, while the
                      // fade is still running. updateFadeTransition then returns to walking and resets the
                      // counter.
                      if (stepCounter == 8) {
                        switchScreen(3, 3);
                        teleport();
                        updateScrollOffset(heroStats[0][16], heroStats[0][17]);
                        updateVisibleTiles(heroStats[0][16], heroStats[0][17]);
                      }
                      break;
                    case 61:
                      updateMessage();
                      if (messageDone) {
                        messageDone = false;
                        // After an NPC's message, npcs[npcIndex][4] gives the next state. 35 and
                        // 44 open a three-way choice and 53 a two-way one. Values above 100 start
                        // event value - 100 at the tile two rows above the hero.
                        screenState = sceneState = npcs[npcIndex][4];
                        if (sceneState != 35 && sceneState != 44) {
                          if (sceneState == 53) {
                            selectionIndex = 0;
                            selectionMax = 1;
                          } else if (sceneState > 100) {
                            addPopup(sceneState - 100, (heroStats[0][16] + mapWidth - 176) / 16,
                                (heroStats[0][17] + mapHeight - 208) / 16 - 2);
                          }
                        } else {
                          selectionIndex = 0;
                          selectionMax = 2;
                        }
                      }
                      break;
                    case 65:
                      // The exchange needs at least one itemCounts[7]. Confirming trades one of it for
                      // one itemCounts[0].
                      if (itemCounts[7] > 0) {
                        sceneState = 66;
                        screenState = 66;
                        selectionIndex = 0;
                        selectionMax = 1;
                        break;
                      }
                      sceneState = 19;
                      screenState = 19;
                      break;
                    case 66:
                      moveTargetCursor();
                      if (gameAction != FIRE && absKeyCode != 7) {
                        break;
                      }
                      switch (selectionIndex) {
                        case 0:
                          itemCounts[7]--;
                          if (itemCounts[7] == 0) {
                            itemKindCount--;
                          }
                          if (itemCounts[0] == 0) {
                            itemKindCount++;
                          }
                          itemCounts[0]++;
                          setMessage("\u5927\u54e5\u54e5\uff0c\u4f60\u771f\u597d\uff01\u7ed9\u4f60\u4e00\u6839\u8349\u836f\uff01");
                          sceneState = 57;
                          screenState = 57;
                          break;
                        case 1:
                          sceneState = 19;
                          screenState = 19;
                          break;
                        default:
                          break;
                      }
                      break;
                    case 67:
                      sceneState = 68;
                      screenState = 68;
                      selectionIndex = 0;
                      selectionMax = 1;
                      break;
                    case 68:
                      moveTargetCursor();
                      if (gameAction != FIRE && absKeyCode != 7) {
                        break;
                      }
                      switch (selectionIndex) {
                        case 0:
                          // Confirming halves money with integer division, but only when more than
                          // 1 is held. Event 2 starts once that message closes.
                          if (money > 1) {
                            money /= 2;
                            setMessage("\u6211\u5df2\u7ecf\u6697\u604b\u6211\u8eab\u540e\u7684\u5973\u4eba\u5f88\u591a\u5e74\uff01");
                            sceneState = 69;
                            screenState = 69;
                            break;
                          }
                          setMessage("\u7a77\u9b3c\uff01\u6211\u4e0d\u544a\u8bc9\u4f60\uff01");
                          sceneState = 57;
                          screenState = 57;
                          break;
                        case 1:
                          sceneState = 19;
                          screenState = 19;
                          break;
                        default:
                          break;
                      }
                      break;
                    case 69:
                      updateMessage();
                      if (messageDone) {
                        messageDone = false;
                        addPopup(2, (heroStats[0][16] + mapWidth - 176) / 16,
                            (heroStats[0][17] + mapHeight - 208) / 16 - 2);
                      }
                      break;
                    default:
                      // Age the floating popups and drop the ones that have expired
                      if (popups[0][0] != 0) {
                        for (int popup = 0; popup < 4 && popups[popup][0] != 0; popup++) {
                          byte[] entry = popups[popup];
                          entry[3] = (byte) (entry[3] + 1);
                          if (popups[popup][3] == 10) {
                            popups[popup][3] = 0;
                            popups[popup][0] = 0;
                            for (int later = 3; later > popup; later--) {
                              if (popups[later][0] != 0) {
                                for (int field = 0; field < 4; field++) {
                                  popups[popup][field] = popups[later][field];
                                }
                                popups[later][0] = 0;
                                popups[later][3] = 0;
                                popup--;
                                break;
                              }
                            }
                          }
                        }
                        // When the last popup expires, control goes back to a waiting script
                        // (scriptState 4) or to walking, and input unlocks.
                        if (popups[0][0] == 0) {
                          if (scriptState == 4) {
                            scriptState = 1;
                          } else {
                            sceneState = 19;
                            screenState = 19;
                          }
                          walkLocked = false;
                        }
                      }
                      break;
                  }
                  break;
                }
              case 4:
                switch (sceneState) {
                  case 5:
                    // seededRandom(100, ...) below 50 leads to state 22; anything else leads to state
                    // 23.
                    if (seededRandom(100, System.currentTimeMillis()) < 50) {
                      sceneState = 22;
                      screenState = 22;
                      break;
                    }
                    sceneState = 23;
                    screenState = 23;
                    break;
                  case 6:
                    if (stepCounter == 1) {
                      stepCounter = 0;
                      scriptPos = 0;
                      sceneState = 24;
                      screenState = 24;
                      updateActionEffect();
                    }
                    break;
                  case 7:
                    if (stepCounter == 0) {
                      stepCounter++;
                      scriptPos = 0;
                      loadSequence(1);
                      break;
                    }
                    if (stepCounter == 2) {
                      stepCounter++;
                      scriptPos = 0;
                      loadSequence(actorActions[actorIndex][2]);
                      break;
                    }
                    if (stepCounter == 4) {
                      stepCounter = 0;
                      scriptPos = 0;
                      sceneState = 24;
                      screenState = 24;
                      updateActionEffect();
                    }
                    break;
                  case 8:
                    if (stepCounter == 1) {
                      stepCounter = 0;
                      scriptPos = 0;
                      sceneState = 24;
                      screenState = 24;
                      updateActionEffect();
                    }
                    break;
                  case 21:
                    if (stepCounter == 0) {
                      stepCounter++;
                      scriptPos = 0;
                      loadSequence(2);
                      break;
                    }
                    if (stepCounter == 2) {
                      stepCounter++;
                      scriptPos = 0;
                      loadSequence(chosenSkills[actorIndex][0]);
                      break;
                    }
                    if (stepCounter == 4) {
                      stepCounter = 0;
                      scriptPos = 0;
                      sceneState = 24;
                      screenState = 24;
                      updateActionEffect();
                    }
                    break;
                  case 24:
                    updateActionEffect();
                    break;
                  case 25:
                    {
                      // Pick each present enemy's kind and the party member it targets
                      for (int slot = 0; slot < 3; slot++) {
                        if (enemySlots[slot][4] >= 1) {
                          int roll = seededRandom(99, System.currentTimeMillis() * 1000L);
                          int type = enemySlots[slot][3];
                          int variant = 0;
                          // Each row of this table, picked by enemySlots[slot][3] - 16, holds
                          // cumulative roll thresholds, so only types 16 to 25 are valid. With
                          // {50, 100}, a roll below 50 picks the first kind in the matching row
                          // below and 50 or more picks the second. The last threshold is 100, so
                          // the roll must stay below 100 or the index runs past the row.
                          while (roll >= new int[][]{{100}, {100}, {50, 100}, {100},
                              {100}, {100}, {100}, {100}, {100}, {50, 100}}[type - 16][variant]) {
                            variant++;
                          }
                          // Kinds 16 and 17 set enemy[1] to 1 and every other kind sets it to 0.
                          // chosenSkills[][3] takes a fixed value per type from the table.
                          chosenSkills[slot][0] = new int[][]{{9}, {15}, {17, 16}, {9}, {4}, {4},
                              {13}, {3}, {9}, {17, 16}}[type - 16][variant];
                          int[] enemy = chosenSkills[slot];
                          int kind = chosenSkills[slot][0];
                          int ranged = 0;
                          switch (kind) {
                            case 16:
                            case 17:
                              ranged = 1;
                              break;
                            default:
                              break;
                          }
                          enemy[1] = ranged;
                          chosenSkills[slot][2] = 0;
                          chosenSkills[slot][3] = new int[]{21, 32, 40, 25, 23, 30, 27, 22, 20,
                              35}[type - 16];
                          actorActions[slot][0] = 7;
                          // The target search starts at roll % 3 and takes the first member with
                          // heroStats[t][0] above zero and heroStats[t][15] == 1. At least one such member
                          // must exist, or this loop never ends.
                          int target = roll % 3;
                          while (true) {
                            if (heroStats[target][0] > 0 && heroStats[target][15] == 1) {
                              actorActions[slot][1] = target;
                              break;
                            }
                            target = (target + 1) % 3;
                          }
                        }
                      }
                      // The first slot with enemySlots[][4] above zero acts first.
                      for (int slot = 0; slot < 3; slot++) {
                        if (enemySlots[slot][4] > 0) {
                          actorIndex = slot;
                          break;
                        }
                      }
                      sceneState = 21;
                      screenState = 21;
                      enemyTurn = true;
                      break;
                    }
                  case 28:
                    switchScreen(3, 4);
                    sceneState = 19;
                    screenState = 19;
                    // Resetting checkpointX, checkpointY and stepCount keeps the return from counting
                    // as a step or starting another battle at once. Members with [15] != 0 and [0]
                    // at 0 come back with 1.
                    checkpointX = heroStats[0][16];
                    checkpointY = heroStats[0][17];
                    stepCount = 0;
                    escapeBlocked = false;
                    for (int member = 0; member < 3; member++) {
                      if (heroStats[member][15] != 0 && heroStats[member][0] == 0) {
                        heroStats[member][0] = 1;
                      }
                    }
                    goldWon = 0;
                    expWon = 0;
                    enemyTurn = false;
                    // A battle started from a script hands control back to the script.
                    if (scriptState == 4) {
                      scriptState = 1;
                    }
                    if (soundEnabled) {
                      stopMusic();
                      playMusic("/res/bg.mid", -1);
                    }
                    break;
                  case 29:
                    // A lost battle returns to mode 2, dropping battle resources and restarting
                    // the map music.
                    gameMode = 2;
                    releaseImages();
                    switchScreen(2, 4);
                    goldWon = 0;
                    expWon = 0;
                    enemyTurn = false;
                    escapeBlocked = false;
                    if (soundEnabled) {
                      stopMusic();
                      playMusic("/res/bg.mid", -1);
                    }
                    break;
                  default:
                    break;
                }
                break;
              case 5:
                // The transition counter advances 2 + creditsSpeed per frame.
                stepCounter += 2 + creditsSpeed;
                if (sceneState == 12) {
                  switchScreen(2, 5);
                }
                break;
              default:
                break;
            }
            // System.gc runs every tenth frame, about every half second at 50 ms.
            if (frameCount % 10 == 0) {
              System.gc();
            }
            // serviceRepaints waits for the paint, so each frame is drawn before the next update.
            repaint();
            serviceRepaints();
          }
        }
        continue;
      }
      // While main.paused is set, every pass stops the music (when enabled) and calls
      // main.onPaused again. The loop keeps running until the game resumes or quit is set.
      if (soundEnabled) {
        stopMusic();
      }
      midlet.onPaused();
    }
    return this.quit;
  }

    private boolean waitingInput;

    /**
     * Releases the images and state held by oldMode, then loads what newMode needs and
     * records it in gameMode. Mode 3 reads its level from warpTarget and builds the map from the
     * per-level tables below.
     */
    private final void switchScreen(int newMode, int oldMode) {
        // Stays true for the whole switch, through both teardown and loading.
        exitRequested = true;
        if (newMode == 4) {
            // Set before the teardown below runs, because leaving mode 3 checks it to decide
            // whether stonePositions[0] and cratePositions[0] keep their values. A switch from 3 to 4 keeps
            // them; any other switch out of 3 resets them to -1.
            battleActive = true;
        }
        // release the resources of the screen being left
        switch (oldMode) {
            case 5: {
                // Mode 5 only fills creditsImages[0], so only that slot is cleared.
                for (int i = 0; i < 1; i++) {
                    creditsImages[i] = null;
                }
                break;
            }
            case 3: {
                storeOpenedGates();
                packPlatforms();

                for (int i = 0; i < 9; i++) {
                    peopleImages[i] = null;
                }
                // These first-row sentinels make the list loops of the next level see an empty
                // list unless that level fills them again. npcs uses -1; gates,
                // plates and chests use 0.
                npcs[0][0] = -1;
                stonesEnabled = false;
                cratesEnabled = false;
                stones = null;
                crates = null;
                gates[0][0] = 0;

                plates[0][0] = 0;
                platformCount = 0;
                chests[0][0] = 0;
                tileImage = null;
                platformImages[0] = null;
                platformImages[1] = null;
                crateImages[0] = null;
                crateImages[1] = null;
                stoneImage = null;
                chestImage = null;
                // Only a switch into mode 4 skips this reset. battleActive is cleared right after,
                // so the flag holds for one teardown only.
                if (!battleActive) {
                    stonePositions[0] = -1;
                    cratePositions[0] = -1;
                }
                battleActive = false;
                break;
            }
            case 4: {
                for (int i = 0; i < 27; i++) {
                    battleImages[i] = null;
                }
                break;
            }
            case 2: {
                for (int i = 1; i < 8; i++) {
                    menuImages[i] = null;
                }
                break;
            }
            case 1: {
                menuImages[0] = null;
                menuImages[8] = null;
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

        gameMode = newMode;

        switch (newMode) {
            case 1:
                // Mode 1 loads its single image through loadImage instead of loadResource.
                menuImages[8] = loadImage("funline.png");
                break;

            case 2:
                // Every decodeSprite call sits between a loadResource and the following
                // clearCaches. Keep new image loads inside that span.
                loadResource("m");
                for (int m = 1; m < 8; m++) {
                    menuImages[m] = decodeSprite(m);
                }
                clearCaches();
                sceneState = 11;
                menuIndex = 0;
                listLast = 6;
                screenState = 11;
                break;

            case 3:
                // the level number is kept in the high 16 bits
                level2 = warpTarget >> 16;

                switch (level2) {
                    case 1:
                    case 2:
                    case 3:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        tileImage = decodeSprite(0);
                        chestImage = decodeSprite(9);
                        platformImages[0] = decodeSprite(4);
                        platformImages[1] = decodeSprite(5);
                        clearCaches();
                        walkableLimit = 11;
                        break;

                    case 4:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        tileImage = decodeSprite(2);
                        stoneImage = decodeSprite(8);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 21;
                        stonesEnabled = true;
                        // Levels 4 to 8, 10 and 12 pair stones with stoneImage and stonesEnabled =
                        // true. Keep the three together when adding a level.
                        stones = new int[][]{{176, 336, 16, 16, 0, 0}, {304, 160, 16, 16, 0, 0}};
                        break;

                    case 5:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        tileImage = decodeSprite(2);
                        stoneImage = decodeSprite(8);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 21;
                        stonesEnabled = true;
                        stones = new int[][]{{272, 272, 16, 16, 0, 0}, {336, 288, 16, 16, 0, 0}, {112, 320, 16, 16, 0, 0}};
                        break;

                    case 6:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        tileImage = decodeSprite(2);
                        stoneImage = decodeSprite(8);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 21;
                        stonesEnabled = true;
                        stones = new int[][]{{96, 96, 16, 16, 0, 0}, {256, 144, 16, 16, 0, 0}, {272, 160, 16, 16, 0, 0}, {272, 336, 16, 16, 0, 0}, {288, 304, 16, 16, 0, 0}, {64, 304, 16, 16, 0, 0}};
                        break;

                    case 7:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        tileImage = decodeSprite(2);
                        crateImages[0] = decodeSprite(6);
                        crateImages[1] = decodeSprite(7);
                        stoneImage = decodeSprite(8);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 21;
                        // cratesEnabled, both crate images and crates go together in levels
                        // 7, 8 and 11 to 15.
                        cratesEnabled = true;
                        // The fifth value is 0 for 48x16 rows and 1 for 16x48 rows in every
                        // crates table. Keep it in step with the size when adding a row.
                        crates = new int[][]{{192, 288, 48, 16, 0, 0}, {208, 304, 48, 16, 0, 0}};
                        stonesEnabled = true;
                        stones = new int[][]{{224, 320, 16, 16, 0, 0}, {192, 336, 16, 16, 0, 0}};
                        break;

                    case 8:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        tileImage = decodeSprite(2);
                        crateImages[0] = decodeSprite(6);
                        crateImages[1] = decodeSprite(7);
                        stoneImage = decodeSprite(8);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 21;
                        cratesEnabled = true;
                        crates = new int[][]{{32, 176, 48, 16, 0, 0}, {96, 160, 48, 16, 0, 0}, {80, 160, 16, 48, 1, 0}, {144, 128, 16, 48, 1, 0}, {144, 176, 16, 48, 1, 0}};
                        stonesEnabled = true;
                        stones = new int[][]{{272, 240, 16, 16, 0, 0}};
                        break;

                    case 9:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        tileImage = decodeSprite(2);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 21;
                        break;

                    case 10:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        tileImage = decodeSprite(1);
                        stoneImage = decodeSprite(8);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 8;
                        stonesEnabled = true;
                        stones = new int[][]{{176, 96, 16, 16, 0, 0}, {192, 352, 16, 16, 0, 0}};
                        break;

                    case 11:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        tileImage = decodeSprite(1);
                        crateImages[0] = decodeSprite(6);
                        crateImages[1] = decodeSprite(7);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 8;
                        cratesEnabled = true;
                        crates = new int[][]{{32, 160, 48, 16, 0, 0}, {240, 320, 16, 48, 1, 0}};
                        break;

                    case 12:
                        mapHeight = 320;
                        mapWidth = 320;
                        loadResource("map");
                        tileImage = decodeSprite(1);
                        crateImages[0] = decodeSprite(6);
                        crateImages[1] = decodeSprite(7);
                        stoneImage = decodeSprite(8);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 8;
                        cratesEnabled = true;
                        crates = new int[][]{{80, 144, 16, 48, 1, 0}};
                        stonesEnabled = true;
                        stones = new int[][]{{224, 160, 16, 16, 0, 0}};
                        break;

                    case 13:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        tileImage = decodeSprite(1);
                        crateImages[0] = decodeSprite(6);
                        crateImages[1] = decodeSprite(7);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 8;
                        cratesEnabled = true;
                        crates = new int[][]{{64, 176, 16, 48, 1, 0}, {224, 48, 16, 48, 1, 0}, {320, 80, 48, 16, 0, 0}};
                        break;

                    case 14:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        tileImage = decodeSprite(1);
                        crateImages[0] = decodeSprite(6);
                        crateImages[1] = decodeSprite(7);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 8;
                        cratesEnabled = true;
                        crates = new int[][]{{256, 96, 16, 48, 1, 0}, {208, 160, 48, 16, 0, 0}, {320, 96, 48, 16, 0, 0}};
                        break;

                    case 15:
                        mapHeight = 400;
                        mapWidth = 400;
                        loadResource("map");
                        tileImage = decodeSprite(1);
                        crateImages[0] = decodeSprite(6);
                        crateImages[1] = decodeSprite(7);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 8;
                        cratesEnabled = true;
                        crates = new int[][]{{288, 48, 16, 48, 1, 0}, {160, 128, 16, 48, 1, 0}, {240, 288, 16, 48, 1, 0}, {144, 320, 16, 48, 1, 0}, {128, 112, 48, 16, 0, 0}, {256, 112, 48, 16, 0, 0}, {224, 160, 48, 16, 0, 0}, {192, 304, 48, 16, 0, 0}};
                        break;

                    case 16:
                        mapHeight = 320;
                        mapWidth = 320;
                        loadResource("map");
                        tileImage = decodeSprite(0);
                        chestImage = decodeSprite(9);
                        clearCaches();
                        walkableLimit = 11;
                        break;

                    case 17:
                        mapHeight = 320;
                        mapWidth = 320;
                        loadResource("map");
                        tileImage = decodeSprite(3);
                        clearCaches();
                        walkableLimit = 9;

                        byte npcRows17[][] =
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

                        // npcs takes the rows by reference. The {-1, ...} row ends the list
                        // for the sprite loop below, which also stops after 8 rows.
                        System.arraycopy(npcRows17, 0, npcs, 0, npcRows17.length);
                        break;

                    case 18:
                        mapHeight = 320;
                        mapWidth = 320;
                        loadResource("map");
                        tileImage = decodeSprite(3);
                        clearCaches();
                        walkableLimit = 9;

                        byte npcRows18[][] =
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

                        System.arraycopy(npcRows18, 0, npcs, 0, npcRows18.length);

                        if (!questFlags[0]) {
                            // Row 3 is {0, 3, 8, 8, 19}, and its fourth value becomes 7 while
                            // questFlags[0] is false. This is safe because npcRows18 is rebuilt
                            // on every call.
                            npcs[3][3] = 7;
                        }
                        break;

                    case 19:
                        mapHeight = 320;
                        mapWidth = 320;
                        loadResource("map");
                        tileImage = decodeSprite(3);
                        clearCaches();
                        walkableLimit = 9;
                        byte npcRows19[][] =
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

                        System.arraycopy(npcRows19, 0, npcs, 0, npcRows19.length);
                        break;

                    case 20:
                        mapHeight = 320;
                        mapWidth = 320;
                        loadResource("map");
                        tileImage = decodeSprite(3);
                        clearCaches();
                        walkableLimit = 9;
                        byte npcRows20[][] =
                            {
                                {8, 4, 14, 0, 44},
                                {7, 12, 14, 1, 35},
                                {6, 4, 5, 2, 53},
                                {1, 8, 5, 16, 19},
                                {5, 13, 5, 17, 19},
                                {4, 2, 15, 18, 106},
                                {-1, 0, 0, 0, 0}
                            };

                        System.arraycopy(npcRows20, 0, npcs, 0, npcRows20.length);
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

                    // arraycopy copies row references, so mapEvents now points at this call's fresh
                    // exitTable rows. Edits to them, like the level 18 change below, last only
                    // until the next map load.
                    System.arraycopy(exitTable[level2 - 1], 0, mapEvents, 0, exitTable[level2 - 1].length);
                }

                if (level2 == 18 && questFlags[0] == false) {
                    // Level 18 zeroes the first value of its second exit row while questFlags[0]
                    // is false. The party change for level 18 above tests the same flag.
                    mapEvents[1][0] = 0;
                }

                if (level2 >= 4 && level2 <= 8) {
                    byte gateTable[][][] =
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

                    System.arraycopy(gateTable[level2 - 4], 0, gates, 0, gateTable[level2 - 4].length);

                    // Stops at the first row whose first value is 0, or at the end of gates.
                    for (int m = 0; m < gates.length && gates[m][0] != 0; m++) {
                        if (openedGates[level2 - 4][m] == true) {
                            // The lasting flag is openedGates, with one row per level 4..8. The 3
                            // written here only lives in this call's gateTable rows.
                            gates[m][0] = 3;
                            // Value 2 of a gate row is the tile column and value 3 the tile row.
                            // This writes tile 14 at that cell and tile 15 one row above, so the
                            // row value must be at least 1. It depends on mapTiles already being
                            // filled from "md" above.
                            mapTiles[gates[m][3]][gates[m][2]] = 14;
                            mapTiles[gates[m][3] - 1][gates[m][2]] = 15;
                        }
                    }
                }

                if (level2 >= 4 && level2 <= 8) {
                    byte plateTable[][][] =
                        {
                            {{12, 13, 21}, {0, 0, 0}},
                            {{12, 19, 17}, {12, 21, 17}, {12, 7, 18}, {0, 0, 0}},
                            {{12, 15, 9}, {12, 17, 9}, {12, 12, 19}, {12, 11, 21}},
                            {{12, 12, 17}, {12, 12, 19}, {0, 0, 0}},
                            {{12, 20, 21}, {0, 0, 0}}
                        };

                    System.arraycopy(plateTable[level2 - 4], 0, plates, 0, plateTable[level2 - 4].length);
                }

                if (level2 <= 3) {
                    int[][][] platformTable =
                        {
                            {{80, 320, 32, 16, 0, 0}, {208, 272, 32, 16, 0, 2}},
                            {{112, 80, 16, 32, 1, 0}, {96, 176, 16, 32, 1, 1}, {144, 176, 16, 32, 1, 2}, {256, 144, 32, 16, 0, 0}, {288, 144, 32, 16, 0, 1}},
                            {{64, 144, 16, 32, 1, 0}, {96, 256, 16, 32, 1, 1}, {96, 320, 32, 16, 0, 0}, {176, 208, 32, 16, 0, 1}, {240, 304, 32, 16, 0, 2}, {240, 144, 32, 16, 0, 0}}
                        };

                    // Rows hold six ints. The fifth is 0 for a 32x16 box and 1 for a 16x32 box.
                    // platforms takes these fresh rows by reference, so overwriting positions below
                    // does not carry into later calls.
                    System.arraycopy(platformTable[level2 - 1], 0, platforms, 0, platformTable[level2 - 1].length);
                    // 2, 5 or 6 chests for levels 1 to 3.
                    platformCount = platformTable[level2 - 1].length;

                    // saved positions pack x in the high 16 bits and y in the low 16 bits
                    for (int m = 0; m < platformCount && platformPositions[level2 - 1][m] != -1; m++) {
                        // For example, x = 208 and y = 272 are stored as 208 << 16 | 272 =
                        // 13631760. A stored -1 ends the saved list, and the remaining platforms keep
                        // their platformTable positions.
                        platforms[m][0] = platformPositions[level2 - 1][m] >> 16;
                        platforms[m][1] = platformPositions[level2 - 1][m] & 0xffff;
                    }
                }

                if (level2 <= 16) {
                    byte chestTable[][][] =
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

                    System.arraycopy(chestTable[level2 - 1], 0, chests, 0, chestTable[level2 - 1].length);

                    // A row whose first value is 0 ends the list. A level with five real entries
                    // fills every copied row.
                    for (int m = 0; m < chests.length && chests[m][0] != 0; m++) {
                        // openedChests is indexed by level2 itself rather than level2 - 1, so it
                        // needs rows up to 16.
                        if (openedChests[level2][m] == true) {
                            chests[m][0] = 4;
                        }
                    }
                }

                loadResource("f");
                for (int m = 0; m < 8 && npcs[m][0] != -1; m++) {
                    // The first value of an npcs row picks both the peopleImages slot and the
                    // sprite decoded into it.
                    peopleImages[npcs[m][0]] = decodeSprite(npcs[m][0]);
                }

                for (int m = 0; m < 5 && actorData[m][0] != 0; m++) {
                    if (actorData[m][6] != -1) {
                        // A value of -1 here means the actor has no sprite. The loop ends at the
                        // first row whose first value is 0, after at most 5 rows.
                        peopleImages[actorData[m][6]] = decodeSprite(actorData[m][6]);
                    }
                }

                clearCaches();
                unpackStones();
                unpackCrates();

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
                    battleImages[m] = decodeSprite(m);
                }

                for (int i = 0; i < 3 && enemySlots[i][3] != -1; i++) {
                    // Loads extra sprites named by enemySlots[i][3] on top of 0..15. A -1 ends the
                    // list, after at most 3 rows.
                    battleImages[enemySlots[i][3]] = decodeSprite(enemySlots[i][3]);
                }

                if (level2 > 3 && level2 < 10) {
                    // Slot 26 takes sprite 27 for levels 4 to 9 and sprite 26 otherwise. The mode
                    // 4 teardown clears slots 0..26.
                    battleImages[26] = decodeSprite(26 + 1);
                } else {
                    battleImages[26] = decodeSprite(26);
                }

                clearCaches();
                break;

            case 5: {
                // Music is stopped before the "over" resource is loaded.
                stopMusic();

                loadResource("over");
                for (int m = 0; m < 1; m++) {
                    creditsImages[0] = decodeSprite(m);
                }

                clearCaches();
                stepCounter = 0;
                break;
            }

            default:
                break;
        }

        // Reached only if loading finishes. An exception above leaves exitRequested true.
        exitRequested = false;
    }

    private int[][] actorSlots;
    private int turnCount;
    private boolean onGetItem;
    private int battleTimer;
    private int doorTimer;
    private int actionCount;
    private int msgIdx;

    /**
     * Table is rebuilt on every call; valid idx is 0..8.
     */
    private static int getItemEffect(int idx) {
        return new int[]{0x32, 0x78, 0xff, 0x114, 0x132, 0x1ff, 0xff01ff, 0x3c, 50}[idx];
    }

    private final void drawItemList() {
        this.drawPanel(0, 0, 0xb0, 0xd0);
        if (this.itemKindCount == 0) {
            this.graphics.setClip(0, 0, 0xb0, 0xd0);
            this.graphics.setColor(0xffffff);
            this.graphics.drawString("没有物品！", 0x10, 0x10, 0);
            return;
        }
        this.drawPanel(0, 0xb0, 0xb0, 0x20);
        // listCursor / 8 << 3 is the first index of the 8-row page and listCursor % 8 is the
        // highlighted row, e.g. listCursor 10 starts at index 8 and frames row 2 at y 54.
        for (int line = 0; line < 8; line++) {
            if ((listCursor / 8 << 3) + line == 13 || itemList[(listCursor / 8 << 3) + line] == -1) {
                break;
            }
            this.graphics.setClip(0x10, 0x10 + line * 20, 0x30, 0xc);
            // The clip shows one 12-pixel band of the icon strip, shifted up by id * 12.
            this.graphics.drawImage(images[14], 0x10, 0x10 + line * 20 - itemList[(listCursor / 8 << 3) + line] * 12, 0);
            this.drawDigits(itemCounts[itemList[(listCursor / 8 << 3) + line]], 0x9c, 0x14 + line * 20, 8, 8, 1, 1);
        }
        this.graphics.setClip(0, 0, 0xb0, 0xd0);
        this.graphics.setColor(0xd9a974);
        this.graphics.drawRect(0xe, 0xe + listCursor % 8 * 20, 0x98, 0x10);
        this.graphics.drawImage(images[4], 8, 0xb8, 0);
        this.drawDigits(money, 0x9c, 0xbc, 8, 8, 1, 0);
        this.graphics.setClip(0x55, 0xac + frameCount % 4, 6, 4);
        this.graphics.drawImage(images[3], 0x55 - menuIndex / 8 * 6, 0xac + frameCount % 4, 0);
        if (menuIndex > 7 && menuIndex < 8) {
            this.graphics.setClip(0x55, 0xa8 - frameCount % 4, 6, 4);
            this.graphics.drawImage(images[3], 0x4f, 0xa8 - frameCount % 4, 0);
        }
    }

    /**
     * Draws the list, then the description of the item in the acting slot.
     */
    private final void drawItemDetail() {
        this.drawItemList();
        setText(getItemDescription(this.itemChoices[actorIndex][0]));
        this.drawWrappedText();
    }

    /**
     * 13 entries, idx 0..12, one more than getItemPrice's 12 rows.
     */
    private static String getItemDescription(int idx) {
        return new String[]{"\u4F53\u529B+50", "\u4F53\u529B+120", "\u4F53\u529B\u52A0\u6EE1", "\u5185\u529B+20",
                "\u5185\u529B+50",
                "\u5185\u529B\u52A0\u6EE1", "\u4F53\u529B\u548C\u5185\u529B\u5168\u90E8\u52A0\u6EE1", "\u4F53\u529B+60",
                "\u590D\u6D3B\u4E00\u4F4D\u540C\u4F34\u5E76\u4F53\u529B+50", "\u8FD4\u56DE\u8FF7\u5BAB\u5165\u53E3\u5904",
                "\u964D\u4F4E\u9047\u654C\u7387", "\u589E\u52A0\u9047\u654C\u7387", "\u91CD\u8981\u9053\u5177"}[idx];
    }

    private static int getItemPrice(int column, int row) {
        return new int[][]{{0x14, 0xe}, {0x3c, 0x2a}, {0x78, 0x54}, {0x28, 0x1c}, {0x64, 0x46}, {0xc8, 0x8c}, {0x190, 0x118}, {0x1e, 0x15}, {0x12c, 0xd2}, {0x50, 0x38}, {0x12c, 0xd2}, {0x12c, 0xd2}}[row][column];
    }

    private final void openItemSellMenu() {
        if (this.itemKindCount == 0) {
            listHasEntries = false;
            sceneState = 41;
            screenState = 41;
            return;
        }
        int counter = 0;
        for (int item = 0; item < 12; item++) {
            if (itemCounts[item] != 0) {
                // Packs the item id above bit 16 and its second stat column below, e.g. id 2 gives
                // (2 << 16) + 0x54 = 131156; drawItemSellPage splits them back with >> 16 and &
                // 0xffff.
                itemList[counter++] = (item << 16) + getItemPrice(1, item);
            }
        }
        // A -1 marks the end of a short list; a full list of 12 relies on the draw loops' index
        // limit instead.
        if (counter < 12) {
            itemList[counter] = -1;
        }
        listCursor = 0;
        menuIndex = 0;
        listLast = counter - 1;
        selectionIndex = 0;
        if (listLast == -1) {
            listHasEntries = false;
            sceneState = 41;
            screenState = 41;
            return;
        }
        sceneState = 41;
        screenState = 41;
    }

    private final void consumeItem() {
        // No check for a zero count; when a count reaches zero, itemKindCount, the number of kinds
        // held, drops by one.
        itemCounts[this.itemChoices[actorIndex][0]]--;
        if (itemCounts[this.itemChoices[actorIndex][0]] == 0) {
            itemKindCount--;
        }
    }

    private final void drawItemSellPage() {
        this.drawPanel(0, 0, 0xb0, 0xd0);
        if (sceneState == 41 && itemKindCount == 0) {
            this.graphics.setClip(0, 0, 0xb0, 0xd0);
            this.graphics.setColor(0xffffff);
            this.graphics.drawString("没有物品！", 0x10, 0x10, 0);
            return;
        }
        this.drawPanel(0, 0xb0, 0xb0, 0x20);
        for (int line = 0; line < 8; line++) {
            if ((listCursor / 8 << 3) + line >= 12 || itemList[(listCursor / 8 << 3) + line] == -1) {
                break;
            }
            this.graphics.setClip(0x10, 0x10 + line * 20, 0x30, 0xc);
            this.graphics.drawImage(images[14], 0x10, 0x10 + line * 20 - (itemList[(listCursor / 8 << 3) + line] >> 16) * 12, 0);
            this.drawDigits(itemList[(listCursor / 8 << 3) + line] & 0xffff, 0x9c, 0x14 + line * 20, 8, 8, 1, 1);
        }
        this.graphics.setClip(0, 0, 0xb0, 0xd0);
        this.graphics.setColor(0xd9a974);
        this.graphics.drawRect(0xe, 0xe + listCursor % 8 * 20, 0x98, 0x10);
        this.graphics.drawImage(images[4], 8, 0xb8, 0);
        this.drawDigits(money, 0x9c, 0xbc, 8, 8, 1, 0);
    }

    private static int getItemInfo(int idx) {
        return new int[]{0x1111111, 0x1110011, 0x1110001, 0x1111111, 0x1110111, 0x1110011, 0x1110001, 0x1111000, 0x1111111, 0x1111111, 0x1111111, 0x1111111, 0}[idx];
    }

    private void loadResource(String name) {
        try {
            DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/res/" + name + ".png"));
            loadSpriteData(dataIn);
            dataIn.read(cachedBytes);
            dataIn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void initCharacterStats(int charId, int charLevel) {
        // One row per hero level: row = charId * 10 + charLevel, so charId 0..2 and charLevel
        // 0..9. Columns 0-4 go to stats 0-4 and column 5 to stat 8; e.g. hero 1 at level 2 reads
        // row 12, giving stat 0 = 123 and stat 8 = 140.
        int[][] statTable = {{0x64, 0x28, 50, 0x32, 1, 0x28}, {0x6f, 0x2a, 0x35, 0x34, 1, 0x5a}, {0x85, 0x2d, 0x3a, 0x37, 2, 0x8c}, {155, 47, 0x3f, 0x39, 2, 200}, {0xb1, 0x32, 0x43, 0x3c, 3, 280}, {0xc8, 0x35, 0x48, 0x3f, 3, 380}, {0xe0, 0x38, 0x4e, 0x42, 3, 510}, {0xf8, 0x3b, 0x53, 0x45, 4, 0x294}, {0x112, 62, 0x5a, 0x48, 4, 0x35c}, {300, 0x41, 0x63, 0x4b, 5, 0x3b9ac9ff}, {100, 0x32, 0x28, 0x28, 1, 0x28}, {0x6c, 0x35, 0x2b, 0x2a, 2, 0x5a}, {0x7b, 0x39, 0x2e, 0x2d, 2, 0x8c}, {0x8a, 0x3d, 0x32, 0x30, 2, 200}, {154, 65, 0x36, 50, 3, 280}, {0xaa, 0x45, 0x3a, 0x34, 3, 380}, {0xbb, 0x4a, 0x3f, 0x37, 4, 510}, {0xcc, 0x4e, 0x43, 0x39, 4, 0x294}, {0xdd, 0x53, 0x48, 60, 4, 0x35c}, {240, 0x59, 0x4b, 0x41, 5, 0x3b9ac9ff}, {0x6e, 0x2d, 0x2d, 0x2d, 1, 0x28}, {0x76, 0x30, 0x30, 0x2f, 1, 0x5a}, {0x85, 0x34, 0x33, 0x32, 2, 0x8c}, {0x94, 0x38, 0x37, 0x35, 2, 200}, {0xa4, 0x3c, 0x3b, 0x37, 3, 280}, {180, 64, 0x3f, 0x39, 3, 380}, {0xc5, 0x45, 0x44, 60, 3, 510}, {0xd6, 0x49, 0x48, 0x3e, 4, 0x294}, {0xe7, 0x4e, 0x4d, 0x41, 4, 0x35c}, {250, 0x55, 0x50, 70, 5, 0x3b9ac9ff}};
        for (int statIdx = 0; statIdx < 5; statIdx++) {
            heroStats[charId][statIdx] = statTable[charId * 10 + charLevel][statIdx];
        }
        // Stats 6 and 7 take the base values of 0 and 1 before equipment bonuses are added.
        heroStats[charId][6] = heroStats[charId][0];
        heroStats[charId][7] = heroStats[charId][1];
        heroStats[charId][5] = 0;
        heroStats[charId][8] = statTable[charId * 10 + charLevel][5];
        heroStats[charId][9] = charLevel;
        // Only level 0 resets equipment slots 10-13; other levels keep what is already equipped.
        if (charLevel == 0) {
            heroStats[charId][10] = -1;
            heroStats[charId][13] = -1;
            switch (charId) {
                case 0:
                    heroStats[charId][12] = 0;
                    heroStats[charId][11] = 14;
                    break;
                case 1:
                    heroStats[charId][12] = 8;
                    heroStats[charId][11] = 14;
                    break;
                case 2:
                    heroStats[charId][12] = 8;
                    heroStats[charId][11] = 15;
                    break;
                default:
                    break;
            }
        }
        int slotIdx = 0;
        while (slotIdx < 4) {
            int equipIdx = heroStats[charId][10 + slotIdx];
            if (equipIdx != -1) {
                // Packed bonus: low byte is the amount and the next byte the stat index; the upper
                // two bytes are an optional second amount and index. E.g. 0x07020305 adds 5 to
                // stat 3 and 2 to stat 7.
                int packedBonus = getEquipBonus(equipIdx);
                heroStats[charId][packedBonus >> 8 & 0xff] = heroStats[charId][packedBonus >> 8 & 0xff] + (packedBonus & 0xff);
                if ((packedBonus >> 16 & 0xff) > 0) {
                    heroStats[charId][packedBonus >> 24 & 0xff] = heroStats[charId][packedBonus >> 24 & 0xff] + (packedBonus >> 16 & 0xff);
                }

            }
            slotIdx++;
        }
        // Stat 1 is overwritten from stat 7, so a bonus aimed at index 7 carries over and one
        // aimed at index 1 is lost.
        heroStats[charId][1] = heroStats[charId][7];
    }

    /**
     * Target pixel is targetCol * 16 - mapWidth + 176 (likewise rows with 208), e.g. column 20 on
     * a 256-wide map gives 240. X is settled before Y, one 4-pixel step per call, and -1 means
     * already aligned.
     */
    private final int computeScrollDirection(int worldX, int worldY, int targetCol, int targetRow) {
        int scrollDir=0;
        stepDelta[0] = 0;
        stepDelta[1] = 0;
        int delta;
        if (worldX> (targetCol <<4) -mapWidth+176) {
            delta = -4;
            stepDelta[0] = delta;
            // Each direction owns four frames; frameCount % 4 picks one.
            scrollDir=4 + frameCount % 4;
        } else if (worldX < (targetCol <<4) -mapWidth+176) {
            delta = 4;
            stepDelta[0] = delta;
            scrollDir=12 + frameCount % 4;
        } else if (worldY> (targetRow <<4) -mapHeight+208) {
            delta = -4;
            stepDelta[1] = delta;
            scrollDir=8 + frameCount % 4;
        } else if (worldY< (targetRow <<4) -mapHeight+208) {
            delta = 4;
            stepDelta[1] = delta;
            scrollDir=0 + frameCount % 4;
        } else {
            scrollDir=-1;
        }
        return scrollDir;
    }

    /**
     * Reverses packCrates, stopping at the first -1 entry.
     */
    private final void unpackCrates() {
        if (!cratesEnabled) {
            return;
        }
        for (int entityIdx = 0; entityIdx < crates.length; entityIdx++) {
            if (cratePositions[entityIdx] == -1) {
                break;
            }
            crates[entityIdx][0] = cratePositions[entityIdx] >> 16;
            crates[entityIdx][1] = cratePositions[entityIdx] & 0xFFFF;
        }
    }

    /**
     * Packs x into the high 16 bits and y into the low 16, e.g. (5, 12) becomes 0x0005000C. y must
     * stay within 0..65535 or it spills into x, and cratePositions must be at least as long as
     * crates.
     */
    private final void packCrates() {
        if (!cratesEnabled) {
            return;
        }
        for (int entityIdx = 0; entityIdx < crates.length; entityIdx++) {
            cratePositions[entityIdx] = crates[entityIdx][0] << 16 | crates[entityIdx][1];
        }
    }

    /**
     * The write order below is the save format, so reading it back must follow the same order and
     * sizes; any field added, dropped or resized here shifts everything after it. The store must
     * already exist (created with false), otherwise the exception path returns false and nothing
     * is written.
     */
    private final boolean saveGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("pa2", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            storeOpenedGates();
            packPlatforms();
            packStones();
            // Runs before the loop that writes cratePositions, so the saved positions match the current
            // crates.
            packCrates();
            // Every row is written with the length of row 0, so these grids are assumed
            // rectangular.
            for (int packIdx = 0; packIdx < platformPositions.length; packIdx++) {
                for (int statIdx = 0; statIdx < platformPositions[0].length; statIdx++) {
                    out.writeInt(platformPositions[packIdx][statIdx]);
                }

            }
            for (int packIdx = 0; packIdx < openedGates.length; packIdx++) {
                for (int statIdx = 0; statIdx < openedGates[0].length; statIdx++) {
                    out.writeBoolean(openedGates[packIdx][statIdx]);
                }
            }
            for (int packIdx = 0; packIdx < openedChests.length; packIdx++) {
                for (int statIdx = 0; statIdx < openedChests[0].length; statIdx++) {
                    out.writeBoolean(openedChests[packIdx][statIdx]);
                }
            }
            for (int keyIdx = 0; keyIdx < 4; keyIdx++) {
                out.writeBoolean(questFlags[keyIdx]);
            }
            out.writeBoolean(clearScreen);
            out.writeInt(gameMode);
            out.writeInt(level2);
            out.writeInt(warpTarget);
            out.writeInt(itemKindCount);
            out.writeInt(equipKindCount);
            // Fixed counts (3x20 hero stats, 37 and 13 counts, 5x7 grids, 6 equip ids, 8 door
            // entries) mean each array must be at least that large or the save fails with an
            // exception.
            for (int packIdx = 0; packIdx < 3; packIdx++) {
                for (int statIdx = 0; statIdx < 20; statIdx++) {
                    out.writeInt(heroStats[packIdx][statIdx]);
                }
            }
            for (int idx = 0; idx < 37; idx++) {
                out.writeInt(equipCounts[idx]);
            }
            for (int idx = 0; idx < 13; idx++) {
                out.writeInt(itemCounts[idx]);
            }
            out.writeBoolean(heroWalking);
            out.writeBoolean(fetchOpcode);
            out.writeBoolean(platformContact);
            out.writeBoolean(platformMoving);
            out.writeInt(scriptState);
            out.writeInt(scriptOpcode);
            out.writeInt(scriptIndex);
            // A constant 19 is written twice, keeping the slot width fixed for the reader.
            out.writeInt(18+1);
            out.writeInt(18+1);
            out.writeInt(money);
            out.writeInt(encounterSteps);
            out.writeInt(stepCount);
            for (int packIdx = 0; packIdx < 5; packIdx++) {
                for (int idx = 0; idx < 7; idx++) {
                    out.writeByte(scriptTriggers[packIdx][idx]);
                }
            }
            for (int packIdx = 0; packIdx < 5; packIdx++) {
                for (int idx = 0; idx < 7; idx++) {
                    out.writeInt(actorData[packIdx][idx]);
                }
            }

            for (int idx = 0; idx < 6; idx++) {
                out.writeInt(stonePositions[idx]);
            }

            for (int packIdx = 0; packIdx < 8; packIdx++) {
                out.writeInt(cratePositions[packIdx]);
            }


            byte[] data = bytes.toByteArray();
            bytes.close();
            out.close();

            // Record ids start at 1 and saveSettings owns record 1, so the game goes to record 2;
            // when the store holds anything other than exactly two records, the data is appended
            // instead.
            if (store.getNumRecords() == 2) {
                store.setRecord(2, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            this.savedGameExists = true;
            System.gc();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            closeStore(store);
            return false;
        }
    }

    private void saveSettings() {
        RecordStore store = null;
        try {
            // Created on demand; an empty store gets this byte as record 1, otherwise record 1 is
            // overwritten. Failures are dropped silently.
            store = RecordStore.openRecordStore("pa2", true);
            ByteArrayOutputStream outMapVisited1 = null;

            outMapVisited1 = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(outMapVisited1);
            out.writeBoolean(soundEnabled);
            byte[] data = outMapVisited1.toByteArray();
            outMapVisited1.close();
            out.close();
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            closeStore(store);
        }
    }

    // Closes a store left open by a failed read or write; a store that is not open is ignored.
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

	private byte[] dataBuffer;
	private boolean actionDone;
	private int scriptLine;
	private int scriptLineEnd;

	/**
	 * Interprets the event script: runs opcodes from {@code script} until one of them
	 * needs to wait for a later frame.
	 */
	private final void runScript()
	{

		// Each opcode returns either with keepGoing at 0, which ends this call so the opcode
		// waits for a later frame, or with it at 1 to keep going in this call. fetchOpcode set
		// to true makes the next pass read a new opcode from script[scriptIndex].
		int keepGoing;
		int actor;

		int operand;
		int amount;
		int trigger;
		int direction;

		keepGoing = 1;


		while (keepGoing != 0)
		{
			keepGoing = 0;
			// While fetchOpcode is false, the same opcode runs again on the next pass or call.
			// Multi-frame opcodes like walking and fades rely on this.
			if (fetchOpcode)
			{
				fetchOpcode = false;
				scriptOpcode = script[scriptIndex++];
			}

			switch (scriptOpcode)
			{
			// This is a one-frame wait: the next opcode is fetched, but only on the next call.
			case 19:

				fetchOpcode = true;
				continue;
			case 20:

				scriptLine = script[scriptIndex++];
				speaker = getSpeaker(scriptLine);
				setMessage(getLine(scriptLine));
				// scriptLineEnd is the exclusive end index. Operands 4 and 3 show lines 4, 5 and 6.
				scriptLineEnd = scriptLine + script[scriptIndex++];
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 21:

				// The opcode stays current until messageDone is set. Each time it is set, the next line
				// is shown, and after the last line the script moves on in the same call.
				updateMessage();
				if (messageDone)
				{
					scriptLine++;
					messageDone = false;
					if (scriptLine < scriptLineEnd)
					{
						speaker = getSpeaker(scriptLine);
						setMessage(getLine(scriptLine));
						continue;
					}
					keepGoing = 1;
					fetchOpcode = true;
				}
				continue;
			case 22:

				clearScreen = true;
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 23:

				clearScreen = false;
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 24:
				sceneState = 19;
				screenState = 19;
				scriptState = 2;
				fetchOpcode = true;
				continue;
			case 25:

				// The operand is only peeked, so it is read again every frame while the hero
				// walks. It is consumed on arrival.
				actor = script[scriptIndex];
				// The target is the hero 0 position converted to a tile, the inverse of the
				// formula in opcodes 40 and 45.
				if ((direction = computeScrollDirection(heroStats[actor][16], heroStats[actor][17],
						(heroStats[0][16] + mapWidth - 176) / 16, (heroStats[0][17] + mapHeight - 208) / 16)) != -1)
				{
					heroStats[actor][16] += stepDelta[0];
					heroStats[actor][17] += stepDelta[1];
					heroStats[actor][18] = direction;
					heroStats[actor][19] = direction / 4;

				}
				else
				{
					scriptIndex++;

					heroStats[actor][14] = 0;
					keepGoing = 1;
					fetchOpcode = true;
				}
				continue;
			case 26:
				actor = script[scriptIndex++];
				heroStats[actor][16] = heroStats[0][16];
				heroStats[actor][17] = heroStats[0][17];
				heroStats[actor][14] = 1;
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 27:
				actor = script[scriptIndex];
				if ((direction = computeScrollDirection(heroStats[actor][16], heroStats[actor][17], script[scriptIndex + 1], script[scriptIndex + 2])) == -1)
				{
					// On arrival the facing is reset to the base frame of the current direction,
					// [19] * 4.
					heroStats[actor][18] = heroStats[actor][19] << 2;
					scriptIndex += 3;
					keepGoing = 1;
					fetchOpcode = true;
				}
				else
				{
					heroStats[actor][16] += stepDelta[0];
					heroStats[actor][17] += stepDelta[1];
					heroStats[actor][18] = direction;
					heroStats[actor][19] = direction / 4;
					updateScrollOffset(heroStats[actor][16], heroStats[actor][17]);
					updateVisibleTiles(heroStats[actor][16], heroStats[actor][17]);
				}
				continue;
			case 28:

				actor = script[scriptIndex++];
				operand = script[scriptIndex++];
				heroStats[actor][19] = operand;
				heroStats[actor][18] = operand << 2;
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 29:

				trigger = 0;

				while (trigger < 5)
				{
					// A row whose column 1 is 0 counts as a free slot.
					if (!((scriptTriggers[trigger][1] == 0)))
					{
						trigger++;
						continue;
					}

					for (int column = 0; column < 7; column++)
					{
						scriptTriggers[trigger][column] = script[scriptIndex++];
					}
					break;
				}
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 30:

				trigger = 0;
				// The search stops at the first free row, since used rows stay packed at the
				// front.
				while (trigger < 5 && scriptTriggers[trigger][1] != 0)
				{
					for (operand = 0; operand < 7 && scriptTriggers[trigger][operand] == script[scriptIndex + operand]; operand++)
					{
					}

					if (operand == 7)
					{
						// The rows after the match are shifted up and the last row is marked free.
						// Setting trigger to 5 ends the outer search.
						while (trigger < 4)
						{

							for (int column = 0; column < 7; column++)
							{
								scriptTriggers[trigger][column] = scriptTriggers[trigger + 1][column];
							}
							trigger++;
						}
						scriptTriggers[4][1] = 0;
						trigger = 5;
					}
					trigger++;
				}
				// All 7 operand bytes are skipped whether or not a row matched.
				scriptIndex += 7;
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 32:

				// stepCounter counts the frames of the fade. It is 0 only on the first frame and
				// goes back to 0 when the fade ends.
				if (stepCounter == 0)
				{
					resetFade();
				}
				stepCounter++;
				if (fadeInStep())
				{
					keepGoing = 1;
					fetchOpcode = true;
					stepCounter = 0;
				}
				continue;
			case 31:

				if (stepCounter == 0)
				{
					setFullFade();
				}
				stepCounter++;
				if (fadeOutStep())
				{
					keepGoing = 1;
					fetchOpcode = true;
					stepCounter = 0;
				}
				continue;
			case 33:

				if ((direction = computeScrollDirection(actorX, actorY, script[scriptIndex], script[scriptIndex + 1])) == -1)
				{
					scriptIndex += 2;
					keepGoing = 1;
					fetchOpcode = true;
				}
				else
				{
					actorX += stepDelta[0];
					actorY += stepDelta[1];
					updateScrollOffset(actorX, actorY);
					updateVisibleTiles(actorX, actorY);
				}
				continue;
			case 34:

				if ((direction = computeScrollDirection(actorX, actorY, (heroStats[0][16] + mapWidth - 176) / 16, (heroStats[0][17] + mapHeight - 208) / 16)) == -1)
				{
					keepGoing = 1;
					fetchOpcode = true;
				}
				else
				{
					actorX += stepDelta[0];
					actorY += stepDelta[1];
					updateScrollOffset(actorX, actorY);
					updateVisibleTiles(actorX, actorY);
				}
				continue;
			case 35:

				actorX = heroStats[0][16];
				actorY = heroStats[0][17];
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 36:

				actor = script[scriptIndex++];
				operand = script[scriptIndex++];
				heroStats[actor][14] = operand;
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 37:

				actor = script[scriptIndex++];
				heroStats[actor][15] = 1;
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 38:

				actor = script[scriptIndex++];
				heroStats[actor][15] = 0;
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 39:

				scriptState = 4;

				// Java evaluates arguments from left to right, so the three operands are passed in
				// script order.
				startBattle(script[scriptIndex++], script[scriptIndex++], script[scriptIndex++]);

				switchScreen(4, 3);
				fetchOpcode = true;
				continue;
			case 40:

				actor = script[scriptIndex++];
				// This turns tile units into position units, (tile << 4) - mapWidth + 176. For
				// tile 5 and mapWidth 176 the result is 80.
				heroStats[actor][16] = (script[scriptIndex++] << 4) - mapWidth + 176;
				heroStats[actor][17] = (script[scriptIndex++] << 4) - mapHeight + 208;
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 41:

				actor = script[scriptIndex++];
				itemCounts[actor]--;
				if (itemCounts[actor] == 0)
				{
					itemKindCount--;
				}
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 42:

				trigger = 0;
				while (trigger < 5)
				{
					// A slot whose column 0 is 0 is free, and new actors go into the first such
					// slot.
					if (actorData[trigger][0] != 0)
					{
						trigger++;
						continue;
					}

					actorData[trigger][0] = script[scriptIndex++];
					actorData[trigger][1] = script[scriptIndex++];
					actorData[trigger][2] = script[scriptIndex++];
					actorData[trigger][3] = script[scriptIndex++];
					actorData[trigger][4] = script[scriptIndex++];
					actorData[trigger][5] = script[scriptIndex++];
					actorData[trigger][6] = script[scriptIndex++];
					// Type 2 sprites come from resource "pk", all others from "f".
					if (actorData[trigger][0] == 2)
					{
						loadResource("pk");
					}
					else
					{
						loadResource("f");
					}
					actorImages[trigger] = decodeSprite(actorData[trigger][3]);

					clearCaches();
					// A value of -1 in column 6 means the actor has no enemy image.
					if (actorData[trigger][6] != -1)
					{
						loadResource("f");
						peopleImages[actorData[trigger][6]] = decodeSprite(actorData[trigger][6]);
						clearCaches();
					}
					break;
				}
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 43:
				// Operands are peeked and all 3 are skipped afterwards, even when no actor
				// matches.
				if ((actor = script[scriptIndex + 2]) != -1)
				{
					peopleImages[actor] = null;
				}
				for (trigger = 0; trigger < 5; trigger++)
				{
					if (actorData[trigger][0] == script[scriptIndex] && actorData[trigger][3] == script[scriptIndex + 1])
					{

						// Shifting stops early at the first free slot, since nothing behind it
						// needs to move.
						while (trigger < 4)
						{

							for (int column = 0; column < 7; column++)
							{
								actorData[trigger][column] = actorData[trigger + 1][column];
							}
							actorImages[trigger] = null;
							actorImages[trigger] = actorImages[trigger + 1];
							actorImages[trigger + 1] = null;
							System.gc();
							try
							{
								Thread.sleep(10);
							}
							catch (final Exception e)
							{
							}
							if (actorData[trigger + 1][0] == 0)
							{
								break;
							}
							trigger++;
						}
						actorData[4][0] = 0;
						actorImages[4] = null;
						break;
					}
				}
				System.gc();
				scriptIndex += 3;
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 44:

				actor = script[scriptIndex++];
				operand = script[scriptIndex++];

				for (int slot = 0; slot < 5; slot++)
				{
					if (actorData[slot][0] == actor && actorData[slot][3] == operand)
					{
						actorData[slot][4] = script[scriptIndex];
						break;
					}
				}
				scriptIndex++;
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 45:

				// The level number is kept in the upper 16 bits.
				warpTarget = (script[scriptIndex++]) << 16;
				switchScreen(3, 3);

				heroWalking = false;

				heroStats[0][16] = ((script[scriptIndex++]) << 4) - mapWidth + 176;
				heroStats[0][17] = ((script[scriptIndex++]) << 4) - mapHeight + 208;
				heroStats[0][19] = script[scriptIndex++];
				heroStats[0][18] = heroStats[0][19] << 2;

				checkpointX = heroStats[0][16];
				checkpointY = heroStats[0][17];
				updateScrollOffset(heroStats[0][16], heroStats[0][17]);
				updateVisibleTiles(heroStats[0][16], heroStats[0][17]);
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 46:

				actor = script[scriptIndex++];
				operand = script[scriptIndex++];
				amount = script[scriptIndex++];
				// A value of 0 restores the field from the entry 6 further along in the same row.
				if (amount == 0)
				{
					heroStats[actor][operand] = heroStats[actor][operand + 6];
				}
				else
				{
					heroStats[actor][operand] = amount;
				}

				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 47:

				addPopup(script[scriptIndex++], script[scriptIndex++], script[scriptIndex++]);
				keepGoing = 1;
				fetchOpcode = true;
				continue;
			case 48:

				scriptState = 4;
				sceneState = 0;
				screenState = 0;
				fetchOpcode = true;
				continue;
			case 49:

				scriptState = 2;
				releaseImages();

				switchScreen(5, 3);


				// The fetch flag is left off, so this call ends and no further opcode is read from
				// the script.
				fetchOpcode = false;

				continue;
			}

			if (keepGoing == 0)
			{
				return;
			}
		}
	}

	private static byte getSpeaker(int index)
	{
		final byte speakers[] = new byte[]
		{
			31, 30, 31, 31, 30, 31, 30, 31, 30, 31, 30, 10, 9, 10, 9, 30, 31, 32, 31, 32, 31, 30, 32, 31, 32, 31, 0, 30,
			0, 30, 0, 31, 30, 0, 31, 0, 1, 11, 1, 11, 30, 11, 1, 11, 1, 11, 30, 11, 1, 32, 1, 31, 1, 30, 1, 31, 30, 31,
			1, 31, 30, 31, 1, 31, 31, 32, 30, 32, 30, 32, 31, 30, 31, 32, 32, 32, 31, 32, 31, 32, 30, 32, 30, 32, 31,
			12, 12, 32, 31, 30, 31, 32, 32
		};
		// The index must be within the table, or an ArrayIndexOutOfBoundsException is thrown.
		return speakers[index];
	}

	// Text of script line index (0 to 92). The story's text is not in the project, so each line
	// is a placeholder made from its index.
	private static String getLine(int index)
	{
		return "（剧情第" + index + "句）";
	}

    private int cellWidth;

    private final void drawCursor()
    {
        this.graphics.setClip(0, 0, 176, 208);
        setFrame(this.enemySlots[this.selectionIndex][3], this.enemySlots[this.selectionIndex][2]);

        // The cursor bobs 0 or 2 px, alternating on frameCount parity.
        this.graphics.drawImage(this.battleImages[9], this.enemySlots[this.selectionIndex][
            0] - 6, this.enemySlots[this.selectionIndex][1] - (this.frameRect[5] / 2) - 20 -
                (((this.frameCount % 2) << 1)), 0);
    }

    private final void startDownward()
    {
        this.heroWalking = true;
        this.heroStats[0][17] += 4;
        this.heroStats[0][18] = 1;
        this.heroStats[0][19] = 0;
    }

    private final void startLeftward()
    {
        this.heroWalking = true;
        this.heroStats[0][16] -= 4;
        this.heroStats[0][18] = 5;
        this.heroStats[0][19] = 1;
    }

    private final void startRightward()
    {
        this.heroWalking = true;
        this.heroStats[0][16] += 4;
        this.heroStats[0][18] = 13;
        this.heroStats[0][19] = 3;
    }

    private final void startUpward()
    {
        this.heroWalking = true;
        this.heroStats[0][17] -= 4;
        this.heroStats[0][18] = 9;
        this.heroStats[0][19] = 2;
    }

    private final void clearActionFlags()
    {

        for (int i = 0; i < 3; i++)
        {
            this.revivedHeroes[i] = false;
        }
    }

    private void stopMusic()
    {
        // Any failure while stopping the player is ignored.
        try
        {
            if (this.player != null)
            {
                this.player.stop();
            }
        }
        catch (Exception ex)
        {
        }
    }

    private final void setMessage(String s)
    {
        this.message = s;
        // s must not be null, because length() is read here before wrapping.
        this.descriptionLength = this.message.length();
        updateMessage();
    }

    private final void drawCountBar()
    {
        drawPanel(0, 208 - this.lineHeight * 5 - 32, 176, this.lineHeight + 16);
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.setColor(16777215);
        this.graphics.drawString("数量", 8, 208 - this.lineHeight * 5 - 32 + 8, 0);
        // The 4x6 clip shows a slice of images[3] 16 px to the right of the image origin.
        // frameCount % 4 shifts the two arrows 0 to 3 px outward, in opposite directions.
        this.graphics.setClip(110 - this.frameCount % 4, 208 - this.lineHeight * 5 - 32 + 13, 4, 6);

        this.graphics.drawImage(this.images[3], 94 - this.frameCount % 4, 208 - this.lineHeight *
            5 - 32 + 13, 0);
        this.graphics.setClip(156 + this.frameCount % 4, 208 - this.lineHeight * 5 - 32 + 13, 4, 6);

        this.graphics.drawImage(this.images[3], 144 + this.frameCount % 4, 208 - this.lineHeight *
            5 - 32 + 13, 0);
        drawDigits(this.selectionIndex, 140, 208 - this.lineHeight * 5 - 32 + 12, 8, 8, 1, 0);
    }

    /**
     * Ends the current actor's turn. With no row still having a positive [4], the battle closes as
     * state 27 and rewards are paid. Otherwise it moves to the next enabled actor, or to state 25
     * when none is left.
     */
    private final void advanceTurn()
    {
        this.stepCounter = 0;
        this.scriptPos = 0;

        int j;

        // find the first row that is still active
        for (j = 0; j < 3; j++)
        {
            if (this.enemySlots[j][4] > 0)
            {
                break;
            }
        }

        // j is left at 3 only when every row's [4] is below 1. Otherwise it holds the first live
        // row, which later serves as a fallback target.
        if (j == 3)
        {
            this.sceneState = 27;
            this.screenState = 27;

            for (int k = 0; k < 3; k++)
            {
                if (this.enemySlots[k][3] != -1)
                {
                    this.goldWon += getEnemyGold(this.enemySlots[k][3]);
                    // Integer halving per row: values 7 and 4 add 11 to goldWon but only 3 + 2 =
                    // 5 to expWon.
                    this.expWon += getEnemyGold(this.enemySlots[k][3]) / 2;
                }
            }

            this.money += this.goldWon;
            this.actedBitmask = 0;

            for (int hero = 0; hero < 3; hero++)
            {
                // Heroes with [15] at 0, or [0] below 1, get no points and cannot level up.
                if (this.heroStats[hero][15] == 0)
                {
                    continue;
                }

                if (this.heroStats[hero][0] < 1)
                {
                    continue;
                }

                this.heroStats[hero][5] += this.expWon;

                if (this.heroStats[hero][5] >= this.heroStats[hero][8])
                {
                    initCharacterStats(hero, this.heroStats[hero][9] + 1);
                    // One bit per hero that levelled, so heroes 0 and 2 levelling gives 1 + 4 = 5.
                    this.actedBitmask += 1 << hero;
                }
            }

            clearActionFlags();

            return;
        }

        this.actorIndex = nextCommandMember(this.actorIndex);

        if (this.actorIndex != -1)
        {
            if (this.actorActions[this.actorIndex][0] == 6)
            {
                // A target whose row [4] dropped below 1 is redirected to the first live row j.
                if (this.enemySlots[this.actorActions[this.actorIndex][1]][4] < 1)
                {
                    this.actorActions[this.actorIndex][1] = j;
                }

                this.sceneState = 6;
                this.screenState = 6;
                loadSequence(this.actorActions[this.actorIndex][2]);

                return;
            }

            if (this.actorActions[this.actorIndex][0] == 7)
            {
                // For kind 7, retargeting happens only when the actor's stat [2] is 0.
                if (this.chosenSkills[this.actorIndex][2] == 0 && this.enemySlots[this.actorActions[
                    this.actorIndex][1]][4] < 1)
                {
                    this.actorActions[this.actorIndex][1] = j;
                }

                this.sceneState = 7;
                this.screenState = 7;

                return;
            }

            if (this.actorActions[this.actorIndex][0] == 8)
            {
                this.sceneState = 8;
                this.screenState = 8;
                loadSequence(this.actorActions[this.actorIndex][2]);

                return;
            }

            return;
        }

        this.sceneState = 25;
        this.screenState = 25;
        clearActionFlags();
    }

    private final void drawMenu()
    {
        switch (this.returnState)
        {
            case 3:
                drawSkillPanel();
                break;

            case 4:
                drawItemList();
                break;

            case 22:
                drawSkillPanel();
                break;

            case 23:
                drawEquipList();
                break;

            case 24:
                drawItemList();
                break;
        }

        // Drawn after the phase panel so it stays on top.
        drawPanel(68, 80, 40, 48);
        this.graphics.setClip(76, 88, 24, 12);
        this.graphics.drawImage(this.images[9], 76, 88, 0);
        this.graphics.setClip(76, 108, 24, 12);
        // Clip and image origin differ by 12 px, so this shows the lower half of images[9].
        this.graphics.drawImage(this.images[9], 76, 96, 0);
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.setColor(14264692);
        // The highlight moves 20 px per index: 0 sits at y 86, 1 at y 106.
        this.graphics.drawRect(74, 86 + this.menuIndex * 20, 28, 15);
    }

    private int cursorX;
    private int cursorY;
    private int selectedIndex;

    // Copies the animation sequence for the given mode into the data buffer.
    private final void loadSequence(int mode) {
        // effectScript must be at least as long as the longest sequence, or arraycopy throws. Bytes
        // past the copied length keep whatever an earlier sequence left there.
        switch (mode) {
            case 0:
                byte[] dat0 = {5, 4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 3, 4, 0, 0, 0, 7, 7, 7, 7, 6, 8};
                System.arraycopy(dat0, 0, effectScript, 0, dat0.length);
                break;
            case 1:
                byte[] dat1 = {4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 3, 4, 0, 0, 0, 8};
                System.arraycopy(dat1, 0, effectScript, 0, dat1.length);
                break;
            case 2:
                byte[] dat2 = {4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 1, 4, 0, 0, 0, 8};
                System.arraycopy(dat2, 0, effectScript, 0, dat2.length);
                break;
            case 3:
                byte[] dat3 = {33, 6, 0, 1, 1, 0, 0, 0, 4, 0, 0, 1, 1, 6, 0, 1, 2, 0, 0, 0, 1, 6, 0, 1, 3, 0, 0, 0,
                        1, 6, 0, 1, 1, 0, 0, 0, 1, 6, 0, 1, 2, 0, 0, 0, 1, 6, 0, 1, 3, 0, 0, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat3, 0, effectScript, 0, dat3.length);
                break;
            case 4:
                byte[] dat4 = {33, 11, 0, 1, 0, 0, -36, 0, 4, 0, 0, 1, 1, 11, 0, 1, 1, 0, -36, 0, 1, 11, 0, 1, 0, 0,
                        -36, 0, 1, 11, 0, 1, 1, 0, -36, 0, 1, 11, 0, 1, 2, 0, -36, 0, 1, 11, 0, 1, 3, 0, -36, 0, 4, 0,
                        0, 0, 8};
                System.arraycopy(dat4, 0, effectScript, 0, dat4.length);
                break;
            case 5:
            // Modes 5 and 14 share one sequence.
            case 14:
                byte[] dat5 = {33, 3, 0, 0, 0, 0, 0, 0, 4, 0, 0, 1, 1, 3, 0, 0, 1, 0, 0, 0, 1, 3, 0, 0, 2, 0, 0, 0,
                        1, 3, 0, 0, 3, 0, 0, 0, 1, 3, 0, 0, 2, 0, 0, 0, 1, 3, 0, 0, 1, 0, 0, 0, 1, 3, 0, 0, 0, 0, 0, 0,
                        4, 0, 0, 0, 8};
                System.arraycopy(dat5, 0, effectScript, 0, dat5.length);
                break;
            case 6:
                byte[] dat6 = {33, 6, 1, 1, 0, 0, -32, 0, 4, 0, 0, 1, 0, 1, 6, 1, 1, 0, 0, -32, 0, 0, 1, 6, 1, 1, 0,
                        0, -32, 0, 1, 6, 1, 1, 2, 0, 0, 0, 1, 6, 1, 1, 3, 0, 0, 0, 1, 6, 1, 1, 1, 0, 0, 0, 1, 6, 1, 1, 2,
                        0, 0, 0, 1, 6, 1, 1, 3, 0, 0, 0, 1, 6, 1, 1, 1, 0, 0, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat6, 0, effectScript, 0, dat6.length);
                break;
            case 7:
                byte[] dat7 = {33, 11, 1, 1, 0, 0, -36, 0, 4, 0, 0, 1, 1, 11, 1, 1, 1, 0, -36, 0, 1, 11, 1, 1, 0, 0,
                        -36, 0, 1, 11, 1, 1, 1, 0, -36, 0, 1, 11, 1, 1, 2, 0, -36, 0, 1, 11, 1, 1, 3, 0, -36, 0, 4, 0,
                        0, 0, 4, 1, 1, -1, 4, 1, 1, 0, 4, 1, 1, -1, 4, 1, 1, 0, 8};
                System.arraycopy(dat7, 0, effectScript, 0, dat7.length);
                break;
            case 8:
                byte[] dat8 = {33, 2, 0, 0, 0, 0, 0, 0, 4, 0, 0, 1, 33, 2, 0, 0, 1, 0, 0, 0, 4, 0, 0, 2, 33, 2, 0, 0,
                        2, 0, 0, 0, 4, 0, 0, 3, 36, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 1, 0, 0, 0, 1, 2, 0, 0,
                        2, 0, 0, 0, 8};
                System.arraycopy(dat8, 0, effectScript, 0, dat8.length);
                break;
            case 9:
                byte[] dat9 = {33, 5, 0, 1, 0, 0, 0, 0, 4, 0, 0, 1, 1, 5, 0, 1, 1, 0, 0, 0, 1, 5, 0, 1, 2, 0, 0,
                        0, 1, 5, 0, 1, 3, 0, 22, 0, 1, 5, 0, 1, 4, 0, 8, 0, 1, 5, 0, 1, 5, 0, 0, 0, 1, 5, 0, 1, 6, 0, 0,
                        0, 1, 5, 0, 1, 5, 0, 0, 0, 1, 5, 0, 1, 6, 0, 0, 0, 1, 5, 0, 1, 5, 0, 0, 0, 1, 5, 0, 1, 6, 0, 0,
                        0, 4, 0, 0, 0, 8};
                System.arraycopy(dat9, 0, effectScript, 0, dat9.length);
                break;
            case 10:
                byte[] dat10 = {33, 5, 0, 1, 4, 0, -40, 0, 4, 0, 0, 1, 1, 5, 0, 1, 5, 0, -24, 0, 1, 5, 0, 1, 5, 0,
                        -8, 0, 1, 5, 0, 1, 6, 0, -8, 0, 1, 5, 0, 1, 5, 0, -8, 0, 1, 5, 0, 1, 6, 0, -8, 0, 1, 5, 0, 1,
                        5, 0, -8, 0, 1, 5, 0, 1, 6, 0, -8, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat10, 0, effectScript, 0, dat10.length);
                break;
            case 11:
                byte[] dat11 = {33, 2, 1, 0, 0, 0, 0, 0, 4, 0, 0, 1, 33, 2, 1, 0, 1, 0, 0, 0, 4, 0, 0, 2, 33, 2, 1,
                        0, 2, 0, 0, 0, 4, 0, 0, 3, 36, 0, 0, 0, 1, 2, 1, 0, 0, 0, 0, 0, 1, 2, 1, 0, 1, 0, 0, 0, 1, 2, 1,
                        0, 2, 0, 0, 0, 8};
                System.arraycopy(dat11, 0, effectScript, 0, dat11.length);
                break;
            case 12:
                byte[] dat12 = {33, 5, 1, 1, 4, 0, -40, 0, 4, 0, 0, 1, 1, 5, 1, 1, 5, 0, -24, 0, 1, 5, 1, 1, 5, 0,
                        -8, 0, 1, 5, 1, 1, 6, 0, -8, 0, 1, 5, 1, 1, 5, 0, -8, 0, 1, 5, 1, 1, 6, 0, -8, 0, 1, 5, 1, 1,
                        5, 0, -8, 0, 1, 5, 1, 1, 6, 0, -8, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat12, 0, effectScript, 0, dat12.length);
                break;
            case 13:
                byte[] dat13 = {33, 4, 0, 1, 0, 0, 0, 0, 4, 0, 0, 1, 1, 4, 0, 1, 1, 0, 0, 0, 1, 4, 0, 1, 0, 0, 0,
                        0, 1, 4, 0, 1, 1, 0, 0, 0, 1, 4, 0, 1, 0, 0, 0, 0, 1, 4, 0, 1, 1, 0, 0, 0, 1, 4, 0, 1, 2, 0, 3,
                        0, 1, 4, 0, 1, 3, 0, 3, 0, 1, 4, 0, 1, 4, 0, 3, 0, 1, 4, 0, 1, 2, 0, 3, 0, 1, 4, 0, 1, 3, 0, 3,
                        0, 1, 4, 0, 1, 4, 0, 3, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat13, 0, effectScript, 0, dat13.length);
                break;
            case 15:
                byte[] dat15 = {33, 1, 0, 0, 0, 0, -30, 1, 4, 0, 0, 1, 1, 1, 0, 0, 0, 0, -40, 1, 1, 1, 0, 0, 0, 0,
                        -50, 1, 1, 1, 0, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 8, 0, 1, 1, 0, 1, 1, 0, 6, 0, 1, 1, 0, 1, 2, 0,
                        3, 0, 1, 1, 0, 1, 3, 0, -2, 0, 1, 1, 0, 1, 4, 0, -10, 0, 1, 1, 0, 1, 5, 0, -12, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat15, 0, effectScript, 0, dat15.length);
                break;
            case 16:
                byte[] dat16 = {33, 4, 1, 1, 0, 0, 0, 0, 4, 0, 0, 1, 1, 4, 1, 1, 1, 0, 0, 0, 1, 4, 1, 1, 0, 0, 0, 0,
                        1, 4, 1, 1, 1, 0, 0, 0, 1, 4, 1, 1, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 0, 0, 1, 4, 1, 1, 2, 0, 3, 0,
                        1, 4, 1, 1, 3, 0, 3, 0, 1, 4, 1, 1, 4, 0, 3, 0, 1, 4, 1, 1, 2, 0, 3, 0, 1, 4, 1, 1, 3, 0, 3, 0,
                        1, 4, 1, 1, 4, 0, 3, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat16, 0, effectScript, 0, dat16.length);
                break;
            case 17:
                byte[] dat17 = {33, 1, 0, 0, 0, 0, -30, 1, 4, 0, 0, 1, 1, 1, 0, 0, 0, 0, -40, 1, 1, 1, 0, 0, 0, 0,
                        -50, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 8, 0, 1, 1, 1, 1, 1, 0, 6, 0, 1, 1, 1, 1, 2, 0,
                        3, 0, 1, 1, 1, 1, 3, 0, -2, 0, 1, 1, 1, 1, 4, 0, -10, 0, 1, 1, 1, 1, 5, 0, -12, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat17, 0, effectScript, 0, dat17.length);
                break;
            case 122:
                byte[] dat122 = {1, 2, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 1, 0, 0, 0, 1, 2, 0, 0, 2, 0, 0, 0, 1, 2, 0, 0,
                        0, 0, 0, 0, 1, 2, 0, 0, 1, 0, 0, 0, 1, 2, 0, 0, 2, 0, 0, 0, 8};
                System.arraycopy(dat122, 0, effectScript, 0, dat122.length);
                break;
            // Any other mode leaves effectScript unchanged.
            default:
                break;
        }
    }

    // Draws a framed bar of the given width and height, filled to value / maxValue in the chosen color scheme.
    private final void drawProgressBar(int x, int y, int colorScheme, int value, int maxValue, int width, int height) {
        int fillColor = 0;
        int fillShade = 0;
        int borderColor = 0;
        switch (colorScheme) {
            case 0:
                fillColor = 16031676;
                fillShade = 14811259;
                borderColor = 16711680;
                break;
            case 1:
                fillColor = 9697785;
                fillShade = 2735035;
                borderColor = 65535;
                break;
            case 2:
                fillColor = 16289123;
                fillShade = 15951665;
                borderColor = 16468742;
                break;
            case 3:
                fillColor = 294908;
                fillShade = 91338;
                borderColor = 255;
                break;
            case 4:
                fillColor = 8649099;
                fillShade = 3471682;
                borderColor = 65280;
                break;
            // An unknown scheme leaves all three colors at 0.
            default:
                break;
        }
        // Resets the clip to the full 176 by 208 area, so the bar is never clipped by an earlier
        // setClip.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16776960);
        graphics.drawLine(x, y + 1, x + width, y + 1);
        graphics.drawLine(x, y + height - 2, x + width, y + height - 2);
        graphics.setColor(8751201);
        graphics.drawLine(x + 2, y + 2, x + width - 2, y + 2);
        graphics.drawLine(x + 2, y + 5, x + width - 2, y + 5);
        graphics.setColor(12829845);
        graphics.drawLine(x + 2, y + 3, x + width - 2, y + 3);
        graphics.setColor(11448192);
        graphics.drawLine(x + 2, y + 4, x + width - 2, y + 4);
        // The fill is drawn after the empty track so that it covers the track's left part. The
        // border drawn last then overwrites both ends.
        graphics.setColor(fillColor);
        // Fill end is value * (width - 4) / maxValue past x + 2. For value 30, maxValue 60 and
        // width 44 the fill runs 20 pixels, to x + 22. A maxValue of 0 throws ArithmeticException.
        graphics.drawLine(x + 2, y + 2, x + 2 + value * (width - 4) / maxValue, y + 2);
        graphics.drawLine(x + 2, y + 5, x + 2 + value * (width - 4) / maxValue, y + 5);
        graphics.setColor(fillShade);
        graphics.drawLine(x + 2, y + 3, x + 2 + value * (width - 4) / maxValue, y + 3);
        graphics.setColor(16777215);
        graphics.drawLine(x + 2, y + 4, x + 2 + value * (width - 4) / maxValue, y + 4);
        graphics.setColor(borderColor);
        graphics.drawLine(x + 2, y + 1, x + width - 2, y + 1);
        graphics.drawLine(x + 2, y + height - 2, x + width - 2, y + height - 2);
        graphics.drawLine(x + 1, y + 2, x + 1, y + height - 3);
        graphics.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 3);
        graphics.setColor(16776960);
        graphics.drawLine(x + 1, y, x + width - 1, y);
        graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
        graphics.drawLine(x, y + 1, x, y + height - 2);
        graphics.drawLine(x + width, y + 1, x + width, y + height - 2);
    }

    // Splits each packed cell (high 16 bits, low 16 bits) into its two columns; -1 ends the list.
    private final void unpackStones() {
        // When stonesEnabled is false, this and packStones do nothing.
        if (!stonesEnabled) {
            return;
        }
        for (int i = 0; i < stones.length; i++) {
            // Rows after the -1 marker keep their previous values.
            if (stonePositions[i] == -1) {
                return;
            }
            // The shift is signed, so a high half of 32768 or more comes back negative. For 196613
            // the row becomes 3 and 5.
            stones[i][0] = stonePositions[i] >> 16;
            stones[i][1] = stonePositions[i] & 65535;
        }
    }

    private final void packStones() {
        if (!stonesEnabled) {
            return;
        }
        for (int i = 0; i < stones.length; i++) {
            // The low column must fit in 0 to 65535, or its upper bits are ORed into the high
            // half. No -1 end marker is written here, and stonePositions must have at least
            // stones.length entries.
            stonePositions[i] = (stones[i][0] << 16) | stones[i][1];
        }
    }

    private final int partySize() {
        // Counts rows whose column 15 is exactly 1, regardless of column 0.
        int c = 0;
        for (int i = 0; i < 3; i++) {
            if (heroStats[i][15] == 1) {
                c++;
            }
        }
        return c;
    }

    private final void resetEnemyTarget() {
        // selectionMax ends as the number of rows with column 4 of at least 1, minus one. Because
        // the loop runs downward, selectionIndex ends at the lowest such row. With rows 1 and 2
        // live this gives 1 and 1.
        selectionMax = 2;
        for (int i = selectionMax; i >= 0; i--) {
            if (enemySlots[i][4] < 1) {
                selectionMax--;
            } else {
                selectionIndex = i;
            }
        }
        // With exactly one live row, selectionMax is set to that row's index. With none, selectionMax
        // stays -1 and selectionIndex keeps its old value.
        if (selectionMax == 0) {
            selectionMax = selectionIndex;
        }
    }

    private final void resetAllyTarget() {
        // Same rule as resetEnemyTarget, but a row counts only if column 0 is at least 1 and column
        // 15 is not 0. Any nonzero column 15 counts here, while the find methods require exactly
        // 1.
        selectionMax = 2;
        for (int i = selectionMax; i >= 0; i--) {
            if (heroStats[i][0] < 1 || heroStats[i][15] == 0) {
                selectionMax--;
            } else {
                selectionIndex = i;
            }
        }
        // A single usable row makes selectionMax its index. No usable rows leave selectionMax at -1.
        if (selectionMax == 0) {
            selectionMax = selectionIndex;
        }
    }

    /**
     * Returns -1 when no row has column 0 above 0 and column 15 equal to 1.
     */
    private final int firstActingMember() {
        for (int i = 0; i < 3; i++) {
            if (heroStats[i][0] > 0 && heroStats[i][15] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches only after pos, so pos -1 starts at row 0. Rows already marked in revivedHeroes are
     * skipped. Returns -1 when none remain.
     */
    private final int nextCommandMember(int pos) {
        for (int i = pos + 1; i < 3; i++) {
            if (!revivedHeroes[i] && heroStats[i][0] > 0 && heroStats[i][15] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * step should be 1 or -1. With 0 the loop never advances, and it ends only if row pos itself
     * has column 4 above 0.
     */
    private final int nextEnemyTarget(int pos, int step) {
        for (int i = pos + step; i >= 0 && i < 3; i += step) {
            if (enemySlots[i][4] > 0) {
                return i;
            }
        }
        // Returns pos unchanged when no live row lies in that direction, so callers can tell "none
        // found" only by comparing with pos.
        return pos;
    }
}

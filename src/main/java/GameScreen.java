/*
 * Runs a 128x160 canvas for a tile-map role-playing game. It draws the map, event sprites, menus,
 * a turn-based battle and a scrolling credits screen by clipping single cells out of sprite
 * sheets. gameState picks the update that runs, and updateBattle dispatches the battle states.
 * step and frameCounter track progress inside an animated phase. The battle tables (actorTable,
 * skills, heroStats, heroUnits, enemyUnits, damagePopup) are shared by the choosing, applying and
 * drawing methods. Each scene loads its images from a named archive and nulls them when done, and
 * clearCaches drops sound data and requests a collection after every load.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends Canvas implements PlayerListener {
    /**
     * Bottom edge of the view in map pixels; viewBottom - 160 is the map y shown at screen row 0,
     * and viewBottom / 16 caps the tile range.
     */
    private int viewBottom;
    /**
     * Right edge of the view in map pixels; viewRight - 128 is the map x shown at screen column 0,
     * and viewRight / 16 caps the tile range.
     */
    private int viewRight;
    private int keyAction;
    /**
     * Row used in actorTable and skills for whoever acts now: a hero index on the heroes' turn, an
     * enemy slot once enemyTurn is set.
     */
    private int currentActor;
    int[][] grid;
    private int frameCounter;
    private boolean enemyTurn;
    private boolean scriptActive;
    private boolean pendingUpdate;
    private boolean pendingRedraw;
    private boolean dialogActive;
    boolean started;
    public boolean running;
    /**
     * Progress counter reused by several phases: the result pipeline steps 0 to 4, applyAction's
     * steps 0 to 5, and the credits scroll offset in pixels.
     */
    private int step;
    int mode;
    int subMode;
    private int selectedEvent;
    private int choiceIndex;
    private int choiceCount;
    private int lastState;
    private int boundX;
    private int boundY;
    private boolean eventTriggered;
    Graphics graphics;
    String messageText;
    private int menuCursor;
    private Image[] iconImages;
    private Image[] tileImages;
    private Image[] peopleImages;
    private Image[] battleImages;
    private Image[] uiImages;
    private Image[] effectImages;
    private Image[] creditImages;
    private Image backgroundImage;
    private Image[] extraImages;
    private static int tickDelay = 50;
    private int tick;
    private int lastTick;
    private int frameTime;
    /**
     * Per actor: [0] skill id, [1] target mode (0 single, 1 all, 2 and 3 scale attack or defense),
     * [2] 0 when aimed at enemies, [3] power, [4] MP cost.
     */
    private int[][] skills;
    Main midlet;
    private byte[][] mapLayer;
    private byte[][] objectLayer;
    private int tileRight;
    private int tileBottom;
    private int mapCols;
    private int tileLeft;
    private int tileTop;
    private int mapRows;
    private byte[][] collisionMap;
    private int[] itemCounts;
    private boolean saved;
    private int gold;
    private int[] partyOrder;
    /**
     * Per actor: [0] action kind (6 attack, 7 skill, 8 item), [1] target index, [2] sequence id
     * loaded by advanceResultStep.
     */
    private int[][] actorTable;
    /**
     * Per enemy slot: [0],[1] centre position, [2] frame (-1 hides it), [3] image index (-1 means
     * an empty slot), [4] HP, [5] max HP.
     */
    private int[][] enemyUnits;
    private int[][] heroUnits;
    private int[] frameRect;
    private int[][] heroSlots;
    private int[][] itemChoice;
    private int lastPlayerX;
    private int lastPlayerY;
    public Player player;
    private int encounterSteps;
    private static byte[] soundData = null;
    private static int[][] soundIndex = null;
    /**
     * [0],[1] screen position of the floating number, [2] signed amount, where negative values are
     * damage.
     */
    private int[] damagePopup;
    /**
     * Per hero: [0] HP, [1] MP, [2] attack, [3] defense, [6] max HP, [7] max MP, [9] feeds the
     * roll ranges, [15] nonzero while in the party; row 0's [16],[17] hold the player's screen
     * position.
     */
    private int[][] heroStats;
    private boolean encountersDisabled;
    private int slotIndex;
    private boolean[] revivedFlags;
    private int scrollSpeed;
    private int gameState;
    private int stepCount;
    /**
     * Up to eight event rows: [0] people image index, with -1 ending the list, [1],[2] tile
     * position, [4] state to enter when triggered.
     */
    private byte[][] eventTable;
    public int stage;
    private int offsetX;
    private int offsetY;

    private final void drawDefeat() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(battleImages[10], 46, 88, 0);
        graphics.setColor(16711680);
        graphics.drawString("\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b\uff0c", 0, 94, 0);
        graphics.drawString("\u8bf7\u5927\u4fa0\u91cd\u65b0\u6765\u8fc7\uff01", 0, 111, 0);
    }

    /**
     * Handles the odd steps of the result pipeline, while advanceResultStep handles the even ones.
     * Steps 1 and 3 wait for the loaded sequence to finish before moving to steps 2 and 4.
     */
    private final void waitForSequence() {
        if (step == 1) {
            if (sequenceFinished()) {
                step++;
                return;
            }
        } else if (step == 3 && sequenceFinished()) {
            step = 4;
        }
    }

    /**
     * Steps 0 and 2 load sequence 1 and then the actor's own sequence. Step 4 switches to state 24
     * and calls applyAction at once, so the damage is computed in this same tick.
     */
    private final void advanceResultStep() {
        if (step == 0) {
            step++;
            frameCounter = 0;
            loadSequence(1);
            return;
        }
        if (step == 2) {
            step++;
            frameCounter = 0;
            loadSequence(actorTable[currentActor][2]);
            return;
        }
        if (step == 4) {
            step = 0;
            frameCounter = 0;
            gameState = 24;
            lastState = 24;
            applyAction();
        }
    }

    // Maps the pressed direction to a cursor row
    private final void updateMenuCursor() {
        // The rows 0 to 3 match drawMainMenu, which puts the marker at y 26 + cursor * 17. Any
        // non-direction key leaves the cursor where it is.
        if (keyAction == UP) {
            menuCursor = 0;
            return;
        }
        if (keyAction == DOWN) {
            menuCursor = 3;
            return;
        }
        if (keyAction == LEFT) {
            menuCursor = 1;
            return;
        }
        if (keyAction == RIGHT) {
            menuCursor = 2;
        }
    }

    /**
     * Only arguments 16 to 25 are valid; any other value indexes outside the table and throws. For
     * example, 18 gives index 2 and returns 40.
     */
    private static byte lookupOffset(int i) {
        i -= 16;
        return new byte[]{8, 24, 40, 14, 12, 20, 16, 10, 6, 0}[i];
    }

    private final void drawEnemies() {
        for (int enemy = 0; enemy < 3; enemy++) {
            // Skips empty slots, dead enemies and hidden frames. selectFrame fills frameRect with
            // the cell's offset, its sheet position and its size.
            if (enemyUnits[enemy][3] != -1 && enemyUnits[enemy][4] >= 1 && enemyUnits[enemy][2] != -1) {
                selectFrame(enemyUnits[enemy][3], enemyUnits[enemy][2]);
                // Centres the cell on the unit; e.g. centre x 64, width 20 and offset 0 give a
                // left edge of 54.
                int x = enemyUnits[enemy][0] - frameRect[4] / 2 + frameRect[0];
                int y = enemyUnits[enemy][1] - frameRect[5] / 2 + frameRect[1];
                this.graphics.setClip(x, y, frameRect[4], frameRect[5]);
                this.graphics.drawImage(battleImages[enemyUnits[enemy][3]], x - frameRect[2], y - frameRect[3], 0);
                // A 24-pixel HP bar centred on the unit, 6 pixels above the sprite.
                drawBar(enemyUnits[enemy][0] - 12, y - 6, 0, enemyUnits[enemy][4], enemyUnits[enemy][5], 24, 6);
            }
        }
    }

    // Draws the digits right to left, then a sign glyph (1 or 2) in front
    private final void drawNumber(int value, int x, int y, int sign) {
        int digit = 0;
        do {
            // Glyphs are 6 pixels wide in battleImages[8] and laid 7 apart. Shifting the sheet
            // left by digit * 6 exposes that digit. E.g. 205 at x 100 puts 5 at 100, 0 at 93 and 2
            // at 86.
            this.graphics.setClip(x - digit * 7, y, 6, 5);
            this.graphics.drawImage(battleImages[8], x - value % 10 * 6 - digit * 7, y, 0);
            digit++;
        } while ((value /= 10) != 0);
        if (sign == 2) {
            this.graphics.setClip(x - digit * 7, y, 6, 5);
            // Glyph 11 of the strip (11 * 6 = 66) sits one slot left of the last digit.
            this.graphics.drawImage(battleImages[8], x - 66 - digit * 7, y, 0);
            return;
        }
        if (sign == 1) {
            this.graphics.setClip(x - digit * 7, y, 6, 5);
            // Glyph 10 of the strip (10 * 6 = 60).
            this.graphics.drawImage(battleImages[8], x - 60 - digit * 7, y, 0);
        }
    }

    private final void waitSequenceEnd() {
        if (sequenceFinished()) {
            step++;
        }
    }

    /**
     * Only acts at step 1, then restarts the apply phase from step 0.
     */
    private final void confirmRetry() {
        if (step == 1) {
            step = 0;
            frameCounter = 0;
            gameState = 24;
            lastState = 24;
            applyAction();
        }
    }

    private final void unloadBattleImages() {
        for (int i = 0; i < 27; i++) {
            battleImages[i] = null;
        }
    }

    private final void loadBattleImages() {
        openArchive("pk");
        for (int i = 0; i < 16; i++) {
            battleImages[i] = loadImage(i);
        }
        // Enemy slots are filled in order, so loading stops at the first empty one. Each enemy
        // image goes into the slot named by its own id.
        for (int i = 0; i < 3 && enemyUnits[i][3] != -1; i++) {
            battleImages[enemyUnits[i][3]] = loadImage(enemyUnits[i][3]);
        }
        if (stage > 3 && stage < 10) {
            // Stages 4 to 9 use image 27 in slot 26; every other stage uses image 26.
            battleImages[26] = loadImage(27);
        } else {
            battleImages[26] = loadImage(26);
        }
        clearCaches();
    }

    private final void drawDamageNumbers() {
        // Positive amounts get sign glyph 2, zero or negative amounts get glyph 1; only the
        // magnitude is passed on to drawNumber.
        int sign = damagePopup[2] > 0 ? 2 : 1;
        int amount = damagePopup[2] > 0 ? damagePopup[2] : -damagePopup[2];
        // Attacks and items draw one number at the popup point. Skills with target mode 1 draw a
        // number over every living target, and any other action kind draws nothing.
        if (actorTable[currentActor][0] != 6 && actorTable[currentActor][0] != 8) {
            if (actorTable[currentActor][0] == 7) {
                if (skills[currentActor][1] == 1) {
                    if (!enemyTurn) {
                        if (skills[currentActor][2] == 0) {
                            for (int enemy = 0; enemy < 3; enemy++) {
                                if (enemyUnits[enemy][4] >= 1) {
                                    drawNumber(amount, enemyUnits[enemy][0], damagePopup[1], sign);
                                }
                            }
                            return;
                        }
                        // A hero's skill aimed at heroes shows the number over every living party
                        // member.
                        for (int hero = 0; hero < 3; hero++) {
                            if (heroStats[hero][0] >= 1 && heroStats[hero][15] != 0) {
                                drawNumber(amount, heroUnits[hero][0], damagePopup[1], sign);
                            }
                        }
                        return;
                    }
                    // On the enemy turn, an all-target skill shows the number over every living
                    // party member.
                    for (int hero = 0; hero < 3; hero++) {
                        if (heroStats[hero][0] >= 1 && heroStats[hero][15] != 0) {
                            drawNumber(amount, heroUnits[hero][0], damagePopup[1], sign);
                        }
                    }
                    return;
                }
                drawNumber(amount, damagePopup[0], damagePopup[1], sign);
            }
            return;
        }
        drawNumber(amount, damagePopup[0], damagePopup[1], sign);
    }

    // Computes the result of the current action on the first step and applies it on the fifth
    private final void applyAction() {
        if (!enemyTurn) {
            if (step == 0) {
                if (actorTable[currentActor][0] == 6) {
                    damagePopup[0] = enemyUnits[actorTable[currentActor][1]][0];
                    damagePopup[1] = enemyUnits[actorTable[currentActor][1]][1] - 10;
                    // Hero attack: minus 65% of attack, minus a roll. E.g. attack 40 gives -26;
                    // with stat 9 at 10 and a roll of 5, the total is -31.
                    damagePopup[2] = 0 - heroStats[currentActor][2] * 65 / 100;
                    int roll = random(9 + heroStats[currentActor][9], System.currentTimeMillis());
                    damagePopup[2] -= roll;
                    // A roll of 0 misses. Rolls below 9 + s9 - s9/5 (17 when s9 is 10) are raised
                    // by 20%, so -31 becomes -37.
                    if (roll == 0) {
                        damagePopup[2] = 0;
                    } else if (roll < 9 + heroStats[currentActor][9] - heroStats[currentActor][9] / 5) {
                        damagePopup[2] = damagePopup[2] * 120 / 100;
                    }
                } else if (actorTable[currentActor][0] == 7) {
                    if (skills[currentActor][2] == 0) {
                        damagePopup[0] = enemyUnits[actorTable[currentActor][1]][0];
                        damagePopup[1] = enemyUnits[actorTable[currentActor][1]][1] - 10;
                        damagePopup[2] = -skills[currentActor][3];
                    } else {
                        damagePopup[0] = heroUnits[actorTable[currentActor][1]][0];
                        damagePopup[1] = heroUnits[actorTable[currentActor][1]][1] - 10;
                        damagePopup[2] = skills[currentActor][3];
                    }
                } else if (actorTable[currentActor][0] == 8) {
                    damagePopup[0] = heroUnits[actorTable[currentActor][1]][0];
                    damagePopup[1] = heroUnits[actorTable[currentActor][1]][1] - 10;
                    // Only the low byte of the item effect is shown as the popup amount.
                    damagePopup[2] = itemEffect(itemChoice[currentActor][0]) & 0xff;
                }
            }
            step++;
            // The popup rises 4 pixels on each call, 20 in total by step 5, when the result is
            // committed.
            damagePopup[1] -= 4;
            if (step == 5) {
                if (actorTable[currentActor][0] == 6) {
                    // Adding a negative amount lowers the target's HP.
                    enemyUnits[actorTable[currentActor][1]][4] += damagePopup[2];
                } else if (actorTable[currentActor][0] == 7) {
                    // The MP cost is paid before the effect is applied.
                    heroStats[currentActor][1] -= skills[currentActor][4];
                    if (skills[currentActor][2] == 0) {
                        if (skills[currentActor][1] != 0) {
                            for (int enemy = 0; enemy < 3; enemy++) {
                                // Target modes other than 0 add the amount to all three enemy
                                // slots.
                                enemyUnits[enemy][4] += damagePopup[2];
                            }
                        } else {
                            enemyUnits[actorTable[currentActor][1]][4] += damagePopup[2];
                        }
                    } else {
                        int target = actorTable[currentActor][1];
                        if (skills[currentActor][1] == 1) {
                            for (int hero = 0; hero < 3; hero++) {
                                if (heroStats[hero][15] != 0 && heroStats[hero][0] >= 1) {
                                    heroStats[hero][0] += damagePopup[2];
                                    // Healing is capped at max HP.
                                    heroStats[hero][0] = heroStats[hero][0] > heroStats[hero][6] ? heroStats[hero][6] : heroStats[hero][0];
                                }
                            }
                        } else if (skills[currentActor][1] == 0) {
                            heroStats[target][0] += damagePopup[2];
                            heroStats[target][0] = heroStats[target][0] > heroStats[target][6] ? heroStats[target][6] : heroStats[target][0];
                        } else if (skills[currentActor][1] == 2) {
                            // Buff modes scale a stat by (100 + amount)%; e.g. amount 20 on attack
                            // 50 gives 60.
                            heroStats[target][2] = heroStats[target][2] * (100 + damagePopup[2]) / 100;
                        } else if (skills[currentActor][1] == 3) {
                            heroStats[target][3] = heroStats[target][3] * (100 + damagePopup[2]) / 100;
                        }
                    }
                } else if (actorTable[currentActor][0] == 8) {
                    int effect = itemEffect(itemChoice[currentActor][0]);
                    int target = actorTable[currentActor][1];
                    if (itemChoice[currentActor][0] == 8) {
                        heroUnits[target][2] = 0;
                        revivedFlags[target] = true;
                    }
                    // The effect packs two stat indices and the amounts added to them
                    heroStats[target][effect >> 8 & 0xff] += effect & 0xff;
                    heroStats[target][effect >> 24 & 0xff] += effect >> 16 & 0xff;
                    // Both adds can exceed the limits, so HP and MP are then clamped to stats 6
                    // and 7.
                    heroStats[target][0] = heroStats[target][0] > heroStats[target][6] ? heroStats[target][6] : heroStats[target][0];
                    heroStats[target][1] = heroStats[target][1] > heroStats[target][7] ? heroStats[target][7] : heroStats[target][1];
                }
                endHeroAction();
                return;
            }
        } else {
            if (step == 0) {
                damagePopup[0] = heroUnits[actorTable[currentActor][1]][0];
                damagePopup[1] = heroUnits[actorTable[currentActor][1]][1];
                int power = skills[currentActor][3];
                // Enemy damage is power squared divided by the target's defense; e.g. power 20 and
                // defense 40 give -10.
                damagePopup[2] = -power * power / heroStats[actorTable[currentActor][1]][3];
                int roll;
                // A roll below 1 + s9/5 misses; otherwise the roll is subtracted, so a roll of 6
                // with s9 at 10 turns -10 into -16.
                if ((roll = random(8 + heroStats[actorTable[currentActor][1]][9], System.currentTimeMillis())) < 1 + heroStats[actorTable[currentActor][1]][9] / 5) {
                    damagePopup[2] = 0;
                } else {
                    damagePopup[2] -= roll;
                }
            }
            step++;
            damagePopup[1] -= 4;
            if (step == 5) {
                if (skills[currentActor][1] != 0) {
                    for (int i = 0; i < 3; i++) {
                        heroStats[i][0] += damagePopup[2];
                    }
                } else {
                    heroStats[actorTable[currentActor][1]][0] += damagePopup[2];
                }
                // Party members at or below 0 HP are set to 0 and given frame 4, the knocked-out
                // pose.
                for (int i = 0; i < 3; i++) {
                    if (heroStats[i][15] != 0 && heroStats[i][0] < 1) {
                        heroStats[i][0] = 0;
                        heroUnits[i][2] = 4;
                    }
                }
                endEnemyAction();
                return;
            }
        }
    }

    private final void drawHeroes() {
        for (int hero = 0; hero < 3; hero++) {
            if (heroUnits[hero][2] != -1 && heroStats[hero][15] != 0) {
                // Hero sheets sit at battleImages 13 to 15, one per party slot.
                selectFrame(13 + hero, heroUnits[hero][2]);
                int x = heroUnits[hero][0] - frameRect[4] / 2 + frameRect[0];
                int y = heroUnits[hero][1] - frameRect[5] / 2 + frameRect[1];
                this.graphics.setClip(x, y, frameRect[4], frameRect[5]);
                this.graphics.drawImage(battleImages[13 + hero], x - frameRect[2], y - frameRect[3], 0);
                // The acting hero's HP and MP bars are hidden during state 6, its action
                // animation.
                if (currentActor != hero || gameState != 6) {
                    drawBar(heroUnits[hero][0] - 12, y - 6, 0, heroStats[hero][0], heroStats[hero][6], 24, 6);
                    drawBar(heroUnits[hero][0] - 12, y, 1, heroStats[hero][1], heroStats[hero][7], 24, 6);
                }
            }
        }
    }

    private final void updateBattle() {
        switch (gameState) {
            case 5:
                updateCommandSelect();
                return;
            case 6:
                updateHeroAction();
                return;
            case 7:
                advanceResultStep();
                return;
            case 8:
                confirmRetry();
                return;
            case 21:
                updateEnemyAction();
                return;
            case 24:
                applyAction();
                return;
            case 25:
                chooseEnemyActions();
                return;
            case 28:
                updateItemSelect();
                return;
            case 29:
                updateSkillSelect();
                break;
            default:
                break;
        }
    }

    // Counts walked steps, regenerates MP every third step and starts a random battle
    private final void countSteps() {
        // Encounters happen only on stages up to 15 other than 12.
        if (stage <= 15 && stage != 12) {
            if (encountersDisabled) {
                return;
            }
            if (!dialogActive && !scriptActive) {
                // A step counts only when the player's screen position changed since the last
                // call.
                if (heroStats[0][16] != lastPlayerX || heroStats[0][17] != lastPlayerY) {
                    stepCount++;
                    lastPlayerX = heroStats[0][16];
                    lastPlayerY = heroStats[0][17];
                    if (stepCount % 3 == 1) {
                        for (int i = 0; i < 3; i++) {
                            // MP rises by 1 on steps 1, 4, 7 and so on, and is capped at max MP.
                            heroStats[i][1] = heroStats[i][1] >= heroStats[i][7] ? heroStats[i][7] : heroStats[i][1] + 1;
                        }
                    }
                    // E.g. with encounterSteps at 20, the 20th counted step starts a random battle
                    // and resets the count.
                    if (stepCount >= encounterSteps) {
                        startBattle(-1, -1, -1);
                        playSound(4, 3);
                        stepCount = 0;
                    }
                }
                return;
            }
            return;
        }
    }

    private final void chooseEnemyActions() {
        for (int enemy = 0; enemy < 3; enemy++) {
            if (enemyUnits[enemy][4] >= 1) {
                // The roll picks both the skill and the starting target slot.
                int roll = random(99, System.currentTimeMillis() * 1000L);
                int enemyId = enemyUnits[enemy][3];
                int skillIndex;
                // Walks the skill indices until skillChance exceeds the roll, so the chances act
                // as rising thresholds. A later threshold must exceed any roll, or this loop does
                // not end.
                for (skillIndex = 0; roll >= skillChance(enemyId, skillIndex); skillIndex++) {}
                skills[enemy][0] = skillId(enemyId, skillIndex);
                skills[enemy][1] = skillTarget(skills[enemy][0]);
                skills[enemy][2] = 0;
                skills[enemy][3] = skillPower(enemyId);
                actorTable[enemy][0] = 7;
                // Pick the first living hero, starting from a random slot
                int target = roll % 3;
                while (true) {
                    if (heroStats[target][0] > 0 && heroStats[target][15] == 1) {
                        actorTable[enemy][1] = target;
                        break;
                    }
                    target = (target + 1) % 3;
                }
            }
        }
        // The first living enemy acts first in state 21.
        for (int enemy = 0; enemy < 3; enemy++) {
            if (enemyUnits[enemy][4] > 0) {
                currentActor = enemy;
                break;
            }
        }
        gameState = 21;
        lastState = 21;
        enemyTurn = true;
    }

    private final void drawEvents() {
        this.graphics.setClip(0, 0, 128, 160);
        for (int i = 0; i < 8; i++) {
            if (eventTable[i][0] == -1) {
                return;
            }
            // Tile coordinates become screen pixels relative to the view's left and top edges,
            // plus the scroll offset, then raised 4 pixels. E.g. tile x 10 with viewRight 256
            // lands at 32 + offsetX.
            this.graphics.drawImage(peopleImages[eventTable[i][0]], eventTable[i][1] * 16 - viewRight + 128 + offsetX, eventTable[i][2] * 16 - viewBottom + 160 + offsetY - 4, 0);
        }
    }

    private final void unloadMapImages() {
        for (int i = 0; i < 8; i++) {
            peopleImages[i] = null;
        }
    }

    private final void loadMapImages() {
        openArchive("f");
        // Loads only the people images that events and party slots refer to. Each list stops at
        // its first empty row.
        for (int i = 0; i < 8 && eventTable[i][0] != -1; i++) {
            peopleImages[eventTable[i][0]] = loadImage(eventTable[i][0]);
        }
        for (int i = 0; i < 5 && heroSlots[i][0] != 0; i++) {
            if (heroSlots[i][6] != -1) {
                peopleImages[heroSlots[i][6]] = loadImage(heroSlots[i][6]);
            }
        }
        clearCaches();
    }

    /**
     * Builds a nine-part box from iconImages[0], a strip of 16-pixel cells: corners at sheet
     * offsets 0, 32, 48 and 80, top and bottom edges at 16 and 64, side edges at 96 and 128, fill
     * at 112.
     */
    private void drawFrame(int x, int y, int width, int height) {
        int cols = width / 16;
        int rows = height / 16;

        // Top-left corner
        this.graphics.setClip(x, y, 16, 16);
        this.graphics.drawImage(iconImages[0], x - 0, y, 0);

        // Top edge
        if (width > 32) {
            // Draws cols - 1 edge cells starting at x + 16. Sizes that are not multiples of 16
            // overlap the closing corner; e.g. width 40 places a top cell at 16 and the corner at
            // 24, and the corner is drawn last.
            for (int i = 0; i < cols - 1; i++) {
                this.graphics.setClip(x + 16 + i * 16, y, 16, 16);
                this.graphics.drawImage(iconImages[0], x + 16 + i * 16 - 16, y, 0);
            }
        }

        // Top-right corner
        this.graphics.setClip(x + width - 16, y, 16, 16);
        this.graphics.drawImage(iconImages[0], x + width - 16 - 32, y, 0);

        // Middle rows
        if (height > 32) {
            // The command menu's height of 96 gives five middle rows. The last one, at y + 80, is
            // covered by the bottom row, which is drawn afterwards.
            for (int row = 0; row < rows - 1; row++) {
                // Left edge
                this.graphics.setClip(x, y + 16 + row * 16, 16, 16);
                this.graphics.drawImage(iconImages[0], x - 96, y + 16 + row * 16, 0);

                // Middle section
                if (width > 32) {
                    for (int col = 0; col < cols - 1; col++) {
                        this.graphics.setClip(x + 16 + col * 16, y + 16 + row * 16, 16, 16);
                        this.graphics.drawImage(iconImages[0], x + 16 + col * 16 - 112, y + 16 + row * 16, 0);
                    }
                }

                // Right edge
                this.graphics.setClip(x + width - 16, y + 16 + row * 16, 16, 16);
                this.graphics.drawImage(iconImages[0], x + width - 16 - 128, y + 16 + row * 16, 0);
            }
        }

        // Bottom-left corner
        this.graphics.setClip(x, y + height - 16, 16, 16);
        this.graphics.drawImage(iconImages[0], x - 48, y + height - 16, 0);

        // Bottom edge
        if (width > 32) {
            for (int i = 0; i < cols - 1; i++) {
                this.graphics.setClip(x + 16 + i * 16, y + height - 16, 16, 16);
                this.graphics.drawImage(iconImages[0], x + 16 + i * 16 - 64, y + height - 16, 0);
            }
        }

        // Bottom-right corner
        this.graphics.setClip(x + width - 16, y + height - 16, 16, 16);
        this.graphics.drawImage(iconImages[0], x + width - 16 - 80, y + height - 16, 0);
    }

    private static void clearCaches() {
        soundData = null;
        soundIndex = null;
        // Runs after each archive load so that the dropped sound data and any nulled images can be
        // reclaimed before the next scene.
        System.gc();
    }

    private final void drawEventPortrait() {
        drawMap();
        graphics.setClip(0, 0, 128, 160);
        if (eventTable[selectedEvent][0] == -1) {
            return;
        }
        graphics.drawImage(peopleImages[eventTable[selectedEvent][0]], 3, 130, 0);
    }

    private final void updateEvent() {
        updateMap();
        if (eventTriggered) {
            eventTriggered = false;
            // The event row's state becomes the new state. States 35 and 44 open a two-option
            // choice, and state 53 a single option.
            lastState = gameState = eventTable[selectedEvent][4];
            if (gameState == 35 || gameState == 44) {
                choiceIndex = 0;
                choiceCount = 2;
                return;
            }
            if (gameState == 53) {
                choiceIndex = 0;
                choiceCount = 1;
                return;
            }
            // States above 100 trigger a map event at the player's tile
            if (gameState > 100) {
                // States above 100 name map event state - 100. It fires at the player's tile
                // column and two tile rows above the player's tile row; e.g. state 103 runs event
                // 3.
                triggerTileEvent(gameState - 100, (heroStats[0][16] + viewRight - 128) / 16, (heroStats[0][17] + viewBottom - 160) / 16 - 2);
            }
        }
    }

    private final void drawMessage() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        drawText(messageText);
        drawSoftKeys();
    }

    private final void drawMainMenu() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(iconImages[18], 0, 0, 0);
        // Uses the colour left over from the last draw, since no colour is set here.
        graphics.fillRect(9, 26 + menuCursor * 17, 3, 3);
    }

    private final void drawCommandMenu() {
        drawFrame(0, 0, 40, 96);
        for (int i = 0; i < 5; i++) {
            this.graphics.setClip(8, 8 + i * 16, 24, 12);
            // The five labels are 12-pixel strips stacked in iconImages[10]. Label i is taken from
            // sheet y i * 12 and drawn at row 8 + i * 16.
            this.graphics.drawImage(iconImages[10], 8, 8 + i * 16 - i * 12, 0);
        }
        this.graphics.setColor(14264692);
        this.graphics.setClip(0, 0, 128, 160);
        // The cursor box surrounds label row menuCursor.
        this.graphics.drawRect(6, 6 + menuCursor * 16, 27, 16);
    }

    private final void drawCredits() {
        this.graphics.setClip(0, 0, 128, 160);
        this.graphics.drawImage(creditImages[0], 0, 0, 0);
        String[] lines = {"\u53d1\u884c\u516c\u53f8", "Example Co.", "",
                "\u5f00\u53d1\u516c\u53f8", "Sample Studio", "", "\u827a\u672f\u603b\u76d1", "Alex", "",
                "\u6280\u672f\u603b\u76d1", "Ben", "Chris", "", "\u7b56\u5212", "Dana", "", "\u7f8e\u5de5",
                "Evan"};
        this.graphics.setClip(0, 0, 128, 160);
        this.graphics.setColor(65535);
        for (int i = 0; i < 18; i++) {
            // Lines are 20 pixels apart and rise as step grows: y = 160 - step + i * 20.
            this.graphics.drawString(lines[i], 6, 160 - step + i * 20, 0);
        }
        // Past 520 the last line, at 160 - 520 + 340 = -20, has left the top, so the scroll
        // restarts from the bottom.
        if (step > 520) {
            step = 0;
        }
    }

    private final void unloadCreditImages() {
        for (int i = 0; i < 1; i++) {
            creditImages[0] = null;
        }
    }

    private final void loadCreditImages() {
        stopPlayer();
        openArchive("over");
        for (int i = 0; i < 1; i++) {
            creditImages[0] = loadImage(0);
        }
        clearCaches();
        // Resetting step makes the credits start just below the screen.
        step = 0;
    }

    private final void advanceCreditScroll() {
        // The scroll moves 2 + scrollSpeed pixels per tick. In state 12, playSound is also called
        // on every tick.
        step += 2 + scrollSpeed;
        if (gameState == 12) {
            playSound(2, 5);
        }
    }

    // Maps soft keys and number keys to direction codes
    private static int mapKey(int keyCode) {
        // Codes -1 to -5 are device direction and select keys, paired with the number keys 2, 4,
        // 5, 6 and 8. Anything else yields 0, which matches no game action.
        int action = 0;
        switch (keyCode) {
            case -5:
            case KEY_NUM5:
                action = FIRE;
                break;
            case -4:
            case KEY_NUM6:
                action = RIGHT;
                break;
            case -3:
            case KEY_NUM4:
                action = LEFT;
                break;
            case -2:
            case KEY_NUM8:
                action = DOWN;
                break;
            case -1:
            case KEY_NUM2:
                action = UP;
                break;
            default:
                break;
        }
        return action;
    }

    // Computes the range of map tiles around the given screen position that need drawing
    private final void updateVisibleTiles(int x, int y) {
        // The sign of the scroll offset decides which side the window is anchored on. The window
        // is 10 tiles wide, clamped to 0 and to viewRight / 16. E.g. offsetX > 0, x = 64 and
        // viewRight = 256 give tileLeft 7 and tileRight 16.
        if (offsetX > 0) {
            tileLeft = (x + (viewRight - 128)) / 16 - 4 - 1 > 0 ? (x + (viewRight - 128)) / 16 - 4 - 1 : 0;
            tileRight = tileLeft + 8 + 2 < viewRight / 16 ? tileLeft + 8 + 2 : viewRight / 16;
        } else {
            tileRight = (x + (viewRight - 128)) / 16 + 4 + 1 < viewRight / 16 ? (x + (viewRight - 128)) / 16 + 4 + 1 : viewRight / 16;
            tileLeft = tileRight - 8 - 2 > 0 ? tileRight - 8 - 2 : 0;
        }
        // The same anchoring applies vertically, with a 12-row window clamped to 0 and to
        // viewBottom / 16.
        if (offsetY > 0) {
            tileTop = (y + (viewBottom - 160)) / 16 - 5 - 1 > 0 ? (y + (viewBottom - 160)) / 16 - 5 - 1 : 0;
            tileBottom = tileTop + 10 + 2 < viewBottom / 16 ? tileTop + 10 + 2 : viewBottom / 16;
            return;
        }
        tileBottom = (y + (viewBottom - 160)) / 16 + 5 + 1 < viewBottom / 16 ? (y + (viewBottom - 160)) / 16 + 5 + 1 : viewBottom / 16;
        tileTop = tileBottom - 10 - 2 > 0 ? tileBottom - 10 - 2 : 0;
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements PlayerListener {
    private int frameTick;
    private int frameDelay;
    private int fadeAlpha;
    private int fadeColor;
    private int mapHeight;
    private int mapWidth;
    private int actorIndex;
    private int turnStep;
    private boolean enemyTurn;
    private boolean fixedBattle;
    private boolean waitingForKey;
    private boolean keyHandled;
    private boolean dialogOpen;
    private boolean menuOpen;
    private boolean saveExists;
    private boolean gameLoaded;
    private boolean vibrationOn;
    private boolean musicEnabled;
    private boolean soundLoaded;
    private int stepCounter;
    private int nextState;
    public boolean running;
    private Graphics graphics;
    private Image backgroundImage;
    private Image cursorImage;
    private Image[] frameImages;
    private Image[] spriteImages;
    private int fadeArgb;
    private int[][] magicData;
    private int tileEndX;
    private int tileEndY;
    private int tileStartX;
    private int tileStartY;
    private int[][] actionTable;
    private int[][] enemyData;
    private int[][] heroPositions;
    private int[][] itemData;
    public Player musicPlayer;
    private static byte[] MAP_TILES = null;
    private static int[][] MAP_INFO = null;
    private int[] damagePopup;
    private int[][] heroStats;
    public boolean soundEnabled;
    private int selection;
    private boolean[] revivedHeroes;
    private int currentState;
    public int stage;
    private int scrollOffsetX;
    private int scrollOffsetY;

    private static int getTileCode(int index) {
        int[] table;
        return (table = new int[]{268505372, 268505372, 268505372, 269488412, 268439836, 269484316, 269484060, 268435468,
                17895708, 17895708, 17830172, 17826076, 17825820, 17825804, 286331163, 286331163, 268505371, 17830171,
                286265627, 268435739, 268435739, 286261275, 286261259, 286331162, 17895706, 286265626, 268435738,
                268435738, 286261274, 17825802, 286331165, 286331165, 286331165, 268435741, 268435741, 286261277,
                286261261})[index];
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
            int level = alpha;
            int fillColor = color;
            int height = 208;
            int width = 176;
            int left = 0;
            int top = 0;
            GameCanvas canvas = this;
            // Alpha runs 0-15: at 14 or 15 the step is 1 or 0 and the screen is filled solid; at 1
            // or 2 dots are 7 px apart.
            int step = (16 - level) / 2;
            canvas.graphics.setColor(fillColor);
            canvas.graphics.setClip(0, 0, 176, 208);
            if (step <= 1) {
                canvas.graphics.fillRect(0, 0, 176, 208);
                return;
            }
            for (int x = 0; x < 176; x += step) {
                for (int y = 0; y < 208; y += step) {
                    canvas.graphics.drawLine(x, y, x, y);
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
        if (musicEnabled) {
            stopMusic();
            playMusic("/res/fbg.mid", -1);
        }
        int roll = randomInt(8, System.currentTimeMillis() * 1000L);
        int count = 0;
        if (firstEnemy == -1) {
            // The stage picks a row (stage must be 1-15) and roll / 3 picks one of its three enemy
            // counts.
            int column = roll / 3;
            int[][] table;
            int enemyCount = (table = new int[][]{{1, 1, 2}, {1, 1, 2}, {1, 2, 2}, {1, 2, 3}, {2, 2, 3}, {2, 3, 3}, {1, 2, 3},
                    {2, 2, 3}, {2, 3, 3}, {1, 2, 3}, {1, 2, 2}, {1, 1, 1}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}})[stage - 1][column];
            for (; count < enemyCount; count++) {
                int typeRoll = randomInt(5, System.currentTimeMillis() * 1000L);
                if (count == 0) {
                    firstEnemy = enemyTypeFor(typeRoll / 3);
                } else if (count == 1) {
                    secondEnemy = enemyTypeFor(typeRoll / 3);
                } else if (count == 2) {
                    thirdEnemy = enemyTypeFor(typeRoll / 3);
                }
            }
        } else {
            // Passing an explicit first enemy marks the battle as fixed; this method never clears
            // the flag.
            fixedBattle = true;
        }
        int third = thirdEnemy;
        int second = secondEnemy;
        int first = firstEnemy;
        GameCanvas canvas = this;
        enemyData[0][0] = 20;
        canvas.enemyData[0][1] = 104;
        canvas.enemyData[0][2] = 0;
        canvas.enemyData[0][3] = first;
        // Columns are x, y, a value reset to 0, type, current HP and starting HP. An empty slot
        // keeps type -1 and HP 0.
        canvas.enemyData[0][4] = enemyMaxHp(first);
        canvas.enemyData[0][5] = canvas.enemyData[0][4];
        canvas.enemyData[1][3] = second;
        canvas.enemyData[1][4] = 0;
        if (second != -1) {
            canvas.enemyData[1][0] = 60;
            canvas.enemyData[1][1] = 96;
            canvas.enemyData[1][2] = 0;
            canvas.enemyData[1][4] = enemyMaxHp(second);
            canvas.enemyData[1][5] = canvas.enemyData[1][4];
        }
        canvas.enemyData[2][3] = third;
        canvas.enemyData[2][4] = 0;
        if (third != -1) {
            canvas.enemyData[2][0] = 100;
            canvas.enemyData[2][1] = 88;
            canvas.enemyData[2][2] = 0;
            canvas.enemyData[2][4] = enemyMaxHp(third);
            canvas.enemyData[2][5] = canvas.enemyData[2][4];
        }
        // In stages 4-9 the enemy row sits 16 px lower.
        if (canvas.stage <= 9 && canvas.stage >= 4) {
            canvas.enemyData[0][1] += 16;
            canvas.enemyData[1][1] += 16;
            canvas.enemyData[2][1] += 16;
        }
        GameCanvas owner = this;
        // Columns are x, y and state; state 4 marks a fallen hero.
        heroPositions[0][0] = 100;
        owner.heroPositions[0][1] = 138;
        owner.heroPositions[0][2] = 0;
        owner.heroPositions[1][0] = 130;
        owner.heroPositions[1][1] = 133;
        owner.heroPositions[1][2] = 0;
        owner.heroPositions[2][0] = 160;
        owner.heroPositions[2][1] = 128;
        owner.heroPositions[2][2] = 0;
        currentState = 0;
        nextState = 0;
        enemyTurn = false;
        stepCounter = 0;
    }

    private final void waitForTransitions() {
        // Only steps 1 and 3 wait here, advancing to 2 and 4 once transitionFinished() reports
        // true.
        if (stepCounter == 1) {
            if (transitionFinished()) {
                stepCounter++;
            }
            return;
        }
        if (stepCounter == 3 && transitionFinished()) {
            stepCounter = 4;
        }
    }

    private static byte getLayoutValue(int index) {
        // Valid indexes are 16-25.
        index -= 16;
        byte[] table;
        return (table = new byte[]{8, 24, 40, 14, 12, 20, 16, 10, 6, 0})[index];
    }

    // Draws the number right-aligned at x, followed on the left by a sign glyph when suffix is 1 or 2.
    private final void drawNumber(int value, int x, int y, int suffix) {
        int digit = 0;
        // The do-while draws one digit even for 0. Glyphs are 6 px wide at sheet offset digit * 6
        // and placed 7 px apart leftward, so 205 puts 5 at x, 0 at x-7 and 2 at x-14. The value
        // must be non-negative for % 10 to pick a glyph.
        do {
            graphics.setClip(x - digit * 7, y, 6, 5);
            graphics.drawImage(spriteImages[8], x - value % 10 * 6 - digit * 7, y, 0);
            digit++;
        } while ((value /= 10) != 0);
        // The two sign glyphs follow the digits in the sheet, at offsets 66 and 60.
        if (suffix == 2) {
            graphics.setClip(x - digit * 7, y, 6, 5);
            graphics.drawImage(spriteImages[8], x - 66 - digit * 7, y, 0);
            return;
        }
        if (suffix == 1) {
            graphics.setClip(x - digit * 7, y, 6, 5);
            graphics.drawImage(spriteImages[8], x - 60 - digit * 7, y, 0);
        }
    }

    // Animates the damage or healing number of the current action and applies it on step 5.
    private final void updateActionEffect() {
        if (!enemyTurn) {
            if (stepCounter == 0) {
                if (actionTable[actorIndex][0] == 6) {
                    damagePopup[0] = enemyData[actionTable[actorIndex][1]][0];
                    damagePopup[1] = enemyData[actionTable[actorIndex][1]][1] - 10;
                    // With stat 2 at 40, stat 9 at 10 and a roll of 5: -26 - 5 = -31. Since 5 is
                    // below 9 + 10 - 2 = 17, the hit becomes -31 * 120 / 100 = -37. A roll of 0 is
                    // a miss.
                    damagePopup[2] = 0 - heroStats[actorIndex][2] * 65 / 100;
                    int roll = randomInt(9 + heroStats[actorIndex][9], System.currentTimeMillis());
                    damagePopup[2] -= roll;
                    if (roll == 0) {
                        damagePopup[2] = 0;
                    } else if (roll < 9 + heroStats[actorIndex][9] - heroStats[actorIndex][9] / 5) {
                        damagePopup[2] = damagePopup[2] * 120 / 100;
                    }
                } else if (actionTable[actorIndex][0] == 7) {
                    if (magicData[actorIndex][2] == 0) {
                        damagePopup[0] = enemyData[actionTable[actorIndex][1]][0];
                        damagePopup[1] = enemyData[actionTable[actorIndex][1]][1] - 10;
                        damagePopup[2] = -magicData[actorIndex][3];
                    } else {
                        damagePopup[0] = heroPositions[actionTable[actorIndex][1]][0];
                        damagePopup[1] = heroPositions[actionTable[actorIndex][1]][1] - 10;
                        damagePopup[2] = magicData[actorIndex][3];
                    }
                } else if (actionTable[actorIndex][0] == 8) {
                    damagePopup[0] = heroPositions[actionTable[actorIndex][1]][0];
                    damagePopup[1] = heroPositions[actionTable[actorIndex][1]][1] - 10;
                    // The popup shows only the low-byte amount of the packed effect.
                    damagePopup[2] = itemEffect(itemData[actorIndex][0]) & 0xff;
                }
            }
            stepCounter++;
            // The popup rises 4 px per call. Its amount is negative for damage and positive for
            // healing, and it is applied only when stepCounter reaches 5.
            damagePopup[1] -= 4;
            if (stepCounter == 5) {
                int slot = 0;
                int[] row;
                int column;
                int value;
                if (actionTable[actorIndex][0] == 6) {
                    row = enemyData[actionTable[actorIndex][1]];
                    column = 4;
                    value = row[column] + damagePopup[2];
                    row[column] = value;
                } else if (actionTable[actorIndex][0] == 7) {
                    // The cost in magicData column 4 is paid from stat 1 only when the effect
                    // lands.
                    heroStats[actorIndex][1] -= magicData[actorIndex][4];
                    if (magicData[actorIndex][2] == 0) {
                        if (magicData[actorIndex][1] == 0) {
                            enemyData[actionTable[actorIndex][1]][4] += damagePopup[2];
                        } else {
                            for (int enemy = 0; enemy < 3; enemy++) {
                                enemyData[enemy][4] += damagePopup[2];
                            }
                        }
                    } else {
                        int target = actionTable[actorIndex][1];
                        if (magicData[actorIndex][1] == 1) {
                            for (int hero = 0; hero < 3; hero++) {
                                // Stat 15 non-zero marks an occupied hero slot and stat 0 is HP
                                // capped at stat 6; group healing skips fallen heroes.
                                if (heroStats[hero][15] != 0 && heroStats[hero][0] >= 1) {
                                    heroStats[hero][0] += damagePopup[2];
                                    heroStats[hero][0] = heroStats[hero][0] > heroStats[hero][6] ? heroStats[hero][6] : heroStats[hero][0];
                                }
                            }
                        } else if (magicData[actorIndex][1] == 0) {
                            heroStats[target][0] += damagePopup[2];
                            heroStats[target][0] = heroStats[target][0] > heroStats[target][6] ? heroStats[target][6] : heroStats[target][0];
                        } else if (magicData[actorIndex][1] == 2) {
                            // Modes 2 and 3 treat the amount as a percentage: a stat of 50 with
                            // amount 20 becomes 60.
                            heroStats[target][2] = heroStats[target][2] * (100 + damagePopup[2]) / 100;
                        } else if (magicData[actorIndex][1] == 3) {
                            heroStats[target][3] = heroStats[target][3] * (100 + damagePopup[2]) / 100;
                        }
                    }
                } else if (actionTable[actorIndex][0] == 8) {
                    int effect = itemEffect(itemData[actorIndex][0]);
                    int target = actionTable[actorIndex][1];
                    // Item 8 also clears the fallen state 4 and records the hero in revivedHeroes.
                    if (itemData[actorIndex][0] == 8) {
                        heroPositions[target][2] = 0;
                        revivedHeroes[target] = true;
                    }
                    // The effect packs two (stat index, amount) pairs into one int.
                    heroStats[target][effect >> 8 & 0xff] += effect & 0xff;
                    heroStats[target][effect >> 24 & 0xff] += effect >> 16 & 0xff;
                    heroStats[target][0] = heroStats[target][0] > heroStats[target][6] ? heroStats[target][6] : heroStats[target][0];
                    row = heroStats[target];
                    column = 1;
                    // Stat 1 is capped at stat 7.
                    value = heroStats[target][1] > heroStats[target][7] ? heroStats[target][7] : heroStats[target][1];
                    row[column] = value;
                }
                finishAction();
            }
            return;
        }
        if (stepCounter == 0) {
            damagePopup[0] = heroPositions[actionTable[actorIndex][1]][0];
            damagePopup[1] = heroPositions[actionTable[actorIndex][1]][1];
            int power = magicData[actorIndex][3];
            // Damage is power squared over the target's stat 3, which must be non-zero. Power 20
            // against 40 gives -10 before the roll is subtracted.
            damagePopup[2] = -power * power / heroStats[actionTable[actorIndex][1]][3];
            int roll;
            if ((roll = randomInt(8 + heroStats[actionTable[actorIndex][1]][9], System.currentTimeMillis())) < 1 + heroStats[0][9] / 5) {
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
            if (magicData[actorIndex][1] != 0) {
                for (int hero = 0; hero < 3; hero++) {
                    heroStats[hero][0] += damagePopup[2];
                }
            } else {
                heroStats[actionTable[actorIndex][1]][0] += damagePopup[2];
            }
            for (int hero = 0; hero < 3; hero++) {
                if (heroStats[hero][15] != 0 && heroStats[hero][0] < 1) {
                    heroStats[hero][0] = 0;
                    heroPositions[hero][2] = 4;
                }
            }
            GameCanvas canvas = this;
            stepCounter = 0;
            int index = 0;
            int firstAlive;
            for (firstAlive = 0; firstAlive < 3 && (canvas.heroStats[firstAlive][15] == 0 || canvas.heroStats[firstAlive][0] <= 0); firstAlive++) {}
            if (firstAlive == 3) {
                // When no hero is left standing, the battle moves to state 26.
                canvas.currentState = 26;
                canvas.nextState = 26;
                return;
            }
            // Find the next enemy that is still alive.
            int current = canvas.actorIndex;
            GameCanvas owner = canvas;
            // Enemies act in slot order. The search starts after the enemy that just acted, so
            // each living enemy acts once per round.
            int candidate = current + 1;
            int next;
            while (true) {
                if (candidate >= 3) {
                    next = -1;
                    break;
                }
                if (owner.enemyData[candidate][4] > 0) {
                    next = candidate;
                    break;
                }
                candidate++;
            }
            canvas.actorIndex = next;
            if (canvas.actorIndex != -1) {
                // An enemy whose target has fallen or is absent is sent to the first living hero.
                if (canvas.heroStats[canvas.actionTable[canvas.actorIndex][1]][0] < 1 || canvas.heroStats[canvas.actionTable[canvas.actorIndex][1]][15] == 0) {
                    canvas.actionTable[canvas.actorIndex][1] = firstAlive;
                }
                canvas.currentState = 21;
                canvas.nextState = 21;
                return;
            }
            // With no enemy left to act, control returns to the heroes.
            canvas.actorIndex = canvas.firstActorIndex();
            canvas.enemyTurn = false;
            canvas.turnStep = 0;
            canvas.currentState = 0;
            canvas.nextState = 0;
            return;
        }
    }

    // Draws a framed panel from the 16x16 border tiles of the frame sheet.
    private void drawPanel(int x, int y, int width, int height) {
        int columns = width / 16;
        int rows = height / 16;
        graphics.setClip(x, y, 16, 16);
        // Frame pieces sit side by side in frameImages[0]. Each is cut out with a 16x16 clip and
        // the sheet shifted left by its offset: 0 top-left, 16 top edge, 32 top-right, 48
        // bottom-left, 64 bottom edge, 80 bottom-right, 96 left edge, 112 fill, 128 right edge.
        graphics.drawImage(frameImages[0], x, y, 0);
        if (width > 32) {
            // Edge tiles run one past the corner. For width 64 they land at x+16, x+32 and x+48,
            // and the corner drawn next covers the last one, so corners must be drawn after their
            // edges. The bottom row likewise covers the last body row.
            for (int col = 0; col < columns - 1; col++) {
                graphics.setClip(x + 16 + (col << 4), y, 16, 16);
                graphics.drawImage(frameImages[0], x + 16 + (col << 4) - 16, y, 0);
            }
        }
        graphics.setClip(x + width - 16, y, 16, 16);
        graphics.drawImage(frameImages[0], x + width - 16 - 32, y, 0);
        if (height > 32) {
            for (int row = 0; row < rows - 1; row++) {
                graphics.setClip(x, y + 16 + (row << 4), 16, 16);
                graphics.drawImage(frameImages[0], x - 96, y + 16 + (row << 4), 0);
                if (width > 32) {
                    for (int col = 0; col < columns - 1; col++) {
                        graphics.setClip(x + 16 + (col << 4), y + 16 + (row << 4), 16, 16);
                        graphics.drawImage(frameImages[0], x + 16 + (col << 4) - 112, y + 16 + (row << 4), 0);
                    }
                }
                graphics.setClip(x + width - 16, y + 16 + (row << 4), 16, 16);
                graphics.drawImage(frameImages[0], x + width - 16 - 128, y + 16 + (row << 4), 0);
            }
        }
        graphics.setClip(x, y + height - 16, 16, 16);
        graphics.drawImage(frameImages[0], x - 48, y + height - 16, 0);
        if (width > 32) {
            for (int col = 0; col < columns - 1; col++) {
                graphics.setClip(x + 16 + (col << 4), y + height - 16, 16, 16);
                graphics.drawImage(frameImages[0], x + 16 + (col << 4) - 64, y + height - 16, 0);
            }
        }
        graphics.setClip(x + width - 16, y + height - 16, 16, 16);
        graphics.drawImage(frameImages[0], x + width - 16 - 80, y + height - 16, 0);
    }

    private static void releaseMap() {
        // The map arrays are static and shared by every instance; nulling both lets gc reclaim
        // them.
        MAP_TILES = null;
        MAP_INFO = null;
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
        if (scrollOffsetX > 0) {
            // The screen spans 11 x 13 tiles (176/16, 208/16). The range adds one tile on each
            // side and is clamped between 0 and the map size in tiles.
            tileStartX = (x + (mapWidth - 176)) / 16 - 5 - 1 > 0 ? (x + (mapWidth - 176)) / 16 - 5 - 1 : 0;
            tileEndX = tileStartX + 11 + 2 < mapWidth / 16 ? tileStartX + 11 + 2 : mapWidth / 16;
        } else {
            tileEndX = (x + (mapWidth - 176)) / 16 + 5 + 1 < mapWidth / 16 ? (x + (mapWidth - 176)) / 16 + 5 + 1 : mapWidth / 16;
            tileStartX = tileEndX - 11 - 2 > 0 ? tileEndX - 11 - 2 : 0;
        }
        if (scrollOffsetY > 0) {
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
            scrollOffsetX = 0;
        } else if (x < 88 && x > 264 - mapWidth) {
            scrollOffsetX = 88 - x;
        } else if (x <= 264 - mapWidth) {
            scrollOffsetX = mapWidth - 176;
        }
        if (y >= 104) {
            scrollOffsetY = 0;
            return;
        }
        if (y < 104 && y > 312 - this.mapHeight) {
            scrollOffsetY = 104 - y;
            return;
        }
        if (y <= 312 - this.mapHeight) {
            scrollOffsetY = this.mapHeight - 208;
        }
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Main game canvas: draws each screen state, starts background loads and restarts
// the music player once the audio device becomes available again.
public final class GameCanvas extends Canvas implements PlayerListener {


    private Main midlet;
    public boolean running;
    private int gameMode;
    private int frame;
    public boolean dirty;
    private int offsetY;
    private int battleState;
    private int battleState2;
    private int sceneState;
    private int menuIndex;
    private int menuState;
    private int lastKey;
    private int phaseCode;
    private int activeUnitIndex;
    private int partyCursor;
    private int pageIndex;
    private int level;
    public int level2;
    private int[][] actionTable;
    private int currentFrameLength;
    private int[][] heroStats;
    private int[][] actorStats;
    private int[][] actorData;
    private int[][] boxRects;
    private int boxCount;
    private int[][] blockRects;
    private byte[][] effectSlots;
    private byte[][] partyList;
    private int gold;
    private int[][] battleStatsRight;
    private int offsetX;
    private byte[][] mapTiles;
    private int bossHp;
    private int bossMaxHp;
    private int damageDealt;
    private int mapHeight;
    private int mapWidth;
    private int[] itemList;
    private int[] buyItemList;
    private int actorIndex;
    private int animStep;
    private int animFrame2;
    private Font font;
    private int lineHeight;
    private int cjkCharWidth;

    private Graphics graphics;
    private Image backBuffer;
    private Image backgroundImage;
    private Image cursorImage;
    private Image bonusImage;

    private Image[] images;
    private Image[] enemyImages;
    private Image[] bossFrames;
    private Image[] spriteImages;
    private Image[] effectImages;
    private Image[] actorImages;
    private Image[] bulletImages;
    private Image[] titleImages;


    private boolean canInteract;
    private boolean paused;
    private boolean actionDone;
    private boolean clearScreen;
    private boolean exitRequested;
    private int[][] tileMap;
    private byte[] rawData;

    private int loadState;
    private int scrollOffset;
    private boolean scrolling;
    private byte[][] dialogData2;

    private boolean busy, cutsceneRunning, battleActive, draining;

    public Player player;
    private int actedBitmask;
    private int bonusPoints;
    private int animFrame;


    private int[][] activeRows;
    private int[][] actionSlots;
    private int[] frameSize;


    private int[] counters;
    private String caption;

    /**
     * Draws the current gameMode. Besides drawing, this also advances some state: box animation
     * frames, the credits wrap, and calls to runScript2 and advancePhase. Repaint frequency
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
                    int paintTick = animFrame2;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(effectImages[8], 32, 58, 0);
                    break;
                case 2:
                    graphics.setClip(0, 0, 240, 320);
                    g.drawImage(effectImages[1], 0, 0, 0);
                    if (sceneState == 11) {
                        // Right-aligns the panel to x 176.
                        int panelX = 176 - effectImages[3].getWidth();
                        g.drawImage(effectImages[3], panelX, 79, 0);
                        graphics.setColor(0);
                        // The clip is one 69x17 window over the menu row menuIndex, with rows 18
                        // px apart. The highlight strip is drawn whole from the top, so only the
                        // selected row shows through. Example: menuIndex 2 gives a clip top of 79
                        // + 36 + 4 = 119.
                        graphics.setClip(panelX + 13, 79 + menuIndex * 18 + 4, 69, 17);
                        graphics.drawImage(effectImages[2], panelX + 13, 79 + 4, 0);
                        if (!canInteract) {
                            // The clip set above is still active, so this line at y 109 is only
                            // visible while the second row (menuIndex 1, clip 101..117) is
                            // selected.
                            graphics.drawLine(panelX + 18, 109, panelX + 18 + 60, 109);
                        }
                    } else if (sceneState == 15) {
                        graphics.setClip(0, 0, 240, 320);
                        g.drawImage(effectImages[4], 94, 80 + 160, 0);
                        graphics.fillRect(103, 106 + menuIndex * 17 + 160, 3, 3);
                    } else if (sceneState == 16) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen
                        // midpoint (120, 160).
                        g.drawImage(effectImages[5 + menuIndex], 120, 160, 3);
                    } else if (sceneState == 17) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        g.drawImage(effectImages[7], 120, 160, 3);
                    }
                    break;
                case 3:
                    // Only rows gold..bossMaxHp-1 and columns damageDealt..bossHp-1 are drawn; the
                    // upper bounds are exclusive. A map cell (col, row) lands at 176 - mapWidth +
                    // offsetX + col*16, and likewise for y with 208 and mapHeight.
                    for (int tileRow = gold; tileRow < bossMaxHp; tileRow++) {
                        for (int tileCol = damageDealt; tileCol < bossHp; tileCol++) {
                            graphics.setClip(176 - mapWidth + offsetX + (tileCol << 4), 208 - mapHeight + offsetY + (tileRow << 4), 16, 16);
                            // backgroundImage is a horizontal strip of 16-px tiles, and tile value
                            // v shows cell v - 1. Example: v = 3 shifts the strip 32 px left under
                            // a 16x16 clip.
                            graphics.drawImage(backgroundImage, 176 - mapWidth + offsetX + (tileCol << 4) - ((mapTiles[tileRow][tileCol] - 1) << 4), 208 - mapHeight + offsetY + (tileRow << 4), 0);
                        }
                    }
                    graphics.setClip(0, 0, 176, 208);
                    // Up to 8 entries, ended early by -1 in [0]. [1] and [2] are tile coordinates,
                    // and the -4 lifts the sprite.
                    for (int index = 0; index < 8 && partyList[index][0] != -1; index++) {
                        graphics.drawImage(enemyImages[partyList[index][0]], 176 + (partyList[index][1] << 4) - mapWidth + offsetX, 208 + (partyList[index][2] << 4) - mapHeight + offsetY - 4, 0);
                    }
                    if (boxCount != 0) {
                        for (int index = 0; index < boxCount; index++) {
                            int x = 176 + boxRects[index][0] - mapWidth + offsetX;
                            int y = 208 + boxRects[index][1] - mapHeight + offsetY;
                            // [4] picks the orientation: 0 gives a 30x15 box and 1 gives a 15x30
                            // box. The animation frames in [5] are laid out 15 px apart along the
                            // narrow axis.
                            graphics.setClip(x, y, 30 - boxRects[index][4] * 15, 15 + boxRects[index][4] * 15);
                            graphics.drawImage(bossFrames[boxRects[index][4]], x - boxRects[index][4] * boxRects[index][5] * 15, y - boxRects[index][5] * 15 * (1 - boxRects[index][4]), 0);
                            // The frame cycles 0, 1, 2 once per paint, so the animation speed
                            // follows the repaint rate.
                            boxRects[index][5] = (boxRects[index][5] + 1) % 3;
                        }
                    }
                    if (cutsceneRunning) {
                        for (int index = 0; index < blockRects.length; index++) {
                            int x = 176 + blockRects[index][0] - mapWidth + offsetX;
                            int y = 208 + blockRects[index][1] - mapHeight + offsetY;
                            // Same scheme as the boxes: [4] = 0 gives 48x16, [4] = 1 gives 16x48,
                            // and frames are 14 px apart.
                            graphics.setClip(x, y, 48 - (blockRects[index][4] << 5), 16 + (blockRects[index][4] << 5));
                            graphics.drawImage(bulletImages[blockRects[index][4]], x - 14 * blockRects[index][5] * blockRects[index][4], y - blockRects[index][5] * 14 * (1 - blockRects[index][4]), 0);
                            // drawMapTiles runs after each block image, so whatever it draws for
                            // that rectangle lies over the block.
                            drawMapTiles(blockRects[index][0], blockRects[index][1], blockRects[index][2], blockRects[index][3]);
                        }
                    }
                    // The list ends at the first entry with [0] == 0.
                    for (int index = 0; index < effectSlots.length; index++) {
                        if (effectSlots[index][0] == 0) break;
                        int x = 176 + (effectSlots[index][1] << 4) - mapWidth + offsetX;
                        int y = 208 + (effectSlots[index][2] << 4) - mapHeight + offsetY;
                        if (effectSlots[index][4] == 1) {
                            graphics.setClip(x, y, 16, 16);
                            // Unlike map tiles, [5] is the strip cell itself with no -1. Example:
                            // [5] = 2 shifts the strip 32 px.
                            graphics.drawImage(backgroundImage, x - (effectSlots[index][5] << 4), y, 0);
                        } else if (effectSlots[index][0] == 4) {
                            graphics.setClip(x, y, 16, 16);
                            graphics.drawImage(bonusImage, x, y, 0);
                        }
                    }
                    // This builds a reordered copy of tileMap keyed on y ([1]). Each entry is
                    // inserted just before the nearest earlier entry with a larger y, or appended
                    // when none is larger. The copy in sorted, not tileMap, sets the drawing order
                    // below.
                    if (paused) {
                        int[][] sorted = new int[tileMap.length][2];
                        sorted[0][0] = tileMap[0][0];
                        sorted[0][1] = tileMap[0][1];
                        for (int x = 1; x < tileMap.length; x++) {
                            int index = x;
                            for (; index > 0; index--) {
                                if (tileMap[x][1] < sorted[index - 1][1]) {
                                    for (int sx = x; sx >= index; sx--) {
                                        sorted[sx][0] = sorted[sx - 1][0];
                                        sorted[sx][1] = sorted[sx - 1][1];
                                    }
                                    sorted[index - 1][0] = tileMap[x][0];
                                    sorted[index - 1][1] = tileMap[x][1];
                                    break;
                                }
                            }
                            if (index == 0) {
                                sorted[x][0] = tileMap[x][0];
                                sorted[x][1] = tileMap[x][1];
                            }
                        }
                        graphics.setClip(0, 0, 176, 208);
                        for (int x = 0; x < tileMap.length; x++) {
                            int x2 = 176 + sorted[x][0] - mapWidth + offsetX;
                            int y2 = 208 + sorted[x][1] - mapHeight + offsetY - 8;
                            graphics.drawImage(cursorImage, x2, y2, 0);
                        }
                        for (int x = 0; x < tileMap.length; x++) {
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
                    // Only the first tileMap entry that overlaps hero 0's 16x16 box is redrawn, on
                    // top of the hero. Both sides of the test use positions without
                    // offsetX/offsetY, so they stay comparable.
                    if (paused) {
                        for (int index = 0; index < tileMap.length; index++) {
                            int x2 = 176 + tileMap[index][0] - mapWidth;
                            int y2 = 208 + tileMap[index][1] - mapHeight;
                            if (rectsOverlap(x2, y2 - 16, heroStats[0][16], heroStats[0][17], 16, 16, 16, 16)) {
                                graphics.setClip(x2 + offsetX, y2 - 16 + offsetY, 16, 16);
                                graphics.drawImage(cursorImage, x2 + offsetX, y2 - 8 + offsetY, 0);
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
                                        loadSkillParams(actorData[index][3], actorData[index][4]);
                                        // loadSkillParams fills frameSize: [0],[1] offset the
                                        // frame, [2],[3] locate it in the sheet, and [4],[5] are
                                        // its size. The +8 centres the frame on the 16-px cell.
                                        int x3 = x2 + offsetX + 8 - frameSize[4] / 2 + frameSize[0];
                                        int y3 = y2 + offsetY + 8 - frameSize[5] / 2 + frameSize[1];
                                        graphics.setClip(x3, y3, frameSize[4], frameSize[5]);
                                        graphics.drawImage(actorImages[index], x3 - frameSize[2], y3 - frameSize[3], 0);
                                        break;
                                }
                            }
                        }
                    }
                    // Once the first entry is non-zero, all four entries are drawn. Cell [0] - 1
                    // of images[19] is shown because of the +16; example: [0] = 1 means no shift.
                    if (dialogData2[0][0] != 0) {
                        for (int index = 0; index < 4; index++) {
                            int x = (dialogData2[index][1] << 4) + 176 - mapWidth + offsetX;
                            int y = (dialogData2[index][2] << 4) + 208 - mapHeight + offsetY;
                            graphics.setClip(x, y, 16, 16);
                            graphics.drawImage(images[19], x - (dialogData2[index][0] << 4) + 16, y, 0);
                        }
                    }
                    // When battleState2 is 1, this overlay replaces the sceneState menus for the
                    // frame.
                    if (battleState2 == 1) {
                        if (clearScreen) {
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 176, 208);
                            graphics.fillRect(0, 0, 176, 208);
                        }
                        switch (battleState) {
                            case 21:
                                drawDescription();
                                if (currentFrameLength != -1) {
                                    // Values under 30 index enemyImages. From 30 up, the value
                                    // maps to hero sprite images[5 + n - 30], clipped to its first
                                    // 16x28 frame. -1 shows no portrait.
                                    if (currentFrameLength < 30) {
                                        graphics.setClip(0, 0, 176, 208);
                                        g.drawImage(enemyImages[currentFrameLength], 3, 174, 0);
                                    } else {
                                        graphics.setClip(3, 174, 16, 28);
                                        g.drawImage(images[5 + currentFrameLength - 30], 3, 174, 0);
                                    }
                                }
                                break;
                            case 31:
                            case 32:
                            case 45:
                                drawFadePattern();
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
                                // images[12] is a column of 12-px rows, and activeUnitIndex picks
                                // the row shown through the 100x12 clip.
                                g.drawImage(images[12], 65, 30 - activeUnitIndex * 12, 0);
                                g.drawImage(images[8], 108, 30, 0);
                                drawDigits(heroStats[activeUnitIndex][9] + 11, 146, 34, 8, 8, 0, 0);
                                for (int index = 0; index < 9; index++) {
                                    graphics.setClip(10, 48 + (index << 4), 24, 12);
                                    graphics.drawImage(images[13], 10, 48 + (index << 4) - index * 12, 0);
                                }
                                // Each bar pairs a current value with a maximum: [0]/[6], [1]/[7]
                                // and [5]/[8]. [2] and [3] are passed as both, so those bars
                                // always draw full.
                                drawProgressBar(44, 52, 0, heroStats[activeUnitIndex][0], heroStats[activeUnitIndex][6], 50, 8);
                                drawDigits(heroStats[activeUnitIndex][0], 120, 52, 8, 8, 1, 2);
                                drawDigits(heroStats[activeUnitIndex][6], 156, 52, 8, 8, 1, 0);
                                drawProgressBar(44, 68, 1, heroStats[activeUnitIndex][1], heroStats[activeUnitIndex][7], 50, 8);
                                drawDigits(heroStats[activeUnitIndex][1], 120, 68, 8, 8, 1, 2);
                                drawDigits(heroStats[activeUnitIndex][7], 156, 68, 8, 8, 1, 0);
                                drawProgressBar(44, 84, 2, heroStats[activeUnitIndex][2], heroStats[activeUnitIndex][2], 50, 8);
                                drawDigits(heroStats[activeUnitIndex][2], 156, 84, 8, 8, 1, 0);
                                drawProgressBar(44, 100, 3, heroStats[activeUnitIndex][3], heroStats[activeUnitIndex][3], 50, 8);
                                drawDigits(heroStats[activeUnitIndex][3], 156, 100, 8, 8, 1, 0);
                                drawProgressBar(44, 116, 4, heroStats[activeUnitIndex][5], heroStats[activeUnitIndex][8], 50, 8);
                                drawDigits(heroStats[activeUnitIndex][5], 156, 116, 8, 8, 1, 0);
                                graphics.setColor(14264692);
                                for (int index = 0; index < 4; index++) {
                                    graphics.setClip(0, 0, 176, 208);
                                    // + binds tighter than <<, so (5 + index) << 4 gives 80, 96,
                                    // 112, 128. Example: index 0 puts the box at y 127.
                                    graphics.drawRect(44, 47 + (5 + index << 4), 120, 14);
                                    // Slots [10..13] hold a row index into images[15], 12 px per
                                    // row; -1 leaves the slot empty.
                                    if (heroStats[activeUnitIndex][10 + index] != -1) {
                                        graphics.setClip(86, 48 + (5 + index << 4), 48, 12);
                                        g.drawImage(images[15], 86, 48 + (5 + index << 4) - heroStats[activeUnitIndex][10 + index] * 12, 0);
                                    }
                                }
                                break;
                            case 22:
                                drawSkillPanel();
                                break;
                            case 23:
                                drawInventory();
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
                                // animFrame2 % 4 makes the arrow bob 0 to 3 px. menuIndex / 8
                                // picks its 6-px cell, which is cell 0 while menuIndex is below 8.
                                graphics.setClip(85, 196 + animFrame2 % 4, 6, 4);
                                graphics.drawImage(images[3], 85 - menuIndex / 8*6, 196 + animFrame2 % 4, 0);
                                break;
                            case 28:
                                drawSkillDescription();
                                break;
                            case 29:
                                drawInventory();
                                setText(getItemDescription(buyItemList[animStep]));
                                drawWrappedText();
                                break;
                            case 30:
                                drawItemDetail();
                                break;
                            case 34:
                                switch (phaseCode) {
                                    case 22:
                                        drawSkillPanel();
                                        break;
                                    case 23:
                                        drawInventory();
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
                                int view5_imageIndex = 0;
                                // The third option is empty for sceneState 53, so only two choices
                                // show there, while the arrow still uses activeUnitIndex * 34.
                                String[] view5_opts = new String[3];
                                switch (sceneState) {
                                    case 35:
                                        view5_imageIndex = 7;
                                        view5_opts[0] = "\u4e70";
                                        view5_opts[1] = "\u5356";
                                        view5_opts[2] = "\u5b8c\u6210";
                                        break;
                                    case 44:
                                        view5_imageIndex = 8;
                                        view5_opts[0] = "\u4e70";
                                        view5_opts[1] = "\u5356";
                                        view5_opts[2] = "\u5b8c\u6210";
                                        break;
                                    case 53:
                                        view5_imageIndex = 6;
                                        view5_opts[0] = "\u597d";
                                        view5_opts[1] = "\u4e0d\u597d";
                                        view5_opts[2] = "";
                                        break;
                                }
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(enemyImages[view5_imageIndex], 3, 178, 0);
                                graphics.setColor(16777215);
                                for (int index = 0; index < 3; index++) {
                                    graphics.drawString(view5_opts[index], 42 + index * 34, 178, 0);
                                }
                                // The arrow sits 5 px above the option at x 42 + activeUnitIndex *
                                // 34.
                                graphics.setClip(42 + activeUnitIndex * 34, 178 - 5, 6, 4);
                                g.drawImage(images[3], 42 + activeUnitIndex * 34, 178 - 5, 0);
                                break;
                            case 38:
                            case 41:
                                drawItemPage();
                                break;
                            case 39:
                            case 42:
                                drawItemPage();
                                // The upper 16 bits of an itemList entry are the value passed on.
                                // Example: 0x00050003 passes 5.
                                setText(getItemDescription2(itemList[animStep] >> 16));
                                drawWrappedText();
                                drawCountBar();
                                break;
                            case 40:
                            case 43:
                                drawDescription();
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(enemyImages[7], 3, 178, 0);
                                break;
                            case 47:
                            case 50:
                                drawItemList2();
                                break;
                            case 48:
                            case 51:
                                drawItemList2();
                                // buyItemList entries are shifted the same way here: the upper 16
                                // bits are passed.
                                setText(getItemDescription(buyItemList[animStep] >> 16));
                                drawWrappedText();
                                drawCountBar();
                                break;
                            case 49:
                            case 52:
                                drawDescription();
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(enemyImages[8], 3, 178, 0);
                                break;
                            case 55:
                                drawDescription();
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(enemyImages[6], 3, 178, 0);
                                break;
                            case 56:
                                drawFadePattern();
                                break;
                            case 57:
                                drawDescription();
                                break;
                            case 58:
                                drawFadePattern();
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
                                drawDescription();
                                graphics.setClip(0, 0, 176, 208);
                                if (partyList[partyCursor][0] != -1) {
                                    g.drawImage(enemyImages[partyList[partyCursor][0]], 3, 178, 0);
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
                                String[] view8_yesNo = {"好", "不好"};
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(enemyImages[4], 3, 178, 0);
                                graphics.setColor(16777215);
                                graphics.drawString("给我个包子？", 3, 178 + 24 - lineHeight * 3, 0);
                                for (int index = 0; index < 2; index++) {
                                    graphics.drawString(view8_yesNo[index], 42 + index * 34, 178 + 24 - lineHeight, 0);
                                }
                                graphics.setClip(42 + activeUnitIndex * 34, 178 - 5, 6, 4);
                                g.drawImage(images[3], 42 + activeUnitIndex * 34, 178 - 5, 0);
                                break;
                            case 68:
                                drawPanel(0, 208 - (lineHeight << 1) - 12, 176, (lineHeight << 1) + 12);
                                String[] view10_yesNo = {"好", "不好"};
                                graphics.setClip(0, 0, 176, 208);
                                g.drawImage(enemyImages[2], 3, 178, 0);
                                graphics.setColor(16777215);
                                for (int index = 0; index < 2; index++) {
                                    graphics.drawString(view10_yesNo[index], 42 + index * 34, 178 + 24 - lineHeight, 0);
                                }
                                graphics.setClip(42 + activeUnitIndex * 34, 178 - 5, 6, 4);
                                g.drawImage(images[3], 42 + activeUnitIndex * 34, 178 - 5, 0);
                                break;
                            case 69:
                                drawDescription();
                                break;
                        }
                    }
                    break;
                case 4:
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    g.drawImage(spriteImages[26], 0, 48, 0);
                    for (int row = 0; row < 3; row++) {
                        // An enemy row is drawn only when it has a sprite ([3] != -1), a frame
                        // ([2] != -1) and at least 1 in [4]. [4] over [5] feeds its bar.
                        if (activeRows[row][3] == -1 || activeRows[row][4] < 1 || activeRows[row][2] == -1) continue;
                        loadSkillParams(activeRows[row][3], activeRows[row][2]);
                        int x2 = activeRows[row][0] - frameSize[4] / 2 + frameSize[0];
                        int y2 = activeRows[row][1] - frameSize[5] / 2 + frameSize[1];
                        graphics.setClip(x2, y2, frameSize[4], frameSize[5]);
                        g.drawImage(spriteImages[activeRows[row][3]], x2 - frameSize[2], y2 - frameSize[3], 0);
                        drawProgressBar(activeRows[row][0] - 12, y2 - 6, 0, activeRows[row][4], activeRows[row][5], 24, 6);
                    }
                    switch (sceneState) {
                        case 2:
                            drawCursor();
                            break;
                        case 6:
                            // scrollOffset works as a once-flag here: runScript2 runs every paint
                            // until it returns true, then the increment stops further calls while
                            // sceneState stays 6. State 8 below has no such guard and counts up on
                            // every true result.
                            if (scrollOffset == 0 && runScript2()) {
                                scrollOffset++;
                            }
                            break;
                        case 7:
                            // Together with the check under case 7 in the second switch,
                            // sceneState 7 calls advancePhase once per paint whichever way this
                            // condition falls. That holds only if the first call changes neither
                            // sceneState, actionDone nor actorStats[actorIndex][0].
                            if (actionDone || actorStats[actorIndex][0] == 5 || actorStats[actorIndex][0] == 8 || actorStats[actorIndex][0] == 11 || actorStats[actorIndex][0] == 14) break;
                            advancePhase();
                            break;
                        case 9:
                            graphics.setClip(0, 0, 176, 208);
                            // When [2] == 0 the marks go over activeRows: a cursor if [1] == 0,
                            // otherwise every row with [4] >= 1. When [2] != 0 they go over
                            // battleStatsRight: every living hero with [15] != 0 if [1] == 1,
                            // otherwise only activeUnitIndex.
                            if (actorStats[actorIndex][2] == 0) {
                                if (actorStats[actorIndex][1] == 0) {
                                    drawCursor();
                                } else {
                                    for (int row = 0; row < 3; row++) {
                                        if (activeRows[row][4] >= 1) {
                                            loadSkillParams(activeRows[row][3], activeRows[row][2]);
                                            // animFrame2 % 2 << 1 makes the marker bob between 0
                                            // and 2 px.
                                            graphics.drawImage(spriteImages[9], activeRows[row][0] - 6, activeRows[row][1] - frameSize[5] / 2 - 20 - (animFrame2 % 2 << 1), 0);
                                        }
                                    }
                                }
                            } else if (actorStats[actorIndex][1] == 1) {
                                for (int row = 0; row < 3; row++) {
                                    if (heroStats[row][0] >= 1 && heroStats[row][15] != 0) {
                                        loadSkillParams(13 + row, activeRows[row][2]);
                                        graphics.drawImage(spriteImages[9], battleStatsRight[row][0] - 6, battleStatsRight[row][1] - frameSize[5] / 2 - 20 - (animFrame2 % 2 << 1), 0);
                                    }
                                }
                            } else {
                                loadSkillParams(13 + activeUnitIndex, activeRows[activeUnitIndex][2]);
                                graphics.drawImage(spriteImages[9], battleStatsRight[activeUnitIndex][0] - 6, battleStatsRight[activeUnitIndex][1] - frameSize[5] / 2 - 20 - (animFrame2 % 2 << 1), 0);
                            }
                            break;
                        case 10:
                            graphics.setClip(0, 0, 176, 208);
                            loadSkillParams(13 + activeUnitIndex, battleStatsRight[activeUnitIndex][2]);
                            graphics.drawImage(spriteImages[9], battleStatsRight[activeUnitIndex][0] - 6, battleStatsRight[activeUnitIndex][1] - frameSize[5] / 2 - 20, 0);
                            break;
                    }
                    for (int index = 0; index < 3; index++) {
                        if (battleStatsRight[index][2] == -1 || heroStats[index][15] == 0) continue;
                        loadSkillParams(13 + index, battleStatsRight[index][2]);
                        int x3 = battleStatsRight[index][0] - frameSize[4] / 2 + frameSize[0];
                        int y3 = battleStatsRight[index][1] - frameSize[5] / 2 + frameSize[1];
                        graphics.setClip(x3, y3, frameSize[4], frameSize[5]);
                        g.drawImage(spriteImages[13 + index], x3 - frameSize[2], y3 - frameSize[3], 0);
                        // Bars are hidden for the acting hero while sceneState is 6.
                        if (!(actorIndex == index && sceneState == 6)) {
                            drawProgressBar(battleStatsRight[index][0] - 12, y3 - 6, 0, heroStats[index][0], heroStats[index][6], 24, 6);
                            drawProgressBar(battleStatsRight[index][0] - 12, y3, 1, heroStats[index][1], heroStats[index][7], 24, 6);
                        }
                    }
                    switch (sceneState) {
                        case 1:
                            int x4 = 104;
                            int y4 = 54;
                            graphics.setClip(0, 0, 176, 208);
                            loadSkillParams(13 + actorIndex, battleStatsRight[actorIndex][2]);
                            graphics.drawImage(spriteImages[9], battleStatsRight[actorIndex][0] - 6, battleStatsRight[actorIndex][1] - frameSize[5] / 2 - 20 - (animFrame2 % 2 << 1), 0);
                            g.drawImage(spriteImages[7], 104, 54, 0);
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
                            graphics.drawImage(spriteImages[0], x4, y4, 0);
                            break;
                        case 3:
                            drawSkillPanel();
                            break;
                        case 4:
                            drawItemList();
                            break;
                        case 7:
                        case 21:
                            if (actionDone || actorStats[actorIndex][0] == 5 || actorStats[actorIndex][0] == 8 || actorStats[actorIndex][0] == 11 || actorStats[actorIndex][0] == 14) {
                                advancePhase();
                            }
                            break;
                        case 8:
                            if (runScript2()) {
                                scrollOffset++;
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
                            // The sign of counters[2] selects id 2 when positive, otherwise id 1,
                            // and the magnitude is what gets shown. Example: -35 draws 35 with id
                            // 1; 0 draws 0 with id 1.
                            int parBarId = counters[2] > 0 ? 2 : 1;
                            int parVal;
                            parVal = counters[2] > 0 ? counters[2] : -counters[2];
                            // Values 6 and 8 draw one number at counters[0]. Value 7 repeats it
                            // over the same targets that case 9 marks. Any other value draws
                            // nothing.
                            if (actionTable[actorIndex][0] == 6 || actionTable[actorIndex][0] == 8) {
                                drawNumber(parVal, counters[0], counters[1], parBarId);
                            } else if (actionTable[actorIndex][0] == 7) {
                                if (actorStats[actorIndex][1] == 1) {
                                    if (!actionDone) {
                                        if (actorStats[actorIndex][2] == 0) {
                                            for (int k2 = 0; k2 < 3; k2++) {
                                                if (activeRows[k2][4] < 1) continue;
                                                drawNumber(parVal, activeRows[k2][0], counters[1], parBarId);
                                            }
                                        } else {
                                            for (int k2 = 0; k2 < 3; k2++) {
                                                if (heroStats[k2][0] < 1 || heroStats[k2][15] == 0) continue;
                                                drawNumber(parVal, battleStatsRight[k2][0], counters[1], parBarId);
                                            }
                                        }
                                    } else {
                                        for (int k2 = 0; k2 < 3; k2++) {
                                            if (heroStats[k2][0] < 1 || heroStats[k2][15] == 0) continue;
                                            drawNumber(parVal, battleStatsRight[k2][0], counters[1], parBarId);
                                        }
                                    }
                                } else {
                                    drawNumber(parVal, counters[0], counters[1], parBarId);
                                }
                            }
                            break;
                        case 26:
                            graphics.setClip(0, 0, 176, 208);
                            graphics.drawImage(spriteImages[10], 94, 112, 0);
                            graphics.setColor(16711680);
                            graphics.drawString("胜败乃兵家常事，", 0, 118, 0);
                            graphics.drawString("请大侠重新来过！", 0, 135, 0);
                            break;
                        case 27:
                            int bLeft = 0;
                            int bRight = 0;
                            int k2 = 0;
                            // Counts the set bits among the low three of actedBitmask; the
                            // do-while visits bits 0, 1 and 2. Example: 0b101 gives 2, so the box
                            // grows 24 px.
                            do {
                                bLeft += actedBitmask >> k2 & 1;
                            } while (++k2 != 3);
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(13149293);
                            graphics.fillRect(48, 64, 81, 37 + bLeft * 12);
                            graphics.setColor(0);
                            graphics.drawRect(47, 63, 82, 38 + bLeft * 12);
                            graphics.setClip(64, 64, 48, 12);
                            graphics.drawImage(spriteImages[12], 64, 64, 0);
                            // The 48x24 clip at y 76 over a sheet drawn at y 64 shows sheet rows 1
                            // and 2, which are 12 px each.
                            graphics.setClip(48, 76, 48, 24);
                            graphics.drawImage(spriteImages[12], 48, 64, 0);
                            drawDigits(animFrame, 118, 80, 8, 8, 1, 0);
                            drawDigits(bonusPoints, 118, 92, 8, 8, 1, 0);
                            int bString = 0;
                            int sIdx = 0;
                            do {
                                // A continue inside a do-while jumps to the loop condition, so
                                // ++sIdx still runs for unset bits. Each set bit s of actedBitmask
                                // adds one row, taken from sheet row 3 + s (offset -s*12 - 36) and
                                // stacked downward in bString order.
                                if ((actedBitmask >> sIdx & 1) != 1) continue;
                                graphics.setClip(48, 100 + bString * 12, 72, 12);
                                graphics.drawImage(spriteImages[12], 48, 100 + bString * 12 - sIdx * 12 - 36, 0);
                                ++bString;
                            } while (++sIdx != 3);
                            break;
                    }
                    break;
                case 5:
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(titleImages[0], 0, 0, 0);
                    String[] credits = new String[]{
                            "发行公司", "北辰游戏", "", "开发公司", "青木互动", "", "艺术总监", "kira",
                            "", "技术总监", "ben", "dax", "", "策划", "陈一凡", "", "美工", "mono"
                    };
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(65535);
                    // Eighteen lines 20 px apart scroll up by scrollOffset.
                    for (int index = 0; index < 18; index++) {
                        graphics.drawString(credits[index], 6, 208 - scrollOffset + index * 20, 0);
                    }
                    // Past 568 the last line, at 208 - 569 + 340 = -21, has fully left the top, so
                    // the scroll restarts.
                    if (scrollOffset > 568) {
                        scrollOffset = 0;
                    }
                    break;
            }
            // The translation is removed and the clip widened before backBuffer is drawn, so
            // backBuffer is placed in screen coordinates and lies over the game area.
            if (gameMode != 1 && gameMode != 2) {
                graphics.translate(-32, -56);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(backBuffer, 0, 0, 0);
            }
        } catch (Exception ex) {
            // An exception skips the rest of the frame, including the reverse translate and the
            // backBuffer draw.
            ex.printStackTrace();
        }
    }

    /**
     * loadState is set to -1 before the thread starts, so this assignment cannot overwrite a value
     * the thread sets. n is not read.
     */
    private void startLoad(String string, int n) {
        caption = string;
        loadState = -1;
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
}

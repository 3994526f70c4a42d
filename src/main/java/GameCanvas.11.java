import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

// Item list screens, hero stat tables, scroll direction math, and saving game and settings data to record storage.

public final class GameCanvas extends Canvas implements PlayerListener {
    private int lastKey;
    private int mapHeight;
    private int mapWidth;
    private int animFrame;
    private int actorIndex;
    private int[][] actorSlots;
    private int turnCount;
    private boolean paused;
    private boolean onGetItem;
    private boolean clearScreen;
    private boolean needsRedraw;
    private boolean itemMenuActive;
    private boolean onGetItem2;
    private boolean needsRedraw2;
    private boolean cutsceneRunning;
    private boolean soundEnabled;
    private int battleTimer;
    private int[] equipIds;
    private int battleState;
    private int activeUnitIndex;
    private boolean[][] visited;
    private int battleCount;
    private int cameraY;
    private int[][] mapTiles;
    private int doorTimer;
    private int[][] equipKeys;
    private int sceneState2;
    private int itemCount;
    private int actionCount;
    public boolean dirty;
    private int lineHeight;
    private int msgIdx;
    private Graphics graphics;
    private boolean canInteract;
    private int menuIndex;
    private int itemLastIndex;
    private int animStep;
    private Image[] images;
    private int gold2;
    private int[] moveDelta;
    private int bgmOffset;
    private int[][] actorData;
    private int[] itemList;
    private int[][] itemSlots;
    public Player player;
    private int activeCount;
    private boolean[][] clearedCells;
    private static byte[] cachedBytes = null;
    private int[][] heroStats;
    private boolean isPersistent;
    private int[] itemCounts;
    private int[] itemCounts2;
    private int[][] blockRects;
    private int[] doorState;
    public boolean running;
    private int gameMode;
    private int checkpoint;
    private int battleState2;
    private int sceneState;
    public int level2;
    private int animFrame2;
    private byte[][] enemyCounts;
    private boolean[] buttonHeld = new boolean[4];

    /**
     * Table is rebuilt on every call; valid idx is 0..8.
     */
    private static int getFrameDelay(int idx) {
        return new int[]{0x32, 0x75, 0xff, 0x114, 0x132, 0x1ff, 0xff01ff, 0x3c, 50}[idx];
    }

    private final void drawItemList() {
        this.drawPanel(0, 0, 0xb0, 0xd0);
        if (this.activeCount == 0) {
            this.graphics.setClip(0, 0, 0xb0, 0xd0);
            this.graphics.setColor(0xffffff);
            this.graphics.drawString("没有物品！", 0x10, 0x10, 0);
            return;
        }
        this.drawPanel(0, 0xb0, 0xb0, 0x20);
        // animStep / 8 << 3 is the first index of the 8-row page and animStep % 8 is the
        // highlighted row, e.g. animStep 10 starts at index 8 and frames row 2 at y 54.
        for (int idx_row = 0; idx_row < 8; idx_row++) {
            if ((animStep / 8 << 3) + idx_row == 13 || itemList[(animStep / 8 << 3) + idx_row] == -1) {
                break;
            }
            this.graphics.setClip(0x10, 0x10 + idx_row * 20, 0x30, 0xc);
            // The clip shows one 12-pixel band of the icon strip, shifted up by id * 12.
            this.graphics.drawImage(images[14], 0x10, 0x10 + idx_row * 20 - itemList[(animStep / 8 << 3) + idx_row] * 12, 0);
            this.drawDigits(itemCounts2[itemList[(animStep / 8 << 3) + idx_row]], 0x9c, 0x14 + idx_row * 20, 8, 8, 1, 1);
        }
        this.graphics.setClip(0, 0, 0xb0, 0xd0);
        this.graphics.setColor(0xd9a974);
        this.graphics.drawRect(0xe, 0xe + animStep % 8 * 20, 0x98, 0x10);
        this.graphics.drawImage(images[4], 8, 0xb8, 0);
        this.drawDigits(gold2, 0x9c, 0xbc, 8, 8, 1, 0);
        this.graphics.setClip(0x55, 0xac + animFrame2 % 4, 6, 4);
        this.graphics.drawImage(images[3], 0x55 - menuIndex / 8 * 6, 0xac + animFrame2 % 4, 0);
        if (menuIndex > 7 && menuIndex < 8) {
            this.graphics.setClip(0x55, 0xa8 - animFrame2 % 4, 6, 4);
            this.graphics.drawImage(images[3], 0x4f, 0xa8 - animFrame2 % 4, 0);
        }
    }

    /**
     * Draws the list, then the description of the item in the acting slot.
     */
    private final void drawItemDetail() {
        this.drawItemList();
        setText(getItemDescription2(this.itemSlots[actorIndex][0]));
        this.drawWrappedText();
    }

    /**
     * 13 entries, idx 0..12, one more than getItemStat2's 12 rows.
     */
    private static String getItemDescription2(int idx) {
        return new String[]{"\u4F53\u529B+50", "\u4F53\u529B+120", "\u4F53\u529B\u52A0\u6EE1", "\u5185\u529B+20",
                "\u5185\u529B+50",
                "\u5185\u529B\u52A0\u6EE1", "\u4F53\u529B\u548C\u5185\u529B\u5168\u90E8\u52A0\u6EE1", "\u4F53\u529B+60",
                "\u590D\u6D3B\u4E00\u4F4D\u540C\u4F34\u5E76\u4F53\u529B+50", "\u8FD4\u56DE\u8FF7\u5BAB\u5165\u53E3\u5904",
                "\u964D\u4F4E\u9047\u654C\u7387", "\u589E\u52A0\u9047\u654C\u7387", "\u91CD\u8981\u9053\u5177"}[idx];
    }

    private static int getItemStat2(int column, int row) {
        return new int[][]{{0x14, 0xe}, {0x3c, 0x2a}, {0x78, 0x54}, {0x28, 0x1c}, {0x64, 0x46}, {0xc8, 0x8c}, {0x190, 0x118}, {0x1e, 0x15}, {0x12c, 0xd2}, {0x50, 0x38}, {0x12c, 0xd2}, {0x12c, 0xd2}}[row][column];
    }

    private final void buildItemList() {
        if (this.activeCount == 0) {
            itemMenuActive = false;
            sceneState = 41;
            sceneState2 = 41;
            return;
        }
        int counter = 0;
        for (int itemIdx2 = 0; itemIdx2 < 12; itemIdx2++) {
            if (itemCounts2[itemIdx2] != 0) {
                // Packs the item id above bit 16 and its second stat column below, e.g. id 2 gives
                // (2 << 16) + 0x54 = 131156; drawItemPage splits them back with >> 16 and &
                // 0xffff.
                itemList[counter++] = (itemIdx2 << 16) + getItemStat2(1, itemIdx2);
            }
        }
        // A -1 marks the end of a short list; a full list of 12 relies on the draw loops' index
        // limit instead.
        if (counter < 12) {
            itemList[counter] = -1;
        }
        animStep = 0;
        menuIndex = 0;
        itemLastIndex = counter - 1;
        activeUnitIndex = 0;
        if (itemLastIndex == -1) {
            itemMenuActive = false;
            sceneState = 41;
            sceneState2 = 41;
            return;
        }
        sceneState = 41;
        sceneState2 = 41;
    }

    private final void consumeItem() {
        // No check for a zero count; when a count reaches zero, activeCount, the number of kinds
        // held, drops by one.
        itemCounts2[this.itemSlots[actorIndex][0]]--;
        if (itemCounts2[this.itemSlots[actorIndex][0]] == 0) {
            activeCount--;
        }
    }

    private final void drawItemPage() {
        this.drawPanel(0, 0, 0xb0, 0xd0);
        if (sceneState == 41 && activeCount == 0) {
            this.graphics.setClip(0, 0, 0xb0, 0xd0);
            this.graphics.setColor(0xffffff);
            this.graphics.drawString("没有物品！", 0x10, 0x10, 0);
            return;
        }
        this.drawPanel(0, 0xb0, 0xb0, 0x20);
        for (int idx_slot = 0; idx_slot < 8; idx_slot++) {
            if ((animStep / 8 << 3) + idx_slot >= 12 || itemList[(animStep / 8 << 3) + idx_slot] == -1) {
                break;
            }
            this.graphics.setClip(0x10, 0x10 + idx_slot * 20, 0x30, 0xc);
            this.graphics.drawImage(images[14], 0x10, 0x10 + idx_slot * 20 - (itemList[(animStep / 8 << 3) + idx_slot] >> 16) * 12, 0);
            this.drawDigits(itemList[(animStep / 8 << 3) + idx_slot] & 0xffff, 0x9c, 0x14 + idx_slot * 20, 8, 8, 1, 1);
        }
        this.graphics.setClip(0, 0, 0xb0, 0xd0);
        this.graphics.setColor(0xd9a974);
        this.graphics.drawRect(0xe, 0xe + animStep % 8 * 20, 0x98, 0x10);
        this.graphics.drawImage(images[4], 8, 0xb8, 0);
        this.drawDigits(gold2, 0x9c, 0xbc, 8, 8, 1, 0);
    }

    private static int getItemColor(int idx) {
        return new int[]{0x1111111, 0x1110011, 0x1110001, 0x1111111, 0x1110111, 0x1110011, 0x1110001, 0x1111000, 0x1111111, 0x1111111, 0x1111111, 0x1111111, 0}[idx];
    }

    private void loadResource(String name) {
        try {
            DataInputStream dataIn;
            loadSpriteData(dataIn = new DataInputStream(getClass().getResourceAsStream("/res/" + name + ".png")));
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
                int packedLevel = getItemId(equipIdx);
                heroStats[charId][packedLevel >> 8 & 0xff] = heroStats[charId][packedLevel >> 8 & 0xff] + (packedLevel & 0xff);
                if ((packedLevel >> 16 & 0xff) > 0) {
                    heroStats[charId][packedLevel >> 24 & 0xff] = heroStats[charId][packedLevel >> 24 & 0xff] + (packedLevel >> 16 & 0xff);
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
        moveDelta[0] = 0;
        moveDelta[1] = 0;
        int delta;
        if (worldX> (targetCol <<4) -mapWidth+176) {
            delta = -4;
            moveDelta[0] = delta;
            // Each direction owns four frames; animFrame2 % 4 picks one.
            scrollDir=4 + animFrame2 % 4;
        } else if (worldX < (targetCol <<4) -mapWidth+176) {
            delta = 4;
            moveDelta[0] = delta;
            scrollDir=12 + animFrame2 % 4;
        } else if (worldY> (targetRow <<4) -mapHeight+208) {
            delta = -4;
            moveDelta[1] = delta;
            scrollDir=8 + animFrame2 % 4;
        } else if (worldY< (targetRow <<4) -mapHeight+208) {
            delta = 4;
            moveDelta[1] = delta;
            scrollDir=0 + animFrame2 % 4;
        } else {
            scrollDir=-1;
        }
        return scrollDir;
    }

    /**
     * Reverses packPositions, stopping at the first -1 entry.
     */
    private final void unpackPositions() {
        if (!cutsceneRunning) {
            return;
        }
        for (int entityIdx = 0; entityIdx < blockRects.length; entityIdx++) {
            if (doorState[entityIdx] == -1) {
                break;
            }
            blockRects[entityIdx][0] = doorState[entityIdx] >> 16;
            blockRects[entityIdx][1] = doorState[entityIdx] & 0xFFFF;
        }
    }

    /**
     * Packs x into the high 16 bits and y into the low 16, e.g. (5, 12) becomes 0x0005000C. y must
     * stay within 0..65535 or it spills into x, and doorState must be at least as long as
     * blockRects.
     */
    private final void packPositions() {
        if (!cutsceneRunning) {
            return;
        }
        for (int entityIdx = 0; entityIdx < blockRects.length; entityIdx++) {
            doorState[entityIdx] = blockRects[entityIdx][0] << 16 | blockRects[entityIdx][1];
        }
    }

    /**
     * The write order below is the save format, so reading it back must follow the same order and
     * sizes; any field added, dropped or resized here shifts everything after it. The store must
     * already exist (created with false), otherwise the exception path returns false and nothing
     * is written.
     */
    private final boolean saveGame() {
        try {
            RecordStore recordDos = RecordStore.openRecordStore("pa2", false);
            ByteArrayOutputStream mapVisited1 = null;
            mapVisited1 = new ByteArrayOutputStream();
            DataOutputStream outMapVisited = new DataOutputStream(mapVisited1);
            updateItemUnlocks();
            updateEquipKeys();
            packCells();
            // Runs before the loop that writes doorState, so the saved positions match the current
            // blockRects.
            packPositions();
            // Every row is written with the length of row 0, so these grids are assumed
            // rectangular.
            for (int packIdx = 0; packIdx < equipKeys.length; packIdx++) {
                for (int statIdx = 0; statIdx < equipKeys[0].length; statIdx++) {
                    outMapVisited.writeInt(equipKeys[packIdx][statIdx]);
                }

            }
            for (int packIdx = 0; packIdx < visited.length; packIdx++) {
                for (int statIdx = 0; statIdx < visited[0].length; statIdx++) {
                    outMapVisited.writeBoolean(visited[packIdx][statIdx]);
                }
            }
            for (int packIdx = 0; packIdx < clearedCells.length; packIdx++) {
                for (int statIdx = 0; statIdx < clearedCells[0].length; statIdx++) {
                    outMapVisited.writeBoolean(clearedCells[packIdx][statIdx]);
                }
            }
            for (int keyIdx = 0; keyIdx < 4; keyIdx++) {
                outMapVisited.writeBoolean(buttonHeld[keyIdx]);
            }
            outMapVisited.writeBoolean(clearScreen);
            outMapVisited.writeInt(gameMode);
            outMapVisited.writeInt(level2);
            outMapVisited.writeInt(bgmOffset);
            outMapVisited.writeInt(activeCount);
            outMapVisited.writeInt(itemCount);
            // Fixed counts (3x20 hero stats, 37 and 13 counts, 5x7 grids, 6 equip ids, 8 door
            // entries) mean each array must be at least that large or the save fails with an
            // exception.
            for (int packIdx = 0; packIdx < 3; packIdx++) {
                for (int statIdx = 0; statIdx < 20; statIdx++) {
                    outMapVisited.writeInt(heroStats[packIdx][statIdx]);
                }
            }
            for (int idx = 0; idx < 37; idx++) {
                outMapVisited.writeInt(itemCounts[idx]);
            }
            for (int idx = 0; idx < 13; idx++) {
                outMapVisited.writeInt(itemCounts2[idx]);
            }
            outMapVisited.writeBoolean(isPersistent);
            outMapVisited.writeBoolean(needsRedraw2);
            outMapVisited.writeBoolean(needsRedraw);
            outMapVisited.writeBoolean(onGetItem2);
            outMapVisited.writeInt(battleState2);
            outMapVisited.writeInt(battleState);
            outMapVisited.writeInt(checkpoint);
            // A constant 19 is written twice, keeping the slot width fixed for the reader.
            outMapVisited.writeInt(18+1);
            outMapVisited.writeInt(18+1);
            outMapVisited.writeInt(gold2);
            outMapVisited.writeInt(cameraY);
            outMapVisited.writeInt(battleCount);
            for (int packIdx = 0; packIdx < 5; packIdx++) {
                for (int idx = 0; idx < 7; idx++) {
                    outMapVisited.writeByte(enemyCounts[packIdx][idx]);
                }
            }
            for (int packIdx = 0; packIdx < 5; packIdx++) {
                for (int idx = 0; idx < 7; idx++) {
                    outMapVisited.writeInt(actorData[packIdx][idx]);
                }
            }

            for (int idx = 0; idx < 6; idx++) {
                outMapVisited.writeInt(equipIds[idx]);
            }

            for (int packIdx = 0; packIdx < 8; packIdx++) {
                outMapVisited.writeInt(doorState[packIdx]);
            }


            byte[] data = mapVisited1.toByteArray();
            mapVisited1.close();
            outMapVisited.close();

            // Record ids start at 1 and saveSettings owns record 1, so the game goes to record 2;
            // when the store holds anything other than exactly two records, the data is appended
            // instead.
            if (recordDos.getNumRecords() == 2) {
                recordDos.setRecord(2, data, 0, data.length);
            } else {
                recordDos.addRecord(data, 0, data.length);
            }
            recordDos.closeRecordStore();
            this.canInteract = true;
            System.gc();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private void saveSettings() {
        try {
            // Created on demand; an empty store gets this byte as record 1, otherwise record 1 is
            // overwritten. Failures are dropped silently.
            RecordStore recordDos = RecordStore.openRecordStore("pa2", true);
            ByteArrayOutputStream outMapVisited1 = null;

            outMapVisited1 = new ByteArrayOutputStream();
            DataOutputStream outMapVisited = new DataOutputStream(outMapVisited1);
            outMapVisited.writeBoolean(soundEnabled);
            byte[] data = outMapVisited1.toByteArray();
            outMapVisited1.close();
            outMapVisited.close();
            if (recordDos.getNumRecords() != 0) {
                recordDos.setRecord(1, data, 0, data.length);
            } else {
                recordDos.addRecord(data, 0, data.length);
            }
            recordDos.closeRecordStore();
        } catch (Exception ex) {
        }
    }

}

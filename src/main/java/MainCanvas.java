import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that also receives media player events. Fixed-size tables here assume exactly three
 * units, indexed 0 to 2.
 */
public final class MainCanvas extends Canvas implements PlayerListener {
    private int frameTick;
    private int menuIndex;
    private int cursorX;
    private int cursorY;
    private int animFrame;
    private byte[] dataBuffer;
    private boolean pap;
    private int[][] tileMap;
    private int[] packedCells;
    private int activeUnitIndex;
    private int activeLast;
    public boolean running;
    private Graphics g;
    private int[][] activeRows;
    public Player player;
    private int[][] heroStats;
    public boolean soundEnabled;
    private int selectedIndex;
    private boolean[] actedFlags;
    public int gameState;

    // Copies the animation sequence for the given mode into the data buffer.
    private final void loadSequence(int mode) {
        // dataBuffer must be at least as long as the longest sequence, or arraycopy throws. Bytes
        // past the copied length keep whatever an earlier sequence left there.
        switch (mode) {
            case 0:
                byte[] dat0 = {5, 4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 3, 4, 0, 0, 0, 7, 7, 7, 7, 6, 8};
                System.arraycopy(dat0, 0, dataBuffer, 0, dat0.length);
                break;
            case 1:
                byte[] dat1 = {4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 3, 4, 0, 0, 0, 8};
                System.arraycopy(dat1, 0, dataBuffer, 0, dat1.length);
                break;
            case 2:
                byte[] dat2 = {4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 1, 4, 0, 0, 0, 8};
                System.arraycopy(dat2, 0, dataBuffer, 0, dat2.length);
                break;
            case 3:
                byte[] dat3 = {33, 6, 0, 1, 1, 0, 0, 0, 4, 0, 0, 1, 1, 6, 0, 1, 2, 0, 0, 0, 1, 6, 0, 1, 3, 0, 0, 0,
                        1, 6, 0, 1, 1, 0, 0, 0, 1, 6, 0, 1, 2, 0, 0, 0, 1, 6, 0, 1, 3, 0, 0, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat3, 0, dataBuffer, 0, dat3.length);
                break;
            case 4:
                byte[] dat4 = {33, 11, 0, 1, 0, 0, -36, 0, 4, 0, 0, 1, 1, 11, 0, 1, 1, 0, -36, 0, 1, 11, 0, 1, 0, 0,
                        -36, 0, 1, 11, 0, 1, 1, 0, -36, 0, 1, 11, 0, 1, 2, 0, -36, 0, 1, 11, 0, 1, 3, 0, -36, 0, 4, 0,
                        0, 0, 8};
                System.arraycopy(dat4, 0, dataBuffer, 0, dat4.length);
                break;
            case 5:
            // Modes 5 and 14 share one sequence.
            case 14:
                byte[] dat5 = {33, 3, 0, 0, 0, 0, 0, 0, 4, 0, 0, 1, 1, 3, 0, 0, 1, 0, 0, 0, 1, 3, 0, 0, 2, 0, 0, 0,
                        1, 3, 0, 0, 3, 0, 0, 0, 1, 3, 0, 0, 2, 0, 0, 0, 1, 3, 0, 0, 1, 0, 0, 0, 1, 3, 0, 0, 0, 0, 0, 0,
                        4, 0, 0, 0, 8};
                System.arraycopy(dat5, 0, dataBuffer, 0, dat5.length);
                break;
            case 6:
                byte[] dat6 = {33, 6, 1, 1, 0, 0, -32, 0, 4, 0, 0, 1, 0, 1, 6, 1, 1, 0, 0, -32, 0, 0, 1, 6, 1, 1, 0,
                        0, -32, 0, 1, 6, 1, 1, 2, 0, 0, 0, 1, 6, 1, 1, 3, 0, 0, 0, 1, 6, 1, 1, 1, 0, 0, 0, 1, 6, 1, 1, 2,
                        0, 0, 0, 1, 6, 1, 1, 3, 0, 0, 0, 1, 6, 1, 1, 1, 0, 0, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat6, 0, dataBuffer, 0, dat6.length);
                break;
            case 7:
                byte[] dat7 = {33, 11, 1, 1, 0, 0, -36, 0, 4, 0, 0, 1, 1, 11, 1, 1, 1, 0, -36, 0, 1, 11, 1, 1, 0, 0,
                        -36, 0, 1, 11, 1, 1, 1, 0, -36, 0, 1, 11, 1, 1, 2, 0, -36, 0, 1, 11, 1, 1, 3, 0, -36, 0, 4, 0,
                        0, 0, 4, 1, 1, -1, 4, 1, 1, 0, 4, 1, 1, -1, 4, 1, 1, 0, 8};
                System.arraycopy(dat7, 0, dataBuffer, 0, dat7.length);
                break;
            case 8:
                byte[] dat8 = {33, 2, 0, 0, 0, 0, 0, 0, 4, 0, 0, 1, 33, 2, 0, 0, 1, 0, 0, 0, 4, 0, 0, 2, 33, 2, 0, 0,
                        2, 0, 0, 0, 4, 0, 0, 3, 36, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 1, 0, 0, 0, 1, 2, 0, 0,
                        2, 0, 0, 0, 8};
                System.arraycopy(dat8, 0, dataBuffer, 0, dat8.length);
                break;
            case 9:
                byte[] dat9 = {33, 5, 0, 1, 0, 0, 0, 0, 4, 0, 0, 1, 1, 5, 0, 1, 1, 0, 0, 0, 1, 5, 0, 1, 2, 0, 0,
                        0, 1, 5, 0, 1, 3, 0, 22, 0, 1, 5, 0, 1, 4, 0, 8, 0, 1, 5, 0, 1, 5, 0, 0, 0, 1, 5, 0, 1, 6, 0, 0,
                        0, 1, 5, 0, 1, 5, 0, 0, 0, 1, 5, 0, 1, 6, 0, 0, 0, 1, 5, 0, 1, 5, 0, 0, 0, 1, 5, 0, 1, 6, 0, 0,
                        0, 4, 0, 0, 0, 8};
                System.arraycopy(dat9, 0, dataBuffer, 0, dat9.length);
                break;
            case 10:
                byte[] dat10 = {33, 5, 0, 1, 4, 0, -40, 0, 4, 0, 0, 1, 1, 5, 0, 1, 5, 0, -24, 0, 1, 5, 0, 1, 5, 0,
                        -8, 0, 1, 5, 0, 1, 6, 0, -8, 0, 1, 5, 0, 1, 5, 0, -8, 0, 1, 5, 0, 1, 6, 0, -8, 0, 1, 5, 0, 1,
                        5, 0, -8, 0, 1, 5, 0, 1, 6, 0, -8, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat10, 0, dataBuffer, 0, dat10.length);
                break;
            case 11:
                byte[] dat11 = {33, 2, 1, 0, 0, 0, 0, 0, 4, 0, 0, 1, 33, 2, 1, 0, 1, 0, 0, 0, 4, 0, 0, 2, 33, 2, 1,
                        0, 2, 0, 0, 0, 4, 0, 0, 3, 36, 0, 0, 0, 1, 2, 1, 0, 0, 0, 0, 0, 1, 2, 1, 0, 1, 0, 0, 0, 1, 2, 1,
                        0, 2, 0, 0, 0, 8};
                System.arraycopy(dat11, 0, dataBuffer, 0, dat11.length);
                break;
            case 12:
                byte[] dat12 = {33, 5, 1, 1, 4, 0, -40, 0, 4, 0, 0, 1, 1, 5, 1, 1, 5, 0, -24, 0, 1, 5, 1, 1, 5, 0,
                        -8, 0, 1, 5, 1, 1, 6, 0, -8, 0, 1, 5, 1, 1, 5, 0, -8, 0, 1, 5, 1, 1, 6, 0, -8, 0, 1, 5, 1, 1,
                        5, 0, -8, 0, 1, 5, 1, 1, 6, 0, -8, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat12, 0, dataBuffer, 0, dat12.length);
                break;
            case 13:
                byte[] dat13 = {33, 4, 0, 1, 0, 0, 0, 0, 4, 0, 0, 1, 1, 4, 0, 1, 1, 0, 0, 0, 1, 4, 0, 1, 0, 0, 0,
                        0, 1, 4, 0, 1, 1, 0, 0, 0, 1, 4, 0, 1, 0, 0, 0, 0, 1, 4, 0, 1, 1, 0, 0, 0, 1, 4, 0, 1, 2, 0, 3,
                        0, 1, 4, 0, 1, 3, 0, 3, 0, 1, 4, 0, 1, 4, 0, 3, 0, 1, 4, 0, 1, 2, 0, 3, 0, 1, 4, 0, 1, 3, 0, 3,
                        0, 1, 4, 0, 1, 4, 0, 3, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat13, 0, dataBuffer, 0, dat13.length);
                break;
            case 15:
                byte[] dat15 = {33, 1, 0, 0, 0, 0, -30, 1, 4, 0, 0, 1, 1, 1, 0, 0, 0, 0, -40, 1, 1, 1, 0, 0, 0, 0,
                        -50, 1, 1, 1, 0, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 8, 0, 1, 1, 0, 1, 1, 0, 6, 0, 1, 1, 0, 1, 2, 0,
                        3, 0, 1, 1, 0, 1, 3, 0, -2, 0, 1, 1, 0, 1, 4, 0, -10, 0, 1, 1, 0, 1, 5, 0, -12, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat15, 0, dataBuffer, 0, dat15.length);
                break;
            case 16:
                byte[] dat16 = {33, 4, 1, 1, 0, 0, 0, 0, 4, 0, 0, 1, 1, 4, 1, 1, 1, 0, 0, 0, 1, 4, 1, 1, 0, 0, 0, 0,
                        1, 4, 1, 1, 1, 0, 0, 0, 1, 4, 1, 1, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 0, 0, 1, 4, 1, 1, 2, 0, 3, 0,
                        1, 4, 1, 1, 3, 0, 3, 0, 1, 4, 1, 1, 4, 0, 3, 0, 1, 4, 1, 1, 2, 0, 3, 0, 1, 4, 1, 1, 3, 0, 3, 0,
                        1, 4, 1, 1, 4, 0, 3, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat16, 0, dataBuffer, 0, dat16.length);
                break;
            case 17:
                byte[] dat17 = {33, 1, 0, 0, 0, 0, -30, 1, 4, 0, 0, 1, 1, 1, 0, 0, 0, 0, -40, 1, 1, 1, 0, 0, 0, 0,
                        -50, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 8, 0, 1, 1, 1, 1, 1, 0, 6, 0, 1, 1, 1, 1, 2, 0,
                        3, 0, 1, 1, 1, 1, 3, 0, -2, 0, 1, 1, 1, 1, 4, 0, -10, 0, 1, 1, 1, 1, 5, 0, -12, 0, 4, 0, 0, 0, 8};
                System.arraycopy(dat17, 0, dataBuffer, 0, dat17.length);
                break;
            case 122:
                byte[] dat122 = {1, 2, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 1, 0, 0, 0, 1, 2, 0, 0, 2, 0, 0, 0, 1, 2, 0, 0,
                        0, 0, 0, 0, 1, 2, 0, 0, 1, 0, 0, 0, 1, 2, 0, 0, 2, 0, 0, 0, 8};
                System.arraycopy(dat122, 0, dataBuffer, 0, dat122.length);
                break;
            // Any other mode leaves dataBuffer unchanged.
            default:
                break;
        }
    }

    // Draws a framed bar of the given width and height, filled to value / maxValue in the chosen color scheme.
    private final void drawProgressBar(int x, int y, int colorScheme, int value, int maxValue, int width, int height) {
        int cf = 0;
        int c2 = 0;
        int c3 = 0;
        switch (colorScheme) {
            case 0:
                cf = 16031676;
                c2 = 14811259;
                c3 = 16711680;
                break;
            case 1:
                cf = 9697785;
                c2 = 2735035;
                c3 = 65535;
                break;
            case 2:
                cf = 16289123;
                c2 = 15951665;
                c3 = 16468742;
                break;
            case 3:
                cf = 294908;
                c2 = 91338;
                c3 = 255;
                break;
            case 4:
                cf = 8649099;
                c2 = 3471682;
                c3 = 65280;
                break;
            // An unknown scheme leaves all three colors at 0.
            default:
                break;
        }
        // Resets the clip to the full 176 by 208 area, so the bar is never clipped by an earlier
        // setClip.
        g.setClip(0, 0, 176, 208);
        g.setColor(16776960);
        g.drawLine(x, y + 1, x + width, y + 1);
        g.drawLine(x, y + height - 2, x + width, y + height - 2);
        g.setColor(8751201);
        g.drawLine(x + 2, y + 2, x + width - 2, y + 2);
        g.drawLine(x + 2, y + 5, x + width - 2, y + 5);
        g.setColor(12829845);
        g.drawLine(x + 2, y + 3, x + width - 2, y + 3);
        g.setColor(11448192);
        g.drawLine(x + 2, y + 4, x + width - 2, y + 4);
        // The fill is drawn after the empty track so that it covers the track's left part. The
        // border drawn last then overwrites both ends.
        g.setColor(cf);
        // Fill end is value * (width - 4) / maxValue past x + 2. For value 30, maxValue 60 and
        // width 44 the fill runs 20 pixels, to x + 22. A maxValue of 0 throws ArithmeticException.
        g.drawLine(x + 2, y + 2, x + 2 + value * (width - 4) / maxValue, y + 2);
        g.drawLine(x + 2, y + 5, x + 2 + value * (width - 4) / maxValue, y + 5);
        g.setColor(c2);
        g.drawLine(x + 2, y + 3, x + 2 + value * (width - 4) / maxValue, y + 3);
        g.setColor(16777215);
        g.drawLine(x + 2, y + 4, x + 2 + value * (width - 4) / maxValue, y + 4);
        g.setColor(c3);
        g.drawLine(x + 2, y + 1, x + width - 2, y + 1);
        g.drawLine(x + 2, y + height - 2, x + width - 2, y + height - 2);
        g.drawLine(x + 1, y + 2, x + 1, y + height - 3);
        g.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 3);
        g.setColor(16776960);
        g.drawLine(x + 1, y, x + width - 1, y);
        g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + width, y + 1, x + width, y + height - 2);
    }

    // Splits each packed cell (high 16 bits, low 16 bits) into its two columns; -1 ends the list.
    private final void unpackCells() {
        // When pap is false, this and packCells do nothing.
        if (!pap) {
            return;
        }
        for (int i = 0; i < tileMap.length; i++) {
            // Rows after the -1 marker keep their previous values.
            if (packedCells[i] == -1) {
                return;
            }
            // The shift is signed, so a high half of 32768 or more comes back negative. For 196613
            // the row becomes 3 and 5.
            tileMap[i][0] = packedCells[i] >> 16;
            tileMap[i][1] = packedCells[i] & 65535;
        }
    }

    private final void packCells() {
        if (!pap) {
            return;
        }
        for (int i = 0; i < tileMap.length; i++) {
            // The low column must fit in 0 to 65535, or its upper bits are ORed into the high
            // half. No -1 end marker is written here, and packedCells must have at least
            // tileMap.length entries.
            packedCells[i] = (tileMap[i][0] << 16) | tileMap[i][1];
        }
    }

    private final int countEnabledTracks() {
        // Counts rows whose column 15 is exactly 1, regardless of column 0.
        int c = 0;
        for (int i = 0; i < 3; i++) {
            if (heroStats[i][15] == 1) {
                c++;
            }
        }
        return c;
    }

    private final void trimActiveRange() {
        // activeLast ends as the number of rows with column 4 of at least 1, minus one. Because
        // the loop runs downward, activeUnitIndex ends at the lowest such row. With rows 1 and 2
        // live this gives 1 and 1.
        activeLast = 2;
        for (int i = activeLast; i >= 0; i--) {
            if (activeRows[i][4] < 1) {
                activeLast--;
            } else {
                activeUnitIndex = i;
            }
        }
        // With exactly one live row, activeLast is set to that row's index. With none, activeLast
        // stays -1 and activeUnitIndex keeps its old value.
        if (activeLast == 0) {
            activeLast = activeUnitIndex;
        }
    }

    private final void trimEnabledRange() {
        // Same rule as trimActiveRange, but a row counts only if column 0 is at least 1 and column
        // 15 is not 0. Any nonzero column 15 counts here, while the find methods require exactly
        // 1.
        activeLast = 2;
        for (int i = activeLast; i >= 0; i--) {
            if (heroStats[i][0] < 1 || heroStats[i][15] == 0) {
                activeLast--;
            } else {
                activeUnitIndex = i;
            }
        }
        // A single usable row makes activeLast its index. No usable rows leave activeLast at -1.
        if (activeLast == 0) {
            activeLast = activeUnitIndex;
        }
    }

    /**
     * Returns -1 when no row has column 0 above 0 and column 15 equal to 1.
     */
    private final int findFirstEnabled() {
        for (int i = 0; i < 3; i++) {
            if (heroStats[i][0] > 0 && heroStats[i][15] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches only after pos, so pos -1 starts at row 0. Rows already marked in actedFlags are
     * skipped. Returns -1 when none remain.
     */
    private final int findNextEnabled(int pos) {
        for (int i = pos + 1; i < 3; i++) {
            if (!actedFlags[i] && heroStats[i][0] > 0 && heroStats[i][15] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * step should be 1 or -1. With 0 the loop never advances, and it ends only if row pos itself
     * has column 4 above 0.
     */
    private final int findActiveFrom(int pos, int step) {
        for (int i = pos + step; i >= 0 && i < 3; i += step) {
            if (activeRows[i][4] > 0) {
                return i;
            }
        }
        // Returns pos unchanged when no live row lies in that direction, so callers can tell "none
        // found" only by comparing with pos.
        return pos;
    }

}

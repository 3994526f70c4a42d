import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements PlayerListener
{
    private int lineHeight;
    private int cjkCharWidth;
    private int cellWidth;
    private int mapHeight;
    private int actorIndex;
    private int actionCounter;
    private boolean actionDone;
    private boolean soundOn;
    private int[][] tileMap;
    private int scrollOffset;
    private int activeUnitIndex;
    private int cameraY;
    private int lastStateCode;
    private int bonusPoints;
    private int animFrame;
    private Font font;
    private Graphics graphics;
    private boolean canInteract;
    private int menuIndex;
    private int itemLastIndex;
    private int animStep;
    private Image backgroundImage;
    private Image backBuffer;
    private Image cursorImage;
    private Image[] images;
    private Image[] spriteImages;
    private int[][] actorStats;
    private int gold2;
    private int[][] actionTable;
    private int[][] activeRows;
    private int[] frameSize;
    public Player player;
    private int[][] heroStats;
    private boolean fadeOut;
    public boolean dirty;
    private boolean[] actedFlags;
    private int sceneState;
    private int phaseCode;
    private String message;
    private int descriptionLength;
    public int level2;
    private int animFrame2;
    private int actedBitmask;

    private final void drawCursor()
    {
        this.graphics.setClip(0, 0, 176, 208);
        loadSkillParams(this.activeRows[this.activeUnitIndex][3], this.activeRows[this.activeUnitIndex][2]);

        // The cursor bobs 0 or 2 px, alternating on animFrame2 parity.
        this.graphics.drawImage(this.spriteImages[9], this.activeRows[this.activeUnitIndex][
            0] - 6, this.activeRows[this.activeUnitIndex][1] - (this.frameSize[5] / 2) - 20 -
                (((this.animFrame2 % 2) << 1)), 0);
    }

    private final void startDownward()
    {
        this.fadeOut = true;
        this.heroStats[0][17] += 4;
        this.heroStats[0][18] = 1;
        this.heroStats[0][19] = 0;
    }

    private final void startLeftward()
    {
        this.fadeOut = true;
        this.heroStats[0][16] -= 4;
        this.heroStats[0][18] = 5;
        this.heroStats[0][19] = 1;
    }

    private final void startRightward()
    {
        this.fadeOut = true;
        this.heroStats[0][16] += 4;
        this.heroStats[0][18] = 13;
        this.heroStats[0][19] = 3;
    }

    private final void startUpward()
    {
        this.fadeOut = true;
        this.heroStats[0][17] -= 4;
        this.heroStats[0][18] = 9;
        this.heroStats[0][19] = 2;
    }

    private final void clearActionFlags()
    {

        for (int i = 0; i < 3; i++)
        {
            this.actedFlags[i] = false;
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
        wrapDescription();
    }

    private final void drawCountBar()
    {
        drawPanel(0, 208 - this.lineHeight * 5 - 32, 176, this.lineHeight + 16);
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.setColor(16777215);
        this.graphics.drawString("数量", 8, 208 - this.lineHeight * 5 - 32 + 8, 0);
        // The 4x6 clip shows a slice of images[3] 16 px to the right of the image origin.
        // animFrame2 % 4 shifts the two arrows 0 to 3 px outward, in opposite directions.
        this.graphics.setClip(110 - this.animFrame2 % 4, 208 - this.lineHeight * 5 - 32 + 13, 4, 6);

        this.graphics.drawImage(this.images[3], 94 - this.animFrame2 % 4, 208 - this.lineHeight *
            5 - 32 + 13, 0);
        this.graphics.setClip(156 + this.animFrame2 % 4, 208 - this.lineHeight * 5 - 32 + 13, 4, 6);

        this.graphics.drawImage(this.images[3], 144 + this.animFrame2 % 4, 208 - this.lineHeight *
            5 - 32 + 13, 0);
        drawDigits(this.activeUnitIndex, 140, 208 - this.lineHeight * 5 - 32 + 12, 8, 8, 1, 0);
    }

    /**
     * Ends the current actor's turn. With no row still having a positive [4], the battle closes as
     * state 27 and rewards are paid. Otherwise it moves to the next enabled actor, or to state 25
     * when none is left.
     */
    private final void advanceTurn()
    {
        this.scrollOffset = 0;
        this.actionCounter = 0;

        int j;

        // find the first row that is still active
        for (j = 0; j < 3; j++)
        {
            if (this.activeRows[j][4] > 0)
            {
                break;
            }
        }

        // j is left at 3 only when every row's [4] is below 1. Otherwise it holds the first live
        // row, which later serves as a fallback target.
        if (j == 3)
        {
            this.sceneState = 27;
            this.lastStateCode = 27;

            for (int k = 0; k < 3; k++)
            {
                if (this.activeRows[k][3] != -1)
                {
                    this.animFrame += getFontIndex(this.activeRows[k][3]);
                    // Integer halving per row: values 7 and 4 add 11 to animFrame but only 3 + 2 =
                    // 5 to bonusPoints.
                    this.bonusPoints += getFontIndex(this.activeRows[k][3]) / 2;
                }
            }

            this.gold2 += this.animFrame;
            this.actedBitmask = 0;

            for (int i1 = 0; i1 < 3; i1++)
            {
                // Heroes with [15] at 0, or [0] below 1, get no points and cannot level up.
                if (this.heroStats[i1][15] == 0)
                {
                    continue;
                }

                if (this.heroStats[i1][0] < 1)
                {
                    continue;
                }

                this.heroStats[i1][5] += this.bonusPoints;

                if (this.heroStats[i1][5] >= this.heroStats[i1][8])
                {
                    initCharacterStats(i1, this.heroStats[i1][9] + 1);
                    // One bit per hero that levelled, so heroes 0 and 2 levelling gives 1 + 4 = 5.
                    this.actedBitmask += 1 << i1;
                }
            }

            clearActionFlags();

            return;
        }

        this.actorIndex = findNextEnabled(this.actorIndex);

        if (this.actorIndex != -1)
        {
            if (this.actionTable[this.actorIndex][0] == 6)
            {
                // A target whose row [4] dropped below 1 is redirected to the first live row j.
                if (this.activeRows[this.actionTable[this.actorIndex][1]][4] < 1)
                {
                    this.actionTable[this.actorIndex][1] = j;
                }

                this.sceneState = 6;
                this.lastStateCode = 6;
                loadSequence(this.actionTable[this.actorIndex][2]);

                return;
            }

            if (this.actionTable[this.actorIndex][0] == 7)
            {
                // For kind 7, retargeting happens only when the actor's stat [2] is 0.
                if (this.actorStats[this.actorIndex][2] == 0 && this.activeRows[this.actionTable[
                    this.actorIndex][1]][4] < 1)
                {
                    this.actionTable[this.actorIndex][1] = j;
                }

                this.sceneState = 7;
                this.lastStateCode = 7;

                return;
            }

            if (this.actionTable[this.actorIndex][0] == 8)
            {
                this.sceneState = 8;
                this.lastStateCode = 8;
                loadSequence(this.actionTable[this.actorIndex][2]);

                return;
            }

            return;
        }

        this.sceneState = 25;
        this.lastStateCode = 25;
        clearActionFlags();
    }

    private final void drawMenu()
    {
        switch (this.phaseCode)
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
                drawInventory();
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
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements PlayerListener
{
    private int lineHeight;
    private int gameState;
    private int mapHeight;
    private int mapWidth;
    private int cameraX;
    private int cameraY;
    private int[][] tileGrid;
    private int tileCount;
    private byte[] rawData;
    private boolean paused;
    private boolean soundOn;
    private boolean vibrateOn;
    private boolean menuOpen;
    private boolean battleActive;
    private boolean dialogActive;
    private boolean canAct;
    private boolean eventPending;
    private int frame;
    private int level;
    private int activeUnitIndex;
    private byte[][] dialogData;
    private boolean[][] visited;
    private int[][] boxRects;
    private int boxCount;
    private int[][] equipKeys;
    private int lastStateCode;
    private int itemCount;
    public boolean running;
    private boolean atEnd;
    private Font font;
    private Graphics graphics;
    private int menuIndex;
    private int itemLastIndex;
    private int animStep;
    private Image backgroundImage;
    private Image backBuffer;
    private Image[] images;
    private byte[][] mapTiles;
    private int comboCount;
    private int gold2;
    private boolean confirmPressed;
    private int[] buyItemList;
    private int[][] equipData;
    private int[][] itemSlots;
    public Player player;
    private int[][] heroStats;
    private boolean fadeOut;
    private int[] itemCounts;
    public boolean soundEnabled;
    private int sceneState;
    private String message;
    private int descriptionLength;
    private String firstLine;
    private String infoText;
    public int level2;
    private int animFrame2;
    private int offsetX;
    private int offsetY;

    /**
     * Scans from start + step toward one end of the three party slots and returns the first hero
     * with [0] > 0 and [15] == 1. Returns start when none matches; step is meant to be +1 or -1.
     */
    private final int findActiveHero( int start, int step )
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
        fadeOut = false;
        eventPending = true;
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

    private final void clearPartyBuffer()
    {
        for( int index = 0; index < 3; index++ )
        {
            equipData[index][0] = 0;
            equipData[index][1] = 0;
        }
    }

    private final void resetPartyBuffer()
    {
        for( int index = 0; index < 3; index++ )
        {
            equipData[index][0] = 0;
            equipData[index][1] = 0;
        }

    }

    private final void clearPairBuffer()
    {
        for( int index = 0; index < 2; index++ )
        {
            itemSlots[index][0] = 0;
            itemSlots[index][1] = 0;
        }

    }

    private final void releaseImages()
    {
        // Drops all 22 image slots and the back buffer before asking for garbage collection.
        for( int index = 0; index < 22; index++ ) images[index] = null;
        backBuffer = null;
        System.gc();
    }

    private final void loadResources()
    {
        loadResource( "c" );
        for( int index = 0; index < 20; index++ ) images[index] = decodeSprite( index );
        clearCaches();
        backBuffer = loadImage( "frame.png" );
    }

    /**
     * Draws the map tiles that cover the given rectangle; x and y are map pixels and tiles are 16
     * px. An unaligned x or y adds one more column or row so partly visible tiles at the edge are
     * drawn.
     */
    private final void drawMapTiles( int x, int y, int width, int height )
    {
        int rowOffset = y % 16 == 0 ? 0 : 1;
        int tileCols = width / 16;
        int tileRows = height / 16;
        int cols = x % 16 == 0 ? tileCols : tileCols + 1;
        int rows = y % 16 == 0 ? tileRows : tileRows + 1;
        int startCol = x / 16;
        int row = y / 16 + rowOffset;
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
                    int clipX = drawX;
                    byte tileId = ( byte ) tile;
                    GameCanvas canvas = this;
                    // Only tile ids from 15 up to below frame are drawn. The background image is a
                    // horizontal strip of 16 px tiles, and the 16x16 clip shows only tile (tileId
                    // - 1).
                    if( tileId >= 15 && tileId < canvas.frame )
                    {
                        canvas.graphics.setClip( clipX, drawY, 16, 16 );
                        canvas.graphics.drawImage( canvas.backgroundImage, clipX - ( ( tileId - 1 ) << 4 ), drawY, 0 );
                    }
                }
            }

            ++rowIndex;
        }

    }

    private final void drawDescription()
    {
        drawPanel( 0, 208 - ( lineHeight << 1 ) - 12, 176, ( lineHeight << 1 ) + 12 );
        graphics.setColor( 16777215 );
        graphics.setClip( 0, 0, 176, 208 );
        graphics.drawString( firstLine, 18, 208 - ( lineHeight << 1 ) - 6, 0 );
        graphics.drawString( infoText, 18, 208 - lineHeight - 6, 0 );
    }

    /**
     * Pages message into two lines of at most 152 px each, once per confirm press. level is where
     * the next page starts and comboCount is where its second line starts.
     */
    private final void wrapDescription()
    {
        if( confirmPressed )
        {
            confirmPressed = false;
            // A confirm after the last page resets level to 0, sets atEnd and leaves
            // confirmPressed set.
            if( level == descriptionLength )
            {
                level = 0;
                atEnd = true;
                confirmPressed = true;
                return;
            }
            int firstLength = 0;
            int secondLength = 0;
            int lineWidth = 0;
            while( true )
            {
                if( level + firstLength == descriptionLength )
                {
                    firstLine = message.substring( level, level + firstLength );
                    infoText = "";
                    comboCount = level = descriptionLength;
                    break;
                }
                lineWidth += font.charWidth( message.charAt( level + firstLength ) );
                // The character that pushes the width past 152 px is left out and begins the next
                // line.
                if( lineWidth > 152 )
                {
                    firstLine = message.substring( level, level + firstLength );
                    comboCount = level + firstLength;
                    break;
                }
                firstLength++;
            }
            lineWidth = 0;
            // When the first line already reached the end, this loop does not run and infoText
            // keeps the empty string set above.
            while( comboCount < descriptionLength )
            {
                if( comboCount + secondLength == descriptionLength )
                {
                    infoText = message.substring( comboCount, comboCount + secondLength );
                    level = descriptionLength;
                    break;
                }
                lineWidth += font.charWidth( message.charAt( comboCount + secondLength ) );
                if( lineWidth > 152 )
                {
                    infoText = message.substring( comboCount, comboCount + secondLength );
                    level = comboCount + secondLength;
                    break;
                }
                secondLength++;
            }
        }
    }

    /**
     * level2 values 4 to 8 map to visited rows 0 to 4. An entry is true when its dialogData code
     * is 1 or 3.
     */
    private final void updateItemUnlocks()
    {
        if( level2 < 4 || level2 > 8 ) return;
        for( int index = 0; index < dialogData.length; index++ )
            visited[level2 - 4][index] = dialogData[index][0] == 1 || dialogData[index][0] == 3;

    }

    /**
     * Packs each box's [0] into the high 16 bits and [1] into the low 16 bits of row level2 - 1.
     */
    private final void updateEquipKeys()
    {
        if( level2 > 3 )
            return;
        for( int index = 0; index < boxCount; index++ )
            equipKeys[level2 - 1][index] = boxRects[index][0] << 16 | boxRects[index][1];

    }

    /**
     * Builds a new table on each call; index must be 0 to 36.
     */
    private static final int getItemId( int index )
    {
        return new int[]{513, 514, 516, 518, 521, 526, 530, 532, 33621761, 33687298, 33752836, 33883909, 34080518, 34211592, 769, 770, 772, 774, 776, 780, 783, 786, 788, 769, 770, 771, 773, 774, 776, 50988802, 769, 770, 771, 773, 774, 776, 778}[index];
    }

    private final void drawInventory()
    {
        drawPanel( 0, 0, 176, 208 );
        if( itemCount == 0 )
        {
            graphics.setClip( 0, 0, 176, 208 );
            graphics.setColor( 16777215 );
            graphics.drawString( "\u6ca1\u6709\u88c5\u5907\uff01", 16, 16, 0 );
        }
        else
        {
            drawPanel( 0, 176, 176, 32 );
            // Shows one page of 8 starting at animStep / 8 * 8. For example, animStep 11 starts
            // the page at 8 and highlights row 3.
            for( int line = 0; line < 8 && ( ( animStep / 8 << 3 ) + line != 37 && buyItemList[( animStep / 8 << 3 ) + line] != -1 ); line++ )
            {
                graphics.setClip( 16, 16 + line * 20, 48, 12 );
                // images[15] is a vertical strip with one 12 px row per item, and the 48x12 clip
                // picks out that row.
                graphics.drawImage( images[15], 16, 16 + line * 20 - buyItemList[( animStep / 8 << 3 ) + line] * 12, 0 );
                drawDigits( itemCounts[buyItemList[( animStep / 8 << 3 ) + line]], 156, 20 + line * 20, 8, 8, 1, 1 );
            }

            graphics.setClip( 0, 0, 176, 208 );
            graphics.setColor( 14264692 );
            graphics.drawRect( 14, 14 + animStep % 8 * 20, 152, 16 );
            graphics.drawImage( images[4], 8, 184, 0 );
            drawDigits( gold2, 156, 188, 8, 8, 1, 0 );
            // Scroll arrows move up and down over a 4 frame cycle driven by animFrame2.
            graphics.setClip( 85, 172 + animFrame2 % 4, 6, 4 );
            graphics.drawImage( images[3], 85 - menuIndex / 32 * 6, 172 + animFrame2 % 4, 0 );
            if( menuIndex > 7 && menuIndex < 32 )
            {
                graphics.setClip( 85, 168 - animFrame2 % 4, 6, 4 );
                graphics.drawImage( images[3], 79, 168 - animFrame2 % 4, 0 );
            }

        }
    }

    private static final String getItemDescription( int index )
    {
        return new String[]{"具有龙型雕刻的木剑。攻击力+1", "使用很厚青铜制成的剑。攻击力+2", "古代使用的经典铁制剑。攻击力+4", "使用万年玄冰所制成的剑。攻击力+6", "具有龙型雕刻的宝剑。攻击力+9", "在烈火中锻炼千年的剑。攻击力+14", "使用女娲补天余下的五色石制成的剑。攻击力+18", "古代神制造的一种威力无比的兵器。攻击力+20", "一种简易的木杖。攻击力+1,内力+1", "使用有魔力木料制成的法杖。攻击力+2,内力+2", "镶有水晶的魔杖。攻击力+3,内力+4", "镶有骨玉的魔杖。攻击力+5,内力+5", "会吸附灵魂的法杖。攻击力+8,内力+6", "被赋予神圣力量的法杖。攻击力+10，内力+8", "一种简易的布制长袍。防御力+1", "为士兵制造的很轻的皮革铠甲。防御力+2", "使用很多金属环扣成的铠甲。防御力+4", "使用有魔力布料制成的长袍。防御力+6", "使用爬行动物鳞片制成的铠甲。防御力+8", "使用很厚青铜制成的铠甲。防御力+12", "古代使用的经典铁制铠甲。防御力+15", "使用金丝制成的铠甲。防御力+18", "被赋予神圣力量的长袍。防御力+20", "使用皮革制成的帽子。防御力+1", "使用彩色羽毛装饰的一种帽子。防御力+2", "使用链条制造的小头盔。防御力+3", "使用很厚青铜制成的头盔。防御力+5", "古代使用的经典铁制头盔。防御力+6", "使用金丝制成的头盔。防御力+8", "具有不可思议力量的头饰。防御力+10，内力+2", "一种很轻的布制鞋子。防御力+1", "使用皮革制成的鞋子。防御力+2", "为战斗而特制的靴子。防御力+3", "使用很厚青铜制成的靴子。防御力+5", "古代使用的经典铁制靴子。防御力+6", "使用金丝制成的靴子。防御力+8", "被赋予神圣力量的靴子。防御力+10"}[index];
    }

    /**
     * Table of 37 items by 2 columns. Column 1 is the value packed into buyItemList.
     */
    private static final int getItemStat( int column, int item )
    {
        return new int[][]{{60, 42}, {100, 70}, {200, 140}, {420, 294}, {700, 490}, {900, 630}, {1200, 840}, {0, 999}, {100, 70}, {180, 126}, {400, 280}, {600, 420}, {900, 630}, {0, 999}, {60, 42}, {100, 70}, {160, 112}, {260, 182}, {400, 280}, {500, 350}, {600, 420}, {800, 560}, {0, 999}, {40, 28}, {80, 56}, {140, 98}, {220, 154}, {320, 224}, {460, 322}, {0, 499}, {40, 28}, {80, 56}, {140, 98}, {220, 154}, {320, 224}, {460, 322}, {0, 499}}[item][column];
    }

    private final void buildItemList2()
    {
        if( itemCount == 0 )
        {
            canAct = false;
            sceneState = 50;
            lastStateCode = 50;
        }
        else
        {
            int count = 0;
            for( int item = 0; item < 37; item++ )
                if( itemCounts[item] != 0 ) buyItemList[count++] = ( item << 16 ) + getItemStat( 1, item );

            if( count < 37 ) buyItemList[count] = -1;
            animStep = 0;
            menuIndex = 0;
            itemLastIndex = count - 1;
            activeUnitIndex = 0;
            sceneState = 50;
            lastStateCode = 50;
        }

    }

    private final void drawItemList2()
    {
        drawPanel( 0, 0, 176, 208 );
        if( sceneState == 50 && itemCount == 0 )
        {
            graphics.setClip( 0, 0, 176, 208 );
            graphics.setColor( 16777215 );
            graphics.drawString( "\u6ca1\u6709\u88c5\u5907\uff01", 16, 16, 0 );
        }
        else
        {
            drawPanel( 0, 176, 176, 32 );
            for( int line = 0; line < 8 && ( ( animStep / 8 << 3 ) + line < 37 && buyItemList[( animStep / 8 << 3 ) + line] != -1 ); line++ )
            {
                graphics.setClip( 16, 16 + line * 20, 48, 12 );
                graphics.drawImage( images[15], 16, 16 + line * 20 - ( buyItemList[( animStep / 8 << 3 ) + line] >> 16 ) * 12, 0 );
                drawDigits( buyItemList[( animStep / 8 << 3 ) + line] & 0xffff, 156, 20 + line * 20, 8, 8, 1, 1 );
                graphics.setClip( 64, 14 + line * 20, 16, 16 );
            }

            graphics.setClip( 0, 0, 176, 208 );
            graphics.setColor( 14264692 );
            graphics.drawRect( 14, 14 + animStep % 8 * 20, 152, 16 );
            graphics.drawImage( images[4], 8, 184, 0 );
            drawDigits( gold2, 156, 188, 8, 8, 1, 0 );
        }
    }
}

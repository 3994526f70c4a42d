import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏的画布
 */
public final class GameCanvas extends Canvas implements PlayerListener {

    public boolean running;
    private boolean canAct;
    private Main midlet;
    public Player player;
    private Graphics graphics;
    private Image[] images;
    private int backgroundIndex,
            cursorIndex;
    private byte[][] dialogData;
    private boolean[][] visited;
    private int battleCount;
    private int itemCount,
            activeCount;
    /**
     * 在渲染时，记录下展示的宝物的位置。 如果为-1，说明这一格没有道具
     */
    private int[] buyItemList;
    private int[] itemList;
    // 每一种物品的数量，为0表示没有
    private int[] itemCounts, itemCounts2;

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
    private final void buildItemIndex() {

        // When empty, canAct is cleared and the list is not rebuilt.
        if (itemCount == 0) {
            // 一件商品都没有，不该商店吧
            canAct = false;
        } else {
            // 有东西的话，就把所有物品的类型罗列出来
            int index = 0;
            // Types with a nonzero count are packed to the front in ascending order; buyItemList
            // and itemCounts need at least 37 slots.
            for (int a = 0; a < 37; a++) {
                if (itemCounts[a] != 0) {
                    buyItemList[index++] = a;
                }
            }
            while (index < 37) {
                // 把剩下的空位补-1
                buyItemList[index++] = -1;
            }
        }
    }

    private final void buildTypeIndex() {
        if (activeCount == 0) {
            // 一件宝物都没有，不该药房吧
            canAct = false;
        } else {
            // 有东西的话，就把所有物品的类型罗列出来
            int index = 0;
            for (int a = 0; a < 13; a++) {
                if (itemCounts2[a] != 0) {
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
        String phoneinfo = "http://wap.gameportal.example";
        try {
            ((MIDlet) midlet).platformRequest(phoneinfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when the request throws.
        running = true;
    }
}

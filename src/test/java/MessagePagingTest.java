/*
 * Makes the person at (2,15) of map 20 say text 18, then reads the two shown lines page by page
 * for as long as scene 61 lasts, measuring each with the game's own font. Widths are sums of
 * charWidth over the characters. The pages seen must rebuild the text exactly, and their number
 * must equal what a greedy fill of 152-pixel lines would need.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MessagePagingTest {
    private static int width(Font font, String text) {
        int width = 0;
        for (char c : text.toCharArray()) {
            width += font.charWidth(c);
        }
        return width;
    }

    @Test
    public void aLongLineIsPagedIntoFullLinesOfAtMost152PixelsEachShownOnce() throws Exception {
        Game.newGame();
        Game.warp(20, 1);
        // The person at (2, 15) says line 18, the longest.
        FieldPlay.confirmAt(2, 15, 61);
        String text = (String) Game.call("getText", 18);
        Font font = (Font) Game.get("font");
        StringBuilder shown = new StringBuilder();
        int pages = 0;
        while (Game.i("sceneState") == 61) {
            pages++;
            for (String line : new String[]{(String) Game.get("firstLine"), (String) Game.get("secondLine")}) {
                // end indexes the first character of the text after this line, if there is one.
                int end = shown.length() + line.length();
                assertTrue(line, width(font, line) <= 152);
                // A line is cut only where the next character would pass 152 pixels.
                assertTrue(line, end == text.length() || width(font, line + text.charAt(end)) > 152);
                shown.append(line);
            }
            Game.press(Game.FIRE);
        }
        assertEquals(text, shown.toString());
        // The pages the text needs in the font in use: two lines a page, each as many characters
        // as fit in 152 pixels.
        int lines = 0;
        // Greedy cut: end grows while the next character still fits, then the next line starts
        // where this one stopped.
        for (int start = 0, end = 0; start < text.length(); start = end, lines++) {
            while (end < text.length() && width(font, text.substring(start, end + 1)) <= 152) {
                end++;
            }
        }
        // Two lines per page, rounded up: 5 lines make 3 pages and 4 lines make 2.
        assertEquals((lines + 1) / 2, pages);
        FieldPlay.waitWalking();
    }
}

/*
 * Drives battles for the tests only through game fields, read and written by name via Game, and
 * through key presses. A battle starts either from a random encounter, by forcing the step count
 * to one short of the limit, or by jumping the story script to its battle opcode. open, command,
 * target, attack and skill then work the menus as a player would and assert the scene state at
 * each stage. waitState, landed and fight poll the game thread's sceneState. screen paints one
 * frame into a recording Graphics to read back the strings and battle numbers shown.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helper of the battle tests: starts battles the game's own ways and plays commands with keys.
 */
final class Battle {
    private Battle() {
    }

    /** A new game, then map 1 (before the purchase check), where one step starts a random battle. */
    static void random() throws Exception {
        Game.newGame();
        Game.warp(1, 0);
        step(Game.DOWN);
    }

    /** As random, with hero 2 in the party (as the story's opcode 37 makes it); returns heroStats. */
    static int[][] randomWithHero2() throws Exception {
        Game.newGame();
        Game.warp(1, 0);
        int[][] heroes = Hero.stats();
        heroes[2][15] = 1;
        Game.frames(1);
        step(Game.DOWN);
        return heroes;
    }

    /** From walking: the step that makes stepCount reach encounterSteps; waits for the battle. */
    static void step(int key) throws Exception {
        // One step short, so the key press below is the step that starts the encounter.
        Game.set("stepCount", Game.i("encounterSteps") - 1);
        Game.call("keyPressed", key);
        // The key is released even when the wait fails, so it is not left held down for later
        // tests.
        try {
            Game.waitFor("gameMode", 4);
        } finally {
            Game.call("keyReleased", key);
        }
        // State 0 is the battle waiting for FIRE to open the command menu.
        Game.waitFor("sceneState", 0);
    }

    /**
     * From walking on map 17: the story's first scripted battle, the script resumed at its opcode
     * 39 (enemies 20 and 23). Returns the opcode's position in the script.
     */
    static int scripted() throws Exception {
        // Waits until the field is in state 19 before the script position is changed under it.
        Game.waitFor("sceneState", 19);
        byte[] script = (byte[]) Game.get("script");
        int at = 0;
        while (script[at] != 39 || script[at + 1] != 20 || script[at + 2] != 23) {
            at++;
        }
        // Points the interpreter at the opcode and sets the fields it reads to fetch and run it on
        // its next pass.
        Game.set("scriptIndex", at);
        Game.set("fetchOpcode", true);
        Game.set("scriptState", 1);
        Game.waitFor("gameMode", 4);
        Game.waitFor("sceneState", 0);
        return at;
    }

    static int[][] enemies() throws Exception {
        return (int[][]) Game.get("enemySlots");
    }

    /** Waits until sceneState is one of the states and returns it. */
    static int waitState(final int... states) throws Exception {
        // A one-element array, because the anonymous Callable can write only through a final
        // local. It holds the last state read, so the state that matched is returned.
        final int[] seen = new int[1];
        Game.waitFor("sceneState in " + java.util.Arrays.toString(states), new Callable<Boolean>() {
            public Boolean call() throws Exception {
                seen[0] = Game.i("sceneState");
                for (int s : states) {
                    if (s == seen[0]) {
                        return true;
                    }
                }
                return false;
            }
        });
        return seen[0];
    }

    /** From state 0, FIRE opens the command menu (state 1). */
    static void open() throws Exception {
        // FIRE pressed before the battle is back in state 0 would not open the menu, so this waits
        // first.
        waitState(0);
        Game.press(Game.FIRE);
        waitState(1);
    }

    /** In the command menu: the cross key, then FIRE. */
    static void command(int key) throws Exception {
        Game.press(key);
        Game.press(Game.FIRE);
    }

    /** Moves a target cursor (selectionIndex) with LEFT and RIGHT to the target, then FIRE. */
    static void target(int target) throws Exception {
        // Takes at most three moves, the number of enemy slots. The assert then reports a cursor
        // that could not reach the target.
        for (int n = 0; n < 3 && Game.i("selectionIndex") != target; n++) {
            Game.press(Game.i("selectionIndex") < target ? Game.RIGHT : Game.LEFT);
        }
        assertEquals("target cursor", target, Game.i("selectionIndex"));
        Game.press(Game.FIRE);
    }

    /** In the command menu: the acting hero attacks the enemy. */
    static void attack(int enemy) throws Exception {
        // UP chooses the attack, which opens target choice (state 2).
        command(Game.UP);
        assertEquals(2, Game.i("sceneState"));
        target(enemy);
    }

    /** In the command menu: the acting hero picks skill row, confirms it and its target. */
    static void skill(int row, int target) throws Exception {
        // LEFT opens the skills. DOWN moves down the rows, FIRE opens the confirm rows (13), and a
        // second FIRE opens target choice (9).
        command(Game.LEFT);
        for (int n = 0; n < row; n++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals("skill confirm rows", 13, Game.i("sceneState"));
        Game.press(Game.FIRE);
        assertEquals("skill target", 9, Game.i("sceneState"));
        target(target);
    }

    /** Waits for the next action to land (state 24 ends) and returns copies of heroStats and enemySlots. */
    static int[][][] landed() throws Exception {
        // Waits first for state 24 to begin and then for it to end, so an action already in
        // progress counts only once. The rows are copied so that later turns do not change what
        // the caller reads.
        waitState(24);
        Game.waitFor("the action to land", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.i("sceneState") != 24;
            }
        });
        return new int[][][]{copy(Hero.stats()), copy(enemies())};
    }

    /**
     * Copies each row, so changes to the game's rows do not reach the result.
     */
    static int[][] copy(int[][] rows) {
        int[][] out = new int[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            out[r] = rows[r].clone();
        }
        return out;
    }

    /**
     * Plays rounds, each living hero attacking the first living enemy, until victory (27) or
     * defeat (26), which it returns. At each command menu, enemyHp > 0 sets each living enemy's
     * HP to it.
     */
    static int fight(int enemyHp) throws Exception {
        while (true) {
            int state = waitState(0, 1, 26, 27);
            if (state == 0) {
                Game.press(Game.FIRE);
            } else if (state == 1) {
                int first = -1;
                // Runs from slot 2 down, so first ends as the lowest living slot while every
                // living enemy gets its HP set. For example, with slot 0 fallen and slots 1 and 2
                // living, first is 1.
                for (int e = 2; e >= 0; e--) {
                    if (enemies()[e][4] > 0) {
                        first = e;
                        if (enemyHp > 0) {
                            enemies()[e][4] = enemyHp;
                        }
                    }
                }
                Game.frames(1);
                attack(first);
            } else {
                return state;
            }
        }
    }

    /** Wins the battle and closes the rewards (BACK): the map is back. */
    static void win() throws Exception {
        // fight(1) leaves each living enemy with 1 HP at every menu, so any hit ends it and the
        // battle is won.
        assertEquals("victory", 27, fight(1));
        // BACK closes the rewards. gameMode 3 is walking on the map.
        Game.press(Game.BACK);
        Game.waitFor("gameMode", 3);
    }

    /**
     * What one paint shows: the strings drawn, and each number drawn from the battle digit sheet
     * (battleImages[8]) as a sign and digits, e.g. "-46" (damage) or "+50" (healing). Paints
     * from the test thread, so a frame painted meanwhile by the game may be lost: callers retry.
     */
    static String screen() throws Exception {
        final Image digits = ((Image[]) Game.get("battleImages"))[8];
        final StringBuilder shown = new StringBuilder();
        final StringBuilder number = new StringBuilder();
        Graphics g = new Graphics() {
            // Keeps the last clip x, because drawNumber sets a clip before it draws each glyph.
            int clipX;

            public void setClip(int x, int y, int w, int h) {
                clipX = x;
            }

            public void setFont(Font font) {
            }

            public void translate(int x, int y) {
            }

            public void setColor(int rgb) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawString(String s, int x, int y, int anchor) {
                shown.append(s);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                // Only draws of the digit sheet count. Other images are ignored.
                if (image == null || image != digits) {
                    return;
                }
                // drawNumber shifts the sheet left by glyph * 6 under a 6 px clip: 0-9 are
                // digits, 10 the damage sign and 11 the healing sign, drawn after the digits.
                int glyph = (clipX - x) / 6;
                // Digits are put at the front, so they arrive least significant first. For
                // example, a clip at x = 100 with the sheet drawn at x = 76 gives glyph (100 - 76)
                // / 6 = 4.
                if (glyph < 10) {
                    number.insert(0, (char) ('0' + glyph));
                } else {
                    // The sign ends the number. It is written before the digits gathered so far
                    // and followed by a space, for example "-46 ".
                    shown.append(glyph == 10 ? '-' : '+').append(number).append(' ');
                    number.setLength(0);
                }
            }
        };
        Game.call("paint", g);
        return shown.toString();
    }

    /** Whether a paint shows the text, tried on a few frames. */
    static boolean shows(String text) throws Exception {
        // Tries up to five paints, one frame apart, because a paint can be lost to the game's own
        // frame.
        for (int n = 0; n < 5; n++) {
            if (screen().contains(text)) {
                return true;
            }
            Game.frames(1);
        }
        return false;
    }
}

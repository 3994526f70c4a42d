/*
 * Steps the battle effect interpreter one command per call while the game loop is frozen, and
 * checks what each command moves. runEffectScript returns true only at the end marker. Positions,
 * HP and the turn are put back in finally.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EffectScriptTest {
    static boolean run() throws Exception {
        return (Boolean) Game.call("runEffectScript");
    }

    static void load(int sequence) throws Exception {
        Game.call("loadSequence", sequence);
        // Rewinds to the start of the loaded sequence.
        Game.set("scriptPos", 0);
    }

    @Test
    public void commandsMoveTargetAndFrameOneAtATimeUntilTheEndMarker() throws Exception {
        Battle.random();
        Battle.open();
        int[][] heroes = (int[][]) Game.get("heroSprites");
        int[][] enemies = Battle.enemies();
        int[][] stats = Hero.stats();
        int[][] targets = (int[][]) Game.get("targetPositions");
        int[] frame = (int[]) Game.get("frameRect");
        int[][] actions = (int[][]) Game.get("actorActions");
        int[][] heroesBefore = Battle.copy(heroes);
        int[][] enemiesBefore = Battle.copy(enemies);
        // The game loop stands still while the interpreter is run here, as paint would run it.
        Game.set("frozen", true);
        try {
            // Hero 0 attacks enemy 0 (sequence 0): move, four frames, four shakes, move back, end.
            actions[0][1] = 0;
            load(0);
            assertEquals(false, run());
            Game.call("setFrame", 13, 0);
            // The attacker lands on the enemy, offset by half of frame entry 4 in x, and half of
            // entry 5 minus 20 in y.
            assertEquals(enemies[0][0] - frame[4] / 2, heroes[0][0]);
            assertEquals(enemies[0][1] - frame[5] / 2 + 20, heroes[0][1]);
            // Each call shows one frame: 1, 2, 3, then back to 0.
            for (int f : new int[]{1, 2, 3, 0}) {
                assertEquals(false, run());
                assertEquals(f, heroes[0][2]);
            }
            for (int shake = 0; shake < 4; shake++) {
                int y = enemies[0][1];
                assertEquals(false, run());
                // Each shake moves the enemy by 2 pixels.
                assertEquals(2, Math.abs(enemies[0][1] - y));
            }
            assertEquals(false, run());
            assertEquals(heroesBefore[0][0], heroes[0][0]);
            assertEquals(heroesBefore[0][1], heroes[0][1]);
            assertEquals("the end marker", true, run());
            // Sequence 3 begins with 33, a command with the continue bit: its next runs too.
            load(3);
            assertEquals(false, run());
            // Two commands ran in this one call, ending at position 12.
            assertEquals(12, Game.i("scriptPos"));
            assertEquals(1, heroes[0][2]);
            assertEquals(enemies[0][0], targets[0][0]);
            assertEquals(enemies[0][1], targets[0][1]);
            // -1 marks a target slot with no one in it.
            assertEquals(-1, targets[1][0]);
            assertEquals(-1, targets[2][0]);
            // All targets: only living heroes in the party (hero 1 fallen, hero 2 absent)...
            stats[1][0] = 0;
            load(11);
            run();
            assertEquals(heroes[0][0], targets[0][0]);
            assertEquals(-1, targets[1][0]);
            assertEquals(-1, targets[2][0]);
            // ...and living enemies (slot 2 is empty on map 1).
            load(6);
            run();
            assertEquals(enemies[0][0], targets[0][0]);
            assertEquals(-1, targets[2][0]);
            // On the enemy turn the sides swap: side 0 is the enemy's own.
            Game.set("enemyTurn", true);
            load(15);
            assertEquals(false, run());
            assertEquals("onto itself", enemies[0][0], targets[0][0]);
            assertEquals(1, enemies[0][2]);
            run();
            run();
            run();
            assertEquals("onto its target, hero 0", heroes[0][0], targets[0][0]);
        } finally {
            Game.set("enemyTurn", false);
            stats[1][0] = 1;
            for (int row = 0; row < 3; row++) {
                System.arraycopy(heroesBefore[row], 0, heroes[row], 0, 3);
                System.arraycopy(enemiesBefore[row], 0, enemies[row], 0, 3);
            }
            Game.set("frozen", false);
        }
        Battle.win();
    }
}

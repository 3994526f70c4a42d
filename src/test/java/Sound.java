/** Test helper: the title menu's sound page. */
final class Sound {
    private Sound() {
    }

    /** From the title menu, turns the music on or off on the sound page (row 2). */
    static void set(boolean on) throws Exception {
        Game.title();
        Game.set("menuIndex", 2);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 15);
        Game.press(on ? Game.UP : Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 11);
    }
}

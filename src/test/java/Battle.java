import static org.junit.Assert.assertEquals;

/** A battle on the handset: its units, the cursor and the action ring, driven by keys. */
final class Battle {

    static final int STAR = 42, NUM0 = 48, NUM9 = 57;
    /** Action ring codes, as BattleScreen.actionNames orders them. */
    static final int MOVE = 0, ATTACK = 1, SPELL = 2, WAIT = 3, STATUS = 4;

    final Handset h;
    final Object b;

    Battle(Handset h) {
        this.h = h;
        this.b = h.battle();
    }

    /** A new campaign, through the opening texts to the first player turn of stage 1. */
    static Battle campaign(Runnable prepare) throws Exception {
        Handset h = BattleOpeningTest.campaign(prepare);
        BattleOpeningTest.toPlayerTurn(h);
        return new Battle(h);
    }

    /** Single combat on a stage (one stage cleared), to its first player turn. */
    static Battle duel(int stage) throws Exception {
        Handset h = openDuel(stage);
        BattleOpeningTest.toPlayerTurn(h);
        return new Battle(h);
    }

    /** From the main menu (one stage cleared): start, single combat, the stage from the list. */
    static Handset openDuel(int stage) throws Exception {
        return openDuel(stage, 1);
    }

    /** The same, at a difficulty chosen first in the settings (one clear allows 0 to 2). */
    static Handset openDuel(int stage, int difficulty) throws Exception {
        Handset h = Handset.toMainMenu(MenuTest.saved(MenuTest.save(1, 0, 1)));
        if (difficulty != 1) {
            h.openSettings();
            h.press(difficulty > 1 ? Handset.RIGHT : Handset.LEFT);
            h.press(Handset.SOFT_RIGHT);
            h.waitFor(() -> h.screen() == 4, "the main menu");
            h.press(Handset.UP);
            h.press(Handset.UP);
        }
        h.press(Handset.FIRE);
        h.press(Handset.DOWN);
        h.press(Handset.DOWN);
        h.press(Handset.FIRE);
        for (int i = 1; i < stage; i++) {
            h.press(Handset.DOWN);
        }
        h.press(Handset.FIRE);
        h.waitFor(() -> h.screen() == 10, "the battle");
        return h;
    }

    /** An entry of the battle menu: 0 back, 1 mini map, 2 mission, 3 retreat, 4 save, 5 end turn. */
    void menu(int entry) {
        h.press(STAR);
        for (int i = 0; i < entry; i++) {
            h.press(Handset.DOWN);
        }
        h.press(Handset.FIRE);
    }

    int num(String path) {
        return h.num(b, path);
    }

    Object unit(int side, int k) {
        return Handset.get(b, new String[] {"playerUnits", "enemyUnits", "allyUnits"}[side] + "[" + k + "]");
    }

    int num(Object unit, String field) {
        return h.num(unit, field);
    }

    /** Puts a unit on a cell, as the game does after a walk. */
    void place(Object unit, int x, int y) {
        Handset.set(unit, "posX", x * 24);
        Handset.set(unit, "posY", y * 24);
        Handset.call(b, "placeUnit", unit);
    }

    void cursorTo(int x, int y) {
        Handset.call(b, "moveCursor", (Object) new int[] {x * 24, y * 24});
    }

    void press(int key) {
        h.press(key);
    }

    void waitAnim(int animState) {
        h.waitFor(() -> num("animState") == animState, "animState " + animState);
    }

    void waitMode(int mode) {
        h.waitFor(() -> num("mode") == mode, "mode " + mode);
    }

    /** Turns the action ring until the code is chosen, then selects it. */
    void choose(int code) {
        for (int turns = 0; ((byte[]) Handset.get(b, "actionCodes"))[num("cursor")] != code; turns++) {
            assertEquals("ring without code " + code, true, turns < 6);
            h.press(Handset.RIGHT);
            h.waitFor(() -> num("ringTurn") == 0, "the ring to turn");
        }
        h.press(Handset.FIRE);
    }

    /** Picks the unit on the cell, then an action from its ring. */
    void act(int x, int y, int code) {
        cursorTo(x, y);
        h.press(Handset.FIRE);
        waitAnim(3);
        choose(code);
    }

    /** Attacks the unit on (tx, ty) with the unit on (x, y), and waits until it has landed. */
    void attack(int x, int y, int tx, int ty) {
        act(x, y, ATTACK);
        waitAnim(7);
        cursorTo(tx, ty);
        h.press(Handset.FIRE);
        h.waitFor(() -> num("animState") != 8, "the attack to land");
    }
}

/*
 * Walks the title and main menu: the sound prompt, the entries and exit, the difficulty cap in
 * settings, scrolling text pages, clearing the save, password export and import, and the lock on
 * single combat. save builds a header in the layout the game writes, and saved turns it into a
 * prepare step that stores it as records 1 and 2 of LoeGame before the MIDlet starts. Menu state
 * is checked through the menu screen's mode, selected, subOptions and codeText fields and through
 * the record bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    /** A save header as the game writes it: stage clears, saved stage, has-save flag, then 11 hero slots. */
    static byte[] save(int cleared, int savedLevel, int hasSave, int... heroLevels) {
        // 318 bytes: ten header bytes, then 11 hero slots of 28 bytes (10 + 11 * 28 = 318); bytes
        // 3 and 4 are 1 in every header built here.
        byte[] data = new byte[318];
        data[0] = (byte) cleared;
        data[1] = (byte) savedLevel;
        data[2] = (byte) hasSave;
        data[3] = 1;
        data[4] = 1;
        for (int i = 0; i < heroLevels.length; i++) {
            // A level is stored as experience, level times 100, big-endian in slot bytes 18 and
            // 19: level 3 gives 300, high byte 1 and low byte 44.
            data[10 + i * 28 + 19] = (byte) (heroLevels[i] * 100);
            data[10 + i * 28 + 18] = (byte) (heroLevels[i] * 100 >> 8);
        }
        return data;
    }

    static Runnable saved(byte[] data) {
        // The same array becomes records 1 and 2; clearing the save checks both.
        return () -> Handset.writeStore("LoeGame", data, data);
    }

    @Test
    public void soundPromptLeadsThroughSplashAndTitleToTheMainMenu() throws Exception {
        Handset h = Handset.start(null);
        // SOFT_LEFT on the prompt stores 1 in the first byte of GameEffect record 1, SOFT_RIGHT
        // stores 0; the second start clears the stores first.
        h.press(Handset.SOFT_LEFT);
        h.waitFor(() -> h.screen() == 1, "the splash");
        assertEquals(1, Handset.record("GameEffect", 1)[0]);
        h.waitFor(() -> h.screen() == 3, "the title");
        h.press(Handset.FIRE);
        h.waitFor(() -> h.screen() == 4, "the main menu");

        Handset off = Handset.start(null);
        off.press(Handset.SOFT_RIGHT);
        off.waitFor(() -> off.screen() == 1, "the splash");
        assertEquals(0, Handset.record("GameEffect", 1)[0]);
    }

    @Test
    public void mainMenuListsItsEntriesAndExits() throws Exception {
        Handset h = Handset.toMainMenu(null);
        Object menu = h.menu();
        assertArrayEquals(new String[] {"开始游戏", "密码", "设定", "游戏简介", "关于"},
                (String[]) Handset.get(menu, "options"));
        // Six DOWNs from the first of five entries stop on the last, index 4, with no wrap;
        // SOFT_RIGHT then exits, setting the core's stopped flag and ending the MIDlet context.
        for (int i = 0; i < 6; i++) {
            h.press(Handset.DOWN);
        }
        assertEquals(4, h.num(menu, "selected"));
        h.press(Handset.UP);
        assertEquals(3, h.num(menu, "selected"));
        h.press(Handset.SOFT_RIGHT);
        h.waitFor(() -> MIDletBridge.getMIDletContext(h.midlet) == null, "the game to end");
        assertTrue((Boolean) Handset.get(h.core, "stopped"));
    }

    @Test
    public void settingsBoundTheDifficultyByClearedStagesAndToggleSound() throws Exception {
        Handset h = Handset.toMainMenu(null);
        h.openSettings();
        Object game = h.game();
        assertEquals(1, h.num(game, "difficulty"));
        // The cap follows the clears: 1 with none, 2 with one, 3 with two, so four RIGHTs after
        // save(2, ...) stop at 3.
        h.press(Handset.RIGHT);
        assertEquals("nothing cleared: normal is the highest", 1, h.num(game, "difficulty"));
        h.press(Handset.LEFT);
        assertEquals(0, h.num(game, "difficulty"));
        h.press(Handset.DOWN);
        // After SOFT_RIGHT at the prompt stored 0, each FIRE on the sound row flips the stored
        // byte: 1, then 0.
        h.press(Handset.FIRE);
        assertEquals("the prompt turned it off", 1, Handset.record("GameEffect", 1)[0]);
        h.press(Handset.FIRE);
        assertEquals(0, Handset.record("GameEffect", 1)[0]);
        h.press(Handset.SOFT_RIGHT);
        h.waitFor(() -> h.screen() == 4, "the main menu");

        Handset cleared = Handset.toMainMenu(saved(save(2, 0, 1)));
        cleared.openSettings();
        for (int i = 0; i < 4; i++) {
            cleared.press(Handset.RIGHT);
        }
        assertEquals("two clears: very hard", 3, cleared.num(cleared.game(), "difficulty"));
    }

    @Test
    public void textPagesScrollWithinTheirText() throws Exception {
        Handset h = Handset.toMainMenu(null);
        for (int i = 0; i < 3; i++) {
            h.press(Handset.DOWN);
        }
        h.press(Handset.FIRE);
        h.waitFor(() -> h.screen() == 6, "the introduction");
        Object page = Handset.get(h.core, "screens[6]");
        // scrollMin below -12 means the laid-out text is taller than the page; UP at the top stays
        // at 0, one DOWN moves 9 pixels to -9, and at scrollMin a further DOWN does not move.
        h.waitFor(() -> h.num(page, "scrollMin") < -12, "the text laid out");
        h.press(Handset.UP);
        assertEquals(0, h.num(page, "scrollOffset"));
        h.press(Handset.DOWN);
        assertEquals(-9, h.num(page, "scrollOffset"));
        h.holdUntil(Handset.DOWN, () -> h.num(page, "scrollOffset") == h.num(page, "scrollMin"), "the end");
        h.press(Handset.DOWN);
        assertEquals(h.num(page, "scrollMin"), h.num(page, "scrollOffset"));
        h.press(Handset.SOFT_RIGHT);
        h.waitFor(() -> h.screen() == 4, "the main menu");
        // From the introduction, one DOWN in the main menu reaches the about entry, screen 7.
        h.press(Handset.DOWN);
        h.press(Handset.FIRE);
        h.waitFor(() -> h.screen() == 7, "the about page");
    }

    @Test
    public void clearingTheSaveAsksFirst() throws Exception {
        // One clear, stage 3 saved, hero 0 at level 2; the load entry's label names stage 3.
        byte[] data = save(1, 3, 1, 2);
        Handset h = Handset.toMainMenu(saved(data));
        h.press(Handset.FIRE);
        Object menu = h.menu();
        assertEquals("读取存档：第3关", ((String[]) Handset.get(menu, "subOptions"))[0]);
        // The fourth sub-entry asks first (mode 3); SOFT_RIGHT cancels to mode 1 and record 2 is
        // unchanged, while the second FIRE pair asks and confirms.
        for (int i = 0; i < 3; i++) {
            h.press(Handset.DOWN);
        }
        h.press(Handset.FIRE);
        assertEquals(3, h.num(menu, "mode"));
        h.press(Handset.SOFT_RIGHT);
        assertEquals(1, h.num(menu, "mode"));
        assertArrayEquals(data, Handset.record("LoeGame", 2));

        h.press(Handset.FIRE);
        h.press(Handset.FIRE);
        assertEquals(1, h.num(menu, "mode"));
        // Clearing keeps the clear count but zeroes the saved stage, the has-save flag and the
        // hero levels in both records, and the load entry then reads ---.
        byte[] cleared = save(1, 0, 0);
        assertArrayEquals(cleared, Handset.record("LoeGame", 1));
        assertArrayEquals(cleared, Handset.record("LoeGame", 2));
        assertEquals("---", ((String[]) Handset.get(menu, "subOptions"))[0]);
    }

    @Test
    public void passwordExportShowsTheHeroLevelsOfTheSave() throws Exception {
        // Heroes 0 and 1 at levels 3 and 2; DOWN and FIRE open the password entry, and its second
        // sub-entry shows the code in mode 6.
        Handset h = Handset.toMainMenu(saved(save(0, 0, 1, 3, 2)));
        h.press(Handset.DOWN);
        h.press(Handset.FIRE);
        h.press(Handset.DOWN);
        h.press(Handset.FIRE);
        assertEquals(6, h.num(h.menu(), "mode"));
        // 3 + 2 * 51 = 105 = 15 + 2 * 45: "R", "B", ten zeros, and 44 - 17 = 27 ("6") to check
        assertEquals("RB..........6", Handset.get(h.menu(), "codeText"));
    }

    @Test
    public void passwordImportWritesTheLevelsOnlyForAGoodCode() throws Exception {
        Handset h = Handset.toMainMenu(null);
        Object menu = h.menu();
        h.press(Handset.DOWN);
        h.press(Handset.FIRE);
        h.press(Handset.FIRE);
        assertEquals(5, h.num(menu, "mode"));
        // Import starts in mode 5; holding DOWN until digit 0 reads 1 fails the checksum (mode 7)
        // and writes nothing. SOFT_RIGHT returns to entry, twelve RIGHTs reach digit 12, and
        // holding UP until it reads 43 makes a code that is accepted (mode 8).
        h.holdUntil(Handset.DOWN, () -> h.num(menu, "codeDigits[0]") == 1, "digit 1");
        byte[] before = Handset.record("LoeGame", 2);
        h.press(Handset.SOFT_LEFT);
        assertEquals("checksum wrong", 7, h.num(menu, "mode"));
        assertArrayEquals(before, Handset.record("LoeGame", 2));

        h.press(Handset.SOFT_RIGHT);
        assertEquals(5, h.num(menu, "mode"));
        for (int i = 0; i < 12; i++) {
            h.press(Handset.RIGHT);
        }
        h.holdUntil(Handset.UP, () -> h.num(menu, "codeDigits[12]") == 43, "the checksum digit");
        h.press(Handset.SOFT_LEFT);
        assertEquals(8, h.num(menu, "mode"));
        byte[] after = Handset.record("LoeGame", 2);
        // Only hero 0's low level byte changes, to 100 (level 1); the rest of record 2 matches
        // what was there before.
        assertEquals(100, after[10 + 19] & 255);
        before[10 + 19] = 100;
        assertArrayEquals(before, after);
    }

    @Test
    public void singleCombatIsLockedUntilAStageIsCleared() throws Exception {
        Handset h = Handset.toMainMenu(null);
        Object menu = h.menu();
        // With nothing cleared, the single-combat sub-entry shows mode 2 with an empty left label,
        // and FIRE leaves both the screen, 4, and the mode unchanged.
        h.press(Handset.FIRE);
        h.press(Handset.DOWN);
        h.press(Handset.DOWN);
        h.press(Handset.FIRE);
        assertEquals(2, h.num(menu, "mode"));
        assertEquals("", Handset.get(menu, "leftLabel"));
        h.press(Handset.FIRE);
        assertEquals(4, h.screen());
        assertEquals(2, h.num(menu, "mode"));
    }
}

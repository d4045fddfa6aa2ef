/*
 * Plays a run with record stores kept in files under a temporary home, then starts the handset
 * again on the same files to check what lasted. The first start goes from the title through a new
 * game, raises the stage to 4, saves, and wins the campaign by ending turn 8. The second start
 * reads the sound setting, the save's label, the stage list, 刘备's code and the difficulty unlocked
 * by the clear.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Record stores in files, as the README's start command keeps them, across two starts. */
public class ProgressLastsTest {

    @BeforeClass
    public static void recordStoresInFiles() throws Exception {
        // Set before any start, so every record store of both starts goes to the same new
        // directory.
        System.setProperty("user.home", Files.createTempDirectory("handset").toString());
        Handset.recordStores = "file";
    }

    @Test
    public void theSaveTheClearAndTheSoundStayForTheNextStart() throws Exception {
        Handset h = Handset.start(null);
        h.press(Handset.SOFT_LEFT);
        h.waitFor(() -> h.screen() == 3, "the title");
        h.press(Handset.FIRE);
        h.waitFor(() -> h.screen() == 4, "the main menu");
        h.press(Handset.FIRE);
        h.press(Handset.DOWN);
        h.press(Handset.FIRE);
        h.waitFor(() -> h.screen() == 8, "the intro scroll");
        // Set during the intro so the battle that follows is stage 4, the label read back later.
        Handset.set(h.game(), "level", (byte) 4);
        h.press(Handset.SOFT_LEFT);
        BattleOpeningTest.toPlayerTurn(h);
        Battle t = new Battle(h);
        // 999 health keeps 刘备 alive; 300 experience is level 3, shown later in codeText.
        Handset.set(t.unit(0, 0), "health", 999);
        Handset.set(t.unit(0, 0), "experience", 300);
        t.menu(4);
        t.waitAnim(20);
        t.press(Battle.NUM0);
        t.press(Battle.NUM0);

        // stage 4 is held for eight turns: the ninth wins it, and the campaign
        Handset.set(t.b, "turn", (byte) 8);
        t.menu(5);
        t.waitMode(18);
        t.h.waitFor(() -> t.num("tick") - t.num("lastChange") > 7, "the text");
        t.press(Handset.FIRE);
        h.waitFor(() -> h.screen() == 9, "the ending");
        assertEquals(1, h.num(h.game(), "unlockedLevels"));
        assertEquals("the second save keeps the clear", 1, Handset.record("LoeGame", 2)[0]);
        h.press(Handset.SOFT_LEFT);
        h.waitFor(() -> h.screen() == 4, "the main menu");

        Handset again = Handset.start(null, false);
        assertEquals("sound on", 1, Handset.record("GameEffect", 1)[0]);
        Handset.answerPromptToMainMenu(again);
        again.press(Handset.FIRE);
        assertEquals("读取存档：第4关", ((String[]) Handset.get(again.menu(), "subOptions"))[0]);
        again.press(Handset.DOWN);
        again.press(Handset.DOWN);
        again.press(Handset.FIRE);
        assertEquals("the stage list", 2, again.num(again.menu(), "mode"));
        assertEquals("选择", Handset.get(again.menu(), "leftLabel"));
        again.press(Handset.SOFT_RIGHT);
        again.press(Handset.SOFT_RIGHT);
        again.press(Handset.DOWN);
        again.press(Handset.FIRE);
        again.press(Handset.DOWN);
        again.press(Handset.FIRE);
        assertEquals("刘备 at level 3", "C...........*", Handset.get(again.menu(), "codeText"));
        again.press(Handset.SOFT_RIGHT);
        again.press(Handset.SOFT_RIGHT);
        again.openSettings();
        // Three RIGHT presses reach difficulty 2, which needs one clear.
        for (int i = 0; i < 3; i++) {
            again.press(Handset.RIGHT);
        }
        assertEquals("one clear: hard", 2, again.num(again.game(), "difficulty"));
    }
}

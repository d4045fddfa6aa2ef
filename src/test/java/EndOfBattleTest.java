/*
 * Plays stage 1 to each of its ends: victory by felling the enemy leader, defeat by losing 刘备,
 * retreat, and saving mid-battle then loading that save. Checks read the battle's mode and unit
 * fields and the LoeGame record store, whose record 2 holds the save header with one 28-byte slot
 * per hero from offset 10; experience decodes a hero's experience from it. Campaign and single
 * combat differ after a win: the first opens the next stage, the second returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stage 1: 刘备 (2,8) loses the battle if he falls; 夏侯惇, enemy 6 at (10,0), wins it. */
public class EndOfBattleTest {

    static int experience(byte[] save, int kind) {
        // A 4-byte big-endian value at byte 16 of the hero's slot: kind 1 reads bytes 54 to 57 (10
        // + 28 + 16). Each byte is masked with 255 so a negative signed byte adds no high bits.
        int at = 10 + kind * 28 + 16;
        return ((save[at] & 255) << 24) + ((save[at + 1] & 255) << 16) + ((save[at + 2] & 255) << 8) + (save[at + 3] & 255);
    }

    /** The leader falls to 关羽. */
    static void win(Battle t) {
        // The leader drops to 1 health and 关羽 stands at (10,1), next to it at (10,0), so one
        // attack fells it; mode 16 is victory, 18 follows.
        Object leader = t.unit(1, 6);
        t.place(t.unit(0, 1), 10, 1);
        Handset.set(leader, "health", 1);
        t.attack(10, 1, 10, 0);
        assertEquals("victory", 16, t.num("mode"));
        t.waitMode(18);
    }

    @Test
    public void victorySavesTheHeroesAndOpensTheNextStage() throws Exception {
        Battle t = Battle.campaign(null);
        win(t);
        // 关羽's experience after the win must match the save written once FIRE leaves the victory
        // text.
        int gained = t.num(t.unit(0, 1), "experience");
        t.h.waitFor(() -> t.num("tick") - t.num("lastChange") > 7, "the text");
        t.press(Handset.FIRE);
        t.waitMode(3);
        assertEquals(gained, experience(Handset.record("LoeGame", 2), 1));
        assertEquals(2, t.h.num(t.h.game(), "level"));
        // Stage 2 then loads with its own line-up: 关羽, kind 1, sits in slot 4 off the field
        // (actionState 4) yet carries the experience he gained.
        assertEquals("长坂坡: 赵云 is there", 3, t.num("playerUnits[1].kind"));
        assertEquals("关羽 is not, but keeps his level", 1, t.num("playerUnits[4].kind"));
        assertEquals(4, t.num("playerUnits[4].actionState"));
        assertEquals(gained, t.num("playerUnits[4].experience"));

        // A single-combat win ends in the main menu with game state 0 instead of opening the next
        // stage.
        Battle duel = Battle.duel(1);
        win(duel);
        duel.press(Handset.FIRE);
        duel.h.waitFor(() -> duel.h.screen() == 4, "the main menu");
        assertEquals(0, duel.h.num(duel.h.game(), "state"));
    }

    @Test
    public void defeatOffersAnotherTryWithTheSavedLevelsAndRetreatEndsInTheMenu() throws Exception {
        // Hero levels 0 and 3 give 关羽 300 experience; it is raised to 900 to show that another try
        // reloads the saved value.
        Battle t = Battle.campaign(MenuTest.saved(MenuTest.save(0, 0, 1, 0, 3)));
        Object liu = t.unit(0, 0);
        Object guan = t.unit(0, 1);
        assertEquals(300, t.num(guan, "experience"));
        Handset.set(guan, "experience", 900);
        // Enemy 0 goes to (2,7), next to 刘备 at (2,8) with 1 health, so ending the turn lets it
        // fell him: mode 17, then 19.
        t.place(t.unit(1, 0), 2, 7);
        Handset.set(liu, "health", 1);
        t.place(liu, 2, 8);
        t.menu(5);
        t.waitMode(17);
        t.waitMode(19);
        t.press(Handset.FIRE);
        t.waitMode(3);
        // Another try reloads from the save: 300 again, and 刘备 at full health.
        assertEquals("the level of the save", 300, t.num(t.unit(0, 1), "experience"));
        assertEquals(t.num(t.unit(0, 0), "stats[0]"), t.num(t.unit(0, 0), "health"));

        BattleOpeningTest.toPlayerTurn(t.h);
        // Menu entry 3 asks to retreat (animState 18); FIRE confirms it, mode 15, and NUM0 at mode
        // 19 leaves for the main menu.
        t.menu(3);
        assertEquals(18, t.num("animState"));
        t.press(Handset.FIRE);
        assertEquals("retreated", 15, t.num("mode"));
        t.waitMode(19);
        t.press(Battle.NUM0);
        t.h.waitFor(() -> t.h.screen() == 4, "the main menu");
    }

    @Test
    public void theSaveReopensItsBattleAtItsTurn() throws Exception {
        Battle t = Battle.campaign(null);
        // The battle is altered so the load has something to check: 刘备 at (2,5), unit 1 at 7
        // health, unit 2 done, turn 3, enemy 0 at (6,6). Menu entry 4 saves, animState 20, and the
        // keys after it leave for the main menu.
        t.place(t.unit(0, 0), 2, 5);
        Handset.set(t.unit(0, 1), "health", 7);
        Handset.set(t.unit(0, 2), "actionState", (byte) 2);
        Handset.set(t.b, "turn", (byte) 3);
        t.place(t.unit(1, 0), 6, 6);
        t.menu(4);
        t.waitAnim(20);
        t.press(Handset.FIRE);
        t.press(Battle.NUM0);
        t.press(Handset.SOFT_LEFT);
        t.h.waitFor(() -> t.h.screen() == 4, "the main menu");
        t.press(Handset.DOWN);
        t.press(Handset.FIRE);
        // The first sub-entry loads the save, its label naming the saved stage 1.
        assertEquals("读取存档：第1关", ((String[]) Handset.get(t.h.menu(), "subOptions"))[0]);
        t.press(Handset.FIRE);
        t.h.waitFor(() -> t.h.screen() == 10, "the battle");
        t.waitMode(3);
        // The reloaded battle restores turn, positions with their map cells, health and done
        // states, and reaching mode 6 puts game state at 1 again.
        assertEquals(3, t.num("turn"));
        assertEquals(5 * 24, t.num("playerUnits[0].posY"));
        assertEquals(0, t.num("campMap[5][2]"));
        assertEquals(7, t.num("playerUnits[1].health"));
        assertEquals(2, t.num("playerUnits[2].actionState"));
        assertEquals(0, t.num("enemyMap[6][6]"));
        while (t.num("mode") != 6) {
            t.press(Handset.FIRE);
        }
        assertEquals(1, t.h.num(t.h.game(), "state"));
    }
}

/*
 * Drives a stage 1 battle from a fresh Battle.campaign through simulated key presses, and reads
 * and writes the game's fields by name through Handset.get, set and num. Each test sets up units
 * with place or set, opens an action with act or press, then waits for the expected animState,
 * mode or actionState before asserting, because the game moves on in its own ticks. Positions are
 * in pixels at 24 per cell, and the cell maps are indexed [row][column].
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 1: 刘备 (2,8), 关羽 (3,8), 张飞 (1,9), 诸葛亮 (3,9); enemy 0 a 曹兵 at (6,2). */
public class PlayerTurnTest {

    @Test
    public void cursorScrollsTheMapShowsReachAndJumpsToTheNextUnit() throws Exception {
        Battle t = Battle.campaign(null);
        int scroll = t.num("scrollX");
        // The cursor starts on 刘备 at (2,8); one RIGHT puts it on 关羽's column 3, posX 72, and the
        // map scrolls by the same 24 pixels.
        t.press(Handset.RIGHT);
        t.h.waitFor(() -> t.num("posX") == 3 * 24, "the cursor on the next cell");
        assertEquals(scroll + 24, t.num("scrollX"));
        // Holding NUM0 on 关羽 shows his reach; once the hold ends, reachMap is expected to be null
        // again.
        t.h.holdUntil(Battle.NUM0, () -> Handset.get(t.b, "reachMap") != null, "关羽's reach");
        assertNull(Handset.get(t.b, "reachMap"));
        // NUM9 jumps to the next player unit, 张飞 at (1,9): posX 24, posY 216.
        t.press(Battle.NUM9);
        assertEquals("张飞 is next", 1 * 24, t.num("posX"));
        assertEquals(9 * 24, t.num("posY"));
    }

    @Test
    public void moveWalksToTheCellAndCanBeTakenBack() throws Exception {
        Battle t = Battle.campaign(null);
        Object liu = t.unit(0, 0);
        // act(MOVE) leaves the game in the move choice, animState 4; FIRE on (2,5) walks 刘备 there
        // and ends at animState 6.
        t.act(2, 8, Battle.MOVE);
        t.waitAnim(4);
        t.cursorTo(2, 5);
        t.press(Handset.FIRE);
        t.waitAnim(6);
        assertEquals(5 * 24, t.num(liu, "posY"));
        // campMap holds the unit index, 0 for 刘备, at his new cell and -1 at the cell he left.
        assertEquals(0, t.num("campMap[5][2]"));
        assertEquals(-1, t.num("campMap[8][2]"));
        assertArrayEquals("no foe in reach: wait, status", new byte[] {3, 4}, (byte[]) Handset.get(t.b, "actionCodes"));
        // NUM0 undoes the move: back to the move choice (4), at row 8 again, with both map cells
        // restored.
        t.press(Battle.NUM0);
        assertEquals(4, t.num("animState"));
        assertEquals(8 * 24, t.num(liu, "posY"));
        assertEquals(0, t.num("campMap[8][2]"));
        assertEquals(-1, t.num("campMap[5][2]"));
    }

    @Test
    public void attackLandsDamageWithTheClassAdvantageAndTheTerrainBonus() throws Exception {
        Battle t = Battle.campaign(null);
        Object guan = t.unit(0, 1);
        Object foe = t.unit(1, 0);
        t.place(guan, 6, 1);
        t.place(foe, 6, 2);
        int health = t.num(foe, "health");
        t.attack(6, 1, 6, 2);
        // 关羽 (cavalry) on a mountain: his strength +30%; the infantry target is weak to cavalry: +20%
        int strength = t.num(guan, "stats[2]") * 130 / 100;
        strength += (strength - t.num(foe, "stats[3]")) * 2;
        int damage = strength * 120 / 100;
        int lost = health - t.num(foe, "health");
        // The hit may add up to 4 more, so with 138 expected any loss from 138 to 142 passes.
        assertTrue(lost + " of " + damage, lost >= damage && lost <= damage + 4);
        // actionState 2 marks a unit that has acted, so experience is checked only after it.
        t.h.waitFor(() -> t.num(guan, "actionState") == 2, "关羽 done");
        assertTrue(t.num(guan, "experience") > 0);
        assertEquals("enemies gain no experience", 0, t.num(foe, "experience"));
    }

    @Test
    public void aDeathClearsTheMapsAndALevelUpRefreshesStats() throws Exception {
        Battle t = Battle.campaign(null);
        Object guan = t.unit(0, 1);
        Object foe = t.unit(1, 0);
        // The foe is put next to 关羽 at (3,8) with 1 health so one hit kills it; 99 experience
        // means any gain crosses 100, and 关羽's health of 1 makes the full-health check after the
        // level-up meaningful.
        t.place(foe, 4, 8);
        Handset.set(foe, "health", 1);
        Handset.set(guan, "experience", 99);
        Handset.set(guan, "health", 1);
        t.attack(3, 8, 4, 8);
        // The death shows at once as actionState 3, with the enemy map cell cleared; actionState 4
        // comes only after the level-up label, so it is waited for last.
        assertEquals(3, t.num(foe, "actionState"));
        assertEquals(-1, t.num("enemyMap[8][4]"));
        assertEquals("level up", 9, t.num("animState"));
        assertEquals(1, t.num("levelUpFlags[4]"));
        // Experience counts levels in hundreds: 99 plus the kill's gain gives level 1 here.
        assertEquals(1, t.num(guan, "experience") / 100);
        assertEquals("full health at the new level", t.num(guan, "stats[0]"), t.num(guan, "health"));
        t.h.waitFor(() -> t.num(guan, "actionState") == 2 && t.num(foe, "actionState") == 4, "the label and the death");
    }

    @Test
    public void spellCostsManaAndIsRefusedWithoutIt() throws Exception {
        Battle t = Battle.campaign(null);
        Object zhuge = t.unit(0, 3);
        Object foe = t.unit(1, 0);
        // The foe at (3,7) stands two rows above 诸葛亮 at (3,9); its health is fixed at 40 so the
        // expected loss is easy to trace.
        t.place(foe, 3, 7);
        int mana = t.num(zhuge, "mana");
        Handset.set(foe, "health", 40);
        int health = 40;
        t.act(3, 9, Battle.SPELL);
        // animState 10 is the spell list and 11 the aiming cursor; learnedSpells holds spell
        // indexes, here only 0.
        t.waitAnim(10);
        assertArrayEquals("火计", new int[] {0}, (int[]) Handset.get(t.b, "learnedSpells"));
        t.press(Handset.FIRE);
        t.waitAnim(11);
        t.cursorTo(3, 7);
        t.press(Handset.FIRE);
        t.h.waitFor(() -> t.num(zhuge, "actionState") == 2, "the spell to land");
        assertEquals("fire burns as much as the caster's mana", health - mana, t.num(foe, "health"));
        // Casting costs 15% of stats[1], truncated: with stats[1] 60 the mana falls by 9.
        assertEquals(mana - t.num(zhuge, "stats[1]") * 15 / 100, t.num(zhuge, "mana"));

        Object liu = t.unit(0, 0);
        // With no mana, FIRE on the spell list keeps animState 10 and records index 0 as the
        // refused spell.
        Handset.set(liu, "mana", 0);
        t.act(2, 8, Battle.SPELL);
        t.waitAnim(10);
        t.press(Handset.FIRE);
        assertEquals(10, t.num("animState"));
        assertEquals("the refused spell", 0, t.num("refusedSpell"));
    }

    @Test
    public void areaSpellNeedsAllFourCellsInReach() throws Exception {
        Battle t = Battle.campaign(null);
        Object zhuge = t.unit(0, 3);
        Object foe = t.unit(1, 0);
        // 400 experience raises 诸葛亮's level so more spells are learned; two DOWN presses select
        // the third, and anim holds the selected row.
        Handset.set(zhuge, "experience", 400);
        t.place(foe, 7, 8);
        int health = t.num(foe, "health");
        t.act(3, 9, Battle.SPELL);
        t.waitAnim(10);
        t.press(Handset.DOWN);
        t.press(Handset.DOWN);
        assertEquals("烈火", ((String[]) Handset.get(t.b, "spellNames"))[((int[]) Handset.get(t.b, "learnedSpells"))[t.num("anim")]]);
        t.press(Handset.FIRE);
        t.waitAnim(11);
        t.cursorTo(7, 8);
        t.press(Handset.FIRE);
        // Aimed at (7,8), the area takes in (8,8), 5 + 1 = 6 steps from the caster at (3,9), so
        // the aim is refused and the cursor stays at animState 11; one cell left, at (6,8), it is
        // accepted.
        assertEquals("(8,8) lies six cells away", 11, t.num("animState"));
        t.cursorTo(6, 8);
        t.press(Handset.FIRE);
        t.h.waitFor(() -> t.num(zhuge, "actionState") == 2, "the spell to land");
        assertTrue(t.num(foe, "health") < health);
    }

    @Test
    public void waitingRestoresManaAndAVillageHealthAndStatusShowsTheUnit() throws Exception {
        Battle t = Battle.campaign(null);
        Object liu = t.unit(0, 0);
        t.act(2, 8, Battle.STATUS);
        // animState 13 is the status page; targetIds[0] 0 names 刘备, and itemCount counts his one
        // learned spell.
        t.waitAnim(13);
        assertEquals(0, t.num("targetIds[0]"));
        assertEquals("治疗 learned", 1, t.num("itemCount"));
        // FIRE leaves the page for the action menu (3), and NUM0 backs out of that menu.
        t.press(Handset.FIRE);
        t.waitAnim(3);
        t.press(Battle.NUM0);

        // (1,8) is a village: waiting there restores a quarter of stats[1] as mana and a quarter
        // of stats[0] as health, so from 1 health with stats[0] 40 the health ends at 11.
        t.place(liu, 1, 8);
        Handset.set(liu, "mana", 0);
        Handset.set(liu, "health", 1);
        t.act(1, 8, Battle.WAIT);
        t.h.waitFor(() -> t.num(liu, "actionState") == 2, "刘备 done");
        assertEquals(t.num(liu, "stats[1]") / 4, t.num(liu, "mana"));
        assertEquals(1 + t.num(liu, "stats[0]") / 4, t.num(liu, "health"));
        // mode 6 is the player's free cursor again.
        assertEquals(6, t.num("mode"));
    }

    @Test
    public void battleMenuShowsItsPagesAndSavesTheGame() throws Exception {
        Battle t = Battle.campaign(null);
        // pages[0] is unused: entry n of the menu, reached by n DOWN presses, opens animState
        // pages[n].
        int[] pages = {0, 15, 17, 18};
        for (int entry = 1; entry < 4; entry++) {
            t.press(Battle.STAR);
            assertEquals(14, t.num("animState"));
            for (int i = 0; i < entry; i++) {
                t.press(Handset.DOWN);
            }
            t.press(Handset.FIRE);
            assertEquals(pages[entry], t.num("animState"));
            // The first NUM0 leaves the page for the menu (14), and the second closes the menu.
            t.press(Battle.NUM0);
            assertEquals(14, t.num("animState"));
            t.press(Battle.NUM0);
        }
        // Entry 4 saves; animState 20 follows, and records 1 and 2 of LoeGame then hold the same
        // bytes.
        t.menu(4);
        t.waitAnim(20);
        byte[] saved = Handset.record("LoeGame", 1);
        assertArrayEquals(saved, Handset.record("LoeGame", 2));
        assertArrayEquals("cleared, stage, has save, key help, difficulty, campaign, turn, enemies, allies, event",
                new byte[] {0, 1, 1, 1, 1, 0, 1, 7, 0, 0}, java.util.Arrays.copyOf(saved, 10));
        // After the 10-byte header each unit takes 28 bytes, so unit 1 starts at 10 + 28 = 38 and
        // the enemies, from slot 11, at 10 + 11*28 = 318, with the column at offset 1.
        int guan = 10 + 1 * 28;
        assertArrayEquals("关羽: kind, cell, not held, not boosted, ready", new byte[] {1, 3, 8, 0, 0, 1},
                java.util.Arrays.copyOfRange(saved, guan, guan + 6));
        int enemy = 10 + 11 * 28;
        assertEquals("enemy 0 at (6,2)", 6, saved[enemy + 1]);
        // FIRE closes the save notice and returns to the menu.
        t.press(Handset.FIRE);
        assertEquals(14, t.num("animState"));
    }

    @Test
    public void pauseStopsTheBattleAndItsMenuLeadsOutAndBack() throws Exception {
        Battle t = Battle.campaign(null);
        Object game = t.h.game();
        // SOFT_RIGHT pauses (game state 6); over 400 ms tick must not move, and NUM0 resumes
        // (state 1).
        t.press(Handset.SOFT_RIGHT);
        assertEquals(6, t.h.num(game, "state"));
        int tick = t.num("tick");
        Handset.pause(400);
        assertEquals("time stands still", tick, t.num("tick"));
        t.press(Battle.NUM0);
        assertEquals(1, t.h.num(game, "state"));

        // Hiding the app through interrupt also pauses; from that pause menu the second entry
        // opens the settings, screen 5, and SOFT_RIGHT returns to the battle, screen 10, in play
        // mode 6.
        t.h.interrupt();
        assertEquals("hidden: paused", 6, t.h.num(game, "state"));
        t.press(Handset.DOWN);
        t.press(Handset.FIRE);
        t.h.waitFor(() -> t.h.screen() == 5, "the settings");
        t.press(Handset.SOFT_RIGHT);
        t.h.waitFor(() -> t.h.screen() == 10, "the battle");
        assertEquals(1, t.h.num(game, "state"));
        assertEquals(6, t.num("mode"));

        // SOFT_LEFT leaves for the main menu (state 7), whose first entry 返回游戏 brings back the
        // same battle.
        t.press(Handset.SOFT_LEFT);
        t.h.waitFor(() -> t.h.screen() == 4, "the main menu");
        assertEquals(7, t.h.num(game, "state"));
        assertEquals("返回游戏", ((String[]) Handset.get(t.h.menu(), "options"))[0]);
        t.press(Handset.FIRE);
        t.h.waitFor(() -> t.h.screen() == 10, "the battle");
        assertEquals(1, t.h.num(game, "state"));
        assertEquals(6, t.num("mode"));
    }

    @Test
    public void endingTheTurnComesBackToThePlayersWithTheNextTurn() throws Exception {
        Battle t = Battle.campaign(null);
        Object liu = t.unit(0, 0);
        Object zhang = t.unit(0, 2);
        // 刘备 acts first so the test can see his actionState go from 2 back to 1 on the new turn.
        t.act(2, 8, Battle.WAIT);
        assertEquals(2, t.num(liu, "actionState"));
        // 张飞's disabled and boost counters each drop by one at the turn's end; the boost reaching
        // 0 restores stats[2] to what getUnitStats gives for 2 and 0, undoing the 99 set here.
        Handset.set(zhang, "disabledTurns", (byte) 2);
        Handset.set(zhang, "boostTurns", (byte) 1);
        ((short[]) Handset.get(zhang, "stats"))[2] = 99;
        // Entry 5 ends the turn; mode 21 comes with turn 2.
        t.menu(5);
        t.waitMode(21);
        assertEquals(2, t.num("turn"));
        assertEquals(1, t.num(liu, "actionState"));
        assertEquals(1, t.num(zhang, "disabledTurns"));
        assertEquals(0, t.num(zhang, "boostTurns"));
        assertEquals("the boost is over", ((short[]) Handset.call(t.b, "getUnitStats", 2, 0))[2], t.num(zhang, "stats[2]"));
        // The banner takes FIRE only after more than 7 ticks since lastChange; it then returns to
        // mode 6.
        t.h.waitFor(() -> t.num("tick") - t.num("lastChange") > 7, "the banner");
        t.press(Handset.FIRE);
        assertEquals(6, t.num("mode"));
    }
}

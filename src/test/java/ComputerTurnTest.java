/*
 * Ends the player's turn through the battle menu and checks what the computer sides then do:
 * enemies close in and strike, the blind archer and the sleeper hold, an ally heals, and a
 * reinforcement arrives. Each test first shapes the stage with Battle's helpers and Handset.set
 * (positions, health, turn), then presses end turn and waits on modes or unit fields, since the
 * computer's moves play out over many frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class ComputerTurnTest {

    @Test
    public void enemiesWalkToTheirFoeAndAttackWhileTheBlindWaitAndTheSleepingStayStill() throws Exception {
        Battle t = Battle.campaign(null);
        Object guan = t.unit(0, 1);
        Object first = t.unit(1, 0);
        Object archer = t.unit(1, 2);
        Object sleeper = t.unit(1, 4);
        // 关羽, player unit 1, is moved to (5,4) and raised to 99 health so a hit shows as a drop
        // below 99.
        t.place(guan, 5, 4);
        Handset.set(guan, "health", 99);
        assertEquals("the first enemy sees 关羽", 1, t.num(first, "foesSeen[1]"));
        for (int i = 0; i < 16; i++) {
            assertEquals("the archer sees nobody", -1, t.num(archer, "foesSeen[" + i + "]"));
        }
        // Entry 5 of the battle menu ends the turn; mode 12 is the first mode waited for after it.
        t.menu(5);
        t.waitMode(12);
        t.h.waitFor(() -> t.num(first, "actionState") == 2, "the first enemy to act");
        // Adjacency is Manhattan distance 1 from (5,4): standing at (5,3) gives 0 + 1. enemyMap
        // must hold index 0 at the new cell, so the walk also moved the unit on the map.
        int x = t.num(first, "posX") / 24;
        int y = t.num(first, "posY") / 24;
        assertEquals("next to 关羽", 1, Math.abs(x - 5) + Math.abs(y - 4));
        assertEquals(0, t.num("enemyMap[" + y + "][" + x + "]"));
        assertTrue("关羽 was hit", t.num(guan, "health") < 99);
        // By mode 21 the archer has acted without leaving (9,1), and the sleeper, actionState 1,
        // is still in column 8.
        t.waitMode(21);
        assertEquals(2, t.num(archer, "actionState"));
        assertEquals(9 * 24, t.num(archer, "posX"));
        assertEquals(1 * 24, t.num(archer, "posY"));
        assertEquals("asleep", 1, t.num(sleeper, "actionState"));
        assertEquals(8 * 24, t.num(sleeper, "posX"));
        for (int k = 0; k < 7; k++) {
            Object enemy = t.unit(1, k);
            assertTrue("enemy " + k + " has had its turn", t.num(enemy, "actionState") == 2 || t.num(enemy, "state") == -1);
        }
    }

    @Test
    public void anAllyHealsAHurtAllyWhenItHasTheSpellAndTheMana() throws Exception {
        Battle t = Battle.duel(2);
        Object hurt = t.unit(2, 0);
        Object healer = t.unit(2, 1);
        // Ally 0 drops to 5 health with 2 disabled turns; ally 1, the healer, acts on it after end
        // turn.
        Handset.set(hurt, "health", 5);
        Handset.set(hurt, "disabledTurns", (byte) 2);
        int mana = t.num(healer, "mana");
        t.menu(5);
        t.h.waitFor(() -> t.num(healer, "actionState") == 2, "the healer to act");
        // Both amounts are integer percentages of maxima: a maximum health of 50 restores 50 * 30
        // / 100 = 15, and the healer pays 30% of its maximum mana, stats[1], the same way.
        int healed = t.num(hurt, "stats[0]") * 30 / 100;
        assertEquals("治疗 restores 30%", 5 + healed, t.num(hurt, "health"));
        assertEquals(mana - t.num(healer, "stats[1]") * 30 / 100, t.num(healer, "mana"));
    }

    @Test
    public void aReinforcementComesOnTheFifthTurnAtTheFirstSpawnPointFreeInBothMaps() throws Exception {
        Battle t = Battle.duel(2);
        Object template = Handset.get(t.b, "reinforcements[0]");
        Object points = Array.newInstance(template.getClass(), 2);
        int[][] cells = {{1, 4}, {11, 0}};
        for (int i = 0; i < 2; i++) {
            // Two spawn points are built through the template class's copy constructor, moved to
            // (1,4) and (11,0), and put in place of the reinforcements array.
            Object point = template.getClass().getConstructor(template.getClass()).newInstance(template);
            Handset.set(point, "posX", cells[i][0] * 24);
            Handset.set(point, "posY", cells[i][1] * 24);
            Array.set(points, i, point);
        }
        Handset.set(t.b, "reinforcements", points);
        // campMap[4][1] holds 0, player 0 on the first point, so the newcomer must take the
        // second; player 0 gets 999 health before the turn passes.
        assertEquals("the first point holds a hero, the second nobody", 0, t.num("campMap[4][1]"));
        Handset.set(t.unit(0, 0), "health", 999);
        // Turn 5 is set so ending it leads into turn 6; slot 5, empty with actionState 4, must
        // then be on the field at (11,0) with enemyMap[0][11] holding 5.
        Handset.set(t.b, "turn", (byte) 5);
        Object slot = t.unit(1, 5);
        assertEquals("an empty reinforcement slot", 4, t.num(slot, "actionState"));
        t.menu(5);
        t.h.waitFor(() -> t.num("mode") == 6 && t.num("turn") == 6, "the sixth turn");
        Object newcomer = t.unit(1, 5);
        assertEquals(0, t.num(newcomer, "actionState"));
        assertEquals(11 * 24, t.num(newcomer, "posX"));
        assertEquals(0, t.num(newcomer, "posY"));
        assertEquals(5, t.num("enemyMap[0][11]"));
    }
}

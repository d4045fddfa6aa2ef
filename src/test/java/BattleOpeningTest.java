/*
 * Drives the game from the main menu into stage battles and checks how they open: the campaign and
 * single-combat paths, the battle modes the opening texts step through, each unit's index on its
 * side's occupancy map, and how difficulty scales enemies and reinforcements. campaign and
 * toPlayerTurn are shared with Battle and the other tests to reach a player's turn. All reads go
 * through Handset by field path, so each path string must match a field of the game's classes.
 * Each test begins its own run through Handset.toMainMenu or Battle.openDuel, which clears the
 * record stores first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

public class BattleOpeningTest {

    /** From the main menu: start, campaign, past the intro scroll onto the battle screen. */
    static Handset campaign(Runnable prepare) throws Exception {
        // FIRE opens the start sub-menu, DOWN then FIRE picks its second entry (openDuel goes one
        // DOWN further, to single combat), and SOFT_LEFT skips the intro scroll, screen 8, to the
        // battle, screen 10.
        Handset h = Handset.toMainMenu(prepare);
        h.press(Handset.FIRE);
        h.press(Handset.DOWN);
        h.press(Handset.FIRE);
        h.waitFor(() -> h.screen() == 8, "the intro scroll");
        h.press(Handset.SOFT_LEFT);
        h.waitFor(() -> h.screen() == 10, "the battle");
        return h;
    }

    /** Fire through the opening texts (intro, mini map, mission, hint) to the player's turn. */
    static void toPlayerTurn(Handset h) {
        Object b = h.battle();
        // Waiting for mode 3 first keeps the loop from pressing before the battle has loaded; each
        // FIRE then advances one text until mode 6, the player's turn.
        h.waitFor(() -> h.num(b, "mode") == 3, "the intro text");
        while (h.num(b, "mode") != 6) {
            h.press(Handset.FIRE);
        }
        // Mode 6 arrives before its turn banner has run; the wait lasts until tick is more than 7
        // past lastChange.
        h.waitFor(() -> h.num(b, "tick") - h.num(b, "lastChange") > 7, "the turn banner");
    }

    /**
     * For every unit still on the field, the cell its pixel position falls in (24 pixels a cell)
     * must hold its index on its side's map. Enemies use enemyMap; players and allies share
     * campMap, allies offset by 16, so ally 0 reads 16. Units with actionState 4 or state -1 or -2
     * are skipped.
     */
    static void assertUnitsOnTheirCells(Handset h) {
        Object b = h.battle();
        String[] sides = {"playerUnits", "enemyUnits", "allyUnits"};
        for (int side = 0; side < 3; side++) {
            Object[] units = (Object[]) Handset.get(b, sides[side]);
            for (int k = 0; k < units.length; k++) {
                Object u = units[k];
                int actionState = h.num(u, "actionState");
                int state = h.num(u, "state");
                if (actionState == 4 || state == -1 || state == -2) {
                    continue;
                }
                // Pixel to cell by integer division: posX 120 gives column 5.
                int x = h.num(u, "posX") / 24;
                int y = h.num(u, "posY") / 24;
                String map = side == 1 ? "enemyMap" : "campMap";
                assertEquals(sides[side] + "[" + k + "]", side == 2 ? 16 + k : k,
                        h.num(b, map + "[" + y + "][" + x + "]"));
            }
        }
    }

    @Test
    public void campaignOpensStageOneThroughItsTextsToThePlayersTurn() throws Exception {
        Handset h = campaign(null);
        Object b = h.battle();
        h.waitFor(() -> h.num(b, "mode") == 3, "the intro text");
        assertEquals(1, h.num(h.game(), "level"));
        assertEquals(1, h.num(h.game(), "state"));
        // Each FIRE moves one step: mini map 4, mission 5, the stage-1 hint 21, then the player's
        // turn 6 with turn 1.
        h.press(Handset.FIRE);
        assertEquals(4, h.num(b, "mode"));
        h.press(Handset.FIRE);
        assertEquals(5, h.num(b, "mode"));
        h.press(Handset.FIRE);
        assertEquals("the stage-1 hint", 21, h.num(b, "mode"));
        h.press(Handset.FIRE);
        assertEquals(6, h.num(b, "mode"));
        assertEquals(1, h.num(b, "turn"));
        assertUnitsOnTheirCells(h);
        // The battle's own posX starts equal to the first player unit's.
        assertEquals(h.num(b, "playerUnits[0].posX"), h.num(b, "posX"));

        // a plain cell of the map shows the terrain sheet; left of the map, the backdrop
        int cellX = 4 * 24 - h.num(b, "scrollX") + 12;
        // Centre of cell (4,6) on screen: map position minus scroll plus half a cell; with scrollX
        // -20, cellX is 96 + 20 + 12 = 128. A negative scrollX puts map column 0 right of the
        // screen's left edge, so pixel (0,100) lies on the backdrop.
        int cellY = 6 * 24 - h.num(b, "scrollY") + 12;
        assertTrue(h.num(b, "scrollX") < 0);
        // Polled until both pixels match, with the alpha byte masked off by 0xFFFFFF.
        h.waitFor(() -> {
            BufferedImage screen = Handset.screenshot();
            return (screen.getRGB(cellX, cellY) & 0xFFFFFF) == 0x96AA78 && (screen.getRGB(0, 100) & 0xFFFFFF) == 0x464646;
        }, "the terrain drawn");
    }

    @Test
    public void singleCombatListsTheStagesAndOpensTheChosenOneWithoutHint() throws Exception {
        // openDuel(2) presses one DOWN in the stage list, so the second name in stageNames is the
        // stage opened.
        Handset h = Battle.openDuel(2);
        assertArrayEquals(new String[] {"01.新野之战", "02.长坂坡", "03.赤壁", "04.汉中之战"},
                (String[]) h.game("game.stageNames"));
        Object b = h.battle();
        h.waitFor(() -> h.num(b, "mode") == 3, "the intro text");
        assertEquals(2, h.num(h.game(), "level"));
        assertEquals(1, h.num(h.game(), "battleMode"));
        // Three FIREs pass intro, mini map and mission; in the campaign the next mode would be the
        // hint, 21.
        for (int i = 0; i < 3; i++) {
            h.press(Handset.FIRE);
        }
        assertEquals("no hint in single combat", 6, h.num(b, "mode"));
        assertUnitsOnTheirCells(h);
    }

    @Test
    public void eachReinforcementTemplateFillsItsOwnSlot() throws Exception {
        Handset h = Battle.openDuel(2);
        Object b = h.battle();
        h.waitFor(() -> h.num(b, "mode") == 3, "the intro text");
        // the test stage /5 is stage 2 with its fourth enemy (kind 11) a reinforcement as well
        ((MIDletClassLoader) b.getClass().getClassLoader()).addURL(
                BattleOpeningTest.class.getProtectionDomain().getCodeSource().getLocation());
        Handset.call(b, "loadLevel", 5);
        // Seven enemies: slots 5 and 6 each take one reinforcement template, kinds 11 and 13, and
        // slot 6 still has actionState 4, not on the field.
        assertEquals(7, ((Object[]) Handset.get(b, "enemyUnits")).length);
        assertEquals(11, h.num(b, "enemyUnits[5].kind"));
        assertEquals(13, h.num(b, "enemyUnits[6].kind"));
        assertEquals(4, h.num(b, "enemyUnits[6].actionState"));
    }

    /** Stage 2 in single combat at a difficulty: each enemy's health, then the reinforcement template's experience. */
    private static int[] stageTwoAt(int difficulty) throws Exception {
        Handset h = Battle.openDuel(2, difficulty);
        Object b = h.battle();
        h.waitFor(() -> h.num(b, "mode") == 3, "the intro text");
        Object[] enemies = (Object[]) Handset.get(b, "enemyUnits");
        // One entry longer than the enemy list: each enemy's maximum health (stats[0]) first, the
        // first reinforcement template's experience last.
        int[] found = new int[enemies.length + 1];
        for (int k = 0; k < enemies.length; k++) {
            found[k] = h.num(enemies[k], "stats[0]");
            assertTrue("never below level 0", h.num(enemies[k], "experience") >= 0);
        }
        found[enemies.length] = h.num(b, "reinforcements[0].experience");
        return found;
    }

    @Test
    public void theChosenDifficultyMovesTheEnemiesAndReinforcementsByTheStagesStep() throws Exception {
        // Each call starts its own run; one clear allows easy (0) and hard (2). Experience counts
        // 100 per level, as MenuTest.save writes it, so two levels is 200, and easy stops at 0:
        // template experience 150 would give max(0, -50) = 0.
        int[] normal = stageTwoAt(1);
        int[] hard = stageTwoAt(2);
        int[] easy = stageTwoAt(0);
        int last = normal.length - 1;
        for (int k = 0; k < last; k++) {
            assertTrue("enemy " + k + " stronger at 难", hard[k] > normal[k]);
            assertTrue("enemy " + k + " weaker at 简单", easy[k] < normal[k]);
        }
        assertEquals("the stage's step: two levels", normal[last] + 200, hard[last]);
        assertEquals(Math.max(0, normal[last] - 200), easy[last]);
    }
}

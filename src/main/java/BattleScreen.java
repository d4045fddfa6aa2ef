import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

/**
 * Battle map screen. paint() draws, in order: the tiled backdrop, terrain, terrain edges, decorations,
 * units, overlay layers, panels and popups. Later draws cover earlier ones.
 */
// 战斗界面
public final class BattleScreen implements GameScreen {
    public Game game;                   //游戏主类引用
    /**
     * Supplies the canvas, used for the screen size and the letterbox call in paint, and
     * changeScreen, which every exit to screens 4, 5 and 9 goes through.
     */
    public GameLoop host;
    /*** 摄像机X轴/Y轴方向的位移。 */
    public int scrollX, scrollY;
    /*** 摄像机所能显示内容的宽度和高度。 */
    public int screenWidth, screenHeight;
    /*** 计时器。 */
    /*** 地图光标 X、Y 坐标。 */
    public int tick, posX, posY;
    //状态
    /*** 当前界面状态 */
    /*** 上一个界面状态 */
    public byte animState, phase;
    /**
     * Shared by the action ring, where it indexes actionCodes, and by the battle menu in animState
     * 14, where it indexes battleMenuNames. Most transitions reset it to 0 because the two lists
     * differ in length and a stale value could point past the shorter one.
     */
    public byte cursor;        /*光标位置*/
    /**
     * Nonzero while the action ring is turning: -4 after a right key, -3 after a left key. A new
     * turn is accepted only while it is 0, and only then does a key restart actionStart;
     * confirming sets it back to 0.
     */
    public byte ringTurn;
    // Action menu layouts: indices into actionNames for each unit situation
    /**
     * actionMenus[1] is the menu used when a target is in range, and [0] otherwise.
     */
    public byte[][] actionMenus = new byte[][] {new byte[] {0,2,3,4},new byte[] {0,1,2,3,4},new byte[] {3,4},new byte[] {1,3,4}};
    /**
     * actionMenus stores positions in this array, so reordering it changes every action menu.
     */
    public String[] actionNames = new String[] {"移动","攻击","法术","等待","状态"};
    /**
     * The ring currently offered, always one of the actionMenus rows itself. playComputerStep
     * tests it with == against actionMenus[1] and [3], so it must be assigned a row object, never
     * a copy of one.
     */
    public byte[] actionCodes;
    /**
     * onAction(6) maps the menu cursor onto these entries by position: 0 closes the menu, 1 to 4
     * open animStates 15, 17, 18 and 19, and 5 ends the side's turn. Reordering the names
     * therefore changes what each pick does.
     */
    public String[] battleMenuNames = new String[] {"返回游戏","小地图","任务","撤退","保存游戏","结束本回合"};
    /**
     * The hint popup (mode 21) opens at the start of a players' turn only on stage 1 of battleMode
     * 0 and only while turn is at most hints.length, so with seven entries it can appear on turns
     * 1 to 7.
     */
    public String[] hints = new String[] {
    		"按#键确认。\n按0键取消\n按*键显示战斗菜单，选择“结束本回合”可以结束当前回合。",
    		"只有敌人在攻击范围内才可以进行攻击，攻击范围一般距离目标两格之内。",
    		"可以对敌人或己方施放法术，跳过回合可以恢复法力。",
    		"选择一个人物，按0键可以察看移动范围信息。",
    		"在村庄中休息可以恢复生命力。",
    		"经验值每增加100点则升一级。",
    		"骑士克步兵，步兵克弓兵，弓兵克骑兵。"};
    /**
     * pressedKey is a one-shot move, heldKey lasts until release, and pendingMove finishes a half
     * step. actionStart is the tick the current key, walk or animation began, and every timer in
     * updateTurn, paint and playUnitAnimation counts from it. lastInputTick is the last tick with
     * input: the cursor snaps to the grid 3 ticks after it and the terrain panel appears 25 ticks
     * after it.
     */
    public int pressedKey, heldKey, pendingMove, actionStart, lastInputTick;
    /**
     * Counts the players' turns from 1. It is saved as a single byte and compared with
     * winCondition on stages won by holding out.
     */
    public byte turn;
    /**
     * An index into the acting side's own array, never a map marker, so for an ally the campMap
     * marker is this value plus 16.
     */
    public int selected;      /*当前活动单位索引*/
    /**
     * One signed change per target: negative for damage and positive for healing. paint shows it
     * above the target as "+n", "-n" or "00", and landAction adds it to health.
     */
    public int[] damageValues;
    /**
     * Five flags set by landAction for the level-up popup. Slots 0 to 3 belong to the targets (a
     * 2x2 area holds at most four units) and slot 4 to the actor.
     */
    public byte[] levelUpFlags;
    /**
     * reachMap is a window whose cell [r][c] stands for map cell (firstColumn + c, firstRow + r).
     * -100 means out of reach, and 0 or more is the moves left after entering the cell. walkPath
     * lists the cells of a walk in walking order, each as {column, row}.
     */
    public byte[][] reachMap, walkPath;
    public int firstColumn, firstRow;
    /**
     * Set by paint once the hit number has finished rising. updateTurn clears it and calls
     * landAction, so damage lands only after the animation has been drawn through.
     */
    public boolean animationDone;
    /**
     * Side id (0 players, 1 enemies, 2 allies) of the unit doing the current action.
     * playUnitAnimation uses it to find the actor for animations that fly from the actor to the
     * target.
     */
    public byte actingSide;
    /**
     * targetIds, targetSides and damageValues are parallel. Side 0 is player, 1 enemy, 2 ally.
     */
    public byte[] targetIds, targetSides;
    /**
     * Cells in pixels used by the computer turns: targetPos is the foe a unit goes for, and
     * destPos is where it walks, attacks or casts.
     */
    public int[] targetPos, destPos;
    /**
     * A spellData index picked by chooseSpell, or -1. playComputerStep later looks up its position
     * in learnedSpells, because onAction reads spells by that position.
     */
    public int selectedSpell;
    /**
     * Marks players by their index (0 to 15) and allies by their index plus 16; -1 is an empty
     * cell. Indexed [row][column] in cells.
     */
    public byte[][] campMap;
    /**
     * enemyMap cell: an enemy index, or -1 when empty.
     */
    public byte[][] enemyMap;
    /**
     * Battle phase. 0 to 2 load the stage, and 3 to 5 step through the opening popups. 6, 9 and 12
     * are the player, ally and enemy turns, each followed by an end step (7, 10, 13) and a banner
     * (8, 11, 14). 15 is retreat, 16 won and 17 lost; 18 is the stage end text, 19 asks to fight
     * again, and 21 shows a hint.
     */
    public byte mode;
    /**
     * lastChange is the tick of the last mode change and times banners and the 7-tick key lock.
     * lastIndex is the unit the computer is moving, or -1. hitTick is the tick a unit fell, which
     * times its blinking and marker. anim is reused as the loading frame, the spell's position in
     * learnedSpells and the status page.
     */
    public int lastChange, lastIndex, pendingIndex, hitTick, anim;
    /**
     * cursorRow is the highlighted row of the visible spell list (0 to 5) and itemCount the number
     * of learned spells. nextState is the pause-menu cursor while paused and the mode to resume
     * while another screen is open. refusedSpell is the list position whose mana was too low, or
     * -1.
     */
    public byte cursorRow, itemCount, nextState, refusedSpell;
    /**
     * spellData indices the selected unit has unlocked, in threshold order. It is null outside the
     * spell menu, and onAction(3) and onAction(5) test for that before reading it.
     */
    public int[] learnedSpells;
    /**
     * The unit's pixel position before its walk, kept so that key 0 in animState 6 can put it
     * back.
     */
    public int walkStartX, walkStartY;
    /**
     * eventFired is written to and read from the save header with the battle. stageCount comes
     * from the tables and tells the last stage of the campaign.
     */
    public byte eventFired, stageCount;
    /**
     * Column and row counts of the unit sheet (image 4) and of the terrain sheet (image 28). A
     * cell number n sits at column n % columns and row n / columns.
     */
    public int[] unitSheetCells, terrainSheetCells;
    /**
     * Levels at which attackRangeType moves a class up a tier: a level strictly above entry t
     * gives tier t + 1.
     */
    public byte[] levelThresholds;
    public String[] terrainNames;
    /**
     * Per terrain id: [0] the move cost, [1] the percent bonus to strength and defence, [2] the
     * sheet cell, and [3] an image drawn over units standing there, or -1.
     */
    public byte[][] terrainInfo;
    public int[][] edgeRules;
    public byte[][] decorationInfo;
    public String[] unitNames;
    /**
     * Per unit kind: [0] the class row in classStats and the other class tables, [1] the cell of
     * its sprite and portrait in image 4.
     */
    public byte[][] unitInfo;
    public String[] classNames;
    /**
     * Per class: [0] to [3] base health, mana, strength and defence at level 1; [4] the move
     * range; [5] a class whose attacks get 20 bonus percent against this one; [6] the attack
     * animation id; [7] nonzero to ignore neighbours in moveCost.
     */
    public int[][] classStats;
    /**
     * classRangeTypes[class][tier] is the attack range type. effectIds and effectThresholds are
     * parallel per class and give a spell id and the level from which it is learned.
     */
    public byte[][] classRangeTypes, effectIds, effectThresholds;
    /**
     * Per animation id: the drawing style switched on in playUnitAnimation and the image it draws
     * from.
     */
    public byte[] animationTypes, animationImages;
    public String[] spellNames;
    /**
     * Per spell: [0] the mana cost as a percent of max mana, also the heal or mana percent of
     * types 1 and 4; [1] 0 for one cell or 1 for a 2x2 area; [2] the effect type handled in
     * applyEffect; [3] the animation id.
     */
    public byte[][] spellData;
    public String[] spellDescriptions;
    public String introText, missionText;
    /**
     * winCondition -1 is met by the fall of key enemies, -2 by reaching the zone and -3 by wearing
     * key enemies down, while 0 and up is a number of turns to hold out. eventCondition is read
     * from the stage file with it.
     */
    public byte winCondition, eventCondition;
    /**
     * A rectangle of cells, inclusive on every side, in which winCondition -2 wants a role -3 or
     * -4 unit to stand.
     */
    public int zoneLeft, zoneTop, zoneRight, zoneBottom;
    /**
     * Levels a difficulty step moves each enemy, counted as 100 experience each (see
     * applyDifficulty).
     */
    public short levelStep;
    /**
     * Terrain ids indexed [row][column]. Its size bounds the maps, the reach windows and the
     * cursor.
     */
    public byte[][] terrain;
    public short[][][] decorationPos;
    /**
     * Starting cells {column, row} of the player units, matched to them in array order.
     */
    public byte[][] startPoints;
    /**
     * reinforcements holds templates of the enemies whose state is -4. loadLevel appends copies of
     * them to enemyUnits with actionState 4, which keeps them off the map.
     */
    public PlayerData[] reinforcements, playerUnits, enemyUnits, allyUnits;

    /**
     * Only stores its collaborators and reads the save header here. The stage itself is loaded
     * later in update() once game.state says which battle to run.
     */
    public BattleScreen(GameLoop loop, Game g) {
        startPoints = null;
        // Gives actionCodes a valid row before any unit is picked, since the ring code always
        // indexes it.
        actionCodes = actionMenus[0];
        eventFired = 0;
        host = loop;
        game = g;
        // The size is read only once here, so later size changes are not picked up.
        screenWidth = host.canvas.getWidth();
        // The camera, the panels and the popups all centre on this fixed size.
        screenHeight = host.canvas.getHeight();
        // The save header, read once at start-up: the menu offers "load stage N" and the duel
        // list from it.
        loadGame((byte) 1);
    }
    
    /**
     * Sends the screen back to mode 0 so that the next update() reloads game.level from scratch.
     * lastIndex -1 means no computer unit is being moved.
     */
    public final void resetState() {
        animState = 0;
        mode = 0;
        lastChange = tick;
        lastIndex = -1;
    }
    
    /**
     * Sends the soft key -7, which on the players' turn pauses the battle (game.state 6) and stops
     * the sound. It is skipped when the battle is already paused, because -7 there would resume
     * it.
     */
    public final void pause() {
        if (game.state != 6) {
            onKeyPressed(-7);
        }
    }
    
    // Recomputes a unit's stats for its current level (one level per 100 experience)
    private void refreshStats(PlayerData d) {
        d.stats = getUnitStats(d.kind, d.experience / 100);
        // Health and mana are set to the new maximum, so a level-up also heals, and loadStage uses
        // this to start every unit full.
        d.health = d.stats[0];
        d.mana = d.stats[1];
    }

    /**
     * Called when this screen becomes current, with game.state telling why: 2 or 3 start a battle,
     * 4 or 5 return from another screen.
     */
    public final void enter() {
        switch (game.state) {
            case 2:
            case 3:
                // A new battle of game.level; update() loads it (and, for 3, the save over it).
                resetState();
                // No loading happens here; update() does it in mode 1, and with game.state 3 it
                // lays the saved battle over the stage.
                break;
            case 4:
            case 5:
                // Back from the settings or the main menu: the battle goes on where nextState kept it.
                mode = nextState;
                // nextState has been consumed, so clearing it lets it serve as the pause cursor
                // again.
                nextState = 0;
                game.state = 1;
                playTurnMusic();
                break;
        }
    }

    public final void update() {
        // A paused battle stands still.
        if (game.state == 6) {
            // Nothing moves while paused; paint also stops counting tick, so every timer stands
            // still.
            return;
        }
        switch (mode) {
            case 0:
                // anim counts the loading frames that paint draws in modes 1 and 2.
                anim = 0;
                mode = 1;
                break;
            case 1:
                // Runs one update after mode 1 was set, so paint has drawn the loading picture at
                // least once before the file reads block.
                loadStage();
                mode = 2;
                break;
            case 2:
                // the loading animation runs through its eight cells once
                if (anim >= 8) {
                    // Mode 3 is the opening popup, which waits for a confirm key in onKeyPressed.
                    mode = 3;
                    lastChange = tick;
                }
                break;
            case 6:
            case 9:
            case 12:
                playTurnMusic();
                updateTurn();
                break;
            case 7:
            case 10:
            case 13:
                // paint runs the end-of-turn steps (popup 11); the banner is timed from here
                lastChange = tick;
                break;
            case 8:
            case 11:
            case 14:
                // Each turn banner lasts 8 ticks. After the players the allies play, but only if
                // there are allies; after the allies the enemies play, and after the enemies the
                // players.
                if (tick - lastChange > 7) {
                    // startTurn takes the next mode number (6, 9 or 12) and readies that side's
                    // units.
                    startTurn(mode == 8 ? (allyUnits.length > 0 ? (byte) 9 : (byte) 12) : mode == 11 ? (byte) 12 : (byte) 6);
                }
                break;
            case 15:
            case 16:
            case 17:
                // victory leads to the stage's end text, defeat and retreat to "fight again?"
                if (tick - lastChange > 25) {
                    mode = mode == 16 ? (byte) 18 : (byte) 19;
                    lastChange = tick;
                }
                break;
        }
    }

    // A side's turn begins: its units may act again, and the turns they cannot act and the turns
    // a boost lasts run down. The players' turn counts one more turn.
    private void startTurn(byte side) {
        // side is a turn mode (6, 9 or 12), not a side id.
        PlayerData[] units = side == 6 ? playerUnits : side == 9 ? allyUnits : enemyUnits;
        for (int k = 0; k < units.length; k++) {
            // Falling (3) and removed (4) units keep their state and their counters do not run
            // down.
            if (units[k].actionState == 3 || units[k].actionState == 4) {
                continue;
            }
            // actionState 1 lets the unit be picked, by the player in onAction(0) or by the
            // computer in playComputerStep.
            units[k].actionState = 1;
            if (units[k].disabledTurns > 0) {
                units[k].disabledTurns--;
            }
            // When the last boost turn runs out, strength and defence go back to the level's base
            // from getUnitStats; health and mana are left as they are.
            if (units[k].boostTurns > 0 && --units[k].boostTurns == 0) {
                short[] base = getUnitStats(units[k].kind, units[k].experience / 100);
                units[k].stats[2] = base[2];
                units[k].stats[3] = base[3];
            }
        }
        mode = side;
        animState = 0;
        lastChange = tick;
        if (side == 6) {
            // turn counts only the players' turns, so a hold-out stage with winCondition 5 is won
            // when the sixth players' turn starts.
            turn++;
            // The hint popup replaces the players' turn mode; its confirm key in onKeyPressed sets
            // mode 6.
            if (game.battleMode == 0 && game.level == 1 && turn <= hints.length) {
                mode = 21;
            }
            // a stage won by holding out ends here
            updateGameState();
        }
    }

    // What the acting side's units do between key presses: the walk's end and the results of an
    // attack, a spell and a save.
    private void updateTurn() {
        // The acting side's array; selected indexes into it.
        PlayerData[] units = mode == 6 ? playerUnits : mode == 9 ? allyUnits : enemyUnits;
        switch (animState) {
            case 0:
            case 4:
            case 6:
            case 7:
            case 10:
            case 11:
                // Computer sides take one step per update from these idle or waiting states. On
                // the players' turn the same states wait for keys in onKeyPressed.
                if (mode != 6) {
                    playComputerStep(units);
                }
                break;
            case 5:
                // paint moves the unit one walkPath entry per tick. One tick after the last entry
                // the unit is set on the final cell: a 3-cell path ends when tick reaches
                // actionStart + 4.
                if (tick - actionStart > walkPath.length) {
                    units[selected].posX = walkPath[walkPath.length - 1][0] * 24;
                    units[selected].posY = walkPath[walkPath.length - 1][1] * 24;
                    // Moves its marker on the side map and recomputes which units see it.
                    placeUnit(units[selected]);
                    moveCursor(new int[] {units[selected].posX, units[selected].posY});
                    // After a walk the ring offers only attack (when a foe is in reach), wait and
                    // status; there is no second move. canReach also leaves the attack reach in
                    // reachMap for the aim step.
                    actionCodes = canReach(units[selected]) ? actionMenus[3] : actionMenus[2];
                    cursor = 0;
                    animState = 6;
                }
                break;
            case 8:
            case 12:
                // paint sets animationDone when the hit number has finished, so the effect lands
                // only after it has been shown.
                if (animationDone) {
                    animationDone = false;
                    landAction(units[selected]);
                }
                break;
            case 9:
                // Keeps the level-up popup on screen for 10 ticks before the action ends.
                if (tick - actionStart >= 10) {
                    endAction(units[selected]);
                }
                break;
            case 19:
                // A save picked from the battle menu writes the whole battle into both records;
                // animState 20 shows the popup whose keys return to the menu.
                saveGame((byte) 2);
                animState = 20;
                break;
        }
    }

    // The attack's damage or the spell's effect lands on each target; whoever rises a level gets
    // full stats and a "level up" label.
    private void landAction(PlayerData actor) {
        // Levels of the targets before the hit, so the second loop can tell who rose a level.
        int[] levels = new int[targetIds.length];
        int actorLevel = actor.experience / 100;
        for (int j = 0; j < targetIds.length; j++) {
            // targetSides chooses the array per target, so an area spell may hit units of
            // different sides.
            PlayerData target = sideUnits(targetSides[j])[targetIds[j]];
            levels[j] = target.experience / 100;
            if (animState == 12) {
                // Spells are applied for real here; onAction only computed their amounts with
                // apply false.
                applyEffect(target, actor, spellData[learnedSpells[anim]], true);
                continue;
            }
            // the attack lands as applyEffect's case 0 does it, with the damage of attackDamage
            target.health += damageValues[j];
            // A unit brought to 0 falls: actionState 3 makes paint blink it until it is removed 10
            // ticks after hitTick, and placeUnit takes its marker off the map.
            if (target.health <= 0) {
                target.health = 0;
                target.actionState = 3;
                SoundManager.vibrate();
                target.fallen = true;
                placeUnit(target);
                hitTick = tick;
            } else if (target.side != 1) {
                // A target that survives and is not an enemy passes the percent of its max health
                // it lost: 15 damage on 60 max health passes 25.
                target.gainExperience(10, (-damageValues[j] * 100) / target.stats[0], 0, actor.experience / 100);
            }
            if (actor.side != 1) {
                // The actor passes the same percent and 10 extra when the hit was a kill. Enemies
                // gain nothing.
                actor.gainExperience(40, (-damageValues[j] * 100) / target.stats[0], target.health <= 0 ? 10 : 0, target.experience / 100);
            }
        }
        if (animState == 12) {
            // Mana is paid once after all targets are hit, as a percent of max mana: cost 20 on 50
            // max mana takes 10.
            actor.mana -= actor.stats[1] * spellData[learnedSpells[anim]][0] / 100;
        }
        boolean levelUp = false;
        for (int j = 0; j < targetIds.length; j++) {
            PlayerData target = sideUnits(targetSides[j])[targetIds[j]];
            // Fallen targets are left out, since refreshStats would refill their health.
            if (target.actionState != 3 && target.actionState != 4 && target.experience / 100 != levels[j]) {
                refreshStats(target);
                levelUpFlags[j] = 1;
                levelUp = true;
            }
        }
        // The actor is checked apart from the targets; slot 4 holds its flag.
        if (actor.experience / 100 != actorLevel) {
            refreshStats(actor);
            levelUpFlags[4] = 1;
            levelUp = true;
        }
        if (levelUp) {
            // The level-up popup state; updateTurn ends the action 10 ticks later.
            animState = 9;
            actionStart = tick;
        } else {
            endAction(actor);
        }
    }

    // The actor is done for this turn; the battle may be won or lost, or the turn over.
    private void endAction(PlayerData actor) {
        // actionState 2 marks the unit as done: paint draws image 7 on it, and only units in state
        // 1 can be picked.
        actor.actionState = 2;
        animState = 0;
        updateGameState();
    }

    // The computer plays the ally (9) and enemy (12) turns, one step an update: each able unit in
    // turn picks a foe it can see, casts what findBestEffect offers when its mana allows, else
    // walks toward the foe and attacks when it can reach it, else waits. Every step goes through
    // onAction, as the player's keys do, so the screen shows it.
    private void playComputerStep(PlayerData[] units) {
        // Restarting actionStart on each step times any walk or animation this step starts from
        // now.
        actionStart = tick;
        // Remembered so the end of the method can tell whether this step moved the state on.
        byte step = animState;
        switch (animState) {
            case 0:
                lastIndex = -1;
                for (int k = 0; k < units.length && lastIndex == -1; k++) {
                    // The first unit in array order that is ready, on the map (state not -1, -2 or
                    // -3) and not disabled.
                    if (units[k].actionState == 1 && units[k].state != -1 && units[k].state != -2 && units[k].state != -3 && units[k].disabledTurns <= 0) {
                        lastIndex = k;
                    }
                }
                if (lastIndex == -1) {
                    // nobody is left to act: the end-of-turn steps follow
                    mode++;
                    cursorRow = 0;
                    lastChange = tick;
                    return;
                }
                // The cursor is moved onto the unit so that onAction(0) picks it from the map as a
                // confirm key would.
                moveCursor(new int[] {units[lastIndex].posX, units[lastIndex].posY});
                onAction((byte) 0);
                // animState 3 means the pick worked. Otherwise the unit is marked done so that the
                // next call tries the next unit.
                if (animState != 3) {
                    units[lastIndex].actionState = 2;
                    animState = 0;
                    return;
                }
                // targetPos is the foe the unit goes for this turn, or null when it sees none.
                targetPos = nearestFoe(units[selected]);
                // canReach in onAction marked the attack reach from where the unit stands
                boolean attackNow = actionCodes == actionMenus[1] && foeInReach(units[selected]) != null;
                // A spell is tried first; with no foe in sight the unit waits; otherwise it
                // attacks from where it stands when it can, or else moves.
                if (chooseSpell(units[selected])) {
                    chooseAction((byte) 2);
                } else if (targetPos == null) {
                    chooseAction((byte) 3);
                } else {
                    chooseAction(attackNow ? (byte) 1 : (byte) 0);
                }
                return;
            case 10:
                // onAction(5) reads a spell by its position anim in learnedSpells, which
                // chooseAction(2) has just built, so the chosen spell id is turned into that
                // position.
                for (int i = 0; i < learnedSpells.length; i++) {
                    if (learnedSpells[i] == selectedSpell) {
                        anim = i;
                    }
                }
                onAction((byte) 5);
                break;
            case 11:
                // destPos was set by chooseSpell; onAction(3) casts at the cursor cell.
                moveCursor(destPos);
                onAction((byte) 3);
                break;
            case 4:
                // No cell brings the unit nearer: animState stays 4 and the check at the end makes
                // it wait.
                destPos = chooseDestination(units[selected]);
                if (destPos != null) {
                    moveCursor(destPos);
                    onAction((byte) 2);
                }
                break;
            case 6:
                // After a walk the unit attacks when the ring offers attack, that is when canReach
                // found a foe from the new cell, and otherwise waits.
                chooseAction(actionCodes == actionMenus[3] ? (byte) 1 : (byte) 3);
                return;
            case 7:
                destPos = foeInReach(units[selected]);
                if (destPos != null) {
                    moveCursor(destPos);
                    onAction((byte) 4);
                }
                break;
        }
        // a step that did not take: the unit waits
        if (animState == step) {
            chooseAction((byte) 3);
        }
    }

    // Picks an action of the ring by its code, as the keys do.
    private void chooseAction(byte code) {
        // The last match wins. A code missing from the ring leaves cursor where it was, so
        // onAction(1) then runs the entry under the old cursor.
        for (byte i = 0; i < actionCodes.length; i++) {
            if (actionCodes[i] == code) {
                cursor = i;
            }
        }
        onAction((byte) 1);
    }

    // The nearest foe that the unit sees and may harm (a unit in state 0 and up only picks units of
    // that kind), as a cell in pixels, or null.
    private int[] nearestFoe(PlayerData unit) {
        int[] best = null;
        int bestDistance = Integer.MAX_VALUE;
        // foesSeen is indexed by map marker. For enemies, players are 0 to 15 and allies 16 and
        // up; for allies it is the enemy index. -1 means not seen.
        for (int i = 0; i < unit.foesSeen.length; i++) {
            if (unit.foesSeen[i] == -1) {
                continue;
            }
            // The index decides the array, so foesSeen must be at least 16 long for enemies even
            // when there are fewer players.
            PlayerData foe = unit.side == 2 ? enemyUnits[i] : i >= 16 ? allyUnits[i - 16] : playerUnits[i];
            // Distance in pixels; since positions are whole cells, it orders foes exactly as
            // distance in cells would.
            int distance = Math.abs(foe.posX - unit.posX) + Math.abs(foe.posY - unit.posY);
            if (mayHarm(unit, foe) && distance < bestDistance) {
                best = new int[] {foe.posX, foe.posY};
                bestDistance = distance;
            }
        }
        return best;
    }

    // The foe the unit went for, if the reach marked last holds it, or else another foe there that
    // it may harm, as a cell in pixels, or null.
    private int[] foeInReach(PlayerData unit) {
        // The foe picked by nearestFoe is preferred when the reach built last holds its cell.
        if (targetPos != null && inReach(targetPos[0] / 24, targetPos[1] / 24)) {
            return targetPos;
        }
        // Enemies attack players and allies; players and allies attack enemies.
        PlayerData[][] foes = unit.side == 1 ? new PlayerData[][] {playerUnits, allyUnits} : new PlayerData[][] {enemyUnits};
        for (int side = 0; side < foes.length; side++) {
            for (int k = 0; k < foes[side].length; k++) {
                if (mayHarm(unit, foes[side][k]) && inReach(foes[side][k].posX / 24, foes[side][k].posY / 24)) {
                    return new int[] {foes[side][k].posX, foes[side][k].posY};
                }
            }
        }
        return null;
    }

    /**
     * A unit whose state is 0 or more may only harm foes whose kind equals that state; a negative
     * state may harm any foe.
     */
    private boolean mayHarm(PlayerData unit, PlayerData foe) {
        return isTarget(foe) && (unit.state < 0 || foe.kind == unit.state);
    }

    // A unit on the map: not dying, gone or hidden.
    private boolean isTarget(PlayerData unit) {
        return unit.actionState != 3 && unit.actionState != 4 && unit.state != -1 && unit.state != -2;
    }

    // Whether the map cell lies in the reach that highlightRange marked last.
    private boolean inReach(int x, int y) {
        // Cells outside the window give false without indexing reachMap, so any map cell may be
        // asked.
        return y - firstRow >= 0 && y - firstRow < reachMap.length && x - firstColumn >= 0 && x - firstColumn < reachMap[0].length
                && reachMap[y - firstRow][x - firstColumn] >= 0;
    }

    // Looks for a spell worth casting from where the unit stands, in findBestEffect's order of
    // purposes: heal a hurt unit of its side, cure one that cannot act, harm a foe, harm foes in a
    // 2x2 area, boost itself. Keeps the spell in selectedSpell and its cell in destPos.
    private boolean chooseSpell(PlayerData unit) {
        // Order matches the side ids 0, 1 and 2.
        PlayerData[][] sides = new PlayerData[][] {playerUnits, enemyUnits, allyUnits};
        for (byte purpose = 0; purpose < 5; purpose++) {
            selectedSpell = findBestEffect(unit, purpose);
            // A purpose is skipped when no spell serves it or the mana is short: cost 30 on 40 max
            // mana needs 12.
            if (selectedSpell == -1 || unit.mana < unit.stats[1] * spellData[selectedSpell][0] / 100) {
                continue;
            }
            destPos = null;
            // Uses the same reach onAction(5) shows to the player: radius 5 for area spells and
            // radius 3 for single-cell spells.
            highlightRange(new int[] {unit.posX / 24, unit.posY / 24}, purpose == 3 ? (byte) 10 : (byte) 4, purpose == 3 ? (byte) 5 : (byte) 4, unit.side);
            for (int side = 0; side < 3; side++) {
                // Stops at the first match, so side order and then array order decide between
                // equal candidates.
                for (int k = 0; k < sides[side].length && destPos == null; k++) {
                    PlayerData other = sides[side][k];
                    // enemies stand against the players and their allies
                    boolean ownSide = (other.side == 1) == (unit.side == 1);
                    // Fallen, removed and hidden units and units out of reach are never chosen.
                    if (!isTarget(other) || !inReach(other.posX / 24, other.posY / 24)) {
                        continue;
                    }
                    boolean wanted;
                    switch (purpose) {
                        case 0:
                            // Heals only units below half health: 29 of 60 qualifies, 30 does not.
                            wanted = ownSide && other.health * 2 < other.stats[0];
                            break;
                        case 1:
                            wanted = ownSide && other.disabledTurns > 0;
                            break;
                        case 2:
                            // A type 6 spell sets disabledTurns, so it is not cast on a foe whose
                            // disabledTurns is already above 0.
                            wanted = !ownSide && mayHarm(unit, other) && (spellData[selectedSpell][2] != 6 || other.disabledTurns == 0);
                            break;
                        case 3:
                            wanted = false;
                            if (!ownSide && mayHarm(unit, other)) {
                                // The area's corner goes straight into destPos; wanted stays false
                                // so it is not replaced by the foe's own cell, and a null result
                                // lets the search go on.
                                destPos = areaAround(other);
                            }
                            break;
                        default:
                            // A self boost only when none is active and a foe is in sight.
                            wanted = other == unit && unit.boostTurns == 0 && targetPos != null;
                            break;
                    }
                    if (wanted) {
                        destPos = new int[] {other.posX, other.posY};
                    }
                }
            }
            if (destPos != null) {
                return true;
            }
        }
        return false;
    }

    // A 2x2 area holding the foe whose four cells are all in reach and hold no unit of the
    // caster's side, as its top-left cell in pixels, or null.
    private int[] areaAround(PlayerData foe) {
        // The caster's own markers: enemyMap on the enemy turn and campMap otherwise.
        byte[][] ownMap = mode == 12 ? enemyMap : campMap;
        for (int corner = 0; corner < 4; corner++) {
            // The four squares that contain the foe's cell, with the foe at top-left, top-right,
            // bottom-left and bottom-right in turn.
            int left = foe.posX / 24 - corner % 2;
            int top = foe.posY / 24 - corner / 2;
            boolean fits = true;
            for (int cell = 0; cell < 4 && fits; cell++) {
                // inReach is checked first, so ownMap is read only for cells inside the reach
                // window, which lies inside the map.
                fits = inReach(left + cell % 2, top + cell / 2) && ownMap[top + cell / 2][left + cell % 2] < 0;
            }
            if (fits) {
                return new int[] {left * 24, top * 24};
            }
        }
        return null;
    }

    // The free cell in the unit's reach from which it can attack the foe it went for, or else the
    // one nearest to that foe; null when no cell brings it nearer.
    private int[] chooseDestination(PlayerData unit) {
        // Without a chosen foe the unit does not move.
        if (targetPos == null) {
            return null;
        }
        // Kept aside because the highlightRange call below overwrites reachMap for each candidate
        // cell.
        byte[][] reach = reachMap;
        int top = firstRow;
        int left = firstColumn;
        int[] best = null;
        // A cell is chosen only if it beats the unit's present distance in cells to the foe, so a
        // unit already next to it stays.
        int bestScore = Math.abs(targetPos[0] - unit.posX) / 24 + Math.abs(targetPos[1] - unit.posY) / 24;
        for (int row = 0; row < reach.length; row++) {
            for (int col = 0; col < reach[row].length; col++) {
                int x = left + col;
                int y = top + row;
                // Only cells in the move reach that no unit holds.
                if (reach[row][col] < 0 || campMap[y][x] >= 0 || enemyMap[y][x] >= 0) {
                    continue;
                }
                // Builds the attack reach as if the unit stood on the candidate cell.
                highlightRange(new int[] {x, y}, attackRangeType(unit), (byte) 3, unit.side);
                // -1 marks a cell from which the foe is in attack reach, beating every distance;
                // otherwise the distance in cells to the foe.
                int score = inReach(targetPos[0] / 24, targetPos[1] / 24) ? -1 : Math.abs(targetPos[0] / 24 - x) + Math.abs(targetPos[1] / 24 - y);
                if (score < bestScore) {
                    best = new int[] {x * 24, y * 24};
                    bestScore = score;
                }
            }
        }
        // the walk follows the unit's own reach
        reachMap = reach;
        firstRow = top;
        firstColumn = left;
        return best;
    }

    private PlayerData[] sideUnits(byte side) {
        // Side 0 gives players and 1 enemies; any other value gives allies.
        return side == 0 ? playerUnits : side == 1 ? enemyUnits : allyUnits;
    }

    // Waiting restores a quarter of the mana, and in a village a quarter of the health too.
    private void rest(PlayerData unit) {
        // Adds a quarter of max mana, capped: 30 max mana adds 7.
        unit.mana = Math.min(unit.stats[1], unit.mana + unit.stats[1] / 4);
        // 10 and 11 are the terrains the mini map draws as villages
        if (terrain[unit.posY / 24][unit.posX / 24] == 10 || terrain[unit.posY / 24][unit.posX / 24] == 11) {
            // A quarter of max health, capped at the maximum.
            unit.health = Math.min(unit.stats[0], unit.health + unit.stats[0] / 4);
        }
    }

    // The music of the side whose turn it is: 1 for the players and the allies, 2 for the enemies.
    private void playTurnMusic() {
        // Tracks are picked by number, and the true flag is passed on every call.
        SoundManager.playSound(mode == 12 ? 2 : 1, true);
    }

    // Sets up the stage of game.level: its tables, map and units, the players' progress from the
    // save and, when game.state is 3, the saved battle laid over it.
    private void loadStage() {
        // The tables are shared by all stages and are read only once.
        if (terrainInfo == null) {
            loadTables();
        }
        loadLevel(game.level);
        // Both maps start empty (-1); placeUnit fills them at the end of loading.
        campMap = new byte[terrain.length][terrain[0].length];
        enemyMap = new byte[terrain.length][terrain[0].length];
        for (int row = 0; row < terrain.length; row++) {
            for (int col = 0; col < terrain[0].length; col++) {
                campMap[row][col] = -1;
                enemyMap[row][col] = -1;
            }
        }
        // Units and start points are paired in order; extra entries on either list are left
        // unmatched.
        for (int k = 0; k < playerUnits.length && k < startPoints.length; k++) {
            playerUnits[k].posX = startPoints[k][0] * 24;
            playerUnits[k].posY = startPoints[k][1] * 24;
        }
        // Lays the players' progress from record 2 over the stage's units; index 1 leaves turn,
        // difficulty and the other settings as they are.
        loadGame((byte) 1);
        turn = 1;
        eventFired = 0;
        // Difficulty moves enemy experience before refreshStats below, so their stats fit the new
        // level.
        applyDifficulty(enemyUnits);
        PlayerData[][] sides = new PlayerData[][] {playerUnits, enemyUnits, allyUnits};
        for (int side = 0; side < 3; side++) {
            for (int k = 0; k < sides[side].length; k++) {
                // The slot placeUnit writes on the map and the visibility arrays use.
                sides[side][k].index = (byte) k;
                refreshStats(sides[side][k]);
                // Enemies see enemies in friendsSeen and players and allies (16 up) in foesSeen; allies the
                // other way round.
                if (side != 0) {
                    // An enemy's foesSeen holds 16 player slots before the allies, matching the
                    // markers placeUnit writes.
                    sides[side][k].friendsSeen = newMarks(side == 1 ? enemyUnits.length : 16 + allyUnits.length);
                    sides[side][k].foesSeen = newMarks(side == 1 ? 16 + allyUnits.length : enemyUnits.length);
                } else if (sides[side][k].actionState != 4) {
                    // Players start ready unless they start off the map (actionState 4).
                    sides[side][k].actionState = 1;
                }
            }
        }
        if (game.state == 3) {
            // Restores turn and the event flag and lays the saved records of all three sides over
            // the units.
            loadGame((byte) 2);
        }
        // No save keeps the reinforcement templates: they take the run's difficulty, which
        // loadGame(2) has brought back by now.
        applyDifficulty(reinforcements);
        // Markers are written only now, after every load has set the final positions.
        for (int side = 0; side < 3; side++) {
            for (int k = 0; k < sides[side].length; k++) {
                placeUnit(sides[side][k]);
            }
        }
        // The cursor starts on the first player unit.
        posX = playerUnits[0].posX;
        posY = playerUnits[0].posY;
        // The camera is placed so that the unit's 24-pixel cell sits in the middle of the screen.
        scrollX = posX - (screenWidth - 24) / 2;
        scrollY = posY - (screenHeight - 24) / 2;
        animState = 0;
        // No reach is shown at the start of the battle.
        reachMap = null;
        // game.state 1 is the running battle; paint counts ticks only in this state.
        game.state = 1;
    }

    // The difficulty chosen for the run moves the units by the stage's step of levels
    // (levelStep, 100 experience each): 普通 (1) plays the stage as its file sets it, each
    // difficulty above it adds a step and 简单 (0) takes one off, never below level 0.
    private void applyDifficulty(PlayerData[] units) {
        for (int k = 0; k < units.length; k++) {
            // Difficulty 3 with levelStep 2 adds 400 experience, four levels, while difficulty 0
            // takes 200 off with a floor at 0.
            units[k].experience = Math.max(0, units[k].experience + (game.selectedDifficulty - 1) * levelStep * 100);
        }
    }

    private static byte[] newMarks(int length) {
        // A visibility array in which nothing is seen yet.
        byte[] marks = new byte[length];
        for (int i = 0; i < length; i++) {
            marks[i] = -1;
        }
        return marks;
    }

	// Key input and the selection and battle-state transitions of the battle map.
	public final void onKeyReleased() {
		// Clearing heldKey stops the continuous scroll.
		heldKey = 0;
		// When idle, dropping reachMap hides the move range that paint shows while key 0 is held.
		if (animState == 0)
			reachMap = null;
	}

	/**
	 * -1, -2, -3 and -4 move up, down, left and right alongside keys 2, 8, 4 and 6; -5, 5 and #
	 * confirm; -6 and -7 are soft keys.
	 */
	public final void onKeyPressed(int keyScan)
	{
		// pause handling is skipped in these modes
		if (mode != 19 && mode != 17 && mode != 15 && mode != 16)
		{
			if (keyScan == -7)
			{
				// Pausing is offered only on the players' turn.
				if (mode == 6)
				{
					if (game.state == 1)
					{ // pausar
						// The battle menu is closed first, so the map shows again on resume.
						if (animState == 14)
							animState = 0;

						// game.state 6 stops update(), the tick counter and every popup but the
						// pause menu.
						game.state = 6;
						SoundManager.stopAll(); // detener sonido
						// From here on nextState is the pause-menu cursor, starting on its first
						// entry.
						nextState = 0;
					} else if (game.state == 6)
					{
						// Falls through to the KEY_NUM0 branch (48), which leaves the pause and
						// restarts the mode's sound.
						onKeyPressed(Canvas.KEY_NUM0);
					}
				}
			} else if (keyScan == -6)
			{
				// -6 is likewise only handled on the players' turn.
				if (mode == 6)
				{
					if (game.state == 1)
					{ // pausar
						if (animState == 14)
							animState = 0;

						// Leaves for screen 4 straight away and keeps the current mode in
						// nextState for the return.
						game.state = 7;
						game.lastSelected = 0;
						nextState = mode;
						SoundManager.stopAll(); // detener sonido
						host.changeScreen((byte) 4);
					} else if (game.state == 6)
					{
						// While paused, -6 acts as confirm on the pause cursor.
						onKeyPressed(Canvas.KEY_POUND);
					}
				}
			}
			else if (keyScan == -5 || keyScan == Canvas.KEY_NUM5 || keyScan == Canvas.KEY_POUND)
			{
				// Confirm while paused runs the highlighted entry of the pause menu.
				if (game.state == 6)
				{
					// While paused, nextState is the pause-menu cursor (0 to 2). The leaving
					// branches overwrite it with mode before switching screens.
					switch (nextState)
					{
					// Resumes play and restarts the music of the side whose turn it is.
					case 0:
					{
						game.state = 1;
						if (mode == 6 || mode == 9)
						{
							SoundManager.playSound(1, true);
							return;
						}

						if (mode == 12)
						{ // enemyphase
							SoundManager.playSound(2, true);
							return;
						}

						return;
					}
					// Keeps the mode in nextState and opens screen 5.
					case 1:
					{
						nextState = mode;
						host.changeScreen((byte) 5);
						return;
					}
					// Leaves the battle for screen 4, as -6 does.
					case 2:
					{
						game.state = 7;
						game.lastSelected = 0;
						nextState = mode;
						host.changeScreen((byte) 4);
						return;
					}
					}
					return;
				}
			}
			else if (keyScan == -2 || keyScan == Canvas.KEY_NUM8)
			{ // es abajo

				// si está en pausa
				if (game.state == 6)
				{
					// The pause cursor stops at 2 and at 0, with no wrap.
					if (nextState < 2)
						nextState++;
					return;
				}
			}
			else if (keyScan == -1 || keyScan == Canvas.KEY_NUM2)
			{ // es arriba

				// si está en pausa
				if (game.state == 6)
				{
					if (nextState > 0)
						nextState--;
					return;
				}
			}
			else if (keyScan == Canvas.KEY_NUM0)
			{
				// para salir de pausa
				if (game.state == 6)
				{
					// Same as pause entry 0: resume and restart the side's music.
					game.state = 1;
					if (mode == 6 || mode == 9)
					{
						SoundManager.playSound(1, true);
						return;
					}

					if (mode == 12)
					{ // enemyphase
						SoundManager.playSound(2, true);
					}

					return;
				}
			}
			else if (game.state == 6)
			{
				// other keys are ignored while paused
				return;
			}
		}
		
		// The mode picks the side whose units are browsed and edited: 9 uses allyUnits, 12 uses
		// enemyUnits, and anything else uses playerUnits.
		PlayerData[] units;
		// Only modes 9 and 12 change the side, so every other mode browses players.
		switch (mode)
		{
		case 9:
			units = allyUnits;
			break;
		case 12:
			units = enemyUnits;
			break;
		default:
			units = playerUnits;
		}

		// Outside walks, hit animations and end steps, a key restarts the idle timer and, unless
		// the ring is turning, actionStart, from which updateScroll times a held key: after 7
		// ticks moves go a whole cell at a time.
		if (animState != 5 && animState != 8 && animState != 12 && mode != 13 && mode != 7 && mode != 10)
		{
			lastInputTick = tick;
			if (ringTurn == 0)
				actionStart = tick;
		}

		switch (mode)
		{
		case 3:
			// The opening popups: mode 3 waits for confirm, then any key moves through 4 and 5,
			// each with its own popup state.
			if (keyScan == -5 || keyScan == Canvas.KEY_NUM5 || keyScan == Canvas.KEY_POUND)
			{
				mode = 4;
				animState = 15;
			}
			return;
		case 4: mode = 5; animState = 17; return;
		// The last opening popup leads to the first players' turn, or to the hint when one is due.
		case 5:
			animState = 0;
			lastChange = tick;
			// The hint screen (mode 21) appears only on level 1 when game.battleMode is 0.
			if (game.battleMode == 0 && game.level == 1 && turn <= hints.length)
			{
				mode = 21;
				return;
			}
			mode = 6;
			return;
		// The stage end text: only confirm moves on.
		case 18:
			if (keyScan != -5 && keyScan != Canvas.KEY_NUM5 && keyScan != Canvas.KEY_POUND)
				return;
			// Saves the players' progress (record 2 only) before anything else.
			saveGame((byte) 1);
			// battleMode 0 is the campaign and moves through the stages in order.
			if (game.battleMode == 0)
			{
				// Advances to the next level only while level is below stageCount. After the last
				// level the game counts a clear and goes to screen 9.
				if (game.level < stageCount)
				{
					// start the next level
					game.level++;
					animState = 0;
					mode = 0;
					lastChange = tick;
					lastIndex = -1;
					return;
				}
				// After the last stage the campaign is over.
				game.state = 0;
				// Counts one more clear, which goes into header byte 0.
				game.unlockedLevels++;
				// Saved a second time so the incremented unlockedLevels is stored too.
				saveGame((byte) 1);
				host.changeScreen((byte) 9);
				return;
			}
			// Other battle modes return to screen 4 after a win, with no next stage.
			game.state = 0;
			host.changeScreen((byte) 4);
			return;
		case 19:
			// The "fight again?" popup: 0 leaves for screen 4, and confirm reloads the same stage
			// from mode 1 with game.level unchanged.
			if (keyScan == Canvas.KEY_NUM0)
			{
				game.lastSelected = 0;
				host.changeScreen((byte) 4);
				return;
			} else if (keyScan == -5 || keyScan == Canvas.KEY_NUM5 || keyScan == Canvas.KEY_POUND)
			{
				anim = 0;
				mode = 1;
				return;
			}
			return;
		// The hint popup: confirm starts the players' turn.
		case 21:
			if (keyScan == -5 || keyScan == Canvas.KEY_NUM5 || keyScan == Canvas.KEY_POUND)
			{
				lastChange = tick;
				mode = 6;
			}
			return;
		case 6:
		{
			// Keys do nothing for 7 ticks after a mode change, so a key pressed while the banner
			// shows cannot act on the new turn.
			if (tick - lastChange <= 7)
				return;
			
			switch (animState)
			{
			// Free cursor: directions scroll, confirm picks, * opens the battle menu and 9 jumps
			// to the next ready unit.
			case 0:
				// The press moves the cursor one step now and keeps moving it while held.
				pressedKey = keyScan;
				heldKey = keyScan;
				updateScroll();
				// phase is the state that the status view (13) returns to.
				phase = animState;
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					//seleccionar unidad
					ringTurn = 0;

					// only when the cursor sits exactly on a tile
					if (posX % 24 == 0 && posY % 24 == 0)
					{
						// onAction(0) picks the unit under the cursor, or opens the status view of
						// a unit that cannot be picked.
						onAction((byte) 0);
						return;
					}
					return;
				case Canvas.KEY_STAR:
					// Opens the battle menu on its first entry.
					animState = 14;
					cursor = 0;
					return;
					
				case Canvas.KEY_NUM9:
					// jump to the next unit that can still be selected
					int index = 0;
					// campMap is indexed by row, then column, in 24-pixel tiles.
					if (campMap[posY / 24][posX / 24] != -1)
					{
						// Markers of 16 and up are allies, which do not belong in this array, so
						// the search then starts after player 0.
						if (campMap[posY / 24][posX / 24] < 16)
							index = campMap[posY / 24][posX / 24];
					}
					
					// The search starts with the unit after the one under the cursor and wraps to
					// 0.
					index++;
					if (index == units.length)
						index = 0;
					// Skips units that are done, falling, removed or hidden.
					do
					{
						if (units[index].actionState != 2 && units[index].actionState != 4 && units[index].actionState != 3 && units[index].state!=-2 && units[index].state!=-1)
							break;
						index++;
						if (index == units.length)
							index = 0;
					} while (true);
					// The camera follows the cursor by the same offset.
					moveCursor(new int[] {  units[index].posX,  units[index].posY });
					
					return;
				}
				return;
			// Aiming an attack: confirm attacks the cell under the cursor, and 0 goes back.
			case 7:
				pressedKey = keyScan;
				heldKey = keyScan;
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					// onAction(4) starts the attack only if the cell is in reach and holds a foe.
					onAction((byte) 4);
					return;
				case Canvas.KEY_NUM0:
					// Back to the ring the attack was chosen from, with the cursor on the unit
					// again.
					animState = phase;
					moveCursor(new int[] { units[selected].posX, units[selected].posY });
					cursor = 0;
					return;
				default:
					return;
				}
			case 3:
			case 6:
				// event for battle menu
				switch (keyScan)
				{
				// Runs the ring entry under the cursor.
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					// onAction(1) may change animState, so ringTurn is cleared after it.
					onAction((byte) 1);// seleccionado
					ringTurn = 0;
					return;
				case -4:
				case Canvas.KEY_NUM6:
					// Starts a ring turn to the right; a second press while it turns is ignored.
					if (ringTurn == 0)
					{
						ringTurn = -4;
					}
					return;
				case -3:
				case Canvas.KEY_NUM4:
					if (ringTurn == 0)
					{
						ringTurn = -3;
					}
					return;
				case Canvas.KEY_NUM0:
					// State 6 is the ring after a walk, so 0 undoes the walk.
					if (animState == 6)
					{
						// put the unit back where it was
						units[selected].posX = walkStartX;
						units[selected].posY = walkStartY;
						// Shows the move range again from the original cell.
						highlightRange(new int[] {  units[selected].posX / 24,  units[selected].posY / 24 }, (byte)  units[selected].stats[4], (byte) 1,  units[selected].side);
						placeUnit(units[selected]);
						moveCursor(new int[] { units[selected].posX, units[selected].posY });
						cursor = 0;
						// Back to choosing where to walk.
						animState = 4;
					}
					else
					{
						// From the first ring, 0 drops the selection.
						animState = 0;
					}
					return;
				}
				return;
			// Choosing where to walk: confirm starts the walk, 0 goes back to the ring.
			case 4:
				// event de selecccion de tile
				pressedKey = keyScan;
				heldKey = keyScan;
				// The cursor can be moved while the move range is shown.
				updateScroll();
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					onAction((byte) 2);
					return;
				case Canvas.KEY_NUM0:
					// The cursor goes back to the unit.
					moveCursor(new int[] { units[selected].posX, units[selected].posY });
					// Rebuilds the first ring; canReach also replaces the move reach in reachMap
					// with the attack reach.
					if (canReach(units[selected]))
					{
						actionCodes = actionMenus[1];
					} else
					{
						actionCodes = actionMenus[0];
					}
					cursor = 0;
					animState = 3;
					return;
				default:
					return;
				}
			case 10:
				// Any key clears the low-mana notice.
				refusedSpell = -1;
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					onAction((byte) 5);// seleccionado
					return;

				case -2:
				case Canvas.KEY_NUM8:
					// anim is the position in learnedSpells and cursorRow the row on screen; the
					// list scrolls once the row reaches 5. With 8 spells, seven presses give anim
					// 7 and cursorRow 5.
					if (anim < itemCount - 1)
						anim++;
					if (cursorRow < 5 && cursorRow < itemCount - 1)
						cursorRow++;
					return;
				case -1:
				case Canvas.KEY_NUM2:

					// Going up, the row stops at 0 while anim goes on decreasing, so the list
					// scrolls back.
					if (anim > 0)
						anim--;
					if (cursorRow > 0)
						cursorRow--;
					return;
				case Canvas.KEY_NUM0:
					// Back to the ring.
					cursor = 0;
					animState = 3;
					// A null learnedSpells tells onAction(3) and onAction(5) that no spell is
					// chosen.
					learnedSpells = null;

					return;
				}
				return;
			case 11:
				pressedKey = keyScan;
				heldKey = keyScan;
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					onAction((byte) 3);// seleccionado
					return;
				case Canvas.KEY_NUM0:
					// Back to the spell list, with the cursor on the caster again.
					animState = 10;
					moveCursor(new int[] { units[selected].posX, units[selected].posY });
					cursor = 0;
					return;
				}
				return;

			// The status view: confirm or 0 close it, and left and right turn its spell pages.
			case 13:
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:    case Canvas.KEY_NUM0:
				{
					// targetIds and targetSides only held the shown unit; they are cleared so that
					// a later attack builds its own.
					animState = phase;
					targetIds = null;
					targetSides = null;
					cursor = 0;
					return;
				}
				// Pages hold six spells each: 13 spells give pages 0 to 2.
				case -4:
				case Canvas.KEY_NUM6:
					// pages of six entries
					if (anim < (itemCount - 1) / 6)
						anim++;
					return;
				case -3:
				case Canvas.KEY_NUM4:
					if (anim > 0)
						anim--;
					return;
				}
				return;

			
			// The battle menu: up and down move the cursor, confirm runs the entry, 0 closes it.
			case 14:
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					ringTurn = 0;
					// onAction(6) turns the cursor into the menu entry's state.
					onAction((byte) 6);
					return;
				case Canvas.KEY_NUM0:
					animState = 0;
					cursor = 0;
					return;
				case -2:
				case Canvas.KEY_NUM8:
					// The file cursor wraps around at both ends of battleMenuNames.
					cursor++;
					if (cursor > battleMenuNames.length - 1)
						cursor = 0;
					return;
				case -1:
				case Canvas.KEY_NUM2:
					// cursor is a byte, so it is reset from -1 to the last entry here.
					cursor--;
					if (cursor < 0)
						cursor = (byte) (battleMenuNames.length - 1);
					return;
				}
				return;
			// The retreat question: confirm retreats, 0 goes back to the menu.
			case 18:
				if (keyScan == -5 || keyScan == Canvas.KEY_NUM5 || keyScan == Canvas.KEY_POUND)
				{
					// Mode 15 turns into the "fight again?" popup 25 ticks later, in update().
					mode = 15;
					lastChange = tick;
				} else if (keyScan == Canvas.KEY_NUM0)
				{
					animState = 14;
					cursor = 0;
				}
				return;
			// The "saved" popup returns to the menu on confirm or 0.
			case 20:
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:    case Canvas.KEY_NUM0:
				{
					// Closes the popup and returns to the menu with the cursor on its first entry.
					animState = 14;
					cursor = 0;
					return;
				}
				}
				return;
			// The mini map and the mission popups also return to the menu.
			case 15:
			case 17:
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:    case Canvas.KEY_NUM0:
				{
					animState = 14;
					cursor = 0;
					return;
				}
				}
				return;
			case 5: // no handler
				return;
			}
			return;
		}

		}
	}

  /**
   * Draws the frame and also drives timing: tick counts only here, and walks, falls and hit
   * results progress while drawing.
   */
  public final void paint(SpriteDrawer d) {
    PlayerData[] units = this.playerUnits;
    // While paused, or outside the running battle, tick stands still and so does every timer based
    // on it.
    if (this.game.state == 1) {
      ++this.tick;
    }

    this.host.canvas.setLetterbox(false, 0);
    // Tiles image 2 in bands half its height. Each band shows the lower half of the image, since
    // the image is placed half a height above the band.
    for (int i = 0; i < (this.screenHeight / d.getImageHeight(2) + 1) * 2; i++) {
      d.setClip(0, i * d.getImageHeight(2) / 2, this.screenWidth, d.getImageHeight(2) / 2);
      for (int j = 0; j < this.screenWidth / d.getImageWidth(2) + 1; j++) {
        d.drawImage(2, j * d.getImageWidth(2), (i - 1) * d.getImageHeight(2) / 2);
      }
    }

    // Later draws set their own clips, so the full screen is restored here.
    d.setClip(0, 0, this.screenWidth, this.screenHeight);
    // Mode 0 shows only the backdrop; modes 1 and 2 add the loading picture.
    switch (this.mode) {
      case 0:
        return;
      case 1:
      case 2:
        // Loading frames are 29 by 21 cells in a 4 by 2 sheet: anim 5 is column 1, row 1.
        d.drawClippedImage(38, (this.screenWidth - 29) / 2 + 22, (this.screenHeight - 21) / 2 + 8, 29, 21, -29 * (this.anim % 4), -21 * (this.anim % 8 / 4));
        d.setClip(0, 0, this.screenWidth, this.screenHeight);
        d.drawImage(39, (this.screenWidth - d.getImageWidth(39)) / 2, this.screenHeight / 2 + 5);
        // update() moves on once anim reaches 8.
        ++this.anim;
        return;
      default: {
        // The last visible row plus one, capped at the map height.
        int rowEnd = this.terrain.length - 1 > (this.scrollY + this.screenHeight) / 24 ? (this.scrollY + this.screenHeight) / 24 + 1 : this.terrain.length;
        // Likewise for columns, capped at the map width.
        int colEnd = this.terrain[0].length - 1 > (this.scrollX + this.screenWidth) / 24 ? (this.scrollX + this.screenWidth) / 24 + 1 : this.terrain[0].length;

        for (int col = this.scrollX / 24; col < colEnd; ++col) {
          if (col >= 0) {
            // Clips to one 24-pixel column so the shifted terrain image shows a single cell.
            d.setClip(col * 24 - this.scrollX, 0, 24, this.screenHeight);

            for (int row = this.scrollY / 24; row < rowEnd; ++row) {
              if (row >= 0) {
                // Terrain whose cell is 3 randomly draws cell 4 instead about half the time. The
                // image is shifted left by cell % columns cell widths with no vertical shift.
                d.drawImage(28, col * 24 - this.scrollX - 24 * ((this.terrainInfo[this.terrain[row][col]][2] == 3 && GameLoop.randomInt(2) == 0 ? (byte) 4 : this.terrainInfo[this.terrain[row][col]][2]) % this.terrainSheetCells[0]), row * 24 - this.scrollY);
              }
            }
          }
        }

        // edge pieces: width, height, source x, source y
        int[][] edgePieces = new int[][]{new int[]{24, 6, 0, -6}, new int[]{6, 24, -12, -12}, new int[]{24, 6, 0, 0}, new int[]{6, 24, -18, -12}, new int[]{6, 12, 0, -12}, new int[]{6, 12, -6, -12}, new int[]{6, 12, -6, -24}, new int[]{6, 12, 0, -24}};

        // The pieces in edgePieces by index are: 0 top strip, 1 right strip, 2 bottom strip, 3 left
        // strip, 4 top-left, 5 top-right, 6 bottom-right and 7 bottom-left corner. Right and
        // bottom pieces are placed by subtracting their size from the cell's far edge.
        for (int row = this.scrollY / 24; row < rowEnd; ++row) {
          // The range start may be negative when the camera is past the top or left edge.
          if (row < 0) {
            continue;
          }

          for (int col = this.scrollX / 24; col < colEnd; ++col) {
            if (col < 0) {
              continue;
            }

            // Each edgeRules row is an edge rule. [0] is the terrain it applies to, and [1] is
            // the neighbour terrain that triggers an edge, or -1 for any different terrain. [2] is
            // the image the pieces come from. [3] picks the sides: 0 for all sides and corners, 2
            // for top only, 1 for bottom only. Every matching rule is drawn, not just the first.
            for (int tag = 0; tag < this.edgeRules.length; ++tag) {
              // Only rules for this cell's terrain apply.
              if (this.terrain[row][col] == this.edgeRules[tag][0]) {
                // The top edge is handled for rule types 0 and 2 and only below the first row.
                if ((this.edgeRules[tag][3] == 0 || this.edgeRules[tag][3] == 2) && row > 0) {
                  // The true branch is the no-edge case: only an inner corner may be drawn, when
                  // the side neighbour matches and the diagonal triggers. The else branch draws
                  // the whole top strip.
                  if (this.terrain[row - 1][col] != this.edgeRules[tag][1] && (-1 != this.edgeRules[tag][1] || this.terrain[row - 1][col] == this.terrain[row][col])) {
                    if (this.edgeRules[tag][3] == 0) {
                      boolean sameLeft = false;
                      if (col > 0) {
                        if (this.terrain[row][col - 1] == this.terrain[row][col]) {
                          sameLeft = true;
                        }

                        if (sameLeft && (this.terrain[row - 1][col - 1] == this.edgeRules[tag][1] || -1 == this.edgeRules[tag][1] && this.terrain[row - 1][col - 1] != this.terrain[row][col])) {
                          d.drawClippedImage(this.edgeRules[tag][2], col * 24 - this.scrollX, row * 24 - this.scrollY, edgePieces[4][0], edgePieces[4][1], edgePieces[4][2], edgePieces[4][3]);
                        }
                      }

                      boolean sameRight = false;
                      if (col < this.terrain[0].length - 1) {
                        if (this.terrain[row][col + 1] == this.terrain[row][col]) {
                          sameRight = true;
                        }

                        if (sameRight && (this.terrain[row - 1][col + 1] == this.edgeRules[tag][1] || -1 == this.edgeRules[tag][1] && this.terrain[row - 1][col + 1] != this.terrain[row][col])) {
                          d.drawClippedImage(this.edgeRules[tag][2], (col + 1) * 24 - edgePieces[5][0] - this.scrollX, row * 24 - this.scrollY, edgePieces[5][0], edgePieces[5][1], edgePieces[5][2], edgePieces[5][3]);
                        }
                      }
                    }
                  } else {
                    // The top strip (piece 0) lies along the cell's top edge.
                    d.drawClippedImage(this.edgeRules[tag][2], col * 24 - this.scrollX, row * 24 - this.scrollY, edgePieces[0][0], edgePieces[0][1], edgePieces[0][2], edgePieces[0][3]);
                  }
                }

                // The bottom edge mirrors the top using the row below, for rule types 0 and 1.
                if ((this.edgeRules[tag][3] == 0 || this.edgeRules[tag][3] == 1) && row < this.terrain.length - 1) {
                  // Same test as the top, using the cell below.
                  if (this.terrain[row + 1][col] != this.edgeRules[tag][1] && (-1 != this.edgeRules[tag][1] || this.terrain[row + 1][col] == this.terrain[row][col])) {
                    if (this.edgeRules[tag][3] == 0) {
                      boolean sameLeft = false;
                      if (col > 0) {
                        if (this.terrain[row][col - 1] == this.terrain[row][col]) {
                          sameLeft = true;
                        }

                        if (sameLeft && (this.terrain[row + 1][col - 1] == this.edgeRules[tag][1] || -1 == this.edgeRules[tag][1] && this.terrain[row + 1][col - 1] != this.terrain[row][col])) {
                          // edgePieces[1][1] - edgePieces[7][1] is 24 - 12 = 12, so the lower corner pieces
                          // sit in the bottom half of the cell.
                          d.drawClippedImage(this.edgeRules[tag][2], col * 24 - this.scrollX, row * 24 + edgePieces[1][1] - edgePieces[7][1] - this.scrollY, edgePieces[7][0], edgePieces[7][1], edgePieces[7][2], edgePieces[7][3]);
                        }
                      }

                      boolean sameRight = false;
                      if (col < this.terrain[0].length - 1) {
                        if (this.terrain[row][col + 1] == this.terrain[row][col]) {
                          sameRight = true;
                        }

                        if (sameRight && (this.terrain[row + 1][col + 1] == this.edgeRules[tag][1] || -1 == this.edgeRules[tag][1] && this.terrain[row + 1][col + 1] != this.terrain[row][col])) {
                          d.drawClippedImage(this.edgeRules[tag][2], (col + 1) * 24 - edgePieces[6][0] - this.scrollX, row * 24 + edgePieces[1][1] - edgePieces[6][1] - this.scrollY, edgePieces[6][0], edgePieces[6][1], edgePieces[6][2], edgePieces[6][3]);
                        }
                      }
                    }
                  } else {
                    d.drawClippedImage(this.edgeRules[tag][2], col * 24 - this.scrollX, (row + 1) * 24 - edgePieces[2][1] - this.scrollY, edgePieces[2][0], edgePieces[2][1], edgePieces[2][2], edgePieces[2][3]);
                  }
                }

                // Side strips and outer corners are drawn only for rules of type 0.
                if (this.edgeRules[tag][3] == 0) {
                  // Left strip when the left neighbour triggers.
                  if (col > 0 && (this.terrain[row][col - 1] == this.edgeRules[tag][1] || -1 == this.edgeRules[tag][1] && this.terrain[row][col - 1] != this.terrain[row][col])) {
                    d.drawClippedImage(this.edgeRules[tag][2], col * 24 - this.scrollX, row * 24 - this.scrollY, edgePieces[3][0], edgePieces[3][1], edgePieces[3][2], edgePieces[3][3]);
                  }

                  if (col < this.terrain[0].length - 1 && (this.terrain[row][col + 1] == this.edgeRules[tag][1] || -1 == this.edgeRules[tag][1] && this.terrain[row][col + 1] != this.terrain[row][col])) {
                    d.drawClippedImage(this.edgeRules[tag][2], (col + 1) * 24 - edgePieces[1][0] - this.scrollX, row * 24 - this.scrollY, edgePieces[1][0], edgePieces[1][1], edgePieces[1][2], edgePieces[1][3]);
                  }

                  // Outer corners, only for rules that trigger on any different terrain, where
                  // both the side and the vertical neighbour differ.
                  if (-1 == this.edgeRules[tag][1]) {
                    if (row > 0) {
                      if (col > 0 && this.terrain[row][col - 1] != this.terrain[row][col] && this.terrain[row - 1][col] != this.terrain[row][col]) {
                        d.drawClippedImage(this.edgeRules[tag][2], col * 24 - this.scrollX, row * 24 - this.scrollY, edgePieces[4][0], edgePieces[4][1], edgePieces[4][2], edgePieces[4][3]);
                      }

                      if (col < this.terrain[0].length - 1 && this.terrain[row][col + 1] != this.terrain[row][col] && this.terrain[row - 1][col] != this.terrain[row][col]) {
                        d.drawClippedImage(this.edgeRules[tag][2], (col + 1) * 24 - edgePieces[5][0] - this.scrollX, row * 24 - this.scrollY, edgePieces[5][0], edgePieces[5][1], edgePieces[5][2], edgePieces[5][3]);
                      }
                    }

                    if (row < this.terrain.length - 1) {
                      if (col > 0 && this.terrain[row][col - 1] != this.terrain[row][col] && this.terrain[row + 1][col] != this.terrain[row][col]) {
                        d.drawClippedImage(this.edgeRules[tag][2], col * 24 - this.scrollX, row * 24 + edgePieces[1][1] - edgePieces[7][1] - this.scrollY, edgePieces[7][0], edgePieces[7][1], edgePieces[7][2], edgePieces[7][3]);
                      }

                      if (col < this.terrain[0].length - 1 && this.terrain[row][col + 1] != this.terrain[row][col] && this.terrain[row + 1][col] != this.terrain[row][col]) {
                        d.drawClippedImage(this.edgeRules[tag][2], (col + 1) * 24 - edgePieces[6][0] - this.scrollX, row * 24 + edgePieces[1][1] - edgePieces[6][1] - this.scrollY, edgePieces[6][0], edgePieces[6][1], edgePieces[6][2], edgePieces[6][3]);
                      }
                    }
                  }
                }
              }
            }
          }
        }

        // decorationPos[tag] lists pixel positions. decorationInfo[tag] gives the size in [2] and [3], and
        // the offsets into image 40 in [0] and [1].
        for (int tag = 0; tag < this.decorationPos.length; ++tag) {
          // Each decoration kind draws all its positions with the same cell of image 40.
          for (int k = 0; k < this.decorationPos[tag].length; ++k) {
            d.drawClippedImage(40, this.decorationPos[tag][k][0] - this.scrollX, this.decorationPos[tag][k][1] - this.scrollY, this.decorationInfo[tag][2], this.decorationInfo[tag][3], this.decorationInfo[tag][0], this.decorationInfo[tag][1]);
          }
        }

        // Reach layers are drawn before the units so units cover them: layer 1 while choosing a
        // walk, layer 3 while aiming an attack or a spell.
        switch (this.mode) {
          case 6:
          case 9:
          case 12:
            switch (this.animState) {
              case 4:
                drawLayer(d, (byte) 1);
                break;
              case 7:
              case 11:
                drawLayer(d, (byte) 3);
                break;
            }
        }

        // This is the size of one cell in unit sheet 4. unitSheetCells[0] is the number of columns and
        // unitSheetCells[1] the number of rows.
        int cellW = d.getImageWidth(4) / this.unitSheetCells[0];
        int cellH = d.getImageHeight(4) / this.unitSheetCells[1];

        // Sides are drawn in the order players, enemies, allies, so later sides cover earlier ones
        // where sprites overlap.
        for (int side = 0; side < 3; side++) {
          // blink period in milliseconds, faster for the side that is acting
          int period = 1980;

          switch (side) {
            case 0:
              units = this.playerUnits;

              if (this.mode == 6) {
                period = 1000;
              }
              break;
            case 1:
              units = this.enemyUnits;

              if (this.mode == 12) {
                period = 1000;
              }
              break;
            case 2:
              units = this.allyUnits;

              if (this.mode == 9) {
                period = 1000;
              }
              break;
          }

          // Also turns falling units into removed ones, so this paint is where state 3 ends.
          for (int k = 0; k < units.length; k++) {
            // actionState 3 becomes 4 after 10 ticks from hitTick, or at once in mode 7. A unit with
            // actionState 4 is no longer drawn. A unit with actionState 3 is drawn only on odd ticks, so it
            // blinks.
            if ((units[k].actionState == 3) && ((this.mode == 7) || (this.tick - this.hitTick > 10))) {
              units[k].actionState = 4;
              units[k].fallen = true;
            }

            // Skips units off screen, removed or hidden; the 24-pixel margin still draws units
            // partly on screen.
            if (((units[k].posX - this.scrollX + 24) > 0) && ((units[k].posY - this.scrollY + 24) > 0) && ((units[k].posX - this.scrollX) < this.screenWidth) && ((units[k].posY - this.scrollY) < this.screenHeight) && (units[k].actionState != 4) && (units[k].state != -2) && (units[k].state != -1) && ((units[k].actionState != 3) || ((this.tick % 2) != 0))) {
              // Horizontal offset for a unit that is being hit.
              int shake = 0;

              // Units hit by the current action shake for 6 ticks after actionStart. Over elapsed
              // ticks 0 to 5 the offset runs 0, 0, 2, 2, 0, 0. targetSides is matched against
              // side.
              if (((this.animState == 8) || (this.animState == 12)) && (this.targetSides != null)) {
                for (int j = 0; j < this.targetSides.length; j++) {
                  if ((this.targetSides[j] == units[k].side) && (k == this.targetIds[j]) && ((this.tick - this.actionStart) < 6)) {
                    shake = ((this.tick - this.actionStart) / 2) % 2 * 2;
                    break;
                  }
                }
              }

              // The clip may have been narrowed by the previous unit's overlay.
              d.setClip(0, 0, this.screenWidth, this.screenHeight);
              // Image 41 is drawn under each unit's sprite.
              d.drawImage(41, units[k].posX - this.scrollX + shake, units[k].posY - this.scrollY);

              // The unit's cell in the sprite sheet.
              byte frame = this.unitInfo[units[k].kind][1];
              // The time-based blink swaps images 4 and 5 and moves the sprite down 1 px during
              // the second half of each period: 1000 ms for the side that is acting, 1980 ms for
              // the others.
              d.drawClippedImage(System.currentTimeMillis() % period > period / 2 ? 4 : 5, units[k].posX - this.scrollX + shake, units[k].posY - this.scrollY + (System.currentTimeMillis() % period > period / 2 ? 0 : 1), cellW, cellH, -(frame % this.unitSheetCells[0]) * cellW, -(frame / this.unitSheetCells[0]) * cellH);

              // The terrain's overlay image (terrainInfo[3]) goes over the unit, aligned with the
              // cell bottom plus 1 px.
              if (this.terrainInfo[this.terrain[units[k].posY / 24][units[k].posX / 24]][3] != -1) {
                d.setClip(0, 0, this.screenWidth, this.screenHeight);
                d.drawImage(this.terrainInfo[this.terrain[units[k].posY / 24][units[k].posX / 24]][3], units[k].posX - this.scrollX, units[k].posY - this.scrollY + (24 - d.getImageHeight(this.terrainInfo[this.terrain[units[k].posY / 24][units[k].posX / 24]][3]) + 1));
              }

              // Units that are done this turn get image 7 in their lower right.
              if (units[k].actionState == 2) {
                d.drawImage(7, units[k].posX - this.scrollX + 19, units[k].posY - this.scrollY + 16);
              }

              // Disabled units show the first 10x13 icon of image 23. Otherwise a boost shows an
              // icon for each of defence and strength that is above the level's base.
              if (units[k].disabledTurns > 0) {
                d.drawClippedImage(23, units[k].posX - this.scrollX + 17, units[k].posY - this.scrollY, 10, 13, 0, 0);
              } else if (units[k].boostTurns > 0) {
                if (units[k].stats[3] > this.getUnitStats(units[k].kind, units[k].experience / 100)[3]) {
                  d.drawClippedImage(23, units[k].posX - this.scrollX + 17, units[k].posY - this.scrollY, 10, 13, -10, 0);
                }

                if (units[k].stats[2] > this.getUnitStats(units[k].kind, units[k].experience / 100)[2]) {
                  d.drawClippedImage(23, units[k].posX - this.scrollX + 17, units[k].posY - this.scrollY, 8, 13, -20, 0);
                }
              }
            }
          }

          // The actionState 3 marker is drawn in a second pass so it lies over every unit of the side. It
          // slides in over the first 4 ticks and switches between the two halves of image 22 each
          // tick.
          for (int k = 0; k < units.length; k++) {
            if (units[k].actionState == 3) {
              d.drawClippedImage(22, units[k].posX - this.scrollX + (24 - d.getImageWidth(22) / 2) / 2, units[k].posY - this.scrollY - ((this.tick - this.hitTick < 4) ? d.getImageHeight(22) * (this.tick - this.hitTick) / 4 : d.getImageHeight(22)), d.getImageWidth(22) / 2, d.getImageHeight(22), -15 * (this.tick % 2), 0);
            }
          }
        }

        // The cursor is hidden during walks, hit animations and the pause.
        if (!(this.animState == 5 || this.animState == 8 || this.animState == 12 || this.game.state == 6)) {
          drawLayer(d, (byte) 0);
        }

        // targetUnits defaults to the enemies; the enemy turn uses the players instead.
        PlayerData[] targetUnits = this.enemyUnits;

        switch (this.mode) {
          case 6:
            units = this.playerUnits;
            break;
          case 9:
            units = this.allyUnits;
            break;
          case 12:
            units = this.enemyUnits;
            targetUnits = this.playerUnits;
            break;
        }

        // Popups and panels draw over the whole screen.
        d.setClip(0, 0, this.screenWidth, this.screenHeight);

        switch (this.mode) {
          case 3:
          case 18:
            // The opening popup (3) and the stage end text (18).
            new BattlePopupRenderer().drawPopup(d, (byte) 0, this);
            break;
          case 4:
          case 5:
          case 6:
          case 9:
          case 12: {
            // Markers of the unit under the cursor, -1 for none.
            byte campId = -1;
            byte blockId = -1;

            // campMap and enemyMap hold the unit index in a cell, or -1 for none. In campMap, 16
            // and up means ally index + 16 and below 16 means a player. enemyMap holds enemies.
            if (this.campMap[this.posY / 24][this.posX / 24] > -1) {
              campId = this.campMap[this.posY / 24][this.posX / 24];
            }

            if (this.enemyMap[this.posY / 24][this.posX / 24] > -1) {
              blockId = this.enemyMap[this.posY / 24][this.posX / 24];
            }

            // What is drawn over the map depends on the step of the turn.
            switch (this.animState) {
              case 0:
                if (this.animState == 14) {
                  break;
                }

                // A unit under the cursor shows its panel, and its move range while key 0 is held.
                if ((campId > -1) || (blockId > -1)) {
                  int j = 0;

                  // An enemy marker wins over a player or ally marker on the same cell.
                  if (blockId > -1) {
                    targetUnits = this.enemyUnits;
                    j = blockId;
                  } else if (campId > -1) {
                    if (campId >= 16) {
                      targetUnits = this.allyUnits;
                      j = campId - 16;
                    } else {
                      targetUnits = this.playerUnits;
                      j = campId;
                    }
                  }

                  if (this.heldKey == Canvas.KEY_NUM0) {
                    if (this.reachMap == null) {
                      // The range is built once and kept until the key release clears reachMap
                      // (onKeyReleased with animState 0).
                      this.highlightRange(new int[]{this.posX / 24, this.posY / 24}, (byte) targetUnits[j].stats[4], (byte) 1, targetUnits[j].side);
                    }

                    drawLayer(d, (byte) 1);
                  }

                  // A -1 index makes drawUnitPanels leave that panel out.
                  drawUnitPanels(d, campId, (campId >= 16) ? (byte) 2 : (byte) 0, blockId, (byte) 1);
                } else if (this.tick > this.lastInputTick + 25 && this.game.state != 6) {
                  byte bonus = this.terrainInfo[this.terrain[this.posY / 24][this.posX / 24]][1];

                  d.setClip(0, 0, this.screenWidth, this.screenHeight);
                  UiPainter.drawFrame(d, 0, this.screenHeight - 42, 82, 42);
                  d.drawClippedImage(28, 9, this.screenHeight - 42 + 9, 24, 24, -24 * (this.terrainInfo[this.terrain[this.posY / 24][this.posX / 24]][2] % this.terrainSheetCells[0]), -24 * (this.terrainInfo[this.terrain[this.posY / 24][this.posX / 24]][2] / this.terrainSheetCells[0]));
                  this.game.font.drawText(d, 36, this.screenHeight - 42 + 6, this.terrainNames[this.terrain[this.posY / 24][this.posX / 24]]);
                  // The bonus shows as "+10%" or "-10%", and a zero bonus as "00%".
                  this.game.font.drawText(d, 36, this.screenHeight - 42 + 20, new StringBuffer(String.valueOf(bonus != 0 ? bonus <= 0 ? new StringBuffer().append(bonus).toString() : new StringBuffer("+").append(bonus).toString() : "00")).append("%").toString());
                } else if (this.game.tutorial == 1 && this.mode == 6 && this.game.state != 6) {
                  d.setClip(0, 0, this.screenWidth, this.screenHeight);
                  UiPainter.drawFrame(d, 0, this.screenHeight - 40, 70, 40);
                  this.game.font.drawText(d, 9, this.screenHeight - 31 - 3, "#：确定");
                  this.game.font.drawText(d, 9, this.screenHeight - 31 + 9, "*：菜单");
                }
                break;
              case 3:
              case 6:
                // The ring states show the panel of any unit under the cursor.
                if (campId > -1 || blockId > -1) {
                  drawUnitPanels(d, campId, (campId >= 16) ? (byte) 2 : (byte) 0, blockId, (byte) 1);
                }

                // The ring popup is drawn only on the players' turn.
                if (this.mode == 6) {
                  new BattlePopupRenderer().drawPopup(d, (byte) 12, this);
                }
                break;
              case 4:
                if (this.game.tutorial == 1 && this.mode == 6 && this.game.state != 6) {
                  d.setClip(0, 0, this.screenWidth, this.screenHeight);
                  UiPainter.drawFrame(d, 0, this.screenHeight - 40, 70, 40);
                  this.game.font.drawText(d, 9, this.screenHeight - 31 - 3, "#：确定");
                  this.game.font.drawText(d, 9, this.screenHeight - 31 + 9, "0：返回");
                }
                break;
              case 5: {
                // Each tick moves the unit one entry along walkPath. Step 1 uses entry 0, and
                // each entry holds cell coordinates that are scaled by 24.
                int step = this.tick - this.actionStart;

                // Steps before the first and after the last entry leave the unit where it is;
                // updateTurn sets the final cell.
                if (step - 1 >= 0 && step - 1 < this.walkPath.length) {
                  units[this.selected].posX = this.walkPath[step - 1][0] * 24;
                  units[this.selected].posY = this.walkPath[step - 1][1] * 24;
                  this.moveCursor(new int[]{units[this.selected].posX, units[this.selected].posY});
                }
                break;
              }
              case 7:
              case 11: {
                // The unit under the aim cursor, if any, and its side id.
                byte targetIndex = -1;
                byte targetSide = 0;

                // An acting unit of side 1 finds its target in campMap. In state 11, enemyMap
                // overrides that with a unit of its own side. Its own panel is passed second.
                if (units[this.selected].side == 1) {
                  if (this.campMap[this.posY / 24][this.posX / 24] != -1) {
                    targetSide = (byte) ((targetIndex = this.campMap[this.posY / 24][this.posX / 24]) >= 16 ? 2 : 0);
                  }

                  if (this.animState == 11 && this.enemyMap[this.posY / 24][this.posX / 24] != -1) {
                    targetIndex = this.enemyMap[this.posY / 24][this.posX / 24];
                    targetSide = 1;
                  }

                  drawUnitPanels(d, targetIndex, targetSide, this.selected, units[this.selected].side);
                  break;
                }

                // Players and allies aim at enemies, taken from enemyMap.
                if (this.enemyMap[this.posY / 24][this.posX / 24] > -1) {
                  targetIndex = this.enemyMap[this.posY / 24][this.posX / 24];
                  targetSide = 1;
                }

                // Spell aiming (11) may also point at a player or ally, taken from campMap.
                if (this.animState == 11 && this.campMap[this.posY / 24][this.posX / 24] > -1) {
                  targetSide = (byte) ((targetIndex = this.campMap[this.posY / 24][this.posX / 24]) >= 16 ? 2 : 0);
                }

                // Ally indices are passed with 16 added so that drawUnitPanels picks allyUnits.
                drawUnitPanels(d, this.selected + (units[this.selected].side == 2 ? 16 : 0), units[this.selected].side, targetIndex, targetSide);
                break;
              }
              case 8:
              case 12: {
                // The animation played on each target.
                int animId = 0;

                if (this.animState == 8) {
                  // State 8 takes the animation from the class table. State 12 takes it from the
                  // spell entry at learnedSpells[anim].
                  animId = this.classStats[this.unitInfo[units[this.selected].kind][0]][6];
                } else if (this.learnedSpells != null) {
                  animId = this.spellData[this.learnedSpells[this.anim]][3];
                }

                // Each target plays its own copy of the animation on its cell.
                for (int j = 0; j < this.targetSides.length; j++) {
                  switch (this.targetSides[j]) {
                    case 0:
                      targetUnits = this.playerUnits;
                      break;
                    case 1:
                      targetUnits = this.enemyUnits;
                      break;
                    case 2:
                      targetUnits = this.allyUnits;
                      break;
                    default:
                      break;
                  }

                  // Draws this tick's frame and returns the animation's length in ticks.
                  int duration = this.playUnitAnimation(d, animId, targetUnits[this.targetIds[j]].posX, targetUnits[this.targetIds[j]].posY);

                  // After the animation length plus one tick, the number rises 1 px per tick. At 7
                  // ticks past the length, the cursor returns, animationDone is set and the loop ends.
                  // With a length of 10, it shows from tick 12 to 17.
                  if (this.tick - this.actionStart > duration + 1) {
                    String s;
                    // Positive values are healing, negative ones damage.
                    if (this.damageValues[j] > 0) {
                      s = new StringBuffer("+").append(this.damageValues[j]).toString();
                    } else if (this.damageValues[j] < 0) {
                      s = new StringBuffer().append(this.damageValues[j]).toString();
                    } else {
                      s = "00";
                    }

                    // Spells that change no health skip the number.
                    if (this.animState != 12 || this.damageValues[j] != 0) {
                      d.setClip(targetUnits[this.targetIds[j]].posX - this.scrollX + 11 - this.game.font.measureText(s) / 2, targetUnits[this.targetIds[j]].posY - this.scrollY - (this.tick - this.actionStart - duration) - 1, this.game.font.measureText(s) + 1 + 1, this.game.font.lineHeight + 1 + 1);

                      // A backing box under the number.
                      d.setARGBColor(-2);

                      d.fillRect(targetUnits[this.targetIds[j]].posX - this.scrollX + 11 - this.game.font.measureText(s) / 2, targetUnits[this.targetIds[j]].posY - this.scrollY - (this.tick - this.actionStart - duration) - 1, this.game.font.measureText(s) + 1 + 1, 12);

                      this.game.font.drawAlignedText(d, targetUnits[this.targetIds[j]].posX - this.scrollX + 12, targetUnits[this.targetIds[j]].posY - this.scrollY - (this.tick - this.actionStart - duration) - 3, s, (byte) 1);
                    }

                    // Targets share actionStart, so the first target to finish ends the loop for
                    // all of them; zero-result spells finish at once.
                    if (this.tick - this.actionStart >= duration + 7 || (this.animState == 12 && this.damageValues[j] == 0)) {
                      this.moveCursor(new int[]{units[this.selected].posX, units[this.selected].posY});
                      this.animationDone = true;
                      break;
                    }
                  }
                }

                // Player-side units always take the right panel and enemies the left.
                if (units[this.selected].side == 1) {
                  drawUnitPanels(d, this.targetIds[0] + (this.targetSides[0] == 2 ? 16 : 0), this.targetSides[0], this.selected, units[this.selected].side);
                  break;
                }
                // Player or ally acting: the actor on the right and the first target on the left.
                drawUnitPanels(d, this.selected + (units[this.selected].side == 2 ? 16 : 0), units[this.selected].side, this.targetIds[0] + (this.targetSides[0] == 2 ? 16 : 0), this.targetSides[0]);
                break;
              }
              case 9:
                new BattlePopupRenderer().drawPopup(d, (byte) 1, this);
                break;
              case 10:
                new BattlePopupRenderer().drawPopup(d, (byte) 2, this);
                break;
              case 13:
                // The status view of targetIds[0].
                this.drawUnitStatus(d);

                if (this.game.state != 6) {
                  d.setClip(0, 0, this.screenWidth, this.screenHeight);
                  // A help box under the 208-high status panel, centred.
                  UiPainter.drawFrame(d, (this.screenWidth - 70) / 2, (208 + this.screenHeight) / 2 - 26, 70, 27);
                  this.game.font.drawAlignedText(d, this.screenWidth / 2, (208 + this.screenHeight) / 2 - 30 + 9, "0：返回", (byte) 1);
                }
                break;
              case 14:
                // The battle menu frame, 14 px per entry.
                UiPainter.drawFrame(d, 0, this.screenHeight - 105, 84, 105);

                for (int k = 0; k < this.battleMenuNames.length; k++) {
                  this.game.font.drawText(d, 10, this.screenHeight - 105 + 10 + 14 * k, this.battleMenuNames[k]);
                }

                // The cursor arrow sits beside the chosen entry.
                d.drawClippedImage(1, 3, this.screenHeight - 105 + 10 + 14 * this.cursor + 3, 6, 10, 0, 0);
                break;
              case 15:
                new BattlePopupRenderer().drawPopup(d, (byte) 3, this);
                break;
              case 17:
                new BattlePopupRenderer().drawPopup(d, (byte) 4, this);
                break;
              case 18:
                new BattlePopupRenderer().drawPopup(d, (byte) 5, this);
                break;
              case 19:
              case 20:
                new BattlePopupRenderer().drawPopup(d, (byte) 6, this);
                break;
              default:
                break;
            }

            // The opening popups show no turn banner.
            if (this.mode == 5 || this.mode == 4) {
              break;
            }
            // The turn banner (popup 7) shows during the first 8 ticks of a turn.
            if (this.tick - this.lastChange > 7 && this.mode != 8 && this.mode != 14 && this.mode != 11) {
              break;
            }
            // Drawn over the map at the start of a turn.
            new BattlePopupRenderer().drawPopup(d, (byte) 7, this);
            break;
          }
          case 7:
          case 10:
          case 13:
            // The end step's popup; the end-of-turn steps run while it is drawn.
            new BattlePopupRenderer().drawPopup(d, (byte) 11, this);
            break;
          case 8:
          case 11:
          case 14:
            // In the banner modes 8, 11 and 14 the test never breaks, so the banner shows
            // throughout.
            if (this.tick - this.lastChange > 7 && this.mode != 8 && this.mode != 14 && this.mode != 11) {
              break;
            }
            new BattlePopupRenderer().drawPopup(d, (byte) 7, this);
            break;
          case 15:
          case 16:
          case 17:
            // Retreat, victory and defeat share popup 8.
            new BattlePopupRenderer().drawPopup(d, (byte) 8, this);
            break;
          case 19:
            new BattlePopupRenderer().drawPopup(d, (byte) 9, this);
            break;
          case 21:
            // The hint popup.
            new BattlePopupRenderer().drawPopup(d, (byte) 13, this);
            break;
          default:
            break;
        }

        // The pause menu goes over everything else.
        if (this.game.state == 6) {
          new BattlePopupRenderer().drawPopup(d, (byte) 10, this);
        }

        // Scrolling is driven from paint each frame in the players' cursor states, so a held key
        // keeps moving the cursor.
        if (this.mode == 6) {
          switch (this.animState) {
            case 0:
            case 4:
            case 7:
            case 11:
              updateScroll();
              return;
            default:
              return;
          }
        }
        return;
      }
    }
  }


    /**
     * Moves the cursor and the camera together by half or whole cells, so the cursor keeps its
     * screen position.
     */
    private void updateScroll() {
        // Any pending movement counts as input and restarts the idle timer.
        if (heldKey != 0 || pressedKey != 0 || pendingMove != 0) {
            lastInputTick = tick;

            // These steps make every nonzero source equal to one value, so the OR in the switch
            // gives that value. pressedKey wins over heldKey, and heldKey wins over
            // pendingMove.
            if (heldKey != 0 && pressedKey != 0 && heldKey != pressedKey) heldKey = pressedKey;
            if (heldKey != 0 && pendingMove != 0 && heldKey != pendingMove) pendingMove = heldKey;
            if (pendingMove != 0 && pressedKey != 0 && pendingMove != pressedKey) pendingMove = pressedKey;
        }

        // After the steps above, every nonzero source holds the same code, so the OR gives that
        // code.
        switch (heldKey | pressedKey | pendingMove) {

            case -3:
            case Canvas.KEY_NUM4: // Left
                // A key held past 7 ticks moves a whole cell at once when the cursor is on the
                // grid; otherwise a half step, finished by pendingMove.
                if (tick - actionStart > 7 && posX % 24 == 0) {
                    posX -= 24;
                    scrollX -= 24;
                } else {
                    posX -= 12;
                    scrollX -= 12;
                }
                // The cursor is clamped at 0 and the camera moves back by the same overshoot: posX
                // -12 becomes 0 and scrollX grows by 12.
                if (posX < 0) {
                    scrollX -= posX;
                    posX = 0;
                }
                // When posX is 12 pixels off the grid, the direction stays in pendingMove so the
                // next call ends the move. For example, 48 goes to 36 now and to 24 next call.
                // This must read pressedKey before the next line clears it.
                pendingMove = posX % 24 == 0 ? 0 : heldKey | pressedKey | pendingMove;
                // pressedKey is a one-shot input, used for a single step.
                pressedKey = 0;
                break;

            case -4:
            case Canvas.KEY_NUM6: // Right
                if (tick - actionStart > 7 && posX % 24 == 0) {
                    posX += 24;
                    scrollX += 24;
                } else {
                    posX += 12;
                    scrollX += 12;
                }
                if (posX > (this.terrain[0].length - 1) * 24) {
                    // The inner assignment clamps posX first, so scrollX moves back by the
                    // overshoot.
                    scrollX -= posX - (posX = (this.terrain[0].length - 1) * 24);
                    posX = (this.terrain[0].length - 1) * 24;
                }
                // A half step off the grid leaves the direction in pendingMove.
                pendingMove = posX % 24 == 0 ? 0 : heldKey | pressedKey | pendingMove;
                pressedKey = 0;
                break;

            case -1:
            case Canvas.KEY_NUM2: // Up
                if (tick - actionStart > 7 && posY % 24 == 0) {
                    posY -= 24;
                    scrollY -= 24;
                } else {
                    posY -= 12;
                    scrollY -= 12;
                }
                if (posY < 0) {
                    scrollY -= posY;
                    posY = 0;
                }
                pendingMove = posY % 24 == 0 ? 0 : heldKey | pressedKey | pendingMove;
                pressedKey = 0;
                break;

            case -2:
            case Canvas.KEY_NUM8: // Down
                if (tick - actionStart > 7 && posY % 24 == 0) {
                    posY += 24;
                    scrollY += 24;
                } else {
                    posY += 12;
                    scrollY += 12;
                }
                if (posY > (this.terrain.length - 1) * 24) {
                    scrollY -= posY - (this.terrain.length - 1) * 24;
                    posY = (this.terrain.length - 1) * 24;
                }
                pendingMove = posY % 24 == 0 ? 0 : heldKey | pressedKey | pendingMove;
                pressedKey = 0;
                break;

            case 0:
                // After 3 idle ticks a cursor left off the grid snaps back to its cell's left or
                // top edge: 36 becomes 24.
                if (tick - lastInputTick > 3) {
                    if (posX % 24 != 0) {
                        scrollX -= posX % 24;
                        posX -= posX % 24;
                    }
                    if (posY % 24 != 0) {
                        scrollY -= posY % 24;
                        posY -= posY % 24;
                    }
                }
                break;

            // Unknown codes drop the one-shot and continued moves but leave heldKey as it is.
            default:
                // pendingMove is dropped along with the one-shot move.
                pressedKey = 0;
                pendingMove = 0;
                break;
        }
    }

    /**
     * Draws one tick of the action animation, aimed at (x, y). Returns the animation
     * length in ticks: the frame count, or 2 when animation is negative. Frame t is tick - actionStart
     * - 1. The sprite is a horizontal strip, and a negative source x picks the frame.
     */
    public final int playUnitAnimation(SpriteDrawer drawer, int animation, int x, int y) {
        // A negative id draws nothing.
        if (animation < 0) return 2;

        // Each animation id gives its image and, below, its drawing style.
        byte sprite = this.animationImages[animation];
        int width = drawer.getImageWidth(sprite);
        int height = drawer.getImageHeight(sprite);
        PlayerData[] list = playerUnits;
        // The actor array for the styles that fly from the actor to the target (12, 13 and 14).
        switch (actingSide) {
            case 1:
                list = enemyUnits;
                break;
            case 2:
                list = allyUnits;
                break;
        }

        // Frame t is tick - actionStart - 1, so the first drawn frame is 0.
        switch (animationTypes[animation]) {
            case 6:
                // Styles 6, 7, 8, 10 and 11 are strips of 6, 7, 9, 10 and 5 frames, centred across
                // the cell and resting on its bottom; style 11 is centred vertically.
                drawer.drawClippedImage(sprite, x - scrollX - (width / 6 - 24) / 2, y - scrollY - (height - 24),
                        width / 6,
                        height,
                        -width / 6 * ((tick - actionStart - 1) / 1), 0);
                return 6;
            case 7:
                drawer.drawClippedImage(sprite, x - scrollX - (width / 7 - 24) / 2, y - scrollY - (height - 24),
                        width / 7,
                        height,
                        -width / 7 * ((tick - actionStart - 1) / 1), 0);
                return 7;
            case 8:
                drawer.drawClippedImage(sprite, x - scrollX - (width / 9 - 24) / 2, y - scrollY - (height - 24),
                        width / 9,
                        height,
                        -width / 9 * ((tick - actionStart - 1) / 1), 0);
                return 9;
            case 9:
                // Style 9 plays 3 frames, three times over 9 ticks, each group at its own offset:
                // (5, -8), then (-5, -3), then (5, 2).
                if (tick - actionStart > 9) return 9;
                drawer.drawClippedImage(sprite, x - scrollX + ((tick - actionStart - 1) / 3 == 0 ? 5 : (tick - actionStart - 1) / 3 == 2 ? 5 : -5),
                        y - scrollY + ((tick - actionStart - 1) / 3 == 0 ? -8 : (tick - actionStart - 1) / 3 == 2 ? 2 : -3),
                        width / 3,
                        height,
                        -width / 3 * ((tick - actionStart - 1) % 3), 0);
                return 9;
            case 10:
                drawer.drawClippedImage(sprite, x - scrollX - (width / 10 - 24) / 2, y - scrollY - (height - 24),
                        width / 10,
                        height,
                        -width / 10 * ((tick - actionStart - 1) / 1), 0);
                return 10;
            case 11:
                drawer.drawClippedImage(sprite, x - scrollX - (width / 5 - 24) / 2, y - scrollY - (height - 24) / 2,
                        width / 5,
                        height,
                        -width / 5 * ((tick - actionStart - 1) / 1), 0);
                return 5;
            case 12:
                // dx and dy point from the acting unit, picked from the side list by actingSide, to
                // the target.
                int dx = x - list[selected].posX;
                // Offset from the actor to the target, used for the flight.
                int dy = y - list[selected].posY;
                // Lasts 9 ticks.
                if (tick - actionStart > 9) return 9;
                // The first 5 ticks fly frame 0 from the actor to the target, raised 5, 10 and 5
                // px in the middle steps; then frames 1 and 2 play at the target for 2 ticks each.
                if (tick - actionStart - 1 < 5) {
                    drawer.drawClippedImage(sprite, list[selected].posX - scrollX + dx * (tick - actionStart - 1) / 5, list[selected].posY - scrollY + dy * (tick - actionStart - 1) / 5 - (height - 24) / 2 - ((tick - actionStart - 1 == 1 || tick - actionStart - 1 == 3) ? 5 : (tick - actionStart - 1 == 2) ? 10 : 0),
                            width / 3,
                            height,
                            0, 0);
                } else {
                    drawer.drawClippedImage(sprite, x - scrollX - (width / 3 - 24) / 2, y - scrollY - (height - 24) / 2,
                            width / 3,
                            height,
                            -width / 3 * ((tick - actionStart - 1 - 5) / 2 + 1), 0);
                }
                return 9;
            case 13:
                dx = x - list[selected].posX;
                dy = y - list[selected].posY;
                // upper means the flight is mostly vertical.
                boolean upper = Math.abs(dy) > Math.abs(dx);
                // Lasts 12 ticks.
                if (tick - actionStart > 12) return 12;
                // Downward or leftward flights use the flipped draw. Other directions
                // use the plain clipped draw with the same frames.
                if (upper && dy > 0 || !upper && dx < 0) {
                    // The first 6 ticks fly frame 7 (vertical) or 0 (horizontal) towards the
                    // target; then frames 8 to 13 or 1 to 6 play at the target.
                    if (tick - actionStart - 1 < 6) {
                        drawer.drawFlippedImage(sprite, list[selected].posX - scrollX + dx * (tick - actionStart - 1) / 6 - (width / 14 - 24) / 2, list[selected].posY - scrollY + dy * (tick - actionStart - 1) / 6 - (height - 24) / 2,
                                width / 14,
                                height,
                                -width / 14 * (upper ? 7 : 0), 0, upper ? 16384 : 8192);
                    } else {
                        drawer.drawFlippedImage(sprite, x - scrollX - (width / 14 - 24) / 2, y - scrollY - (height - 24) / 2,
                                width / 14,
                                height,
                                -width / 14 * (tick - actionStart - 1 - 6 + (upper ? 8 : 1)), 0, upper ? 16384 : 8192);
                    }
                } else {
                    if (tick - actionStart - 1 < 6) {
                        drawer.drawClippedImage(sprite, list[selected].posX - scrollX + dx * (tick - actionStart - 1) / 6 - (width / 14 - 24) / 2, list[selected].posY - scrollY + dy * (tick - actionStart - 1) / 6 - (height - 24) / 2,
                                width / 14,
                                height,
                                -width / 14 * (upper ? 7 : 0), 0);
                    } else {
                        drawer.drawClippedImage(sprite, x - scrollX - (width / 14 - 24) / 2, y - scrollY - (height - 24) / 2,
                                width / 14,
                                height,
                                -width / 14 * (tick - actionStart - 1 - 6 + (upper ? 8 : 1)), 0);
                    }
                }
                // The cursor, and so the camera, follows the flight and then stays on the target.
                if (tick - actionStart - 1 < 6) {
                    moveCursor(new int[]{list[selected].posX + dx * (tick - actionStart - 1) / 6, list[selected].posY + dy * (tick - actionStart - 1) / 6 - (height - 24) / 2});
                } else {
                    moveCursor(new int[]{x, y});
                }
                return 12;
            case 14:
                dx = x - list[selected].posX;
                dy = y - list[selected].posY;
                // Style 14 lasts 10 ticks.
                if (tick - actionStart > 10) return 10;
                // 5 frames play at the target, then the last frame slides back towards the actor
                // by a fifth of the offset per tick.
                if (tick - actionStart - 1 < 5) {
                    drawer.drawClippedImage(sprite, x - scrollX - (width / 5 - 24) / 2, y - scrollY - (height - 24),
                            width / 5,
                            height,
                            -width / 5 * (tick - actionStart - 1), 0);
                } else {
                    drawer.drawClippedImage(sprite, x - scrollX - (width / 5 - 24) / 2 - dx * (tick - actionStart - 1 - 5) / 5, y - scrollY - dy * (tick - actionStart - 1 - 5) / 5 - (height - 24),
                            width / 5,
                            height,
                            -width / 5 * (4), 0);
                }
                return 10;
        }
        // Unknown styles draw nothing and last 6 ticks.
        return 6;
    }

    /**
     * The first unit goes in the right half and the second in the left. An index of -1 leaves its
     * panel out. With two panels each is clipped to 88x59 so they do not overlap, while a lone
     * panel draws without that clip.
     */
    private void drawUnitPanels(SpriteDrawer drawer, int attackerIndex, byte attackerSide, int targetIndex, byte targetSide) {
        int width = drawer.getImageWidth(4) / this.unitSheetCells[0];
        int height = drawer.getImageHeight(4) / this.unitSheetCells[1];
        // Panels sit in the bottom 59 px, with frames starting 10 px higher.
        int top = this.screenHeight - 59;
        if (attackerIndex > -1) {
            int left = this.screenWidth / 2;
            // The clip keeps this panel's drawing inside its own half when both panels show.
            if (targetIndex > -1) {
                drawer.setClip(left, top, 88, 59);
            } else {
                drawer.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            // indices from 16 up refer to allied units
            PlayerData[] list = attackerSide == 1 ? enemyUnits : (attackerIndex >= 16 ? allyUnits : playerUnits);
            // For side 1 the index is the enemy index; otherwise 16 and up means ally index plus
            // 16.
            int kind = list[attackerSide == 1 ? attackerIndex : (attackerIndex >= 16 ? attackerIndex - 16 : attackerIndex)].kind;
            // The portrait reuses the unit's sprite cell.
            byte portrait = this.unitInfo[kind][1];
            UiPainter.drawFrame(drawer, left - 2, top - 10, 90, 69);
            // The title strip is the top half of a 72x13 area in image 3; the second panel uses
            // the bottom half.
            drawer.drawClippedImage(3, left + 7, top - 2 - 10, 72, 13, -37, 0);

            // Portrait cell in image 4 is a grid unitSheetCells[0] wide. For example, with 4 columns,
            // cell 6 is column 2, row 1.
            drawer.drawClippedImage(4, left + 47 + 8, top + 13 - 10, width, height, -(portrait % this.unitSheetCells[0]) * width, -(portrait / this.unitSheetCells[0]) * height);
            // The level is experience / 100.
            game.font.drawText(drawer, left + 8, top, new StringBuffer().append("级:").append(list[attackerSide == 1 ? attackerIndex : (attackerIndex >= 16 ? attackerIndex - 16 : attackerIndex)].experience / 100).toString());
            game.font.drawText(drawer, left + 8, top + 12, new StringBuffer().append("命:").append(list[attackerSide == 1 ? attackerIndex : (attackerIndex >= 16 ? attackerIndex - 16 : attackerIndex)].health).toString());
            game.font.drawText(drawer, left + 8, top + 24, new StringBuffer().append("法:").append(list[attackerSide == 1 ? attackerIndex : (attackerIndex >= 16 ? attackerIndex - 16 : attackerIndex)].mana).toString());

            game.font.drawAlignedText(drawer, left + 78, top + 36, this.unitNames[list[attackerSide == 1 ? attackerIndex : (attackerIndex >= 16 ? attackerIndex - 16 : attackerIndex)].kind], (byte) 2);
        }
        // The second panel has the same layout at the left half.
        if (targetIndex > -1) {
            int left = this.screenWidth / 2 - 88;
            if (attackerIndex > -1) {
                drawer.setClip(left, top, 88, 59);
            } else {
                drawer.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            PlayerData[] list = targetSide == 1 ? enemyUnits : (targetIndex >= 16 ? allyUnits : playerUnits);
            int kind = list[targetSide == 1 ? targetIndex : (targetIndex >= 16 ? targetIndex - 16 : targetIndex)].kind;
            byte portrait = this.unitInfo[kind][1];
            UiPainter.drawFrame(drawer, left, top - 10, 90, 69);
            drawer.drawClippedImage(3, left + 8, top - 2 - 10, 72, 13, -37, -13);
            drawer.drawClippedImage(4, left + 47 + 8, top + 13 - 10, width, height, -(portrait % this.unitSheetCells[0]) * width, -(portrait / this.unitSheetCells[0]) * height);
            game.font.drawText(drawer, left + 10, top, new StringBuffer().append("级:").append(list[targetSide == 1 ? targetIndex : (targetIndex >= 16 ? targetIndex - 16 : targetIndex)].experience / 100).toString());
            game.font.drawText(drawer, left + 10, top + 12, new StringBuffer().append("命:").append(list[targetSide == 1 ? targetIndex : (targetIndex >= 16 ? targetIndex - 16 : targetIndex)].health).toString());
            game.font.drawText(drawer, left + 10, top + 24, new StringBuffer().append("法:").append(list[targetSide == 1 ? targetIndex : (targetIndex >= 16 ? targetIndex - 16 : targetIndex)].mana).toString());

            game.font.drawAlignedText(drawer, left + 78, top + 36, this.unitNames[list[targetSide == 1 ? targetIndex : (targetIndex >= 16 ? targetIndex - 16 : targetIndex)].kind], (byte) 2);
        }
    }

    /**
     * Layer 0 is the cursor; layers 1, 3, 4 and 5 draw the reach window with image 37.
     */
    private void drawLayer(SpriteDrawer drawer, byte layer) {
        drawer.setClip(0, 0, this.screenWidth, this.screenHeight);
        // How far the corner brackets move outwards while pulsing.
        int spread = 0;
        switch (layer) {
            case 0:
                int x = this.posX - this.scrollX;
                int y = this.posY - this.scrollY;
                // While aiming an attack or a spell the cursor is a framed box over the target
                // cell.
                if (this.animState == 7 || this.animState == 11) {
                    // When the current learnedSpells entry has spellData flag 1, a 2x2-cell area is
                    // marked. Each cell has its own clip so image 37 tiles exactly.
                    if (learnedSpells != null && spellData[learnedSpells[anim]][1] == 1) {
                        // An area spell frames the 2x2 square whose top-left cell is the cursor.
                        drawer.setClip(x - 1, y - 1, 50, 50);
                        drawer.setARGBColor(2013233023);
                        drawer.drawRect(x, y, 48, 48);
                        drawer.setARGBColor(-4521984);
                        drawer.drawRect(x - 1, y - 1, 49, 49);
                        drawer.setARGBColor(-65536);
                        drawer.drawRect(x, y, 47, 47);

                        // Each cell gets its own clip so image 37 shows exactly one cell in each.
                        drawer.setClip(x, y, 24, 24);
                        drawer.drawImage(37, x, y);
                        drawer.setClip(x + 24, y, 24, 24);
                        drawer.drawImage(37, x + 24, y);
                        drawer.setClip(x, y + 24, 24, 24);
                        drawer.drawImage(37, x, y + 24);
                        drawer.setClip(x + 24, y + 24, 24, 24);
                        drawer.drawImage(37, x + 24, y + 24);
                    } else {
                        // A single cell with a two-line frame.
                        drawer.setClip(x, y, 24, 24);
                        drawer.drawImage(37, x, y);
                        drawer.setARGBColor(-4521984);
                        drawer.drawRect(x - 1, y - 1, 24 + 1, 24 + 1);
                        drawer.setARGBColor(-65536);
                        drawer.drawRect(x, y, 24 - 1, 24 - 1);
                    }
                } else {
                    // The idle free cursor pulses: its corners spread 2 px outward for 300 ms of
                    // every 800.
                    if (this.animState == 0 && System.currentTimeMillis() % 800L < 300L) spread = 2;
                    // Each corner bracket is drawn twice: an inner line in this colour, then an
                    // outer line in the next.
                    drawer.setARGBColor(-2);
                    drawer.drawLine(x + 1 - spread, y + 1 - spread, x + 4 - spread, y + 1 - spread);
                    drawer.drawLine(x + 1 - spread, y + 1 - spread, x + 1 - spread, y + 4 - spread);
                    drawer.drawLine(x + 24 - 5 + spread, y + 1 - spread, x + 24 - 2 + spread, y + 1 - spread);
                    drawer.drawLine(x + 24 - 2 + spread, y + 1 - spread, x + 24 - 2 + spread, y + 4 - spread);
                    drawer.drawLine(x + 1 - spread, y + 24 - 5 + spread, x + 1 - spread, y + 24 - 2 + spread);
                    drawer.drawLine(x + 1 - spread, y + 24 - 2 + spread, x + 4 - spread, y + 24 - 2 + spread);
                    drawer.drawLine(x + 24 - 5 + spread, y + 24 - 2 + spread, x + 24 - 2 + spread, y + 24 - 2 + spread);
                    drawer.drawLine(x + 24 - 2 + spread, y + 24 - 5 + spread, x + 24 - 2 + spread, y + 24 - 2 + spread);
                    drawer.setARGBColor(-16573533);
                    drawer.drawLine(x - spread, y - spread, x + 4 - spread, y - spread);
                    drawer.drawLine(x - spread, y - spread, x - spread, y + 4 - spread);
                    drawer.drawLine(x + 24 - 5 + spread, y - spread, x + 24 - 1 + spread, y - spread);
                    drawer.drawLine(x + 24 - 1 + spread, y - spread, x + 24 - 1 + spread, y + 4 - spread);
                    drawer.drawLine(x - spread, y + 24 - 5 + spread, x - spread, y + 24 - 1 + spread);
                    drawer.drawLine(x - spread, y + 24 - 1 + spread, x + 4 - spread, y + 24 - 1 + spread);
                    drawer.drawLine(x + 24 - 5 + spread, y + 24 - 1 + spread, x + 24 - 1 + spread, y + 24 - 1 + spread);
                    drawer.drawLine(x + 24 - 1 + spread, y + 24 - 5 + spread, x + 24 - 1 + spread, y + 24 - 1 + spread);
                }
                return;
            case 1:
            case 3:
            case 4:
            case 5:
                // Nothing is drawn before a reach has been built.
                if (reachMap != null) {
                    // Each column gets its own clip so image 37 shows one cell wide.
                    for (int col = firstColumn; col < firstColumn + reachMap[0].length; col++) {
                        drawer.setClip(col * 24 - scrollX, 0, 24, this.screenHeight);
                        for (int row = firstRow; row < firstRow + reachMap.length; row++) {
                            // Layer 1 marks only cells where enemyMap and campMap are both
                            // negative, and draws them one cell to the left.
                            if (reachMap[row - firstRow][col - firstColumn] >= 0 && (layer != 1 || enemyMap[row][col] < 0 && campMap[row][col] < 0)) {
                                drawer.drawImage(37, col * 24 - scrollX - 24 * (layer == 1 ? 1 : 0), row * 24 - scrollY);
                            }
                        }

                    }

                }
                break;
            // Layer 2 draws nothing.
            case 2:
        }

    }

    /*** 绘制单位详情面板：头像、属性与可用法术列表。 */
    private void drawUnitStatus(SpriteDrawer g) {
        // Covers the whole screen with a solid colour before the panel.
        g.setARGBColor(0xFFD2AA61);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Centres a 176x208 panel and shifts it 10 px down; screenWidth 240 gives an x offset of 32. The
        // translate at the end must undo exactly this amount.
        g.translate((this.screenWidth - 176) / 2, (this.screenHeight - 208) / 2 + 10);
        PlayerData[] units = playerUnits;
        // Needs targetIds and targetSides, set by onAction(0) or ring code 4; without them only
        // the background is drawn.
        if (targetSides != null) {
            if (targetIds != null) {
                // The side of the shown unit picks the array.
                switch (targetSides[0]) {
                    case 0:
                        units = playerUnits;
                        break;
                    case 1:
                        units = enemyUnits;
                        break;
                    case 2:
                        units = allyUnits;
                        break;
                }
                int portraitImage = 4;
                // unitSheetCells holds the portrait sheet's columns and rows; both come from image 4.
                int cellW = g.getImageWidth(portraitImage) / unitSheetCells[0];
                int imageH = g.getImageHeight(portraitImage);
                int cellH = imageH / unitSheetCells[1];
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                // The upper frame holds the portrait and stats, the lower one the spells.
                new UiPainter().drawTitledFrame(g, 0, 0, 176, 95);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                UiPainter.drawFrame(g, 0, 85, 176, 93);
                // The unit's sprite cell doubles as its portrait.
                byte portrait = unitInfo[units[targetIds[0]].kind][1];
                int offsetX = -(portrait % unitSheetCells[0]) * cellW;
                int offsetY = -(portrait / unitSheetCells[0]) * cellH;
                g.drawClippedImage(4, 16, 14, cellW, cellH, offsetX, offsetY);
                // The class gives the class name and the spell list.
                byte unitClass = unitInfo[units[targetIds[0]].kind][0];
                game.font.drawText(g, 47, 14, unitNames[units[targetIds[0]].kind]);
                game.font.drawText(g, 47, 27, classNames[unitClass]);
                game.font.drawText(g, 90, 25, "\u7ea7:");
                game.font.drawText(g, 110, 25, (new StringBuffer()).append(units[targetIds[0]].experience / 100).toString());
                game.font.drawText(g, 130, 25, "\u7ecf:");
                // Experience within the level: 250 shows level 2, 50.
                game.font.drawText(g, 150, 25, (new StringBuffer()).append(units[targetIds[0]].experience % 100).toString());
                game.font.drawText(g, 14, 49, "\u547d:");
                game.font.drawText(g, 34, 49, (new StringBuffer(String.valueOf(units[targetIds[0]].health))).append("/").append(units[targetIds[0]].stats[0]).toString());
                game.font.drawText(g, 103, 49, "\u529b:");
                game.font.drawText(g, 123, 49, (new StringBuffer()).append(units[targetIds[0]].stats[2]).toString());
                game.font.drawText(g, 14, 68, "\u6cd5:");
                game.font.drawText(g, 34, 68, (new StringBuffer(String.valueOf(units[targetIds[0]].mana))).append("/").append(units[targetIds[0]].stats[1]).toString());
                game.font.drawText(g, 103, 68, "\u9632:");
                game.font.drawText(g, 123, 68, (new StringBuffer()).append(units[targetIds[0]].stats[3]).toString());
                game.font.drawAlignedText(g, 88, 100, "- \u6cd5\u672f -", (byte) 1);
                // Counts learned spells as the list goes, so the position within the page is
                // known.
                int learned = 0;
                // Spells are learned at levels from effectThresholds; page anim shows learned
                // spells 6 × anim to 6 × anim + 5.
                for (int t = 0; t < effectThresholds[unitClass].length; t++) {
                    if (units[targetIds[0]].experience / 100 >= effectThresholds[unitClass][t]) {
                        learned++;
                        // 每页显示 6 个法术，两列排列
                        if ((learned - 1) / 6 == anim) {
                            game.font.drawText(g, 18 + 75 * ((learned - 1 - anim * 6) % 2), 115 + 20 * ((learned - 1 - anim * 6) / 2), spellNames[effectIds[unitClass][t]]);
                        }
                    }
                }
                // Arrows show when more pages follow or come before.
                if (anim < (itemCount - 1) / 6) {
                    g.drawClippedImage(1, 170, 144, 6, 10, 0, 0);
                }
                if (anim > 0) {
                    g.drawFlippedImage(1, 0, 144, 6, 10, 0, 0, 8192);
                }
                // Page counter: 7 spells on the first page show "1/2", and no spells show "0/0".
                game.font.drawText(g, 130, 100, (new StringBuffer(String.valueOf(itemCount == 0 ? 0 : anim + 1))).append("/").append((itemCount - 1) / 6 + (itemCount == 0 ? 0 : 1)).toString());
            }
        }
        // Undoes the offset set at the start, which later draws rely on.
        g.translate(-(this.screenWidth - 176) / 2, -(this.screenHeight - 208) / 2 - 10);
    }


    /*** 按当前交互阶段处理确认操作。 */
    private void onAction(byte action) {
        // Runs an action for the acting side: 0 picks at the cursor, 1 runs the ring entry, 2
        // walks, 3 casts, 4 attacks, 5 confirms a spell from the list, 6 runs a battle menu entry.
        PlayerData[] units = this.playerUnits;
        PlayerData[] foes = this.enemyUnits;
        byte[][] ownMap = this.campMap;
        byte[][] foeMap = this.enemyMap;
        // Allies share campMap with the players and fight the enemies, so only the enemy turn
        // swaps the own and foe maps.
        switch (this.mode) {
            case 6:
                this.actingSide = 0;
                break;
            case 12:
                units = this.enemyUnits;
                foes = this.playerUnits;
                ownMap = this.enemyMap;
                foeMap = this.campMap;
                this.actingSide = 1;
                break;
            case 9:
                units = this.allyUnits;
                this.actingSide = 2;
                break;
        }
        // action comes from a key or from playComputerStep.
        switch (action) {
            default:
                break;
            case 1:
                // phase lets key 0 in the aim state go back to this ring.
                this.phase = this.animState;
                this.learnedSpells = null;
                // The old reach is dropped; each code builds its own.
                this.reachMap = null;
                // actionCodes maps the ring position to an action code: 0 move, 1 attack, 2 spell,
                // 3 wait, 4 status.
                switch (this.actionCodes[this.cursor]) {
                    case 0:
                        // Move range, reach mode 1, with the move stat as radius; blocked by the
                        // other side's units.
                        highlightRange(new int[] {units[this.selected].posX / 24, units[this.selected].posY / 24}, (byte) units[this.selected].stats[4], (byte) 1, units[this.selected].side);
                        this.animState = 4;
                        break;
                    case 1:
                        // Attack range comes from attackRangeType, with marker 3.
                        highlightRange(new int[] {units[this.selected].posX / 24, units[this.selected].posY / 24}, attackRangeType(units[this.selected]), (byte) 3, units[this.selected].side);
                        // Aiming an attack.
                        this.animState = 7;
                        // 光标移到范围内第一个目标上
                        boolean found = false;
                        for (int row = 0; row < this.reachMap.length; row++) {
                            for (int col = 0; col < this.reachMap[row].length; col++) {
                                // The cursor jumps to the first foe in reach, row by row.
                                if (this.reachMap[row][col] != -100 && foeMap[this.firstRow + row][this.firstColumn + col] != -1) {
                                    moveCursor(new int[] {(this.firstColumn + col) * 24, (this.firstRow + row) * 24});
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                        break;
                    case 2:
                        // The spell list opens at the top.
                        this.anim = 0;
                        this.cursorRow = 0;
                        this.itemCount = 0;
                        // Two passes: the first counts learned spells to size learnedSpells, and the
                        // second fills it with effect ids in threshold order.
                        for (int t = 0; t < this.effectThresholds[this.unitInfo[units[this.selected].kind][0]].length; t++) {
                            if (units[this.selected].experience / 100 >= this.effectThresholds[this.unitInfo[units[this.selected].kind][0]][t]) {
                                this.itemCount++;
                            }
                        }
                        // Both passes use the same >= test, so the array is filled exactly.
                        this.learnedSpells = new int[this.itemCount];
                        int count = 0;
                        for (int t = 0; t < this.effectThresholds[this.unitInfo[units[this.selected].kind][0]].length; t++) {
                            if (units[this.selected].experience / 100 >= this.effectThresholds[this.unitInfo[units[this.selected].kind][0]][t]) {
                                this.learnedSpells[count] = this.effectIds[this.unitInfo[units[this.selected].kind][0]][t];
                                count++;
                            }
                        }
                        // A new list shows no low-mana notice.
                        this.refusedSpell = -1;
                        this.animState = 10;
                        break;
                    case 3:
                        // Waiting ends the unit's turn.
                        this.animState = 0;
                        // actionState 2 marks the unit as done, and picking requires actionState == 1, so this
                        // unit cannot be picked again.
                        units[this.selected].actionState = 2;
                        // Waiting restores mana, and in a village health as well.
                        rest(units[this.selected]);
                        // This may end the battle or, when nobody is left to act, the players'
                        // turn.
                        updateGameState();
                        break;
                    case 4:
                        // The status view of the acting unit itself.
                        this.targetIds = new byte[] {(byte) this.selected};
                        // side matches targetSides values 0, 1 and 2.
                        this.targetSides = new byte[] {units[this.selected].side};
                        // The spell pages start at the first.
                        this.anim = 0;
                        this.itemCount = 0;
                        for (int t = 0; t < this.effectThresholds[this.unitInfo[units[this.targetIds[0]].kind][0]].length; t++) {
                            if (units[this.targetIds[0]].experience / 100 >= this.effectThresholds[this.unitInfo[units[this.targetIds[0]].kind][0]][t]) {
                                this.itemCount++;
                            }
                        }
                        // The status view; keys close it back to phase.
                        this.animState = 13;
                        break;
                }
                break;
            case 0:
                // Picking the unit under the cursor.
                boolean picked = false;
                switch (this.mode) {
                    default:
                        break;
                    case 12:
                        // On the enemy turn any enemy marker is picked; the readiness check is in
                        // playComputerStep.
                        if (this.enemyMap[this.posY / 24][this.posX / 24] > -1) {
                            picked = true;
                            this.selected = this.enemyMap[this.posY / 24][this.posX / 24];
                        }
                        break;
                    case 9:
                        // Allies are marked with their index plus 16.
                        if (this.campMap[this.posY / 24][this.posX / 24] >= 16) {
                            picked = true;
                            this.selected = this.campMap[this.posY / 24][this.posX / 24] - 16;
                        }
                        break;
                    case 6:
                        // A player unit can be picked only with actionState == 1, state other than -3 and
                        // disabledTurns at or below zero. Values of 16 and up are allies and are excluded
                        // here.
                        if (this.campMap[this.posY / 24][this.posX / 24] != -1 && this.campMap[this.posY / 24][this.posX / 24] < 16 && units[this.campMap[this.posY / 24][this.posX / 24]].actionState == 1 && units[this.campMap[this.posY / 24][this.posX / 24]].state != -3 && units[this.campMap[this.posY / 24][this.posX / 24]].disabledTurns <= 0) {
                            picked = true;
                            this.selected = this.campMap[this.posY / 24][this.posX / 24];
                        }
                        break;
                }
                // A picked unit gets the ring; canReach chooses between the rings with and without
                // attack.
                if (picked) {
                    // canReach also leaves the attack reach in reachMap.
                    if (canReach(units[this.selected])) {
                        this.actionCodes = this.actionMenus[1];
                    } else {
                        this.actionCodes = this.actionMenus[0];
                    }
                    this.cursor = 0;
                    // Set per mode again at the start of every onAction call.
                    this.actingSide = 0;
                    this.animState = 3;
                }
                else if (this.enemyMap[this.posY / 24][this.posX / 24] != -1 || this.campMap[this.posY / 24][this.posX / 24] != -1) {
                    PlayerData[] shown;
                    if (this.enemyMap[this.posY / 24][this.posX / 24] != -1) {
                        this.targetIds = new byte[] {
                            this.enemyMap[this.posY /
                            24][this.posX / 24]};
                        this.targetSides = new byte[] {
                            1};
                        shown = this.enemyUnits;
                    }
                    else if (this.campMap[this.posY / 24][this.posX / 24] >= 16) {
                        this.targetIds = new byte[] {
                            (byte) (this.campMap
                                    [this.posY / 24][this.posX / 24] - 16)};
                        this.targetSides = new byte[] {
                            2};
                        shown = this.allyUnits;
                    }
                    else {
                        this.targetIds = new byte[] {
                            this.campMap[this.posY /
                            24][this.posX / 24]};
                        // A fresh byte array holds 0, which is the players' side.
                        this.targetSides = new byte[1];
                        shown = this.playerUnits;
                    }
                    // The status view starts on its first page.
                    this.anim = 0;
                    this.cursorRow = 0;
                    this.itemCount = 0;
                    // itemCount must be counted with the same >= test that drawUnitStatus uses.
                    // Otherwise the page count and the listed spells disagree.
                    byte unitClass = this.unitInfo[shown[this.targetIds[0]]. kind][0];
                    for (int t = 0; t < this.effectThresholds[unitClass]. length; t++) {
                        if (shown[this.targetIds[0]].experience / 100 >= this.effectThresholds[unitClass][t]) {
                            this.itemCount++;
                        }
                    }
                    // Opens the status view.
                    this.animState = 13;
                }
                break;
            case 2:
                // Cleared first, so the move starts only if buildWalkPath sets walkPath again.
                this.walkPath = null;
                // The target cell must be in the move reach and free of players and allies.
                if (this.posY / 24 - this.firstRow >= 0 && this.posY / 24 - this.firstRow < this.reachMap.length && this.posX / 24 - this.firstColumn >= 0 && this.posX / 24 - this.firstColumn < this.reachMap[0].length && this.reachMap[this.posY / 24 - this.firstRow][this.posX / 24 - this.firstColumn] >= 0 && this.campMap[this.posY / 24][this.posX / 24] < 0) {
                    // ...and free of enemies.
                    if (this.enemyMap[this.posY / 24][this.posX / 24] < 0) {
                        // Traces from the cursor back to the unit through reachMap.
                        buildWalkPath(units[this.selected], new int[] {this.posX, this.posY});
                        // A null path starts no walk.
                        if (this.walkPath != null) {
                            this.walkStartX = units[this.selected].posX;
                            this.walkStartY = units[this.selected].posY;
                            this.animState = 5;
                        }
                    }
                }
                break;
            case 4:
                // The target cell must be in the attack reach and hold a unit of the foe map.
                if (this.posY / 24 - this.firstRow >= 0 && this.posY / 24 - this.firstRow < this.reachMap.length && this.posX / 24 - this.firstColumn >= 0 && this.posX / 24 - this.firstColumn < this.reachMap[0].length && this.reachMap[this.posY / 24 - this.firstRow][this.posX / 24 - this.firstColumn] >= 0 && foeMap[this.posY / 24][this.posX / 24] >= 0) {
                    // An attack always has one target.
                    this.targetIds = new byte[1];
                    this.targetSides = new byte[1];
                    // Flags for landAction, cleared for this action.
                    this.levelUpFlags = new byte[5];
                    // The acting mode decides which array and side the target belongs to.
                    switch (this.mode) {
                        default:
                            break;
                        case 12:
                            if (this.campMap[this.posY / 24][this.posX / 24] >= 16) {
                                this.targetIds[0] = (byte) (this.campMap[this.posY / 24][this.posX / 24] - 16);
                                this.targetSides[0] = 2;
                                foes = this.allyUnits;
                                // actingSide is set again because the array of the foes changes
                                // with the target.
                                this.actingSide = 1;
                            }
                            else {
                                this.targetIds[0] = this.campMap[this.posY / 24][this.posX / 24];
                                this.targetSides[0] = 0;
                                foes = this.playerUnits;
                                this.actingSide = 1;
                            }
                            break;
                        case 6:
                            this.targetIds[0] = this.enemyMap[this.posY / 24][this.posX / 24];
                            this.targetSides[0] = 1;
                            foes = this.enemyUnits;
                            this.actingSide = 0;
                            break;
                        case 9:
                            this.targetIds[0] = this.enemyMap[this.posY / 24][this.posX / 24];
                            this.targetSides[0] = 1;
                            foes = this.enemyUnits;
                            this.actingSide = 2;
                    }
                    // Cleared so landAction waits for paint to finish the hit.
                    this.animationDone = false;
                    this.damageValues = new int[1];
                    // The bonus percent comes from the units around the target cell: two other
                    // friendly units beside it and one of its own give 166 × 75 / 100 - 100 = 24.
                    this.damageValues[0] = attackDamage(foes[this.targetIds[0]], units[this.selected], moveCost(units[this.selected], new int[] {this.posX / 24, this.posY / 24}));
                    // Hit animation; paint draws it and then sets animationDone.
                    this.animState = 8;
                }
                break;
            case 3:
                // inRange counts area cells in reach, hits the units struck, up to four.
                int inRange = 0;
                int hits = 0;
                byte[] hitIds = new byte[4];
                byte[] hitSides = new byte[4];
                int[] hitValues = new int[4];
                // Fresh flags for landAction.
                this.levelUpFlags = new byte[5];
                // Null marks no hit yet; it is tested after the checks.
                this.targetIds = null;
                // No spell was chosen.
                if (this.learnedSpells == null) {
                    break;
                }
                // spellData[1] chooses a single cell (0) or a 2x2 area (1).
                switch (this.spellData[this.learnedSpells[this.anim]][1]) {
                    default:
                        break;
                    case 0:
                        // 单格目标
                        if (this.posY / 24 - this.firstRow >= 0 && this.posY / 24 - this.firstRow < this.reachMap.length && this.posX / 24 - this.firstColumn >= 0 && this.posX / 24 - this.firstColumn < this.reachMap[0].length && this.reachMap[this.posY / 24 - this.firstRow][this.posX / 24 - this.firstColumn] != -100) {
                            // Types 0 and 4 to 9 may hit a foe on the cell and then fall through
                            // to the own-side check, which types 1 to 3 use alone. If both maps
                            // mark the cell, the own unit's entry is the one kept.
                            switch (this.spellData[this.learnedSpells[this.anim]][2]) {
                                case 0:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    // A foe of the caster's side stands here.
                                    if (foeMap[this.posY / 24][this.posX / 24] >= 0) {
                                        this.targetIds = new byte[1];
                                        this.targetSides = new byte[1];
                                        this.damageValues = new int[1];
                                        this.levelUpFlags = new byte[5];
                                        switch (this.mode) {
                                            case 6:
                                            case 9:
                                                this.targetIds[0] = this.enemyMap[this.posY / 24][this.posX / 24];
                                                this.targetSides[0] = 1;
                                                foes = this.enemyUnits;
                                                break;
                                            case 12:
                                                if (this.campMap[this.posY / 24][this.posX / 24] >= 16) {
                                                    this.targetIds[0] = (byte) (this.campMap[this.posY / 24][this.posX / 24] - 16);
                                                    this.targetSides[0] = 2;
                                                    foes = this.allyUnits;
                                                    break;
                                                }

                                                this.targetIds[0] = this.campMap[this.posY / 24][this.posX / 24];
                                                this.targetSides[0] = 0;
                                                foes = this.playerUnits;
                                                break;
                                            default:
                                                break;
                                        }
                                        // With apply false only the amount is computed; landAction
                                        // applies it.
                                        this.damageValues[0] = applyEffect(foes[this.targetIds[0]], units[this.selected], this.spellData[this.learnedSpells[this.anim]], false);
                                    }
                                    // 继续检查己方目标
                                case 1:
                                case 2:
                                case 3:
                                    // A unit of the caster's side stands here.
                                    if (ownMap[this.posY / 24][this.posX / 24] >= 0) {
                                        this.targetIds = new byte[1];
                                        this.targetSides = new byte[1];
                                        this.damageValues = new int[1];
                                        this.levelUpFlags = new byte[5];
                                        switch (this.mode) {
                                            default:
                                                break;
                                            case 6:
                                            case 9:
                                                if (this.campMap[this.posY / 24][this.posX / 24] >= 16) {
                                                    this.targetIds[0] = (byte) (this.campMap[this.posY / 24][this.posX / 24] - 16);
                                                    this.targetSides[0] = 2;
                                                    foes = this.allyUnits;
                                                    break;
                                                }
                                                this.targetIds[0] = this.campMap[this.posY / 24][this.posX / 24];
                                                this.targetSides[0] = 0;
                                                foes = this.playerUnits;
                                                break;
                                            case 12:
                                                this.targetIds[0] = this.enemyMap[this.posY / 24][this.posX / 24];
                                                this.targetSides[0] = 1;
                                                foes = this.enemyUnits;
                                                break;
                                        }
                                        this.damageValues[0] = applyEffect(foes[this.targetIds[0]], units[this.selected], this.spellData[this.learnedSpells[this.anim]], false);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // targetIds was nulled before the switch, so it is non-null only if an
                            // effect was applied.
                            if (this.targetIds != null) {
                                // Spell animation; landAction applies it once paint is done.
                                this.animationDone = false;
                                this.animState = 12;
                            }
                        }
                        break;
                    case 1:
                        // 2x2 范围目标：光标格及其右、下、右下三格
                        int cellX = this.posX / 24;
                        int cellY = this.posY / 24;
                        // The four cells are the cursor cell, the one below, the one to the right
                        // and the one below-right.
                        for (int corner = 0; corner < 4; corner++) {
                            switch (corner) {
                                case 1:
                                    cellX = this.posX / 24;
                                    cellY = this.posY / 24 + 1;
                                    break;
                                case 2:
                                    cellX = this.posX / 24 + 1;
                                    cellY = this.posY / 24;
                                    break;
                                case 3:
                                    cellX = this.posX / 24 + 1;
                                    cellY = this.posY / 24 + 1;
                                    break;
                                default:
                                    break;
                            }
                            // Cells outside the window are neither counted nor hit.
                            if (cellY - this.firstRow >= 0 && cellY - this.firstRow < this.reachMap.length && cellX - this.firstColumn >= 0 && cellX - this.firstColumn < this.reachMap[0].length) {
                                // The area counts only if all four cells are in reach.
                                if (this.reachMap[cellY - this.firstRow][cellX - this.firstColumn] >= 0) {
                                    inRange++;
                                }
                                // Foe types look for a foe first; heal types 1 to 3 go straight to
                                // the own-side check; any other type skips the cell.
                                switch (this.spellData[this.learnedSpells[this.anim]][2]) {
                                    case 0:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                        // A foe stands in this area cell.
                                        if (foeMap[cellY][cellX] >= 0) {
                                            switch (this.mode) {
                                                case 6:
                                                case 9:
                                                    hitIds[hits] = this.enemyMap[cellY][cellX];
                                                    hitSides[hits] = 1;
                                                    foes = this.enemyUnits;
                                                    break;
                                                case 12:
                                                    if (this.campMap[cellY][cellX] >= 16) {
                                                        hitIds[hits] = (byte) (this.campMap[cellY][cellX] - 16);
                                                        hitSides[hits] = 2;
                                                        foes = this.allyUnits;
                                                        break;
                                                    }
                                                    hitIds[hits] = this.campMap[cellY][cellX];
                                                    hitSides[hits] = 0;
                                                    foes = this.playerUnits;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            hitValues[hits] = applyEffect(foes[hitIds[hits]], units[this.selected], this.spellData[this.learnedSpells[this.anim]], false);
                                            hits++;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        break;
                                    default:
                                        continue;
                                }
                                // Every type that reached here also checks the caster's own side,
                                // so foe-type area spells can affect own units in the square too.
                                if (ownMap[cellY][cellX] >= 0) {
                                    switch (this.mode) {
                                        case 6:
                                        case 9:
                                            if (this.campMap[cellY][cellX] >= 16) {
                                                hitIds[hits] = (byte) (this.campMap[cellY][cellX] - 16);
                                                hitSides[hits] = 2;
                                                foes = this.allyUnits;
                                                break;
                                            }
                                            hitIds[hits] = this.campMap[cellY][cellX];
                                            hitSides[hits] = 0;
                                            foes = this.playerUnits;
                                            break;
                                        case 12:
                                            hitIds[hits] = this.enemyMap[cellY][cellX];
                                            hitSides[hits] = 1;
                                            foes = this.enemyUnits;
                                            break;
                                        default:
                                            break;
                                    }
                                    hitValues[hits] = applyEffect(foes[hitIds[hits]], units[this.selected], this.spellData[this.learnedSpells[this.anim]], false);
                                    hits++;
                                }
                            }
                        }
                        // The cast needs all four cells in reach and at least one unit hit: a
                        // square with one cell outside the reach is refused.
                        if (inRange == 4 && hits > 0) {
                            this.targetIds = new byte[hits];
                            this.targetSides = new byte[hits];
                            this.damageValues = new int[hits];
                            System.arraycopy(hitIds, 0, this.targetIds, 0, hits);
                            System.arraycopy(hitSides, 0, this.targetSides, 0, hits);
                            System.arraycopy(hitValues, 0, this.damageValues, 0, hits);
                            this.animationDone = false;
                            this.animState = 12;
                        }
                        break;
                }
                break;
            case 5:
                // No spell list is open.
                if (this.learnedSpells == null) {
                    break;
                }
                if (this.learnedSpells.length <= 0) {
                    break;
                }
                // 法力足够时才能施放所选法术
                if (units[this.selected].mana >= units[this.selected].stats[1] * this.spellData[this.learnedSpells[this.anim]][0] / 100) {
                    // Area spells show the radius 5 reach, single-cell spells radius 3.
                    switch (this.spellData[this.learnedSpells[this.anim]][1]) {
                        case 1:
                            highlightRange(new int[] {units[this.selected].posX / 24, units[this.selected].posY / 24}, (byte) 10, (byte) 5, units[this.selected].side);
                            break;
                        case 0:
                            highlightRange(new int[] {units[this.selected].posX / 24, units[this.selected].posY / 24}, (byte) 4, (byte) 4, units[this.selected].side);
                            break;
                    }
                    // phase lets aiming go back to the list.
                    this.phase = this.animState;
                    this.animState = 11;
                }
                else {
                    // The refused spell's index is kept in refusedSpell. Opening the list resets it to
                    // -1.
                    this.refusedSpell = (byte) this.anim;
                }
                break;
            case 6:
                // The battle menu: cursor matches the battleMenuNames positions.
                switch (this.cursor) {
                    case 1:
                        this.animState = 15;
                        break;
                    case 2:
                        this.animState = 17;
                        break;
                    case 3:
                        this.animState = 18;
                        break;
                    case 4:
                        this.animState = 19;
                        break;
                    case 5:
                        // Ending the turn moves the acting side to its end step, timed from now.
                        this.cursorRow = 0;
                        if (this.mode == 12) {
                            this.mode = 13;
                            this.lastChange = this.tick;
                        }
                        else if (this.mode == 9) {
                            this.mode = 10;
                            this.lastChange = this.tick;
                        }
                        else if (this.mode == 6) {
                            this.mode = 7;
                            this.lastChange = this.tick;
                        }
                        this.animState = 0;
                        break;
                    case 0:
                        this.animState = 0;
                        this.cursor = 0;
                        break;
                }
                break;
        }
    }

    /**
     * This has a side effect. highlightRange rewrites reachMap, firstRow and firstColumn, so after
     * a pick the window holds this unit's attack range. Returns true as soon as any reachable cell
     * holds a unit on the target map.
     */
    private boolean canReach(PlayerData unit) {
        // Side 1 looks for targets on campMap, and any other
        // side looks on enemyMap.
        byte[][] targetMap = unit.side == 1 ? this.campMap : this.enemyMap;
        // Attack reach from the unit's own cell.
        highlightRange(new int[] {unit.posX / 24, unit.posY / 24}, attackRangeType(unit), (byte) 3, unit.side);
        // Walks the window in map coordinates.
        for (int row = this.firstRow; row < this.reachMap.length + this.firstRow; row++) {
            for (int col = this.firstColumn; col < this.reachMap[0].length + this.firstColumn; col++) {
                // An in-reach cell holding a unit of the target map.
                if (this.reachMap[row - this.firstRow][col - this.firstColumn] >= 0 && targetMap[row][col] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shifts the camera by the same amount as the cursor, so the cursor keeps its screen position.
     * posX 120, scrollX 48 and target 240 give scrollX 168.
     */
    public final void moveCursor(int[] target) {
        // The camera moves by the cursor's shift so the cursor's screen position is kept.
        this.scrollX = target[0] - (this.posX - this.scrollX);
        this.scrollY = target[1] - (this.posY - this.scrollY);
        this.posX = target[0];
        this.posY = target[1];
    }

    private byte attackRangeType(PlayerData unit) {
        byte value = 0;
        int tier = 0;
        // The tier counts thresholds strictly below the level: thresholds {2, 5} and level 5 give
        // tier 1.
        for (int t = 0; t < this.levelThresholds.length; t++) {
            if (unit.experience / 100 > this.levelThresholds[t]) {
                tier = t + 1;
            }
        }
        // A tier beyond the class's row gives type 0, which is radius 1.
        if (tier < this.classRangeTypes[this.unitInfo[unit.kind][0]].length) {
            value = this.classRangeTypes[this.unitInfo[unit.kind][0]][tier];
        }
        return value;
    }

    // Cost modifier for standing on a tile: bonus for adjacent units of the own side, penalty for adjacent opponents.
    private int moveCost(PlayerData unit, int[] tile) {
        // Friends and opponents maps as seen by the unit's side.
        byte[][] sideMap = this.campMap;
        byte[][] opposingMap = this.enemyMap;
        // Side 1 swaps the two maps. Sides 0 and 2 treat campMap as their own side.
        switch(unit.side) {
        case 0:
        default:
            break;
        case 1:
            opposingMap = this.campMap;
            sideMap = this.enemyMap;
            break;
        case 2:
            sideMap = this.campMap;
            opposingMap = this.enemyMap;
        }

        // Bonus percent, often negative.
        int cost = 0;
        // Kinds whose class entry 7 is non-zero ignore all neighbours and get 0.
        if (this.classStats[this.unitInfo[unit.kind][0]][7] == 0) {
            int friends = 0;
            // The cell holding the selected slot is not counted. Side 2 markers sit 16 above
            // their slot on the shared campMap, so the same offset is added here to match them.
            if (tile[1] > 0 && sideMap[tile[1] - 1][tile[0]] >= 0 && sideMap[tile[1] - 1][tile[0]] != this.selected + (unit.side == 2 ? 16 : 0)) {
                ++friends;
            }

            if (tile[1] < this.terrain.length - 1 && sideMap[tile[1] + 1][tile[0]] >= 0 && sideMap[tile[1] + 1][tile[0]] != this.selected + (unit.side == 2 ? 16 : 0)) {
                ++friends;
            }

            if (tile[0] > 0 && sideMap[tile[1]][tile[0] - 1] >= 0 && sideMap[tile[1]][tile[0] - 1] != this.selected + (unit.side == 2 ? 16 : 0)) {
                ++friends;
            }

            if (tile[0] < this.terrain[0].length - 1 && sideMap[tile[1]][tile[0] + 1] >= 0 && sideMap[tile[1]][tile[0] + 1] != this.selected + (unit.side == 2 ? 16 : 0)) {
                ++friends;
            }

            // Each friend adds a third: 0 to 4 friends give 100, 133, 166, 199 and 232.
            int support = 100 * (100 + 33 * friends) / 100;
            // Opponents beside the tile.
            int opponents = 0;
            if (tile[1] > 0 && opposingMap[tile[1] - 1][tile[0]] >= 0) {
                ++opponents;
            }

            if (tile[1] < this.terrain.length - 1 && opposingMap[tile[1] + 1][tile[0]] >= 0) {
                ++opponents;
            }

            if (tile[0] > 0 && opposingMap[tile[1]][tile[0] - 1] >= 0) {
                ++opponents;
            }

            if (tile[0] < this.terrain[0].length - 1 && opposingMap[tile[1]][tile[0] + 1] >= 0) {
                ++opponents;
            }

            // Each opponent takes a quarter off: 1 friend and 2 opponents give 133 × 50 / 100 =
            // 66.
            cost = support * (100 - 25 * opponents) / 100;
            // Made relative to 100, so 66 becomes -34 and no neighbours gives 0.
            cost -= 100;
        }

        return cost;
    }

    // Builds the list of tiles leading from the unit to the given pixel position, in walking order.
    private void buildWalkPath(PlayerData unit, int[] tile) {
        // This runs only when both pixel coordinates lie on a 24-pixel tile boundary; otherwise
        // walkPath keeps its previous contents.
        if (tile[0] % 24 == 0 && tile[1] % 24 == 0) {
            // Sized by the move stat, which is at most the number of steps when each costs at
            // least 1.
            this.walkPath = new byte[unit.stats[4]][];
            // Traced from the destination back to the unit.
            this.tracePath(tile, new int[]{unit.posX, unit.posY}, unit.stats[4], 0);
            byte[][] steps = this.walkPath;
            // Counts the slots tracePath filled.
            int count = 0;

            int index;
            for(index = 0; index < steps.length; ++index) {
                if (steps[index] != null) {
                    ++count;
                }
            }

            // Exactly as many entries as cells walked.
            this.walkPath = new byte[count][];
            index = 0;

            // Reversed into walking order; the unit's own cell is not included.
            for(int source = steps.length - 1; source >= 0; --source) {
                if (steps[source] != null) {
                    this.walkPath[index] = steps[source];
                    ++index;
                }
            }
        }

    }

    // Walks from a tile towards the target by following neighbours with matching reach values, recording each tile.
    private void tracePath(int[] tile, int[] target, int length, int index) {
        // Reached the unit's cell: the trace ends without recording it.
        if (tile[0] == target[0] && tile[1] == target[1]) {
            return;
        }

        // This cell is step index counted back from the destination.
        this.walkPath[index] = new byte[]{(byte)(tile[0] / 24), (byte)(tile[1] / 24)};

        // Tries the highest remaining value first, so the trace heads for the unit's cell, which
        // holds the full move stat.
        for(int value = length; value >= index + 1; --value) {
            // The neighbour above, if inside the window.
            if (tile[1] / 24 - 1 - this.firstRow >= 0 && this.reachMap[tile[1] / 24 - 1 - this.firstRow][tile[0] / 24 - this.firstColumn] == value) {
                this.tracePath(new int[]{tile[0], tile[1] - 24}, target, length, index + 1);
                return;
            }

            if (tile[1] / 24 + 1 - this.firstRow < this.reachMap.length && this.reachMap[tile[1] / 24 + 1 - this.firstRow][tile[0] / 24 - this.firstColumn] == value) {
                this.tracePath(new int[]{tile[0], tile[1] + 24}, target, length, index + 1);
                return;
            }

            if (tile[0] / 24 - 1 - this.firstColumn >= 0 && this.reachMap[tile[1] / 24 - this.firstRow][tile[0] / 24 - 1 - this.firstColumn] == value) {
                this.tracePath(new int[]{tile[0] - 24, tile[1]}, target, length, index + 1);
                return;
            }

            if (tile[0] / 24 + 1 - this.firstColumn < this.reachMap[0].length && this.reachMap[tile[1] / 24 - this.firstRow][tile[0] / 24 + 1 - this.firstColumn] == value) {
                this.tracePath(new int[]{tile[0] + 24, tile[1]}, target, length, index + 1);
                return;
            }
        }
    }

    /**
     * Fills reachMap around tile, given in tile coordinates, and stores the window's offset in
     * firstColumn and firstRow. Reach modes 1 and 2 use rangeType directly as the radius. Modes 3 and 4
     * map it through the table below. Mode 5 gives 5 only for rangeType 10. Any other combination
     * gives radius 0, a single-tile window.
     */
    private void highlightRange(int[] tile, byte rangeType, byte reachMode, byte side) {
        // The other side's markers: enemyMap for players and allies, campMap for enemies. In mode
        // 1 their cells cannot be entered.
        byte[][] sideMap = side == 1 ? this.campMap : this.enemyMap;
        // Radius of the window; 0 leaves a single cell.
        byte range = 0;
        // Reach modes: 1 move, 2 and 3 attack, 4 single-cell spell, 5 area spell.
        switch(reachMode) {
        case 1:
        case 2:
            range = rangeType;
            break;
        // Attack types 0 to 9 map to radii 1 to 6.
        case 3:
        case 4:
            switch(rangeType) {
            case 0:
                range = 1;
                break;
            case 1:
            case 2:
            case 3:
                range = 2;
                break;
            case 4:
            case 5:
                range = 3;
                break;
            case 6:
            case 7:
                range = 4;
                break;
            case 8:
                range = 5;
                break;
            case 9:
                range = 6;
                break;
            default:
                break;
            }
            break;
        // Mode 5 gives radius 5 only for type 10.
        case 5:
            if (rangeType == 10) {
                range = 5;
            }
            break;
        default:
            break;
        }

        // The window is the square of the radius around the tile, clipped to the map: radius 2 at
        // column 1 gives columns 0 to 3, four wide.
        this.firstColumn = tile[0] - range;
        this.firstRow = tile[1] - range;
        // Full width before clipping: radius 2 gives 5.
        int rows = range * 2 + 1;
        int columns = range * 2 + 1;
        // Clipped at the left edge.
        if (this.firstColumn < 0) {
            columns += this.firstColumn;
            this.firstColumn = 0;
        }

        if (this.firstRow < 0) {
            rows += this.firstRow;
            this.firstRow = 0;
        }

        // Clipped at the right edge.
        if (this.firstColumn + columns > this.terrain[0].length) {
            columns -= this.firstColumn + columns - this.terrain[0].length;
        }

        if (this.firstRow + rows > this.terrain.length) {
            rows -= this.firstRow + rows - this.terrain.length;
        }

        // Rows and columns are set by the clipping above.
        this.reachMap = new byte[rows][];

        for(int row = 0; row < this.reachMap.length; ++row) {
            this.reachMap[row] = new byte[columns];

            for(int column = 0; column < this.reachMap[row].length; ++column) {
                this.reachMap[row][column] = -100;
            }
        }

        // The tile itself is not flooded; each of its four neighbours starts a flood with the full
        // radius.
        if (tile[0] > 0) {
            int[] next = {tile[0] - 1, tile[1]};
            // In mode 1 a neighbour holding the other side is not entered.
            if (sideMap[next[1]][next[0]] < 0 || reachMode != 1) {
                this.floodReach(next, range, reachMode, side);
            }
        }

        if (tile[0] < this.terrain[0].length - 1) {
            int[] next = {tile[0] + 1, tile[1]};
            if (sideMap[next[1]][next[0]] < 0 || reachMode != 1) {
                this.floodReach(next, range, reachMode, side);
            }
        }

        if (tile[1] > 0) {
            int[] next = {tile[0], tile[1] - 1};
            if (sideMap[next[1]][next[0]] < 0 || reachMode != 1) {
                this.floodReach(next, range, reachMode, side);
            }
        }

        if (tile[1] < this.terrain.length - 1) {
            int[] next = {tile[0], tile[1] + 1};
            if (sideMap[next[1]][next[0]] < 0 || reachMode != 1) {
                this.floodReach(next, range, reachMode, side);
            }
        }

        // The unit's own cell is set apart from the flood.
        switch(reachMode) {
            case 1:
            case 4:
            case 5:
                // Move and spell reaches keep the unit's own cell at the full radius;
                // buildWalkPath traces towards it.
                this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn] = range;
                break;
            case 2:
            case 3:
                // Attack reaches exclude the unit's own cell.
                this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn] = -100;
                break;
            default:
                break;
        }

        // Cut the weapon's blind spots out of the reach area.
        switch(reachMode) {
            case 3:
            case 4:
                switch(rangeType) {
                    // Type 1 (radius 2) drops the four cells two steps away in a straight line.
                    case 1:
                        if (tile[1] - this.firstRow - 2 >= 0) {
                            this.reachMap[tile[1] - this.firstRow - 2][tile[0] - this.firstColumn] = -100;
                        }

                        if (tile[1] - this.firstRow + 2 < this.reachMap.length) {
                            this.reachMap[tile[1] - this.firstRow + 2][tile[0] - this.firstColumn] = -100;
                        }

                        if (tile[0] - this.firstColumn - 2 >= 0) {
                            this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn - 2] = -100;
                        }

                        if (tile[0] - this.firstColumn + 2 < this.reachMap[0].length) {
                            this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn + 2] = -100;
                        }
                        break;
                    // Type 2 (radius 2) drops the four neighbours and the four diagonals, leaving
                    // only the four cells two steps away in a straight line.
                    case 2:
                        if (tile[1] - this.firstRow - 1 >= 0) {
                            if (tile[0] - this.firstColumn - 1 >= 0) {
                                this.reachMap[tile[1] - this.firstRow - 1][tile[0] - this.firstColumn - 1] = -100;
                            }

                            if (tile[0] - this.firstColumn + 1 < this.reachMap[0].length) {
                                this.reachMap[tile[1] - this.firstRow - 1][tile[0] - this.firstColumn + 1] = -100;
                            }
                        }

                        if (tile[1] - this.firstRow + 1 < this.reachMap.length) {
                            if (tile[0] - this.firstColumn - 1 >= 0) {
                                this.reachMap[tile[1] - this.firstRow + 1][tile[0] - this.firstColumn - 1] = -100;
                            }

                            if (tile[0] - this.firstColumn + 1 < this.reachMap[0].length) {
                                this.reachMap[tile[1] - this.firstRow + 1][tile[0] - this.firstColumn + 1] = -100;
                            }
                        }

                        if (tile[1] - this.firstRow - 1 >= 0) {
                            this.reachMap[tile[1] - this.firstRow - 1][tile[0] - this.firstColumn] = -100;
                        }

                        if (tile[1] - this.firstRow + 1 < this.reachMap.length) {
                            this.reachMap[tile[1] - this.firstRow + 1][tile[0] - this.firstColumn] = -100;
                        }

                        if (tile[0] - this.firstColumn - 1 >= 0) {
                            this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn - 1] = -100;
                        }

                        if (tile[0] - this.firstColumn + 1 < this.reachMap[0].length) {
                            this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn + 1] = -100;
                        }
                        break;
                    // Types 5 and 6 (radius 3 and 4) drop only the four neighbours.
                    case 5:
                    case 6:
                        if (tile[1] - this.firstRow - 1 >= 0) {
                            this.reachMap[tile[1] - this.firstRow - 1][tile[0] - this.firstColumn] = -100;
                        }

                        if (tile[1] - this.firstRow + 1 < this.reachMap.length) {
                            this.reachMap[tile[1] - this.firstRow + 1][tile[0] - this.firstColumn] = -100;
                        }

                        if (tile[0] - this.firstColumn - 1 >= 0) {
                            this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn - 1] = -100;
                        }

                        if (tile[0] - this.firstColumn + 1 < this.reachMap[0].length) {
                            this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn + 1] = -100;
                        }
                        break;
                    // Types 7, 8 and 9 (radius 4 to 6) drop every cell within two steps.
                    case 7:
                    case 8:
                    case 9:
                        if (tile[1] - this.firstRow - 1 >= 0) {
                            this.reachMap[tile[1] - this.firstRow - 1][tile[0] - this.firstColumn] = -100;
                        }

                        if (tile[1] - this.firstRow + 1 < this.reachMap.length) {
                            this.reachMap[tile[1] - this.firstRow + 1][tile[0] - this.firstColumn] = -100;
                        }

                        if (tile[0] - this.firstColumn - 1 >= 0) {
                            this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn - 1] = -100;
                        }

                        if (tile[0] - this.firstColumn + 1 < this.reachMap[0].length) {
                            this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn + 1] = -100;
                        }

                        if (tile[1] - this.firstRow - 1 >= 0) {
                            if (tile[0] - this.firstColumn - 1 >= 0) {
                                this.reachMap[tile[1] - this.firstRow - 1][tile[0] - this.firstColumn - 1] = -100;
                            }

                            if (tile[0] - this.firstColumn + 1 < this.reachMap[0].length) {
                                this.reachMap[tile[1] - this.firstRow - 1][tile[0] - this.firstColumn + 1] = -100;
                            }
                        }

                        if (tile[1] - this.firstRow + 1 < this.reachMap.length) {
                            if (tile[0] - this.firstColumn - 1 >= 0) {
                                this.reachMap[tile[1] - this.firstRow + 1][tile[0] - this.firstColumn - 1] = -100;
                            }

                            if (tile[0] - this.firstColumn + 1 < this.reachMap[0].length) {
                                this.reachMap[tile[1] - this.firstRow + 1][tile[0] - this.firstColumn + 1] = -100;
                            }
                        }

                        if (tile[1] - this.firstRow - 2 >= 0) {
                            this.reachMap[tile[1] - this.firstRow - 2][tile[0] - this.firstColumn] = -100;
                        }

                        if (tile[1] - this.firstRow + 2 < this.reachMap.length) {
                            this.reachMap[tile[1] - this.firstRow + 2][tile[0] - this.firstColumn] = -100;
                        }

                        if (tile[0] - this.firstColumn - 2 >= 0) {
                            this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn - 2] = -100;
                        }

                        if (tile[0] - this.firstColumn + 2 < this.reachMap[0].length) {
                            this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn + 2] = -100;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Type 10 (radius 5) drops the four cells five steps away in a straight line.
            case 5:
                if (rangeType == 10) {
                    if (tile[1] - this.firstRow - 5 >= 0) {
                        this.reachMap[tile[1] - this.firstRow - 5][tile[0] - this.firstColumn] = -100;
                    }

                    if (tile[1] - this.firstRow + 5 < this.reachMap.length) {
                        this.reachMap[tile[1] - this.firstRow + 5][tile[0] - this.firstColumn] = -100;
                    }

                    if (tile[0] - this.firstColumn - 5 >= 0) {
                        this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn - 5] = -100;
                    }

                    if (tile[0] - this.firstColumn + 5 < this.reachMap[0].length) {
                        this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn + 5] = -100;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spreads outward from tile and stores the moves left after entering each tile. Reach mode 1 pays
     * the terrain cost from terrainInfo entry 0; other modes pay 1 per step. Every step must cost
     * at least 1. That ends the recursion and keeps the flood inside the window sized by the
     * radius.
     */
    private void floodReach(int[] tile, int remaining, int reachMode, byte side) {
        // The other side's markers, as in highlightRange.
        byte[][] sideMap = side == 1 ? this.campMap : this.enemyMap;
        // Moves spent entering this tile.
        byte cost = 0;
        // Only mode 1 uses terrain; the other modes count plain steps.
        switch(reachMode) {
        case 1:
            // The entered terrain's cost: radius 3 across plain cells of cost 1 leaves 2, then 1,
            // then 0.
            cost = this.terrainInfo[this.terrain[tile[1]][tile[0]]][0];
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            // Attack and spell reaches count one per step.
            cost = 1;
            break;
        default:
            break;
        }

        // Moves left after entering.
        remaining -= cost;
        // Negative means the tile cannot be entered with what is left.
        if (remaining >= 0) {
            // Moving next to a unit of the own side ends the move there.
            if (reachMode == 1) {
                if (tile[0] > 0 && sideMap[tile[1]][tile[0] - 1] >= 0) {
                    remaining = 0;
                }

                if (tile[0] < this.terrain[0].length - 1 && sideMap[tile[1]][tile[0] + 1] >= 0) {
                    remaining = 0;
                }

                if (tile[1] > 0 && sideMap[tile[1] - 1][tile[0]] >= 0) {
                    remaining = 0;
                }

                if (tile[1] < this.terrain.length - 1 && sideMap[tile[1] + 1][tile[0]] >= 0) {
                    remaining = 0;
                }
            }

            // Keeps the largest moves left seen for the cell.
            if (this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn] == -100 || remaining > this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn]) {
                this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn] = (byte)remaining;
            }

            // At 0 the flood stops spreading from this tile.
            if (remaining != 0) {
                if (tile[0] > 0) {
                    int[] next = {tile[0] - 1, tile[1]};
                    if (sideMap[next[1]][next[0]] < 0 || reachMode != 1) {
                        this.floodReach(next, remaining, reachMode, side);
                    }
                }

                if (tile[0] < this.terrain[0].length - 1) {
                    int[] next = {tile[0] + 1, tile[1]};
                    if (sideMap[next[1]][next[0]] < 0 || reachMode != 1) {
                        this.floodReach(next, remaining, reachMode, side);
                    }
                }

                if (tile[1] > 0) {
                    int[] next = {tile[0], tile[1] - 1};
                    if (sideMap[next[1]][next[0]] < 0 || reachMode != 1) {
                        this.floodReach(next, remaining, reachMode, side);
                    }
                }

                if (tile[1] < this.terrain.length - 1) {
                    int[] next = {tile[0], tile[1] + 1};
                    if (sideMap[next[1]][next[0]] < 0 || reachMode != 1) {
                        this.floodReach(next, remaining, reachMode, side);
                    }
                }

            }
        }
    }

    /**
     * Scales the four base stats for a level; the move stat is not scaled.
     */
    public final short[] getUnitStats(int kind, int level) {
        int[] baseStats = this.classStats[this.unitInfo[kind][0]];
        short[] stats = new short[5];
        // Each level adds 20 percent of base: base 50 at level 3 gives 70, and level 0 gives 80
        // percent.
        int factor = (level - 1) * 2 + 10;
        stats[0] = (short)(baseStats[0] * factor / 10);
        stats[1] = (short)(baseStats[1] * factor / 10);
        stats[2] = (short)(baseStats[2] * factor / 10);
        stats[3] = (short)(baseStats[3] * factor / 10);
        // The move stat does not change with level.
        stats[4] = (short)baseStats[4];
        return stats;
    }

    // Moves the unit's marker on its side map and updates which units can see it.
    public final void placeUnit(PlayerData unit) {
        // Players and allies use campMap, enemies enemyMap.
        byte[][] sideMap = this.campMap;
        byte[] visibility = null;
        // The marker written on the map.
        byte slot = unit.index;
        switch(unit.side) {
        case 0:
        default:
            break;
        case 1:
            sideMap = this.enemyMap;
            break;
        case 2:
            // Sides 0 and 2 both mark campMap, so side 2 slots are shifted by 16 to keep them
            // apart. The visibility arrays must be longer than the highest shifted slot.
            slot = (byte)(slot + 16);
        }

        // Finds the old marker, assumed to be the only one for this slot.
        boolean found = false;

        // Clears the old marker.
        for(int row = 0; row < sideMap.length && !found; ++row) {
            for(int column = 0; column < sideMap[0].length && !found; ++column) {
                if (sideMap[row][column] == slot) {
                    sideMap[row][column] = -1;
                    found = true;
                }
            }
        }

        // Units with actionState 3 or 4, or with state -1 or -2, are only removed from the map. Their
        // earlier visibility entries are left as they were.
        if (unit.actionState != 3 && unit.actionState != 4 && unit.state != -2 && unit.state != -1) {
            // The new marker at the unit's cell.
            sideMap[unit.posY / 24][unit.posX / 24] = slot;

            int index;
            int distance;
            // Only enemies and allies keep visibility arrays; removed viewers are not updated.
            for(index = 0; index < this.enemyUnits.length; ++index) {
                if (this.enemyUnits[index].actionState != 3 && this.enemyUnits[index].actionState != 4) {
                    // Side 1 writes into friendsSeen of enemy units and foesSeen of allies. Sides 0 and 2
                    // do the reverse.
                    switch(unit.side) {
                    case 0:
                        visibility = this.enemyUnits[index].foesSeen;
                        break;
                    case 1:
                        visibility = this.enemyUnits[index].friendsSeen;
                        break;
                    case 2:
                        visibility = this.enemyUnits[index].foesSeen;
                    }

                    visibility[slot] = -1;
                    // This is the Manhattan distance in whole tiles, truncated: offsets of 36 and
                    // 12 pixels give 48 / 24 = 2. A viewer whose sightRange is at least this sees
                    // the slot; otherwise the entry stays -1.
                    distance = (Math.abs(unit.posX - this.enemyUnits[index].posX) + Math.abs(unit.posY - this.enemyUnits[index].posY)) / 24;
                    if (this.enemyUnits[index].sightRange >= distance) {
                        visibility[slot] = slot;
                    }
                }
            }

            // Allies see the same way.
            for(index = 0; index < this.allyUnits.length; ++index) {
                if (this.allyUnits[index].actionState != 3 && this.allyUnits[index].actionState != 4) {
                    switch(unit.side) {
                    case 0:
                        visibility = this.allyUnits[index].friendsSeen;
                        break;
                    case 1:
                        visibility = this.allyUnits[index].foesSeen;
                        break;
                    case 2:
                        visibility = this.allyUnits[index].friendsSeen;
                    }

                    // Manhattan distance in whole cells.
                    distance = (Math.abs(unit.posX - this.allyUnits[index].posX) + Math.abs(unit.posY - this.allyUnits[index].posY)) / 24;
                    visibility[slot] = -1;
                    if (this.allyUnits[index].sightRange >= distance) {
                        visibility[slot] = slot;
                    }
                }
            }

        }
    }

    // Damage between two units, returned negated; zero when the defender is targeting a different one.
    private int attackDamage(PlayerData defender, PlayerData attacker, int bonus) {
        // Zero unless the pair may fight.
        int damage = 0;
        // A negative state means no chosen target, so any pair deals damage. Otherwise damage is
        // dealt only when attacker's kind equals defender.state.
        if (defender.state < 0 || defender.state >= 0 && defender.state == attacker.kind) {
            // The attacker's strength with its terrain bonus: 30 on a +10 tile gives 33.
            int strength = attacker.stats[2] * (100 + this.terrainInfo[this.terrain[attacker.posY / 24][attacker.posX / 24]][1]) / 100;
            // The net effect is three times the scaled stats[2] of attacker minus twice the scaled
            // stats[3] of defender. Example: attacker.stats[2] 30 on a tile with entry 1 of +10 gives
            // 33; defender.stats[3] 20 on a tile with 0 gives 20; 33 + (33 - 20) * 2 = 59.
            strength += (strength - defender.stats[3] * (100 + this.terrainInfo[this.terrain[defender.posY / 24][defender.posX / 24]][1]) / 100) * 2;
            // The defender's class entry 5 names a class it is weak to: 20 more bonus percent.
            if (this.classStats[this.unitInfo[defender.kind][0]][5] == this.unitInfo[attacker.kind][0]) {
                bonus += 20;
            }

            // This sets a floor of attacker.experience / 100 under strength, so a strong stats[3]
            // cannot push it lower. Example: experience 250 gives a floor of 2.
            if (strength < attacker.experience / 100) {
                strength = attacker.experience / 100;
            }

            // The bonus percent and then a small random extra from GameLoop.randomInt(5): strength
            // 59 with bonus 20 gives 70 plus that.
            damage = strength * (100 + bonus) / 100 + GameLoop.randomInt(5);
        }

        // Returned negated so it can be added to health.
        return -damage;
    }

    /**
     * Reads the shared tables from the resource "/#" in a fixed order; every count is one signed
     * byte.
     */
    final private void loadTables() {
        try {
            // The read order below is the file format.
            DataInputStream dis = Storage.openResource("/#");
            // The number of stages in the campaign.
            stageCount = dis.readByte();
            unitSheetCells = new int[2];
            unitSheetCells[0] = dis.readByte();
            unitSheetCells[1] = dis.readByte();
            terrainSheetCells = new int[2];
            terrainSheetCells[0] = dis.readByte();
            terrainSheetCells[1] = dis.readByte();
            // The level thresholds come before the class tables, which size their rows by them.
            levelThresholds = new byte[dis.readByte()];
            for (int i = 0; i < levelThresholds.length; i++) {
                levelThresholds[i] = dis.readByte();
            }
            // All names come first, then all four-byte rows.
            terrainInfo = new byte[dis.readByte()][];
            terrainNames = new String[terrainInfo.length];
            for (int i = 0; i < terrainNames.length; i++) {
                terrainNames[i] = dis.readUTF();
            }
            for (int i = 0; i < terrainInfo.length; i++) {
                terrainInfo[i] = new byte[4];
                for (int j = 0; j < 4; j++) {
                    terrainInfo[i][j] = dis.readByte();
                }
            }
            // Four bytes per edge rule.
            edgeRules = new int[dis.readByte()][];
            for (int i = 0; i < edgeRules.length; i++) {
                edgeRules[i] = new int[4];
                for (int j = 0; j < 4; j++) {
                    edgeRules[i][j] = dis.readByte();
                }
            }
            decorationInfo = new byte[dis.readByte()][];
            for (int i = 0; i < decorationInfo.length; i++) {
                decorationInfo[i] = new byte[4];
                for (int j = 0; j < decorationInfo[i].length; j++) {
                    decorationInfo[i][j] = dis.readByte();
                }
            }
            // Unit names, then two bytes per kind.
            unitInfo = new byte[dis.readByte()][];
            unitNames = new String[unitInfo.length];
            for (int i = 0; i < unitNames.length; i++) {
                unitNames[i] = dis.readUTF();
            }
            for (int i = 0; i < unitInfo.length; i++) {
                unitInfo[i] = new byte[2];
                for (int j = 0; j < 2; j++) {
                    unitInfo[i][j] = dis.readByte();
                }
            }
            // Class names, then eight bytes per class.
            classStats = new int[dis.readByte()][];
            classNames = new String[classStats.length];
            for (int i = 0; i < classNames.length; i++) {
                classNames[i] = dis.readUTF();
            }
            for (int i = 0; i < classStats.length; i++) {
                classStats[i] = new int[8];
                for (int j = 0; j < 8; j++) {
                    // Stats are stored as signed bytes, -128 to 127.
                    classStats[i][j] = dis.readByte();
                }
            }
            // classRangeTypes, effectIds and effectThresholds carry no count of their own; they take
            // classStats.length.
            classRangeTypes = new byte[classStats.length][];
            for (int i = 0; i < classRangeTypes.length; i++) {
                // Each row has one byte per level threshold plus one, so levelThresholds must be
                // read first. For example, 4 thresholds give 5 bytes per class.
                classRangeTypes[i] = new byte[levelThresholds.length + 1];
                for (int j = 0; j < classRangeTypes[i].length; j++) {
                    classRangeTypes[i][j] = dis.readByte();
                }
            }
            effectIds = new byte[classStats.length][];
            effectThresholds = new byte[classStats.length][];
            for (int i = 0; i < classStats.length; i++) {
                effectIds[i] = new byte[dis.readByte()];
                for (int j = 0; j < effectIds[i].length; j++) {
                    effectIds[i][j] = dis.readByte();
                }
                // Each class stores all of its effect ids first, then the same number of
                // thresholds.
                effectThresholds[i] = new byte[effectIds[i].length];
                for (int j = 0; j < effectThresholds[i].length; j++) {
                    effectThresholds[i][j] = dis.readByte();
                }
            }
            // One byte per animation for the style.
            animationTypes = new byte[dis.readByte()];
            for (int i = 0; i < animationTypes.length; i++) {
                animationTypes[i] = dis.readByte();
            }
            // animationImages reuses the animationTypes count.
            animationImages = new byte[animationTypes.length];
            for (int i = 0; i < animationImages.length; i++) {
                animationImages[i] = dis.readByte();
            }
            // Spell names, then four bytes per spell.
            spellData = new byte[dis.readByte()][];
            spellNames = new String[spellData.length];
            spellDescriptions = new String[spellData.length];
            for (int i = 0; i < spellNames.length; i++) {
                spellNames[i] = dis.readUTF();
            }
            for (int i = 0; i < spellData.length; i++) {
                spellData[i] = new byte[4];
                for (int j = 0; j < 4; j++) {
                    spellData[i][j] = dis.readByte();
                }
            }
            // Descriptions follow all of the four-byte spell rows rather than being interleaved
            // with them.
            for (int i = 0; i < spellDescriptions.length; i++) {
                spellDescriptions[i] = dis.readUTF();
            }
            // All tables are read.
            dis.close();
            // A hint to collect the stream's memory.
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * loadTables must run first, because decorationPos gets one position list per decorationInfo row.
     */
    final private void loadLevel(int stage) {
        // A stage file; loadTables must have run, as noted above.
        try {
            // Stage files are named by the stage number.
            DataInputStream dis = Storage.openResource("/" + stage);
            // Two strings this screen does not keep.
            dis.readUTF();
            dis.readUTF();
            // The opening and mission texts shown by the popups.
            introText = dis.readUTF();
            missionText = dis.readUTF();
            // The win rule and the event rule.
            winCondition = dis.readByte();
            eventCondition = dis.readByte();
            zoneLeft = dis.readByte();
            zoneTop = dis.readByte();
            zoneRight = dis.readByte();
            zoneBottom = dis.readByte();
            // Levels per difficulty step.
            levelStep = dis.readShort();
            // A short this screen does not keep.
            dis.readShort();
            // The width comes before the height.
            byte width = dis.readByte();
            // Height in rows.
            terrain = new byte[dis.readByte()][];
            for (int row = 0; row < terrain.length; row++) {
                terrain[row] = new byte[width];
            }
            for (int row = 0; row < terrain.length; row++) {
                for (int col = 0; col < terrain[row].length; col++) {
                    terrain[row][col] = dis.readByte();
                }
            }
            // One position list per decoration kind.
            decorationPos = new short[decorationInfo.length][][];
            for (int k = 0; k < decorationPos.length; k++) {
                decorationPos[k] = new short[dis.readByte()][];
                for (int l = 0; l < decorationPos[k].length; l++) {
                    decorationPos[k][l] = new short[2];
                    decorationPos[k][l][0] = dis.readShort();
                    decorationPos[k][l][1] = dis.readShort();
                }
            }
            // Start points, after the decorations.
            startPoints = new byte[dis.readByte()][];
            for (int k = 0; k < startPoints.length; k++) {
                startPoints[k] = new byte[2];
            }
            for (int k = 0; k < startPoints.length; k++) {
                startPoints[k][0] = dis.readByte();
                startPoints[k][1] = dis.readByte();
            }
            // A 10-byte record buffer for the PlayerData constructor. Players fill only bytes 0, 3
            // and 9; the others stay 0 because players are read first.
            byte[] data = new byte[10];
            // Players, three bytes each.
            playerUnits = new PlayerData[dis.readByte()];
            for (int k = 0; k < playerUnits.length; k++) {
                data[0] = dis.readByte();
                data[3] = dis.readByte();
                data[9] = dis.readByte();
                playerUnits[k] = new PlayerData(data);
                playerUnits[k].side = 0;
                // Players with state -6 start off the map (actionState 4).
                if (playerUnits[k].state == -6) {
                    playerUnits[k].actionState = 4;
                }
            }
            // num first counts the state -4 enemies, then is reset and reused as the fill index
            // for reinforcements.
            int num = 0;
            // Enemies, ten bytes each.
            enemyUnits = new PlayerData[dis.readByte()];
            for (int k = 0; k < enemyUnits.length; k++) {
                for (int l = 0; l < data.length; l++) {
                    data[l] = dis.readByte();
                }
                enemyUnits[k] = new PlayerData(data);
                enemyUnits[k].side = 1;
                if (enemyUnits[k].state == -4) {
                    num++;
                }
            }
            // One template per state -4 enemy.
            reinforcements = new PlayerData[num];
            num = 0;
            for (int k = 0; k < enemyUnits.length; k++) {
                if (enemyUnits[k].state == -4) {
                    reinforcements[num++] = new PlayerData(enemyUnits[k]);
                }
            }
            // Copies of the reinforcements go after the enemies.
            if (reinforcements.length > 0) {
                PlayerData[] arr = enemyUnits;
                enemyUnits = new PlayerData[arr.length + reinforcements.length * 1];
                System.arraycopy(arr, 0, enemyUnits, 0, arr.length);
                for (int k = arr.length; k < enemyUnits.length; k++) {
                    // Each appended slot copies its own bonus unit with actionState 4. For example, 6
                    // enemies with 2 at state -4 become 8 entries, copies of the two bonus units.
                    enemyUnits[k] = new PlayerData(reinforcements[k - arr.length]);
                    enemyUnits[k].actionState = 4;
                }
            }
            // Allies, nine bytes each.
            allyUnits = new PlayerData[dis.readByte()];
            for (int k = 0; k < allyUnits.length; k++) {
                // Byte 9 is not read for allies.
                for (int l = 0; l < data.length - 1; l++) {
                    data[l] = dis.readByte();
                }
                // Byte 9 is set to -5 for every ally.
                data[9] = -5;
                allyUnits[k] = new PlayerData(data);
                allyUnits[k].side = 2;
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the amount an effect would change the target by, and with apply true also changes
     * it. effect[2] picks the kind: 0 damage by mana, 1 heal by percent, 2 heal a quarter, 3 heal
     * fully, 4 restore mana, 5 clear disabledTurns, 6 disable, 7 raise strength, 8 raise defence,
     * 9 drain.
     */
    private int applyEffect(PlayerData target, PlayerData caster, byte[] effect, boolean apply) {
        int result = 0;
        // effect is a spellData row; [2] is the kind.
        switch (effect[2]) {
            case 0: {
                // Damage equals the caster's current mana: mana 12 deals 12.
                result = -caster.mana;
                if (apply) {
                    // The damage lands only when the target's state is negative or equals
                    // caster.kind.
                    if (target.state < 0 || (target.state >= 0 && target.state == caster.kind)) {
                        target.health += result;
                        // Reaching 0 marks the unit with actionState 3, places it again and records
                        // hitTick.
                        if (target.health <= 0) {
                            target.health = 0;
                            target.actionState = 3;
                            SoundManager.vibrate();
                            target.fallen = true;
                            placeUnit(target);
                            hitTick = tick;
                        } else {
                            if (target.side != 1) {
                                // The percent argument divides by target.stats[0], which must be
                                // nonzero. For example, mana 12 against stats[0] 60 passes
                                // 20.
                                target.gainExperience(10, (-result * 100) / target.stats[0], 0, caster.experience / 100);
                            }
                        }
                    }
                    // Side 1 units never gain experience here. loadLevel gives side 1 to every
                    // enemy, side 0 to players and side 2 to allies.
                    if (caster.side != 1) {
                        caster.gainExperience(40, (-result * 100) / target.stats[0], target.health <= 0 ? 10 : 0, target.experience / 100);
                    }
                }
            }
            break;
            case 1: {
                // effect[0] 30 on 60 max health heals 18, capped at max.
                result = (target.stats[0] * effect[0]) / 100;
                if (apply) {
                    target.health += result;
                    if (target.health > target.stats[0]) {
                        target.health = target.stats[0];
                    }
                    if (caster.side != 1) {
                        caster.gainExperience(50, (result * 100) / target.stats[0], 0, target.experience / 100);
                    }
                }
            }
            break;
            case 2: {
                // A quarter of max health: 60 gives 15.
                result = target.stats[0] / 4;
                if (apply) {
                    target.health += result;
                    if (target.health > target.stats[0]) {
                        target.health = target.stats[0];
                    }
                    if (caster.side != 1) {
                        caster.gainExperience(50, (result * 100) / target.stats[0], 0, target.experience / 100);
                    }
                }
            }
            break;
            case 3: {
                // Sets health to max.
                result = target.stats[0];
                if (apply) {
                    target.health = result;
                    if (caster.side != 1) {
                        caster.gainExperience(50, (result * 100) / target.stats[0], 0, target.experience / 100);
                    }
                }
            }
            break;
            case 4: {
                // A percent of max mana, capped.
                result = (target.stats[1] * effect[0]) / 100;
                if (apply) {
                    target.mana += result;
                    if (target.mana > target.stats[1]) {
                        target.mana = target.stats[1];
                    }
                    if (caster.side != 1) {
                        caster.gainExperience(50, (result * 100) / target.stats[1], 0, target.experience / 100);
                    }
                }
            }
            break;
            case 5: {
                if (apply) {
                    // Clears disabledTurns.
                    target.disabledTurns = 0;
                    if (target.side == caster.side) {
                        // A target of the caster's side is also marked done for the turn.
                        target.actionState = 2;
                    }
                    if (caster.side != 1) {
                        caster.gainExperience(0, 0, 20, target.experience / 100);
                    }
                }
            }
            break;
            case 6: {
                if (apply) {
                    // Disables for three of its side's turns; startTurn counts them down.
                    if (target.state < 0 || (target.state >= 0 && target.state == caster.kind)) {
                        target.disabledTurns = 3;
                    }
                    if (caster.side != 1) {
                        caster.gainExperience(0, 0, 20, target.experience / 100);
                    }
                }
            }
            break;
            case 7: {
                if (apply) {
                    // 120 percent of the level's base, recomputed each time, so a second boost
                    // does not stack; startTurn restores the base after 5 turns.
                    target.stats[2] = (short) ((getUnitStats(target.kind, target.experience / 100)[2] * 120) / 100);
                    // Five of its side's turns.
                    target.boostTurns = 5;
                    if (caster.side != 1) {
                        caster.gainExperience(0, 0, 20, target.experience / 100);
                    }
                }
            }
            break;
            case 8: {
                if (apply) {
                    // Same for defence.
                    target.stats[3] = (short) ((getUnitStats(target.kind, target.experience / 100)[3] * 120) / 100);
                    target.boostTurns = 5;
                    if (caster.side != 1) {
                        caster.gainExperience(0, 0, 20, target.experience / 100);
                    }
                }
            }
            break;
            case 9: {
                // Like type 0, the caster's current mana is the damage.
                result = -caster.mana;
                if (apply) {
                    if (target.state < 0 || (target.state >= 0 && target.state == caster.kind)) {
                        target.health += result;
                        // The caster gains the whole mana amount before the target is
                        // floored at 0. With target health 5 and caster mana 12, the
                        // caster gains 12 while the target loses only 5.
                        caster.health -= result;
                        if (target.health <= 0) {
                            target.health = 0;
                            target.actionState = 3;
                            SoundManager.vibrate();
                            target.fallen = true;
                            placeUnit(target);
                            hitTick = tick;
                        } else {
                            if (target.side != 1) {
                                target.gainExperience(10, (-result * 100) / target.stats[0], 0, caster.experience / 100);
                            }
                        }
                        // The caster's health is capped at its max.
                        if (caster.health > caster.stats[0]) {
                            caster.health = caster.stats[0];
                        }
                    }
                    if (caster.side != 1) {
                        caster.gainExperience(40, (-result * 100) / target.stats[0], target.health <= 0 ? 10 : 0, target.experience / 100);
                    }
                }
            }
            break;

            default: {
            }
            break;
        }
        // The returned amount is 0 when target.state is non-negative and differs from
        // caster.kind. Cases 1 to 8 still change the target in that situation; only the
        // returned value is zeroed.
        if (target.state >= 0 && target.state != caster.kind) {
            result = 0;
        }
        return result;
    }

    /**
     * Only effects unlocked at experience / 100 in class row unitInfo[kind][0] are considered. The
     * higher score wins, a tie keeps the earlier entry, and the method returns -1 when nothing
     * fits.
     */
    final private byte findBestEffect(PlayerData unit, byte purpose) {
        // The best score so far.
        int bestEffect = 0;
        // -1 when nothing fits.
        byte result = -1;
        for (int k = 0; k < effectThresholds[unitInfo[unit.kind][0]].length; k++) {
            if (unit.experience / 100 >= effectThresholds[unitInfo[unit.kind][0]][k]) {
                byte effId = effectIds[unitInfo[unit.kind][0]][k];
                // The spell's kind decides which purpose it serves.
                switch (spellData[effId][2]) {
                    case 0:
                    case 6:
                    case 9: {
                        // Purposes 2 and 3 take damage and disable spells.
                        if (2 == purpose || 3 == purpose) {
                            // The score prefers type 6, then 9, then 0. Purpose 3 wants spellData[1]
                            // equal to 1, and purpose 2 wants 0.
                            int curEffect = (spellData[effId][2] == 6) ? 5 : (spellData[effId][2] == 9) ? 4 : 3;
                            if (spellData[effId][1] == (byte) ((3 == purpose) ? 1 : 0) && bestEffect < curEffect) {
                                bestEffect = curEffect;
                                result = effId;
                            }
                        }
                    }
                    break;
                    case 1:
                    case 2:
                    case 3: {
                        if (purpose == 0) {
                            // Purpose 0 prefers full heal (3) over the others.
                            int curEffect = (spellData[effId][2] == 3) ? 5 : 4;
                            if (spellData[effId][1] == 0 && bestEffect < curEffect) {
                                bestEffect = curEffect;
                                result = effId;
                            }
                        }
                    }
                    break;
                    case 5: {
                        // Purpose 1 takes a single-cell spell that clears disabledTurns.
                        if (1 == purpose && spellData[effId][1] == 0) {
                            // Purpose 1 takes the first unlocked type 5 effect at once, without
                            // scoring.
                            return effId;
                        }
                    }
                    break;
                    case 7:
                    case 8: {
                        if (4 == purpose) {
                            // Purpose 4 prefers defence (8) over strength (7).
                            int curEffect = (spellData[effId][2] == 8) ? 5 : 4;
                            if (bestEffect < curEffect) {
                                bestEffect = curEffect;
                                result = effId;
                            }
                        }
                    }

                    default:
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Checks the win rule first and then the loss rule, setting mode 16 or 17. Otherwise it ends
     * the players' turn when nobody can act.
     */
    final private void updateGameState() {
        // The win or loss test, reused for both.
        boolean isComplete = false;
        switch (winCondition) {
            // Key enemies (role above 0) worn down.
            case -3: {
                for (int i = 0; i < enemyUnits.length; i++) {
                    // Condition -3 is met when every enemy with role above 0 has its health
                    // percent at or below role, and at least one such enemy exists. health 50
                    // of stats[0] 200 is 25, which meets a role of 30.
                    if (enemyUnits[i].role > 0 && (enemyUnits[i].health * 100) / enemyUnits[i].stats[0] > enemyUnits[i].role) {
                        isComplete = false;
                        break;
                    }
                    // At least one key enemy must exist.
                    if (enemyUnits[i].role > 0) {
                        isComplete = true;
                    }
                }
            }
            break;
            // A role -3 or -4 unit inside the zone.
            case -2: {
                for (int i = 0; i < playerUnits.length; i++) {
                    // Cells inclusive on every side.
                    if ((playerUnits[i].role == -4 || playerUnits[i].role == -3) && (playerUnits[i].posX / 24) >= zoneLeft && (playerUnits[i].posX / 24) <= zoneRight
                            && (playerUnits[i].posY / 24) >= zoneTop && (playerUnits[i].posY / 24) <= zoneBottom) {
                        isComplete = true;
                        break;
                    }
                }
                // Allies also count.
                for (int i = 0; i < allyUnits.length; i++) {
                    if ((allyUnits[i].role == -4 || allyUnits[i].role == -3) && (allyUnits[i].posX / 24) >= zoneLeft && (allyUnits[i].posX / 24 ) <= zoneRight
                            && (allyUnits[i].posY / 24) >= zoneTop && (allyUnits[i].posY / 24) <= zoneBottom) {
                        isComplete = true;
                        break;
                    }
                }
            }
            break;
            // Key enemies defeated.
            case -1: {
                for (int i = 0; i < enemyUnits.length; i++) {
                    // The result depends on array order: the first unit matching either test
                    // decides. If neither test ever matches, the result is true when any role -2
                    // or -4 unit was seen.
                    if ((enemyUnits[i].role == -1 || enemyUnits[i].role == -3) && (enemyUnits[i].actionState == 4 || enemyUnits[i].actionState == 3)) {
                        isComplete = true;
                        break;
                    }
                    if ((enemyUnits[i].role == -2 || enemyUnits[i].role == -4) && (enemyUnits[i].actionState == 0 || enemyUnits[i].actionState == 1 || enemyUnits[i].actionState == 2)) {
                        isComplete = false;
                        break;
                    }
                    if (enemyUnits[i].role == -2 || enemyUnits[i].role == -4) {
                        isComplete = true;
                    }
                }
            }
            break;

            default: {
                // For non-negative conditions the level is won once turn exceeds winCondition.
                if (turn > winCondition) {
                    isComplete = true;
                }
            }
            break;
        }
        // The loss test runs only when the battle is not won.
        if (!isComplete) {
            // Same first-match scan as winCondition -1, run on the players.
            for (int i = 0; i < playerUnits.length; i++) {
                if ((playerUnits[i].role == -1 || playerUnits[i].role == -3) && (playerUnits[i].actionState == 4 || playerUnits[i].actionState == 3)) {
                    isComplete = true;
                    break;
                }
                if ((playerUnits[i].role == -2 || playerUnits[i].role == -4) && (playerUnits[i].actionState == 0 || playerUnits[i].actionState == 1 || playerUnits[i].actionState == 2)) {
                    isComplete = false;
                    break;
                }
                if (playerUnits[i].role == -2 || playerUnits[i].role == -4) {
                    isComplete = true;
                }
            }
            // Then on the allies.
            if (!isComplete) {
                for (int i = 0; i < allyUnits.length; i++) {
                    if ((allyUnits[i].role == -1 || allyUnits[i].role == -3) && (allyUnits[i].actionState == 4 || allyUnits[i].actionState == 3)) {
                        isComplete = true;
                        break;
                    }
                    if ((allyUnits[i].role == -2 || allyUnits[i].role == -4) && (allyUnits[i].actionState == 0 || allyUnits[i].actionState == 1 || allyUnits[i].actionState == 2)) {
                        isComplete = false;
                        break;
                    }
                    if (allyUnits[i].role == -2 || allyUnits[i].role == -4) {
                        isComplete = true;
                    }
                }
            }
            // Lost.
            if (isComplete) {
                mode = 17;
                lastChange = tick;
            }
        } else {
            // Won.
            mode = 16;
            lastChange = tick;
        }
        // This check acts only when mode was not just set to 16 or 17. If no player unit has
        // disabledTurns at or below 0, state -5 and actionState 1, mode moves to 7 and cursorRow is reset.
        if (mode == 6) {
            boolean complete = false;
            for (int i = 0; i < playerUnits.length; i++) {
                if (playerUnits[i].disabledTurns <= 0 && playerUnits[i].state == -5 && playerUnits[i].actionState == 1) {
                    complete = true;
                    break;
                }
            }
            if (!complete) {
                cursorRow = 0;
                mode = 7;
            }
        }
    }

    final private void saveGame(byte index) {
        // 10-byte header followed by 28-byte unit records
        byte[] data = new byte[10 + (11 + enemyUnits.length + allyUnits.length) * 28];
        // Index 2 is a full battle save and remembers which level it belongs to.
        if (index == 2) {
            game.savedLevel = game.level;
        }
        game.hasSave = 1;
        // The last player of kind 5 and the last of kind 6.
        int oldHero = -1;
        int oldSupport = -1;
        // Scans the players.
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].kind == 5) {
                oldHero = i;
            }
            if (playerUnits[i].kind == 6) {
                oldSupport = i;
            }
        }
        // When both units are there, both take the larger experience.
        if (oldHero != -1 && oldSupport != -1) {
            if (playerUnits[oldHero].experience > playerUnits[oldSupport].experience) {
                playerUnits[oldSupport].experience = playerUnits[oldHero].experience;
            } else {
                playerUnits[oldHero].experience = playerUnits[oldSupport].experience;
            }
        }
        // The 10-byte header: progress and settings.
        data[0] = game.unlockedLevels;
        data[1] = game.savedLevel;
        data[2] = game.hasSave;
        data[3] = game.tutorial;
        data[4] = game.selectedDifficulty;
        data[5] = game.battleMode;
        data[6] = turn;
        data[7] = (byte) enemyUnits.length;
        data[8] = (byte) allyUnits.length;
        data[9] = eventFired;
        for (int i = 0; i < playerUnits.length; i++) {
            // Player records sit in a slot by kind, not by array index: kind 3 starts at byte 10 +
            // 84 = 94, and there is room for kinds 0 to 10.
            System.arraycopy(playerUnits[i].toBytes(), 0, data, 10 + playerUnits[i].kind * 28, 28);
        }
        // Only full saves hold enemies and allies.
        if (index == 2) {
            for (int i = 0; i < enemyUnits.length; i++) {
                // Enemies follow the 11 player slots.
                System.arraycopy(enemyUnits[i].toBytes(), 0, data, 10 + (11 + i) * 28, 28);
            }
            for (int i = 0; i < allyUnits.length; i++) {
                // Allies follow the enemies.
                System.arraycopy(allyUnits[i].toBytes(), 0, data, 10 + (11 + enemyUnits.length + i) * 28, 28);
            }
        }
        // Full saves go to record 1; an index 1 save leaves its enemy and ally slots at 0.
        if (index == 2) {
            Storage.writeRecord("LoeGame", 1, data);
        }
        // Every save writes record 2.
        Storage.writeRecord("LoeGame", 2, data);
    }

    final private void loadGame(byte index) {
        // First run: makes the store with two records.
        if (!Storage.storeExists("LoeGame")) {
            // 10 + 11 × 28 = 318: the header and the player slots.
            byte[] data = new byte[318];
            game.hasSave = 0;
            game.savedLevel = 0;
            game.level = 1;
            data[1] = game.savedLevel;
            data[2] = game.hasSave;
            // Key help and difficulty default to 1.
            data[3] = 1;
            data[4] = 1;
            // Two records, so both indices can be read.
            Storage.createStore("LoeGame");
            Storage.appendRecord("LoeGame", data);
            Storage.appendRecord("LoeGame", data);
        } else {
            // Index 1 reads the progress record 2, index 2 the full battle record 1.
            byte[] data = Storage.readRecord("LoeGame", (index == 1) ? 2 : 1);
            // An unreadable record leaves everything as it was.
            if (data == null) {
                return;
            }
            // Progress is always restored.
            game.unlockedLevels = data[0];
            game.savedLevel = data[1];
            game.hasSave = data[2];
            // Index 1 keeps the current key help, difficulty, battle mode, turn and event flag, and
            // restores only the player units.
            if (index != 1) {
                game.tutorial = data[3];
                game.selectedDifficulty = data[4];
                game.battleMode = data[5];
                turn = data[6];
                eventFired = data[9];
            }
            // Unit records are restored for both indices.
            if (index == 2 || index == 1) {
                // Null when called from the constructor, so only the header is read then.
                if (playerUnits != null) {
                    for (int i = 0; i < playerUnits.length; i++) {
                        playerUnits[i].loadFrom(data, 10 + playerUnits[i].kind * 28, index, this);
                    }
                }
                if (index == 2) {
                    for (int i = 0; i < enemyUnits.length; i++) {
                        enemyUnits[i].loadFrom(data, 10 + (11 + i) * 28, index, this);
                    }
                    for (int i = 0; i < allyUnits.length; i++) {
                        allyUnits[i].loadFrom(data, 10 + (11 + enemyUnits.length + i) * 28, index, this);
                    }
                }
            }
        }
        // A hint to collect the read data.
        System.gc();
    }
}

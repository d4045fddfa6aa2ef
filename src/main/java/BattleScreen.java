import com.nokia.mid.ui.FullCanvas;

public final class BattleScreen implements GameScreen {
    public Game game;
    public GameLoop commands;
    public int scrollX, scrollY;
    public int screenWidth, screenHeight;
    public int tick, posX, posY;
    public byte animState, phase;
    public byte cursor;
    public byte menuIndex;
    // Action menu layouts: indices into labels for each unit situation
    public byte[][] frameTable = new byte[][] {new byte[] {0,2,3,4},new byte[] {0,1,2,3,4},new byte[] {3,4},new byte[] {1,3,4}};
    /**
     * frameTable stores positions in this array, so reordering it changes every action menu.
     */
    public String[] labels = new String[] {"移动","攻击","法术","等待","状态"};
    public byte[] actionCodes;
    public String[] fileNames = new String[] {"返回游戏","小地图","任务","撤退","保存游戏","结束本回合"};
    public String[] hints = new String[] {
    		"按#键确认。\n按0键取消\n按*键显示战斗菜单，选择“结束本回合”可以结束当前回合。",
    		"只有敌人在攻击范围内才可以进行攻击，攻击范围一般距离目标两格之内。",
    		"可以对敌人或己方施放法术，跳过回合可以恢复法力。",
    		"选择一个人物，按0键可以察看移动范围信息。",
    		"在村庄中休息可以恢复生命力。",
    		"经验值每增加100点则升一级。",
    		"骑士克步兵，步兵克弓兵，弓兵克骑兵。"};
    public int eventTick, cursorIndex, animCounter, actionStart, lastTick;
    public byte cursor2;
    public int selected;
    public int[] damageValues;
    public byte[] changedFlags;
    public byte[][] reachMap, attackMap;
    public int firstColumn, firstRow;
    public boolean active;
    public byte moveMode;
    public byte[] actorIds, actorSides;
    public int[] targetPos, destPos;
    public int selectedSkill;
    public byte[][] campMap;
    public byte[][] blockMap;
    public byte mode;
    public int lastChange, lastIndex, pendingIndex, hitTick, anim;
    public byte cursorRow, itemCount, nextState, hover;
    public int[] frames;
    public int dragX, dragY;
    public byte musicTrack, headerVersion;
    public int[] cellSizes, limitRange;
    public byte[] levelThresholds;
    public String[] tileNames;
    public byte[][] terrainInfo;
    public int[][] tileOffsets;
    public byte[][] effectInfo;
    public String[] unitNames;
    public byte[][] unitInfo;
    public String[] skillNames;
    public int[][] skillStats;
    public byte[][] skillLevels, effectIds, effectThresholds;
    public byte[] lootWeights, lootChances;
    public String[] shopNames;
    public byte[][] shopData;
    public String[] shopDescriptions;
    public String loadedText, playerTitle;
    public byte winCondition, loseCondition;
    public int minRow, minCol, maxRow, maxCol;
    public short difficulty;
    public byte[][] terrain;
    public short[][][] effectPos;
    public byte[][] exitPoints;
    public PlayerData[] bonusUnits, playerUnits, enemyUnits, allyUnits;

    public BattleScreen(GameLoop loop, Game g) {
        exitPoints = null;
        // The menu starts with the first layout, which has no attack entry.
        actionCodes = frameTable[0];
        musicTrack = 0;
        exitPoints = null;
        commands = loop;
        game = g;
        // The canvas must be a FullCanvas or this cast throws; the size is read only once here, so
        // later size changes are not picked up.
        screenWidth = ((FullCanvas)commands.canvas).getWidth();
        screenHeight = ((FullCanvas)commands.canvas).getHeight();
    }
    
    public final void resetState() {
        animState = 0;
        mode = 0;
        lastChange = tick;
        // -1 means no index has been recorded since the reset.
        lastIndex = -1;
    }
    
    public final void checkState() {
        if (game.state != 6) {
            // Any state other than 6 is handled as if key -7 had been pressed.
            onKeyPressed(-7);
        }
    }
    
    // Recomputes a unit's stats for its current level (one level per 100 experience)
    private void refreshStats(PlayerData d) {
        // Integer division truncates, so 250 experience gives level 2 and 99 gives level 0.
        d.stats = getUnitStats(d.kind, d.experience / 100);
        // stats must hold at least two entries; the first two are copied here, so a level-up
        // resets both fields to the new level's values.
        d.nextTick = d.stats[0];
        d.nextSpawn = d.stats[1];
    }

}

// 战斗界面
public final class BattleScreen implements GameScreen {

    public Game game;                   //游戏主类引用

    public GameLoop gameLoop;

    /*** 摄像机X轴/Y轴方向的位移。 */
    public int cx;
    public int cy;
    /*** 摄像机所能显示内容的宽度和高度。 */
    public int cw;
    public int ch;
    /*** 计时器。 */
    public int tick;
    /*** 地图光标 X、Y 坐标。 */
    public int posX;
    public int posY;

    //状态
    /*** 当前界面状态 */
    public byte animState;
    /*** 上一个界面状态 */
    public byte phase;
    public byte cursor;        /*光标位置*/
    /**
     * frameTable[1] is the menu used when a target is in range, and [0] otherwise.
     */
    public byte[][] frameTable;
    public byte[] actionCodes;
    public int[] damageValues;
    public int eventTick;
    public int selected;      /*当前活动单位索引*/
    public byte[] changedFlags;
    /**
     * reachMap is a window whose top-left map cell is firstRow/firstColumn. -100 marks an
     * unreachable cell.
     */
    public byte[][] reachMap;
    public byte[][] attackMap;
    public int firstColumn;
    public int firstRow;
    public boolean active;
    public byte moveMode;
    /**
     * actorIds, actorSides and damageValues are parallel. Side 0 is player, 1 enemy, 2 ally.
     */
    public byte[] actorIds;
    public byte[] actorSides;
    /**
     * campMap cell: -1 when empty, a player index below 16, or an ally index plus 16.
     */
    public byte[][] campMap;
    /**
     * blockMap cell: an enemy index, or -1 when empty.
     */
    public byte[][] blockMap;
    /**
     * Values 6, 9 and 12 select the acting side. Ending a turn advances them to 7, 10 and 13.
     */
    public byte mode;
    public int lastChange;
    public int anim;
    public byte cursorRow;
    public byte itemCount;
    public byte hover;
    /**
     * Effect ids of the learned spells, indexed by anim.
     */
    public int[] frames;
    public int dragX;
    public int dragY;
    public int[] cellSizes;
    public byte[] levelThresholds;
    public String[] unitNames;
    public byte[][] unitInfo;
    public String[] skillNames;
    public byte[][] skillLevels;
    public byte[][] effectIds;
    public byte[][] effectThresholds;
    public String[] shopNames;
    public byte[][] shopData;
    public PlayerData[] playerUnits;
    public PlayerData[] enemyUnits;
    public PlayerData[] allyUnits;


    /*** 绘制单位详情面板：头像、属性与可用法术列表。 */
    private void drawSkillPanel(SpriteDrawer g) {
        g.setARGBColor(0xFFD2AA61);
        g.fillRect(0, 0, cw, ch);
        // Centres a 176x208 panel and shifts it 10 px down; cw 240 gives an x offset of 32. The
        // translate at the end must undo exactly this amount.
        g.translate((this.cw - 176) / 2, (this.ch - 208) / 2 + 10);
        PlayerData[] units = playerUnits;
        // Without an actor set, only the background is drawn.
        if (actorSides != null) {
            if (actorIds != null) {
                // Sides 0, 1 and 2 select the player, enemy and ally arrays. Any other value keeps
                // playerUnits.
                switch (actorSides[0]) {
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
                // cellSizes holds the portrait sheet's columns and rows. Cell width comes from
                // image 4 and height from image 5.
                int cellW = g.getImageWidth(portraitImage) / cellSizes[0];
                int imageH = g.getImageHeight(5);
                int cellH = imageH / cellSizes[1];
                g.setClip(0, 0, this.cw, this.ch);
                new UiPainter().drawTitledFrame(g, 0, 0, 176, 95);
                g.setClip(0, 0, this.cw, this.ch);
                new UiPainter();
                UiPainter.drawFrame(g, 0, 85, 176, 93);
                byte portrait = unitInfo[units[actorIds[0]].kind][1];
                // The portrait index runs row by row. With 4 columns, index 6 is column 2, row 1,
                // drawn at offset (-2*cellW, -cellH).
                int offsetX = -(portrait % cellSizes[0]) * cellW;
                int offsetY = -(portrait / cellSizes[0]) * cellH;
                g.drawClippedImage(4, 16, 14, cellW, cellH, offsetX, offsetY);
                byte unitClass = unitInfo[units[actorIds[0]].kind][0];
                game.font.drawText(g, 47, 14, unitNames[units[actorIds[0]].kind]);
                game.font.drawText(g, 47, 27, skillNames[unitClass]);
                game.font.drawText(g, 90, 25, "\u7ea7:");
                // experience packs level and progress together: 1234 shows 12 and 34.
                game.font.drawText(g, 110, 25, (new StringBuffer()).append(units[actorIds[0]].experience / 100).toString());
                game.font.drawText(g, 130, 25, "\u7ecf:");
                game.font.drawText(g, 150, 25, (new StringBuffer()).append(units[actorIds[0]].experience % 100).toString());
                game.font.drawText(g, 14, 49, "\u547d:");
                game.font.drawText(g, 34, 49, (new StringBuffer(String.valueOf(units[actorIds[0]].nextTick))).append("/").append(units[actorIds[0]].stats[0]).toString());
                game.font.drawText(g, 103, 49, "\u529b:");
                game.font.drawText(g, 123, 49, (new StringBuffer()).append(units[actorIds[0]].stats[2]).toString());
                game.font.drawText(g, 14, 68, "\u6cd5:");
                game.font.drawText(g, 34, 68, (new StringBuffer(String.valueOf(units[actorIds[0]].nextSpawn))).append("/").append(units[actorIds[0]].stats[1]).toString());
                game.font.drawText(g, 103, 68, "\u9632:");
                game.font.drawText(g, 123, 68, (new StringBuffer()).append(units[actorIds[0]].stats[3]).toString());
                game.font.drawAlignedText(g, 88, 100, "- \u6cd5\u672f -", (byte) 1);
                int learned = 0;
                for (int t = 0; t < effectThresholds[unitClass].length; t++) {
                    if (units[actorIds[0]].experience / 100 >= effectThresholds[unitClass][t]) {
                        learned++;
                        // 每页显示 6 个法术，两列排列
                        if ((learned - 1) / 6 == anim) {
                            game.font.drawText(g, 18 + 75 * ((learned - 1 - anim * 6) % 2), 115 + 20 * ((learned - 1 - anim * 6) / 2), shopNames[effectIds[unitClass][t]]);
                        }
                    }
                }
                // The right arrow shows while anim is below the last page index (itemCount-1)/6.
                // The left arrow shows from page 1 on.
                if (anim < (itemCount - 1) / 6) {
                    g.drawClippedImage(1, 170, 144, 6, 10, 0, 0);
                }
                if (anim > 0) {
                    g.drawAnchoredImage(1, 0, 144, 6, 10, 0, 0, 8192);
                }
                // Shows 0/0 when there are no spells; 13 spells give 3 pages.
                game.font.drawText(g, 130, 100, (new StringBuffer(String.valueOf(itemCount == 0 ? 0 : anim + 1))).append("/").append((itemCount - 1) / 6 + (itemCount == 0 ? 0 : 1)).toString());
            }
        }
        // In Java -(a)/2 equals -(a/2), because integer division truncates toward zero. Odd or
        // negative differences still restore the origin exactly.
        g.translate(-(this.cw - 176) / 2, -(this.ch - 208) / 2 - 10);
    }


    /*** 按当前交互阶段处理确认操作。 */
    private void onAction(byte action) {
        PlayerData[] units = this.playerUnits;
        PlayerData[] foes = this.enemyUnits;
        byte[][] ownMap = this.campMap;
        byte[][] foeMap = this.blockMap;
        // mode picks the acting side: 6 uses playerUnits, 12 enemyUnits, 9 allyUnits. For 12 all
        // four locals swap, so the rest of the method reads own and foe from the enemy's view. For
        // 9 only the acting array changes, and the maps stay as on the player's turn.
        switch (this.mode) {
            case 6:
                this.moveMode = 0;
                break;
            case 12:
                units = this.enemyUnits;
                foes = this.playerUnits;
                ownMap = this.blockMap;
                foeMap = this.campMap;
                this.moveMode = 1;
                break;
            case 9:
                units = this.allyUnits;
                this.moveMode = 2;
                break;
        }
        switch (action) {
            default:
                break;
            case 1:
                // phase keeps the screen state that was current before this menu choice.
                this.phase = this.animState;
                // The old spell list and range are dropped, so nothing later reads data left from
                // another unit.
                this.frames = null;
                this.reachMap = null;
                switch (this.actionCodes[this.cursor]) {
                    case 0:
                        // Pixel positions divided by 24 give map cells.
                        markReachArea(new int[] {units[this.selected].posX / 24, units[this.selected].posY / 24}, (byte) units[this.selected].stats[4], (byte) 1, units[this.selected].level);
                        this.animState = 4;
                        break;
                    case 1:
                        // Attack range comes from getLevelIndex, with marker 3.
                        markReachArea(new int[] {units[this.selected].posX / 24, units[this.selected].posY / 24}, getLevelIndex(units[this.selected]), (byte) 3, units[this.selected].level);
                        this.animState = 7;
                        // 光标移到范围内第一个目标上
                        boolean found = false;
                        // Scans row by row and moves the cursor to the first reachable foe. If
                        // none is found, the cursor stays where it is.
                        for (int row = 0; row < this.reachMap.length; row++) {
                            for (int col = 0; col < this.reachMap[row].length; col++) {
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
                        this.anim = 0;
                        this.cursorRow = 0;
                        this.itemCount = 0;
                        // Two passes: the first counts learned spells to size frames, and the
                        // second fills it with effect ids in threshold order.
                        for (int t = 0; t < this.effectThresholds[this.unitInfo[units[this.selected].kind][0]].length; t++) {
                            if (units[this.selected].experience / 100 >= this.effectThresholds[this.unitInfo[units[this.selected].kind][0]][t]) {
                                this.itemCount++;
                            }
                        }
                        this.frames = new int[this.itemCount];
                        int count = 0;
                        for (int t = 0; t < this.effectThresholds[this.unitInfo[units[this.selected].kind][0]].length; t++) {
                            if (units[this.selected].experience / 100 >= this.effectThresholds[this.unitInfo[units[this.selected].kind][0]][t]) {
                                this.frames[count] = this.effectIds[this.unitInfo[units[this.selected].kind][0]][t];
                                count++;
                            }
                        }
                        this.hover = -1;
                        this.animState = 10;
                        break;
                    case 3:
                        this.animState = 0;
                        // keys 2 marks the unit as done, and picking requires keys == 1, so this
                        // unit cannot be picked again.
                        units[this.selected].keys = 2;
                        updateGameState();
                        break;
                    case 4:
                        this.actorIds = new byte[] {(byte) this.selected};
                        // level serves as the side code, matching actorSides values 0, 1 and 2.
                        this.actorSides = new byte[] {units[this.selected].level};
                        this.anim = 0;
                        this.itemCount = 0;
                        for (int t = 0; t < this.effectThresholds[this.unitInfo[units[this.actorIds[0]].kind][0]].length; t++) {
                            if (units[this.actorIds[0]].experience / 100 >= this.effectThresholds[this.unitInfo[units[this.actorIds[0]].kind][0]][t]) {
                                this.itemCount++;
                            }
                        }
                        this.animState = 13;
                        break;
                }
                break;
            case 0:
                boolean picked = false;
                switch (this.mode) {
                    default:
                        break;
                    case 12:
                        if (this.blockMap[this.posY / 24][this.posX / 24] > -1) {
                            picked = true;
                            this.selected = this.blockMap[this.posY / 24][this.posX / 24];
                        }
                        break;
                    case 9:
                        // campMap stores allies as index + 16, so a cell value of 16 means
                        // allyUnits[0].
                        if (this.campMap[this.posY / 24][this.posX / 24] >= 16) {
                            picked = true;
                            this.selected = this.campMap[this.posY / 24][this.posX / 24] - 16;
                        }
                        break;
                    case 6:
                        // A player unit can be picked only with keys == 1, state other than -3 and
                        // lives at or below zero. Values of 16 and up are allies and are excluded
                        // here.
                        if (this.campMap[this.posY / 24][this.posX / 24] != -1 && this.campMap[this.posY / 24][this.posX / 24] < 16 && units[this.campMap[this.posY / 24][this.posX / 24]].keys == 1 && units[this.campMap[this.posY / 24][this.posX / 24]].state != -3 && units[this.campMap[this.posY / 24][this.posX / 24]].lives <= 0) {
                            picked = true;
                            this.selected = this.campMap[this.posY / 24][this.posX / 24];
                        }
                        break;
                }
                if (picked) {
                    if (canReach(units[this.selected])) {
                        this.actionCodes = this.frameTable[1];
                    } else {
                        this.actionCodes = this.frameTable[0];
                    }
                    this.cursor = 0;
                    this.moveMode = 0;
                    this.animState = 3;
                }
                else if (this.blockMap[this.posY / 24][this.posX / 24] != -1 || this.campMap[this.posY / 24][this.posX / 24] != -1) {
                    PlayerData[] shown;
                    if (this.blockMap[this.posY / 24][this.posX / 24] != -1) {
                        this.actorIds = new byte[] {
                            this.blockMap[this.posY /
                            24][this.posX / 24]};
                        this.actorSides = new byte[] {
                            1};
                        shown = this.enemyUnits;
                    }
                    else if (this.campMap[this.posY / 24][this.posX / 24] >= 16) {
                        this.actorIds = new byte[] {
                            (byte) (this.campMap
                                    [this.posY / 24][this.posX / 24] - 16)};
                        this.actorSides = new byte[] {
                            2};
                        shown = this.allyUnits;
                    }
                    else {
                        this.actorIds = new byte[] {
                            this.campMap[this.posY /
                            24][this.posX / 24]};
                        // A fresh byte[1] holds 0, which is side 0, the player array.
                        this.actorSides = new byte[1];
                        shown = this.playerUnits;
                    }
                    this.anim = 0;
                    this.cursorRow = 0;
                    this.itemCount = 0;
                    // itemCount must be counted with the same >= test that drawSkillPanel uses.
                    // Otherwise the page count and the listed spells disagree.
                    byte unitClass = this.unitInfo[shown[this.actorIds[0]]. kind][0];
                    for (int t = 0; t < this.effectThresholds[unitClass]. length; t++) {
                        if (shown[this.actorIds[0]].experience / 100 >= this.effectThresholds[unitClass][t]) {
                            this.itemCount++;
                        }
                    }
                    this.animState = 13;
                }
                break;
            case 2:
                // Cleared first, so the move starts only if buildPath sets attackMap again.
                this.attackMap = null;
                // The cell must lie inside the reach window, be reachable (>= 0) and be empty on
                // both maps. The unit's own cell is occupied, so standing still is rejected here.
                if (this.posY / 24 - this.firstRow >= 0 && this.posY / 24 - this.firstRow < this.reachMap.length && this.posX / 24 - this.firstColumn >= 0 && this.posX / 24 - this.firstColumn < this.reachMap[0].length && this.reachMap[this.posY / 24 - this.firstRow][this.posX / 24 - this.firstColumn] >= 0 && this.campMap[this.posY / 24][this.posX / 24] < 0) {
                    if (this.blockMap[this.posY / 24][this.posX / 24] < 0) {
                        buildPath(units[this.selected], new int[] {this.posX, this.posY});
                        if (this.attackMap != null) {
                            // The start position is kept before the move animation changes the
                            // unit's position.
                            this.dragX = units[this.selected].posX;
                            this.dragY = units[this.selected].posY;
                            this.animState = 5;
                        }
                    }
                }
                break;
            case 4:
                if (this.posY / 24 - this.firstRow >= 0 && this.posY / 24 - this.firstRow < this.reachMap.length && this.posX / 24 - this.firstColumn >= 0 && this.posX / 24 - this.firstColumn < this.reachMap[0].length && this.reachMap[this.posY / 24 - this.firstRow][this.posX / 24 - this.firstColumn] >= 0 && foeMap[this.posY / 24][this.posX / 24] >= 0) {
                    this.actorIds = new byte[1];
                    this.actorSides = new byte[1];
                    this.changedFlags = new byte[5];
                    switch (this.mode) {
                        default:
                            break;
                        case 12:
                            // On the enemy turn a campMap target may be an ally (>= 16) or a
                            // player unit. foes follows it so the score reads the right array.
                            if (this.campMap[this.posY / 24][this.posX / 24] >= 16) {
                                this.actorIds[0] = (byte) (this.campMap[this.posY / 24][this.posX / 24] - 16);
                                this.actorSides[0] = 2;
                                foes = this.allyUnits;
                                this.moveMode = 1;
                            }
                            else {
                                this.actorIds[0] = this.campMap[this.posY / 24][this.posX / 24];
                                this.actorSides[0] = 0;
                                foes = this.playerUnits;
                                this.moveMode = 1;
                            }
                            break;
                        case 6:
                            this.actorIds[0] = this.blockMap[this.posY / 24][this.posX / 24];
                            this.actorSides[0] = 1;
                            foes = this.enemyUnits;
                            this.moveMode = 0;
                            break;
                        case 9:
                            this.actorIds[0] = this.blockMap[this.posY / 24][this.posX / 24];
                            this.actorSides[0] = 1;
                            foes = this.enemyUnits;
                            this.moveMode = 2;
                    }
                    this.active = false;
                    this.damageValues = new int[1];
                    // Damage is computed once here for the preview, using the move cost of the
                    // cursor cell.
                    this.damageValues[0] = attackScore(foes[this.actorIds[0]], units[this.selected], moveCost(units[this.selected], new int[] {this.posX / 24, this.posY / 24}));
                    this.animState = 8;
                }
                break;
            case 3:
                int inRange = 0;
                int hits = 0;
                byte[] hitIds = new byte[4];
                byte[] hitSides = new byte[4];
                int[] hitValues = new int[4];
                this.changedFlags = new byte[5];
                this.actorIds = null;
                if (this.frames == null) {
                    break;
                }
                switch (this.shopData[this.frames[this.anim]][1]) {
                    default:
                        break;
                    case 0:
                        // 单格目标
                        if (this.posY / 24 - this.firstRow >= 0 && this.posY / 24 - this.firstRow < this.reachMap.length && this.posX / 24 - this.firstColumn >= 0 && this.posX / 24 - this.firstColumn < this.reachMap[0].length && this.reachMap[this.posY / 24 - this.firstRow][this.posX / 24 - this.firstColumn] != -100) {
                            this.moveMode = 0;
                            switch (this.shopData[this.frames[this.anim]][2]) {
                                case 0:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    if (foeMap[this.posY / 24][this.posX / 24] >= 0) {
                                        this.actorIds = new byte[1];
                                        this.actorSides = new byte[1];
                                        this.damageValues = new int[1];
                                        this.changedFlags = new byte[5];
                                        switch (this.mode) {
                                            case 6:
                                            case 9:
                                                this.actorIds[0] = this.blockMap[this.posY / 24][this.posX / 24];
                                                this.actorSides[0] = 1;
                                                foes = this.enemyUnits;
                                                break;
                                            case 12:
                                                if (this.campMap[this.posY / 24][this.posX / 24] >= 16) {
                                                    this.actorIds[0] = (byte) (this.campMap[this.posY / 24][this.posX / 24] - 16);
                                                    this.actorSides[0] = 2;
                                                    foes = this.allyUnits;
                                                    break;
                                                }

                                                this.actorIds[0] = this.campMap[this.posY / 24][this.posX / 24];
                                                this.actorSides[0] = 0;
                                                foes = this.playerUnits;
                                                break;
                                            default:
                                                break;
                                        }
                                        this.damageValues[0] = applyEffect(foes[this.actorIds[0]], units[this.selected], this.shopData[this.frames[this.anim]], false);
                                    }
                                    // 继续检查己方目标
                                case 1:
                                case 2:
                                case 3:
                                    if (ownMap[this.posY / 24][this.posX / 24] >= 0) {
                                        this.actorIds = new byte[1];
                                        this.actorSides = new byte[1];
                                        this.damageValues = new int[1];
                                        this.changedFlags = new byte[5];
                                        switch (this.mode) {
                                            default:
                                                break;
                                            case 6:
                                            case 9:
                                                if (this.campMap[this.posY / 24][this.posX / 24] >= 16) {
                                                    this.actorIds[0] = (byte) (this.campMap[this.posY / 24][this.posX / 24] - 16);
                                                    this.actorSides[0] = 2;
                                                    foes = this.allyUnits;
                                                    break;
                                                }
                                                this.actorIds[0] = this.campMap[this.posY / 24][this.posX / 24];
                                                this.actorSides[0] = 0;
                                                foes = this.playerUnits;
                                                break;
                                            case 12:
                                                this.actorIds[0] = this.blockMap[this.posY / 24][this.posX / 24];
                                                this.actorSides[0] = 1;
                                                foes = this.enemyUnits;
                                                break;
                                        }
                                        this.damageValues[0] = applyEffect(foes[this.actorIds[0]], units[this.selected], this.shopData[this.frames[this.anim]], false);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // actorIds was nulled before the switch, so it is non-null only if an
                            // effect was applied.
                            if (this.actorIds != null) {
                                this.active = false;
                                this.animState = 12;
                            }
                        }
                        break;
                    case 1:
                        // 2x2 范围目标：光标格及其右、下、右下三格
                        int cellX = this.posX / 24;
                        int cellY = this.posY / 24;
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
                            // The map lookups below run only for corners inside the reach window.
                            if (cellY - this.firstRow >= 0 && cellY - this.firstRow < this.reachMap.length && cellX - this.firstColumn >= 0 && cellX - this.firstColumn < this.reachMap[0].length) {
                                if (this.reachMap[cellY - this.firstRow][cellX - this.firstColumn] >= 0) {
                                    inRange++;
                                }
                                switch (this.shopData[this.frames[this.anim]][2]) {
                                    case 0:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                        if (foeMap[cellY][cellX] >= 0) {
                                            switch (this.mode) {
                                                case 6:
                                                case 9:
                                                    hitIds[hits] = this.blockMap[cellY][cellX];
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
                                            // foes is set per hit, so each applyEffect reads the
                                            // array that matches hitSides.
                                            hitValues[hits] = applyEffect(foes[hitIds[hits]], units[this.selected], this.shopData[this.frames[this.anim]], false);
                                            hits++;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        break;
                                    default:
                                        // Unknown effect types skip the own-side check for this
                                        // corner, but the corner has already counted toward
                                        // inRange.
                                        continue;
                                }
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
                                            hitIds[hits] = this.blockMap[cellY][cellX];
                                            hitSides[hits] = 1;
                                            foes = this.enemyUnits;
                                            break;
                                        default:
                                            break;
                                    }
                                    hitValues[hits] = applyEffect(foes[hitIds[hits]], units[this.selected], this.shopData[this.frames[this.anim]], false);
                                    hits++;
                                }
                            }
                        }
                        // All four cells must be reachable. One corner out of range cancels the
                        // whole cast, even when other corners hit units.
                        if (inRange == 4 && hits > 0) {
                            this.actorIds = new byte[hits];
                            this.actorSides = new byte[hits];
                            this.damageValues = new int[hits];
                            System.arraycopy(hitIds, 0, this.actorIds, 0, hits);
                            System.arraycopy(hitSides, 0, this.actorSides, 0, hits);
                            System.arraycopy(hitValues, 0, this.damageValues, 0, hits);
                            this.active = false;
                            this.animState = 12;
                        }
                        break;
                }
                break;
            case 5:
                if (this.frames == null) {
                    break;
                }
                if (this.frames.length <= 0) {
                    break;
                }
                // 法力足够时才能施放所选法术
                if (units[this.selected].nextSpawn >= units[this.selected].stats[1] * this.shopData[this.frames[this.anim]][0] / 100) {
                    // Area spells (type 1) get reach 10 with marker 5, and single-target spells
                    // (type 0) get reach 4 with marker 4. Other types mark no range.
                    switch (this.shopData[this.frames[this.anim]][1]) {
                        case 1:
                            markReachArea(new int[] {units[this.selected].posX / 24, units[this.selected].posY / 24}, (byte) 10, (byte) 5, units[this.selected].level);
                            break;
                        case 0:
                            markReachArea(new int[] {units[this.selected].posX / 24, units[this.selected].posY / 24}, (byte) 4, (byte) 4, units[this.selected].level);
                            break;
                    }
                    this.phase = this.animState;
                    this.animState = 11;
                }
                else {
                    // The refused spell's index is kept in hover. Opening the list resets hover to
                    // -1.
                    this.hover = (byte) this.anim;
                }
                break;
            case 6:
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
                        // Ends the acting side's turn: mode advances 6 to 7, 9 to 10 and 12 to 13,
                        // and lastChange records the tick of the switch.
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
     * This has a side effect. markReachArea rewrites reachMap, firstRow and firstColumn, so after
     * a pick the window holds this unit's attack range. Returns true as soon as any reachable cell
     * holds a unit on the target map.
     */
    private boolean canReach(PlayerData unit) {
        // level doubles as the side code here. Side 1 looks for targets on campMap, and any other
        // side looks on blockMap.
        byte[][] targetMap = unit.level == 1 ? this.campMap : this.blockMap;
        markReachArea(new int[] {unit.posX / 24, unit.posY / 24}, getLevelIndex(unit), (byte) 3, unit.level);
        for (int row = this.firstRow; row < this.reachMap.length + this.firstRow; row++) {
            for (int col = this.firstColumn; col < this.reachMap[0].length + this.firstColumn; col++) {
                if (this.reachMap[row - this.firstRow][col - this.firstColumn] >= 0 && targetMap[row][col] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shifts the camera by the same amount as the cursor, so the cursor keeps its screen position.
     * posX 120, cx 48 and target 240 give cx 168.
     */
    public final void moveCursor(int[] target) {
        this.cx = target[0] - (this.posX - this.cx);
        this.cy = target[1] - (this.posY - this.cy);
        this.posX = target[0];
        this.posY = target[1];
    }

    /**
     * tier is one past the last threshold the level strictly exceeds, while spells unlock at >=.
     * Thresholds {5,10,20} at level 12 give tier 2. A tier past the class row returns 0.
     */
    private byte getLevelIndex(PlayerData unit) {
        byte value = 0;
        int tier = 0;
        for (int t = 0; t < this.levelThresholds.length; t++) {
            if (unit.experience / 100 > this.levelThresholds[t]) {
                tier = t + 1;
            }
        }
        if (tier < this.skillLevels[this.unitInfo[unit.kind][0]].length) {
            value = this.skillLevels[this.unitInfo[unit.kind][0]][tier];
        }
        return value;
    }
}

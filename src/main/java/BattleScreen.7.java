import java.io.DataInputStream;

public final class BattleScreen implements GameScreen {
    public GameState game;
    public MainCanvas canvas;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int tick;
    public int timer;
    public byte phase;
    public byte subPhase;
    public byte[][] overlay;
    public byte[] buffer;
    public byte cursor2;
    public byte mode;
    public int lastChange;
    public int deathTick;
    public byte cursorRow;
    public byte musicTrack;
    public byte headerVersion;
    public int[] cellSizes;
    public int[] limitRange;
    public byte[] levelThresholds;
    public String[] tileNames;
    public byte[][] terrainInfo;
    public int[][] tileOffsets;
    public byte[][] effectInfo;
    public String[] unitNames;
    public byte[][] unitInfo;
    public String[] skillNames;
    public int[][] skillStats;
    public byte[][] skillLevels;
    public byte[][] effectIds;
    public byte[][] effectThresholds;
    public byte[] lootWeights;
    public byte[] lootChances;
    public String[] shopNames;
    public byte[][] shopData;
    public String[] shopDescriptions;
    public String loadedText;
    public String playerTitle;
    public byte winCondition;
    public byte loseCondition;
    public int minRow;
    public int minCol;
    public int maxRow;
    public int maxCol;
    public short difficulty;
    public byte[][] terrain;
    public short[][][] effectPos;
    public byte[][] exitPoints;
    public PlayerData[] bonusUnits;
    public PlayerData[] playerUnits;
    public PlayerData[] enemyUnits;
    public PlayerData[] allyUnits;

    /**
     * Tables are read from "/#" in a fixed order. Every count is a single signed byte, so a table
     * holds at most 127 entries.
     */
    final private void loadTables() {
        try {
            DataInputStream dis = Storage.openResource("/#");
            headerVersion = dis.readByte();
            cellSizes = new int[2];
            cellSizes[0] = dis.readByte();
            cellSizes[1] = dis.readByte();
            limitRange = new int[2];
            limitRange[0] = dis.readByte();
            limitRange[1] = dis.readByte();
            levelThresholds = new byte[dis.readByte()];
            for (int i = 0; i < levelThresholds.length; i++) {
                levelThresholds[i] = dis.readByte();
            }
            terrainInfo = new byte[dis.readByte()][];
            tileNames = new String[terrainInfo.length];
            for (int i = 0; i < tileNames.length; i++) {
                tileNames[i] = dis.readUTF();
            }
            for (int i = 0; i < terrainInfo.length; i++) {
                terrainInfo[i] = new byte[4];
                for (int j = 0; j < 4; j++) {
                    terrainInfo[i][j] = dis.readByte();
                }
            }
            tileOffsets = new int[dis.readByte()][];
            for (int i = 0; i < tileOffsets.length; i++) {
                tileOffsets[i] = new int[4];
                for (int j = 0; j < 4; j++) {
                    tileOffsets[i][j] = dis.readByte();
                }
            }
            effectInfo = new byte[dis.readByte()][];
            for (int i = 0; i < effectInfo.length; i++) {
                effectInfo[i] = new byte[4];
                for (int j = 0; j < effectInfo[i].length; j++) {
                    effectInfo[i][j] = dis.readByte();
                }
            }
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
            skillStats = new int[dis.readByte()][];
            skillNames = new String[skillStats.length];
            for (int i = 0; i < skillNames.length; i++) {
                skillNames[i] = dis.readUTF();
            }
            for (int i = 0; i < skillStats.length; i++) {
                skillStats[i] = new int[8];
                for (int j = 0; j < 8; j++) {
                    skillStats[i][j] = dis.readByte();
                }
            }
            // skillLevels, effectIds and effectThresholds carry no count of their own; they take
            // skillStats.length.
            skillLevels = new byte[skillStats.length][];
            for (int i = 0; i < skillLevels.length; i++) {
                // Each row has one byte per level threshold plus one, so levelThresholds must be
                // read first. For example, 4 thresholds give 5 bytes per skill.
                skillLevels[i] = new byte[levelThresholds.length + 1];
                for (int j = 0; j < skillLevels[i].length; j++) {
                    skillLevels[i][j] = dis.readByte();
                }
            }
            effectIds = new byte[skillStats.length][];
            effectThresholds = new byte[skillStats.length][];
            for (int i = 0; i < skillStats.length; i++) {
                effectIds[i] = new byte[dis.readByte()];
                for (int j = 0; j < effectIds[i].length; j++) {
                    effectIds[i][j] = dis.readByte();
                }
                // Each skill stores all of its effect ids first, then the same number of
                // thresholds.
                effectThresholds[i] = new byte[effectIds[i].length];
                for (int j = 0; j < effectThresholds[i].length; j++) {
                    effectThresholds[i][j] = dis.readByte();
                }
            }
            lootWeights = new byte[dis.readByte()];
            for (int i = 0; i < lootWeights.length; i++) {
                lootWeights[i] = dis.readByte();
            }
            // lootChances reuses the lootWeights count.
            lootChances = new byte[lootWeights.length];
            for (int i = 0; i < lootChances.length; i++) {
                lootChances[i] = dis.readByte();
            }
            shopData = new byte[dis.readByte()][];
            shopNames = new String[shopData.length];
            shopDescriptions = new String[shopData.length];
            for (int i = 0; i < shopNames.length; i++) {
                shopNames[i] = dis.readUTF();
            }
            for (int i = 0; i < shopData.length; i++) {
                shopData[i] = new byte[4];
                for (int j = 0; j < 4; j++) {
                    shopData[i][j] = dis.readByte();
                }
            }
            // Descriptions follow all of the four-byte shop rows rather than being interleaved
            // with them.
            for (int i = 0; i < shopDescriptions.length; i++) {
                shopDescriptions[i] = dis.readUTF();
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * loadTables must run first, because effectPos gets one position list per effectInfo row.
     */
    final private void loadLevel(int i) {
        try {
            DataInputStream dis = Storage.openResource("/" + i);
            dis.readUTF();
            dis.readUTF();
            loadedText = dis.readUTF();
            playerTitle = dis.readUTF();
            winCondition = dis.readByte();
            loseCondition = dis.readByte();
            minRow = dis.readByte();
            minCol = dis.readByte();
            maxRow = dis.readByte();
            maxCol = dis.readByte();
            difficulty = dis.readShort();
            dis.readShort();
            // Width is read before the row count. Terrain is stored row by row, width bytes per
            // row.
            byte width = dis.readByte();
            terrain = new byte[dis.readByte()][];
            for (int row = 0; row < terrain.length; row++) {
                terrain[row] = new byte[width];
            }
            for (int row = 0; row < terrain.length; row++) {
                for (int col = 0; col < terrain[row].length; col++) {
                    terrain[row][col] = dis.readByte();
                }
            }
            effectPos = new short[effectInfo.length][][];
            for (int k = 0; k < effectPos.length; k++) {
                effectPos[k] = new short[dis.readByte()][];
                for (int l = 0; l < effectPos[k].length; l++) {
                    effectPos[k][l] = new short[2];
                    effectPos[k][l][0] = dis.readShort();
                    effectPos[k][l][1] = dis.readShort();
                }
            }
            exitPoints = new byte[dis.readByte()][];
            for (int k = 0; k < exitPoints.length; k++) {
                exitPoints[k] = new byte[2];
            }
            for (int k = 0; k < exitPoints.length; k++) {
                exitPoints[k][0] = dis.readByte();
                exitPoints[k][1] = dis.readByte();
            }
            // This buffer is reused for all three unit lists. Player records set only bytes 0, 3
            // and 9, so the other bytes are still zero. Enemy records fill all 10 bytes. Ally
            // records fill bytes 0 to 8 and force byte 9 to -5.
            byte[] data = new byte[10];
            playerUnits = new PlayerData[dis.readByte()];
            for (int k = 0; k < playerUnits.length; k++) {
                data[0] = dis.readByte();
                data[3] = dis.readByte();
                data[9] = dis.readByte();
                playerUnits[k] = new PlayerData(data);
                playerUnits[k].level = 0;
                if (playerUnits[k].state == -6) {
                    playerUnits[k].keys = 4;
                }
            }
            // num first counts the state -4 enemies, then is reset and reused as the fill index
            // for bonusUnits.
            int num = 0;
            enemyUnits = new PlayerData[dis.readByte()];
            for (int k = 0; k < enemyUnits.length; k++) {
                for (int l = 0; l < data.length; l++) {
                    data[l] = dis.readByte();
                }
                enemyUnits[k] = new PlayerData(data);
                enemyUnits[k].level = 1;
                if (enemyUnits[k].state == -4) {
                    num++;
                }
            }
            bonusUnits = new PlayerData[num];
            num = 0;
            for (int k = 0; k < enemyUnits.length; k++) {
                if (enemyUnits[k].state == -4) {
                    bonusUnits[num++] = new PlayerData(enemyUnits[k]);
                }
            }
            if (bonusUnits.length > 0) {
                PlayerData[] arr = enemyUnits;
                enemyUnits = new PlayerData[arr.length + bonusUnits.length * 1];
                System.arraycopy(arr, 0, enemyUnits, 0, arr.length);
                for (int k = arr.length; k < enemyUnits.length; k++) {
                    // Every appended slot copies bonusUnits[0] with keys 4, however many bonus
                    // units there are. For example, 6 enemies with 2 at state -4 become 8 entries,
                    // and entries 6 and 7 are both copies of the first bonus unit.
                    enemyUnits[k] = new PlayerData(bonusUnits[0]);
                    enemyUnits[k].keys = 4;
                }
            }
            allyUnits = new PlayerData[dis.readByte()];
            for (int k = 0; k < allyUnits.length; k++) {
                for (int l = 0; l < data.length - 1; l++) {
                    data[l] = dis.readByte();
                }
                data[9] = -5;
                allyUnits[k] = new PlayerData(data);
                allyUnits[k].level = 2;
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * effect[2] selects the action. With apply false, only the amount is computed and nothing
     * changes. Cases 5 to 8 always return 0.
     */
    private int applyEffect(PlayerData attacker, PlayerData defender, byte[] effect, boolean apply) {
        int result = 0;
        switch (effect[2]) {
            case 0: {
                result = -defender.nextSpawn;
                if (apply) {
                    // The damage lands only when the attacker's state is negative or equals
                    // defender.kind.
                    if (attacker.state < 0 || (attacker.state >= 0 && attacker.state == defender.kind)) {
                        attacker.nextTick += result;
                        // Reaching 0 marks the unit with keys 3, places it again and records
                        // deathTick.
                        if (attacker.nextTick <= 0) {
                            attacker.nextTick = 0;
                            attacker.keys = 3;
                            SoundManager.vibrate();
                            attacker.dirty = true;
                            placeUnit(attacker);
                            deathTick = tick;
                        } else {
                            if (attacker.level != 1) {
                                // The percent argument divides by attacker.stats[0], which must be
                                // nonzero. For example, nextSpawn 12 against stats[0] 60 passes
                                // 20.
                                attacker.gainExperience(10, (-result * 100) / attacker.stats[0], 0, defender.experience / 100);
                            }
                        }
                    }
                    // Level 1 units never gain experience here. loadLevel gives level 1 to every
                    // enemy, level 0 to players and level 2 to allies.
                    if (defender.level != 1) {
                        defender.gainExperience(40, (-result * 100) / attacker.stats[0], attacker.nextTick <= 0 ? 10 : 0, attacker.experience / 100);
                    }
                }
            }
            break;
            case 1: {
                // For example, stats[0] 80 and effect[0] 25 restore 20, capped at stats[0].
                result = (attacker.stats[0] * effect[0]) / 100;
                if (apply) {
                    attacker.nextTick += result;
                    if (attacker.nextTick > attacker.stats[0]) {
                        attacker.nextTick = attacker.stats[0];
                    }
                    if (defender.level != 1) {
                        defender.gainExperience(50, (result * 100) / attacker.stats[0], 0, attacker.experience / 100);
                    }
                }
            }
            break;
            case 2: {
                // This restores a quarter of stats[0], so 80 gives 20.
                result = attacker.stats[0] / 4;
                if (apply) {
                    attacker.nextTick += result;
                    if (attacker.nextTick > attacker.stats[0]) {
                        attacker.nextTick = attacker.stats[0];
                    }
                    if (defender.level != 1) {
                        defender.gainExperience(50, (result * 100) / attacker.stats[0], 0, attacker.experience / 100);
                    }
                }
            }
            break;
            case 3: {
                result = attacker.stats[0];
                if (apply) {
                    attacker.nextTick = result;
                    if (defender.level != 1) {
                        defender.gainExperience(50, (result * 100) / attacker.stats[0], 0, attacker.experience / 100);
                    }
                }
            }
            break;
            case 4: {
                result = (attacker.stats[1] * effect[0]) / 100;
                if (apply) {
                    attacker.nextSpawn += result;
                    if (attacker.nextSpawn > attacker.stats[1]) {
                        attacker.nextSpawn = attacker.stats[1];
                    }
                    if (defender.level != 1) {
                        defender.gainExperience(50, (result * 100) / attacker.stats[1], 0, attacker.experience / 100);
                    }
                }
            }
            break;
            case 5: {
                if (apply) {
                    attacker.lives = 0;
                    if (attacker.level == defender.level) {
                        attacker.keys = 2;
                    }
                    if (defender.level != 1) {
                        defender.gainExperience(0, 0, 20, attacker.experience / 100);
                    }
                }
            }
            break;
            case 6: {
                if (apply) {
                    if (attacker.state < 0 || (attacker.state >= 0 && attacker.state == defender.kind)) {
                        attacker.lives = 3;
                    }
                    if (defender.level != 1) {
                        defender.gainExperience(0, 0, 20, attacker.experience / 100);
                    }
                }
            }
            break;
            case 7: {
                if (apply) {
                    // The stat is recomputed from getUnitStats at experience / 100 rather than
                    // from its current value, so repeats do not stack. A base of 50 gives 60.
                    attacker.stats[2] = (short) ((getUnitStats(attacker.kind, attacker.experience / 100)[2] * 120) / 100);
                    attacker.bombs = 5;
                    if (defender.level != 1) {
                        defender.gainExperience(0, 0, 20, attacker.experience / 100);
                    }
                }
            }
            break;
            case 8: {
                if (apply) {
                    attacker.stats[3] = (short) ((getUnitStats(attacker.kind, attacker.experience / 100)[3] * 120) / 100);
                    attacker.bombs = 5;
                    if (defender.level != 1) {
                        defender.gainExperience(0, 0, 20, attacker.experience / 100);
                    }
                }
            }
            break;
            case 9: {
                result = -defender.nextSpawn;
                if (apply) {
                    if (attacker.state < 0 || (attacker.state >= 0 && attacker.state == defender.kind)) {
                        attacker.nextTick += result;
                        // The defender gains the whole nextSpawn amount before the attacker is
                        // floored at 0. With attacker nextTick 5 and defender nextSpawn 12, the
                        // defender gains 12 while the attacker loses only 5.
                        defender.nextTick -= result;
                        if (attacker.nextTick <= 0) {
                            attacker.nextTick = 0;
                            attacker.keys = 3;
                            SoundManager.vibrate();
                            attacker.dirty = true;
                            placeUnit(attacker);
                            deathTick = tick;
                        } else {
                            if (attacker.level != 1) {
                                attacker.gainExperience(10, (-result * 100) / attacker.stats[0], 0, attacker.experience / 100);
                            }
                        }
                        if (defender.nextTick > defender.stats[0]) {
                            defender.nextTick = defender.stats[0];
                        }
                    }
                    if (defender.level != 1) {
                        defender.gainExperience(40, (-result * 100) / attacker.stats[0], attacker.nextTick <= 0 ? 10 : 0, attacker.experience / 100);
                    }
                }
            }
            break;

            default: {
            }
            break;
        }
        // The returned amount is 0 when attacker.state is non-negative and differs from
        // defender.kind. Cases 1 to 8 still change the attacker in that situation; only the
        // returned value is zeroed.
        if (attacker.state >= 0 && attacker.state != defender.kind) {
            result = 0;
        }
        return result;
    }

    /**
     * Only effects unlocked at experience / 100 in skill row unitInfo[kind][0] are considered. The
     * higher score wins, a tie keeps the earlier entry, and the method returns -1 when nothing
     * fits.
     */
    final private byte findBestEffect(PlayerData unit, byte kind) {
        int bestEffect = 0;
        byte result = -1;
        for (int k = 0; k < effectThresholds[unitInfo[unit.kind][0]].length; k++) {
            if (unit.experience / 100 >= effectThresholds[unitInfo[unit.kind][0]][k]) {
                byte effId = effectIds[unitInfo[unit.kind][0]][k];
                switch (shopData[effId][2]) {
                    case 0:
                    case 6:
                    case 9: {
                        if (2 == kind || 3 == kind) {
                            // The score prefers type 6, then 9, then 0. Kind 3 wants shopData[1]
                            // equal to 1, and kind 2 wants 0.
                            int curEffect = (shopData[effId][2] == 6) ? 5 : (shopData[effId][2] == 9) ? 4 : 3;
                            if (shopData[effId][1] == (byte) ((3 == kind) ? 1 : 0) && bestEffect < curEffect) {
                                bestEffect = curEffect;
                                result = effId;
                            }
                        }
                    }
                    break;
                    case 1:
                    case 2:
                    case 3: {
                        if (kind == 0) {
                            int curEffect = (shopData[effId][2] == 3) ? 5 : 4;
                            if (shopData[effId][1] == 0 && bestEffect < curEffect) {
                                bestEffect = curEffect;
                                result = effId;
                            }
                        }
                    }
                    break;
                    case 5: {
                        if (1 == kind && shopData[effId][1] == 0) {
                            // Kind 1 takes the first unlocked type 5 effect at once, without
                            // scoring.
                            return effId;
                        }
                    }
                    break;
                    case 7:
                    case 8: {
                        if (4 == kind) {
                            // Type 8 is preferred over type 7. This case falls into default, which
                            // only breaks.
                            int curEffect = (shopData[effId][2] == 8) ? 5 : 4;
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
     * The win check runs first and sets mode 16. The loss check, which sets mode 17, runs only
     * when the level is not won.
     */
    final private void updateGameState() {
        boolean isComplete = false;
        switch (winCondition) {
            case -3: {
                for (int i = 0; i < enemyUnits.length; i++) {
                    // Condition -3 is met when every enemy with facing above 0 has its health
                    // percent at or below facing, and at least one such enemy exists. nextTick 50
                    // of stats[0] 200 is 25, which meets a facing of 30.
                    if (enemyUnits[i].facing > 0 && (enemyUnits[i].nextTick * 100) / enemyUnits[i].stats[0] > enemyUnits[i].facing) {
                        isComplete = false;
                        break;
                    }
                    if (enemyUnits[i].facing > 0) {
                        isComplete = true;
                    }
                }
            }
            break;
            case -2: {
                for (int i = 0; i < playerUnits.length; i++) {
                    // Dividing positions by 24 gives tile coordinates, which are checked against
                    // the min and max bounds inclusively.
                    if ((playerUnits[i].facing == -4 || playerUnits[i].facing == -3) && (playerUnits[i].posX / 24) >= minRow && (playerUnits[i].posX / 24) <= maxRow
                            && (playerUnits[i].posY / 24) >= minCol && (playerUnits[i].posY / 24) <= maxCol) {
                        isComplete = true;
                        break;
                    }
                }
                for (int i = 0; i < allyUnits.length; i++) {
                    if ((allyUnits[i].facing == -4 || allyUnits[i].facing == -3) && (allyUnits[i].posX / 24) >= minRow && (allyUnits[i].posX / 24 ) <= maxRow
                            && (allyUnits[i].posY / 24) >= minCol && (allyUnits[i].posY / 24) <= maxCol) {
                        isComplete = true;
                        break;
                    }
                }
            }
            break;
            case -1: {
                for (int i = 0; i < enemyUnits.length; i++) {
                    // The result depends on array order: the first unit matching either test
                    // decides. If neither test ever matches, the result is true when any facing -2
                    // or -4 unit was seen.
                    if ((enemyUnits[i].facing == -1 || enemyUnits[i].facing == -3) && (enemyUnits[i].keys == 4 || enemyUnits[i].keys == 3)) {
                        isComplete = true;
                        break;
                    }
                    if ((enemyUnits[i].facing == -2 || enemyUnits[i].facing == -4) && (enemyUnits[i].keys == 0 || enemyUnits[i].keys == 1 || enemyUnits[i].keys == 2)) {
                        isComplete = false;
                        break;
                    }
                    if (enemyUnits[i].facing == -2 || enemyUnits[i].facing == -4) {
                        isComplete = true;
                    }
                }
            }
            break;

            default: {
                // For non-negative conditions the level is won once cursor2 exceeds winCondition.
                if (cursor2 > winCondition) {
                    isComplete = true;
                }
            }
            break;
        }
        if (!isComplete) {
            for (int i = 0; i < playerUnits.length; i++) {
                if ((playerUnits[i].facing == -1 || playerUnits[i].facing == -3) && (playerUnits[i].keys == 4 || playerUnits[i].keys == 3)) {
                    isComplete = true;
                    break;
                }
                if ((playerUnits[i].facing == -2 || playerUnits[i].facing == -4) && (playerUnits[i].keys == 0 || playerUnits[i].keys == 1 || playerUnits[i].keys == 2)) {
                    isComplete = false;
                    break;
                }
                if (playerUnits[i].facing == -2 || playerUnits[i].facing == -4) {
                    isComplete = true;
                }
            }
            if (!isComplete) {
                for (int i = 0; i < allyUnits.length; i++) {
                    if ((allyUnits[i].facing == -1 || allyUnits[i].facing == -3) && (allyUnits[i].keys == 4 || allyUnits[i].keys == 3)) {
                        isComplete = true;
                        break;
                    }
                    if ((allyUnits[i].facing == -2 || allyUnits[i].facing == -4) && (allyUnits[i].keys == 0 || allyUnits[i].keys == 1 || allyUnits[i].keys == 2)) {
                        isComplete = false;
                        break;
                    }
                    if (allyUnits[i].facing == -2 || allyUnits[i].facing == -4) {
                        isComplete = true;
                    }
                }
            }
            if (isComplete) {
                mode = 17;
                lastChange = tick;
            }
        } else {
            mode = 16;
            lastChange = tick;
        }
        // This check acts only when mode was not just set to 16 or 17. If no player unit has
        // nextSpawn at or below 0, state -5 and keys 1, mode moves to 7 and cursorRow is reset.
        if (mode == 6) {
            boolean complete = false;
            for (int i = 0; i < playerUnits.length; i++) {
                if (playerUnits[i].nextSpawn <= 0 && playerUnits[i].state == -5 && playerUnits[i].keys == 1) {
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

    /**
     * Player units go into fixed 28-byte slots by kind, so kind must be 0 to 10. Enemies follow
     * from slot 11 and allies after them. With 3 enemies and 2 allies the record is 10 + 16 * 28 =
     * 458 bytes.
     */
    final private void saveGame(byte index) {
        // 10-byte header followed by 28-byte unit records
        byte[] data = new byte[10 + (11 + enemyUnits.length + allyUnits.length) * 28];
        if (index == 2) {
            game.checkpoint = game.checkpointNext;
        }
        game.flag = 1;
        int oldHero = 0;
        int oldSupport = 0;
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].kind == 5) {
                oldHero = i;
            }
            if (playerUnits[i].kind == 6) {
                oldSupport = i;
            }
        }
        // Index 0 doubles as "not found", so a kind 5 or 6 unit stored at index 0 is never synced.
        // Otherwise both units take the larger experience.
        if (oldHero != 0 && oldSupport != 0) {
            if (playerUnits[oldHero].experience > playerUnits[oldSupport].experience) {
                playerUnits[oldSupport].experience = playerUnits[oldHero].experience;
            } else {
                playerUnits[oldHero].experience = playerUnits[oldSupport].experience;
            }
        }
        data[0] = game.stage;
        data[1] = game.checkpoint;
        data[2] = game.flag;
        data[3] = game.gold;
        data[4] = game.health;
        data[5] = game.mana;
        data[6] = cursor2;
        data[7] = (byte) enemyUnits.length;
        data[8] = (byte) allyUnits.length;
        data[9] = musicTrack;
        for (int i = 0; i < playerUnits.length; i++) {
            System.arraycopy(playerUnits[i].toBytes(), 0, data, 10 + playerUnits[i].kind * 28, 28);
        }
        if (index == 2) {
            for (int i = 0; i < enemyUnits.length; i++) {
                System.arraycopy(enemyUnits[i].toBytes(), 0, data, 10 + (11 + i) * 28, 28);
            }
            for (int i = 0; i < allyUnits.length; i++) {
                System.arraycopy(allyUnits[i].toBytes(), 0, data, 10 + (11 + enemyUnits.length + i) * 28, 28);
            }
        }
        // Index 2 writes the full record to both slots. Any other index writes only record 2, and
        // its enemy and ally slots stay zero.
        if (index == 2) {
            Storage.writeRecord("LoeGame", 1, data);
        }
        Storage.writeRecord("LoeGame", 2, data);
    }

    final private void loadGame(byte index) {
        if (!Storage.storeExists("LoeGame")) {
            // 318 bytes is 10 header bytes plus 11 player slots of 28 bytes, a record with no
            // enemy or ally slots.
            byte[] data = new byte[318];
            game.flag = 0;
            game.checkpoint = 0;
            game.checkpointNext = 1;
            data[1] = game.checkpoint;
            data[2] = game.flag;
            data[3] = 1;
            data[4] = 1;
            Storage.createStore("LoeGame");
            Storage.appendRecord("LoeGame", data);
            Storage.appendRecord("LoeGame", data);
        } else {
            // Index 1 reads record 2, which every save writes. Any other index reads record 1,
            // which only index 2 saves write.
            byte[] data = Storage.readRecord("LoeGame", (index == 1) ? 2 : 1);
            if (data == null) {
                // A missing record returns before System.gc and leaves every game field untouched.
                return;
            }
            game.stage = data[0];
            game.checkpoint = data[1];
            game.flag = data[2];
            // Index 1 keeps the current gold, health, mana, cursor2 and music track and restores
            // only the player units.
            if (index != 1) {
                game.gold = data[3];
                game.health = data[4];
                game.mana = data[5];
                cursor2 = data[6];
                musicTrack = data[9];
            }
            if (index == 2 || index == 1) {
                if (playerUnits != null) {
                    for (int i = 0; i < playerUnits.length; i++) {
                        playerUnits[i].loadFrom(data, 10 + playerUnits[i].kind * 28, index, this);
                    }
                }
                if (index == 2) {
                    // The saved counts in bytes 7 and 8 are not read. enemyUnits and allyUnits
                    // must already have the saved lengths, or the slots are read at the wrong
                    // offsets.
                    for (int i = 0; i < enemyUnits.length; i++) {
                        enemyUnits[i].loadFrom(data, 10 + (11 + i) * 28, index, this);
                    }
                    for (int i = 0; i < allyUnits.length; i++) {
                        allyUnits[i].loadFrom(data, 10 + (11 + enemyUnits.length + i) * 28, index, this);
                    }
                }
            }
        }
        System.gc();
    }
}

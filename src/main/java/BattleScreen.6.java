public final class BattleScreen implements GameScreen
{
    public GameLoop commands;
    public int scrollX;
    public int screenWidth;
    public int eventTick;
    public byte animState;
    public byte[] actionCodes;
    public int animCounter;
    public int lastTick;
    public int posX;
    public int cursorIndex;
    public int selected;
    /**
     * Indexed by tile relative to firstRow and firstColumn. -100 means unreached; any other value
     * is the moves left on that tile.
     */
    public byte[][] reachMap;
    public byte[][] attackMap;
    public int firstColumn;
    public int firstRow;
    public byte[][] campMap;
    public byte[][] blockMap;
    public byte[][] terrainInfo;
    public byte[][] unitInfo;
    public int[][] skillStats;
    public byte[][] terrain;
    public PlayerData[] enemyUnits;
    public PlayerData[] allyUnits;

    // Cost modifier for standing on a tile: bonus for adjacent units of the own side, penalty for adjacent opponents.
    private int moveCost(PlayerData unit, int[] tile) {
        byte[][] sideMap = this.campMap;
        byte[][] opposingMap = this.blockMap;
        // Level 1 swaps the two maps. Levels 0 and 2 treat campMap as their own side.
        switch(unit.level) {
        case 0:
        default:
            break;
        case 1:
            opposingMap = this.campMap;
            sideMap = this.blockMap;
            break;
        case 2:
            sideMap = this.campMap;
            opposingMap = this.blockMap;
        }

        int cost = 0;
        // Kinds whose skill entry 7 is non-zero ignore all neighbours and get 0.
        if (this.skillStats[this.unitInfo[unit.kind][0]][7] == 0) {
            int friends = 0;
            // The cell holding the selected slot is not counted. Level 2 markers sit 16 above
            // their slot on the shared campMap, so the same offset is added here to match them.
            if (tile[1] > 0 && sideMap[tile[1] - 1][tile[0]] >= 0 && sideMap[tile[1] - 1][tile[0]] != this.selected + (unit.level == 2 ? 16 : 0)) {
                ++friends;
            }

            if (tile[1] < this.terrain.length - 1 && sideMap[tile[1] + 1][tile[0]] >= 0 && sideMap[tile[1] + 1][tile[0]] != this.selected + (unit.level == 2 ? 16 : 0)) {
                ++friends;
            }

            if (tile[0] > 0 && sideMap[tile[1]][tile[0] - 1] >= 0 && sideMap[tile[1]][tile[0] - 1] != this.selected + (unit.level == 2 ? 16 : 0)) {
                ++friends;
            }

            if (tile[0] < this.terrain[0].length - 1 && sideMap[tile[1]][tile[0] + 1] >= 0 && sideMap[tile[1]][tile[0] + 1] != this.selected + (unit.level == 2 ? 16 : 0)) {
                ++friends;
            }

            // Each own-side neighbour adds 33 percent, and each opponent then removes 25 percent
            // of that. The final -100 turns the result into a change around zero. Example: 2
            // friends and 1 opponent give 166, then 166 * 75 / 100 = 124, so the cost is 24. Four
            // opponents always give -100.
            int support = 100 * (100 + 33 * friends) / 100;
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

            cost = support * (100 - 25 * opponents) / 100;
            cost -= 100;
        }

        return cost;
    }

    // Builds the list of tiles leading from the unit to the given pixel position, in walking order.
    private void buildAttackMap(PlayerData unit, int[] tile) {
        // This runs only when both pixel coordinates lie on a 24-pixel tile boundary; otherwise
        // attackMap keeps its previous contents.
        if (tile[0] % 24 == 0 && tile[1] % 24 == 0) {
            // stats[4] bounds the number of recorded steps, and a longer path overruns the array.
            this.attackMap = new byte[unit.stats[4]][];
            this.tracePath(tile, new int[]{unit.posX, unit.posY}, unit.stats[4], 0);
            byte[][] steps = this.attackMap;
            int count = 0;

            int index;
            for(index = 0; index < steps.length; ++index) {
                if (steps[index] != null) {
                    ++count;
                }
            }

            this.attackMap = new byte[count][];
            index = 0;

            // tracePath records from the destination back toward the unit, so copying in reverse
            // gives walking order. The unit's own tile is never recorded, and the destination ends
            // up last.
            for(int source = steps.length - 1; source >= 0; --source) {
                if (steps[source] != null) {
                    this.attackMap[index] = steps[source];
                    ++index;
                }
            }
        }

    }

    // Walks from a tile towards the target by following neighbours with matching reach values, recording each tile.
    private void tracePath(int[] tile, int[] target, int length, int index) {
        // Positions here are in pixels, but reachMap is indexed in tiles relative to firstColumn
        // and firstRow. So the window from the last highlightRange call must still be current.
        if (tile[0] == target[0] && tile[1] == target[1]) {
            return;
        }

        this.attackMap[index] = new byte[]{(byte)(tile[0] / 24), (byte)(tile[1] / 24)};

        // Trying values from the highest down picks the neighbour with the most moves left, i.e.
        // the one nearest the centre of the flood. Ties go up, down, left, then right.
        for(int value = length; value >= index + 1; --value) {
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
     * firstColumn and firstRow. Modes 1 and 2 use rangeType directly as the radius. Modes 3 and 4
     * map it through the table below. Mode 5 gives 5 only for rangeType 10. Any other combination
     * gives radius 0, a single-tile window.
     */
    private void highlightRange(int[] tile, byte rangeType, byte mode, byte side) {
        byte[][] sideMap = side == 1 ? this.campMap : this.blockMap;
        byte range = 0;
        switch(mode) {
        case 1:
        case 2:
            range = rangeType;
            break;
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
        case 5:
            if (rangeType == 10) {
                range = 5;
            }
            break;
        default:
            break;
        }

        // The square window is clipped to the map. Example: tile column 1 with radius 3 starts at
        // -2, so columns shrinks from 7 to 5 and firstColumn becomes 0. The centre tile always
        // stays inside the window.
        this.firstColumn = tile[0] - range;
        this.firstRow = tile[1] - range;
        int rows = range * 2 + 1;
        int columns = range * 2 + 1;
        if (this.firstColumn < 0) {
            columns += this.firstColumn;
            this.firstColumn = 0;
        }

        if (this.firstRow < 0) {
            rows += this.firstRow;
            this.firstRow = 0;
        }

        if (this.firstColumn + columns > this.terrain[0].length) {
            columns -= this.firstColumn + columns - this.terrain[0].length;
        }

        if (this.firstRow + rows > this.terrain.length) {
            rows -= this.firstRow + rows - this.terrain.length;
        }

        this.reachMap = new byte[rows][];

        for(int row = 0; row < this.reachMap.length; ++row) {
            this.reachMap[row] = new byte[columns];

            for(int column = 0; column < this.reachMap[row].length; ++column) {
                this.reachMap[row][column] = -100;
            }
        }

        if (tile[0] > 0) {
            int[] next = {tile[0] - 1, tile[1]};
            // In mode 1, neighbours holding a unit on the side map block movement; other modes
            // spread through them.
            if (sideMap[next[1]][next[0]] < 0 || mode != 1) {
                this.floodReach(next, range, mode, side);
            }
        }

        if (tile[0] < this.terrain[0].length - 1) {
            int[] next = {tile[0] + 1, tile[1]};
            if (sideMap[next[1]][next[0]] < 0 || mode != 1) {
                this.floodReach(next, range, mode, side);
            }
        }

        if (tile[1] > 0) {
            int[] next = {tile[0], tile[1] - 1};
            if (sideMap[next[1]][next[0]] < 0 || mode != 1) {
                this.floodReach(next, range, mode, side);
            }
        }

        if (tile[1] < this.terrain.length - 1) {
            int[] next = {tile[0], tile[1] + 1};
            if (sideMap[next[1]][next[0]] < 0 || mode != 1) {
                this.floodReach(next, range, mode, side);
            }
        }

        // Modes 1, 4 and 5 mark the centre with the full radius, the highest value in the map.
        // Modes 2 and 3 leave it unreached.
        switch(mode) {
            case 1:
            case 4:
            case 5:
                this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn] = range;
                break;
            case 2:
            case 3:
                this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn] = -100;
                break;
            default:
                break;
        }

        // Cut the weapon's blind spots out of the reach area.
        switch(mode) {
            case 3:
            case 4:
                switch(rangeType) {
                    // Type 1 removes the four straight tiles two steps away. Each check skips
                    // cells cut off by clipping at the map edge.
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
                    // Type 2 removes all eight surrounding tiles.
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
                    // Types 5 and 6 remove the four direct neighbours.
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
                    // Types 7 to 9 remove the eight surrounding tiles and the four straight tiles
                    // two steps out.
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
            case 5:
                // Only the four straight tiles at distance 5 are cut.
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
     * Spreads outward from tile and stores the moves left after entering each tile. Mode 1 pays
     * the terrain cost from terrainInfo entry 0; other modes pay 1 per step. Every step must cost
     * at least 1. That ends the recursion and keeps the flood inside the window sized by the
     * radius.
     */
    private void floodReach(int[] tile, int remaining, int mode, byte side) {
        byte[][] sideMap = side == 1 ? this.campMap : this.blockMap;
        byte cost = 0;
        switch(mode) {
        case 1:
            cost = this.terrainInfo[this.terrain[tile[1]][tile[0]]][0];
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            cost = 1;
            break;
        default:
            break;
        }

        remaining -= cost;
        if (remaining >= 0) {
            // Moving next to a unit of the own side ends the move there.
            if (mode == 1) {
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

            // A tile keeps the largest remainder seen from any route. Reaching it again with less
            // still spreads to its neighbours.
            if (this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn] == -100 || remaining > this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn]) {
                this.reachMap[tile[1] - this.firstRow][tile[0] - this.firstColumn] = (byte)remaining;
            }

            // A tile left with 0 is stored as reachable but spreads no further.
            if (remaining != 0) {
                if (tile[0] > 0) {
                    int[] next = {tile[0] - 1, tile[1]};
                    if (sideMap[next[1]][next[0]] < 0 || mode != 1) {
                        this.floodReach(next, remaining, mode, side);
                    }
                }

                if (tile[0] < this.terrain[0].length - 1) {
                    int[] next = {tile[0] + 1, tile[1]};
                    if (sideMap[next[1]][next[0]] < 0 || mode != 1) {
                        this.floodReach(next, remaining, mode, side);
                    }
                }

                if (tile[1] > 0) {
                    int[] next = {tile[0], tile[1] - 1};
                    if (sideMap[next[1]][next[0]] < 0 || mode != 1) {
                        this.floodReach(next, remaining, mode, side);
                    }
                }

                if (tile[1] < this.terrain.length - 1) {
                    int[] next = {tile[0], tile[1] + 1};
                    if (sideMap[next[1]][next[0]] < 0 || mode != 1) {
                        this.floodReach(next, remaining, mode, side);
                    }
                }

            }
        }
    }

    /**
     * Scales the first four base stats by 10 + 2 * (level - 1) tenths. Level 1 keeps them, and
     * level 3 turns 50 into 50 * 14 / 10 = 70. Entry 4 is copied unscaled, and results beyond the
     * short range wrap.
     */
    public final short[] getUnitStats(int unitIndex, int level) {
        int[] baseStats = this.skillStats[this.unitInfo[unitIndex][0]];
        short[] stats = new short[5];
        int factor = (level - 1) * 2 + 10;
        stats[0] = (short)(baseStats[0] * factor / 10);
        stats[1] = (short)(baseStats[1] * factor / 10);
        stats[2] = (short)(baseStats[2] * factor / 10);
        stats[3] = (short)(baseStats[3] * factor / 10);
        stats[4] = (short)baseStats[4];
        return stats;
    }

    // Moves the unit's marker on its side map and updates which units can see it.
    public final void contribute(PlayerData unit) {
        byte[][] sideMap = this.campMap;
        byte[] visibility = null;
        byte slot = unit.unusedByte;
        switch(unit.level) {
        case 0:
        default:
            break;
        case 1:
            sideMap = this.blockMap;
            break;
        case 2:
            // Levels 0 and 2 both mark campMap, so level 2 slots are shifted by 16 to keep them
            // apart. The visibility arrays must be longer than the highest shifted slot.
            slot = (byte)(slot + 16);
        }

        boolean found = false;

        // Only the first cell holding the slot is cleared. This happens before placing, so the
        // marker moves instead of being duplicated.
        for(int row = 0; row < sideMap.length && !found; ++row) {
            for(int column = 0; column < sideMap[0].length && !found; ++column) {
                if (sideMap[row][column] == slot) {
                    sideMap[row][column] = -1;
                    found = true;
                }
            }
        }

        // Units with keys 3 or 4, or with state -1 or -2, are only removed from the map. Their
        // earlier visibility entries are left as they were.
        if (unit.keys != 3 && unit.keys != 4 && unit.state != -2 && unit.state != -1) {
            sideMap[unit.posY / 24][unit.posX / 24] = slot;

            int index;
            int distance;
            for(index = 0; index < this.enemyUnits.length; ++index) {
                if (this.enemyUnits[index].keys != 3 && this.enemyUnits[index].keys != 4) {
                    // Level 1 writes into dataA of enemy units and dataC of allies. Levels 0 and 2
                    // do the reverse.
                    switch(unit.level) {
                    case 0:
                        visibility = this.enemyUnits[index].dataC;
                        break;
                    case 1:
                        visibility = this.enemyUnits[index].dataA;
                        break;
                    case 2:
                        visibility = this.enemyUnits[index].dataC;
                    }

                    visibility[slot] = -1;
                    // This is the Manhattan distance in whole tiles, truncated: offsets of 36 and
                    // 12 pixels give 48 / 24 = 2. A viewer whose speedStat is at least this sees
                    // the slot; otherwise the entry stays -1.
                    distance = (Math.abs(unit.posX - this.enemyUnits[index].posX) + Math.abs(unit.posY - this.enemyUnits[index].posY)) / 24;
                    if (this.enemyUnits[index].speedStat >= distance) {
                        visibility[slot] = slot;
                    }
                }
            }

            for(index = 0; index < this.allyUnits.length; ++index) {
                if (this.allyUnits[index].keys != 3 && this.allyUnits[index].keys != 4) {
                    switch(unit.level) {
                    case 0:
                        visibility = this.allyUnits[index].dataA;
                        break;
                    case 1:
                        visibility = this.allyUnits[index].dataC;
                        break;
                    case 2:
                        visibility = this.allyUnits[index].dataA;
                    }

                    distance = (Math.abs(unit.posX - this.allyUnits[index].posX) + Math.abs(unit.posY - this.allyUnits[index].posY)) / 24;
                    visibility[slot] = -1;
                    if (this.allyUnits[index].speedStat >= distance) {
                        visibility[slot] = slot;
                    }
                }
            }

        }
    }

    // Damage between two units, returned negated; zero when the unit is targeting a different one.
    private int spoilAttack(PlayerData unit, PlayerData other, int bonus) {
        int damage = 0;
        // A negative state means no chosen target, so any pair deals damage. Otherwise damage is
        // dealt only when other's kind equals unit.state.
        if (unit.state < 0 || unit.state >= 0 && unit.state == other.kind) {
            int strength = other.stats[2] * (100 + this.terrainInfo[this.terrain[other.posY / 24][other.posX / 24]][1]) / 100;
            // The net effect is three times the scaled stats[2] of other minus twice the scaled
            // stats[3] of unit. Example: other.stats[2] 30 on a tile with entry 1 of +10 gives 33;
            // unit.stats[3] 20 on a tile with 0 gives 20; 33 + (33 - 20) * 2 = 59.
            strength += (strength - unit.stats[3] * (100 + this.terrainInfo[this.terrain[unit.posY / 24][unit.posX / 24]][1]) / 100) * 2;
            if (this.skillStats[this.unitInfo[unit.kind][0]][5] == this.unitInfo[other.kind][0]) {
                bonus += 20;
            }

            // This sets a floor of other.experience / 100 under strength, so a strong stats[3]
            // cannot push it lower. Example: experience 250 gives a floor of 2.
            if (strength < other.experience / 100) {
                strength = other.experience / 100;
            }

            // With a total bonus of 20, a strength of 59 gives 59 * 120 / 100 = 70 before the
            // random part. The +20 changes only this call's copy of bonus.
            damage = strength * (100 + bonus) / 100 + GameLoop.randomInt(5);
        }

        return -damage;
    }
}

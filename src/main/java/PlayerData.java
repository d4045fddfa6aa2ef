/**
 * Mutable record of one unit: it is built from a ten-byte template or copied from another unit,
 * gains experience with a level-gap penalty, and packs its battle state into a 28-byte block that
 * loadFrom reads back. Positions are held in pixels but stored in units of 24, and the level is
 * experience divided by 100.
 */
public final class PlayerData {
   
    public byte kind = 0;
    public int posX = 0;
    public int posY = 0;
    public byte role = 0;
    public byte state = 0;
    public int experience = 0;
    public byte slot = 0;
    public byte attack = 0;
    public byte defense = 0;
    public byte sightRange = 0;
    public int health = 0;
    public int mana = 0;
    public short[] stats = null;
    public byte disabledTurns = 0;
    public byte boostTurns = 0;
    public byte actionState = 0;
    public byte coins = 0;
    public boolean fallen = false;
    public byte side = 0;
    public byte index = 0;
    public byte[] friendsSeen = null;
    public byte[] dataB = null;
    public byte[] foesSeen = null;
    public byte[] dataD = null;

    public PlayerData(byte[] data) {
        this.health = 999;
        this.mana = 999;
        this.disabledTurns = 0;
        this.boostTurns = 0;
        this.actionState = 0;
        this.coins = 0;
        this.fallen = false;
        this.kind = data[0];
        // The template's positions are in 24-pixel cells and its experience byte is a level, so
        // data[4] = 3 gives experience 300.
        this.posX = data[1] * 24;
        this.posY = data[2] * 24;
        this.role = data[3];
        this.experience = data[4] * 100;
        this.slot = data[5];
        this.attack = data[6];
        this.defense = data[7];
        this.sightRange = data[8];
        this.state = data[9];
    }

    /**
     * The copy takes the template fields and side, but not stats, which stays null; health, mana
     * and the counters restart as in a new unit.
     */
    public PlayerData(PlayerData other) {
        this.health = 999;
        this.mana = 999;
        this.disabledTurns = 0;
        this.boostTurns = 0;
        this.actionState = 0;
        this.coins = 0;
        this.fallen = false;
        this.kind = other.kind;
        this.posX = other.posX;
        this.posY = other.posY;
        this.role = other.role;
        this.experience = other.experience;
        this.slot = other.slot;
        this.attack = other.attack;
        this.defense = other.defense;
        this.sightRange = other.sightRange;
        this.state = other.state;
        this.side = other.side;
    }

    public final boolean gainExperience(int value, int multiplier, int offset, int levelRef) {
        int oldLevel = this.experience / 100;
        // The gain shrinks by 20 percent per level above levelRef, down to 10 percent, and grows
        // below it. Example: experience 350 with levelRef 1 gives 60; value 50, multiplier 200,
        // offset 10 add 110 * 60 / 100 = 66, reaching 416 and returning true for level 3 to 4.
        int penalty = 100 - (this.experience / 100 - levelRef) * 20;
        penalty = penalty >= 10 ? penalty : 10;
        this.experience += (value * multiplier / 100 + offset) * penalty / 100;
        if (this.experience > 5000) this.experience = 5000;
        
        return oldLevel != this.experience / 100;
    }

    public final byte[] toBytes() {
        // Bytes 0 to 7 hold kind, x and y cell, disabled turns, boost turns, action state, the
        // fallen flag and state. From byte 8 come health, mana, experience, stats[2] and stats[3]
        // as big-endian ints. stats must be set.
        byte[] data = new byte[28];
        
        data[0] = this.kind;
        data[1] = (byte) (this.posX / 24);
        data[2] = (byte) (this.posY / 24);
        data[3] = this.disabledTurns;
        data[4] = this.boostTurns;
        data[5] = this.actionState;
        data[6] = (byte) (this.fallen ? 1 : 0);
        data[7] = this.state;
        
        System.arraycopy(Storage.intToBytes(this.health), 0, data, 8, 4);
        System.arraycopy(Storage.intToBytes(this.mana), 0, data, 12, 4);
        System.arraycopy(Storage.intToBytes(this.experience), 0, data, 16, 4);
        System.arraycopy(Storage.intToBytes(this.stats[2]), 0, data, 20, 4);
        System.arraycopy(Storage.intToBytes(this.stats[3]), 0, data, 24, 4);
        
        return data;
    }

    /**
     * Reads the toBytes layout at offset. fallen can only be set here, never cleared; with any
     * mode but 2 only it and experience change.
     */
    public final void loadFrom(byte[] data, int offset, byte mode, BattleScreen battle) {
        if (data[offset + 6] == 1) this.fallen = true;
        this.experience = Storage.bytesToInt(data[offset + 16], data[offset + 17], 
                                              data[offset + 18], data[offset + 19]);
        if (mode != 2) return;
        
        this.kind = data[offset];
        this.posX = data[offset + 1] * 24;
        this.posY = data[offset + 2] * 24;
        this.disabledTurns = data[offset + 3];
        this.boostTurns = data[offset + 4];
        this.actionState = data[offset + 5];
        this.state = data[offset + 7];
        // Stats are fetched for the stored kind and level before the saved stats[2] and stats[3]
        // overwrite theirs.
        this.stats = battle.getUnitStats(this.kind, this.experience / 100);
        this.health = Storage.bytesToInt(data[offset + 8], data[offset + 9], data[offset + 10], data[offset + 11]);
        this.mana = Storage.bytesToInt(data[offset + 12], data[offset + 13], data[offset + 14], data[offset + 15]);
        this.stats[2] = (short) Storage.bytesToInt(data[offset + 20], data[offset + 21], data[offset + 22], data[offset + 23]);
        this.stats[3] = (short) Storage.bytesToInt(data[offset + 24], data[offset + 25], data[offset + 26], data[offset + 27]);
    }
}

public final class PlayerData {
   
    public byte kind = 0;
    public int posX = 0;
    public int posY = 0;
    public byte facing = 0;
    public byte state = 0;
    public int experience = 0;
    public byte slot = 0;
    public byte attack = 0;
    public byte defense = 0;
    public byte speedStat = 0;
    public int nextTick = 0;
    public int nextSpawn = 0;
    public short[] stats = null;
    public byte lives = 0;
    public byte bombs = 0;
    public byte keys = 0;
    public byte coins = 0;
    public boolean dirty = false;
    public byte level = 0;
    public byte unusedByte = 0;
    public byte[] dataA = null;
    public byte[] dataB = null;
    public byte[] dataC = null;
    public byte[] dataD = null;

    public PlayerData(byte[] data) {
        this.nextTick = 999;
        this.nextSpawn = 999;
        this.lives = 0;
        this.bombs = 0;
        this.keys = 0;
        this.coins = 0;
        this.dirty = false;
        this.kind = data[0];
        this.posX = data[1] * 24;
        this.posY = data[2] * 24;
        this.facing = data[3];
        this.experience = data[4] * 100;
        this.slot = data[5];
        this.attack = data[6];
        this.defense = data[7];
        this.speedStat = data[8];
        this.state = data[9];
    }

    public PlayerData(PlayerData other) {
        this.nextTick = 999;
        this.nextSpawn = 999;
        this.lives = 0;
        this.bombs = 0;
        this.keys = 0;
        this.coins = 0;
        this.dirty = false;
        this.kind = other.kind;
        this.posX = other.posX;
        this.posY = other.posY;
        this.facing = other.facing;
        this.experience = other.experience;
        this.slot = other.slot;
        this.attack = other.attack;
        this.defense = other.defense;
        this.speedStat = other.speedStat;
        this.state = other.state;
        this.level = other.level;
    }

    public final boolean gainExperience(int value, int multiplier, int offset, int levelRef) {
        int oldLevel = this.experience / 100;
        int penalty = 100 - (this.experience / 100 - levelRef) * 20;
        penalty = penalty >= 10 ? penalty : 10;
        this.experience += (value * multiplier / 100 + offset) * penalty / 100;
        if (this.experience > 5000) this.experience = 5000;
        
        return oldLevel != this.experience / 100;
    }

    public final byte[] toBytes() {
        byte[] data = new byte[28];
        
        data[0] = this.kind;
        data[1] = (byte) (this.posX / 24);
        data[2] = (byte) (this.posY / 24);
        data[3] = this.lives;
        data[4] = this.bombs;
        data[5] = this.keys;
        data[6] = (byte) (this.dirty ? 1 : 0);
        data[7] = this.state;
        
        System.arraycopy(Storage.intToBytes(this.nextTick), 0, data, 8, 4);
        System.arraycopy(Storage.intToBytes(this.nextSpawn), 0, data, 12, 4);
        System.arraycopy(Storage.intToBytes(this.experience), 0, data, 16, 4);
        System.arraycopy(Storage.intToBytes(this.stats[2]), 0, data, 20, 4);
        System.arraycopy(Storage.intToBytes(this.stats[3]), 0, data, 24, 4);
        
        return data;
    }

    public final void loadFrom(byte[] data, int offset, byte mode, BattleScreen battle) {
        if (data[offset + 6] == 1) this.dirty = true;
        this.experience = Storage.bytesToInt(data[offset + 16], data[offset + 17], 
                                              data[offset + 18], data[offset + 19]);
        if (mode != 2) return;
        
        this.kind = data[offset];
        this.posX = data[offset + 1] * 24;
        this.posY = data[offset + 2] * 24;
        this.lives = data[offset + 3];
        this.bombs = data[offset + 4];
        this.keys = data[offset + 5];
        this.state = data[offset + 7];
        this.stats = battle.getUnitStats(this.kind, this.experience / 100);
        this.nextTick = Storage.bytesToInt(data[offset + 8], data[offset + 9], data[offset + 10], data[offset + 11]);
        this.nextSpawn = Storage.bytesToInt(data[offset + 12], data[offset + 13], data[offset + 14], data[offset + 15]);
        this.stats[2] = (short) Storage.bytesToInt(data[offset + 20], data[offset + 21], data[offset + 22], data[offset + 23]);
        this.stats[3] = (short) Storage.bytesToInt(data[offset + 24], data[offset + 25], data[offset + 26], data[offset + 27]);
    }
}

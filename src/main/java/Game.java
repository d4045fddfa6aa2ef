/**
 * What the screens share: the game state, the chosen stage and difficulty, the save header's
 * values, the stage names and the font.
 */
public final class Game {

    /** 0 menu, 1 battle, 2 new battle, 3 load the save, 4 back from settings, 5 return to game, 6 paused, 7 left for the menu. */
    public byte state = 0;
    public byte lastSelected = 0;
    public byte level = 1;
    public byte savedLevel = 0;
    public byte unlockedLevels = 0;
    /** 0 campaign, 1 single combat. */
    public byte battleMode = 0;
    /** 1 shows the key help on the battle map. */
    public byte tutorial = 1;
    public byte difficulty = 1;
    public byte selectedDifficulty = 1;
    public byte hasSave = 0;
    public String[] stageNames = new String[0];
    public BitmapFont font;

    // Every character the game draws: the glyph image (42) holds them side by side in this order.
    private static final String CHARACTERS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]^_`abcdefghijklmnopqrstuvwxyz{|}~“”。一三上下不与专业东两个中主义之也了争于云五亮人介他以任伏休会传伤伴低何作你使依侯保信值停先克入全八公共关兵其内再军出击分刘则初利别到前力功加务动励势勇化北医升单南历原参发取只可史右司合同后向君否启吴吸周命和咒品商四回围固国图在地坂坚坡垮埋城墙增壁士声处备复夏大失头夺奇奋始姓孔存孙守完定室害密察寨对寻导将小就山峙左巩己师平年庄庐庞度延建开式弓张当录役待很得御必忠态恢息您惇愈意戏成我或战所才打执扩择按挑探提携撤擅操攻放效敌斗断新方施无时明春是显普景暂更曹有朝期未末本术杀权村束来林果标格档桥森模次正此步每气汉河治法派流消清游激火点烈版物状率理瑜生用留疗百的盟目看着石码确示神离移立第等策简精级纪经结统群羽者联聚背胜能自般英范茅菜营葛行被裔西要解计认许设试该误请诸读谋败赛赤走赵超足距路跳身软达过迎运返进迷追退选逐途通道部都重野量错键长门闭队防阵阿降除随难雄雍靠面音须领飞马验骑高魂魏鹿黄鼎！，：？";

    public Game() {
        char[] characters = CHARACTERS.toCharArray();
        byte[] widths = new byte[characters.length];
        for (int i = 0; i < characters.length; i++) {
            widths[i] = (byte) (characters[i] < 256 ? 6 : 12);
        }
        font = new BitmapFont((short) 42, widths, (byte) 12, characters);
    }
}

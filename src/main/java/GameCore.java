/**
 * Concrete game loop that owns the shared game state and an eleven-slot screen table. The
 * constructor sets updates to every 300 ms and repaints to every 40 ms, preloads two images, and
 * creates the screens at slots 4 and 10 once. changeScreen records the old index and switches
 * screens, building a fresh screen for the other slots unless the game state is 4 or 5. In that
 * case the slot's existing screen is entered again and must already exist.
 */
public final class GameCore extends GameLoop {
    
    private Game game = null;
    public byte previousIndex = 0;

    public GameCore(GameMidlet midlet, byte startIndex, short spriteCount, short soundCount) {
        super(midlet, spriteCount, soundCount);
        this.previousIndex = 0;
        this.game = new Game();
        this.screens = new GameScreen[11];
        this.changeScreen(startIndex);
        this.canvas.setLetterbox(false, 0);
        this.frameDelay = 300;
        this.canvas.frameDelay = 40;
        this.drawer.loadImage(38);
        this.drawer.loadImage(2);
        this.screens[4] = new MenuScreen(this, this.game);
        this.screens[10] = new BattleScreen(this, this.game);
    }

    public final synchronized void changeScreen(byte index) {
        this.previousIndex = this.screenIndex;
        
        if (this.game.state != 4 && this.game.state != 5) {
            switch (index) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    this.screens[index] = new MenuScreen(this, this.game);
                    break;
            }
        }
        
        this.screenIndex = index;
        this.screens[index].enter();
    }
}

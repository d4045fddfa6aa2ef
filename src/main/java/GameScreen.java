/**
 * Callbacks the game loop makes on the active screen, always under the loop's lock.
 */
public interface GameScreen {
  
    void enter();

    void pause();

    void update();

    void onKeyReleased();

    void onKeyPressed(int keyCode);

    void paint(SpriteDrawer drawer);
}

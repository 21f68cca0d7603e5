package unnamed;

/**
 * What GameCanvas calls on the game.
 */
public interface Updatable {

    void init();

    /**
     * time is clock milliseconds; the test host passes System.currentTimeMillis().
     */
    void tick(long time);

    void render(Painter painter);

    void keyPressed(int key);

    void keyReleased(int key);

    void pause();

    void resume();

    void update();
}

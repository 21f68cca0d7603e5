/*
 * Full-screen canvas for the game. start creates a ResourceLoader as the Updatable, initialises it
 * and starts a thread that ticks it with the current time, repaints and waits for the paint,
 * without end. paint hands the Graphics to a shared Painter for render. Key codes become single
 * key bits, and hide and show pause, update or resume the game.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas: runs the tick and paint loop and turns key events into the game's key bits.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private final Painter painter = new Painter();
    private Updatable game;

    GameCanvas() {
        setFullScreenMode(true);
    }

    final void start() {
        this.game = new ResourceLoader(this);
        this.game.init();
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            this.game.tick(System.currentTimeMillis());
            repaint();
            serviceRepaints();
        }
    }

    protected void paint(Graphics g) {
        // Paints that arrive before start has made the game are skipped.
        if (this.game != null) {
            this.painter.setGraphics(g);
            this.game.render(this.painter);
        }
    }

    /** UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, soft keys 32 and 64, then 0..9 from 128 up. */
    private int toBits(int keyCode) {
        // Digit n becomes 128 << n, so 0 is 128 and 5 is 4096.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 128 << (keyCode - KEY_NUM0);
        }
        // Raw codes -6 and -7 are taken as the left and right soft keys.
        if (keyCode == -6) {
            return 32;
        }
        if (keyCode == -7) {
            return 64;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int key = toBits(keyCode);
        // Keys with no bit never reach the game.
        if (key != 0) {
            this.game.keyPressed(key);
        }
    }

    protected void keyReleased(int keyCode) {
        int key = toBits(keyCode);
        if (key != 0) {
            this.game.keyReleased(key);
        }
    }

    protected void hideNotify() {
        if (this.game != null) {
            // After pausing, update asks the game to finish and save.
            this.game.pause();
            this.game.update();
        }
    }

    protected void showNotify() {
        if (this.game != null) {
            this.game.resume();
        }
    }
}

/*
 * Starts the game canvas on the first startApp and shows it again on later ones, pausing it
 * through hideNotify.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

/**
 * The start: makes the game canvas current and starts it.
 */
public final class GameMIDlet extends SDKMIDlet {

    static Display display;
    private GameCanvas canvas;

    protected void startApp() {
        // Only the first start creates and starts the canvas; a resume just makes it current
        // again.
        if (this.canvas == null) {
            display = Display.getDisplay(this);
            this.canvas = new GameCanvas();
            display.setCurrent(this.canvas);
            this.canvas.start();
        } else {
            display.setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.hideNotify();
        }
    }
}

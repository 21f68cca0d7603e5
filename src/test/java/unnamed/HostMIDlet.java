package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the tests hand to MicroEmulator's headless host, so that lcdui images and
 * record stores work in the test JVM; it does nothing itself.
 */
public class HostMIDlet extends MIDlet {

    /**
     * Empty: the host needs only a MIDlet to start, and the tests drive the game themselves.
     */
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

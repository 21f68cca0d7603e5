/*
 * Makes a key fail by clearing the level's menu, then checks the error screen. Keys 2 and 1 scroll
 * the text down and back up. Fire leaves the game only after a full press and release.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorTest {

    /** A MIDlet that only stands in for the running one, to see whether the game leaves. */
    static final class Probe extends com.ea.sdk.SDKMIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * Paints one frame and copies the whole 240x320 host screen for comparison.
     */
    private static int[] screen(ResourceLoader loader) {
        Host.frames(loader, 1);
        int[] rgb = new int[240 * 320];
        Host.screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test
    public void aFailedKeyShowsTheErrorScreenThatScrollsAndLeaves() throws Exception {
        ResourceLoader loader = Host.load();
        StringBuffer status = new StringBuffer();
        // Forty parts separated by '|' give the error screen enough text to scroll.
        for (int i = 0; i < 40; i++) {
            status.append('|').append(i);
        }
        loader.setStatus(status.toString());
        // a level without its menu fails on the next key release
        Host.field(Container.class, "menu").set(Host.field(ResourceLoader.class, "level").get(loader), null);
        loader.keyReleased(8);
        int[] first = screen(loader);

        loader.keyReleased(2);
        int[] next = screen(loader);
        assertFalse("scrolled down", java.util.Arrays.equals(first, next));
        loader.keyReleased(1);
        // Scrolling back up restores exactly the first screen.
        assertArrayEquals("scrolled back up", first, screen(loader));

        Probe probe = new Probe();
        try {
            loader.keyReleased(16);
            // A release without a matching press must not destroy the MIDlet.
            assertFalse("a release alone does not leave", Host.field(javax.microedition.midlet.MIDlet.class, "destroyed").getBoolean(probe));
            loader.keyPressed(16);
            loader.keyReleased(16);
            assertTrue(Host.field(javax.microedition.midlet.MIDlet.class, "destroyed").getBoolean(probe));
        } finally {
            // Resets SDKMIDlet's static running field whatever the assertions do, so later tests
            // do not inherit its value.
            Host.field(com.ea.sdk.SDKMIDlet.class, "running").set(null, null);
        }
    }
}

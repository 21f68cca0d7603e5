/*
 * Checks SoundManager's blocking: a looping sound survives block and stop, and unblocking waits at
 * least a second. It also checks that pausing and resuming the game restarts the music.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    @Test
    public void blockingKeepsTheLoopingSoundAndUnblockingWaitsASecond() {
        SoundManager sound = new SoundManager();
        // A loopCount of -1 makes playSound remember 1801 as the playing sound.
        sound.loopCount = -1;
        sound.playSound(1801);
        sound.setBlocked(true);
        assertTrue(sound.blocked);
        assertEquals(1801, sound.playingSound);
        sound.stopSounds();
        assertEquals("a stop while blocked is ignored", 1801, sound.playingSound);
        long before = System.currentTimeMillis();
        // Unblocking only sets resumeTime at least 1000 ms ahead, so blocked stays true until
        // then.
        sound.setBlocked(false);
        assertTrue("still blocked until the resume time", sound.blocked);
        assertTrue(sound.resumeTime >= before + 1000);
        sound.loopCount = 1;
        sound.playSound(1802);
        // A one-shot sound leaves playingSound at -1.
        assertEquals("one-shot sounds are not remembered", -1, sound.playingSound);
    }

    @Test
    public void pauseAndResumeRestartTheMusic() throws Exception {
        ResourceLoader loader = Host.load();
        Host.frames(loader, 2);
        SoundManager sound = (SoundManager) Host.field(ResourceLoader.class, "soundManager").get(loader);
        assertEquals("the music", 1801, sound.playingSound);
        loader.pause();
        loader.resume();
        Host.frames(loader, 20);
        assertTrue(sound.blocked);
        // Runs at most 100 more frames, stopping as soon as sound is unblocked.
        for (int i = 0; i < 100 && sound.blocked; i++) {
            Host.frames(loader, 1);
        }
        assertTrue(!sound.blocked);
        assertEquals(1801, sound.playingSound);
    }
}

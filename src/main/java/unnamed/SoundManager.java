/*
 * Holds sound requests and cached sound data for ResourceLoader, whose tick creates and starts the
 * players. playSound only queues an id, and stopSounds closes the current player and resets every
 * id. setBlocked stops sound while keeping the looping id, then delays the unblock by a second.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Manager des sonds audios
 */
public final class SoundManager {
 	public boolean enabled;
 public int pendingSound = -1;
 /**
  * The looping sound already started; it starts at 0 rather than -1 until stopSounds runs.
  */
 public int currentSound;
 public int playingSound = -1;
 public boolean blocked;
 /**
  * soundData and soundIds are parallel: entry i of soundData holds the bytes for the id at entry i
  * of soundIds.
  */
 public Vector soundData;
 public Vector soundIds;
 public Player player;
 /**
  * Passed to Player.setLoopCount; -1 loops without end and also marks the id to be kept in
  * playingSound.
  */
 public int loopCount;
 /**
  * Zero when no resume is waiting; otherwise the time after which tick lifts the block.
  */
 public long resumeTime;
    public GameListener host;

    public SoundManager() {
        this.soundData = new Vector();
        this.soundIds = new Vector();
    }

    public int findSoundIndex(int id) {
        for (int i = 0; i < this.soundIds.size(); ++i) {
            if (((Integer) this.soundIds.elementAt(i)).intValue() != id) continue;
            return i;
        }
        return -1;
    }

    /**
     * The first byte picks the MIME type: 77 gives MIDI, and 82 gives WAV when byte 8 is 87 and
     * QCELP otherwise; null or other data gives null. A player that fails to realize is closed,
     * and null is returned.
     */
    public static Player createPlayer(byte[] sound) {
        Player player = null;
        String mime = null;
        if (sound != null) {

            switch (sound[0]) {
                case 77: {
                    mime = "audio/midi";
                    break;
                }
                case 82: {
                    mime = sound[8] == 87 ? "audio/x-wav" : "audio/vnd.qcelp";
                    break;
                }
                default: {
                    break;
                }
            }
            if (mime != null) {
                try {
                    player = Manager.createPlayer(new ByteArrayInputStream(sound), mime);
                    player.realize();
                } catch (Throwable throwable) {
                    if (player != null) {
                        player.close();
                    }
                    player = null;
                }
            }
        }
        System.out.println("soundManager.createPlayer(" + sound + ") mime=" + mime + " player="
                + player);
        return player;
    }

    /**
     * While blocked it returns at once, keeping player and ids. Otherwise it stops and closes the
     * player, ignoring errors, and resets all three ids to -1, which also drops a pending request.
     */
    public final void stopSounds() {
        if (this.blocked) {
            return;
        }
        System.out.println("soundManager.stopSounds()");
        if (this.player != null) {
            try {
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
            } catch (Throwable throwable) {
                /* empty */
            }
            try {
                if (this.player.getState() != Player.CLOSED) {
                    this.player.close();
                }
                Thread.yield();
                Thread.sleep(10L);
            } catch (Throwable throwable) {
                /* empty */
            }
            this.player = null;
        }
        this.playingSound = -1;
        this.currentSound = -1;
        this.pendingSound = -1;
    }

    /**
     * Only queues the id for tick to start; the id is kept in playingSound only when loopCount is
     * -1.
     */
    public final void playSound(int soundId) {
        System.out.println("soundManager.playSound(" + soundId + ") " + (this.loopCount == -1));
        this.playingSound = -1;
        if (this.loopCount == -1) {
            this.playingSound = soundId;
        }
        this.pendingSound = soundId;
    }

    /**
     * Blocking again while already blocked keeps playingSound, since stopSounds returns at once;
     * unblocking only sets resumeTime and leaves blocked for tick to clear.
     */
    public final void setBlocked(boolean blocked) {
        if (!blocked && this.blocked) {
            this.resumeTime = System.currentTimeMillis() + 1000L;
            return;
        }
        if (blocked) {
            int playing = this.playingSound;
            this.stopSounds();
            this.playingSound = playing;
        }
        this.blocked = blocked;
        System.out.println("soundManager.setSoundBlock() " + this.playingSound);
    }
}

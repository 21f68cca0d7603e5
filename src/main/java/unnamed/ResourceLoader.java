/*
 * Drives the game from the platform's callbacks. The constructor starts the platform timer, and
 * init sizes a half-resolution off-screen buffer. Each tick runs one loading step or one game step
 * and then starts any queued sound. render draws the current state into the buffer, doubles it and
 * sends it to the screen. State 0 loads, state 1 runs the level, and state -2 shows an error
 * dialog until a key exits. tick and render hand off through the volatile painting flag, so each
 * tick waits until the previous frame has been drawn.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Métier principal du jeu / écrans.
 * <br/> Dispatche les évènements de dessin, clavier, de temps
 */
public final class ResourceLoader implements GameListener, Updatable {

    private GameCanvas screen;
    private SoundManager soundManager;
    /**
     * Wraps bufferImage, which is half the canvas width and height; every state draws here and
     * render enlarges the result into pixels.
     */
    private DrawContext buffer;
    private Container level;
    private Menu menu;
    private Image bufferImage;
    /**
     * Full-screen frame: render first copies the half-size image into its start and then expands
     * it in place, so it must hold width * height entries.
     */
    private int[] pixels;
    private int width;
    private int height;
    /**
     * Screen mode: -1 before init, 0 while loading, 1 while the level runs, -2 while the error
     * dialog is shown; tick, render and both key handlers branch on it.
     */
    private int state = -1;
    /**
     * Set by a key press in state -2, so only a release that follows a press seen in that state
     * closes the dialog.
     */
    private boolean keyPending = false;
    private ListMenu dialog;
    /**
     * Lowered by each tick's delta; key presses and releases are ignored while it is above zero.
     */
    private int inputLockTimer = 0;
    /**
     * Set by update whenever a level exists; saveGame writes only while it is set and clears it,
     * so two saves with no update between them write once.
     */
    private boolean dirty;
    /**
     * Second line of the error dialog; showError puts it after the error message, separated by a
     * bar.
     */
    private ItemSource status = new ItemSource("");
    /**
     * Index of the next loading step in state 0; it is copied into scale after each step to fill
     * the progress bar.
     */
    private int step = 0;
    private long lastTime = -1;
    /**
     * Forces the next tick's delta to 1, so the first frame, and the first frame after pause or
     * resume, does not jump by the time spent away.
     */
    private boolean firstFrame = true;
    /**
     * Handshake between tick and render: tick waits while it is set and sets it at its end, and
     * render clears it at its end; volatile so the waiting thread sees the change.
     */
    private volatile boolean painting;
    /**
     * Both fonts are built in loading step 4, so getFont returns null before that step.
     */
    private Screen[] fonts = new Screen[2];
    /**
     * Stored after the level state in the save record; saveGame takes it from Menu.isLevelActive
     * and loadGame reads it back.
     */
    private boolean savedFlag = false;
    /**
     * True when SDKMIDlet.a returns a value for Cheat, checked on each init.
     */
    private boolean cheatEnabled = false;
    /**
     * maxValue and scale give the filled fraction of the progress bar, scale / maxValue; init sets
     * maxValue to 10.
     */
    private int maxValue;
    private int scale;
    /**
     * Sound id of the music last chosen by selectItem, so choosing the same item again does not
     * restart it.
     */
    private int lastMusic = -1;
    /**
     * Item last played by selectItemTimed; together with itemTimer it drops repeats of the same
     * item until the timer runs out.
     */
    private int lastItem = -1;
    private int itemTimer = -1;

    /**
     * Only stores the canvas and starts the platform timer; sizes and buffers wait for init.
     */
    public ResourceLoader(GameCanvas screen) {
        this.screen = screen;
        Platform.startTimer();
    }

    /**
     * Reads the canvas size, creates the half-size buffer and the full-size pixel array on the
     * first call only, and puts the screen into the loading state.
     */
    public final void init() {

        Platform.resetFrame();
        Platform.setTime((int) System.currentTimeMillis());

        this.width = this.screen.getWidth();
        this.height = this.screen.getHeight();

        if (this.bufferImage == null) {
            // Sizes are halved with >> 1: a 240 by 320 canvas gives a 120 by 160 buffer, and
            // pixels gets 76800 entries.
            this.bufferImage = Factory.createImage(this.width >> 1, this.height >> 1);
            this.buffer = new DrawContext(this.bufferImage.getGraphics(),
                    this.width >> 1, this.height >> 1);
            this.pixels = new int[this.width * this.height];
        }

        this.state = 0;
        this.maxValue = 10;
        if (SDKMIDlet.a("Cheat") != null) {
            this.cheatEnabled = true;
        } else {
            this.cheatEnabled = false;
        }
    }

    /**
     * Updates the level, marks the game dirty so the next saveGame writes, and saves at once when
     * the level asks; sound is stopped on every call, even with no level.
     */
    public final void update() {
        Container container = this.level;
        if (container != null) {
            this.level.update();
            this.dirty = true;
            if (container.isSaveRequested()) {
                this.saveGame();
            }
        }
        this.stopSound();
    }

    /**
     * Blocking stops the player but keeps the looping sound id so it can restart later; the next
     * tick then uses a delta of 1.
     */
    public final void pause() {
        if (this.soundManager != null) {
            this.soundManager.setBlocked(true);
        }
        this.firstFrame = true;
    }

    /**
     * Unblocking only schedules playback one second ahead, and tick lifts the block once that time
     * has passed. Errors from the level's setPaused are swallowed so resume always completes.
     */
    public final void resume() {
        if (this.soundManager != null) {
            this.soundManager.setBlocked(false);
        }
        try {
            if (this.level != null) {
                this.level.setPaused(true);
            }
        } catch (Throwable throwable) {
            /* empty */
        }
        this.firstFrame = true;
    }

    public final void setStatus(String text) {
        this.status = new ItemSource(text);
    }

    /**
     * Does nothing until loading step 4 creates the dialog, so earlier errors are lost. The dialog
     * text becomes the message, a bar, then the status text, and it is drawn only in state -2.
     */
    private void showError(String text) {
        if (this.dialog == null) {
            return;
        }

        ItemSource message = new ItemSource(text);
        ListMenu list = this.dialog;
        if (list != null) {
            try {
                ItemSource source = new ItemSource("").append(message).append("|").append(this.status);
                list.setSource(source);
            } catch (Throwable throwable) {
                /* empty */
            }
        }
    }

    public final void exit() {
        this.shutdown(0);
    }

    /**
     * With a nonzero type, a dialog present and a state other than -2, it switches to the error
     * state so render shows the dialog; in every other case it calls SDKMIDlet.c.
     */
    private void shutdown(int type) {
        if (type != 0 && this.dialog != null && this.state != -2) {
            this.state = -2;
            System.gc();
            System.gc();
            return;
        }

        SDKMIDlet.c();
    }

    /**
     * Waits for the previous render, turns the time into a delta, runs one loading or level step,
     * then services the sound manager and sets painting. Exceptions in the step become dialog text
     * instead of leaving the method.
     */
    public final void tick(long time) {
        while (this.painting) {
            try {
                Thread.sleep(5);
            } catch (Exception exception) {
                /* empty */
            }
        }

        // Both times are cut to int before subtracting, so the difference stays right across int
        // wraparound as long as the real gap fits in an int.
        int delta = (int) time - (int) this.lastTime;
        this.lastTime = time;

        delta = Platform.frameDelta(delta);

        if (this.firstFrame) {
            delta = 1;
            this.firstFrame = false;
        }

        Platform.beginTick();
        // Both timers fall by the same delta; selectItemTimed resets itemTimer to 500, and
        // inputLockTimer gates key events.
        this.itemTimer -= delta;
        this.inputLockTimer -= delta;

        try {
            switch (this.state) {
                case 0: {
                    // Loads the game one step per tick
                    Platform.beginStep();
                    // Each tick runs one loading step and then bumps the counter; steps 1 and 9 do
                    // nothing, so the loader takes eleven ticks before state becomes 1. The order
                    // matters: the level exists before the menu, the header loads before the
                    // fonts and dialog, the level starts only after the menu exists, and the
                    // save is read only after the level is started so its state can be restored
                    // into it.
                    switch (this.step++) {
                        case 0: {
                            this.level = new Container(this);
                            this.level.init(this.width >> 1, this.height >> 1);
                            break;
                        }
                        case 2: {
                            this.menu = new Menu(this);
                            break;
                        }
                        case 3: {
                            Factory.loadHeader(Platform.readResource("/hdr"));
                            break;
                        }
                        case 4: {
                            this.fonts[0] = new Screen(0);
                            this.fonts[0].setFrames(0, 1);
                            this.fonts[1] = new Screen(1);
                            this.fonts[1].setFrames(2, 3);
                            ItemSource message = new ItemSource("No Error");
                            Rect rect = new Rect(this.width >> 1, this.height >> 1);
                            // The dialog built here is the one showError writes into; it uses the
                            // first font and a rectangle the size of the half buffer.
                            this.dialog = new ListMenu();
                            this.dialog.init(this.fonts[0], message, rect, 0, false);
                            break;
                        }
                        case 5: {
                            Factory.setMode(1);
                            break;
                        }
                        case 6: {
                            this.level.start(this.menu, this.width >> 1, this.height >> 1);
                            break;
                        }
                        case 7: {
                            Menu.attach(this.level);
                            break;
                        }
                        case 8: {
                            this.loadGame();
                            break;
                        }
                        case 10: {
                            // The sound manager gets this object as host so it can load sound
                            // bytes through loadResource; this last step also switches to state 1
                            // and ends loading.
                            this.soundManager = new SoundManager();
                            this.soundManager.host = this;
                            System.out.println("soundManager.setSoundEnabled(" + true + ")");
                            this.soundManager.enabled = true;
                            if (!this.soundManager.enabled) {
                                this.soundManager.stopSounds();
                            }
                            System.out.println("soundManager.setSoundVolume(" + 100 + ")");
                            this.state = 1;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // By now step is one past the step just run, so scale is 1 after the first
                    // tick and 11 after step 10.
                    this.scale = this.step;
                    break;
                }

                case 1: {
                    if (this.level != null) {
                        this.level.advance(delta);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            // An OutOfMemoryError gets the same message format, but unlike other throwables its
            // stack trace is not printed.
            this.showError("run " + outOfMemoryError.getClass().getName() + " "
                    + outOfMemoryError.getMessage());
        } catch (Throwable throwable) {
            this.showError("run " + throwable.getClass().getName() + " "
                    + throwable.getMessage());
            throwable.printStackTrace();
        }
        // The collection and the 25 ms sleep run on every tick, whatever the state.
        System.gc();
        try {
            Thread.sleep(25L);
        } catch (Exception exception2) {

            /* empty */
        }
        // SoundManager only records requests; players are created and started here, at most one
        // request per tick.
        if (this.soundManager != null) {
            SoundManager sound = this.soundManager;
            // resumeTime is set by setBlocked(false) to one second ahead. Once it has passed, the
            // block is lifted and the looping sound stopped by pause is requested again, to start
            // on a later tick.
            if (sound.resumeTime != 0L) {
                System.out.println(System.currentTimeMillis() - sound.resumeTime + " "
                        + sound.playingSound);
                if (System.currentTimeMillis() - sound.resumeTime > 0L) {
                    sound.resumeTime = 0L;
                    sound.blocked = false;
                    if (sound.playingSound != -1) {
                        sound.playSound(sound.playingSound);
                    }
                }
            } else if (sound.pendingSound != -1) {
                int soundId = sound.pendingSound;
                System.out.println("soundManager.play(" + soundId + ")");
                // Playback starts only when sound is enabled, not blocked, and the id is not the
                // looping sound already started; a repeat request for the current loop is ignored.
                if (sound.enabled && !sound.blocked
                        && sound.currentSound != soundId) {
                    sound.stopSounds();
                    // loopCount -1 makes the player loop without end; such a sound is kept in
                    // playingSound and currentSound so it can resume and is not restarted.
                    if (sound.loopCount == -1) {
                        sound.playingSound = soundId;
                    }
                    int index;
                    // Sound bytes are loaded once through the host and appended to both vectors
                    // together, so an index found in soundIds also addresses soundData. If
                    // loadResource returns null, that null is cached.
                    if ((index = sound.findSoundIndex(soundId)) < 0) {
                        int cached = sound.findSoundIndex(soundId);
                        System.out.println("soundManager.loadSound(" + soundId + ") chached "
                                + (cached >= 0));
                        if (cached < 0) {
                            byte[] data = sound.host.loadResource(soundId);
                            sound.soundData.addElement(data);
                            sound.soundIds.addElement(new Integer(soundId));
                            cached = sound.soundIds.size() - 1;
                        }
                        index = cached;
                    }
                    // createPlayer returns null for null or unknown data; then nothing plays, but
                    // the request is still cleared below.
                    sound.player = SoundManager.createPlayer((byte[]) sound.soundData.elementAt(index));
                    if (sound.player != null) {
                        try {
                            sound.player.setLoopCount(sound.loopCount);
                            sound.player.start();
                            if (sound.loopCount == -1) {
                                sound.currentSound = soundId;
                            }
                            Thread.yield();
                            Thread.sleep(10L);
                        } catch (Throwable throwable) {
                            /* empty */
                        }
                    }
                }
                // The request is dropped whether or not it played, so a request made while blocked
                // or disabled is not retried.
                sound.pendingSound = -1;
            }
        }
        this.painting = true;
    }

    /**
     * Draws the current state into the half-size buffer, doubles it into pixels and hands the full
     * frame to the painter. Drawing errors become dialog text, but the frame is still sent and
     * painting is still cleared so the next tick can proceed.
     */
    public final void render(Painter painter) {
        try {
            switch (this.state) {
                case -2: {
                    this.buffer.clear(null, -16777216);
                    this.dialog.draw(this.buffer);
                    break;
                }

                case 0: {
                    this.buffer.clear(null, -16777216);
                    this.drawProgress(this.buffer);
                    break;

                }
                case 1: {
                    if (this.level != null) {
                        this.level.paint(this.buffer);
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            this.showError("paint " + outOfMemoryError.getClass().getName() + " "
                    + outOfMemoryError.getMessage());
        } catch (Throwable throwable) {
            this.showError("paint " + throwable.getClass().getName() + " "
                    + throwable.getMessage());
        }
        // getPixels fills the first srcWidth * srcHeight entries of pixels with the half-size
        // image, row by row.
        int srcWidth = this.bufferImage.getWidth();
        int srcHeight = this.bufferImage.getHeight();
        this.bufferImage.getPixels(this.pixels, srcWidth, srcWidth, srcHeight);
        // Scales the half-size buffer up 2x in place, from the last pixel backwards
        int src = srcWidth * srcHeight - 1;
        // Each destination index is at or beyond its source index, so going backwards never
        // overwrites a source pixel before it is read. On a 240 by 320 screen, source 19199 goes
        // to 76799 and 76798.
        for (int y = this.height - 1; y >= 0; y -= 2) {
            for (int x = this.width - 1; x >= 0; x -= 2) {
                int pixel = this.pixels[src];
                --src;
                this.pixels[y * this.width + x] = pixel;
                this.pixels[y * this.width + x - 1] = pixel;
            }
            // Copies the finished row y to row y - 1, doubling the height; y steps by 2, so each
            // row pair is written once.
            System.arraycopy(this.pixels, y * this.width,
                    this.pixels, (y - 1) * this.width, this.width);
        }
        painter.drawRgb(this.pixels, this.width, this.width, this.height);
        this.painting = false;
    }

    /**
     * Keys reach the level only in state 1; in state -2 a press only sets keyPending for the
     * release handler, and other states ignore keys.
     */
    public final void keyPressed(int key) {
        if (this.inputLockTimer > 0) {
            return;
        }

        try {
            if (this.state == 1 && this.level != null) {
                this.level.keyPressed(key);
            } else if (this.state != 2) {
                if (this.state == -2) {
                    this.keyPending = true;
                }
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            this.showError("KeyPressed " + outOfMemoryError.getClass().getName()
                    + " " + outOfMemoryError.getMessage());
        } catch (Throwable throwable) {
            this.showError("KeyPressed " + throwable.getClass().getName() + " "
                    + throwable.getMessage());
        }
    }

    /**
     * In state -2, key 1 and key 2 scroll the dialog, and any other release exits once keyPending
     * is set. A failure in the level's handler calls shutdown with a nonzero type, which switches
     * to the error dialog.
     */
    public final void keyReleased(int key) {
        if (this.inputLockTimer > 0) {
            return;
        }

        try {
            if (this.state == 1 && this.level != null) {
                this.level.keyReleased(key);
            } else if (this.state != 2) {
                if (this.state == -2) {
                    if (key == 1 && this.dialog != null) {
                        this.dialog.scrollUp();
                        return;
                    }
                    if (key == 2 && this.dialog != null) {
                        this.dialog.scrollDown();
                        return;
                    }
                    if (this.keyPending) {
                        this.shutdown(0);
                    }
                }
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            this.showError("KeyReleased " + outOfMemoryError.getClass().getName()
                    + " " + outOfMemoryError.getMessage());
            this.shutdown(2);
        } catch (Throwable throwable) {
            this.showError("KeyReleased " + throwable.getClass().getName() + " "
                    + throwable.getMessage());
            this.shutdown(1);
        }
    }

    /**
     * The half sizes are the size of the drawing buffer that the level and dialog work in.
     */
    public final int getHalfWidth() {
        return this.width >> 1;
    }

    public final int getHalfHeight() {
        return this.height >> 1;
    }

    /**
     * Returns null instead of throwing when the platform read fails; tick caches that null for the
     * sound id.
     */
    public final byte[] loadResource(int id) {
        try {
            return Platform.loadBytes(id);
        } catch (IOException ioException) {
            return null;
        }
    }

    public final Screen getFont(int index) {
        return this.fonts[index];
    }

    public static ItemSource createText(int id) {
        return Factory.createText(id, null);
    }

    public static ItemSource createText(int id, ItemSource source) {
        return Factory.createText(id, source);
    }

    /**
     * Writes only if update has run since the last save. The record is two ints, the Menu state,
     * then, when a level exists, the level state and savedFlag; loadGame reads in the same order,
     * so both must change together.
     */
    public final void saveGame() {
        if (!this.dirty) {
            return;
        }
        this.dirty = false;
        boolean levelActive = Menu.isLevelActive();
        DataOutputStream dataOutputStream = null;
        this.savedFlag = false;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // loadGame checks these two ints and ignores a record whose values differ, so raising
            // 164 makes older records be ignored.
            dataOutputStream.writeInt(1297433159);
            dataOutputStream.writeInt(164);
            Menu.writeState(dataOutputStream);
            if (this.level != null) {
                this.savedFlag = levelActive;
                this.level.writeState(dataOutputStream);
                dataOutputStream.writeBoolean(this.savedFlag);
            }
            // Reached only when every write succeeded; an IOException skips the record write and
            // clears savedFlag.
            Platform.writeRecord("savegamemub.dat", byteArrayOutputStream.toByteArray());
        } catch (IOException iOException) {
            this.savedFlag = false;
        } finally {
            Platform.close(dataOutputStream);
        }
    }

    /**
     * Restores Menu and level state in loading step 8, after the level has started. Returns false
     * when the record is missing, its header differs or a read fails. A failure after
     * Menu.readState leaves the Menu state already restored.
     */
    private boolean loadGame() {
        boolean loaded = false;
        this.savedFlag = false;
        DataInputStream dataInputStream = null;
        try {
            byte[] data = Platform.readRecord("savegamemub.dat");
            if (data == null) {
                return loaded;
            }
            dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            int magic = dataInputStream.readInt();
            int version = dataInputStream.readInt();
            if (magic == 1297433159 && version == 164) {
                Menu.readState(dataInputStream);
                if (this.level != null) {
                    this.level.readState(dataInputStream);
                    this.savedFlag = dataInputStream.readBoolean();
                }
                loaded = true;
            } else {
                Platform.close(dataInputStream);
                loaded = false;
            }
        } catch (IOException iOException) {
            loaded = false;
            this.savedFlag = false;
        } finally {
            Platform.close(dataInputStream);
        }
        return loaded;
    }

    public final boolean isCheatEnabled() {
        return this.cheatEnabled;
    }

    public final void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public final void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Draws the level overlay or a solid background, then a 20-pixel-high bar 3 pixels from each
     * side, and inside it a bar inset by 2 pixels whose width is scaled by scale / maxValue.
     */
    public final void drawProgress(DrawContext graphicsHelper) {
        if (this.level != null) {
            this.level.drawOverlay(graphicsHelper);
        } else {
            graphicsHelper.clear(null, 0x003C7A);
        }

        Rect rect2 = Platform.obtainRect();
        // The y value is ((height >> 1) - 20) >> 1, since >> binds looser than -. On a 240 by 320
        // screen the bar is at 3, 70, sized 114 by 20, and with scale 5 the inner bar is 55 of 110
        // pixels wide.
        rect2.set(3, (this.height >> 1) - 20 >> 1, (this.width >> 1) - 6, 20);

        graphicsHelper.fill(rect2, 0x2D2D2D);

        rect2.x += 2;
        rect2.y += 2;
        rect2.width -= 4;
        rect2.height -= 4;
        // The multiply comes before the integer division; a maxValue of 0 throws
        // ArithmeticException, which render turns into dialog text.
        rect2.width = rect2.width * this.scale / this.maxValue;

        graphicsHelper.fill(rect2, 0x007DC1);
        Platform.releaseRect(rect2);
    }

    /**
     * Vibrates only once a sound manager exists; any failure from the vibrator is swallowed.
     */
    public final void vibrate() {
        if (this.soundManager != null) {

            System.out.println("soundManager.vibrate(" + 1000 + ")");
            try {
                Vibrator.get().vibrate();
            } catch (Throwable throwable) {
                return;
            }
        }
    }

    /**
     * Only item 0 maps to music, sound id 1801, played in loop mode, and choosing the current
     * music again is ignored. Every other item stops sound and clears lastMusic. While a level
     * exists and is not ready, only -1 gets through.
     */
    public final void selectItem(int item) {
        int soundId;
        if (this.level != null && item != -1 && !this.level.isReady()) {
            return;
        }
        // This range holds only 0.
        if (item >= 0 && item <= 0) {
            if ((soundId = item + 1801) != -1
                    && this.lastMusic == soundId) {
                return;
            }
        } else {
            soundId = -1;
            this.stopSound();
        }
        this.lastMusic = soundId;
        this.lastItem = -1;

        this.playSound(soundId, -1);
    }

    /**
     * Items 1 and 2 play once, with loop count 1, as sounds 1802 and 1803, and other items play
     * nothing. The same item is ignored while itemTimer, reset to 500 here, is still positive.
     */
    public final void selectItemTimed(int item) {
        if (this.level != null && !this.level.isReady()) {
            return;
        }
        if (this.itemTimer > 0
                && this.lastItem == item) {
            return;
        }
        this.lastMusic = -1;
        this.lastItem = item;
        this.itemTimer = 500;
        int soundId;
        if (item > 0 && item < 3) {

            soundId = item + 1802 - 1;
        } else {
            soundId = -1;
        }

        this.playSound(soundId, 1);
    }

    /**
     * Negative ids and calls made while the level is not ready are ignored. The loop count is set
     * before playSound because SoundManager.playSound reads it to decide whether to remember the
     * id as a loop.
     */
    private void playSound(int id, int loop) {
        if (id < 0) {
            return;
        }
        if (this.level != null && !this.level.isReady()) {
            return;
        }
        SoundManager soundManager = this.soundManager;
        System.out.println("soundManager.setCurrentLoop(" + loop + ")");
        soundManager.loopCount = loop;
        if (this.soundManager != null) {
            this.soundManager.playSound(id);

        }
    }

    private void stopSound() {
        if (this.soundManager != null) {
            this.soundManager.stopSounds();
        }
    }

}

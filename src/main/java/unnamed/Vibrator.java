package unnamed;

/**
 * The device's vibration, through the lcdui Display of the running MIDlet.
 */
public final class Vibrator {

    private static final Vibrator vibrator = new Vibrator();

    public static Vibrator get() {
        return vibrator;
    }

    public final void vibrate() {
        // Vibrates for 1000 ms; GameMIDlet.display must be set before the first call.
        GameMIDlet.display.vibrate(1000);
    }
}

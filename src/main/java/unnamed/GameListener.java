package unnamed;

/**
 * What SoundManager asks of its host.
 */
public interface GameListener {

    /**
     * The bytes of resource id.
     */
    byte[] loadResource(int id);
}

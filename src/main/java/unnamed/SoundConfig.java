package unnamed;

/** The sound setting in force: 1 on, 0 off. */
public final class SoundConfig {
    public static int mode = 0;
}

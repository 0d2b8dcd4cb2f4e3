package unnamed;

/** The answer given on the Codes screen, 1 sound on, 0 off; copied to SoundConfig.mode. */
public final class OptionMenu {
    public static int soundMode = 0;
}

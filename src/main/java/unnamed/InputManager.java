package unnamed;

/**
 * Held direction keys as bits: 1 up, 2 down, 4 left, 8 right. A bit stays set from the key's
 * press until its release or clear().
 */
public final class InputManager {

    private int keys = 0;

    private static int toBit(int keyCode) {
        switch (keyCode) {
        case -1:
        case 50:
            return 1;
        case -2:
        case 56:
            return 2;
        case -3:
        case 52:
            return 4;
        case -4:
        case 54:
            return 8;
        default:
            return 0;
        }
    }

    public final void keyPressed(int keyCode) {
        keys |= toBit(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keys &= ~toBit(keyCode);
    }

    public final boolean isKeyDown(int bit) {
        return (keys & bit) != 0;
    }

    public final void clear() {
        keys = 0;
    }
}

package btb;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game running in a headless MicroEmulator as a 240x320 phone, its classes on the emulator's
 * MIDlet class loader. Keys go in through the emulator's display; the game's own fields are read
 * by reflection, since its classes live in that loader.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Where the file record stores live: user.home is set to a folder under target. */
    private static final File STORES = new File(System.getProperty("user.home"), ".microemulator");

    final MIDlet midlet;

    private final MIDletAccess access;

    private Displayable hidden;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.access = MIDletBridge.getMIDletAccess(midlet);
    }

    /** Starts the game; a fresh phone has no record stores. */
    static Phone start(boolean fresh) {
        if (fresh) {
            delete(STORES);
        }
        Headless.main(new String[] { "--quiet", "--rms", "file", "--resizableDevice", "240", "320", "btb.Main.GameMidlet" });
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        waitFor("the first screen", () -> phone.current() != null);
        return phone;
    }

    /** The class name of the screen the phone shows. */
    String current() {
        Object shown = display().getCurrent();
        return shown == null ? null : shown.getClass().getName();
    }

    private DisplayAccess display() {
        return access.getDisplayAccess();
    }

    /** Starts a fresh game, answers the sound question and waits for the main menu. */
    static Phone atMenu(int soundKey) {
        Phone phone = start(true);
        phone.key(soundKey);
        phone.waitState(5);
        return phone;
    }

    /** From the main menu: new game, skip the story, wait for stage select. */
    void toStageSelect() {
        key(FIRE);
        waitState(10);
        key(LEFT_SOFT);
        waitState(4);
    }

    /** From stage select: enter the stage under the cursor and wait out its banner. */
    void enterStage() {
        key(FIRE);
        waitState(1);
        waitFor("the banner ends", () -> !(Boolean) get(stage(), "showingStageText"));
    }

    /** A phone that holds a save: stage 1 left after one move right, then a new start. */
    static Phone withSave() {
        Phone phone = atMenu(RIGHT_SOFT);
        phone.toStageSelect();
        phone.enterStage();
        phone.move(RIGHT);
        phone.stop();
        phone = start(false);
        phone.key(RIGHT_SOFT);
        phone.waitState(5);
        return phone;
    }

    /** Another screen takes the display, as a call would: the game's canvas gets hideNotify. */
    void hide() {
        hidden = display().getCurrent();
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        waitFor("hidden", () -> !hidden.isShown());
    }

    void show() {
        Display.getDisplay(midlet).setCurrent(hidden);
        waitFor("shown", () -> hidden.isShown());
    }

    /** Presses and releases a key through the emulator's display, held as long as a finger does. */
    void key(int code) {
        DisplayAccess display = display();
        display.keyPressed(code);
        sleep(150);
        display.keyReleased(code);
        sleep(100);
    }

    /**
     * One move in a stage that is expected to happen: the key is held until the move starts, then
     * released; returns, when the move is over, the highest frame each player's sprite showed.
     */
    int[] move(int code) {
        DisplayAccess display = display();
        display.keyPressed(code);
        waitFor("the move starts", () -> (Byte) get(stage(), "moveState") == 1);
        display.keyReleased(code);
        int[] highest = new int[2];
        waitFor("the move ends", () -> {
            highest[0] = Math.max(highest[0], (Integer) get(get(stage(), "playerOne"), "frame"));
            highest[1] = Math.max(highest[1], (Integer) get(get(stage(), "playerTwo"), "frame"));
            return (Byte) get(stage(), "moveState") == 0;
        });
        // moveState drops first in the update that ends the move; player one's idle frame goes
        // from 0 to 1 only in a paint, which comes after that update has done its work
        Object one = get(stage(), "playerOne");
        waitFor("a frame painted", () -> (Integer) get(one, "frame") == 0);
        waitFor("a frame painted", () -> (Integer) get(one, "frame") == 1);
        return highest;
    }

    /** Columns and rows of player one and player two. */
    String positions() {
        byte[] p = (byte[]) get(stage(), "playerPos");
        return p[0] + "," + p[1] + " " + p[2] + "," + p[3];
    }

    Object game() {
        return stat("unnamed.GameManager", "instance");
    }

    Object stage() {
        return get(game(), "gameplayScreen");
    }

    int state() {
        return (Byte) get(game(), "state");
    }

    void waitState(int state) {
        waitFor("state " + state, () -> game() != null && state() == state && !(Boolean) get(game(), "stateChanged"));
        sleep(100); // the frame that switched finishes its work
    }

    /** Quits the way the phone does: destroyApp on the MIDlet. */
    void stop() {
        try {
            access.destroyApp(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Object stat(String className, String field) {
        try {
            return get(null, midlet.getClass().getClassLoader().loadClass(className), field);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Object target, String field) {
        return get(target, target.getClass(), field);
    }

    private static Object get(Object target, Class<?> type, String field) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(field);
    }

    static void set(Object target, String field, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}

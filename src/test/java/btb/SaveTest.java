/*
 * Each test sets phone first, drives the game with key presses and checks its state through
 * reflected fields; quit then stops whichever Phone is current, including one started again
 * partway through a test.
 */
package btb;

import static btb.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The save in record store brother.btb across starts: continue, and what quitting writes. */
public class SaveTest {

    private Phone phone;

    @After
    public void quit() {
        phone.stop();
    }

    @Test
    public void continueBringsTheSavedStageBackAsItWas() {
        phone = Phone.withSave();
        phone.key(DOWN);
        phone.key(FIRE);
        phone.waitState(1);
        Object stage = phone.stage();
        // Player one stands on the gem at 1,0 and player two on the gem at 4,4, so of the three
        // gems only 3,0 is left; itemMap is indexed row then column.
        assertEquals("1,0 4,4", phone.positions());
        assertEquals(1, get(stage, "remainingItems"));
        assertEquals(-1, ((byte[][]) get(stage, "itemMap"))[0][1]);
        long saved = (Long) get(stage, "elapsedMillis");
        assertTrue(saved > 0);
        // The clock stays at the saved value while the stage banner shows.
        waitFor("the banner ends", () -> !(Boolean) get(stage, "showingStageText"));
        assertEquals(saved, get(stage, "elapsedMillis"));
        phone.move(RIGHT);
        assertEquals("the key opens the gate", -1, ((byte[][]) get(stage, "itemMap"))[4][2]);
    }

    @Test
    public void exitInAStageKeepsTheSaveBestTimesStarsAndUnlocks() {
        phone = Phone.atMenu(RIGHT_SOFT);
        assertFalse((Boolean) get(phone.game(), "hasSave"));
        phone.toStageSelect();
        phone.enterStage();
        for (int i = 0; i < 5; i++) {
            phone.move(RIGHT);
        }
        phone.waitState(2);
        int best = ((int[]) phone.stat("unnamed.GameManager", "bestTimes"))[0];
        phone.key(FIRE);
        phone.waitState(1);
        // Stopping here, in stage 2, is the quit whose write the new start below reads back.
        phone.stop();
        phone = Phone.start(false);
        phone.key(RIGHT_SOFT);
        phone.waitState(5);
        assertTrue((Boolean) get(phone.game(), "hasSave"));
        assertEquals(best, ((int[]) phone.stat("unnamed.GameManager", "bestTimes"))[0]);
        assertEquals(3, ((byte[]) phone.stat("unnamed.GameManager", "stageStars"))[0]);
        assertTrue(((boolean[]) phone.stat("unnamed.GameManager", "levelUnlocked"))[1]);
    }
}

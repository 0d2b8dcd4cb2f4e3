/*
 * Each test starts the game through Phone, presses keys, reads the game's private fields by
 * reflection and waits on state numbers: 3 loading, 5 main menu, 10 story, 4 stage select, 7 help,
 * 8 sound, 9 about, 13 pause.
 */
package btb;

import static btb.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The main menu and the screens it opens, the pause off the stage, and the music. */
public class MenuTest {

    /**
     * Set by each test; quit destroys the MIDlet after it.
     */
    private Phone phone;

    @After
    public void quit() {
        phone.stop();
    }

    private Object screen() {
        return get(phone.game(), "currentScreen");
    }

    /** Walks the menu cursor down to an entry and presses fire. */
    private void choose(int entry) {
        // Relies on the cursor starting at entry 0; the entries used are new game, continue, help,
        // sound, about, more games and exit, 0 to 6.
        for (int i = 0; i < entry; i++) {
            phone.key(DOWN);
        }
        phone.key(FIRE);
    }

    /**
     * The player lives on MainCanvas's static music object and is null while nothing plays.
     */
    private Player music() {
        return (Player) get(phone.stat("btb.Main.MainCanvas", "gameData"), "player");
    }

    @Test
    public void startShowsCodesThenLoadingThenMenuThatWraps() {
        phone = Phone.start(true);
        assertEquals("unnamed.Codes", phone.current());
        phone.key(LEFT_SOFT);
        waitFor("loading", () -> phone.state() == 3);
        phone.waitState(5);
        assertEquals("btb.Main.MainCanvas", phone.current());
        // Left soft answered yes on the first screen, so mode is 1.
        assertEquals(1, phone.stat("unnamed.SoundConfig", "mode"));
        phone.key(UP);
        // UP from entry 0 wraps to 6, the last of seven entries; DOWN wraps back to 0.
        assertEquals(6, get(screen(), "cursor"));
        phone.key(DOWN);
        assertEquals(0, get(screen(), "cursor"));
    }

    @Test
    public void newGameAsksBeforeDroppingTheSaveThenTellsTheStory() {
        phone = Phone.withSave();
        choose(0);
        assertTrue((Boolean) get(screen(), "overwriteDialog"));
        assertEquals((byte) 8, get(phone.game(), "leftKey"));
        // Declining closes the dialog and leaves the menu; fire reopens it and left soft accepts,
        // leading to the story.
        phone.key(RIGHT_SOFT);
        assertFalse((Boolean) get(screen(), "overwriteDialog"));
        Object menu = screen();
        phone.key(FIRE);
        phone.key(LEFT_SOFT);
        phone.waitState(10);
        assertFalse((Boolean) get(menu, "overwriteDialog"));
        Object story = screen();
        int top = (Integer) get(story, "scrollY");
        // The story scrolls up, so scrollY must fall more than 5 below its start; left soft then
        // skips to stage select.
        waitFor("the story scrolls", () -> (Integer) get(story, "scrollY") < top - 5);
        phone.key(LEFT_SOFT);
        phone.waitState(4);
    }

    @Test
    public void continueWithoutSaveOffersANewGame() {
        phone = Phone.atMenu(RIGHT_SOFT);
        choose(1);
        assertTrue((Boolean) get(screen(), "noSaveDialog"));
        phone.key(RIGHT_SOFT);
        assertFalse((Boolean) get(screen(), "noSaveDialog"));
        assertEquals((byte) -1, get(phone.game(), "leftKey"));
        phone.key(FIRE);
        phone.key(LEFT_SOFT);
        phone.waitState(10);
    }

    @Test
    public void helpPagesWrapAndGoBack() {
        phone = Phone.atMenu(RIGHT_SOFT);
        choose(2);
        phone.waitState(7);
        Object help = screen();
        // Six help pages: LEFT from page 0 wraps to 5, RIGHT from 5 back to 0.
        phone.key(LEFT);
        assertEquals(5, get(help, "page"));
        phone.key(RIGHT);
        assertEquals(0, get(help, "page"));
        phone.key(RIGHT_SOFT);
        phone.waitState(5);
    }

    @Test
    public void soundSettingStoresOnOkAndKeepsOnBack() {
        phone = Phone.atMenu(LEFT_SOFT);
        assertEquals(Player.STARTED, music().getState());
        choose(3);
        phone.waitState(8);
        // RIGHT toggles to off and left soft stores it, which closes the music player.
        phone.key(RIGHT);
        phone.key(LEFT_SOFT);
        phone.waitState(5);
        assertEquals(0, phone.stat("unnamed.SoundConfig", "mode"));
        assertNull(music());
        // Fire reopens sound at once, so the main menu kept its cursor on entry 3; toggling and
        // then backing out leaves mode at 0.
        phone.key(FIRE);
        phone.waitState(8);
        phone.key(RIGHT);
        phone.key(RIGHT_SOFT);
        phone.waitState(5);
        assertEquals(0, phone.stat("unnamed.SoundConfig", "mode"));
    }

    @Test
    public void aboutGoesBackOnTheRightSoftKey() {
        phone = Phone.atMenu(RIGHT_SOFT);
        choose(4);
        phone.waitState(9);
        // About ignores left soft and stays in state 9.
        phone.key(LEFT_SOFT);
        assertEquals(9, phone.state());
        phone.key(RIGHT_SOFT);
        phone.waitState(5);
    }

    @Test
    public void moreGamesOpensThePortalAndQuits() {
        Vector<String> shown = new Vector<String>();
        // Collects the text of every emulator message, where the portal request shows up.
        Message.addListener((level, title, text, e) -> shown.add(text));
        phone = Phone.atMenu(RIGHT_SOFT);
        choose(5);
        assertTrue((Boolean) get(screen(), "promoDialog"));
        phone.key(RIGHT_SOFT);
        assertFalse((Boolean) get(screen(), "promoDialog"));
        phone.key(FIRE);
        phone.key(LEFT_SOFT);
        waitFor("the portal request", () -> shown.toString().contains("spchannel.do"));
        assertTrue((Boolean) phone.stat("btb.Main.MainCanvas", "stopped"));
    }

    @Test
    public void exitAsksThenQuitsSavingBestTimes() {
        phone = Phone.atMenu(RIGHT_SOFT);
        ((int[]) phone.stat("unnamed.GameManager", "bestTimes"))[4] = 42;
        choose(6);
        // Exit takes two steps: the first confirmation moves exitStage from 1 to 2, and right soft
        // then quits.
        assertEquals((byte) 1, get(screen(), "exitStage"));
        phone.key(LEFT_SOFT);
        assertEquals((byte) 2, get(screen(), "exitStage"));
        phone.key(RIGHT_SOFT);
        assertTrue((Boolean) phone.stat("btb.Main.MainCanvas", "stopped"));
        phone = Phone.start(false);
        phone.key(RIGHT_SOFT);
        phone.waitState(5);
        assertEquals(42, ((int[]) phone.stat("unnamed.GameManager", "bestTimes"))[4]);
    }

    @Test
    public void hiddenMenuPausesTheMusicAndComesBackToTheSameScreen() {
        phone = Phone.atMenu(LEFT_SOFT);
        Object menu = screen();
        // Taking the display away and giving it back pauses the game in state 13 with the music
        // stopped; left soft does not leave it, right soft returns to the same menu object and
        // restarts the music.
        phone.hide();
        phone.show();
        phone.waitState(13);
        assertNotEquals(Player.STARTED, music().getState());
        phone.key(LEFT_SOFT);
        assertEquals(13, phone.state());
        phone.key(RIGHT_SOFT);
        phone.waitState(5);
        assertSame(menu, screen());
        assertEquals(Player.STARTED, music().getState());
    }
}

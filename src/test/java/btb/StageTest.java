/*
 * Each test begins at stage select, drives the game with keys and moves, and checks reflected
 * fields of the current screen, the stage and GameManager's stats. positions gives player one then
 * player two as column,row; the byte maps are indexed row then column.
 */
package btb;

import static btb.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Stage select, play and the screens around a stage. Stage 1: player one starts at the
 * top left, player two at the bottom right; gems at 1,0 3,0 4,4, the key at 2,0, the gate at 2,4,
 * crumbling floor at 4,0, no tile at 2,2, player one's door at 5,0 and player two's at 0,4.
 */
public class StageTest {

    private Phone phone;

    @Before
    public void toStageSelect() {
        phone = Phone.atMenu(RIGHT_SOFT);
        phone.toStageSelect();
    }

    @After
    public void quit() {
        phone.stop();
    }

    private Object screen() {
        return get(phone.game(), "currentScreen");
    }

    private int[] bestTimes() {
        return (int[]) phone.stat("unnamed.GameManager", "bestTimes");
    }

    private byte[] stars() {
        return (byte[]) phone.stat("unnamed.GameManager", "stageStars");
    }

    /**
     * Player one walks 0,0 to its door at 5,0, taking the gem at 1,0, the key at 2,0 and the gem
     * at 3,0; player two, mirrored, walks 5,4 to 0,4 and reaches the gate at 2,4 on the third
     * move, after the key was taken on the second.
     */
    private void clearStageOne() {
        for (int i = 0; i < 5; i++) {
            phone.move(RIGHT);
        }
        phone.waitState(2);
    }

    @Test
    public void stageSelectWalksBetweenSlotsAndPages() {
        Object select = screen();
        Object player = get(select, "playerSprite");
        // The cursor moves to slot 1 and the sprite plays animation 10 while it walks, then
        // settles on 9.
        phone.key(RIGHT);
        assertEquals((byte) 1, phone.stat("unnamed.StageSelectScreen", "cursorIndex"));
        assertEquals(10, get(player, "animation"));
        waitFor("the walk ends", () -> (Integer) get(player, "animation") == 9);
        // Stage 2 is still locked, so FIRE only toggles the locked notice and the state stays 4.
        phone.key(FIRE);
        assertTrue((Boolean) get(select, "showLocked"));
        phone.key(FIRE);
        assertFalse((Boolean) get(select, "showLocked"));
        assertEquals(4, phone.state());
        phone.key(DOWN);
        assertEquals((byte) 1, phone.stat("unnamed.StageSelectScreen", "pageIndex"));
        phone.key(UP);
        assertEquals((byte) 0, phone.stat("unnamed.StageSelectScreen", "pageIndex"));
        phone.key(RIGHT_SOFT);
        phone.waitState(5);
    }

    @Test
    public void clearingStageOneUnlocksTheNextWithStarsAndBestTime() {
        phone.enterStage();
        Object stage = phone.stage();
        assertEquals("0,0 5,4", phone.positions());
        clearStageOne();
        assertEquals("5,0 0,4", phone.positions());
        assertEquals(0, get(stage, "remainingItems"));
        // Player one left 4,0, so the crumbling floor there is gone.
        assertEquals(-1, ((byte[][]) get(stage, "stageMap"))[0][4]);
        assertTrue(((boolean[]) phone.stat("unnamed.GameManager", "levelUnlocked"))[1]);
        assertEquals(3, stars()[0]);
        assertEquals((long) get(stage, "elapsedMillis") / 1000, bestTimes()[0]);
    }

    @Test
    public void resultShowsTheClearAndAnyKeyPlaysTheNextStage() {
        phone.enterStage();
        clearStageOne();
        String[] lines = (String[]) get(screen(), "lines");
        assertEquals("恭喜！通过第1关", lines[0]);
        assertEquals("宝石：3/3", lines[2]);
        assertEquals("第2关开启", lines[3]);
        phone.key(FIRE);
        phone.waitState(1);
        assertEquals((byte) 2, phone.stat("unnamed.StageScreen", "stageNumber"));
        // stage 2 has a row more than stage 1: player two's door stands in its sixth row
        assertNotNull(((Object[][]) get(phone.stage(), "itemSprites"))[5][0]);
    }

    @Test
    public void afterTheLastStageOnlyTheRightSoftKeyLeads() {
        ((boolean[]) phone.stat("unnamed.GameManager", "levelUnlocked"))[29] = true;
        for (int i = 0; i < 2; i++) {
            phone.key(DOWN);
        }
        for (int i = 0; i < 9; i++) {
            phone.key(RIGHT);
            waitFor("the walk ends", () -> (Integer) get(get(screen(), "playerSprite"), "animation") == 9);
        }
        phone.enterStage();
        assertEquals((byte) 30, phone.stat("unnamed.StageScreen", "stageNumber"));
        clearStageOne();
        // On the last stage the fourth line has no unlock, FIRE keeps the result screen in state
        // 2, and only RIGHT_SOFT returns to stage select.
        assertEquals("最后一关", ((String[]) get(screen(), "lines"))[3]);
        phone.key(FIRE);
        assertEquals(2, phone.state());
        phone.key(RIGHT_SOFT);
        phone.waitState(4);
    }

    @Test
    public void movesMirrorAndTheGateOpensOnlyWithTheKey() {
        phone.enterStage();
        phone.move(DOWN);
        assertEquals("0,1 5,3", phone.positions());
        phone.move(RIGHT);
        phone.move(RIGHT);
        phone.move(RIGHT);
        assertEquals("3,1 2,3", phone.positions());
        // Player one takes the gem at 3,0 while player two, blocked by the closed gate at 2,4,
        // stays at 2,3.
        phone.move(UP);
        assertEquals("3,0 2,3", phone.positions());
        phone.move(LEFT);
        assertEquals("2,0 3,3", phone.positions());
        phone.move(RIGHT);
        // With the key taken at 2,0, player two now passes the gate while player one, at the top
        // edge, stays; gems 1,0 and 4,4 remain.
        phone.move(UP);
        assertEquals("3,0 2,4", phone.positions());
        assertEquals(2, get(phone.stage(), "remainingItems"));
    }

    @Test
    public void noTileAndCrumbledFloorBlock() {
        phone.enterStage();
        phone.move(DOWN);
        phone.move(RIGHT);
        phone.move(RIGHT);
        // only player two moves, and its walk plays to its seventh frame before the move ends
        assertEquals(6, phone.move(DOWN)[1]);
        assertEquals("2,1 3,2", phone.positions());
        // Player two at 3,2 would step onto the missing tile at 2,2, so both RIGHTs move only
        // player one, to 4,1.
        phone.move(RIGHT);
        phone.move(RIGHT);
        phone.move(UP);
        assertEquals("4,0 3,3", phone.positions());
        // Leaving 4,0 crumbles it, so the UP that follows leaves player one at 4,1.
        phone.move(DOWN);
        assertEquals(-1, ((byte[][]) get(phone.stage(), "stageMap"))[0][4]);
        phone.move(UP);
        assertEquals("4,1 3,3", phone.positions());
    }

    @Test
    public void clearWithoutEveryGemGivesNoStarsAndKeepsAFasterBestTime() {
        // A preset best of 1 second is faster than any real clear, so it must survive.
        bestTimes()[0] = 1;
        phone.enterStage();
        // Going down a row first lets both players reach their doors along rows 1 and 3 without
        // touching a gem.
        phone.move(DOWN);
        for (int i = 0; i < 5; i++) {
            phone.move(RIGHT);
        }
        phone.move(UP);
        phone.waitState(2);
        assertEquals(0, stars()[0]);
        assertEquals(1, bestTimes()[0]);
        assertEquals("宝石：0/3", ((String[]) get(screen(), "lines"))[3]);
    }

    @Test
    public void slowClearEarnsFewerStars() {
        phone.enterStage();
        for (int i = 0; i < 4; i++) {
            phone.move(RIGHT);
        }
        set(phone.stage(), "elapsedMillis", 45000L);
        phone.move(RIGHT);
        phone.waitState(2);
        assertEquals(1, stars()[0]);
        assertTrue(bestTimes()[0] >= 45);
    }

    @Test
    public void inGameMenuContinuesRestartsAndOpensHelpAndSound() {
        phone.enterStage();
        phone.key(LEFT_SOFT);
        phone.waitState(6);
        phone.key(RIGHT_SOFT);
        phone.waitState(1);
        // Moving first makes the restart below visible as a return to the start positions.
        phone.move(DOWN);
        phone.key(LEFT_SOFT);
        phone.waitState(6);
        // The menu cursor keeps its place between openings: item 1 restarts, item 2 gives state 7,
        // item 3 gives state 8, and three UPs return to item 0, which continues.
        phone.key(DOWN);
        phone.key(LEFT_SOFT);
        phone.waitState(1);
        waitFor("the restart", () -> "0,0 5,4".equals(phone.positions()));
        phone.key(LEFT_SOFT);
        phone.waitState(6);
        phone.key(DOWN);
        phone.key(LEFT_SOFT);
        phone.waitState(7);
        phone.key(RIGHT_SOFT);
        phone.waitState(6);
        phone.key(DOWN);
        phone.key(LEFT_SOFT);
        phone.waitState(8);
        phone.key(RIGHT_SOFT);
        phone.waitState(6);
        phone.key(UP);
        phone.key(UP);
        phone.key(UP);
        phone.key(LEFT_SOFT);
        phone.waitState(1);
    }

    @Test
    public void rightSoftKeyAsksBeforeLeavingTheStage() {
        phone.enterStage();
        // The first RIGHT_SOFT asks for confirmation and sets the left soft key to 8; a second one
        // cancels.
        phone.key(RIGHT_SOFT);
        assertTrue((Boolean) get(phone.stage(), "confirmingExit"));
        assertEquals((byte) 8, get(phone.game(), "leftKey"));
        phone.key(RIGHT_SOFT);
        assertFalse((Boolean) get(phone.stage(), "confirmingExit"));
        assertEquals((byte) 0, get(phone.game(), "leftKey"));
        phone.key(RIGHT_SOFT);
        phone.key(LEFT_SOFT);
        phone.waitState(4);
    }

    @Test
    public void hiddenStagePausesItsClockUntilTheRightSoftKey() {
        phone.enterStage();
        Object stage = phone.stage();
        phone.hide();
        assertTrue((Boolean) get(stage, "paused"));
        long elapsed = (Long) get(stage, "elapsedMillis");
        sleep(1000);
        phone.show();
        // DOWN moves no player while the stage is paused.
        phone.key(DOWN);
        assertEquals("0,0 5,4", phone.positions());
        phone.key(RIGHT_SOFT);
        assertFalse((Boolean) get(stage, "paused"));
        assertEquals(elapsed, get(stage, "elapsedMillis"));
        // Resuming restarts stageStartTime at the current time, so the hidden second is not
        // counted.
        assertTrue(System.currentTimeMillis() - (Long) get(stage, "stageStartTime") < 500);
        assertEquals(1, phone.state());
    }

    @Test
    public void pauseDuringLoadingStartsTheLoadingAgain() {
        phone.key(FIRE);
        waitFor("loading", () -> phone.state() == 3);
        phone.hide();
        phone.show();
        // Hiding during loading (state 3) ends in state 13; RIGHT_SOFT there runs the loading
        // again before the stage.
        phone.waitState(13);
        phone.key(RIGHT_SOFT);
        waitFor("loading again", () -> phone.state() == 3);
        phone.waitState(1);
    }
}

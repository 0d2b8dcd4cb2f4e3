/*
 * In-game menu over the stage: paint first paints the stage, then a black panel whose rows stack
 * up from bottomY. init must run before the menu is used, since it builds the help and sound
 * screens that entries 2 and 3 and release rely on. Both child screens are given state 6, so
 * leaving them comes back here. Continue, restart and the right soft key all return to the stage
 * as state 1; restart only sets a flag on the stage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu (state 6), drawn over the stage: continue, restart, help and sound. 确定 selects,
 * 返回 goes back to the stage.
 */
public final class MenuPanel implements Scene {

    private GameManager manager = null;

    private StageScreen stage = null;

    public HelpScreen helpScreen = null;

    public ItemPanel soundSettingScreen = null;

    private final String[] entries = { "继续游戏", "重新开始", "帮助", "声音" };

    private int cursor = 0;

    private int x = 0;

    private int bottomY = 320;

    public MenuPanel(GameManager manager, StageScreen stage) {
        this.manager = manager;
        this.stage = stage;
    }

    /**
     * Child screens are built on first use and kept; help is re-initialised on every opening and
     * the cursor goes back to the first entry.
     */
    public final void init() {
        if (helpScreen == null) {
            helpScreen = new HelpScreen(manager, (byte) 6);
        }
        helpScreen.init();
        if (soundSettingScreen == null) {
            soundSettingScreen = new ItemPanel(manager, (byte) 6);
        }
        cursor = 0;
    }

    /** Places the panel with its bottom edge at bottomY. */
    public final void setPosition(int x, int bottomY) {
        this.x = x;
        this.bottomY = bottomY;
    }

    /**
     * Help unloads its resources before both screens are dropped; the next init builds them again.
     */
    public final void release() {
        if (helpScreen != null) {
            helpScreen.unload();
        }
        helpScreen = null;
        soundSettingScreen = null;
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        stage.paint(g);
        // With a 16-pixel font a row is 26 pixels, so four rows take 104 and bottomY 320 puts the
        // panel top at 216.
        int rowHeight = UiHelper.fontSmall.getHeight() + 10;
        int y = bottomY - rowHeight * entries.length;
        g.setClip(0, 0, 240, 320);
        // Width 240 - x makes the panel reach the right edge wherever x puts its left side.
        UiHelper.fillRect(g, x, y, 240 - x, rowHeight * entries.length, 0x00000000);
        for (int i = 0; i < entries.length; i++) {
            if (i == cursor) {
                // The highlight is 120 wide, centred on x 120 only when x is 0, and inset 2 pixels
                // top and bottom.
                UiHelper.drawFrame(g, x + 60, y + 2, 120, rowHeight - 4, -1);
            }
            UiHelper.drawOutlinedText(g, entries[i], 120, y + 5, Graphics.HCENTER | Graphics.TOP, 0, -1);
            y += rowHeight;
        }
    }

    public final void keyPressed(int key) {
        switch (key) {
        case -1:
        case 50:
            // Decrement then wrap: from 0 the cursor becomes -1 and is replaced by 3; moving down
            // from 3 wraps to 0 the same way.
            cursor = --cursor >= 0 ? cursor : entries.length - 1;
            break;
        case -2:
        case 56:
            cursor = ++cursor < entries.length ? cursor : 0;
            break;
        case -6:
        // Left soft (-6), fire (-5) and the 5 key (53) all select.
        case -5:
        case 53:
            switch (cursor) {
            case 0:
                manager.setState((byte) 1, false);
                break;
            case 1:
                // The stage is not restarted here; the flag is set on it and state 1 shows it.
                stage.restartRequested = true;
                manager.setState((byte) 1, false);
                break;
            case 2:
                manager.setState((byte) 7, false);
                break;
            case 3:
                // The sound screen is loaded with the setting in force, so toggling starts from
                // it.
                soundSettingScreen.refresh();
                manager.setState((byte) 8, false);
                break;
            }
            break;
        case -7:
            manager.setState((byte) 1, false);
            break;
        }
    }

    public final void onEnter() {
    }
}

/*
 * Asks whether sound should be on: paint blanks the whole 240x320 screen and draws the question,
 * and keyPressed writes the answer into the shared SoundConfig.mode before asking the manager for
 * state 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** The sound question (state 12): 是 turns sound on, 否 off; both go back to the main menu. */
public final class AboutScreen implements Scene {

    private GameManager manager = null;

    public AboutScreen(GameManager manager) {
        this.manager = manager;
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        UiHelper.fillRect(g, 0, 0, 240, 320, 0x00000000);
        // The text is anchored at its bottom edge, so it sits just above the vertical middle of
        // the screen.
        UiHelper.drawOutlinedText(g, "是否开启声音？", 120, 160, Graphics.HCENTER | Graphics.BOTTOM, 0, -1);
    }

    public final void keyPressed(int key) {
        switch (key) {
        // -6 is the left soft key and means yes, -7 the right soft key and means no; any other key
        // is ignored and the question stays up.
        case -6:
            SoundConfig.mode = 1;
            manager.setState((byte) 5, false);
            break;
        case -7:
            SoundConfig.mode = 0;
            manager.setState((byte) 5, false);
            break;
        }
    }

    public final void onEnter() {
    }
}

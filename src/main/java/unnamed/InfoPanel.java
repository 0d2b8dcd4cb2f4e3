/*
 * About screen: the constructor wraps the game's rule text once into lines at most 200 pixels
 * wide, and paint draws a title and then those lines on a black screen. Only the right soft key
 * leaves, to state 5.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** About (state 9); the right soft key goes back to the main menu. */
public final class InfoPanel implements Scene {

    private GameManager manager = null;

    private Vector lines = new Vector();

    public InfoPanel(GameManager manager) {
        this.manager = manager;
        // Wrapped once per panel; release empties the list and only the constructor fills it, so a
        // released panel draws just its title.
        UiHelper.splitTextToList("主角每走一步，幻影便向相反的方向走一步。让主角和幻影同时走进各自的门，即可过关。",
                lines, 200, UiHelper.fontSmall, false);
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        UiHelper.fillRect(g, 0, 0, 240, 320, 0x00000000);
        UiHelper.drawOutlinedText(g, "关于", 120, 10, Graphics.HCENTER | Graphics.TOP, 0, -1);
        g.setFont(UiHelper.fontSmall);
        g.setColor(-1);
        int y = 40;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 20, y, Graphics.TOP | Graphics.LEFT);
            // Lines step by the font height plus a 5-pixel gap; with a 16-pixel font they start at
            // y 40, 61, 82.
            y += UiHelper.fontSmall.getHeight() + 5;
        }
    }

    public final void keyPressed(int key) {
        // -7 is the right soft key; every other key is ignored.
        if (key == -7) {
            manager.setState((byte) 5, false);
        }
    }

    public final void onEnter() {
    }

    public final void release() {
        lines.removeAllElements();
    }
}

/*
 * Shows one fixed message; keyPressed does not look at the key code, so any key, soft or not,
 * switches the manager to state 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A message (state 11); any key goes back to the main menu. */
public final class DialogScreen implements Scene {

    private GameManager manager = null;

    private String message = "按任意键返回";

    public DialogScreen(GameManager manager) {
        this.manager = manager;
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        UiHelper.fillRect(g, 0, 0, 240, 320, 0x00000000);
        UiHelper.drawOutlinedText(g, message, 120, 160, Graphics.HCENTER | Graphics.BOTTOM, 0, -1);
    }

    public final void keyPressed(int key) {
        manager.setState((byte) 5, false);
    }

    public final void onEnter() {
    }

    /**
     * Only the text is dropped here; nothing in this class sets it again.
     */
    public final void release() {
        message = null;
    }
}

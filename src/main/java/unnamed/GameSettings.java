package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The loading screen: progress goes up by 20 each update, and GameManager loads one step at each
 * value until 240. The bar is progress pixels wide.
 */
public final class GameSettings implements Scene {

    public static int phase = 0;

    public static int mode = 0;

    public int progress = 0;

    public final void start() {
        progress = 0;
    }

    public final void update() {
        progress += 20;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        UiHelper.fillRect(g, 0, 0, 240, 320, 0x00000000);
        UiHelper.drawTextWithFont(g, "读取中", 120, 150, Graphics.HCENTER | Graphics.BOTTOM, -1, UiHelper.fontSmall);
        UiHelper.drawFrame(g, 0, 160, 240, 8, -1);
        UiHelper.fillRect(g, 0, 160, progress, 8, -1);
    }

    public final void keyPressed(int key) {
    }

    public final void onEnter() {
    }

    /** The bar holds no images, so there is nothing to free. */
    public final void release() {
    }
}

/*
 * Waits on a black screen with a prompt; the first key, of any code, tells MainCanvas.instance to
 * switch to state 2. The other GameState callbacks do nothing.
 */
package unnamed;

import btb.Main.MainCanvas;

import javax.microedition.lcdui.Graphics;

/** A title screen: any key hands over to the game (MainCanvas state 2). */
public final class TitleScreen implements GameState {

    public final void paint(Graphics g) {
        UiHelper.fillRect(g, 0, 0, 240, 320, 0x00000000);
        g.setFont(UiHelper.fontSmall);
        UiHelper.drawCenteredText(g, "按任意键开始", 120, 160, Graphics.TOP | Graphics.HCENTER, -1);
    }

    public final void update() {
    }

    public final void keyPressed(int key) {
        MainCanvas.instance.switchState((byte) 2);
    }

    public final void keyReleased(int key) {
    }

    public final void pause() {
    }

    public final void destroy() {
    }

    public final void exit() {
    }
}

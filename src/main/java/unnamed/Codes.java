package unnamed;

import btb.Main.MainCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The first screen: the logo and the sound question on the two soft keys. The answer goes into
 * OptionMenu.soundMode, done is set, and the display shows the main canvas.
 */
public final class Codes extends Canvas {

    public boolean done = false;

    private MIDlet midlet = null;

    private MainCanvas next = null;

    private int yesKey = 0;

    private int noKey = 0;

    public Codes(MIDlet midlet, MainCanvas next, int yesKey, int noKey, boolean fullScreen) {
        this.midlet = midlet;
        this.next = next;
        this.yesKey = yesKey;
        this.noKey = noKey;
        setFullScreenMode(fullScreen);
    }

    protected final void paint(Graphics g) {
        UiHelper.fillRect(g, 0, 0, 240, 320, 0x00000000);
        g.setFont(UiHelper.fontBold);
        UiHelper.drawCenteredText(g, "星河出品", 120, 100, Graphics.TOP | Graphics.HCENTER, -1);
        g.setFont(UiHelper.fontSmall);
        UiHelper.drawCenteredText(g, "是否开启声音？", 120, 160, Graphics.TOP | Graphics.HCENTER, -1);
        UiHelper.drawTextWithFont(g, "是", 5, 315, Graphics.BOTTOM | Graphics.LEFT, -1, UiHelper.fontSmall);
        UiHelper.drawTextWithFont(g, "否", 235, 315, Graphics.BOTTOM | Graphics.RIGHT, -1, UiHelper.fontSmall);
    }

    protected final void keyPressed(int keyCode) {
        if (done || (keyCode != yesKey && keyCode != noKey)) {
            return;
        }
        OptionMenu.soundMode = keyCode == yesKey ? 1 : 0;
        done = true;
        Display.getDisplay(midlet).setCurrent(next);
    }

    /** The logo is drawn as text, so no image is held; nothing to free. */
    public final void release() {
    }
}

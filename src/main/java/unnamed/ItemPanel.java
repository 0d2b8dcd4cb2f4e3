package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The sound setting (state 8). The direction keys toggle on and off; 确定 stores the choice in
 * SoundConfig.mode, 返回 keeps the setting, and both go back to returnState.
 */
public final class ItemPanel implements Scene {

    private GameManager manager = null;

    private byte returnState = 0;

    private int choice = 0;

    public ItemPanel(GameManager manager, byte returnState) {
        this.manager = manager;
        this.returnState = returnState;
    }

    /** Shows the setting in force. */
    public final void refresh() {
        choice = SoundConfig.mode;
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        UiHelper.fillRect(g, 0, 0, 240, 320, 0x00000000);
        UiHelper.drawOutlinedText(g, "声音设置", 120, 120, Graphics.HCENTER | Graphics.TOP, 0, -1);
        UiHelper.drawOutlinedText(g, choice == 1 ? "< 开 >" : "< 关 >", 120, 160, Graphics.HCENTER | Graphics.TOP, 0, -1);
    }

    public final void keyPressed(int key) {
        switch (key) {
        case -1:
        case -2:
        case -3:
        case -4:
        case 50:
        case 56:
        case 52:
        case 54:
            choice = 1 - choice;
            break;
        case -6:
            SoundConfig.mode = choice;
            manager.setState(returnState, false);
            break;
        case -7:
            manager.setState(returnState, false);
            break;
        }
    }

    public final void onEnter() {
    }
}

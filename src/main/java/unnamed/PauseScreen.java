/*
 * Pause scene that draws a black screen with a centred label; key -7 marks the GameManager state
 * as done and resumes gameData.
 */
package unnamed;

import btb.Main.MainCanvas;

import javax.microedition.lcdui.Graphics;

public final class PauseScreen implements Scene {
    public final void update(){}
    public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		UiHelper.fillRect(g, 0, 0, 240, 320, 0x00000000);
		UiHelper.drawTextWithFont(g, "暂停中", 240 >> 1, 320>>1, Graphics.HCENTER| Graphics.BOTTOM, -1, UiHelper.fontSmall);

	} 

    public final void keyPressed(int keyCode) {
		switch (keyCode) {
		
		// Only -7 leaves the pause, and other keys are ignored.
		case -7:
			GameManager.instance.markStateDone();
			MainCanvas.gameData.resume();
			break;
		}
		
	}
    
    

	public final void onEnter() {

	}
}

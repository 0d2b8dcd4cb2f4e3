/*
 * Main menu scene of GameManager, whose assets arrive piecewise through loadStep. paint draws
 * seven rows cut from one text image, with a border around the selected row. Keys move the cursor
 * with wrap-around and select an entry, which either asks GameManager for a new state or opens an
 * overlay: a two-stage quit prompt, a promo page, a no-save prompt or an overwrite prompt. While
 * an overlay is open it owns drawing and keys. Opening one sets game.leftKey and rightKey, and
 * cancelling resets both to -1.
 */
package unnamed;

import btb.Main.GameMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Scene {

	private GameManager game = null;
	private int cursor = 0;

	public MenuScreen(GameManager m) {
		game = m;
		cursor = 0;
	}

	/**
	 * Each step loads or builds one part and keeps anything already held; unknown steps do
	 * nothing. Step 160 reads menuTextImage's width, so step 80 must have run before it.
	 */
	public final void loadStep(int step) {
		switch (step) {
		case 160:
			
			// This centres the text image on the 240-wide screen: a 100-wide image gives menuX 70.
			menuX = (short) (120 - (menuTextImage.getWidth()>>1));
			menuY = 90;
			
			break;
		case 140:
		
			if (lastImage == null) {
			lastImage = UiHelper.loadPngResource("/ui/last.png");
			}
			break;
		case 120:
			if (menuBackImage == null)
				menuBackImage = UiHelper
						.loadPngResource("/resBrother/menuBack.png");
			break;
		case 100:

			if (helpScreen == null)
				helpScreen = new HelpScreen(game, (byte) 5);
			// init runs on every step 100, even when helpScreen is reused.
			helpScreen.init();

			if (infoPanel == null)
				infoPanel = new InfoPanel(game);
			if (soundSettingScreen == null)
				soundSettingScreen = new ItemPanel(game, (byte) 5);
			break;
		case 80:
			if (menuTextImage == null) {
				
				menuTextImage = UiHelper.loadImage("/menuText.png");
			}
			break;
		case 60:
	
			break;
		case 40:
			if (menuBorderImage == null) {
			
				menuBorderImage = UiHelper.loadPngResource("/ui/gameMenuBorder.png");
			}
			break;

		case 20:
			

			break;
		}
	}

	/**
	 * Drops every asset. loadStep must run again before the next paint or key press.
	 */
	public final void releaseAssets() {
		System.out.println("[menu clear]");
		
		menuBorderImage = null;
		menuTextImage = null;
		menuBackImage = null;
		lastImage = null;
		if (helpScreen != null)
			helpScreen.unload();
		helpScreen = null;
		soundSettingScreen = null;
		if (infoPanel != null)
			infoPanel.release();
		infoPanel = null;
	}

	public final void update() {
		// The counter goes back to 0 instead of reaching 100000, which keeps it bounded.
		animTick = (++animTick < 100000) ? animTick : 0;
	}

	private int animTick = 0;

	public HelpScreen helpScreen = null;
	public ItemPanel soundSettingScreen = null;
	private Image menuBackImage = null;
	private boolean noSaveDialog = false;
	public InfoPanel infoPanel = null;

	private static short menuX = 80, menuY = 150;


	private boolean overwriteDialog = false;
	private Image menuTextImage = null;
	private Image menuBorderImage = null;
	
	private Image lastImage = null;
	private boolean promoDialog = false;

	public final void paint(Graphics g) {
		
		UiHelper.fillRect(g, 0, 0, 240, 320, 0x00000000);

		// Stage 1 asks whether to quit, and stage 2 shows the promo text; both draw over lastImage
		// and skip the menu.
		if (exitStage != 0) {
			g.drawImage(lastImage, 240>>1, 320>>1, Graphics.HCENTER|Graphics.VCENTER);

			switch (exitStage) {
			case 1:
				UiHelper.drawOutlinedText(g, "是否退出游戏？", 240>>1, 145, Graphics.HCENTER| Graphics.BOTTOM, 0,-1);
				break;

			case 2:

				UiHelper.drawOutlinedText(g, "更多精彩游戏", 240>>1, 120, Graphics.HCENTER| Graphics.TOP,  0,-1);
				UiHelper.drawOutlinedText(g, "尽在游戏频道", 240>>1, 140, Graphics.HCENTER| Graphics.TOP,  0,-1);
				UiHelper.drawOutlinedText(g, "wap.vendor.example", 240>>1, 160, Graphics.HCENTER| Graphics.TOP,  0,-1);
			}
			return;
		}
		
		//仿你可能喜欢活动弹窗
		if(promoDialog)
		{
			g.drawImage(lastImage, 240>>1, 320>>1, Graphics.HCENTER|Graphics.VCENTER);
			
			UiHelper.drawOutlinedText(g, "更多精彩游戏", 240>>1, 120, Graphics.HCENTER| Graphics.TOP,  0,-1);
			UiHelper.drawOutlinedText(g, "尽在游戏频道", 240>>1, 140, Graphics.HCENTER| Graphics.TOP,  0,-1);
			UiHelper.drawOutlinedText(g, "wap.vendor.example", 240>>1, 160, Graphics.HCENTER| Graphics.TOP,  0,-1);
			return;
		}else if (noSaveDialog) {
			
			
			UiHelper.drawOutlinedText(g, "没有存档", 240>>1, 145, Graphics.HCENTER| Graphics.BOTTOM,  0,-1);
			UiHelper.drawOutlinedText(g, "开始新游戏？", 240>>1, 175, Graphics.HCENTER| Graphics.BOTTOM, 0,-1);
			return;
		}

		else if (overwriteDialog) {
			
			UiHelper.drawOutlinedText(g, "是否放弃存档", 240>>1, 145, Graphics.HCENTER| Graphics.BOTTOM,  0,-1);
			UiHelper.drawOutlinedText(g, "开始新游戏？", 240>>1, 175, Graphics.HCENTER| Graphics.BOTTOM,  0,-1);
			return;
		}

		// 剪辑
		g.setClip(0, 0, 240, 320);
		g.drawImage(menuBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		int y = menuY;

		// The text image holds seven equal rows stacked vertically, so a 140-high image gives
		// 20-pixel rows.
		int rowHeight = (menuTextImage.getHeight()) / 7;

		int gap = 0; // 文本图像上下间晾

		int drawHeight = rowHeight + gap;

		// Subtraction binds before the shift. A 120-wide border on a 100-wide image gives menuX - 10
		// - 2 = menuX - 12.
		int borderX = menuX
				- (menuBorderImage.getWidth() - (menuTextImage.getWidth()) >> 1)
				- 2;

		// 菜单选择边框

		int borderY = menuY + drawHeight * cursor
				+ (rowHeight - menuBorderImage.getHeight() >> 1);
		// borderY centres the border on the selected row: with 20-high rows, a 24-high border and
		// cursor 2 it is menuY + 40 + (-4 >> 1) = menuY + 38.
		g.drawImage(menuBorderImage, borderX, borderY, Graphics.TOP | Graphics.LEFT);

		for (int j = 0; j < 7; j++) {
			// Clip to one row and shift the image up j rows so only row j shows at y.
			g.setClip(menuX, y, menuTextImage.getWidth(), rowHeight);
			g.drawImage(menuTextImage, menuX, y - j * rowHeight, Graphics.TOP | Graphics.LEFT);
			// With gap 0 the rows sit flush, each one rowHeight below the last.
			y += drawHeight;
		}

	}

	private byte exitStage = 0;

	public final void keyPressed(int keyCode) {

		// Overlays are checked in the same order as in paint: exitStage first, then promoDialog,
		// then the no-save and overwrite prompts.
		if (exitStage != 0) {
			switch (exitStage) {

			case 1:
				switch (keyCode) {
				// 关闭
				case -7:
					exitStage = 0;
					game.leftKey = -1;
					game.rightKey = -1;
					break;
				// 是
				case -6:
					// Confirming moves to the promo stage and sets the soft-key values to 4 and 3.
					exitStage = 2;
					game.leftKey = 4;
					game.rightKey = 3;
					break;
				}
				break;

			case 2:
				switch (keyCode) {
				case -7:
					// quit...
					GameMidlet.quit();

					break;

				case -6:

					GameMidlet.quit();
				 GameMidlet.midlet.showWap();
					break;

				}
				break;
			}
		} 
		
		
		else if (promoDialog) {
			switch (keyCode) {
			
			case -7:
				promoDialog = false;
				game.leftKey = -1;
				game.rightKey = -1;
				break;
				
			case -6:
				GameMidlet.midlet.showWap();
				break;
			}
		}
		
		
		else if (noSaveDialog) {
			switch (keyCode) {
			case -7:
				noSaveDialog = false;
				game.leftKey = -1;
				game.rightKey = -1;
				break;

			case -6:
				// With no save, confirming starts a new game through the same state 10 as the
				// menu's first entry.
				game.setState((byte) 10, false);
				noSaveDialog = false;
				break;
			}

		} else if (overwriteDialog) {
			switch (keyCode) {

			case -7:
				overwriteDialog = false;
				game.leftKey = -1;
				game.rightKey = -1;
				break;

			case -6:
				// Confirming the overwrite clears saveContinued before the new game starts.
				GameManager.instance.saveContinued = false;
				game.setState((byte) 10, false);
				overwriteDialog = false;
				break;
			}

		} else {
			switch (keyCode) {

			case -2:
			case 56:
				// Moving down (-2 or KEY_NUM8) wraps from row 6 to row 0.
				cursor = ++cursor < 7 ? cursor : 0;
				break;

			case -1:
			case 50:
				// Moving up wraps from row 0 back to row 6.
				cursor = --cursor >= 0 ? cursor : 7 - 1;
				break;

			case 53:
			case -5:
				switch (cursor) {

				case 0: // 新游戏
					// If a save exists, a new game first asks for confirmation and returns without
					// changing state.
					if (game.hasSave) {
						overwriteDialog = true;

						game.leftKey = 8;
						game.rightKey = 9;

						return;
					}
					game.setState((byte) 10, false);
					break;

				case 1: // 继续游戏

					if (game.hasSave) {
						// Continuing passes true to setState and sets isLoaded, unlike the other
						// entries.
						game.setState((byte) 1, true);
						game.isLoaded = true;
					} else {

						noSaveDialog = true;
						game.leftKey = 8;
						game.rightKey = 9;
					}
					break;

				case 2:
					game.setState((byte) 7, false);
					break;

				case 3:
					// soundSettingScreen exists only after loadStep(100) has run.
					soundSettingScreen.refresh();
					game.setState((byte) 8, false);
					break;
				case 4:

					game.setState((byte) 9, false);
					break;
				case 5:
					promoDialog = true;

					game.leftKey = 8;
					game.rightKey = 9;
					return;

				case 6:

					// Quitting starts at stage 1, the confirmation prompt.
					exitStage = 1;
					game.leftKey = 8;
					game.rightKey = 9;
				
				}

				break;
			}
		}
	}

	/**
	 * Nothing happens here, since assets come only from loadStep.
	 */
	public final void onEnter() {

	}
}

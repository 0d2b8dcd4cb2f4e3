/*
 * Shows a multi-page help screen on a fixed 240×320 canvas: page 0 holds the control instructions
 * and each later page explains one item with an animated sprite over a framed box. init loads the
 * arrow strip and the sprites built from StageScreen.spriteResources and computes the layout, so
 * it must run before paint; unload drops them again. update only advances the blink counter that
 * drawHeader uses to nudge the arrows. keyPressed cycles the page or hands control back to the
 * stored scene through GameManager.setState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 帮助页场景。
 *
 * 页面分成“总帮助”加多个道具说明，每页内容通过 page 变量映射到不同分支绘制。
 * 这里还会加载精灵来展示道具形象。
 */
public final class HelpScreen implements Scene {
    /** 场景切换入口。 */
    private GameManager manager = null;
    /** 退出帮助页时返回的场景 id。 */
    private byte returnState = 0;
    private int elapsed = 0;

    private int marginX = 0;
    private int textY = 0;
    private int panelWidth = 0;
    private int textHeight = 0;
    private int lineSpacing = 0;
    private Sprite[] sprites = null;
    private int pageCount = 0;
    private int page = 0;
    /** 道具页说明文字，第 page 页显示 helpTexts[page - 1]。 */
    private final String[] helpTexts = new String[]{
        "八卦迷阵，需要造化之钥才能开启。",
        "造化之钥，开启八卦迷阵的钥匙。",
        "琉璃珠，计分道具。",
        "主角需要移入此地才能通关。",
        "幻影需要移入此地才能通关。"
    };
    private int itemTextY = 0;
    private int itemTextHeight = 0;
    private int arrowSpacing = 0;
    private int arrowOffsetY = 0;
    private Image pngArrow = null;
    private int arrowWidth = 0;
    private int blinkTick = 0;
    /**
     * Maps an item page's text index (page - 1) to a sprite index, so page 1 uses sprite 0, page 2
     * sprite 1, page 4 sprite 5 and page 5 sprite 6; page 3 is drawn by its own branch in paint
     * with three sprites.
     */
    private final int[] itemIndexMap = new int[]{0, 1, 2, 5, 6};


    /** 记录进入页并在退出时恢复的 Scene id。 */
    public HelpScreen(GameManager gameManager, byte previousScene) {
        this.manager = gameManager;
        this.returnState = previousScene;
    }


    public final void init(){
		if (this.pngArrow == null) {
			this.pngArrow = UiHelper.loadPngResource("/resBrother/arrow.png");
		}
		if (this.sprites == null) { 
			this.sprites = new Sprite[StageScreen.spriteResources.length >> 1];// 资源表两项一组，对应一个精灵
		}
		for (int i = 0; i < this.sprites.length; i++) {
			int j = i << 1; // 资源表中的偶数下标
			if (this.sprites[i] == null) {
				this.sprites[i] = new Sprite(StageScreen.spriteResources[j],StageScreen.spriteResources[j + 1]);
			}
      // Sprites kept from an earlier init are reused, but their animation is reset to 0 on every
      // call.
      this.sprites[i].setAnimation(0);
		}
		// One page per item text plus the general page: 5 texts give pageCount 6, that is pages 0
		// to 5.
		this.pageCount = this.helpTexts.length+1;
		this.page = 0;
		this.marginX = 20;
		this.textY = 40;
		this.lineSpacing = 5;
		// With marginX 20 the text panel is 240 - 40 = 200 px wide and centred on the screen.
		this.panelWidth = 240 - (this.marginX << 1);
		this.textHeight = 320 - this.textY - 25;
		this.itemTextY = 200;
		this.itemTextHeight = 135;
		// The arrow image holds four frames side by side, so one frame is a quarter of its width;
		// drawHeader clips to one frame at a time.
		this.arrowWidth = this.pngArrow.getWidth() >> 2;

		int maxchar=UiHelper.fontMedium.charWidth('变') ;
		this.arrowSpacing = (maxchar << 1) + 5;
		// Subtraction binds before the shift, so this is (font height - arrow height) / 2, which
		// centres the arrow on a medium-font line; for example, 16 and 10 give 3.
		this.arrowOffsetY = UiHelper.fontMedium.getHeight()  - this.pngArrow.getHeight() >> 1;

		
	}

	public final void unload(){
		if(this.sprites != null){
			for (int i = 0; i < this.sprites.length; i++) {
				if(this.sprites[i] != null){
					this.sprites[i].release();
					this.sprites[i] = null;
				}
			}
			this.sprites = null;
		}
		this.pngArrow =null;
	}


	public final void onEnter() {
        

    }

    /** 主动画节拍上仅为左右箭头闪烁服务。 */
    public final void update() {

        // Pre-increments the counter and wraps it to 0 at 100000, so the modulo test in drawHeader
        // never sees a value that has overflowed.
        this.blinkTick = ++blinkTick < 100000 ? blinkTick : 0;
    }

    /** 按页码绘制不同内容。 */
    public final void paint(Graphics g) {
        // 0 页是总帮助，其后的每一页只展示一个道具解释，所以布局会略有差异。
        UiHelper.fillRect(g, 0, 0, 240, 320, 0);
        // Page 0 shows the control text, page 3 shows three sprites side by side, and every other
        // page shows one sprite chosen through itemIndexMap.
        switch (page) {
            case 0:
               drawHeader(g, "操作帮助", 0);
                UiHelper.drawWrappedText(g, "方向键左、右或数字键4、6选择关卡，"
                        + "方向键上、下或数字键2、8翻页，中心键或数字键5进入游戏。"
                        + "进入游戏后，方向键或数字键2、8、4、6控制人物移动。",
                        marginX, textY, -1, 0, panelWidth, textHeight, UiHelper.fontSmall, lineSpacing);
                break;
            case 3:
               int textIndex = page - 1;
                drawHeader(g, "道具帮助", 120);
                // Each nextFrame call advances that sprite only while its page is being painted.
                sprites[2].nextFrame();
                sprites[2].draw(g, 120, 120);
                sprites[3].nextFrame();
                sprites[3].draw(g, 90, 120);
                sprites[4].nextFrame();
                sprites[4].draw(g, 150, 120);
                // The text starts at y 200, below the item box, with at most 135 px of height.
                UiHelper.drawWrappedText(g, helpTexts[textIndex], marginX, itemTextY, -1, 0, panelWidth, itemTextHeight, UiHelper.fontSmall, lineSpacing);
                break;
            default:
            int index = page - 1;
                drawHeader(g, "道具帮助", 120);
                sprites[itemIndexMap[index]].nextFrame();
                sprites[itemIndexMap[index]].draw(g, 120, 120);
                UiHelper.drawWrappedText(g, helpTexts[index], marginX, itemTextY, -1, 0, panelWidth, itemTextHeight, UiHelper.fontSmall, lineSpacing);
                break;

        }
       
    }

    /** 绘制标题和闪烁箭头，道具页还会额外绘制那一件道具的展示区。 */
    private void drawHeader(Graphics g, String pageTitle, int frameTopY) {
        int arrowOffset = 0;
        // For 6 of every 10 ticks both arrows shift 2 px outward from the centre, which makes them
        // pulse.
        if (this.blinkTick % 10 < 6) {
            arrowOffset = 2;
        }

        int arrowLeft = 120 - this.arrowSpacing - this.arrowWidth - arrowOffset;
        int arrowY = 10 + this.arrowOffsetY ;
        g.setClip(arrowLeft, arrowY, this.arrowWidth, this.pngArrow.getHeight());
        // Drawing the strip one frame to the left inside the one-frame clip shows frame 1 as the
        // left arrow.
        g.drawImage(this.pngArrow, arrowLeft - this.arrowWidth, arrowY, Graphics.TOP | Graphics.LEFT);

        int rightArrowLeft = 120 + this.arrowSpacing + arrowOffset ;
        g.setClip(rightArrowLeft, arrowY, this.arrowWidth, this.pngArrow.getHeight());
        // Shifting the strip three frames to the left shows frame 3 as the right arrow.
        g.drawImage(this.pngArrow, rightArrowLeft - this.arrowWidth * 3, arrowY, Graphics.TOP | Graphics.LEFT);
         // The clip is reset here so the title and the box below are not cut to the last arrow
         // cell.
         g.setClip(0, 0, 240, 320);
        g.setFont(UiHelper.fontSmall);

        UiHelper.drawOutlinedText(g, pageTitle, 120, 10, Graphics.TOP | Graphics.HCENTER, 0, -1);
        if (pageTitle.equals("道具帮助")) {
            // For frameTopY 120 this gives 80: an outer box at y 60 that is 80 px tall, with an
            // inner fill inset by 2 px and 5 px shorter.
            int boxHeight = frameTopY - 60 + 20;
            UiHelper.fillRect(g, 40, 60, 160, boxHeight, -1);
            UiHelper.fillRect(g, 42, 62, 155, boxHeight - 5, 6925138);
        }
        
    }

    @Override
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                manager.setState(returnState, false);
                break;
                
            case -4:
            case 54:
                
                // Moves to the next page and wraps from the last page back to 0; the case below
                // moves back and wraps from 0 to pageCount - 1.
                page = ++page < pageCount ? page : 0;
                break;
            case -3:
            case 52:
                page = --page >= 0 ? page : pageCount - 1;
                break;
            case -1:
            case 50:
                
                break;
            case -2:
            case 56:
               
               break;
        }
    }

}

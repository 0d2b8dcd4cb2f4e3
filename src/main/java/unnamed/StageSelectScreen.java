/*
 * Runs the stage-select scene: thirty stages are shown ten per page on a ring of slots, each with
 * its number and stars or a lock image, and a player sprite walks between the slots. loadStep
 * brings the resources in group by group; its case 140 reads the star and digit images, so it must
 * come after cases 20 and 80. release drops all of these resources again. keyPressed moves the
 * cursor and the page and starts a non-looping move animation, paint interpolates the player along
 * that move, and update switches the sprite back to idle once the move finishes. Cursor and page
 * are static, so the selection survives a new instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 选关界面。
 *
 * 它负责展示 30 个关卡槽位的解锁状态与星级，并用方向键移动主角选择关卡。
 * 页面采用“分页 + 方向键”设计，每页 10 个关卡。
 */
public final class StageSelectScreen implements Scene {
    /** 场景切换与全局状态入口。 */
    private GameManager manager = null;
    /** 当前选中的槽位索引，范围始终保持在 0 到 9。 */
    private static byte cursorIndex = 0;
    /** 当前页索引，每页固定展示 10 个关卡。 */
    private static byte pageIndex = 0;
    /** 总页数。 */
    private byte pageCount = 0;
    /** 箭头闪烁使用的帧计数。 */
    private int tick = 0;
    /** 选关页背景图。 */
    private Image background = null;
    /** 星级图，左半为已获得的星，右半为未获得的星。 */
    private Image starImage = null;
    /**
     * Width of one star cell, which is half of the star image.
     */
    private int starHalfWidth =0;
    /**
     * Width of one digit cell; the digit image holds ten cells side by side.
     */
    private int digitWidth=0;
    private Image digitsImage = null;
    /** 槽位地面精灵。 */
    private Sprite groundSprite = null;
    /** 本页 10 个槽位的坐标，按 x、y 成对排列。 */
    private int[] slotPositions = new int[]{
        143, 80,
        188, 111,
        200, 160,
        188, 208,
        143, 240,
        97, 240,
        52, 209,
        30, 160,
        52, 111,
        97, 80,};
    /** 每个槽位地面播放的动画编号。 */
    private final byte[] slotAnims = new byte[]{2, 1, 0, 1, 2, 2, 1, 0, 1, 2};
    /** 每个槽位地面的朝向。 */
    private final byte[] slotFacings = new byte[]{0, 2, 0, 0, 0, 0, 2, 0, 0, 0};
    /** 画面中央的光效精灵。 */
    private Sprite lightSprite = null;
    /** 画面中央的箱子图。 */
    private Image boxImage = null;
    /** 主角待机时绘制的影子精灵。 */
    private Sprite shadowSprite = null;
    /** 可操作角色本体，既用于移动动画也用于移动方向的动画切换。*/
    private Sprite playerSprite = null;
    /**
     * Slot position the player left when a move started; paint interpolates from here to the
     * cursor slot.
     */
    private int moveFromX = 0;
    private int moveFromY =0;
    /** 向右移动到各槽位时主角的朝向 */
    private final byte[] playerFacings = new byte[]{0, 0, 0, 2, 2,
                                                   2, 2, 2, 0, 0};
    /** 方向箭头图，横排四帧。 */
    private Image imageArrow = null;
    /** 未解锁关卡对应的问号图。 */
    private Image lockImage = null;
    /** 关卡未开启弹窗底图。 */
    private Image lockedDialogImage = null;
    /**
     * Set when confirm is pressed on a locked stage; paint then shows the locked dialog, and the
     * next key press only clears it.
     */
    private boolean showLocked = false;

    /** 构造时保留 GameManager 用于切场景。 */
    public StageSelectScreen(GameManager gameManager) {
        this.manager = gameManager;
    }

    /** 释放选关页的图片和精灵资源。 */
    public final void release() {
        // Every loadStep case must run again before the next paint or update.
        System.out.println("[SelectStage clear]");
        this.background = null;
        this.starImage = null;
        this.digitsImage = null;
        this.imageArrow = null;
        this.lockImage = null;
        this.lockedDialogImage = null;
        if (this.groundSprite != null) {
            this.groundSprite.release();
            this.groundSprite = null;
        }
        this.boxImage= null;
        if (this.lightSprite != null) {
            this.lightSprite.release();
            this.lightSprite = null;
        }
        
        if (this.shadowSprite != null) {
            this.shadowSprite.release();
            this.shadowSprite = null;
        }
        if (this.playerSprite != null) {
            this.playerSprite.release();
            this.playerSprite = null;
        }
        // Calls System.gc so the VM is asked to reclaim the dropped images right away.
        UiHelper.requestGc();
    }

    /**
     * 分步加载资源，每次只加载一部分，以减轻单次进入场景的内存压力。
     * index 为 20，40，60，80，100，120，140
     */
    public final void loadStep(int index) {
        // Each index loads one group of resources; indexes not listed fall through to the empty
        // default.
        switch (index) {
            case 100: //背景图和主角图集
                if (this.background == null) {
                    this.background = UiHelper.loadPngResource("/resBrother/background.png");
                }
                if (this.playerSprite == null) {
                    this.playerSprite = new Sprite("/resBrother/player.sprite", "/resBrother/myPlayer.png");
                }
                // Animation 9 is the idle pose that update and paint check for.
                this.playerSprite.setAnimation(9);
                break;
            case 20: //跟关卡有关的组件
                if (this.digitsImage == null) {
                    this.digitsImage = UiHelper.loadPngResource("/resBrother/selectNum.png");
                }
                if (this.lockImage == null) {
                    this.lockImage = UiHelper.loadPngResource("/resBrother/question.png");
                }
                if (this.lockedDialogImage == null) {
                    this.lockedDialogImage = UiHelper.loadPngResource("/resBrother/black.png");
                }
                break;
            case 40: //光效
                if (this.lightSprite == null) {
                    this.lightSprite = new Sprite("/resBrother/light.sprite", "/resBrother/light.png");
                }
                this.lightSprite.setAnimation(0);
                break;
            case 60://箱子和地面
                if (this.boxImage == null) {
                    this.boxImage = UiHelper.loadPngResource("/resBrother/box.png");
                }
               if (this.groundSprite == null) {
                    this.groundSprite = new Sprite("/resBrother/ground.sprite", "/resBrother/ground.png");
                }

                break;
            case 80://星星和影子图片
                if (this.starImage == null) {
                    this.starImage = UiHelper.loadPngResource("/ui/star.png");
                }
                if (this.shadowSprite == null) {
                    this.shadowSprite = new Sprite("/resBrother/shadow.sprite", "/resBrother/shadow.png");
                }

                break;
            case 120://各种箭头图片
                if (this.imageArrow == null) {
                    this.imageArrow = UiHelper.loadPngResource("/resBrother/arrow.png");
                }

                break;
            case 140: //跟分页相关的数值
                // Three pages of ten give the 30 stages that paint and keyPressed assume.
                this.pageCount =3;//关卡数/页数 应该向上取整
                // Opens on the stage stored in stageNumber; for example, stage 15 gives page 1 and
                // slot 4.
                this.pageIndex = (byte)((StageScreen.stageNumber -1)/10);//初始化所在的页面
                this.cursorIndex = (byte)((StageScreen.stageNumber -1)%10);//初始化的选定的关卡位置
                // These lines read image widths, so cases 20 and 80 must already have loaded
                // starImage and digitsImage.
                this.starHalfWidth = this.starImage.getWidth() >> 1;
                this.digitWidth = this.digitsImage.getWidth() / 10;

                break;
            default:
                
        }
         
    }

    /** 推进帧计数，主角移动动画播完后恢复待机。 */
    public final void update() {
        // Wraps at 100000 so the blink test in paint always works on a non-negative counter.
        this.tick = ++tick < 100000 ? tick : 0;
        if (this.playerSprite.getAnimation() == 10) {//如果主角是在移动状态
            if (this.playerSprite.finished) {//如果动画播完一轮了
                // Looping is turned back on together with the idle animation; keyPressed turned it
                // off when the move began.
                this.playerSprite.looping= true;
                this.playerSprite.setAnimation(9);//改成待机动画
                this.playerSprite.setFacing((byte)0);//朝向
            }
        }
    }

    /** 绘制背景、槽位、关卡文本以及方向箭头，是选关页的主渲染入口。 */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(UiHelper.fontBold);
        UiHelper.drawCenteredText(g, "左右键选择关卡", 120, 15, Graphics.TOP | Graphics.HCENTER, 0xffffffff);

        // First stage number on this page; for example, page 2 starts at 21.
        int stageStart = StageSelectScreen.pageIndex * 10 + 1;
        // The box and the light effect sit at the screen centre (120, 160).
        g.drawImage(this.boxImage,60*2,80*2,Graphics.HCENTER | Graphics.VCENTER);
        this.lightSprite.nextFrame();
        this.lightSprite.draw(g, 60*2, 80*2);
        // 绘制本页 10 个槽位的地面。

        for(int f=0;f<this.slotPositions.length;f+=2){
            int slot=f>>1;
            // One ground sprite is shared by all slots, so its animation and facing are set from
            // the slot tables before each draw.
            this.groundSprite.setAnimation(this.slotAnims[slot]);
            this.groundSprite.setFacing(this.slotFacings[slot]);
            this.groundSprite.draw(g,this.slotPositions[f],this.slotPositions[f+1]);
        }
            
        
        for (int i = 0; i < 10; i++) {
            // levelUnlocked and stageStars are indexed from 0 by stage, hence the -1.
            boolean unlocked = GameManager.levelUnlocked[stageStart + i - 1];
            byte stars = GameManager.stageStars[stageStart + i - 1];
            //绘制本页每个关卡的编号与星级，未解锁的关卡显示问号
            int stageNo = stageStart + i;
            // This always equals i, the slot's place on the ring.
            int slot = (stageNo -1)%10;    
            int slotOffset= slot <<1;//槽位在坐标表中的下标
            int slotX = this.slotPositions[slotOffset];
            int slotY = this.slotPositions[slotOffset + 1];
            if (unlocked) {
                int digitX = slotX- (this.digitWidth >>1);
                // The digits sit one and a half digit heights above the slot point.
                int digitY = slotY - (this.digitsImage.getHeight() + (this.digitsImage.getHeight() >> 1));
                if (stageNo < 10) {
                    // A single digit is moved right by 12 - digitWidth/2; with 10 px cells that is
                    // 7 px.
                    digitX =digitX + 12 - (this.digitWidth >> 1);
                    g.setClip(digitX, digitY, this.digitWidth, this.digitsImage.getHeight());
                    // Shifting the strip left by digit × digitWidth inside a one-cell clip shows
                    // that digit; for example, stage 7 with 10 px cells shifts the strip 70 px.
                    g.drawImage(this.digitsImage, digitX - stageNo * this.digitWidth, digitY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Stage 23 draws cell 2 here and cell 3 at digitX + 12.
                    int tens = stageNo /10;//关卡的十位
                    g.setClip(digitX, digitY, this.digitWidth, this.digitsImage.getHeight());
                    g.drawImage(this.digitsImage, digitX - (tens* this.digitWidth), digitY, Graphics.TOP | Graphics.LEFT);
                    //个位数字右移 12 像素
                    digitX= digitX+ 12;
                    stageNo %= 10;
                    g.setClip(digitX, digitY, this.digitWidth, this.digitsImage.getHeight());
                    g.drawImage(this.digitsImage, digitX - stageNo * this.digitWidth, digitY, Graphics.TOP | Graphics.LEFT);
                }
                // A stage with no stars recorded shows only its number.
                if(stars>0){//画上星星
                    // Three star cells span 3 half-widths, so starting 1.5 half-widths to the left
                    // centres the row on the slot.
                    int starX = slotX - (this.starHalfWidth + (this.starHalfWidth >> 1));
                    int starY = slotY - (this.digitsImage.getHeight() >> 1);
                    for (int s = 0; s < 3; s++) {//绘制三个星星，按照达成的成绩绘制
                        int drawX = starX;
                        g.setClip(starX, starY, this.starHalfWidth, this.starImage.getHeight());
                        // With stars = 2, cells 0 and 1 show the left half of the image and cell 2
                        // shows the right half.
                        if (s >= stars) {//未获得的星取图片右半
                            drawX -= this.starHalfWidth;
                        }
                        g.drawImage(this.starImage, drawX, starY, Graphics.TOP | Graphics.LEFT);
                        starX += this.starHalfWidth;
                    }
                }
                
            } else {//未解锁显示问号
                g.setClip(0, 0, 240, 320);
                // A locked slot shows the lock image with its bottom centre on the slot point.
                g.drawImage(this.lockImage, slotX, slotY, Graphics.HCENTER | Graphics.BOTTOM);
                
            }
        }
        int slotX = this.slotPositions[StageSelectScreen.cursorIndex << 1];//获取选中槽位的x坐标
        int slotY = this.slotPositions[(StageSelectScreen.cursorIndex << 1) + 1];//获取选中槽位的y坐标
        g.setClip(0, 0, 240, 320);
        // The player sprite advances one frame per paint, and that frame drives the move
        // interpolation below.
        this.playerSprite.nextFrame();
        int anim = this.playerSprite.getAnimation();
        switch (anim) {
            case 9:
                // While the player is idle, the shadow uses the slot index as its animation, one
                // animation per slot.
                shadowSprite.setAnimation(cursorIndex);
                shadowSprite.draw(g,slotX,slotY);
            break;
            case 10:
                int frame = this.playerSprite.getFrame();
                // Moves the player pushDistances[frame] / 4 of the way from the start slot; going
                // from slot 0 (143, 80) to slot 1 (188, 111) with value 2 gives (165, 95), and
                // value 4 lands exactly on the slot.
                int offsetX =  (slotX - this.moveFromX    ) * StageScreen.pushDistances[frame] / 4;
                int offsetY = (slotY - this.moveFromY) * StageScreen.pushDistances[frame] / 4;
                slotX = this.moveFromX + offsetX;
                slotY = this.moveFromY + offsetY;//按动画帧插值移动中的位置
                
            break;
        }

        this.playerSprite.draw(g, slotX, slotY);

        // Overall stage index from 0 to 29; the left arrow is hidden at 0 and the right arrow at
        // 29.
        int mainIndex = StageSelectScreen.pageIndex * 10 + StageSelectScreen.cursorIndex;
        int arrowWidth = this.imageArrow.getWidth() >> 2;
        int arrowOffset = 0;
        // For 4 of every 10 ticks the arrows shift 2 px outward, which makes them pulse.
        if (this.tick % 10 < 4) {
            arrowOffset = 2;
        }

        int arrowLeft = 5-arrowOffset;
        int arrowTop = 160 - (this.imageArrow.getHeight() >> 1);
		// The four-frame strip is shifted so that the one-cell clip shows frame 1 for the left
		// arrow, frame 3 for the right arrow, frame 0 for the up arrow and frame 2 for the down
		// arrow.
		if (mainIndex != 0) {
			g.setClip(arrowLeft, arrowTop, arrowWidth, this.imageArrow.getHeight());
			g.drawImage(this.imageArrow, arrowLeft - arrowWidth, arrowTop, Graphics.TOP | Graphics.LEFT);
		}

        int arrowRight = arrowOffset+235 - arrowWidth;
        g.setClip(arrowRight, arrowTop, arrowWidth, this.imageArrow.getHeight());
        if (mainIndex != 29) {
            g.drawImage(this.imageArrow, arrowRight - arrowWidth * 3, arrowTop, Graphics.TOP | Graphics.LEFT);
        }

        int arrowX = 120 - (arrowWidth >> 1);
        int arrowY = 5-arrowOffset;
        // The up arrow is drawn only when a previous page exists, and the down arrow below only
        // before the last page.
        if (StageSelectScreen.pageIndex != 0) {
			g.setClip(arrowX, arrowY, arrowWidth, this.imageArrow.getHeight());
			g.drawImage(this.imageArrow, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
		}

        arrowY = 315 - this.imageArrow.getHeight() + arrowOffset;
        if (StageSelectScreen.pageIndex != pageCount-1) {
            g.setClip(arrowX, arrowY, arrowWidth, this.imageArrow.getHeight());
            g.drawImage(this.imageArrow, arrowX - (arrowWidth << 1), arrowY, Graphics.TOP | Graphics.LEFT);
        }

        if (this.showLocked) {
            // The dialog is five wide glyphs plus 20 px padding wide and one small-font line plus
            // 20 px tall, centred on (120, 160).
            int width = UiHelper.fontSmall.stringWidth("变") * 10 / 2 + 20;
            int height = UiHelper.fontSmall.getHeight() + 20;
            int dx = 120 - (width >> 1);
            int dy = 160 - (height >> 1);
            g.setClip(0, 0, 240, 320);
            // The dialog is filled with the tiled strip and then outlined in white.
            UiHelper.drawTiledImage(g, this.lockedDialogImage, dx, dy, width, height, 7);
            UiHelper.drawFrame(g, dx, dy, width, height, -1);
            g.setFont(UiHelper.fontSmall);
            dy += 10;
            UiHelper.drawCenteredText(g, "关卡未开启", 120, dy, Graphics.TOP | Graphics.HCENTER, 0xffffffff);
        }
        g.setClip(0, 0, 240, 320);
    }

    /** 选关页按键分发，包含移动、进关和页跳转三类操作。 */
    public final void keyPressed(int keyCode) {
        
        // Dismissing the locked dialog uses up the key press.
        if (this.showLocked) {
            this.showLocked = false;
            return;
        }
        // Keys are ignored while the move animation plays, so moveFromX/Y stay valid for the
        // interpolation in paint.
        boolean mainMoving = this.playerSprite != null && this.playerSprite.getAnimation() == 10;
		if (mainMoving) {
			return;
		}
       
        
        // In the MIDP Canvas key codes, 53, 54, 52, 50 and 56 are the number keys 5, 6, 4, 2 and
        // 8.
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                if (GameManager.levelUnlocked[StageSelectScreen.pageIndex * 10 + StageSelectScreen.cursorIndex]) {
                    // stageNumber counts from 1, so page 1 slot 4 stores 15, which case 140 of
                    // loadStep maps back to the same slot.
                    StageScreen.stageNumber = (byte) (pageIndex * 10 + cursorIndex + 1);
                    manager.setState((byte)1, true);
                } else {
                    this.showLocked = true;
                }
                return;
            case -7:
                manager.setState((byte)5, true);
                return;
            case -4:
            case 54: {
                // previousIndex lets the code below skip the animation when the cursor did not
                // actually move.
                int previousIndex = StageSelectScreen.cursorIndex;
                 // The move starts from the slot the cursor held before this key; slot 9 and slot
                 // 0 are neighbouring points on the ring, so a wrap to the next page is still a
                 // short walk.
                 this.moveFromX = this.slotPositions[StageSelectScreen.cursorIndex << 1];
                this.moveFromY = this.slotPositions[(StageSelectScreen.cursorIndex << 1) + 1];

                StageSelectScreen.cursorIndex++;
                // With pageCount 3 the limit is 10 on every page, including the last one (30 -
                // 20).
                int limit = StageSelectScreen.pageIndex == this.pageCount - 1 ? 30 - StageSelectScreen.pageIndex * 10 : 10;
                if (StageSelectScreen.cursorIndex >= limit) {
                    // The page is incremented before the check; past the last page it is set back
                    // and the cursor returns to 9, so the stage stays the same and no move starts.
                    if (++StageSelectScreen.pageIndex < this.pageCount) {
                        StageSelectScreen.cursorIndex = 0;
                    } else {
                        StageSelectScreen.pageIndex = (byte) (this.pageCount - 1);
                        StageSelectScreen.cursorIndex--;
                    }
                }

                if (previousIndex != StageSelectScreen.cursorIndex) {
                    this.playerSprite.setAnimation(10);
                    // The facing comes from the right-move table for the new slot, and looping is
                    // cleared for the one-shot move that update later ends.
                    this.playerSprite.setFacing(this.playerFacings[StageSelectScreen.cursorIndex]);
                    this.playerSprite.looping= false;
                }
                return;
                }
            case -1:
            case 50:
                // Page up resets the cursor to slot 0; on page 0 the decrement is undone and
                // nothing changes.
                if (--StageSelectScreen.pageIndex < 0) {
                    StageSelectScreen.pageIndex++;
                    return;
                }
                StageSelectScreen.cursorIndex = 0;
                return;
            case -2:
            case 56:
                // Page down also resets the cursor to slot 0, unless the screen is already on the
                // last page.
                if (++StageSelectScreen.pageIndex < this.pageCount) {
                    StageSelectScreen.cursorIndex = 0;
                    return;
                }
                StageSelectScreen.pageIndex--;
                return;
            case -3:
            case 52: {
                int previousIndex = StageSelectScreen.cursorIndex;
                
                 this.moveFromX = this.slotPositions[StageSelectScreen.cursorIndex << 1];
                this.moveFromY = this.slotPositions[(StageSelectScreen.cursorIndex << 1) + 1];
                
                // Going below slot 0 moves to slot 9 of the previous page; on page 0 the cursor
                // stays at 0 and no move starts.
                StageSelectScreen.cursorIndex--;
                if (StageSelectScreen.cursorIndex < 0) {
                    if (--StageSelectScreen.pageIndex >= 0) {
                        StageSelectScreen.cursorIndex = 9;
                    } else {
                        StageSelectScreen.cursorIndex = 0;
                        StageSelectScreen.pageIndex = 0;
                    }
                }

                if (previousIndex != StageSelectScreen.cursorIndex) {
                    this.playerSprite.setAnimation(10);//开始移动状态
                    if(StageSelectScreen.cursorIndex == 2 || StageSelectScreen.cursorIndex == 7){//槽位 2 和 7 沿用表中朝向
                        this.playerSprite.setFacing(this.playerFacings[StageSelectScreen.cursorIndex]);
                    }else{
                        // Other slots flip the right-move facing between 0 and 2 for a leftward
                        // walk.
                        this.playerSprite.setFacing(this.playerFacings[StageSelectScreen.cursorIndex] == 2 ? (byte) 0 : (byte) 2);//朝向
                    }
                    this.playerSprite.looping= false;
                }
                return;
            }
        }
    }

    public final void onEnter() {
    }
}

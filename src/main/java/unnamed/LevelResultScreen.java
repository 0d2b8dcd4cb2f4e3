/*
 * Shows the stage-clear panel over the finished stage. Each frame it advances the stage's effects,
 * and until a door sprite finishes it only waits; then cleared is set and paint draws the rows
 * from buildResult over the stage. A key press raises StageScreen.stageNumber and sets started,
 * and the following update requests state 1 with loading. On the last stage only the right soft
 * key, leading to stage select, is accepted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 关卡结算页面 */
public final class LevelResultScreen implements Scene
{
    /** 父对象引用 */
  private GameManager owner = null;

    /** 当前关卡 */
  private StageScreen gameplay = null;

    /** 临时文字缓冲区 */
  private StringBuffer  textBuffer = new StringBuffer();

    /** 是否进入下一关 */
  private boolean       started = false;

    /** 半透明黑色遮罩 */
  public Image   transImage = null;

    /** 默认字体高度 */
  private static final int FONT_HEIGHT = UiHelper.fontSmall.getHeight();

    /** 窗口横坐标位置 */
  private short         panelX = 0;

    /** 窗口纵坐标位置 */
  private short         panelY = 0;

    /** 窗口宽度 */
  private short         panelWidth = 0;

    /** 窗口高度 */
  private short         panelHeight = 0;

    /** 文本行长度 */
  private short         lineWidth = 0;

    /** 文本行高 */
  private short         lineHeight = 0;

    /** 窗口行数 */
  private static byte          lineCount = 6;

    /** 行文本数组 */
  private String[]      lines = null;

    /** 是否最后一关 */
  public boolean        lastLevel = false;

    /** 行文本对齐方式数组 */
  private int[]         lineAnchors = null;

  /** 构造函数
   * @param owner 父对象
   * @param gameplay 当前关卡 */
  public LevelResultScreen(GameManager owner, StageScreen gameplay)
  {
    this.owner = owner;
    this.gameplay = gameplay;
  }

    /** 初始化 */
    public final void init()
  {
    // The overlay is loaded once and kept until releaseImage.
    if (transImage == null)
      transImage = UiHelper
          .loadPngResource("/ui/trans_blask.png");

    // lineCount is static and buildResult may have lowered it, so it is reset before the arrays
    // are sized; both are created once with six slots.
    lineCount = 6;

    panelX = 30;
    // 30-pixel margins on each side give a 180-pixel panel and 160-pixel text rows.
    panelWidth = (short) (240 - (panelX << 1));
    lineWidth = (short) (panelWidth - 20);
    lineHeight = (short) (FONT_HEIGHT + 10);

    if (lines == null)
      lines = new String[lineCount];

    if (lineAnchors == null)
      lineAnchors = new int[lineCount];
  }

    /** 释放图像 */
  public final void releaseImage()
  {
    transImage = null;
  }

    /** 更新 */
  public final void update()
  {
    gameplay.updateEffects();

    // Until a door sprite finishes, the stage is still playing out and the panel stays hidden.
    if (!gameplay.cleared)
    {
      if (gameplay.greenDoorSprite.finished
          || gameplay.otherDoorSprite.finished)
      {
        gameplay.cleared = true;
      }

      return;
    }

    // Set by keyPressed; the request is made here and the flag cleared so it happens once.
    if (started)
    {
      owner.setState((byte) 1, true);
      started = false;
      return;
    }
  }

    /** 绘制 */
  public final void paint(Graphics g)
  {
    // The stage is always drawn underneath.
    gameplay.paint(g);

    if (!gameplay.cleared)
      return;

    int x, y;

    g.setClip(0, 0, 240, 320);
    g.setFont(UiHelper.fontSmall);

    UiHelper.drawTiledImage(g, transImage, panelX, panelY,
        panelWidth, panelHeight, 7);

    x = panelX + 10;
    y = panelY + 20;

    // Rows begin 20 pixels below the panel top, lineHeight + 10 apart; with six rows the last ends
    // 20 pixels above the bottom, matching buildResult's height.
    int rowPitch = 10 + lineHeight;
    int textX = 0;

    for (int i = 0; i < lineCount; i++)
    {
      UiHelper.drawTiledImage(g, transImage, x, y, lineWidth,
          lineHeight, 7);

      // 20 is TOP|LEFT at x + 5, and 17 is TOP|HCENTER at the screen centre.
      switch (lineAnchors[i])
      {
        case 20:
          textX = x + 5;
          break;

        case 17:
          textX = 120;
          break;
      }

      UiHelper.drawOutlinedText(g, lines[i], textX, y + 5,
          lineAnchors[i], -1, 0);
      y += rowPitch;

    }
  }

    /** 按键监听 */
  public final void keyPressed(int k)
  {
    // Once a key has chosen the next stage, further keys wait for the transition.
    if (!gameplay.cleared || started || owner.stateChanged)
      return;

    // On the last stage the right soft key (-7) goes to stage select and other keys are ignored.
    if (lastLevel)
    {
      if (k == -7)
        owner.setState((byte) 4, true);

      return;
    }

    // Raised before the checks; past 30 it is undone.
    StageScreen.stageNumber++;

    if (StageScreen.stageNumber > 30)
    {
      StageScreen.stageNumber--;
      return;
    }

    // 检查关卡是否解锁
    if (!GameManager.levelUnlocked[StageScreen.stageNumber - 1])
    {
      // The next stage is locked, so stage select opens with stageNumber left at the new value.
      owner.setState((byte) 4, true);
      return;
    }

    // update starts the stage on its next call.
    started = true;
  }

  /**
   * 构建结算文字内容
   */
  public final void buildResult()
  {
    // Rows go in order: title, best time if any, this run's time, gems, next-stage line, and the
    // continue prompt unless this is the last stage.
    lineCount = 6;

    for (int i = 0; i < lines.length; i++)
    {
      lines[i] = null;
    }

    int y = 0;

    // textBuffer is reused for every row and emptied with clearBuffer after each toString.
    textBuffer.append("恭喜！通过第");
    textBuffer.append(StageScreen.stageNumber);
    textBuffer.append("关");

    lines[0] = textBuffer.toString();
    UiHelper.clearBuffer(textBuffer);

    lineAnchors[0] = 17;

    // 0 means no record, so the row is skipped and one fewer row is shown.
    if (GameManager.bestTimes[StageScreen.stageNumber - 1] != 0)
    {
      y++;
      textBuffer.append("最快记录：");
      textBuffer.append(
          GameManager.bestTimes[StageScreen.stageNumber - 1]);
      textBuffer.append("秒");
      lines[y] = textBuffer.toString();
      UiHelper.clearBuffer(textBuffer);
      lineAnchors[y] = 20;
    }
    else
    {
      lineCount = 5;
    }

    y++;
    textBuffer.append("本次用时：");
    // Integer division drops the fraction: 65432 ms shows as 65.
    textBuffer.append(gameplay.elapsedMillis / 1000L);
    textBuffer.append("秒");
    lines[y] = textBuffer.toString();
    UiHelper.clearBuffer(textBuffer);
    lineAnchors[y] = 20;

    y++;
    textBuffer.append("宝石：");
    // Collected gems are total minus remaining, e.g. 7/10 when 3 remain.
    textBuffer.append(
        gameplay.totalItems - gameplay.remainingItems);
    textBuffer.append("/");
    textBuffer.append(gameplay.totalItems);
    lines[y] = textBuffer.toString();
    UiHelper.clearBuffer(textBuffer);
    lineAnchors[y] = 20;

    y++;
    // Stage 30 sets lastLevel, which GameManager reads to show a right soft key and keyPressed
    // uses to accept only that key.
    if (StageScreen.stageNumber == 30)
    {
      lines[y] = "最后一关";
      lastLevel = true;
    }
    else
    {
      textBuffer.append("第");
      textBuffer.append(StageScreen.stageNumber + 1);
      textBuffer.append("关开启");
      lines[y] = textBuffer.toString();
      UiHelper.clearBuffer(textBuffer);
      lastLevel = false;
    }

    lineAnchors[y] = 17;

    if (!lastLevel)
    {
      y++;
      lines[y] = "按任意键继续游戏";
      lineAnchors[y] = 17;
    }
    else
    {
      // No prompt row on the last stage.
      lineCount--;
    }

    // With a 16-pixel font, six 26-pixel rows give 156 + 50 + 40 = 246.
    panelHeight = (short) (lineHeight * lineCount
        + 10 * (lineCount - 1) + 40);

    // Subtraction binds tighter than the shift, so this is (320 - panelHeight) / 2: 246 gives 37.
    panelY = (short) (320 - panelHeight >> 1);
  }

  public final void onEnter()
  {}
}

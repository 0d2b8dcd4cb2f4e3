/*
 * Scrolls the wrapped story text up one pixel per frame through a three-line window in mid-screen,
 * then requests stage select (state 4) with loading; the left soft key skips straight there. paint
 * notices when every line has passed the window's top and sets waitFrames to 0, which update
 * checks on its next call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StoryScreen implements Scene
{
    /** 父对象引用 */
  private GameManager        owner = null;

    /* 开场动画文字内容 */
  private final String[] storyLines = {
      "盒中宝珠璀璨，光芒耀眼。拿起珠子，却现出幻镜，反射出灼灼珠光，直刺心目。最后一丝意识消失前，恍惚有细语呢喃。",
      "“要去北方，你必须南行。",
      "要达西境，你必须往东。",
      "若要前进，你必须后退。",
      "若要光明，你必须通过阴影。”"
  };

  private int                textX = 0;

  private int                scrollY = 0;

  private int                textWidth = 0;

  private int                viewHeight = 0;

  private int                lineGap = 0;

  private Vector        wrappedLines = new Vector();

  private int                viewX = 0;

  private int                viewY = 0;

  private int                waitFrames = 110;

  public StoryScreen(GameManager owner)
  {
    this.owner = owner;

    textX = 20;
    lineGap = 5;
    // A 20-pixel margin on each side leaves 200 pixels for wrapping.
    textWidth = 240 - (textX << 1);

    // three lines visible
    viewHeight = UiHelper.fontSmall.getHeight() * 3
        + (lineGap << 1);

    viewX = textX;

    viewY = 160 - (viewHeight >> 1);

    // With a 16-pixel font the window is 58 pixels high at y 131, and text starts at 189, just
    // below it.
    scrollY = viewY + viewHeight;

    wrapText();
  }

  private void wrapText()
  {
    for (int i = 0; i < storyLines.length; i++)
      UiHelper.splitTextToList(storyLines[i], wrappedLines,
          textWidth, UiHelper.fontSmall, false);
  }

  public final void update()
  {
    if (waitFrames == 0)
    {
      owner.setState((byte) 4, true);
      return;
    }

    scrollY--;
  }

  public final void paint(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    UiHelper.fillRect(g, 0, 0, 240, 320, 0x00000000);

    int fontHeight = UiHelper.fontSmall.getHeight();

    int lineStep = fontHeight + (lineGap << 1);

    int lineCount = wrappedLines.size();

    int yPos = scrollY;

    int viewBottom = viewY + viewHeight;

    g.setClip(viewX, viewY, textWidth, viewHeight);
    g.setFont(UiHelper.fontSmall);
    g.setColor(0xFFFFFF);

    for (int i = 0; i < lineCount; i++)
    {
      // Lines above the window are skipped but still advance yPos; drawing stops once yPos reaches
      // the window's bottom.
      if (yPos + fontHeight > viewY)
      {
        g.drawString((String) wrappedLines.elementAt(i),
            textX, yPos, 0);
        yPos += lineStep;

        if (yPos >= viewBottom)
          break;
        continue;
      }

      yPos += lineStep;
    }

    // all text scrolled past the top of the view
    if (yPos <= viewY)
      waitFrames = 0;
  }

  public final void keyPressed(int k)
  {
    switch (k)
    {
      case -6:
        owner.setState((byte) 4, true);
        break;
    }
  }

  public final void onEnter()
  {}
}

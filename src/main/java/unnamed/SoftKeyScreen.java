package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared state bookkeeping for screens with soft keys. setState only queues a request, and the
 * subclass applies it in update.
 */
public abstract class SoftKeyScreen implements GameState
{

  /** Left soft key command code */
  public byte    leftKey = 0;

  /** Right soft key command code */
  public byte    rightKey = 0;

  /** Current game state. */
  protected byte    state = 0;

  /** Target state after loading completes or transition ends. */
  protected byte    nextState = 0;

  /** Previous game state, used for context-sensitive state
   * transitions. */
  protected byte    prevState = 0;

  /** True when a state transition has been requested but not
   * yet processed */
  protected boolean stateChanged = false;

  /** Whether to show a loading screen during the next state
   * transition */
  protected boolean pendingWait = false;

  // ---- Private Fields ----

  private static Image     softBackImage = null;

  private static Image     softTextImage = null;

  private byte      savedNextState = 0;

  private byte      savedPrevState = 0;

  private byte      savedState = 0;

  // ---- Constructor ----

  /** Lazy-loads shared soft-key button images if not already
   * loaded; later instances reuse the cached images. */
  public SoftKeyScreen()
  {
    if (softBackImage == null)
      softBackImage = UiHelper
          .loadPngResource("/ui/softBack.png");

    if (softTextImage == null)
      softTextImage = UiHelper
          .loadPngResource("/ui/softText.png");
  }

  // ---- State Management Methods ----

  /** Request a state transition. Handles the pause state (13)
   * specially by saving the current state so it can be restored
   * later via {@link #restoreState()}.
   *
   * @param newState
   *            Target game state.
   * @param withLoading
   *            Whether to show loading screen during
   *            transition. */
  public final void setState(byte newState, boolean withLoading)
  {
    // Requesting the current or the pending state does nothing, so a repeated pause request keeps
    // the first snapshot.
    if (state == newState || stateChanged && nextState == newState)
      return;

    if (newState == 13)
    {
      savedNextState = nextState;
      savedPrevState = prevState;
      savedState = state;
    }

    prevState = state;
    nextState = newState;
    stateChanged = true;
    pendingWait = withLoading;
  }

  /** Restore state variables from before entering the pause
   * state. */
  protected final void restoreState()
  {
    state = savedState;
    prevState = savedPrevState;
    nextState = savedNextState;
  }

  /** Re-request the pending state transition, with loading if
   * the previous state was the loading screen. */
  public final void markStateDone()
  {
    // nextState is left as it was. pendingWait is only ever forced on here, never cleared.
    if (prevState == 3) {
    	pendingWait=true;
    }
    
    stateChanged = true;
  }

  /** Release all shared UI image resources. */
  public void exit()
  {
    // The images are static, so this drops them for every instance; the next constructor reloads
    // them.
    softBackImage = null;
    softTextImage = null;
  }

  // ---- Render Methods ----

  /** Paint soft key labels onto the screen. Draws both left and
   * right
   * soft keys at the bottom of the 240x320 screen. Subclasses
   * should
   * call {@code super.paint(g)} to ensure soft keys are
   * rendered. */
  public void paint(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    g.setFont(UiHelper.fontSmall);

    if (leftKey != -1)
      drawSoftKey(g, -6, leftKey);
    if (rightKey != -1)
      drawSoftKey(g, -7, rightKey);
  }

  /** Draw a single soft key button with text label. The label is
   * drawn by clipping one row out of the shared
   * {@code softTextImage} strip.
   *
   * @param g
   *            Graphics context
   * @param keyCode
   *            Key code constant (-6 for left, -7 for
   *            right)
   * @param textIndex
   *            Index into the text strip for this label */
  private static void drawSoftKey(Graphics g, int keyCode,
      int textIndex)
  {
    int x = 0;

    int bY = 320 - softBackImage.getHeight();
    // The strip holds labels.length rows of equal height. With a 110-pixel strip and 11 labels,
    // each row is 10 pixels, and index 2 is drawn 20 pixels higher so its row lands in the clip.
    int textRowHeight = softTextImage.getHeight() / UiText.labels.length;
    int tX = (softBackImage.getWidth() - softTextImage.getWidth()) >> 1;
    int tY = (softBackImage.getHeight() - textRowHeight) >> 1;

    g.setClip(0, 0, 240, 320);

    switch (keyCode)
    {
      case -6:
        x = 0;
        break;
      case -7:
        x = 240 - softBackImage.getWidth();
        break;
    }

    // The left key sits at x 0 and the right one flush with the right edge.
    g.drawImage(softBackImage, x, bY, Graphics.TOP | Graphics.LEFT);

    int tCX = x + tX;
    int tCY = bY + tY;

    g.setClip(tCX, tCY, softTextImage.getWidth(), textRowHeight);
    g.drawImage(softTextImage, tCX, tCY - textIndex * textRowHeight, Graphics.TOP | Graphics.LEFT);

  }

  /** Returns the height of the soft key background image, or 0
   * if it is not loaded. */
  public static int getSoftBackHeight()
  {
    return softBackImage == null ? 0 : softBackImage.getHeight();
  }
}

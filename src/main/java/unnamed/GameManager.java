/*
 * Runs the game's top-level state machine. setState, inherited from SoftKeyScreen, records a
 * requested state, and update applies it on the next frame through switchState, which picks the
 * Scene that gets update, paint and key calls and sets the soft-key labels. A transition with
 * loading passes through state 3. There, the loading screen's progress first releases the old
 * screen at step 0, then loads the new one step by step, and performs the real switch at 240.
 * Pause keeps the screen and soft keys so that state 13 can later restore them. Progress lives in
 * the file brother.btb: section 1 holds a save flag, section 2 the gameplay snapshot, and section
 * 3 the per-level stars, best times and unlocks.
 */
package unnamed;

import btb.Main.GameMidlet;
import btb.Main.MainCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameManager extends SoftKeyScreen
{

  /** GameManager instance */
  public static GameManager instance = null;

  /**
   * Every key press and release reaches this before the current screen sees it; in state 6 it is
   * cleared after each press.
   */
  public InputManager inputManager = null;

  // Panels
  private StageSelectScreen stageSelectScreen = null;

  /**
   * Created on first entry to state 1, and cleared and dropped at loading step 0 when leaving
   * state 1 or 6, so the next game gets a new instance.
   */
  private StageScreen gameplayScreen = null;

  private MenuScreen menuScreen = null;

  // Global Game Stats

  /** Save file status */
  public boolean  hasSave = false;

  /** Set once a save is continued: leaving stage select then keeps the save flag */
  public boolean  saveContinued = false;

  /** Loading status */
  public boolean  isLoaded = false;

  // Panels
  private HelpScreen helpScreen = null;

  /**
   * Borrowed from menuScreen on entering state 5 or from the gameplay menu panel on entering state
   * 6, whichever came last; exit only drops the reference.
   */
  private ItemPanel soundSettingScreen = null;

  /**
   * Used as the loading screen: its progress counter drives update in state 3, and at 240 the
   * pending state is entered.
   */
  private GameSettings   loadingScreen = null;

  /**
   * Taken from menuScreen on entering state 5; state 9 shows it.
   */
  private InfoPanel    infoPanel = null;

  private StoryScreen storyScreen = null;

  private DialogScreen dialogScreen = null;

  // 每关获得的星数
  public static byte[] stageStars = new byte[30];

  /**
   * Best time per level in seconds, indexed by level minus one; 0 means no record and hides the
   * best-time row on the result screen.
   */
  public static int[] bestTimes = new int[30];
  /**
   * LevelResultScreen sends the player to stage select when the next level's flag is false.
   */
  public static boolean[] levelUnlocked = new boolean[30];

  private AboutScreen aboutScreen = null;

  /**
   * 构造函数
   */
  public GameManager()
  {
    GameSettings.mode = 2;

    instance = this;

    // Load data
    loadSection(1); // Save flag
    // Section 3 fills stageStars, bestTimes and levelUnlocked. If it is absent the arrays keep
    // their defaults, so level 1 stays locked until the loop below runs.
    loadSection(3); // Best times and unlocked levels

    inputManager = new InputManager();

    // 初始化关卡解锁状态
    if (!levelUnlocked[0]) {
      // Runs only when level 1 reads as locked, as on a first launch; it then resets all 30 flags,
      // relocking any later level that section 3 had unlocked.
      for (int i = 0; i < 30; i++) {
        if (i <= 0) {
          levelUnlocked[i] = true;
        } else {
          levelUnlocked[i] = false;
        }
      }
    }

    // With state still 0, this leaves prevState at 0 for the coming menu switch.
    setState((byte) 5, true);
  }

  /**
   * Called only from update, one frame after setState. When leaving pause (state 13), newState is
   * ignored and the snapshot from setState and pause is restored, including screen and soft keys.
   * Otherwise it picks the target Scene, creating some lazily, and either enters newState directly
   * or enters state 3 with the loading screen shown.
   */
  private void switchState(byte newState, boolean withLoading)
  {
    if (state == 13)
    {
      restoreState();
      currentScreen = savedScreen;
      leftKey = savedLeftKey;
      rightKey = savedRightKey;

      if (withLoading)
        loadingScreen.start();
      return;
    }

    // A loading screen from an earlier transition is released first; start below reuses the same
    // object.
    if (loadingScreen != null)
      loadingScreen.release();

    switch (newState)
    {
      case 1:
        if (gameplayScreen == null)
          gameplayScreen = new StageScreen(this);
        currentScreen = gameplayScreen;
        break;

      case 2:
        // Needs gameplayScreen from state 1, as state 6 does.
        currentScreen = gameplayScreen.resultScreen;
        break;

      case 4:
        if (stageSelectScreen == null)
          stageSelectScreen = new StageSelectScreen(this);
        currentScreen = stageSelectScreen;
        break;

      case 5:
        if (menuScreen == null)
          menuScreen = new MenuScreen(this);
        // States 7, 8 and 9 show whatever these fields hold, so they show the menu's panels only
        // when state 5 was entered more recently than state 6.
        helpScreen = menuScreen.helpScreen;
        soundSettingScreen = menuScreen.soundSettingScreen;
        infoPanel = menuScreen.infoPanel;
        currentScreen = menuScreen;
        break;

      case 6:
        helpScreen = gameplayScreen.menuPanel.helpScreen;
        soundSettingScreen = gameplayScreen.menuPanel.soundSettingScreen;
        currentScreen = gameplayScreen.menuPanel;
        break;

      case 7:
        currentScreen = helpScreen;
        break;

      case 8:
        currentScreen = soundSettingScreen;
        break;

      case 9:
        currentScreen = infoPanel;
        break;

      case 10:
        if (storyScreen == null)
          storyScreen = new StoryScreen(this);
        currentScreen = storyScreen;
        break;

      case 11:
        if (dialogScreen == null)
          dialogScreen = new DialogScreen(this);
        currentScreen = dialogScreen;
        break;

      case 12:
        if (aboutScreen == null)
          aboutScreen = new AboutScreen(this);
        currentScreen = aboutScreen;
        break;

      case 13:
        if (pauseScreen == null)
          pauseScreen = new PauseScreen();
        currentScreen = pauseScreen;
        break;
    }

    // The screen chosen above is hidden behind the loading screen but already exists, so update
    // can call its loadStep.
    if (withLoading)
    {
      state = 3;
      nextState = newState;

      if (loadingScreen == null)
        loadingScreen = new GameSettings();
      loadingScreen.start();
      currentScreen = loadingScreen;
    }
    else
    {
      state = newState;
    }

    // Soft-key codes pick a row of the label strip in SoftKeyScreen.paint; -1 hides a key.
    switch (state)
    {
      case 1:
        gameplayScreen.resume();
        leftKey = 0;
        rightKey = 1;
        break;

      case 2:
        // On the last level this falls through to the pause keys, showing only the right key,
        // which LevelResultScreen waits for; otherwise any key continues and both keys are hidden.
        if (!gameplayScreen.resultScreen.lastLevel)
        {
          leftKey = -1;
          rightKey = -1;
          break;
        }
      case 13:
        leftKey = -1;
        rightKey = 1;
        break;

      case 3:
        leftKey = -1;
        rightKey = -1;
        break;

      case 4:
        leftKey = 2;
        rightKey = 1;
        break;

      case 5:
        leftKey = -1;
        rightKey = -1;
        // prevState is still the state before loading, since the switch at progress 240 bypasses
        // setState; the constructor's request leaves it 0, so the menu plays sound 1 on start-up.
        if (prevState == 8 || prevState == 0
            || prevState == 12)
          MainCanvas.gameData.play(1, SoundConfig.mode);
        break;

      case 6:
        leftKey = 4;
        rightKey = 1;
        if (prevState == 8)
          MainCanvas.gameData.play(1, SoundConfig.mode);
        break;

      case 7:
        leftKey = -1;
        rightKey = 1;
        break;

      case 8:
        leftKey = 4;
        rightKey = 1;
        break;

      case 9:
        leftKey = -1;
        rightKey = 1;
        break;

      case 10:
        leftKey = 5;
        rightKey = -1;
        break;

      case 11:
        leftKey = -1;
        rightKey = -1;
        break;

      case 12:
        leftKey = 8;
        rightKey = 9;
        break;
    }
  }

  /**
   * Releases the screens it holds before SoftKeyScreen drops the shared soft-key images;
   * soundSettingScreen and storyScreen are only dereferenced.
   */
  public final void exit()
  {
    if (gameplayScreen != null)
    {
      gameplayScreen.clear();
      gameplayScreen = null;
    }

    if (stageSelectScreen != null)
    {
      stageSelectScreen.release();
      stageSelectScreen = null;
    }

    if (menuScreen != null)
    {
      menuScreen.releaseAssets();
      menuScreen = null;
    }

    if (helpScreen != null)
    {
      helpScreen.unload();
      helpScreen = null;
    }

    if (soundSettingScreen != null)
    {
      soundSettingScreen = null;
    }

    if (loadingScreen != null)
    {
      loadingScreen.release();
      loadingScreen = null;
    }

    if (storyScreen != null)
    {
      storyScreen = null;
    }

    super.exit();
  }

  /**
   * The logo check repeats each frame until the logo finishes, then applies the option menu's
   * sound mode and enables screen updates. A pending transition is applied even before that, and
   * that frame does nothing else.
   */
  public final void update()
  {
    if (GameMidlet.midlet.logo != null
        && GameMidlet.midlet.logo.done)
    {
      GameMidlet.midlet.logo.done = false;
      GameMidlet.midlet.logo.release();
      SoundConfig.mode = OptionMenu.soundMode;
      logoDone = true;
    }

    if (stateChanged)
    {
      stateChanged = false;
      switchState(nextState, pendingWait);
      return;
    }

    if (!logoDone)
      return;

    switch (state)
    {

        default:
          if (currentScreen != null)
            currentScreen.update();
          break;

        case 3:
          // Step 0 releases the screen named by prevState, ignoring any exception; every step, 0
          // included, then lets the target screen load that step and advances the loading screen.
          // Step 240 only switches and returns.
          switch (loadingScreen.progress)
          {
            case 0:
              try
              {
                switch (prevState)
                {
                  case 1:
                  case 6:
                    gameplayScreen.clear();
                    gameplayScreen = null;
                    break;

                  case 4:
                    stageSelectScreen.release();
                    stageSelectScreen = null;
                    // Leaving state 4 clears the save flag in section 1 unless saveContinued is set.
                    if (!saveContinued)
                    {
                      BinaryFile lf = new BinaryFile("brother.btb");
                      lf.write(1, new byte[] { 0x00 });
                      lf.close();
                      hasSave = false;
                    }
                    break;

                  case 5:
                    if (menuScreen != null)
                    {
                      menuScreen.releaseAssets();
                      menuScreen = null;
                    }
                    break;

                  case 10:
                    storyScreen = null;
                    menuScreen.releaseAssets();
                    menuScreen = null;
                    GameMidlet.midlet.logo.release();
                    break;

                  case 11:
                    dialogScreen.release();
                    dialogScreen = null;
                    break;

                  case 12:
                    aboutScreen = null;
                    break;

                }
              }
              catch (Exception ex)
              {}

              break;

            case 240:
              // Calls the actual state change
              switchState(nextState, false);
              return;
          }

          switch (nextState)
          {
            case 1:
              gameplayScreen
                  .loadStep(loadingScreen.progress);
              break;

            case 4:
              stageSelectScreen.loadStep(loadingScreen.progress);
              break;

            case 5:
              menuScreen
                  .loadStep(loadingScreen.progress);
              break;
          }

          loadingScreen.update();
          break;
    }
  }

  public final void paint(Graphics g)
  {
    if (currentScreen != null)
      currentScreen.paint(g);

    super.paint(g);
  }

  public final void keyPressed(int k)
  {
    // The input manager sees the key before the current screen; in the gameplay menu (state 6) its
    // record is discarded right after.
    inputManager.keyPressed(k);

    if (currentScreen != null)
      currentScreen.keyPressed(k);

    switch (state)
    {
      case 6:
        inputManager.clear();
        break;
    }
  }

  public final void keyReleased(int k)
  {
    inputManager.keyReleased(k);
  }

  // Pause/destroy system

  private Scene        currentScreen = null;

  private PauseScreen pauseScreen = null;

  /**
   * The screen showing when pause began, put back by switchState on leaving state 13.
   */
  private Scene        savedScreen = null;

  private byte         savedLeftKey = 0;

  private byte         savedRightKey = 0;

  /**
   * Set once the logo finishes; until then update applies only state transitions.
   */
  private boolean      logoDone = false;

  /**
   * In gameplay (state 1) or when already paused, only onEnter runs. Otherwise sound stops, and
   * the screen and soft keys are kept for switchState to restore, while setState(13) keeps the
   * state fields.
   */
  public final void pause()
  {
    if (currentScreen == null)
      return;

    if (state == 13 || state == 1)
    {
      currentScreen.onEnter();
      return;
    }

    MainCanvas.gameData.stop();
    currentScreen.onEnter();
    savedScreen = currentScreen;
    savedLeftKey = leftKey;
    savedRightKey = rightKey;
    setState((byte) 13, false);
  }

  /**
   * This layout is shared with loadSection(3): the 30 stageStars, then per level a 4-byte int and a
   * 1-byte boolean, for 30 + 30 * 5 = 180 bytes. Returns null if writing fails.
   */
  private static byte[] serializeBestTimes()
  {
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    // Stays null if any write throws, and saveBestTimes then passes null to BinaryFile.write.
    byte[] rt = null;
    try
    {
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);

      dos.write(stageStars);

      for (int i = 0; i < bestTimes.length; i++) {
        dos.writeInt(bestTimes[i]);
        dos.writeBoolean(levelUnlocked[i]);
      }

      rt = baos.toByteArray();

    }
    catch (Exception ex1)
    {}
    finally
    {
      try
      {
        dos.close();
      }
      catch (Exception exe)
      {}

      try
      {
        baos.close();
      }
      catch (Exception exe)
      {}
    }

    return rt;
  }

    /**
     * Opens the file for each save and closes it after writing section 3.
     */
    public static void saveBestTimes()
    {
        BinaryFile f = new BinaryFile("brother.btb");
        f.write(3, serializeBestTimes());
        f.close();
    }

  /**
   * Leaving from gameplay or its menu stores save flag 1 and the gameplay snapshot in section 2;
   * any other state writes flag 0, which the next launch's loadSection(1) turns into hasSave.
   */
  public final void destroy()
  {
    BinaryFile f = new BinaryFile("brother.btb");

    if (state == 1 || state == 6)
    {
      f.write(1, new byte[] { 0x01 });
      f.write(2, gameplayScreen.saveState());
    }
    else
      f.write(1, new byte[] { 0x00 });
    f.close();
  }

  /**
   * Only sections 1 and 3 are handled; any other number just opens and closes the file.
   */
  private void loadSection(int section)
  {
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;

    BinaryFile f = new BinaryFile("brother.btb");

    switch (section)
    {
      case 1:
        byte[] t = f.read(1);

        if (t == null)
        {
          hasSave = false;
          break;
        }

        // Any first byte other than 1 counts as no save.
        hasSave = t[0] == 1;
        break;

      case 3:
        byte[] bt = f.read(3);

        try
        {
          // The break still runs the finally block, whose close calls each swallow their own
          // exceptions.
          if (bt == null)
            break;

          bais = new ByteArrayInputStream(bt);
          dis = new DataInputStream(bais);

          // Reads up to 30 star bytes; a record too short for all times makes a read throw, the
          // exception is ignored, and levels not yet reached keep their values.
          dis.read(stageStars);

          for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = dis.readInt();
            levelUnlocked[i] = dis.readBoolean();
          }
        }
        catch (Exception ex1)
        {}
        finally
        {
          try
          {
            dis.close();
          }
          catch (Exception ex)
          {}
          try
          {
            bais.close();
          }
          catch (Exception ex)
          {}
        }
        break;
    }

    f.close();
  }
}

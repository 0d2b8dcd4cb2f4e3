/*
 * Runs the game as a full-screen canvas with its own thread, which loops at a fixed rate. While
 * the canvas is visible, each pass applies any pending state switch, updates the current
 * GameState, then repaints and waits for the paint to finish. Key presses and hide events from the
 * UI thread go to the same current state. The loop and the current state live in static fields, so
 * stop() ends the loop after its current pass.
 */
package btb.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.GameData;
import unnamed.GameManager;
import unnamed.GameSettings;
import unnamed.GameState;
import unnamed.TitleScreen;
import unnamed.UiHelper;

public final class MainCanvas 
        extends Canvas
        implements Runnable {    

    public static MainCanvas instance = null;

    public MainCanvas() {
    	
    	hasPointerEvents();

		
           setFullScreenMode(true);
          

        instance = this;

        
        
        gameData=new GameData();

        // This only records the request, so currentState stays null until the game thread's first
        // pass, and until then paint and keys do nothing.
        switchState((byte)2);

        visible = true;
        stopped = false;
        gameThread = new Thread( this );
        gameThread.start();
    }
    
    private Thread gameThread = null;
    /**
     * stopped ends run's loop for good, while visible only suspends updates and painting.
     */
    private static boolean stopped = false;
    private static boolean visible = false;
    
    public static GameState currentState = null;
    private static byte stateId = 0;
    private boolean pendingSwitch = false;
    private byte nextState = 0;
    
    public static GameData gameData = null;

    /**
     * The switch happens later on the game thread, at the start of the next visible pass; ids
     * other than 0 and 2 leave currentState null.
     */
    public final void switchState( byte state ) {
        this.pendingSwitch = true;
        this.nextState = state;
    }

    public static void stop() {
        visible = false;
        stopped = true;
    }

    protected final void keyPressed( int keyCode ) {
		

        // The game thread may set currentState to null while it switches, so it is read once.
        GameState state = MainCanvas.currentState;
        if( state == null ) return;
        state.keyPressed( keyCode );
        
    }

    protected final void keyReleased( int keyCode ) {
        GameState state = MainCanvas.currentState;
        if( state == null ) return;
        state.keyReleased( keyCode );
    }

    
   

	protected final void paint(Graphics g) {
		if (MainCanvas.currentState == null)
			return;
		UiHelper.fillRect(g, 0, 0, 240, 320, 0x00cccccc);
		MainCanvas.currentState.paint(g);
		
	}

    
    
    /**
     * Clearing visible freezes update and paint in run, and the state is told to pause.
     */
    protected final void hideNotify() {
        visible = false;
        GameState state = MainCanvas.currentState;
        if( state == null ) return;
        state.pause();

    }

    protected final void showNotify() {
        visible = true;
        if( MainCanvas.currentState == null ) return;
    }
    
    public final boolean equals(Object c) {
        throw new RuntimeException();
    }
    public final void run()
    {
    	while (!stopped) {

			long startTime = System.currentTimeMillis();
			if (visible) {

				if (pendingSwitch) {
					stateId = nextState;

					// The old state exits before the new one is built, and in between currentState
					// is null, so key handlers ignore input.
					if (currentState != null) {
						currentState.exit();
						currentState = null;
					}

					// 状态切换
					switch (stateId) {
					case 0:
						GameSettings.phase = 0;
						currentState = new TitleScreen();
						break;
					case 2:

						currentState = new GameManager();
						break;
					}

					pendingSwitch = false;
				}

				if (currentState != null) {
					currentState.update();
				}

				repaint();
				// serviceRepaints waits until paint has run, so the next update cannot change the
				// state during a paint.
				serviceRepaints();
				
				

			}
			
			long endTime = System.currentTimeMillis();
			// A pass that took 12 ms sleeps 38 ms, giving about 20 passes a second; a slower pass
			// sleeps 1 ms so other threads still get time.
			if (endTime - startTime < 50) {
				try {
					Thread.sleep(50 - (endTime - startTime));
				} catch (Exception e) {
				}
			} else {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}
		}
    }
}

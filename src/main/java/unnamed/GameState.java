/*
 * Top-level state driven by MainCanvas: it is updated and painted each frame, gets keys, and has
 * exit called when switched out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameState {
    public void paint( Graphics g );
    public void update();
    public void keyPressed( int key );
    public void keyReleased( int key );
    public void pause();
    public void destroy();

    public void exit();
}

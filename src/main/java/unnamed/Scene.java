/*
 * Sub-screen contract: update, paint, key input and an onEnter hook.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Scene {
    public void update();
    public void paint( Graphics g );
    public void keyPressed( int key );
    public void onEnter();
}

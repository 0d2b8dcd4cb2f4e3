package btb.Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Codes;
import unnamed.GameManager;

public class GameMidlet extends MIDlet {

	
	public Display dis=null;
	public MainCanvas main=null;
	public GameMidlet()
	{
		midlet=this;		
		dis=Display.getDisplay(this);		
		main=new MainCanvas();		
		// The Codes screen is shown first; the main canvas is already built and its game thread is
		// running behind it.
		logo = new Codes(this,main,-6,-7,true);
		dis.setCurrent(logo);
	}
	
	public static GameMidlet midlet=null;

    public Codes logo = null;	
    public void startApp() {
    	
    }    
    public void pauseApp() {
       
    }
    public void destroyApp(boolean forced) {
    	MainCanvas.stop();
    	if( MainCanvas.currentState != null ) MainCanvas.currentState.destroy();
    	GameManager.saveBestTimes();
    }
    
    
    
    /**
     * destroyApp runs before notifyDestroyed, since the phone may end the app as soon as it is
     * notified: the state cleanup and best-time save happen first.
     */
    public static void quit()
    {
    	midlet.destroyApp(true);
    	midlet.notifyDestroyed();
    }
    public void showWap()
    {
    	try
    	{
    		// A failed platform request is ignored; the app quits either way.
    		platformRequest("http://go.vendor.example/gcomm1/portal/spchannel.do?url=http://games.vendor.example/wap/s.do?j=3channel");
    	}
    	catch(Exception e)
    	{
    		
    	}
    	quit();
    }
}

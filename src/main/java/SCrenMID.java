import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application class for MIDP.
 *
 * @see MIDlet
 */
final public class SCrenMID extends MIDlet {

  private GameCanvas            canvas;

  /**
   * Creates an application and its display.
   *
   * @see MIDlet
   */
  public SCrenMID() {
    // The canvas thread starts here, once per instance, rather than in startApp, which the system
    // can call again after a pause.
    canvas = new GameCanvas(this);

    //startup the game canvas thread
    canvas.startThread();
  }

  /**
   * Starts the application.
   * We just need to set the current display to the game canvas.
   *
   * @see MIDlet
   */
  public void startApp() {
    Display.getDisplay(this).setCurrent(canvas);
  }

  /**
   * Called when the system pauses the application. Does nothing.
   *
   * @see MIDlet
   */
  public void pauseApp() {
  }

  /**
   * Exit the game and shut down the game canvas thread.
   *
   */
  public void exitApp() {

    //shutdown the game canvas thread
    canvas.stopThread();
    // The canvas thread is stopped before the display is cleared and the MIDlet reports itself
    // destroyed.
    Display.getDisplay(this).setCurrent(null);
    destroyApp(true);
  }

  /**
   * Destroys the application.
   */
  public void destroyApp(boolean unconditional) {
	    notifyDestroyed();
  } 

}

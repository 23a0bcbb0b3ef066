/*
 * MIDlet entry point that records itself in the static instance, builds the image browser canvas
 * and shows it on each start. The canvas runs on one maximum-priority thread, which is created
 * only on the first startApp call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AJMReader extends MIDlet
{
  public ImageBrowserCanvas canvas = null;
  public Display display = null;
  private Thread thread = null;
  public static AJMReader instance = null;

  public AJMReader()
  {
    instance = this;
    display = Display.getDisplay(this);
    canvas = new ImageBrowserCanvas(this);
  }

  public final void startApp()
  {
    display.setCurrent(canvas);
    // A resume after pauseApp calls startApp again, so this check stops a second canvas thread
    // from starting.
    if (thread == null)
    {
      thread = new Thread(canvas);
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.start();
      System.out.println("Thread started");
    }
  }

  public final void pauseApp()
  {
    notifyPaused();
  }

  public final void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
}

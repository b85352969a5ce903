package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class MyMidlet extends MIDlet
{
    public MainCanvas canvas = null;
    
    public final void startApp()
    {
        Displayable d;
        
        // Only when nothing is on the display yet is the canvas created and its thread started; a
        // resume after pauseApp leaves both as they are.
        if ((d = Display.getDisplay(this).getCurrent()) == null)
        {
            if (this.canvas == null)
                this.canvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        }
        else if (d == this.canvas)
        {
            // The phone shows the canvas again on resume: updates go on and the resume hint is
            // drawn until the right soft key.
            this.canvas.showNotify();
            this.canvas.repaint();
        }
    }
    
    public final void pauseApp()
    {
        this.canvas.hideNotify();
    }
    
    public final void destroyApp(boolean flag)
    {
        this.canvas.stop();
    }
}

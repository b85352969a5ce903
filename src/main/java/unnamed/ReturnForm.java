/*
 * Shows a text form with a single back command that returns to a MainCanvas. midlet and
 * returnScreen must be set before the command fires, since commandAction uses both to clear the
 * canvas's paused flag and show the canvas again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class ReturnForm extends Form implements CommandListener {
    public Command backCommand = new Command("返回", Command.BACK, 0);
    public MIDlet midlet;
    public MainCanvas returnScreen;

    public ReturnForm(String title, String content) {
        super(title);
        setCommandListener(this);
        addCommand(this.backCommand);
        // Errors while appending are ignored, leaving the form with only its title.
        try {
            append(content);
        } catch (Exception e) {
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.backCommand) {
            this.returnScreen.paused = false;
            Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
        }
    }
}

/*
 * Confirmation alert that listens to its own commands and compares each one by identity with the
 * midlet's no and yes commands.
 */
package unnamed;

import Home.HomeMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ActionAlert extends Alert implements CommandListener {

    private final HomeMIDlet midlet;

    public ActionAlert(HomeMIDlet midlet, String title, String message, Image image, AlertType type) {
        super(title, message, null, type);
        this.midlet = midlet;
        setCommandListener(this);
    }

    /**
     * No clears the editing flag and shows the previous screen. Yes calls resetAllData and sets no
     * screen in this method. Any other command is ignored.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == HomeMIDlet.getNoCommand(midlet)) {
            HomeMIDlet.setEditing(midlet, false);
            midlet.display.setCurrent(HomeMIDlet.getPreviousScreen(midlet));
        } else if (c == HomeMIDlet.getYesCommand(midlet)) {
            HomeMIDlet.resetAllData(midlet);
        }
    }

}

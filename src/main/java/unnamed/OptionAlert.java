/*
 * Confirmation alert that keeps three purge choices from its creator and acts on them only for the
 * yes command.
 */
package unnamed;

import Home.HomeMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Alert whose commands return to the previous screen; only the next command then starts the worker
 * with the stored purge flags.
 */
public final class OptionAlert extends Alert implements CommandListener {

    private final HomeMIDlet midlet;

    /**
     * The three flags are fixed at construction and passed unchanged, in this order, to
     * startWorker.
     */
    private final boolean purgeRecords;

    private final boolean purgeAims;

    private final boolean purgeIndexValues;

    public OptionAlert(HomeMIDlet midlet, String title, String message, Image image, AlertType type, boolean purgeRecords, boolean purgeAims, boolean purgeIndexValues) {
        super(title, message, image, type);
        this.midlet = midlet;
        this.purgeRecords = purgeRecords;
        this.purgeAims = purgeAims;
        this.purgeIndexValues = purgeIndexValues;
        setCommandListener(this);
    }

    /**
     * No clears the editing flag and goes back. Yes goes back without clearing the flag and then
     * calls startWorker, so the previous screen is set before the worker starts. Any other command
     * is ignored.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == HomeMIDlet.getNoCommand(midlet)) {
            HomeMIDlet.setEditing(midlet, false);
            midlet.display.setCurrent(HomeMIDlet.getPreviousScreen(midlet));
        } else if (c == HomeMIDlet.getYesCommand(midlet)) {
            midlet.display.setCurrent(HomeMIDlet.getPreviousScreen(midlet));
            HomeMIDlet.startWorker(midlet, purgeRecords, purgeAims, purgeIndexValues);
        }
    }

}

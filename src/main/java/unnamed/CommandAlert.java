/*
 * Shows an alert on which every command exits the application: the alert registers itself as its
 * own command listener, and commandAction passes the stored HomeMIDlet to HomeMIDlet.exitApp
 * whatever command was chosen.
 */
package unnamed;

import Home.HomeMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class CommandAlert extends Alert implements CommandListener {

   private final HomeMIDlet midlet;

   public CommandAlert(HomeMIDlet midlet, String title, String text, Image image, AlertType type) {
      super(title, text, image, type);
      this.midlet = midlet;
      this.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      HomeMIDlet.exitApp(this.midlet);
   }
}

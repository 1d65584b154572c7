package unnamed;

import Home.HomeMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

/**
 * Runs the selected tasks off the UI thread while the main form shows a busy state.
 */
public final class ProgressTask implements Runnable {

   private final HomeMIDlet midlet;

   private final boolean runPrimary;

   private final boolean runSecondary;

   private final boolean runTertiary;

   public ProgressTask(HomeMIDlet midlet, boolean runPrimary, boolean runSecondary, boolean runTertiary) {
      this.midlet = midlet;
      this.runPrimary = runPrimary;
      this.runSecondary = runSecondary;
      this.runTertiary = runTertiary;
   }

   public final void run() {
      Alert alert = null;

      try {
         // The tasks may set this flag; a nonzero value afterwards selects the error alert.
         HomeMIDlet.getErrorFlag(this.midlet)[0] = 0;
         ((Displayable)HomeMIDlet.getMainForm(this.midlet)).removeCommand(HomeMIDlet.getPrimaryCommand(this.midlet));

         ((Displayable)HomeMIDlet.getMainForm(this.midlet)).removeCommand(HomeMIDlet.getSecondaryCommand(this.midlet));

         ((Displayable)HomeMIDlet.getMainForm(this.midlet)).removeCommand(HomeMIDlet.getTertiaryCommand(this.midlet));

         ((Displayable)HomeMIDlet.getMainForm(this.midlet)).removeCommand(HomeMIDlet.getQuaternaryCommand(this.midlet));

         ((Displayable)HomeMIDlet.getMainForm(this.midlet)).addCommand(HomeMIDlet.getBusyCommand(this.midlet));

         // A non-interactive gauge with max -1 is indefinite, so it signals activity without
         // progress.
         Gauge g = new Gauge(LocaleFormat.getDayLabel(175), false, -1, 0);
         int i = HomeMIDlet.getMainForm(this.midlet).append(g);
         // Gives the UI thread a chance to paint the gauge before the long work begins.
         Thread.yield();

         if (this.runPrimary) {
            HomeMIDlet.runPrimaryTask(this.midlet);
         }

         if (this.runSecondary) {
            HomeMIDlet.runSecondaryTask(this.midlet);
         }

         if (this.runTertiary) {
            HomeMIDlet.runTertiaryTask(this.midlet);
         }

         ((Displayable)HomeMIDlet.getMainForm(this.midlet)).addCommand(HomeMIDlet.getPrimaryCommand(this.midlet));

         ((Displayable)HomeMIDlet.getMainForm(this.midlet)).addCommand(HomeMIDlet.getSecondaryCommand(this.midlet));

         ((Displayable)HomeMIDlet.getMainForm(this.midlet)).addCommand(HomeMIDlet.getTertiaryCommand(this.midlet));

         ((Displayable)HomeMIDlet.getMainForm(this.midlet)).addCommand(HomeMIDlet.getQuaternaryCommand(this.midlet));

         ((Displayable)HomeMIDlet.getMainForm(this.midlet)).removeCommand(HomeMIDlet.getBusyCommand(this.midlet));

         HomeMIDlet.getMainForm(this.midlet).delete(i);
         Thread.yield();

         if (HomeMIDlet.getErrorFlag(this.midlet)[0] == 0) {
            (alert = new Alert(LocaleFormat.getDayLabel(170), LocaleFormat.getDayLabel(149), null, AlertType.INFO)).setTimeout(1000);
         } else {
            (alert = new Alert(LocaleFormat.getDayLabel(170), LocaleFormat.getDayLabel(151), null, AlertType.ERROR)).setTimeout(5000);
         }

      } catch (Exception e) {
         // The finally block still runs, showing a null alert.
         return;
      } finally {
         // Clears the busy state even when a task throws.
         HomeMIDlet.setBusy(this.midlet, false);
         HomeMIDlet.refreshScreen(this.midlet);
         HomeMIDlet.showAlert(this.midlet, alert, HomeMIDlet.getReturnScreen(this.midlet));
      }

   }
}

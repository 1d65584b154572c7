/*
 * Runs the chosen purges from the clear-data form: it swaps the form's usual commands for a Stop
 * command and shows an indefinite gauge, calls the selected HomeMIDlet purge methods, then
 * restores the commands, removes the gauge and builds an info or error alert. Slot 0 of
 * HomeMIDlet's stop flags carries the outcome: cleared at the start, set to 1 when a purge throws,
 * and read to choose the alert. The finally block ends editing, refreshes the summary and shows
 * the alert over the previous screen.
 */
package unnamed;

import Home.HomeMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;

public final class ProgressTask implements Runnable {

   private final HomeMIDlet midlet;

   private final boolean purgeRecords;

   private final boolean purgeAims;

   private final boolean purgeIndexValues;

   public ProgressTask(HomeMIDlet midlet, boolean purgeRecords, boolean purgeAims, boolean purgeIndexValues) {
      this.midlet = midlet;
      this.purgeRecords = purgeRecords;
      this.purgeAims = purgeAims;
      this.purgeIndexValues = purgeIndexValues;
   }

   public final void run() {
      Alert alert = null;

      try {
         // Cleared so a flag left from an earlier run does not turn this run into an error.
         HomeMIDlet.getStopFlags(this.midlet)[0] = 0;
         HomeMIDlet.getClearDataForm(this.midlet).removeCommand(HomeMIDlet.getBackCommand(this.midlet));

         HomeMIDlet.getClearDataForm(this.midlet).removeCommand(HomeMIDlet.getClearDataCommand(this.midlet));

         HomeMIDlet.getClearDataForm(this.midlet).removeCommand(HomeMIDlet.getResetCommand(this.midlet));

         HomeMIDlet.getClearDataForm(this.midlet).removeCommand(HomeMIDlet.getHelpCommand(this.midlet));

         HomeMIDlet.getClearDataForm(this.midlet).addCommand(HomeMIDlet.getStopCommand(this.midlet));

         Gauge gauge = new Gauge(LocaleFormat.getDayLabel(175), false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
         int gaugeIndex = HomeMIDlet.getClearDataForm(this.midlet).append(gauge);
         // Lets other threads run so the changed form can update before the work starts.
         Thread.yield();

         try {
            // Purges run in a fixed order, records, then aims, then index values; a throw skips
            // the remaining ones.
            if (this.purgeRecords) {
               HomeMIDlet.purgeRecords(this.midlet);
            }

            if (this.purgeAims) {
               HomeMIDlet.purgeAims(this.midlet);
            }

            if (this.purgeIndexValues) {
               HomeMIDlet.purgeIndexValues(this.midlet);
            }
         } catch (Exception e) {
            // A task that throws has failed: the commands come back and the error alert shows.
            HomeMIDlet.getStopFlags(this.midlet)[0] = 1;
         }

         HomeMIDlet.getClearDataForm(this.midlet).addCommand(HomeMIDlet.getBackCommand(this.midlet));

         HomeMIDlet.getClearDataForm(this.midlet).addCommand(HomeMIDlet.getClearDataCommand(this.midlet));

         HomeMIDlet.getClearDataForm(this.midlet).addCommand(HomeMIDlet.getResetCommand(this.midlet));

         HomeMIDlet.getClearDataForm(this.midlet).addCommand(HomeMIDlet.getHelpCommand(this.midlet));

         HomeMIDlet.getClearDataForm(this.midlet).removeCommand(HomeMIDlet.getStopCommand(this.midlet));

         HomeMIDlet.getClearDataForm(this.midlet).delete(gaugeIndex);
         Thread.yield();

         // Success shows for 1 second, failure for 5.
         if (HomeMIDlet.getStopFlags(this.midlet)[0] == 0) {
            (alert = new Alert(LocaleFormat.getDayLabel(170), LocaleFormat.getDayLabel(149), null, AlertType.INFO)).setTimeout(1000);
         } else {
            (alert = new Alert(LocaleFormat.getDayLabel(170), LocaleFormat.getDayLabel(151), null, AlertType.ERROR)).setTimeout(5000);
         }

      } catch (Exception e) {
         // The finally block still runs, handing showAlert a null alert when the failure came
         // before one was built.
         return;
      } finally {
         HomeMIDlet.setEditing(this.midlet, false);
         HomeMIDlet.refreshSummary(this.midlet);
         HomeMIDlet.showAlert(this.midlet, alert, HomeMIDlet.getPreviousScreen(this.midlet));
      }

   }
}

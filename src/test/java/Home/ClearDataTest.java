/*
 * Tests the clear-data form reached from the options list by answering its confirmation alerts
 * with No or Yes and reading row counts straight from the store's tables. The answer helper
 * presses a command, waits for the question alert and passes the reply command to that alert's own
 * listener, as a key press on the alert would.
 */
package Home;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import unnamed.AppDatabase;
import unnamed.LocaleFormat;

/** Clear selected data, and delete the whole database, from the options list's last row (issue 10). */
public class ClearDataTest {
  /** The options list's last row: the clear-data form. */
  private static MidletHarness clearForm() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    MainMenuTest.open(h, "mainMenuTable", 8, "optionsMenu");
    MainMenuTest.open(h, "optionsTable", 4, "clearDataForm");
    return h;
  }

  /** Waits for the alert the given command asks with, then answers it with the given command. */
  private static void answer(MidletHarness h, String command, String reply) throws Exception {
    h.press(command);
    // If no alert comes within five seconds this is null, and the next line then throws, which
    // fails the test.
    Alert question = h.waitForAlert(5000, false);
    ((CommandListener) question).commandAction((Command) h.get(reply), question);
  }

  private static int rows(MidletHarness h, String table) throws Exception {
    // Counts the rows of the child table, found by name under the store's root, such as AimSetup
    // or Assets.
    return ((AppDatabase) h.get("store")).root.findChildByName(table).size();
  }

  @Test
  public void noClearsNothingAndYesClearsOnlyTheTickedEntries() throws Exception {
    MidletHarness h = clearForm();
    // Both counts are taken before any clearing, so each later assertion compares against the demo
    // data.
    int aims = rows(h, "AimSetup"), entries = rows(h, "Assets");
    assertTrue(aims > 0 && entries > 0);
    answer(h, "clearDataCommand", "noCommand");
    assertTrue(h.waitFor("clearDataForm", 5000));
    // The No path shows no alert to wait for, so the half-second pause gives a clearing, had one
    // started, time to show before the counts are compared.
    Thread.sleep(500);
    assertEquals(entries, rows(h, "Assets"));
    assertEquals(aims, rows(h, "AimSetup"));

    ((ChoiceGroup) h.get("clearAimsChoice")).setSelectedIndex(0, false);
    // With the first choice unticked, Yes clears only the entries: Assets drops to zero while
    // AimSetup keeps its count.
    answer(h, "clearDataCommand", "yesCommand");
    // skipQuestions is true so the question alert still on screen is not taken for the alert that
    // reports the result.
    assertEquals(LocaleFormat.getDayLabel(149), h.waitForAlert(10000, true).getString());
    // Main menu rows 0 and 6 both read 0 once the entries are gone.
    assertEquals("0", MainMenuTest.cells(h, "mainMenuTable")[0][2]);
    assertEquals("0", MainMenuTest.cells(h, "mainMenuTable")[6][2]);
    assertEquals(0, rows(h, "Assets"));
    assertEquals(aims, rows(h, "AimSetup"));
  }

  @Test
  public void afterDeletingTheDatabaseTheNextStartIsAFirstStart() throws Exception {
    MidletHarness h = clearForm();
    answer(h, "resetCommand", "yesCommand");
    assertTrue(h.waitFor("clearDataForm", 5000));
    assertEquals(LocaleFormat.getDayLabel(164), ((StringItem) ((Form) h.current()).get(0)).getText());
    // On a restart the password form comes up again.
    h.restart();
    assertTrue(h.waitFor("passwordForm", 5000));
    // A non-null repeatPasswordField marks the first-start form, the one firstStart fills with
    // both passwords.
    assertNotNull(h.get("repeatPasswordField"));
  }
}

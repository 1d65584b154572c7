/*
 * Drives the aims list and the aim setups through the running MIDlet, using MidletHarness to press
 * commands and MainMenuTest's open, cells and back to move between screens and read table cells.
 * Each test begins from a first start with demo data, so it relies on rows already there, such as
 * the default aim My aim. The helpers aims, nameAim and addSetup each end by asserting that the
 * list screen is shown, so a test can read that list's table right after calling one of them.
 */
package Home;

import static org.junit.Assert.*;

import java.util.Date;

import javax.microedition.lcdui.DateField;

import org.junit.Test;

import unnamed.LocaleFormat;
import unnamed.TableItem;

/** Aims and their setups: add, rename, make default, delete, history, formula (issue 7). */
public class AimsTest {
  /** The aims list, from the options list of the main menu. */
  private static MidletHarness aims() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    // Each open asserts within five seconds that the named screen is shown, so a wrong row number
    // fails here and not at a later step.
    MainMenuTest.open(h, "mainMenuTable", 8, "optionsMenu");
    MainMenuTest.open(h, "optionsTable", 1, "aimsScreen");
    return h;
  }

  /** Add or Edit on the aims list, the name typed, then OK. */
  private static void nameAim(MidletHarness h, String command, String name) throws Exception {
    h.press(command);
    // The wait is asserted, so a form that never appears fails the test here instead of typing
    // into a field that is not on screen.
    assertTrue(h.waitFor("aimForm", 5000));
    h.type("aimNameField", name);
    h.press("okCommand");
    // If OK leaves the form shown, this assertion fails, so reaching aimsScreen shows the name was
    // accepted.
    assertTrue(h.waitFor("aimsScreen", 5000));
  }

  /** Add on the main menu's aims: a setup of My aim from one date to another, to reach 50,000. */
  private static MidletHarness addSetup(Date from, Date to) throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    MainMenuTest.open(h, "mainMenuTable", 4, "aimSetupsScreen");
    h.press("addCommand");
    assertTrue(h.waitFor("aimSetupForm", 5000));
    ((DateField) h.get("setupFromField")).setDate(from);
    ((DateField) h.get("setupToField")).setDate(to);
    // The amount is typed with no grouping separator; the tables below show it back as 50,000.
    h.type("setupAmountField", "50000");
    h.press("okCommand");
    assertTrue(h.waitFor("aimSetupsScreen", 5000));
    return h;
  }

  @Test
  public void aNewSetupsPlanReachesItsTargetByItsEndDateInTheHistory() throws Exception {
    // The setup runs two years, from the day start of 1/1/2012 to that of 1/1/2014; getDayStart
    // takes day, month and year in that order.
    MidletHarness h = addSetup(new Date(LocaleFormat.getDayStart(1, 1, 2012)), new Date(LocaleFormat.getDayStart(1, 1, 2014)));
    // Row 0 of the setups table must be the new setup, showing its end date, its kind and its
    // amount.
    assertArrayEquals(new String[] {"1/1/2014", "Reach amount", "50,000"}, MainMenuTest.cells(h, "aimSetupsTable")[0]);
    // The post was held under the new setup's whole key.
    unnamed.AppDatabase db = (unnamed.AppDatabase) h.get("store");
    // The comparison uses the raw day-start milliseconds, so it checks the stored value rather
    // than its formatted display.
    assertEquals(LocaleFormat.getDayStart(1, 1, 2014), db.root.findRowByKey(db.getString("PostID")).getLong("DateTo"));
    ((TableItem) h.get("aimSetupsTable")).selectRow(0, 0);
    // setupHistoryCommand acts on the selected row, which is why row 0 is selected just before.
    h.press("setupHistoryCommand");
    assertTrue(h.waitFor("aimHistoryScreen", 5000));
    assertArrayEquals(new String[] {"1/1/2014", "50,000"}, MainMenuTest.cells(h, "aimHistoryTable")[0]);
    // The working date lies after the setup, so its last period is selected for the formula.
    h.press("formulaCommand");
    assertTrue(h.waitFor("textScreen", 5000));
    String[][] formula = MainMenuTest.cells(h, "textTable");
    assertEquals("50,000", formula[0][1]);
    // Row 4 of the formula text gives M as the target amount with its date, and row 0 column 1
    // holds the same 50,000.
    assertArrayEquals(new String[] {"M =", "50,000 on 1/1/2014"}, formula[4]);
    // Each back asserts the screen it lands on, so the chain of history, setups list and main menu
    // is checked step by step.
    MainMenuTest.back(h, "aimHistoryScreen");
    MainMenuTest.back(h, "aimSetupsScreen");
    MainMenuTest.back(h, "mainMenu");
    // Back on the main menu, row 4 column 2 shows the new setup's 50,000.
    assertEquals("50,000", MainMenuTest.cells(h, "mainMenuTable")[4][2]);
  }

  @Test
  public void aSetupShorterThanAPeriodBeforeAnyRateShowsItsHistory() throws Exception {
    // From 1/1/2007 to 15/1/2007 is fourteen days.
    MidletHarness h = addSetup(new Date(LocaleFormat.getDayStart(1, 1, 2007)), new Date(LocaleFormat.getDayStart(15, 1, 2007)));
    ((TableItem) h.get("aimSetupsTable")).selectRow(0, 0);
    h.press("setupHistoryCommand");
    assertTrue(h.waitFor("aimHistoryScreen", 5000));
    String[][] history = MainMenuTest.cells(h, "aimHistoryTable");
    // Only the last history row is checked: it must be the setup's first day, 1/1/2007, whatever
    // rows come before it.
    assertEquals("1/1/2007", history[history.length - 1][0]);
  }

  @Test
  public void anAimAddedRenamedAndMadeDefaultShowsInTheList() throws Exception {
    MidletHarness h = aims();
    nameAim(h, "addCommand", "Car");
    // The new aim is listed first with an empty second column, while My aim keeps the + that marks
    // the default.
    assertArrayEquals(new String[][] {{"Car", ""}, {"My aim", "+"}}, MainMenuTest.cells(h, "aimsTable"));
    ((TableItem) h.get("aimsTable")).selectRow(0, 0);
    // Edit renames the selected row in place, so Car becomes House; the row is selected again
    // before makeDefault.
    nameAim(h, "editCommand", "House");
    ((TableItem) h.get("aimsTable")).selectRow(0, 0);
    h.press("makeDefaultCommand");
    // After makeDefault the + has moved from My aim to House, so it shows on one row only.
    assertArrayEquals(new String[][] {{"House", "+"}, {"My aim", ""}}, MainMenuTest.cells(h, "aimsTable"));
  }

  @Test
  public void deletingAnAimIsRefusedWhenItIsTheLastOne() throws Exception {
    MidletHarness h = aims();
    nameAim(h, "addCommand", "Car");
    ((TableItem) h.get("aimsTable")).selectRow(0, 0);
    // The first delete removes Car, which leaves My aim as the only aim.
    h.press("deleteCommand");
    assertArrayEquals(new String[][] {{"My aim", "+"}}, MainMenuTest.cells(h, "aimsTable"));
    // The second delete targets the one remaining aim; the unchanged table shows it was refused.
    h.press("deleteCommand");
    assertArrayEquals(new String[][] {{"My aim", "+"}}, MainMenuTest.cells(h, "aimsTable"));
  }
}

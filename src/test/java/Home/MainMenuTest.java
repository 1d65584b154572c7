/*
 * Walks the main menu with demo data and checks values on each screen it opens, and holds the
 * open, cells and back helpers that the other tests use. open selects a row, presses selectCommand
 * and asserts the screen appears, returning the text table's cells only when that screen is
 * textScreen. back presses backCommand and asserts the screen it lands on, so a chain of backs
 * checks the path home step by step.
 */
package Home;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import unnamed.AppDatabase;
import unnamed.ChartCanvas;
import unnamed.LocaleFormat;
import unnamed.TableItem;

/** The main menu: each row opens its view, charts, help, About and the constants page (issue 5). */
public class MainMenuTest {
  /** Selects a row of the table held in the given field, presses Open and waits for the screen. */
  static String[][] open(MidletHarness h, String table, int row, String screen) throws Exception {
    ((TableItem) h.get(table)).selectRow(0, row);
    h.press("selectCommand");
    assertTrue(screen, h.waitFor(screen, 5000));
    // Other screens give null, so callers read their tables through cells.
    return screen.equals("textScreen") ? ((TableItem) h.get("textTable")).getCells() : null;
  }

  static String[][] cells(MidletHarness h, String table) throws Exception {
    // getCells can give null for an empty table, as the index values test shows.
    return ((TableItem) h.get(table)).getCells();
  }

  static void back(MidletHarness h, String screen) throws Exception {
    h.press("backCommand");
    assertTrue(screen, h.waitFor(screen, 5000));
  }

  @Test
  public void eachRowOpensItsScreenWithTheDemoValuesAndBackReturns() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    open(h, "mainMenuTable", 0, "assetsScreen");
    // Row 3 column 1 of the categories is 900 with demo data, and the title begins with the total,
    // 19,000.
    assertEquals("900", cells(h, "categoriesTable")[3][1]);
    assertTrue(h.current().getTitle().startsWith("19,000 "));
    back(h, "mainMenu");
    open(h, "mainMenuTable", 3, "planReportScreen");
    String[][] plan = cells(h, "planReportTable");
    // The last plan row, dated 1/1/2008, shows 9,000 twice and 0 in its last column.
    assertArrayEquals(new String[] {"1/1/2008", "9,000", "9,000", "0"}, plan[plan.length - 1]);
    back(h, "mainMenu");
    open(h, "mainMenuTable", 4, "aimSetupsScreen");
    assertEquals("100,000", cells(h, "aimSetupsTable")[0][2]);
    back(h, "mainMenu");
    open(h, "mainMenuTable", 6, "forecastReportScreen");
    assertEquals("19,268", cells(h, "forecastReportTable")[0][2]);
    // Opening a forecast row shows its period in textScreen, where row 2 repeats the 19,268 from
    // the forecast table.
    String[][] period = open(h, "forecastReportTable", 0, "textScreen");
    assertEquals(LocaleFormat.getDayLabel(15), period[2][0]);
    assertEquals("19,268", period[2][1]);
    back(h, "forecastReportScreen");
    back(h, "mainMenu");
    open(h, "mainMenuTable", 7, "indexesScreen");
    assertEquals("11,008", cells(h, "indexesTable")[4][1]);
    back(h, "mainMenu");
    open(h, "mainMenuTable", 8, "optionsMenu");
    // The options list has five rows; the other tests open rows 0 to 4.
    assertEquals(5, cells(h, "optionsTable").length);
    open(h, "optionsTable", 0, "settingsForm");
  }

  @Test
  public void theOverviewChartOpensWithThePlanAndTheTotal() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    ((TableItem) h.get("mainMenuTable")).selectRow(0, 1);
    h.press("selectCommand");
    assertTrue(h.waitFor("chartCanvas", 5000));
    assertEquals(3, ((ChartCanvas) h.current()).getSeries().length);
  }

  @Test
  public void aListWithFewerThanTwoPointsAnswersWithTheMessage() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    open(h, "mainMenuTable", 0, "assetsScreen");
    open(h, "categoriesTable", 0, "categoryScreen");
    open(h, "categoryAssetsTable", 0, "registerScreen");
    // The register has a single row, fewer than the two points a chart needs, so chartCommand
    // shows the info form instead of a chart.
    assertEquals(1, cells(h, "registerTable").length);
    h.press("chartCommand");
    assertTrue(h.waitFor("infoForm", 5000));
    assertEquals(LocaleFormat.getDayLabel(27), h.current().getTitle());
    assertEquals(LocaleFormat.getDayLabel(91), ((StringItem) h.get("infoItem")).getText());
    back(h, "registerScreen");
  }

  @Test
  public void helpAndAboutShowTheirTextsAndAPeriodStillShowsItsValuesAfterHelp() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    h.press("helpCommand");
    assertTrue(h.waitFor("textScreen", 5000));
    assertEquals("Help", h.current().getTitle());
    back(h, "mainMenu");
    h.press("aboutCommand");
    assertTrue(h.waitFor("textScreen", 5000));
    assertEquals("About", h.current().getTitle());
    String[][] about = cells(h, "textTable");
    assertEquals("Version 1.0", about[1][0]);
    Calendar end = Calendar.getInstance();
    // The expiry date is the stored HB time plus 30 days in milliseconds, split into calendar
    // fields; Calendar.MONTH counts from 0, hence the +1 below.
    end.setTime(new Date(Long.parseLong(((AppDatabase) h.get("store")).getString("HB")) + 30 * LocaleFormat.dayMillis));
    assertEquals("Trial copy", about[about.length - 2][0]);
    assertEquals("Expiration date: " + end.get(Calendar.YEAR) + "-" + (end.get(Calendar.MONTH) + 1) + "-"
        + end.get(Calendar.DAY_OF_MONTH), about[about.length - 1][0]);
    back(h, "mainMenu");
    open(h, "mainMenuTable", 5, "forecastReportScreen");
    open(h, "forecastReportTable", 0, "textScreen");
    // Row 5 also opens forecastReportScreen; after Help and About its period text still has column
    // 1 visible.
    assertTrue(((TableItem) h.get("textTable")).getColumns()[1].visible);
  }

  @Test
  public void keyNineShowsTheConstantsPage() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    h.press("constantsCommand");
    assertTrue(h.waitFor("infoForm", 5000));
    StringItem text = (StringItem) h.get("infoItem");
    // The label gives the count of constants, 30, and the text lists them as name = value lines,
    // with Region among them.
    assertEquals("Const: 30 items", text.getLabel());
    assertTrue(text.getText().indexOf("\nRegion = USA") != -1);
    back(h, "mainMenu");
  }
}

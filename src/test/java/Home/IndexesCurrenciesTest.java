/*
 * Tests indexes and their values, currency rates and the settings form, driving the MIDlet from
 * its demo data. Dates come from the date helper as the day start of the first of a month, and
 * tables show them as month/day/year, so date(6, 2010) appears as 6/1/2010. The currency list is
 * reached through the indexes screen, whose row 0 is the currency index; the rate test also builds
 * an EUR account through AccountsTest so that it can see the new rate change that account's value.
 */
package Home;

import static org.junit.Assert.*;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;

import org.junit.Test;

import unnamed.AppDatabase;
import unnamed.LocaleFormat;
import unnamed.TableItem;

/** Indexes and their values, currencies and their rates, and the settings (issue 8). */
public class IndexesCurrenciesTest {
  private static Date date(int month, int year) {
    return new Date(LocaleFormat.getDayStart(1, month, year));
  }

  /** The currency list: the index named Currency (row 0) on the main menu's indexes. */
  private static void currencies(MidletHarness h) throws Exception {
    MainMenuTest.open(h, "mainMenuTable", 7, "indexesScreen");
    MainMenuTest.open(h, "indexesTable", 0, "currenciesScreen");
  }

  @Test
  public void aNewIndexAndItsNewValueAppearInTheirLists() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    MainMenuTest.open(h, "mainMenuTable", 7, "indexesScreen");
    h.press("addCommand");
    assertTrue(h.waitFor("indexForm", 5000));
    h.type("indexNameField", "Gold");
    h.type("indexUnitField", "oz");
    h.press("okCommand");
    assertTrue(h.waitFor("indexesScreen", 5000));
    // The new index is row 2 of the table and shows 0 until it has a value.
    assertArrayEquals(new String[] {"Gold", "0", "oz"}, MainMenuTest.cells(h, "indexesTable")[2]);
    MainMenuTest.open(h, "indexesTable", 2, "indexValuesScreen");
    // A new index has no values yet, and getCells then gives null rather than an empty array.
    assertNull(MainMenuTest.cells(h, "indexValuesTable"));
    h.press("addCommand");
    assertTrue(h.waitFor("indexValueForm", 5000));
    ((DateField) h.get("indexValueDateField")).setDate(date(1, 2009));
    h.type("indexValueField", "1200");
    h.press("okCommand");
    assertTrue(h.waitFor("indexValuesScreen", 5000));
    // The 1200 typed shows as 1,200, with a grouping comma.
    assertArrayEquals(new String[][] {{"1/1/2009", "1,200"}}, MainMenuTest.cells(h, "indexValuesTable"));
    MainMenuTest.back(h, "indexesScreen");
    // Back on the indexes list, the Gold row now shows its only value instead of 0.
    assertArrayEquals(new String[] {"Gold", "1,200", "oz"}, MainMenuTest.cells(h, "indexesTable")[2]);
  }

  @Test
  public void aNewRateRevaluesAnEntryInThatCurrency() throws Exception {
    MidletHarness h = AccountsTest.accounts(3);
    // addAccount creates an EUR account holding 1000 from date(6, 2010), and the test then returns
    // to the main menu.
    AccountsTest.addAccount(h, "EUR", date(6, 2010), "1000");
    assertTrue(h.waitFor("categoryScreen", 5000));
    MainMenuTest.back(h, "assetsScreen");
    MainMenuTest.back(h, "mainMenu");
    currencies(h);
    ((TableItem) h.get("currenciesTable")).selectRow(0, 0);
    h.press("ratesCommand");
    assertTrue(h.waitFor("ratesScreen", 5000));
    // The title shows the rate as USD per one EUR, so row 0 of the currencies table is EUR.
    assertEquals("USD / 1 EUR", h.current().getTitle());
    h.press("addCommand");
    assertTrue(h.waitFor("rateForm", 5000));
    ((DateField) h.get("rateDateField")).setDate(date(6, 2010));
    h.type("rateField", "1.5");
    h.press("okCommand");
    assertTrue(h.waitFor("ratesScreen", 5000));
    // The new rate shows as row 0 of the rates table.
    assertArrayEquals(new String[] {"6/1/2010", "1.5"}, MainMenuTest.cells(h, "ratesTable")[0]);
    // An edit with no rate typed is refused and leaves the rate as it was
    h.press("editCommand");
    assertTrue(h.waitFor("rateForm", 5000));
    h.type("rateField", "");
    h.press("okCommand");
    // The refused OK is followed by Back, which must land on the rates list with the rate
    // unchanged.
    MainMenuTest.back(h, "ratesScreen");
    assertArrayEquals(new String[] {"6/1/2010", "1.5"}, MainMenuTest.cells(h, "ratesTable")[0]);
    MainMenuTest.back(h, "currenciesScreen");
    // Column 2 of the currencies table shows the current rate, now the 1.5 just entered.
    assertEquals("1.5", MainMenuTest.cells(h, "currenciesTable")[0][2]);
    MainMenuTest.back(h, "indexesScreen");
    MainMenuTest.back(h, "mainMenu");
    MainMenuTest.open(h, "mainMenuTable", 0, "assetsScreen");
    // Row 3 of the categories is revalued: 1000 EUR at 1.5 adds 1,500 to the 900 that MainMenuTest
    // reads there from the demo data, giving 2,400.
    assertEquals("2,400", MainMenuTest.cells(h, "categoriesTable")[3][1]);
  }

  @Test
  public void theBaseCurrencyAndACurrencyInUseAreNotDeleted() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    currencies(h);
    // the latest rate on or before the working date
    assertEquals("1.33", MainMenuTest.cells(h, "currenciesTable")[0][2]);
    ((TableItem) h.get("currenciesTable")).selectRow(0, 4);
    h.press("deleteCommand");
    assertEquals(5, MainMenuTest.cells(h, "currenciesTable").length);
    ((TableItem) h.get("currenciesTable")).selectRow(0, 0);
    h.press("deleteCommand");
    // Deleting EUR, which is in use, is refused with an alert naming where it is used, built from
    // two labels joined by a slash and followed by the currency code.
    Alert alert = h.waitForAlert(1000, false);
    assertNotNull(alert);
    assertEquals("Cannot delete, used in: " + LocaleFormat.getDayLabel(95) + "/" + LocaleFormat.getDayLabel(81) + " EUR",
        alert.getString());
    assertEquals(5, MainMenuTest.cells(h, "currenciesTable").length);
  }

  @Test
  public void aNewWorkingDateMovesTheMainMenusBalanceDate() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    h.press("settingsCommand");
    assertTrue(h.waitFor("settingsForm", 5000));
    ((DateField) h.get("currentDateField")).setDate(date(12, 2008));
    ((ChoiceGroup) h.get("fontSizeChoice")).setSelectedIndex(2, true);
    h.press("okCommand");
    assertTrue(h.waitFor("mainMenu", 5000));
    // The main menu title ends with the new working date.
    assertTrue(h.current().getTitle().endsWith(" 12/1/2008"));
    // Bank 5,000, cash 365 and 135, deposit 15,000, shares 1,000 and debts -1,000 on that date
    assertEquals("20,500", MainMenuTest.cells(h, "mainMenuTable")[0][2]);
    assertEquals(16, ((AppDatabase) h.get("store")).getInt("FontSize"));
  }
}

/*
 * UI tests that start the MIDlet at its main menu through MidletHarness, move through the balance
 * screens by opening table rows and pressing named commands, and check the text of table cells,
 * fields and alerts. accounts and addAccount are set-up steps shared by several tests: accounts(3)
 * opens row 3 of categoriesTable, the same row whose total the tests read as [3][1]. Amounts and
 * dates are checked as formatted for the USA region, with "," grouping and M/d/yyyy dates. Each
 * test builds its own harness from the main menu, and several rely on the demo accounts and rates
 * the application starts with.
 */
package Home;

import static org.junit.Assert.*;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.LocaleFormat;
import unnamed.TableItem;

/** Accounts and their entries, from the balance by category (issue 6). */
public class AccountsTest {
  /** The main menu's balance by category, then the accounts of the given category. */
  static MidletHarness accounts(int category) throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    MainMenuTest.open(h, "mainMenuTable", 0, "assetsScreen");
    MainMenuTest.open(h, "categoriesTable", category, "categoryScreen");
    return h;
  }

  /** Add on the Stocks accounts: a name, a currency, a date and an opening amount, then OK. */
  static void addAccount(MidletHarness h, String currency, Date date, String amount) throws Exception {
    h.press("addCommand");
    assertTrue(h.waitFor("assetForm", 5000));
    h.type("assetNameField", "Shares " + currency);
    // The currency is picked by its shown text, so a code that is not in the list leaves the
    // current choice as it is.
    chooseCurrency(h, currency);
    ((DateField) h.get("openingDateField")).setDate(date);
    h.type("openingAmountField", amount);
    h.press("okCommand");
  }

  private static void chooseCurrency(MidletHarness h, String currency) throws Exception {
    ChoiceGroup currencies = (ChoiceGroup) h.get("assetCurrencyChoice");
    for (int i = 0; i < currencies.size(); i++)
      if (currencies.getString(i).equals(currency)) currencies.setSelectedIndex(i, true);
  }

  /** Edit on the given row of the accounts list: another currency, then OK. */
  private static void changeCurrency(MidletHarness h, int row, String currency) throws Exception {
    ((TableItem) h.get("categoryAssetsTable")).selectRow(0, row);
    h.press("editCommand");
    assertTrue(h.waitFor("assetForm", 5000));
    chooseCurrency(h, currency);
    h.press("okCommand");
    assertTrue(h.waitFor("categoryScreen", 5000));
  }

  @Test
  public void anAccountInAnotherCurrencyAddsItsValueToTheCategoryAndTheBalance() throws Exception {
    MidletHarness h = accounts(3);
    // getDayStart takes day, month and year with a 1-based month, so this is June 1, 2010.
    addAccount(h, "EUR", new Date(LocaleFormat.getDayStart(1, 6, 2010)), "1000");
    assertTrue(h.waitFor("categoryScreen", 5000));
    // Row 2 is the new account, after the two accounts already in this category; its amount shows
    // in its own currency, with 1000 grouped as "1,000".
    assertArrayEquals(new String[] {"Shares EUR", "\u20ac", "1,000"}, MainMenuTest.cells(h, "categoryAssetsTable")[2]);
    MainMenuTest.back(h, "assetsScreen");
    // 1000 EUR at the latest of the three EUR rates before June 2010 (1.33) is 1,330, beside the
    // demo shares' 900
    assertEquals("2,230", MainMenuTest.cells(h, "categoriesTable")[3][1]);
    MainMenuTest.back(h, "mainMenu");
    assertEquals("20,330", MainMenuTest.cells(h, "mainMenuTable")[0][2]);
  }

  @Test
  public void aCurrencyChangeKeepsTheValueOfEntriesThatHaveNoRateToConvertBy() throws Exception {
    MidletHarness h = accounts(3);
    addAccount(h, "EUR", new Date(LocaleFormat.getDayStart(1, 6, 2009)), "1000");
    assertTrue(h.waitFor("categoryScreen", 5000));
    // GBP has no rate before 2010, and the demo shares were entered in dollars
    changeCurrency(h, 2, "GBP");
    changeCurrency(h, 1, "EUR");
    MainMenuTest.back(h, "assetsScreen");
    // Both currency changes kept their entries' values, since no rate was found to convert them
    // by.
    assertEquals("2,250", MainMenuTest.cells(h, "categoriesTable")[3][1]);
  }

  @Test
  public void aTradeAmountsToQuantityTimesPrice() throws Exception {
    MidletHarness h = accounts(3);
    MainMenuTest.open(h, "categoryAssetsTable", 1, "registerScreen");
    h.press("addCommand");
    assertTrue(h.waitFor("entryForm", 5000));
    h.type("entryQuantityField", "7");
    h.type("entryPriceField", "2.5");
    // The MIDlet's state listener is called directly so that the amount is derived from quantity
    // and price before the field is read.
    h.midlet.itemStateChanged((Item) h.get("entryPriceField"));
    // 7 × 2.5 = 17.5, and the expected text is "17", without the half.
    assertEquals("17", ((TextField) h.get("entryAmountField")).getString());
    h.press("okCommand");
    assertTrue(h.waitFor("registerScreen", 5000));
    String[][] entries = MainMenuTest.cells(h, "registerTable");
    // The register had four entries before this one was added, and the new entry is listed first.
    assertEquals(5, entries.length);
    assertEquals("17", entries[0][2]);
  }

  @Test
  public void aligningAnEntryToTheNextPeriodMovesItOutOfTheCategorysTotal() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    h.press("settingsCommand");
    assertTrue(h.waitFor("settingsForm", 5000));
    ((DateField) h.get("currentDateField")).setDate(new Date(LocaleFormat.getDayStart(20, 6, 2009)));
    h.press("okCommand");
    assertTrue(h.waitFor("mainMenu", 5000));
    MainMenuTest.open(h, "mainMenuTable", 0, "assetsScreen");
    // The cash total is read before the entry is added, to compare with the total after the
    // alignment.
    String cash = MainMenuTest.cells(h, "categoriesTable")[0][1];
    MainMenuTest.open(h, "categoriesTable", 0, "categoryScreen");
    MainMenuTest.open(h, "categoryAssetsTable", 0, "registerScreen");
    h.press("addCommand");
    assertTrue(h.waitFor("entryForm", 5000));
    ((DateField) h.get("entryDateField")).setDate(new Date(LocaleFormat.getDayStart(10, 6, 2009)));
    h.type("entryAmountField", "400");
    h.press("okCommand");
    assertTrue(h.waitFor("registerScreen", 5000));
    MainMenuTest.back(h, "categoryScreen");
    MainMenuTest.back(h, "assetsScreen");
    MainMenuTest.open(h, "categoriesTable", 0, "categoryScreen");
    MainMenuTest.open(h, "categoryAssetsTable", 0, "registerScreen");
    // Aligning from June 1 to June 30 moves the June 10 entry of 400 into the next period.
    h.press("alignCommand");
    ((DateField) h.get("alignFromField")).setDate(new Date(LocaleFormat.getDayStart(1, 6, 2009)));
    ((DateField) h.get("alignToField")).setDate(new Date(LocaleFormat.getDayStart(30, 6, 2009)));
    h.press("calculateCommand");
    assertTrue(h.waitFor("registerScreen", 5000));
    MainMenuTest.back(h, "categoryScreen");
    MainMenuTest.back(h, "assetsScreen");
    // The entry of 6/10 now stands on 7/1, after the working date
    assertEquals(cash, MainMenuTest.cells(h, "categoriesTable")[0][1]);
  }

  @Test
  public void deletingAnEntryLeavesTheOthers() throws Exception {
    MidletHarness h = accounts(3);
    MainMenuTest.open(h, "categoryAssetsTable", 1, "registerScreen");
    h.press("deleteCommand");
    String[][] entries = MainMenuTest.cells(h, "registerTable");
    // Four entries less the deleted one leaves three, and the first remaining one is 1,000.
    assertEquals(3, entries.length);
    assertEquals("1,000", entries[0][2]);
    MainMenuTest.back(h, "categoryScreen");
    assertEquals("1,000", MainMenuTest.cells(h, "categoryAssetsTable")[1][2]);
    ((TableItem) h.get("categoryAssetsTable")).selectRow(0, 1);
    // The history command opens the register of the selected account, which still lists three
    // entries.
    h.press("assetHistoryCommand");
    assertTrue(h.waitFor("registerScreen", 5000));
    assertEquals(3, MainMenuTest.cells(h, "registerTable").length);
  }

  @Test
  public void anAmountInACurrencyWithoutARateForItsDateIsRefusedAndARetryAddsOneAccount() throws Exception {
    MidletHarness h = accounts(3);
    addAccount(h, "GBP", new Date(LocaleFormat.getDayStart(1, 6, 2009)), "1000");
    Alert alert = h.waitForAlert(1000, false);
    assertNotNull(alert);
    assertEquals(LocaleFormat.getDayLabel(41), alert.getTitle());
    // The date shows in the USA pattern M/d/yyyy, so June 1, 2009 reads as "6/1/2009".
    assertEquals("No rate for GBP on 6/1/2009 in USD", alert.getString());
    // After the alert the form is shown again, and only the date is changed before OK is pressed a
    // second time.
    assertTrue(h.waitFor("assetForm", 5000));
    ((DateField) h.get("openingDateField")).setDate(new Date(LocaleFormat.getDayStart(1, 6, 2010)));
    h.press("okCommand");
    assertTrue(h.waitFor("categoryScreen", 5000));
    // Two accounts plus one makes three, so the refused attempt added no row.
    assertEquals(3, MainMenuTest.cells(h, "categoryAssetsTable").length);
  }

  @Test
  public void clearingACategoryAsksAndOnlyYesEmptiesIt() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    MainMenuTest.open(h, "mainMenuTable", 0, "assetsScreen");
    ((TableItem) h.get("categoriesTable")).selectRow(0, 2);
    h.press("clearCategoryCommand");
    assertTrue(h.waitFor("textScreen", 5000));
    // Answering No must leave the category's total unchanged.
    h.press("noCommand");
    assertTrue(h.waitFor("assetsScreen", 5000));
    assertEquals("18,000", MainMenuTest.cells(h, "categoriesTable")[2][1]);
    h.press("clearCategoryCommand");
    assertTrue(h.waitFor("textScreen", 5000));
    h.press("yesCommand");
    assertTrue(h.waitFor("assetsScreen", 5000));
    assertEquals("0", MainMenuTest.cells(h, "categoriesTable")[2][1]);
    assertTrue(h.current().getTitle().startsWith("1,000 "));
    MainMenuTest.open(h, "categoriesTable", 2, "categoryScreen");
    // Once the category is emptied, cells returns null for its table rather than an empty array.
    assertNull(MainMenuTest.cells(h, "categoryAssetsTable"));
  }
}

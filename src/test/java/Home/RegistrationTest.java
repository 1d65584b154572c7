package Home;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import unnamed.AppDatabase;
import unnamed.LocaleFormat;
import unnamed.Screen;
import unnamed.TableItem;

/** Registration and the trial (issue 11): the check stays in force; only refusals and the trial alert are tried. */
public class RegistrationTest {
  @Test
  public void aWrongCodeIsRefusedAndRegisterStays() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    h.press("registerCommand");
    assertTrue(h.waitFor("credentialsForm", 5000));
    h.type("customerField", "TEST-DEVICE");
    h.type("codeField", "12345");
    h.press("okCommand");
    assertEquals("Invalid registration code 12345", h.waitForAlert(5000, false).getTitle());
    AppDatabase store = (AppDatabase) h.get("store");
    assertEquals("TEST-DEVICE", store.getString("CDUI"));
    assertTrue(store.getString("regc") == null || store.getString("regc").equals(""));
    // the alert stays until dismissed, which returns to the form; its Back goes to the main menu
    h.midlet.commandAction((Command) h.get("backCommand"), (Displayable) h.get("credentialsForm"));
    assertTrue(h.waitFor("mainMenu", 5000));
    assertTrue(((Screen) h.get("mainMenu")).getCommands().contains(h.get("registerCommand")));
  }

  /** Sets the store's first-start time the given number of days back, restarts and unlocks, and opens main row 0. */
  private static Displayable openAfter(MidletHarness h, int days) throws Exception {
    ((AppDatabase) h.get("store")).setString("HB", Long.toString(System.currentTimeMillis() - days * LocaleFormat.dayMillis));
    assertTrue(h.restartAndUnlock("secret"));
    ((TableItem) h.get("mainMenuTable")).selectRow(0, 0);
    h.press("selectCommand");
    for (int i = 0; i < 100 && h.current() == h.get("mainMenu"); i++)
      Thread.sleep(50);
    return h.current();
  }

  @Test
  public void theTrialAlertShowsOnlyAfterThirtyDays() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    Displayable shown = openAfter(h, 29);
    assertSame(h.get("assetsScreen"), shown);
    assertNull(h.get("alert"));
    shown = openAfter(h, 31);
    assertTrue(shown instanceof Alert);
    assertEquals("Trial version", shown.getTitle());
  }
}

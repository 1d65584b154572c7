/*
 * Drives the MIDlet through a test harness, from the first start with demo data, through a restart
 * that asks for the password again, to exit. Each test builds its own harness and checks the shown
 * screen, the main menu table's cells and the store it exposes.
 */
package Home;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.LocaleFormat;
import unnamed.TableItem;

/** The start: first start, unlocking, and refused passwords, driven through the MIDlet's own commands. */
public class StartTest {
  @Test
  public void firstStartWithDemoDataReachesTheMainMenuWithItsValues() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    String[][] cells = ((TableItem) h.get("mainMenuTable")).getCells();
    // The demo data fills nine rows, and the test checks the day label and sum of the first one.
    assertEquals(9, cells.length);
    assertEquals(LocaleFormat.getDayLabel(13), cells[0][1]);
    assertEquals("19,000", cells[0][2]);
  }

  @Test
  public void restartOpensWithTheRightPasswordOnly() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    h.restart();
    assertTrue(h.waitFor("passwordForm", 5000));
    // After a restart only the single password field is shown, with no repeat field as on the
    // first start.
    assertNull(h.get("repeatPasswordField"));
    h.type("passwordField", "wrong");
    h.press("loginCommand");
    // The wait lets the refused login finish, so the check that the password form is still current
    // is meaningful.
    Thread.sleep(1500);
    assertSame(h.get("passwordForm"), h.current());
    h.type("passwordField", "secret");
    h.press("loginCommand");
    assertTrue(h.waitFor("mainMenu", 20000));
    assertEquals("19,000", ((TableItem) h.get("mainMenuTable")).getCells()[0][2]);
  }

  @Test
  public void differingPasswordsAreRefused() throws Exception {
    // The two passwords differ, so the start stops at the password form and shows the repeat
    // prompt.
    MidletHarness h = MidletHarness.firstStart("secret", "other", true);
    Thread.sleep(1000);
    assertSame(h.get("passwordForm"), h.current());
    assertEquals(LocaleFormat.getDayLabel(168), ((javax.microedition.lcdui.StringItem) h.get("repeatPrompt")).getText());
  }

  @Test
  public void exitOnTheMainMenuClosesTheStoreAndEnds() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    h.press("exitCommand");
    // Pressing exit releases the store, so the harness no longer holds it.
    assertNull(h.get("store"));
  }
}

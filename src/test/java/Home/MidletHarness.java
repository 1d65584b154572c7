package Home;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the real HomeMIDlet in MicroEmulator's headless host and drives it through its own commandAction. */
public class MidletHarness {
  public HomeMIDlet midlet;

  /** A fresh emulator with an empty in-memory record store, started with the program's JAD as the README's start. */
  public static MidletHarness start() throws Exception {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
        "src/main/jad/HomeMIDlet.jad", "Home.HomeMIDlet"});
    MidletHarness h = new MidletHarness();
    h.midlet = (HomeMIDlet) MIDletBridge.getCurrentMIDlet();
    return h;
  }

  /** A first start: the two passwords, demo data or not, then the start command. */
  public static MidletHarness firstStart(String password, String repeated, boolean demo) throws Exception {
    MidletHarness h = start();
    if (!h.waitFor("passwordForm", 5000)) throw new IllegalStateException("no start form");
    h.type("passwordField", password);
    h.type("repeatPasswordField", repeated);
    ((javax.microedition.lcdui.ChoiceGroup) h.get("demoDataChoice")).setSelectedIndex(0, demo);
    h.press("loginCommand");
    return h;
  }

  /** A first start with demo data that has reached the main menu. */
  public static MidletHarness mainMenu() throws Exception {
    MidletHarness h = firstStart("secret", "secret", true);
    if (!h.waitFor("mainMenu", 20000)) throw new IllegalStateException("no main menu");
    return h;
  }

  /** A later start: restarts the MIDlet and unlocks the store with the password; true once the main menu shows. */
  public boolean restartAndUnlock(String password) throws Exception {
    restart();
    if (!waitFor("passwordForm", 5000)) return false;
    type("passwordField", password);
    press("loginCommand");
    return waitFor("mainMenu", 20000);
  }

  /** Ends this MIDlet and starts a new one in the same emulator, which keeps the record stores. */
  public void restart() throws Exception {
    HomeMIDlet old = midlet;
    old.notifyDestroyed();
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    midlet = (HomeMIDlet) MIDletBridge.getCurrentMIDlet();
  }

  public Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  public Object get(String field) throws Exception {
    Field f = HomeMIDlet.class.getDeclaredField(field);
    f.setAccessible(true);
    return f.get(midlet);
  }

  /** Presses the command held in the given HomeMIDlet field on the screen shown. */
  public void press(String commandField) throws Exception {
    midlet.commandAction((Command) get(commandField), current());
  }

  public void type(String textField, String text) throws Exception {
    ((TextField) get(textField)).setString(text);
  }

  /** Waits until the screen shown is the one held in the given field. */
  public boolean waitFor(String screenField, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      Object want = get(screenField);
      if (want != null && current() == want) return true;
      Thread.sleep(50);
    }
    return false;
  }

  /** Waits until an alert (other than a question, when skipQuestions) is shown, and returns it; null if none came. */
  public javax.microedition.lcdui.Alert waitForAlert(long millis, boolean skipQuestions) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      Displayable d = current();
      if (d instanceof javax.microedition.lcdui.Alert && !(skipQuestions && d instanceof unnamed.OptionAlert))
        return (javax.microedition.lcdui.Alert) d;
      Thread.sleep(50);
    }
    return null;
  }
}

package Home;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import org.microemu.cldc.file.FileSystem;

import unnamed.EventHandler;
import unnamed.LocaleFormat;
import unnamed.TableItem;

/** Backup to a file and restore or verify from it, through JSR-75 and the file browser (issue 9). */
public class BackupTest {
  /** MicroEmulator's JSR-75 served from a new temporary folder holding one root, root1/, which is returned. */
  private static File fileRoot() throws Exception {
    File fs = File.createTempFile("files", "");
    fs.delete();
    File root = new File(fs, "root1");
    root.mkdirs();
    fs.deleteOnExit();
    root.deleteOnExit();
    Map params = new HashMap();
    params.put(FileSystem.fsRootConfigProperty, fs.getPath());
    new FileSystem().registerImplementation(params);
    return root;
  }

  /** Opens the given row of the options list (main menu row 8) and waits for its screen. */
  private static void options(MidletHarness h, int row, String screen) throws Exception {
    MainMenuTest.open(h, "mainMenuTable", 8, "optionsMenu");
    MainMenuTest.open(h, "optionsTable", row, screen);
  }

  /** Chooses the browser's row with the given text, as its Select command does. */
  private static void choose(MidletHarness h, String name) throws Exception {
    EventHandler browser = (EventHandler) h.get("fileBrowser");
    for (int i = 0; i < browser.size(); i++)
      if (browser.getString(i).equals(name))
        browser.setSelectedIndex(i, true);
    browser.commandAction(name.endsWith("/") ? List.SELECT_COMMAND : EventHandler.selectCommand, browser);
  }

  /** Waits for the alert a background task ends with and returns its text. */
  private static String alertText(MidletHarness h) throws Exception {
    return h.waitForAlert(10000, false).getString();
  }

  /** Browses the restore form to root1/name and waits for the form to show it. */
  private static void pickFile(MidletHarness h, String name) throws Exception {
    h.press("chooseFileCommand");
    assertTrue(h.waitFor("fileBrowser", 5000));
    choose(h, "root1/");
    choose(h, name);
    assertTrue(h.waitFor("restoreForm", 5000));
  }

  @Test
  public void backupThenVerifyAndRestoreGivesBackTheData() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    File root = fileRoot();
    options(h, 2, "backupForm");
    ((ChoiceGroup) h.get("addDateChoice")).setSelectedIndex(0, false);
    h.press("chooseFolderCommand");
    assertTrue(h.waitFor("fileBrowser", 5000));
    EventHandler browser = (EventHandler) h.get("fileBrowser");
    browser.setSelectedIndex(0, true);
    browser.commandAction(EventHandler.selectCommand, browser);
    assertTrue(h.waitFor("backupForm", 5000));
    assertEquals("file:///root1/", ((StringItem) h.get("folderItem")).getText());
    h.press("backupCommand");
    assertEquals(LocaleFormat.getDayLabel(149), alertText(h));
    File file = new File(root, "Aimiya.dat");
    file.deleteOnExit();
    assertTrue(file.length() > 0);

    // the entries are cleared after the backup; the restore brings them back
    HomeMIDlet.purgeRecords(h.midlet);
    assertTrue(h.waitFor("backupForm", 5000));
    MainMenuTest.back(h, "optionsMenu");
    MainMenuTest.back(h, "mainMenu");
    assertFalse("19,000".equals(MainMenuTest.cells(h, "mainMenuTable")[0][2]));
    options(h, 3, "restoreForm");
    pickFile(h, "Aimiya.dat");
    h.press("checkFileCommand");
    assertEquals(LocaleFormat.getDayLabel(149), alertText(h));
    assertTrue(h.waitFor("restoreForm", 5000));
    assertEquals("Aimiya.dat", ((StringItem) h.get("fileNameItem")).getText());
    h.press("restoreCommand");
    for (int i = 0; i < 200 && !LocaleFormat.getDayLabel(164).equals(((StringItem) h.get("fileNameItem")).getText()); i++)
      Thread.sleep(50);
    assertEquals(LocaleFormat.getDayLabel(164), ((StringItem) h.get("fileNameItem")).getText());
    assertTrue(h.restartAndUnlock("secret"));
    assertEquals("19,000", ((TableItem) h.get("mainMenuTable")).getCells()[0][2]);
  }

  @Test
  public void verifyRefusesAFileThatIsNotABackup() throws Exception {
    MidletHarness h = MidletHarness.mainMenu();
    File file = new File(fileRoot(), "other.dat");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    out.write("not a backup".getBytes());
    out.close();
    options(h, 3, "restoreForm");
    pickFile(h, "other.dat");
    h.press("checkFileCommand");
    assertTrue(alertText(h).startsWith(LocaleFormat.getDayLabel(152) + "\n"));
    assertTrue(h.waitFor("restoreForm", 10000));
  }
}

package Home;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.TableItem;

public class StartTest {
  @Test
  public void firstStartWithDemoDataReachesTheMainMenu() throws Exception {
    MidletHarness h = MidletHarness.start();
    assertTrue(h.waitFor("chartForm", 5000));
    h.type("nameField", "secret");
    h.type("closingField", "secret");
    h.press("editCommand2");
    assertTrue(h.waitFor("chartView", 20000));
    String[][] cells = ((TableItem) h.get("graph")).getCells();
    for (int i = 0; i < cells.length; i++) System.out.println(java.util.Arrays.toString(cells[i]));
  }
}

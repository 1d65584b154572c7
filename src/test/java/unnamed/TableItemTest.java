package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import Home.MidletHarness;

/** A table too wide for its screen hides the column with the highest hidePriority first, and shows it again when it fits. */
public class TableItemTest {
  @Test
  public void aTooWideTableHidesTheHighestHidePriorityFirst() throws Exception {
    MidletHarness.start();
    TableItem table = new TableItem(new Screen("t"), null, null);
    ItemSpec[] columns = {new ItemSpec("A", 20, 36), new ItemSpec("B", 20, 36), new ItemSpec("C", 20, 36), new ItemSpec("D", 20, 36)};
    columns[0].hidePriority = 1;
    columns[1].hidePriority = 2;
    columns[2].fixedWidth = true;
    table.setColumns(columns);
    table.setCells(new String[][] {{"a", "WWWWWWWWWWWW", "WWWWWWWW", "d"}});
    assertFalse(columns[1].visible);
    assertTrue(columns[0].visible);
    assertTrue(columns[2].visible);
    // The stretched widths share the width among the visible columns only.
    int shown = columns[0].width + columns[2].width + columns[3].width;
    assertEquals(columns[0].preferredWidth * shown / (columns[0].preferredWidth + columns[2].preferredWidth + 20), columns[0].width);
    table.setCells(new String[][] {{"a", "b", "c", "d"}});
    assertTrue(columns[1].visible);
  }
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import Home.MidletHarness;

/** The asset history of the aim calculator on the demo data. */
public class CalculatorTest {
  @Test
  public void aFractionalDepositRateMovesTheLastPeriodsExcessOverTheReserve() throws Exception {
    AppDatabase db = (AppDatabase) MidletHarness.mainMenu().get("store");
    ReferenceSet indexes = (ReferenceSet) db.root.findChildByName("Indexes");
    RowFilter depositRate = new RowFilter(indexes);
    depositRate.addNamedCondition("IsSystem", new Short((short) 3), 1);
    String key = ((ReferenceRecord) indexes.rowById((Integer) depositRate.select(1).elementAt(0))).keyString();
    RateTable values = (RateTable) db.root.findChildByName("IndexValue");
    RegisterRow value = (RegisterRow) values.newRow();
    value.setLongAt(0, LocaleFormat.getDayStart(1, 6, 2008));
    value.setValueAt(2, key);
    value.setValue("Index", key);
    value.setFloat("Sum", 2.9f);
    assertTrue(values.addRow(value));
    long[][] history = (long[][]) AimCalculator.computeAssetHistory(db, 0, LocaleFormat.getDayStart(1, 12, 2008), "").elementAt(0);
    // The demo has a reserve of 1,000 and a threshold of 10; 2.9 percent a year of the 4,500 over
    // the reserve in December 2008 reaches it, so that excess leaves the liquid row.
    assertEquals(1000L, history[12][history[0].length - 1]);
    // and its interest, 10, counts once
    assertEquals(-10L, history[9][history[0].length - 1]);
  }
}

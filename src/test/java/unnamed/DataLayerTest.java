/*
 * Runs the program's own start on the in-memory record store, then exercises the data layer behind
 * it: catalog and register tables, key filters, totals, table migration, store rebuilds, the seed
 * data and the aim plan. Each test calls open first, which fills the shared harness and database
 * fields. The helper methods add catalog rows and register moves that later checks read back,
 * reopen or sum.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import Home.MidletHarness;

/** The data layer on MicroEmulator's in-memory record store, opened by the program's own start. */
public class DataLayerTest {
  /**
   * Both fields are set by open at the start of each test; the database is the store the harness
   * exposes.
   */
  private MidletHarness h;
  private AppDatabase db;

  /** The program's own first start (StartupTask), without demo data unless asked, up to the main menu. */
  private void open(boolean demo) throws Exception {
    // Without demo data the harness starts with two equal passwords; the demo path goes through
    // the main menu harness instead.
    h = demo ? MidletHarness.mainMenu() : MidletHarness.firstStart("secret", "secret", false);
    // Only the non-demo start is awaited here, for up to 20 seconds.
    if (!demo) assertTrue(h.waitFor("mainMenu", 20000));
    db = (AppDatabase) h.get("store");
  }

  private static String addRef(AppDatabase db, String table, String name) {
    // The catalog is looked up by its table name, and its key string after saving is the value
    // registers use to refer to the row.
    ReferenceRecord r = (ReferenceRecord) db.root.findChildByName(table).newRow();
    r.setValue("Name", name);
    assertTrue(r.save());
    return r.keyString();
  }

  private static void addMove(RateTable rt, long date, String column, String key, long sum) {
    RegisterRow m = (RegisterRow) rt.newRow();
    // Slot 0 holds the date and slot 2 the key; the same key also goes into the named column, and
    // addRow stores the move.
    m.setLongAt(0, date);
    m.setValueAt(2, key);
    m.setValue(column, key);
    m.setLong("Sum", sum);
    assertTrue(rt.addRow(m));
  }

  private static RateTable register(AppDatabase db, String name) {
    return (RateTable) db.root.findChildByName(name);
  }

  @Test
  public void catalogTablesKeepTheirRowsAcrossAReopen() throws Exception {
    open(false);
    String[] refs = {"Cash", "Bank", "Depo", "Stock", "Bonds", "Real Estate", "Own Business", "Indexes", "Aims", "Debts", "Funds", "Currency"};
    // All twelve catalogs must be reference sets, and the five registers below must be rate
    // tables.
    for (int i = 0; i < refs.length; i++) assertTrue(refs[i], db.root.findChildByName(refs[i]) instanceof ReferenceSet);
    String[] regs = {"Assets", "IndexValue", "AimValue", "Rates", "FundsIO"};
    for (int i = 0; i < regs.length; i++) assertTrue(regs[i], db.root.findChildByName(regs[i]) instanceof RateTable);
    assertTrue(db.root.findChildByName("AimSetup") instanceof StateFactory);
    long day = LocaleFormat.getDayStart(1, 3, 2020);
    String bank = addRef(db, "Bank", "Savings");
    addMove(register(db, "Assets"), day, "Asset", bank, 4321L);

    // The restart reopens the store from the record store, so the saved row and move must come
    // back with the same key, date and sum.
    assertTrue(h.restartAndUnlock("secret"));
    AppDatabase again = (AppDatabase) h.get("store");
    ReferenceRecord r = again.root.findRowByKey(bank);
    assertEquals("Savings", r.getString("Name"));
    RateTable assets = register(again, "Assets");
    assertEquals(1, assets.size());
    assertEquals(day, assets.rowAt(0).getLongAt(0));
    assertEquals(bank, assets.rowAt(0).getString("Asset"));
    assertEquals(4321L, assets.rowAt(0).getLong("Sum"));
    // two loads of one record are equal, so a hashed set holds them once
    assertEquals(1, new java.util.HashSet(java.util.Arrays.asList(new Object[] {assets.rowAt(0), assets.rowAt(0)})).size());
  }

  @Test
  public void aFilterKeepsOneRowForEachCombinationOfItsKeys() throws Exception {
    open(false);
    RateTable funds = register(db, "FundsIO");
    String[][] rows = {{"a", "x", "5"}, {"a", "y", "5"}, {"a", "x", "7"}, {"b", "x", "5"}};
    for (int i = 0; i < rows.length; i++) {
      RegisterRow m = (RegisterRow) funds.newRow();
      m.setLongAt(0, LocaleFormat.getDayStart(1, 1 + i, 2020));
      // A distinct value in slot 2 for each row keeps the four moves apart even where their asset,
      // currency and sum match.
      m.setValueAt(2, "r" + i);
      m.setValue("Asset", rows[i][0]);
      m.setValue("Currency", rows[i][1]);
      m.setLong("Sum", Long.parseLong(rows[i][2]));
      assertTrue(funds.addRow(m));
    }
    funds.filter.addKeyName("Asset");
    funds.filter.addKeyName("Currency");
    // With Asset and Currency as keys the rows give (a,x), (a,y), (a,x) and (b,x), so the filter
    // keeps three.
    assertEquals(3, funds.filter.select(0).size());
    // a number column as the key: the two sums
    funds.filter.addKeyName("Sum");
    assertEquals(2, funds.filter.select(0).size());
  }

  @Test
  public void aMigrationTakesTheAskedTableIdAndARebuildCopiesEveryRecord() throws Exception {
    open(false);
    RecordStore rs = RecordStore.openRecordStore("Moved", true);
    // The table has id 7 and a layout written as name,type pairs separated by semicolons.
    RecordRow r = new RecordTable(rs, db, 7, "Name,string", false).newRow();
    r.setValue("Name", "x");
    assertTrue(r.save());
    // Migrating to id 8 adds the Code field, and a table opened with id 8 and the new layout reads
    // the one saved row.
    assertTrue(r.table.migrateRows(8, "Name,string;Code,int"));
    RecordTable moved = new RecordTable(rs, db, 8, "Name,string;Code,int", false);
    assertEquals(1, moved.size());
    assertEquals("x", moved.rowAt(0).getString("Name"));

    // a rebuild refills the named store from "Temp", whose first record was deleted
    RecordStore temp = RecordStore.openRecordStore("Temp", true);
    // Temp gets records 1 to 3, and record 1 is then deleted, so two remain.
    for (int i = 1; i <= 3; i++) temp.addRecord(new byte[] {(byte) i}, 0, 1);
    temp.deleteRecord(1);
    // Both settings must be stored; RSName gives the store that the rebuild fills.
    assertTrue(db.setString("RSName", "Rebuilt") && db.setInt("RSState", 1));
    assertTrue(db.rebuildStore());
    RecordStore rebuilt = RecordStore.openRecordStore("Rebuilt", false);
    // The two surviving Temp records, holding 2 and 3, are copied in order as records 1 and 2, and
    // afterwards RSName is empty.
    assertEquals(2, rebuilt.getNumRecords());
    assertEquals(2, rebuilt.getRecord(1)[0]);
    assertEquals(3, rebuilt.getRecord(2)[0]);
    assertEquals("", db.getString("RSName"));
  }

  @Test
  public void demoDataFillsTheTablesSeedDataNames() throws Exception {
    open(true);
    ReferenceSet cur = (ReferenceSet) db.root.findChildByName("Currency");
    java.util.Set names = new java.util.HashSet();
    for (int i = 0; i < cur.size(); i++) names.add(cur.rowAt(i).getString("Name"));
    assertEquals(new java.util.HashSet(java.util.Arrays.asList(new String[] {"USD", "EUR", "GBP", "JPY", "RUR"})), names);
    assertEquals(5, cur.size());
    // The database's default currency setting refers to the USD row.
    assertEquals("USD", db.root.findRowByKey(db.getString("Currency")).getString("Name"));
    assertEquals(9, register(db, "Rates").size());
    assertEquals(21, register(db, "IndexValue").size());
    assertEquals(20, register(db, "Assets").size());
    assertEquals(2, db.root.findChildByName("AimSetup").size());
    String[][] assets = {{"Cash", "81"}, {"Bank", "82"}, {"Depo", "83"}, {"Stock", "84"}, {"Debts", "90"}};
    for (int i = 0; i < assets.length; i++) {
      RowFilter q = new RowFilter(db.root.findChildByName(assets[i][0]));
      // The expected name is the localized label for the given number, and each catalog must hold
      // exactly one such row.
      q.addNamedCondition("Name", LocaleFormat.getDayLabel(Integer.parseInt(assets[i][1])), 1);
      assertEquals(assets[i][0], 1, q.select(0).size());
    }
  }

  @Test
  public void aRegisterSumsItsValuesOverAFilter() throws Exception {
    open(false);
    String a = addRef(db, "Bank", "A"), b = addRef(db, "Cash", "B");
    RateTable assets = register(db, "Assets");
    addMove(assets, LocaleFormat.getDayStart(1, 1, 2020), "Asset", a, 5L);
    addMove(assets, LocaleFormat.getDayStart(1, 2, 2020), "Asset", a, 7L);
    addMove(assets, LocaleFormat.getDayStart(1, 2, 2020), "Asset", b, 100L);
    assertEquals(3, assets.size());
    assets.filter.addNamedCondition("Asset", a, 1);
    // The condition keeps only asset A, so the total is 5 + 7 = 12.
    assertEquals(12L, assets.getTotal("Sum"));
    // The second call sums all three moves, 5 + 7 + 100 = 112, so the test expects the condition
    // to apply to one total only.
    assertEquals(112L, assets.getTotal("Sum"));
  }

  @Test
  public void anAimPlanReachesAFixedTargetByItsDate() throws Exception {
    open(false);
    String aim = addRef(db, "Aims", "Car");
    // The 1,000 deposited in December 2019 is the balance the plan starts from.
    addMove(register(db, "Assets"), LocaleFormat.getDayStart(1, 12, 2019), "Asset", addRef(db, "Bank", "A"), 1000L);
    long from = LocaleFormat.getDayStart(1, 1, 2020), to = LocaleFormat.getDayStart(1, 1, 2021);
    DocumentRecord setup = (DocumentRecord) db.root.findChildByName("AimSetup").newRow();
    setup.setLong("Date", from);
    setup.setLong("DateTo", to);
    setup.setValue("Aim", aim);
    setup.setInt("Target", 0);
    setup.setLong("Sum", 13000L);
    // The setup document asks for 13,000 by January 2021 and must post successfully before the
    // plan can read it.
    assertTrue(setup.post());

    double[][] plan = AimCalculator.computeAimPlan(db, from, to, aim);
    assertNotNull(plan);
    int n = plan[1].length;
    // Monthly points from January 2020 to January 2021 inclusive give 13 entries.
    assertEquals(13, n);
    assertEquals(1000.0, plan[1][0], 0.0);
    // [1] is the planned balance: the 12000 gap over 12 months, paid evenly from today's 1000
    for (int i = 1; i < n; i++) assertEquals("payment " + i, 1000.0, plan[1][i] - plan[1][i - 1], 0.0);
    assertEquals(13000.0, plan[1][n - 1], 0.0);
    // Row 0 holds the dates, and the last of them must not fall after the target date.
    assertTrue(plan[0][n - 1] <= to);
  }
}

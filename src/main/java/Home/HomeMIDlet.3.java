package Home;

import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AimCalculator;
import unnamed.AppDatabase;
import unnamed.ChartCanvas;
import unnamed.LocaleFormat;
import unnamed.RateTable;
import unnamed.RecordRow;
import unnamed.ReferenceRecord;
import unnamed.ReferenceSet;
import unnamed.RegisterRow;
import unnamed.RegisterTable;
import unnamed.RowFilter;
import unnamed.Screen;
import unnamed.TableItem;

public class HomeMIDlet extends MIDlet
  implements CommandListener, ItemCommandListener, ItemStateListener
{
  private boolean busy = false;

  private AppDatabase store;

  /**
   * Order matters: categoryList's selected row indexes this array, and label 95 plus the same
   * index gives its title.
   */
  private static final String[] accountTypes = {
    "Cash", "Bank", "Depo", "Stock", "Bonds",
    "Funds", "Real Estate", "Own Business", "Debts"
  };

  private static final int accentColor = ChartCanvas.palette[1];

  private ReferenceSet assetCategories;
  private ReferenceSet aimRoot;
  private ReferenceSet accountList2;
  private RateTable dateChooser;
  private RegisterTable assetTable2;

  private ReferenceRecord currentAccount;
  private RegisterRow activeIO;
  private ReferenceRecord defaultAim, selectedAim;
  private ReferenceRecord activeView;

  private Vector entries;
  private boolean editing;
  private boolean afterSave, changed;
  private boolean balanceDirty, balanceDirty2;
  private boolean chartDirty;
  private boolean dataChanged;
  private double[][] chartData;
  private Vector columnData;
  private double[][] estimatedSeries;

  private int selectedIndex = -1;
  private Date startDate;
  private long lastTick;

  private String title;

  public Display display;
  private Item focusItem;
  private ChoiceGroup sortChoice;
  private ChoiceGroup categoryChoice;
  private ChoiceGroup methodChoice;
  private ChoiceGroup currencyList;
  private StringItem summaryItem;
  private DateField dateField2;
  private TextField amountField3;
  private TextField nameField2;
  private TextField noteField;
  private TextField quantityField;
  private TextField priceField;
  private Form assetForm;
  private TextField descriptionField;
  private Form fundsForm;
  private TextField amountField;
  private DateField dueDateField;
  private Screen chartView;
  private Screen assetsMenu;
  private TableItem graph;
  private TableItem categoryList;
  private TableItem assetSelector;
  private ChoiceGroup accountChoice;
  private Command deleteCommand;
  private Command backCommand2;
  private Command okCommand;
  private Command backCommand3;
  private Command addCommand2;
  private Command moveUpCommand;
  private Command addCommand3;
  private Command applyCommand3;

  /**
   * Every exit path calls registerTransaction(anchorTs, oldCurrency), including no matching
   * assets, no rows in range and a failed save, so it runs once per call whatever the outcome.
   */
  private void revalueCurrency(final long anchorTs, final String oldCurrency) {
    // Collect the keys of all assets held in oldCurrency.
    Vector matches = new Vector();
    for (int i = 0; i < accountTypes.length; i++) {
      ReferenceSet accs = (ReferenceSet) store.catalog.loadCurrency(accountTypes[i]);
      RowFilter f = new RowFilter(accs);
      f.clear();
      f.addNamedCondition("Currency", oldCurrency, 1);
      Vector sel = f.select(0);
      if (sel != null && !sel.isEmpty()) {
        for (int j = 0; j < sel.size(); j++) {
          ReferenceRecord ac = (ReferenceRecord) (accs.rowById((Integer) sel.
              elementAt(j)));
          matches.addElement(ac.keyString());
        }
      }
    }
    if (matches.isEmpty()) {
      registerTransaction(anchorTs, oldCurrency);
      return;
    }
    // Look up the rate records of oldCurrency against the active view currency.
    dateChooser.filter.clear();
    dateChooser.filter.addCondition(0, new Long(anchorTs), 2);
    dateChooser.filter.addNamedCondition("Registrator", oldCurrency, 1);
    dateChooser.filter.addNamedCondition("CrossCurr",
                                         activeView.keyString(), 1);
    Vector hits = dateChooser.filter.select(0);
    long rateTs = 0;
    // When no rate record matches, rateTs stays 0 and the second date condition is left out, so
    // only the anchorTs condition limits the rows.
    if (hits != null && !hits.isEmpty()) {
      // Date of the last matching rate record
      RecordRow rr = dateChooser.rowById((Integer) hits.elementAt(hits.size() -
          1));
      rateTs = rr.getLongAt(0);
    }

    // Register rows of the collected assets inside the date range
    assetTable2.filter.clear();
    assetTable2.filter.addCondition(0, new Long(anchorTs), 4);
    if (rateTs > 0)
      assetTable2.filter.addCondition(0, new Long(rateTs), 3);
    assetTable2.filter.addNamedCondition("Asset", matches, 6);
    Vector ids = assetTable2.filter.select(0);
    if (ids == null || ids.isEmpty()) {
      registerTransaction(anchorTs, oldCurrency);
      return;
    }
    // One rate, taken at anchorTs, is applied to every row here, unlike revalueAsset, which looks
    // up the rate at each row's own date.
    float newRate = exchangeRate(oldCurrency, anchorTs);
    boolean mod = false;
    for (int i = 0; i < ids.size(); i++) {
      RegisterRow asset = (RegisterRow) (assetTable2.rowById( (Integer) ids.
                                                             elementAt(i)));
      long sum = asset.getLong("Sum");
      long takenSum = asset.getLong("CurrSum");
      float defPrice = asset.getFloat("Price");
      float takenPrice = asset.getFloat("CurrPrice");
      // Convert the foreign price and sum at the new rate
      long np = (long) (takenPrice * newRate);
      if (np != defPrice)
        asset.setLong("Price", np);
      np = (long) (takenSum * newRate);
      if (np != sum) {
        asset.setLong("Sum", np);
        // A failed save stops the loop at that row. Rows saved before it keep their new values.
        if (!assetTable2.saveRow(asset)) {
          registerTransaction(anchorTs, oldCurrency);
          return;
        }
        else
          mod = true;
      }
    }
    // Flags rise only if a row was saved, so the next refreshSummary recomputes balance, chart and
    // report.
    if (mod) {
      dataChanged = true;
      balanceDirty2 = true;
      balanceDirty = true;
      chartDirty = true;
    }
    registerTransaction(anchorTs, oldCurrency);
  }

  private void revalueAsset(ReferenceRecord record) {
    assetTable2.filter.clear();
    assetTable2.filter.addNamedCondition("Asset", record.keyString(), 1);
    Vector ids = assetTable2.filter.select(0);
    if (ids == null || ids.isEmpty())
      return;
    boolean mod = false;
    String curr = record.getString("Currency");
    for (int i = 0; i < ids.size(); i++) {
      RegisterRow asset = (RegisterRow) (assetTable2.rowById( (Integer) ids.
                                                             elementAt(i)));
      float rate = exchangeRate(curr, asset.getLongAt(0));
      long sum = asset.getLong("Sum");
      long takenSum = asset.getLong("CurrSum");
      float defPrice = asset.getFloat("Price");
      float takenPrice = asset.getFloat("CurrPrice");
      // Convert the foreign price and sum at the rate of the row's date
      long np = (long) (takenPrice * rate);
      if (np != defPrice)
        asset.setLong("Price", np);
      np = (long) (takenSum * rate);
      if (np != sum) {
        asset.setLong("Sum", np);
        if (!assetTable2.saveRow(asset))
          return;
        else
          mod = true;
      }
    }
    if (mod) {
      dataChanged = true;
      balanceDirty2 = true;
      balanceDirty = true;
      chartDirty = true;
    }
  }

  private void showAllCharts() {
    createEditForm();
    assetSelector.setCells(null);
    int cp = categoryList.getSelectedRow();
    String fName = "Asset";
    assetTable2.sortBy(0, false);
    Long ds = new Long(startDate.getTime());
    assetTable2.filter.clear();
    assetTable2.filter.addCondition(0, ds, 5);
    assetTable2.filter.addNamedCondition(fName,
                                         Integer.toString(store.catalog.getInt(
        accountTypes[cp]))
                                         + "-", 8);
    assetTable2.filter.addKeyName(fName);
    assetsMenu.setTitle(new StringBuffer(LocaleFormat.formatNumber(assetTable2.
        getLong("Sum"), 0)).append(" ").append(LocaleFormat.getDayLabel(95 +
        cp)).append(
        " ").append(LocaleFormat.formatDate(startDate)).toString());
    int len;
    String[][] cells = null;
    // Sorting by Name before filling the cells keeps cell row i equal to assetCategories.rowAt(i),
    // which prepareEntryForm and deleteEntry rely on when they read
    // assetSelector.getSelectedRow().
    assetCategories.sortBy("Name", true);
    if ( (len = assetCategories.size()) > 0) {
      cells = new String[len][3];
      for (int i = 0; i < len; i++) {
        ReferenceRecord r = (ReferenceRecord) (assetCategories.rowAt(i));
        // The filter is rebuilt for each row, so each cell holds that asset's own total as of
        // startDate rather than the category total used in the title.
        assetTable2.filter.clear();
        assetTable2.filter.addCondition(0, ds, 5);
        assetTable2.filter.addNamedCondition(fName, r.keyString(), 8);
        assetTable2.filter.addKeyName(fName);
        cells[i][0] = r.getString("Name");
        String currr;
        // Rows in the home currency or FundsIO show Sum with no sign. Other rows show CurrSum with
        // the currency's Sign, or an empty sign if no currency record is found.
        if ( (currr = r.getString("Currency")).equals(title)
            || currr.equals("FundsIO")) {
          cells[i][1] = "";
          cells[i][2] = LocaleFormat.formatNumber(assetTable2.getLong("Sum"), 0);
        }
        else {
          RecordRow rrs = store.catalog.findCurrencyRecord(currr);
          cells[i][1] = (rrs == null) ? "" : rrs.getString("Sign");
          cells[i][2] = LocaleFormat.formatNumber(assetTable2.getLong(
              "CurrSum"), 0);
        }
      }
    }
    assetSelector.setCells(cells);
    // Commands that act on a selected row exist only while the list has rows, and moving up needs
    // at least two.
    setCommandPresent(assetsMenu, addCommand2, len > 0);
    setCommandPresent(assetsMenu, backCommand2, len > 0);
    setCommandPresent(assetsMenu, deleteCommand, len > 0);
    setCommandPresent(assetsMenu, addCommand3, len > 0);
    setCommandPresent(assetsMenu, moveUpCommand, len > 1);
  }

  /**
   * para true loads the asset under assetSelector for editing, and false prepares a blank entry.
   * Returns false when no row is selected or the row is a FundsIO record. Fields are built once
   * and reused, so each call resets their text and labels.
   */
  private boolean prepareEntryForm(boolean para) {
    if (assetForm == null) {
      descriptionField = new TextField(LocaleFormat.getDayLabel(35),
                                             null, 50, TextField.ANY);
      accountChoice = new ChoiceGroup(LocaleFormat.getDayLabel(14),
                                            Choice.POPUP);
      assetForm = new Form("",
                           new Item[] {descriptionField,
                           accountChoice});
      assetForm.addCommand(backCommand3);
      assetForm.addCommand(okCommand);
      assetForm.setCommandListener(this);
      assetForm.setItemStateListener(this);
    }
    Form f = assetForm;
    editing = para;
    int cp = categoryList.getSelectedRow();
    if (dateField2 == null)
      dateField2 = new DateField(LocaleFormat.getDayLabel(13),
                                       DateField.DATE);
    if (nameField2 == null)
      nameField2 = new TextField(LocaleFormat.getDayLabel(117), null, 9,
                                       TextField.NUMERIC);
    nameField2.setLabel(LocaleFormat.getDayLabel(isRealEstate(cp) ? 119 : 117));
    if (noteField == null)
      noteField = new
          TextField(LocaleFormat.getDayLabel(118), null, 9,
                          TextField.DECIMAL);
    if (applyCommand3 == null)
      applyCommand3 = new
          Command(LocaleFormat.getDayLabel(120), Command.ITEM, 0);
    if (amountField3 == null)
      amountField3 = new
          TextField(LocaleFormat.getDayLabel(25), null, 9,
                          TextField.NUMERIC);
    ReferenceRecord rr = null;
    String crn = null;
    if (editing) {
      selectedIndex = assetSelector.getSelectedRow();
      RecordRow record;
      if ( (record = assetCategories.rowAt(selectedIndex)) == null
          || isFundsRecord(record))
        return false;
      // Date and opening amount apply only when creating, because saveEntry returns before reading
      // them when editing.
      setItemPresent(assetForm, dateField2, false, 0);
      setItemPresent(assetForm, amountField3, false, 0);
      descriptionField.setString(record.getString("Name"));
      crn = record.getString("Currency");
      rr = store.catalog.findCurrencyRecord(crn);
    }
    else {
      setItemPresent(assetForm, dateField2, true, 2);
      setItemPresent(assetForm, amountField3, true, 3);
      descriptionField.setString("");
      dateField2.setDate(startDate);
      nameField2.setString("");
      noteField.setString("");
      amountField3.setString("");
    }
    setItemPresent(assetForm, nameField2, (!editing && isCreditCategory(cp)), 3);
    setItemPresent(assetForm, noteField, (!editing && isCreditCategory(cp)), 4);
    dateField2.setLabel(LocaleFormat.getDayLabel(13));
    noteField.setLabel(new StringBuffer(LocaleFormat.getDayLabel(118)).append(
        " ").append(LocaleFormat.currencySymbol).toString());
    amountField3.setLabel(new StringBuffer(LocaleFormat.getDayLabel(182)).append(
        " ").append(LocaleFormat.currencySymbol).toString());
    assetForm.setItemStateListener(this);
    // With no currency of its own (new entry or unknown currency), the choice defaults to
    // activeView.
    if (rr == null)
      rr = activeView;
    accountChoice.deleteAll();
    int len = accountList2.size();
    for (int i = 0; i < len; i++) {
      RecordRow record = (ReferenceRecord) (accountList2.rowAt(i));
      accountChoice.append(record.getString("Name"), null);
      if (rr != null) {
        if (record.equals(rr))
          accountChoice.setSelectedIndex(accountChoice.size() - 1, true);
      }
    }
    // The account choice is hidden for FundsIO records, since their currency is never changed.
    setItemPresent(assetForm, accountChoice, (crn == null) || !crn.equals("FundsIO"), 1);
    focusItem = descriptionField;
    f.setTitle(LocaleFormat.getDayLabel(95 + cp));
    return true;
  }

  /**
   * Saves the name and currency of the selected or new asset. For a new asset with a nonzero
   * amount, it also adds an opening register row dated at the start of the chosen day. Any
   * exception is swallowed and gives false.
   */
  private boolean saveEntry() {
    try {
      RecordRow record;
      if ( (record = (editing ? assetCategories.rowAt(selectedIndex) :
                      assetCategories.newRow())) == null)
        return false;
      String crn;
      boolean isFundsIO = ( (crn = record.getString("Currency")) != null)
          && crn.equals("FundsIO");
      record.setValue("Name", descriptionField.getString());
      ReferenceRecord acc2 = (ReferenceRecord) (accountList2.rowAt(accountChoice.
          getSelectedIndex()));
      // A FundsIO record keeps its currency marker whatever the account choice shows.
      record.setValue("Currency", isFundsIO ? crn : acc2.keyString());
      if (!record.save())
        return false;
      // crn holds the currency read before setValue, so revalueAsset runs only when the currency
      // actually changed, rewriting old rows at their own dates' rates.
      if (editing) {
        if (!isFundsIO) {
          if (!crn.equals(record.getString("Currency")))
            revalueAsset( (ReferenceRecord) record);
        }
        return true;
      }
      long sum = 0;
      try {
        sum = Long.parseLong(amountField3.getString());
      }
      catch (Exception e) {}
      // An empty or unparsable amount reads as 0. The record stays saved with no register row, and
      // the method still returns true.
      if (sum == 0)
        return true;
      int cp = categoryList.getSelectedRow();
      currentAccount = (ReferenceRecord) record;
      RegisterRow transfer =
          (RegisterRow) (assetTable2.newRow());
      long ts = LocaleFormat.startOfDay(dateField2.getDate().getTime());
      transfer.setValueAt(0, new Long(ts));
      transfer.setValueAt(2, currentAccount.keyString());
      transfer.setValue("Asset", currentAccount.keyString());
      // Amounts in the isLastCategory category are stored negated, so an entered 500 becomes -500.
      long aux = isLastCategory(cp) ? -sum : sum;
      float rate = 0;
      boolean localCurrency = (acc2.equals(activeView));
      long ts2 = 0;
      // A zero rate counts as no rate for that day. The asset record was already saved above, so
      // this path leaves the record without its opening register row.
      if (!localCurrency &&
          (rate = exchangeRate(acc2.keyString(), ts2 = ts)) == 0) {
        // Label 188 must contain the [1], [2] and [3] placeholders; if one is missing, indexOf
        // gives -1, delete throws, and the outer catch returns false without showing the alert.
        StringBuffer sb = new
            StringBuffer(LocaleFormat.getDayLabel(188));
        int i0 = sb.toString().indexOf("[1]");
        sb.delete(i0, i0 + 3).insert(i0, acc2.getString("Name"));
        i0 = sb.toString().indexOf("[2]");
        sb.delete(i0, i0 + 3).insert(i0, LocaleFormat.formatDateMillis(ts2));
        i0 = sb.toString().indexOf("[3]");
        sb.delete(i0, i0 + 3).insert(i0, activeView.getString("Name"));
        Alert a = new Alert(LocaleFormat.getDayLabel(41), sb.toString(),
                            null, AlertType.ERROR);
        a.setTimeout(2000);
        showScreen(a, assetForm);
        return false;
      }
      // Foreign rows keep the entered amount in CurrSum and the converted amount in Sum: 100 at
      // rate 2.5 gives Sum 250.
      if (!localCurrency) {
        transfer.setLong("CurrSum", aux);
        transfer.setLong("Sum", (long) (aux * rate));
      }
      else
        transfer.setLong("Sum", aux);
      if (isInvestmentCategory(cp)) {
        int amount = 0;
        try {
          amount = Integer.parseInt(nameField2.getString());
        }
        catch (Exception e) {}
        transfer.setInt("Quantity", amount);
        float price = 0;
        try {
          price = Float.parseFloat(noteField.getString());
        }
        catch (Exception e) {}
        if (!localCurrency) {
          transfer.setFloat("CurrPrice", price);
          transfer.setFloat("Price", price * rate);
        }
        else
          transfer.setFloat("Price", price);
      }
      if (assetTable2.saveRow(transfer)) {
        afterSave = true;
        balanceDirty = true;
        dataChanged = true;
        chartDirty = true;
        balanceDirty2 = true;
        return true;
      }
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * Only records of store 113 whose Currency is FundsIO match. A null record gives false.
   */
  private static boolean isFundsRecord(RecordRow record) {
    if (record == null || record.table.storeId != 113)
      return false;
    String crn;
    if ( (crn = record.getString("Currency")) != null && crn.equals("FundsIO"))
      return true;
    return false;
  }

  /**
   * Deletes every register row of the selected asset, then the asset itself. Empty selections and
   * FundsIO records are ignored. Exceptions are swallowed, so deletions done before a failure
   * remain.
   */
  private void deleteEntry() {
    try {
      this.selectedIndex = assetSelector.getSelectedRow();
      ReferenceRecord record;
      if ( (record = (ReferenceRecord) (assetCategories.rowAt(selectedIndex))) ==
           null || isFundsRecord(record))
        return;
      assetTable2.sortBy(0, false);
      assetTable2.filter.clear();
      assetTable2.filter.addNamedCondition("Asset",
                                           record.keyString(), 1);
      Vector ids;
      if ( (ids = assetTable2.filter.select(0)) !=
          null && ids.size() > 0) {
        RecordRow transfer = assetTable2.newRow();
        for (int i = 0; i < ids.size(); i++) {
          transfer.loadRecord( (Integer) ids.elementAt(i));
          transfer.delete();
          balanceDirty2 = true;
        }
      }
      record.delete();
      balanceDirty = true;
      dataChanged = true;
      chartDirty = true;
    }
    catch (Exception e) {}
  }

  /**
   * Adds one register row for currentAccount from fundsForm. FundsIO accounts write to their own
   * table, with the currency taken from currencyList.
   */
  private boolean saveTrade() {
    try {
      if (currentAccount == null)
        return false;
      boolean isFundsIO;
      int isLeft = (isFundsIO = isFundsRecord(currentAccount)) ?
          methodChoice.getSelectedIndex() : -1;
      int cp = categoryList.getSelectedRow();
      RegisterTable table = isFundsIO ?
          (RegisterTable) store.catalog.loadCurrency("FundsIO") : assetTable2;
      RegisterRow transfer = (RegisterRow) (table.newRow());
      long ts = LocaleFormat.startOfDay(dueDateField.getDate().getTime());
      String ccy = currentAccount.getString("Currency");
      if (isFundsIO) {
        int index = currencyList.getSelectedIndex();
        if (index == -1)
          return false;
        ReferenceRecord rr;
        if ( (rr = (ReferenceRecord) (accountList2.rowAt(index))) == null)
          return false;
        ccy = rr.keyString();
      }
      transfer.setValueAt(0, new Long(ts));
      transfer.setValueAt(2, currentAccount.keyString());
      if (isFundsIO) {
        // Method index 1 is stored as 2 with a negated sum; any other index is stored as 1.
        transfer.setValueAt(1, new Integer(isLeft == 1 ? 2 : 1));
        transfer.setValue("Currency", ccy);
      }
      transfer.setValue("Asset", currentAccount.keyString());
      long sum = 0;
      try {
        sum = Long.parseLong(amountField.getString());
      }
      catch (Exception e) {}
      // && binds tighter than ||, so the amount is negated for the isLastCategory category, or for
      // a FundsIO entry with method index 1.
      if (isLastCategory(cp) || isFundsIO && isLeft == 1)
        sum = -sum;
      boolean localCurrency = (ccy.equals(title));
      float rate = 0;
      if (!localCurrency && (rate = exchangeRate(ccy, ts)) == 0) {
        StringBuffer sb = new
            StringBuffer(LocaleFormat.getDayLabel(188));
        RecordRow rr = store.catalog.findCurrencyRecord(ccy);
        int i0 = sb.toString().indexOf("[1]");
        sb.delete(i0, i0 + 3).insert(i0, rr.getString("Name"));
        i0 = sb.toString().indexOf("[2]");
        sb.delete(i0, i0 + 3).insert(i0, LocaleFormat.formatDateMillis(ts));
        i0 = sb.toString().indexOf("[3]");
        sb.delete(i0, i0 + 3).insert(i0, activeView.getString("Name"));
        Alert a = new Alert(LocaleFormat.getDayLabel(41), sb.toString(),
                            null, AlertType.ERROR);
        a.setTimeout(2000);
        showScreen(a, fundsForm);
        return false;
      }
      if (!localCurrency) {
        transfer.setLong("CurrSum", sum);
        transfer.setLong("Sum", (long) (sum * rate));
      }
      else
        transfer.setLong("Sum", sum);
      if (!isFundsIO && isInvestmentCategory(cp)) {
        int amount = 0;
        try {
          amount = Integer.parseInt(quantityField.getString());
        }
        catch (Exception e) {}
        transfer.setInt("Quantity", amount);
        float price = 0;
        try {
          price = Float.parseFloat(priceField.getString());
        }
        catch (Exception e) {}
        if (!localCurrency) {
          transfer.setFloat("CurrPrice", price);
          transfer.setFloat("Price", price * rate);
        }
        else
          transfer.setFloat("Price", price);
      }
      // Editing replaces activeIO: the old row is deleted first, then the new one is saved.
      if (editing) {
        if (activeIO == null)
          return false;
        activeIO.delete();
      }
      if (!table.saveRow(transfer))
        return false;
      dataChanged = true;
      // FundsIO rows go to their own table, so only dataChanged is raised and the asset balance
      // and chart stay cached.
      if (!isFundsIO) {
        this.balanceDirty2 = true;
        chartDirty = true;
        balanceDirty = true;
      }
      selectedIndex = (assetCategories.indexOfRow(transfer));
      return true;
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * Refreshes the summary cells. Balance, aim series and report are recomputed only when their
   * dirty flags are set and are otherwise reused from the last call.
   */
  private void refreshSummary() {
    chartView.setTitle(new StringBuffer(LocaleFormat.getDayLabel(16)).append(" ").
                           append(LocaleFormat.formatDate(startDate)).toString());
    String[][] cells = graph.getCells();
    if (this.balanceDirty2) {
      assetTable2.sortBy(0, false);
      assetTable2.filter.clear();
      assetTable2.filter.addCondition(0, new Long(startDate.getTime()), 5);
      assetTable2.filter.addKeyName("Asset");
      lastTick = assetTable2.getLong("Sum");
      cells[0][2] = LocaleFormat.formatNumber(lastTick, 0);
      balanceDirty2 = false;
    }
    if (chartDirty) {
      chartData = (defaultAim == null) ? null :
          AimCalculator.buildSeries(store, 0, 0,
                                    defaultAim.keyString());
      chartDirty = false;
    }
    long val2, val1;
    val1 = val2 = 0;
    if (chartData != null) {
      // val2 is the last aim value. val1 is the first value dated after startDate, or the last
      // value if none is later. Dates 10, 20, 30 with values 1, 2, 3 and startDate 15 give val1 2
      // and val2 3.
      val2 = val1 = (long) (chartData[1][chartData[0].length - 1]);
      long ts = startDate.getTime();
      for (int i = 0; i < chartData[0].length; i++) {
        if (chartData[0][i] > ts) {
          val1 = (long) (chartData[1][i]);
          break;
        }
      }
    }
    cells[3][2] = LocaleFormat.formatNumber(val1, 0);
    cells[4][2] = LocaleFormat.formatNumber(val2, 0);
    long val3, val4;
    val3 = val4 = 0;
    if (dataChanged) {
      columnData = AimCalculator.buildReport(store, 0,
                                             startDate.getTime(),
                                             (defaultAim == null) ? null :
                                             defaultAim.keyString());
      estimatedSeries = toDoubleSeries(columnData);
    }
    // Cleared on every call, so the report is rebuilt only after the next change.
    dataChanged = false;
    if (estimatedSeries != null) {
      long ts = startDate.getTime();
      // Takes the last point dated at or before startDate. If the first point is already later,
      // val3 and val4 stay 0. Dates 10, 20, 30 with startDate 25 pick index 1.
      for (int i = 0, j = estimatedSeries[0].length; i < j; i++) {
        if (estimatedSeries[0][i] > ts)
          break;
        val3 = (long) (estimatedSeries[1][i]);
        val4 = (long) (estimatedSeries[2][i]);
      }
    }
    // At equality the label is 70 and no "+" is shown, yet the colour below is palette[1], the
    // same as for a higher balance.
    cells[2][1] = LocaleFormat.getDayLabel( (lastTick - val1) <= 0 ? 70 : 71);
    cells[2][2] = new StringBuffer( (lastTick > val1) ? "+" : "").append(
        LocaleFormat.formatNumber(lastTick - val1, 0)).toString();
    cells[5][1] = LocaleFormat.getDayLabel( (val4 - val3) <= 0 ? 93 : 94);
    cells[5][2] = LocaleFormat.formatNumber(val4 - val3, 0);
    cells[6][2] = LocaleFormat.formatNumber(val3, 0);
    graph.setCells(cells);
    int[] cl;
    (cl = graph.getRowColors())[2] = (lastTick >= val1) ?
        ChartCanvas.palette[1] :
        ChartCanvas.palette[2];
    return;
  }
}

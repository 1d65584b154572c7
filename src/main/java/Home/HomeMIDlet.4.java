package Home;

import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AppDatabase;
import unnamed.LocaleFormat;
import unnamed.ReferenceRecord;
import unnamed.ReferenceSet;
import unnamed.RegisterRow;
import unnamed.Ledger;
import unnamed.Series;
import unnamed.ChartCanvas;
import unnamed.ItemSpec;
import unnamed.TableItem;
import unnamed.Settings;
import unnamed.Screen;
import unnamed.RecordRow;

public class HomeMIDlet extends MIDlet implements CommandListener, ItemCommandListener, ItemStateListener {
    private boolean busy = false;
    private AppDatabase store;
    /**
     * Order matters. The index selects the label (index + 95) and the chart line for each type,
     * and Debts is looked up by name.
     */
    private static final String[] accountTypes = {"Cash", "Bank", "Depo", "Stock", "Bonds", "Funds", "Real Estate", "Own Business", "Debts"};
    private static final int accentColor = ChartCanvas.palette[1];

    private Settings settings;
    private ReferenceSet assetCategories;
    private ReferenceSet aimRoot;
    private ReferenceSet aimAccounts;
    private ReferenceSet accountList2;
    private Ledger assetTable2;

    private ReferenceRecord currentAccount;
    private RegisterRow activeIO;
    private ReferenceRecord activeView;
    private Vector entries;
    private boolean editing;
    private boolean loaded = false;
    private boolean saving = false;
    private boolean balanceDirty2;
    private boolean chartDirty;
    private boolean dataChanged;
    private boolean changed;
    private boolean balanceDirty;
    private boolean calcDone;
    private Date startDate;
    private String title;

    public Display display;
    private ChartCanvas chart;
    private Displayable currentScreen;
    private ChoiceGroup sortChoice;
    private StringItem summaryItem;
    private DateField dateField2;
    private TextField amountField3;
    private Screen indexForm;
    private Screen aboutScreen;
    private Screen assetForm2;
    private TableItem indexGroup;
    private TableItem categoryList;
    private TableItem assetSelector;
    private TableItem assetGroup;
    private TableItem detailList;
    private TextField labelField2;
    private TextField signField;
    private DateField rateDateField;
    private TextField commentField;
    private Command editCommand;
    private Command deleteCommand;
    private Command backCommand2;
    private Command backCommand3;
    private Command addCommand2;
    private Command exitCommand;
    private Command categoryCommand;

    private void updateTotals() {
        // Totals are recomputed only after balanceDirty is set, and the flag is cleared at the
        // end.
        if (!balanceDirty) return;
        Ledger data = assetTable2;
        data.sortBy(0, false);
        String[][] values = categoryList.getCells();
        long total = 0;
        for (int i = 0; i < accountTypes.length; i++) {
            data.filter.clear();
            data.filter.addCondition(0, new Long(startDate.getTime()), 5);
            // Asset keys start with the type id followed by "-". The prefix condition collects
            // every asset of type i.
            data.filter.addNamedCondition(
                    "Asset", "" + store.db.getCurrencyId(accountTypes[i]) + "-", 8);
            data.filter.addKeyName("Asset");
            long balance = data.sumFor("Sum");

            // Row i of categoryList belongs to accountTypes[i], labelled with text id i + 95. The
            // table must have at least accountTypes.length rows.
            values[i][0] = LocaleFormat.getDayLabel(i + 95);
            values[i][1] = LocaleFormat.formatNumber(balance, 0);
            total += balance;
        }
        String totalLabel = LocaleFormat.formatNumber(total, 0);
        StringBuffer chartTitle = new StringBuffer(totalLabel)
                .append(" ").append(LocaleFormat.getDayLabel(13))
                .append(" ").append(LocaleFormat.formatDate(startDate));
        aboutScreen.setTitle(chartTitle.toString());
        categoryList.setCells(values);
        balanceDirty = false;
    }

    private void refreshAssets() {
        createTransferForm();
        assetGroup.setCells((String[][]) null);
        setCommandPresent(assetForm2, backCommand2, false);
        setCommandPresent(assetForm2, deleteCommand, false);
        setCommandPresent(assetForm2, categoryCommand, false);
        setCommandPresent(assetForm2, editCommand, false);
        if (currentAccount == null) {
            assetForm2.setTitle("");
            return;
        }
        boolean fundsMode = isFundsRecord((RecordRow) currentAccount);
        Ledger ledger = fundsMode ? (Ledger) store.db.openTable("FundsIO") : assetTable2;
        ledger.sortBy(0, false);
        String recordCurrency = fundsMode ? null : currentAccount.getString("Currency");
        // Funds records always use the cross-currency layout. Other accounts use it only when
        // their currency differs from title.
        boolean crossCurrency = fundsMode || !recordCurrency.equals(title);
        ItemSpec[] cols = assetGroup.getColumns();
        cols[1].highlighted = crossCurrency;
        if (fundsMode) {
            cols[1].width = 10;
        } else {
            cols[1].width = crossCurrency ? 10 : 0;
        }
        cols[2].width = 20;
        cols[2].text = crossCurrency
                ? (activeView == null ? "?" : activeView.getString("Name"))
                : LocaleFormat.getDayLabel(182);
        cols[2].color = crossCurrency ? cols[0].color : accentColor;
        if (fundsMode) {
            cols[1].text = LocaleFormat.getDayLabel(182);
        } else if (crossCurrency) {
            RecordRow currency = store.db.findCurrency(recordCurrency);
            cols[1].text = currency == null
                    ? LocaleFormat.getDayLabel(182)
                    : currency.getString("Name");
        }
        assetGroup.setColumns(cols);
        assetForm2.setTitle(currentAccount.getString("Name"));

        ledger.filter.clear();
        ledger.filter.addNamedCondition(
                fundsMode ? "Registrator" : "Asset", currentAccount.keyString(), 1);
        Vector list = ledger.filter.select(0);
        // When nothing matches, the method returns here with the cells and commands already
        // cleared at the top. Entries keeps its previous list.
        if (list == null || list.isEmpty()) return;
        entries = list;

        String[][] values = null;
        double[] dates = null;
        if (list.size() > 0) {
            Vector ids = new Vector(accountList2.size());
            String[] names = new String[accountList2.size()];
            for (int j = 0; j < accountList2.size(); j++) {
                ReferenceRecord base = (ReferenceRecord) accountList2.rowAt(j);
                ids.addElement(base.keyString());
                names[j] = base.getString("Name");
            }
            String selected = (activeView == null)
                    ? null
                    : activeView.keyString();
            values = new String[list.size()][3];
            dates = new double[list.size()];
            RecordRow row = ledger.newRow();
            for (int i = 0; i < list.size(); i++) {
                row.loadRecord((Integer) list.elementAt(i));
                long date = row.getLongAt(0);
                values[i][0] = LocaleFormat.formatDateMillis(date);
                if (crossCurrency) {
                    values[i][1] = LocaleFormat.formatNumber(row.getLong("CurrSum"), 0);
                }
                if (fundsMode) {
                    String currency = row.getString("Currency");
                    int pos = ids.indexOf(currency);
                    // A funds row shows its currency's name and CurrSum, except when the currency
                    // is unknown or is the selected view. Then only the plain Sum is shown.
                    values[i][1] = (pos == -1 || (selected != null && currency.equals(selected)))
                            ? LocaleFormat.formatNumber(row.getLong("Sum"), 0)
                            : names[pos] + " " + LocaleFormat.formatNumber(row.getLong("CurrSum"), 0);
                }
                values[i][2] = LocaleFormat.formatNumber(row.getLong("Sum"), 0);
                dates[i] = date;
            }
        }
        assetGroup.setCells(values);
        plotSeries(assetGroup, dates, false, false);

        setCommandPresent(assetForm2, backCommand2, list.size() > 0);
        setCommandPresent(assetForm2, deleteCommand, list.size() > 0);
        setCommandPresent(assetForm2, categoryCommand, list.size() > 0 && !fundsMode);
        // Editing needs more than one entry. Back and delete need at least one. Funds mode never
        // offers category or edit.
        setCommandPresent(assetForm2, editCommand, list.size() > 1 && !fundsMode);
    }

    private boolean showBalanceChart() {
        // A line needs at least two points. With fewer, help is shown instead of a chart.
        if (currentAccount == null || entries == null || entries.size() < 2)
            return showHelp(27, 41, 91, currentScreen);
        double[][] data = new double[2][entries.size()];
        Ledger table = assetTable2;
        table.sortBy(0, false);
        RecordRow row = table.newRow();
        int count = entries.size(), i;
        String recordCurrency = currentAccount.getString("Currency");
        // The chart uses CurrSum when the account's currency differs from title, matching the
        // column shown in the asset list.
        String valueField = recordCurrency.equals(title) ? "Sum" : "CurrSum";
        // entries are newest first, the chart wants oldest first
        for (i = 0; i < count; i++) {
            row.loadRecord((Integer) entries.elementAt(i));
            data[0][count - i - 1] = row.getLongAt(0);
            data[1][count - i - 1] = row.getLong(valueField);
        }
        RecordRow currency = store.db.findCurrency(recordCurrency);
        Series[] seriesArray = new Series[2];
        seriesArray[0] = new Series(
                "Time",
                LocaleFormat.getDayLabel(31),
                LocaleFormat.getDayLabel(74),
                0, data[0]);
        seriesArray[1] = new Series("Balance",
                currency == null ? LocaleFormat.currencySymbol : currency.getString("Sign"),
                currentAccount.getString("Name"), 0, data[1]);
        if (chart == null) chart = new ChartCanvas(this, settings);
        chart.clearData();
        chart.setData(currentScreen, seriesArray,
                currentAccount.getString("Name"), startDate);
        return true;
    }

    private boolean showAssetChart() {
        int sz = assetSelector.getRowCount();
        if (sz == 0) return showHelp(27, 41, 91, currentScreen);
        Ledger table = assetTable2;
        table.sortBy(0, false);
        table.filter.clear();
        table.filter.addNamedCondition(
                "Asset", "" + assetCategories.storeId + "-", 8);
        Vector list = table.filter.select(0);
        if (list == null || list.size() < 2) return showHelp(27, 41, 91, currentScreen);
        Vector times = new Vector(list.size());
        RecordRow row = table.newRow();
        for (int i = 0; i < list.size(); i++) {
            // The list is walked from its end, so time points are collected in reverse of the
            // select order. With the descending sort this puts them oldest first. Duplicate times
            // are kept once.
            row.loadRecord((Integer) list.elementAt(list.size() - i - 1));
            Long val = new Long(row.getLongAt(0));
            if (times.indexOf(val) == -1) times.addElement(val);
        }
        int count;
        if ((count = times.size()) < 2) return showHelp(27, 41, 91, currentScreen);
        double[][] data = new double[sz + 1][count];
        int i, j;
        for (i = 0; i < count; i++)
            data[0][i] = ((Long) times.elementAt(i)).longValue();
        // Double.MIN_VALUE marks a point without a value
        for (i = 1; i <= sz; i++)
            for (j = 0; j < count; j++)
                data[i][j] = Double.MIN_VALUE;

        Vector categoryKeys = new Vector(sz);
        Vector categoryNames = new Vector(sz);
        for (i = 0; i < assetCategories.size(); i++) {
            ReferenceRecord category = (ReferenceRecord) assetCategories.rowAt(i);
            categoryKeys.addElement(category.keyString());
            categoryNames.addElement(category.getObject("Name"));
        }
        for (i = 0; i < list.size(); i++) {
            row.loadRecord((Integer) list.elementAt(i));
            // Several categories can share one time point. Each row writes into its category's
            // line at the column of its own time.
            int index = times.indexOf(row.getObjectAt(0));
            data[categoryKeys.indexOf(row.getObject("Asset")) + 1][index] =
                    row.getLong("Sum");
        }

        // carry the last known value over the gaps; lines without any value are skipped
        boolean[] zeroLine = new boolean[sz];
        int nonEmptyCount = 0;
        for (i = 0; i < sz; i++) {
            double[] c = data[i + 1];
            zeroLine[i] = true;
            double lastval = 0;
            for (j = 0; j < c.length; j++) {
                // Sums are read as long values, so a stored point can never equal
                // Double.MIN_VALUE. The marker cannot be confused with a real value.
                if (c[j] == Double.MIN_VALUE) {
                    // A gap takes the last value seen in this line. A line that starts with gaps
                    // reads 0 until its first value, so [gap, 5, gap, 7] becomes [0, 5, 5, 7].
                    c[j] = lastval;
                } else {
                    lastval = c[j];
                    zeroLine[i] = false;
                }
            }
            if (!zeroLine[i]) nonEmptyCount++;
        }
        Series[] seriesArray = new Series[nonEmptyCount + 1];
        seriesArray[0] = new Series("Time", LocaleFormat.getDayLabel(31),
                LocaleFormat.getDayLabel(74), 0, data[0]);
        int m = 0;
        for (i = 1; i <= sz; i++) {
            if (!zeroLine[i - 1]) {
                m++;
                seriesArray[m] = new Series("Balance",
                        LocaleFormat.currencySymbol, (String) categoryNames.elementAt(i - 1),
                        0, data[i]);
            }
        }
        if (chart == null) chart = new ChartCanvas(this, settings);
        chart.clearData();
        chart.setData(currentScreen, seriesArray,
                LocaleFormat.getDayLabel(categoryList.getSelectedRow() + 95), startDate);
        return true;
    }

    private boolean showDebtChart(boolean funds) {
        if (accountTypes.length <= 0)
            return showHelp(27, 41, 91, currentScreen);
        Ledger table = assetTable2;
        // This chart sorts ascending, unlike the others. Time points are therefore collected in
        // order without reversing.
        table.sortBy(0, true);
        table.filter.clear();
        Vector data = table.filter.selectAll();
        if (data == null || data.isEmpty())
            return showHelp(27, 41, 91, currentScreen);

        boolean incomeOrExpense = !funds;
        String creditPrefix = ""
                + store.db.getCurrencyId("Debts") + "-";
        int sz = data.size();
        Vector times = new Vector(sz);
        RecordRow row = table.newRow();
        int i, j;
        for (i = 0; i < sz; i++) {
            row.loadRecord((Integer) data.elementAt(i));
            String asset = row.getString("Asset");
            // When not charting funds, rows whose Asset key starts with the Debts type prefix are
            // skipped. They add neither time points nor values.
            if (incomeOrExpense &&
                    asset.indexOf(creditPrefix) == 0) continue;
            Object time = row.getObjectAt(0);
            if (times.indexOf(time) == -1) times.addElement(time);
        }
        int N;
        if ((N = times.size()) < 2 && funds)
            return showHelp(27, 41, 91, currentScreen);
        int Ncc = accountTypes.length;
        double[][] Z = new double[Ncc + 1][N];
        for (i = 0; i < N; i++)
            Z[0][i] = ((Long) times.elementAt(i)).doubleValue();
        // Double.MIN_VALUE marks a point without a value
        for (i = 1; i <= Ncc; i++)
            for (j = 0; j < N; j++)
                Z[i][j] = Double.MIN_VALUE;

        Vector assetKeys = new Vector(Ncc);
        for (i = 0; i < Ncc; i++)
            assetKeys.addElement(Integer.toString(store.db.getCurrencyId(accountTypes[i])));
        Vector included = new Vector();
        Vector sums = new Vector();
        long[] I = new long[Ncc];
        for (i = 0; i < data.size(); i++) {
            row.loadRecord((Integer) data.elementAt(i));
            String asset = row.getString("Asset");
            if (incomeOrExpense && asset.indexOf(creditPrefix) == 0)
                continue;
            int pos = asset.indexOf("-");
            if (pos == -1) continue;
            int n = assetKeys.indexOf(asset.substring(0, pos));
            if (n == -1) continue;
            long total = row.getLong("Sum");
            // Outside funds mode, the sign is flipped for types where isLastCategory holds.
            if (!funds && isLastCategory(n)) total = -total;
            // each asset keeps its last balance, only the change is added to its type
            int q = included.indexOf(asset);
            if (q == -1) {
                included.addElement(asset);
                sums.addElement(new Long(total));
            } else {
                long lastTotal = ((Long) sums.elementAt(q)).longValue();
                sums.setElementAt(new Long(total), q);
                total -= lastTotal;
            }
            I[n] += total;
            // Every time point was collected from the same filtered rows, so this index is never
            // -1 for a row that reached this point.
            int k = times.indexOf(new Long(row.getLongAt(0)));
            Z[n + 1][k] = I[n];
        }

        // carry the last known value over the gaps; lines without any value are skipped
        boolean[] zeroLine = new boolean[Ncc];
        int nonEmptyCount = 0;
        for (i = 0; i < Ncc; i++) {
            double[] c = Z[i + 1];
            zeroLine[i] = true;
            double lastval = 0;
            for (j = 0; j < c.length; j++) {
                if (c[j] == Double.MIN_VALUE) {
                    c[j] = lastval;
                } else {
                    lastval = c[j];
                    zeroLine[i] = false;
                }
            }
            if (!zeroLine[i]) nonEmptyCount++;
        }

        String xTitle = LocaleFormat.getDayLabel(31);
        String yTitle = LocaleFormat.getDayLabel(74);
        // Funds mode builds only the time series and one total line. Otherwise there is one series
        // per type that has at least one value.
        Series[] seriesArray = new Series[funds ? 2 : nonEmptyCount + 1];
        seriesArray[0] = new Series("Time",
                xTitle, yTitle, 0, Z[0]);
        int m = 0;
        for (i = 1; !funds && i <= Ncc; i++) {
            if (!zeroLine[i - 1]) {
                m++;
                seriesArray[m] = new Series("Balance", LocaleFormat.currencySymbol,
                        LocaleFormat.getDayLabel(i - 1 + 95), 0, Z[i]);
            }
        }
        if (chart == null) chart = new ChartCanvas(this, settings);
        if (funds) {
            // sum all types into one total line
            for (i = 0; i < N; i++) {
                for (j = 2; j <= Ncc; j++) Z[1][i] += Z[j][i];
            }
            seriesArray[1] = new Series("Balance", LocaleFormat.currencySymbol,
                    LocaleFormat.getDayLabel(13), 0, Z[1]);
            seriesArray[1].color = ChartCanvas.palette[1];
            // The total line is added to the chart's existing data, which is not cleared here, so
            // it overlays the series already shown.
            chart.addSeries(seriesArray);
        } else {
            chart.clearData();
            chart.setData(currentScreen, seriesArray,
                    LocaleFormat.getDayLabel(10), startDate);
        }
        return true;
    }

    private void showIndexForm() {
        if (indexForm == null) {
            indexForm = new Screen(LocaleFormat.getDayLabel(12));
            indexForm.addCommand(backCommand3);
            indexForm.addCommand(addCommand2);
            indexForm.addCommand(exitCommand);
            indexForm.setCommandListener(this);
            indexGroup = new TableItem(indexForm, this, settings);
            ItemSpec[] cols = new ItemSpec[3];
            cols[0] = new ItemSpec(LocaleFormat.getDayLabel(11), 20, 36);
            cols[0].maxWidth = 36;
            cols[1] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, 40);
            cols[1].selectable = true;
            cols[1].color = accentColor;
            cols[1].maxWidth = 40;
            cols[2] = new ItemSpec("", 20, 40);
            cols[2].selectable = true;
            cols[2].minWidth = 36;
            indexGroup.setColumns(cols);
            indexGroup.showRowLines = false;
            indexGroup.showColumnLines = false;
            indexGroup.wrapAround = true;
            indexGroup.setHeaderVisible(true);
            indexGroup.setCommands(
                    new int[]{48, 5, 10, -5, 2, 8},
                    new Command[]{exitCommand, addCommand2, addCommand2,
                            addCommand2, backCommand3, backCommand3});
            indexForm.append(indexGroup);
        }
        Screen form = indexForm;
        // The form is built once. Its cells are refilled only after changed is set, and the flag
        // is cleared when done.
        if (!changed) return;
        indexGroup.setCells((String[][]) null);
        StringBuffer theTitle = (new StringBuffer(LocaleFormat.getDayLabel(12)))
                .append(LocaleFormat.getDayLabel(111)).append(LocaleFormat.formatDate(startDate));
        indexForm.setTitle(theTitle.toString());
        Ledger data = (Ledger) store.db.openTable("IndexValue");
        data.sortBy(0, false);
        int sz = aimRoot.size();
        String[][] values = null;
        if (sz > 0) {
            values = new String[sz][3];
            for (int i = 0; i < sz; i++) {
                ReferenceRecord index =
                        (ReferenceRecord) aimRoot.rowAt(i);
                data.filter.clear();
                data.filter.addCondition(0, new Long(startDate.getTime()), 5);
                data.filter.addNamedCondition("Index", index.keyString(), 1);
                data.filter.addKeyName("Index");
                values[i][0] = index.getString("Name");
                values[i][1] = LocaleFormat.formatNumber(data.totalFor("Sum"), 0);
                values[i][2] = index.getString("Unit");
            }
        }
        indexGroup.setCells(values);
        // Adding needs at least one index to add to.
        setCommandPresent(indexForm, addCommand2, sz > 0);
        changed = false;
    }

    private boolean saveAccount() {
        try {
            RecordRow account = editing ? currentAccount : accountList2.newRow();
            if (account == null) return false;
            account.setValue("Name", labelField2.getString());
            account.setValue("Sign", signField.getString());
            // calcDone is set before saving, so it stays set even when save returns false.
            calcDone = true;
            return account.save();
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean saveRate() {
        if (currentAccount == null || activeView == null) return false;
        try {
            long oldTime = 0;
            long tstamp = 0;
            if (editing) {
                if (activeIO == null) return false;
                tstamp = activeIO.getLongAt(0);
                // The old rate record is removed before the replacement is written.
                activeIO.delete();
            }
            Ledger table = (Ledger) store.db.openTable("Rates");
            RegisterRow row = (RegisterRow) table.newRow();
            // Rates are stored at the start of the chosen day. Editing a rate to another time on
            // the same day still maps to one key.
            oldTime = LocaleFormat.startOfDay(rateDateField.getDate().getTime());
            String valueKey = currentAccount.keyString();
            row.setValueAt(0, new Long(oldTime));
            row.setValueAt(2, valueKey);
            row.setIntAt(1, 0);
            row.setValue("CrossCurr", activeView.keyString());
            // A comment field that is not a number throws here and ends in the false return below.
            row.setFloat("Rate", Float.parseFloat(commentField.getString()));
            if (!table.save(row)) return false;
            calcDone = true;
            // When editing, values are recomputed at the old timestamp, which no longer has this
            // rate. A new record has tstamp 0 and skips this.
            if (tstamp != 0) {
                revalueCurrency(tstamp, valueKey);
            }
            // The new day is recomputed too, unless it equals the old timestamp already handled
            // above.
            if (oldTime != tstamp) {
                revalueCurrency(oldTime, valueKey);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}

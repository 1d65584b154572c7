package Home;

import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AimCalculator;
import unnamed.AppDatabase;
import unnamed.ChartCanvas;
import unnamed.DocumentRecord;
import unnamed.IndexedTable;
import unnamed.ItemSpec;
import unnamed.Ledger;
import unnamed.LocaleFormat;
import unnamed.RateTable;
import unnamed.RecordRow;
import unnamed.RecordTable;
import unnamed.ReferenceRecord;
import unnamed.ReferenceSet;
import unnamed.RegisterRow;
import unnamed.RowFilter;
import unnamed.Screen;
import unnamed.Series;
import unnamed.Settings;
import unnamed.TableItem;

/**
 * Main MIDlet and listener for its own screens. Each screen is built on first use and its contents
 * are refreshed on every call.
 */
public class HomeMIDlet extends MIDlet
        implements CommandListener, ItemCommandListener, ItemStateListener {

    private boolean busy = false;
    private AppDatabase store;

    // ===== Constants =====
    private static final String[] accountTypes = {
        "Cash", "Bank", "Depo", "Stock", "Bonds", "Funds",
            "Real Estate", "Own Business", "Debts", };

    /**
     * The second palette entry, used for the value columns of the tables.
     */
    private static final int accentColor = ChartCanvas.palette[1];

    // ===== State =====
    private Settings settings;
    private ReferenceSet aimRoot;
    private ReferenceSet aimAccounts;
    private ReferenceSet accountList2;
    private ReferenceRecord currentAccount;
    private RegisterRow activeIO;
    private ReferenceRecord defaultAim;
    private ReferenceRecord selectedAim;
    private ReferenceRecord activeView;
    private Vector entries;
    private boolean editing;
    private boolean balanceDirty2;
    private boolean chartDirty;
    private boolean dataChanged;
    private boolean changed;
    private double[][] chartData;
    private double[][] history;
    private double[][] estimatedSeries;
    private int selectedIndex = -1;
    private java.util.Date startDate;
    private long lastTick;

    private Thread worker;
    private int[] stopFlags = {0, 0};
    private int mode = 0;

    // ===== J2ME components =====
    private ItemSpec blankItem;
    private Image icon = null;
    private String title;
    public Display display;
    private ChartCanvas chartCanvas;
    private Displayable currentScreen;
    private Item focusItem;
    private ChoiceGroup aimChoice;
    private ChoiceGroup sortChoice;
    private StringItem summaryItem;
    private DateField dateField2;
    private TextField amountField3;
    private Screen aimMenu;
    private Screen aimDetail;
    private Screen confirmList;
    private Form confirmForm2;
    private Form deleteConfirmForm;

    private TableItem accountsList;
    private TableItem assetTable;
    private TableItem accountSelector;
    private TableItem detailList;
    private TableItem currencyList2;
    private TableItem rateList;

    private Form aimForm;
    private TextField quantityField2;
    private ChoiceGroup detailChoice;
    private DateField dateToField;
    private DateField beginDate;
    private StringItem aimLabel;
    private TextField labelField2;
    private TextField signField;
    private DateField rateDateField;
    private TextField commentField;

    // ===== Commands =====
    private Command editCommand;
    private Command deleteCommand;
    private Command backCommand2;
    private Command addCommand;
    private Command okCommand;
    private Command backCommand3;
    private Command addCommand2;
    private Command moveUpCommand;
    private Command refreshCommand;
    private Command newCommand;
    private Command copyCommand2;
    private Command exitCommand;
    private Command chartCommand;

    /**
     * Rebuilds the rate list for the selected currency pair.
     */
    private void buildTimelineForm() {
        // Cleared first so that an edit from prepareRateForm cannot use row ids from an earlier
        // account.
        entries = null;
        if (confirmList == null) {
            confirmList = new Screen("");
            confirmList.addCommand(backCommand3);
            confirmList.addCommand(addCommand2);
            confirmList.addCommand(addCommand);
            confirmList.addCommand(backCommand2);
            confirmList.addCommand(deleteCommand);
            confirmList.addCommand(exitCommand);
            confirmList.setCommandListener(this);
            rateList = new TableItem(confirmList, this, settings);
            ItemSpec[] cols = new ItemSpec[2];
            cols[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, 36);
            cols[0].stretch = true;
            cols[1] = new ItemSpec(LocaleFormat.getDayLabel(92), 20, 40);
            cols[1].color = accentColor;
            cols[1].width = 40;
            rateList.setColumns(cols);
            rateList.showRowLines = false;
            rateList.showColumnLines = false;
            rateList.wrapAround = true;
            rateList.setHeaderVisible(true);
            // Key codes pair by position with the command array that follows.
            rateList.setCommands(new int[]{8, 2, 8, 5, 48},
                    new Command[]{backCommand2, backCommand3, backCommand3, backCommand2, exitCommand});
            confirmList.append(rateList);
        }
        Screen scr = confirmList;
        rateList.setCells((String[][]) null);
        // Row actions are removed before the early return, so an empty list offers none of them.
        setCommandPresent(confirmList, addCommand2, false);
        setCommandPresent(confirmList, backCommand2, false);
        setCommandPresent(confirmList, deleteCommand, false);
        if (currentAccount == null) {
            return;
        }
        IndexedTable rateTable = (RateTable) store.tables.openTable("Rates");
        rateTable.sortBy(0, false);
        // The title reads as the view currency per one unit of the current account.
        confirmList.setTitle(
                (activeView == null ? "?" : activeView.getString("Name"))
                + " / 1 " + currentAccount.getString("Name"));
        rateTable.filter.clear();
        // Only rates whose column 2 matches the current account and whose CrossCurr matches the
        // active view are listed.
        rateTable.filter.addCondition(2, currentAccount.keyString(), 1);
        rateTable.filter.addNamedCondition("CrossCurr", activeView.keyString(), 1);
        Vector vec;
        if ((vec = rateTable.filter.select(0)) != null && !vec.isEmpty()) {
            // entries holds the row ids in the same order as the table rows, so row i of rateList
            // maps to entries[i]. prepareRateForm relies on this.
            entries = vec;
            RecordRow row = rateTable.getRow();
            int cnt = vec.size();
            String[][] items = (cnt > 0) ? new String[vec.size()][2] : null;
            double[] dates = new double[cnt];
            for (int i = 0; i < cnt; i++) {
                row.loadRecord((Integer) vec.elementAt(i));
                long rd = row.getLongAt(0);
                items[i][0] = LocaleFormat.formatDate(new java.util.Date(rd));
                items[i][1] = LocaleFormat.formatNumber(row.getFloat("Rate"), 0);
                dates[i] = rd;
            }
            rateList.setCells(items);
            showSeriesTable(rateList, dates, false, false);
            setCommandPresent(confirmList, addCommand2, cnt > 0);
            setCommandPresent(confirmList, backCommand2, cnt > 0);
            setCommandPresent(confirmList, deleteCommand, cnt > 0);
        }
    }

    /**
     * Rebuilds the list of aim accounts.
     */
    private void buildAccountsForm() {
        if (aimMenu == null) {
            newCommand = new Command(LocaleFormat.getDayLabel(57), Command.SCREEN, 20);
            refreshCommand = new Command(LocaleFormat.getDayLabel(50), Command.SCREEN, 25);
            copyCommand2 = new Command(LocaleFormat.getDayLabel(23), Command.SCREEN, 30);
            aimMenu = new Screen(LocaleFormat.getDayLabel(181));
            aimMenu.addCommand(backCommand3);
            aimMenu.addCommand(addCommand2);
            aimMenu.addCommand(addCommand);
            aimMenu.addCommand(backCommand2);
            aimMenu.addCommand(deleteCommand);
            aimMenu.addCommand(newCommand);
            aimMenu.addCommand(refreshCommand);
            aimMenu.addCommand(copyCommand2);
            aimMenu.addCommand(editCommand);
            aimMenu.addCommand(moveUpCommand);
            aimMenu.addCommand(exitCommand);
            aimMenu.setCommandListener(this);
            accountsList = new TableItem(aimMenu, this, settings);
            ItemSpec[] cols = new ItemSpec[2];
            cols[0] = new ItemSpec(LocaleFormat.getDayLabel(35), 20, 36);
            cols[0].width = 36;
            cols[1] = new ItemSpec(LocaleFormat.getDayLabel(163), 20, 36);
            cols[1].stretch = true;
            accountsList.setColumns(cols);
            accountsList.showRowLines = false;
            accountsList.showColumnLines = false;
            accountsList.wrapAround = true;
            accountsList.setHeaderVisible(true);
            int[] keyCodes = {48, 5, 10, -5, 2, 8};
            Command[] keyCommands = {exitCommand, copyCommand2, copyCommand2, copyCommand2, backCommand3, backCommand3};
            accountsList.setCommands(keyCodes, keyCommands);
            aimMenu.append(accountsList);
        }
        Screen scr = aimMenu;
        accountsList.setCells((String[][]) null);
        int cnt = aimAccounts.size();
        String[][] items = null;
        if (cnt > 0) {
            items = new String[cnt][2];
            for (int i = 0; i < cnt; i++) {
                RecordRow tr = (ReferenceRecord) aimAccounts.rowAt(i);
                items[i][0] = tr.getString("Name");
                // A "+" marks the aim flagged as default.
                items[i][1] = tr.getInt("Default") == 1 ? "+" : "";
            }
        }
        accountsList.setCells(items);
        // Called after the cells are refreshed, so defaultAim matches the list just shown.
        findDefaultAccount();
        setCommandPresent(aimMenu, addCommand2, cnt > 0);
        setCommandPresent(aimMenu, backCommand2, cnt > 0);
        setCommandPresent(aimMenu, deleteCommand, cnt > 0);
        setCommandPresent(aimMenu, newCommand, cnt > 0);
        setCommandPresent(aimMenu, refreshCommand, cnt > 0);
        setCommandPresent(aimMenu, copyCommand2, cnt > 0);
        setCommandPresent(aimMenu, editCommand, cnt > 0);
        // Moving up needs at least two rows.
        setCommandPresent(aimMenu, moveUpCommand, cnt > 1);
    }

    /**
     * Removes the selected aim together with its AimSetup rows and marks the cached chart for a
     * rebuild.
     */
    private void setDefaultAccount() {
        // At least one aim always remains, because the last one is never removed.
        if (aimAccounts.size() < 2) {
            return;
        }
        try {
            selectedIndex = accountsList.getSelectedRow();
            ReferenceRecord desc = (ReferenceRecord) aimAccounts.rowAt(selectedIndex);
            if (desc == null) {
                return;
            }
            Integer def = (Integer) desc.getObject("Default");
            Ledger table2 = (Ledger) store.tables.openTable("AimSetup");
            RowFilter filter = new RowFilter(table2);
            filter.clear();
            filter.addNamedCondition("Aim", desc.keyString(), 1);
            Vector v;
            if ((v = filter.select(0)) != null && v.size() > 0) {
                RecordRow tr = table2.getRow();
                for (int i = 0; i < v.size(); i++) {
                    tr.loadRecord((Integer) v.elementAt(i));
                    if (!tr.delete()) {
                        return;
                    }
                }
            }
            // The aim is deleted only after all of its AimSetup rows are gone. A failed row delete
            // returns first, and rows already removed stay removed.
            desc.delete();
            // chart data needs to be rebuilt
            chartDirty = true;
            // When the removed aim carried the default flag, the flag passes to the aim now at
            // position 0.
            if (def.intValue() == 1) {
                desc = (ReferenceRecord) aimAccounts.rowAt(0);
                if (desc != null) {
                    desc.setValue("Default", def);
                    desc.save();
                }
            }
            return;
        } catch (Exception ex) {
        }
    }

    private boolean prepareAimForm(boolean edit) {
        createDetailForm();
        editing = edit;
        if (detailChoice.size() == 0) {
            detailChoice.append(LocaleFormat.getDayLabel(61), null);
            detailChoice.append(LocaleFormat.getDayLabel(62), null);
            detailChoice.append(LocaleFormat.getDayLabel(63), null);
        }
        // aim selector
        if (aimAccounts.size() > 1) {
            // Slot 0 of the form holds either the aim choice (more than one aim) or the plain aim
            // label (one aim). Each branch removes the other item before inserting its own, so
            // only one is ever present.
            if (aimForm.get(0) == aimLabel) {
                aimForm.delete(0);
            }
            if (aimChoice == null) {
                aimChoice = new ChoiceGroup(LocaleFormat.getDayLabel(180), ChoiceGroup.POPUP);
            }
            aimChoice.deleteAll();
            for (int i = 0; i < aimAccounts.size(); i++) {
                ReferenceRecord desc = (ReferenceRecord) aimAccounts.rowAt(i);
                aimChoice.append(desc.getString("Name"), null);
                if (desc.getInt("Default") == 1) {
                    aimChoice.setSelectedIndex(i, true);
                }
            }
            if (aimForm.get(0) != aimChoice) {
                aimForm.insert(0, aimChoice);
            }
        } else {
            if (aimForm.get(0) == aimChoice) {
                aimForm.delete(0);
            }
            if (aimForm.get(0) != aimLabel) {
                aimForm.insert(0, aimLabel);
            }
        }
        if (editing) // Edit mode
        {
            // The selected row is used as a position in the table sorted by Date, so the selector
            // list must show records in that same order.
            selectedIndex = accountSelector.getSelectedRow();
            RecordTable table = (Ledger) store.tables.openTable("AimSetup");
            table.sortBy("Date", false);
            currentAccount = (DocumentRecord) table.rowAt(selectedIndex);
            // Returning false tells the caller there is no record to edit.
            if (currentAccount == null) {
                return false;
            }
            aimForm.setTitle(LocaleFormat.getDayLabel(50));
            selectedAim = store.tables.findRecord(currentAccount.getString("Aim"));
            if (aimAccounts.size() > 1) {
                for (int i = 0; i < aimAccounts.size(); i++) {
                    ReferenceRecord desc = (ReferenceRecord) aimAccounts.rowAt(i);
                    if (desc.equals(selectedAim)) {
                        aimChoice.setSelectedIndex(i, true);
                    }
                }
            }
            beginDate.setDate(new java.util.Date(currentAccount.getLong("Date")));
            dateToField.setDate(new java.util.Date(currentAccount.getLong("DateTo")));
            // Target is stored as an index into the three detail choices appended above.
            detailChoice.setSelectedIndex(currentAccount.getInt("Target"), true);
            quantityField2.setString(currentAccount.getObject("Sum").toString());
            focusItem = quantityField2;
        } else // Create new record
        {
            aimForm.setTitle(LocaleFormat.getDayLabel(60));
            selectedAim = defaultAim;
            beginDate.setDate(startDate);
            // A new record defaults to a span of one year: the end date is startDate plus 365 *
            // dayMillis.
            dateToField.setDate(new java.util.Date(startDate.getTime() + 365L * LocaleFormat.dayMillis));
            detailChoice.setSelectedIndex(0, true);
            quantityField2.setString("0");
            focusItem = beginDate;
        }
        aimLabel.setText((selectedAim == null) ? "" : selectedAim.getString("Name"));
        quantityField2.setLabel(LocaleFormat.getDayLabel(182) + " " + LocaleFormat.currencySymbol);
        return true;
    }

    /**
     * Prepares currency edit form.
     */
    private boolean prepareNameForm(boolean edit) {
        if (confirmForm2 == null) {
            // Name and sign are each limited to 3 characters.
            labelField2 = new TextField(LocaleFormat.getDayLabel(35), null, 3,
                    TextField.ANY);
            signField = new TextField(LocaleFormat.getDayLabel(187), null, 3,
                    TextField.ANY);
            confirmForm2 = new Form(LocaleFormat.getDayLabel(14), new Item[]{
                labelField2, signField});
            confirmForm2.addCommand(backCommand3);
            confirmForm2.addCommand(okCommand);
            confirmForm2.setCommandListener(this);
        }
        Form scr = confirmForm2;
        editing = edit;
        if (editing) {
            selectedIndex = currencyList2.getSelectedRow();
            // Returns false when the selected row has no record, so the form is not shown.
            currentAccount = (ReferenceRecord) accountList2.rowAt(selectedIndex);
            if (currentAccount == null) {
                return false;
            }
            labelField2.setString(currentAccount.getString("Name"));
            signField.setString(currentAccount.getString("Sign"));
            focusItem = labelField2;
        } else {
            labelField2.setString("");
            signField.setString("");
            focusItem = labelField2;
        }
        return true;
    }

    /**
     * Prepares the rate row form.
     */
    private boolean prepareRateForm(boolean edit) {
        if (deleteConfirmForm == null) {
            rateDateField = new DateField(LocaleFormat.getDayLabel(74), DateField.DATE);
            // The rate is entered as a decimal of at most 9 characters.
            commentField = new TextField("", null, 9, TextField.DECIMAL);
            deleteConfirmForm = new Form(LocaleFormat.getDayLabel(92), new Item[]{
                rateDateField, commentField});
            deleteConfirmForm.addCommand(backCommand3);
            deleteConfirmForm.addCommand(okCommand);
            deleteConfirmForm.setCommandListener(this);
        }
        Form scr = deleteConfirmForm;
        if (currentAccount == null || activeView == null) {
            return false;
        }
        editing = edit;
        if (editing) {
            selectedIndex = rateList.getSelectedRow();
            // Both checks guard against a selection that no longer matches the ids stored by
            // buildTimelineForm.
            if (selectedIndex == -1) {
                return false;
            }
            if (entries == null || selectedIndex >= entries.size()) {
                return false;
            }
            // The row is fetched by its stored id rather than by list position.
            activeIO = (RegisterRow) ((RateTable) store.tables.openTable("Rates"))
                    .rowById((Integer) entries.elementAt(selectedIndex));
            rateDateField.setDate(new java.util.Date(activeIO.getLongAt(0)));
            commentField.setString(String.valueOf(activeIO.getFloat("Rate")));
            focusItem = commentField;
        } else {
            rateDateField.setDate(startDate);
            commentField.setString("");
            focusItem = rateDateField;
        }
        // The label shows which pair the rate is for: view currency per 1 account currency.
        commentField.setLabel(activeView.getString("Name") + " / 1 " + currentAccount.getString("Name"));
        return true;
    }

    private void findDefaultAccount() {
        defaultAim = null;
        // defaultAim is set only when exactly one aim has Default = 1. None or several leave it
        // null.
        RowFilter filter = new RowFilter(aimAccounts);
        filter.addNamedCondition("Default", new Integer(1), 1);
        Vector vec;
        if ((vec = filter.select(1)) != null && vec.size() == 1) {
            defaultAim = (ReferenceRecord) aimAccounts.rowById((Integer) vec.elementAt(0));
        }
    }

    /**
     * Rebuilds the Aim History table for the selected aim account.
     */
    private void prepareHistoryForm(int rowId) {
        // The history is cleared first, so an early return leaves no stale data. The table is
        // emptied and its commands are removed for the same reason.
        history = null;
        if (aimDetail == null) {
            chartCommand = new Command(LocaleFormat.getDayLabel(73), Command.ITEM, 5);
            aimDetail = new Screen("");
            aimDetail.addCommand(backCommand3);
            aimDetail.addCommand(chartCommand);
            aimDetail.addCommand(editCommand);
            aimDetail.addCommand(exitCommand);
            aimDetail.setCommandListener(this);
            assetTable = new TableItem(aimDetail, this, settings);
            ItemSpec[] cols = new ItemSpec[2];
            cols[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, 36);
            cols[0].stretch = true;
            cols[1] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, 40);
            cols[1].color = accentColor;
            cols[1].width = 40;
            assetTable.setColumns(cols);
            assetTable.showRowLines = false;
            assetTable.showColumnLines = false;
            assetTable.wrapAround = true;
            assetTable.setHeaderVisible(true);
            int[] keyCodes = {48, 2, 8, 5, 10, -5};
            Command[] keyCommands = {exitCommand, backCommand3, backCommand3, chartCommand,
                chartCommand, chartCommand};
            assetTable.setCommands(keyCodes, keyCommands);
            aimDetail.append(assetTable);
        }
        Screen scr = aimDetail;
        setCommandPresent(aimDetail, chartCommand, false);
        setCommandPresent(aimDetail, editCommand, false);
        assetTable.setCells((String[][]) null);
        if (history == null) {
            if (selectedAim == null) {
                return;
            }
        }
        double[][] data;
        // The default aim's series is cached in chartData and rebuilt only when chartDirty is set.
        // Every other aim is recomputed on each call.
        if (selectedAim.equals(defaultAim)) {
            if (chartDirty) {
                chartData = AimCalculator.buildSeries(store, 0L, 0L,
                        defaultAim.keyString());
                chartDirty = false;
            }
            data = chartData;
        } else {
            data = AimCalculator.buildSeries(store, 0L, 0L,
                    selectedAim.keyString());
        }
        // Without a time row there is nothing to list, and the table stays empty.
        if (data == null || data[0] == null) {
            return;
        }

        history = data;
        int cnt = data[0].length;
        String[][] items = null;
        int jj = 0;
        if (cnt > 0) {
            items = new String[cnt][2];
            for (int i = 0; i < cnt; i++) {
                // Rows are filled in reverse: with cnt = 5, row 0 shows data index 4 and row 4
                // shows index 0.
                jj = cnt - i - 1;
                items[i][0] = LocaleFormat.formatDate(new java.util.Date((long) data[0][jj]));
                items[i][1] = LocaleFormat.formatNumber(data[1][jj], 0);
            }
        }
        assetTable.setCells(items);
        showSeriesTable(assetTable, data[0], true, true);
        long date = startDate.getTime();
        // Starting from startDate, the date is first capped at the setup row's DateTo and then
        // raised to its Date. This keeps it inside that row's range. For example, a range from
        // March to June with startDate in August gives June.
        if (rowId != -1) {
            Ledger table2 = (Ledger) store.tables.openTable("AimSetup");
            table2.sortBy("Date", false);
            // find dates range
            if (rowId < table2.size()) {
                DocumentRecord desc = (DocumentRecord) table2.rowAt(rowId);
                long fd = desc.getLong("DateTo");
                if (fd < date) {
                    date = fd;
                }
                fd = desc.getLong("Date");
                if (fd > date) {
                    date = fd;
                }
            }
        }
        // The table lists newest first, so data index i appears at row cnt-i-1. The first point on
        // or after the chosen date is selected.
        for (int i = 0; i < cnt; i++) {
            if ((long) data[0][i] >= date) {
                assetTable.selectRow(0, (i == 0) ? cnt - 1 : cnt - i - 1);
                break;
            }
        }
        setCommandPresent(aimDetail, chartCommand, cnt > 0);
        // Editing is offered only when the history has at least two points.
        setCommandPresent(aimDetail, editCommand, cnt > 1);
        aimDetail.setTitle(selectedAim.getString("Name"));
    }

    /**
     * Shows the chart when it holds data; otherwise shows a message that returns to the current
     * screen.
     */
    private void showChartOrError() {
        if (!chartCanvas.isEmpty()) {
            showScreen(null, chartCanvas);
        } else {
            showMessage(27, 41, 91, currentScreen);
        }
    }

    private boolean showMessage(int headingKey, int msgKey, int btnKey,
            Displayable from) {
        showMessage(LocaleFormat.getDayLabel(27), LocaleFormat.getDayLabel(41), btnKey == -1 ? ""
                : LocaleFormat.getDayLabel(btnKey), from);
        return false;
    }

    private boolean showChart() {
        if (selectedAim == null) {
            return showMessage(27, 41, 92, currentScreen);
        }
        double[][] data;
        if (selectedAim.equals(defaultAim)) {
            if (chartDirty) {
                chartData = AimCalculator.buildSeries(store, 0L, 0L,
                        defaultAim.keyString());
                chartDirty = false;
            }
            data = chartData;
        } else {
            data = AimCalculator.buildSeries(store, 0L, 0L,
                    selectedAim.keyString());
        }

        // A chart needs both a time row and a value row.
        if (data == null || data.length < 2) {
            return showMessage(27, 41, 91, currentScreen);
        }
        String lbl = selectedAim.getString("Name");
        Series[] series = new Series[2];
        series[0] = new Series("Time", LocaleFormat.getDayLabel(31),
                LocaleFormat.getDayLabel(74), 0, data[0]);
        series[1] = new Series("Aim Value", LocaleFormat.currencySymbol,
                lbl, 0, data[1]);
        if (chartCanvas == null) {
            chartCanvas = new ChartCanvas(this, settings);
        }
        chartCanvas.clearData();
        // The chart is given currentScreen as the screen to return to.
        chartCanvas.setData(currentScreen, series, lbl, startDate);
        return true;
    }

    private boolean showAllCharts() {
        if (chartCanvas == null) {
            chartCanvas = new ChartCanvas(this, settings);
        }
        chartCanvas.clearData();
        double[][] data;
        // selectedAim is overwritten on each pass, so after this method it holds the last aim in
        // the list. Aims whose series comes back null add no batch.
        for (int i = 0; i < aimAccounts.size(); i++) {
            selectedAim = (ReferenceRecord) aimAccounts.rowAt(i);
            if (selectedAim.equals(defaultAim)) {
                if (chartDirty) {
                    chartData = AimCalculator.buildSeries(store, 0L, 0L, defaultAim.keyString());
                    chartDirty = false;
                }
                data = chartData;
            } else {
                data = AimCalculator.buildSeries(store, 0L, 0L, selectedAim.keyString());
            }
            if (data == null) {
                continue;
            }
            String lbl = selectedAim.getString("Name");
            Series[] series = new Series[2];
            series[0] = new Series("Time", LocaleFormat.getDayLabel(31),
                    LocaleFormat.getDayLabel(74), 0, data[0]);
            series[1] = new Series("Aim Value", LocaleFormat.currencySymbol,
                    lbl, 0, data[1]);
            chartCanvas.addSeries(series);
        }
        chartCanvas.mergeBatches(currentScreen, LocaleFormat.getDayLabel(181), startDate);
        return true;
    }

    /**
     * Converts the first long[][] of the vector into a three-row double array.
     */
    private static double[][] toDoubleSeries(Vector v) {
        // A null vector gives null. Otherwise the vector's first element must be a long[][] whose
        // rows 0, 2 and 11 each have at least as many entries as row 0.
        if (v == null) {
            return null;
        }
        long[][] tmp = (long[][]) v.elementAt(0);
        int sz = tmp[0].length;
        double[][] a = new double[3][sz];
        for (int i = 0; i < sz; i++) {
            a[0][i] = tmp[0][i];
            a[1][i] = tmp[11][i];
            a[2][i] = tmp[2][i];
        }
        return a;
    }

    private boolean showEstimateChart(boolean withProjection,
            boolean include, long stopTime) {
        if (chartCanvas == null) {
            chartCanvas = new ChartCanvas(this, settings);
        }
        chartCanvas.clearData();
        Series[] series = null;
        // The default aim's series is drawn only when requested and already computed. It is added
        // first so that it occupies batch 0.
        if (include && defaultAim != null && chartData != null) {
            series = new Series[2];
            series[0] = new Series("Time", LocaleFormat.getDayLabel(31),
                    LocaleFormat.getDayLabel(74), 0, chartData[0]);
            series[1] = new Series("Aim Value", LocaleFormat.currencySymbol,
                    defaultAim.getString("Name"), 0, chartData[1]);
            series[1].color = ChartCanvas.palette[0];
            chartCanvas.addSeries(series);
        }
        showDebtChart(true);
        if (withProjection) {
            if (estimatedSeries != null) {
                Series[] estimated = new Series[2];
                estimated[0] = new Series("Time", LocaleFormat.getDayLabel(31),
                        LocaleFormat.getDayLabel(74), 0, estimatedSeries[0]);
                estimated[1] = new Series("Estimated", LocaleFormat.currencySymbol,
                        LocaleFormat.getDayLabel(15), 1, estimatedSeries[1]);
                estimated[1].color = ChartCanvas.palette[2];
                chartCanvas.addSeries(estimated);
            }
        }
        // The default aim's batch was added first and sits at index 0, so the loop from 1 pushes
        // the cut-off date to the latest end time of every other batch, never below stopTime.
        if (include && series != null) {
            long date;
            // Zero means no stop time was given, and startDate is used instead.
            if (stopTime == 0) {
                stopTime = startDate.getTime();
            }
            date = stopTime;
            long x;
            Vector serials = chartCanvas.getBatches();
            for (int i = 1; i < serials.size(); i++) {
                double[] batchTimes = ((Series[]) serials.elementAt(i))[0].values;
                x = (long) batchTimes[batchTimes.length - 1];
                if (x > date) {
                    date = x;
                }
            }
            if (date > 0) {
                // A date inside a month is moved to the first instant of the next month
                // (endOfMonth plus 1 ms). A date already at the start of a month is kept.
                if (date > LocaleFormat.startOfMonth(date)) {
                    date = LocaleFormat.endOfMonth(date) + 1;
                }
                // After the loop, i is the number of leading points whose time is not past the
                // cut-off. The array is shortened only when at least one point lies beyond it.
                int i = 0;
                double[] values;
                for (values = series[0].values; i < values.length; i++) {
                    if ((long) values[i] > date) {
                        break;
                    }
                }
                if (i < values.length) {
                    double[] vali = new double[i];
                    System.arraycopy(series[0].values, 0, vali, 0, i);
                    series[0].values = vali;
                }
            }
        }
        chartCanvas.mergeBatches(currentScreen, LocaleFormat.getDayLabel(64), startDate);
        return true;
    }
}

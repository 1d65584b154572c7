package Home;

import java.util.Date;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AppDatabase;
import unnamed.LocaleFormat;
import unnamed.DocumentRecord;
import unnamed.ReferenceRecord;
import unnamed.ReferenceSet;
import unnamed.RegisterRow;
import unnamed.RateTable;
import unnamed.Ledger;
import unnamed.Series;
import unnamed.ChartCanvas;
import unnamed.EventHandler;
import unnamed.ItemSpec;
import unnamed.TableItem;
import unnamed.Settings;
import unnamed.Screen;
import unnamed.BackupWriter;
import unnamed.FileInfoUpdater;
import unnamed.BackupReader;
import unnamed.StateFactory;
import unnamed.RecordRow;
import unnamed.RecordTable;

public class HomeMIDlet extends MIDlet implements CommandListener, ItemCommandListener, ItemStateListener {
    private boolean busy = false;
    private AppDatabase store;
    private boolean autoSave = true;
    private static final String[] assetTypes = {"Cash", "Bank", "Depo", "Stock", "Bonds", "Funds", "Real Estate",
            "Own Business", "Debts"};
    private static final int fieldWidth = ChartCanvas.palette[1];
    private Settings settings;
    private ReferenceSet aimRoot;
    private ReferenceSet currencyList;
    private Ledger assetTable2;
    private ReferenceRecord currentAccount;
    private RegisterRow activeIO;
    private ReferenceRecord selectedAim;
    private Vector entries;
    private boolean editing;
    private boolean balanceDirty2;
    private boolean chartDirty;
    private boolean dataChanged;
    private double[][] history;
    private Date startDate;
    private int[] stopFlags = {0, 0};
    public Display display;
    private Alert alert;
    private ChartCanvas chart;
    private Displayable currentScreen;
    private Item focusItem;
    private Form detailForm;
    private Form restoreForm;
    private ChoiceGroup typeChoice;
    private ChoiceGroup suffixChoice;
    private ChoiceGroup periodChoice;
    private ChoiceGroup targetChoice;
    private ChoiceGroup assetChoice;
    private ChoiceGroup aimChoice;
    private ChoiceGroup sortChoice;
    private ChoiceGroup viewChoice;
    private ChoiceGroup filterChoice;
    private ChoiceGroup currencyChoice;
    private StringItem pathItem;
    private DateField entryDateField;
    private TextField amountField3;
    private Form periodForm;
    private DateField fromDateField;
    private DateField toDateField;
    private StringItem aimItem;
    private TextField nameField2;
    private TextField noteField;
    private TextField quantityField;
    private TextField priceField;
    private Form credentialsForm;
    private TextField customerField;
    private TextField codeField;
    private TextField amountField;
    private DateField dueDateField;
    private Screen mainScreen;
    private Screen aimDetail;
    private Screen scheduleScreen;
    private TableItem mainTable;
    private TableItem aimTable;
    private TableItem scheduleTable;
    private TableItem groupTable;
    private TableItem detailList;
    private Gauge progressGauge;
    private StringItem balanceItem;
    private StringItem countLabel;
    private StringItem averageLabel;
    private StringItem netItem;
    private TextField fileNameField2;
    private FileConnection fileConnection;
    private EventHandler exporter;
    private ChoiceGroup accountChoice;
    private Command editCommand;
    private Command okCommand;
    private Command backCommand3;
    private Command calculateCommand;
    private Command exitCommand;
    private Command cancelCommand;
    private Command applyCommand3;
    private Command acceptCommand;
    private Command newFileCommand;
    private Command stopCommand;
    private Command refreshCommand2;
    private Command copyCommand;
    private Command openCommand;
    private Command exportCommand;

    // Shifts entries of the asset that fall inside an aim period to the start of the next period.
    private void updateAssetTotals(String assetName, long fromDate, long toDate) {
        boolean hasNewTotals = false;

        int aimStep = store.getInt("AimStep");

        // The shared filter is cleared first, so conditions from earlier queries don't narrow this
        // selection.
        Ledger totalsMap = this.assetTable2;
        ((RateTable) totalsMap).filter.clear();

        ((RateTable) totalsMap).filter.addCondition("Asset", assetName, 1);
        ((RateTable) totalsMap).filter.addColumnCondition(0, new Long(fromDate), 4);
        ((RateTable) totalsMap).filter.addColumnCondition(0, new Long(LocaleFormat.periodEnd(toDate, aimStep) + 1L), 5);
        Vector indexes;

        // A null or empty selection leaves the data and both dirty flags untouched.
        if ((indexes = ((RateTable) totalsMap).filter.select()) != null && indexes.size() > 0) {

            Vector aimList = new Vector();
            Vector dateList = new Vector();
            RegisterRow rhs = (RegisterRow) ((RateTable) totalsMap).getRow();
            int index;

            for (index = 0; index < indexes.size(); index++) {

                rhs.loadRecord((Integer) indexes.elementAt(index));

                long entryDate;
                long aimDate = LocaleFormat.periodStart(entryDate = rhs.getLongAt(0), aimStep);
                // The key is the entry's own date when it already sits on a period start.
                // Otherwise it is the next period's start, since periodEnd returns the period's
                // last instant and adding 1 crosses into the next period.
                long dateKey = entryDate == aimDate ? aimDate : (LocaleFormat.periodEnd(entryDate, aimStep) + 1L);

                int dateIndex;
                Long keyValue = new Long(dateKey);

                // Only the first entry seen for each key is recorded, together with its original
                // date. aimList and dateList stay index-aligned.
                if ((dateIndex = aimList.indexOf(keyValue)) == -1) {

                    aimList.addElement(keyValue);
                    dateList.addElement(new Long(entryDate));
                }

                if (entryDate != aimDate) {

                    // An entry moves when it is the first one for its key, or when it is later
                    // than the first entry recorded for that key.
                    if (dateIndex == -1 || entryDate > ((Long) dateList.elementAt(dateIndex))) {

                        rhs.setValueAt(0, keyValue);
                        totalsMap.save(rhs);
                    }

                    hasNewTotals = rhs.isModified() || hasNewTotals;
                }
            }
        }

        // The flags are only ever raised here and never cleared, so earlier changes are not lost.
        this.chartDirty = this.chartDirty || hasNewTotals;
        this.dataChanged = this.dataChanged || hasNewTotals;
    }

    private void showDateForm() {

        if (this.periodForm == null) {

            aimItem = new StringItem("", "");
            fromDateField = new DateField(LocaleFormat.getText(52), DateField.DATE);
            toDateField = new DateField(LocaleFormat.getText(53), DateField.DATE);

            periodForm = new Form(LocaleFormat.getText(109),
                    new Item[] {aimItem, fromDateField, toDateField});

            calculateCommand = new Command(LocaleFormat.getText(110),
                    Command.ITEM, 10);
            periodForm.addCommand(backCommand3);
            periodForm.addCommand(calculateCommand);

            periodForm.setCommandListener(this);
        }

        // With no account selected, the form shows a generic label and text in place of an account
        // name.
        if (this.currentAccount == null) {

            aimItem.setLabel(LocaleFormat.getText(10));
            aimItem.setText(LocaleFormat.getText(192));
        } else {

            // The label text id is offset by the selected group row, so each group row has its own
            // label.
            aimItem.setLabel(
                    LocaleFormat.getText(this.groupTable.getSelectedRow() + 95));

            aimItem.setText(this.currentAccount.getString("Name"));
        }

        // The end date is the last millisecond of the start date's day: the next day's start minus
        // 1.
        Date endDate = new Date(
                LocaleFormat.nextDayStart(this.startDate.getTime()) - 1L);

        toDateField.setDate(endDate);

        fromDateField.setDate(LocaleFormat.rangeStart(endDate));

        this.focusItem = fromDateField;

        showScreen(null, periodForm);
    }

    private void showAimFormula() {
        if (selectedAim == null || history == null) {
            return;
        }

        int selectedRow;

        if ((selectedRow = aimTable.getSelectedRow()) == -1) {
            return;
        }

        // This guards against a table row that has no matching history column.
        if (selectedRow >= history[0].length) {
            return;
        }

        // The table lists history newest first, so row 0 maps to the last column. With 5 columns,
        // row 0 gives index 4 and row 4 gives index 0.
        int rowIndex = (history[0].length - selectedRow) - 1;
        long historyDate = (long) history[0][rowIndex];

        RecordRow aimSelected = null;

        String aimName = selectedAim.getKey();
        RecordTable aimStatus;

        (aimStatus = (StateFactory) store.tables.getTable("AimSetup")).sortBy("Date", true);

        // Latest setup of this aim dated up to the row's date; falls back to the next record if it belongs to this aim
        int count = aimStatus.getCount();
        for (int i = 0; i < count; i++) {
            DocumentRecord record;

            if ((record = (DocumentRecord) aimStatus.getRecord(i)).getLong("Date") > historyDate) {

                if (aimSelected == null && record.getString("Aim").equals(aimName)) {
                    aimSelected = record;
                }
                break;
            }

            if (record.getString("Aim").equals(aimName)) {
                aimSelected = record;
            }
        }

        if (aimSelected == null) {
            return;
        }

        int aimTarget;

        // Only targets 0, 1 and 2 have a formula view. Other values show nothing.
        if ((aimTarget = aimSelected.getInt("Target")) >= 0 && aimTarget <= 2) {

            long sum = aimSelected.getLong("Sum");

            StringBuffer text = new StringBuffer();
            text.append("\nS[").append(Integer.toString(rowIndex + 1)).append("] = ").append(LocaleFormat.formatNumber(history[1][rowIndex], 0)).append(LocaleFormat.getText(111)).append(LocaleFormat.formatDate(history[0][rowIndex]));
            text.append("\nS(n) = S0*(1+(n-1)*I)");
            text.append("\nS0 = (M-B)*r/((1+r)^P-1)");

            String[][] rows = new String[9 + (aimTarget == 1 ? 1 : 0)][2];

            int rowIdx;
            (rows[rowIdx = 0])[0] = "S[" + (rowIndex + 1) + "] =";

            (rows[rowIdx])[1] = LocaleFormat.formatNumber(history[1][rowIndex], 0);

            rowIdx++;
            (rows[rowIdx])[0] = LocaleFormat.getText(74);

            (rows[rowIdx])[1] = LocaleFormat.formatDate(history[0][rowIndex]);

            rowIdx++;
            (rows[rowIdx])[0] = "S(n) =";

            (rows[rowIdx])[1] = "S0*(1+(n-1)*I)";

            rowIdx++;

            (rows[rowIdx])[0] = "S0 =";

            (rows[rowIdx])[1] = "(M-B)*r/((1+r)^P-1)";

            rowIdx++;

            if (aimTarget == 0) {

                (rows[rowIdx])[0] = "M =";

                (rows[rowIdx])[1] = LocaleFormat.formatNumber(sum, 0) + LocaleFormat.getText(111) + LocaleFormat.formatDate(aimSelected.getLong("DateTo"));

                rowIdx++;
            } else if (aimTarget == 1) {

                (rows[rowIdx])[0] = "M -";

                (rows[rowIdx])[1] = LocaleFormat.getText(113) + " " + LocaleFormat.formatNumber(sum, 0) + LocaleFormat.getText(111) + LocaleFormat.formatDate(aimSelected.getLong("DateTo"));

                rowIdx++;

                (rows[rowIdx])[0] = "M =";

                (rows[rowIdx])[1] = LocaleFormat.formatNumber(history[1][history[1].length - 1], 0);
                rowIdx++;
            } else if (aimTarget == 2) {

                (rows[rowIdx])[0] = "M =";

                (rows[rowIdx])[1] = "B*(100" + (sum >= 0L ? "+" : "") + LocaleFormat.formatNumber(sum, 0) + ")%";
                rowIdx++;
            }

            // B is the first history column: the value and date the schedule starts from.
            text.append("\nB = ").append(LocaleFormat.formatNumber(history[1][0], 0)).append(LocaleFormat.getText(111)).append(LocaleFormat.formatDate(history[0][0]));

            text.append("\nr = I/100/P");

            text.append("\nI = % ").append(LocaleFormat.getText(44));

            text.append("\nP = ").append(LocaleFormat.getText(114));

            (rows[rowIdx])[0] = "B =";

            (rows[rowIdx])[1] = LocaleFormat.formatNumber(history[1][0], 0) + LocaleFormat.getText(111) + LocaleFormat.formatDate(history[0][0]);

            rowIdx++;
            (rows[rowIdx])[0] = "r =";
            (rows[rowIdx])[1] = "I/100/P";
            rowIdx++;
            (rows[rowIdx])[0] = "I =";
            (rows[rowIdx])[1] = "% " + LocaleFormat.getText(44);

            rowIdx++;
            (rows[rowIdx])[0] = "P =";
            (rows[rowIdx])[1] = LocaleFormat.getText(114);

            detailList.setHeaderVisible(false);
            detailList.setRows(rows);
            // The title text id is offset by the target, so each target type gets its own title.
            showDetails(LocaleFormat.getText(aimTarget + 61), detailList, aimDetail);
        }
    }

    /**
     * Two field groups share these commands. Quantity and price feed amountField, while nameField2
     * and noteField feed amountField3.
     */
    public void commandAction(Command command, Item item) {
        if (item == quantityField) {
            if (command == applyCommand3) {
                computeTotal(amountField, quantityField, priceField);
            } else if (command == acceptCommand) {
                // The accept command fills the field from the asset's recorded history as of the
                // due date.
                fillFieldAtDate(quantityField, "Quantity", dueDateField);
            }
        }
        else if (item == priceField) {
            if (command == applyCommand3) {
                computeTotal(amountField, quantityField, priceField);
            } else if (command == acceptCommand) {
                fillFieldAtDate(priceField, "Price", dueDateField);
            }
        }
        else if (item == nameField2) {
            if (command == applyCommand3) {
                computeTotal(amountField3, nameField2, noteField);
            }
        }
        else if (item == noteField) {
            if (command == applyCommand3) {
                computeTotal(amountField3, nameField2, noteField);
            }
        }
    }

    public void itemStateChanged(Item item) {
        if (item == accountChoice) {

            int rowIndex;
            RecordRow aimIo;

            if ((rowIndex = accountChoice.getSelectedIndex()) == -1) {
                return;
            }

            // The choice index is used directly as a record index into currencyList, so the choice
            // entries must stay in the same order as the records.
            if ((aimIo = ((RecordTable) currencyList).getRecord(rowIndex)) == null) {
                return;
            }

            String initSign = aimIo.getString("Sign");

            noteField.setLabel(new StringBuffer().append(LocaleFormat.getText(118))
                                                 .append(" ")
                                                 .append(initSign).toString());

            amountField3.setLabel(new StringBuffer().append(LocaleFormat.getText(182))
                                                    .append(" ")
                                                    .append(initSign).toString());
        }
        else if (((item != noteField) && (item != nameField2))) {
            if (((item == priceField) || (item == quantityField))) {
                computeTotal(amountField, quantityField, priceField);
            } else if (item == currencyChoice) {

                int rowIndex;
                RecordRow aimIo;

                if ((rowIndex = currencyChoice.getSelectedIndex()) == -1) {
                    return;
                }

                if ((aimIo = ((RecordTable) currencyList).getRecord(rowIndex)) == null) {
                    return;
                }

                String initSign = aimIo.getString("Sign");
                amountField.setLabel(new StringBuffer().append(LocaleFormat.getText(182))
                                                       .append(" ")
                                                       .append(initSign).toString());
            }
        }
        else {
            computeTotal(amountField3, nameField2, noteField);
        }
    }

    /**
     * Text that is not a number counts as 0. When either factor is 0, the amount keeps its
     * previous text rather than being cleared.
     */
    private static void computeTotal(TextField amountField, TextField quantityField, TextField priceField) {
        int quantity = 0;

        try {
            quantity = Integer.parseInt(quantityField.getString());
        } catch (NumberFormatException ex) {
        }

        float price = 0.0F;

        try {
            price = Float.parseFloat(priceField.getString());
        } catch (NumberFormatException ex) {
        }

        if ((quantity != 0) && (price != 0.0F)) {
            // The product is truncated toward zero. For example, 3 × 2.5 gives 7.5, which is
            // stored as 7.
            amountField.setString(String.valueOf((long) (quantity * price)));
        }
    }

    // Fills the field with the last value of the current asset recorded before the chosen date.
    private void fillFieldAtDate(TextField targetField, String fieldName, DateField dateChooser) {
        Ledger assetTable = assetTable2;

        if (currentAccount == null || assetTable == null) {
            return;
        }

        ((RecordTable) assetTable).sortByColumn(0, false);

        ((RateTable) assetTable).filter.clear();

        ((RateTable) assetTable).filter.addCondition("Asset", currentAccount.getKey(), 1);
        Vector indexList;

        // When the asset has no entries, the target field is left unchanged.
        if ((indexList = ((RateTable) assetTable).filter.select()) != null && !indexList.isEmpty()) {

            Object lastValue = null;

            // The chosen date is cut to its day start, so entries on the chosen day itself count
            // as "on or after" and are excluded.
            long chosenDate = LocaleFormat.dayStart(dateChooser.getDate().getTime());

            RecordRow entryRow = ((RateTable) assetTable).getRow();

            int recordCount = indexList.size();
            int posIndex;

            // The indexes are walked from last to first, and the walk stops at the first entry
            // dated on or after the chosen day. The value kept is that of the last entry visited
            // before the stop.
            for (posIndex = 0; posIndex < recordCount; posIndex++) {

                entryRow.loadRecord(
                        (Integer) indexList.elementAt(recordCount - posIndex - 1));

                if (entryRow.getLongAt(0) >= chosenDate) {

                    break;
                }

                lastValue = entryRow.getObject(fieldName);
            }

            // When no entry precedes the chosen day, the field is set to "0".
            targetField.setString(
                    lastValue == null ? "0" : String.valueOf(lastValue));
        }
    }

    private void showAimSchedule() {

        HomeMIDlet midlet = this;

        // The schedule screen and its table are built once and reused on later calls.
        if (scheduleScreen == null) {

            scheduleScreen = new Screen(LocaleFormat.getText(122));

            scheduleScreen.addCommand(backCommand3);
            scheduleScreen.addCommand(editCommand);

            scheduleScreen.setCommandListener(this);

            scheduleTable = new TableItem(scheduleScreen, this, settings);

            ItemSpec[] specs;

            (specs = new ItemSpec[2])[0] = new ItemSpec(LocaleFormat.getText(74), 20, 36);

            (specs[0]).highlighted = true;

            specs[1] = new ItemSpec(LocaleFormat.getText(182), 20, 40);

            specs[1].width = fieldWidth;

            (specs[1]).maxWidth = 40;

            scheduleTable.setColumns(specs);

            scheduleTable.showGrid = false;

            scheduleTable.wrapText = false;

            scheduleTable.selectable = true;

            scheduleTable.setHeaderVisible(true);

            // Both listed keys are mapped to the back command.
            scheduleTable.setKeyCommands(new int[] {2, 8},
                    new Command[] {backCommand3, backCommand3});

            scheduleScreen.append(scheduleTable);
        }

        // The old rows are cleared first, so the table is empty rather than stale if the chart
        // yields no series.
        scheduleTable.setRows((String[][]) null);

        if (chart == null) {

            chart = new ChartCanvas(this, settings);
        }

        chart.reset();

        // The debt chart mode is set before the source and build calls, which read it.
        midlet.showDebtChart(true);

        midlet.chart.setSource(scheduleScreen, LocaleFormat.getText(122), startDate);

        midlet.chart.build(true);

        Series[] dsc;

        if ((dsc = midlet.chart.getSeries()) == null) {
            return;
        }

        double[] money;
        double[] aims;

        (dsc[1]).color = ChartCanvas.palette[1];
        // The values of series 0 are formatted as dates and those of series 1 as amounts. Both
        // arrays are indexed by the same period.
        money = (dsc[0]).values;
        aims = (dsc[1]).values;

        int length;
        String[][] rows = null;

        // Newest period first
        if ((length = money.length) > 0) {

            rows = new String[length][2];

            int startIdx;

            for (startIdx = ((length) - 1); startIdx >= 0; startIdx--) {

                (rows[length - startIdx - 1])[0] = LocaleFormat.formatDate(money[startIdx]);

                (rows[length - startIdx - 1])[1] = LocaleFormat.formatNumber(aims[startIdx], 0);
            }
        }

        scheduleTable.setRows(rows);
    }

    private void refreshMainForm() {
        settings.titleStyle.color =
        settings.headerStyle.color =
        settings.cellStyle.color = 33755;

        // The stored FontSize is passed to Font.getFont as the size. It must be one of the
        // Font.SIZE_* constants, or getFont throws IllegalArgumentException.
        Font dataFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, store.getInt("FontSize"));
        settings.headerStyle.setFont(dataFont);
        settings.cellStyle.setFont(dataFont);

        // The first item of the main screen is replaced by the table, so the table must stay the
        // form's first item.
        mainScreen.delete(0);
        ((Form) mainScreen).append(mainTable);
    }

    private void showCredentials() {
        if (credentialsForm == null) {
            HomeMIDlet midlet = this;

            customerField = new TextField("Customer/Device UI", "", 50, TextField.ANY);

            codeField = new TextField("Registration code", "", 5, TextField.NUMERIC);

            credentialsForm = new Form(LocaleFormat.getText(193), new Item[] {customerField, codeField});

            midlet.credentialsForm.addCommand(midlet.okCommand);

            (midlet.credentialsForm).addCommand(midlet.backCommand3);

            midlet.credentialsForm.setCommandListener(midlet);
        }

        // The stored customer id is reloaded each time the form opens, so unsaved edits from an
        // earlier visit are discarded.
        customerField.setString(store.getString("CDUI"));
        showScreen(null, credentialsForm);
    }

    private boolean submitRegistration() {
        store.setString("CDUI", customerField.getString());

        String regcode = codeField.getString().trim();
        // Left-pad the code with zeros to five digits
        regcode = new StringBuffer().append("00000".substring(regcode.length())).append(regcode).toString();

        if (!store.isValidRegCode(regcode)) {
            // On an invalid code, the alert returns to the credentials form and nothing is stored
            // beyond CDUI.
            showScreen(new Alert(new StringBuffer().append("Invalid registration code ").append(regcode).toString()), credentialsForm);
            return false;
        }

        // On success, the code is saved and the cancel command is removed from the main screen.
        store.setString("regc", regcode);
        mainScreen.removeCommand(cancelCommand);
        alert = null;
        return true;
    }

    private void showSelectedRow(TableItem sourceList, Form form) {
        if (chart == null) {
            return;
        }

        int row = sourceList.getSelectedRow();

        if (row == -1) {
            return;
        }

        ItemSpec[] specs = sourceList.getColumns();
        // Each row must hold at least as many values as there are columns.
        String[] values = sourceList.getRows()[row];
        String[][] info = new String[specs.length][2];

        for (int columnIndex = 0; columnIndex < specs.length; columnIndex++) {
            info[columnIndex][0] = specs[columnIndex].title;
            info[columnIndex][1] = values[columnIndex];
        }

        detailList.setHeaderVisible(false);
        detailList.setRows(info);
        showDetails(LocaleFormat.getText(138), detailList, form);
    }

    private void startExport() {

        // Both a chosen folder and a file name are required. Otherwise the call does nothing.
        if (pathItem.getText().equals("")
                || fileNameField2.getString().equals("")) {
            return;
        }

        String fileName = fileNameField2.getString();

        boolean[] selected = new boolean[1];

        // The flags array has length 1 because the suffix choice holds exactly one option.
        suffixChoice.getSelectedFlags(selected);

        boolean singleFile = selected[0];

        int nameLen = fileName.length();

        // Drop an earlier six-digit date suffix before appending the current one
        if (singleFile && nameLen >= 6) {
            boolean remove = false;

            // The check covers the last six characters, with 48 to 57 being '0' to '9'. For
            // example, "Aimiya123456" is cut back to "Aimiya" before the new suffix is added.
            for (int i = nameLen - 1; i > nameLen - 7; i--) {
                if (fileName.charAt(i) < 48 || fileName.charAt(i) > 57) {
                    remove = true;
                    break;
                }
            }

            if (!remove) {
                fileName = fileName.substring(0, nameLen - 6);
            }

            singleFile = true;
        }

        if (singleFile) {
            fileName = new StringBuffer().append(fileName).append(suffixChoice.getString(0)).toString();
        }

        fileName = new StringBuffer().append(fileName).append(".dat").toString();
        // The folder text is joined to the name without a separator, so it must already end with
        // one.
        String filePath = new StringBuffer().append(pathItem.getText()).append(fileName).toString();

        progressGauge.setValue(0);

        progressGauge.setLabel(LocaleFormat.getText(148));

        // The gauge's index in the form is passed to the writer thread.
        int progressIndex = detailForm.append(progressGauge);

        // While the export runs, the stop command is shown and back and new-file are hidden.
        setCommandPresent(detailForm, stopCommand, true);
        setCommandPresent(detailForm, backCommand3, false);
        setCommandPresent(detailForm, newFileCommand, false);

        // Slot 0 of stopFlags is reset before the thread starts, so the new run begins with no
        // stop request.
        stopFlags[0] = 0;

        // editing stays true while the background task runs. showExportForm and showSummaryForm
        // set it back to false.
        editing = true;
        BackupWriter task = new BackupWriter(
                this, filePath, progressIndex);

        new Thread(task).start();
    }

    private void showExportForm() {
        HomeMIDlet midlet = this;
        // The form and its commands are built once. The gauge and the command states are refreshed
        // on every call.
        if (detailForm == null) {

            pathItem = new StringItem(LocaleFormat.getText(146), "");

            suffixChoice = new ChoiceGroup(LocaleFormat.getText(166), Choice.MULTIPLE, new String[] {
                        LocaleFormat.formatDateStamp(new Date()).substring(2)}, null);

            suffixChoice.setSelectedIndex(0, true);

            midlet.fileNameField2 = new TextField(LocaleFormat.getText(158), "Aimiya", 20, TextField.URL);

            midlet.detailForm = new Form(LocaleFormat.getText(145),
                    new Item[] {midlet.fileNameField2, suffixChoice, pathItem});

            copyCommand = new Command(LocaleFormat.getText(165),
                    Command.ITEM, 10);
            midlet.newFileCommand = new Command(LocaleFormat.getText(145),
                    Command.SCREEN, 20);

            midlet.detailForm.addCommand(midlet.backCommand3);
            midlet.detailForm.addCommand(copyCommand);

            midlet.detailForm.addCommand(midlet.exitCommand);
            midlet.detailForm.setCommandListener(midlet);
        }

        midlet.progressGauge = new Gauge(LocaleFormat.getText(157), false,
                100, 0);

        midlet.editing = false;

        // The new-file command is offered only once a folder has been chosen.
        if (pathItem.getText().equals("")) {
            setCommandPresent(detailForm, newFileCommand, false);
        } else {
            setCommandPresent(detailForm, newFileCommand, true);
        }
    }

    private void showSummaryForm() {
        HomeMIDlet midlet = this;
        if (restoreForm == null) {

            midlet.balanceItem = new StringItem(LocaleFormat.getText(158), "");

            midlet.countLabel = new StringItem(LocaleFormat.getText(159), "");

            midlet.averageLabel = new StringItem(LocaleFormat.getText(160), "");

            midlet.netItem = new StringItem(LocaleFormat.getText(161), "");

            midlet.restoreForm = new Form(LocaleFormat.getText(154),
                    new Item[] {midlet.balanceItem, midlet.countLabel, midlet.averageLabel, midlet.netItem});

            midlet.refreshCommand2 = new Command(LocaleFormat.getText(155),
                    Command.ITEM, 10);
            midlet.exportCommand = new Command(LocaleFormat.getText(156),
                    Command.SCREEN, 20);
            midlet.openCommand = new Command(LocaleFormat.getText(154),
                    Command.SCREEN, 30);

            midlet.restoreForm.addCommand(midlet.backCommand3);

            midlet.restoreForm.addCommand(midlet.refreshCommand2);
            midlet.restoreForm.addCommand(midlet.openCommand);
            midlet.restoreForm.addCommand(midlet.exportCommand);
            midlet.restoreForm.addCommand(midlet.exitCommand);
            midlet.restoreForm.setCommandListener(midlet);
        }

        midlet.progressGauge = new Gauge(LocaleFormat.getText(157), false,
                100, 0);

        editing = false;

        // Export and open are offered only when a file connection is held.
        boolean backupExists = fileConnection != null;

        setCommandPresent(restoreForm, exportCommand, backupExists);

        setCommandPresent(restoreForm, openCommand, backupExists);

        // The text placeholders are reset before the info thread is started, which happens only
        // when a file connection is held.
        balanceItem.setText("< ? >");
        countLabel.setText("");
        averageLabel.setText("");
        netItem.setText("");

        if (backupExists) {

            new Thread(new FileInfoUpdater(this)).start();
        }
    }

    private EventHandler getFileBrowser() {
        if (exporter == null) {
            HomeMIDlet midlet = this;

            midlet.exporter = new EventHandler(Display.getDisplay(this));

            exporter.setCommandListener(this);

            exporter.addCommand(EventHandler.selectCommand);

            exporter.addCommand(backCommand3);
        }

        return exporter;
    }

    private void showFileBrowser() {
        getFileBrowser();
        exporter.setTitle(LocaleFormat.getText(154));
        exporter.showFiles("dat");
        currentScreen = restoreForm;
        showScreen(null, exporter);
    }

    private void startTask(boolean isExport) {
        // The file browser must already exist, since it holds the file to act on.
        if (exporter == null) {
            return;
        }

        progressGauge.setValue(0);

        // The label text depends on the direction of the task.
        progressGauge.setLabel(LocaleFormat.getText(isExport ? 157 : 162));

        restoreForm.append(progressGauge);

        // While the task runs, only the stop command stays available on the form.
        setCommandPresent(restoreForm, stopCommand, true);

        setCommandPresent(restoreForm, backCommand3, false);
        setCommandPresent(restoreForm, refreshCommand2, false);
        setCommandPresent(restoreForm, exportCommand, false);
        setCommandPresent(restoreForm, openCommand, false);
        setCommandPresent(restoreForm, exitCommand, false);

        // Slot 0 of stopFlags is reset before the thread starts, so the new task begins with no
        // stop request.
        stopFlags[0] = 0;

        editing = true;
        BackupReader task = new BackupReader(this, isExport);

        new Thread(task).start();
    }

    private String getEnabledFlag() {
        return autoSave ? "1" : "";
    }
}

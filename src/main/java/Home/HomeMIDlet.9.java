package Home;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AppDatabase;
import unnamed.ChartCanvas;
import unnamed.Config;
import unnamed.EventHandler;
import unnamed.ItemSpec;
import unnamed.Ledger;
import unnamed.LocaleFormat;
import unnamed.ProgressTask;
import unnamed.RateTable;
import unnamed.RecordList;
import unnamed.ReferenceRecord;
import unnamed.ReferenceSet;
import unnamed.RecordRow;
import unnamed.RecordTable;
import unnamed.Settings;
import unnamed.TableItem;

public class HomeMIDlet extends MIDlet implements CommandListener, ItemCommandListener, ItemStateListener {
    private boolean started = false;
    private AppDatabase store;
    private boolean loaded = true;
    private static final String[] accountTypes = {"Cash", "Bank", "Depo", "Stock", "Bonds", "Funds", "Real Estate",
            "Own Business", "Debts"};
    private static final int defaultValue = Config.values[1];
    private Settings settings;
    private ReferenceSet aimRoot;
    private ReferenceSet aimAccounts;
    private ReferenceSet accountList2;
    private RateTable rateTable;
    private Ledger assetTable2;
    private ReferenceRecord currentRecord;
    private RecordList recordList;
    private ReferenceRecord editRecord;
    private ReferenceRecord parentRecord;
    private ReferenceRecord activeView;
    private Vector items;
    private boolean editing;
    private boolean busy = false;
    private boolean modified = false;
    private boolean balanceDirty2;
    private boolean chartDirty;
    private boolean dataChanged;
    private boolean changed;
    private boolean balanceDirty;
    private boolean calcDone;
    private double[][] balances;
    private double[][] totals;
    private Vector history;
    private double[][] chartData;
    private int selectedIndex = -1;
    private Date startDate;
    private boolean dateSet;
    private long lastTime;
    private Thread worker;
    private int[] stopFlags = {0, 0};
    private int mode = 0;
    private ItemSpec blankItem;
    private Image icon = null;
    private String title;
    public Display display;
    private Alert alert;
    private Config config;
    private Displayable currentScreen;
    private Item focusItem;
    private ChartCanvas summaryView;
    private Form mainForm;
    private Form detailForm;
    private Form aboutForm;
    private Form backupForm;
    private DateField dateField;
    private ChoiceGroup accountChoice;
    private ChoiceGroup typeChoice;
    private ChoiceGroup regionChoice;
    private ChoiceGroup currencyChoice;
    private ChoiceGroup periodChoice;
    private ChoiceGroup viewChoice;
    private StringItem dateLabel;
    private DateField endDateField;
    private TextField amountField;
    private Form chartForm;
    private StringItem infoLabel;
    private StringItem errorLabel;
    private TextField nameField;
    private TextField closingField;
    private ChartCanvas chartCanvas;
    private ChartCanvas displayForm;
    private TableItem graph;
    private Gauge progressGauge;
    private StringItem balanceItem;
    private StringItem countLabel;
    private StringItem averageLabel;
    private StringItem netItem;
    private FileConnection fileConnection;
    private EventHandler exporter;
    private Command backCommand;
    private Command backCommand3;
    private Command editCommand2;
    private Command exitCommand;
    private Command cancelCommand;
    private Command editCommand3;
    private Command applyCommand4;
    private Command newFileCommand;
    private Command stopCommand;
    private Command refreshCommand2;
    private Command openCommand;
    private Command applyCommand;
    private Command discardCommand;
    private Command exportCommand;

    /**
     * Shows the table at the top of the display view under the given title. Back navigation from
     * there returns to parent, which getPreviousScreen hands out.
     */
    private void setViewTitle(String name, TableItem table, Displayable parent) {
        displayForm.setTitle(name);
        Form form = table.getForm();
        // The table is detached from its current form only when it is that form's sole item,
        // before it is inserted into the display view.
        if (form.size() == 1 && form.get(0) == table)
            form.delete(0);
        displayForm.insert(0, table);
        currentScreen = parent;
        showScreen(null, displayForm);
    }

    /**
     * Dates are held as milliseconds in a double. The shared calendar is reset from the argument
     * on every call, so the year depends only on the value passed in.
     */
    private static int getYear(double date) {
        LocaleFormat.calendar.setTime(new Date((long)date));
        return LocaleFormat.calendar.get(Calendar.YEAR);
    }

    /**
     * Puts blankItem on the row where the year changes between neighbouring dates; all other slots
     * stay null. With fewer than two dates there is nothing to compare, so any existing
     * decorations are cleared.
     */
    private void markYearBoundaries(TableItem table, double dates[], boolean descending, boolean limitToFive) {
        if (dates == null || dates.length < 2) {
            table.setRowDecorations(null);
            return;
        }
        ItemSpec decorations[] = new ItemSpec[dates.length];
        int year = getYear(dates[0]);
        int i, n = dates.length;
        for (i = 1; i < n; i++) {
            int year2 = getYear(dates[i]);
            if (year2 != year) {
                year = year2;
                // Which row gets the marker depends on direction. With n = 5 and the year changing
                // at i = 2 it is row 2 (descending, limitToFive), row 1 (either direction without
                // limitToFive) or row 4 (ascending, limitToFive).
                int index = descending? 
                            (limitToFive? (n - i - 1) : (i - 1)):
                            (limitToFive? (n - i + 1) : (i - 1));
                // Rows at n - 1 or beyond never get a marker. For ascending with limitToFive this
                // drops the changes at i = 1 and i = 2, which give n and n - 1.
                if (index < n - 1)
                    decorations[index] = blankItem;
            }
        }
        table.setRowDecorations(decorations);
    }

    /**
     * The filter object belongs to rateTable and is shared. It is cleared first so conditions from
     * an earlier query cannot narrow this one.
     */
    private float getRateForDate(String code, long date) {
        rateTable.filter.clear();
        rateTable.filter.addCondition(0, new Long(date), 5);
        rateTable.filter.addCondition(2, code, 1);
        // title holds the main currency set through setCurrency.
        rateTable.filter.addNamedCondition("CrossCurr", title, 1);
        Vector v = rateTable.filter.select(1);
        if (v != null && v.size() > 0) {
            RecordRow rate = ((RecordTable)rateTable).rowById((Integer)v.elementAt(0));
            return rate.getFloat("Rate");
        }
        // When no rate matches, the result is 0, the same value a stored zero rate would give.
        return 0;
    }

    public static void refreshViews(HomeMIDlet midlet) {
        midlet.exitApp();
    }

    public static Command getSaveCommand(HomeMIDlet midlet) {
        return midlet.editCommand3;
    }

    public static boolean setLoaded(HomeMIDlet midlet, boolean load) {
        return midlet.editing = load;
    }

    public static Displayable getPreviousScreen(HomeMIDlet midlet) {
        return midlet.currentScreen;
    }

    public static Command getNextCommand(HomeMIDlet midlet) {
        return midlet.applyCommand4;
    }

    /**
     * Leaves backupForm with only the back command. The store is closed before the record stores
     * are deleted, because MIDP refuses to delete a record store that is still open.
     */
    public static void resetAllData(HomeMIDlet midlet) {
        midlet.backupForm.deleteAll();
        midlet.backupForm.removeCommand(midlet.backCommand3);
        midlet.backupForm.removeCommand(midlet.applyCommand);
        midlet.backupForm.removeCommand(midlet.discardCommand);
        midlet.backupForm.removeCommand(midlet.exitCommand);
        midlet.backupForm.addCommand(midlet.backCommand);
        midlet.closeStore();
        // Each delete has its own try block. A store that is missing or cannot be deleted then
        // does not stop the deletion of the others.
        try {
            // Delete record stores
            RecordStore.deleteRecordStore("Const");
        } catch(RecordStoreException ex) {
        }
        try {
            RecordStore.deleteRecordStore("Reference");
        } catch(RecordStoreException ex) {
        }
        try {
            RecordStore.deleteRecordStore("Const1");
        } catch(RecordStoreException ex) {
        }
        try {
            RecordStore.deleteRecordStore("Reference1");
        } catch(RecordStoreException ex) {
        }
        midlet.backupForm.append(new StringItem(LocaleFormat.getDayLabel(149), LocaleFormat.getDayLabel(164)));
        midlet.editing = false;
        midlet.display.setCurrent(midlet.backupForm);
    }

    public static int[] getStopFlags(HomeMIDlet midlet) {
        // This is the array itself, not a copy. A nonzero value a caller writes to index 0 stops
        // the purge loops below between rows.
        return midlet.stopFlags;
    }

    public static Command getClearCommand(HomeMIDlet midlet) {
        return midlet.backCommand3;
    }

    public static Form getResetForm(HomeMIDlet midlet) {
        return midlet.backupForm;
    }

    public static Command getConfirmCommand(HomeMIDlet midlet) {
        return midlet.applyCommand;
    }

    public static Command getNoCommand(HomeMIDlet midlet) {
        return midlet.discardCommand;
    }

    public static Command getDeleteCommand(HomeMIDlet midlet) {
        return midlet.exitCommand;
    }

    public static Command getHelpCommand(HomeMIDlet midlet) {
        return midlet.stopCommand;
    }

    /**
     * Rows are walked from the last one down, so a deletion can only shift rows that were already
     * visited. Updates are suspended around each batch and resumed afterwards, also when the loop
     * is stopped early.
     */
    public static void purgeRecords(HomeMIDlet midlet) {
        // Delete transactions
        RecordTable table = midlet.assetTable2;
        if (table != null) {
            table.suspendUpdates();
            int size = table.size();
            for (int i = size - 1; midlet.stopFlags[0] == 0 && i >= 0; i--) {
                RecordRow row = table.rowAt(i);
                row.delete();
            }
            // The dirty flags are raised whenever the table had rows, even if stopFlags[0] cut the
            // deletion short. They are only ever set here, never cleared.
            midlet.balanceDirty2 = midlet.balanceDirty2 || size > 0;
            midlet.balanceDirty = midlet.balanceDirty || size > 0;
            table.resumeUpdates();
        }

        // Delete fund transactions 
        table = midlet.store.store.openTable("FundsIO");
        if (table != null) {
            table.suspendUpdates();
            int size = table.size();
            for (int i = size - 1; midlet.stopFlags[0] == 0 && i >= 0; i--) {
                RecordRow row = table.rowAt(i);
                row.delete();
            }
            table.resumeUpdates();
        }

        // Delete account transactions
        for (int i = 0; midlet.stopFlags[0] == 0 && i < accountTypes.length; i++) {
            table = midlet.store.store.openTable(accountTypes[i]);
            if (table != null) {
                table.suspendUpdates();
                int size = table.size();
                for (int j = size - 1; midlet.stopFlags[0] == 0 && j >= 0; j--) {
                    RecordRow row = table.rowAt(j);
                    // Rows for which isFundsRecord is true are kept. The flags below still follow
                    // the table size, not the number of rows deleted.
                    if (!isFundsRecord(row))
                        row.delete();
                }
                midlet.balanceDirty2 = midlet.balanceDirty2 || size > 0;
                midlet.balanceDirty = midlet.balanceDirty || size > 0;
                table.resumeUpdates();
            }
        }
    }

    public static void purgeAims(HomeMIDlet midlet) {
        // Delete aims setup
        RecordTable table = midlet.store.store.openTable("AimSetup");
        if (table != null) {
            table.suspendUpdates();
            int size = table.size();
            for (int i = size - 1; midlet.stopFlags[0] == 0 && i >= 0; i--) {
                RecordRow row = table.rowAt(i);
                row.delete();
            }
            // Like in purgeRecords, this flag is raised as soon as the table was non-empty.
            midlet.chartDirty = midlet.chartDirty || size > 0;
            table.resumeUpdates();
        }

        // Delete aims
        table = midlet.store.store.openTable("Aims");
        if (table != null) {
            table.suspendUpdates();
            int size = table.size(), deleted = 0;
            for (int i = size - 1; midlet.stopFlags[0] == 0 && i >= 0; i--) {
                RecordRow row = table.rowAt(i);
                // Rows with a nonzero Default survive. chartDirty is raised only when something
                // was actually deleted, so a table holding only such rows leaves it as it was.
                if (row.getInt("Default") == 0) {
                    row.delete();
                    deleted++;
                }
            }
            midlet.chartDirty = midlet.chartDirty || deleted > 0;
            table.resumeUpdates();
        }
    }

    public static void purgeIndexValues(HomeMIDlet midlet) {
        RecordTable table = midlet.store.store.openTable("IndexValue");
        if (table != null) {
            table.suspendUpdates();
            int size = table.size();
            for (int i = size - 1; midlet.stopFlags[0] == 0 && i >= 0; i--) {
                RecordRow row = table.rowAt(i);
                row.delete();
            }
            midlet.dataChanged = midlet.dataChanged || size > 0;
            // chartDirty also follows a dataChanged value set before this call, not only one set
            // by this purge.
            midlet.chartDirty = midlet.chartDirty || midlet.dataChanged;
            table.resumeUpdates();
        }
    }

    public static void updateTotals(HomeMIDlet midlet) {
        midlet.refreshSummary();
    }

    public static ChartCanvas getChartView(HomeMIDlet midlet) {
        return midlet.chartCanvas;
    }

    public static void showAlert(HomeMIDlet midlet, Alert alert, Displayable next) {
        midlet.showScreen(alert, next);
    }

    /**
     * Each call starts a new, separate thread. The local variable shadows the worker field, which
     * this method leaves unchanged.
     */
    public static void startWorker(HomeMIDlet midlet, boolean reloadSettings, boolean needRefresh, boolean refreshReference) {
        Thread worker = new Thread(new ProgressTask(midlet, reloadSettings, needRefresh, refreshReference));
        worker.start();
    }

    public static int getMode(HomeMIDlet midlet) {
        return midlet.mode;
    }

    public static TextField getValueField(HomeMIDlet midlet) {
        return midlet.closingField;
    }

    public static TextField getNameField(HomeMIDlet midlet) {
        return midlet.nameField;
    }

    /**
     * Returns errorLabel. The similarly named getStatusItem returns infoLabel.
     */
    public static StringItem getInfoItem(HomeMIDlet midlet) {
        return midlet.errorLabel;
    }

    public static StringItem getStatusItem(HomeMIDlet midlet) {
        return midlet.infoLabel;
    }

    public static AppDatabase getDataStore(HomeMIDlet midlet) {
        return midlet.store;
    }

    public static Form getEditForm(HomeMIDlet midlet) {
        return midlet.chartForm;
    }

    public static Command getEditCommand(HomeMIDlet midlet) {
        return midlet.editCommand2;
    }

    /**
     * Returns regionChoice, not typeChoice.
     */
    public static ChoiceGroup getTypeChoice(HomeMIDlet midlet) {
        return midlet.regionChoice;
    }

    public static void refreshForms(HomeMIDlet midlet) {
        midlet.refreshPanels();
    }

    /**
     * Returns currencyChoice.
     */
    public static ChoiceGroup getOptionChoice(HomeMIDlet midlet) {
        return midlet.currencyChoice;
    }

    public static TableItem getGraph(HomeMIDlet midlet) {
        return midlet.graph;
    }

    public static Item setFocusedItem(HomeMIDlet midlet, Item item) {
        return midlet.focusItem = item;
    }

    public static ReferenceSet setScreenOne(HomeMIDlet midlet, ReferenceSet screenOne) {
        return midlet.aimRoot = screenOne;
    }

    public static ReferenceSet getScreenOne(HomeMIDlet midlet) {
        return midlet.aimRoot;
    }

    public static ReferenceSet setScreenTwo(HomeMIDlet midlet, ReferenceSet screenTwo) {
        return midlet.aimAccounts = screenTwo;
    }

    public static ReferenceSet getScreenTwo(HomeMIDlet midlet) {
        return midlet.aimAccounts;
    }

    public static ReferenceSet setScreenThree(HomeMIDlet midlet, ReferenceSet screenThree) {
        return midlet.accountList2 = screenThree;
    }

    public static ReferenceSet getScreenThree(HomeMIDlet midlet) {
        return midlet.accountList2;
    }

    public static ReferenceRecord setActiveView(HomeMIDlet midlet, ReferenceRecord listRecord) {
        return midlet.activeView = listRecord;
    }

    public static String setCurrency(HomeMIDlet midlet, String mainCurrency) {
        return midlet.title = mainCurrency;
    }

    public static ReferenceRecord getActiveView(HomeMIDlet midlet) {
        return midlet.activeView;
    }

    public static RateTable setStorage(HomeMIDlet midlet, RateTable rateTable2) {
        return midlet.rateTable = rateTable2;
    }

    public static Ledger setRecordSet(HomeMIDlet midlet, Ledger assetsTable) {
        return midlet.assetTable2 = assetsTable;
    }

    public static boolean setChanged(HomeMIDlet midlet, boolean disabledTransactions) {
        return midlet.balanceDirty2 = disabledTransactions;
    }

    public static boolean setAimsChanged(HomeMIDlet midlet, boolean disabledAims2) {
        return midlet.chartDirty = disabledAims2;
    }

    public static boolean setIndexChanged(HomeMIDlet midlet, boolean disablInxData) {
        return midlet.dataChanged = disablInxData;
    }

    public static boolean setRefreshNeeded(HomeMIDlet midlet, boolean refreshNeeded) {
        return midlet.changed = refreshNeeded;
    }

    public static boolean setTransactionsChanged(HomeMIDlet midlet, boolean disabledTransactions) {
        return midlet.balanceDirty = disabledTransactions;
    }

    /**
     * The argument is not used; calcDone becomes true and true is returned.
     */
    public static boolean setCalcDone(HomeMIDlet midlet, boolean calcDone) {
        midlet.calcDone = true;
        return true;
    }

    public static Date setSelectedDate(HomeMIDlet midlet, Date selDate) {
        return midlet.startDate = selDate;
    }

    public static Date getSelectedDate(HomeMIDlet midlet) {
        return midlet.startDate;
    }

    public static void recalcTotals(HomeMIDlet midlet) {
        midlet.findDefaultAccount();
    }

    public static void refreshList(HomeMIDlet midlet) {
        midlet.refreshMainForm();
    }

    public static Alert setAlert(HomeMIDlet midlet, Alert alert) {
        return midlet.alert = alert;
    }

    public static Command getCancelCommand(HomeMIDlet midlet) {
        return midlet.cancelCommand;
    }

    public static Alert getAlert(HomeMIDlet midlet) {
        return midlet.alert;
    }

    /**
     * Sets chartForm to null whatever form is passed in. clearStatusItem and clearNameField below
     * follow the same pattern.
     */
    public static Form clearEditForm(HomeMIDlet midlet, Form editedForm) {
        return midlet.chartForm = null;
    }

    public static StringItem clearStatusItem(HomeMIDlet midlet, StringItem updatedItem) {
        return midlet.infoLabel = null;
    }

    public static TextField clearNameField(HomeMIDlet midlet, TextField nameField2) {
        return midlet.nameField = null;
    }

    public static Gauge getProgressGauge(HomeMIDlet midlet) {
        return midlet.progressGauge;
    }

    public static Form getDetailForm(HomeMIDlet midlet) {
        return midlet.detailForm;
    }

    public static void setCommandVisible(HomeMIDlet midlet, Displayable d, Command cmd, boolean add) {
        setCommandPresent(d, cmd, add);
    }

    public static Command getPrintCommand(HomeMIDlet midlet) {
        return midlet.newFileCommand;
    }

    public static FileConnection getExportFile(HomeMIDlet midlet) {
        return midlet.fileConnection;
    }

    public static StringItem getBalanceItem(HomeMIDlet midlet) {
        return midlet.balanceItem;
    }

    public static StringItem getCountLabel(HomeMIDlet midlet) {
        return midlet.countLabel;
    }

    public static StringItem getAverageLabel(HomeMIDlet midlet) {
        return midlet.averageLabel;
    }

    public static StringItem getNetItem(HomeMIDlet midlet) {
        return midlet.netItem;
    }

    public static String getSummaryText(HomeMIDlet midlet) {
        return midlet.getEnabledFlag();
    }

    public static EventHandler getExporter(HomeMIDlet midlet) {
        return midlet.exporter;
    }

    /**
     * Returns aboutForm, while getEditForm returns chartForm.
     */
    public static Form getChartForm(HomeMIDlet midlet) {
        return midlet.aboutForm;
    }

    /**
     * Only closes the store; it does not reload anything.
     */
    public static void refreshRecords(HomeMIDlet midlet) {
        midlet.closeStore();
    }

    public static boolean setReady(HomeMIDlet midlet, boolean startupFinished) {
        return midlet.loaded = startupFinished;
    }

    public static boolean isReady(HomeMIDlet midlet) {
        return midlet.loaded;
    }

    public static Command getBackCommand(HomeMIDlet midlet) {
        return midlet.backCommand;
    }

    public static Command getRefreshCommand(HomeMIDlet midlet) {
        return midlet.refreshCommand2;
    }

    public static Command getExportCommand(HomeMIDlet midlet) {
        return midlet.exportCommand;
    }

    /**
     * Returns openCommand.
     */
    public static Command getUndoCommand(HomeMIDlet midlet) {
        return midlet.openCommand;
    }
}

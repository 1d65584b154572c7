/*
 * Runs a personal-finance MIDlet in one class. At start it opens the record-store database, and
 * afterwards it builds each screen from Screen, Form and TableItem objects on first use. Every
 * command goes through commandAction, which usually refreshes the target list and then shows it.
 * Accounts, transfers, rates, indexes and aim setups are read and written through AppDatabase
 * tables and their shared RowFilter objects. Derived figures are cached and rebuilt only while a
 * matching dirty flag is set, so any write must raise those flags. Static accessors at the end let
 * the alert and task classes it creates, some on their own threads, reach its private state.
 */
package Home;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import unnamed.ActionAlert;
import unnamed.AimCalculator;
import unnamed.AppDatabase;
import unnamed.BackupReader;
import unnamed.BackupWriter;
import unnamed.ChartCanvas;
import unnamed.CommandAlert;
import unnamed.DocumentRecord;
import unnamed.EventHandler;
import unnamed.FileInfoUpdater;
import unnamed.ItemSpec;
import unnamed.LocaleFormat;
import unnamed.OptionAlert;
import unnamed.ProgressTask;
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
import unnamed.StartupTask;
import unnamed.StateFactory;
import unnamed.TableItem;

public class HomeMIDlet extends MIDlet
  implements CommandListener, ItemCommandListener, ItemStateListener
{
  /**
   * Set by pauseApp and tested by startApp. A resume therefore skips the store opening and screen
   * building that run on first launch.
   */
  private boolean paused = false;

  /**
   * The open database. closeStore sets it to null, and many methods use it without a null check,
   * so no screen code may run after exit or a full reset.
   */
  private AppDatabase store;

  /**
   * Selects which record-store pair is in use. It is true before start, and startApp sets it false
   * when "Const1" opens and true when the plain "Const" store is used. getEnabledFlag turns true
   * into "1", and setReady/isReady expose it.
   */
  private boolean autoSave = true;

  /**
   * Names of the nine category child tables under store.root. Index i is row i of categoriesTable
   * and its label id is 95 + i. isLastCategory, isInvestmentCategory, isCreditCategory and
   * isRealEstate test positions in this array, so reordering it changes which category each of
   * them picks.
   */
  private static final String[] accountTypes = { "Cash", "Bank", "Depo", "Stock", "Bonds", "Funds", "Real Estate", "Own Business",
    "Debts" };

  /**
   * Read once when the class is initialised, so ChartCanvas.palette must already hold at least two
   * entries at that point.
   */
  private static final int accentColor = ChartCanvas.palette[1];

  /**
   * One style object handed to every TableItem and ChartCanvas built here. refreshMainForm and
   * showTextPage change its fonts and colours, which affects every table that draws with it
   * afterwards.
   */
  private Settings settings;

  /**
   * The category child table currently open. The select branch sets it from the row chosen on the
   * assets screen, and the category list, the asset form, saveEntry and the delete paths read it.
   */
  private ReferenceSet categoryAssets;

  /**
   * Set through setIndexSet; refreshIndexes lists its rows, and the indexes select, edit and
   * delete paths map a table row to rowAt of the same index.
   */
  private ReferenceSet indexSet;

  /**
   * Set through setAimSet. Row i of aimsTable is aimSet.rowAt(i), which the aim commands,
   * deleteAim and makeDefaultAim rely on.
   */
  private ReferenceSet aimSet;

  /**
   * Set through setCurrencySet. The currency popups on the asset, entry and settings forms are
   * filled in this set's order, and their selected index is used directly as a row index into it.
   */
  private ReferenceSet currencySet;

  /**
   * Rate table read by getRateForDate, revalueFunds and revalueCurrency. Its filter object is
   * shared, and every query in this class clears it before adding conditions.
   */
  private RateTable rateRegister;

  /**
   * Register of asset entries: date in column 0, and named fields Asset, Sum, CurrSum, Price,
   * CurrPrice and Quantity. Balance, chart, align and edit paths sort and filter it, each clearing
   * the shared filter first and leaving the sort order it set.
   */
  private RateTable assetRegister;

  /**
   * Reused for whatever record the open screen works on: an account, an index, a currency or an
   * aim setup. Each navigation path overwrites it, so code that reads it depends on having been
   * reached from the matching screen.
   */
  private ReferenceRecord currentRecord;

  /**
   * Row loaded by a prepare method in edit mode. The matching save writes a replacement and then
   * deletes it, or the matching delete removes it.
   */
  private RegisterRow editedRow;

  /**
   * The aim whose Default is 1, as found by findDefaultAim, or null. Its plan is cached in
   * aimPlan, while the plans of other aims are computed on demand.
   */
  private ReferenceRecord defaultAim;

  /**
   * Aim shown by the history, chart and formula views. refreshAimSetups, showAllCharts and
   * selectAim also overwrite it.
   */
  private ReferenceRecord selectedAim;

  /**
   * Currency in which every Sum is kept; CurrSum and CurrPrice hold the amounts in an account's
   * own currency. Set through setBaseCurrency and by saveSettings.
   */
  private ReferenceRecord baseCurrency;

  /**
   * Record ids of the rows shown in the register, index-value or rate list, in table row order.
   * The prepare and delete methods turn a selected row number into a record id through it, so it
   * must be refilled whenever one of those lists is.
   */
  private Vector entries;

  /**
   * True while a form edits an existing record rather than creating one. The clear-data, backup
   * and restore paths also set it to mark a pending operation, and setEditing lets the helper
   * classes clear it.
   */
  private boolean editing;

  private boolean loaded = false;

  /**
   * Chooses where Back goes from the aim setups and aim history screens. True returns to the aims
   * list. False sends aim setups back to the main menu and history back to aim setups.
   */
  private boolean fromAimsList = false;

  /**
   * The six dirty flags below mark cached results as stale: balanceTotal, aimPlan, assetHistory,
   * the indexes list, categoriesTable and the currency list. Writers raise them, and
   * refreshSummary and the refresh methods rebuild the data and clear them.
   */
  private boolean balanceTotalDirty;

  private boolean aimPlanDirty;

  private boolean assetHistoryDirty;

  private boolean indexesDirty;

  private boolean categoryTotalsDirty;

  private boolean currenciesDirty;

  /**
   * Plan of the default aim from AimCalculator.computeAimPlan: row 0 holds times in milliseconds,
   * row 1 the aim values. It is recomputed only while aimPlanDirty is set.
   */
  private double[][] aimPlan;

  /**
   * Series shown on the aim history screen, in aimPlan's layout. showAimFormula maps the selected
   * table row back into it.
   */
  private double[][] history;

  /**
   * Result of AimCalculator.computeAssetHistory. Element 0 is a long[][] of per-period figures
   * with times in row 0, element 1 a float[][] and element 2 a String[][], as read by
   * showForecastDetails and refreshForecastReport.
   */
  private Vector assetHistory;

  private double[][] assetHistorySeries;

  /**
   * Row number saved by a prepare or delete method for the save or later step that follows. -1
   * before any selection.
   */
  private int selectedIndex = -1;

  /**
   * Day the app treats as today. Balances, rates and index values are taken up to it. Set through
   * setCurrentDate and by saveSettings, which cuts it to the start of the day.
   */
  private Date currentDate;

  private boolean afterSave;

  /**
   * Sum of all asset balances up to currentDate. It is cached by refreshSummary and recomputed
   * only while balanceTotalDirty is set.
   */
  private long balanceTotal;

  private Thread worker;

  /**
   * Element 0 is the stop request shared with the background tasks. The stop command sets it to 1,
   * startBackup and readBackup reset it to 0, and the purge loops end once it is nonzero. Because
   * it is an array, getStopFlags hands out the live cell.
   */
  private int[] stopFlags = { 
    0, 0 };

  /**
   * Start state read through getMode: 5 for a newly created store, 6 for an existing one, 7 when
   * no store could be opened.
   */
  private int mode = 0;

  /**
   * A single row decoration with a dotted bottom line, built once in initComponents. Every table
   * here that marks separators shares this object, so a change to it shows on all of them.
   */
  private ItemSpec separatorStyle;

  /**
   * Loaded on the first showTextPage call and reused after that.
   */
  private Image pageBackground = null;

  private String baseCurrencyKey;

  public Display display;

  /**
   * Alert shown in front of the screen that handleMainChoice opens. It is null unless set through
   * setAlert, and submitRegistration clears it.
   */
  private Alert alert;

  /**
   * One canvas shared by every chart view. The plan, forecast and schedule lists also read their
   * rows back from its series, so building a chart replaces what those lists last saw. Created on
   * first use.
   */
  private ChartCanvas chartCanvas;

  /**
   * Screen that Back, the chart canvas, the info form and the text views return to. Many paths set
   * it just before they show such a view.
   */
  private Displayable previousScreen;

  /**
   * Item that showScreen focuses after the next screen change and then clears. Prepare methods set
   * it to the field the user should start in.
   */
  private Item focusItem;

  private Screen indexValuesScreen;

  private Form settingsForm;

  private Form backupForm;

  private Form restoreForm;

  private Form clearDataForm;

  private DateField currentDateField;

  private ChoiceGroup baseCurrencyChoice;

  private ChoiceGroup addDateChoice;

  private ChoiceGroup fontSizeChoice;

  private ChoiceGroup regionChoice;

  private ChoiceGroup demoDataChoice;

  /**
   * Aim popup that prepareAimForm puts at item 0 of aimSetupForm when more than one aim exists.
   */
  private ChoiceGroup aimChoice;

  private ChoiceGroup clearBalanceChoice;

  private ChoiceGroup clearAimsChoice;

  private ChoiceGroup clearIndexesChoice;

  /**
   * Two-option choice on funds entries. Index 1 stores a negative amount with column 1 set to 2;
   * index 0 stores a positive amount with column 1 set to 1.
   */
  private ChoiceGroup directionChoice;

  /**
   * Currency popup on funds entries, filled in currencySet order by prepareEntryForm.
   */
  private ChoiceGroup entryCurrencyChoice;

  /**
   * Holds the folder chosen for backups. While its text is empty, showBackupForm hides the backup
   * command and startBackup returns at once.
   */
  private StringItem folderItem;

  private DateField openingDateField;

  private TextField openingAmountField;

  private Form infoForm;

  private StringItem infoItem;

  private Form alignForm;

  private DateField alignFromField;

  private DateField alignToField;

  private StringItem alignAccountItem;

  private TextField openingQuantityField;

  private TextField openingPriceField;

  private TextField entryQuantityField;

  private TextField entryPriceField;

  private Form passwordForm;

  private Form credentialsForm;

  private TextField customerField;

  private TextField codeField;

  private StringItem passwordPrompt;

  private StringItem repeatPrompt;

  private TextField passwordField;

  private TextField repeatPasswordField;

  private Form assetForm;

  private TextField assetNameField;

  private Form entryForm;

  private TextField entryAmountField;

  private DateField entryDateField;

  private Form indexForm;

  private TextField indexNameField;

  private TextField indexUnitField;

  private Screen mainMenu;

  private Screen forecastReportScreen;

  private Screen indexesScreen;

  private Screen indexValueForm;

  private Screen aimsScreen;

  private Screen aimHistoryScreen;

  private Screen aimSetupsScreen;

  private Screen planReportScreen;

  private Screen scheduleScreen;

  private Screen assetsScreen;

  private Screen categoryScreen;

  private Screen registerScreen;

  private Screen textScreen;

  private Screen optionsMenu;

  private Screen currenciesScreen;

  private Screen ratesScreen;

  private Form currencyForm;

  private Form rateForm;

  private TableItem mainMenuTable;

  private TableItem forecastReportTable;

  private TableItem indexesTable;

  private TableItem indexValuesTable;

  private TableItem aimsTable;

  private TableItem aimHistoryTable;

  private TableItem aimSetupsTable;

  private TableItem planReportTable;

  private TableItem scheduleTable;

  private TableItem categoriesTable;

  private TableItem categoryAssetsTable;

  private TableItem registerTable;

  private TableItem textTable;

  private TableItem optionsTable;

  private TableItem currenciesTable;

  private TableItem ratesTable;

  private TextField indexValueField;

  private DateField indexValueDateField;

  private Form aimSetupForm;

  private TextField setupAmountField;

  private ChoiceGroup targetTypeChoice;

  private ChoiceGroup narrowChoice;

  private DateField setupToField;

  private DateField setupFromField;

  private StringItem setupAimItem;

  private Form aimForm;

  private TextField aimNameField;

  private Gauge progressGauge;

  private StringItem fileNameItem;

  private StringItem modifiedItem;

  private StringItem sizeItem;

  private StringItem filePathItem;

  private TextField backupFileNameField;

  /**
   * File picked for restore through the file browser. A non-null value makes showRestoreForm offer
   * check and restore and start FileInfoUpdater.
   */
  private FileConnection backupFile;

  /**
   * File and folder chooser shared by backup and restore. Its select command comes back through
   * commandAction, where previousScreen tells which form opened it.
   */
  private EventHandler fileBrowser;

  private TextField currencyNameField;

  private TextField signField;

  private DateField rateDateField;

  private TextField rateField;

  private ChoiceGroup assetCurrencyChoice;

  /**
   * Commands are created in initComponents or by the screen builders on first use. commandAction
   * compares them by identity, so a command that has not been created yet is null and matches
   * nothing.
   */
  private Command exitCommand;

  private Command chartCommand;

  private Command deleteCommand;

  private Command editCommand;

  private Command addCommand;

  private Command okCommand;

  private Command backCommand;

  private Command selectCommand;

  private Command allChartsCommand;

  private Command assetHistoryCommand;

  private Command setupHistoryCommand;

  private Command aimSetupsCommand;

  private Command makeDefaultCommand;

  private Command aimHistoryCommand;

  private Command loginCommand;

  private Command clearCategoryCommand;

  private Command calculateCommand;

  private Command helpCommand;

  private Command aboutCommand;

  private Command registerCommand;

  private Command constantsCommand;

  private Command alignCommand;

  private Command alignAllCommand;

  private Command formulaCommand;

  private Command computeTotalCommand;

  private Command lastValueCommand;

  private Command scheduleCommand;

  private Command noCommand;

  private Command yesCommand;

  private Command backupCommand;

  private Command stopCommand;

  private Command chooseFileCommand;

  private Command chooseFolderCommand;

  private Command restoreCommand;

  private Command clearDataCommand;

  private Command resetCommand;

  private Command checkFileCommand;

  private Command settingsCommand;

  private Command ratesCommand;

  /**
   * Only fetches the Display; the screens are built in startApp, initComponents and the builders
   * called later.
   */
  public HomeMIDlet()
  {
    this.display = Display.getDisplay(this);
    this.alert = null;
    this.chartCanvas = null;
    this.previousScreen = null;
    this.focusItem = null;
    this.backupFile = null;
  }

  /**
   * Creates the shared commands, the settings object, the text view and the main menu. startApp
   * calls it unless no store opened, and refreshForms calls it again after login, each time
   * building new objects for these fields.
   */
  private void initComponents()
  {
    // Command arguments are label, MIDP type and priority. A lower priority number ranks higher
    // among commands of one type.
    this.exitCommand = new Command(LocaleFormat.getDayLabel(123), Command.EXIT, 0);
    this.aboutCommand = new Command(LocaleFormat.getDayLabel(169), Command.HELP, 100);
    this.registerCommand = new Command(LocaleFormat.getDayLabel(193), Command.SCREEN, 45);
    this.backCommand = new Command(LocaleFormat.getDayLabel(17), Command.BACK, 0);
    this.okCommand = new Command(LocaleFormat.getDayLabel(19), Command.OK, 0);
    this.addCommand = new Command(LocaleFormat.getDayLabel(20), Command.SCREEN, 5);
    this.editCommand = new Command(LocaleFormat.getDayLabel(21), Command.SCREEN, 10);
    this.deleteCommand = new Command(LocaleFormat.getDayLabel(22), Command.SCREEN, 15);
    this.chartCommand = new Command(LocaleFormat.getDayLabel(27), Command.SCREEN, 20);
    this.allChartsCommand = new Command(LocaleFormat.getDayLabel(34), Command.SCREEN, 30);
    this.selectCommand = new Command(LocaleFormat.getDayLabel(137), Command.ITEM, 0);
    this.helpCommand = new Command(LocaleFormat.getDayLabel(87), Command.HELP, 50);
    this.constantsCommand = new Command(LocaleFormat.getDayLabel(140), Command.SCREEN, 60);
    this.noCommand = new Command(LocaleFormat.getDayLabel(40), Command.BACK, 1);
    this.yesCommand = new Command(LocaleFormat.getDayLabel(39), Command.OK, 2);
    this.stopCommand = new Command(LocaleFormat.getDayLabel(150), Command.CANCEL, 10);
    this.settingsCommand = new Command(LocaleFormat.getDayLabel(153), Command.SCREEN, 10);

    // A style with no header text, used only as a row decoration: only its bottom colour and
    // dotted bottom stroke are set.
    this.separatorStyle = new ItemSpec(null);
    this.separatorStyle.bottomColor = 12049973;
    this.separatorStyle.bottomStroke = Graphics.DOTTED;

    this.settings = new Settings();

    // One view for help pages, details, formulas and prompts. setViewTitle moves a table into it,
    // sets the title and records where Back should return.
    this.textScreen = new Screen("");
    this.textScreen.addCommand(this.backCommand);
    this.textScreen.setCommandListener(this);
    this.textTable = new TableItem(this.textScreen, this, this.settings);
    // Two columns: a left-aligned label and a fixed-width value column in palette colour 1.
    ItemSpec[] detailColumns = new ItemSpec[2];
    detailColumns[0] = new ItemSpec("", 20, Graphics.BOTTOM | Graphics.LEFT);
    detailColumns[0].cellAlign = Graphics.BOTTOM | Graphics.LEFT;
    detailColumns[1] = new ItemSpec("", 20, Graphics.BOTTOM | Graphics.RIGHT);
    detailColumns[1].cellColor = ChartCanvas.palette[1];
    detailColumns[1].fixedWidth = true;
    detailColumns[1].cellAlign = Graphics.BOTTOM | Graphics.HCENTER;
    detailColumns[1].cellColor = ChartCanvas.palette[1];
    this.textTable.setColumns(detailColumns);
    this.textTable.setHeaderVisible(false);
    this.textTable.showRowLines = this.textTable.showColumnLines = false;
    this.textTable.rememberSelection = true;
    this.textTable.wrapAround = true;
    // Paired by index with detailCommands, so both codes run Back.
    int[] detailKeys = new int[2];

    detailKeys[0] = 2;
    detailKeys[1] = 8;
    Command[] detailCommands = new Command[2];

    detailCommands[0] = this.backCommand;
    detailCommands[1] = this.backCommand;
    // keys that trigger the given commands
    this.textTable.setCommands(detailKeys, detailCommands);

    // Rows 0 to 8 of this menu are dispatched by handleMainChoice, and refreshSummary writes their
    // figures.
    this.mainMenu = new Screen(LocaleFormat.getDayLabel(16));
    this.mainMenu.addCommand(this.exitCommand);
    this.mainMenu.addCommand(this.selectCommand);
    this.mainMenu.addCommand(this.settingsCommand);
    this.mainMenu.addCommand(this.helpCommand);
    this.mainMenu.addCommand(this.aboutCommand);
    this.mainMenu.setCommandListener(this);
    // The menu table has three columns: an icon or marker, the label and a right-aligned figure.
    this.mainMenuTable = new TableItem(this.mainMenu, this, this.settings);
    ItemSpec[] menuColumns = new ItemSpec[3];

    menuColumns[0] = new ItemSpec("*", 10, Graphics.BOTTOM | Graphics.LEFT);
    menuColumns[0].fixedWidth = true;
    // Hide priorities 10 and -10: the marker column is the first to go when the table is too wide,
    // and the label column always stretches and is never hidden.
    menuColumns[0].hidePriority = 10;
    menuColumns[1] = new ItemSpec(LocaleFormat.getDayLabel(135), 20, Graphics.BOTTOM | Graphics.LEFT);
    menuColumns[1].hidePriority = -10;
    menuColumns[1].fixedWidth = false;
    menuColumns[1].cellColor = -1;
    menuColumns[2] = new ItemSpec(LocaleFormat.getDayLabel(136), 20, Graphics.BOTTOM | Graphics.RIGHT);
    menuColumns[2].fixedWidth = true;
    menuColumns[2].cellColor = accentColor;
    menuColumns[2].cellAlign = Graphics.BOTTOM | Graphics.RIGHT;
    menuColumns[2].fixedWidth = true;
    this.mainMenuTable.setColumns(menuColumns);
    this.mainMenuTable.setHeaderVisible(false);
    this.mainMenuTable.showRowLines = this.mainMenuTable.showColumnLines = false;
    this.mainMenuTable.rememberSelection = true;
    this.mainMenuTable.wrapAround = false;
    // Nine rows with column 1 as the label and column 2 as the figure. Rows 2 and 5 get no label
    // here because refreshSummary writes it from the sign of a difference, and column 2 is filled
    // there for rows 0 and 2 to 6.
    String[][] cells;
    (cells = new String[9][])[0] = new String[3];
    cells[0][1] = LocaleFormat.getDayLabel(13);
    cells[1] = new String[3];
    cells[1][1] = LocaleFormat.getDayLabel(64);
    cells[2] = new String[3];
    cells[3] = new String[3];
    cells[3][1] = LocaleFormat.getDayLabel(179);
    cells[4] = new String[3];
    cells[4][1] = LocaleFormat.getDayLabel(185);
    cells[5] = new String[3];
    cells[6] = new String[3];
    cells[6][1] = LocaleFormat.getDayLabel(186);
    cells[7] = new String[3];
    cells[7][1] = LocaleFormat.getDayLabel(12);
    cells[8] = new String[3];
    cells[8][1] = LocaleFormat.getDayLabel(88);
    this.mainMenuTable.setCells(cells);
    // Menu icons are images 2 to 10, one per row.
    Image[] images = new Image[9];
    for (int index = 0; index < 9; index++)
    {
      images[index] = LocaleFormat.getImage(index + 2);
    }

    this.mainMenuTable.setIcons(images);
    this.mainMenuTable.hasIcons = true;
    // Paired by index with menuCommands below. 48 and 57 are the codes of the '0' and '9' keys
    // (Canvas.KEY_NUM0 and KEY_NUM9), so '0' runs the help command and '9' runs constants.
    int[] menuKeys = new int[5];

    menuKeys[0] = 48;
    menuKeys[1] = 5;
    menuKeys[2] = 10;
    menuKeys[3] = -5;
    menuKeys[4] = 57;
    Command[] menuCommands = new Command[5];

    menuCommands[0] = this.helpCommand;
    menuCommands[1] = this.selectCommand;
    menuCommands[2] = this.selectCommand;
    menuCommands[3] = this.selectCommand;
    menuCommands[4] = this.constantsCommand;
    this.mainMenuTable.setCommands(menuKeys, menuCommands);
    // One colour per row, 9 in all to match the cells. Each starts as column 0's colour, and row 4
    // uses separatorStyle's bottomColor value.
    int[] rowColors = new int[9];

    for (int index = 0; index < 9; index++)
      rowColors[index] = menuColumns[0].cellColor;
    rowColors[4] = 12049973;
    this.mainMenuTable.setRowColors(rowColors);
    // Rows without an entry keep the table's default style. Rows 1, 4 and 6 share the single
    // separatorStyle column, so changing one changes all three.
    ItemSpec[] rowStyles = new ItemSpec[9];
    rowStyles[6] = (rowStyles[4] = rowStyles[1] = this.separatorStyle);
    this.mainMenuTable.setRowDecorations(rowStyles);

    // refreshMainForm later deletes item 0 and appends mainMenuTable again, so the table must stay
    // this form's only item.
    this.mainMenu.append(this.mainMenuTable);
  }

  /** The one dispatcher for the commands of every screen and the keys of every table. */
  public void commandAction(Command command, Displayable displayable)
  {
    // Login runs StartupTask on its own thread and returns at once.
    if (command == this.loginCommand)
      new Thread(new StartupTask(this)).start();
    else if (command == this.exitCommand)
      exitApp();
    else if (command == this.selectCommand || command == this.assetHistoryCommand) {
      // Select and asset history act on the selected row of whichever list is showing.
      if (displayable == this.mainMenu)
        handleMainChoice();
      else if (displayable == this.optionsMenu)
        handleOptionsChoice();
      else if (displayable == this.planReportScreen)
        showSelectedRow(this.planReportTable, this.planReportScreen);
      else if (displayable == this.forecastReportScreen)
        showForecastDetails();
      else if (displayable == this.assetsScreen) {
        // The child table is looked up by the row selected on the assets screen, so
        // categoriesTable rows must keep accountTypes order.
        this.categoryAssets = (ReferenceSet) this.store.root.findChildByName(accountTypes[this.categoriesTable.getSelectedRow()]);
        showCategoryAccounts();
        showScreen(null, this.categoryScreen);
      }
      else if (displayable == this.categoryScreen) {
        // The category list is sorted by Name when it is filled, so row i of the table is
        // categoryAssets.rowAt(i).
        this.currentRecord = (ReferenceRecord) this.categoryAssets.rowAt(this.categoryAssetsTable.getSelectedRow());
        refreshRegister();
        showScreen(null, this.registerScreen);
      }
      // Select does what the list's RIGHT key does: the history of an aim, the rates of a currency,
      // the edit of a rate.
      else if (displayable == this.aimSetupsScreen || displayable == this.aimsScreen)
        commandAction(displayable == this.aimsScreen ? this.aimHistoryCommand : this.setupHistoryCommand, displayable);
      else if (displayable == this.currenciesScreen || displayable == this.ratesScreen)
        commandAction(displayable == this.currenciesScreen ? this.ratesCommand : this.editCommand, displayable);
      // The system index named as the currency (IsSystem 6) opens the currency list, any other its
      // values.
      else if (displayable == this.indexesScreen) {
        this.currentRecord = (ReferenceRecord) this.indexSet.rowAt(this.indexesTable.getSelectedRow());
        if (this.currentRecord.getShort("IsSystem") == 6) {
          refreshCurrencyList();
          showScreen(null, this.currenciesScreen);
        }
        else {
          refreshIndexValues();
          showScreen(null, this.indexValuesScreen);
        }
      }
    }
    else if (command == this.backCommand && (displayable == this.textScreen || displayable == this.infoForm)
        || (command == this.noCommand || command == this.yesCommand) && displayable == this.textScreen) {
      // Leaving a page (or the clear-category prompt, whose No and Yes stand in for Back) restores
      // the column showTextPage hides and the Back command the prompt removes.
      this.textTable.getColumns()[1].visible = true;
      setCommandPresent(this.textScreen, this.noCommand, false);
      setCommandPresent(this.textScreen, this.yesCommand, false);
      setCommandPresent(this.textScreen, this.backCommand, true);
      // Yes on the clear-category prompt clears the category and recomputes the totals before
      // returning. No only returns.
      if (command == this.yesCommand) {
        clearCategory();
        refreshCategoryTotals();
      }
      showScreen(null, this.previousScreen);
    }
    else if (command == this.backCommand) {
      // Back from each screen goes to a fixed parent, refreshing the parent first so it shows the
      // changes made below it.
      if (displayable == this.assetForm || displayable == this.registerScreen) {
        showCategoryAccounts();
        showScreen(null, this.categoryScreen);
      }
      else if (displayable == this.entryForm || displayable == this.alignForm && this.currentRecord != null) {
        refreshRegister();
        showScreen(null, this.registerScreen);
      }
      else if (displayable == this.categoryScreen || displayable == this.alignForm || displayable == this.scheduleScreen) {
        refreshCategoryTotals();
        showScreen(null, this.assetsScreen);
      }
      // fromAimsList: the aim setups or the history were opened from the aims list, not the main menu.
      else if (displayable == this.aimForm || displayable == this.aimSetupsScreen && this.fromAimsList || displayable == this.aimHistoryScreen && this.fromAimsList) {
        refreshAims();
        showScreen(null, this.aimsScreen);
      }
      else if (displayable == this.aimSetupForm || displayable == this.aimHistoryScreen) {
        refreshAimSetups();
        showScreen(null, this.aimSetupsScreen);
      }
      else if (displayable == this.aimsScreen)
        showScreen(null, this.optionsMenu);
      else if (displayable == this.indexValuesScreen || displayable == this.indexForm || displayable == this.currenciesScreen) {
        refreshIndexes();
        showScreen(null, this.indexesScreen);
      }
      else if (displayable == this.indexValueForm) {
        refreshIndexValues();
        showScreen(null, this.indexValuesScreen);
      }
      else if (displayable == this.currencyForm || displayable == this.ratesScreen) {
        refreshCurrencyList();
        showScreen(null, this.currenciesScreen);
      }
      else if (displayable == this.rateForm) {
        refreshRates();
        showScreen(null, this.ratesScreen);
      }
      else if (displayable == this.settingsForm || displayable == this.fileBrowser)
        showScreen(null, this.previousScreen);
      else if (displayable == this.backupForm || displayable == this.restoreForm || displayable == this.clearDataForm)
        showScreen(null, this.optionsMenu);
      else if (displayable == this.credentialsForm)
        showScreen(null, this.mainMenu);
      else if (displayable == this.assetsScreen || displayable == this.planReportScreen || displayable == this.forecastReportScreen
          || displayable == this.aimSetupsScreen || displayable == this.indexesScreen || displayable == this.optionsMenu) {
        refreshSummary();
        showScreen(null, this.mainMenu);
      }
    }
    else if (command == this.helpCommand)
      showTextPage(0, 0, displayable);
    else if (command == this.aboutCommand)
      showTextPage(0, 32, this.mainMenu);
    else if (command == this.constantsCommand)
      showConstants();
    else if (command == this.chartCommand) {
      // Every chart records the screen it came from, and the canvas returns there.
      this.previousScreen = displayable;
      if (displayable == this.registerScreen) {
        if (showBalanceChart())
          showScreen(null, this.chartCanvas);
      }
      else if (displayable == this.planReportScreen || displayable == this.forecastReportScreen || displayable == this.scheduleScreen)
        showChartOrError();
      else if (displayable == this.aimSetupsScreen || displayable == this.aimsScreen || displayable == this.aimHistoryScreen) {
        selectAim(displayable);
        if (showChart())
          showScreen(null, this.chartCanvas);
      }
      else if (displayable == this.indexValuesScreen && showIndexChart())
        showScreen(null, this.chartCanvas);
    }
    else if (command == this.allChartsCommand) {
      this.previousScreen = displayable;
      // On the assets screen the per-category chart is built, and on a category screen the
      // per-asset chart. A false result means showMessage has already shown the no-data page.
      if (displayable == this.assetsScreen ? showCategoriesChart(false) : displayable == this.categoryScreen && showCategoryAssetsChart())
        showScreen(null, this.chartCanvas);
      else if ((displayable == this.aimSetupsScreen || displayable == this.aimsScreen) && showAllCharts())
        showScreen(null, this.chartCanvas);
    }
    else if (command == this.setupHistoryCommand || command == this.aimHistoryCommand) {
      // The aims list passes -1, so the history selects the point nearest currentDate. The setups
      // list passes its row, so the date is kept inside that setup's range.
      selectAim(displayable);
      if (displayable == this.aimsScreen)
        this.fromAimsList = true;
      prepareHistoryForm(displayable == this.aimsScreen ? -1 : this.aimSetupsTable.getSelectedRow());
      showScreen(null, this.aimHistoryScreen);
    }
    else if (command == this.formulaCommand)
      showAimFormula();
    else if (command == this.makeDefaultCommand) {
      makeDefaultAim();
      refreshAims();
    }
    else if (command == this.aimSetupsCommand) {
      refreshAimSetups();
      this.fromAimsList = true;
      showScreen(null, this.aimSetupsScreen);
    }
    else if (command == this.settingsCommand) {
      // Settings returns to whichever screen opened it.
      this.previousScreen = displayable;
      showSettings();
    }
    else if (command == this.ratesCommand) {
      // The selected currency becomes currentRecord, which refreshRates and the rate form read.
      this.currentRecord = (ReferenceRecord) this.currencySet.rowAt(this.currenciesTable.getSelectedRow());
      refreshRates();
      showScreen(null, this.ratesScreen);
    }
    else if (command == this.scheduleCommand) {
      showAimSchedule();
      showScreen(null, this.scheduleScreen);
    }
    else if (command == this.alignAllCommand) {
      // A null currentRecord tells showAlignForm and alignToPeriods to work on all accounts.
      this.currentRecord = null;
      showAlignForm();
    }
    else if (command == this.alignCommand)
      showAlignForm();
    else if (command == this.calculateCommand) {
      // Aligning then goes Back from alignForm, which refreshes and shows the parent list.
      alignToPeriods();
      commandAction(this.backCommand, this.alignForm);
    }
    else if (command == this.clearCategoryCommand)
      confirmClearCategory();
    else if (command == this.chooseFolderCommand) {
      getFileBrowser();
      this.fileBrowser.setTitle(LocaleFormat.getDayLabel(145));
      this.fileBrowser.showFiles(null);
      // Marks the browser as opened by the backup form, which the select branch below tests.
      this.previousScreen = this.backupForm;
      showScreen(null, this.fileBrowser);
    }
    else if (command == EventHandler.selectCommand) {
      // previousScreen tells which form opened the browser: backupForm takes the chosen folder,
      // any other takes the chosen file. An IOException leaves backupFile as it was.
      if (this.previousScreen == this.backupForm) {
        this.folderItem.setText(this.fileBrowser.getFolder());
        showBackupForm();
      }
      else {
        try {
          this.backupFile = this.fileBrowser.getFile();
        }
        catch (IOException e) {
        }
        showRestoreForm();
      }
      showScreen(null, this.previousScreen);
    }
    else if (command == this.backupCommand)
      startBackup();
    else if (command == this.chooseFileCommand)
      showFileBrowser();
    else if (command == this.restoreCommand || command == this.checkFileCommand)
      readBackup(command == this.restoreCommand);
    else if (command == this.stopCommand)
      this.stopFlags[0] = 1;
    else if (command == this.clearDataCommand)
      confirmClearData();
    else if (command == this.resetCommand)
      confirmReset();
    else if (command == this.registerCommand)
      showCredentials();
    else if (command == this.addCommand || command == this.editCommand) {
      // Each prepare method returns false when there is nothing to edit, and then the form is not
      // shown.
      if (displayable == this.categoryScreen && prepareAssetForm(command == this.editCommand))
        showScreen(null, this.assetForm);
      else if (displayable == this.registerScreen && prepareEntryForm(command == this.editCommand))
        showScreen(null, this.entryForm);
      else if (displayable == this.aimSetupsScreen && prepareAimForm(command == this.editCommand))
        showScreen(null, this.aimSetupForm);
      else if (displayable == this.indexValuesScreen && prepareIndexValueForm(command == this.editCommand))
        showScreen(null, this.indexValueForm);
      else if (displayable == this.currenciesScreen && prepareCurrencyForm(command == this.editCommand))
        showScreen(null, this.currencyForm);
      else if (displayable == this.ratesScreen && prepareRateForm(command == this.editCommand))
        showScreen(null, this.rateForm);
      else if (displayable == this.aimsScreen) {
        // Aims and indexes are edited without a prepare method. editing and the selection are set
        // here for saveAim and saveIndex.
        createAimForm();
        this.editing = command == this.editCommand;
        this.selectedIndex = this.aimsTable.getSelectedRow();
        this.aimNameField.setString(this.editing ? this.aimSet.rowAt(this.selectedIndex).getString("Name") : "");
        showScreen(null, this.aimForm);
      }
      else if (displayable == this.indexesScreen) {
        // currentRecord is taken from the selection even when adding, but saveIndex uses it only
        // while editing.
        createIndexForm();
        this.editing = command == this.editCommand;
        this.currentRecord = (ReferenceRecord) this.indexSet.rowAt(this.indexesTable.getSelectedRow());
        this.indexNameField.setString(this.editing ? this.currentRecord.getString("Name") : "");
        this.indexUnitField.setString(this.editing ? this.currentRecord.getString("Unit") : "");
        showScreen(null, this.indexForm);
      }
    }
    else if (command == this.deleteCommand) {
      // Each delete is followed by a refresh of the same list, so the rows and the entries mapping
      // match the table again.
      if (displayable == this.categoryScreen) {
        deleteAsset();
        showCategoryAccounts();
      }
      else if (displayable == this.registerScreen) {
        deleteEntry();
        refreshRegister();
      }
      else if (displayable == this.aimSetupsScreen) {
        deleteAimSetup();
        refreshAimSetups();
      }
      else if (displayable == this.aimsScreen) {
        deleteAim();
        refreshAims();
      }
      else if (displayable == this.indexesScreen) {
        deleteIndex();
        refreshIndexes();
      }
      else if (displayable == this.indexValuesScreen) {
        deleteIndexValue();
        refreshIndexValues();
      }
      else if (displayable == this.currenciesScreen && deleteCurrency())
        refreshCurrencyList();
      else if (displayable == this.ratesScreen) {
        deleteRate();
        refreshRates();
      }
    }
    else if (command == this.okCommand) {
      // On assetForm saveAsset alone decides. Otherwise the first form that matches runs its save.
      // True goes Back, which refreshes the parent, and false keeps the form open with any alert
      // the save showed.
      if (displayable == this.assetForm ? saveAsset() : displayable == this.entryForm && saveEntry()
          || displayable == this.aimSetupForm && saveAimSetup() || displayable == this.aimForm && saveAim()
          || displayable == this.indexValueForm && saveIndexValue() || displayable == this.indexForm && saveIndex()
          || displayable == this.currencyForm && saveCurrency() || displayable == this.rateForm && saveRate())
        commandAction(this.backCommand, displayable);
      else if (displayable == this.settingsForm) {
        // Settings go Back whether or not anything changed.
        saveSettings();
        commandAction(this.backCommand, displayable);
      }
      else if (displayable == this.credentialsForm && submitRegistration())
        commandAction(this.backCommand, displayable);
    }
  }

  /**
   * With an alert, MIDP shows it first and then the screen. focusItem, set by the caller or taken
   * from a form whose only item is a table, is focused after the change and then cleared. An
   * exception from setCurrentItem is ignored.
   */
  private void showScreen(Alert newAlert, Displayable screen)
  {
    if (newAlert == null) {
      this.display.setCurrent(screen);

      // a form holding a single table gets that table focused
      if ((this.focusItem == null) && ((screen instanceof Form)) && (((Form)screen).size() == 1) && ((((Form)screen).get(0) instanceof TableItem))) {
        this.focusItem = ((Form)screen).get(0);
      }
    }
    else
    {
      this.display.setCurrent(newAlert, screen);
    }
    if (this.focusItem != null) {
      try {
        this.display.setCurrentItem(this.focusItem); } catch (Exception e) {
      }
      this.focusItem = null;
    }
  }

    /**
     * Builds the assets screen once. On every call, the first included, it deletes item 0 and
     * appends categoriesTable again, so the table must be the form's only item.
     */
    private Form createAssetsScreen()
    {
        if(assetsScreen == null)
        {
            clearCategoryCommand = new Command(LocaleFormat.getDayLabel(86), Command.SCREEN, 35);
            scheduleCommand = new Command(LocaleFormat.getDayLabel(122), Command.SCREEN, 20);
            alignAllCommand = new Command(LocaleFormat.getDayLabel(191), Command.SCREEN, 30);
            // Commands: Back, select, all charts, schedule, align all, clear category and help.
            assetsScreen = new Screen(LocaleFormat.getDayLabel(10));
            assetsScreen.addCommand(backCommand);
            assetsScreen.addCommand(selectCommand);
            assetsScreen.addCommand(allChartsCommand);
            assetsScreen.addCommand(scheduleCommand);
            assetsScreen.addCommand(alignAllCommand);
            assetsScreen.addCommand(clearCategoryCommand);
            assetsScreen.addCommand(helpCommand);
            assetsScreen.setCommandListener(this);
            categoriesTable = new TableItem(assetsScreen, this, settings);
            ItemSpec columns[] = new ItemSpec[2];
            columns[0] = new ItemSpec(LocaleFormat.getDayLabel(135), 20, Graphics.BOTTOM | Graphics.LEFT);
            columns[0].cellAlign = Graphics.BOTTOM | Graphics.LEFT;
            columns[1] = new ItemSpec(LocaleFormat.getDayLabel(136), 20, Graphics.BOTTOM | Graphics.RIGHT);
            columns[1].fixedWidth = true;
            columns[1].cellColor = accentColor;
            columns[1].cellAlign = Graphics.BOTTOM | Graphics.RIGHT;
            columns[1].mergeWithPrevious = true;
            categoriesTable.setColumns(columns);
            categoriesTable.showRowLines = false;
            categoriesTable.showColumnLines = false;
            categoriesTable.wrapAround = true;
            categoriesTable.setHeaderVisible(true);
            // Empty cells, one row per category; refreshCategoryTotals fills them.
            String cells[][] = new String[accountTypes.length][2];
            categoriesTable.setCells(cells);
            categoriesTable.setCommands(new int[] {
               48, 5, 10, -5, 2, 8
            }, new Command[] {
                helpCommand, selectCommand, selectCommand, selectCommand, backCommand, backCommand
            });
            // Rows without an entry stay null. Rows 2, 5 and 7 get separatorStyle, which needs
            // accountTypes to keep at least 8 entries.
            ItemSpec rowStyles[] = new ItemSpec[accountTypes.length];
            rowStyles[7] = separatorStyle;
            rowStyles[5] = separatorStyle;
            rowStyles[2] = separatorStyle;
            categoriesTable.setRowDecorations(rowStyles);
            ((Form)assetsScreen).append(categoriesTable);
        }
        ((Form)assetsScreen).delete(0);
        ((Form)assetsScreen).append(categoriesTable);
        return assetsScreen;
    }

    /**
     * Builds the category screen once, with name, currency sign and amount columns.
     * showCategoryAccounts fills it and hides the row commands while it is empty.
     */
    private Form createCategoryScreen()
    {
        if(categoryScreen == null)
        {
            assetHistoryCommand = new Command(LocaleFormat.getDayLabel(23), Command.SCREEN, 20);
            categoryScreen = new Screen("");
            categoryScreen.addCommand(backCommand);
            categoryScreen.addCommand(selectCommand);
            categoryScreen.addCommand(addCommand);
            categoryScreen.addCommand(editCommand);
            categoryScreen.addCommand(deleteCommand);
            categoryScreen.addCommand(assetHistoryCommand);
            categoryScreen.addCommand(allChartsCommand);
            categoryScreen.addCommand(helpCommand);
            categoryScreen.setCommandListener(this);
            categoryAssetsTable = new TableItem(categoryScreen, this, settings);
            // When columns must be hidden, hidePriority picks the order. The narrow sign column
            // has 50, the amount 10 and the name 1.
            ItemSpec columns[] = new ItemSpec[3];
            columns[0] = new ItemSpec(LocaleFormat.getDayLabel(135), 20, Graphics.BOTTOM | Graphics.LEFT);
            columns[0].cellAlign = Graphics.BOTTOM | Graphics.LEFT;
            columns[0].hidePriority = 1;
            columns[1] = new ItemSpec(" ", 5, Graphics.BOTTOM | Graphics.RIGHT);
            columns[1].hidePriority = 50;
            columns[2] = new ItemSpec(LocaleFormat.getDayLabel(136), 20, Graphics.BOTTOM | Graphics.RIGHT);
            columns[2].fixedWidth = true;
            columns[2].cellColor = accentColor;
            columns[2].cellAlign = Graphics.BOTTOM | Graphics.RIGHT;
            columns[2].hidePriority = 10;
            categoryAssetsTable.setColumns(columns);
            categoryAssetsTable.showRowLines = false;
            categoryAssetsTable.showColumnLines = false;
            categoryAssetsTable.wrapAround = true;
            categoryAssetsTable.setHeaderVisible(true);
            categoryAssetsTable.setCommands(new int[] {
               48, 5, 10, -5, 2, 8
            }, new Command[] {
                helpCommand, selectCommand, selectCommand, selectCommand, backCommand, backCommand
            });
            ((Form)categoryScreen).append(categoryAssetsTable);
        }
        return categoryScreen;
    }

    /**
     * Acts on the row selected in mainMenuTable. Rows 2 and 3 open the same menu, as do rows 5 and 6. Row
     * 7 opens the index form, row 8 the options list, and any other row does nothing.
     */
    private void handleMainChoice()
    {
        int row = mainMenuTable.getSelectedRow();
        if(row == 0)
        {
            createAssetsScreen();
            refreshCategoryTotals();
            showScreen(alert, assetsScreen);
            return;
        }
        if(row == 1)
        {
            previousScreen = mainMenu;
            // The estimate chart returns to the main menu. showChartOrError shows it, or the
            // no-data page when it is empty.
            showEstimateChart(false, true, 0L);
            showChartOrError();
            return;
        }
        if(row == 2)
        {
            refreshPlanReport();
            showScreen(alert, planReportScreen);
            return;
        }
        if(row == 3)
        {
            refreshPlanReport();
            showScreen(alert, planReportScreen);
            return;
        }
        if(row == 4)
        {
            refreshAimSetups();
            fromAimsList = false;
            showScreen(alert, aimSetupsScreen);
            return;
        }
        if(row == 5)
        {
            refreshForecastReport();
            showScreen(alert, forecastReportScreen);
            return;
        }
        if(row == 6)
        {
            refreshForecastReport();
            showScreen(alert, forecastReportScreen);
            return;
        }
        // Row 7 falls through to the indexes list at the end. Row 8 opens the options list, built
        // on first use, and any other row returns.
        if(row != 7) 
        {
            if(row != 8) 
            {
                if(row == 6) 
                    return;
            } else
            {
                if(optionsMenu == null)
                {
                    this.optionsMenu = new Screen(LocaleFormat.getDayLabel(88));
                    this.optionsMenu.addCommand(this.backCommand);
                    this.optionsMenu.addCommand(this.selectCommand);
                    this.optionsMenu.addCommand(this.helpCommand);
                    this.optionsMenu.setCommandListener(this);
                    this.optionsTable = new TableItem(this.optionsMenu, this, this.settings);
                    ItemSpec columns[] = new ItemSpec[2];
                    columns[0] = new ItemSpec(null, 20, Graphics.BOTTOM | Graphics.LEFT);
                    columns[0].fixedWidth = true;
                    columns[1] = new ItemSpec(null, 20, Graphics.BOTTOM | Graphics.LEFT);
                    columns[1].fixedWidth = false;
                    this.optionsTable.setColumns(columns);
                    this.optionsTable.showRowLines = false;
                    this.optionsTable.showColumnLines = false;
                    this.optionsTable.wrapAround = true;
                    this.optionsTable.setHeaderVisible(false);
                    this.optionsTable.setCommands(new int[] {
                       48, 5, 10, 2, 8
                    }, new Command[] {
                        this.helpCommand, this.selectCommand, this.selectCommand, this.backCommand, this.backCommand
                    });
                    this.optionsMenu.append(this.optionsTable);
                    // Option rows: settings, aims, backup, restore and clear data, with icons 12
                    // to 16.
                    String cells[][] = new String[5][2];
                    cells[0][1] = LocaleFormat.getDayLabel(153);
                    cells[1][1] = LocaleFormat.getDayLabel(181);
                    cells[2][1] = LocaleFormat.getDayLabel(145);
                    cells[3][1] = LocaleFormat.getDayLabel(154);
                    cells[4][1] = LocaleFormat.getDayLabel(170);
                    this.optionsTable.setCells(cells);
                    Image icons[] = new Image[5];
                    for(int j = 0; j < 5; j++)
                        icons[j] = LocaleFormat.getImage(j + 12);

                    this.optionsTable.setIcons(icons);
                    this.optionsTable.hasIcons = true;
                    // Only row 1 gets separatorStyle.
                    ItemSpec rowStyles[] = new ItemSpec[5];
                    rowStyles[1] = this.separatorStyle;
                    this.optionsTable.setRowDecorations(rowStyles);
                }
                showScreen(alert, optionsMenu);
            }
            return;
        }
        refreshIndexes();
        showScreen(alert, indexesScreen);
    }

    /**
     * Acts on the selected row of the options list. Row 4 builds the clear-data form on first use.
     */
    private void handleOptionsChoice()
    {
        int row = optionsTable.getSelectedRow();
        if(row == 0)
        {
            previousScreen = optionsMenu;
            showSettings();
            return;
        }
        if(row == 1)
        {
            refreshAims();
            showScreen(null, aimsScreen);
            return;
        }
        if(row == 2)
        {
            showBackupForm();
            showScreen(null, backupForm);
            return;
        }
        if(row == 3)
        {
            showRestoreForm();
            showScreen(null, restoreForm);
            return;
        }
        if(row == 4)
        {
            // The clear-data form holds three single-option checkboxes: balance records, aims and
            // index values. confirmClearData reads them.
            if(clearDataForm == null)
            {
                // Each group is a single checkbox. The first two
                // start checked and the third unchecked.
                this.clearBalanceChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {
                    LocaleFormat.getDayLabel(13)
                }, null);
                this.clearBalanceChoice.setSelectedIndex(0, true);
                this.clearAimsChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {
                    LocaleFormat.getDayLabel(184)
                }, null);
                this.clearAimsChoice.setSelectedIndex(0, true);
                this.clearIndexesChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {
                    LocaleFormat.getDayLabel(12)
                }, null);
                // Clear data removes the ticked kinds of records, and reset asks to delete every
                // record store.
                this.clearDataCommand = new Command(LocaleFormat.getDayLabel(170), Command.SCREEN, 10);
                this.resetCommand = new Command(LocaleFormat.getDayLabel(171), Command.SCREEN, 20);
                this.clearDataForm = new Form(LocaleFormat.getDayLabel(170), new Item[] {
                    this.clearBalanceChoice, this.clearAimsChoice, this.clearIndexesChoice
                });
                this.clearDataForm.addCommand(this.backCommand);
                this.clearDataForm.addCommand(this.clearDataCommand);
                this.clearDataForm.addCommand(this.resetCommand);
                this.clearDataForm.addCommand(this.helpCommand);
                this.clearDataForm.setCommandListener(this);
            }
            // Cleared each time the form is shown; confirmReset and confirmClearData set it
            // again.
            this.editing = false;
            showScreen(null, clearDataForm);
        }
    }

    /**
     * Builds the register screen once. refreshRegister adjusts the column widths and headers for
     * each account.
     */
    private Form createRegisterScreen()
    {
        if(registerScreen == null)
        {
            if(alignCommand == null)
                alignCommand = new Command(LocaleFormat.getDayLabel(109), Command.SCREEN, 16);
            registerScreen = new Screen("");
            registerScreen.addCommand(backCommand);
            registerScreen.addCommand(addCommand);
            registerScreen.addCommand(editCommand);
            registerScreen.addCommand(deleteCommand);
            registerScreen.addCommand(alignCommand);
            registerScreen.addCommand(chartCommand);
            registerScreen.addCommand(helpCommand);
            registerScreen.setCommandListener(this);
            registerTable = new TableItem(registerScreen, this, settings);
            // Columns: date, amount in the account's currency, and amount in the base currency.
            // refreshRegister decides whether the middle one is shown.
            ItemSpec columns[] = new ItemSpec[3];
            columns[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, Graphics.BOTTOM | Graphics.LEFT);
            columns[0].fixedWidth = true;
            columns[0].cellAlign = Graphics.BOTTOM | Graphics.LEFT;
            columns[1] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, Graphics.BOTTOM | Graphics.RIGHT);
            columns[1].cellColor = accentColor;
            columns[1].cellAlign = Graphics.BOTTOM | Graphics.RIGHT;
            columns[2] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, Graphics.BOTTOM | Graphics.RIGHT);
            columns[2].cellAlign = Graphics.BOTTOM | Graphics.RIGHT;
            registerTable.setColumns(columns);
            registerTable.showRowLines = false;
            registerTable.showColumnLines = false;
            registerTable.wrapAround = true;
            registerTable.setHeaderVisible(true);
            registerTable.setCommands(new int[] {
                8, 48, 2, 8, 5, 10, -5
            }, new Command[] {
                editCommand, helpCommand, backCommand, backCommand, editCommand, addCommand, addCommand
            });
            ((Form)registerScreen).append(registerTable);
        }
        return registerScreen;
    }

    /**
     * Built once. The name is at most 50 characters and the unit at most 10.
     */
    private Form createIndexForm()
    {
        if(indexForm == null)
        {
            indexNameField = new TextField(LocaleFormat.getDayLabel(35), null, 50, TextField.ANY);
            indexUnitField = new TextField(LocaleFormat.getDayLabel(36), null, 10, TextField.ANY);
            indexForm = new Form(LocaleFormat.getDayLabel(11), new Item[] {
                indexNameField, indexUnitField
            });
            indexForm.addCommand(backCommand);
            indexForm.addCommand(okCommand);
            indexForm.setCommandListener(this);
        }
        return indexForm;
    }

    /**
     * Built once. The value field takes at most 9 decimal characters.
     */
    private Form createIndexValueForm()
    {
        if(indexValueForm == null)
        {
            indexValueDateField = new DateField(LocaleFormat.getDayLabel(74), DateField.DATE);
            indexValueField = new TextField(LocaleFormat.getDayLabel(182), null, 9, TextField.DECIMAL);
            indexValueForm = new Screen("", new Item[] {
                indexValueDateField, indexValueField
            });
            indexValueForm.addCommand(backCommand);
            indexValueForm.addCommand(okCommand);
            indexValueForm.setCommandListener(this);
        }
        return indexValueForm;
    }

    /**
     * Built once. Item 0 starts as setupAimItem, and prepareAimForm swaps it for aimChoice when
     * there are several aims.
     */
    private Form createAimSetupForm()
    {
        if(aimSetupForm == null)
        {
            setupAimItem = new StringItem(LocaleFormat.getDayLabel(180), null);
            setupFromField = new DateField(LocaleFormat.getDayLabel(52), DateField.DATE);
            setupToField = new DateField(LocaleFormat.getDayLabel(53), DateField.DATE);
            targetTypeChoice = new ChoiceGroup(LocaleFormat.getDayLabel(183), ChoiceGroup.POPUP);
            setupAmountField = new TextField(LocaleFormat.getDayLabel(182), null, 9, TextField.NUMERIC);
            aimSetupForm = new Form(LocaleFormat.getDayLabel(50), new Item[] {
                setupAimItem, setupFromField, setupToField, targetTypeChoice, setupAmountField
            });
            aimSetupForm.addCommand(backCommand);
            aimSetupForm.addCommand(okCommand);
            aimSetupForm.setCommandListener(this);
        }
        return aimSetupForm;
    }

    /**
     * Built once; the name is at most 100 characters.
     */
    private Form createAimForm()
    {
        if(aimForm == null)
        {
            aimNameField = new TextField(LocaleFormat.getDayLabel(35), null, 100, TextField.ANY);
            aimForm = new Form(LocaleFormat.getDayLabel(180), new Item[] {
                aimNameField
            });
            aimForm.addCommand(backCommand);
            aimForm.addCommand(okCommand);
            aimForm.setCommandListener(this);
        }
        return aimForm;
    }

    private Display getDisplay()
    {
        return Display.getDisplay(this);
    }

    /**
     * Closes the database, clears the display and tells the platform the MIDlet is finished.
     * destroyApp does nothing.
     */
    private void exitApp()
    {
        closeStore();
        // Passing null to setCurrent only asks the platform to hide the application.
        showScreen(null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Runs on first launch and on every resume. pauseApp sets paused, so a resume skips all setup
     * and only clears the flag again at the end.
     */
    public void startApp()
    {
        if(!paused)
        {
            this.autoSave = true;
            RecordStore recordStore = null;
            // try the suffixed store first, then the plain one, then create a new one
            try
            {
                // autoSave was just set true, so getEnabledFlag gives "1" and the first store
                // tried is "Const1".
                recordStore = RecordStore.openRecordStore((new StringBuffer()).append("Const").append(this.getEnabledFlag()).toString(), false);
                this.autoSave = false;
                this.mode = 6;
            }
            catch(Exception _ex) { }
            if(recordStore == null)
            {
                try
                {
                    // The plain store is opened without creating it. Failure leaves recordStore
                    // null for the next step.
                    recordStore = RecordStore.openRecordStore("Const", false);
                    this.autoSave = true;
                    this.mode = 6;
                }
                catch(Exception _ex) { }
            }
            if(recordStore == null)
            {
                try
                {
                    // Only this step creates a store, which marks the start as new (mode 5).
                    recordStore = RecordStore.openRecordStore("Const", true);
                    this.autoSave = true;
                    this.mode = 5;
                }
                catch(Exception _ex) { }
            }
            // Without a store the app cannot go on. An alert that stays until dismissed offers
            // only an Exit command, and mode 7 skips initComponents and the
            // start form below.
            if(recordStore == null)
            {
                CommandAlert errorAlert;
                (errorAlert = new CommandAlert(this, "Error", "Unable to start database", null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
                errorAlert.addCommand(new Command("Exit", Command.EXIT, 0));
                this.mode = 7;
                this.display.setCurrent(errorAlert);
            } else
            {
                if(this.mode == 6)
                    try
                    {
                        // Only checks that the companion store exists, with the suffix "1" when
                        // the suffixed store was found, and closes it again. If it is missing, the
                        // data store is treated as new (mode 5) even though it was opened.
                        RecordStore.openRecordStore((new StringBuffer()).append("Reference").append(this.autoSave ? "" : "1").toString(), false).closeRecordStore();
                    }
                    catch(Exception _ex)
                    {
                        this.mode = 5;
                    }
                // The store is wrapped even in mode 5. LocaleFormat then loads the region saved in
                // it, or "USA" when openTables fails.
                this.store = new AppDatabase(recordStore);
                LocaleFormat.load(this.store.openTables() ? this.store.getString("Region") : "USA", this.store, false);
            }
            if(this.mode != 7)
                this.initComponents();
            if(mode != 7)
            {
                // The login form: logo, prompt and masked password field, plus the extra fields
                // shown below for a new store. StartupTask reads them through the static getters.
                this.passwordForm = new Form(LocaleFormat.getDayLabel(125));
                this.passwordForm.setCommandListener(this);
                this.passwordForm.addCommand(this.exitCommand);
                this.loginCommand = new Command(LocaleFormat.getDayLabel(128), Command.ITEM, 0);
                Image logo = LocaleFormat.getImage(1);
                int layout = Item.LAYOUT_CENTER;
                if(logo != null && logo.getWidth() > this.passwordForm.getWidth())
                    layout = Item.LAYOUT_LEFT;
                // layout is LAYOUT_CENTER, or LAYOUT_LEFT for an image wider than the form.
                ImageItem logoItem = new ImageItem(null, logo, Item.LAYOUT_NEWLINE_AFTER | layout, "");
                this.passwordForm.append(logoItem);
                this.passwordPrompt = new StringItem("", LocaleFormat.getDayLabel(127));
                this.passwordForm.append(this.passwordPrompt);
                this.passwordForm.addCommand(this.loginCommand);
                this.editing = false;
                // Input is masked; at most 15 characters.
                this.passwordField = new TextField("", "", 15, TextField.PASSWORD);
                this.passwordForm.append(this.passwordField);
                // A newly created store gets extra start fields: a second masked entry, a region
                // popup filled from LocaleFormat.regionNames, and a "Demo data" checkbox that
                // starts checked.
                if(this.mode == 5)
                {
                    this.repeatPrompt = new StringItem("", LocaleFormat.getDayLabel(167));
                    this.passwordForm.append(this.repeatPrompt);
                    this.repeatPasswordField = new TextField("", "", 15, TextField.PASSWORD);
                    this.passwordForm.append(this.repeatPasswordField);
                    this.regionChoice = new ChoiceGroup(LocaleFormat.getDayLabel(177), ChoiceGroup.POPUP, LocaleFormat.regionNames, null);
                    this.passwordForm.append(this.regionChoice);
                    this.demoDataChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {
                        "Demo data"
                    }, null);
                    this.demoDataChoice.setSelectedIndex(0, true);
                    this.passwordForm.append(this.demoDataChoice);
                }
                // The password field gets focus when the form is first shown.
                this.focusItem = this.passwordField;
                if(this.mode != 7)
                    this.showScreen(null, this.passwordForm);
            }
        }
        // Cleared on every start call, so the next pause can set it again.
        paused = false;
    }

    /**
     * Only records the pause; nothing is released.
     */
    public void pauseApp()
    {
        paused = true;
    }

    public void destroyApp(boolean unconditional)
    {
    }

    /**
     * Closes the child tables, clears the constants table and current row, then closes the record
     * store. A close failure is printed and store is still set to null, so a second call does
     * nothing.
     */
    private void closeStore()
    {
        if(store != null)
        {
            AppDatabase database = store;
            if(database.root != null)
            {
                database.root.closeStores();
                database.root = null;
            }
            database.constTable = null;
            database.current = null;
            try
            {
                if(database.recordStore != null)
                    database.recordStore.closeRecordStore();
                database.recordStore = null;
            }
            catch(RecordStoreException e)
            {
                e.printStackTrace();
            }
            store = null;
        }
    }

    /**
     * Under MIDP, adding a command already present or removing one that is absent has no effect,
     * so callers can set presence without checking first.
     */
    private static void setCommandPresent(Displayable displayable, Command command, boolean present)
    {
        if(present)
            displayable.addCommand(command);
        else
            displayable.removeCommand(command);
    }

    /**
     * Adds the item only if it is not already on the form, inserting it at position, or appending
     * when position is -1 or past the end. For example, position 3 on a two-item form appends at
     * index 2. Removal deletes its first occurrence, and a null item is ignored.
     */
    private static void setItemPresent(Form form, Item item, boolean present, int position)
    {
        if(item == null)
            return;
        if(present)
        {
            int j = 0;
            do
            {
                if(j >= form.size())
                    break;
                if(form.get(j) == item)
                    return;
                j++;
            } while(true);
            if(position == -1 || position >= form.size())
                form.append(item);
            else
                form.insert(position, item);
        } else
        {
            int k = 0;
            do
            {
                if(k >= form.size())
                    break;
                if(form.get(k) == item)
                {
                    form.delete(k);
                    break;
                }
                k++;
            } while(true);
        }
    }

    /**
     * Shows a warning that stays until a command is chosen, marks editing, and records clearDataForm
     * as previousScreen.
     */
    private void confirmReset()
    {
        editing = true;
        // The alert needs the yes and no commands to be answered and never times out; ActionAlert
        // handles the answer.
        Alert alert = new ActionAlert(this, LocaleFormat.getDayLabel(171), LocaleFormat.getDayLabel(172), null, AlertType.WARNING);
        alert.addCommand(noCommand);
        alert.addCommand(yesCommand);
        alert.setTimeout(Alert.FOREVER);
        previousScreen = clearDataForm;
        display.setCurrent(alert);
    }

    /**
     * Each group has one option, so a one-element array receives its checked state. If any is
     * checked, an OptionAlert asks for confirmation and carries the three states. Otherwise a
     * 3-second warning returns to clearDataForm.
     */
    private void confirmClearData()
    {
        // The same one-element array is reused for each group, and its value is copied out before
        // the next read.
        boolean selected[] = new boolean[1];
        clearBalanceChoice.getSelectedFlags(selected);
        boolean clearBalance = selected[0];
        clearAimsChoice.getSelectedFlags(selected);
        boolean clearAims = selected[0];
        clearIndexesChoice.getSelectedFlags(selected);
        boolean clearIndexes = selected[0];
        if(clearBalance || clearAims || clearIndexes)
        {
            editing = true;
            Alert alert = new OptionAlert(this, LocaleFormat.getDayLabel(171), LocaleFormat.getDayLabel(173), null, AlertType.WARNING, clearBalance, clearAims, clearIndexes);
            alert.addCommand(noCommand);
            alert.addCommand(yesCommand);
            // The alert stays until one of its commands is chosen.
            alert.setTimeout(Alert.FOREVER);
            previousScreen = clearDataForm;
            display.setCurrent(alert);
        } else
        {
            Alert warning = new Alert(LocaleFormat.getDayLabel(171), LocaleFormat.getDayLabel(174), null, AlertType.WARNING);
            warning.setTimeout(3000);
            display.setCurrent(warning, clearDataForm);
        }
    }

    /**
     * Recomputes the base-currency Sum of the "FundsIO" rows in the given currency against date. Each
     * Sum comes from the row's CurrSum and the rate getRateForDate returns for currency at date.
     */
    private void revalueFunds(long date, String currency)
    {
        // The condition codes passed to addCondition and addNamedCondition belong to RowFilter.
        // This query finds the rate rows of currency against the base currency that bound the
        // transfers to revisit.
        RateTable rateTable = rateRegister;
        // the latest rate record up to this date limits the transfers to recalculate
        rateTable.filter.clear();
        rateTable.filter.addCondition(0, new Long(date), 2);
        rateTable.filter.addNamedCondition("Registrator", currency, 1);
        rateTable.filter.addNamedCondition("CrossCurr", baseCurrency.keyString(), 1);
        Vector ids;
        long rangeEnd;

        // rangeEnd is the column 0 value of the last selected rate row, or 0 when there is none. A value
        // of 0 drops the second date bound below.
        if((ids = rateTable.filter.select(0)) == null || ids.isEmpty())
            rangeEnd = 0L;
        else
            rangeEnd = rateTable.rowById((Integer)ids.elementAt(ids.size() - 1)).getLongAt(0);
        RegisterRow registerRow;
        RateTable ledger;
        (ledger = (RateTable)store.root.findChildByName("FundsIO")).filter.clear();
        // Transfers in currency from date onward, up to rangeEnd when one was found.
        ledger.filter.addCondition(0, new Long(date), 4);
        if(rangeEnd > 0L)
            ledger.filter.addCondition(0, new Long(rangeEnd), 3);

        ledger.filter.addNamedCondition("Currency", currency, 1);

        if((ids = ledger.filter.select(0)) == null || ids.isEmpty())
            return;
        // recompute each sum from its currency amount at the current rate
        float rate = getRateForDate(currency, date);
        boolean changed = false;
        int j = 0;
        do
        {
            if(j >= ids.size())
                break;

            long oldSum = (registerRow =
                (RegisterRow)ledger.rowById((Integer)ids.elementAt(j))).getLong("Sum");
            // The cast cuts toward zero: a CurrSum of 333 at rate 1.5 gives 499.5, stored as 499.
            long newSum = (long)(registerRow.getLong("CurrSum") * rate);

            if(newSum != oldSum)
            {
                registerRow.setLong("Sum", newSum);
                // A failed write ends the pass. Rows already written keep their new Sum, and the
                // dirty flags rise for them.
                if(!ledger.addRow(registerRow))
                    break;
                changed = true;
            }
            j++;
        } while(true);
        if(changed)
        {
            assetHistoryDirty = true;
            balanceTotalDirty = true;
            categoryTotalsDirty = true;
            aimPlanDirty = true;
        }
    }

  /**
   * Every exit path calls revalueFunds(anchorTs, currency), including no matching
   * assets, no rows in range and a failed save, so it runs once per call whatever the outcome.
   */
  private void revalueCurrency(final long anchorTs, final String currency) {
    // Collect the keys of all assets held in currency.
    Vector matches = new Vector();
    // Every category table is searched, so an asset in any category whose Currency is currency is
    // revalued.
    for (int i = 0; i < accountTypes.length; i++) {
      ReferenceSet assets = (ReferenceSet) store.root.findChildByName(accountTypes[i]);
      RowFilter filter = new RowFilter(assets);
      filter.clear();
      filter.addNamedCondition("Currency", currency, 1);
      Vector found = filter.select(0);
      if (found != null && !found.isEmpty()) {
        for (int j = 0; j < found.size(); j++) {
          ReferenceRecord account = (ReferenceRecord) (assets.rowById((Integer) found.
              elementAt(j)));
          matches.addElement(account.keyString());
        }
      }
    }
    // With no matching asset only the funds transfers are revalued.
    if (matches.isEmpty()) {
      revalueFunds(anchorTs, currency);
      return;
    }
    // Look up the rate records of currency against the active view currency.
    rateRegister.filter.clear();
    rateRegister.filter.addCondition(0, new Long(anchorTs), 2);
    rateRegister.filter.addNamedCondition("Registrator", currency, 1);
    rateRegister.filter.addNamedCondition("CrossCurr",
                                         baseCurrency.keyString(), 1);
    Vector hits = rateRegister.filter.select(0);
    // rateTs stays 0 when there is no rate row, and then the register query has no upper bound.
    long rateTs = 0;
    if (hits != null && !hits.isEmpty()) {
      // Date of the last matching rate record
      RecordRow rateRow = rateRegister.rowById((Integer) hits.elementAt(hits.size() -
          1));
      rateTs = rateRow.getLongAt(0);
    }

    // Register rows of the collected assets inside the date range
    assetRegister.filter.clear();
    assetRegister.filter.addCondition(0, new Long(anchorTs), 4);
    if (rateTs > 0)
      assetRegister.filter.addCondition(0, new Long(rateTs), 3);
    assetRegister.filter.addNamedCondition("Asset", matches, 6);
    Vector ids = assetRegister.filter.select(0);
    if (ids == null || ids.isEmpty()) {
      revalueFunds(anchorTs, currency);
      return;
    }
    // One rate, the one in force at anchorTs, is applied to every selected row.
    float newRate = getRateForDate(currency, anchorTs);
    boolean changed = false;
    for (int i = 0; i < ids.size(); i++) {
      RegisterRow asset = (RegisterRow) (assetRegister.rowById( (Integer) ids.
                                                             elementAt(i)));
      long sum = asset.getLong("Sum");
      long takenSum = asset.getLong("CurrSum");
      float defPrice = asset.getFloat("Price");
      float takenPrice = asset.getFloat("CurrPrice");
      // Convert the foreign price and sum at the new rate
      float newPrice = takenPrice * newRate;
      if (newPrice != defPrice)
        asset.setFloat("Price", newPrice);
      // Truncated like revalueFunds: a CurrSum of 1000 at rate 0.75 gives a Sum of 750.
      long newSum = (long) (takenSum * newRate);
      if (newSum != sum) {
        asset.setLong("Sum", newSum);
        if (!assetRegister.addRow(asset)) {
          break;
        }
        else
          changed = true;
      }
    }
    if (changed) {
      assetHistoryDirty = true;
      balanceTotalDirty = true;
      categoryTotalsDirty = true;
      aimPlanDirty = true;
    }
    // The funds transfers are revalued after the asset rows in every case.
    revalueFunds(anchorTs, currency);
  }

  /**
   * Recomputes Price and Sum of each entry of one asset from its CurrPrice and CurrSum at the rate
   * of that entry's own date. saveAsset calls it after an account's currency changes.
   */
  private void revalueAsset(ReferenceRecord record) {
    assetRegister.filter.clear();
    assetRegister.filter.addNamedCondition("Asset", record.keyString(), 1);
    Vector ids = assetRegister.filter.select(0);
    if (ids == null || ids.isEmpty())
      return;
    boolean changed = false;
    // The account's current currency, so every entry is converted at rates of the new currency.
    String currency = record.getString("Currency");
    for (int i = 0; i < ids.size(); i++) {
      RegisterRow asset = (RegisterRow) (assetRegister.rowById( (Integer) ids.
                                                             elementAt(i)));
      // getRateForDate returns 0 when no rate exists on or before the entry date.
      float rate = getRateForDate(currency, asset.getLongAt(0));
      long sum = asset.getLong("Sum");
      long takenSum = asset.getLong("CurrSum");
      // A date with no rate gives 0, and a row entered in the home currency has no CurrSum: such a
      // row keeps its values.
      if (rate == 0 || takenSum == 0) continue;
      float defPrice = asset.getFloat("Price");
      float takenPrice = asset.getFloat("CurrPrice");
      // Convert the foreign price and sum at the rate of the row's date
      float newPrice = takenPrice * rate;
      if (newPrice != defPrice)
        asset.setFloat("Price", newPrice);
      // A row is written only when its Sum changes; a Price change alone is set on the row but not
      // written.
      long newSum = (long) (takenSum * rate);
      if (newSum != sum) {
        asset.setLong("Sum", newSum);
        if (!assetRegister.addRow(asset))
          break;
        else
          changed = true;
      }
    }
    if (changed) {
      assetHistoryDirty = true;
      balanceTotalDirty = true;
      categoryTotalsDirty = true;
      aimPlanDirty = true;
    }
  }

  /**
   * Fills the category screen with the accounts of the selected category and their balances up to
   * currentDate. The title shows the category total, its label and the date.
   */
  private void showCategoryAccounts() {
    createCategoryScreen();
    categoryAssetsTable.setCells(null);
    int category = categoriesTable.getSelectedRow();
    String assetColumn = "Asset";
    // Sorted with the newest date first for the getTotal calls below.
    assetRegister.sortBy(0, false);
    Long dateLimit = new Long(currentDate.getTime());
    assetRegister.filter.clear();
    assetRegister.filter.addCondition(0, dateLimit, 5);
    // Asset keys begin with their table id and a dash, as the parsing in showCategoriesChart
    // shows, so the prefix "<id>-" selects every account of this category.
    assetRegister.filter.addNamedCondition(assetColumn,
                                         Integer.toString(store.root.getIdByName(
        accountTypes[category]))
                                         + "-", 8);
    assetRegister.filter.addKeyName(assetColumn);
    categoryScreen.setTitle(new StringBuffer(LocaleFormat.formatNumber(assetRegister.
        getTotal("Sum"), 0)).append(" ").append(LocaleFormat.getDayLabel(95 +
        category)).append(
        " ").append(LocaleFormat.formatDate(currentDate)).toString());
    int len;
    String[][] cells = null;
    // Sorting by Name before filling the cells keeps cell row i equal to categoryAssets.rowAt(i),
    // which prepareAssetForm and deleteAsset rely on when they read
    // categoryAssetsTable.getSelectedRow().
    categoryAssets.sortBy("Name", true);
    if ( (len = categoryAssets.size()) > 0) {
      cells = new String[len][3];
      for (int i = 0; i < len; i++) {
        ReferenceRecord asset = (ReferenceRecord) (categoryAssets.rowAt(i));
        // The filter is rebuilt for each row, so each cell holds that asset's own total as of
        // currentDate rather than the category total used in the title.
        assetRegister.filter.clear();
        assetRegister.filter.addCondition(0, dateLimit, 5);
        assetRegister.filter.addNamedCondition(assetColumn, asset.keyString(), 8);
        assetRegister.filter.addKeyName(assetColumn);
        cells[i][0] = asset.getString("Name");
        String currency;
        // Base-currency and FundsIO accounts show the Sum total with no sign. Other accounts show
        // their own CurrSum total with their currency's sign, or no sign when the currency row is
        // missing.
        if ( (currency = asset.getString("Currency")).equals(baseCurrencyKey)
            || currency.equals("FundsIO")) {
          cells[i][1] = "";
          cells[i][2] = LocaleFormat.formatNumber(assetRegister.getTotal("Sum"), 0);
        }
        else {
          RecordRow currencyRow = store.root.findRowByKey(currency);
          cells[i][1] = (currencyRow == null) ? "" : currencyRow.getString("Sign");
          cells[i][2] = LocaleFormat.formatNumber(assetRegister.getTotal(
              "CurrSum"), 0);
        }
      }
    }
    // A null cells array leaves the table empty when the category has no accounts.
    categoryAssetsTable.setCells(cells);
    // Commands that act on a selected row exist only while the list has rows, and all charts needs
    // at least two.
    setCommandPresent(categoryScreen, selectCommand, len > 0);
    setCommandPresent(categoryScreen, editCommand, len > 0);
    setCommandPresent(categoryScreen, deleteCommand, len > 0);
    setCommandPresent(categoryScreen, assetHistoryCommand, len > 0);
    setCommandPresent(categoryScreen, allChartsCommand, len > 1);
  }

  /**
   * edit true loads the asset under categoryAssetsTable for editing, and false prepares a blank entry.
   * Returns false when no row is selected or the row is a FundsIO record. Fields are built once
   * and reused, so each call resets their text and labels.
   */
  private boolean prepareAssetForm(boolean edit) {
    if (assetForm == null) {
      assetNameField = new TextField(LocaleFormat.getDayLabel(35),
                                             null, 50, TextField.ANY);
      assetCurrencyChoice = new ChoiceGroup(LocaleFormat.getDayLabel(14),
                                            Choice.POPUP);
      assetForm = new Form("",
                           new Item[] {assetNameField,
                           assetCurrencyChoice});
      assetForm.addCommand(backCommand);
      assetForm.addCommand(okCommand);
      assetForm.setCommandListener(this);
      assetForm.setItemStateListener(this);
    }
    Form form = assetForm;
    editing = edit;
    int category = categoriesTable.getSelectedRow();
    // The opening fields are created once and shared by every call; their labels and presence are
    // set again below.
    if (openingDateField == null)
      openingDateField = new DateField(LocaleFormat.getDayLabel(13),
                                       DateField.DATE);
    if (openingQuantityField == null)
      openingQuantityField = new TextField(LocaleFormat.getDayLabel(117), null, 9,
                                       TextField.NUMERIC);
    // Real estate (category 6) uses label 119 for the quantity, and every other category uses 117.
    openingQuantityField.setLabel(LocaleFormat.getDayLabel(isRealEstate(category) ? 119 : 117));
    if (openingPriceField == null)
      openingPriceField = new
          TextField(LocaleFormat.getDayLabel(118), null, 9,
                          TextField.DECIMAL);
    if (computeTotalCommand == null)
      computeTotalCommand = new
          Command(LocaleFormat.getDayLabel(120), Command.ITEM, 0);
    if (openingAmountField == null)
      openingAmountField = new
          TextField(LocaleFormat.getDayLabel(25), null, 9,
                          TextField.NUMERIC);
    ReferenceRecord currency = null;
    String currencyKey = null;
    if (editing) {
      selectedIndex = categoryAssetsTable.getSelectedRow();
      RecordRow record;
      if ( (record = categoryAssets.rowAt(selectedIndex)) == null
          || isFundsRecord(record))
        return false;
      // Date and opening amount apply only when creating, because saveAsset returns before reading
      // them when editing.
      setItemPresent(assetForm, openingDateField, false, 0);
      setItemPresent(assetForm, openingAmountField, false, 0);
      assetNameField.setString(record.getString("Name"));
      currencyKey = record.getString("Currency");
      currency = store.root.findRowByKey(currencyKey);
    }
    else {
      setItemPresent(assetForm, openingDateField, true, 2);
      setItemPresent(assetForm, openingAmountField, true, 3);
      assetNameField.setString("");
      openingDateField.setDate(currentDate);
      openingQuantityField.setString("");
      openingPriceField.setString("");
      openingAmountField.setString("");
    }
    // Quantity and price appear only when creating an account in a category isCreditCategory
    // accepts, that is 3, 4 or 6, at positions 3 and 4.
    setItemPresent(assetForm, openingQuantityField, (!editing && isCreditCategory(category)), 3);
    setItemPresent(assetForm, openingPriceField, (!editing && isCreditCategory(category)), 4);
    openingDateField.setLabel(LocaleFormat.getDayLabel(13));
    openingPriceField.setLabel(new StringBuffer(LocaleFormat.getDayLabel(118)).append(
        " ").append(LocaleFormat.currencySymbol).toString());
    openingAmountField.setLabel(new StringBuffer(LocaleFormat.getDayLabel(182)).append(
        " ").append(LocaleFormat.currencySymbol).toString());
    assetForm.setItemStateListener(this);
    // With no currency of its own (new entry or unknown currency), the choice defaults to
    // baseCurrency.
    if (currency == null)
      currency = baseCurrency;
    // Rebuilt from currencySet on every call, so the popup index equals the currencySet row index
    // that saveAsset reads back.
    assetCurrencyChoice.deleteAll();
    int len = currencySet.size();
    for (int i = 0; i < len; i++) {
      RecordRow record = (ReferenceRecord) (currencySet.rowAt(i));
      assetCurrencyChoice.append(record.getString("Name"), null);
      if (currency != null) {
        if (record.equals(currency))
          assetCurrencyChoice.setSelectedIndex(assetCurrencyChoice.size() - 1, true);
      }
    }
    // A FundsIO account has no currency choice, because saveAsset keeps its stored currency.
    setItemPresent(assetForm, assetCurrencyChoice, (currencyKey == null) || !currencyKey.equals("FundsIO"), 1);
    focusItem = assetNameField;
    form.setTitle(LocaleFormat.getDayLabel(95 + category));
    return true;
  }

  /**
   * Saves a new or edited account. A new one with a nonzero opening amount also gets an opening
   * register entry at the opening date, converted to the base currency when the account's currency
   * differs. Any exception gives false.
   */
  private boolean saveAsset() {
    try {
      RecordRow record;
      if ( (record = (editing ? categoryAssets.rowAt(selectedIndex) :
                      categoryAssets.newRow())) == null)
        return false;
      String currencyKey;
      // FundsIO accounts keep their Currency; others take the popup's selection.
      boolean isFundsIO = ( (currencyKey = record.getString("Currency")) != null)
          && currencyKey.equals("FundsIO");
      record.setValue("Name", assetNameField.getString());
      ReferenceRecord currency = (ReferenceRecord) (currencySet.rowAt(assetCurrencyChoice.
          getSelectedIndex()));
      record.setValue("Currency", isFundsIO ? currencyKey : currency.keyString());
      if (!record.save())
        return false;
      // currencyKey holds the currency read before setValue, so revalueAsset runs only when the currency
      // actually changed, rewriting old rows at their own dates' rates.
      if (editing) {
        if (!isFundsIO) {
          if (!currencyKey.equals(record.getString("Currency")))
            revalueAsset( (ReferenceRecord) record);
        }
        return true;
      }
      // An empty or unparsable opening amount is read as 0, and the account is saved without an
      // entry.
      long sum = 0;
      try {
        sum = Long.parseLong(openingAmountField.getString());
      }
      catch (Exception e) {}
      if (sum == 0)
        return true;
      int category = categoriesTable.getSelectedRow();
      currentRecord = (ReferenceRecord) record;
      RegisterRow entry =
          (RegisterRow) (assetRegister.newRow());
      // The entry date is cut to the start of the day, as register dates are elsewhere.
      long ts = LocaleFormat.startOfDay(openingDateField.getDate().getTime());
      entry.setValueAt(0, new Long(ts));
      entry.setValueAt(2, currentRecord.keyString());
      entry.setValue("Asset", currentRecord.keyString());
      // The last category (Debts) stores opening amounts negated, so 500 becomes -500.
      long signedSum = isLastCategory(category) ? -sum : sum;
      float rate = 0;
      boolean localCurrency = (currency.equals(baseCurrency));
      long rateDate = 0;
      // A zero rate counts as no rate for that day. The asset record was already saved above, so
      // this path deletes it again, and a retry adds it anew.
      if (!localCurrency &&
          (rate = getRateForDate(currency.keyString(), rateDate = ts)) == 0) {
        StringBuffer message = new
            StringBuffer(LocaleFormat.getDayLabel(188));
        // Label 188 holds three placeholders: [1] is replaced with the currency name, [2] with the
        // date and [3] with the base currency name.
        int pos = message.toString().indexOf("[1]");
        message.delete(pos, pos + 3).insert(pos, currency.getString("Name"));
        pos = message.toString().indexOf("[2]");
        message.delete(pos, pos + 3).insert(pos, LocaleFormat.formatDateMillis(rateDate));
        pos = message.toString().indexOf("[3]");
        message.delete(pos, pos + 3).insert(pos, baseCurrency.getString("Name"));
        Alert warning = new Alert(LocaleFormat.getDayLabel(41), message.toString(),
                            null, AlertType.ERROR);
        warning.setTimeout(2000);
        showScreen(warning, assetForm);
        record.delete();
        return false;
      }
      // A foreign account stores both amounts: a signedSum of 500 at rate 2.5 gives CurrSum 500
      // and Sum 1250.
      if (!localCurrency) {
        entry.setLong("CurrSum", signedSum);
        entry.setLong("Sum", (long) (signedSum * rate));
      }
      else
        entry.setLong("Sum", signedSum);
      // Categories 3 to 7 store Quantity and Price. For 5 and 7 the fields are not on the form and
      // were cleared to "", so both parse as 0.
      if (isInvestmentCategory(category)) {
        int quantity = 0;
        try {
          quantity = Integer.parseInt(openingQuantityField.getString());
        }
        catch (Exception e) {}
        entry.setInt("Quantity", quantity);
        float price = 0;
        try {
          price = Float.parseFloat(openingPriceField.getString());
        }
        catch (Exception e) {}
        if (!localCurrency) {
          entry.setFloat("CurrPrice", price);
          entry.setFloat("Price", price * rate);
        }
        else
          entry.setFloat("Price", price);
      }
      if (assetRegister.addRow(entry)) {
        afterSave = true;
        categoryTotalsDirty = true;
        assetHistoryDirty = true;
        aimPlanDirty = true;
        balanceTotalDirty = true;
        return true;
      }
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * True only for a row of table 113 whose Currency is "FundsIO"; a null row gives false.
   */
  private static boolean isFundsRecord(RecordRow record) {
    if (record == null || record.table.tableId != 113)
      return false;
    String crn;
    if ( (crn = record.getString("Currency")) != null && crn.equals("FundsIO"))
      return true;
    return false;
  }

  /**
   * Removes every register entry of the selected account and then the account itself. An empty
   * selection and FundsIO accounts are left alone. Any exception stops the work where it is and is
   * ignored.
   */
  private void deleteAsset() {
    try {
      this.selectedIndex = categoryAssetsTable.getSelectedRow();
      ReferenceRecord record;
      if ( (record = (ReferenceRecord) (categoryAssets.rowAt(selectedIndex))) ==
           null || isFundsRecord(record))
        return;
      assetRegister.sortBy(0, false);
      assetRegister.filter.clear();
      assetRegister.filter.addNamedCondition("Asset",
                                           record.keyString(), 1);
      Vector ids;
      if ( (ids = assetRegister.filter.select(0)) !=
          null && ids.size() > 0) {
        // One row object is reloaded for each id rather than building a row per entry.
        RecordRow entry = assetRegister.newRow();
        for (int i = 0; i < ids.size(); i++) {
          entry.loadRecord( (Integer) ids.elementAt(i));
          entry.delete();
          balanceTotalDirty = true;
        }
      }
      record.delete();
      categoryTotalsDirty = true;
      assetHistoryDirty = true;
      aimPlanDirty = true;
    }
    catch (Exception e) {}
  }

  /** Deletes the selected entry of currentRecord. */
  private void deleteEntry() {
    try {
      // FundsIO accounts keep their entries in their own table, other accounts in assetRegister.
      RecordRow entry = (isFundsRecord(currentRecord) ?
          (RateTable) store.root.findChildByName("FundsIO") : assetRegister).newRow();
      // entries maps the selected table row to its record id.
      entry.loadRecord( (Integer) entries.elementAt(registerTable.getSelectedRow()));
      entry.delete();
      balanceTotalDirty = true;
      categoryTotalsDirty = true;
      assetHistoryDirty = true;
      aimPlanDirty = true;
    }
    catch (Exception e) {}
  }

  /**
   * Adds one register row for currentRecord from entryForm. FundsIO accounts write to their own
   * table, with the currency taken from entryCurrencyChoice.
   */
  private boolean saveEntry() {
    try {
      if (currentRecord == null)
        return false;
      boolean isFundsIO;
      // Only funds entries read the direction; others use -1, which never negates.
      int direction = (isFundsIO = isFundsRecord(currentRecord)) ?
          directionChoice.getSelectedIndex() : -1;
      int category = categoriesTable.getSelectedRow();
      // The table written to follows the account kind, as in deleteEntry and refreshRegister.
      RateTable table = isFundsIO ?
          (RateTable) store.root.findChildByName("FundsIO") : assetRegister;
      RegisterRow entry = (RegisterRow) (table.newRow());
      long ts = LocaleFormat.startOfDay(entryDateField.getDate().getTime());
      String currencyKey = currentRecord.getString("Currency");
      // A funds entry takes its currency from the popup, so one funds account can hold entries in
      // several currencies.
      if (isFundsIO) {
        int index = entryCurrencyChoice.getSelectedIndex();
        if (index == -1)
          return false;
        ReferenceRecord currency;
        if ( (currency = (ReferenceRecord) (currencySet.rowAt(index))) == null)
          return false;
        currencyKey = currency.keyString();
      }
      entry.setValueAt(0, new Long(ts));
      entry.setValueAt(2, currentRecord.keyString());
      if (isFundsIO) {
        // Direction index 1 is stored as 2 with a negated sum; any other index is stored as 1.
        entry.setValueAt(1, new Integer(direction == 1 ? 2 : 1));
        entry.setValue("Currency", currencyKey);
      }
      entry.setValue("Asset", currentRecord.keyString());
      long sum = 0;
      try {
        sum = Long.parseLong(entryAmountField.getString());
      }
      catch (Exception e) {}
      // && binds tighter than ||, so the amount is negated for the isLastCategory category, or for
      // a FundsIO entry with direction index 1.
      if (isLastCategory(category) || isFundsIO && direction == 1)
        sum = -sum;
      // Only base-currency entries skip the rate lookup.
      boolean localCurrency = (currencyKey.equals(baseCurrencyKey));
      float rate = 0;
      if (!localCurrency && (rate = getRateForDate(currencyKey, ts)) == 0) {
        StringBuffer message = new
            StringBuffer(LocaleFormat.getDayLabel(188));
        // The message is filled like saveAsset's: [1] currency name, [2] entry date, [3] base
        // currency name.
        RecordRow currency = store.root.findRowByKey(currencyKey);
        int pos = message.toString().indexOf("[1]");
        message.delete(pos, pos + 3).insert(pos, currency.getString("Name"));
        pos = message.toString().indexOf("[2]");
        message.delete(pos, pos + 3).insert(pos, LocaleFormat.formatDateMillis(ts));
        pos = message.toString().indexOf("[3]");
        message.delete(pos, pos + 3).insert(pos, baseCurrency.getString("Name"));
        Alert warning = new Alert(LocaleFormat.getDayLabel(41), message.toString(),
                            null, AlertType.ERROR);
        warning.setTimeout(2000);
        showScreen(warning, entryForm);
        return false;
      }
      if (!localCurrency) {
        entry.setLong("CurrSum", sum);
        entry.setLong("Sum", (long) (sum * rate));
      }
      else
        entry.setLong("Sum", sum);
      if (!isFundsIO && isInvestmentCategory(category)) {
        int quantity = 0;
        try {
          quantity = Integer.parseInt(entryQuantityField.getString());
        }
        catch (Exception e) {}
        entry.setInt("Quantity", quantity);
        float price = 0;
        try {
          price = Float.parseFloat(entryPriceField.getString());
        }
        catch (Exception e) {}
        if (!localCurrency) {
          entry.setFloat("CurrPrice", price);
          entry.setFloat("Price", price * rate);
        }
        else
          entry.setFloat("Price", price);
      }
      // Editing replaces editedRow: the new row is saved first, then the old one is deleted.
      if (editing) {
        // An edit without a loaded row fails before anything is written.
        if (editedRow == null)
          return false;
      }
      // A failed write leaves the old row in place.
      if (!table.addRow(entry))
        return false;
      if (editing)
        editedRow.delete();
      assetHistoryDirty = true;
      // FundsIO rows go to their own table, so only assetHistoryDirty is raised and the asset balance
      // and chart stay cached.
      if (!isFundsIO) {
        this.balanceTotalDirty = true;
        aimPlanDirty = true;
        categoryTotalsDirty = true;
      }
      selectedIndex = (categoryAssets.indexOfRow(entry));
      return true;
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * Refreshes the main menu title and figures: balance up to currentDate, planned and final aim
   * values, their difference, and the forecast and advised forecast. Each cached input is
   * recomputed only while its flag is set.
   */
  private void refreshSummary() {
    mainMenu.setTitle(new StringBuffer(LocaleFormat.getDayLabel(16)).append(" ").
                           append(LocaleFormat.formatDate(currentDate)).toString());
    String[][] cells = mainMenuTable.getCells();
    // cells[0][2] is rewritten only here, so an unchanged balance keeps its old text.
    if (this.balanceTotalDirty) {
      assetRegister.sortBy(0, false);
      assetRegister.filter.clear();
      assetRegister.filter.addCondition(0, new Long(currentDate.getTime()), 5);
      assetRegister.filter.addKeyName("Asset");
      balanceTotal = assetRegister.getTotal("Sum");
      cells[0][2] = LocaleFormat.formatNumber(balanceTotal, 0);
      balanceTotalDirty = false;
    }
    // A missing default aim clears the plan, and the planned and final figures then show 0.
    if (aimPlanDirty) {
      aimPlan = (defaultAim == null) ? null :
          AimCalculator.computeAimPlan(store, 0, 0,
                                    defaultAim.keyString());
      aimPlanDirty = false;
    }
    // Both figures stay 0 when there is no plan.
    long finalAim, planned;
    planned = finalAim = 0;
    if (aimPlan != null) {
      // finalAim is the last aim value. planned is the first value dated after currentDate, or the last
      // value if none is later. Dates 10, 20, 30 with values 1, 2, 3 and currentDate 15 give planned 2
      // and finalAim 3.
      finalAim = planned = (long) (aimPlan[1][aimPlan[0].length - 1]);
      long ts = currentDate.getTime();
      for (int i = 0; i < aimPlan[0].length; i++) {
        if (aimPlan[0][i] > ts) {
          planned = (long) (aimPlan[1][i]);
          break;
        }
      }
    }
    cells[3][2] = LocaleFormat.formatNumber(planned, 0);
    cells[4][2] = LocaleFormat.formatNumber(finalAim, 0);
    long forecast, advisedForecast;
    forecast = advisedForecast = 0;
    // The flag is cleared below whether or not a rebuild ran.
    if (assetHistoryDirty) {
      assetHistory = AimCalculator.computeAssetHistory(store, 0,
                                             currentDate.getTime(),
                                             (defaultAim == null) ? null :
                                             defaultAim.keyString());
      assetHistorySeries = toDoubleSeries(assetHistory);
    }
    assetHistoryDirty = false;
    if (assetHistorySeries != null) {
      long ts = currentDate.getTime();
      // Takes the last point dated at or before currentDate. If the first point is already later,
      // forecast and advisedForecast stay 0. Dates 10, 20, 30 with currentDate 25 pick index 1.
      for (int i = 0, j = assetHistorySeries[0].length; i < j; i++) {
        if (assetHistorySeries[0][i] > ts)
          break;
        forecast = (long) (assetHistorySeries[1][i]);
        advisedForecast = (long) (assetHistorySeries[2][i]);
      }
    }
    // With balanceTotal 1200 and planned 1000 the difference is 200: label 71, text "+200", and
    // the row gets palette colour 1. A balance below the plan takes label 70 and palette colour 2.
    cells[2][1] = LocaleFormat.getDayLabel( (balanceTotal - planned) <= 0 ? 70 : 71);
    cells[2][2] = new StringBuffer( (balanceTotal > planned) ? "+" : "").append(
        LocaleFormat.formatNumber(balanceTotal - planned, 0)).toString();
    cells[5][1] = LocaleFormat.getDayLabel( (advisedForecast - forecast) <= 0 ? 93 : 94);
    cells[5][2] = LocaleFormat.formatNumber(advisedForecast - forecast, 0);
    cells[6][2] = LocaleFormat.formatNumber(forecast, 0);
    mainMenuTable.setCells(cells);
    // The row colour array is changed in place inside the table.
    mainMenuTable.getRowColors()[2] = (balanceTotal >= planned) ?
        ChartCanvas.palette[1] :
        ChartCanvas.palette[2];
    return;
  }

    /**
     * Writes each category's balance up to currentDate into categoriesTable and puts the grand
     * total in the assets screen title.
     */
    private void refreshCategoryTotals() {
        // Totals are recomputed only after categoryTotalsDirty is set, and the flag is cleared at the
        // end.
        if (!categoryTotalsDirty) return;
        // Sorted with the newest date first for getTotal.
        RateTable register = assetRegister;
        register.sortBy(0, false);
        String[][] values = categoriesTable.getCells();
        long total = 0;
        for (int i = 0; i < accountTypes.length; i++) {
            register.filter.clear();
            register.filter.addCondition(0, new Long(currentDate.getTime()), 5);
            register.filter.addNamedCondition(
                    "Asset", "" + store.root.getIdByName(accountTypes[i]) + "-", 8);
            register.filter.addKeyName("Asset");
            long balance = register.getTotal("Sum");

            // Row i of categoriesTable belongs to accountTypes[i], labelled with text id i + 95. The
            // table must have at least accountTypes.length rows.
            values[i][0] = LocaleFormat.getDayLabel(i + 95);
            values[i][1] = LocaleFormat.formatNumber(balance, 0);
            total += balance;
        }
        // Debts balances are stored negative, so they reduce this total.
        String totalLabel = LocaleFormat.formatNumber(total, 0);
        StringBuffer title = new StringBuffer(totalLabel)
                .append(" ").append(LocaleFormat.getDayLabel(13))
                .append(" ").append(LocaleFormat.formatDate(currentDate));
        assetsScreen.setTitle(title.toString());
        categoriesTable.setCells(values);
        categoryTotalsDirty = false;
    }

    /**
     * Lists the entries of currentRecord, newest first, and stores their ids in entries. Funds
     * accounts read the FundsIO table by Registrator, other accounts assetRegister by Asset. The
     * row commands are hidden first and shown again only when rows exist.
     */
    private void refreshRegister() {
        createRegisterScreen();
        registerTable.setCells((String[][]) null);
        setCommandPresent(registerScreen, editCommand, false);
        setCommandPresent(registerScreen, deleteCommand, false);
        setCommandPresent(registerScreen, alignCommand, false);
        setCommandPresent(registerScreen, chartCommand, false);
        if (currentRecord == null) {
            registerScreen.setTitle("");
            return;
        }
        // The column layout depends on whether the account is a funds account or uses a foreign
        // currency.
        boolean fundsMode = isFundsRecord((RecordRow) currentRecord);
        RateTable ledger = fundsMode ? (RateTable) store.root.findChildByName("FundsIO") : assetRegister;
        ledger.sortBy(0, false);
        String recordCurrency = fundsMode ? null : currentRecord.getString("Currency");
        // Funds records always use the cross-currency layout. Other accounts use it only when
        // their currency differs from baseCurrencyKey.
        boolean crossCurrency = fundsMode || !recordCurrency.equals(baseCurrencyKey);
        // The column specs are changed in place and then set back, so the table picks up the new
        // widths and headers.
        ItemSpec[] cols = registerTable.getColumns();
        cols[1].fixedWidth = crossCurrency;
        if (fundsMode) {
            cols[1].preferredWidth = 10;
        } else {
            cols[1].preferredWidth = crossCurrency ? 10 : 0;
        }
        cols[2].preferredWidth = 20;
        // In cross-currency layout the last column is captioned with the base currency name ("?"
        // without one) and drawn in column 0's colour; otherwise it keeps the amount caption and
        // accentColor.
        cols[2].headerText = crossCurrency
                ? (baseCurrency == null ? "?" : baseCurrency.getString("Name"))
                : LocaleFormat.getDayLabel(182);
        cols[2].cellColor = crossCurrency ? cols[0].cellColor : accentColor;
        if (fundsMode) {
            cols[1].headerText = LocaleFormat.getDayLabel(182);
        } else if (crossCurrency) {
            RecordRow currency = store.root.findRowByKey(recordCurrency);
            cols[1].headerText = currency == null
                    ? LocaleFormat.getDayLabel(182)
                    : currency.getString("Name");
        }
        registerTable.setColumns(cols);
        registerScreen.setTitle(currentRecord.getString("Name"));

        // Funds entries are matched by Registrator (column 2 is set to the account key in
        // saveEntry), asset entries by Asset.
        ledger.filter.clear();
        ledger.filter.addNamedCondition(
                fundsMode ? "Registrator" : "Asset", currentRecord.keyString(), 1);
        Vector list = ledger.filter.select(0);
        // With no rows the table stays empty and entries is left unchanged.
        if (list == null || list.isEmpty()) return;
        entries = list;

        String[][] values = null;
        double[] dates = null;
        if (list.size() > 0) {
            // Currency keys and names are listed once here, so each funds row can look up its name
            // by key.
            Vector currencyKeys = new Vector(currencySet.size());
            String[] currencyNames = new String[currencySet.size()];
            for (int j = 0; j < currencySet.size(); j++) {
                ReferenceRecord currencyRecord = (ReferenceRecord) currencySet.rowAt(j);
                currencyKeys.addElement(currencyRecord.keyString());
                currencyNames[j] = currencyRecord.getString("Name");
            }
            String baseKey = (baseCurrency == null)
                    ? null
                    : baseCurrency.keyString();
            // Column 0 holds the date, column 1 the foreign amount or the funds text, and column 2
            // the base Sum.
            values = new String[list.size()][3];
            dates = new double[list.size()];
            RecordRow row = ledger.newRow();
            for (int i = 0; i < list.size(); i++) {
                row.loadRecord((Integer) list.elementAt(i));
                long date = row.getLongAt(0);
                values[i][0] = LocaleFormat.formatDateMillis(date);
                // Plain accounts in a foreign currency show CurrSum here; funds rows overwrite it
                // just below.
                if (crossCurrency) {
                    values[i][1] = LocaleFormat.formatNumber(row.getLong("CurrSum"), 0);
                }
                if (fundsMode) {
                    String currency = row.getString("Currency");
                    int pos = currencyKeys.indexOf(currency);
                    // A funds row shows its currency's name and CurrSum, except when the currency
                    // is unknown or is the base currency. Then only the plain Sum is shown.
                    values[i][1] = (pos == -1 || (baseKey != null && currency.equals(baseKey)))
                            ? LocaleFormat.formatNumber(row.getLong("Sum"), 0)
                            : currencyNames[pos] + " " + LocaleFormat.formatNumber(row.getLong("CurrSum"), 0);
                }
                values[i][2] = LocaleFormat.formatNumber(row.getLong("Sum"), 0);
                dates[i] = date;
            }
        }
        registerTable.setCells(values);
        // Lines mark where the year changes between neighbouring rows.
        markYearBoundaries(registerTable, dates, false, false);

        setCommandPresent(registerScreen, editCommand, list.size() > 0);
        setCommandPresent(registerScreen, deleteCommand, list.size() > 0);
        setCommandPresent(registerScreen, alignCommand, list.size() > 0 && !fundsMode);
        // Chart needs more than one entry. Edit and delete need at least one. Funds mode never
        // offers align or chart.
        setCommandPresent(registerScreen, chartCommand, list.size() > 1 && !fundsMode);
    }

    /**
     * Charts one account's balance over time from the ids in entries. Fewer than two entries shows
     * the no-data page and returns false.
     */
    private boolean showBalanceChart() {
        if (currentRecord == null || entries == null || entries.size() < 2)
            return showMessage(27, 41, 91, previousScreen);
        // Row 0 holds the times and row 1 the values.
        double[][] data = new double[2][entries.size()];
        RateTable table = assetRegister;
        table.sortBy(0, false);
        RecordRow row = table.newRow();
        int count = entries.size(), i;
        String recordCurrency = currentRecord.getString("Currency");
        // The chart uses CurrSum when the account's currency differs from baseCurrencyKey, matching the
        // column shown in the asset list.
        String valueField = recordCurrency.equals(baseCurrencyKey) ? "Sum" : "CurrSum";
        // entries are newest first, the chart wants oldest first
        for (i = 0; i < count; i++) {
            row.loadRecord((Integer) entries.elementAt(i));
            data[0][count - i - 1] = row.getLongAt(0);
            data[1][count - i - 1] = row.getLong(valueField);
        }
        // The value axis is labelled with the account currency's sign, or the locale symbol when
        // the currency row is missing.
        RecordRow currency = store.root.findRowByKey(recordCurrency);
        Series[] seriesArray = new Series[2];
        seriesArray[0] = new Series(
                "Time",
                LocaleFormat.getDayLabel(31),
                LocaleFormat.getDayLabel(74),
                Graphics.SOLID, data[0]);
        seriesArray[1] = new Series("Balance",
                currency == null ? LocaleFormat.currencySymbol : currency.getString("Sign"),
                currentRecord.getString("Name"), Graphics.SOLID, data[1]);
        // The canvas is shared; clearData drops the series of the previous chart.
        if (chartCanvas == null) chartCanvas = new ChartCanvas(this, settings);
        chartCanvas.clearData();
        chartCanvas.setData(previousScreen, seriesArray,
                currentRecord.getString("Name"), currentDate);
        return true;
    }

    /**
     * Draws one line per account of the open category over every distinct entry date. Each line
     * carries its last value across dates where that account has no entry. Accounts with no
     * entries are left out.
     */
    private boolean showCategoryAssetsChart() {
        int sz = categoryAssetsTable.getRowCount();
        if (sz == 0) return showMessage(27, 41, 91, previousScreen);
        RateTable table = assetRegister;
        table.sortBy(0, false);
        table.filter.clear();
        table.filter.addNamedCondition(
                "Asset", "" + categoryAssets.tableId + "-", 8);
        // Fewer than two entries in the category give the no-data page.
        Vector list = table.filter.select(0);
        if (list == null || list.size() < 2) return showMessage(27, 41, 91, previousScreen);
        // The list is newest first, so reading it backwards collects distinct times oldest first.
        Vector times = new Vector(list.size());
        RecordRow row = table.newRow();
        for (int i = 0; i < list.size(); i++) {
            row.loadRecord((Integer) list.elementAt(list.size() - i - 1));
            Long val = new Long(row.getLongAt(0));
            if (times.indexOf(val) == -1) times.addElement(val);
        }
        int count;
        if ((count = times.size()) < 2) return showMessage(27, 41, 91, previousScreen);
        // Row 0 holds the times, and row a + 1 the line of account a in categoryAssets order.
        double[][] data = new double[sz + 1][count];
        int i, j;
        for (i = 0; i < count; i++)
            data[0][i] = ((Long) times.elementAt(i)).longValue();
        // Double.MIN_VALUE marks a point without a value
        for (i = 1; i <= sz; i++)
            for (j = 0; j < count; j++)
                data[i][j] = Double.MIN_VALUE;

        // Keys and names follow categoryAssets order, matching the data rows.
        Vector assetKeys = new Vector(sz);
        Vector assetNames = new Vector(sz);
        for (i = 0; i < categoryAssets.size(); i++) {
            ReferenceRecord asset = (ReferenceRecord) categoryAssets.rowAt(i);
            assetKeys.addElement(asset.keyString());
            assetNames.addElement(asset.getObject("Name"));
        }
        for (i = 0; i < list.size(); i++) {
            row.loadRecord((Integer) list.elementAt(i));
            // Several assets can share one time point. Each row writes into its asset's
            // line at the column of its own time.
            int index = times.indexOf(row.getObjectAt(0));
            data[assetKeys.indexOf(row.getObject("Asset")) + 1][index] =
                    row.getLong("Sum");
        }

        // carry the last known value over the gaps; lines without any value are skipped
        boolean[] zeroLine = new boolean[sz];
        // Gap filling example: a line MIN, 5, MIN, 8 becomes 0, 5, 5, 8, and a line that is MIN
        // throughout is marked empty.
        int nonEmptyCount = 0;
        for (i = 0; i < sz; i++) {
            double[] c = data[i + 1];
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
        // One slot for the time series plus one per non-empty line.
        Series[] seriesArray = new Series[nonEmptyCount + 1];
        seriesArray[0] = new Series("Time", LocaleFormat.getDayLabel(31),
                LocaleFormat.getDayLabel(74), Graphics.SOLID, data[0]);
        int m = 0;
        for (i = 1; i <= sz; i++) {
            if (!zeroLine[i - 1]) {
                m++;
                seriesArray[m] = new Series("Balance",
                        LocaleFormat.currencySymbol, (String) assetNames.elementAt(i - 1),
                        Graphics.SOLID, data[i]);
            }
        }
        if (chartCanvas == null) chartCanvas = new ChartCanvas(this, settings);
        chartCanvas.clearData();
        // The chart title is the category label (95 + row).
        chartCanvas.setData(previousScreen, seriesArray,
                LocaleFormat.getDayLabel(categoriesTable.getSelectedRow() + 95), currentDate);
        return true;
    }

    /**
     * With funds false, draws one line per category and replaces the chart. With funds true, adds
     * a single total line as an extra batch to the canvas, for showEstimateChart and
     * showAimSchedule. A category's value at a date is the sum of the latest Sum of each of its
     * accounts.
     */
    private boolean showCategoriesChart(boolean funds) {
        if (accountTypes.length <= 0)
            return showMessage(27, 41, 91, previousScreen);
        RateTable table = assetRegister;
        table.sortBy(0, true);
        table.filter.clear();
        // Sorted oldest first (sortBy with true), so each account's change is added in time order.
        Vector data = table.filter.selectAll();
        if (data == null || data.isEmpty())
            return showMessage(27, 41, 91, previousScreen);

        boolean incomeOrExpense = !funds;
        // Keys of Debts accounts start with this prefix. They are skipped for the per-category
        // chart and included as stored for the funds total.
        String creditPrefix = ""
                + store.root.getIdByName("Debts") + "-";
        int sz = data.size();
        Vector times = new Vector(sz);
        RecordRow row = table.newRow();
        int i, j;
        for (i = 0; i < sz; i++) {
            row.loadRecord((Integer) data.elementAt(i));
            String asset = row.getString("Asset");
            if (incomeOrExpense &&
                    asset.indexOf(creditPrefix) == 0) continue;
            Object time = row.getObjectAt(0);
            if (times.indexOf(time) == -1) times.addElement(time);
        }
        int timeCount;
        // With fewer than two times only the funds call gives up, through showMessage, which also
        // shows the no-data page; the per-category chart goes on.
        if ((timeCount = times.size()) < 2 && funds)
            return showMessage(27, 41, 91, previousScreen);
        // Row 0 holds the times, and row t + 1 the running total of category t.
        int typeCount = accountTypes.length;
        double[][] values = new double[typeCount + 1][timeCount];
        for (i = 0; i < timeCount; i++)
            values[0][i] = ((Long) times.elementAt(i)).doubleValue();
        // Double.MIN_VALUE marks a point without a value
        for (i = 1; i <= typeCount; i++)
            for (j = 0; j < timeCount; j++)
                values[i][j] = Double.MIN_VALUE;

        // Category table ids as text, matched against the part of an asset key before its dash.
        Vector typeIds = new Vector(typeCount);
        for (i = 0; i < typeCount; i++)
            typeIds.addElement(Integer.toString(store.root.getIdByName(accountTypes[i])));
        Vector included = new Vector();
        Vector sums = new Vector();
        long[] typeTotals = new long[typeCount];
        for (i = 0; i < data.size(); i++) {
            row.loadRecord((Integer) data.elementAt(i));
            String asset = row.getString("Asset");
            if (incomeOrExpense && asset.indexOf(creditPrefix) == 0)
                continue;
            // Keys without a dash or with an unknown table id are ignored.
            int pos = asset.indexOf("-");
            if (pos == -1) continue;
            int type = typeIds.indexOf(asset.substring(0, pos));
            if (type == -1) continue;
            // Example: account A with Sum 100 at t1 and 150 at t2 adds 100 and then 50 to its
            // category, whose line reads 100 and then 150.
            long total = row.getLong("Sum");
            if (!funds && isLastCategory(type)) total = -total;
            // each asset keeps its last balance, only the change is added to its type
            int seen = included.indexOf(asset);
            if (seen == -1) {
                included.addElement(asset);
                sums.addElement(new Long(total));
            } else {
                long lastTotal = ((Long) sums.elementAt(seen)).longValue();
                sums.setElementAt(new Long(total), seen);
                total -= lastTotal;
            }
            typeTotals[type] += total;
            // The point is written at the column of this row's date.
            int k = times.indexOf(new Long(row.getLongAt(0)));
            values[type + 1][k] = typeTotals[type];
        }

        // carry the last known value over the gaps; lines without any value are skipped
        boolean[] zeroLine = new boolean[typeCount];
        int nonEmptyCount = 0;
        for (i = 0; i < typeCount; i++) {
            double[] c = values[i + 1];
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
        // Funds mode needs only the time series and one total line.
        Series[] seriesArray = new Series[funds ? 2 : nonEmptyCount + 1];
        seriesArray[0] = new Series("Time",
                xTitle, yTitle, Graphics.SOLID, values[0]);
        int m = 0;
        for (i = 1; !funds && i <= typeCount; i++) {
            if (!zeroLine[i - 1]) {
                m++;
                seriesArray[m] = new Series("Balance", LocaleFormat.currencySymbol,
                        LocaleFormat.getDayLabel(i - 1 + 95), Graphics.SOLID, values[i]);
            }
        }
        if (chartCanvas == null) chartCanvas = new ChartCanvas(this, settings);
        // The totals of categories 2 to typeCount are added into row 1, which already holds the
        // first category, giving one line for all.
        if (funds) {
            // sum all types into one total line
            for (i = 0; i < timeCount; i++) {
                for (j = 2; j <= typeCount; j++) values[1][i] += values[j][i];
            }
            seriesArray[1] = new Series("Balance", LocaleFormat.currencySymbol,
                    LocaleFormat.getDayLabel(13), Graphics.SOLID, values[1]);
            seriesArray[1].color = ChartCanvas.palette[1];
            // Added without clearData, so it joins batches already on the canvas.
            chartCanvas.addSeries(seriesArray);
        } else {
            chartCanvas.clearData();
            chartCanvas.setData(previousScreen, seriesArray,
                    LocaleFormat.getDayLabel(10), currentDate);
        }
        return true;
    }

    /**
     * Builds the indexes list once and refills it only while indexesDirty is set. Each row shows
     * the name, the getTotal of the index's values up to currentDate, and the unit.
     */
    private void refreshIndexes() {
        if (indexesScreen == null) {
            indexesScreen = new Screen(LocaleFormat.getDayLabel(12));
            indexesScreen.addCommand(backCommand);
            indexesScreen.addCommand(selectCommand);
            indexesScreen.addCommand(addCommand);
            indexesScreen.addCommand(editCommand);
            indexesScreen.addCommand(deleteCommand);
            indexesScreen.addCommand(helpCommand);
            indexesScreen.setCommandListener(this);
            indexesTable = new TableItem(indexesScreen, this, settings);
            ItemSpec[] cols = new ItemSpec[3];
            cols[0] = new ItemSpec(LocaleFormat.getDayLabel(11), 20, Graphics.BOTTOM | Graphics.LEFT);
            cols[0].cellAlign = Graphics.BOTTOM | Graphics.LEFT;
            cols[1] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, Graphics.BOTTOM | Graphics.RIGHT);
            cols[1].fixedWidth = true;
            cols[1].cellColor = accentColor;
            cols[1].cellAlign = Graphics.BOTTOM | Graphics.RIGHT;
            cols[2] = new ItemSpec("", 20, Graphics.BOTTOM | Graphics.RIGHT);
            cols[2].fixedWidth = true;
            cols[2].cellAlign = Graphics.BOTTOM | Graphics.LEFT;
            indexesTable.setColumns(cols);
            indexesTable.showRowLines = false;
            indexesTable.showColumnLines = false;
            indexesTable.wrapAround = true;
            indexesTable.setHeaderVisible(true);
            indexesTable.setCommands(
                    new int[]{48, 5, 10, -5, 2, 8},
                    new Command[]{helpCommand, selectCommand, selectCommand,
                            selectCommand, backCommand, backCommand});
            indexesScreen.append(indexesTable);
        }
        // The form is built once. Its cells are refilled only after indexesDirty is set, and the flag
        // is cleared when done.
        if (!indexesDirty) return;
        // Emptied first, so a list with no indexes ends up with no rows.
        indexesTable.setCells((String[][]) null);
        StringBuffer title = (new StringBuffer(LocaleFormat.getDayLabel(12)))
                .append(LocaleFormat.getDayLabel(111)).append(LocaleFormat.formatDate(currentDate));
        indexesScreen.setTitle(title.toString());
        // Sorted with the newest date first for the getTotal calls below.
        RateTable indexValues = (RateTable) store.root.findChildByName("IndexValue");
        indexValues.sortBy(0, false);
        int sz = indexSet.size();
        String[][] values = null;
        if (sz > 0) {
            values = new String[sz][3];
            for (int i = 0; i < sz; i++) {
                ReferenceRecord index =
                        (ReferenceRecord) indexSet.rowAt(i);
                indexValues.filter.clear();
                indexValues.filter.addCondition(0, new Long(currentDate.getTime()), 5);
                indexValues.filter.addNamedCondition("Index", index.keyString(), 1);
                indexValues.filter.addKeyName("Index");
                values[i][0] = index.getString("Name");
                values[i][1] = LocaleFormat.formatNumber(indexValues.getTotal("Sum"), 0);
                values[i][2] = index.getString("Unit");
            }
        }
        indexesTable.setCells(values);
        // Select needs at least one index to open.
        setCommandPresent(indexesScreen, selectCommand, sz > 0);
        indexesDirty = false;
    }

    /**
     * Saves the name and sign from currencyForm into the edited currency or a new one. Any
     * exception gives false.
     */
    private boolean saveCurrency() {
        try {
            // When editing, currentRecord is the currency that prepareCurrencyForm selected.
            RecordRow account = editing ? currentRecord : currencySet.newRow();
            if (account == null) return false;
            account.setValue("Name", currencyNameField.getString());
            account.setValue("Sign", signField.getString());
            // currenciesDirty is set before saving, so it stays set even when save returns false.
            currenciesDirty = true;
            return account.save();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Writes a rate of currentRecord against baseCurrency at the chosen day and removes the edited
     * row when there is one. It then revalues accounts and transfers from the affected dates.
     */
    private boolean saveRate() {
        if (currentRecord == null || baseCurrency == null) return false;
        try {
            long rateDate = 0;
            long oldDate = 0;
            if (editing) {
                if (editedRow == null) return false;
                oldDate = editedRow.getLongAt(0);
            }
            RateTable table = (RateTable) store.root.findChildByName("Rates");
            RegisterRow row = (RegisterRow) table.newRow();
            // Rate dates are cut to the start of the day, as getRateForDate compares against such
            // dates.
            rateDate = LocaleFormat.startOfDay(rateDateField.getDate().getTime());
            String currencyKey = currentRecord.keyString();
            row.setValueAt(0, new Long(rateDate));
            row.setValueAt(2, currencyKey);
            row.setIntAt(1, 0);
            row.setValue("CrossCurr", baseCurrency.keyString());
            // A rate field text that is not a number throws here and ends in the false return below.
            row.setFloat("Rate", Float.parseFloat(rateField.getString()));
            if (!table.addRow(row)) return false;
            // The old rate record is removed once its replacement is written.
            if (editing) editedRow.delete();
            currenciesDirty = true;
            // When editing, values are recomputed at the old timestamp, which no longer has this
            // rate. A new record has oldDate 0 and skips this.
            if (oldDate != 0) {
                revalueCurrency(oldDate, currencyKey);
            }
            // Moving a rate from day A to day B revalues from A and from B; keeping the same day
            // revalues once.
            if (rateDate != oldDate) {
                revalueCurrency(rateDate, currencyKey);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

	/* Deletes the selected currency with its rates; warns and keeps it when a record still uses it. */
	private boolean deleteCurrency() {
		// Refuses the base currency and any currency still used by an account or a funds transfer,
		// and shows which one with a 3-second warning. Otherwise it deletes every rate that names
		// the currency on either side and then the currency.
		try {
			this.selectedIndex = this.currenciesTable.getSelectedRow();
			ReferenceRecord selected;
			if ((selected = (ReferenceRecord) ((RecordTable) this.currencySet).rowAt(this.selectedIndex)) == null) {
				return false;
			}
			if (this.baseCurrency != null) {
				if (selected.equals(this.baseCurrency)) {
					return false;
				}
			}
			String key = selected.keyString();
			// Every category table is checked; the first account found is named as
			// "<category>/<name>" in label 189's [1].
			for (int step = 0; step < HomeMIDlet.accountTypes.length; step++) {
				RecordTable table = (ReferenceSet) this.store.root.findChildByName(HomeMIDlet.accountTypes[step]);
				RowFilter filter;
				(filter = new RowFilter(table)).clear();
				filter.addNamedCondition("Currency", key, 1);
				Vector found;
				if ((found = filter.select(1)) != null && found.size() > 0) {
					RecordRow row = table.rowById((Integer) found.elementAt(0));
					StringBuffer message;
					int pos = (message = new StringBuffer(LocaleFormat.getDayLabel(189))).toString().indexOf("[1]");
					message.delete(pos, pos + 3)
							.insert(pos, new StringBuffer().append(LocaleFormat.getDayLabel(step + 95)).append("/").append(row.getString("Name")).toString());
					Alert alert;
					(alert = new Alert(LocaleFormat.getDayLabel(41), message.toString(), null, AlertType.WARNING)).setTimeout(3000);
					showScreen(alert, this.currenciesScreen);
					return false;
				}
			}
			// A funds transfer in this currency also blocks the delete; it is named by label 190
			// and its date.
			RateTable funds;
			(funds = (RateTable) this.store.root.findChildByName("FundsIO")).filter.clear();
			funds.filter.addNamedCondition("Currency", key, 1);
			Vector fundsFound;
			if ((fundsFound = funds.filter.select(1)) != null && fundsFound.size() > 0) {
				RecordRow row = ((RecordTable) funds).rowById((Integer) fundsFound.elementAt(0));
				StringBuffer message;
				int pos = (message = new StringBuffer(LocaleFormat.getDayLabel(189))).toString().indexOf("[1]");
				message.delete(pos, pos + 3)
						.insert(pos, new StringBuffer().append(LocaleFormat.getDayLabel(190)).append("/").append(LocaleFormat.formatDateMillis(row.getLongAt(0))).toString());
				Alert alert;
				(alert = new Alert(LocaleFormat.getDayLabel(41), message.toString(), null, AlertType.WARNING)).setTimeout(3000);
				showScreen(alert, this.currenciesScreen);
				return false;
			}

			RateTable table;
			RecordRow row;
			(table = (RateTable) this.store.root.findChildByName("Rates")).filter.clear();
			// Rates of this currency are found by column 2, which saveRate fills with the currency
			// key.
			table.filter.addCondition(2, key, 1);
			Vector rates;
			if ((rates = table.filter.select(0)) != null && rates.size() > 0) {
				row = table.newRow();
				for (int step = 0; step < rates.size(); step++) {
					row.loadRecord((Integer) rates.elementAt(step));
					if (!row.delete()) {
						return false;
					}
				}
			}
			table.filter.clear();
			// Then rates that use it as the cross currency.
			table.filter.addNamedCondition("CrossCurr", key, 1);
			Vector crossRates;
			if ((crossRates = table.filter.select(0)) != null && crossRates.size() > 0) {
				row = table.newRow();
				for (int step = 0; step < crossRates.size(); step++) {
					row.loadRecord((Integer) crossRates.elementAt(step));
					if (!row.delete()) {
						return false;
					}
				}
			}
			selected.delete();
			// Marks the currency table as stale, because refreshCurrencyList rebuilds its rows
			// only while currenciesDirty is true.
			this.currenciesDirty = true;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/* Deletes the selected index together with all of its values. */
	private void deleteIndex() {
		// Any exception ends the delete where it is and is ignored.
		try {
			this.selectedIndex = this.indexesTable.getSelectedRow();
			ReferenceRecord selected;
			if ((selected = (ReferenceRecord) ((RecordTable) this.indexSet).rowAt(this.selectedIndex)) == null) {
				return;
			}
			RateTable table;
			(table = (RateTable) this.store.root.findChildByName("IndexValue")).filter.clear();
			table.filter.addNamedCondition("Index", selected.keyString(), 1);
			Vector values;
			if ((values = table.filter.select(0)) != null && values.size() > 0) {
				RecordRow row = table.newRow();
				for (int step = 0; step < values.size(); step++) {
					row.loadRecord((Integer) values.elementAt(step));
					row.delete();
				}
			}
			selected.delete();
			this.indexesDirty = true;
		} catch (Exception ex) {
		}
	}

	/* Stores indexForm's name and unit as a new index, or into the index being edited. */
	private boolean saveIndex() {
		// When editing, currentRecord is the index chosen in commandAction.
		RecordRow index = this.editing ? this.currentRecord : this.indexSet.newRow();
		this.indexesDirty = true;
		// The && chain stops at the first false, so a failed Name write skips the Unit write and
		// the save.
		return index.setValue("Name", this.indexNameField.getString()) && index.setValue("Unit", this.indexUnitField.getString()) && index.save();
	}

	/**
	 * Lists the values of the index in currentRecord, newest first, and stores their ids in
	 * entries for the edit, delete and chart paths.
	 */
	private void refreshIndexValues() {
		if (this.indexValuesScreen == null) {
			this.indexValuesScreen = new Screen("");
			((Displayable) this.indexValuesScreen).addCommand(this.backCommand);
			((Displayable) this.indexValuesScreen).addCommand(this.addCommand);
			((Displayable) this.indexValuesScreen).addCommand(this.editCommand);
			((Displayable) this.indexValuesScreen).addCommand(this.deleteCommand);
			((Displayable) this.indexValuesScreen).addCommand(this.chartCommand);
			((Displayable) this.indexValuesScreen).addCommand(this.helpCommand);
			((Displayable) this.indexValuesScreen).setCommandListener(this);
			this.indexValuesTable = new TableItem(this.indexValuesScreen, this, this.settings);
			ItemSpec[] columns;
			(columns = new ItemSpec[2])[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, Graphics.BOTTOM | Graphics.LEFT);
			columns[0].fixedWidth = true;
			columns[1] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, Graphics.BOTTOM | Graphics.RIGHT);
			columns[1].cellColor = HomeMIDlet.accentColor;
			columns[1].cellAlign = Graphics.BOTTOM | Graphics.RIGHT;
			this.indexValuesTable.setColumns(columns);
			this.indexValuesTable.showRowLines = false;
			this.indexValuesTable.showColumnLines = false;
			this.indexValuesTable.wrapAround = true;
			this.indexValuesTable.setHeaderVisible(true);
			// Paired by index with the commands; 8 appears twice, first with edit and then with
			// Back.
			this.indexValuesTable.setCommands(new int[]{8, 2, 8, 5, 48}, new Command[]{editCommand, backCommand, backCommand, editCommand, helpCommand});
			((Form) this.indexValuesScreen).append(this.indexValuesTable);
		}
		// Each refresh starts from an empty table with the row commands hidden, so a null
		// currentRecord leaves an empty, command-free page.
		this.indexValuesTable.setCells((String[][]) null);
		setCommandPresent(this.indexValuesScreen, editCommand, false);
		setCommandPresent(this.indexValuesScreen, deleteCommand, false);
		setCommandPresent(this.indexValuesScreen, chartCommand, false);
		if (this.currentRecord == null) {
			return;
		}
		RateTable valueTable;
		((RecordTable) (valueTable = (RateTable) this.store.root.findChildByName("IndexValue"))).sortBy(0, false);
		((Displayable) this.indexValuesScreen).setTitle(this.currentRecord.getString("Name"));
		// The value caption gets the unit, as "<label 182>, <unit>".
		StringBuffer header = new StringBuffer(LocaleFormat.getDayLabel(182)).append(", ").append(this.currentRecord.getString("Unit"));
		this.indexValuesTable.getColumns()[1].headerText = header.toString();
		valueTable.filter.clear();
		// Cleared before the query, so an index without values leaves entries null and the edit
		// and delete paths find nothing.
		this.entries = null;
		valueTable.filter.addNamedCondition("Index", this.currentRecord.keyString(), 1);
		Vector found;
		if ((found = valueTable.filter.select(0)) != null && !found.isEmpty()) {
			// Kept so showIndexChart can reload the same rows in the same order without filtering
			// again.
			this.entries = found;
			RecordRow row = valueTable.newRow();
			int size;
			String[][] cells = (size = found.size()) > 0 ? new String[found.size()][2] : null;
			double[] dates = new double[size];
			for (int step = 0; step < size; step++) {
				row.loadRecord((Integer) found.elementAt(step));
				long time = row.getLongAt(0);
				cells[step][0] = LocaleFormat.formatDate(new Date(time));
				cells[step][1] = LocaleFormat.formatFloat(row.getFloat("Sum"), 0);
				dates[step] = time;
			}
			this.indexValuesTable.setCells(cells);
			markYearBoundaries(this.indexValuesTable, dates, false, false);
			setCommandPresent(this.indexValuesScreen, editCommand, size > 0);
			setCommandPresent(this.indexValuesScreen, deleteCommand, size > 0);
			// Two commands need at least one row. The chart command needs at least two.
			setCommandPresent(this.indexValuesScreen, chartCommand, size > 1);
			return;
		}
	}

	/**
	 * Charts the values listed in entries. There must be at least two, or the no-data page is
	 * shown.
	 */
	private boolean showIndexChart() {
		if ((this.currentRecord == null) || (this.entries == null) || (this.entries.size() < 2)) {
			return showMessage(27, 41, 91, this.previousScreen);
		}
		double[][] points = new double[2][this.entries.size()];
		RecordRow row = ((RateTable) this.store.root.findChildByName("IndexValue")).newRow();
		int count = this.entries.size();
		// entries is newest first and the chart wants oldest first: with three values, entry 0
		// becomes point 2.
		for (int i = 0; i < count; i++) {
			row.loadRecord((Integer) this.entries.elementAt(i));
			points[0][count - i - 1] = row.getLongAt(0);
			points[1][count - i - 1] = row.getFloat("Sum");
		}
		String name = this.currentRecord.getString("Name");
		Series[] seriesArray;
		(seriesArray = new Series[2])[0] = new Series("Time", LocaleFormat.getDayLabel(31), LocaleFormat.getDayLabel(74), Graphics.SOLID, points[0]);
		seriesArray[1] = new Series("Index", this.currentRecord.getString("Unit"), name, Graphics.SOLID, points[1]);
		if (this.chartCanvas == null) {
			this.chartCanvas = new ChartCanvas(this, this.settings);
		}
		this.chartCanvas.clearData();
		this.chartCanvas.setData(this.previousScreen, seriesArray, name, this.currentDate);
		return true;
	}

	/**
	 * Lists every aim setup sorted by Date, newest first, with end date, target type and amount.
	 * Builds the screen once.
	 */
	private void refreshAimSetups() {
		if (this.aimSetupsScreen == null) {
			this.setupHistoryCommand = new Command(LocaleFormat.getDayLabel(23), Command.SCREEN, 20);
			this.aimSetupsScreen = new Screen(LocaleFormat.getDayLabel(50));
			this.aimSetupsScreen.addCommand(this.backCommand);
			this.aimSetupsScreen.addCommand(this.selectCommand);
			this.aimSetupsScreen.addCommand(this.addCommand);
			this.aimSetupsScreen.addCommand(this.editCommand);
			this.aimSetupsScreen.addCommand(this.deleteCommand);
			this.aimSetupsScreen.addCommand(this.setupHistoryCommand);
			this.aimSetupsScreen.addCommand(this.chartCommand);
			this.aimSetupsScreen.addCommand(this.allChartsCommand);
			this.aimSetupsScreen.addCommand(this.helpCommand);
			((Displayable) this.aimSetupsScreen).setCommandListener(this);
			this.aimSetupsTable = new TableItem(this.aimSetupsScreen, this, this.settings);
			ItemSpec[] spec;
			(spec = new ItemSpec[3])[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, Graphics.BOTTOM | Graphics.LEFT);
			spec[0].fixedWidth = true;
			spec[1] = new ItemSpec(LocaleFormat.getDayLabel(183), 20, Graphics.BOTTOM | Graphics.LEFT);
			spec[1].cellColor = spec[1].headerColor;
			spec[1].cellAlign = Graphics.BOTTOM | Graphics.LEFT;
			spec[2] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, Graphics.BOTTOM | Graphics.RIGHT);
			spec[2].cellColor = HomeMIDlet.accentColor;
			spec[2].fixedWidth = true;
			spec[2].cellAlign = Graphics.BOTTOM | Graphics.RIGHT;
			this.aimSetupsTable.setColumns(spec);
			this.aimSetupsTable.showRowLines = false;
			this.aimSetupsTable.showColumnLines = false;
			this.aimSetupsTable.wrapAround = true;
			this.aimSetupsTable.setHeaderVisible(true);
			// Paired by index: 48 help, 5 history, 10 and -5 edit, 2 and 8 Back.
			this.aimSetupsTable.setCommands(new int[]{48, 5, 10, -5, 2, 8}, new Command[]{helpCommand, setupHistoryCommand, editCommand, editCommand, backCommand, backCommand});
			((Form) this.aimSetupsScreen).append(this.aimSetupsTable);
		}
		this.aimSetupsTable.setCells((String[][]) null);
		// selectAim, prepareAimForm and deleteAimSetup sort the same way, so table row i is
		// setups.rowAt(i) in all of them.
		RecordTable setups;
		(setups = (StateFactory) this.store.root.findChildByName("AimSetup")).sortBy("Date", false);
		String[][] cells = null;
		int size;
		if ((size = setups.size()) > 0) {
			cells = new String[size][3];
			for (int step = 0; step < size; step++) {
				RecordRow setup = (ReferenceRecord) setups.rowAt(step);
				// selectedAim is overwritten on each row and ends as the aim of the last row.
				this.selectedAim = this.store.root.findRowByKey(setup.getString("Aim"));
				int target = setup.getInt("Target");
				cells[step][0] = LocaleFormat.formatDateMillis(setup.getLong("DateTo"));
				// Target is 0, 1 or 2 and picks label 61, 62 or 63.
				cells[step][1] = LocaleFormat.getDayLabel(target + 61);
				cells[step][2] = LocaleFormat.formatNumber(setup.getLong("Sum"), 0);
			}
		}
		this.aimSetupsTable.setCells(cells);
		setCommandPresent(this.aimSetupsScreen, this.selectCommand, size > 0);
		setCommandPresent(this.aimSetupsScreen, this.editCommand, size > 0);
		setCommandPresent(this.aimSetupsScreen, this.deleteCommand, size > 0);
		setCommandPresent(this.aimSetupsScreen, this.setupHistoryCommand, size > 0);
		setCommandPresent(this.aimSetupsScreen, this.chartCommand, size > 0);
		// All charts needs at least two rows. The other row commands need at least one.
		setCommandPresent(this.aimSetupsScreen, this.allChartsCommand, size > 1);
	}

	/**
	 * Builds the plan chart up to three month ends past currentDate and lists its points newest
	 * first: date, the second value series, the first, and their difference. The select and chart
	 * commands show only when there are rows.
	 */
	private void refreshPlanReport() {
		if (this.planReportScreen == null) {
			this.planReportScreen = new Screen(LocaleFormat.getDayLabel(138));
			this.planReportScreen.addCommand(this.backCommand);
			this.planReportScreen.addCommand(this.selectCommand);
			this.planReportScreen.addCommand(this.chartCommand);
			this.planReportScreen.addCommand(this.helpCommand);
			((Displayable) this.planReportScreen).setCommandListener(this);
			this.planReportTable = new TableItem(this.planReportScreen, this, this.settings);
			// Column hide priorities 10, 15 and 20, with column 2 always kept.
			ItemSpec[] columns;
			(columns = new ItemSpec[4])[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, Graphics.BOTTOM | Graphics.LEFT);
			columns[0].cellAlign = Graphics.BOTTOM | Graphics.LEFT;
			columns[0].hidePriority = 10;
			columns[1] = new ItemSpec(LocaleFormat.getDayLabel(13), 20, Graphics.BOTTOM | Graphics.RIGHT);
			columns[1].cellColor = ChartCanvas.palette[1];
			columns[1].fixedWidth = true;
			columns[1].hidePriority = 15;
			columns[1].cellAlign = Graphics.BOTTOM | Graphics.HCENTER;
			columns[2] = new ItemSpec(LocaleFormat.getDayLabel(54), 20, Graphics.BOTTOM | Graphics.RIGHT);
			columns[2].cellColor = ChartCanvas.palette[2];
			columns[2].fixedWidth = true;
			columns[2].cellAlign = Graphics.BOTTOM | Graphics.HCENTER;
			columns[3] = new ItemSpec(LocaleFormat.getDayLabel(75), 20, Graphics.BOTTOM | Graphics.RIGHT);
			columns[3].cellColor = ChartCanvas.palette[3];
			columns[3].fixedWidth = true;
			columns[3].hidePriority = 20;
			columns[3].cellAlign = Graphics.BOTTOM | Graphics.HCENTER;
			this.planReportTable.setColumns(columns);
			this.planReportTable.showRowLines = false;
			this.planReportTable.showColumnLines = false;
			this.planReportTable.wrapAround = true;
			this.planReportTable.setHeaderVisible(true);
			this.planReportTable.setCommands(new int[]{48, 5, 10, -5, 2, 8}, new Command[]{this.helpCommand, this.selectCommand, this.selectCommand, this.selectCommand, this.backCommand, this.backCommand});
			((Form) this.planReportScreen).append(this.planReportTable);
		}
		this.planReportTable.setCells((String[][]) null);
		setCommandPresent(this.planReportScreen, this.selectCommand, false);
		setCommandPresent(this.planReportScreen, this.chartCommand, false);
		// Set before the chart is built, because chart calls such as showIndexChart pass
		// previousScreen to the canvas.
		this.previousScreen = this.planReportScreen;
		// The end-of-month step is applied three times, each time to one millisecond past the
		// previous result. For a currentDate in January this gives one millisecond past the end of
		// March.
		showEstimateChart(false, true, LocaleFormat.endOfMonth(LocaleFormat.endOfMonth(LocaleFormat.endOfMonth(this.currentDate.getTime()) + 1L) + 1L) + 1L);
		// No series means there is nothing to list.
		if (this.chartCanvas.getSeries() == null) {
			this.planReportTable.setCells((String[][]) null);
			return;
		}
		Series[] series;
		if ((series = this.chartCanvas.getSeries()).length != 3) {
			this.planReportTable.setCells((String[][]) null);
			return;
		}

		this.chartCanvas.setKeepData(true);
		int size;
		// A chart with four points fills rows 0 to 3 from points 3 to 0.
		String[][] cells = new String[size = series[0].values.length][4];
		for (int i = 0; i < size; i++) {
			int position = size - i - 1;
			cells[i][0] = LocaleFormat.formatDateDouble(series[0].values[position]);
			cells[i][1] = LocaleFormat.formatDouble(series[2].values[position], 0);
			// The difference column is the second value series minus the first.
			cells[i][2] = LocaleFormat.formatDouble(series[1].values[position], 0);
			cells[i][3] = LocaleFormat.formatDouble(series[2].values[position] - series[1].values[position], 0);
		}
		this.planReportTable.setCells(cells);
		markYearBoundaries(this.planReportTable, series[0].values, true, true);
		setCommandPresent(this.planReportScreen, this.selectCommand, size > 0);
		setCommandPresent(this.planReportScreen, this.chartCommand, size > 1);
	}

	/**
	 * Builds the projected estimate chart and lists assetHistory's periods newest first: date, row
	 * 2, row 11 and row 8 of its long table. The select and chart commands show only when there
	 * are rows.
	 */
	private void refreshForecastReport() {
		if (this.forecastReportScreen == null) {
			this.forecastReportScreen = new Screen(LocaleFormat.getDayLabel(138));
			this.forecastReportScreen.addCommand(this.backCommand);
			this.forecastReportScreen.addCommand(this.selectCommand);
			this.forecastReportScreen.addCommand(this.chartCommand);
			this.forecastReportScreen.addCommand(this.helpCommand);
			((Displayable) this.forecastReportScreen).setCommandListener(this);
			this.forecastReportTable = new TableItem(this.forecastReportScreen, this, this.settings);
			ItemSpec[] columns;
			(columns = new ItemSpec[4])[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, Graphics.BOTTOM | Graphics.LEFT);
			columns[0].cellAlign = Graphics.BOTTOM | Graphics.LEFT;
			columns[0].hidePriority = 10;
			columns[1] = new ItemSpec(LocaleFormat.getDayLabel(13), 20, Graphics.BOTTOM | Graphics.RIGHT);
			columns[1].cellColor = ChartCanvas.palette[1];
			columns[1].fixedWidth = true;
			columns[1].hidePriority = 15;
			columns[1].cellAlign = Graphics.BOTTOM | Graphics.HCENTER;
			columns[2] = new ItemSpec(LocaleFormat.getDayLabel(15), 20, Graphics.BOTTOM | Graphics.RIGHT);
			columns[2].cellColor = ChartCanvas.palette[2];
			columns[2].fixedWidth = true;
			columns[2].hidePriority = 20;
			columns[2].cellAlign = Graphics.BOTTOM | Graphics.HCENTER;
			columns[3] = new ItemSpec("+/-", 20, Graphics.BOTTOM | Graphics.RIGHT);
			columns[3].cellColor = ChartCanvas.palette[3];
			columns[3].fixedWidth = true;
			columns[3].hidePriority = 12;
			columns[3].cellAlign = Graphics.BOTTOM | Graphics.HCENTER;
			this.forecastReportTable.setColumns(columns);
			this.forecastReportTable.showRowLines = false;
			this.forecastReportTable.showColumnLines = false;
			this.forecastReportTable.wrapAround = true;
			this.forecastReportTable.setHeaderVisible(true);
			this.forecastReportTable.setCommands(new int[]{48, 5, 10, -5, 2, 8}, new Command[]{this.helpCommand, this.selectCommand, this.selectCommand, this.selectCommand, this.backCommand, this.backCommand});
			((Form) this.forecastReportScreen).append(this.forecastReportTable);
		}
		// Emptied and stripped of the row commands first, so an early return leaves an empty list.
		this.forecastReportTable.setCells((String[][]) null);
		setCommandPresent(this.forecastReportScreen, this.selectCommand, false);
		setCommandPresent(this.forecastReportScreen, this.chartCommand, false);
		this.previousScreen = this.forecastReportScreen;
		// With projection and without the aim line; stopTime 0 is not used because includeAim is
		// false.
		showEstimateChart(true, false, 0L);
		if (this.chartCanvas.getSeries() == null) {
			this.forecastReportTable.setCells((String[][]) null);
			return;
		}
		Series[] series;
		if ((series = this.chartCanvas.getSeries()).length != 3) {
			this.forecastReportTable.setCells((String[][]) null);
			return;
		}
		// The two value series take palette colours 1 and 2, the same palette entries used for the
		// colours of the table's value columns.
		series[1].color = ChartCanvas.palette[1];
		series[2].color = ChartCanvas.palette[2];
		// setKeepData and setFrozen are set on the shared canvas, so the forecast chart reached
		// from this list shows these series.
		this.chartCanvas.setKeepData(true);
		this.chartCanvas.setFrozen(true);
		long[][] periodValues;
		int size;
		// assetHistory element 0 must be a long[][] with at least 12 rows. Row 0 is read as times,
		// and rows 2, 11 and 8 fill the other columns. Its length sets the row count.
		String[][] cells = new String[size = (periodValues = (long[][]) this.assetHistory.elementAt(0))[0].length][4];
		double[] dates = new double[size];
		// Both the cells and the times passed to markYearBoundaries are written at the mirrored
		// position. Table rows and chart points therefore stay aligned, with the last column entry
		// shown first.
		for (int i = 0; i < size; i++) {
			int position = size - i - 1;
			dates[position] = periodValues[0][i];
			cells[position][0] = LocaleFormat.formatDateMillis(periodValues[0][i]);
			// Row 2 fills the column captioned by label 13, row 11 label 15 and row 8 "+/-".
			cells[position][1] = LocaleFormat.formatNumber(periodValues[2][i], 0);
			cells[position][2] = LocaleFormat.formatNumber(periodValues[11][i], 0);
			cells[position][3] = LocaleFormat.formatNumber(periodValues[8][i], 0);
		}
		this.forecastReportTable.setCells(cells);
		markYearBoundaries(this.forecastReportTable, dates, false, false);
		setCommandPresent(this.forecastReportScreen, this.selectCommand, size > 0);
		setCommandPresent(this.forecastReportScreen, this.chartCommand, size > 1);
	}

	/**
	 * Builds the currency list once. It is refilled only while currenciesDirty is set, with name,
	 * sign and the rate against the base currency on currentDate.
	 */
	private void refreshCurrencyList() {
		if (this.currenciesScreen == null) {
			// The rates command opens the rate list of the selected currency; keys 5 and 10 run it
			// too.
			this.ratesCommand = new Command(LocaleFormat.getDayLabel(92), Command.SCREEN, 5);
			this.currenciesScreen = new Screen(LocaleFormat.getDayLabel(14));
			this.currenciesScreen.addCommand(this.backCommand);
			this.currenciesScreen.addCommand(this.selectCommand);
			this.currenciesScreen.addCommand(this.ratesCommand);
			this.currenciesScreen.addCommand(this.addCommand);
			this.currenciesScreen.addCommand(this.editCommand);
			this.currenciesScreen.addCommand(this.deleteCommand);
			this.currenciesScreen.addCommand(this.helpCommand);
			((Displayable) this.currenciesScreen).setCommandListener(this);
			this.currenciesTable = new TableItem(this.currenciesScreen, this, this.settings);
			ItemSpec[] columns;
			(columns = new ItemSpec[3])[0] = new ItemSpec(LocaleFormat.getDayLabel(35), 20, Graphics.BOTTOM | Graphics.LEFT);
			columns[0].cellAlign = Graphics.BOTTOM | Graphics.LEFT;
			columns[0].fixedWidth = true;
			columns[1] = new ItemSpec("", 20, Graphics.BOTTOM | Graphics.LEFT);
			columns[1].fixedWidth = true;
			columns[2] = new ItemSpec(LocaleFormat.getDayLabel(92), 20, Graphics.BOTTOM | Graphics.RIGHT);
			columns[2].cellColor = HomeMIDlet.accentColor;
			columns[2].cellAlign = Graphics.BOTTOM | Graphics.RIGHT;
			this.currenciesTable.setColumns(columns);
			this.currenciesTable.showRowLines = false;
			this.currenciesTable.showColumnLines = false;
			this.currenciesTable.wrapAround = true;
			this.currenciesTable.setHeaderVisible(true);
			this.currenciesTable.setCommands(new int[]{48, 5, 10, 2, 8}, new Command[]{this.helpCommand, this.ratesCommand, this.ratesCommand, this.backCommand, this.backCommand});
			((Form) this.currenciesScreen).append(this.currenciesTable);
		}
		// Rows are rebuilt only when currenciesDirty was set, for example by deleteCurrency. Otherwise
		// the table keeps its previous contents. The flag is cleared at the end.
		if (!this.currenciesDirty) {
			return;
		}
		((Displayable) this.currenciesScreen).setTitle(new StringBuffer().append(LocaleFormat.getDayLabel(14)).append(" ").append(LocaleFormat.formatDate(this.currentDate)).toString());
		// Rates are looked up per currency below.
		RateTable table = (RateTable) this.store.root.findChildByName("Rates");
		// Newest first, so the first match below is the latest rate on or before currentDate.
		table.sortBy(0, false);
		// The rate caption names the base currency, or "?" without one.
		this.currenciesTable.getColumns()[2].headerText = new StringBuffer().append(LocaleFormat.getDayLabel(92)).append(" ").append(this.baseCurrency == null ? "?" : this.baseCurrency.getString("Name")).toString();
		this.currenciesTable.setCells((String[][]) null);
		int count = ((RecordTable) this.currencySet).size();
		String[][] cells = null;
		if (count > 0) {
			cells = new String[count][3];
			for (int step = 0; step < count; step++) {
				ReferenceRecord currency = (ReferenceRecord) ((RecordTable) this.currencySet).rowAt(step);
				cells[step][0] = currency.getString("Name");
				cells[step][1] = currency.getString("Sign");
				// The active view currency shows a rate of 1. Every other currency shows the first
				// "Rates" row that matches currentDate on column 0 (condition 5), this currency in
				// column 2 and the active view as "CrossCurr". With no match the cell stays null.
				// With no active view the whole column is empty and the caption ends in "?".
				if (this.baseCurrency != null) {
					if (currency.equals(this.baseCurrency)) {
						cells[step][2] = "1";
					} else {
						table.filter.clear();
						table.filter.addCondition(0, new Long(this.currentDate.getTime()), 5);
						table.filter.addCondition(2, currency.keyString(), 1);
						table.filter.addNamedCondition("CrossCurr", this.baseCurrency.keyString(), 1);
						Vector found;
						if ((found = table.filter.select(0)) != null && found.size() > 0) {
							RecordRow row = ((RecordTable) table).rowById((Integer) found.elementAt(0));
							cells[step][2] = String.valueOf(row.getFloat("Rate"));
						}
					}
				}
			}
		}
		this.currenciesTable.setCells(cells);
		// Add stays available even with no currencies, while the row commands need at least one.
		setCommandPresent(this.currenciesScreen, this.addCommand, true);
		setCommandPresent(this.currenciesScreen, this.selectCommand, count > 0);
		setCommandPresent(this.currenciesScreen, this.editCommand, count > 0);
		setCommandPresent(this.currenciesScreen, this.deleteCommand, count > 0);
		setCommandPresent(this.currenciesScreen, this.ratesCommand, count > 0);
		this.currenciesDirty = false;
	}
    private StringItem summaryItem;

    /**
     * Rebuilds the rate list for the selected currency pair.
     */
    private void refreshRates() {
        // Cleared first, so a failed lookup leaves no stale ids for prepareRateForm or deleteRate.
        entries = null;
        if (ratesScreen == null) {
            ratesScreen = new Screen("");
            ratesScreen.addCommand(backCommand);
            ratesScreen.addCommand(selectCommand);
            ratesScreen.addCommand(addCommand);
            ratesScreen.addCommand(editCommand);
            ratesScreen.addCommand(deleteCommand);
            ratesScreen.addCommand(helpCommand);
            ratesScreen.setCommandListener(this);
            ratesTable = new TableItem(ratesScreen, this, settings);
            ItemSpec[] cols = new ItemSpec[2];
            cols[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, Graphics.BOTTOM | Graphics.LEFT);
            cols[0].fixedWidth = true;
            cols[1] = new ItemSpec(LocaleFormat.getDayLabel(92), 20, Graphics.BOTTOM | Graphics.RIGHT);
            cols[1].cellColor = accentColor;
            cols[1].cellAlign = Graphics.BOTTOM | Graphics.RIGHT;
            ratesTable.setColumns(cols);
            ratesTable.showRowLines = false;
            ratesTable.showColumnLines = false;
            ratesTable.wrapAround = true;
            ratesTable.setHeaderVisible(true);
            ratesTable.setCommands(new int[]{8, 2, 8, 5, 48},
                    new Command[]{editCommand, backCommand, backCommand, editCommand, helpCommand});
            ratesScreen.append(ratesTable);
        }
        ratesTable.setCells((String[][]) null);
        setCommandPresent(ratesScreen, selectCommand, false);
        setCommandPresent(ratesScreen, editCommand, false);
        setCommandPresent(ratesScreen, deleteCommand, false);
        if (currentRecord == null) {
            return;
        }
        RateTable rateTable = (RateTable) store.root.findChildByName("Rates");
        rateTable.sortBy(0, false);
        ratesScreen.setTitle(
                (baseCurrency == null ? "?" : baseCurrency.getString("Name"))
                + " / 1 " + currentRecord.getString("Name"));
        // Without a base currency the title shows "?" and the list stays empty.
        if (baseCurrency == null) return;
        rateTable.filter.clear();
        rateTable.filter.addCondition(2, currentRecord.keyString(), 1);
        rateTable.filter.addNamedCondition("CrossCurr", baseCurrency.keyString(), 1);
        Vector found;
        if ((found = rateTable.filter.select(0)) != null && !found.isEmpty()) {
            // entries holds the row ids in the same order as the table rows, so row i of ratesTable
            // maps to entries[i]. prepareRateForm relies on this.
            entries = found;
            RecordRow row = rateTable.newRow();
            int count = found.size();
            String[][] cells = (count > 0) ? new String[found.size()][2] : null;
            double[] dates = new double[count];
            for (int i = 0; i < count; i++) {
                row.loadRecord((Integer) found.elementAt(i));
                long date = row.getLongAt(0);
                cells[i][0] = LocaleFormat.formatDate(new Date(date));
                // As the currency list shows it: formatNumber with 0 decimals would show 1.33 as 1.
                cells[i][1] = String.valueOf(row.getFloat("Rate"));
                dates[i] = date;
            }
            ratesTable.setCells(cells);
            markYearBoundaries(ratesTable, dates, false, false);
            setCommandPresent(ratesScreen, selectCommand, count > 0);
            setCommandPresent(ratesScreen, editCommand, count > 0);
            setCommandPresent(ratesScreen, deleteCommand, count > 0);
        }
    }

    /**
     * Rebuilds the list of aim accounts.
     */
    private void refreshAims() {
        // Builds the aims list once and refills it on every call.
        if (aimsScreen == null) {
            makeDefaultCommand = new Command(LocaleFormat.getDayLabel(57), Command.SCREEN, 20);
            aimSetupsCommand = new Command(LocaleFormat.getDayLabel(50), Command.SCREEN, 25);
            aimHistoryCommand = new Command(LocaleFormat.getDayLabel(23), Command.SCREEN, 30);
            aimsScreen = new Screen(LocaleFormat.getDayLabel(181));
            aimsScreen.addCommand(backCommand);
            aimsScreen.addCommand(selectCommand);
            aimsScreen.addCommand(addCommand);
            aimsScreen.addCommand(editCommand);
            aimsScreen.addCommand(deleteCommand);
            aimsScreen.addCommand(makeDefaultCommand);
            aimsScreen.addCommand(aimSetupsCommand);
            aimsScreen.addCommand(aimHistoryCommand);
            aimsScreen.addCommand(chartCommand);
            aimsScreen.addCommand(allChartsCommand);
            aimsScreen.addCommand(helpCommand);
            aimsScreen.setCommandListener(this);
            aimsTable = new TableItem(aimsScreen, this, settings);
            ItemSpec[] cols = new ItemSpec[2];
            cols[0] = new ItemSpec(LocaleFormat.getDayLabel(35), 20, Graphics.BOTTOM | Graphics.LEFT);
            cols[0].cellAlign = Graphics.BOTTOM | Graphics.LEFT;
            cols[1] = new ItemSpec(LocaleFormat.getDayLabel(163), 20, Graphics.BOTTOM | Graphics.LEFT);
            cols[1].fixedWidth = true;
            aimsTable.setColumns(cols);
            aimsTable.showRowLines = false;
            aimsTable.showColumnLines = false;
            aimsTable.wrapAround = true;
            aimsTable.setHeaderVisible(true);
            int[] keyCodes = {48, 5, 10, -5, 2, 8};
            Command[] keyCommands = {helpCommand, aimHistoryCommand, aimHistoryCommand, aimHistoryCommand, backCommand, backCommand};
            aimsTable.setCommands(keyCodes, keyCommands);
            aimsScreen.append(aimsTable);
        }
        aimsTable.setCells((String[][]) null);
        int count = aimSet.size();
        String[][] cells = null;
        if (count > 0) {
            cells = new String[count][2];
            for (int i = 0; i < count; i++) {
                RecordRow aim = (ReferenceRecord) aimSet.rowAt(i);
                cells[i][0] = aim.getString("Name");
                // "+" marks the aim whose Default is 1.
                cells[i][1] = aim.getInt("Default") == 1 ? "+" : "";
            }
        }
        aimsTable.setCells(cells);
        // defaultAim is looked up again, so it follows deletes and default changes.
        findDefaultAim();
        setCommandPresent(aimsScreen, selectCommand, count > 0);
        setCommandPresent(aimsScreen, editCommand, count > 0);
        setCommandPresent(aimsScreen, deleteCommand, count > 0);
        setCommandPresent(aimsScreen, makeDefaultCommand, count > 0);
        setCommandPresent(aimsScreen, aimSetupsCommand, count > 0);
        setCommandPresent(aimsScreen, aimHistoryCommand, count > 0);
        setCommandPresent(aimsScreen, chartCommand, count > 0);
        // All charts needs at least two rows.
        setCommandPresent(aimsScreen, allChartsCommand, count > 1);
    }

    /**
     * Deletes the selected aim and its setups. The last remaining aim is never deleted. If the
     * deleted aim was the default, the first aim left becomes the default.
     */
    private void deleteAim() {
        if (aimSet.size() < 2) {
            return;
        }
        try {
            selectedIndex = aimsTable.getSelectedRow();
            ReferenceRecord aim = (ReferenceRecord) aimSet.rowAt(selectedIndex);
            if (aim == null) {
                return;
            }
            // Read before the delete, so the value can be passed on afterwards.
            Integer isDefault = (Integer) aim.getObject("Default");
            StateFactory setups = (StateFactory) store.root.findChildByName("AimSetup");
            RowFilter filter = new RowFilter(setups);
            filter.clear();
            filter.addNamedCondition("Aim", aim.keyString(), 1);
            Vector found;
            if ((found = filter.select(0)) != null && found.size() > 0) {
                RecordRow setup = setups.newRow();
                for (int i = 0; i < found.size(); i++) {
                    setup.loadRecord((Integer) found.elementAt(i));
                    // A setup that fails to delete stops here with the aim kept.
                    if (!setup.delete()) {
                        return;
                    }
                }
            }
            aim.delete();
            // chart data needs to be rebuilt
            aimPlanDirty = true;
            // isDefault holds 1 here, and that same Integer is written into the first remaining
            // aim.
            if (isDefault.intValue() == 1) {
                aim = (ReferenceRecord) aimSet.rowAt(0);
                if (aim != null) {
                    aim.setValue("Default", isDefault);
                    aim.save();
                }
            }
            return;
        } catch (Exception ex) {
        }
    }

    /** Stores aimForm's name as a new aim, or as the new name of the aim selected on aimsScreen. */
    private boolean saveAim() {
        // When editing, selectedIndex is the aims row saved in commandAction.
        RecordRow aim = editing ? aimSet.rowAt(selectedIndex) : aimSet.newRow();
        return aim != null && aim.setValue("Name", aimNameField.getString()) && aim.save();
    }

    /** Gives Default 1 to the aim selected on aimsScreen and 0 to the others, so findDefaultAim finds it. */
    private void makeDefaultAim() {
        // Every aim is saved, even those whose flag does not change.
        int selected = aimsTable.getSelectedRow();
        for (int i = 0; i < aimSet.size(); i++) {
            RecordRow aim = aimSet.rowAt(i);
            aim.setInt("Default", i == selected ? 1 : 0);
            aim.save();
        }
        aimPlanDirty = true;
    }

    /** Takes the aim of the row selected on aimsScreen, or of the setup selected on aimSetupsScreen, as selectedAim. */
    private void selectAim(Displayable list) {
        if (list == aimsScreen) {
            selectedAim = (ReferenceRecord) aimSet.rowAt(aimsTable.getSelectedRow());
        } else if (list == aimSetupsScreen) {
            RecordTable table = (StateFactory) store.root.findChildByName("AimSetup");
            // Same sort as refreshAimSetups, so the selected row maps to the same setup.
            table.sortBy("Date", false);
            selectedAim = store.root.findRowByKey(table.rowAt(aimSetupsTable.getSelectedRow()).getString("Aim"));
        }
    }

    /**
     * Prepares aimSetupForm to add or edit a setup. With more than one aim, item 0 is a popup of
     * aims with the default preselected. With one aim it is a label showing the aim name.
     */
    private boolean prepareAimForm(boolean edit) {
        createAimSetupForm();
        editing = edit;
        // The three target types are appended once; their index is the stored Target value.
        if (targetTypeChoice.size() == 0) {
            targetTypeChoice.append(LocaleFormat.getDayLabel(61), null);
            targetTypeChoice.append(LocaleFormat.getDayLabel(62), null);
            targetTypeChoice.append(LocaleFormat.getDayLabel(63), null);
        }
        // aim selector
        if (aimSet.size() > 1) {
            // Item 0 is swapped between the label and the popup as the number of aims changes.
            if (aimSetupForm.get(0) == setupAimItem) {
                aimSetupForm.delete(0);
            }
            if (aimChoice == null) {
                aimChoice = new ChoiceGroup(LocaleFormat.getDayLabel(180), ChoiceGroup.POPUP);
            }
            aimChoice.deleteAll();
            for (int i = 0; i < aimSet.size(); i++) {
                ReferenceRecord aim = (ReferenceRecord) aimSet.rowAt(i);
                aimChoice.append(aim.getString("Name"), null);
                if (aim.getInt("Default") == 1) {
                    aimChoice.setSelectedIndex(i, true);
                }
            }
            if (aimSetupForm.get(0) != aimChoice) {
                aimSetupForm.insert(0, aimChoice);
            }
        } else {
            if (aimSetupForm.get(0) == aimChoice) {
                aimSetupForm.delete(0);
            }
            if (aimSetupForm.get(0) != setupAimItem) {
                aimSetupForm.insert(0, setupAimItem);
            }
        }
        if (editing) // Edit mode
        {
            // The setup is found by the same Date sort as the list shows.
            selectedIndex = aimSetupsTable.getSelectedRow();
            RecordTable table = (StateFactory) store.root.findChildByName("AimSetup");
            table.sortBy("Date", false);
            currentRecord = (DocumentRecord) table.rowAt(selectedIndex);
            if (currentRecord == null) {
                return false;
            }
            aimSetupForm.setTitle(LocaleFormat.getDayLabel(50));
            selectedAim = store.root.findRowByKey(currentRecord.getString("Aim"));
            if (aimSet.size() > 1) {
                for (int i = 0; i < aimSet.size(); i++) {
                    ReferenceRecord aim = (ReferenceRecord) aimSet.rowAt(i);
                    if (aim.equals(selectedAim)) {
                        aimChoice.setSelectedIndex(i, true);
                    }
                }
            }
            setupFromField.setDate(new Date(currentRecord.getLong("Date")));
            setupToField.setDate(new Date(currentRecord.getLong("DateTo")));
            // Target is stored as an index into the three target type choices appended above.
            targetTypeChoice.setSelectedIndex(currentRecord.getInt("Target"), true);
            // Sum is shown as stored in the record, with no formatting.
            setupAmountField.setString(currentRecord.getObject("Sum").toString());
            focusItem = setupAmountField;
        } else // Create new record
        {
            aimSetupForm.setTitle(LocaleFormat.getDayLabel(60));
            selectedAim = defaultAim;
            setupFromField.setDate(currentDate);
            // A new record defaults to a span of one year: the end date is currentDate plus yearMillis,
            // that is 365 * dayMillis.
            setupToField.setDate(new Date(currentDate.getTime() + LocaleFormat.yearMillis));
            targetTypeChoice.setSelectedIndex(0, true);
            setupAmountField.setString("0");
            focusItem = setupFromField;
        }
        // With a single aim the label shows selectedAim's name, or nothing when there is none.
        setupAimItem.setText((selectedAim == null) ? "" : selectedAim.getString("Name"));
        setupAmountField.setLabel(LocaleFormat.getDayLabel(182) + " " + LocaleFormat.currencySymbol);
        return true;
    }

    /** Posts aimSetupForm as an aim setup (the one edited, or a new one), as AppDatabase's demo setups are. */
    private boolean saveAimSetup() {
        try {
            // When editing, currentRecord is the setup that prepareAimForm loaded.
            DocumentRecord setup = (DocumentRecord) (editing ? currentRecord : store.root.findChildByName("AimSetup").newRow());
            if (aimSet.size() > 1) {
                // With several aims the popup index picks the aim; with one, the selectedAim set
                // by prepareAimForm is used.
                selectedAim = (ReferenceRecord) aimSet.rowAt(aimChoice.getSelectedIndex());
            }
            setup.setLong("Date", setupFromField.getDate().getTime());
            setup.setLong("DateTo", setupToField.getDate().getTime());
            setup.setValue("Aim", selectedAim.keyString());
            setup.setInt("Target", targetTypeChoice.getSelectedIndex());
            // A Sum that is not a whole number throws here and returns false before aimPlanDirty
            // is raised.
            setup.setLong("Sum", Long.parseLong(setupAmountField.getString()));
            aimPlanDirty = true;
            return setup.post();
        } catch (Exception ex) {
            return false;
        }
    }

    /** Deletes the aim setup selected on aimSetupsScreen, whose rows are sorted by Date, newest first. */
    private void deleteAimSetup() {
        // Sorted as refreshAimSetups sorts, so the selected row matches. A failed delete leaves
        // aimPlanDirty as it was.
        RecordTable table = (StateFactory) store.root.findChildByName("AimSetup");
        table.sortBy("Date", false);
        RecordRow setup = table.rowAt(aimSetupsTable.getSelectedRow());
        if (setup != null && setup.delete()) {
            aimPlanDirty = true;
        }
    }

    /**
     * Prepares currency edit form.
     */
    private boolean prepareCurrencyForm(boolean edit) {
        // Built once; the name and sign hold at most 3 characters each.
        if (currencyForm == null) {
            currencyNameField = new TextField(LocaleFormat.getDayLabel(35), null, 3,
                    TextField.ANY);
            signField = new TextField(LocaleFormat.getDayLabel(187), null, 3,
                    TextField.ANY);
            currencyForm = new Form(LocaleFormat.getDayLabel(14), new Item[]{
                currencyNameField, signField});
            currencyForm.addCommand(backCommand);
            currencyForm.addCommand(okCommand);
            currencyForm.setCommandListener(this);
        }
        // The name field takes focus whether adding or editing.
        editing = edit;
        if (editing) {
            selectedIndex = currenciesTable.getSelectedRow();
            currentRecord = (ReferenceRecord) currencySet.rowAt(selectedIndex);
            if (currentRecord == null) {
                return false;
            }
            currencyNameField.setString(currentRecord.getString("Name"));
            signField.setString(currentRecord.getString("Sign"));
            focusItem = currencyNameField;
        } else {
            currencyNameField.setString("");
            signField.setString("");
            focusItem = currencyNameField;
        }
        return true;
    }

    /**
     * Prepares the rate row form.
     */
    private boolean prepareRateForm(boolean edit) {
        // Builds the rate form once, then loads the selected rate or blank values.
        if (rateForm == null) {
            rateDateField = new DateField(LocaleFormat.getDayLabel(74), DateField.DATE);
            rateField = new TextField("", null, 9, TextField.DECIMAL);
            rateForm = new Form(LocaleFormat.getDayLabel(92), new Item[]{
                rateDateField, rateField});
            rateForm.addCommand(backCommand);
            rateForm.addCommand(okCommand);
            rateForm.setCommandListener(this);
        }
        // A rate needs both the currency being priced and the base currency.
        if (currentRecord == null || baseCurrency == null) {
            return false;
        }
        editing = edit;
        if (editing) {
            selectedIndex = ratesTable.getSelectedRow();
            // Both checks guard against a selection that no longer matches the ids stored by
            // refreshRates.
            if (selectedIndex == -1) {
                return false;
            }
            if (entries == null || selectedIndex >= entries.size()) {
                return false;
            }
            // The selected row maps through entries, which refreshRates filled in table order.
            editedRow = (RegisterRow) ((RateTable) store.root.findChildByName("Rates"))
                    .rowById((Integer) entries.elementAt(selectedIndex));
            rateDateField.setDate(new Date(editedRow.getLongAt(0)));
            rateField.setString(String.valueOf(editedRow.getFloat("Rate")));
            focusItem = rateField;
        } else {
            rateDateField.setDate(currentDate);
            rateField.setString("");
            focusItem = rateDateField;
        }
        // The label reads "<base> / 1 <currency>": the value entered is the price of one unit of
        // the listed currency in the base currency.
        rateField.setLabel(baseCurrency.getString("Name") + " / 1 " + currentRecord.getString("Name"));
        return true;
    }

    /**
     * Sets defaultAim to the aim that select(1) returns for Default = 1, or null when it returns
     * nothing.
     */
    private void findDefaultAim() {
        defaultAim = null;
        RowFilter filter = new RowFilter(aimSet);
        filter.addNamedCondition("Default", new Integer(1), 1);
        Vector found;
        if ((found = filter.select(1)) != null && found.size() == 1) {
            defaultAim = (ReferenceRecord) aimSet.rowById((Integer) found.elementAt(0));
        }
    }

    /**
     * Rebuilds the Aim History table for the selected aim account.
     */
    private void prepareHistoryForm(int rowId) {
        // Fills the history of selectedAim, newest first, and selects the point nearest the chosen
        // date. The formula and chart commands are hidden first and shown again only when points
        // exist.
        history = null;
        if (aimHistoryScreen == null) {
            formulaCommand = new Command(LocaleFormat.getDayLabel(73), Command.ITEM, 5);
            aimHistoryScreen = new Screen("");
            aimHistoryScreen.addCommand(backCommand);
            aimHistoryScreen.addCommand(formulaCommand);
            aimHistoryScreen.addCommand(chartCommand);
            aimHistoryScreen.addCommand(helpCommand);
            aimHistoryScreen.setCommandListener(this);
            aimHistoryTable = new TableItem(aimHistoryScreen, this, settings);
            ItemSpec[] cols = new ItemSpec[2];
            cols[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, Graphics.BOTTOM | Graphics.LEFT);
            cols[0].fixedWidth = true;
            cols[1] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, Graphics.BOTTOM | Graphics.RIGHT);
            cols[1].cellColor = accentColor;
            cols[1].cellAlign = Graphics.BOTTOM | Graphics.RIGHT;
            aimHistoryTable.setColumns(cols);
            aimHistoryTable.showRowLines = false;
            aimHistoryTable.showColumnLines = false;
            aimHistoryTable.wrapAround = true;
            aimHistoryTable.setHeaderVisible(true);
            int[] keyCodes = {48, 2, 8, 5, 10, -5};
            Command[] keyCommands = {helpCommand, backCommand, backCommand, formulaCommand,
                formulaCommand, formulaCommand};
            aimHistoryTable.setCommands(keyCodes, keyCommands);
            aimHistoryScreen.append(aimHistoryTable);
        }
        setCommandPresent(aimHistoryScreen, formulaCommand, false);
        setCommandPresent(aimHistoryScreen, chartCommand, false);
        aimHistoryTable.setCells((String[][]) null);
        // history was just cleared, so this returns with an empty list only when no aim is
        // selected.
        if (history == null) {
            if (selectedAim == null) {
                return;
            }
        }
        double[][] data;
        // The default aim's series is cached in aimPlan and rebuilt only when aimPlanDirty is set.
        // Every other aim is recomputed on each call.
        if (selectedAim.equals(defaultAim)) {
            if (aimPlanDirty) {
                aimPlan = AimCalculator.computeAimPlan(store, 0L, 0L,
                        defaultAim.keyString());
                aimPlanDirty = false;
            }
            data = aimPlan;
        } else {
            data = AimCalculator.computeAimPlan(store, 0L, 0L,
                    selectedAim.keyString());
        }
        // An aim without a plan leaves the list empty and history null, which showAimFormula
        // checks.
        if (data == null || data[0] == null) {
            return;
        }

        // Kept for showAimFormula, which maps the selected row back into it.
        history = data;
        int count = data[0].length;
        String[][] cells = null;
        int index = 0;
        if (count > 0) {
            cells = new String[count][2];
            for (int i = 0; i < count; i++) {
                // Rows are filled in reverse: with count = 5, row 0 shows data index 4 and row 4
                // shows index 0.
                index = count - i - 1;
                cells[i][0] = LocaleFormat.formatDate(new Date((long) data[0][index]));
                cells[i][1] = LocaleFormat.formatNumber(data[1][index], 0);
            }
        }
        aimHistoryTable.setCells(cells);
        markYearBoundaries(aimHistoryTable, data[0], true, true);
        long date = currentDate.getTime();
        // Starting from currentDate, the date is first capped at the setup row's DateTo and then
        // raised to its Date. This keeps it inside that row's range. For example, a range from
        // March to June with currentDate in August gives June.
        if (rowId != -1) {
            StateFactory setups = (StateFactory) store.root.findChildByName("AimSetup");
            setups.sortBy("Date", false);
            // find dates range
            if (rowId < setups.size()) {
                DocumentRecord setup = (DocumentRecord) setups.rowAt(rowId);
                long bound = setup.getLong("DateTo");
                if (bound < date) {
                    date = bound;
                }
                bound = setup.getLong("Date");
                if (bound > date) {
                    date = bound;
                }
            }
        }
        // The table lists newest first, so data index i appears at row count-i-1. The first point on
        // or after the chosen date is selected.
        for (int i = 0; i < count; i++) {
            if ((long) data[0][i] >= date) {
                aimHistoryTable.selectRow(0, (i == 0) ? count - 1 : count - i - 1);
                break;
            }
        }
        setCommandPresent(aimHistoryScreen, formulaCommand, count > 0);
        // The chart is offered only when the history has at least two points.
        setCommandPresent(aimHistoryScreen, chartCommand, count > 1);
        aimHistoryScreen.setTitle(selectedAim.getString("Name"));
    }

    /**
     * Shows the shared chart when it holds data, and otherwise the no-data page.
     */
    private void showChartOrError() {
        if (!chartCanvas.isEmpty()) {
            showScreen(null, chartCanvas);
        } else {
            showMessage(27, 41, 91, previousScreen);
        }
    }

    /**
     * Shows the info page with the first id as title, the second as label and the third as text
     * (-1 gives no text). It returns false, so chart builders can return its result to mean
     * nothing was drawn.
     */
    private boolean showMessage(int headingKey, int msgKey, int btnKey,
            Displayable from) {
        showInfo(LocaleFormat.getDayLabel(headingKey), LocaleFormat.getDayLabel(msgKey), btnKey == -1 ? ""
                : LocaleFormat.getDayLabel(btnKey), from);
        return false;
    }

    /**
     * Charts selectedAim's plan, using the cached aimPlan for the default aim.
     */
    private boolean showChart() {
        if (selectedAim == null) {
            return showMessage(27, 41, 91, previousScreen);
        }
        double[][] data;
        if (selectedAim.equals(defaultAim)) {
            if (aimPlanDirty) {
                aimPlan = AimCalculator.computeAimPlan(store, 0L, 0L,
                        defaultAim.keyString());
                aimPlanDirty = false;
            }
            data = aimPlan;
        } else {
            data = AimCalculator.computeAimPlan(store, 0L, 0L,
                    selectedAim.keyString());
        }

        // A plan without two rows (times and values) gives the no-data page.
        if (data == null || data.length < 2) {
            return showMessage(27, 41, 91, previousScreen);
        }
        String name = selectedAim.getString("Name");
        Series[] series = new Series[2];
        series[0] = new Series("Time", LocaleFormat.getDayLabel(31),
                LocaleFormat.getDayLabel(74), Graphics.SOLID, data[0]);
        series[1] = new Series("Aim Value", LocaleFormat.currencySymbol,
                name, Graphics.SOLID, data[1]);
        if (chartCanvas == null) {
            chartCanvas = new ChartCanvas(this, settings);
        }
        chartCanvas.clearData();
        // The chart is given previousScreen as the screen to return to.
        chartCanvas.setData(previousScreen, series, name, currentDate);
        return true;
    }

    /**
     * Adds one batch per aim and merges them into one chart. Aims without a plan are skipped.
     * selectedAim is left as the last aim in aimSet, and the result is true even when no batch was
     * added.
     */
    private boolean showAllCharts() {
        if (chartCanvas == null) {
            chartCanvas = new ChartCanvas(this, settings);
        }
        chartCanvas.clearData();
        double[][] data;
        // The default aim's cached plan is refreshed here too, so the main menu figures follow.
        for (int i = 0; i < aimSet.size(); i++) {
            selectedAim = (ReferenceRecord) aimSet.rowAt(i);
            if (selectedAim.equals(defaultAim)) {
                if (aimPlanDirty) {
                    aimPlan = AimCalculator.computeAimPlan(store, 0L, 0L, defaultAim.keyString());
                    aimPlanDirty = false;
                }
                data = aimPlan;
            } else {
                data = AimCalculator.computeAimPlan(store, 0L, 0L, selectedAim.keyString());
            }
            if (data == null) {
                continue;
            }
            String name = selectedAim.getString("Name");
            Series[] series = new Series[2];
            series[0] = new Series("Time", LocaleFormat.getDayLabel(31),
                    LocaleFormat.getDayLabel(74), Graphics.SOLID, data[0]);
            series[1] = new Series("Aim Value", LocaleFormat.currencySymbol,
                    name, Graphics.SOLID, data[1]);
            chartCanvas.addSeries(series);
        }
        // Merged into one chart titled with label 181, returning to previousScreen.
        chartCanvas.mergeBatches(previousScreen, LocaleFormat.getDayLabel(181), currentDate);
        return true;
    }

    /**
     * Converts the first long[][] of the vector into a three-row double array.
     */
    private static double[][] toDoubleSeries(Vector historyData) {
        // Rows: 0 the times, 1 from long row 11, 2 from long row 2. refreshSummary reads rows 1
        // and 2 as forecast and advised forecast, and showEstimateChart draws row 1.
        if (historyData == null) {
            return null;
        }
        long[][] values = (long[][]) historyData.elementAt(0);
        int count = values[0].length;
        double[][] series = new double[3][count];
        for (int i = 0; i < count; i++) {
            series[0][i] = values[0][i];
            series[1][i] = values[11][i];
            series[2][i] = values[2][i];
        }
        return series;
    }

    /**
     * Rebuilds the shared chart from up to three batches: the default aim's plan, the total
     * balance line from showCategoriesChart(true), and the estimated line when withProjection is
     * set. The aim line is then cut after the month end that follows the latest other batch, or
     * stopTime if later.
     */
    private boolean showEstimateChart(boolean withProjection,
            boolean includeAim, long stopTime) {
        if (chartCanvas == null) {
            chartCanvas = new ChartCanvas(this, settings);
        }
        chartCanvas.clearData();
        Series[] series = null;
        // Takes aimPlan as refreshSummary last left it; nothing is recomputed here.
        if (includeAim && defaultAim != null && aimPlan != null) {
            series = new Series[2];
            series[0] = new Series("Time", LocaleFormat.getDayLabel(31),
                    LocaleFormat.getDayLabel(74), Graphics.SOLID, aimPlan[0]);
            series[1] = new Series("Aim Value", LocaleFormat.currencySymbol,
                    defaultAim.getString("Name"), Graphics.SOLID, aimPlan[1]);
            series[1].color = ChartCanvas.palette[0];
            chartCanvas.addSeries(series);
        }
        // Adds the total balance line as its own batch.
        showCategoriesChart(true);
        if (withProjection) {
            if (assetHistorySeries != null) {
                Series[] estimated = new Series[2];
                estimated[0] = new Series("Time", LocaleFormat.getDayLabel(31),
                        LocaleFormat.getDayLabel(74), Graphics.SOLID, assetHistorySeries[0]);
                estimated[1] = new Series("Estimated", LocaleFormat.currencySymbol,
                        LocaleFormat.getDayLabel(15), Graphics.DOTTED, assetHistorySeries[1]);
                estimated[1].color = ChartCanvas.palette[2];
                chartCanvas.addSeries(estimated);
            }
        }
        // The trimming needs the aim batch added above.
        if (includeAim && series != null) {
            long date;
            // Zero means no stop time was given, and currentDate is used instead.
            if (stopTime == 0) {
                stopTime = currentDate.getTime();
            }
            date = stopTime;
            long batchEnd;
            Vector batches = chartCanvas.getBatches();
            // Batch 0 is the aim batch added above, so the loop starts at 1 and looks at the other
            // batches' last times.
            for (int i = 1; i < batches.size(); i++) {
                double[] batchTimes = ((Series[]) batches.elementAt(i))[0].values;
                batchEnd = (long) batchTimes[batchTimes.length - 1];
                if (batchEnd > date) {
                    date = batchEnd;
                }
            }
            // A date in the middle of a month moves to one millisecond past that month's end; a
            // date at the very start of its month stays.
            if (date > 0) {
                if (date > LocaleFormat.startOfMonth(date)) {
                    date = LocaleFormat.endOfMonth(date) + 1;
                }
                // After the loop, i is the number of leading points whose time is not past the
                // cut-off. Both arrays are shortened only when at least one point lies beyond it.
                int i = 0;
                double[] values;
                for (values = series[0].values; i < values.length; i++) {
                    if ((long) values[i] > date) {
                        break;
                    }
                }
                // Both arrays are cut to the same length, so times and values stay paired.
                if (i < values.length) {
                    double[] trimmed = new double[i];
                    System.arraycopy(series[0].values, 0, trimmed, 0, i);
                    series[0].values = trimmed;
                    trimmed = new double[i];
                    System.arraycopy(series[1].values, 0, trimmed, 0, i);
                    series[1].values = trimmed;
                }
            }
        }
        // The merged chart is titled with label 64 and returns to previousScreen.
        chartCanvas.mergeBatches(previousScreen, LocaleFormat.getDayLabel(64), currentDate);
        return true;
    }


    /** Shows the figures of the selected period as a table. */
    private void showForecastDetails() {
        if (assetHistory != null && forecastReportTable != null) {
            long[][] values = (long[][]) assetHistory.elementAt(0);
            float[][] ratios = (float[][]) assetHistory.elementAt(1);
            String[][] names = (String[][]) assetHistory.elementAt(2);
            // The list is newest first: with 10 periods, row 0 is column 9.
            int column = values[0].length - forecastReportTable.getSelectedRow() - 1;
            // Four fixed rows, plus 5 when one of the two name rows is set and 11 when both are,
            // plus 1 for a nonzero values[16]. For example, both names set and values[16] zero
            // give 15 rows.
            int rowCount = 4 + (names[0][column] == null ? names[1][column] == null ? 0 : 5
                    : names[1][column] == null ? 5 : 11) + (values[16][column] == 0L ? 0 : 1);
            ItemSpec[] styles = new ItemSpec[rowCount];
            String[][] rows = new String[rowCount][2];
            rows[0][0] = LocaleFormat.getDayLabel(74);
            rows[0][1] = LocaleFormat.formatDate(values[0][column]);
            rows[1][0] = LocaleFormat.getDayLabel(13);
            rows[1][1] = LocaleFormat.formatMoney(values[2][column], 0);
            rows[2][0] = LocaleFormat.getDayLabel(15);
            rows[2][1] = LocaleFormat.formatMoney(values[11][column], 0);
            rows[3][0] = LocaleFormat.getDayLabel(75);
            rows[3][1] = LocaleFormat.formatMoney(values[2][column] - values[11][column], 0);
            styles[3] = separatorStyle;
            // The sign of values[8] picks label 65 or 66.
            if (names[0][column] != null || names[1][column] != null) {
                rows[4][0] = LocaleFormat.getDayLabel(values[8][column] >= 0L ? 65 : 66);
                rows[4][1] = LocaleFormat.formatMoney(values[8][column], 0);
                styles[4] = separatorStyle;
            }
            int row = 4;
            if (names[0][column] != null) {
                row++;
                rows[5][0] = LocaleFormat.getDayLabel(95) + "," + LocaleFormat.getDayLabel(96);
                rows[5][1] = LocaleFormat.formatMoney(values[12][column], 0);
                row++;
                rows[6][0] = LocaleFormat.getDayLabel(45);
                rows[6][1] = LocaleFormat.formatFloat(ratios[1][column], 0);
                row++;
                rows[7][0] = LocaleFormat.getDayLabel(75);
                rows[7][1] = LocaleFormat.formatFloat(values[12][column] - ratios[1][column], 0);
                row++;
                rows[8][0] = LocaleFormat.getDayLabel(2);
                rows[8][1] = LocaleFormat.formatFloat(ratios[2][column], 0) + "%";
                if (names[1][column] != null) {
                    row++;
                    rows[9][0] = LocaleFormat.getDayLabel(66);
                    rows[9][1] = LocaleFormat.formatMoney(values[9][column], 0);
                }
                // The last row of each block gets separatorStyle, as rows 3 and 4 do.
                styles[row] = separatorStyle;
            }
            // This block compares with the previous period (column - 1).
            if (names[1][column] != null) {
                row++;
                rows[row][0] = LocaleFormat.getDayLabel(98);
                rows[row][1] = LocaleFormat.formatMoney(values[5][column], 0);
                row++;
                // Label 111 joins the previous period's date to the caption.
                rows[row][0] = LocaleFormat.getDayLabel(111) + LocaleFormat.formatDate(values[0][column - 1]);
                rows[row][1] = LocaleFormat.formatMoney(values[5][column - 1], 0);
                if (values[16][column] != 0L) {
                    row++;
                    rows[row][0] = LocaleFormat.getDayLabel(190);
                    rows[row][1] = LocaleFormat.formatMoney(values[16][column], 0);
                }
                row++;
                rows[row][0] = LocaleFormat.getDayLabel(76);
                rows[row][1] = LocaleFormat.formatFloat(ratios[3][column], 0);
                row++;
                rows[row][0] = LocaleFormat.getDayLabel(111) + LocaleFormat.formatDate(values[0][column - 1]);
                rows[row][1] = LocaleFormat.formatFloat(ratios[3][column - 1], 0);
                if (names[0][column] != null) {
                    row++;
                    rows[row][0] = LocaleFormat.getDayLabel(values[10][column] > 0L ? 65 : 66);
                    rows[row][1] = LocaleFormat.formatMoney(values[10][column], 0);
                }
                styles[row] = separatorStyle;
            }
            textTable.setHeaderVisible(false);
            textTable.setCells(rows);
            textTable.setRowDecorations(styles);
            setViewTitle(LocaleFormat.getDayLabel(72), textTable, forecastReportScreen);
            return;
        }
    }

    /**
     * Prepares entryForm for a new or edited entry of currentRecord. Quantity and price are added
     * for investment accounts, direction and currency for funds accounts, and labels show the
     * account currency's sign.
     */
    private boolean prepareEntryForm(boolean editEntry) {
        if (currentRecord == null) return false;
        editing = editEntry;
        ReferenceRecord targetCurrency = null;
        // The form is built once and reused, so every call has to reset each field. backCommand
        // and okCommand must exist before the first call.
        if (entryForm == null) {
            entryDateField = new DateField(LocaleFormat.getDayLabel(24), DateField.DATE);
            entryAmountField = new TextField(LocaleFormat.getDayLabel(182) +
                " " + LocaleFormat.currencySymbol, null, 9, TextField.NUMERIC);
            // Appended one by one: MicroEmulator's Form.insert overflows a form built full from an
            // Item array.
            entryForm = new Form("");
            entryForm.append(entryDateField);
            entryForm.append(entryAmountField);
            entryForm.addCommand(backCommand);
            entryForm.addCommand(okCommand);
            entryForm.setCommandListener(this);
        }
        Form formRef = entryForm;

        // The category comes from the assets screen row, so the entry form depends on the list it
        // was reached from.
        int category = categoriesTable.getSelectedRow();
        boolean isFundBased;
        boolean isInvestmentAccount = 
            ((isFundBased = isFundsRecord((RecordRow)currentRecord))) == false && isCreditCategory(category);
        
        // Real estate uses label 119 for the quantity, as prepareAssetForm does.
        String label = LocaleFormat.getDayLabel(isRealEstate(category) ? 119 : 117);
        if (entryQuantityField == null) {
            entryQuantityField = new TextField(LocaleFormat.getDayLabel(117), null, 9,
                TextField.NUMERIC);
        }
        entryQuantityField.setLabel(label);
        if (entryPriceField == null) {
            entryPriceField = new TextField(
                LocaleFormat.getDayLabel(118), null, 9, TextField.DECIMAL);
        }
        if (computeTotalCommand == null) {
            computeTotalCommand = new Command(LocaleFormat.getDayLabel(120), Command.ITEM, 0);
        }
        if (lastValueCommand == null) {
            lastValueCommand = new Command(LocaleFormat.getDayLabel(121), Command.ITEM, 0);
        }
        // The funds-only choices are created on first use and kept.
        if (isFundBased) {
            if (directionChoice == null) {
                directionChoice = new ChoiceGroup(LocaleFormat.getDayLabel(98),
                    ChoiceGroup.EXCLUSIVE, new String[]{
                        LocaleFormat.getDayLabel(89),
                        LocaleFormat.getDayLabel(176)
                    }, null);
            }
            if (entryCurrencyChoice == null) {
                entryCurrencyChoice = new ChoiceGroup(LocaleFormat.getDayLabel(14),
                    ChoiceGroup.POPUP);
            }
        }
        // The same table choice as refreshRegister, so entries ids resolve in the right table.
        RecordTable register = isFundBased ? 
            (RateTable)(store.root.findChildByName("FundsIO")) : assetRegister;
        /* Clear field "Sum" */
        entryAmountField.setString("");
        // In edit mode the selected row maps through entries to the row being replaced.
        if (editing) {
            selectedIndex = registerTable.getSelectedRow();
            if (selectedIndex == -1 || entries == null || entries.isEmpty()) return false;
            editedRow =
                (RegisterRow)register.rowById((Integer)entries.elementAt(selectedIndex));
            if (editedRow == null) return false;
            // The entry's date becomes the form's date.
            entryDateField.setDate(new Date(editedRow.getLongAt(0)));
            long sum = 0;
            String currency;
            if (isFundBased) {
                directionChoice.setSelectedIndex(0, true);
                targetCurrency = store.root.findRowByKey(editedRow.getString("Currency"));
                if (targetCurrency == null) targetCurrency = baseCurrency;
            }
            // The currency figures CurrSum and CurrPrice are used when the currency is set and
            // differs from baseCurrencyKey. For funds that is the entry's currency, otherwise the account's.
            boolean foreignCurrency = ((currency = isFundBased ?
                editedRow.getString("Currency") : currentRecord.getString("Currency")) != null)
                && !currency.equals(baseCurrencyKey);
            // Any failure reading the sum leaves entryAmountField empty as cleared above, and the rest
            // of the form is still filled.
            try {
                sum = editedRow.getLong(foreignCurrency ? "CurrSum" : "Sum");
                /* Display negative values of Debts as positive (i.e. invert sign) */
                if (isLastCategory(category)) sum = -sum;
                if (isFundBased) {
                    // For funds the sign is carried by directionChoice and the amount is shown
                    // without it. A sum of -500 selects entry 1 and shows 500. Debts are inverted
                    // before this.
                    directionChoice.setSelectedIndex(sum < 0 ? 1 : 0, true);
                    sum = sum < 0 ? -sum : sum;
                }
                entryAmountField.setString(new Long(sum).toString());
            }
            catch(Exception e) {}
            // Quantity and price are filled even when those fields are not on the form.
            entryQuantityField.setString(String.valueOf(editedRow.getInt("Quantity")));
            entryPriceField.setString(String.valueOf(editedRow.getFloat(foreignCurrency ? 
                "CurrPrice" : "Price")));
            focusItem = entryAmountField;
        }
        else {
            entryDateField.setDate(currentDate);
            /* Clear fields "Quantity" and "Price" */
            entryQuantityField.setString("");
            entryPriceField.setString("");
            focusItem = entryDateField;
            if (isFundBased) {
                directionChoice.setSelectedIndex(0, true);
                targetCurrency = baseCurrency;
            }
        }
        if (isFundBased) {
            // Rebuilt on every call to follow currencySet. If targetCurrency is not among them,
            // the popup keeps its default selection.
            entryCurrencyChoice.deleteAll();
            for (int i = 0; i < ((RecordTable)currencySet).size(); i++) {
                RecordRow currencyRow = (ReferenceRecord)((RecordTable)currencySet).rowAt(i);
                entryCurrencyChoice.append(currencyRow.getString("Name"), null);
                if (targetCurrency != null && currencyRow.equals(targetCurrency))
                    entryCurrencyChoice.setSelectedIndex(entryCurrencyChoice.size() - 1, true);
            }
        }

        // Position order matters. isInvestmentAccount requires !isFundBased, so quantity/price and
        // direction/currency are never on the form together at positions 1 and 2.
        setItemPresent(formRef, entryQuantityField, isInvestmentAccount, 1);
        setItemPresent(formRef, entryPriceField, isInvestmentAccount, 2);
        // Funds fields share positions 1 and 2 with quantity and price, which are never present
        // together.
        setItemPresent(formRef, directionChoice, isFundBased, 1);
        setItemPresent(formRef, entryCurrencyChoice, isFundBased, 2);
        /* Attach the last value command as default to the quantity and price fields */
        entryQuantityField.setDefaultCommand(lastValueCommand);
        entryQuantityField.setItemCommandListener(this);
        entryPriceField.setDefaultCommand(lastValueCommand);
        entryPriceField.setItemCommandListener(this);

        // Funds entries use label 74 for the date, other accounts 13.
        entryDateField.setLabel(LocaleFormat.getDayLabel(isFundBased ? 74 : 13));

        // The amount label takes the account's currency sign; for funds, itemStateChanged changes
        // it when another currency is picked.
        String currencyName = currentRecord.getString("Currency");
        RecordRow currencyRecord;
        String currencySign = (currencyRecord = store.root.findRowByKey(currencyName)) == null ? 
            LocaleFormat.currencySymbol : currencyRecord.getString("Sign");

        entryPriceField.setLabel(LocaleFormat.getDayLabel(118)
            + " " + currencySign);

        entryAmountField.setLabel(LocaleFormat.getDayLabel(182)
            + " " + currencySign);

        // A listener is set only when there are fields for itemStateChanged to react to.
        entryForm.setItemStateListener(isInvestmentAccount || isFundBased ? this : null);

        entryForm.setTitle(currentRecord.getString("Name"));
        return true;
    }

    /** Deletes the selected rate. */
    private boolean deleteRate() {
        // Deletes the selected rate and revalues the currency from its date. It returns false when
        // nothing is selected, the row is missing or the delete fails.
        selectedIndex = ratesTable.getSelectedRow();
        if (selectedIndex == -1) return false;
        // entries comes from refreshRates and lists the rates in table order.
        editedRow =
            (RegisterRow)((RateTable)(store.root.findChildByName("Rates"))).rowById((Integer)(entries.elementAt(selectedIndex)));
        if (editedRow == null) return false;
        long rateDate = editedRow.getLongAt(0);
        if (!editedRow.delete()) return false;
        // currenciesDirty is set and the currency revalued from the deleted rate's date only after the
        // delete succeeded.
        currenciesDirty = true;
        revalueCurrency(rateDate, currentRecord.keyString());
        return true;
    }

    /** Deletes the selected index value. */
    private boolean deleteIndexValue() {
        // Deletes the selected value of the index in currentRecord and marks the caches it feeds.
        // The result is true whenever a row is selected, deleted or not.
        selectedIndex = indexValuesTable.getSelectedRow();
        if (selectedIndex == -1) return false;
        editedRow =
            (RegisterRow)(((RateTable)(store.root.findChildByName("IndexValue")))
                        .rowById((Integer)(entries.elementAt(selectedIndex))));
        if (editedRow != null && editedRow.delete() && currentRecord != null) {
            // IsSystem 1 marks the aim plan stale, and any other nonzero value the asset history.
            short isSystemAsset = currentRecord.getShort("IsSystem");
            aimPlanDirty = aimPlanDirty || isSystemAsset == 1;
            assetHistoryDirty = assetHistoryDirty || isSystemAsset != 0 && isSystemAsset != 1;
            indexesDirty = true;
        }
        return true;
    }

    /**
     * Aligns the entries in the range set on alignForm; a start after the end does nothing. With
     * no account open (align all), each asset that has entries in the range is aligned in turn;
     * otherwise only currentRecord.
     */
    private void alignToPeriods() {
        long startTime = LocaleFormat.startOfDay(alignFromField.getDate().getTime());
        long endTime = LocaleFormat.startOfDay(alignToField.getDate().getTime());
        if (startTime > endTime) return;
        if (currentRecord == null) {
            int period = store.getInt("AimStep");
            RateTable register = assetRegister;
            register.filter.clear();
            register.filter.addCondition(0, new Long(startTime), 4);
            // The range runs to the end of the AimStep period that holds endTime.
            register.filter.addCondition(0, new Long(LocaleFormat.getPeriodEnd(endTime, period) + 1L), 5);
            Vector refs = register.filter.selectAll();
            if (refs != null && refs.size() > 0) {
                /* Collect the distinct assets of the entries in the range */
                Vector assetNames = new Vector();
                RecordRow entry = (RegisterRow)register.newRow();
                for (int i = 0; i < refs.size(); i++) {
                    Integer ref = (Integer)refs.elementAt(i);
                    entry.loadRecord(ref);
                    String assetName = entry.getString("Asset");
                    if (assetNames.indexOf(assetName) != -1) continue;
                    assetNames.addElement(assetName);
                }
                for (int i = 0; i < assetNames.size(); i++) {
                    alignAssetEntries((String)assetNames.elementAt(i), startTime, endTime);
                }
            }
            return;
        }
        // A single account uses the same range.
        alignAssetEntries(currentRecord.keyString(), startTime, endTime);
    }

    /**
     * Prepares the index value form for a new value or the selected one. It needs an index in
     * currentRecord and, when editing, a selected row.
     */
    private boolean prepareIndexValueForm(boolean isEdit) {
        if (currentRecord == null) {
            return false;
        }

        editing = isEdit;
        createIndexValueForm();
        // When editing, the selected row maps through entries as refreshIndexValues filled it.
        if (editing) {
            selectedIndex = indexValuesTable.getSelectedRow();
            if (selectedIndex == -1) {
                return false;
            }

            editedRow = (RegisterRow) ((RateTable) store.root.findChildByName("IndexValue")).rowById((Integer) entries
                    .elementAt(selectedIndex));
            if (editedRow == null) {
                return false;
            }

            indexValueDateField.setDate(new Date(editedRow.getLongAt(0)));
            indexValueField.setString(new StringBuffer().
                append("").append(editedRow.getFloat("Sum")).toString());
            focusItem = indexValueField;
        } else {
            indexValueDateField.setDate(currentDate);
            /* Clear field "Sum" */
            indexValueField.setString("");
            focusItem = indexValueDateField;
        }
        indexValueField.setLabel(new StringBuffer().append(
                LocaleFormat.getDayLabel(182)).
                append(" ").append(currentRecord.getString("Unit")).toString());
        indexValueForm.setTitle(currentRecord.getString("Name"));
        return true;
    }

    /** Stores indexValueForm's date and value as an IndexValue row of currentRecord (the one edited, or a new one). */
    private boolean saveIndexValue() {
        try {
            // Saves the date, cut to the start of the day, and the decimal value. A value that is
            // not a number throws and gives false.
            RateTable table = (RateTable) store.root.findChildByName("IndexValue");
            // Editing rewrites editedRow through addRow instead of writing a new row.
            RegisterRow value = editing ? editedRow : (RegisterRow) table.newRow();
            value.setLongAt(0, LocaleFormat.startOfDay(indexValueDateField.getDate().getTime()));
            value.setValueAt(2, currentRecord.keyString());
            value.setValue("Index", currentRecord.keyString());
            value.setFloat("Sum", Float.parseFloat(indexValueField.getString()));
            if (!table.addRow(value)) return false;
            // The same flags as deleteIndexValue raises for a deleted value.
            short isSystemAsset = currentRecord.getShort("IsSystem");
            aimPlanDirty = aimPlanDirty || isSystemAsset == 1;
            assetHistoryDirty = assetHistoryDirty || isSystemAsset != 0 && isSystemAsset != 1;
            indexesDirty = true;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Built once; the items are fontSizeChoice, narrowChoice, currentDateField, regionChoice and
     * baseCurrencyChoice, in that order.
     */
    private Form createSettingsForm() {
        if (settingsForm == null) {
            currentDateField = new DateField(LocaleFormat.getDayLabel(80), DateField.DATE);
            fontSizeChoice = new ChoiceGroup(LocaleFormat.getDayLabel(144), ChoiceGroup.POPUP, new String[]{
                    LocaleFormat.getDayLabel(141),
                    LocaleFormat.getDayLabel(142),
                    LocaleFormat.getDayLabel(143)
                }, null);
            narrowChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                new String[]{LocaleFormat.getDayLabel(139)}, null);
            regionChoice = new ChoiceGroup(LocaleFormat.getDayLabel(177), ChoiceGroup.POPUP,
                LocaleFormat.regionNames, null);
            baseCurrencyChoice = new ChoiceGroup(LocaleFormat.getDayLabel(14), ChoiceGroup.POPUP);
            settingsForm = new Form(LocaleFormat.getDayLabel(88),
                new Item[]{fontSizeChoice, narrowChoice, currentDateField, regionChoice, baseCurrencyChoice});
            settingsForm.addCommand(backCommand);
            settingsForm.addCommand(okCommand);
            settingsForm.setCommandListener(this);
        }
        return settingsForm;
    }

    /**
     * Loads the stored settings into the form and shows it with the font choice focused.
     */
    private void showSettings() {
        createSettingsForm();
        currentDateField.setDate(currentDate);
        int fontSize = store.getInt("FontSize");
        // Stored sizes are MIDP Font constants: 8 (SIZE_SMALL) selects entry 0, 16 (SIZE_LARGE)
        // entry 2, and anything else entry 1.
        int fontIndex = fontSize == 16 ? 2 : fontSize == 8 ? 0 : 1;
        fontSizeChoice.setSelectedIndex(fontIndex, true);
        narrowChoice.setSelectedIndex(0, store.getInt("NarrowScreen") != 0);
        String region = store.getString("Region");
        // The last region code equal to the stored one wins; with no match entry 0 is selected.
        int regionIndex = 0;
        for (int i = 0; i < LocaleFormat.regionCodes.length; i++) {
            if (LocaleFormat.regionCodes[i].equals(region)) {
                regionIndex = i;
            }
        }
        regionChoice.setSelectedIndex(regionIndex, true);
        // Rebuilt in currencySet order, so saveSettings can map the selected index back to a row.
        baseCurrencyChoice.deleteAll();
        for (int i = 0; i < ((RecordTable)currencySet).size(); i++) {
            RecordRow currency = (ReferenceRecord)((RecordTable)currencySet).rowAt(i);
            baseCurrencyChoice.append(currency.getString("Name"), null);
            if (baseCurrency != null && currency.equals(baseCurrency)) {
                baseCurrencyChoice.setSelectedIndex(i, true);
            }
        }
        focusItem = fontSizeChoice;
        showScreen((Alert)null, createSettingsForm());
    }

    /**
     * Stores the settings as the form shows them, takes its date as currentDate and refreshes the
     * main menu. Font sizes are stored as in showSettings: entry 0 as 8, 1 as 0 and 2 as 16.
     */
    private void saveSettings() {
        // These values are MIDP Font sizes (SIZE_SMALL, SIZE_MEDIUM, SIZE_LARGE), which
        // refreshMainForm passes to Font.getFont.
        store.setInt("FontSize", new int[]{8, 0, 16}[fontSizeChoice.getSelectedIndex()]);
        store.setInt("NarrowScreen", narrowChoice.isSelected(0) ? 1 : 0);
        // The narrow-screen choice also sets TableItem.softKeyReserve at once for every table.
        TableItem.softKeyReserve = narrowChoice.isSelected(0);
        String region = LocaleFormat.regionCodes[regionChoice.getSelectedIndex()];
        if (!region.equals(store.getString("Region"))) {
            store.setString("Region", region);
            LocaleFormat.load(region, store, true);
            // The stored sign replaces the region's, as at start.
            LocaleFormat.currencySymbol = store.getString("CurSign");
        }
        // The popup index is used as the currencySet row, so both must keep the same order.
        baseCurrency = (ReferenceRecord) ((RecordTable)currencySet).rowAt(baseCurrencyChoice.getSelectedIndex());
        store.selectCurrency(baseCurrency.getString("Name"));
        baseCurrencyKey = baseCurrency.keyString();
        // The date is cut to the start of the day before it becomes currentDate.
        currentDate = new Date(LocaleFormat.startOfDay(currentDateField.getDate().getTime()));
        currenciesDirty = categoryTotalsDirty = balanceTotalDirty = indexesDirty = assetHistoryDirty = aimPlanDirty = true;
        // All caches were marked stale above, so the main menu is restyled and recomputed with the
        // new settings.
        refreshMainForm();
        refreshSummary();
    }

    /** Asks to confirm clearing the selected category. */
    private void confirmClearCategory() {
        // The assets screen is where Yes and No return.
        previousScreen = createAssetsScreen();
        StringBuffer message = new StringBuffer(LocaleFormat.getDayLabel(42));
        StringBuffer categoryName = new StringBuffer(LocaleFormat.getDayLabel(categoriesTable.getSelectedRow() + 95));
        // Only the first colon is removed, and the name is wrapped in angle brackets: a label
        // "Cash:" becomes "<Cash>".
        int colon = categoryName.toString().indexOf(":");
        if (colon != -1) {
            categoryName.deleteCharAt(colon);
        }
        // Label 42 must contain "[1]", which is replaced by the category name.
        categoryName.insert(0, "<").append(">");
        int placeholder = message.toString().indexOf("[1]");
        message.delete(placeholder, placeholder + 3).insert(placeholder, (Object)categoryName);
        textTable.setText(message.toString());
        // While this prompt shows, back is swapped for the no and yes commands on textScreen.
        setCommandPresent(textScreen, backCommand, false);
        setCommandPresent(textScreen, noCommand, true);
        setCommandPresent(textScreen, yesCommand, true);
        setViewTitle(LocaleFormat.getDayLabel(41), textTable, previousScreen);
    }

    /** Deletes all accounts of the selected category together with their entries. */
    private void clearCategory() {
        // Deletes every account of the selected category together with its register entries.
        selectedIndex = categoriesTable.getSelectedRow();
        if (selectedIndex == -1) {
            return;
        }
        RecordTable accounts = (ReferenceSet)store.root.findChildByName(accountTypes[selectedIndex]);
        RateTable register = assetRegister;
        ((RecordTable)register).sortBy(0, false);
        // Always takes row 0 until the table is empty, with each account's entries deleted before
        // it.
        while (accounts.size() > 0) {
            ReferenceRecord account = (ReferenceRecord)accounts.rowAt(0);
            register.filter.clear();
            register.filter.addNamedCondition("Asset", account.keyString(), 1);
            Vector refs = register.filter.selectAll();
            if (refs != null && refs.size() > 0) {
                RecordRow entry = register.newRow();
                for (int i = 0; i < refs.size(); i++) {
                    entry.loadRecord((Integer)refs.elementAt(i));
                    entry.delete();
                    balanceTotalDirty = true;
                }
            }
            account.delete();
            categoryTotalsDirty = true;
            assetHistoryDirty = true;
            aimPlanDirty = true;
        }
    }

    /**
     * Built once; showInfo sets its title, label and text.
     */
    private Form getInfoForm() {
        if (infoForm == null) {
            infoItem = new StringItem("", "");
            infoForm = new Form(LocaleFormat.getDayLabel(80), new Item[]{infoItem});
            infoForm.addCommand(backCommand);
            infoForm.setCommandListener(this);
        }
        return infoForm;
    }

    /**
     * Shows text on the info form and records back as the Back target.
     */
    private void showInfo(String screenTitle, String label, String text, Displayable back) {
        getInfoForm();
        infoForm.setTitle(screenTitle);
        infoItem.setLabel(label);
        infoItem.setText(text);
        // back is kept in previousScreen while the info form is shown.
        previousScreen = back;
        showScreen((Alert)null, getInfoForm());
    }

    /** Shows a text resource; the part before a tab is the title. */
    private void showTextPage(int section, int textId, Displayable back) {
        // Text resource textId of group 0; the section argument is not read.
        String text = LocaleFormat.getResourceText(0, textId);
        int tab = text.indexOf("\t");
        textTable.setHeaderVisible(false);
        // textTable is shared with showForecastDetails and confirmClearCategory. The hidden header
        // stays set after this page; Back shows the second column again.
        textTable.getColumns()[1].visible = false;
        // The settings cellStyle and headerStyle are shared, so the small font stays in effect for
        // later tables that use them.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        settings.cellStyle.setFont(font);
        settings.headerStyle.setFont(font);
        // Page 32 is the about page: [1] becomes the MIDlet-Version attribute, [2] MIDlet-Vendor
        // and [3] the application name.
        if (textId == 32) {
            int versionPos = text.indexOf("[1]");
            String withVersion = text.substring(0, versionPos) + getAppProperty("MIDlet-Version")
                + text.substring(versionPos + 3);
            int vendorPos = withVersion.indexOf("[2]");
            String withVendor = withVersion.substring(0, vendorPos) + getAppProperty("MIDlet-Vendor")
                + withVersion.substring(vendorPos + 3);
            int namePos = withVendor.indexOf("[3]");
            String withName = withVendor.substring(0, namePos) + "Home Money Planner"
                + withVendor.substring(namePos + 3);
            String about = withName + "\n\n";
            AppDatabase db = this.store;
            // The stored code "regc" is checked on every open of the page.
            boolean registered = db.verifyUserKey(db.getString("regc"));
            text = about + (registered ? "Registered copy" : "Trial copy");
            if (!registered) {
                // HB holds the install time in milliseconds. The page shows the date 30 days later
                // as year-month-day, with the month plus 1 because Calendar months start at 0.
                long installTime = Long.parseLong(this.store.getString("HB"));
                LocaleFormat.calendar.setTime(new Date(installTime + LocaleFormat.dayMillis * (registered ? 0 : 30)));
                String expiry = text + "\nExpiration date: ";
                text = expiry + "" + LocaleFormat.calendar.get(1) + "-" + (LocaleFormat.calendar.get(2) + 1)
                    + "-" + LocaleFormat.calendar.get(5);
            }
        }
        // Text after the first tab is the body and the part before it the title; without a tab the
        // whole text is the body and the title is empty.
        textTable.setText(tab == -1 ? text : text.substring(tab + 1));
        if (pageBackground == null) {
            pageBackground = LocaleFormat.getImage(11);
        }
        textTable.setBackground(pageBackground);
        setViewTitle(tab == -1 ? "" : text.substring(0, tab), textTable, back);
    }

    /**
     * Lists every constant name with its value from the current row, one per line, on the info
     * page.
     */
    private void showConstants() {
        StringBuffer buffer = new StringBuffer();
        AppDatabase db = this.store;
        Vector names = db.constTable == null ? new Vector() : db.constTable.schema.names;
        for (int i = 0; i < names.size(); i++) {
            String name = (String)names.elementAt(i);
            StringBuffer line = buffer.append("\n").append(name).append(" = ");
            AppDatabase valueDb = this.store;
            // A null current row prints "null" for each value.
            line.append(valueDb.current == null ? null : valueDb.current.getObject(name));
        }
        showInfo(LocaleFormat.getDayLabel(88), "Const: " + names.size() + " items",
            buffer.toString(), mainMenu);
    }

    /**
     * True only for the last index, 8 ("Debts"), whose amounts are stored negated.
     */
    private static boolean isLastCategory(int categoryIndex) {
        if (categoryIndex == accountTypes.length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Indexes 3 to 7: Stock, Bonds, Funds, Real Estate and Own Business.
     */
    private static boolean isInvestmentCategory(int categoryIndex) {
        if (categoryIndex >= 3 && categoryIndex <= 7) {
            return true;
        }
        return false;
    }

    /**
     * Indexes 3, 4 and 6: Stock, Bonds and Real Estate; these get quantity and price fields.
     */
    private static boolean isCreditCategory(int categoryIndex) {
        if (categoryIndex >= 3 && categoryIndex <= 6 && categoryIndex != 5) {
            return true;
        }
        return false;
    }

    /**
     * Index 6, "Real Estate", which uses the other quantity label.
     */
    private static boolean isRealEstate(int categoryIndex) {
        if (categoryIndex == 6) {
            return true;
        }
        return false;
    }

    // Shifts entries of the asset that fall inside an aim period to the start of the next period.
    private void alignAssetEntries(String assetName, long fromDate, long toDate) {
        // Set when any entry is actually changed.
        boolean moved = false;

        // The period length comes from the stored AimStep setting.
        int aimStep = store.getInt("AimStep");

        RateTable register = this.assetRegister;
        register.filter.clear();

        register.filter.addNamedCondition("Asset", assetName, 1);
        register.filter.addCondition(0, new Long(fromDate), 4);
        // Entries of the asset from fromDate to the end of the period holding toDate.
        register.filter.addCondition(0, new Long(LocaleFormat.getPeriodEnd(toDate, aimStep) + 1L), 5);
        Vector ids;

        if ((ids = register.filter.selectAll()) != null && ids.size() > 0) {

            Vector periodKeys = new Vector();
            Vector firstDates = new Vector();
            RegisterRow entry = (RegisterRow) register.newRow();
            int index;

            for (index = 0; index < ids.size(); index++) {

                entry.loadRecord((Integer) ids.elementAt(index));

                long entryDate;
                // An entry on a period start keeps its date. Any other moves to the next period
                // start: with monthly periods, an entry on the 10th of a month goes to the 1st of
                // the next month.
                long periodStart = LocaleFormat.getPeriodStart(entryDate = entry.getLongAt(0), aimStep);
                long dateKey = entryDate == periodStart ? periodStart : (LocaleFormat.getPeriodEnd(entryDate, aimStep) + 1L);

                int dateIndex;
                Long keyValue = new Long(dateKey);

                // Only the first entry seen for each key is recorded, together with its original
                // date. periodKeys and firstDates stay index-aligned.
                if ((dateIndex = periodKeys.indexOf(keyValue)) == -1) {

                    periodKeys.addElement(keyValue);
                    firstDates.addElement(new Long(entryDate));
                }

                // Entries already on a period start are never rewritten.
                if (entryDate != periodStart) {

                    // The first entry seen for a key always moves; a later one moves only if its
                    // date is after that first entry's date.
                    if (dateIndex == -1 || entryDate > ((Long) firstDates.elementAt(dateIndex))) {

                        entry.setValueAt(0, keyValue);
                        register.addRow(entry);
                    }

                    // isModified reports whether this row was changed.
                    moved = entry.isModified() || moved;
                }
            }
        }

        // Flags are only raised here, never cleared.
        this.aimPlanDirty = this.aimPlanDirty || moved;
        this.assetHistoryDirty = this.assetHistoryDirty || moved;
        if (moved) categoryTotalsDirty = balanceTotalDirty = true;
    }

    /**
     * Shows the align form for currentRecord, or for all accounts when it is null. The range ends
     * at the last millisecond of currentDate's day and starts at rangeStart of that end.
     */
    private void showAlignForm() {

        if (this.alignForm == null) {

            alignAccountItem = new StringItem("", "");
            alignFromField = new DateField(LocaleFormat.getDayLabel(52), DateField.DATE);
            alignToField = new DateField(LocaleFormat.getDayLabel(53), DateField.DATE);

            alignForm = new Form(LocaleFormat.getDayLabel(109),
                    new Item[] {alignAccountItem, alignFromField, alignToField});

            calculateCommand = new Command(LocaleFormat.getDayLabel(110),
                    Command.ITEM, 10);
            alignForm.addCommand(backCommand);
            alignForm.addCommand(calculateCommand);

            alignForm.setCommandListener(this);
        }

        // With no account the item shows label 10 and label 192 instead of a name.
        if (this.currentRecord == null) {

            alignAccountItem.setLabel(LocaleFormat.getDayLabel(10));
            alignAccountItem.setText(LocaleFormat.getDayLabel(192));
        } else {

            alignAccountItem.setLabel(
                    LocaleFormat.getDayLabel(this.categoriesTable.getSelectedRow() + 95));

            alignAccountItem.setText(this.currentRecord.getString("Name"));
        }

        // One millisecond before the next day starts is the end of currentDate's day.
        Date endDate = new Date(
                LocaleFormat.nextDayStart(this.currentDate.getTime()) - 1L);

        alignToField.setDate(endDate);

        alignFromField.setDate(LocaleFormat.rangeStart(endDate));

        this.focusItem = alignFromField;

        showScreen(null, alignForm);
    }

    /**
     * Shows how the selected history value is built: the growth formula, the target M for the
     * setup's target type, and the base, rate and period terms. It does nothing when no aim,
     * history, row or matching setup is found.
     */
    private void showAimFormula() {
        if (selectedAim == null || history == null) {
            return;
        }

        int selectedRow;

        if ((selectedRow = aimHistoryTable.getSelectedRow()) == -1) {
            return;
        }

        if (selectedRow >= history[0].length) {
            return;
        }

        // Rows are newest first: with 12 points, row 0 is index 11.
        int rowIndex = (history[0].length - selectedRow) - 1;
        long historyDate = (long) history[0][rowIndex];

        RecordRow setup = null;

        String aimKey = selectedAim.keyString();
        RecordTable setups;

        (setups = (StateFactory) store.root.findChildByName("AimSetup")).sortBy("Date", true);

        // Latest setup of this aim dated up to the row's date; falls back to the next record if it belongs to this aim
        int count = setups.size();
        for (int i = 0; i < count; i++) {
            DocumentRecord record;

            if ((record = (DocumentRecord) setups.rowAt(i)).getLong("Date") > historyDate) {

                if (setup == null && record.getString("Aim").equals(aimKey)) {
                    setup = record;
                }
                break;
            }

            if (record.getString("Aim").equals(aimKey)) {
                setup = record;
            }
        }

        // No setup of this aim means there is no formula to show.
        if (setup == null) {
            return;
        }

        int target;

        // Only targets 0, 1 and 2 have a formula.
        if ((target = setup.getInt("Target")) >= 0 && target <= 2) {

            long sum = setup.getLong("Sum");

            StringBuffer text = new StringBuffer();
            text.append("\nS[").append(Integer.toString(rowIndex + 1)).append("] = ").append(LocaleFormat.formatNumber(history[1][rowIndex], 0)).append(LocaleFormat.getDayLabel(111)).append(LocaleFormat.formatDate(history[0][rowIndex]));
            text.append("\nS(n) = S0*(1+(n-1)*I)");
            text.append("\nS0 = (M-B)*r/((1+r)^P-1)");

            String[][] rows = new String[9 + (target == 1 ? 1 : 0)][2];

            int row;
            (rows[row = 0])[0] = "S[" + (rowIndex + 1) + "] =";

            (rows[row])[1] = LocaleFormat.formatNumber(history[1][rowIndex], 0);

            row++;
            (rows[row])[0] = LocaleFormat.getDayLabel(74);

            (rows[row])[1] = LocaleFormat.formatDate(history[0][rowIndex]);

            row++;
            (rows[row])[0] = "S(n) =";

            (rows[row])[1] = "S0*(1+(n-1)*I)";

            row++;

            (rows[row])[0] = "S0 =";

            (rows[row])[1] = "(M-B)*r/((1+r)^P-1)";

            row++;

            // Target 0: M is the setup's sum at its end date. Target 1: a line with the sum and
            // end date, then M as the last plan value. Target 2: M as a percentage of B.
            if (target == 0) {

                (rows[row])[0] = "M =";

                (rows[row])[1] = LocaleFormat.formatNumber(sum, 0) + LocaleFormat.getDayLabel(111) + LocaleFormat.formatDate(setup.getLong("DateTo"));

                row++;
            } else if (target == 1) {

                (rows[row])[0] = "M -";

                (rows[row])[1] = LocaleFormat.getDayLabel(113) + " " + LocaleFormat.formatNumber(sum, 0) + LocaleFormat.getDayLabel(111) + LocaleFormat.formatDate(setup.getLong("DateTo"));

                row++;

                (rows[row])[0] = "M =";

                (rows[row])[1] = LocaleFormat.formatNumber(history[1][history[1].length - 1], 0);
                row++;
            } else if (target == 2) {

                (rows[row])[0] = "M =";

                (rows[row])[1] = "B*(100" + (sum >= 0L ? "+" : "") + LocaleFormat.formatNumber(sum, 0) + ")%";
                row++;
            }

            // The StringBuffer text is built alongside the rows, but only the rows are shown.
            text.append("\nB = ").append(LocaleFormat.formatNumber(history[1][0], 0)).append(LocaleFormat.getDayLabel(111)).append(LocaleFormat.formatDate(history[0][0]));

            text.append("\nr = I/100/P");

            text.append("\nI = % ").append(LocaleFormat.getDayLabel(44));

            text.append("\nP = ").append(LocaleFormat.getDayLabel(114));

            (rows[row])[0] = "B =";

            (rows[row])[1] = LocaleFormat.formatNumber(history[1][0], 0) + LocaleFormat.getDayLabel(111) + LocaleFormat.formatDate(history[0][0]);

            row++;
            (rows[row])[0] = "r =";
            (rows[row])[1] = "I/100/P";
            row++;
            (rows[row])[0] = "I =";
            (rows[row])[1] = "% " + LocaleFormat.getDayLabel(44);

            row++;
            (rows[row])[0] = "P =";
            (rows[row])[1] = LocaleFormat.getDayLabel(114);

            textTable.setHeaderVisible(false);
            textTable.setCells(rows);
            setViewTitle(LocaleFormat.getDayLabel(target + 61), textTable, aimHistoryScreen);
        }
    }

    /**
     * Two field groups share these commands. Quantity and price feed entryAmountField, while openingQuantityField
     * and openingPriceField feed openingAmountField.
     */
    public void commandAction(Command command, Item item) {
        // Each field handles only the commands set on it.
        if (item == entryQuantityField) {
            if (command == computeTotalCommand) {
                computeTotal(entryAmountField, entryQuantityField, entryPriceField);
            } else if (command == lastValueCommand) {
                // The last value command fills the field from the asset's recorded history as of
                // the entry date.
                fillFieldAtDate(entryQuantityField, "Quantity", entryDateField);
            }
        }
        else if (item == entryPriceField) {
            if (command == computeTotalCommand) {
                computeTotal(entryAmountField, entryQuantityField, entryPriceField);
            } else if (command == lastValueCommand) {
                fillFieldAtDate(entryPriceField, "Price", entryDateField);
            }
        }
        else if (item == openingQuantityField) {
            if (command == computeTotalCommand) {
                computeTotal(openingAmountField, openingQuantityField, openingPriceField);
            }
        }
        else if (item == openingPriceField) {
            if (command == computeTotalCommand) {
                computeTotal(openingAmountField, openingQuantityField, openingPriceField);
            }
        }
    }

    /**
     * Keeps labels and totals in step with edits. A currency choice relabels the amount fields
     * with the chosen sign, and quantity or price changes recompute the amount.
     */
    public void itemStateChanged(Item item) {
        if (item == assetCurrencyChoice) {

            int rowIndex;
            RecordRow currency;

            if ((rowIndex = assetCurrencyChoice.getSelectedIndex()) == -1) {
                return;
            }

            // The choice index is used directly as a record index into currencySet, so the choice
            // entries must stay in the same order as the records.
            if ((currency = ((RecordTable) currencySet).rowAt(rowIndex)) == null) {
                return;
            }

            String sign = currency.getString("Sign");

            openingPriceField.setLabel(new StringBuffer().append(LocaleFormat.getDayLabel(118))
                                                 .append(" ")
                                                 .append(sign).toString());

            openingAmountField.setLabel(new StringBuffer().append(LocaleFormat.getDayLabel(182))
                                                    .append(" ")
                                                    .append(sign).toString());
        }
        else if (((item != openingPriceField) && (item != openingQuantityField))) {
            // Entry quantity and price recompute the entry amount; an entry currency change
            // relabels only the amount field.
            if (((item == entryPriceField) || (item == entryQuantityField))) {
                computeTotal(entryAmountField, entryQuantityField, entryPriceField);
            } else if (item == entryCurrencyChoice) {

                int rowIndex;
                RecordRow currency;

                if ((rowIndex = entryCurrencyChoice.getSelectedIndex()) == -1) {
                    return;
                }

                if ((currency = ((RecordTable) currencySet).rowAt(rowIndex)) == null) {
                    return;
                }

                String sign = currency.getString("Sign");
                entryAmountField.setLabel(new StringBuffer().append(LocaleFormat.getDayLabel(182))
                                                       .append(" ")
                                                       .append(sign).toString());
            }
        }
        else {
            // Opening quantity and price recompute the opening amount.
            computeTotal(openingAmountField, openingQuantityField, openingPriceField);
        }
    }

    /**
     * Writes quantity times price, cut to a whole number, into the amount field: quantity 3 at
     * price 2.5 gives "7". When either is zero or unparsable the amount is left as it was.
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

        // Both must be nonzero, so clearing a field never wipes an amount typed by hand.
        if ((quantity != 0) && (price != 0.0F)) {
            amountField.setString(String.valueOf((long) (quantity * price)));
        }
    }

    // Fills the field with the last value of the current asset recorded before the chosen date.
    private void fillFieldAtDate(TextField targetField, String fieldName, DateField dateChooser) {
        // Without an account or a register there is nothing to look up.
        RateTable register = assetRegister;

        if (currentRecord == null || register == null) {
            return;
        }

        ((RecordTable) register).sortBy(0, false);

        register.filter.clear();

        register.filter.addNamedCondition("Asset", currentRecord.keyString(), 1);
        Vector ids;

        // With no entries at all the field is left unchanged.
        if ((ids = register.filter.selectAll()) != null && !ids.isEmpty()) {

            Object lastValue = null;

            long chosenDate = LocaleFormat.startOfDay(dateChooser.getDate().getTime());

            RecordRow entryRow = register.newRow();

            int recordCount = ids.size();
            int posIndex;

            // The ids are newest first, so walking them backwards goes oldest first and stops at
            // the first entry on or after the chosen day.
            for (posIndex = 0; posIndex < recordCount; posIndex++) {

                entryRow.loadRecord(
                        (Integer) ids.elementAt(recordCount - posIndex - 1));

                if (entryRow.getLongAt(0) >= chosenDate) {

                    break;
                }

                lastValue = entryRow.getObject(fieldName);
            }

            // No earlier entry gives "0".
            targetField.setString(
                    lastValue == null ? "0" : String.valueOf(lastValue));
        }
    }

    /**
     * Builds the total balance line on the shared chart and lists its points newest first, with
     * the date and the balance. Builds the screen once.
     */
    private void showAimSchedule() {

        if (scheduleScreen == null) {

            scheduleScreen = new Screen(LocaleFormat.getDayLabel(122));

            scheduleScreen.addCommand(backCommand);
            scheduleScreen.addCommand(chartCommand);

            scheduleScreen.setCommandListener(this);

            scheduleTable = new TableItem(scheduleScreen, this, settings);

            ItemSpec[] specs;

            (specs = new ItemSpec[2])[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, Graphics.BOTTOM | Graphics.LEFT);

            (specs[0]).fixedWidth = true;

            specs[1] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, Graphics.BOTTOM | Graphics.RIGHT);

            specs[1].cellColor = accentColor;

            (specs[1]).cellAlign = Graphics.BOTTOM | Graphics.RIGHT;

            scheduleTable.setColumns(specs);

            scheduleTable.showRowLines = scheduleTable.showColumnLines = false;

            scheduleTable.wrapAround = false;

            scheduleTable.rememberSelection = true;

            scheduleTable.setHeaderVisible(true);

            scheduleTable.setCommands(new int[] {2, 8},
                    new Command[] {backCommand, backCommand});

            scheduleScreen.append(scheduleTable);
        }

        // Emptied first, so a chart without series leaves no rows.
        scheduleTable.setCells((String[][]) null);

        if (chartCanvas == null) {

            chartCanvas = new ChartCanvas(this, settings);
        }

        chartCanvas.clearData();

        // The categories chart adds its series batch before mergeBatches, which reads it.
        this.showCategoriesChart(true);

        this.chartCanvas.mergeBatches(scheduleScreen, LocaleFormat.getDayLabel(122), currentDate);

        this.chartCanvas.setKeepData(true);

        Series[] series;

        // No series means no rows.
        if ((series = this.chartCanvas.getSeries()) == null) {
            return;
        }

        double[] dates;
        double[] balances;

        (series[1]).color = ChartCanvas.palette[1];
        dates = (series[0]).values;
        balances = (series[1]).values;

        int length;
        String[][] rows = null;

        // Newest period first
        if ((length = dates.length) > 0) {

            rows = new String[length][2];

            int index;

            // Newest period first: with four points, row 0 shows point 3.
            for (index = ((length) - 1); index >= 0; index--) {

                (rows[length - index - 1])[0] = LocaleFormat.formatDate(dates[index]);

                (rows[length - index - 1])[1] = LocaleFormat.formatNumber(balances[index], 0);
            }
        }

        scheduleTable.setCells(rows);
    }

    /**
     * Applies the stored font size and one text colour to the shared styles, then re-appends the
     * main table so it is laid out again with them.
     */
    private void refreshMainForm() {
        settings.chartStyle.color =
        settings.headerStyle.color =
        settings.cellStyle.color = 33755;

        // FontSize holds a MIDP Font size constant, as saveSettings stores it.
        Font dataFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, store.getInt("FontSize"));
        settings.headerStyle.setFont(dataFont);
        settings.cellStyle.setFont(dataFont);

        // The table is removed and appended again; it must be item 0 of the main menu.
        mainMenu.delete(0);
        ((Form) mainMenu).append(mainMenuTable);
    }

    /**
     * Builds the registration form once and prefills the customer field from the stored CDUI
     * value.
     */
    private void showCredentials() {
        if (credentialsForm == null) {
            HomeMIDlet midlet = this;

            customerField = new TextField("Customer/Device UI", "", 50, TextField.ANY);

            codeField = new TextField("Registration code", "", 5, TextField.NUMERIC);

            credentialsForm = new Form(LocaleFormat.getDayLabel(193), new Item[] {customerField, codeField});

            midlet.credentialsForm.addCommand(midlet.okCommand);

            (midlet.credentialsForm).addCommand(midlet.backCommand);

            midlet.credentialsForm.setCommandListener(midlet);
        }

        customerField.setString(store.getString("CDUI"));
        showScreen(null, credentialsForm);
    }

    /**
     * Stores the customer text, pads the code to five digits and checks it. A bad code shows an
     * alert and keeps the form open; a good one is stored and the register command removed.
     */
    private boolean submitRegistration() {
        store.setString("CDUI", customerField.getString());

        String regcode = codeField.getString().trim();
        // Left-pad the code with zeros to five digits
        regcode = new StringBuffer().append("00000".substring(regcode.length())).append(regcode).toString();

        // verifyUserKey decides; the code is shown in the alert when it fails.
        if (!store.verifyUserKey(regcode)) {
            showScreen(new Alert(new StringBuffer().append("Invalid registration code ").append(regcode).toString()), credentialsForm);
            return false;
        }

        // On success, the code is saved and the register command is removed from the main screen.
        store.setString("regc", regcode);
        mainMenu.removeCommand(registerCommand);
        alert = null;
        return true;
    }

    /**
     * Shows the selected report row as caption and value pairs on textScreen, returning to form.
     * It does nothing before any chart exists or when no row is selected.
     */
    private void showSelectedRow(TableItem sourceList, Form form) {
        if (chartCanvas == null) {
            return;
        }

        int row = sourceList.getSelectedRow();

        if (row == -1) {
            return;
        }

        ItemSpec[] specs = sourceList.getColumns();
        String[] values = sourceList.getCells()[row];
        String[][] info = new String[specs.length][2];

        // One line per column: its header caption and the cell text of the selected row.
        for (int columnIndex = 0; columnIndex < specs.length; columnIndex++) {
            info[columnIndex][0] = specs[columnIndex].headerText;
            info[columnIndex][1] = values[columnIndex];
        }

        textTable.setHeaderVisible(false);
        textTable.setCells(info);
        setViewTitle(LocaleFormat.getDayLabel(138), textTable, form);
    }

    /**
     * Starts a backup to "<folder><name>[date].dat" on a new thread. While it runs, only the stop
     * command shows and a progress gauge is on the form. It returns at once without a folder or a
     * name.
     */
    private void startBackup() {

        if (folderItem.getText().equals("")
                || backupFileNameField.getString().equals("")) {
            return;
        }

        String fileName = backupFileNameField.getString();

        boolean[] selected = new boolean[1];

        addDateChoice.getSelectedFlags(selected);

        boolean addDate = selected[0];

        // A name ending in six digits, such as "Save123456", loses them before the current date
        // stamp is appended, so repeated backups do not stack stamps.
        int nameLen = fileName.length();

        // Drop an earlier six-digit date suffix before appending the current one
        if (addDate && nameLen >= 6) {
            boolean remove = false;

            // Checks the last six characters for digits 0 to 9.
            for (int i = nameLen - 1; i > nameLen - 7; i--) {
                if (fileName.charAt(i) < 48 || fileName.charAt(i) > 57) {
                    remove = true;
                    break;
                }
            }

            if (!remove) {
                fileName = fileName.substring(0, nameLen - 6);
            }

            addDate = true;
        }

        if (addDate) {
            // The stamp is the text of the choice entry, built from the date when the form was
            // first created.
            fileName = new StringBuffer().append(fileName).append(addDateChoice.getString(0)).toString();
        }

        // The backup file always gets the ".dat" extension that showFileBrowser filters for.
        fileName = new StringBuffer().append(fileName).append(".dat").toString();
        String filePath = new StringBuffer().append(folderItem.getText()).append(fileName).toString();

        progressGauge.setValue(0);

        progressGauge.setLabel(LocaleFormat.getDayLabel(148));

        // The gauge's index is handed to BackupWriter, which can remove it when done.
        int progressIndex = backupForm.append(progressGauge);

        // While the export runs, the stop command is shown and back and backup are hidden.
        setCommandPresent(backupForm, stopCommand, true);
        setCommandPresent(backupForm, backCommand, false);
        setCommandPresent(backupForm, backupCommand, false);

        stopFlags[0] = 0;

        // editing stays true while the background task runs. showBackupForm and showRestoreForm
        // set it back to false.
        editing = true;
        // BackupWriter reads the form, flags and commands through the static accessors.
        BackupWriter task = new BackupWriter(
                this, filePath, progressIndex);

        new Thread(task).start();
    }

    /**
     * Builds the backup form once and offers backup only after a folder was chosen. A new gauge is
     * created on each call.
     */
    private void showBackupForm() {
        if (backupForm == null) {

            folderItem = new StringItem(LocaleFormat.getDayLabel(146), "");

            addDateChoice = new ChoiceGroup(LocaleFormat.getDayLabel(166), Choice.MULTIPLE, new String[] {
                        LocaleFormat.formatDateStamp(new Date()).substring(2)}, null);

            addDateChoice.setSelectedIndex(0, true);

            // Default name field, at most 20 characters.
            this.backupFileNameField = new TextField(LocaleFormat.getDayLabel(158), "Aimiya", 20, TextField.URL);

            this.backupForm = new Form(LocaleFormat.getDayLabel(145),
                    new Item[] {this.backupFileNameField, addDateChoice, folderItem});

            chooseFolderCommand = new Command(LocaleFormat.getDayLabel(165),
                    Command.ITEM, 10);
            this.backupCommand = new Command(LocaleFormat.getDayLabel(145),
                    Command.SCREEN, 20);

            this.backupForm.addCommand(this.backCommand);
            this.backupForm.addCommand(chooseFolderCommand);

            this.backupForm.addCommand(this.helpCommand);
            this.backupForm.setCommandListener(this);
        }

        // The gauge is replaced each time, so one left on the form from an earlier run is a
        // different object.
        this.progressGauge = new Gauge(LocaleFormat.getDayLabel(157), false,
                100, 0);

        this.editing = false;

        // The backup command is offered only once a folder has been chosen.
        if (folderItem.getText().equals("")) {
            setCommandPresent(backupForm, backupCommand, false);
        } else {
            setCommandPresent(backupForm, backupCommand, true);
        }
    }

    /**
     * Builds the restore form once, clears the file details and, when a file is held, starts
     * FileInfoUpdater to fill them on its own thread.
     */
    private void showRestoreForm() {
        if (restoreForm == null) {

            this.fileNameItem = new StringItem(LocaleFormat.getDayLabel(158), "");

            this.modifiedItem = new StringItem(LocaleFormat.getDayLabel(159), "");

            this.sizeItem = new StringItem(LocaleFormat.getDayLabel(160), "");

            this.filePathItem = new StringItem(LocaleFormat.getDayLabel(161), "");

            this.restoreForm = new Form(LocaleFormat.getDayLabel(154),
                    new Item[] {this.fileNameItem, this.modifiedItem, this.sizeItem, this.filePathItem});

            // Choose file opens the browser, check reads the file without restoring, and restore
            // loads it.
            this.chooseFileCommand = new Command(LocaleFormat.getDayLabel(155),
                    Command.ITEM, 10);
            this.checkFileCommand = new Command(LocaleFormat.getDayLabel(156),
                    Command.SCREEN, 20);
            this.restoreCommand = new Command(LocaleFormat.getDayLabel(154),
                    Command.SCREEN, 30);

            this.restoreForm.addCommand(this.backCommand);

            this.restoreForm.addCommand(this.chooseFileCommand);
            this.restoreForm.addCommand(this.restoreCommand);
            this.restoreForm.addCommand(this.checkFileCommand);
            this.restoreForm.addCommand(this.helpCommand);
            this.restoreForm.setCommandListener(this);
        }

        this.progressGauge = new Gauge(LocaleFormat.getDayLabel(157), false,
                100, 0);

        editing = false;

        // Check file and restore are offered only when a file connection is held.
        boolean backupExists = backupFile != null;

        setCommandPresent(restoreForm, checkFileCommand, backupExists);

        setCommandPresent(restoreForm, restoreCommand, backupExists);

        // "< ? >" stands until the updater fills the details.
        fileNameItem.setText("< ? >");
        modifiedItem.setText("");
        sizeItem.setText("");
        filePathItem.setText("");

        // Without a file the check and restore commands were hidden above.
        if (backupExists) {

            new Thread(new FileInfoUpdater(this)).start();
        }
    }

    /**
     * Creates the browser once with its select command and Back; later calls reuse it.
     */
    private EventHandler getFileBrowser() {
        if (fileBrowser == null) {

            this.fileBrowser = new EventHandler(Display.getDisplay(this));

            fileBrowser.setCommandListener(this);

            fileBrowser.addCommand(EventHandler.selectCommand);

            fileBrowser.addCommand(backCommand);
        }

        return fileBrowser;
    }

    /**
     * Lists ".dat" files for restore and records restoreForm for the select branch in
     * commandAction.
     */
    private void showFileBrowser() {
        getFileBrowser();
        fileBrowser.setTitle(LocaleFormat.getDayLabel(154));
        fileBrowser.showFiles("dat");
        previousScreen = restoreForm;
        showScreen(null, fileBrowser);
    }

    /**
     * Starts BackupReader on a new thread to check or restore the chosen file. Every command but
     * stop is hidden while it runs. It does nothing before the browser was ever opened.
     */
    private void readBackup(boolean restore) {
        if (fileBrowser == null) {
            return;
        }

        progressGauge.setValue(0);

        progressGauge.setLabel(LocaleFormat.getDayLabel(restore ? 157 : 162));

        // The gauge is appended to the form; the reader updates it.
        restoreForm.append(progressGauge);

        setCommandPresent(restoreForm, stopCommand, true);

        setCommandPresent(restoreForm, backCommand, false);
        setCommandPresent(restoreForm, chooseFileCommand, false);
        setCommandPresent(restoreForm, checkFileCommand, false);
        setCommandPresent(restoreForm, restoreCommand, false);
        setCommandPresent(restoreForm, helpCommand, false);

        stopFlags[0] = 0;

        // Marks an operation in progress until the reader clears it.
        editing = true;
        BackupReader task = new BackupReader(this, restore);

        new Thread(task).start();
    }

    /**
     * "1" while autoSave is true, "" otherwise, as used in the store name at start.
     */
    private String getEnabledFlag() {
        return autoSave ? "1" : "";
    }

    /**
     * Moves table into textScreen at position 0. It is first removed from its own form when it is
     * that form's only item. parent becomes the Back target, and textScreen is shown.
     */
    private void setViewTitle(String name, TableItem table, Displayable parent) {
        textScreen.setTitle(name);
        Form form = table.getForm();
        if (form.size() == 1 && form.get(0) == table)
            form.delete(0);
        textScreen.insert(0, table);
        previousScreen = parent;
        showScreen(null, textScreen);
    }

    /**
     * Uses the shared LocaleFormat calendar.
     */
    private static int getYear(double date) {
        LocaleFormat.calendar.setTime(new Date((long)date));
        return LocaleFormat.calendar.get(Calendar.YEAR);
    }

    /**
     * Puts separatorStyle on the row where the year changes between neighbouring dates; all other slots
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
            int rowYear = getYear(dates[i]);
            if (rowYear != year) {
                year = rowYear;
                // Called with (false,false) for lists whose dates are in row order, and
                // (true,true) for series kept oldest first but shown newest first. In both the
                // separator goes on the upper of the two rows where the year changes: years A, A,
                // B in row order mark row 1.
                int index = descending? 
                            (limitToFive? (n - i - 1) : (i - 1)):
                            (limitToFive? (n - i + 1) : (i - 1));
                // The last row never gets a separator.
                if (index < n - 1)
                    decorations[index] = separatorStyle;
            }
        }
        table.setRowDecorations(decorations);
    }

    /**
     * The filter object belongs to rateRegister and is shared. It is cleared first so conditions from
     * an earlier query cannot narrow this one.
     */
    private float getRateForDate(String currencyKey, long date) {
        // Newest first, so the first match is the latest rate on or before the date.
        ((RecordTable)rateRegister).sortBy(0, false);
        rateRegister.filter.clear();
        rateRegister.filter.addCondition(0, new Long(date), 5);
        rateRegister.filter.addCondition(2, currencyKey, 1);
        // baseCurrencyKey holds the main currency set through setBaseCurrencyKey.
        rateRegister.filter.addNamedCondition("CrossCurr", baseCurrencyKey, 1);
        // select(1) is used with the newest-first sort, and the first id found gives the rate.
        Vector found = rateRegister.filter.select(1);
        if (found != null && found.size() > 0) {
            RecordRow rate = ((RecordTable)rateRegister).rowById((Integer)found.elementAt(0));
            return rate.getFloat("Rate");
        }
        return 0;
    }

    /**
     * Static accessors from here on let the helper classes reach private fields and methods.
     * Unless a comment says otherwise, each one only reads or sets the named field or calls the
     * named method.
     */
    public static void exitApp(HomeMIDlet midlet) {
        midlet.exitApp();
    }

    public static Command getNoCommand(HomeMIDlet midlet) {
        return midlet.noCommand;
    }

    public static boolean setEditing(HomeMIDlet midlet, boolean editing) {
        return midlet.editing = editing;
    }

    public static Displayable getPreviousScreen(HomeMIDlet midlet) {
        return midlet.previousScreen;
    }

    public static Command getYesCommand(HomeMIDlet midlet) {
        return midlet.yesCommand;
    }

    /**
     * Leaves clearDataForm with only the exit command. The store is closed before the record stores
     * are deleted, because MIDP refuses to delete a record store that is still open.
     */
    public static void resetAllData(HomeMIDlet midlet) {
        // The form is emptied and keeps only the exit command, because no store is open after
        // this.
        midlet.clearDataForm.deleteAll();
        midlet.clearDataForm.removeCommand(midlet.backCommand);
        midlet.clearDataForm.removeCommand(midlet.clearDataCommand);
        midlet.clearDataForm.removeCommand(midlet.resetCommand);
        midlet.clearDataForm.removeCommand(midlet.helpCommand);
        midlet.clearDataForm.addCommand(midlet.exitCommand);
        midlet.closeStore();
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
        // The closing message replaces the form's items.
        midlet.clearDataForm.append(new StringItem(LocaleFormat.getDayLabel(149), LocaleFormat.getDayLabel(164)));
        midlet.editing = false;
        midlet.display.setCurrent(midlet.clearDataForm);
    }

    public static int[] getStopFlags(HomeMIDlet midlet) {
        return midlet.stopFlags;
    }

    public static Command getBackCommand(HomeMIDlet midlet) {
        return midlet.backCommand;
    }

    public static Form getClearDataForm(HomeMIDlet midlet) {
        return midlet.clearDataForm;
    }

    public static Command getClearDataCommand(HomeMIDlet midlet) {
        return midlet.clearDataCommand;
    }

    public static Command getResetCommand(HomeMIDlet midlet) {
        return midlet.resetCommand;
    }

    public static Command getHelpCommand(HomeMIDlet midlet) {
        return midlet.helpCommand;
    }

    public static Command getStopCommand(HomeMIDlet midlet) {
        return midlet.stopCommand;
    }

    public static void purgeRecords(HomeMIDlet midlet) {
        // Delete transactions
        RecordTable table = midlet.assetRegister;
        // Entries are deleted from the last row back. Updates are suspended for the loop and
        // resumed after it.
        if (table != null) {
            table.suspendUpdates();
            int size = table.size();
            for (int i = size - 1; midlet.stopFlags[0] == 0 && i >= 0; i--) {
                RecordRow row = table.rowAt(i);
                row.delete();
            }
            // The flags follow the size read before deleting, so a stopped purge still marks the
            // caches stale.
            midlet.balanceTotalDirty = midlet.balanceTotalDirty || size > 0;
            midlet.categoryTotalsDirty = midlet.categoryTotalsDirty || size > 0;
            if (size > 0) midlet.assetHistoryDirty = midlet.aimPlanDirty = true;
            table.resumeUpdates();
        }

        // Delete fund transactions 
        table = midlet.store.root.findChildByName("FundsIO");
        // Funds transfers are deleted without raising any flag.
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
            // FundsIO accounts are kept; every other account of each category is deleted.
            table = midlet.store.root.findChildByName(accountTypes[i]);
            if (table != null) {
                table.suspendUpdates();
                int size = table.size();
                for (int j = size - 1; midlet.stopFlags[0] == 0 && j >= 0; j--) {
                    RecordRow row = table.rowAt(j);
                    if (!isFundsRecord(row))
                        row.delete();
                }
                // A category holding only FundsIO accounts still raises these flags.
                midlet.balanceTotalDirty = midlet.balanceTotalDirty || size > 0;
                midlet.categoryTotalsDirty = midlet.categoryTotalsDirty || size > 0;
                table.resumeUpdates();
            }
        }
    }

    public static void purgeAims(HomeMIDlet midlet) {
        // Delete aims setup
        RecordTable table = midlet.store.root.findChildByName("AimSetup");
        if (table != null) {
            table.suspendUpdates();
            // Setups are deleted from the last row back.
            int size = table.size();
            for (int i = size - 1; midlet.stopFlags[0] == 0 && i >= 0; i--) {
                RecordRow row = table.rowAt(i);
                row.delete();
            }
            midlet.aimPlanDirty = midlet.aimPlanDirty || size > 0;
            table.resumeUpdates();
        }

        // Delete aims
        table = midlet.store.root.findChildByName("Aims");
        if (table != null) {
            table.suspendUpdates();
            int size = table.size(), deleted = 0;
            for (int i = size - 1; midlet.stopFlags[0] == 0 && i >= 0; i--) {
                RecordRow row = table.rowAt(i);
                // Rows with a nonzero Default survive. aimPlanDirty is raised only when something
                // was actually deleted, so a table holding only such rows leaves it as it was.
                if (row.getInt("Default") == 0) {
                    row.delete();
                    deleted++;
                }
            }
            midlet.aimPlanDirty = midlet.aimPlanDirty || deleted > 0;
            table.resumeUpdates();
        }
    }

    public static void purgeIndexValues(HomeMIDlet midlet) {
        // Deletes every index value from the last row back, stopping when stopFlags[0] is set.
        RecordTable table = midlet.store.root.findChildByName("IndexValue");
        if (table != null) {
            table.suspendUpdates();
            int size = table.size();
            for (int i = size - 1; midlet.stopFlags[0] == 0 && i >= 0; i--) {
                RecordRow row = table.rowAt(i);
                row.delete();
            }
            midlet.assetHistoryDirty = midlet.assetHistoryDirty || size > 0;
            midlet.indexesDirty = midlet.indexesDirty || size > 0;
            // aimPlanDirty also follows an assetHistoryDirty value set before this call, not only one set
            // by this purge.
            midlet.aimPlanDirty = midlet.aimPlanDirty || midlet.assetHistoryDirty;
            table.resumeUpdates();
        }
    }

    public static void refreshSummary(HomeMIDlet midlet) {
        midlet.refreshSummary();
    }

    public static Screen getMainMenu(HomeMIDlet midlet) {
        return midlet.mainMenu;
    }

    public static void showAlert(HomeMIDlet midlet, Alert alert, Displayable next) {
        midlet.showScreen(alert, next);
    }

    public static void startWorker(HomeMIDlet midlet, boolean purgeRecords, boolean purgeAims, boolean purgeIndexValues) {
        // ProgressTask receives the three purge choices; the thread object is not kept.
        Thread worker = new Thread(new ProgressTask(midlet, purgeRecords, purgeAims, purgeIndexValues));
        worker.start();
    }

    public static int getMode(HomeMIDlet midlet) {
        return midlet.mode;
    }

    public static TextField getRepeatPasswordField(HomeMIDlet midlet) {
        return midlet.repeatPasswordField;
    }

    public static TextField getPasswordField(HomeMIDlet midlet) {
        return midlet.passwordField;
    }

    public static StringItem getRepeatPrompt(HomeMIDlet midlet) {
        return midlet.repeatPrompt;
    }

    public static StringItem getPasswordPrompt(HomeMIDlet midlet) {
        return midlet.passwordPrompt;
    }

    public static AppDatabase getDataStore(HomeMIDlet midlet) {
        return midlet.store;
    }

    public static Form getPasswordForm(HomeMIDlet midlet) {
        return midlet.passwordForm;
    }

    public static Command getLoginCommand(HomeMIDlet midlet) {
        return midlet.loginCommand;
    }

    public static ChoiceGroup getRegionChoice(HomeMIDlet midlet) {
        return midlet.regionChoice;
    }

    public static void refreshForms(HomeMIDlet midlet) {
        // The exit command is removed before initComponents replaces it and the new one is added,
        // so passwordForm keeps a single working exit command.
        midlet.passwordForm.removeCommand(midlet.exitCommand);
        midlet.initComponents();
        midlet.passwordForm.addCommand(midlet.exitCommand);
    }

    public static ChoiceGroup getDemoDataChoice(HomeMIDlet midlet) {
        return midlet.demoDataChoice;
    }

    public static TableItem getMainMenuTable(HomeMIDlet midlet) {
        return midlet.mainMenuTable;
    }

    public static Item setFocusedItem(HomeMIDlet midlet, Item item) {
        return midlet.focusItem = item;
    }

    public static ReferenceSet setIndexSet(HomeMIDlet midlet, ReferenceSet indexes) {
        return midlet.indexSet = indexes;
    }

    public static ReferenceSet getIndexSet(HomeMIDlet midlet) {
        return midlet.indexSet;
    }

    public static ReferenceSet setAimSet(HomeMIDlet midlet, ReferenceSet aims) {
        return midlet.aimSet = aims;
    }

    public static ReferenceSet getAimSet(HomeMIDlet midlet) {
        return midlet.aimSet;
    }

    public static ReferenceSet setCurrencySet(HomeMIDlet midlet, ReferenceSet currencies) {
        return midlet.currencySet = currencies;
    }

    public static ReferenceSet getCurrencySet(HomeMIDlet midlet) {
        return midlet.currencySet;
    }

    public static ReferenceRecord setBaseCurrency(HomeMIDlet midlet, ReferenceRecord currency) {
        return midlet.baseCurrency = currency;
    }

    public static String setBaseCurrencyKey(HomeMIDlet midlet, String mainCurrency) {
        return midlet.baseCurrencyKey = mainCurrency;
    }

    public static ReferenceRecord getBaseCurrency(HomeMIDlet midlet) {
        return midlet.baseCurrency;
    }

    public static RateTable setRateRegister(HomeMIDlet midlet, RateTable rates) {
        return midlet.rateRegister = rates;
    }

    public static RateTable setAssetRegister(HomeMIDlet midlet, RateTable register) {
        return midlet.assetRegister = register;
    }

    public static boolean setBalanceTotalDirty(HomeMIDlet midlet, boolean dirty) {
        return midlet.balanceTotalDirty = dirty;
    }

    public static boolean setAimPlanDirty(HomeMIDlet midlet, boolean dirty) {
        return midlet.aimPlanDirty = dirty;
    }

    public static boolean setAssetHistoryDirty(HomeMIDlet midlet, boolean dirty) {
        return midlet.assetHistoryDirty = dirty;
    }

    public static boolean setIndexesDirty(HomeMIDlet midlet, boolean dirty) {
        return midlet.indexesDirty = dirty;
    }

    public static boolean setCategoryTotalsDirty(HomeMIDlet midlet, boolean dirty) {
        return midlet.categoryTotalsDirty = dirty;
    }

    /**
     * The argument is not used; currenciesDirty becomes true and true is returned.
     */
    public static boolean setCurrenciesDirty(HomeMIDlet midlet, boolean dirty) {
        midlet.currenciesDirty = true;
        return true;
    }

    public static Date setCurrentDate(HomeMIDlet midlet, Date date) {
        return midlet.currentDate = date;
    }

    public static Date getCurrentDate(HomeMIDlet midlet) {
        return midlet.currentDate;
    }

    public static void findDefaultAim(HomeMIDlet midlet) {
        midlet.findDefaultAim();
    }

    public static void refreshMainForm(HomeMIDlet midlet) {
        midlet.refreshMainForm();
    }

    public static Alert setAlert(HomeMIDlet midlet, Alert alert) {
        return midlet.alert = alert;
    }

    public static Command getRegisterCommand(HomeMIDlet midlet) {
        return midlet.registerCommand;
    }

    public static Alert getAlert(HomeMIDlet midlet) {
        return midlet.alert;
    }

    /**
     * Sets passwordForm to null whatever form is passed in. clearPasswordPrompt and
     * clearPasswordField below follow the same pattern.
     */
    public static Form clearPasswordForm(HomeMIDlet midlet, Form editedForm) {
        return midlet.passwordForm = null;
    }

    public static StringItem clearPasswordPrompt(HomeMIDlet midlet, StringItem updatedItem) {
        return midlet.passwordPrompt = null;
    }

    public static TextField clearPasswordField(HomeMIDlet midlet, TextField field) {
        return midlet.passwordField = null;
    }

    public static Gauge getProgressGauge(HomeMIDlet midlet) {
        return midlet.progressGauge;
    }

    public static Form getBackupForm(HomeMIDlet midlet) {
        return midlet.backupForm;
    }

    public static void setCommandVisible(HomeMIDlet midlet, Displayable d, Command cmd, boolean add) {
        // Same as setCommandPresent; the midlet argument is not used.
        setCommandPresent(d, cmd, add);
    }

    public static Command getBackupCommand(HomeMIDlet midlet) {
        return midlet.backupCommand;
    }

    public static FileConnection getBackupFile(HomeMIDlet midlet) {
        return midlet.backupFile;
    }

    public static StringItem getFileNameItem(HomeMIDlet midlet) {
        return midlet.fileNameItem;
    }

    public static StringItem getModifiedItem(HomeMIDlet midlet) {
        return midlet.modifiedItem;
    }

    public static StringItem getSizeItem(HomeMIDlet midlet) {
        return midlet.sizeItem;
    }

    public static StringItem getFilePathItem(HomeMIDlet midlet) {
        return midlet.filePathItem;
    }

    public static String getSummaryText(HomeMIDlet midlet) {
        // Returns the store-name suffix from getEnabledFlag.
        return midlet.getEnabledFlag();
    }

    public static EventHandler getExporter(HomeMIDlet midlet) {
        return midlet.fileBrowser;
    }

    public static Form getRestoreForm(HomeMIDlet midlet) {
        return midlet.restoreForm;
    }

    public static void closeStore(HomeMIDlet midlet) {
        midlet.closeStore();
    }

    public static boolean setReady(HomeMIDlet midlet, boolean startupFinished) {
        // Sets autoSave, the flag that also selects the store suffix.
        return midlet.autoSave = startupFinished;
    }

    public static boolean isReady(HomeMIDlet midlet) {
        return midlet.autoSave;
    }

    public static Command getExitCommand(HomeMIDlet midlet) {
        return midlet.exitCommand;
    }

    public static Command getChooseFileCommand(HomeMIDlet midlet) {
        return midlet.chooseFileCommand;
    }

    public static Command getCheckFileCommand(HomeMIDlet midlet) {
        return midlet.checkFileCommand;
    }

    public static Command getRestoreCommand(HomeMIDlet midlet) {
        return midlet.restoreCommand;
    }
}

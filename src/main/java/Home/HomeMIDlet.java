package Home;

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

import unnamed.AssetTable;
import unnamed.ChartCanvas;
import unnamed.Column;
import unnamed.DataIO;
import unnamed.DateChooser;
import unnamed.Exporter;
import unnamed.Group;
import unnamed.Page;
import unnamed.Record;
import unnamed.Resources;
import unnamed.Settings;
import unnamed.Storage;
import unnamed.TableItem;

public class HomeMIDlet extends MIDlet
  implements CommandListener, ItemCommandListener, ItemStateListener
{
  private boolean busy = false;

  private Storage st;

  private boolean autosave = true;

  private static final String[] atnames = { "Cash", "Bank", "Depo", "Stock", "Bonds", "Funds", "Real Estate", "Own Business",
    "Debts" };

  /**
   * Read once when the class is initialised, so ChartCanvas.colors must already hold at least two
   * entries at that point.
   */
  private static final int ACCENT = ChartCanvas.colors[1];

  private Settings settings;

  private Group assetCategories;

  private Group aimRoot;

  private Group aimAccounts;

  private Group accountList2;

  private DateChooser dateChooser;

  private AssetTable assetTable2;

  private Record currentAccount;

  private DataIO activeIO;

  private Record defaultAim;

  private Record selectedAim;

  private Record activeView;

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

  private double[][] chartData;

  private double[][] history;

  private Vector columnData;

  private double[][] estimatedSeries;

  private int selectedIndex = -1;

  private Date startDate;

  private boolean afterSave;

  private long lastTick;

  private Thread worker;

  private int[] stopFlags = { 
    0, 0 };

  private int mode = 0;

  private Column blankItem;

  private Image icon = null;

  private String title;

  public Display display;

  private Alert alert;

  private ChartCanvas chartCanvas;

  private Displayable currentScreen;

  private Item focusItem;

  private Page accountsPage;

  private Form settingsForm;

  private Form detailForm;

  private Form aboutForm;

  private Form backupForm;

  private DateField dateField;

  private ChoiceGroup typeChoice;

  private ChoiceGroup periodChoice;

  private ChoiceGroup fontSizeChoice;

  private ChoiceGroup regionChoice;

  private ChoiceGroup currencyChoice;

  private ChoiceGroup aimChoice;

  private ChoiceGroup typeChoice2;

  private ChoiceGroup sortChoice;

  private ChoiceGroup categoryChoice;

  private ChoiceGroup methodChoice;

  private ChoiceGroup currencyList;

  private StringItem summaryItem;

  private DateField dateField2;

  private TextField amountField3;

  private Form infoForm;

  private StringItem balanceLabel;

  private Form confirmForm;

  private DateField fromDate;

  private DateField endDateField;

  private StringItem statusLabel;

  private TextField nameField2;

  private TextField noteField;

  private TextField quantityField;

  private TextField priceField;

  private Form chartForm;

  private Form credentialsForm;

  private TextField customerField;

  private TextField codeField;

  private StringItem infoLabel;

  private StringItem errorLabel;

  private TextField nameField;

  private TextField closingField;

  private Form assetForm;

  private TextField descriptionField;

  private Form fundsForm;

  private TextField amountField;

  private DateField dueDateField;

  private Form helpScreenForm;

  private TextField labelField;

  private TextField amountField2;

  private Page chartView;

  private Page accountScreen;

  private Page indexForm;

  private Page accountEdit;

  private Page aimMenu;

  private Page aimDetail;

  private Page aimsMenu;

  private Page categoryMenu;

  private Page helpScreen;

  private Page aboutScreen;

  private Page assetsMenu;

  private Page assetForm2;

  private Page displayForm;

  private Page backupScreen;

  private Page deleteMenu;

  private Page confirmList;

  private Form confirmForm2;

  private Form deleteConfirmForm;

  private TableItem graph;

  private TableItem accountList;

  private TableItem indexGroup;

  private TableItem budgetList;

  private TableItem accountsList;

  private TableItem assetTable;

  private TableItem accountSelector;

  private TableItem categorySelector;

  private TableItem aimTable;

  private TableItem categoryList;

  private TableItem assetSelector;

  private TableItem assetGroup;

  private TableItem detailList;

  private TableItem backupList;

  private TableItem currencyList2;

  private TableItem rateList;

  private TextField amountField4;

  private DateField dateField3;

  private Form aimForm;

  private TextField quantityField2;

  private ChoiceGroup detailChoice;

  private ChoiceGroup narrowChoice;

  private DateField dateToField;

  private DateField beginDate;

  private StringItem aimLabel;

  private Form nameForm;

  private TextField fileNameField;

  private Gauge progressGauge;

  private StringItem balanceItem;

  private StringItem countLabel;

  private StringItem averageLabel;

  private StringItem netItem;

  private TextField fileNameField2;

  private FileConnection fileConnection;

  private Exporter exporter;

  private TextField labelField2;

  private TextField signField;

  private DateField rateDateField;

  private TextField commentField;

  private ChoiceGroup accountChoice;

  private Command backCommand;

  private Command editCommand;

  private Command deleteCommand;

  private Command backCommand2;

  private Command addCommand;

  private Command okCommand;

  private Command backCommand3;

  private Command addCommand2;

  private Command moveUpCommand;

  private Command addCommand3;

  private Command deleteAimCommand;

  private Command refreshCommand;

  private Command newCommand;

  private Command copyCommand2;

  private Command editCommand2;

  private Command clearCommand;

  private Command applyCommand2;

  private Command exitCommand;

  private Command exportCommand2;

  private Command cancelCommand;

  private Command backupCommand;

  private Command categoryCommand;

  private Command copyCommand3;

  private Command chartCommand;

  private Command applyCommand3;

  private Command acceptCommand;

  private Command previewCommand;

  private Command editCommand3;

  private Command applyCommand4;

  private Command newFileCommand;

  private Command stopCommand;

  private Command refreshCommand2;

  private Command copyCommand;

  private Command openCommand;

  private Command applyCommand;

  private Command discardCommand;

  private Command exportCommand;

  private Command moreCommand;

  private Command confirmCommand;

  public HomeMIDlet()
  {
    // Display.getDisplay ties the display to this MIDlet instance and may be called from the
    // constructor. showScreen relies on it being set.
    this.display = Display.getDisplay(this);
    this.alert = null;
    this.chartCanvas = null;
    this.currentScreen = null;
    this.focusItem = null;
    this.fileConnection = null;
  }

  /**
   * Builds commands first, then settings, then the pages and tables that use both. Reordering
   * would hand null commands or settings to the tables.
   */
  private void initComponents()
  {
    // Command arguments are label, MIDP type and priority. For example, type 7 is EXIT, 2 is BACK,
    // 4 is OK and 8 is ITEM. A lower priority number ranks higher among commands of one type.
    this.backCommand = new Command(Resources.text(123), 7, 0);
    this.exportCommand2 = new Command(Resources.text(169), 5, 100);
    this.cancelCommand = new Command(Resources.text(193), 1, 45);
    this.backCommand3 = new Command(Resources.text(17), 2, 0);
    this.okCommand = new Command(Resources.text(19), 4, 0);
    this.addCommand = new Command(Resources.text(20), 1, 5);
    this.backCommand2 = new Command(Resources.text(21), 1, 10);
    this.deleteCommand = new Command(Resources.text(22), 1, 15);
    this.editCommand = new Command(Resources.text(27), 1, 20);
    this.moveUpCommand = new Command(Resources.text(34), 1, 30);
    this.addCommand2 = new Command(Resources.text(137), 8, 0);
    this.exitCommand = new Command(Resources.text(87), 5, 50);
    this.backupCommand = new Command(Resources.text(140), 1, 60);
    this.editCommand3 = new Command(Resources.text(40), 2, 1);
    this.applyCommand4 = new Command(Resources.text(39), 4, 2);
    this.stopCommand = new Command(Resources.text(150), 3, 10);
    this.moreCommand = new Command(Resources.text(153), 1, 10);

    this.blankItem = new Column(null);
    // Rows given this style in the main table also get the same value as their row colour, so the
    // two must change together.
    this.blankItem.background = 12049973;
    this.blankItem.fillMode = 1;

    this.settings = new Settings();

    this.displayForm = new Page("");
    this.displayForm.addCommand(this.backCommand3);
    this.displayForm.setCommandListener(this);
    this.detailList = new TableItem(this.displayForm, this, this.settings);
    Column[] detailColumns = new Column[2];
    detailColumns[0] = new Column("", 20, 36);
    detailColumns[0].anchor = 36;
    detailColumns[1] = new Column("", 20, 40);
    detailColumns[1].color = ChartCanvas.colors[1];
    detailColumns[1].highlight = true;
    detailColumns[1].anchor = 33;
    detailColumns[1].color = ChartCanvas.colors[1];
    this.detailList.setColumns(detailColumns);
    this.detailList.showHeader = false;
    this.detailList.showGrid = false;
    this.detailList.selectable = true;
    this.detailList.setWrap(true);
    this.detailList.showScrollbar = false;
    // Keys and commands are paired by index, so both arrays must keep the same length and order.
    // Here both keys lead to the same back command.
    int[] detailKeys = new int[2];

    detailKeys[0] = 2;
    detailKeys[1] = 8;
    Command[] detailCommands = new Command[2];

    detailCommands[0] = this.backCommand3;
    detailCommands[1] = this.backCommand3;
    // keys that trigger the given commands
    this.detailList.bindKeys(detailKeys, detailCommands);

    this.chartView = new Page(Resources.text(16));
    this.chartView.addCommand(this.backCommand);
    this.chartView.addCommand(this.addCommand2);
    this.chartView.addCommand(this.moreCommand);
    this.chartView.addCommand(this.exitCommand);
    this.chartView.addCommand(this.exportCommand2);
    this.chartView.setCommandListener(this);
    this.graph = new TableItem(this.chartView, this, this.settings);
    Column[] menuColumns = new Column[3];

    menuColumns[0] = new Column("*", 10, 36);
    menuColumns[0].highlight = true;
    // Opposite offsets of 10 and -10 shift the marker column right and pull the label column back
    // by the same amount.
    menuColumns[0].offset = 10;
    menuColumns[1] = new Column(Resources.text(135), 20, 36);
    menuColumns[1].offset = -10;
    menuColumns[1].highlight = false;
    menuColumns[1].color = -1;
    menuColumns[2] = new Column(Resources.text(136), 20, 40);
    menuColumns[2].highlight = true;
    menuColumns[2].color = ACCENT;
    menuColumns[2].anchor = 40;
    menuColumns[2].bold = true;
    this.graph.setColumns(menuColumns);
    this.graph.showHeader = false;
    this.graph.showGrid = false;
    this.graph.selectable = true;
    this.graph.setWrap(false);
    // The main table has 9 rows. Only column 1 holds a label, and rows 2 and 5 have none. Columns
    // 0 and 2 are left null here.
    String[][] cells;
    (cells = new String[9][])[0] = new String[3];
    cells[0][1] = Resources.text(13);
    cells[1] = new String[3];
    cells[1][1] = Resources.text(64);
    cells[2] = new String[3];
    cells[3] = new String[3];
    cells[3][1] = Resources.text(179);
    cells[4] = new String[3];
    cells[4][1] = Resources.text(185);
    cells[5] = new String[3];
    cells[6] = new String[3];
    cells[6][1] = Resources.text(186);
    cells[7] = new String[3];
    cells[7][1] = Resources.text(12);
    cells[8] = new String[3];
    cells[8][1] = Resources.text(88);
    this.graph.setCells(cells);
    // Row i shows image i + 2, so rows 0 to 8 use images 2 to 10. The count must match the 9 rows
    // of cells.
    Image[] images = new Image[9];
    for (int index = 0; index < 9; index++)
    {
      images[index] = Resources.image(index + 2);
    }

    this.graph.setImages(images);
    this.graph.showImages = true;
    // Paired by index with menuCommands below. 48 and 57 are the codes of the '0' and '9' keys
    // (Canvas.KEY_NUM0 and KEY_NUM9), so '0' runs the exit command and '9' runs backup.
    int[] menuKeys = new int[5];

    menuKeys[0] = 48;
    menuKeys[1] = 5;
    menuKeys[2] = 10;
    menuKeys[3] = -5;
    menuKeys[4] = 57;
    Command[] menuCommands = new Command[5];

    menuCommands[0] = this.exitCommand;
    menuCommands[1] = this.addCommand2;
    menuCommands[2] = this.addCommand2;
    menuCommands[3] = this.addCommand2;
    menuCommands[4] = this.backupCommand;
    this.graph.bindKeys(menuKeys, menuCommands);
    // One colour per row, 9 in all to match the cells. Each starts as column 0's colour, and row 4
    // uses blankItem's background value.
    int[] rowColors = new int[9];

    for (int index = 0; index < 9; index++)
      rowColors[index] = menuColumns[0].color;
    rowColors[4] = 12049973;
    this.graph.setRowColors(rowColors);
    // Rows without an entry keep the table's default style. Rows 1, 4 and 6 share the single
    // blankItem column, so changing one changes all three.
    Column[] rowStyles = new Column[9];
    rowStyles[6] = (rowStyles[4] = rowStyles[1] = this.blankItem);
    this.graph.setRowStyles(rowStyles);

    this.chartView.append(this.graph);
  }

  /**
   * Shows a screen, optionally behind an alert, then applies and clears any pending focus request.
   * A caller wanting a specific item focused sets focusItem before calling. The request is used at
   * most once.
   */
  private void showScreen(Alert newAlert, Displayable screen)
  {
    if (newAlert == null) {
      this.display.setCurrent(screen);

      // a form holding a single table gets that table focused
      if ((this.focusItem == null) && ((screen instanceof Form)) && (((Form)screen).size() == 1) && ((((Form)screen).get(0) instanceof TableItem))) {
        this.focusItem = ((Item)((Form)screen).get(0));
      }
    }
    else
    {
      this.display.setCurrent(newAlert, screen);
    }
    // The request is cleared even if focusing fails, so a stale item never carries over to the
    // next screen.
    if (this.focusItem != null) {
      try {
        // Any exception from setCurrentItem is deliberately swallowed; the screen is already
        // shown, so only the focus is lost.
        this.display.setCurrentItem(this.focusItem); } catch (Exception e) {
      }
      this.focusItem = null;
    }
  }
}

package Home;

import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AppDatabase;
import unnamed.ChartCanvas;
import unnamed.Ledger;
import unnamed.LocaleFormat;
import unnamed.RateTable;
import unnamed.ReferenceRecord;
import unnamed.ReferenceSet;
import unnamed.RecordRow;
import unnamed.RecordTable;
import unnamed.RowFilter;
import unnamed.Series;
import unnamed.ItemSpec;
import unnamed.Settings;
import unnamed.Screen;
import unnamed.StateFactory;
import unnamed.TableItem;

public class HomeMIDlet extends MIDlet implements CommandListener, ItemCommandListener, ItemStateListener {

	private boolean started = false;
	private AppDatabase store;
	/**
	 * Names of the tables checked for a "Currency" reference before a currency is deleted. Each
	 * name's position also picks its label in validateCurrency as step + 95, so reordering this
	 * array changes which label the warning shows.
	 */
	private static final String[] currencyNames = {"Cash", "Bank", "Depo", "Stock", "Bonds", "Funds", "Real Estate", "Own Business", "Debts"};
	private static final int fieldWidth = ChartCanvas.palette[1];
	private Settings settings;
	private ReferenceSet aimRoot;
	private ReferenceSet categorySet;
	private ReferenceSet accountList2;
	private ReferenceRecord currentAccount;
	private ReferenceRecord selectedAim;
	private ReferenceRecord activeView;
	private Vector entries;
	private boolean chartDirty;
	private boolean dataChanged;
	private boolean valuesDirty;
	private boolean changed;
	private boolean calcDone;
	private double[][] chartData;
	private double[][] history;
	private Vector columnData;
	private double[][] estimatedSeries;
	private int selectedIndex = -1;
	private Date startDate;
	private boolean afterSave;
	public Display display;
	private ChartCanvas chartCanvas;
	private Displayable currentScreen;
	private Screen accountsPage;
	private ChoiceGroup choiceGroup;
	private ChoiceGroup optionsGroup;
	private DateField dateField;
	private TextField textField;
	private Screen accountScreen;
	private Screen aimsMenu;
	private Screen categoryMenu;
	private Screen deleteMenu;
	private TableItem accountList;
	private TableItem indexGroup;
	private TableItem budgetList;
	private TableItem accountSelector;
	private TableItem categorySelector;
	private TableItem statsTable;
	private TableItem currencyList2;
	private Command editCommand;
	private Command deleteCommand;
	private Command backCommand2;
	private Command addCommand;
	private Command backCommand3;
	private Command addCommand2;
	private Command moveUpCommand;
	private Command deleteAimCommand;
	private Command exitCommand;
	private Command confirmCommand;

	/* Deletes the selected currency with its rates; warns and keeps it when a record still uses it. */
	private boolean validateCurrency() {
		try {
			this.selectedIndex = this.currencyList2.getSelectedRow();
			ReferenceRecord selected;
			if ((selected = (ReferenceRecord) ((RecordTable) this.accountList2).rowAt(this.selectedIndex)) == null) {
				return false;
			}
			// The currency currently used as the active view is never deleted.
			if (this.activeView != null) {
				if (selected.equals(this.activeView)) {
					return false;
				}
			}
			String key = selected.keyString();
			// Every reference check runs before anything is deleted, so a refused delete leaves
			// the rates and the currency untouched. The first table with a matching row stops the
			// loop, and only that row is named in the warning.
			for (int step = 0; step < HomeMIDlet.currencyNames.length; step++) {
				RecordTable table = (ReferenceSet) this.store.tables.getTable(HomeMIDlet.currencyNames[step]);
				RowFilter filter;
				(filter = new RowFilter(table)).clear();
				filter.addNamedCondition("Currency", key, 1);
				Vector found;
				if ((found = filter.select(1)) != null && found.size() > 0) {
					RecordRow row = table.rowById((Integer) found.elementAt(0));
					StringBuffer stringBuffer;
					// The label must contain the placeholder "[1]". Without it indexOf gives -1,
					// the delete call throws, the catch returns false, and the currency is kept
					// with no warning shown.
					int indexOf = (stringBuffer = new StringBuffer(LocaleFormat.getDayLabel(189))).toString().indexOf("[1]");
					stringBuffer.delete(indexOf, indexOf + 3)
							.insert(indexOf, new StringBuffer().append(LocaleFormat.getDayLabel(step + 95)).append("/").append(row.getString("Name")).toString());
					Alert alert;
					(alert = new Alert(LocaleFormat.getDayLabel(41), stringBuffer.toString(), null, AlertType.WARNING)).setTimeout(3000);
					showScreen(alert, this.deleteMenu);
					return false;
				}
			}
			Ledger funds;
			((RateTable) (funds = (Ledger) this.store.tables.getTable("FundsIO"))).filter.clear();
			((RateTable) funds).filter.addNamedCondition("Currency", key, 1);
			Vector fundsFound;
			if ((fundsFound = ((RateTable) funds).filter.select(1)) != null && fundsFound.size() > 0) {
				RecordRow row = ((RecordTable) funds).rowById((Integer) fundsFound.elementAt(0));
				StringBuffer stringBuffer;
				int indexOf = (stringBuffer = new StringBuffer(LocaleFormat.getDayLabel(189))).toString().indexOf("[1]");
				stringBuffer.delete(indexOf, indexOf + 3)
						.insert(indexOf, new StringBuffer().append(LocaleFormat.getDayLabel(190)).append("/").append(LocaleFormat.formatDateMillis(row.getLongAt(0))).toString());
				Alert alert;
				(alert = new Alert(LocaleFormat.getDayLabel(41), stringBuffer.toString(), null, AlertType.WARNING)).setTimeout(3000);
				showScreen(alert, this.deleteMenu);
				return false;
			}

			// Rates are removed in two passes: rows whose column 2 holds this currency, then rows
			// whose "CrossCurr" holds it. The currency record itself is deleted only after both
			// passes. A failed row delete returns false at once, and any rows already removed stay
			// removed.
			RateTable table;
			RecordRow row;
			(table = (Ledger) this.store.tables.getTable("Rates")).filter.clear();
			table.filter.addCondition(2, key, 1);
			Vector rates;
			if ((rates = table.filter.select(0)) != null && rates.size() > 0) {
				row = table.newRow();
				for (int step = 0; step < rates.size(); step++) {
					row.loadRecord((Integer) rates.elementAt(step));
					// Stops at the first row that cannot be deleted, reporting failure while
					// leaving earlier deletions in place.
					if (!row.delete()) {
						return false;
					}
				}
			}
			table.filter.clear();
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
			// only while calcDone is true.
			this.calcDone = true;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/* Deletes the selected index together with all of its values. */
	private void updateIndexValues() {
		try {
			this.selectedIndex = this.indexGroup.getSelectedRow();
			ReferenceRecord selected;
			if ((selected = (ReferenceRecord) ((RecordTable) this.aimRoot).rowAt(this.selectedIndex)) == null) {
				return;
			}
			RateTable table;
			(table = (Ledger) this.store.tables.getTable("IndexValue")).filter.clear();
			// Every value that refers to the index is deleted before the index record. The result
			// of each row delete is not checked, and any exception ends the method silently.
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
			// Tells other code that index data has changed.
			this.changed = true;
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds the page for the current account's index values on first use. Every call then reloads
	 * the date and "Sum" rows and toggles the commands to match the row count.
	 */
	private void refreshAccountsPage() {
		if (this.accountsPage == null) {
			this.accountsPage = new Screen("");
			((Displayable) this.accountsPage).addCommand(this.backCommand3);
			((Displayable) this.accountsPage).addCommand(this.addCommand);
			((Displayable) this.accountsPage).addCommand(this.backCommand2);
			((Displayable) this.accountsPage).addCommand(this.deleteCommand);
			((Displayable) this.accountsPage).addCommand(this.editCommand);
			((Displayable) this.accountsPage).addCommand(this.exitCommand);
			((Displayable) this.accountsPage).setCommandListener(this);
			this.budgetList = new TableItem(this.accountsPage, this, this.settings);
			ItemSpec[] columns;
			(columns = new ItemSpec[2])[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, 36);
			columns[0].bold = true;
			columns[1] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, 40);
			columns[1].width = HomeMIDlet.fieldWidth;
			columns[1].height = 40;
			this.budgetList.setColumns(columns);
			this.budgetList.showRowLines = false;
			this.budgetList.showColumnLines = false;
			this.budgetList.wrapAround = true;
			this.budgetList.setHeaderVisible(true);
			this.budgetList.setCommands(new int[]{8, 2, 8, 5, 48}, new Command[]{backCommand2, backCommand3, backCommand3, backCommand2, exitCommand});
			((Form) this.accountsPage).append(this.budgetList);
		}
		// Each refresh starts from an empty table with the row commands hidden, so a null
		// currentAccount leaves an empty, command-free page.
		this.budgetList.setCells((String[][]) null);
		setCommandPresent(this.accountsPage, backCommand2, false);
		setCommandPresent(this.accountsPage, deleteCommand, false);
		setCommandPresent(this.accountsPage, editCommand, false);
		if (this.currentAccount == null) {
			return;
		}
		RateTable table2;
		((RecordTable) (table2 = (Ledger) this.store.tables.getTable("IndexValue"))).sortByColumn(0, false);
		((Displayable) this.accountsPage).setTitle(this.currentAccount.getString("Name"));
		StringBuffer stringBuffer = new StringBuffer(LocaleFormat.getDayLabel(182)).append(", ").append(this.currentAccount.getString("Unit"));
		this.budgetList.getColumns()[1].caption = stringBuffer.toString();
		table2.filter.clear();
		table2.filter.addNamedCondition("Index", this.currentAccount.keyString(), 1);
		Vector found;
		if ((found = table2.filter.select(0)) != null && !found.isEmpty()) {
			// Kept so drawSeriesChart can reload the same rows in the same order without filtering
			// again.
			this.entries = found;
			RecordRow row = table2.newRow();
			int size;
			String[][] strArray = (size = found.size()) > 0 ? new String[found.size()][2] : null;
			double[] values = new double[size];
			for (int step = 0; step < size; step++) {
				row.loadRecord((Integer) found.elementAt(step));
				long time = row.getLongAt(0);
				strArray[step][0] = LocaleFormat.formatDate(new Date(time));
				strArray[step][1] = LocaleFormat.formatFloat(row.getFloat("Sum"), 0);
				// The chart is given the row timestamps, in table order, as its x values.
				values[step] = time;
			}
			this.budgetList.setCells(strArray);
			drawTableChart(this.budgetList, values, false, false);
			setCommandPresent(this.accountsPage, backCommand2, size > 0);
			setCommandPresent(this.accountsPage, deleteCommand, size > 0);
			// Two commands need at least one row. The edit command needs at least two.
			setCommandPresent(this.accountsPage, editCommand, size > 1);
			return;
		}
	}

	private boolean drawSeriesChart() {
		// A series needs at least two points. With fewer, or with no account, a message is shown
		// instead and false is returned.
		if ((this.currentAccount == null) || (this.entries == null) || (this.entries.size() < 2)) {
			return showMessage(27, 41, 91, this.currentScreen);
		}
		// The chart gets the entries in reverse table order. With entries e0, e1, e2, slot 0 holds
		// e2 and slot 2 holds e0. Row 0 holds the times and row 1 holds the "Sum" values.
		double[][] numArray = new double[2][this.entries.size()];
		Ledger index;
		RecordRow row = ((RateTable) (index = (Ledger) this.store.tables.getTable("IndexValue"))).newRow();
		int count = this.entries.size();
		for (int i = 0; i < count; i++) {
			row.loadRecord((Integer) this.entries.elementAt(i));
			numArray[0][count - i - 1] = row.getLongAt(0);
			numArray[1][count - i - 1] = row.getFloat("Sum");
		}
		String str = this.currentAccount.getString("Name");
		Series[] seriesArray;
		(seriesArray = new Series[2])[0] = new Series("Time", LocaleFormat.getDayLabel(31), LocaleFormat.getDayLabel(74), 0, numArray[0]);
		seriesArray[1] = new Series("Index", this.currentAccount.getString("Unit"), str, 0, numArray[1]);
		if (this.chartCanvas == null) {
			this.chartCanvas = new ChartCanvas(this, this.settings);
		}
		// Old series are cleared first so they are not mixed into the new chart. The canvas is
		// created once and reused.
		this.chartCanvas.clearData();
		this.chartCanvas.setData(this.currentScreen, seriesArray, str, this.startDate);
		return true;
	}

	private void refreshAimsMenu() {
		if (this.aimsMenu == null) {
			this.deleteAimCommand = new Command(LocaleFormat.getDayLabel(23), 1, 20);
			this.aimsMenu = new Screen(LocaleFormat.getDayLabel(50));
			this.aimsMenu.addCommand(this.backCommand3);
			this.aimsMenu.addCommand(this.addCommand2);
			this.aimsMenu.addCommand(this.addCommand);
			this.aimsMenu.addCommand(this.backCommand2);
			this.aimsMenu.addCommand(this.deleteCommand);
			this.aimsMenu.addCommand(this.deleteAimCommand);
			this.aimsMenu.addCommand(this.editCommand);
			this.aimsMenu.addCommand(this.moveUpCommand);
			this.aimsMenu.addCommand(this.exitCommand);
			((Displayable) this.aimsMenu).setCommandListener(this);
			this.accountSelector = new TableItem(this.aimsMenu, this, this.settings);
			ItemSpec[] spec;
			(spec = new ItemSpec[3])[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, 36);
			spec[0].bold = true;
			spec[1] = new ItemSpec(LocaleFormat.getDayLabel(183), 20, 36);
			spec[1].width = spec[1].defaultWidth;
			spec[1].height = 36;
			spec[2] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, 40);
			spec[2].width = HomeMIDlet.fieldWidth;
			spec[2].bold = true;
			spec[2].height = 40;
			this.accountSelector.setColumns(spec);
			this.accountSelector.showRowLines = false;
			this.accountSelector.showColumnLines = false;
			this.accountSelector.wrapAround = true;
			this.accountSelector.setHeaderVisible(true);
			this.accountSelector.setCommands(new int[]{48, 5, 10, -5, 2, 8}, new Command[]{exitCommand, deleteAimCommand, backCommand2, backCommand2, backCommand3, backCommand3});
			((Form) this.aimsMenu).append(this.accountSelector);
		}
		this.accountSelector.setCells((String[][]) null);
		RecordTable orig;
		(orig = (StateFactory) this.store.tables.getTable("AimSetup")).sortBy("Date", false);
		String[][] cells = null;
		int size;
		if ((size = orig.size()) > 0) {
			cells = new String[size][3];
			for (int step = 0; step < size; step++) {
				RecordRow next = (ReferenceRecord) orig.rowAt(step);
				// Overwritten on every row, so after the loop selectedAim is the aim of the last
				// row. With no rows it keeps its previous value.
				this.selectedAim = this.store.tables.findRecord(next.getString("Aim"));
				int target = next.getInt("Target");
				cells[step][0] = LocaleFormat.formatDateMillis(next.getLong("DateTo"));
				// Each "Target" value picks its label as target + 61.
				cells[step][1] = LocaleFormat.getDayLabel(target + 61);
				cells[step][2] = LocaleFormat.formatNumber(next.getLong("Sum"), 0);
			}
		}
		this.accountSelector.setCells(cells);
		setCommandPresent(this.aimsMenu, this.addCommand2, size > 0);
		setCommandPresent(this.aimsMenu, this.backCommand2, size > 0);
		setCommandPresent(this.aimsMenu, this.deleteCommand, size > 0);
		setCommandPresent(this.aimsMenu, this.deleteAimCommand, size > 0);
		setCommandPresent(this.aimsMenu, this.editCommand, size > 0);
		// Moving a row up needs at least two rows. The other row commands need at least one.
		setCommandPresent(this.aimsMenu, this.moveUpCommand, size > 1);
	}

	private void refreshCategoryMenu() {
		if (this.categoryMenu == null) {
			this.categoryMenu = new Screen(LocaleFormat.getDayLabel(138));
			this.categoryMenu.addCommand(this.backCommand3);
			this.categoryMenu.addCommand(this.addCommand2);
			this.categoryMenu.addCommand(this.editCommand);
			this.categoryMenu.addCommand(this.exitCommand);
			((Displayable) this.categoryMenu).setCommandListener(this);
			this.categorySelector = new TableItem(this.categoryMenu, this, this.settings);
			ItemSpec[] columns;
			(columns = new ItemSpec[4])[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, 36);
			columns[0].height = 36;
			columns[0].offset = 10;
			columns[1] = new ItemSpec(LocaleFormat.getDayLabel(13), 20, 40);
			columns[1].width = ChartCanvas.palette[1];
			columns[1].bold = true;
			columns[1].offset = 15;
			columns[1].height = 33;
			columns[2] = new ItemSpec(LocaleFormat.getDayLabel(54), 20, 40);
			columns[2].width = ChartCanvas.palette[2];
			columns[2].bold = true;
			columns[2].height = 33;
			columns[3] = new ItemSpec(LocaleFormat.getDayLabel(75), 20, 40);
			columns[3].width = ChartCanvas.palette[3];
			columns[3].bold = true;
			columns[3].offset = 20;
			columns[3].height = 33;
			this.categorySelector.setColumns(columns);
			this.categorySelector.showRowLines = false;
			this.categorySelector.showColumnLines = false;
			this.categorySelector.wrapAround = true;
			this.categorySelector.setHeaderVisible(true);
			this.categorySelector.setCommands(new int[]{48, 5, 10, -5, 2, 8}, new Command[]{this.exitCommand, this.addCommand2, this.addCommand2, this.addCommand2, this.backCommand3, this.backCommand3});
			((Form) this.categoryMenu).append(this.categorySelector);
		}
		this.categorySelector.setCells((String[][]) null);
		setCommandPresent(this.categoryMenu, this.addCommand2, false);
		setCommandPresent(this.categoryMenu, this.editCommand, false);
		// Set before the chart is built, because chart calls such as drawSeriesChart pass
		// currentScreen to the canvas.
		this.currentScreen = this.categoryMenu;
		// The end-of-month step is applied three times, each time to one millisecond past the
		// previous result. For a startDate in January this gives one millisecond past the end of
		// March.
		showEstimateChart(false, true, LocaleFormat.endOfMonth(LocaleFormat.endOfMonth(LocaleFormat.endOfMonth(this.startDate.getTime()) + 1L) + 1L) + 1L);
		if (this.chartCanvas.getSeries() == null) {
			this.categorySelector.setCells((String[][]) null);
			return;
		}
		Series[] series;
		// The table needs exactly three series: times, then two value series. Any other shape
		// leaves the table empty.
		if ((series = this.chartCanvas.getSeries()).length != 3) {
			this.categorySelector.setCells((String[][]) null);
			return;
		}

		this.chartCanvas.setKeepData(true);
		int size;
		String[][] cells = new String[size = series[0].values.length][4];
		// Rows are filled from the end of the series, so row 0 shows the last value. The last
		// column is series 2 minus series 1. For example, 500 and 320 give 180.
		for (int i = 0; i < size; i++) {
			int position = size - i - 1;
			cells[i][0] = LocaleFormat.formatDateDouble(series[0].values[position]);
			cells[i][1] = LocaleFormat.formatDouble(series[2].values[position], 0);
			cells[i][2] = LocaleFormat.formatDouble(series[1].values[position], 0);
			cells[i][3] = LocaleFormat.formatDouble(series[2].values[position] - series[1].values[position], 0);
		}
		this.categorySelector.setCells(cells);
		drawTableChart(this.categorySelector, series[0].values, true, true);
		setCommandPresent(this.categoryMenu, this.addCommand2, size > 0);
		setCommandPresent(this.categoryMenu, this.editCommand, size > 1);
	}

	private void refreshAccountMenu() {
		if (this.accountScreen == null) {
			this.accountScreen = new Screen(LocaleFormat.getDayLabel(138));
			this.accountScreen.addCommand(this.backCommand3);
			this.accountScreen.addCommand(this.addCommand2);
			this.accountScreen.addCommand(this.editCommand);
			this.accountScreen.addCommand(this.exitCommand);
			((Displayable) this.accountScreen).setCommandListener(this);
			this.accountList = new TableItem(this.accountScreen, this, this.settings);
			ItemSpec[] columns;
			(columns = new ItemSpec[4])[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, 36);
			columns[0].height = 36;
			columns[0].offset = 10;
			columns[1] = new ItemSpec(LocaleFormat.getDayLabel(13), 20, 40);
			columns[1].width = ChartCanvas.palette[1];
			columns[1].bold = true;
			columns[1].offset = 15;
			columns[1].height = 33;
			columns[2] = new ItemSpec(LocaleFormat.getDayLabel(15), 20, 40);
			columns[2].width = ChartCanvas.palette[2];
			columns[2].bold = true;
			columns[2].offset = 20;
			columns[2].height = 33;
			columns[3] = new ItemSpec("+/-", 20, 40);
			columns[3].width = ChartCanvas.palette[3];
			columns[3].bold = true;
			columns[3].offset = 12;
			columns[3].height = 33;
			this.accountList.setColumns(columns);
			this.accountList.showRowLines = false;
			this.accountList.showColumnLines = false;
			this.accountList.wrapAround = true;
			this.accountList.setHeaderVisible(true);
			this.accountList.setCommands(new int[]{48, 5, 10, -5, 2, 8}, new Command[]{this.exitCommand, this.addCommand2, this.addCommand2, this.addCommand2, this.backCommand3, this.backCommand3});
			((Form) this.accountScreen).append(this.accountList);
		}
		this.accountList.setCells((String[][]) null);
		setCommandPresent(this.accountScreen, this.addCommand2, false);
		setCommandPresent(this.accountScreen, this.editCommand, false);
		this.currentScreen = this.accountScreen;
		showEstimateChart(true, false, 0L);
		if (this.chartCanvas.getSeries() == null) {
			this.accountList.setCells((String[][]) null);
			return;
		}
		Series[] series;
		if ((series = this.chartCanvas.getSeries()).length != 3) {
			this.accountList.setCells((String[][]) null);
			return;
		}
		// The two value series take palette colours 1 and 2, the same palette entries used for the
		// widths of the table's value columns.
		series[1].color = ChartCanvas.palette[1];
		series[2].color = ChartCanvas.palette[2];
		this.chartCanvas.setKeepData(true);
		this.chartCanvas.setFrozen(true);
		long[][] array;
		int size;
		// columnData element 0 must be a long[][] with at least 12 rows. Row 0 is read as times,
		// and rows 2, 11 and 8 fill the other columns. Its length sets the row count.
		String[][] cells = new String[size = (array = (long[][]) this.columnData.elementAt(0))[0].length][4];
		double[] cells2 = new double[size];
		// Both the cells and the times passed to drawTableChart are written at the mirrored
		// position. Table rows and chart points therefore stay aligned, with the last column entry
		// shown first.
		for (int i = 0; i < size; i++) {
			int position = size - i - 1;
			cells2[position] = array[0][i];
			cells[position][0] = LocaleFormat.formatDateMillis(array[0][i]);
			cells[position][1] = LocaleFormat.formatNumber(array[2][i], 0);
			cells[position][2] = LocaleFormat.formatNumber(array[11][i], 0);
			cells[position][3] = LocaleFormat.formatNumber(array[8][i], 0);
		}
		this.accountList.setCells(cells);
		drawTableChart(this.accountList, cells2, false, false);
		setCommandPresent(this.accountScreen, this.addCommand2, size > 0);
		setCommandPresent(this.accountScreen, this.editCommand, size > 1);
	}

	private void refreshCurrencyList() {
		if (this.deleteMenu == null) {
			this.confirmCommand = new Command(LocaleFormat.getDayLabel(92), 1, 5);
			this.deleteMenu = new Screen(LocaleFormat.getDayLabel(14));
			this.deleteMenu.addCommand(this.backCommand3);
			this.deleteMenu.addCommand(this.addCommand2);
			this.deleteMenu.addCommand(this.confirmCommand);
			this.deleteMenu.addCommand(this.addCommand);
			this.deleteMenu.addCommand(this.backCommand2);
			this.deleteMenu.addCommand(this.deleteCommand);
			this.deleteMenu.addCommand(this.exitCommand);
			((Displayable) this.deleteMenu).setCommandListener(this);
			this.currencyList2 = new TableItem(this.deleteMenu, this, this.settings);
			ItemSpec[] columns;
			(columns = new ItemSpec[3])[0] = new ItemSpec(LocaleFormat.getDayLabel(35), 20, 36);
			columns[0].height = 36;
			columns[0].bold = true;
			columns[1] = new ItemSpec("", 20, 36);
			columns[1].bold = true;
			columns[2] = new ItemSpec(LocaleFormat.getDayLabel(92), 20, 40);
			columns[2].width = HomeMIDlet.fieldWidth;
			columns[2].height = 40;
			this.currencyList2.setColumns(columns);
			this.currencyList2.showRowLines = false;
			this.currencyList2.showColumnLines = false;
			this.currencyList2.wrapAround = true;
			this.currencyList2.setHeaderVisible(true);
			this.currencyList2.setCommands(new int[]{48, 5, 10, 2, 8}, new Command[]{this.exitCommand, this.confirmCommand, this.confirmCommand, this.backCommand3, this.backCommand3});
			((Form) this.deleteMenu).append(this.currencyList2);
		}
		// Rows are rebuilt only when calcDone was set, for example by validateCurrency. Otherwise
		// the table keeps its previous contents. The flag is cleared at the end.
		if (!this.calcDone) {
			return;
		}
		((Displayable) this.deleteMenu).setTitle(new StringBuffer().append(LocaleFormat.getDayLabel(14)).append(" ").append(LocaleFormat.formatDate(this.startDate)).toString());
		RateTable table = (RateTable) this.store.tables.getTable("Rates");
		this.currencyList2.getColumns()[2].caption = new StringBuffer().append(LocaleFormat.getDayLabel(92)).append(" ").append(this.activeView == null ? "?" : this.activeView.getString("Name")).toString();
		this.currencyList2.setCells((String[][]) null);
		int count = ((RecordTable) this.accountList2).size();
		String[][] cells = null;
		if (count > 0) {
			cells = new String[count][3];
			for (int step = 0; step < count; step++) {
				ReferenceRecord rec = (ReferenceRecord) ((RecordTable) this.accountList2).rowAt(step);
				cells[step][0] = rec.getString("Name");
				cells[step][1] = rec.getString("Sign");
				// The active view currency shows a rate of 1. Every other currency shows the first
				// "Rates" row that matches startDate on column 0 (condition 5), this currency in
				// column 2 and the active view as "CrossCurr". With no match the cell stays null.
				// With no active view the whole column is empty and the caption ends in "?".
				if (this.activeView != null) {
					if (rec.equals(this.activeView)) {
						cells[step][2] = "1";
					} else {
						table.filter.clear();
						table.filter.addCondition(0, new Long(this.startDate.getTime()), 5);
						table.filter.addCondition(2, rec.keyString(), 1);
						table.filter.addNamedCondition("CrossCurr", this.activeView.keyString(), 1);
						Vector found;
						if ((found = table.filter.select(0)) != null && found.size() > 0) {
							RecordRow row = ((RecordTable) table).rowById((Integer) found.elementAt(0));
							cells[step][2] = String.valueOf(row.getFloat("Rate"));
						}
					}
				}
			}
		}
		this.currencyList2.setCells(cells);
		// Adding a currency stays available even when the list is empty. Every command that acts
		// on a selected row needs at least one row.
		setCommandPresent(this.deleteMenu, this.addCommand, true);
		setCommandPresent(this.deleteMenu, this.addCommand2, count > 0);
		setCommandPresent(this.deleteMenu, this.backCommand2, count > 0);
		setCommandPresent(this.deleteMenu, this.deleteCommand, count > 0);
		setCommandPresent(this.deleteMenu, this.confirmCommand, count > 0);
		this.calcDone = false;
	}
}

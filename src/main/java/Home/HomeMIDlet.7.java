package Home;

import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AppDatabase;
import unnamed.ChartCanvas;
import unnamed.ItemSpec;
import unnamed.Ledger;
import unnamed.LocaleFormat;
import unnamed.RateTable;
import unnamed.RecordRow;
import unnamed.RecordTable;
import unnamed.ReferenceRecord;
import unnamed.ReferenceSet;
import unnamed.RegisterRow;
import unnamed.Screen;
import unnamed.Settings;
import unnamed.TableItem;

/**
 * Builds its forms on first use and handles form commands, item commands and item state changes
 * itself.
 */
public class HomeMIDlet extends MIDlet implements CommandListener, ItemCommandListener, ItemStateListener {

    private boolean busy = false;
    private AppDatabase store;

    /**
     * The order matters. A category index selects from this array, names the table cleared in
     * clearCategory, offsets the label id in confirmClearCategory and feeds the category tests at
     * the end of the class.
     */
    private static final String[] accountTypes = { "Cash", "Bank", "Depo", "Stock", "Bonds", "Funds", "Real Estate", "Own Business", "Debts" };
    private static final int accentColor = ChartCanvas.palette[1];

    private Settings settings;

    private ReferenceSet accountList2;
    private Ledger assetTable2;
    private ReferenceRecord currentAccount;
    private RegisterRow activeIO;
    private ReferenceRecord activeView;
    /**
     * Record keys (Integer) in the same order as the rows of the list on screen. The selected
     * index of assetGroup, rateList or budgetList is looked up here.
     */
    private Vector entries;
    private boolean editing, balanceDirty2, chartDirty, dataChanged, changed, balanceDirty, calcDone;

    /** Period table columns: long values, float ratios and names. */
    private Vector columnData;
    /**
     * -1 means no row is selected.
     */
    private int selectedIndex = -1;
    private Date startDate;
    private ItemSpec blankItem;
    private Image icon = null;
    private String title;

    public Display display;

    private Alert alert;
    private ChartCanvas chartCanvas;
    private Displayable currentScreen;
    private Item focusItem;

    private Screen accountsPage;

    private Form home, detailForm, aboutForm, backupForm;

    private DateField dateField;
    private ChoiceGroup typeChoice, periodChoice, fontSizeChoice, regionChoice, sortChoice,
        categoryChoice, methodChoice;

    private ChoiceGroup currencyList;
    private StringItem summaryItem;
    private DateField dateField2;
    private TextField amountField3;
    private Form infoForm;
    private StringItem balanceLabel;
    private DateField fromDate;
    private DateField endDateField;
    private TextField quantityField;
    private TextField priceField;
    private Form fundsForm;
    private TextField amountField;
    private DateField dueDateField;

    /** Views. */
    private Screen chartView;
    private Screen accountScreen, accountEdit, displayForm;

    private TableItem accountList, budgetList, categoryList, assetGroup, detailList, rateList;
    private TextField amountField4;
    private DateField dateField3;
    private ChoiceGroup narrowChoice;

    /** Actions. */
    private Command okCommand, backCommand3, applyCommand3, acceptCommand,
        editCommand3, applyCommand4;


    /** Shows the figures of the selected period as a table. */
    private void showEntryDetails() {
        // Does nothing until the period data and the period list exist.
        if (columnData != null && accountList != null) {
            long[][] values = (long[][]) columnData.elementAt(0);
            float[][] ratios = (float[][]) columnData.elementAt(1);
            String[][] names = (String[][]) columnData.elementAt(2);
            // Periods are listed newest first, so list row 0 maps to the last column. With 12
            // columns, row 0 gives column 11 and row 11 gives column 0.
            int column = values[0].length - accountList.getSelectedIndex() - 1;
            // Rows 0 to 3 are always there. Add 5 when only one of names[0] and names[1] is set
            // for this column, 11 when both are, and none when neither is. With both set, the last
            // row written is index 14, so there are 15 rows.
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
            styles[3] = blankItem;
            if (names[0][column] != null || names[1][column] != null) {
                rows[4][0] = LocaleFormat.getDayLabel(values[8][column] >= 0L ? 65 : 66);
                rows[4][1] = LocaleFormat.formatMoney(values[8][column], 0);
                styles[4] = blankItem;
            }
            // row holds the last index written. Row 4 is shared by both blocks, so the names[1]
            // block starts at 5 on its own, or at 10 after the names[0] block.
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
                // Row 9 is written here only when both blocks are present. That is why the
                // names[1] block then begins at 10.
                if (names[1][column] != null) {
                    row++;
                    rows[9][0] = LocaleFormat.getDayLabel(66);
                    rows[9][1] = LocaleFormat.formatMoney(values[9][column], 0);
                }
                // The last row of each block gets blankItem, as rows 3 and 4 do.
                styles[row] = blankItem;
            }
            // This block reads column - 1 for the previous period, so it relies on names[1] being
            // null in the first column.
            if (names[1][column] != null) {
                row++;
                rows[row][0] = LocaleFormat.getDayLabel(98);
                rows[row][1] = LocaleFormat.formatMoney(values[5][column], 0);
                row++;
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
                styles[row] = blankItem;
            }
            detailList.setSelectable(false);
            detailList.setRows(rows);
            detailList.setRowStyles(styles);
            showTable(LocaleFormat.getDayLabel(72), detailList, accountScreen);
            return;
        }
    }

    private boolean openTransactionForm(boolean editEntry) {
        if (currentAccount == null) return false;
        editing = editEntry;
        ReferenceRecord targetCurrency = null;
        // The form is built once and reused, so every call has to reset each field. backCommand3
        // and okCommand must exist before the first call.
        if (fundsForm == null) {
            dueDateField = new DateField(LocaleFormat.getDayLabel(24), DateField.DATE);
            amountField = new TextField(LocaleFormat.getDayLabel(182) +
                " " + LocaleFormat.currencySymbol, null, 9, TextField.NUMERIC);
            fundsForm = new Form("", new Item[]{dueDateField, amountField});
            fundsForm.addCommand(backCommand3);
            fundsForm.addCommand(okCommand);
            fundsForm.setCommandListener(this);
        }
        Form formRef = fundsForm;

        int num = categoryList.getSelectedIndex();
        boolean isFundBased;
        // Quantity and price are asked only for non-funds accounts in categories 3, 4 and 6.
        boolean isInvestmentAccount = 
            ((isFundBased = isFundsRecord((RecordRow)currentAccount))) == false && isCreditCategory(num);
        
        String label = LocaleFormat.getDayLabel(isRealEstate(num) ? 119 : 117);
        if (quantityField == null) {
            quantityField = new TextField(LocaleFormat.getDayLabel(117), null, 9,
                TextField.NUMERIC);
        }
        quantityField.setLabel(label);
        if (priceField == null) {
            priceField = new TextField(
                LocaleFormat.getDayLabel(118), null, 9, TextField.DECIMAL);
        }
        if (applyCommand3 == null) {
            applyCommand3 = new Command(LocaleFormat.getDayLabel(120), Command.ITEM, 0);
        }
        if (acceptCommand == null) {
            acceptCommand = new Command(LocaleFormat.getDayLabel(121), Command.ITEM, 0);
        }
        if (isFundBased) {
            if (methodChoice == null) {
                methodChoice = new ChoiceGroup(LocaleFormat.getDayLabel(98),
                    ChoiceGroup.EXCLUSIVE, new String[]{
                        LocaleFormat.getDayLabel(89),
                        LocaleFormat.getDayLabel(176)
                    }, null);
            }
            if (currencyList == null) {
                currencyList = new ChoiceGroup(LocaleFormat.getDayLabel(14),
                    ChoiceGroup.POPUP);
            }
        }
        RecordTable transactionList = isFundBased ? 
            (Ledger)(store.database.getSerializable("FundsIO")) : assetTable2;
        /* Clear field "Sum" */
        amountField.setString("");
        if (editing) {
            selectedIndex = assetGroup.getSelectedIndex();
            // If there is nothing to edit, only the editing flag and the cleared amount have
            // changed.
            if (selectedIndex == -1 || entries == null || entries.isEmpty()) return false;
            activeIO =
                (RegisterRow)transactionList.find((Integer)entries.elementAt(selectedIndex));
            if (activeIO == null) return false;
            dueDateField.setDate(new Date(activeIO.getDate(0)));
            long sum = 0;
            String currency;
            if (isFundBased) {
                methodChoice.setSelectedIndex(0, true);
                targetCurrency = store.database.findCurrency(activeIO.getString("Currency"));
                if (targetCurrency == null) targetCurrency = activeView;
            }
            // The currency figures CurrSum and CurrPrice are used when the currency is set and
            // differs from title. For funds that is the entry's currency, otherwise the account's.
            boolean bCurr = ((currency = isFundBased ?
                activeIO.getString("Currency") : currentAccount.getString("Currency")) != null)
                && !currency.equals(title);
            // Any failure reading the sum leaves amountField empty as cleared above, and the rest
            // of the form is still filled.
            try {
                sum = activeIO.getLong(bCurr ? "CurrSum" : "Sum");
                /* Display negative values of Debts as positive (i.e. invert sign) */
                if (isLastCategory(num)) sum = -sum;
                if (isFundBased) {
                    // For funds the sign is carried by methodChoice and the amount is shown
                    // without it. A sum of -500 selects entry 1 and shows 500. Debts are inverted
                    // before this.
                    methodChoice.setSelectedIndex(sum < 0 ? 1 : 0, true);
                    sum = sum < 0 ? -sum : sum;
                }
                amountField.setString(new Long(sum).toString());
            }
            catch(Exception e) {}
            quantityField.setString(String.valueOf(activeIO.getNumber("Quantity")));
            priceField.setString(String.valueOf(activeIO.getFloat(bCurr ? 
                "CurrPrice" : "Price")));
            focusItem = amountField;
        }
        else {
            dueDateField.setDate(startDate);
            /* Clear fields "Quantity" and "Price" */
            quantityField.setString("");
            priceField.setString("");
            focusItem = dueDateField;
            if (isFundBased) {
                methodChoice.setSelectedIndex(0, true);
                targetCurrency = activeView;
            }
        }
        if (isFundBased) {
            // Rebuilt on every call to follow accountList2. If targetCurrency is not among them,
            // the popup keeps its default selection.
            currencyList.deleteAll();
            for (int i = 0; i < ((RecordTable)accountList2).getCount(); i++) {
                RecordRow candidateAsset = (ReferenceRecord)((RecordTable)accountList2).getAt(i);
                currencyList.append(candidateAsset.getString("Name"), null);
                if (targetCurrency != null && candidateAsset.equals(targetCurrency))
                    currencyList.setSelectedIndex(currencyList.size() - 1, true);
            }
        }

        // Position order matters. isInvestmentAccount requires !isFundBased, so quantity/price and
        // method/currency are never on the form together at positions 1 and 2.
        setItemPresent(formRef, quantityField, isInvestmentAccount, 1);
        setItemPresent(formRef, priceField, isInvestmentAccount, 2);
        setItemPresent(formRef, methodChoice, isFundBased, 1);
        setItemPresent(formRef, currencyList, isFundBased, 2);
        /* Attach the accept command as default to the quantity and price fields */
        quantityField.setDefaultCommand(acceptCommand);
        quantityField.setItemCommandListener(this);
        priceField.setDefaultCommand(acceptCommand);
        priceField.setItemCommandListener(this);

        dueDateField.setLabel(LocaleFormat.getDayLabel(isFundBased ? 74 : 13));

        String currencyName = currentAccount.getString("Currency");
        RecordRow currencyRecord;
        // The sign comes from the account's currency record, or the locale symbol when none is
        // found.
        String currencySign = (currencyRecord = store.database.findCurrency(currencyName)) == null ? 
            LocaleFormat.currencySymbol : currencyRecord.getString("Sign");

        priceField.setLabel(LocaleFormat.getDayLabel(118)
            + " " + currencySign);

        amountField.setLabel(LocaleFormat.getDayLabel(182)
            + " " + currencySign);

        // Edits reach itemStateChanged only while quantity and price or the funds fields are on
        // the form.
        fundsForm.setItemStateListener(isInvestmentAccount || isFundBased ? this : null);

        fundsForm.setTitle(currentAccount.getString("Name"));
        return true;
    }

    /** Deletes the selected rate. */
    private boolean loadRate() {
        selectedIndex = rateList.getSelectedIndex();
        if (selectedIndex == -1) return false;
        activeIO =
            (RegisterRow)((Ledger)(store.database.getSerializable("Rates"))).find((Integer)(entries.elementAt(selectedIndex)));
        if (activeIO == null) return false;
        long millis = activeIO.getDate(0);
        if (!activeIO.delete()) return false;
        // calcDone is set and the currency revalued from the deleted rate's date only after the
        // delete succeeded.
        calcDone = true;
        revalueCurrency(millis, currentAccount.getKey());
        return true;
    }

    /** Deletes the selected index value. */
    private boolean selectIndexValue() {
        selectedIndex = budgetList.getSelectedIndex();
        if (selectedIndex == -1) return false;
        activeIO =
            (RegisterRow)(((Ledger)(store.database.getSerializable("IndexValue")))
                        .find((Integer)(entries.elementAt(selectedIndex))));
        // These flags are only ever raised here, never cleared. IsSystem 1 marks the chart, any
        // other non-zero value marks the data, and 0 marks neither.
        if (activeIO != null && activeIO.delete() && currentAccount != null) {
            short isSystemAsset = currentAccount.getShort("IsSystem");
            chartDirty = chartDirty || isSystemAsset == 1;
            dataChanged = dataChanged || isSystemAsset != 0 && isSystemAsset != 1;
            changed = true;
        }
        // Returns true whenever a row was selected, even if nothing was found or deleted.
        return true;
    }

    private void processDateRange() {
        long startTime = LocaleFormat.startOfDay(fromDate.getDate().getTime());
        long endTime = LocaleFormat.startOfDay(endDateField.getDate().getTime());
        // Both ends are cut to the start of the day, and a reversed range is ignored.
        if (startTime > endTime) return;
        // Without a current account, every asset with entries in the range is recalculated, each
        // only once however many entries it has.
        if (currentAccount == null) {
            int period = store.getIntSetting("AimStep");
            RateTable rates = assetTable2;
            rates.filter.clear();
            rates.filter.addColumnCondition(0, new Long(startTime), 4);
            // The upper bound is one past getPeriodEnd of the end date for the AimStep period.
            rates.filter.addColumnCondition(0, new Long(LocaleFormat.getPeriodEnd(endTime, period) + 1L), 5);
            Vector refs = rates.filter.execute();
            if (refs != null && refs.size() > 0) {
                /* Collect the distinct assets of the entries in the range */
                Vector assetNames = new Vector();
                // One cursor is reused. Each load overwrites it, so the asset name is read before
                // the next load.
                RecordRow item = (RegisterRow)rates.getCursor();
                for (int i = 0; i < refs.size(); i++) {
                    Integer ref = (Integer)refs.elementAt(i);
                    item.load(ref);
                    String assetName = item.getString("Asset");
                    if (assetNames.indexOf(assetName) != -1) continue;
                    assetNames.addElement(assetName);
                }
                for (int i = 0; i < assetNames.size(); i++) {
                    updateAssetTotals((String)assetNames.elementAt(i), startTime, endTime);
                }
            }
            return;
        }
        updateAssetTotals(currentAccount.getKey(), startTime, endTime);
    }

    private boolean openIndexForm(boolean isEdit) {
        if (currentAccount == null) {
            return false;
        }

        editing = isEdit;
        createDateForm();
        if (editing) {
            selectedIndex = budgetList.getSelectedIndex();
            if (selectedIndex == -1) {
                return false;
            }

            activeIO = (RegisterRow) ((Ledger) store.database.getSerializable("IndexValue")).find((Integer) entries
                    .elementAt(selectedIndex));
            if (activeIO == null) {
                return false;
            }

            dateField3.setDate(new Date(activeIO.getDate(0)));
            amountField4.setString(new StringBuffer().
                append("").append(activeIO.getFloat("Sum")).toString());
            focusItem = amountField4;
        } else {
            dateField3.setDate(startDate);
            /* Clear field "Sum" */
            amountField4.setString("");
            focusItem = dateField3;
        }
        amountField4.setLabel(new StringBuffer().append(
                LocaleFormat.getDayLabel(182)).
                append(" ").append(currentAccount.getString("Unit")).toString());
        accountEdit.setTitle(currentAccount.getString("Name"));
        return true;
    }

    private Form createSettingsForm() {
        if (home == null) {
            dateField = new DateField(LocaleFormat.getDayLabel(80), DateField.DATE);
            fontSizeChoice = new ChoiceGroup(LocaleFormat.getDayLabel(144), ChoiceGroup.POPUP, new String[]{
                    LocaleFormat.getDayLabel(141),
                    LocaleFormat.getDayLabel(142),
                    LocaleFormat.getDayLabel(143)
                }, null);
            narrowChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                new String[]{LocaleFormat.getDayLabel(139)}, null);
            regionChoice = new ChoiceGroup(LocaleFormat.getDayLabel(177), ChoiceGroup.POPUP,
                LocaleFormat.regionNames, null);
            typeChoice = new ChoiceGroup(LocaleFormat.getDayLabel(14), ChoiceGroup.POPUP);
            home = new Form(LocaleFormat.getDayLabel(88),
                new Item[]{fontSizeChoice, narrowChoice, dateField, regionChoice, typeChoice});
            home.addCommand(backCommand3);
            home.addCommand(okCommand);
            home.setCommandListener(this);
        }
        return home;
    }

    private void showSettings() {
        createSettingsForm();
        dateField.setDate(startDate);
        int fontSize = store.getIntSetting("FontSize");
        // Stored sizes map 8 to entry 0, 16 to entry 2, and any other value to entry 1.
        int fontIndex = fontSize == 16 ? 2 : fontSize == 8 ? 0 : 1;
        fontSizeChoice.setSelectedIndex(fontIndex, true);
        narrowChoice.setSelectedIndex(0, store.getIntSetting("NarrowScreen") != 0);
        String region = store.getStringSetting("Region");
        // Falls back to the first region when the stored code is not in regionCodes.
        int regionIndex = 0;
        for (int i = 0; i < LocaleFormat.regionCodes.length; i++) {
            if (LocaleFormat.regionCodes[i].equals(region)) {
                regionIndex = i;
            }
        }
        regionChoice.setSelectedIndex(regionIndex, true);
        typeChoice.deleteAll();
        for (int i = 0; i < ((RecordTable)accountList2).getCount(); i++) {
            RecordRow currency = (ReferenceRecord)((RecordTable)accountList2).getAt(i);
            typeChoice.append(currency.getString("Name"), null);
            if (activeView != null && currency.equals(activeView)) {
                // The list was emptied first, so the appended position equals i.
                typeChoice.setSelectedIndex(i, true);
            }
        }
        focusItem = fontSizeChoice;
        showScreen((Alert)null, createSettingsForm());
    }

    /** Asks to confirm clearing the selected category. */
    private void confirmClearCategory() {
        currentScreen = getMainForm();
        StringBuffer message = new StringBuffer(LocaleFormat.getDayLabel(42));
        // Category labels start at id 95 in accountTypes order. The first colon is removed and the
        // name is wrapped, so "X:" becomes "<X>".
        StringBuffer categoryName = new StringBuffer(LocaleFormat.getDayLabel(categoryList.getSelectedIndex() + 95));
        int colon = categoryName.toString().indexOf(":");
        if (colon != -1) {
            categoryName.deleteCharAt(colon);
        }
        categoryName.insert(0, "<").append(">");
        // The message label must contain [1], which is replaced by the bracketed category name.
        int placeholder = message.toString().indexOf("[1]");
        message.delete(placeholder, placeholder + 3).insert(placeholder, (Object)categoryName);
        detailList.setText(message.toString());
        // While this prompt shows, back is swapped for the edit and apply commands on displayForm.
        setCommandPresent(displayForm, backCommand3, false);
        setCommandPresent(displayForm, editCommand3, true);
        setCommandPresent(displayForm, applyCommand4, true);
        showTable(LocaleFormat.getDayLabel(41), detailList, currentScreen);
    }

    /** Deletes all accounts of the selected category together with their entries. */
    private void clearCategory() {
        selectedIndex = categoryList.getSelectedIndex();
        if (selectedIndex == -1) {
            return;
        }
        RecordTable accounts = (ReferenceSet)store.database.getSerializable(accountTypes[selectedIndex]);
        RateTable entryTable = assetTable2;
        ((RecordTable)entryTable).setSortColumn(0, false);
        // This always takes the first account, so account.delete() must remove it from accounts or
        // the loop never ends.
        while (accounts.getCount() > 0) {
            ReferenceRecord account = (ReferenceRecord)accounts.getAt(0);
            entryTable.filter.clear();
            // An account's entries are deleted before the account itself.
            entryTable.filter.addCondition("Asset", account.getKey(), 1);
            Vector refs = entryTable.filter.execute();
            if (refs != null && refs.size() > 0) {
                RecordRow item = entryTable.getCursor();
                for (int i = 0; i < refs.size(); i++) {
                    item.load((Integer)refs.elementAt(i));
                    item.delete();
                    balanceDirty2 = true;
                }
            }
            account.delete();
            balanceDirty = true;
            dataChanged = true;
            chartDirty = true;
        }
    }

    private Form getInfoForm() {
        if (infoForm == null) {
            balanceLabel = new StringItem("", "");
            infoForm = new Form(LocaleFormat.getDayLabel(80), new Item[]{balanceLabel});
            infoForm.addCommand(backCommand3);
            infoForm.setCommandListener(this);
        }
        return infoForm;
    }

    private void showInfo(String screenTitle, String label, String text, Displayable back) {
        getInfoForm();
        infoForm.setTitle(screenTitle);
        balanceLabel.setLabel(label);
        balanceLabel.setText(text);
        // back is kept in currentScreen while the info form is shown.
        currentScreen = back;
        showScreen((Alert)null, getInfoForm());
    }

    /** Shows a text resource; the part before a tab is the title. */
    private void showTextPage(int section, int textId, Displayable back) {
        String text = LocaleFormat.getResourceText(0, textId);
        int tab = text.indexOf("\t");
        detailList.setSelectable(false);
        // detailList is shared with showEntryDetails and confirmClearCategory. The hidden second
        // column and the unselectable state stay set after this page.
        detailList.getColumns()[1].visible = false;
        // ItemSpec.textStyle and headerStyle are static, so the small font stays in effect for
        // later tables that use them.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ItemSpec.textStyle.setFont(font);
        ItemSpec.headerStyle.setFont(font);
        // Placeholders [1], [2] and [3] must each occur in this text, otherwise substring is given
        // -1 and throws.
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
            boolean registered = db.checkRegCode(db.getStringSetting("regc"));
            text = about + (registered ? "Registered copy" : "Trial copy");
            if (!registered) {
                // HB must hold a millisecond count that Long.parseLong accepts. The expiry shown
                // is 30 days after it.
                long installTime = Long.parseLong(this.store.getStringSetting("HB"));
                LocaleFormat.calendar.setTime(new Date(installTime + LocaleFormat.dayMillis * (registered ? 0 : 30)));
                String expiry = text + "\nExpiration date: ";
                // Calendar field 1 is YEAR, 2 is the zero-based MONTH (hence + 1) and 5 is
                // DAY_OF_MONTH. So January shows as 1.
                text = expiry + "" + LocaleFormat.calendar.get(1) + "-" + (LocaleFormat.calendar.get(2) + 1)
                    + "-" + LocaleFormat.calendar.get(5);
            }
        }
        detailList.setText(tab == -1 ? text : text.substring(tab + 1));
        // Loaded once and kept.
        if (icon == null) {
            icon = LocaleFormat.loadImage(11);
        }
        detailList.setImage(icon);
        showTable(tab == -1 ? "" : text.substring(0, tab), detailList, back);
    }

    private void showConstants() {
        StringBuffer buffer = new StringBuffer();
        AppDatabase db = this.store;
        Vector names = db.constTable == null ? null : db.constTable.header.names;
        for (int i = 0; i < names.size(); i++) {
            String name = (String)names.elementAt(i);
            StringBuffer line = buffer.append("\n").append(name).append(" = ");
            AppDatabase valueDb = this.store;
            line.append(valueDb.constValues == null ? null : valueDb.constValues.getValue(name));
        }
        showInfo(LocaleFormat.getDayLabel(88), "Const: " + names.size() + " items",
            buffer.toString(), chartView);
    }

    /**
     * Debts, the last category, whose sums are shown with their sign inverted.
     */
    private static boolean isLastCategory(int categoryIndex) {
        if (categoryIndex == accountTypes.length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Categories 3 to 7, Stock through Own Business.
     */
    private static boolean isInvestmentCategory(int categoryIndex) {
        if (categoryIndex >= 3 && categoryIndex <= 7) {
            return true;
        }
        return false;
    }

    private static boolean isCreditCategory(int categoryIndex) {
        // Stock, Bonds and Real Estate. Funds (5) is excluded.
        if (categoryIndex >= 3 && categoryIndex <= 6 && categoryIndex != 5) {
            return true;
        }
        return false;
    }

    private static boolean isRealEstate(int categoryIndex) {
        if (categoryIndex == 6) {
            return true;
        }
        return false;
    }
}

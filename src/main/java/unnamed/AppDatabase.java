/*
 * Manages the settings of a Java ME record-store database and its first-run setup. openTables
 * reads a one-row layout table (id 2), whose string lists the fields of the constants table (id
 * 3). It converts that table when the layout has changed and leaves `current` on its first row.
 * Every typed getter and setter then reads and saves that one row, with RPNS and regc passed
 * through the cipher, so openTables or upgrade must run first. Around that it checks and stores
 * the password key, seeds currencies, rates, index values, assets and aims through `root`,
 * recalculates registers, holds a posting lock, copies a temporary record store into a named one,
 * and advances a progress gauge.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class AppDatabase
{
    /**
     * Used to find every named child table (Currency, Rates, Indexes, IndexValue, Assets,
     * AimSetup, Aims) and rows by key, and to define the schema; it must be assigned before
     * seedData, finishCalc, selectCurrency or upgrade run.
     */
    public DatabaseRoot root; // the catalog root of the record stores

    /**
     * The store passed to every RecordTable opened here; rebuildStore opens its own stores by name
     * instead.
     */
    public RecordStore recordStore; // record store
    /**
     * Built from a password by checkCryptKey or storeCryptKey and kept afterwards, so encrypt and
     * decrypt use the last key tried, whether or not the check passed.
     */
    private Cipher cipher; // cryptography object
    /**
     * Table id 2, whose first row's ConstList field holds the field layout string used to open
     * constTable.
     */
    private RecordTable constList; // constants list (1 string field)
    /**
     * Table id 3; its first row holds every setting read and written through getInt, setInt,
     * getString and setString.
     */
    public RecordTable constTable; // constants table (various small numeric fields & some string fields)

    /**
     * The row every getter and setter works on. openTables points it for a moment at the layout
     * row or at a new constants row, and leaves it on constTable's first row; upgrade step 3 sets
     * it to null until openTables runs again.
     */
    public RecordRow current; // current table row

    /**
     * Must be assigned before incrementGauge is called.
     */
    public Gauge progressGauge;

    /**
     * Cached copy of RegCalcState, refreshed by loadRegCalcBound and by setInt whenever that field
     * is saved; a value of 1 lets finishCalc return at once.
     */
    private long calcState; // long variable for registry calculation state
    /**
     * Loaded from the RegCalcBound field by loadRegCalcBound; this class never writes it back to
     * the row.
     */
    public long regCalcBound;

    // currencies
    private ReferenceRecord currency;
    /**
     * currency is the default whose key is kept in the Currency setting and given to new assets.
     * euro is found only when seedData creates the currency list; otherwise it stays null and the
     * foreign-cash asset is created without a Currency.
     */
    private ReferenceRecord euro;

    /**
     * Set by seedData; when false, saveIndexValue, saveAsset and saveAim write nothing and report
     * success.
     */
    private boolean enabled;

    // stop flags array
    public int[] stopFlags;

    /**
     * encrypt and decrypt throw CipherException unless this is true; this class never sets it
     * after construction.
     */
    public boolean valid = false; // flag if table has a valid row
    /**
     * Set by openTables to whether the layout table had no row when it was opened.
     */
    public boolean empty = false; // flag for empty table

    /**
     * root, stopFlags and progressGauge are not set here; they must be assigned before the methods
     * that use them run.
     */
    public AppDatabase(RecordStore recordStore) { this.recordStore = recordStore; } // constructor

    /**
     * Brings stored data up to schema step 5, starting at step. Steps below 3 only record MDStep
     * as step + 1. Step 3 converts the constants table to the current layout, saves that layout
     * and reopens the tables. Step 4 asks root to define the schema and returns false either way,
     * so true comes only when step is already 5 or more. A failed step leaves MDStep at that step,
     * so calling again with it repeats the step.
     */
    public boolean upgrade(int step)
    {
        for(; step < 5; ++step)
        {
            switch(step)
            {
                case 4:
                {
                    // Control never reaches the MDStep update at the loop's end from this case, so
                    // MDStep becomes 5 only when defineSchema succeeds.
                    if(root.defineSchema())
                        setInt("MDStep", 5);

                    return false;
                }
                case 3:
                {
                    // Cleared because openTables below rebuilds it; until then the settings
                    // accessors have no row to use.
                    current = null;
                    String constFields = "LocationID,int;LocationName,string;LocationType,int;LastUsedRefID," +
                            "int;RegCalcState,int;RegCalcBound,long;RegCalcStep,long;Version,st" +
                            "ring;ProductID,int;PostState,int;PostID,string;MDStep,int;CryptMet" +
                            "h,int;CryptCRC,bytearray;MDId,int;MDParams,string;RSName,string;RS" +
                            "State,int;AimStep,int;OwnBG,int;FontSize,int;Log,string;CurSign,st" +
                            "ring;Region,string;NarrowScreen,int;" +
                            "Currency,string;RPNS,bytearray;CDUI,string;regc,bytearray;HB,string";

                    // Conversion runs first on the table opened with the old layout, then again on
                    // a table reopened with the new layout, the same sequence openTables follows.
                    if(constTable.migrateRows(3, constFields) == false)
                        return false;

                    constTable = new RecordTable(recordStore, this, 3, constFields, false);

                    if(constTable.migrateRows(3, constFields) == false)
                        return false;

                    RecordRow layoutRow;

                    // Saving the new layout string in the layout row makes openTables, called
                    // next, find the layout unchanged and skip a second conversion.
                    if((layoutRow = constList.rowAt(0)) == null || layoutRow.setValue("ConstList", constFields) == false || layoutRow.save() == false)
                        return false;

                    // Reopening restores current, which the AimStep write needs, because setInt
                    // saves through current.
                    if(openTables() == false || setInt("AimStep", 4) == false)
                        return false;
                }
            }

            // Steps 0 to 3 record completion here, so a later run resumes at the next step.
            setInt("MDStep", step + 1);
        }

        return true;
    }

    /**
     * Recomputes every type-3 child of root that is a CalcRegister, unless the cached state is
     * already 1. RegCalcState is saved as 2 before any work and set back to 1 only after all
     * recalculate calls succeed. A failed or interrupted run therefore leaves 2, and the next call
     * starts over. The loop stops at the first register that fails.
     */
    public final boolean finishCalc()
    {
        if(calcState == 1)
            return true;

        Class calcClass;

        // Looked up by name so children can be matched with isAssignableFrom; if the class cannot
        // be loaded, the method returns false without touching the saved state.
        try { calcClass = Class.forName("unnamed.CalcRegister"); }
        catch(ClassNotFoundException ex) { return false; }

        Vector registers = root.childrenOfType(3);

        // Walking backwards keeps the indexes of elements not yet visited stable while
        // non-matching children are removed.
        for(int i = registers.size()-1; i >= 0; --i)
            if(calcClass == null || calcClass.isAssignableFrom(registers.elementAt(i).getClass()) == false)
                registers.removeElementAt(i);

        if(setInt("RegCalcState", 2) == false)
            return false;

        boolean allRecalculated = true;

        for(int i = 0; i < registers.size() ; ++i)
            if(((CalcRegister)registers.elementAt(i)).recalculate() == false)
            { allRecalculated = false; break; }

        if(allRecalculated == false || setInt("RegCalcState", 1) == false)
            return false;

        return true;
    }

    /**
     * Must run after current points at the constants row, since both values are read from it.
     */
    public void loadRegCalcBound() // called when loading the const table
    {
        calcState = getInt("RegCalcState");
        regCalcBound = current.getLong("RegCalcBound");
    }

    /**
     * The result of setValue is not checked; only the save decides the outcome.
     */
    private static boolean saveCurrency(ReferenceSet currencies, String name, String sign)
    {
        // The new row comes from the currency set and is stored only by save below.
        ReferenceRecord row = (ReferenceRecord)currencies.newRow();

        row.setValue("Name", name);
        row.setValue("Sign", sign);

        return row.save();
    }

    /**
     * Ensures the indexes set has at most one row with the given IsSystem value. If matches exist,
     * trailing ones are deleted until one remains and nothing is added, so name and unit are then
     * ignored. Example: matches with ids 4, 7, 9 in select order keep 4, deleting 9 and then 7.
     * Returns false at the first failed delete, leaving the rest in place.
     */
    public static boolean saveUnitType(ReferenceSet indexes, String name, String unit, short isSystem)
    {
        // System units may be duplicated; only one of each is kept

        RowFilter rf = new RowFilter(indexes);

        rf.clear();
        rf.addNamedCondition("IsSystem", new Short(isSystem), 1);

        Vector matches = rf.select(0); // get duplicates

        if(matches != null && matches.size() > 0)
        {
            // Deleting from the end lets removeElementAt drop the last element without shifting
            // the others.
            while(matches.size() > 1) // only one is needed
            {
                int i = matches.size()-1;

                // matches holds row ids as Integer objects, turned back into rows here.
                ReferenceRecord row = (ReferenceRecord)indexes.rowById((Integer)matches.elementAt(i));

                if(row.delete() == false) // delete the duplicate...
                    return false;

                matches.removeElementAt(i); // and remove from reference
            }

            return true;
        } // check for duplicate
        else
        {
            ReferenceRecord row = (ReferenceRecord)indexes.newRow(); // add unit type

            row.setValue("Name", name);
            row.setValue("Unit", unit);
            row.setShort("IsSystem", isSystem);

            return row.save();
        } // create new
    }

    /**
     * Adds one value of a system index for a date. The index is the first row whose IsSystem
     * equals indexTypeId; if there is none, the result is false. If indexValues already has a row
     * with that index key in Index and the same date in column 0, nothing is written and true is
     * returned, so repeated seeding adds no duplicates.
     */
    private boolean saveIndexValue(ReferenceSet indexes, short indexTypeId, RateTable indexValues, long date, float sum)
    {
        if(enabled == false)
            return true;

        ReferenceRecord index;

        RowFilter rf = new RowFilter(indexes);

        rf.clear();
        rf.addNamedCondition("IsSystem", new Short(indexTypeId), 1);

        Vector matches = rf.select(1);

        if(matches != null && matches.size() != 0)
            index = (ReferenceRecord)indexes.rowById((Integer)matches.elementAt(0));
        else
            return false;

        if(index == null)
            return false;

        rf = new RowFilter(indexValues);

        rf.clear();
        String indexKey = index.keyString();
        rf.addNamedCondition("Index", indexKey, 1);
        rf.addCondition(0, new Long(date), 1); // find corresponding values
        matches = rf.select(1);

        if(matches != null && matches.size() != 0) // only add new
            return true;

        RegisterRow value = (RegisterRow)indexValues.newRow();

        // Column 0 carries the date and column 2 the key; the key also goes into the named Index
        // field, which the duplicate check above filters on.
        value.setLongAt(0, date);
        value.setValueAt(2, indexKey);

        value.setValue("Index", indexKey);
        value.setFloat("Sum", sum);

        return indexValues.addRow(value);
    }

    /**
     * Adds a register entry on a date for a named asset in the reference set setName. An existing
     * asset is reused, and the entry is skipped when the registry already holds one for that asset
     * and date. A missing asset is created with the default currency, if one is set, and saved
     * before its key is read. Quantity and Price are written only for a non-zero quantity, so 0
     * and 0f give a plain sum entry.
     */
    private boolean saveAsset(String setName, String assetName, RateTable registry, String indexName, long date, long sum, int quantity, float price)
    {
        if(enabled == false)
            return true;

        ReferenceRecord asset;

        ReferenceSet assets = (ReferenceSet)root.findChildByName(setName); // find asset/liability object

        RowFilter rf = new RowFilter(assets);

        rf.clear();
        rf.addNamedCondition("Name", assetName, 1);

        Vector matches = rf.select(1);

        String assetKey;

        if(matches != null && matches.size() > 0)
        {
            asset = (ReferenceRecord)assets.rowById((Integer)matches.elementAt(0));

            rf = new RowFilter(registry);

            rf.clear();
            // The same key serves the duplicate check and the new entry.
            assetKey = asset.keyString();
            rf.addNamedCondition(indexName, assetKey, 1);
            rf.addCondition(0, new Long(date), 1); // find if this asset already entered on this date
            matches = rf.select(1);

            if(matches != null && matches.size() != 0) // only add new
                return true;
        }
        else // create asset
        {
            asset = (ReferenceRecord)assets.newRow();

            asset.setValue("Name", assetName);
            // currency comes from seedData's lookup of the stored Currency key and may be null.
            if(currency != null)
                asset.setValue("Currency", currency.keyString());

            if(asset.save() == false)
                return false;

            // The key is read only after the save has succeeded.
            assetKey = asset.keyString();
        }

        RegisterRow value = (RegisterRow)registry.newRow();

        value.setLongAt(0, date);
        value.setValueAt(2, assetKey);

        value.setValue(indexName, assetKey);
        value.setLong("Sum", sum);

        if(quantity != 0)
        {
            value.setInt("Quantity", quantity);
            value.setFloat("Price", price);
        }

        return registry.addRow(value);
    }

    // asset held in another currency, with its sum in that currency
    private boolean saveAsset(String setName, String assetName, RateTable registry, String indexName, long date, long sum, long currSum, ReferenceRecord assetCurrency)
    {
        // Follows the same lookup, skip and create steps as the other saveAsset, but a new asset
        // takes assetCurrency, and the entry stores CurrSum beside Sum instead of Quantity and
        // Price. seedData uses it for the cash entry that passes euro.
        if(enabled == false)
            return true;

        ReferenceRecord asset;

        ReferenceSet assets = (ReferenceSet)root.findChildByName(setName); // find asset/liability object

        RowFilter rf = new RowFilter(assets);

        rf.clear();
        rf.addNamedCondition("Name", assetName, 1);

        Vector matches = rf.select(1);

        String assetKey;

        if(matches != null && matches.size() > 0)
        {
            asset = (ReferenceRecord)assets.rowById((Integer)matches.elementAt(0));

            rf = new RowFilter(registry);

            assetKey = asset.keyString();
            rf.addNamedCondition(indexName, assetKey, 1);
            rf.addCondition(0, new Long(date), 1); // find if this asset already entered on this date
            matches = rf.select(1);

            if(matches != null && matches.size() != 0) // only add new
                return true;
        }
        else // create asset
        {
            asset = (ReferenceRecord)assets.newRow();

            asset.setValue("Name", assetName);
            if(assetCurrency != null)
                asset.setValue("Currency", assetCurrency.keyString());

            if(asset.save() == false)
                return false;

            assetKey = asset.keyString();
        }

        RegisterRow value = (RegisterRow)registry.newRow();

        value.setLongAt(0, date);
        value.setValueAt(2, assetKey);

        value.setValue(indexName, assetKey);
        value.setLong("Sum", sum);
        value.setLong("CurrSum", currSum);

        return registry.addRow(value);
    }

    /**
     * Matches currencies by exact Name and makes each match the default, saving its key in the
     * Currency setting. With duplicate names the last match wins, and an unknown name changes
     * nothing. The Currency child must exist, because size() is called on it directly.
     */
    public final void selectCurrency(String name)
    {
        RecordTable currencies = (ReferenceSet)root.findChildByName("Currency");

        for(int i = 0; i < currencies.size(); ++i)
        {
            RecordRow row = currencies.rowAt(i);
            if(row.getString("Name").equals(name))
            {
                currency = (ReferenceRecord)row;
                setString("Currency", currency.keyString());
            }
        }
    }

    /**
     * Writes the date in column 0, the currency key in column 2, and the cross currency and factor
     * by name; the addRow result is dropped, and seedData carries on either way.
     */
    private static void saveRate(RateTable rates, long date, String index, String crossCurr, float rate)
    {
        RegisterRow row = (RegisterRow)rates.newRow();

        row.setLongAt(0, date);
        row.setValueAt(2, index);

        row.setValue("CrossCurr", crossCurr);
        row.setFloat("Rate", rate);

        rates.addRow(row);
    }

    /**
     * Linear scan by Name; returns the first match's key, or "" when no currency has that name.
     */
    private static String findCurrencyKey(ReferenceSet currencies, String name)
    {
        for(int i = 0; i < currencies.size(); ++i)
        {
            RecordRow row = currencies.rowAt(i);
            if(row.getString("Name").equals(name))
                return ((ReferenceRecord)row).keyString();
        }

        return "";
    }

    /**
     * Seeds data on a first run. Currencies and their rates are created only when the Currency set
     * is empty, and enabled does not affect them. Everything after that goes through
     * saveIndexValue, saveAsset and saveAim, which write nothing when enabled is false and skip
     * entries already present, so a repeat call adds nothing new. Returns false at the first
     * failure or missing table.
     */
    public final boolean seedData(boolean enabled)
    {
        this.enabled = enabled;

        // Currency Setup
        ReferenceSet currencies;

        if((currencies = (ReferenceSet)root.findChildByName("Currency")) == null)
            return false;

        if(currencies.size() == 0)
        {
            // The default is set right after the first save, while rowAt(0) can only be the new
            // row.
            if(saveCurrency(currencies, "USD", "$") == false)
                return false;
            else if(setString("Currency", ((ReferenceRecord)currencies.rowAt(0)).keyString()) == false)
                return false;
            else
                currency = (ReferenceRecord)currencies.rowAt(0);

            if(saveCurrency(currencies, "EUR", "\u20ac") == false)
                return false;

            // Found by name, so it does not depend on where the new row sits in the set.
            for(int i = 0; i < currencies.size(); ++i)
            {
                RecordRow row = currencies.rowAt(i);
                if(row.getString("Name").equals("EUR"))
                    euro = (ReferenceRecord)row;
            }

            if(saveCurrency(currencies, "GBP", "\u00a3") == false)
                return false;

            if(saveCurrency(currencies, "JPY", "\u00a5") == false)
                return false;

            if(saveCurrency(currencies, "RUR", "p") == false)
                return false;

            RateTable rates = (RateTable)root.findChildByName("Rates");

            // Each key is looked up by name so the rate rows refer to the currency rows just
            // saved.
            String usd = findCurrencyKey(currencies, "USD");
            String eur = findCurrencyKey(currencies, "EUR");
            String gbp = findCurrencyKey(currencies, "GBP");
            String jpy = findCurrencyKey(currencies, "JPY");
            String rur = findCurrencyKey(currencies, "RUR");

            saveRate(rates, LocaleFormat.getDayStart(1, 9, 2008), eur, usd, 1.3500f);

            saveRate(rates, LocaleFormat.getDayStart(1, 1, 2010), eur, usd, 1.4300f);
            saveRate(rates, LocaleFormat.getDayStart(1, 5, 2010), eur, usd, 1.3300f);
            saveRate(rates, LocaleFormat.getDayStart(1, 1, 2010), gbp, usd, 1.6147f);
            saveRate(rates, LocaleFormat.getDayStart(1, 1, 2010), jpy, usd, 0.0108f);
            saveRate(rates, LocaleFormat.getDayStart(1, 1, 2010), rur, usd, 0.03306f);
            saveRate(rates, LocaleFormat.getDayStart(1, 1, 2010), usd, gbp, 0.6193f);
            saveRate(rates, LocaleFormat.getDayStart(1, 1, 2010), usd, jpy, 92.34f);
            saveRate(rates, LocaleFormat.getDayStart(1, 1, 2010), usd, rur, 30.24f);
        }

        // Reloaded from the stored key so later runs, which skip the block above, still give new
        // assets the default currency.
        currency = (ReferenceRecord)root.findRowByKey(getString("Currency"));

        // Load index types
        ReferenceSet indexes = (ReferenceSet)root.findChildByName("Indexes");

        // Load index values and assets...
        RateTable indexValues = (RateTable)root.findChildByName("IndexValue");

        // Checked before updates are suspended, so a missing table returns without leaving either
        // set suspended.
        if(indexes == null || indexValues == null)
            return false;

        // Updates stay suspended while the batch of index values is written and resume when the
        // batch ends, on a failure too.
        indexes.suspendUpdates();
        indexValues.suspendUpdates();

        // index values, only saved if not already present
        if(saveIndexValue(indexes, (short)1, indexValues, LocaleFormat.getDayStart(1, 1, 2008), 3) == false ||
            saveIndexValue(indexes, (short)2, indexValues, LocaleFormat.getDayStart(1, 1, 2008), 1e3f) == false ||
            saveIndexValue(indexes, (short)5, indexValues, LocaleFormat.getDayStart(1, 1, 2008), 10) == false ||
            saveIndexValue(indexes, (short)3, indexValues, LocaleFormat.getDayStart(1, 1, 2008), 4) == false ||

            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 1, 2009), 8776)  == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 2, 2009), 8000)  == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 3, 2009), 7062)  == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 4, 2009), 7608)  == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 5, 2009), 8168)  == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 6, 2009), 8500)  == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 7, 2009), 8447)  == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 8, 2009), 9172)  == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 9, 2009), 9496)  == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1,10, 2009), 9712)  == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1,11, 2009), 9712)  == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1,12, 2009), 10344) == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 1, 2010), 10428) == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 2, 2010), 10067) == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 3, 2010), 10325) == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 4, 2010), 10856) == false ||
            saveIndexValue(indexes, (short)4, indexValues, LocaleFormat.getDayStart(1, 5, 2010), 11008) == false)
            { indexes.resumeUpdates(); indexValues.resumeUpdates(); return false; }

        indexes.resumeUpdates();
        indexValues.resumeUpdates();

        // Load initial assets into register (the enabled flag is checked in the methods)
        RateTable assets = (RateTable)root.findChildByName("Assets");

        if(assets == null)
            return false;

        assets.resort();
        assets.suspendUpdates();

        // Each asset name is a LocaleFormat label, so the same call made again finds the asset by
        // that name and adds only dates not yet present.
        if(saveAsset("Bank", LocaleFormat.getDayLabel(82), assets, "Asset", LocaleFormat.getDayStart(1, 1, 2008), 9000L, 0, 0f) == false ||
            saveAsset("Bank", LocaleFormat.getDayLabel(82), assets, "Asset", LocaleFormat.getDayStart(1, 2, 2008), 10100L, 0, 0f) == false ||
            saveAsset("Bank", LocaleFormat.getDayLabel(82), assets, "Asset", LocaleFormat.getDayStart(1, 3, 2008), 11200L, 0, 0f) == false ||
            saveAsset("Bank", LocaleFormat.getDayLabel(82), assets, "Asset", LocaleFormat.getDayStart(1, 4, 2008), 12300L, 0, 0f) == false ||
            saveAsset("Bank", LocaleFormat.getDayLabel(82), assets, "Asset", LocaleFormat.getDayStart(1, 5, 2008), 13400L, 0, 0f) == false ||
            saveAsset("Bank", LocaleFormat.getDayLabel(82), assets, "Asset", LocaleFormat.getDayStart(1, 6, 2008), 14500L, 0, 0f) == false ||
            saveAsset("Bank", LocaleFormat.getDayLabel(82), assets, "Asset", LocaleFormat.getDayStart(1, 7, 2008), 15600L, 0, 0f) == false)
            { assets.resumeUpdates(); return false; }

            // The second entry uses the currency overload: a Sum of 135 with a CurrSum of 100 for
            // an asset whose currency is euro.
            if(saveAsset("Cash", LocaleFormat.getDayLabel(81), assets, "Asset", LocaleFormat.getDayStart(1, 9, 2008), 365L, 0, 0F) == false ||
                saveAsset("Cash", LocaleFormat.getDayLabel(81) + " EUR", assets, "Asset", LocaleFormat.getDayStart(1, 9, 2008), 135L, 100L, euro) == false ||
                saveAsset("Bank", LocaleFormat.getDayLabel(82), assets, "Asset", LocaleFormat.getDayStart(1, 9, 2008), 5000L, 0, 0f) == false ||
                saveAsset("Bank", LocaleFormat.getDayLabel(82), assets, "Asset", LocaleFormat.getDayStart(1, 1, 2009), 500L, 0, 0f) == false ||
            saveAsset("Depo", LocaleFormat.getDayLabel(83), assets, "Asset", LocaleFormat.getDayStart(1, 9, 2008), 10000L, 0, 0f) == false ||
            saveAsset("Depo", LocaleFormat.getDayLabel(83), assets, "Asset", LocaleFormat.getDayStart(1,11, 2008), 15000L, 0, 0f) == false ||
            saveAsset("Depo", LocaleFormat.getDayLabel(83), assets, "Asset", LocaleFormat.getDayStart(1, 1, 2009), 18000L, 0, 0f) == false ||

            saveAsset("Stock", LocaleFormat.getDayLabel(84), assets, "Asset", LocaleFormat.getDayStart(1,10, 2008), 1200L, 1200, 1.0F) == false ||
            saveAsset("Stock", LocaleFormat.getDayLabel(84), assets, "Asset", LocaleFormat.getDayStart(1,11, 2008), 1100L, 1100, 1.0F) == false ||
            saveAsset("Stock", LocaleFormat.getDayLabel(84), assets, "Asset", LocaleFormat.getDayStart(1,12, 2008), 1000L, 1000, 1.0F) == false ||
            saveAsset("Stock", LocaleFormat.getDayLabel(84), assets, "Asset", LocaleFormat.getDayStart(1, 1, 2009), 900L, 900, 1.0F) == false)
            { assets.resumeUpdates(); return false; }

        if(indexes == null || assets == null)
            return false;

        // Load initial debts
        if(saveAsset("Debts", LocaleFormat.getDayLabel(90), assets, "Asset", LocaleFormat.getDayStart(1,10, 2008), -1000L, 0, 0f) == false ||
            saveAsset("Debts", LocaleFormat.getDayLabel(90), assets, "Asset", LocaleFormat.getDayStart(1, 1, 2009), -900L, 0, 0f) == false)
            { assets.resumeUpdates(); return false; }

        // Load default aims
        if(saveAim(LocaleFormat.getDayStart(1,  1, 2008), LocaleFormat.getDayStart(1, 7, 2008),  15000L, 0) == false ||
           saveAim(LocaleFormat.getDayStart(1,  9, 2008), LocaleFormat.getDayStart(1, 9, 2018), 100000L, 1) == false)
            { assets.resumeUpdates(); return false; }

        // The assets table stays suspended across the assets, debts and aims batch and resumes
        // here once all of it has succeeded.
        assets.resumeUpdates();

        return true;
    }

    /**
     * Adds one AimSetup document for the first Aims row whose Default is 1, unless a setup row
     * with monthStart in column 0 already exists. With no default aim it writes nothing and still
     * returns true. The document is stored through post, not save.
     */
    private boolean saveAim(long monthStart, long dateTo, long sum, int isTarget)
    {
        if(enabled == false)
            return true;

        ReferenceSet setups = (ReferenceSet)root.findChildByName("AimSetup");

        RecordTable aimsRef = (ReferenceSet)root.findChildByName("Aims");

        if(setups == null || aimsRef == null)
            return false;

        RowFilter rf = new RowFilter(aimsRef);

        rf.clear();
        rf.addNamedCondition("Default", new Integer(1), 1); // find default aims
        Vector matches = rf.select(1);

        if(matches != null && matches.size() != 0)
        {
            ReferenceRecord aim;

            aim = (ReferenceRecord)aimsRef.rowById((Integer)matches.elementAt(0));

            if(aim == null)
                return false;

            rf = new RowFilter(setups);

            rf.clear();
            rf.addCondition(0, new Long(monthStart), 1); // find if near aims already present
            matches = rf.select(1);

            if(matches == null || matches.size() <= 0)
            {
                DocumentRecord setupRow = (DocumentRecord)setups.newRow();

                setupRow.setLong("Date", monthStart);
                setupRow.setLong("DateTo", dateTo);
                setupRow.setValue("Aim", aim.keyString());
                setupRow.setInt("Target", isTarget);
                setupRow.setLong("Sum", sum);

                if(setupRow.post() == false)
                    return false;
            }
        }

        return true;
    }

    /**
     * Opens the layout table and the constants table and leaves current on the constants row. On
     * the first run it writes the built-in layout string into the layout table. If the stored
     * layout differs from the built-in one, the constants table is converted and reopened, and the
     * layout string is updated. An empty constants table gets one row of defaults. Any exception
     * is printed and turned into false.
     */
    public final boolean openTables()
    {
        // Reset so nothing from an earlier open is used while the tables are rebuilt.
        current = null; // reset before loading
        constTable = null;

        constList = new RecordTable(recordStore, this, 2, "ConstList,string", false); // load constants

        try
        {
            empty = (constList.size() == 0);

            if(empty)
            {
                current = constList.newRow(); // add new item to const table if there are none

                if(current == null || current.setValue("ConstList", "LocationID,int;LocationName,string;LocationType,int;LastUsedRefID," +
                        "int;RegCalcState,int;RegCalcBound,long;RegCalcStep,long;Version,st" +
                        "ring;ProductID,int;PostState,int;PostID,string;MDStep,int;CryptMet" +
                        "h,int;CryptCRC,bytearray;MDId,int;MDParams,string;RSName,string;RS" +
                        "State,int;AimStep,int;OwnBG,int;FontSize,int;Log,string;CurSign,st" +
                        "ring;Region,string;NarrowScreen,int;" +
                        "Currency,string;RPNS,bytearray;CDUI,string;regc,bytearray;HB,string") == false || current.save() == false)
                    return false;
            }

            // Re-read from the table, so the new case and the existing case both go on from row 0.
            current = constList.rowAt(0);

            String storedFields = current.getString("ConstList");

            // Opened with the stored layout so its records are read in their old form before any
            // conversion.
            constTable = new RecordTable(recordStore, this, 3, storedFields, false);

            // A stored layout equal to the built-in one means no conversion is needed.
            if(storedFields.equals("LocationID,int;LocationName,string;LocationType,int;LastUsedRefID," +
                    "int;RegCalcState,int;RegCalcBound,long;RegCalcStep,long;Version,st" +
                    "ring;ProductID,int;PostState,int;PostID,string;MDStep,int;CryptMet" +
                    "h,int;CryptCRC,bytearray;MDId,int;MDParams,string;RSName,string;RS" +
                    "State,int;AimStep,int;OwnBG,int;FontSize,int;Log,string;CurSign,st" +
                    "ring;Region,string;NarrowScreen,int;" +
                    "Currency,string;RPNS,bytearray;CDUI,string;regc,bytearray;HB,string") == false)
            {
                // stored format differs: convert the table to the current format
                if(constTable.migrateRows(3, "LocationID,int;LocationName,string;LocationType,int;LastUsedRefID," +
                        "int;RegCalcState,int;RegCalcBound,long;RegCalcStep,long;Version,st" +
                        "ring;ProductID,int;PostState,int;PostID,string;MDStep,int;CryptMet" +
                        "h,int;CryptCRC,bytearray;MDId,int;MDParams,string;RSName,string;RS" +
                        "State,int;AimStep,int;OwnBG,int;FontSize,int;Log,string;CurSign,st" +
                        "ring;Region,string;NarrowScreen,int;" +
                        "Currency,string;RPNS,bytearray;CDUI,string;regc,bytearray;HB,string") == false)
                    return false;

                // Reopened with the new layout and converted a second time, then reopened again,
                // as upgrade step 3 also does.
                constTable = new RecordTable(recordStore, this, 3, "LocationID,int;LocationName,string;LocationType,int;LastUsedRefID," +
                        "int;RegCalcState,int;RegCalcBound,long;RegCalcStep,long;Version,st" +
                        "ring;ProductID,int;PostState,int;PostID,string;MDStep,int;CryptMet" +
                        "h,int;CryptCRC,bytearray;MDId,int;MDParams,string;RSName,string;RS" +
                        "State,int;AimStep,int;OwnBG,int;FontSize,int;Log,string;CurSign,st" +
                        "ring;Region,string;NarrowScreen,int;" +
                        "Currency,string;RPNS,bytearray;CDUI,string;regc,bytearray;HB,string", false);

                if(constTable.migrateRows(3, "LocationID,int;LocationName,string;LocationType,int;LastUsedRefID," +
                        "int;RegCalcState,int;RegCalcBound,long;RegCalcStep,long;Version,st" +
                        "ring;ProductID,int;PostState,int;PostID,string;MDStep,int;CryptMet" +
                        "h,int;CryptCRC,bytearray;MDId,int;MDParams,string;RSName,string;RS" +
                        "State,int;AimStep,int;OwnBG,int;FontSize,int;Log,string;CurSign,st" +
                        "ring;Region,string;NarrowScreen,int;" +
                        "Currency,string;RPNS,bytearray;CDUI,string;regc,bytearray;HB,string") == false)
                    return false;

                constTable = new RecordTable(recordStore, this, 3, "LocationID,int;LocationName,string;LocationType,int;LastUsedRefID," +
                        "int;RegCalcState,int;RegCalcBound,long;RegCalcStep,long;Version,st" +
                        "ring;ProductID,int;PostState,int;PostID,string;MDStep,int;CryptMet" +
                        "h,int;CryptCRC,bytearray;MDId,int;MDParams,string;RSName,string;RS" +
                        "State,int;AimStep,int;OwnBG,int;FontSize,int;Log,string;CurSign,st" +
                        "ring;Region,string;NarrowScreen,int;" +
                        "Currency,string;RPNS,bytearray;CDUI,string;regc,bytearray;HB,string", false);

                // Storing the new layout lets the next openTables take the unchanged path.
                if(current.setValue("ConstList", "LocationID,int;LocationName,string;LocationType,int;LastUsedRefID," +
                        "int;RegCalcState,int;RegCalcBound,long;RegCalcStep,long;Version,st" +
                        "ring;ProductID,int;PostState,int;PostID,string;MDStep,int;CryptMet" +
                        "h,int;CryptCRC,bytearray;MDId,int;MDParams,string;RSName,string;RS" +
                        "State,int;AimStep,int;OwnBG,int;FontSize,int;Log,string;CurSign,st" +
                        "ring;Region,string;NarrowScreen,int;" +
                        "Currency,string;RPNS,bytearray;CDUI,string;regc,bytearray;HB,string") == false || current.save() == false)
                    return false;
            }

            constTable.resort();

            if(constTable.size() == 0)
            {
                current = constTable.newRow(); // add new item to Const table if there are none

                // Defaults mix current.setX calls, which only change the row, with this class's
                // setInt, which saves current on each call; the final save writes them all.
                // NarrowScreen becomes 1 when TableItem.softKeyReserve is true and 0 otherwise.
                if(current.setValue("LocationName", "Mobile") == false ||
                    current.setInt("RegCalcState", 1) == false ||
                    current.setInt("RegCalcStep", 0) == false ||
                    current.setValue("Version", "1.3") == false ||
                    current.setInt("PostState", 1) == false ||
                    current.setInt("MDStep", 5) == false ||
                    current.setInt("CryptMeth", 0) == false ||
                    current.setValue("CryptCRC", new byte[] { (byte)65,(byte)18,(byte)-17,(byte)22,(byte)-39,(byte)121,(byte)-10,(byte)8,(byte)-64,(byte)-25,(byte)-68,(byte)105,(byte)-124,(byte)47,(byte)94,(byte)-77 }) == false ||
                    current.setInt("MDId", 1) == false || current.setValue("MDParams", "CSet,byte;Id,int;Name,string;RS,string;Params,string;Regs,string;DimCnt,byte;TagCnt,byte;Encrypted,byte;ClassName,string") == false ||
                    setInt("AimStep", 4) == false || setInt("OwnBG", 1) == false ||
                    setInt("FontSize", 0) == false ||
                    current.setValue("Region", "USA") == false || // Default Region
                    setInt("NarrowScreen", (TableItem.softKeyReserve)? 1: 0) == false ||
                    current.save() == false)
                    return false;
            }

            // Reads row 0 back so current is the stored row, whether it was just created or
            // already there.
            current = constTable.rowAt(0); // 1st item is current item
            if(current == null)
                return false;

            // Needs current on the constants row, so it comes after the assignment above.
            loadRegCalcBound();

            String HB;

            // HB gets the current time in milliseconds since the epoch, as decimal text, only when
            // it is missing or empty, so it keeps its first value.
            if((HB = getString("HB")) == null || HB.equals(""))
                setString("HB", Long.toString(new Date().getTime()));
        }
        catch(Exception ex) {ex.printStackTrace(); return false; }

        return true;
    }

    /**
     * Opens the tables first if the layout table was never loaded. Builds a cipher from the
     * password, decrypts the stored CryptCRC bytes and compares the text with the password. True
     * means decrypting with this password's cipher gives the password back. A missing field or a
     * cipher error gives false, and the new cipher stays in place even when the password does not
     * match.
     */
    public final boolean checkCryptKey(String pw)
    {
        if(constList == null && openTables() == false)
            return false;

        cipher = new Cipher(pw); byte[] crc;

        try
        {
            if((crc = getBytes("CryptCRC")) == null ||
                new String(cipher.decrypt(crc)).equals(pw) == false)
                return false;
            else
                return true;
        }
        catch(CipherException ex) { return false; }
    }

    /**
     * Saves the password, encrypted with a cipher built from itself, in CryptCRC, which
     * checkCryptKey later decrypts and compares; the cipher stays set for encrypt and decrypt.
     */
    public final boolean storeCryptKey(String pw)
    {
        if(constList == null && openTables() == false)
            return false;

        cipher = new Cipher(pw);

        try { return setBytes("CryptCRC", cipher.encrypt(pw.getBytes())); }
        catch(CipherException ex) { return false; }
    }

    /**
     * stopFlags must be assigned first; element 0 equal to 0 means clear.
     */
    public final boolean isClear()
    {
        return stopFlags[0] == 0;
    }

    /**
     * Checks a key against a value computed from CDUI. The expression lives in RPNS, which
     * getString and setString pass through the cipher; when it is empty, a stored default is
     * written first. Each character is shifted down by one before PostfixCalculator evaluates it
     * with CDUI as input, and the key must equal that result exactly. An empty key, an empty CDUI
     * or any evaluation error gives false.
     */
    public final boolean verifyUserKey(String k)
    {
        if(k == null || k.equals(""))
            return false;

        String cdui;

        if((cdui = getString("CDUI")) == null || cdui.equals(""))
            return false;

        String compar;

        if((compar = getString("RPNS")) == null || compar.equals(""))
            setString("RPNS", "j!1!>>!468!+!lfz!,!d!4!+!,");

        // Read back through getString so the text used is the decrypted form, the same one later
        // calls see.
        compar = getString("RPNS");

        String s = "";

        // stored expression has every character shifted up by one
        for(int i = 0; i < compar.length(); ++i)
            s += (char)(compar.charAt(i) - 1);

        try { compar = PostfixCalculator.evaluate(s, cdui); }
        catch(Exception ex) { return false; }

        return compar.equals(k);
    }

    /**
     * Reads from current, so openTables must have run; nothing is saved.
     */
    public final int getInt(String fieldName)
    {
        return current.getInt(fieldName);
    }

    /**
     * Every successful set also saves current, so each call costs one record write; false if
     * either step fails.
     */
    public final boolean setInt(String fieldName, int value)
    {
        if(current.setInt(fieldName, value) && current.save())
        {
            // Keeps the cached calcState in step with the stored field, so finishCalc and
            // isRegCalcDone see the new value.
            if(fieldName.equals("RegCalcState")) // special field
                calcState = getInt("RegCalcState");

            return true;
        }
        else
            return false;
    }

    private byte[] getBytes(String fieldName) { return current.getBytes(fieldName); }

    /**
     * Byte arrays go through the same generic setValue as strings, followed by a save.
     */
    private boolean setBytes(String fieldName, byte[] value)
    {
        if(current.setValue(fieldName, value) && current.save()){ return true; } else { return false; }
    }

    /**
     * RPNS and regc are kept as encrypted bytes and returned decrypted; any cipher failure,
     * including valid being false, gives null.
     */
    public final String getString(String fieldName)
    {
        if(fieldName.equals("RPNS") || fieldName.equals("regc"))
        {
            byte[] b = getBytes(fieldName);

            try { return new String(decrypt(b)); }
            catch(CipherException ex) { return null; }
        }

        return current.getString(fieldName);
    }

    /**
     * The two encrypted fields are encrypted before saving; when valid is false, encryption throws
     * and the call returns false without writing.
     */
    public final boolean setString(String fieldName, String value)
    {
        if(fieldName.equals("RPNS") || fieldName.equals("regc"))
        {
            byte[] b;

            try { b = encrypt(value.getBytes()); }
            catch(CipherException ex) { return false; }

            return setBytes(fieldName, b);
        }

        if(current.setValue(fieldName, value) && current.save()){ return true; } else { return false; }
    }

    /**
     * Increments LastUsedRefID, stores it and returns the new value: a stored 41 gives 42.
     */
    public final int nextRefId()
    {
        int refId = getInt("LastUsedRefID") + 1;
        setInt("LastUsedRefID", refId);
        return refId;
    }

    /**
     * True only when the cached state is 1 and saving state 2 succeeds; after that, finishCalc no
     * longer returns early and recomputes on its next call.
     */
    public final boolean isRegCalcDone()
    {
        if(calcState == 1 && setInt("RegCalcState", 2)) { return true; } else { return false; }
    }

    /**
     * Treats the last four decimal digits as two-digit month and day pairs. Above 1200 it moves to
     * the next ten-thousand and adds 0101: 51215 gives 51215 - 1215 + 10000 + 101 = 60101.
     * Otherwise it drops the last two digits and adds 101: 50315 gives 50300 + 101 = 50401.
     */
    public static long nextDate(long curDate)
    {
        if((curDate % 10000) > 1200)
            return curDate - curDate % 10000 + 10000 + 101;
        else
            return curDate - curDate % 100 + 100 + 1;
    }

    /**
     * Acts as a single-holder lock kept in the settings. When free (state 1), docId is saved and
     * the state set to 2; otherwise the result is true only if docId already holds it. Example:
     * confirmPost("A") takes it, then confirmPost("B") gives false and confirmPost("A") gives
     * true.
     */
    public final boolean confirmPost(String docId)
    {
        if(getInt("PostState") == 1) // free
        {
            if(setString("PostID", docId) && setInt("PostState", 2)) // assign
                return true;
            else
                return false;
        }
        else
            return getString("PostID").equals(docId);
    }

    /**
     * Releases the lock only for its holder; PostID stays as it is, since confirmPost overwrites
     * it the next time the lock is taken.
     */
    public final boolean cancelPost(String docId)
    {
        if(getInt("PostState") == 2 && // assigned
            getString("PostID").equals(docId) && // same
            setInt("PostState", 1)) // free
            return true;
        else
            return false;
    }

    /**
     * Needs valid to be true and a cipher set by checkCryptKey or storeCryptKey.
     */
    public final byte[] encrypt(byte[] data) throws CipherException
    {
        if(valid)
            return cipher.encrypt(data);
        else
            throw new CipherException("Const not Valid");
    }

    public final byte[] decrypt(byte[] data) throws CipherException
    {
        if(valid)
            return cipher.decrypt(data);
        else
            throw new CipherException("Const not Valid");
    }

    /**
     * Clears the rebuild markers only when name matches the stored RSName; otherwise it returns
     * false and changes nothing.
     */
    public final boolean confirmRecordStore(String name)
    {
        if(name.equals(getString("RSName")) && setString("RSName", "") &&
            setInt("RSState", 0)) // reset variables
            return true; // finished
        else
            return false;
    }

    /**
     * Finishes a pending copy of the "Temp" store into the store named by RSName. With no name
     * there is nothing to do, and RSState 0 only clears the name. Otherwise every remaining record
     * is appended to the target under new ids, Temp is deleted and the markers are cleared. Any
     * failure closes both stores and returns false, leaving the markers set so a later call tries
     * again.
     */
    public final boolean rebuildStore()
    {
        String storeName;

        if((storeName = getString("RSName")).equals("")) // nothing to rebuild
            return true;

        if(getInt("RSState") == 0)
        {
            setString("RSName", ""); // no rebuild possible
            return true;
        }

        RecordStore temp = null, target = null;

        try
        {
            temp = RecordStore.openRecordStore("Temp", true);
            target = RecordStore.openRecordStore(storeName, true);

            // getNextRecordID minus one is the highest id given out so far; for a store that never
            // had a record this is 0 and the loop does not run.
            int lastId = temp.getNextRecordID() - 1;

            // Record ids start at 1 and run to the last one given out. Ids that no longer exist
            // throw and are skipped, so copying continues past gaps.
            for(int i = 1; i <= lastId; ++i)
            {
                try
                {
                    byte[] record;

                    if((record = temp.getRecord(i)) != null)
                        target.addRecord(record, 0, record.length);
                }
                catch(InvalidRecordIDException ex) { }
            }

            temp.closeRecordStore();
            // Temp is deleted only after all its records are copied, so an exception before this
            // point leaves it in place.
            RecordStore.deleteRecordStore("Temp"); // close & release the temporary store
            target.closeRecordStore(); // finished
        }
        catch(Exception ex)
        {
            // Either store may still be null here; the exceptions that follow are swallowed like
            // close failures.
            try { temp.closeRecordStore(); } catch(Exception e) { }
            try { target.closeRecordStore(); } catch(Exception e) { }
            return false;
        }

        return confirmRecordStore(storeName); // reset rebuild values in db
    }

    /**
     * Adds one to the gauge's current value; progressGauge must be set first.
     */
    public final void incrementGauge() { progressGauge.setValue((progressGauge.getValue() + 1)); }
}

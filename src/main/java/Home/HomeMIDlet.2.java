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

import unnamed.Account;
import unnamed.AccountList;
import unnamed.ActionAlert;
import unnamed.AppDatabase;
import unnamed.CommandAlert;
import unnamed.ItemSpec;
import unnamed.Ledger;
import unnamed.LocaleFormat;
import unnamed.OptionAlert;
import unnamed.RateTable;
import unnamed.RegisterRow;
import unnamed.Screen;
import unnamed.Settings;
import unnamed.TableItem;
import unnamed.Theme;

public class HomeMIDlet extends MIDlet
    implements CommandListener, ItemCommandListener, ItemStateListener
{

    /**
     * Builds the screen and its table once and reuses them afterwards. Labels are read from
     * LocaleFormat only at first creation.
     */
    private Form createHomeForm()
    {
        if(aboutScreen == null)
        {
            // Command type 1 is Command.SCREEN; the last argument is the priority.
            clearCommand = new Command(LocaleFormat.getDayLabel(86), 1, 35);
            previewCommand = new Command(LocaleFormat.getDayLabel(122), 1, 20);
            copyCommand3 = new Command(LocaleFormat.getDayLabel(191), 1, 30);
            aboutScreen = new Screen(LocaleFormat.getDayLabel(10));
            aboutScreen.addCommand(backCommand3);
            aboutScreen.addCommand(addCommand2);
            aboutScreen.addCommand(moveUpCommand);
            aboutScreen.addCommand(previewCommand);
            aboutScreen.addCommand(copyCommand3);
            aboutScreen.addCommand(clearCommand);
            aboutScreen.addCommand(exitCommand);
            aboutScreen.setCommandListener(this);
            categoryList = new TableItem(aboutScreen, this, settings);
            ItemSpec aitemspec[] = new ItemSpec[2];
            aitemspec[0] = new ItemSpec(LocaleFormat.getDayLabel(135), 20, 36);
            aitemspec[0].anchor = 36;
            aitemspec[1] = new ItemSpec(LocaleFormat.getDayLabel(136), 20, 40);
            aitemspec[1].bold = true;
            aitemspec[1].color = accentColor;
            aitemspec[1].anchor = 40;
            aitemspec[1].summed = true;
            categoryList.setColumns(aitemspec);
            categoryList.showRowLines = false;
            categoryList.showColumnLines = false;
            categoryList.wrapAround = true;
            categoryList.setHeaderVisible(true);
            // One empty two-column row per entry in accountTypes, so 9 rows.
            String as[][] = new String[accountTypes.length][2];
            categoryList.setCells(as);
            // The two arrays are kept the same length, one command for each number.
            categoryList.setCommands(new int[] {
               48, 5, 10, -5, 2, 8
            }, new Command[] {
                exitCommand, addCommand2, addCommand2, addCommand2, backCommand3, backCommand3
            });
            // Rows without an entry stay null. Rows 2, 5 and 7 get blankItem, which needs
            // accountTypes to keep at least 8 entries.
            ItemSpec aitemspec1[] = new ItemSpec[accountTypes.length];
            aitemspec1[7] = blankItem;
            aitemspec1[5] = blankItem;
            aitemspec1[2] = blankItem;
            categoryList.setRowDecorations(aitemspec1);
            ((Form)aboutScreen).append(categoryList);
        }
        ((Form)aboutScreen).delete(0);
        ((Form)aboutScreen).append(categoryList);
        return aboutScreen;
    }

    private Form createEditForm()
    {
        if(assetsMenu == null)
        {
            addCommand3 = new Command(LocaleFormat.getDayLabel(23), 1, 20);
            assetsMenu = new Screen("");
            assetsMenu.addCommand(backCommand3);
            assetsMenu.addCommand(addCommand2);
            assetsMenu.addCommand(addCommand);
            assetsMenu.addCommand(backCommand2);
            assetsMenu.addCommand(deleteCommand);
            assetsMenu.addCommand(addCommand3);
            assetsMenu.addCommand(moveUpCommand);
            assetsMenu.addCommand(exitCommand);
            assetsMenu.setCommandListener(this);
            assetSelector = new TableItem(assetsMenu, this, settings);
            ItemSpec aitemspec[] = new ItemSpec[3];
            aitemspec[0] = new ItemSpec(LocaleFormat.getDayLabel(135), 20, 36);
            aitemspec[0].anchor = 36;
            aitemspec[0].align = 1;
            aitemspec[1] = new ItemSpec(" ", 5, 40);
            aitemspec[1].align = 50;
            aitemspec[2] = new ItemSpec(LocaleFormat.getDayLabel(136), 20, 40);
            aitemspec[2].bold = true;
            aitemspec[2].color = accentColor;
            aitemspec[2].anchor = 40;
            aitemspec[2].align = 10;
            assetSelector.setColumns(aitemspec);
            assetSelector.showRowLines = false;
            assetSelector.showColumnLines = false;
            assetSelector.wrapAround = true;
            assetSelector.setHeaderVisible(true);
            assetSelector.setCommands(new int[] {
               48, 5, 10, -5, 2, 8
            }, new Command[] {
                exitCommand, addCommand2, addCommand2, addCommand2, backCommand3, backCommand3
            });
            ((Form)assetsMenu).append(assetSelector);
        }
        return assetsMenu;
    }

    /**
     * Acts on the row selected in graph. Rows 2 and 3 open the same menu, as do rows 5 and 6. Row
     * 7 opens the index form, row 8 the options list, and any other row does nothing.
     */
    private void handleMainChoice()
    {
        int i = graph.getSelectedRow();
        if(i == 0)
        {
            createHomeForm();
            updateTotals();
            showScreen(alert, aboutScreen);
            return;
        }
        if(i == 1)
        {
            currentScreen = chartView;
            showEstimateChart(false, true, 0L);
            showChartOrError();
            return;
        }
        if(i == 2)
        {
            prepareCategoryMenu();
            showScreen(alert, categoryMenu);
            return;
        }
        if(i == 3)
        {
            prepareCategoryMenu();
            showScreen(alert, categoryMenu);
            return;
        }
        if(i == 4)
        {
            prepareAimsMenu();
            saving = false;
            showScreen(alert, aimsMenu);
            return;
        }
        if(i == 5)
        {
            prepareAccountScreen();
            showScreen(alert, accountScreen);
            return;
        }
        if(i == 6)
        {
            prepareAccountScreen();
            showScreen(alert, accountScreen);
            return;
        }
        if(i != 7) 
        {
            if(i != 8) 
            {
                if(i == 6) 
                    return;
            } else
            {
                HomeMIDlet midlet = this;
                // The options list is built on first use and reused after.
                if(backupScreen == null)
                {
                    midlet.backupScreen = new Screen(LocaleFormat.getDayLabel(88));
                    midlet.backupScreen.addCommand(midlet.backCommand3);
                    midlet.backupScreen.addCommand(midlet.addCommand2);
                    midlet.backupScreen.addCommand(midlet.exitCommand);
                    midlet.backupScreen.setCommandListener(midlet);
                    midlet.backupList = new TableItem(midlet.backupScreen, midlet, midlet.settings);
                    ItemSpec aitemspec[] = new ItemSpec[2];
                    aitemspec[0] = new ItemSpec(null, 20, 36);
                    aitemspec[0].bold = true;
                    aitemspec[1] = new ItemSpec(null, 20, 36);
                    aitemspec[1].bold = false;
                    midlet.backupList.setColumns(aitemspec);
                    midlet.backupList.showRowLines = false;
                    midlet.backupList.showColumnLines = false;
                    midlet.backupList.wrapAround = true;
                    midlet.backupList.setHeaderVisible(false);
                    midlet.backupList.setCommands(new int[] {
                       48, 5, 10, 2, 8
                    }, new Command[] {
                        midlet.exitCommand, midlet.addCommand2, midlet.addCommand2, midlet.backCommand3, midlet.backCommand3
                    });
                    midlet.backupScreen.append(midlet.backupList);
                    // Five rows with text only in column 1; column 0 stays null. The labels, the
                    // icons (images 12 to 16) and the row count of 5 must stay aligned with the
                    // rows handled in handleOptionsChoice.
                    String as[][] = new String[5][2];
                    as[0][1] = LocaleFormat.getDayLabel(153);
                    as[1][1] = LocaleFormat.getDayLabel(181);
                    as[2][1] = LocaleFormat.getDayLabel(145);
                    as[3][1] = LocaleFormat.getDayLabel(154);
                    as[4][1] = LocaleFormat.getDayLabel(170);
                    midlet.backupList.setCells(as);
                    Image aimage[] = new Image[5];
                    for(int j = 0; j < 5; j++)
                        aimage[j] = LocaleFormat.getImage(j + 12);

                    midlet.backupList.setIcons(aimage);
                    midlet.backupList.hasIcons = true;
                    // Only row 1 gets blankItem.
                    ItemSpec aitemspec1[] = new ItemSpec[5];
                    aitemspec1[1] = midlet.blankItem;
                    midlet.backupList.setRowDecorations(aitemspec1);
                }
                Screen form = midlet.backupScreen;
                showScreen(alert, backupScreen);
            }
            return;
        }
        showIndexForm();
        showScreen(alert, indexForm);
    }

    /**
     * Acts on the row selected in the options list, rows 0 to 4. Any other row does nothing.
     */
    private void handleOptionsChoice()
    {
        int i = backupList.getSelectedRow();
        if(i == 0)
        {
            currentScreen = backupScreen;
            showSettings();
            return;
        }
        if(i == 1)
        {
            prepareAimMenu();
            showScreen(null, aimMenu);
            return;
        }
        if(i == 2)
        {
            showExportForm();
            showScreen(null, detailForm);
            return;
        }
        if(i == 3)
        {
            showSummaryForm();
            showScreen(null, aboutForm);
            return;
        }
        if(i == 4)
        {
            HomeMIDlet midlet = this;
            if(backupForm == null)
            {
                // Each group is a single checkbox (type 2 is ChoiceGroup.MULTIPLE). The first two
                // start checked and the third unchecked.
                midlet.typeChoice2 = new ChoiceGroup(null, 2, new String[] {
                    LocaleFormat.getDayLabel(13)
                }, null);
                midlet.typeChoice2.setSelectedIndex(0, true);
                midlet.sortChoice = new ChoiceGroup(null, 2, new String[] {
                    LocaleFormat.getDayLabel(184)
                }, null);
                midlet.sortChoice.setSelectedIndex(0, true);
                midlet.categoryChoice = new ChoiceGroup(null, 2, new String[] {
                    LocaleFormat.getDayLabel(12)
                }, null);
                midlet.applyCommand = new Command(LocaleFormat.getDayLabel(170), 1, 10);
                midlet.discardCommand = new Command(LocaleFormat.getDayLabel(171), 1, 20);
                midlet.backupForm = new Form(LocaleFormat.getDayLabel(170), new Item[] {
                    midlet.typeChoice2, midlet.sortChoice, midlet.categoryChoice
                });
                midlet.backupForm.addCommand(midlet.backCommand3);
                midlet.backupForm.addCommand(midlet.applyCommand);
                midlet.backupForm.addCommand(midlet.discardCommand);
                midlet.backupForm.addCommand(midlet.exitCommand);
                midlet.backupForm.setCommandListener(midlet);
            }
            // Cleared each time the form is shown; showExitWarning and confirmSelection set it
            // again.
            midlet.editing = false;
            Form form = midlet.backupForm;
            showScreen(null, backupForm);
        }
    }

    private Form createTransferForm()
    {
        if(assetForm2 == null)
        {
            // Created here only when no earlier code has set it.
            if(categoryCommand == null)
                categoryCommand = new Command(LocaleFormat.getDayLabel(109), 1, 16);
            assetForm2 = new Screen("");
            assetForm2.addCommand(backCommand3);
            assetForm2.addCommand(addCommand);
            assetForm2.addCommand(backCommand2);
            assetForm2.addCommand(deleteCommand);
            assetForm2.addCommand(categoryCommand);
            assetForm2.addCommand(editCommand);
            assetForm2.addCommand(exitCommand);
            assetForm2.setCommandListener(this);
            assetGroup = new TableItem(assetForm2, this, settings);
            ItemSpec aitemspec[] = new ItemSpec[3];
            aitemspec[0] = new ItemSpec(LocaleFormat.getDayLabel(74), 20, 36);
            aitemspec[0].bold = true;
            aitemspec[0].anchor = 36;
            aitemspec[1] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, 40);
            aitemspec[1].color = accentColor;
            aitemspec[1].anchor = 40;
            aitemspec[2] = new ItemSpec(LocaleFormat.getDayLabel(182), 20, 40);
            aitemspec[2].anchor = 40;
            assetGroup.setColumns(aitemspec);
            assetGroup.showRowLines = false;
            assetGroup.showColumnLines = false;
            assetGroup.wrapAround = true;
            assetGroup.setHeaderVisible(true);
            assetGroup.setCommands(new int[] {
                8, 48, 2, 8, 5, 10, -5
            }, new Command[] {
                backCommand2, exitCommand, backCommand3, backCommand3, backCommand2, addCommand, addCommand
            });
            ((Form)assetForm2).append(assetGroup);
        }
        return assetForm2;
    }

    private Form createNameForm()
    {
        if(helpScreenForm == null)
        {
            labelField = new TextField(LocaleFormat.getDayLabel(35), null, 50, 0);
            amountField2 = new TextField(LocaleFormat.getDayLabel(36), null, 10, 0);
            helpScreenForm = new Form(LocaleFormat.getDayLabel(11), new Item[] {
                labelField, amountField2
            });
            helpScreenForm.addCommand(backCommand3);
            helpScreenForm.addCommand(okCommand);
            helpScreenForm.setCommandListener(this);
        }
        return helpScreenForm;
    }

    private Form createDateForm()
    {
        if(accountEdit == null)
        {
            // Mode 1 is DateField.DATE, so only a date is entered.
            dateField3 = new DateField(LocaleFormat.getDayLabel(74), 1);
            // Up to 9 characters; constraint 5 is TextField.DECIMAL.
            amountField4 = new TextField(LocaleFormat.getDayLabel(182), null, 9, 5);
            accountEdit = new Screen("", new Item[] {
                dateField3, amountField4
            });
            accountEdit.addCommand(backCommand3);
            accountEdit.addCommand(okCommand);
            accountEdit.setCommandListener(this);
        }
        return accountEdit;
    }

    private Form createDetailForm()
    {
        if(aimForm == null)
        {
            aimLabel = new StringItem(LocaleFormat.getDayLabel(180), null);
            beginDate = new DateField(LocaleFormat.getDayLabel(52), 1);
            dateToField = new DateField(LocaleFormat.getDayLabel(53), 1);
            // Type 4 is ChoiceGroup.POPUP.
            detailChoice = new ChoiceGroup(LocaleFormat.getDayLabel(183), 4);
            // Up to 9 characters; constraint 2 is TextField.NUMERIC.
            quantityField2 = new TextField(LocaleFormat.getDayLabel(182), null, 9, 2);
            aimForm = new Form(LocaleFormat.getDayLabel(50), new Item[] {
                aimLabel, beginDate, dateToField, detailChoice, quantityField2
            });
            aimForm.addCommand(backCommand3);
            aimForm.addCommand(okCommand);
            aimForm.setCommandListener(this);
        }
        return aimForm;
    }

    private Form createNoteForm()
    {
        if(nameForm == null)
        {
            fileNameField = new TextField(LocaleFormat.getDayLabel(35), null, 100, 0);
            nameForm = new Form(LocaleFormat.getDayLabel(180), new Item[] {
                fileNameField
            });
            nameForm.addCommand(backCommand3);
            nameForm.addCommand(okCommand);
            nameForm.setCommandListener(this);
        }
        return nameForm;
    }

    private Display getDisplay()
    {
        return Display.getDisplay(this);
    }

    /**
     * The store is closed before the display is cleared and the MIDlet reports itself destroyed,
     * so no record store stays open after exit.
     */
    private void exitApp()
    {
        closeStore();
        showScreen(null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Runs on first launch and on every resume. pauseApp sets busy, so a resume skips all setup
     * and only clears the flag again at the end.
     */
    public void startApp()
    {
        if(!busy)
        {
            HomeMIDlet midlet = this;
            HomeMIDlet midlet1 = this;
            Object obj = null;
            midlet1.autoSave = true;
            RecordStore recordstore = null;
            // try the suffixed store first, then the plain one, then create a new one
            try
            {
                // A store named "Const" plus the flag value takes precedence, and finding it turns
                // autoSave off. mode 6 means an existing store was opened, 5 that an empty one was
                // created, and 7 that none could be opened.
                recordstore = RecordStore.openRecordStore((new StringBuffer()).append("Const").append(midlet1.getEnabledFlag()).toString(), false);
                midlet1.autoSave = false;
                midlet1.mode = 6;
            }
            catch(Exception _ex) { }
            if(recordstore == null)
            {
                try
                {
                    recordstore = RecordStore.openRecordStore("Const", false);
                    midlet1.autoSave = true;
                    midlet1.mode = 6;
                }
                catch(Exception _ex) { }
            }
            if(recordstore == null)
            {
                try
                {
                    recordstore = RecordStore.openRecordStore("Const", true);
                    midlet1.autoSave = true;
                    midlet1.mode = 5;
                }
                catch(Exception _ex) { }
            }
            // Without a store the app cannot go on. An alert that stays until dismissed offers
            // only an Exit command (type 7 is Command.EXIT), and mode 7 skips initialize and the
            // start form below.
            if(recordstore == null)
            {
                CommandAlert alert1;
                (alert1 = new CommandAlert(midlet1, "Error", "Unable to start database", null, AlertType.ERROR)).setTimeout(-2);
                alert1.addCommand(new Command("Exit", 7, 0));
                midlet1.mode = 7;
                midlet1.display.setCurrent(alert1);
            } else
            {
                if(midlet1.mode == 6)
                    try
                    {
                        // Only checks that the companion store exists, with the suffix "1" when
                        // the suffixed store was found. If it is missing, the data store is
                        // treated as new (mode 5) even though it was opened.
                        RecordStore.openRecordStore((new StringBuffer()).append("Reference").append(midlet1.autoSave ? "" : "1").toString(), false);
                    }
                    catch(Exception _ex)
                    {
                        midlet1.mode = 5;
                    }
                midlet1.store = new AppDatabase(recordstore);
                // The region stored in the database selects the locale. When the tables cannot be
                // opened, "USA" is used.
                LocaleFormat.load(midlet1.store.openTables() ? midlet1.store.getString("Region") : "USA", midlet1.store, false);
            }
            if(((HomeMIDlet) (midlet)).mode != 7)
                ((HomeMIDlet) (midlet)).initialize();
            HomeMIDlet midlet2 = this;
            if(mode != 7)
            {
                midlet2.chartForm = new Form(LocaleFormat.getDayLabel(125));
                midlet2.chartForm.setCommandListener(midlet2);
                midlet2.chartForm.addCommand(midlet2.backCommand);
                midlet2.editCommand2 = new Command(LocaleFormat.getDayLabel(128), 8, 0);
                Image imagez = LocaleFormat.getImage(1);
                int k = 3;
                if(imagez != null && imagez.getWidth() > midlet2.chartForm.getWidth())
                    k = 1;
                // 512 is ImageItem.LAYOUT_NEWLINE_AFTER. k is LAYOUT_CENTER (3), or LAYOUT_LEFT
                // (1) for an image wider than the form.
                ImageItem imageitem = new ImageItem(null, imagez, 512 | k, "");
                midlet2.chartForm.append(imageitem);
                midlet2.infoLabel = new StringItem("", LocaleFormat.getDayLabel(127));
                midlet2.chartForm.append(midlet2.infoLabel);
                midlet2.chartForm.addCommand(midlet2.editCommand2);
                midlet2.editing = false;
                // 0x10000 is TextField.PASSWORD, so input is masked; at most 15 characters.
                midlet2.nameField = new TextField("", "", 15, 0x10000);
                midlet2.chartForm.append(midlet2.nameField);
                // A newly created store gets extra start fields: a second masked entry, a region
                // popup filled from LocaleFormat.longMonths, and a "Demo data" checkbox that
                // starts checked.
                if(midlet2.mode == 5)
                {
                    midlet2.errorLabel = new StringItem("", LocaleFormat.getDayLabel(167));
                    midlet2.chartForm.append(midlet2.errorLabel);
                    midlet2.closingField = new TextField("", "", 15, 0x10000);
                    midlet2.chartForm.append(midlet2.closingField);
                    midlet2.regionChoice = new ChoiceGroup(LocaleFormat.getDayLabel(177), 4, LocaleFormat.longMonths, null);
                    midlet2.chartForm.append(midlet2.regionChoice);
                    midlet2.currencyChoice = new ChoiceGroup(null, 2, new String[] {
                        "Demo data"
                    }, null);
                    midlet2.currencyChoice.setSelectedIndex(0, true);
                    midlet2.chartForm.append(midlet2.currencyChoice);
                }
                midlet2.focusItem = midlet2.nameField;
                if(midlet2.mode != 7)
                    midlet2.showScreen(null, midlet2.chartForm);
            }
        }
        busy = false;
    }

    public void pauseApp()
    {
        busy = true;
    }

    public void destroyApp(boolean flag)
    {
    }

    /**
     * Releases the table set, cache and buffer, then closes the record store. store is set to null
     * even when closing throws, so a second call does nothing.
     */
    private void closeStore()
    {
        if(store != null)
        {
            AppDatabase database = store;
            if(database.tables != null)
            {
                database.tables.close();
                database.tables = null;
            }
            database.cache = null;
            database.buffer = null;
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

    private static void setCommandPresent(Displayable displayable, Command command, boolean flag)
    {
        if(flag)
            displayable.addCommand(command);
        else
            displayable.removeCommand(command);
    }

    /**
     * Adding does nothing when the same instance is already on the form; an index of -1 or at or
     * past the end appends. Removing deletes only the first match by identity and ignores an
     * absent item. A null item does nothing either way.
     */
    private static void setItemPresent(Form form, Item item, boolean flag, int i)
    {
        if(item == null)
            return;
        if(flag)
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
            if(i == -1 || i >= form.size())
                form.append(item);
            else
                form.insert(i, item);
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
     * Shows a warning that stays until a command is chosen, marks editing, and records backupForm
     * as currentScreen.
     */
    private void showExitWarning()
    {
        editing = true;
        Alert alert = new ActionAlert(this, LocaleFormat.getDayLabel(171), LocaleFormat.getDayLabel(172), null, AlertType.WARNING);
        alert.addCommand(editCommand3);
        alert.addCommand(applyCommand4);
        alert.setTimeout(Alert.FOREVER);
        currentScreen = backupForm;
        display.setCurrent(alert);
    }

    /**
     * Each group has one option, so a one-element array receives its checked state. If any is
     * checked, an OptionAlert asks for confirmation and carries the three states. Otherwise a
     * 3-second warning returns to backupForm.
     */
    private void confirmSelection()
    {
        boolean aflag[] = new boolean[1];
        typeChoice2.getSelectedFlags(aflag);
        boolean flag1 = aflag[0];
        sortChoice.getSelectedFlags(aflag);
        boolean flag2 = aflag[0];
        categoryChoice.getSelectedFlags(aflag);
        boolean flag3 = aflag[0];
        if(flag1 || flag2 || flag3)
        {
            editing = true;
            Alert alert = new OptionAlert(this, LocaleFormat.getDayLabel(171), LocaleFormat.getDayLabel(173), null, AlertType.WARNING, flag1, flag2, flag3);
            alert.addCommand(editCommand3);
            alert.addCommand(applyCommand4);
            // -2 is Alert.FOREVER: the alert stays until one of its commands is chosen.
            alert.setTimeout(-2);
            currentScreen = backupForm;
            display.setCurrent(alert);
        } else
        {
            Alert alert1 = new Alert(LocaleFormat.getDayLabel(171), LocaleFormat.getDayLabel(174), null, AlertType.WARNING);
            alert1.setTimeout(3000);
            display.setCurrent(alert1, backupForm);
        }
    }

    /**
     * Recomputes the base-currency Sum of the "FundsIO" rows in currency s against date l. Each
     * Sum comes from the row's CurrSum and the rate lookupRate returns for s at l.
     */
    private void registerTransaction(long l, String s)
    {
        RateTable rateTable = dateChooser;
        // the latest rate record up to this date limits the transfers to recalculate
        rateTable.filter.reset();
        rateTable.filter.addColumnCondition(0, new Long(l), 2);
        rateTable.filter.addFieldCondition("Registrator", s, 1);
        rateTable.filter.addFieldCondition("CrossCurr", activeView.getCurrency(), 1);
        Vector vector;
        long l2;

        // l2 is the column 0 value of the last selected rate row, or 0 when there is none. A value
        // of 0 drops the second date bound below.
        if((vector = rateTable.filter.select(0)) == null || vector.isEmpty())
            l2 = 0L;
        else
            l2 = rateTable.rowById((Integer)vector.elementAt(vector.size() - 1)).getLongAt(0);
        RegisterRow registerRow;
        Ledger ledger;
        (ledger = (Ledger)store.tables.getTable("FundsIO")).filter.reset();
        ledger.filter.addColumnCondition(0, new Long(l), 4);
        if(l2 > 0L)
            ledger.filter.addColumnCondition(0, new Long(l2), 3);

        ledger.filter.addFieldCondition("Currency", s, 1);

        if((vector = ledger.filter.select(0)) == null || vector.isEmpty())
            return;
        // recompute each sum from its currency amount at the current rate
        float f = lookupRate(s, l);
        boolean flag = false;
        int j = 0;
        do
        {
            if(j >= vector.size())
                break;

            long l3 = (registerRow =
                (RegisterRow)ledger.rowById((Integer)vector.elementAt(j))).getLong("Sum");
            // The long cast truncates toward zero. CurrSum 3 at rate 1.25 gives 3.75 and stores
            // Sum 3; CurrSum 1500 at rate 0.5 gives 750.
            l2 = (long)(registerRow.getLong("CurrSum") * f);

            // Only rows whose value changes are written back, so a ledger that needs no change
            // raises no dirty flags.
            if(l2 != l3)
            {
                registerRow.setLong("Sum", l2);
                // A failed write ends the pass. Rows already written keep their new Sum, and the
                // dirty flags stay as they were.
                if(!ledger.updateRow(registerRow))
                    return;
                flag = true;
            }
            j++;
        } while(true);
        if(flag)
        {
            dataChanged = true;
            balanceDirty2 = true;
            balanceDirty = true;
            chartDirty = true;
        }
    }

    /**
     * Set by pauseApp and cleared at the end of startApp. While set, startApp skips setup.
     */
    private boolean busy = false;
    private AppDatabase store;
    private boolean autoSave = true;
    /**
     * Nine entries. The home table has one row per entry and decorates rows 2, 5 and 7.
     */
    private static final String accountTypes[] = {
        "Cash", "Bank", "Depo", "Stock", "Bonds", "Funds", "Real Estate", "Own Business", 
        "Debts"
    };
    /**
     * Read once when the class loads, so later changes to Theme.colors do not reach the tables.
     */
    private static final int accentColor = Theme.colors[1];
    private Settings settings;
    private AccountList aimRoot;
    private AccountList aimAccounts;
    private AccountList accountList2;
    private RateTable dateChooser;
    private Ledger assetTable2;
    private Account currentAccount;
    private RegisterRow activeIO;
    private Account defaultAim;
    private Account activeView;
    private boolean editing;
    private boolean loaded = false;
    private boolean saving = false;
    private boolean balanceDirty2;
    private boolean chartDirty;
    private boolean dataChanged;
    private boolean balanceDirty;
    private double estimatedSeries[][];
    private int selectedIndex = -1;
    private Date startDate;
    private Thread worker;
    /**
     * 0 before start. startApp sets 6 (existing store), 5 (new store) or 7 (store could not be
     * opened).
     */
    private int mode = 0;
    private ItemSpec blankItem;
    public Display display;
    private Alert alert;
    private Displayable currentScreen;
    private Item focusItem;
    private Screen accountsPage;
    private Form detailForm;
    private Form aboutForm;
    private Form backupForm;
    private ChoiceGroup periodChoice;
    private ChoiceGroup regionChoice;
    private ChoiceGroup currencyChoice;
    private ChoiceGroup typeChoice2;
    private ChoiceGroup sortChoice;
    private ChoiceGroup categoryChoice;
    private StringItem summaryItem;
    private DateField dateField2;
    private TextField amountField3;
    private Form chartForm;
    private StringItem infoLabel;
    private StringItem errorLabel;
    private TextField nameField;
    private TextField closingField;
    private Form helpScreenForm;
    private TextField labelField;
    private TextField amountField2;
    private Screen chartView;
    private Screen accountScreen;
    private Screen indexForm;
    private Screen accountEdit;
    private Screen aimMenu;
    private Screen aimsMenu;
    private Screen categoryMenu;
    private Screen aboutScreen;
    private Screen assetsMenu;
    private Screen assetForm2;
    private Screen backupScreen;
    private TableItem graph;
    private TableItem categoryList;
    private TableItem assetSelector;
    private TableItem assetGroup;
    private TableItem backupList;
    private TextField amountField4;
    private DateField dateField3;
    private Form aimForm;
    private TextField quantityField2;
    private ChoiceGroup detailChoice;
    private DateField dateToField;
    private DateField beginDate;
    private StringItem aimLabel;
    private Form nameForm;
    private TextField fileNameField;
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
    private Command editCommand2;
    private Command clearCommand;
    private Command exitCommand;
    private Command categoryCommand;
    private Command copyCommand3;
    private Command previewCommand;
    private Command editCommand3;
    private Command applyCommand4;
    private Command applyCommand;
    private Command discardCommand;
}

/*
 * Runs the login or first-time setup for a HomeMIDlet off the UI thread. It checks the password,
 * pads it into a key, and stores or verifies that key. It then opens the data store through a
 * chain of guarded steps while advancing a progress gauge. On success it wires the store's
 * reference sets, settings and date into the midlet, then shows the main menu. The editing flag is
 * held true throughout. Any failure removes the gauge and restores the login command so the user
 * can retry.
 */
package unnamed;

import Home.HomeMIDlet;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;

public final class StartupTask implements Runnable {
	private final HomeMIDlet midlet;

	// Constructor
	public StartupTask(HomeMIDlet midlet) {
		this.midlet = midlet;
	}

	public final void run() {
		StringBuffer cryptKey;
		HomeMIDlet.setEditing(this.midlet, true);
		Gauge progressBar = null;
		int gaugeIndex = -1;
		try {
			// In mode 5 the password must match its repeat field, and the key is stored rather
			// than only checked.
			if (HomeMIDlet.getMode(this.midlet) == 5
					&& !HomeMIDlet.getPasswordField(this.midlet).getString().equals(
							HomeMIDlet.getRepeatPasswordField(this.midlet).getString())) {
				HomeMIDlet.getRepeatPrompt(this.midlet).setText(
						LocaleFormat.getDayLabel(168));
				return;
			} else if (HomeMIDlet.getMode(this.midlet) == 5)
				HomeMIDlet.getRepeatPrompt(this.midlet).setText(
						LocaleFormat.getDayLabel(167));
			cryptKey = new StringBuffer(HomeMIDlet.getPasswordField(this.midlet)
					.getString());
			// Keys shorter than eight characters are filled from the fixed string starting at the
			// same position. A three-character key gains five characters and ends up at length 8.
			if (cryptKey.length() < 8)
				cryptKey.append("12345679".substring(cryptKey.length()));

			HomeMIDlet.getPasswordPrompt(this.midlet).setText(
					LocaleFormat.getDayLabel(HomeMIDlet.getMode(this.midlet) == 5 ? 126
							: 130));
			if (HomeMIDlet.getMode(this.midlet) == 5
					&& !HomeMIDlet.getDataStore(this.midlet).storeCryptKey(
							cryptKey.toString())) {
				HomeMIDlet.getPasswordPrompt(this.midlet).setText(
						LocaleFormat.getDayLabel(129));
				return;
			}
			// This check runs in every mode, so a key stored just above is also read back and
			// verified.
			if (!HomeMIDlet.getDataStore(this.midlet).checkCryptKey(cryptKey.toString())) {
				HomeMIDlet.getPasswordPrompt(this.midlet).setText(
						LocaleFormat.getDayLabel(129));
				return;
			}
			// Deletes every form item after the first two. It works from the end so the remaining
			// indexes stay valid.
			for (int i = HomeMIDlet.getPasswordForm(this.midlet).size() - 1; i > 1; i--)
				HomeMIDlet.getPasswordForm(this.midlet).delete(i);
			// A non-interactive gauge with a maximum of 24, advanced by the incrementGauge calls.
			progressBar = new Gauge("", false, 24, 0);
			gaugeIndex = HomeMIDlet.getPasswordForm(this.midlet).append(progressBar);
			// Removing login prevents a second submission while this task runs, and yield lets the
			// UI show the gauge.
			HomeMIDlet.getPasswordForm(this.midlet).removeCommand(HomeMIDlet.getLoginCommand(this.midlet));
			Thread.yield();

			if (HomeMIDlet.getMode(this.midlet) == 5) {
				String selectedRegion = LocaleFormat.regionCodes[HomeMIDlet
						.getRegionChoice(this.midlet).getSelectedIndex()];
				// The locale is reloaded and the forms refreshed only when the chosen region
				// differs from the stored one.
				if (!selectedRegion
						.equals(HomeMIDlet.getDataStore(this.midlet)
								.getString("Region"))) {
					HomeMIDlet.getDataStore(this.midlet).setString("Region",
							selectedRegion);
					LocaleFormat.load(selectedRegion, HomeMIDlet.getDataStore(
							this.midlet), false);
					HomeMIDlet.refreshForms(this.midlet);
				}
			}

			// A one-element array so getSelectedFlags can fill it. Outside mode 5 it stays false.
			boolean[] demoFlag = new boolean[] { false };
			if (HomeMIDlet.getMode(this.midlet) == 5)
				HomeMIDlet.getDemoDataChoice(this.midlet)
						.getSelectedFlags(demoFlag);

			// Open the data store, creating the default rows where missing
			AppDatabase dataStore = HomeMIDlet.getDataStore(this.midlet);
			String key = cryptKey.toString();
			int[] stopFlags = HomeMIDlet.getStopFlags(this.midlet);
			// The data store's steps advance this gauge and consult these stop flags.
			dataStore.progressGauge = progressBar;
			dataStore.stopFlags = stopFlags;
			boolean opened;
			// A store already marked valid counts as opened and skips the chain. Otherwise valid
			// stays true while the steps run. Each step is guarded by isClear(), and any false
			// result leaves opened false.
			if (!dataStore.valid) {
				dataStore.valid = true;
				opened = false;
				if (dataStore.isClear() && dataStore.checkCryptKey(key)
						&& dataStore.isClear() && dataStore.openTables()) {
					dataStore.incrementGauge();
					dataStore.root = new DatabaseRoot(dataStore.recordStore,
							dataStore, dataStore.getInt("MDId"),
							dataStore.getString("MDParams"));
					// An empty root has its schema defined before its children are opened.
					if (dataStore.root.size() != 0
							|| dataStore.root.defineSchema()) {
						dataStore.incrementGauge();
						if (dataStore.isClear()
								&& dataStore.root.openChildren(dataStore.stopFlags)) {
							// Once the store is marked empty it stays empty, even if the root
							// reports stores with data.
							dataStore.empty = dataStore.empty
									|| dataStore.root.allStoresEmpty();
							dataStore.loadRegCalcBound();
							if (dataStore.isClear() && dataStore.finishCalc()) {
								dataStore.incrementGauge();
								if (dataStore.isClear()) {
									boolean posted;
									// PostState 1 counts as posted. Otherwise the record keyed by
									// PostID decides. A missing record is treated as posted, and
									// PostState is set to 1.
									if (dataStore.getInt("PostState") == 1) {
										posted = true;
									} else {
										DocumentRecord postRecord = (DocumentRecord) dataStore.root
												.findRowByKey(dataStore.getString("PostID"));
										if (postRecord == null) {
											dataStore.setInt("PostState", 1);
											posted = true;
										} else {
											posted = postRecord.isPosted();
										}
									}
									if (posted) {
										dataStore.incrementGauge();
										if (dataStore.isClear()) {
											boolean tablesReady = false;
											ReferenceSet indexes = (ReferenceSet) dataStore.root
													.findChildByName("Indexes");
											// Saves six unit types with codes 1 to 6 into Indexes.
											// The && chain stops at the first failed save.
											if (indexes != null
													&& AppDatabase.saveUnitType(indexes, LocaleFormat.getDayLabel(44), "%", (short) 1)
													&& AppDatabase.saveUnitType(indexes, LocaleFormat.getDayLabel(45), LocaleFormat.currencySymbol, (short) 2)
													&& AppDatabase.saveUnitType(indexes, LocaleFormat.getDayLabel(46), "%", (short) 3)
													&& AppDatabase.saveUnitType(indexes, LocaleFormat.getDayLabel(47), LocaleFormat.getDayLabel(48), (short) 4)
													&& AppDatabase.saveUnitType(indexes, LocaleFormat.getDayLabel(68), LocaleFormat.currencySymbol, (short) 5)
													&& AppDatabase.saveUnitType(indexes, LocaleFormat.getDayLabel(14), "", (short) 6)) {
												ReferenceSet aims = (ReferenceSet) dataStore.root
														.findChildByName("Aims");
												if (aims != null) {
													String defaultAimName = LocaleFormat.getDayLabel(56);
													RowFilter aimQuery = new RowFilter(aims);
													aimQuery.clear();
													aimQuery.addNamedCondition("Default", new Integer(1), 1);
													Vector defaultAims = aimQuery.select(0);
													boolean hasDefaultAim;
													// A default aim is created only when the query finds
													// none, and the result of saving it decides whether
													// setup continues.
													if (defaultAims != null && defaultAims.size() > 0) {
														hasDefaultAim = true;
													} else {
														ReferenceRecord aimRow = (ReferenceRecord) aims.newRow();
														aimRow.setValue("Name", defaultAimName);
														aimRow.setInt("Default", 1);
														hasDefaultAim = aimRow.save();
													}
													if (hasDefaultAim) {
														ReferenceSet stock = (ReferenceSet) dataStore.root
																.findChildByName("Stock");
														if (stock != null) {
															String fundsName = LocaleFormat.getDayLabel(190);
															RowFilter stockQuery = new RowFilter(stock);
															stockQuery.clear();
															stockQuery.addNamedCondition("Currency", "FundsIO", 1);
															Vector funds = stockQuery.select(0);
															boolean hasFunds;
															// Likewise, a Stock row with Currency "FundsIO" is
															// created only if none exists.
															if (funds != null && funds.size() > 0) {
																hasFunds = true;
															} else {
																ReferenceRecord stockRow = (ReferenceRecord) stock.newRow();
																stockRow.setValue("Name", fundsName);
																stockRow.setValue("Currency", "FundsIO");
																hasFunds = stockRow.save();
															}
															tablesReady = hasFunds;
														}
													}
												}
											}
											if (tablesReady) {
												dataStore.incrementGauge();
												// Seed data is written only into an empty store.
												// Then valid is cleared and the upgrade runs from
												// the stored MDStep.
												if (!dataStore.empty
														|| dataStore.isClear() && dataStore.seedData(false)) {
													dataStore.incrementGauge();
													dataStore.valid = false;
													opened = dataStore.isClear()
															&& dataStore.upgrade(dataStore.getInt("MDStep"));
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				opened = true;
			}
			// From here, valid holds the outcome of the whole open chain.
			dataStore.valid = opened;
			// Opening failed, so the gauge is removed, message 151 is shown and the login command
			// is restored.
			if (!dataStore.valid) {
				HomeMIDlet.getPasswordForm(this.midlet).delete(gaugeIndex);
				HomeMIDlet.getPasswordPrompt(this.midlet).setText(
						LocaleFormat.getDayLabel(151));
				HomeMIDlet.getPasswordForm(this.midlet).addCommand(HomeMIDlet.getLoginCommand(this.midlet));
				return;
			}

			// After a successful open, mode 5 saves the region and reloads the locale, this time
			// passing true.
			if (HomeMIDlet.getMode(this.midlet) == 5) {
				String selectedRegion = LocaleFormat.regionCodes[HomeMIDlet
						.getRegionChoice(this.midlet)
						.getSelectedIndex()];
				HomeMIDlet.getDataStore(this.midlet).setString("Region",
						selectedRegion);
				LocaleFormat.load(selectedRegion, HomeMIDlet
						.getDataStore(this.midlet), true);
			}
			if (demoFlag[0]) {
				HomeMIDlet.getDataStore(this.midlet).seedData(true);
			}
			HomeMIDlet.getDataStore(this.midlet).setString("Log", "");
			String storedSign = HomeMIDlet.getDataStore(
					this.midlet).getString("CurSign");
			// A blank stored currency sign is filled from the locale. A non-blank one replaces the
			// locale's symbol instead.
			if (storedSign == null || storedSign.equals("")) {
				HomeMIDlet.getDataStore(this.midlet).setString("CurSign",
						LocaleFormat.currencySymbol);
			} else {
				LocaleFormat.currencySymbol = storedSign;
			}
			TableItem.softKeyReserve = HomeMIDlet.getDataStore(
					this.midlet).getInt("NarrowScreen") != 0;
			HomeMIDlet.getMainMenuTable(this.midlet).setStyle(
					HomeMIDlet.getDataStore(this.midlet));
			HomeMIDlet
					.setFocusedItem(this.midlet, HomeMIDlet
							.getPasswordPrompt(this.midlet));
			// Each reference set is looked up by name on the root and sorted by Name.
			HomeMIDlet
					.setIndexSet(this.midlet, (ReferenceSet) HomeMIDlet
							.getDataStore(this.midlet).root
							.findChildByName("Indexes"));
			HomeMIDlet.getIndexSet(this.midlet).sortBy("Name",
					true);
			HomeMIDlet.getDataStore(this.midlet).incrementGauge();
			HomeMIDlet.setAimSet(this.midlet, (ReferenceSet) HomeMIDlet
							.getDataStore(this.midlet).root
							.findChildByName("Aims"));
			HomeMIDlet.getAimSet(this.midlet).sortBy("Name",
					true);
			HomeMIDlet
							.setCurrencySet(this.midlet,
									(ReferenceSet) HomeMIDlet
											.getDataStore(
													this.midlet).root
											.findChildByName("Currency"));
			HomeMIDlet.getCurrencySet(this.midlet).sortBy("Name",
					true);
			HomeMIDlet
					.setBaseCurrency(this.midlet, HomeMIDlet
							.getDataStore(this.midlet).root
							.findRowByKey(HomeMIDlet.getDataStore(
									this.midlet).getString(
									"Currency")));
			// Stores "?" as the key when the stored base currency is not found.
			HomeMIDlet
					.setBaseCurrencyKey(this.midlet, HomeMIDlet
							.getBaseCurrency(this.midlet) == null ? "?"
							: HomeMIDlet.getBaseCurrency(this.midlet)
									.keyString());
			HomeMIDlet
							.setRateRegister(this.midlet,
									(RateTable) HomeMIDlet
											.getDataStore(
													this.midlet).root
											.findChildByName("Rates"));
			HomeMIDlet
							.setAssetRegister(this.midlet,
									(RateTable) HomeMIDlet
											.getDataStore(
													this.midlet).root
											.findChildByName("Assets"));
			HomeMIDlet.getDataStore(this.midlet).incrementGauge();
			// The innermost setter receives true, and each setter's result is passed as the value
			// to the next one out.
			HomeMIDlet.setCurrenciesDirty(this.midlet,
					HomeMIDlet.setCategoryTotalsDirty(this.midlet,
					HomeMIDlet.setIndexesDirty(this.midlet,
					HomeMIDlet.setAssetHistoryDirty(this.midlet,
					HomeMIDlet.setAimPlanDirty(this.midlet,
					HomeMIDlet.setBalanceTotalDirty(this.midlet, true))))));
			HomeMIDlet.setCurrentDate(this.midlet, new Date());
			// Replaces the current date with the start of the same day.
			HomeMIDlet.setCurrentDate(this.midlet, new Date(LocaleFormat
					.startOfDay(HomeMIDlet.getCurrentDate(
							this.midlet).getTime())));
			HomeMIDlet.getPasswordPrompt(this.midlet).setText(
					LocaleFormat.getDayLabel(132));
			HomeMIDlet.findDefaultAim(this.midlet);
			HomeMIDlet.refreshMainForm(this.midlet);
			HomeMIDlet.refreshSummary(this.midlet);
			HomeMIDlet.getDataStore(this.midlet).incrementGauge();
			// A gauge that has not reached its maximum only prints the value it did reach.
			if (progressBar.getValue() != progressBar
					.getMaxValue())
				System.out.println("Guage: "
						+ progressBar.getValue());
			HomeMIDlet.setAlert(this.midlet, (Alert) null);
			String regc = HomeMIDlet.getDataStore(this.midlet).getString(
					"regc");
			// A user key that fails verification adds the register command and starts the
			// trial-date check.
			boolean valid = HomeMIDlet.getDataStore(this.midlet)
					.verifyUserKey(regc);
			if (!valid)
				HomeMIDlet.getMainMenu(this.midlet).addCommand(
						HomeMIDlet.getRegisterCommand(this.midlet));
			if (!valid) {
				String regData = HomeMIDlet.getDataStore(
						this.midlet).getString("HB");
				// Here valid is false, so 30 days are added to the stored HB time in milliseconds.
				long regTime = Long.parseLong(regData) + LocaleFormat.dayMillis
						* (valid ? 0 : 30);
				LocaleFormat.calendar.setTime(new Date(regTime));
				// Fields 1, 2 and 5 are the year, month and day of month. The comparison is by
				// calendar date only.
				int regY = LocaleFormat.calendar.get(1);
				int regM = LocaleFormat.calendar.get(2);
				int regD = LocaleFormat.calendar.get(5);
				LocaleFormat.calendar.setTime(new Date());
				int y = LocaleFormat.calendar.get(1);
				int m = LocaleFormat.calendar.get(2);
				int d = LocaleFormat.calendar.get(5);
				// The alert is shown for 3000 ms only once today is past the end date. If HB marks
				// day D, that means from day D+31.
				if (y > regY
						|| y == regY
						&& (m > regM || m == regM && d > regD)) {
					HomeMIDlet
							.setAlert(
									this.midlet,
									new Alert(
											"Trial version",
											"Please, visit www.store.example to purchase",
											null,
											AlertType.WARNING));
					HomeMIDlet.getAlert(this.midlet).setTimeout(3000);
				}
			}
			HomeMIDlet.setFocusedItem(this.midlet, HomeMIDlet.getMainMenuTable(this.midlet));

			// The main menu is shown, and the password form, prompt and field are then cleared.
			HomeMIDlet.showAlert(this.midlet, null, HomeMIDlet.getMainMenu(this.midlet));
			HomeMIDlet.clearPasswordForm(this.midlet, null);
			HomeMIDlet.clearPasswordPrompt(this.midlet, null);
			HomeMIDlet.clearPasswordField(this.midlet, null);
		} catch (Exception e) {
			// As on a failed open: the store is no longer marked opened, the gauge is removed and the
			// edit command comes back so the user can retry.
			HomeMIDlet.getDataStore(this.midlet).valid = false;
			// gaugeIndex is non-negative only after the gauge was appended, so a failure before
			// that point deletes nothing.
			if (gaugeIndex >= 0)
				HomeMIDlet.getPasswordForm(this.midlet).delete(gaugeIndex);
			HomeMIDlet.getPasswordPrompt(this.midlet).setText(
					LocaleFormat.getDayLabel(151));
			HomeMIDlet.getPasswordForm(this.midlet).addCommand(HomeMIDlet.getLoginCommand(this.midlet));
		} finally {
			// This also runs on the early returns, so editing is always cleared.
			HomeMIDlet.setEditing(this.midlet, false);
		}
	}
}

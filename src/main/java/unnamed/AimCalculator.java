/*
 * Projects savings-aim plans and summarizes asset history from the app database tables.
 * computeAimPlan takes the AimSetup rows for one aim name and cuts their span into periods of the
 * kind set by AimStep. For each period it plans an amount that moves from the current Assets total
 * toward the aim's target, with payments shaped by the rates loadRates reads from the IsSystem 1
 * index. rateAt walks those rates with the static rateCursor, so the cursor must be reset to -1
 * before each forward scan. computeAssetHistory replays Assets, FundsIO and IndexValue rows in
 * date order, one column per period, totals asset groups, flags suggested moves, then keeps only
 * marked columns.
 */
package unnamed;

import java.util.Vector;

public final class AimCalculator {

   /**
    * Returns the values of the first index whose IsSystem is 1 as rows of [date, rate] in
    * ascending date order, or null when no such index exists or it has no values; rateAt and
    * computeAimPlan rely on that order.
    */
   private static float[][] loadRates(AppDatabase db) {
      ReferenceSet indexes = (ReferenceSet)db.root.findChildByName("Indexes");
      RowFilter filter = new RowFilter(indexes);
      filter.addNamedCondition("IsSystem", new Short((short)1), 1);
      Vector matchIds;
      if ((matchIds = filter.select(1)) != null && matchIds.size() != 0) {
         ReferenceRecord indexRecord;
         // Only the first matching id is used, even if several indexes carry the flag.
         if ((indexRecord = (ReferenceRecord)indexes.rowById((Integer)matchIds.elementAt(0))) == null) {
            return null;
         } else {
            RateTable rates;
            (rates = (RateTable)db.root.findChildByName("IndexValue")).sortBy(0, true);
            rates.filter.addNamedCondition("Index", indexRecord.keyString(), 1);
            Vector rateIds;
            if ((rateIds = rates.filter.select(0)) != null && rateIds.size() != 0) {
               float[][] table = new float[rateIds.size()][2];

               for(int i = 0; i < rateIds.size(); ++i) {
                  RecordRow row = (RegisterRow)rates.rowById((Integer)rateIds.elementAt(i));
                  // Column 0 holds the date that rateAt compares, column 1 the Sum that
                  // computeAimPlan uses as a percent rate.
                  table[i][0] = (float)row.getLongAt(0);
                  table[i][1] = row.getFloat("Sum");
               }

               return table;
            } else {
               return null;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Index of the last rate row already passed, shared by every rateAt call; -1 means none yet.
    * computeAimPlan resets it before planning and again after precomputing a type 1 target, since
    * each scan must start from the earliest rate.
    */
   private static int rateCursor;

   // Advances the shared cursor to the last rate dated on or before the given date.
   private static float rateAt(float[][] rates, long date, float current) {
      // With no table, at the last row, or when the next row is dated after date, current comes
      // back unchanged, so callers pass their previous rate to keep it. Example: rows dated 10,
      // 20, 30, cursor -1, date 25: the cursor stops at 1 and the rate of row 20 is returned; a
      // later call with date 27 returns current. Dates must not go backward between resets.
      if (rates != null && AimCalculator.rateCursor < rates.length - 1 && rates[AimCalculator.rateCursor + 1][0] <= date) {
         while(AimCalculator.rateCursor < rates.length - 1 && rates[AimCalculator.rateCursor + 1][0] <= date) {
            ++AimCalculator.rateCursor;
         }

         return rates[AimCalculator.rateCursor][1];
      } else {
         return current;
      }
   }

   /**
    * Returns plan[0] as dates and plan[1] as amounts: column 0 is the first aim's start with its
    * actual assets, each later column the day after a period end with the amount planned by then.
    * Returns null when AimSetup is missing, the name has no setup rows, no period fits, or a setup
    * row has a Target other than 0, 1 or 2.
    */
   public static double[][] computeAimPlan(AppDatabase db, long fromDate, long toDate, String name) {
      ((RateTable)db.root.findChildByName("Assets")).sortBy(0, false);
      RecordTable aimSetup;
      if ((aimSetup = (RegisterSet)db.root.findChildByName("AimSetup")) == null) {
         return null;
      } else {
         // Setup rows come out in Date order, so the first selected row is the earliest aim and
         // the last row's DateTo bounds the plan.
         aimSetup.sortBy("Date", true);
         RowFilter filter = new RowFilter(aimSetup);
         if (0L > 0L) {
            filter.addNamedCondition("Date", new Long(0L), 3);
         }
         filter.addNamedCondition("Aim", name, 1);
         Vector setupRows;
         if ((setupRows = filter.select(0)) != null && setupRows.size() != 0) {
            if (0L > 0L) {
               boolean stop = false;

               for(int i = setupRows.size() - 1; i >= 0; --i) {
                  if (stop) {
                     setupRows.removeElementAt(i);
                  } else {
                     stop = ((DocumentRecord)aimSetup.rowById((Integer)setupRows.elementAt(i))).getLong("Date") <= 0L;
                  }
               }
            }

            if (setupRows.size() == 0) {
               return null;
            } else {
               // AimStep picks the period kind passed to every LocaleFormat period helper below.
               int aimPeriod = db.getInt("AimStep");
               if (0L == 0L) {
                  toDate = ((DocumentRecord)aimSetup.rowById((Integer)setupRows.elementAt(setupRows.size() - 1))).getLong("DateTo");
               }

               // When toDate is itself a period start the plan ends at toDate minus 2, otherwise
               // one before the end of toDate's period; both loops below run while a period end is
               // below planEnd.
               long planEnd = toDate == LocaleFormat.getPeriodStart(toDate, aimPeriod) ? toDate - 2L : LocaleFormat.getPeriodEnd(toDate, aimPeriod) - 1L;
               RecordRow nextAim = (DocumentRecord)aimSetup.rowById((Integer)setupRows.elementAt(0));
               long startDate = nextAim.getLong("Date");
               // One before the start of the first aim's period, so the first step in each loop
               // opens exactly on that period start.
               long periodEnd = LocaleFormat.getPeriodStart(startDate, aimPeriod) - 1L;
               int periodCount = 0;

               long counter;
               // Counts whole periods up to planEnd; this gives the number of plan columns
               // after the leading one.
               for(counter = periodEnd; counter < planEnd; ++periodCount) {
                  counter = LocaleFormat.getPeriodEnd(counter + 1L, aimPeriod);
               }

               if (periodCount == 0) {
                  return null;
               } else {
                  // One column per counted period plus column 0 for the starting point; a later
                  // aim reuses an existing column rather than adding one, so the count matches.
                  double[][] plan = new double[2][periodCount + 1];
                  int column = 0;
                  // -1 makes the first pass open the first aim whatever its Date.
                  int setupIndex = -1;
                  long startAssets = 0L;
                  long plannedAmount = 0L;
                  long targetAmount = 0L;
                  long periodsLeft = 0L;
                  long targetValue = 0L;
                  long recomputeAfter = 0L;
                  long aimEnd = 0L;
                  int targetType = 0;
                  int step = 0;
                  // With no rate table rateAt keeps returning 0, so payments fall back to even
                  // spreading.
                  float[][] rates = loadRates(db);
                  float rate = 0.0F;
                  float lastRate = 0.0F;
                  AimCalculator.rateCursor = -1;
                  double growth = 0.0D;
                  double payment = 0.0D;

                  while(periodEnd < planEnd) {
                     long periodFrom = periodEnd + 1L;
                     periodEnd = LocaleFormat.getPeriodEnd(periodFrom, aimPeriod);
                     // A new aim opens on the first pass, or when a period starts on or after the
                     // next setup row's Date; once the last row is open nextAim is null and no
                     // further aim opens.
                     boolean newAim = setupIndex == -1 || nextAim != null && periodFrom >= nextAim.getLong("Date");

                     if (newAim) {
                        ++setupIndex;
                        RecordRow aimEntry = nextAim;
                        // aimEnd is clipped so an aim's periods stop at the plan's end.
                        if ((aimEnd = nextAim.getLong("DateTo")) > planEnd) {
                           aimEnd = planEnd;
                        }

                        nextAim = setupIndex == setupRows.size() - 1
                           ? null : (DocumentRecord)aimSetup.rowById((Integer)setupRows.elementAt(setupIndex + 1));
                        RateTable snapshot;
                        (snapshot = (RateTable)db.root.findChildByName("Assets")).filter.clear();
                        snapshot.filter.addCondition(0, new Long(periodFrom), 5);
                        snapshot.filter.addKeyName("Asset");
                        startAssets = snapshot.getTotal("Sum");
                        // For a later aim, column still points at the previous period's column,
                        // whose date is already periodFrom, so this replaces that planned amount
                        // with actual assets instead of adding a column.
                        plan[0][column] = periodFrom;
                        plan[1][column] = startAssets;
                        // Target 0 aims at the fixed Sum, 1 at Sum grown by the rates up to
                        // aimEnd, 2 at Sum percent above the starting assets; any other type
                        // aborts the plan.
                        targetType = aimEntry.getInt("Target");
                        plannedAmount = startAssets;
                        targetAmount = targetValue = aimEntry.getLong("Sum");
                        step = 0;
                        growth = 0.0D;
                        payment = 0.0D;
                        // Set just before periodFrom so the recompute check below fires in this
                        // aim's first period.
                        recomputeAfter = periodFrom - 1L;
                        if (targetType == 0) {
                           // Periods left in the aim, counting the span plus 2 in whole period
                           // lengths; a span of 58 with length 30 gives (58 + 2) / 30 = 2.
                           periodsLeft = (aimEnd - periodFrom + 2L) / LocaleFormat.getPeriodLength(aimPeriod);
                        } else if (targetType == 1) {
                           // Accrue interest period by period, compounding once every 12 steps.
                           double base = targetAmount;
                           double accrued = targetAmount;
                           long month = 1L;
                           long stepEnd = periodFrom - 1L;

                           while(stepEnd < aimEnd) {
                              long stepStart = stepEnd + 1L;
                              stepEnd = LocaleFormat.getPeriodEnd(stepStart, aimPeriod);
                              // base stays fixed for 12 steps, so interest is simple within a
                              // block and compounds when a block ends; rate 6 on base 1000 adds
                              // 1000 * 6 / 1200 = 5 per step.
                              if (month > 12L) {
                                 base = accrued;
                                 month = 1L;
                              }

                              rate = rateAt(rates, stepStart, rate);
                              accrued += base * rate / 1200.0D;
                              ++month;
                           }

                           targetAmount = (long)accrued;
                           periodsLeft = (aimEnd - periodFrom + 2L) / LocaleFormat.getPeriodLength(aimPeriod);
                           // The scan above moved the cursor up to aimEnd; rate and cursor are
                           // reset so the main loop reads rates again from the first row.
                           rate = 0.0F;
                           AimCalculator.rateCursor = -1;
                        } else {
                           if (targetType != 2) {
                              return null;
                           }

                           // Sum is a percent here: 10000 in assets with Sum 5 gives a target of
                           // 10500, to be reached over a fixed 12 periods.
                           targetAmount = (long)((float)startAssets * (1.0F + (float)targetValue / 100.0F));
                           periodsLeft = 12L;
                        }
                     }

                     // Payments are recomputed when the rate at periodFrom differs from the one
                     // last used, or once periodFrom passes a year after the last recompute.
                     if ((rate = rateAt(rates, periodFrom, rate)) != lastRate || periodFrom > recomputeAfter) {
                        if (targetType == 2) {
                           // Type 2 rebases on the amount planned so far, so each recompute adds
                           // the percent again on top of the plan.
                           targetAmount = (long)((float)plannedAmount * (1.0F + (float)targetValue / 100.0F));
                        } else {
                           periodsLeft = (aimEnd - periodFrom + 2L) / LocaleFormat.getPeriodLength(aimPeriod);
                        }

                        // Reset so the first step after a recompute adds payment without growth.
                        step = 0;
                        long amountDiff = targetAmount - plannedAmount;
                        // Per-period growth factor: rate 12 with 12 periods left gives 1 + 12 / 12
                        // / 100 = 1.01; with no period left it is 1.
                        growth = periodsLeft == 0L ? 1.0D : 1.0D + (double)rate / periodsLeft / 100.0D;
                        // Without a rate the gap is spread evenly: 1200 over 12 periods gives 100
                        // each, and with no period left it is paid at once. Otherwise this is the
                        // first term of a geometric series, growing by growth each step, whose sum
                        // is the gap.
                        payment = rate == 0.0F
                           ? amountDiff / Math.max(periodsLeft, 1L) : amountDiff * (1.0D - growth) / (1.0D - LocaleFormat.power(growth, periodsLeft));
                        lastRate = rate;
                        // The next forced recompute comes one LocaleFormat.yearMillis later.
                        recomputeAfter = periodFrom + LocaleFormat.yearMillis;
                     }

                     ++step;
                     // On the last counted step, when the period reaches aimEnd directly or once
                     // the end of that day passes it, the plan lands exactly on the target,
                     // absorbing rounding from truncated payments.
                     if (step == periodsLeft && (periodEnd >= aimEnd || LocaleFormat.endOfDay(periodEnd) + 1L >= aimEnd)) {
                        plannedAmount = targetAmount;
                     } else if (periodEnd < aimEnd) {
                        // Payments run payment, payment * growth, payment * growth^2 and so on:
                        // 100 at growth 1.01 gives 100, 101, 102.01. Only the addition is
                        // truncated to a whole amount; payment keeps its fraction.
                        payment *= step == 1 ? 1.0D : growth;
                        plannedAmount += (long)payment;
                     }

                     // The plan is clamped so it does not pass the target in whichever direction
                     // it moves from startAssets.
                     if (targetAmount > startAssets && plannedAmount > targetAmount || targetAmount < startAssets && plannedAmount < targetAmount) {
                        plannedAmount = targetAmount;
                     }

                     // column advances before the write; the date stored is one past periodEnd.
                     plan[0][++column] = (double)(periodEnd + 1L);
                     plan[1][column] = (double)plannedAmount;
                  }

                  return plan;
               }
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Adds the entries of the parallel sums list whose name contains prefix anywhere, not only at
    * the start; an empty prefix matches every name and gives the grand total.
    */
   private static long sumMatching(String prefix, Vector names, Vector sums) {
      long total = 0L;

      for(int i = 0; i < names.size(); ++i) {
         total += ((String)names.elementAt(i)).indexOf(prefix) == -1 ? 0L : ((Long)sums.elementAt(i)).longValue();
      }

      return total;
   }

   /**
    * Returns [values, indexLevels, notes] with one column per kept period, or null when Assets is
    * missing or has fewer than 2 rows. values rows: 0 and 1 period start and end, 2 total assets,
    * 3 cash plus bank, 4 Depo, 5 Stock, 6 the rest, 7 running total of 8, 8 the sum of 9 and 10, 9
    * negated deposit interest, 10 stock change, 11 total less 7, 12 lowest cash plus bank, 13 to
    * 15 groups after suggested moves, 16 FundsIO flow, 17 keep mark.
    */
   public static Vector computeAssetHistory(AppDatabase db, long fromDate, long toDate, String name) {
      int aimPeriod = db.getInt("AimStep");
      RecordTable assets;
      if ((assets = (RateTable)db.root.findChildByName("Assets")) != null && assets.size() >= 2) {
         assets.sortBy(0, true);
         // Periods start at the one holding the earliest asset date, Assets having just been
         // sorted ascending on column 0.
         long firstDate = 0L == 0L ? assets.rowAt(0).getLongAt(0) : 0L;
         long periodTo = LocaleFormat.getPeriodStart(firstDate, aimPeriod) - 1L;
         // A toDate of 0 means running to the last asset date; the end is then moved up to the
         // next period start unless it already is one.
         long lastDate = toDate == 0L ? assets.rowAt(assets.size() - 1).getLongAt(0) : toDate;
         long endDate;
         if ((endDate = LocaleFormat.startOfDay(lastDate)) != LocaleFormat.getPeriodStart(endDate, aimPeriod)) {
            endDate = LocaleFormat.getPeriodEnd(endDate, aimPeriod) + 1L;
         }

         RecordTable funds;
         if ((funds = (RateTable)db.root.findChildByName("FundsIO")) != null && funds.size() > 1) {
            funds.sortBy(0, true);
         }

         int columns = 0;
         long counter = periodTo;

         // Counts periods from the first through the one starting at endDate; the main loop steps
         // the same way, so it fills exactly that many columns. If endDate starts the fourth
         // period, columns is 4.
         while(counter <= endDate) {
            counter = LocaleFormat.getPeriodEnd(counter + 1L, aimPeriod);
            columns++;
         }

         if (columns == 0) {
            return null;
         } else {
            long[][] values = new long[18][columns];
            float[][] indexLevels = new float[4][columns];
            String[][] notes = new String[2][columns];
            Vector assetNames = new Vector(10);
            Vector assetSums = new Vector(10);
            RecordTable aimSetup;
            if ((aimSetup = (RegisterSet)db.root.findChildByName("AimSetup")) != null) {
               aimSetup.sortBy("Date", true);
            }

            int aimIndex = -1;
            // Starts past endDate so no period counts as an aim start unless a setup row with this
            // name is found.
            long nextAimDate = endDate + 1L;
            if (aimSetup != null) {
               // Finds the earliest setup row for this name; aimIndex ends at size when none
               // matches.
               for(aimIndex = 0; aimIndex < aimSetup.size(); ++aimIndex) {
                  RecordRow aimRow;
                  if ((aimRow = aimSetup.rowAt(aimIndex)).getString("Aim").equals(name)) {
                     nextAimDate = aimRow.getLong("Date");
                     break;
                  }
               }

               if (aimIndex == aimSetup.size()) {
                  nextAimDate = endDate + 1L;
               }
            }

            int assetIndex = 0;
            int assetCount = assets.size();
            RecordRow assetRow = assets == null ? null : assets.rowAt(0);
            int fundIndex = 0;
            int fundCount = funds == null ? 0 : funds.size();
            RecordRow fundRow = fundCount == 0 ? null : funds.rowAt(0);
            long fundDate = fundRow == null ? 0L : fundRow.getLongAt(0);
            // Group ids as strings; asset names join a group by starting with, or for the totals
            // containing, one of these ids.
            String cashKey = String.valueOf(db.root.getIdByName("Cash"));
            String bankKey = String.valueOf(db.root.getIdByName("Bank"));
            String depoKey = String.valueOf(db.root.getIdByName("Depo"));
            String stockKey = String.valueOf(db.root.getIdByName("Stock"));
            // Keys of the indexes flagged IsSystem 2 to 5; each stays "-" when no index has that
            // flag.
            String reserveIndex = "-";
            String depositRateIndex = "-";
            String stockIndex = "-";
            String thresholdIndex = "-";
            float reserve = 0.0F;
            float depositRate = 0.0F;
            float stockPrice = 0.0F;
            float threshold = 0.0F;
            RecordTable indexes = (ReferenceSet)db.root.findChildByName("Indexes");

            for(int i = 0; i < indexes.size(); ++i) {
               ReferenceRecord indexRecord;
               short systemType;
               // IsSystem 2 to 5 mark the reserve, deposit rate, stock price and threshold
               // indexes; a later index with the same flag replaces an earlier one.
               if ((systemType = (indexRecord = (ReferenceRecord)indexes.rowAt(i)).getShort("IsSystem")) == 2) {
                  reserveIndex = indexRecord.keyString();
               } else if (systemType == 3) {
                  depositRateIndex = indexRecord.keyString();
               } else if (systemType == 4) {
                  stockIndex = indexRecord.keyString();
               } else if (systemType == 5) {
                  thresholdIndex = indexRecord.keyString();
               }
            }

            RecordTable indexValues = (RateTable)db.root.findChildByName("IndexValue");
            int valueIndex = 0;
            int valueCount;
            if ((valueCount = indexValues == null ? 0 : indexValues.size()) > 1) {
               indexValues.sortBy(0, true);
            }

            RecordRow valueRow = valueCount == 0 ? null : indexValues.rowAt(0);
            int column = -1;
            long periodFrom = periodTo;

            while(periodFrom < endDate) {
               periodFrom = periodTo + 1L;
               periodTo = LocaleFormat.getPeriodEnd(periodFrom, aimPeriod);
               ++column;
               values[0][column] = periodFrom;
               values[1][column] = periodTo;
               // Starts from the previous column's cash plus bank total, 0 in the first column,
               // and falls to the lowest total seen while this period's asset rows are applied.
               long minLiquid = column == 0 ? 0L : values[3][column - 1];
               values[16][column] = 0L;

               // FundsIO rows dated before periodFrom are added into row 16; the index only moves
               // forward, so each row counts once, in the first period starting after its date.
               while(funds != null && fundRow != null && fundDate < periodFrom) {
                  values[16][column] += fundRow.getLong("Sum");
                  fundRow = ++fundIndex < fundCount ? funds.rowAt(fundIndex) : null;
                  fundDate = fundRow == null ? 0L : fundRow.getLongAt(0);
               }

               // Asset rows dated up to periodFrom overwrite the stored Sum for their name, so
               // each name keeps its latest balance rather than a running sum.
               while(assetIndex < assetCount && assetRow.getLongAt(0) <= periodFrom) {
                  String assetName = assetRow.getString("Asset");
                  Object sum = assetRow.getObject("Sum");
                  int position;
                  if ((position = assetNames.indexOf(assetName)) == -1) {
                     assetNames.addElement(assetName);
                     assetSums.addElement(sum);
                  } else {
                     assetSums.setElementAt(sum, position);
                  }

                  long liquid;
                  if ((assetName.startsWith(cashKey) || assetName.startsWith(bankKey))
                        && (liquid = sumMatching(cashKey, assetNames, assetSums) + sumMatching(bankKey, assetNames, assetSums)) < minLiquid) {
                     minLiquid = liquid;
                  }

                  // At the end assetRow stays on the last row; the loop condition stops on
                  // assetIndex instead.
                  if (++assetIndex < assetCount) {
                     assetRow = assets.rowAt(assetIndex);
                  }
               }

               values[2][column] = sumMatching("", assetNames, assetSums);
               values[3][column] = sumMatching(cashKey, assetNames, assetSums) + sumMatching(bankKey, assetNames, assetSums);
               values[4][column] = sumMatching(depoKey, assetNames, assetSums);
               values[5][column] = sumMatching(stockKey, assetNames, assetSums);
               values[6][column] = values[2][column] - values[3][column] - values[4][column] - values[5][column];

               // Index values work the same way: each tracked index keeps its latest value up to
               // periodFrom, carried into later periods.
               while(valueIndex < valueCount && valueRow.getLongAt(0) <= periodFrom) {
                  String indexName = valueRow.getString("Index");
                  float value = valueRow.getFloat("Sum");
                  if (indexName.equals(reserveIndex)) {
                     reserve = value;
                  } else if (indexName.equals(depositRateIndex)) {
                     depositRate = value;
                  } else if (indexName.equals(stockIndex)) {
                     stockPrice = value;
                  } else if (indexName.equals(thresholdIndex)) {
                     threshold = value;
                  }

                  if (++valueIndex < valueCount) {
                     valueRow = indexValues.rowAt(valueIndex);
                  }
               }

               indexLevels[1][column] = reserve;
               indexLevels[2][column] = depositRate;
               indexLevels[3][column] = stockPrice;
               // Rows 11 to 15 start as the actual figures; the checks below adjust 13 and 14 by
               // suggested moves.
               values[11][column] = values[2][column];
               values[12][column] = minLiquid;
               values[13][column] = values[4][column];
               values[14][column] = values[5][column];
               values[15][column] = values[6][column];
               // At an aim start the column is kept, the next setup row for this name is looked
               // up, and the move checks are skipped; rows 7 to 10 stay 0 here, so the running
               // total in row 7 starts over from the next column.
               if (periodFrom >= nextAimDate) {
                  if (aimSetup != null) {
                     ++aimIndex;

                     for(; aimIndex < aimSetup.size(); ++aimIndex) {
                        RecordRow aimRow;
                        if ((aimRow = aimSetup.rowAt(aimIndex)).getString("Aim").equals(name)) {
                           nextAimDate = aimRow.getLong("Date");
                           break;
                        }
                     }

                     if (aimIndex == aimSetup.size()) {
                        nextAimDate = endDate + 1L;
                     }
                  }

                  values[17][column] = 1L;
                  continue;
               }

               if (column != 0) {
                  long excess;
                  // Cash beyond the reserve: monthly interest is depositRate * excess / 1200, so
                  // rate 6 on 20000 gives 100. If that reaches threshold the excess counts as
                  // moved to deposits, its interest is stored negated, and this and the previous
                  // column are kept.
                  if (reserve > 0.0F && depositRate > 0.0F && (excess = values[12][column] - (long)reserve) > 0L) {
                     long interest = (long)(depositRate * excess / 1200.0F);
                     if (threshold > 0.0F && interest >= threshold) {
                        values[13][column] += excess;
                        values[9][column] = -interest;
                        notes[0][column] = LocaleFormat.getDayLabel(69) + LocaleFormat.formatNumber(excess, 0);
                        values[17][column - 1] = values[17][column] = 1L;
                     }
                  }

                  long stockChange;
                  // Stock change not explained by price or funds: the previous stock scaled by the
                  // price ratio, plus the period's FundsIO flow, is subtracted from current stock.
                  // 1000 at price 10 becoming 1150 at price 11 with no flow gives 1150 - 1100 =
                  // 50, recorded when beyond threshold in either direction.
                  if (values[5][column - 1] > 0L && indexLevels[3][column - 1] > 0.0F && indexLevels[3][column] > 0.0F
                        && (stockChange = (long)(values[5][column] - values[5][column - 1] * (indexLevels[3][column] / indexLevels[3][column - 1]) - values[16][column])) != 0L
                        && threshold > 0.0F && (stockChange > 0L && stockChange > threshold || stockChange < 0L && stockChange < -threshold)) {
                     values[14][column] = values[5][column] + stockChange;
                     values[10][column] = stockChange;
                     notes[1][column] = LocaleFormat.getDayLabel(stockChange > 0L ? 65 : 66) + LocaleFormat.getDayLabel(67);
                     values[17][column - 1] = values[17][column] = 1L;
                  }

                  // Row 8 sums this column's moves; row 7 carries them forward from column to
                  // column.
                  values[8][column] = values[9][column] + values[10][column];
                  values[7][column] = values[8][column] + values[7][column - 1];
               }
            }

            // Re-runs both checks on the last column with the final index values; unlike the loop
            // it also lowers row 12 by the excess, and marks nothing since the last column is kept
            // anyway.
            if (columns > 1) {
               int last = columns - 1;
               long excess;
               if (reserve > 0.0F && depositRate > 0.0F && (excess = values[12][last] - (long)reserve) > 0L) {
                  long interest = (long)(depositRate * excess / 1200.0F);
                  if (threshold > 0.0F && interest >= threshold) {
                     values[12][last] -= excess;
                     // Set, not added to, as the loop has made the same move in this column.
                     values[13][last] = values[4][last] + excess;
                     values[9][last] = -interest;
                     notes[0][last] = LocaleFormat.getDayLabel(69) + LocaleFormat.formatNumber(excess, 0);
                  }
               }

               long stockChange;
               if (values[5][last - 1] > 0L && indexLevels[3][last - 1] > 0.0F && indexLevels[3][last] > 0.0F
                     && (stockChange = (long)(values[5][last] - values[5][last - 1] * (indexLevels[3][last] / indexLevels[3][last - 1]) - values[16][last])) != 0L
                     && threshold > 0.0F && (stockChange > 0L && stockChange > threshold || stockChange < 0L && stockChange < -threshold)) {
                  values[14][last] = values[5][last] + stockChange;
                  values[10][last] = stockChange;
                  notes[1][last] = LocaleFormat.getDayLabel(stockChange > 0L ? 65 : 66) + LocaleFormat.getDayLabel(67);
               }
            }

            // The first and last columns are kept whatever their marks.
            values[17][0] = 1L;
            values[17][columns - 1] = 1L;

            // Column 0 keeps the plain total copied in the loop.
            for(int i = 1; i < columns; ++i) {
               values[11][i] = values[2][i] - values[7][i];
            }

            int marked = 0;

            for(int i = 0; i < columns; ++i) {
               marked = (int)(marked + values[17][i]);
            }

            // Keep only the marked columns.
            long[][] compact = new long[18][marked];
            // values goes into a new array while indexLevels and notes are compacted in place;
            // target never passes source, and only their first marked columns hold kept data
            // afterward.
            int target = -1;

            for(int source = 0; source < columns; ++source) {
               if (values[17][source] == 1L) {
                  ++target;

                  for(int row = 0; row < 18; ++row) {
                     compact[row][target] = values[row][source];
                  }

                  for(int row = 0; row < 4; ++row) {
                     indexLevels[row][target] = indexLevels[row][source];
                  }

                  for(int row = 0; row < 2; ++row) {
                     notes[row][target] = notes[row][source];
                  }
               }
            }

            Vector result;
            (result = new Vector(3)).addElement(compact);
            result.addElement(indexLevels);
            result.addElement(notes);
            return result;
         }
      } else {
         return null;
      }
   }
}

/*
 * Keeps running totals in a register. A type 1 movement adds its amounts, a type 2 movement
 * subtracts them, and either one is carried into a type-0 delta row for each later date up to
 * database.regCalcBound. rowFor supplies that delta row, whether it already exists or is new.
 * applyAdd and applySubtract handle one movement each and then set RegCalcState to 1. recalculate
 * drops every delta row and replays the remaining type 1 and 2 movements. Every other movement
 * type is left to RateTable.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class CalcRegister extends RateTable
{
  public final void initFrom(RecordRow schemaRow, RecordStore store, AppDatabase database)
  {
    super.initFrom(schemaRow, store, database);
  }

  public final boolean applyAdd(RegisterRow movement)
  {
    if (!movement.isNew())
      return false;

    int movementType = movement.getIntAt(1);
    if (movementType == 1 || movementType == 2)
    {
      // Nothing happens unless isRegCalcDone holds. The movement is saved before the loop below
      // negates anything, so a type 2 row is stored with its amounts as entered.
      if (!database.isRegCalcDone() || !movement.save())
        return false;

      boolean empty = true;
      for (int i = dataStart(); i < schema.size(); i++)
      {
        long value = movement.getLongAt(i);
        if (movementType == 2)
          movement.setValueAt(i, new Long(-value));
        empty = empty && value == 0;
      }

      // A movement whose data columns are all zero would change no total, so propagation is
      // skipped for it.
      if (!empty && !propagateForward(movement))
        return false;

      if (!movement.refresh() || !database.setInt("RegCalcState", 1))
        return false;
    }
    else
    {
      if (!super.applyAdd(movement))
        return false;
    }
    return true;
  }

  /**
   * Reverses what applyAdd carried forward. A type 1 movement of 50 was carried as +50 and is now
   * carried as -50. A type 2 movement of 50 was carried as -50 and is now carried as +50.
   */
  public final boolean applySubtract(RegisterRow movement)
  {
    if (movement.isNew())
      return false;

    int movementType = movement.getIntAt(1);
    if (movementType == 1 || movementType == 2)
    {
      if (!database.isRegCalcDone())
        return false;

      boolean empty = true;

      for (int i = dataStart(); i < schema.size(); i++)
      {
        long value = movement.getLongAt(i);
        if (movementType == 1)
          movement.setValueAt(i, new Long(-value));
        empty = empty && value == 0;
      }

      if (!empty && !propagateForward(movement))
        return false;

      if (!movement.delete() || !database.setInt("RegCalcState", 1))
        return false;
    }
    else
    {
      if (!super.applySubtract(movement))
        return false;
    }
    return true;
  }

  /**
   * Changes movement itself: its type becomes 0 and column 2 becomes empty, so each row written is
   * a delta row. Column 0 then steps through each nextDate after the original date while it is at
   * most regCalcBound. Each step adds the data columns into the row that rowFor returns for that
   * date. A failed save stops the walk, leaving the earlier dates already updated.
   */
  private boolean propagateForward(RegisterRow movement)
  {
    if (!movement.setIntAt(1, 0))
      return false;

    movement.setValueAt(2, "");

    for (long date = AppDatabase.nextDate(movement.getLongAt(0)); date <= database.regCalcBound; date = AppDatabase.nextDate(date))
    {
      RecordRow newMove;
      if (!movement.setLongAt(0, date))
        return false;

      newMove = rowFor(movement);
      // An existing row keeps its columns below baseColumn + dimensionCount; a new row gets every
      // non-computed column copied.
      int startColumn = newMove.isNew() ? 0 : baseColumn + dimensionCount;

      // переносим не вычисляемые реквизиты из старой записи в новую
      for (int i = startColumn; i < dataStart(); i++)
        newMove.setValueAt(i, movement.getObjectAt(i));

      for (int i = dataStart(); i < schema.size(); i++)
        if (!newMove.setLongAt(i, newMove.getLongAt(i) + movement.getLongAt(i)))
          return false;

      if (!newMove.save())
        return false;
    }

    return true;
  }

  public final boolean recalculate()
  {
    suspended = true;

    // сначала удаляем все "дельтровые" записи
    for (int i = ids.size() - 1; i >= 0; i--)
      if (!scratchRow.loadRecord((Integer)ids.elementAt(i)))
        return false;
      else if (scratchRow.getIntAt(1) == 0 && !scratchRow.delete())
        return false;

    // Fixed once the delta rows are gone, so the replay covers only the rows present at that
    // point.
    int initialCount = ids.size();
    for (int i = 0; i < initialCount; i++)
    {
      if (!scratchRow.loadRecord((Integer)ids.elementAt(i)))
        return false;

      int movementType = scratchRow.getIntAt(1);
      // As in applyAdd, type 2 amounts are propagated negated.
      if (movementType == 2)
        for (int j = dataStart(); j < schema.size(); j++)
          scratchRow.setValueAt(j, new Long(-scratchRow.getLongAt(j)));
      if ((movementType == 1 || movementType == 2) && !propagateForward((RegisterRow)scratchRow))
        return false;
    }

    resumeUpdates();
    return true;
  }
}

package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * A register. Its columns are Moment, Movement and Registrator, then dimensionCount dimension
 * columns from baseColumn on, then the amounts from dataStart() on. Every query goes through
 * filter: add conditions, then select or getTotal.
 */
public class RateTable extends RecordTable
{
  public RowFilter filter;
  public int baseColumn = 3;
  public int dimensionCount;

  /** dimensionCount is the catalog's DimCnt. filter needs the schema, so it is built after super. */
  public void initFrom(RecordRow schemaRow, RecordStore store, AppDatabase database)
  {
    super.initFrom(schemaRow, store, database);
    dimensionCount = schemaRow.getByte("DimCnt");
    filter = new RowFilter(this);
    loadIds();
    resetState();
  }

  /** Set-up hook run at the end of initFrom; subclasses choose their order here. */
  protected void resetState()
  {
  }

  public final int dataStart()
  {
    return baseColumn + dimensionCount;
  }

  public RecordRow newRow()
  {
    return new RegisterRow(this);
  }

  /**
   * The stored row whose columns before dataStart() equal those of movement, or a new row when none does.
   */
  public final RecordRow rowFor(RegisterRow movement)
  {
    for (int i = 0; i < dataStart(); i++)
      filter.addCondition(i, movement.getObjectAt(i), 1);
    Vector found = filter.select(1);
    RecordRow row = newRow();
    if (found.size() != 0)
      row.loadRecord((Integer)found.elementAt(0));
    return row;
  }

  public boolean applyAdd(RegisterRow row)
  {
    return row.save();
  }

  public boolean applySubtract(RegisterRow row)
  {
    return row.delete();
  }

  /** A new row is added through applyAdd; a stored row is saved in place. */
  public final boolean addRow(RegisterRow row)
  {
    return row.isNew() ? applyAdd(row) : row.save();
  }

  /**
   * Sums a long or float column over the rows that filter selects, using up its conditions.
   */
  public final long getTotal(String column)
  {
    int index = schema.indexOfName(column);
    boolean isFloat = schema.getType(column) == ColumnSchema.typeFloat;
    Vector found = filter.select(0);
    double total = 0;
    for (int i = 0; i < found.size(); i++)
    {
      RecordRow row = rowById((Integer)found.elementAt(i));
      total += isFloat ? row.getFloatAt(index) : row.getLongAt(index);
    }
    return (long)total;
  }
}

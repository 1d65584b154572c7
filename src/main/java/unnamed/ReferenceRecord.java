/*
 * Reference row that carries a location id and a local id. refId comes from the database's
 * LocationID, read when the row is attached, and localId comes from nextRefId on the first save.
 * Both are written ahead of the base row's values, and together they form the key that keyString
 * returns.
 */
package unnamed;

import java.io.IOException;

public class ReferenceRecord extends RecordRow
{
  protected int refId, localId;
  private int locationId;

  public ReferenceRecord(RecordTable parentTable) {
    super(parentTable);
  }

  public ReferenceRecord(RecordTable parentTable, int recordId) {
    super(parentTable, recordId);
  }

  public final void attach(RecordTable parentTable)
  {
    super.attach(parentTable);

    locationId = parentTable.database.getInt("LocationID");
  }

  public void resetValues()
  {
    refId = locationId;
    localId = 0;

    super.resetValues();
  }

  public boolean readValues()
  {
    try {
      refId = reader.readInt();
      localId = reader.readInt();
      if (!super.readValues())
        return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  protected boolean writeValues()
  {
    try {
      writer.writeInt(refId);
      writer.writeInt(localId);
      if (!super.writeValues())
        return false;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Only a row not yet stored (recordId -1) gets its ids set here, and a localId that is already
   * set is kept.
   */
  public final boolean save()
  {
    if (recordId == -1)
    {
      refId = locationId;
      if (localId == 0)
        localId = table.database.nextRefId();
    }
    return super.save();
  }

  /**
   * Stays empty until the row has a localId.
   */
  public String keyString()
  {
    if (localId == 0)
      return "";

    return "" + tableId + "-R-" + refId + "-" + localId;
  }
}

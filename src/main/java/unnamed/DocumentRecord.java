/*
 * Document row. It adds a status code, written ahead of the reference fields, and uses a key with
 * "D". post assigns a localId if needed and runs the save between the database's confirmPost and
 * cancelPost on the document key. Before saving, post removes any movements an earlier posting
 * left in the document's registers, and delete does the same removal before deleting. markPosted
 * runs after a successful save and can be overridden.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class DocumentRecord extends ReferenceRecord
{
  /**
   * 0 for an unposted document and 1 once posted; these are the only values assigned here.
   */
  private int statusCode;
  private Vector pendingItems;

  public DocumentRecord(RecordTable parentTable, int recordId) {
    super(parentTable, recordId);
  }

  public DocumentRecord(RecordTable parentTable) {
    super(parentTable);
  }

  public final void resetValues()
  {
    super.resetValues();

    statusCode = 0;
    pendingItems = null;
  }

  /**
   * Reads statusCode before the reference fields, which is the order writeValues writes them in.
   */
  public final boolean readValues()
  {
    try {
      statusCode = reader.readInt();
      if (!super.readValues())
        return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  protected final boolean writeValues()
  {
    try {
      writer.writeInt(statusCode);
      if (!super.writeValues())
        return false;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Example: table 301, refId 3, localId 17 gives "301-D-3-17". This is the Registrator value that
   * selects the document's register rows. A document without a localId has an empty key.
   */
  public final String keyString()
  {
    if (localId == 0)
      return "";

    return "" + tableId + "-D-" + refId + "-" + localId;
  }

  public boolean markPosted()
  {
    statusCode = 1;
    return true;
  }

  public final boolean isPosted()
  {
    return statusCode == 1;
  }

  /**
   * Finds, in each register of the owning RegisterSet, the rows whose Registrator equals
   * keyString, and passes each one to applySubtract. A failure stops with the earlier rows already
   * subtracted. A document never saved (recordId -1) or a table without registers has nothing to
   * undo. statusCode is reset only in memory.
   */
  private boolean unpostRegisters()
  {
    if (recordId == -1)
    {
      statusCode = 0;
      return true;
    }

    RegisterSet documentTable = (RegisterSet)table;
    RateTable[] registers = documentTable.registers;
    if (registers == null)
    {
      statusCode = 0;
      return true;
    }
    Vector rowIds;

    for (int ri = 0; ri < registers.length; ri++)
    {
      RateTable register = registers[ri];
      register.filter.addNamedCondition("Registrator", keyString(), 1);
      rowIds = register.filter.select(0);

      if (rowIds == null || rowIds.size() == 0)
        continue;

      for (int i = 0; i < rowIds.size(); i++)
      {
        RegisterRow reg = (RegisterRow)register.rowById((Integer)rowIds.elementAt(i));
        if (!register.applySubtract(reg))
          return false;
      }
    }

    statusCode = 0;
    return true;
  }

  public final boolean post()
  {
    // Assigned first, because keyString returns an empty key while localId is 0.
    if (localId == 0)
      localId = table.database.nextRefId();

    String docKey = keyString();

    if (!table.database.confirmPost(docKey))
      return false;

    // Reposting a document that is already posted first subtracts its earlier register movements.
    if (!isNew() && statusCode == 1 && !unpostRegisters())
      return false;

    statusCode = 1;

    if (!save())
    {
      // When the save of a new document fails, PostState is set to 1 if PostID holds this
      // document's key.
      if (isNew())
      {
        AppDatabase database = table.database;
        if (database.getString("PostID").equals(docKey))
          database.setInt("PostState", 1);
      }
      return false;
    }

    if (!markPosted() || !table.database.cancelPost(docKey))
      return false;

    return true;
  }

  public final boolean delete()
  {
    // A document that was never saved cannot be deleted.
    if (isNew())
      return false;

    String docKey = keyString();

    if (!table.database.confirmPost(docKey))
      return false;

    if (statusCode == 1 && !unpostRegisters())
      return false;

    if (!super.delete() || !table.database.cancelPost(docKey))
      return false;

    return true;
  }
}

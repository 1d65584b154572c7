/*
 * Catalog of tables. Each RootRecord row names one child table's Id, Name, kind (CSet), record
 * store (RS), column schema (Params), linked register ids (Regs), dimension count and class.
 * defineSchema rewrites the catalog with a fixed set of rows. openChildren then builds one child
 * per row, opens and compacts each distinct store once, indexes that store's records by their
 * leading int, and passes the store to each child's initFrom. The find methods map a name, id or
 * key to a child, where children[i] belongs to the catalog row at ids index i. lookupIndexed can
 * find data only while openChildren runs and returns null before it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class DatabaseRoot extends RecordTable
{
  /**
   * Parallel to ids: children[i] is built from the catalog row whose record id is
   * ids.elementAt(i).
   */
  private RecordTable[] children;
  /**
   * Holds the stores opened by openChildren, one per distinct name. closeStores closes them.
   */
  private Vector openStores;
  /**
   * Each slot holds {store name, Vector of leading ints, Vector of record-id Vectors in the same
   * order}. openChildren sets this and clears it after a full run.
   */
  private Object[][] recordIndex;
  /**
   * Caches the Class.forName results for the four fixed catalog class names, each loaded on its
   * first use.
   */
  private static Class refClass;
  private static Class regClass;
  private static Class docClass;
  private static Class aimClass;

  public DatabaseRoot(RecordStore store, AppDatabase database, int tableId, String schema)
  {
    super(store, database, tableId, schema, false);
    resort();
  }

  /**
   * Rows are RootRecord, so every read caches Id and Name for the find methods.
   */
  public final RecordRow newRow()
  {
    return new RootRecord(this);
  }

  /**
   * Fills one catalog row and saves it, returning false as soon as any setter or the save fails.
   * TagCnt and Encrypted are always written as 0.
   */
  private boolean addCatalogRow(int type, int tableId, String tableName, String storeName, String params, String regs, int dimCount, int ixCount, String className)
  {
    RecordRow row = newRow();
    if (row == null)
      return false;

    return (row.setByte("CSet", (byte)type) &&
            row.setInt("Id", tableId) &&
            row.setValue("Name", tableName) &&
            row.setValue("RS", storeName) &&
            row.setValue("Params", params) &&
            row.setValue("Regs", regs) &&
            row.setByte("DimCnt", (byte)dimCount) &&
            row.setByte("TagCnt", (byte)0) &&
            row.setByte("Encrypted", (byte)0) &&
            row.setValue("ClassName", className) &&
            row.save());
  }

  /**
   * Deletes every catalog row, newest first, then adds the fixed set. A failure part way returns
   * false with only some rows written.
   */
  public final boolean defineSchema()
  {
    suspended = true;

    for (int i = ids.size() - 1; i >= 0; i--)
      if (!scratchRow.loadRecord((Integer)ids.elementAt(i)) || !scratchRow.delete())
        return false;

    // Builds the package prefixes of the ClassName values that openChildren recognises. In the
    // rows below, CSet 1 marks reference lists, 2 the AimSetup document and 3 the registers, which
    // are the only rows given a DimCnt of 1.
    String storPack = new String(new char[] { 'S', 't' }) + "orage.";
    String intpPack = new String(new char[] { 'I', 'n' }) + "vestDoc.";
    String refClassName = storPack + "Reference.RefList";
    String regClassName = storPack + "Register.RegMoveList";
    String docClassName = intpPack + "AimSetupDocList";

    // Ids must be unique, since findChildById and findRowByKey find a child by its Id. The Regs value
    // "206" of AimSetup names the AimValue table by Id. Every table names the same "Reference"
    // store, which openChildren opens only once.
    if (!addCatalogRow(1, 110, "Cash", "Reference", "Name,string;Currency,string", "", 0, 0, refClassName) ||
        !addCatalogRow(1, 111, "Bank", "Reference", "Name,string;Currency,string", "", 0, 0, refClassName) ||
        !addCatalogRow(1, 112, "Depo", "Reference", "Name,string;Currency,string", "", 0, 0, refClassName) ||
        !addCatalogRow(1, 113, "Stock", "Reference", "Name,string;Currency,string", "", 0, 0, refClassName) ||
        !addCatalogRow(1, 116, "Bonds", "Reference", "Name,string;Currency,string", "", 0, 0, refClassName) ||
        !addCatalogRow(1, 114, "Real Estate", "Reference", "Name,string;Currency,string", "", 0, 0, refClassName) ||
        !addCatalogRow(1, 115, "Own Business", "Reference", "Name,string;Currency,string", "", 0, 0, refClassName) ||
        !addCatalogRow(1, 117, "Indexes", "Reference", "Name,string;Unit,string;IsSystem,short", "", 0, 0, refClassName) ||
        !addCatalogRow(1, 118, "Aims", "Reference", "Name,string;Default,int", "", 0, 0, refClassName) ||
        !addCatalogRow(1, 119, "Debts", "Reference", "Name,string;Currency,string", "", 0, 0, refClassName) ||
        !addCatalogRow(1, 120, "Funds", "Reference", "Name,string;Currency,string", "", 0, 0, refClassName) ||
        !addCatalogRow(1, 121, "Currency", "Reference", "Name,string;Sign,string", "", 0, 0, refClassName) ||
        !addCatalogRow(2, 301, "AimSetup", "Reference", "Date,long;DateTo,long;Aim,string;Target,int;Sum,long;Percent,float", "206", 0, 0, docClassName) ||
        !addCatalogRow(3, 204, "Assets", "Reference", "Moment,long;Movement,int;Registrator,string;Asset,string;Sum,long;Amount,long;Quantity,int;Price,float;CurrSum,long;CurrPrice,float", "", 1, 0, regClassName) ||
        !addCatalogRow(3, 205, "IndexValue", "Reference", "Moment,long;Movement,int;Registrator,string;Index,string;Sum,float", "", 1, 0, regClassName) ||
        !addCatalogRow(3, 206, "AimValue", "Reference", "Moment,long;Movement,int;Registrator,string;Aim,string;Sum,long", "", 1, 0, regClassName) ||
        !addCatalogRow(3, 207, "Rates", "Reference", "Moment,long;Movement,int;Registrator,string;CrossCurr,string;Rate,float", "", 1, 0, regClassName) ||
        !addCatalogRow(3, 208, "FundsIO", "Reference", "Moment,long;Movement,int;Registrator,string;Asset,string;Sum,long;Currency,string;CurrSum,long", "", 1, 0, regClassName))
      return false;

    resumeUpdates();
    return true;
  }

  /**
   * Compacts a store with sparse ids. It copies the records to "Temp", deletes and recreates the
   * store under the same name, and copies the records back, so the ids again run from 1 in their
   * old order. Example: endId 300 gives 240, so a store holding 200 records is rebuilt and one
   * holding 250 is not. Nothing is done while endId is 200 or less. Returns the reopened store, or
   * the given one when no rebuild happened.
   */
  private RecordStore optimiseStore(RecordStore store) throws IOException
  {
    RecordStore tmpStore = null;
  	try
  	{
	    int endId = store.getNextRecordID() - 1;
	    // rebuild the store when more than a fifth of its record ids are gaps
	    if (endId > 200 && (endId * 8) / 10  > store.getNumRecords())
	    {
	      String storeName = store.getName();

	      try {
	        // Removes any "Temp" left by an earlier run before it is reused.
	        RecordStore.deleteRecordStore("Temp");
	      } catch (RecordStoreNotFoundException e) {
	        // ignore
	      }

	      tmpStore = RecordStore.openRecordStore("Temp", true);

	      // Ids of deleted records throw InvalidRecordIDException and are skipped.
	      for (int i = 1; i <= endId; i++)
	      {
	        try {
	          byte[] buffer = store.getRecord(i);
	          if (buffer != null)
	            tmpStore.addRecord(buffer, 0, buffer.length);
	        } catch (InvalidRecordIDException e) {
	          continue;
	        }
	      }

	      // Written before the original store is deleted, so RSState 1 covers the whole span in
	      // which that store is missing or incomplete.
	      if (!database.setString("RSName", storeName) || !database.setInt("RSState", 1))
	        throw new IOException("startRSOptimise error: " + storeName);

	      int tempRecords = tmpStore.getNumRecords();
	      store.closeRecordStore();
	      RecordStore.deleteRecordStore(storeName);
	      store = RecordStore.openRecordStore(storeName, true);

	      // "Temp" was created fresh, so its ids run from 1 to tempRecords and each copied record
	      // is read once.
	      for (int i = 1; i <= tempRecords; i++)
	      {
	        try {
	          byte[] buffer = tmpStore.getRecord(i);
	          if (buffer != null)
	            store.addRecord(buffer, 0, buffer.length);
	        } catch (InvalidRecordIDException e) {
	          continue;
	        }
	      }

	      if (!database.confirmRecordStore(storeName))
	        throw new IOException("stopRSOptimise error: " + storeName);

	      tmpStore.closeRecordStore();
	      RecordStore.deleteRecordStore("Temp");
	    }
	  }
  	catch (RecordStoreException e)
  	{
	    e.printStackTrace();
	    // RSState is 1 from just before the original store is closed until the copy-back is
	    // confirmed. In that span the store here is closed or incomplete, so the failure passes on.
	    if (this.database.getInt("RSState") != 0)
	      throw new IOException(e.toString());
  	}
  	finally
  	{
	    // Closes "Temp" on a failure too, so a later compaction can delete it. After a success it
	    // is already closed and this close throws, which is ignored.
	    try { if (tmpStore != null) tmpStore.closeRecordStore(); } catch (RecordStoreException e) { }
  	}
    return store;
  }

  /**
   * Uses the first slot that is empty or already names this store. Under that slot it lists every
   * record id by the record's leading int, and it fills only that one slot.
   */
  private void indexRecords(RecordStore store) throws RecordStoreException, IOException
  {
    int i = 0;

    for ( ; i < recordIndex.length; i++)
    {
      if (recordIndex[i] == null)
        recordIndex[i] = new Object[3];

      if (recordIndex[i][0] == null)
      {
        recordIndex[i][0] = store.getName();
        recordIndex[i][1] = new Vector(10, 10);
        recordIndex[i][2] = new Vector(10, 10);
      }
      else if (recordIndex[i][0] != store.getName())
        continue;

      Vector headerIds = (Vector)recordIndex[i][1];
      Vector recordIdLists = (Vector)recordIndex[i][2];
      boolean keepUpdated = true;
      RecordEnumeration records = store.enumerateRecords(null, null, keepUpdated);

      while (records.hasNextElement())
      {
        int recordId = records.nextRecordId();
        byte[] buffer = store.getRecord(recordId);
        if (buffer == null)
          continue;

        // Only the leading int is read; lookupIndexed matches it against a table's tableId.
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, 4);
        DataInputStream dis = new DataInputStream(bais);
        Integer headerId = new Integer(dis.readInt());

        // If the enumeration yields records 3, 5 and 7 with leading ints 204, 110 and 204,
        // headerIds becomes {204, 110} and the lists become {{3, 7}, {5}}.
        int idx = headerIds.indexOf(headerId);
        if (idx == -1)
        {
          headerIds.addElement(headerId);
          recordIdLists.addElement(new Vector(5, 5));
          idx = headerIds.size() - 1;
        }
        Vector recordIds = (Vector)recordIdLists.elementAt(idx);
        recordIds.addElement(new Integer(recordId));
      }
      records.destroy();

      break;
    }
  }

  /**
   * Works in two passes: first one child per catalog row, then one open store per distinct name,
   * handed to each child. A nonzero stopFlags[0] is checked before every row and makes the call
   * return false with children only partly built.
   */
  public final boolean openChildren(int[] stopFlags)
  {
    // children, openStores and recordIndex are replaced on every call, and recordIndex starts with
    // a single slot.
    children = new RecordTable[ids.size()];
    openStores = new Vector(3);
    recordIndex = new Object[1][3];

    int i = 0;

    for ( ; i < ids.size(); i++)
    {
      if (stopFlags[0] != 0)
        return false;

      if (!scratchRow.loadRecord((Integer)ids.elementAt(i)))
        return false;

      try {
        String className = scratchRow.getString("ClassName");
        String storPack = new String(new char[] { 'S', 't' }) + "orage.";
        String intpPack = new String(new char[] { 'I', 'n' }) + "vestDoc.";

        // The fixed catalog names map to local classes: RefList to ReferenceSet, RegMoveList to
        // RateTable, DocList to RegisterSet and AimSetupDocList to StateFactory. Any other name is
        // loaded as given. newInstance needs a public no-argument constructor.
        if (className.equals(storPack + "Reference.RefList"))
          children[i] = (RecordTable)(refClass == null ? (refClass = loadClass("unnamed.ReferenceSet")) : refClass).newInstance();
        else if (className.equals(storPack + "Register.RegMoveList"))
          children[i] = (RecordTable)(regClass == null ? (regClass = loadClass("unnamed.RateTable")) : regClass).newInstance();
        else if (className.equals(storPack + "Reference.DocList"))
          children[i] = (RecordTable)(docClass == null ? (docClass = loadClass("unnamed.RegisterSet")) : docClass).newInstance();
        else if (className.equals(intpPack + "AimSetupDocList"))
          children[i] = (RecordTable)(aimClass == null ? (aimClass = loadClass("unnamed.StateFactory")) : aimClass).newInstance();
        else
          children[i] = (RecordTable)Class.forName(className).newInstance();
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }

    // When the application's own store name ends in "1", every child store gets the same suffix,
    // so RS "Reference" opens "Reference1".
    String suffix = "";

    try {
      if (database.recordStore.getName().endsWith("1"))
        suffix = "1";
    } catch (RecordStoreNotOpenException e) {
    }

    for (i = 0; i < ids.size(); i++)
    {
      if (stopFlags[0] != 0)
        return false;

      if (!scratchRow.loadRecord((Integer)ids.elementAt(i)))
        return false;

      String storeName = scratchRow.getString("RS") + suffix;
      RecordStore store = null;

      try {
        // Children with the same RS share one open store.
        for (int si = 0; si < openStores.size(); si++)
        {
          RecordStore openStore = (RecordStore)openStores.elementAt(si);

          if (openStore.getName().equals(storeName))
          {
            store = openStore;
            break;
          }
        }

        if (store == null)
        {
          // Compaction must come before indexing, because it renumbers the record ids that the
          // index stores.
          // The store is listed before compaction, so closeStores also closes it when compaction
          // throws.
          store = RecordStore.openRecordStore(storeName, true);
          openStores.addElement(store);
          store = optimiseStore(store);
          // optimiseStore may return a newly opened store, which then replaces the listed one.
          openStores.setElementAt(store, openStores.size() - 1);
          indexRecords(store);
        }
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }

      try {
        // All children exist before the first initFrom runs. A child that resolves another through
        // findChildById, as RegisterSet does for its Regs, may therefore get an instance that is
        // not yet initialised.
        children[i].initFrom(scratchRow, store, database);
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }

      // Advances the progress gauge once per initialised child.
      database.incrementGauge();
    }

    recordIndex = null;
    return true;
  }

  /**
   * Scans the catalog comparing the Name cached by RootRecord. Returns null when no row matches or
   * a row fails to load.
   */
  public final RecordTable findChildByName(String tableName)
  {
    for (int i = 0; i < ids.size(); i++)
    {
      if (!scratchRow.loadRecord((Integer)ids.elementAt(i)))
        return null;

      if (((RootRecord)scratchRow).cachedName.equals(tableName))
        return children[i];
    }
    return null;
  }

  /**
   * Same scan as findChildByName, but it matches the cached Id.
   */
  public final RecordTable findChildById(int id)
  {
    for (int i = 0; i < ids.size(); i++)
    {
      if (!scratchRow.loadRecord((Integer)ids.elementAt(i)))
        return null;

      if (((RootRecord)scratchRow).cachedId == id)
        return children[i];
    }
    return null;
  }

  /**
   * Returns -1 both when no row matches and when a row fails to load.
   */
  public final int getIdByName(String tableName)
  {
    for (int i = 0; i < ids.size(); i++)
    {
      if (!scratchRow.loadRecord((Integer)ids.elementAt(i)))
        return -1;

      if (((RootRecord)scratchRow).cachedName.equals(tableName))
        return scratchRow.getInt("Id");
    }
    return -1;
  }

  /**
   * Returns null, not a partial list, when a catalog row fails to load.
   */
  public final Vector childrenOfType(int type)
  {
    Vector found = new Vector(3);

    for (int i = 0; i < ids.size(); i++)
    {
      if (!scratchRow.loadRecord((Integer)ids.elementAt(i)))
        return null;

      if (scratchRow.getByte("CSet") == 3)
        found.addElement(children[i]);
    }
    return found;
  }

  /**
   * Key format is tableId-letter-refId-localId as built by keyString. Example: "110-R-5-42"
   * selects table 110, then localId 42. That child must be a ReferenceSet or the cast throws. Non-numeric
   * parts throw NumberFormatException.
   */
  public final ReferenceRecord findRowByKey(String key)
  {
    int tableSep = key.indexOf('-');
    if (tableSep == -1)
      return null;

    ReferenceSet refSet;
    int keyTableId = Integer.parseInt(key.substring(0, tableSep));
    refSet = (ReferenceSet)findChildById(keyTableId);
    if (refSet == null)
      return null;

    return refSet.loadRow(Integer.parseInt(key.substring(key.lastIndexOf('-') + 1)));
  }

  public final void closeStores()
  {
    for (int i = 0; i < openStores.size(); i++)
    {
      RecordStore openStore = (RecordStore)openStores.elementAt(i);

      if (openStore == null)
        continue;

      // close repeatedly until the store reports it is no longer open
      try {
        while (openStore != null)
          openStore.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Returns the live Vector that closeStores and allStoresEmpty also use.
   */
  public final Vector getOpenStores()
  {
    return openStores;
  }

  /**
   * Returns true before openChildren has run. A store that reports it is not open is skipped and
   * so counts as empty.
   */
  public final boolean allStoresEmpty()
  {
    if (openStores == null)
      return true;

    for (int i = 0; i < openStores.size(); i++)
    {
      RecordStore openStore = (RecordStore)openStores.elementAt(i);
      try {
        if (openStore.getNumRecords() != 0)
          return false;
      } catch (RecordStoreNotOpenException e) {
        e.printStackTrace();
      }
    }

    return true;
  }

  /**
   * Gathers ids from every other child backed by the same store as sourceTable. The source itself
   * is excluded by tableId.
   */
  public final Vector collectLinked(RecordTable sourceTable)
  {
    Vector found = new Vector(30, 10);
    String sourceName = sourceTable.storeName();

    for (int i = 0; i < ids.size(); i++)
    {
      String linkedStore = children[i].storeName();

      // Children without a store name are skipped.
      if (children[i].tableId == sourceTable.tableId || linkedStore == null || !linkedStore.equals(sourceName))
        continue;

      children[i].copyIdsTo(found);
    }
    return found;
  }

  /**
   * Returns the record ids whose leading int equals sourceTable.tableId. If the store has an index
   * but no such key, the result is an empty Vector. The returned Vector is the index's own.
   */
  public final Vector lookupIndexed(RecordTable sourceTable)
  {
    // Returns null outside openChildren, and also when sourceTable's store has no slot.
    if (recordIndex == null)
      return null;

    Vector result = new Vector(10);
    String sourceName = sourceTable.storeName();

    for (int ri = 0; ri < recordIndex.length; ri++)
    {
      String storeName = (String)recordIndex[ri][0];
      if (storeName == null || !storeName.equals(sourceName))
        continue;

      Vector headerIds = (Vector)recordIndex[ri][1];
      Vector recordIdLists = (Vector)recordIndex[ri][2];
      Integer sourceId = new Integer(sourceTable.tableId);

      int idx = headerIds.indexOf(sourceId);
      if (idx == -1)
        return result;

      return (Vector)recordIdLists.elementAt(idx);
    }
    return null;
  }

  /**
   * Turns a missing class into NoClassDefFoundError, an Error that a catch of Exception, as in
   * openChildren, does not handle.
   */
  private static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}

/*
 * Table of reference rows whose ids are loaded on initialisation. loadRow finds a row by localId
 * with a linear scan and returns null when ids are unloaded or nothing matches.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class ReferenceSet extends RecordTable
{
  public void initFrom(RecordRow schemaRow, RecordStore store, AppDatabase database)
  {
    super.initFrom(schemaRow, store, database);
    loadIds();
  }

  public RecordRow newRow() {
    return new ReferenceRecord(this);
  }

  public final ReferenceRecord loadRow(int localId)
  {
    if (ids == null)
      return null;

    for (int i = 0; i < ids.size(); i++)
    {
      ReferenceRecord ref = (ReferenceRecord)rowAt(i);
      if (ref.localId == localId)
        return ref;
    }
    return null;
  }
}

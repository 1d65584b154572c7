package unnamed;

import javax.microedition.rms.RecordStore;

public class RegisterSet extends ReferenceSet
{
  public RateTable[] registers;

  /**
   * Regs is a comma-separated list of decimal table ids: "206,207" gives {206, 207}, and an empty
   * string gives no registers. Each id is resolved through the root's findChildById.
   */
  public final void initFrom(RecordRow schemaRow, RecordStore store, AppDatabase database)
  {
    super.initFrom(schemaRow, store, database);

    char[] regChars = schemaRow.getString("Regs").toCharArray();
    int regCount = regChars.length == 0 ? 0 : 1;

    for (int i = 0; i < regChars.length; i++)
      regCount += regChars[i] == ',' ? 1 : 0;

    int[] regIDs = new int[regCount];
    if (regCount > 0)
    {
      int regId = 0;
      int k = 0;
      for (int i = 0; i < regChars.length; i++)
      {
        char c = regChars[i];
        if (c == ',')
        {
          regIDs[k] = regId;
          k++;
          regId = 0;
          continue;
        }
        regId = (regId * 10) + (c - '0');
      }
      regIDs[k] = regId;
    }

    registers = new RateTable[regIDs.length];
    for (int i = 0; i < regIDs.length; i++)
      registers[i] = (RateTable)database.root.findChildById(regIDs[i]);
  }

  public RecordRow newRow() {
    return new DocumentRecord(this);
  }
}

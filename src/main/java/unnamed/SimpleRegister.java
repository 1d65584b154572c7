/*
 * Register table that sets baseColumn to 1 after initialisation and sorts again on column 0
 * whenever its state resets.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class SimpleRegister extends RateTable
{
  public void initFrom(RecordRow schemaRow, RecordStore store, AppDatabase database)
  {
    super.initFrom(schemaRow, store, database);
    baseColumn = 1;
  }

  protected final void resetState()
  {
    super.resetState();
    sortBy(0, false);
  }
}

package unnamed;

import javax.microedition.rms.RecordStore;

public class SimpleRegister extends RateTable
{
  public void initFrom(RecordRow schemaRow, RecordStore table, AppDatabase tableListener)
  {
    super.initFrom(schemaRow, table, tableListener);
    // Set after super.initFrom so it overrides any value set there.
    baseColumn = 1;
  }

  protected final void resetState()
  {
    super.resetState();
    sortBy(0, false);
  }
}

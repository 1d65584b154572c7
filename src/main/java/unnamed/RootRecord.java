package unnamed;

public final class RootRecord extends RecordRow
{
  protected int recordId2;
  protected String recordName;

  public RootRecord(RecordTable parentTable)
  {
    super(parentTable);
  }

  /**
   * Id and Name are cached after each load for the catalog lookups in DatabaseRoot.
   */
  public final boolean readValues()
  {
    if (!super.readValues())
      return false;

    recordId2 = getInt("Id");
    recordName = getString("Name");
    return true;
  }

  public final void resetValues()
  {
    super.resetValues();

    recordId2 = 0;
    recordName = "";
  }
}

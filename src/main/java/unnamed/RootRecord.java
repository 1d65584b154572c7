/*
 * Catalog row that caches Id and Name on every successful read, so DatabaseRoot's lookups skip
 * column access. A reset clears both caches.
 */
package unnamed;

public final class RootRecord extends RecordRow
{
  protected int cachedId;
  protected String cachedName;

  public RootRecord(RecordTable parentTable)
  {
    super(parentTable);
  }

  public final boolean readValues()
  {
    if (!super.readValues())
      return false;

    cachedId = getInt("Id");
    cachedName = getString("Name");
    return true;
  }

  public final void resetValues()
  {
    super.resetValues();

    cachedId = 0;
    cachedName = "";
  }
}

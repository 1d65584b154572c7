/*
 * Register table row, whose constructors accept only a RateTable as parent.
 */
package unnamed;

public final class RegisterRow extends RecordRow
{
  public RegisterRow(RateTable parentTable)
  {
    super(parentTable);
  }

  public RegisterRow(RateTable parentTable, int recordId)
  {
    super(parentTable, recordId);
  }
}

package unnamed;

/**
 * A table column for TableItem.setColumns, or a row decoration for TableItem.setRowDecorations.
 */
public final class ItemSpec {
  public String headerText;
  /** Weight used when the columns are stretched; 0 gives a zero-width column. */
  public int preferredWidth;
  /** Pixel width, computed by the table's layout. */
  public int width;
  public int headerAlign;
  public int cellAlign;
  public int headerColor = 0xfffffd;
  /** Text colour of the column; -1 keeps the row colour. */
  public int cellColor = 0xfffffd;
  public boolean visible = true;
  /** Keeps the natural width instead of being stretched. */
  public boolean fixedWidth = false;
  /** An empty cell in this column lets the previous cell spill into it. */
  public boolean mergeWithPrevious = false;
  /** Columns with the highest positive value are hidden first when the table is too wide. */
  public int hidePriority = 0;
  /** Lines over and under a decorated row; -1 in a colour or stroke turns the line off. */
  public int topColor = -1;
  public int topStroke = -1;
  public int bottomColor = -1;
  public int bottomStroke = -1;

  public ItemSpec(String headerText) {
    this.headerText = headerText;
  }

  public ItemSpec(String headerText, int preferredWidth, int align) {
    this(headerText);
    this.preferredWidth = preferredWidth;
    this.width = preferredWidth;
    this.headerAlign = align;
    this.cellAlign = align;
  }
}

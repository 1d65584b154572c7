package unnamed;

/** The colours of the chart series and the table accents. */
public final class Palette {
  /** Series and accent colours: [0] default aim, [1] values, [2] behind plan, [3] a fourth column. */
  public static final int[] colors = {0xffd700, 0xb7de35, 0xff6040, 0xffa0ff, 0x00e0e0, 0xffa000};
  /** No colour assigned yet: a series with this colour is given one from colors. */
  public static final int noValue = -1;
  /** Text colour of a table's soft-key bar. */
  public static final int defaultColor = 0xb7de35;
}

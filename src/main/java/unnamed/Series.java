package unnamed;

/** One line of a chart; series 0 of a set holds the X values (times). */
public final class Series {
  public String name;
  /** Axis caption. */
  public String label;
  /** Legend and details name. */
  public String legendName;
  public int strokeStyle;
  public int color = Palette.noValue;
  public double[] values;
  /** Least and greatest of values. */
  public double min, max;
  /** Least and greatest of the values in view, set by the chart. */
  public double yMin, yMax;

  public Series(String name, String label, String legendName, int strokeStyle, double[] values) {
    this.name = name;
    this.label = label;
    this.legendName = legendName;
    this.strokeStyle = strokeStyle;
    setValues(values);
  }

  public void setValues(double[] values) {
    this.values = values;
    if (values == null || values.length == 0)
      return;
    min = max = values[0];
    for (int i = 1; i < values.length; i++) {
      if (values[i] < min) min = values[i];
      if (values[i] > max) max = values[i];
    }
    yMin = min;
    yMax = max;
  }
}

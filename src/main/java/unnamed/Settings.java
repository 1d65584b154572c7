package unnamed;

import javax.microedition.lcdui.Font;

/** The fonts and colours of the tables and charts, created once by HomeMIDlet. */
public final class Settings {
  /** One colour of the screens. */
  public static final class Shade {
    public int color;

    Shade(int color) {
      this.color = color;
    }
  }

  public FontStyle cellStyle = new FontStyle(Font.getDefaultFont(), 0x0083db);
  public FontStyle headerStyle = new FontStyle(Font.getDefaultFont(), 0x0083db);
  /** The chart's font and colour. */
  public FontStyle chartStyle = new FontStyle(Font.getDefaultFont(), 0x0083db);
  /** Table background; 0 leaves it unpainted. */
  public Shade tableBackground = new Shade(0x001830);
  /** Selection bar of the tables. */
  public Shade selectionBar = new Shade(0x0a07d9);
  /** Chart background. */
  public Shade chartBackground = new Shade(0);
}

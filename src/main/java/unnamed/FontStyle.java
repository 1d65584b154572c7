package unnamed;

import javax.microedition.lcdui.Font;

/** A font with its colour, shared by the tables and charts through Settings. */
public final class FontStyle {
  public Font font;
  public int color;

  public FontStyle(Font font, int color) {
    this.font = font;
    this.color = color;
  }

  public void setFont(Font font) {
    this.font = font;
  }
}

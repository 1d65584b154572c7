package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Labels, long texts and images of the application, the regions, and the date and number
 helpers. Labels come from /labels.txt ("index<TAB>text" per line), long texts from /texts.txt
 ("id<TAB>title<TAB>body", "\n" in the body is a line break) and images from /images/N.png. */

public final class LocaleFormat {

  /** Region codes as stored in the "Region" setting, and their display names, in the same order. */
  public static final String[] regionCodes = {"USA", "GBR", "EUR", "JPN"};
  public static final String[] regionNames = {"USA", "United Kingdom", "Euro area", "Japan"};

  /** Per region: currency sign, date pattern, grouping separator and decimal separator. */
  private static final String[][] regionFormats = {
    {"$", "M/d/yyyy", ",", "."},
    {"\u00a3", "dd/MM/yyyy", ",", "."},
    {"\u20ac", "dd.MM.yyyy", " ", ","},
    {"\u00a5", "yyyy/MM/dd", ",", "."}
  };

  private static String[] conventions = regionFormats[0];

  /** Currency sign of the region; StartupTask replaces it with the stored "CurSign". */
  public static String currencySymbol = conventions[0];

  public static Calendar calendar = Calendar.getInstance();

  public static final long dayMillis = 86400000L;
  public static final long tenDaysMillis = 10L * dayMillis;
  public static final long yearMillis = 365L * dayMillis;

  /** Nominal length in days of period codes 1 day, 2 week, 3 ten days, 4 month, 5 quarter, 6 year. */
  private static final int[] periodDays = {0, 1, 7, 10, 30, 91, 365};

  private static String[] labels;

  /** Selects the region (the first one for an unknown code) and loads the labels. The store is
   not read: the conventions depend on the region alone. */
  public static void load(String region, AppDatabase store, boolean storeOpen) {
    int regionIndex = 0;
    for (int i = 0; i < regionCodes.length; i++) {
      if (regionCodes[i].equals(region)) regionIndex = i;
    }
    conventions = regionFormats[regionIndex];
    currencySymbol = conventions[0];
    labels = new String[200];
    Vector lines = readLines("/labels.txt");
    for (int i = 0; i < lines.size(); i++) {
      String line = (String)lines.elementAt(i);
      int tab = line.indexOf('\t');
      if (tab > 0) labels[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
    }
  }

  private static Vector readLines(String name) {
    Vector lines = new Vector();
    try {
      InputStreamReader in = new InputStreamReader(LocaleFormat.class.getResourceAsStream(name), "UTF-8");
      StringBuffer line = new StringBuffer();
      for (int c = in.read(); c != -1; c = in.read()) {
        if (c == '\n') {
          lines.addElement(line.toString());
          line.setLength(0);
        }
        else line.append((char)c);
      }
      lines.addElement(line.toString());
      in.close();
    } catch (IOException e) {}
    return lines;
  }

  /** UI string number n. */
  public static String getDayLabel(int n) {
    return labels[n];
  }

  /** Long text "title<TAB>body" number id; text 0 (general help) when there is no such text.
   The section is always 0. */
  public static String getResourceText(int section, int id) {
    Vector lines = readLines("/texts.txt");
    String text = "";
    for (int i = 0; i < lines.size(); i++) {
      String line = (String)lines.elementAt(i);
      if (line.startsWith(id + "\t") || text.length() == 0 && line.startsWith("0\t")) {
        text = line.substring(line.indexOf('\t') + 1);
      }
    }
    StringBuffer sb = new StringBuffer(text);
    for (int i = text.indexOf("\\n"); i != -1; i = sb.toString().indexOf("\\n")) {
      sb.delete(i, i + 2).insert(i, '\n');
    }
    return sb.toString();
  }

  /** Image number n, or null if it cannot be loaded. */
  public static Image getImage(int n) {
    try {
      return Image.createImage("/images/" + n + ".png");
    } catch (IOException e) {
      return null;
    }
  }

  public static long startOfDay(long t) {
    calendar.setTime(new Date(t));
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime().getTime();
  }

  /** Start of the day n days after the day of t; the half day absorbs 23 and 25 hour days. */
  private static long shiftDays(long t, int n) {
    return startOfDay(startOfDay(t) + n * dayMillis + dayMillis / 2);
  }

  public static long nextDayStart(long t) {
    return shiftDays(t, 1);
  }

  public static long endOfDay(long t) {
    return nextDayStart(t) - 1L;
  }

  public static long startOfMonth(long t) {
    return getPeriodStart(t, 4);
  }

  public static long endOfMonth(long t) {
    return getPeriodEnd(t, 4);
  }

  /** Start of the given day; month is 1-based. */
  public static long getDayStart(int day, int month, int year) {
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month - 1);
    calendar.set(Calendar.DAY_OF_MONTH, day);
    return startOfDay(calendar.getTime().getTime());
  }

  /** Start of the period holding t; weeks start on Monday, ten-day periods on the 1st, 11th and
   21st. */
  public static long getPeriodStart(long t, int period) {
    long day = startOfDay(t);
    if (period == 1) return day;
    int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
    if (period == 2) return shiftDays(day, -((weekDay + 5) % 7));
    int d = calendar.get(Calendar.DAY_OF_MONTH);
    int m = calendar.get(Calendar.MONTH);
    calendar.set(Calendar.DAY_OF_MONTH, period == 3 ? (d > 20 ? 21 : d > 10 ? 11 : 1) : 1);
    if (period >= 5) calendar.set(Calendar.MONTH, period == 5 ? m - m % 3 : 0);
    return calendar.getTime().getTime();
  }

  /** Last millisecond of the period holding t. */
  public static long getPeriodEnd(long t, int period) {
    long start = getPeriodStart(t, period);
    return getPeriodStart(shiftDays(start, periodDays[period] + (period > 2 ? 1 : 0)), period) - 1L;
  }

  public static long getPeriodLength(int period) {
    return periodDays[period] * dayMillis;
  }

  public static String getPeriodName(int period) {
    return labels[period + 2];
  }

  /** Default start of a date range ending at end: the start of its year. */
  public static Date rangeStart(Date end) {
    return new Date(getPeriodStart(end.getTime(), 6));
  }

  public static double power(double x, long n) {
    if (n < 0) return 1.0D / power(x, -n);
    double result = 1.0D;
    for (; n > 0; n--) result *= x;
    return result;
  }

  /** The value rounded to the given decimals, with the region's separators. */
  public static String formatNumber(double value, int decimals) {
    long scale = 1L;
    for (int i = 0; i < decimals; i++) scale *= 10L;
    long n = (long)Math.floor((value < 0 ? -value : value) * scale + 0.5D);
    StringBuffer sb = new StringBuffer(value < 0 && n != 0 ? "-" : "");
    String digits = Long.toString(n / scale);
    for (int i = 0; i < digits.length(); i++) {
      if (i > 0 && (digits.length() - i) % 3 == 0) sb.append(conventions[2]);
      sb.append(digits.charAt(i));
    }
    if (decimals > 0) sb.append(conventions[3]).append(Long.toString(n % scale + scale).substring(1));
    return sb.toString();
  }

  public static String formatMoney(long value, int decimals) {
    return formatNumber(value, decimals);
  }

  public static String formatFloat(double value, int decimals) {
    return formatNumber(value, decimals);
  }

  public static String formatDouble(double value, int decimals) {
    return formatNumber(value, decimals);
  }

  /** t formatted by a pattern of y (year), M (month), d (day), H (hour) and m (minute) runs,
   each zero-padded to the run length; other characters are copied. */
  private static String format(String pattern, long t) {
    calendar.setTime(new Date(t));
    StringBuffer sb = new StringBuffer();
    int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
    for (int i = 0, j; i < pattern.length(); i = j) {
      char c = pattern.charAt(i);
      for (j = i; j < pattern.length() && pattern.charAt(j) == c; j++);
      int f = "yMdHm".indexOf(c);
      if (f == -1) {
        sb.append(pattern.substring(i, j));
      }
      else {
        String v = String.valueOf(calendar.get(fields[f]) + (c == 'M' ? 1 : 0));
        for (int k = v.length(); k < j - i; k++) sb.append('0');
        sb.append(v);
      }
    }
    return sb.toString();
  }

  public static String formatDate(Date d) {
    return format(conventions[1], d.getTime());
  }

  public static String formatDate(long t) {
    return format(conventions[1], t);
  }

  public static String formatDate(double t) {
    return format(conventions[1], (long)t);
  }

  public static String formatDateMillis(long t) {
    return format(conventions[1], t);
  }

  public static String formatDateDouble(double t) {
    return format(conventions[1], (long)t);
  }

  /** "yyyyMMdd". */
  public static String formatDateStamp(Date d) {
    return format("yyyyMMdd", d.getTime());
  }

  /** "HH:mm". */
  public static String formatTime(long t) {
    return format("HH:mm", t);
  }
}

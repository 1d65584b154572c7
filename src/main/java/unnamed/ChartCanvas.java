/*
 * Draws several series of values against a shared x series of millisecond timestamps on a
 * full-screen canvas, either as line graphs with axes, ticks and gridlines or, in view mode 1, as
 * a pie chart of one sample. Callers either pass a ready array to setData or call clearData,
 * addSeries and mergeBatches; mergeBatches joins the batches onto one sorted x axis and then calls
 * setData. setData and applyZoom compute the range, step and scale fields that paint reads to map
 * values to pixels, and the key and pointer handlers change the window or the sample index before
 * repainting. One lazily built form holding a table serves both the details view and the text
 * pages, and the back command closes those views before it returns to the previous screen.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Class for visual representation of multi-series data. This class allows displaying
 several time series in a single rectangular area. It allows two general-purpose
 data representation modes - plot and pie chart. It also allows panning to left and
 to right, as well as zooming in and out. */

public final class ChartCanvas extends Canvas implements CommandListener {
  
  /** Default color palette. */
  public static final int[] palette = Palette.colors;
  
  /**
   * Supplies the chart font, the style colour and the background colour, and is passed on to the
   * details table.
   */
  private Settings settings;
  
  /**
   * The same back command is attached to this canvas and to the details form, and is bound to
   * table keys; commandAction identifies it by reference.
   */
  private Command backCommand;
  private Command menuCommand;
  private Command infoCommand;
  /**
   * Null until ensureDetailForm first runs; after that it is reused by both showDetails and
   * showPage.
   */
  private Screen detailForm;
  private TableItem detailTable;
  private MIDlet midlet;
  /**
   * The screen that back returns to once no details or page view is open.
   */
  private Displayable previous;
  
  // Data passed to the canvas.
  private Series[] series;
  // Array containing data series that should be merged into one set of series.
  private Vector seriesBatches;
  private String title;
  /**
   * When false, leaving the canvas drops the series array.
   */
  private boolean keepData;
  /**
   * When true, paint takes the per-series path with a hollow marker at every sample, even if
   * batches exist.
   */
  private boolean frozen = false; // Skips drawing the measured point markers
  /**
   * detailShown and pageShown record which table view back must close; pageShown is checked first.
   */
  private boolean detailShown;
  private boolean gridVisible;
  private boolean labelsVisible;
  private boolean markersVisible;
  private boolean pageShown;
  
  // Chart dimensions.
  private int labelHeight = 0;
  /**
   * Cached by setData, so paint and applyZoom keep using the size read at the last setData call.
   */
  private int canvasWidth;
  private int canvasHeight;
  private int leftMargin = 1;
  private int bottomMargin = 1;
  // Bottom offset temporarily moves the graph up in order to compensate 
  // for the labels that overhang it.
  private int bottomOffset = 2;
  // Chart scaling factors.
  private double rangeMin;
  /**
   * rangeMin..rangeMax is the visible x window, in the same units as the x values;
   * valueMin..valueMax is the y extent of all value series within it.
   */
  private double rangeMax;
  private double valueMin;
  private double valueMax;
  /**
   * X units per pixel after applyZoom; applyZoom and the pan code also use it briefly to hold a
   * quarter or half of the window width.
   */
  private double step;
  /**
   * Y units per pixel.
   */
  private double scale;
  // Number of data points in each series.
  private int sampleCount;
  // Date to mark on the x-axis.
  private Date startDate;
  /**
   * Period code passed to LocaleFormat.getPeriodEnd and getPeriodName. It is set during paint and
   * read by showDetails, so the details show what the last paint used.
   */
  private int tickUnit;
  /**
   * Tick spacing in days, chosen in paint.
   */
  private long tickSpan;
  /**
   * Spacing of the y ticks, computed in paint and shown in the details table.
   */
  private double valueStep;
  // Zoom level of the graph, or the selected sample in pie chart mode.
  private int zoomLevel = 1;
  // Actual viewing mode (graph or chart).
  private int viewMode = 0;
  
  /** Creates a new instance of the canvas. */
  public ChartCanvas(MIDlet midlet, Settings settings) {
  	setFullScreenMode(false);
  	this.midlet = midlet;
  	this.settings = settings;
  	detailShown = false;
  	gridVisible = false;
  	labelsVisible = true;
  	markersVisible = false;
  	pageShown = false;
  	// Labels come from LocaleFormat.getDayLabel at fixed indices; info and menu are SCREEN
  	// commands with priorities 0 and 1.
  	backCommand = new Command(LocaleFormat.getDayLabel(17), Command.BACK, 0);
  	infoCommand = new Command(LocaleFormat.getDayLabel(28), Command.SCREEN, 0);
  	menuCommand = new Command(LocaleFormat.getDayLabel(87), Command.SCREEN, 1);
  	addCommand(backCommand);
  	addCommand(infoCommand);
    addCommand(menuCommand);
    setCommandListener(this);
    setFullScreenMode(true);
  }
  
  /** This method calculates chart scaling values based on
    data and view port size. */
  private void applyZoom(int zoomLevel) {
    // At level 1 the window is the full extent of the x series. Zooming in moves each edge inward
    // by a quarter of the width, halving it (0..40 days becomes 10..30). Zooming out moves each
    // edge outward by half the width, doubling it. The edges are then snapped with startOfDay and
    // endOfDay plus one. A pan calls this method with an unchanged level, so neither branch runs
    // and the window already shifted by keyPressed is kept.
    if (zoomLevel == 1) {
      rangeMin = series[0].min;
      rangeMax = series[0].max;
    }
    else if (zoomLevel > this.zoomLevel) {
      step = (rangeMax - rangeMin) / 4;
      rangeMin += step;
      rangeMin = LocaleFormat.startOfDay((long)rangeMin);
      rangeMax -= step;
      rangeMax = LocaleFormat.endOfDay((long)rangeMax) + 1;
    }
    else if (zoomLevel < this.zoomLevel) {
      step = (rangeMax - rangeMin) / 2;  
      rangeMin -= step;
      rangeMin = LocaleFormat.startOfDay((long)rangeMin);
      rangeMax += step;
      rangeMax = LocaleFormat.endOfDay((long)rangeMax) + 1;
    }
    // Calculating coordinate transformation parameters
    step = (rangeMax - rangeMin) / (canvasWidth - 2 * leftMargin);
    sampleCount = series[0].values.length;
    // When zoomed in, only the samples around the window are scanned. startPos ends one below the
    // last index whose x is under rangeMin, and endPos one past the first index at or above
    // rangeMax (an exclusive bound). For x = 0,10,20,30,40 and a window of 15..25, startPos is 0
    // and endPos is 4, so indices 0..3 are scanned and segments that run into the view count
    // toward the y extent.
    if (zoomLevel != 1) {
      // Check boundaries.
      double[] xValues = series[0].values;
      int startPos = 0;
      int endPos = xValues.length;
      for (int i = 1; i < xValues.length; i++) {
        if (xValues[i] < rangeMin) startPos = i - 1;
        else if (xValues[i] >= rangeMax) {
          endPos = i + 1;
          break;
        }
      }
      // Seeded with a real value from the first value series, so the min/max comparisons that
      // follow start from data.
      valueMin = series[1].values[startPos];
      valueMax = valueMin;
      double[] yValues;
      for (int i = 1; i < series.length; i++) {
        double yMin = (yValues = series[i].values)[startPos];
        double yMax = yValues[startPos];
        // The else is enough because yMin starts equal to yMax and never rises above it.
        for (int j = startPos + 1; j < endPos; j++) {
          if (yValues[j] < yMin) yMin = yValues[j];
          else if (yValues[j] > yMax) yMax = yValues[j];
        }
        // The extremes within the window are kept per series for the details table.
        series[i].yMin = yMin;
        series[i].yMax = yMax;
        if (yMin < valueMin) valueMin = yMin;
        if (yMax > valueMax) valueMax = yMax;
      }
    }
    else {
      // At full range the min/max fields of each value series are used as its extremes instead
      // of scanning the values, and kept as its yMin/yMax for the details table.
      for (int i = 1; i < series.length; i++) {
        series[i].yMin = series[i].min;
        series[i].yMax = series[i].max;
      }
      // Starts from series 1 and widens over the others; series 0 holds x values and is excluded.
      valueMin = series[1].min;
      valueMax = series[1].max;
      for (int i = 2; i < series.length; i++ ) {
        if (series[i].min < valueMin) valueMin = series[i].min;
          if (series[i].max > valueMax) valueMax = series[i].max;
      }
    }
    // Lifts the plot by one label row plus a pixel, so the x-axis sits above its tick labels.
    bottomOffset = labelHeight + 1;
    // Pixels available for values: the height minus the bottom margin, the title row and the
    // offset. For example, 220 - 1 - 14 - 15 gives 190 pixels, so a value span of 95 gives a scale
    // of 0.5.
    int pixelRange = canvasHeight - bottomMargin - labelHeight - bottomOffset;
    scale = (valueMax - valueMin) / pixelRange;
    // Stored last, because the branches above compare the requested level with the previous one.
    this.zoomLevel = zoomLevel;
  }

  /** Initializes the canvas view. */
  public final void setData(Displayable previous, Series[] newSeries, String title, Date startDate) {
    this.previous = previous;
    this.series = newSeries;
    this.title = title;
    this.startDate = startDate;
    // Width and height are read here, and applyZoom and paint use these cached values.
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    // Must be set before applyZoom, which uses the label height for the offset and the scale.
    labelHeight = settings.chartStyle.font.getHeight();
    // Reset the zoom.
    zoomLevel = 1;
    // Level 1 resets the window to the full x range and the extents to each series' min and max.
    applyZoom(zoomLevel);
    
    // Value series whose colour is Palette.noValue get palette entry i modulo the palette length;
    // index 0, the x series, is skipped.
    if (series != null) {
      for (int i = 1; i < newSeries.length; i++) {
        if (newSeries[i].color == Palette.noValue) {
        	newSeries[i].color = palette[i % palette.length];
        }
      }
    }
  }
  
  /**
   * Creates the batch vector, so it must run before addSeries. With series null, paint draws only
   * the background and isEmpty returns true.
   */
  public final void clearData() {
  	series = null;
  	seriesBatches = new Vector(3);
  }
  
  /**
   * Stores the caller's array. Each batch holds its x series at index 0, followed by its value
   * series.
   */
  public final void addSeries(Series[] series) {
  	seriesBatches.addElement(series);
  }
  
  /**
   * Builds one series array from all batches: an x series whose values are the sorted union of
   * every batch's x values, followed by each batch's value series resampled onto that union. It
   * returns without change when no batch was added.
   */
  public final void mergeBatches(Displayable previous, String title, Date startDate) {
  	if (seriesBatches.size() == 0) return;
  	
  	// First, calculate the total number of series.
  	int seriesNumber = 1;
    // One shared x series plus the value series of every batch; batches of length 3 and 2 give 1 +
    // 2 + 1 = 4.
    for (int i = 0; i < seriesBatches.size(); i++) {
    	seriesNumber += ((Series[])seriesBatches.elementAt(i)).length - 1;
    }
  	series = new Series[seriesNumber];
  	
  	// Copy X-axis settings.
  	Series[] firstBatch = (Series[])seriesBatches.elementAt(0);
  	int seriesCount = 0;
  	// The merged x series takes its descriptive fields from the first batch's x series; its values
  	// are set further down.
  	series[seriesCount++] = new Series(firstBatch[0].name, firstBatch[0].label, firstBatch[0].legendName,
  			firstBatch[0].strokeStyle, null);
  	Vector points = new Vector(10);
  	
  	// Copy the series setup and merge the set of X-values.
  	for (int i = 0; i < seriesBatches.size(); i++) {
  		Series[] batch = (Series[])seriesBatches.elementAt(i);
    	double[] xValues = batch[0].values;
    	// Copy over X-values to create a merged set.
    	// Sort the values as they are inserted.
    	for (int j = 0; j < xValues.length; j++) {
    		// X values are truncated to long, so values that differ only in their fraction become
    		// one point.
    		Long xValue = new Long((long)xValues[j]);
    		// contains compares Long values, so an x value already present from any batch is
    		// skipped. The insertion scan goes past every element less than or equal to the new
    		// value, which keeps the vector ascending; the whole merge takes time quadratic in the
    		// number of points.
    		if (!points.contains(xValue)) {
    			int k = 0;
    			while (k < points.size() && ((Long)points.elementAt(k)).longValue() <= xValue.longValue()) k++;
    			if (k < points.size()) points.insertElementAt(xValue, k);
    			else points.addElement(xValue);
    		}
    	}
    	// Copy series settings without value data over into the new bucket.
    	for (int j = 1; j < batch.length; j++) {
    		Series batchSeries = batch[j];
    		series[seriesCount++] = new Series(batchSeries.name, batchSeries.label, batchSeries.legendName, batchSeries.strokeStyle, null);
    		// The colour is copied after construction.
    		series[seriesCount-1].color = batchSeries.color;
    	}
    }
  	
    // Copy X-values from the combined collection.
  	double[] xValueCollection = new double[points.size()];
    for (int j = 0; j < points.size(); j++) {
     	xValueCollection[j] = ((Long)points.elementAt(j)).doubleValue();
    }
    // seriesPointer walks the new array in the same order seriesCount filled it, so each setValues
    // reaches the series built for the same batch and position.
    int seriesPointer = 0;
    series[seriesPointer++].setValues(xValueCollection);
   	// Copy Y-values from each batch.
   	for (int i = 0; i < seriesBatches.size(); i++) {
    	Series[] batch = (Series[])seriesBatches.elementAt(i);
    	double[] xValues = batch[0].values;
    	int xLength = xValues.length - 1;
    	for (int j = 1; j < batch.length; j++) {
    		double yValueCollection[] = new double[xValueCollection.length];
    		Series batchSeries = batch[j];
    		// Step-hold resampling: k is the last batch sample at or before the current merged x,
    		// and before the batch's first x the value stays 0. Batch x 10,30 with y 5,7 on merged
    		// x 0,10,20,30,40 gives 0,5,5,7,7. This relies on the batch x values being ascending.
    		int k = -1; // index for xValues in a current batch
    		double value = 0;
    		for (int l = 0; l < xValueCollection.length; l++) {
    			if (k != xLength && xValueCollection[l] >= xValues[k + 1]) value = batchSeries.values[++k];
    			yValueCollection[l] = value;
    		}
   			series[seriesPointer++].setValues(yValueCollection);
    	}
    }
  	// setData then recomputes the window and extents and assigns missing colours.
  	setData(previous, series, title, startDate);
  }

  /** Helper drawing method. */
  public final static void drawLabel(Graphics g, int color, String label, int x, int y, int anchor, boolean shadow) {
    // -1 means keep the current colour; it is captured before the shadow changes the colour, so
    // the text is drawn in it.
    int curColor = color == -1 ? g.getColor() : color;
    if (shadow) {
      g.setColor(128);
      g.drawString(label, x + 1, y + 1, anchor);
    }
    g.setColor(curColor);
    g.drawString(label, x, y, anchor);
  }
  
  /** Paints the canvas. */
  protected final void paint(Graphics g) {
    // Refreshed on each paint from the chart font, for the layout that follows.
    labelHeight = settings.chartStyle.font.getHeight();
    g.setColor(settings.chartBackground.color);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    
    // Without data only the background is painted.
    if (series == null) return;
    
    g.setFont(settings.chartStyle.font);
    // If the title does not fit beside the y label it is left-aligned right after that label;
    // otherwise it is centred. With a width of 176 and a label 30 pixels wide, any title wider
    // than 145 pixels goes left.
    int yLabelWidth = g.getFont().stringWidth(series[1].label);
    if (g.getFont().stringWidth(title) > canvasWidth - 1 - yLabelWidth) {
      // Not enough space to draw the title along the abcissas, draw
      // right after the ordinates label.
      drawLabel(g, 0xb7de35, title, yLabelWidth + 1, labelHeight - 2, Graphics.BOTTOM | Graphics.LEFT, true);
    }
    else {
      drawLabel(g, 0xb7de35, title, canvasWidth / 2, labelHeight - 2,
        Graphics.BOTTOM | Graphics.HCENTER, true);
    }
    // Draw pie chart.
    if (viewMode == 1) {
      // Display current date and navigation arrows.
      String date = LocaleFormat.formatDateDouble(series[0].values[zoomLevel]);
      drawLabel(g, 0xb7de35, date, canvasWidth / 2, canvasHeight - labelHeight - 2,
        Graphics.TOP | Graphics.HCENTER, true);
      // In pie mode zoomLevel is a sample index, so the date shown is that sample's x value.
      int dateWidth = settings.chartStyle.font.stringWidth(date);
      g.setColor(settings.chartStyle.color);
      g.setStrokeStyle(Graphics.SOLID);
      // Puts the back arrow one label height to the left of the centred date; for width 176, date
      // width 60 and label height 14, that is (176 - 60 - 28) / 2 = 44.
      int centerX = (canvasWidth - dateWidth - 2 * labelHeight) / 2;
      // An arrow is drawn only when an earlier or a later sample exists. Each arrow is a vertical
      // edge plus two lines to a tip one label height further out, forming a triangle.
      if (zoomLevel > 0) {
        // Backward arrow.
        g.drawLine(centerX, canvasHeight - labelHeight,
          centerX, canvasHeight - labelHeight + labelHeight);
        g.drawLine(centerX, canvasHeight - labelHeight,
          centerX - labelHeight, canvasHeight - labelHeight + labelHeight / 2);
        g.drawLine(centerX, canvasHeight - labelHeight + labelHeight,
          centerX - labelHeight, canvasHeight - labelHeight + labelHeight / 2);
      }
      if (zoomLevel < sampleCount - 1) {
        // Forward arrow.
        centerX = (canvasWidth + dateWidth + 2 * labelHeight) / 2;
        g.drawLine(centerX, canvasHeight - labelHeight,
          centerX, canvasHeight - labelHeight + labelHeight);
        g.drawLine(centerX, canvasHeight - labelHeight,
          centerX + labelHeight, canvasHeight - labelHeight + labelHeight / 2);
        g.drawLine(centerX, canvasHeight - labelHeight + labelHeight,
          centerX + labelHeight, canvasHeight - labelHeight + labelHeight / 2);
      }
      // Display legend.
      final int rightPad = 2;
      // The legend runs left to right and lists only the series that are nonzero at this sample.
      // It wraps when the next name would pass the width minus the pad, and the curX > 1 check
      // puts an over-wide name on an empty row rather than wrapping forever. curY ends below the
      // last row and becomes the top of the pie.
      int curX = 1;
      int curY = 2 * labelHeight;
      Font font = settings.chartStyle.font;
      int spaceWidth = font.charWidth(' ');
      for (int i = 1; i < series.length; i++) {
        if (series[i].values[zoomLevel] != 0) {
          int width = font.stringWidth(series[i].legendName);
          if (curX > 1 && curX + width > canvasWidth - rightPad) {
            curX = 1;
            curY += labelHeight;
          }
          drawLabel(g, series[i].color, series[i].legendName, curX, curY,
            Graphics.BOTTOM | Graphics.LEFT, true);
          curX += width + spaceWidth;
          if (curX > canvasWidth - rightPad) {
            curX = 1;
            curY += labelHeight;
          }
        }
      }
      // Draw pie chart.
      double dataTotal = 0;
      for (int i = 1; i < series.length; i++) {
        dataTotal += series[i].values[zoomLevel];
      }
      // A zero total skips the pie, which avoids dividing by zero.
      if (dataTotal != 0) {
        int pieWidth = canvasWidth 
          , pieHeight = canvasHeight - curY - labelHeight;
        // The pie is as wide as the smaller of the width and the remaining height, minus 5, and is
        // centred along the longer side.
        int pieSize = (pieWidth < pieHeight ? pieWidth : pieHeight) - 5;
	    int xOrigin, yOrigin;
	    if (pieWidth < pieHeight) {
	      xOrigin = 2;
		  yOrigin = curY + (pieHeight - pieWidth) / 2 ;
		}
		else {
	      xOrigin = (pieWidth - pieHeight) / 2;
		  yOrigin = curY;
		}
        int arcAmount;
        int curAmount = 0;
        // Each angle is truncated to an int, and the last series takes 360 minus the sum so the
        // slices close the circle. Values 1,2,4 give 51, 102 and 207 degrees.
        for (int i = 1; i < series.length; i++) {
          if (i == series.length - 1) arcAmount = 360 - curAmount;
          else arcAmount = (int)(360 * series[i].values[zoomLevel] / dataTotal);
          g.setColor(series[i].color);
          g.fillArc(xOrigin, yOrigin, pieSize, pieSize, curAmount, arcAmount);
          curAmount += arcAmount;
        }
      }
      // Returns so the line-graph drawing below is skipped.
      return;
    }
    // Draw coordinate axes.
    // Draw X-axis, order is important - draw X-axis first as we want it
    // to appear lower than other objects that it intersects.
    g.setColor(0xfffffd);
    // The x series' stroke style draws both axes; the y-axis runs from the x-axis up to the title
    // row.
    g.setStrokeStyle(series[0].strokeStyle);
    g.drawLine(leftMargin, canvasHeight - bottomOffset,
      canvasWidth - leftMargin, canvasHeight - bottomOffset);
    // Draw Y-axis.
    g.drawLine(leftMargin, canvasHeight - bottomOffset, leftMargin, labelHeight);
    g.setStrokeStyle(Graphics.SOLID);
    g.setFont(settings.chartStyle.font);
    g.setColor(0xfffffd);
    // The x label goes in the bottom-right corner and the y label in the top-left corner.
    g.drawString(series[0].label, canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
  
    // Draw graphs.
    g.setFont(settings.chartStyle.font);
    g.setColor(0xfffffd);
    g.drawString(series[1].label, bottomMargin, 0, Graphics.TOP | Graphics.LEFT);
    int curX, curY, preX, preY,markerX, markerY, pointX, pointY;
    double[] xValues;
    double[] yValues;
    // Data set directly through setData (no batches), or frozen drawing, plots every value series
    // with a hollow 3x3 marker at each sample. Otherwise each batch is plotted from its own x and
    // y values with thinned, filled markers.
    if (seriesBatches == null || seriesBatches.size() == 0 || frozen) {
      for (int i = 1; i < series.length; i++) {
        xValues = series[0].values;
        yValues = series[i].values;
        curX = preX = leftMargin;
        // A y value maps to canvasHeight - bottomMargin - (y - valueMin) / scale and is drawn
        // bottomOffset higher. With height 220, margin 1, valueMin 0 and scale 0.5, y = 10 gives
        // 199, drawn at 184.
        curY = preY = canvasHeight - bottomMargin - (int)((yValues[0] - valueMin) / scale);
        g.setStrokeStyle(series[i].strokeStyle);
        g.setColor(series[i].color);
        g.drawRect(curX - 1, curY - bottomOffset - 2, 3, 3);
        for (int j = 1; j < sampleCount; j++) {
          // The last sample is pinned to the right edge; every other sample maps to leftMargin +
          // (x - rangeMin) / step. Samples outside the window land off the canvas.
          curX = (j == sampleCount - 1) ? canvasWidth - leftMargin :
            (leftMargin + (int)((xValues[j] - rangeMin) / step));
          curY = canvasHeight - bottomMargin - (int)((yValues[j] - valueMin) / scale);
          // Two lines one pixel apart give a line two pixels thick.
          g.drawLine(preX, preY - bottomOffset, curX, curY - bottomOffset);
          g.drawLine(preX, preY - bottomOffset - 1, curX, curY - bottomOffset - 1);
          g.drawRect(curX - 1, curY - bottomOffset - 2, 3, 3);
          preX = curX;
          preY = curY;
        }
      }
    }
    else { // draw filled points to indicate real values as they have been measured
   	  // Batch i takes its stroke and colour from merged series i + 1, which matches batches that
   	  // hold one value series; only batch[1] is drawn.
   	  for (int i = 0; i < seriesBatches.size(); i++) {
        Series[] batch = (Series[])seriesBatches.elementAt(i);
        xValues = batch[0].values;
        yValues = batch[1].values;
        curX = preX = leftMargin;
        curY = preY = canvasHeight - bottomMargin - (int)((yValues[0] - valueMin) / scale);
        g.setStrokeStyle(series[i + 1].strokeStyle);
        g.setColor(series[i + 1].color);
        pointX = markerX = preX - 1;
        pointY = markerY = preY - bottomOffset - 2; 
        g.fillRect(markerX, markerY, 3, 3);
        for (int j = 1; j < xValues.length; j++) {
          curX = (j == xValues.length - 1) ? canvasWidth - leftMargin :
            (leftMargin + (int)((xValues[j] - rangeMin) / step));
          curY = canvasHeight - bottomMargin - (int)((yValues[j] - valueMin) / scale);
          g.drawLine(preX, preY - bottomOffset, curX, curY - bottomOffset);
          g.drawLine(preX, preY - bottomOffset - 1, curX, curY - bottomOffset - 1);
          // Draw a point marker only if it lies more than 3 px to the right of
          // the previously drawn marker and more than 3 px above or below it.
          pointX = curX - 1; 
          pointY = curY - bottomOffset - 2;
          if (pointX > markerX + 3 && (pointY > markerY + 3 || pointY < markerY - 3)) {
          	markerX = pointX;
          	markerY = pointY;
            g.fillRect(markerX, markerY, 3, 3);
          }
          preX = curX;
          preY = curY;
        }
      }
    }
    g.setColor(0xfffffd);
    g.setStrokeStyle(series[0].strokeStyle);
    // Draw X-axis marks.
    tickSpan = (long)((rangeMax - rangeMin) / LocaleFormat.dayMillis) / 10L;
    tickUnit = 6;
    if (tickSpan <= 1) {
      tickSpan = 1;
      tickUnit = 1;
    }
    else if (tickSpan <= 7) {
      tickSpan = 7;
      tickUnit = 2;
    }
    else if (tickSpan <= 10) {
      tickSpan = 10;
      tickUnit = 3;
    }
    else if(tickSpan <= 31) {
      tickSpan = 30;
      tickUnit = 4;
    }
    else if (tickSpan <= 90) {
      tickSpan = 90;
      tickUnit = 5;
    }
    else if (tickSpan <= 366) {
      tickSpan = 365;
    }
    else {
      tickSpan = (tickSpan / 365 + 1) * 365;
    }
    // The first tick is one past the end of the period that contains rangeMin. Each later tick is
    // one past the end of the current tick's period, plus tickSpan days when the span exceeds a
    // year. The loop runs half a span past rangeMax, so a tick near the right edge is still drawn.
    long firstXtick = LocaleFormat.getPeriodEnd(new Double(rangeMin).longValue(), tickUnit) + 1l;
    // curX now holds the x of the last drawn label. labelOffset flips between 0 and labelHeight +
    // 3 through XOR, so successive labels alternate rows: 0, 17, 0, 17 for a label height of 14.
    curX = 0;
    int labelOffset = 0;
    for (double xTick = firstXtick;
      xTick < rangeMax + (tickSpan * LocaleFormat.dayMillis / 2);
      xTick = LocaleFormat.getPeriodEnd((long)xTick, tickUnit) + 1) {
      // Draw X-axis tick mark.
      double xCoord = leftMargin + (int)((xTick - rangeMin) / step);
      g.drawLine((int)xCoord, canvasHeight - bottomOffset,
        (int)xCoord, canvasHeight - bottomOffset - 5);
      // Draw vertical gridlines.
      if (gridVisible && xCoord - leftMargin > 5) {
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine((int)xCoord, canvasHeight - bottomOffset, 
          (int)xCoord, labelHeight);
        g.setStrokeStyle(series[0].strokeStyle);
      }
      // Draw X-axis tick mark label.
      if (labelsVisible) {
        // If the distance to canvas end is less than half the tick size,
        // draw the label at the canvas end.
        boolean lastTick = xTick + tickSpan * LocaleFormat.dayMillis / 2 > rangeMax;
        int anchor = lastTick ? Graphics.RIGHT : Graphics.HCENTER;
        int labelX = lastTick ? canvasWidth - 1 : (int)xCoord;
        String label = LocaleFormat.formatDateMillis((long)xTick);
        long labelWidth = g.getFont().stringWidth(label);
        // A centred label only needs half of its width to the left of the tick.
    	if (!lastTick) labelWidth = labelWidth / 2;
        // A label is drawn only if its left half, or its full width for a right-anchored last
        // label, fits between the previous label's tick and this tick.
        if (labelWidth < xCoord - curX) {
          drawLabel(g, -1, label, labelX, canvasHeight - labelOffset, anchor |
            Graphics.BOTTOM, true);
          labelOffset = labelOffset ^ (labelHeight + 3);
          curX = (int)xCoord;
        }
      }
      if (tickSpan > 365) {
        xTick += tickSpan * LocaleFormat.dayMillis;
      }
    }
    // Draw time label separator marker.
    if (markersVisible) {
      // startDate is read only here, so it must be set whenever markers are on. The separator is
      // drawn as 3-pixel dashes every 7 pixels.
      long markMillis = startDate.getTime();
      if (markMillis >= rangeMin && markMillis <= rangeMax) {
        int markX = leftMargin + (int)((markMillis - rangeMin) / step);
        for (int i = bottomMargin; i <= canvasHeight - bottomMargin - 3; i += 7) {
          g.drawLine(markX, i, markX, i + 3);
        }
      }
    }
    // Draw Y-axis marks.
    // Find the largest power of 10 that is smaller than the tick value.
    final int yTicks = 5;
    // A y tick span above 1 is rounded down to a multiple of the largest power of ten below it. A
    // span of 730 gives 146, the power climbs 1, 10, 100, and 146 - 46 gives a step of 100.
    // Smaller spans only shrink the step by powers of ten: 0.06 gives 0.1.
    double valueTick = (valueMax - valueMin) / yTicks;
    valueStep = 1;
    if (valueTick > 1) {
      while (valueStep * 10 < valueTick) {
        valueStep *= 10;
      }
      // Round the tick value down to a multiple of that power of 10.
      valueTick -= valueTick % valueStep;
      valueStep = valueTick;
    }
    else while (valueStep * 0.1 > valueTick) {
      valueStep *= 0.1;
    }
    // Now tracks the y of the last label drawn at its own tick.
    labelOffset = canvasHeight;
    // Starts at the first multiple of the step above valueMin and runs until half a step past
    // valueMax.
    for (double value = valueMin - (valueMin % valueStep) + valueStep;
      value < valueMax + valueStep / 2; value += valueStep) {
      // Draw Y-axis tick mark.
      int coordY = canvasHeight - bottomMargin - bottomOffset - (int)((value - valueMin) / scale);
      // Ticks that would reach into the title row are skipped.
      if (coordY >= labelHeight) {
        g.drawLine(leftMargin, coordY, leftMargin + 5, coordY);
        // Draw horizontal gridlines.
        if (gridVisible) {
          g.setStrokeStyle(Graphics.DOTTED);
          g.drawLine(leftMargin, coordY, canvasWidth - leftMargin, coordY);
          g.setStrokeStyle(series[0].strokeStyle);
        }
      }
      // Draw Y-axis label.
      if (labelsVisible) {
        // A label goes at its tick when that tick is at least two label heights from the top.
        // Otherwise it is pinned under the title, but only if that spot is more than two label
        // heights above the last label drawn.
        if (coordY >= 2 * labelHeight) {
          drawLabel(g, -1, LocaleFormat.formatDouble(value, 0), leftMargin + 5,
              coordY, Graphics.BOTTOM | Graphics.LEFT, true);
          labelOffset = coordY;
        }
        else if (coordY < labelOffset - 2 *labelHeight) {
          drawLabel(g, -1, LocaleFormat.formatDouble(value, 0), leftMargin + 5,
              labelHeight, Graphics.TOP | Graphics.LEFT, true);
        }
      }
    }
  }

  /** Handles user commands. */
  public final void commandAction(Command c, Displayable d) {
    // Back closes the innermost view first: a text page, then the details table, and only then the
    // canvas itself.
    if (c == backCommand) {
      // Restores the table columns and lines that showPage hid.
      if (pageShown) {
    	pageShown = false;
        detailTable.getColumns()[1].visible = true;
        detailTable.getColumns()[2].visible = true;
        detailTable.showRowLines = true;
        detailTable.showColumnLines = true;
    	Display.getDisplay(midlet).setCurrent(this);
        return;
      }
      if (detailShown) {
        detailShown = false;
        // Marks the table as no longer holding details before the chart is shown again.
        detailTable.filled = false;
        Display.getDisplay(midlet).setCurrent(this);
        return;
      } 
      if (!keepData) {
        series = null; // give canvas space back to GC
        System.gc();
      }
      // The next visit starts in graph mode; setViewMode rezooms only while series is still set.
      setViewMode(0);
      Display.getDisplay(midlet).setCurrent(previous);
    }
    else if (c == infoCommand) {
      showDetails();
    }
    else if (c == menuCommand) {
    	// The menu shows resource page (0, 4) in the details form.
    	showPage(0, 4, this);
    }
  }
  
  /** Shows a Details page displaying chart details. */
  private void showDetails() {
    // Builds the form and table on first use.
    ensureDetailForm();
    detailForm.setTitle(title);
    ItemSpec[] cols = detailTable.getColumns();
    cols[0].fixedWidth = true;
    cols[2].cellColor = cols[1].cellColor = cols[0].cellColor = -1;
    String[][] cells = null;
    int[] rowColors = null;
    // The old cells are cleared before the headers and columns are changed.
    detailTable.setCells(null);
    detailTable.setHeaderVisible(true);
    detailTable.filled = true;
    // Pie mode lists one row per series: the x row shows the selected sample's date, each value
    // row shows its value at that sample, and column 2 is hidden.
    if (viewMode == 1) {
      cols[1].headerText = LocaleFormat.getDayLabel(37);
      cols[2].visible = false;
      int rowCount = series.length;
      if (series != null && rowCount > 1) {
        cells = new String[rowCount][3];
        cells[0][0] = series[0].legendName;
        cells[0][1] = LocaleFormat.formatDateDouble(series[0].values[zoomLevel]);
        rowColors = new int[rowCount];
        rowColors[0] = 0xfffffd;
        for (int i = 1; i < rowCount; i++) {
          rowColors[i] = series[i].color;
          cells[i][0] = series[i].legendName;
          cells[i][1] = LocaleFormat.formatDouble(series[i].values[zoomLevel], 0);
        }
      }
    }
    else {
      // Graph mode shows the window start and end for x, and each series' minimum and maximum from
      // applyZoom. Two more rows hold the x label with the period name and the y label with the y
      // step, both taken from the last paint. Three series give five rows.
      cols[1].headerText = LocaleFormat.getDayLabel(32);
      cols[2].visible = true;
      int rowCount = series.length;
      if (series != null && rowCount > 1) {
        cells = new String[rowCount + 2][3];
        cells[0][0] = series[0].legendName;
        cells[0][1] = LocaleFormat.formatDateMillis((long)rangeMin);
        cells[0][2] = LocaleFormat.formatDateMillis((long)rangeMax);
        rowColors = new int[rowCount + 2];
        rowColors[0] = 0xfffffd;
        rowColors[rowCount] = 0xfffffd;
        rowColors[rowCount + 1] = 0xfffffd;
        for (int i = 1; i < rowCount; i++) {
          rowColors[i] = series[i].color;
          cells[i][0] = series[i].legendName;
          cells[i][1] = LocaleFormat.formatDouble(series[i].yMin, 0);
          cells[i][2] = LocaleFormat.formatDouble(series[i].yMax, 0);
        }
        cells[rowCount][0] = series[0].label;
        cells[rowCount][1] = "";
        cells[rowCount][2] = LocaleFormat.getPeriodName(tickUnit);
        cells[rowCount + 1][0] = series[1].label;
        cells[rowCount + 1][1] = "";
        cells[rowCount + 1][2] = LocaleFormat.formatDouble(valueStep, 0);
      }
    }
    // Row colours are set before the cells.
    detailTable.setRowColors(rowColors);
    detailTable.setCells(cells);
    // Recorded so that back returns from the table to the chart.
    detailShown = true;
    Display.getDisplay(midlet).setCurrent(detailForm);
  }

  /** Handles keyboard events. */
  protected final void keyPressed(int key) {
    super.keyPressed(key);
    int gameAction = 0;
    // getGameAction can throw for a key with no game mapping; gameAction then stays 0.
    try {
      gameAction = getGameAction(key);
    } catch (Exception e) {} // catch exception in case game action is not defined
    // Raw codes -5 and 10, or the FIRE action, open the details.
    if (key == -5 || key == 10 || gameAction == Canvas.FIRE) {
      showDetails();
    }
    else if (key == Canvas.KEY_NUM0) {
      showPage(0, 4, this);
    }
    else if (key == Canvas.KEY_NUM1) {
      labelsVisible = !labelsVisible;
      repaint();
    }
    else if (key == Canvas.KEY_NUM2) {
      gridVisible = !gridVisible;
      repaint();
    }
    else if (key == Canvas.KEY_NUM3) {
      markersVisible = !markersVisible;
      repaint();
    }
    else if (key == '*') {
      // The star key acts like back.
      commandAction(backCommand, this);
    }
    else if (gameAction == Canvas.DOWN) {
      // Zoom in.
      if (viewMode == 1 || rangeMax - rangeMin <= LocaleFormat.tenDaysMillis) return;
      applyZoom(zoomLevel << 1);
      repaint();
    }
    else if (gameAction == Canvas.UP) {
      // Zoom out.
      if (viewMode == 1 || zoomLevel <= 1) return;
      applyZoom(zoomLevel >> 1);
      repaint();
    }
    else if (gameAction == Canvas.LEFT) {
      // In pie mode left and right step through the samples instead of panning.
      if (viewMode == 1) {
        if (zoomLevel > 0) zoomLevel--;
        else return;
      }
      else {
        // Scroll graph backward if possible.
        if (zoomLevel <= 1 || rangeMin <= series[0].min) return;
        step = (rangeMax - rangeMin) / 2;
        rangeMin -= step;
        rangeMin = LocaleFormat.startOfDay((long)rangeMin);
        rangeMax -= step;
        rangeMax = LocaleFormat.endOfDay((long)rangeMax) + 1;
        applyZoom(zoomLevel);
      }
      repaint();
    }
    else if (gameAction == Canvas.RIGHT) {
      if (viewMode == 1) {
        if (zoomLevel < sampleCount - 1) zoomLevel++;
        else return;
      }
      else {
        // Same as the left pan, mirrored: the window moves right by half its width until it
        // reaches the last x value.
        if (zoomLevel <= 1 || rangeMax >= series[0].max) return;
      	step = (rangeMax - rangeMin) / 2;
      	rangeMin += step;
      	rangeMin = LocaleFormat.startOfDay((long)rangeMin);
      	rangeMax += step;
      	rangeMax = LocaleFormat.endOfDay((long)rangeMax) + 1;
      	applyZoom(zoomLevel);
      }
      repaint();
    }
    else if (key == -8 || key == 8 || key == -3 || key == 2 || key == -13) {
      // Other back and clear keys.
      commandAction(backCommand, this);
    }
  }
  
  /**
   * True after clearData, or after leaving the canvas without keepData, until data is set again.
   */
  public final boolean isEmpty() {
  	if (series == null || series.length == 0) return true;
  	return false;
  }
  
  /** Shows the instruction page. */
  private void showPage(int command, int index, Displayable previous) {
    ensureDetailForm();
    // The text before the first tab becomes the form title and the rest becomes the body; text
    // without a tab is all body with an empty title. "A\tB" gives title "A" and body "B".
    String text = LocaleFormat.getResourceText(command, index);
    int tabIndex = text.indexOf("\t");
    // Switches the table to plain text by hiding the header, columns 1 and 2, and the lines; back
    // restores the columns and lines.
    detailTable.setHeaderVisible(false);
    detailTable.getColumns()[0].fixedWidth = false;
    detailTable.getColumns()[1].visible = false;
    detailTable.getColumns()[2].visible = false;
    detailTable.showRowLines = false;
    detailTable.showColumnLines = false;
    detailTable.setText(tabIndex == -1 ? text : text.substring(tabIndex + 1));
    detailTable.setRowColors(null);
    pageShown = true;
    TableItem info = detailTable;
    detailForm.setTitle(tabIndex == -1 ? "" : text.substring(0, tabIndex));
    Form panelForm = info.getForm();
    // If the table is the only item of its current form it is removed there before being inserted
    // at index 0 of the details form.
    if (panelForm.size() == 1 && panelForm.get(0) == info) {
      panelForm.delete(0);
    }
    this.detailForm.insert(0, info);
    Display.getDisplay(midlet).setCurrent(this.detailForm);
  }
  
  /**
   * Returns the internal array itself.
   */
  public final Series[] getSeries() {
    return series;
  }
  
  public final Vector getBatches() {
    return seriesBatches;
  }
  
  public final void setPrevious(Displayable previous) {
    this.previous = previous;
  }
  
  public final void setKeepData(boolean keepData) {
    this.keepData = keepData;
  }
  
  /** Creates form for details if not created yet, returns reference to the form. */
  private Form ensureDetailForm() {
    // Built once; later calls return the same form.
    if (detailForm == null) {
      detailForm = new Screen("");
      detailForm.addCommand(backCommand);
      detailForm.setCommandListener(this);
      detailTable = new TableItem(detailForm, this, settings);
      final int COLUMN_COUNT = 3;
      ItemSpec[] cols = new ItemSpec[COLUMN_COUNT];
      // Three columns: a name column and two right-aligned value columns, the latter with fixed
      // width.
      cols[0] = new ItemSpec(LocaleFormat.getDayLabel(29), 20, Graphics.BOTTOM | Graphics.LEFT);
      cols[1] = new ItemSpec(LocaleFormat.getDayLabel(32), 50, Graphics.BOTTOM | Graphics.RIGHT);
      cols[1].fixedWidth = true;
      cols[2] = new ItemSpec(LocaleFormat.getDayLabel(33), 20, Graphics.BOTTOM | Graphics.RIGHT);
      cols[2].fixedWidth = true;
      detailTable.setColumns(cols);
      detailTable.showRowLines = true;
      detailTable.showColumnLines = true;
      detailTable.wrapAround = true;
      detailTable.setHeaderVisible(true);
      // Binds key codes 2, 8 and 10 to the back command so they close the table view through
      // commandAction.
      detailTable.setCommands(new int[] { 2, 8, 10 },
        new Command[] { backCommand, backCommand, backCommand });
      detailForm.append(detailTable);
    }
    return detailForm;
  }

  /** Handles pointer presses. */
  protected final void pointerPressed(int x, int y) {
    super.pointerPressed(x, y);
  }
  
  /** Handles pointer releases. */
  protected final void pointerReleased(int x, int y) {
    // Only pie mode reacts: a tap left of the centre steps back one sample and a tap right of it
    // steps forward; the exact centre is ignored.
    super.pointerReleased(x, y);
    if (viewMode != 1) return;
    if (x < canvasWidth / 2) {
      if (zoomLevel > 0) zoomLevel--;
      else return;
    }
    else if (x > canvasWidth / 2) {
      if (zoomLevel < sampleCount - 1) zoomLevel++;
      else return;
    }
    else return;
    repaint();
  }
  
  /** Nearest-neighbour image scaling. Stretches one column, then one row
    at a time using clipping and 16.16 fixed-point steps. */
  public final static Image scaleImage(Image image, int newW, int newH) {
    // A null image returns null.
    if (image == null) return null; // prevents nullpointers in image manipulations
    int srcW = image.getWidth();
    int srcH = image.getHeight();

    // Stretch horizontally.
    Image widened = Image.createImage(newW, srcH);
    Graphics g = widened.getGraphics();
    // The source pixels per output pixel in 16.16 fixed point, starting half a step in. With srcW
    // 10 and newW 20 the step is 32768, and the output columns take source columns 0, 0, 1, 1 and
    // so on. Each column is drawn by clipping to one pixel and offsetting the image so the chosen
    // source column lands there.
    int step = (srcW << 16) / newW;
    int pos = step / 2; // sample from the middle of each source pixel
    for (int i = 0; i < newW; i++) {
      g.setClip(i, 0, 1, srcH);
      g.drawImage(image, i - (pos >> 16), 0, Graphics.LEFT | Graphics.TOP);
      pos += step;
    }

    // Stretch vertically.
    Image scaled = Image.createImage(newW, newH);
    g = scaled.getGraphics();
    // The same pass runs row by row on the widened image.
    step = (srcH << 16) / newH;
    pos = step / 2;
    for (int i = 0; i < newH; i++) {
      g.setClip(0, i, newW, 1);
      g.drawImage(widened, 0, i - (pos >> 16), Graphics.LEFT | Graphics.TOP);
      pos += step;
    }
    return scaled;
  }
  
  /** Allows ceasing point drawing to speed up animation. */
  public final void setFrozen(boolean frozen) {
    this.frozen = frozen;
  }
  
  public final void setViewMode(int viewMode) {
    // Leaving pie mode, where zoomLevel is a sample index, shows the full range again.
    if (this.viewMode == 1 && viewMode != 1 && series != null) applyZoom(1);
    this.viewMode = viewMode;
    // Entering pie mode selects the last sample, using sampleCount from the last applyZoom.
    if (viewMode == 1) this.zoomLevel = this.sampleCount - 1;
  }
}

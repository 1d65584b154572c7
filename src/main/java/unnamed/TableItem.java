/*
 * Draws a scrollable grid of string cells inside a MIDP form item and turns key and pointer input
 * into selection moves and command calls. layout works out the row height, header offset, number
 * of rows that fit, column widths and column x positions, and it runs through refresh whenever the
 * size, cells, icons or header change. paint reads those fields to draw the cells, selection bar,
 * lines, soft-key bar and pop-up menu. selectCell and setCells keep selectedRow, firstVisibleRow
 * and cursorRow in step, with cursorRow equal to selectedRow minus firstVisibleRow. Keys and taps
 * reach traverse or fireCommand, which look up the bindings from setCommands and call the
 * CommandListener with the host screen. setText replaces the cells with word-wrapped lines and
 * switches to text mode, where up and down page instead of stepping.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TableItem extends CustomItem {
	/**
	 * Added to the cell font height in layout to give rowHeight, so each row is one pixel taller
	 * than a text line.
	 */
	private static final int TEXT_LINE_VERT_SPACE = 1;
	/**
	 * Inset in pixels between a column edge and its label anchor; it also sets the arrow geometry
	 * and the width reserve used when scrolling columns.
	 */
	private static final int TITLE_MARGIN = 2;
	/**
	 * Only a quarter of this is used, as extra width beyond the widest command label when the
	 * pop-up menu is drawn.
	 */
	private static final int MENU_WIDTH = 20;


	/**
	 * Screen that owns the item; its size drives resize, and its command list feeds the soft-key
	 * bar and the menu.
	 */
	private Screen host;

	private CommandListener commandListener;

	/**
	 * Host size seen at the last resize; paint compares it with the current size and lays out
	 * again when it differs.
	 */
	private int lastWidth, lastHeight;

	/**
	 * Traversal state read by traverse and traverseOut: 0 means the next DOWN only takes focus, 1
	 * means inside and moving, 2 means the next UP only takes focus after leaving downward, and 3
	 * or 4 mark that traverse just gave up focus upward or downward.
	 */
	private int state = 0;

	/**
	 * When true, twoDigitWidth is kept free at the right edge by layout, setText and the placement
	 * of the back label.
	 */
	public static boolean softKeyReserve = false;

	/**
	 * Width of two digits in the default font, measured once when the class loads.
	 */
	private static final int twoDigitWidth = Font.getDefaultFont().stringWidth("00");
	/**
	 * True when the platform property contains Palm; resize then takes three font heights off the
	 * usable height.
	 */
	private static final boolean isPalm = System.getProperty("microedition.platform")
			.indexOf("Palm") != -1;

	private Settings styles;

	/**
	 * Cell font height plus TEXT_LINE_VERT_SPACE, set by layout; every vertical position in paint
	 * and in pointer handling is a multiple of it.
	 */
	private int rowHeight;

	/**
	 * When true the bar highlights one cell and LEFT or RIGHT moves between columns; when false
	 * the whole row is highlighted and LEFT or RIGHT fires the command bound to that key.
	 */
	public boolean filled = false;

	public boolean showColumnLines = true;
	public boolean showRowLines = true;
	public boolean wrapAround = true;

	/**
	 * Set by setIcons; column 0 then holds the icon, and layout makes it at least rowHeight wide.
	 */
	public boolean hasIcons = false;
	private Image[] icons = null;
	/**
	 * Cache parallel to icons holding copies scaled to rowHeight; paint rebuilds an entry when it
	 * is missing or its height no longer matches.
	 */
	private Image[] scaledIcons = null;


	private boolean hasHeaderRow = false;
	private boolean stretchColumns = true;

	private boolean keepSelection = true;

	/**
	 * Per-row text colors indexed like cells; -1 or a missing entry leaves each column's cellColor
	 * in use.
	 */
	private int[] rowColors;

	/**
	 * hidePriority values sorted from highest to lowest by setColumns; layout hides columns in
	 * this order while the table is too wide.
	 */
	private int[] hideOrder;

	private boolean textMode = false;

	public boolean rememberSelection = true;

	/**
	 * True when the device reports pointer presses and the host has a command list; the bottom row
	 * of the item then becomes a soft-key bar.
	 */
	private boolean hasSoftKeys = false;

	private int interactionModes;


	private ItemSpec[] rowDecorations = null;
	private Image background = null;

	/**
	 * When false, paint draws into buffer and copies it to the real Graphics in one step.
	 */
	private boolean directPaint = true;
	private Image buffer;

	/**
	 * Soft-key bar hit boundaries computed in paint and read by pointerReleased, so a tap is
	 * tested against the bar as last drawn.
	 */
	private int backLabelX;
	private int upArrowX;
	private int downArrowX;
	private Command backCommand;
	/**
	 * Recomputed on each paint that draws the bar; pointerReleased checks them so an arrow tap
	 * only pages when that arrow was shown.
	 */
	private boolean canScrollUp;
	private boolean canScrollDown;

	/**
	 * Row-major text, cells[row][column]; a null cell is skipped both when drawing and when
	 * measuring widths.
	 */
	private String[][] cells;


	private ItemSpec[] columns = null;

	/**
	 * Parallel to keyCommands: keyCodes[i] is the key code or game action that fires
	 * keyCommands[i].
	 */
	private int[] keyCodes;
	private Command[] keyCommands;
	/**
	 * Row 0 holds game actions and row 1 the raw key codes paired with them by index; findKeyIndex
	 * and keyPressed treat each raw code as its paired game action.
	 */
	private int[][] keyMap = {{Canvas.LEFT, Canvas.RIGHT, Canvas.GAME_B, Canvas.GAME_B, Canvas.FIRE},
			{-13, -12, -5, -23, -8}};
	private boolean menuOpen = false;
	/**
	 * Index in the host command list of the first BACK or EXIT command, which goes on the right
	 * soft key instead of into the menu; -1 when there is none. paint sets it and pointerReleased
	 * reads it.
	 */
	private int menuSkipIndex = -1;
	/**
	 * Set by setCommands when a command is bound to LEFT or RIGHT; paint then rounds that end of
	 * the selection bar.
	 */
	private boolean hasLeftKey = false;
	private boolean hasRightKey = false;
	/**
	 * rowCount counts data rows only; totalRows adds one more when the header row is shown.
	 */
	private int rowCount = 0;
	private int totalRows = 0;
	private int columnCount = 0;
	private int totalWidth = 0;
	/**
	 * Running sums of visible column widths with columns.length + 1 entries; a hidden column gets
	 * the same x as the next one, so its span is zero.
	 */
	private int[] columnX;
	private int headerOffset = 0;
	/**
	 * Height of the soft-key bar and of each menu entry: rowHeight when hasSoftKeys is set, else
	 * 0.
	 */
	private int menuItemHeight = 0;
	/**
	 * Item content size set by resize: the host width, and the host height minus 5.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Number of whole data rows that fit between the header and the soft-key bar.
	 */
	private int visibleRows = 0;
	private int selectedColumn = 0;
	private int selectedRow = 0;
	/**
	 * Horizontal pixel offset subtracted from every column x in paint; selectCell sets it, and it
	 * stays 0 while firstVisibleColumn is 0.
	 */
	private int scrollX = 0;
	/**
	 * Position of the selected row among the visible rows, counted from firstVisibleRow.
	 */
	private int cursorRow = 0;
	/**
	 * Selection saved by setCells before new data arrives, so it can be restored and clamped.
	 */
	private int savedColumn = 0;
	private int savedRow = 0;
	private int firstVisibleColumn = 0;
	private int firstVisibleRow = 0;
	private boolean hasKeyTraversal;
	private boolean hasVerticalTraversal;

	/**
	 * styles falls back to a new Settings when null; the size and interaction modes are read after
	 * the first layout, and resize then lays out again with them.
	 */
	public TableItem(Screen host, CommandListener commandListener, Settings styles) {
		super(null);

		this.host = host;
		this.commandListener = commandListener;
		this.styles = styles == null ? new Settings() : styles;

		// This first layout runs while width, height and interactionModes are still 0, so
		// visibleRows is 0 and no soft keys are assumed.
		refresh();

		interactionModes = getInteractionModes();
		hasKeyTraversal = (interactionModes & TRAVERSE_HORIZONTAL) != 0;
		// hasVerticalTraversal comes from TRAVERSE_VERTICAL. Either flag enables movement in traverse.
		hasVerticalTraversal = (interactionModes & TRAVERSE_VERTICAL) != 0;

		if (!directPaint)
			buffer = Image.createImage(this.width + 10, this.height + 3);

		resize();
	}

	/**
	 * Takes the item size from the host and lays out again; a 240 by 320 host gives a 240 by 315
	 * item, less three default-font heights on a Palm.
	 */
	private void resize() {
		lastWidth = host.getWidth();
		lastHeight = host.getHeight();

		width = host.getWidth();
		int fontHeight = Font.getDefaultFont().getHeight();
		height = host.getHeight() - 5;
		if (isPalm)
			height -= fontHeight * 3;

		refresh();
	}

	public final void setStyle(AppDatabase database) {

	}

	/**
	 * Minimum and preferred sizes all report the width and height from resize, whatever tentative
	 * size the form passes.
	 */
	protected final int getMinContentHeight() {
		return height;
	}

	protected final int getMinContentWidth() {
		return width;
	}

	protected final int getPrefContentHeight(int tentativeWidth) {
		return height;
	}

	protected final int getPrefContentWidth(int tentativeHeight) {
		return width;
	}

	/**
	 * Draws, in order: the background fills, the background image, the selection bar, the grid
	 * lines, the header with its labels and arrows, the visible rows, and finally the soft-key bar
	 * and menu, so these sit on top of the cells.
	 */
	protected final void paint(Graphics graphics, int contentWidth, int contentHeight) {
		// A host size change since the last resize, such as a rotation, triggers a new layout
		// before anything is drawn.
		if (lastWidth != host.getWidth() || lastHeight != host.getHeight())
			resize();

		Graphics outGraphics = null;
		if (!directPaint) {
			outGraphics = graphics;
			graphics = buffer.getGraphics();
		}

		// The incoming clip is saved so each per-cell and per-header clip can be undone afterward.
		int savedClipX = graphics.getClipX();
		int savedClipY = graphics.getClipY();
		int savedClipWidth = graphics.getClipWidth();
		int savedClipHeight = graphics.getClipHeight();
		graphics.setClip(0, 0, width + 10, height + rowHeight);
		// A tableBackground.color of 0 skips both background fills.
		if (styles.tableBackground.color != 0) {
			graphics.setColor(styles.tableBackground.color);
			graphics.fillRect(0, 0, width + 10, height + 3);

			if (styles.cellStyle.color != styles.tableBackground.color) {
				graphics.setColor(styles.cellStyle.color);

				// The cell fill covers only rows that exist: 5 data rows, a header and rowHeight
				// 14 end it at 6 * 14 + 1 = 85, or at height + 3 when the rows reach past the
				// item.
				int bottomLine = totalRows * rowHeight + 1;
				graphics.fillRect(0, 0, width + 10, bottomLine > height ? height + 3 : bottomLine);
			}
		}

		if (background != null)
			graphics.drawImage(background, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);


		// No bar is drawn in text mode or when the selection lies outside the current cells.
		if (selectedRow < rowCount && selectedColumn < columnCount && !textMode) {


			graphics.setColor(styles.selectionBar.color);

			// cursorRow counts from the first visible data row, so the header height is added
			// below it.
			int selectedY = 1 + cursorRow * rowHeight + headerOffset;
			if (filled) {
				graphics.fillRect(1 + columnX[selectedColumn] - scrollX, selectedY,
						columns[selectedColumn].width - 1, rowHeight - 1);
			} else {
				// Without filled the bar spans the whole row, starting right of the icon column
				// when icons are shown.
				int rx = hasIcons ? columnX[1] + 1 : 1;
				if (hasLeftKey || hasRightKey) {
					// arc is half a row high; the plain rectangle then squares off whichever end
					// has no bound key, so only the ends with a LEFT or RIGHT command stay
					// rounded.
					int arc = rowHeight / 2;
					graphics.fillRoundRect(rx, selectedY, totalWidth - rx, rowHeight - 1, arc, rowHeight);
					if (!hasLeftKey || !hasRightKey) {
						graphics.fillRect(rx + (hasLeftKey ? arc : 0), selectedY,
								totalWidth - rx - arc, rowHeight - 1);
					}

				} else {
					graphics.fillRect(rx, selectedY, totalWidth - rx, rowHeight - 1);
				}
			}
		}

		// Right end for horizontal lines: the table's right edge after scrolling, but no further
		// than the item width.
		int lineEndX = totalWidth - scrollX;
		if (lineEndX > width)
			lineEndX = width;

		graphics.setColor(0x015794);
		if (showRowLines) {
			// One line is drawn at each row boundary from the top, covering the header and at most
			// visibleRows data rows.
			int bottomRow = visibleRows + (hasHeaderRow ? 1 : 0);
			if (totalRows < bottomRow)
				bottomRow = totalRows;
			for (int i = 0; i <= bottomRow; i++) {
				graphics.drawLine(0, i * rowHeight, lineEndX, i * rowHeight);
			}
		}

		if (showColumnLines) {
			// Vertical lines stop at the last row or just above the soft-key bar, whichever comes
			// first.
			int bottom = (totalRows - firstVisibleRow) * rowHeight;
			if (bottom >= height - menuItemHeight)
				bottom = height - menuItemHeight - 1;
			for (int i = 0; i <= columnCount; i++) {
				// i == columnCount draws the table's right edge; a hidden column gets no line of
				// its own.
				if (i == columnCount || columns[i].visible) {
					int lineX = columnX[i] - scrollX;
					graphics.drawLine(lineX, 0, lineX, bottom);
				}
			}
		} else if (showRowLines) {

			// Without column lines, only the outer left and right borders are drawn.
			int bottom = (totalRows - firstVisibleRow) * rowHeight;
			if (bottom >= height - menuItemHeight)
				bottom = height - menuItemHeight - 1;
			graphics.drawLine(0, 0, 0, bottom);
			graphics.drawLine(totalWidth, 0, totalWidth, bottom);
		}


		if (hasHeaderRow && columns != null) {
			Font font = styles.headerStyle.font;
			graphics.setFont(font);
			for (int i = 0; i < columnCount; i++) {
				// One column left of firstVisibleColumn is still drawn, clipped to its own box.
				if (columns[i].visible && i >= firstVisibleColumn - 1) {
					graphics.setColor(columns[i].headerColor);
					graphics.setClip(columnX[i] - 1 - scrollX, 0, columns[i].width, rowHeight);
					int headerAlign = columns[i].headerAlign;
					// Text wider than its column becomes left-aligned: RIGHT minus the difference
					// gives LEFT, and HCENTER plus 3 gives LEFT, so the start of the label stays
					// inside the clip.
					if (font.stringWidth(columns[i].headerText) > columns[i].width) {
						if ((headerAlign & Graphics.RIGHT) != 0)
							headerAlign -= Graphics.RIGHT - Graphics.LEFT;
						else if ((headerAlign & Graphics.HCENTER) != 0)
							headerAlign += 3;
					}

					if ((headerAlign & Graphics.RIGHT) != 0)
						ChartCanvas.drawLabel(graphics, -1, columns[i].headerText,
								columnX[i + 1] - scrollX - TITLE_MARGIN, headerOffset, headerAlign, true);
					else if ((headerAlign & Graphics.HCENTER) != 0)
						ChartCanvas.drawLabel(graphics, -1, columns[i].headerText,
								columnX[i] - scrollX + columns[i].width / 2 + TITLE_MARGIN, headerOffset,
								headerAlign, true);
					else
						ChartCanvas.drawLabel(graphics, -1, columns[i].headerText,
								columnX[i] - scrollX + TITLE_MARGIN, headerOffset, headerAlign, true);
					graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
				}
			}


			// Without a soft-key bar, small scroll arrows go at the right of the header row: up
			// while rows are hidden above, down while more rows follow below.
			if ((!hasSoftKeys || menuItemHeight == 0)) {
				if (firstVisibleRow > 0) {
					int x = width - TITLE_MARGIN;
					graphics.drawLine(x, 0, x, headerOffset / 2 - TITLE_MARGIN);
					graphics.drawLine(x - 2, 4, x, 0);
					graphics.drawLine(x + 2, 4, x, 0);
				}
				if (rowCount - firstVisibleRow > visibleRows) {
					int x = width - TITLE_MARGIN;
					graphics.drawLine(x, headerOffset - 2, x, headerOffset / 2);
					graphics.drawLine(x - 2, headerOffset - 6, x, headerOffset - 2);
					graphics.drawLine(x + 2, headerOffset - 6, x, headerOffset - 2);
				}
			}


			// With row lines off, a dotted line still separates the header from the data.
			if (!showRowLines) {

				graphics.setColor(0xB7DE35);
				graphics.setStrokeStyle(Graphics.DOTTED);
				graphics.drawLine(0, headerOffset, lineEndX, headerOffset);
			}
		}


		for (int j = 0; j < rowCount; j++) {
			// Row j's place on the screen. The test allows one extra, partly visible row below
			// the last full one.
			int screenRow = j - firstVisibleRow;
			if (screenRow < 0 || screenRow > visibleRows)
				continue;
			int color = -1;
			// Icons are drawn only for rows that have one, at the left of column 0, scaled to
			// rowHeight when their own height differs.
			if (columns[0].visible && hasIcons && icons != null && j < icons.length
					&& icons[j] != null) {
				Image image;
				if ((image = icons[j]).getHeight() != rowHeight) {
					if (scaledIcons[j] == null || scaledIcons[j].getHeight() != rowHeight)
						scaledIcons[j] = ChartCanvas.scaleImage(icons[j], rowHeight, rowHeight);
					image = scaledIcons[j];
				}
				graphics.drawImage(image, 1 + columnX[0], 1 + screenRow * rowHeight + headerOffset,
						Graphics.TOP | Graphics.LEFT);
			}

			// A decoration line is drawn only when neither its color nor its stroke is -1; the
			// bottom line lies on the next row's top edge.
			if (rowDecorations != null && rowDecorations.length > j && rowDecorations[j] != null) {
				ItemSpec decoration = rowDecorations[j];
				int y = screenRow * rowHeight + headerOffset;
				if (decoration.topColor != -1 && decoration.topStroke != -1) {
					graphics.setColor(decoration.topColor);
					graphics.setStrokeStyle(decoration.topStroke);
					graphics.drawLine(0, y, lineEndX, y);
				}
				if (decoration.bottomColor != -1 && decoration.bottomStroke != -1) {
					y += rowHeight;
					graphics.setColor(decoration.bottomColor);
					graphics.setStrokeStyle(decoration.bottomStroke);
					graphics.drawLine(0, y, lineEndX, y);
				}
			}


			if (rowColors != null && j < rowColors.length)
				color = rowColors[j];
			if (color != -1)
				graphics.setColor(color);


			Font font = styles.cellStyle.font;
			graphics.setFont(font);


			for (int k = 0; k < columnCount; k++) {
				if (columns[k].visible && cells[j][k] != null && k >= firstVisibleColumn - 1) {


					// The clip stops at the soft-key bar so the partly shown extra row never
					// paints over it.
					int y = screenRow * rowHeight + headerOffset;
					int clipHeight = rowHeight - 1;
					if (y + clipHeight > this.height - menuItemHeight)
						clipHeight = this.height - menuItemHeight - y;
					int clipWidth = columns[k].width - 1;
					// The mergeWithPrevious flag is read from the following column. When that column's
					// cell is null or empty, this cell's clip spreads over it.
					if (k + 1 < columnCount && columns[k + 1].mergeWithPrevious
							&& (cells[j][k + 1] == null || cells[j][k + 1].equals("")))
						clipWidth += columns[k + 1].width;

					int x = columnX[k] - 1 - scrollX;

					// The clip also stops at the item's right edge.
					if (x + clipWidth > this.width)
						clipWidth = this.width - x;
					graphics.setClip(x, y, clipWidth, clipHeight);


					// The column's cellColor is used when the row has no color, and it also
					// overrides a row color whenever it is not -1.
					if (color == -1 || columns[k].cellColor != -1)
						graphics.setColor(columns[k].cellColor);


					// Every cell of the cursor row gets the selected flag in drawLabel, whatever
					// its column.
					boolean selected = !textMode && screenRow == cursorRow;


					// The label anchor sits TITLE_MARGIN above the row's bottom edge. With
					// rowHeight 14, screenRow 2 and a header: 3 * 14 - 2 + 14 = 54.
					if ((columns[k].cellAlign & Graphics.RIGHT) != 0)
						ChartCanvas.drawLabel(graphics, -1, cells[j][k], columnX[k + 1] - scrollX
								- TITLE_MARGIN, (screenRow + 1) * rowHeight
								- TITLE_MARGIN + headerOffset, columns[k].cellAlign, selected);
					else if ((columns[k].cellAlign & Graphics.HCENTER) != 0)
						ChartCanvas.drawLabel(graphics, -1, cells[j][k], columnX[k] - scrollX
								+ columns[k].width / 2 + TITLE_MARGIN,
								(screenRow + 1) * rowHeight - TITLE_MARGIN + headerOffset, columns[k].cellAlign,
								selected);
					else
						ChartCanvas.drawLabel(graphics, -1, cells[j][k], columnX[k] - scrollX
								+ TITLE_MARGIN, (screenRow + 1) * rowHeight
								- TITLE_MARGIN + headerOffset, columns[k].cellAlign, selected);

					graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
				}
			}
		}

		// Soft-key bar and menu come after the cells so they are drawn over them.
		if (hasSoftKeys && menuItemHeight > 0) {
			Vector commands = host.getCommands();
			// The back command is looked up again on every paint, so changes to the host command
			// list take effect at the next repaint.
			menuSkipIndex = -1;
			for (int i = 0; (commands != null) && i < commands.size(); i++) {
				Command command = (Command) commands.elementAt(i);
				if ((command != null) && ((command.getCommandType() == Command.BACK)
						|| (command.getCommandType() == Command.EXIT))) {
					menuSkipIndex = i;
					break;
				}
			}

			if (menuOpen) {
				Font font = styles.headerStyle.font;
				int totalMenuHeight = 0;
				int totalMenuWidth = 0;
				for (int i = 0; (commands != null) && i < commands.size(); i++) {
					Command command = (Command) commands.elementAt(i);
					if (command != null && menuSkipIndex != i) {
						int textWidth = font.stringWidth(command.getLabel());
						if (textWidth > totalMenuWidth)
							totalMenuWidth = textWidth;

						totalMenuHeight += menuItemHeight + 1;
					}
				}
				// Entries are stacked upward from the bar in command-list order, each
				// menuItemHeight + 1 tall; pointerReleased walks the same layout to find the
				// tapped entry.
				if (totalMenuHeight > 0) {
					graphics.setClip(0, 0, width, height - menuItemHeight);
					graphics.setColor(0x0A07D9);
					graphics.fillRoundRect(1, height - menuItemHeight - totalMenuHeight - 1,
							totalMenuWidth + MENU_WIDTH / 4, totalMenuHeight + 1, rowHeight / 2,
							rowHeight / 2);
					graphics.setFont(font);
					graphics.setColor(0xB7DE35);

					int y = height - menuItemHeight;
					for (int i = 0; i < commands.size(); i++) {
						Command command = (Command) commands.elementAt(i);
						if (command != null && i != menuSkipIndex) {
							ChartCanvas.drawLabel(graphics, -1, ((Command) commands.elementAt(i))
									.getLabel(), 3, y, Graphics.BOTTOM | Graphics.LEFT,
									true);
							y -= menuItemHeight + 1;
						}
					}
				}
			}

			if (hasSoftKeys && menuItemHeight > 0) {
				graphics.setColor(styles.tableBackground.color);
				graphics.fillRect(0, height - rowHeight, width, rowHeight);
				graphics.setClip(0, height - rowHeight, width, rowHeight);
				graphics.setColor(Palette.defaultColor);
				Font font = styles.headerStyle.font;
				graphics.setFont(font);

				if (commands == null)
					;
				else {
					// With two or more commands besides the back command, the left soft key shows
					// a fixed label from LocaleFormat; with exactly one, it shows that command's
					// label, taken from index 1 when the back command is at index 0.
					int commandCount = commands.size() - (menuSkipIndex == -1 ? 0 : 1);
					if (commandCount > 1)
						ChartCanvas.drawLabel(graphics, -1,
								LocaleFormat.getDayLabel(30),
								TITLE_MARGIN / 2, height - rowHeight, Graphics.TOP
										| Graphics.LEFT, true);
					else if (commandCount == 1)
						ChartCanvas.drawLabel(
								graphics,
								-1,
								((Command) commands.elementAt(menuSkipIndex == 0 ? 1 : 0))
										.getLabel(), TITLE_MARGIN / 2, height - rowHeight,
								Graphics.TOP | Graphics.LEFT, true);
				}

				// Soft key areas run right to left. The BACK/EXIT label is at backLabelX, the
				// down arrow sits one rowHeight left of it, and the up arrow sits one rowHeight
				// further left. Anything left of those opens the menu.
				backLabelX = width;
				upArrowX = width;
				downArrowX = width;
				if (commands == null || menuSkipIndex == -1)
					;
				else {
					Command command = (Command) commands.elementAt(menuSkipIndex);
					// With width 240, no reserve and a label 30 pixels wide, backLabelX is 240 -
					// 30 - 3 = 207; with rowHeight 14 the up arrow then starts at 179 and the down
					// arrow at 193.
					backLabelX = width - (softKeyReserve ? twoDigitWidth : 0)
							- font.stringWidth(command.getLabel()) - 3;
					ChartCanvas.drawLabel(graphics, -1, command.getLabel(), backLabelX, height
							- rowHeight, Graphics.TOP | Graphics.LEFT, true);
					backCommand = command;
				}
				upArrowX = backLabelX - 2 * rowHeight;
				downArrowX = backLabelX - rowHeight;

				// Arrows are drawn only when a scroll that way is possible; the flags are kept for
				// pointerReleased.
				canScrollUp = firstVisibleRow > 0;
				if (canScrollUp) {
					int x = upArrowX + rowHeight / 2;
					graphics.setStrokeStyle(Graphics.SOLID);
					graphics.drawLine(x, height - TITLE_MARGIN, x, height - rowHeight + TITLE_MARGIN);
					graphics.drawLine(x - 1, height - TITLE_MARGIN, x - 1, height - rowHeight
							+ TITLE_MARGIN + 1);
					graphics.drawLine(x + 1, height - TITLE_MARGIN, x + 1, height - rowHeight
							+ TITLE_MARGIN + 1);
					graphics.drawLine(x - 3, height - rowHeight + 8, x, height - rowHeight
							+ TITLE_MARGIN);
					graphics.drawLine(x + 3, height - rowHeight + 8, x, height - rowHeight
							+ TITLE_MARGIN);
				}

				canScrollDown = rowCount - firstVisibleRow > visibleRows;
				if (canScrollDown) {
					int x = downArrowX + rowHeight / 2;
					graphics.setStrokeStyle(Graphics.SOLID);
					graphics.drawLine(x, height - TITLE_MARGIN, x, height - rowHeight + TITLE_MARGIN);
					graphics.drawLine(x - 1, height - TITLE_MARGIN - 1, x - 1, height - rowHeight
							+ TITLE_MARGIN);
					graphics.drawLine(x + 1, height - TITLE_MARGIN - 1, x + 1, height - rowHeight
							+ TITLE_MARGIN);
					graphics.drawLine(x - 3, height - 8, x, height - TITLE_MARGIN);
					graphics.drawLine(x + 3, height - 8, x, height - TITLE_MARGIN);
				}
			}

		}


		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

		if (!directPaint)
			outGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * After leaving downward (state 4) the item moves to state 2, so the next UP only takes focus;
	 * any other exit resets to 0, so the next DOWN only takes focus.
	 */
	protected final void traverseOut() {
		super.traverseOut();
		state = state == 4 ? 2 : 0;
	}

	/**
	 * Closes any open menu and moves the selection for UP, DOWN, LEFT and RIGHT, returning true to
	 * keep focus, or false with state 3 or 4 to let focus move past the item. The visible
	 * rectangle is always the whole item, and if neither traversal mode is supported only the menu
	 * is closed.
	 */
	protected final boolean traverse(int direction, int viewportWidth, int viewportHeight,
			int[] visRect_inout) {
		menuOpen = false;
		if (hasKeyTraversal || hasVerticalTraversal)
			if (direction == NONE) {
				state = 1;
			} else if (direction == Canvas.DOWN) {
				// The first DOWN after entering from above only takes focus and leaves the
				// selection where it was.
				if (state == 0)
					state = 1;
				else if (selectedRow < rowCount - 1) {
					// Text mode pages instead of stepping rows. With firstVisibleRow 0,
					// visibleRows 10 and rowCount 25, row goes from 9 to 18, and selectCell then
					// scrolls row 18 to the bottom.
					if (textMode) {
						int row = firstVisibleRow + visibleRows - 1;
						if (row < rowCount) {
							row += (visibleRows - 1);
							if (row >= rowCount)
								row = rowCount - 1;
							selectCell(selectedColumn, row);
						}
					} else
						selectCell(selectedColumn, selectedRow + 1);
				} else if (wrapAround && !textMode && rowCount > 0) {
					selectCell(selectedColumn, 0);
				} else {
					state = 4;
					return false;
				}
			} else if (direction == Canvas.UP) {

				// The first UP after leaving downward only takes focus back.
				if (state == 2)
					state = 1;
				else if (selectedRow > 0) {
					// Text mode pages up: with firstVisibleRow 18 and visibleRows 10 the target is
					// row 9, which selectCell places at the top.
					if (textMode) {
						if (firstVisibleRow > 0) {
							int row = firstVisibleRow - visibleRows + 1;
							selectCell(selectedColumn, row < 0 ? 0 : row);
						}
					} else
						selectCell(selectedColumn, selectedRow - 1);
				} else if (wrapAround && !textMode && rowCount > 0) {
					selectCell(selectedColumn, rowCount - 1);
				} else {
					state = 3;
					return false;
				}
			} else if (direction == Canvas.LEFT) {
				if (filled) {
					if (selectedColumn > 0)
						selectCell(selectedColumn - 1, selectedRow);
				} else {
					// direction is passed as a key code, so this fires the command registered
					// under Canvas.LEFT or Canvas.RIGHT.
					fireCommand(direction);
				}
			} else if (direction == Canvas.RIGHT) {
				if (filled) {
					if (selectedColumn < columnCount - 1)
						selectCell(selectedColumn + 1, selectedRow);
				} else {
					fireCommand(direction);
				}
			}
		visRect_inout[0] = 0;
		visRect_inout[1] = 0;
		visRect_inout[2] = width;
		visRect_inout[3] = height;
		return true;
	}

	/**
	 * Moves the selection to the given cell, skipping hidden columns, then recomputes horizontal
	 * and vertical scrolling and repaints.
	 */
	private void selectCell(int column, int row) {
		// A hidden target moves on in the direction of travel to the nearest visible column; if
		// there is none that way, the search starts again from the far end.
		if (!columns[column].visible) {
			if (column < selectedColumn) {
				while (column >= 0 && !columns[column].visible)
					column--;
				if (column < 0 || !columns[column].visible) {
					column = 0;
					while (column < columnCount && !columns[column].visible)
						column++;
				}
			} else {
				while (column < columnCount && !columns[column].visible)
					column++;
				if (column >= columnCount || !columns[column].visible) {
					column = columnCount - 1;
					while (column >= 0 && !columns[column].visible)
						column--;
				}
			}
		}
		selectedColumn = column;
		selectedRow = row;

		// firstVisibleColumn comes from walking left from the selection, subtracting visible
		// widths until the screen is used up: with width 240 and three 100-pixel columns before
		// column 3, it ends at 0 with -62 left, and the +2 correction gives column 2.
		if (filled) {
			if (columns == null || columnCount == 0) {
				selectedColumn = 0;
				firstVisibleColumn = 0;
			} else if (selectedColumn == 0)
				firstVisibleColumn = 0;
			else if (columns[selectedColumn].width >= width - TITLE_MARGIN)

				firstVisibleColumn = selectedColumn - 1;
			else {
				int remainingWidth = width - TITLE_MARGIN;
				firstVisibleColumn = selectedColumn;
				while (firstVisibleColumn >= 0 && remainingWidth > 0) {
					remainingWidth -= columns[firstVisibleColumn].visible
							? columns[firstVisibleColumn].width : 0;
					firstVisibleColumn--;
				}
				if (remainingWidth < 0)
					firstVisibleColumn += 2;
			}
		}


		// Scrolls only as far as needed: a row below the window goes to the bottom line, a row
		// above it to the top line.
		if (visibleRows == 0) {
			selectedRow = 0;
			firstVisibleRow = 0;
			cursorRow = 0;
		} else if (selectedRow - firstVisibleRow >= visibleRows) {
			firstVisibleRow = selectedRow - visibleRows + 1;
			cursorRow = visibleRows - 1;
		} else if (selectedRow - firstVisibleRow < 0) {
			firstVisibleRow = selectedRow;
			cursorRow = 0;
		}
		cursorRow = selectedRow - firstVisibleRow;
		scrollX = 0;
		// scrollX is the width of the visible columns before the selection, less the room that is
		// left over, so the selected column ends at the right margin: 300 - (238 - 100) = 162 for
		// a 100-pixel column after 300 pixels.
		if (firstVisibleColumn > 0) {
			for (int i = 0; i < selectedColumn; i++)
				scrollX += columns[i].visible ? columns[i].width : 0;
			if (columns[selectedColumn].width < width - TITLE_MARGIN)
				scrollX -= (width - TITLE_MARGIN - columns[selectedColumn].width);
		}
		repaint();
	}

	/**
	 * Re-runs layout and asks for a repaint once cells exist; an exception from repaint is
	 * ignored.
	 */
	public final void refresh() {
		layout();
		if (cells != null)
			try {
				repaint();
			} catch (Exception e) {
			}
	}

	/**
	 * Replaces the table data, restores the previous selection clamped to the new size, scrolls it
	 * into view and leaves text mode.
	 */
	public final void setCells(String[][] cells) {
		// The selection is saved only when old data existed and rememberSelection is set.
		if (this.cells != null && rememberSelection) {
			savedColumn = selectedColumn;
			savedRow = selectedRow;
		}
		this.cells = cells;
		// rowCount is 0 when cells or its first row is null; columnCount comes from the column
		// specs, not from the cells.
		rowCount = cells != null && cells[0] != null ? cells.length : 0;
		columnCount = columns == null ? 0 : columns.length;

		// With keepSelection, a savedRow of 12 and 8 new rows make the selection row 7.
		selectedColumn = keepSelection && columnCount > 0
				? savedColumn >= columnCount ? columnCount - 1 : savedColumn : 0;
		selectedRow = keepSelection && rowCount > 0
				? savedRow >= rowCount ? rowCount - 1 : savedRow : 0;

		if (visibleRows == 0) {
			selectedRow = 0;
			firstVisibleRow = 0;
			cursorRow = 0;
		} else if (selectedRow - firstVisibleRow >= visibleRows) {
			firstVisibleRow = selectedRow - visibleRows + 1;
			cursorRow = visibleRows - 1;
		} else if (selectedRow - firstVisibleRow < 0) {
			firstVisibleRow = selectedRow;
			cursorRow = 0;
		}
		cursorRow = selectedRow - firstVisibleRow;
		textMode = false;
		refresh();
	}

	/**
	 * The scaled cache is reset to an empty array of the same length, so paint scales each icon
	 * again as needed.
	 */
	public final void setIcons(Image[] icons) {
		this.icons = icons;
		hasIcons = icons != null;

		if (icons == null)
			scaledIcons = null;
		else
			scaledIcons = new Image[icons.length];

		refresh();
	}

	/**
	 * -1 when there is no data; otherwise the selected row index.
	 */
	public final int getSelectedRow() {
		if (cells == null)
			return -1;
		if (cells.length == 0)
			return -1;
		return selectedRow;
	}

	public final String[][] getCells() {
		return cells;
	}

	/**
	 * Returns the keyCodes index whose binding matches the key directly, through its game action,
	 * or through a keyMap pair; -1 when nothing matches. A failing getGameAction leaves the game
	 * action at -1.
	 */
	private int findKeyIndex(int keyCode) {
		if (keyCodes != null) {
			int gameAction = -1;
			try {
				gameAction = getGameAction(keyCode);
			} catch (Exception e) {
			}
			for (int i = 0; i < keyCodes.length; i++) {
				if (keyCodes[i] == keyCode || keyCodes[i] == gameAction) {
					return i;
				} else if (keyMap != null) {
					for (int j = 0; j < keyMap[0].length; j++)
						if (keyCodes[i] == keyMap[0][j] && keyMap[1][j] == keyCode)
							return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Sends the bound command to the listener with host as the displayable; unbound keys do
	 * nothing.
	 */
	private void fireCommand(int keyCode) {
		int index = findKeyIndex(keyCode);
		if (index != -1)
			commandListener.commandAction(keyCommands[index], host);
	}

	/**
	 * Without horizontal traversal, a key that keyMap pairs with LEFT or RIGHT is handled as a
	 * traverse in that direction and nothing more; every other key goes to super and then to
	 * fireCommand.
	 */
	protected final void keyPressed(int key) {
		if (!hasKeyTraversal)
			for (int i = 0; i < keyMap[0].length; i++)
				if ((keyMap[1][i] == key || keyMap[0][i] == key)
						&& (keyMap[0][i] == Canvas.LEFT || keyMap[0][i] == Canvas.RIGHT)) {
					traverse(keyMap[0][i], 0, 0, new int[4]);
					return;
				}
		super.keyPressed(key);
		fireCommand(key);
	}

	/**
	 * Derives the size fields that paint, selectCell and the pointer code use. Measured widths are
	 * the widest header or cell text plus 3 pixels and are stored only for fixed or prioritized
	 * columns; other columns keep the preferredWidth they already carry. Columns are then hidden
	 * by priority, stretched to fill availableWidth, and columnX is rebuilt.
	 */
	private void layout() {
		rowHeight = styles.cellStyle.font.getHeight() + TEXT_LINE_VERT_SPACE;
		headerOffset = hasHeaderRow ? rowHeight : 0;

		hasSoftKeys = (interactionModes & POINTER_PRESS) != 0 && host.getCommands() != null;
		menuItemHeight = hasSoftKeys ? rowHeight : 0;
		// With height 315, a header and a soft-key bar at rowHeight 14 this gives (315 - 14 - 14)
		// / 14 = 20 rows.
		visibleRows = rowHeight == 0 || height < headerOffset ? 0 : (height - headerOffset
				- menuItemHeight)
				/ rowHeight;


		totalWidth = 0;
		for (int i = 0; columns != null && i < columns.length; i++) {
			// A column with a positive hidePriority is made visible again before hiding is redone,
			// so a column hidden by an earlier layout can return when there is room.
			columns[i].visible = columns[i].visible || columns[i].hidePriority > 0;
		}
		Font headerFont = styles.headerStyle.font;
		Font cellFont = styles.cellStyle.font;

		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].visible) {

					int columnWidth = hasHeaderRow && columns[i].headerText != null
							? headerFont.stringWidth(columns[i].headerText) + 3 : 3;
					// The icon column is at least one row height wide, and its cell text is not
					// measured.
					if (i == 0 && hasIcons)
						columnWidth = rowHeight > columnWidth ? rowHeight : columnWidth;
					else {
						int cellWidth;

						for (int row = 0; row < rowCount; row++)
							if (cells != null && cells[row][i] != null)
								if ((cellWidth = cellFont.stringWidth(cells[row][i]) + 3) > columnWidth)
									columnWidth = cellWidth;
					}
					if (columns[i].fixedWidth || columns[i].hidePriority != 0) {
						columns[i].preferredWidth = columnWidth;
						columns[i].width = columnWidth;
						totalWidth += columns[i].width;
					}
				}
			}
			int preferredTotalWidth = 0;
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].visible)
					preferredTotalWidth += columns[i].preferredWidth;
			}
			int availableWidth = width - 3;
			if (softKeyReserve)
				availableWidth -= twoDigitWidth;
			// hide columns by priority until the table fits the width
			if (hideOrder != null) {
				// Each pass hides every visible column with the next priority, so two columns with
				// priority 3 go together; priorities of 0 or below end the loop and are never
				// hidden.
				int k = 0;
				while (k < hideOrder.length && hideOrder[k] > 0 && totalWidth > width) {
					for (int i = 0; i < columns.length; i++) {
						if (columns[i].visible && columns[i].hidePriority == hideOrder[k]) {
							columns[i].visible = false;
							totalWidth -= columns[i].width;
							preferredTotalWidth -= columns[i].preferredWidth;
						}
					}
					k++;
				}
			}

			// Each stretchable column gets a share of availableWidth in proportion to its
			// preferred width: 60 of 120 with 237 available gives 118. Fixed columns with a
			// priority of 0 or more keep their measured width.
			if (stretchColumns) {
				int stretchTotal = 0;
				for (int i = 0; i < columns.length; i++) {
					if (columns[i].visible) {
						if (!columns[i].fixedWidth || columns[i].hidePriority < 0)
							columns[i].width = (columns[i].preferredWidth * availableWidth)
									/ preferredTotalWidth;

						stretchTotal += columns[i].width;
					}
				}

				// The rounding loss goes to the right-most visible non-fixed column, so the
				// visible widths add up to availableWidth.
				for (int i = columns.length - 1; i >= 0; i--) {
					if (columns[i].visible && !columns[i].fixedWidth) {
						columns[i].width += availableWidth - stretchTotal;
						break;
					}
				}
			}

			totalWidth = 0;
			columnX = new int[columns.length + 1];
			columnX[0] = totalWidth;
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].visible)
					totalWidth += columns[i].width;
				columnX[i + 1] = totalWidth;
			}
		}
		totalRows = rowCount + (hasHeaderRow ? 1 : 0);
	}

	/**
	 * Layout runs at once because the header changes headerOffset and visibleRows; no repaint is
	 * requested here.
	 */
	public final void setHeaderVisible(boolean visible) {
		hasHeaderRow = visible;
		layout();
	}

	/**
	 * Stores the column specs and builds hideOrder by sorting their priorities from highest to
	 * lowest; layout is not run here, but on the next refresh, such as from setCells.
	 */
	public final void setColumns(ItemSpec[] columns) {
		this.columns = columns;

		if (columns == null)
			hideOrder = null;
		else {
			int columnCount = columns.length;

			hideOrder = new int[columnCount];
			for (int i = 0; i < columnCount; i++) {
				hideOrder[i] = columns[i].hidePriority;
			}


			for (int i = 0; i < columnCount - 1; i++) {
				for (int j = i + 1; j < columnCount; j++) {
					if (hideOrder[j] > hideOrder[i]) {
						int temp = hideOrder[i];
						hideOrder[i] = hideOrder[j];
						hideOrder[j] = temp;
					}
				}
			}
		}
	}

	public final ItemSpec[] getColumns() {
		return columns;
	}

	public final void setRowDecorations(ItemSpec[] rowDecorations) {
		this.rowDecorations = rowDecorations;
	}

	/**
	 * The size is picked up later in paint, which compares the host size with the last one seen.
	 */
	protected final void sizeChanged(int newWidth, int newHeight) {
		super.sizeChanged(newWidth, newHeight);
	}

	/**
	 * Counts cells.length directly, so it can differ from rowCount, which is 0 when the first row
	 * is null.
	 */
	public final int getRowCount() {
		if (cells == null)
			return 0;
		return cells.length;
	}

	/**
	 * Binds keyCodes[i] to commands[i]; arrays of different lengths leave the old bindings as they
	 * were. It also records whether LEFT or RIGHT has a binding, for the shape of the selection
	 * bar.
	 */
	public final void setCommands(int[] keyCodes, Command[] commands) {
		if ((keyCodes == null && commands == null) || keyCodes.length == commands.length) {
			this.keyCodes = keyCodes;
			keyCommands = commands;
			hasLeftKey = false;
			hasRightKey = false;
			if (keyCodes != null)
				for (int i = 0; i < keyCodes.length; i++) {
					if (keyCodes[i] == Canvas.LEFT)
						hasLeftKey = true;
					if (keyCodes[i] == Canvas.RIGHT)
						hasRightKey = true;
				}
		}
	}

	public final void setRowColors(int[] rowColors) {
		this.rowColors = rowColors;
	}

	public final int[] getRowColors() {
		return rowColors;
	}

	/**
	 * A press on a data row selects it at once; presses on the open menu, the soft-key bar, the
	 * header or in text mode are left to pointerReleased.
	 */
	protected final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		try {
			if (menuOpen)
				;
			else if (hasSoftKeys && y >= height - rowHeight)
				;
			else if (textMode)
				;
			else if (y - headerOffset <= 0)
				;
			else {
				// With headerOffset 14, rowHeight 14, firstVisibleRow 5 and y 45 this gives 5 + 31
				// / 14 = row 7.
				int rowNum = firstVisibleRow + (y - headerOffset) / rowHeight;
				if (rowNum >= 0 && rowNum < rowCount && rowNum != selectedRow)
					selectCell(selectedColumn, rowNum);
			}
		} finally {
			// without release events the press is treated as a full tap
			if ((interactionModes & POINTER_RELEASE) == 0)
				pointerReleased(x, y);
		}
	}

	/**
	 * Carries out the action of a tap: choosing a menu entry, a soft-key press, paging in text
	 * mode, or firing a command for a tap on the header, the selected row or the empty area below.
	 */
	protected final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		// Any tap closes the menu; a tap inside the menu box then picks the entry under it by
		// walking the same stacked layout paint used, from the bottom entry upward.
		if (menuOpen) {
			menuOpen = false;
			repaint();
			Vector commands = host.getCommands();
			if (commands == null) {
				return;
			}

			Font font = styles.headerStyle.font;
			int totalMenuHeight = 0;
			int totalMenuWidth = 0;

			for (int i = 0; (commands != null) && i < commands.size(); i++) {
				if ((commands.elementAt(i) != null) && (i != menuSkipIndex)) {
					int textWidth = font.stringWidth(((Command) commands.elementAt(i)).getLabel());
					if (textWidth > totalMenuWidth)
						totalMenuWidth = textWidth;

					totalMenuHeight += menuItemHeight + 1;
				}
			}

			if (x > totalMenuWidth + TITLE_MARGIN || y <= height - menuItemHeight - totalMenuHeight
					- 1 || y >= height - menuItemHeight) {
				return;
			}

			// Each entry spans the pixels above entryBottom up to menuItemHeight + 1, the same
			// pitch paint uses.
			int entryBottom = height - menuItemHeight - 1;

			for (int i = 0; i < commands.size(); i++) {
				if ((commands.elementAt(i) != null) && (i != menuSkipIndex)) {
					if (y > entryBottom || y <= entryBottom - menuItemHeight - 1) {
						entryBottom -= menuItemHeight + 1;
						continue;
					}

					commandListener.commandAction((Command) commands.elementAt(i), host);
					return;
				}
			}

			return;
		}

		// The bar is tested right to left: the back label, then the down arrow, then the up arrow,
		// and anything further left opens the menu.
		if (hasSoftKeys && y >= height - rowHeight) {
			if (x >= backLabelX) {
				commandListener.commandAction(backCommand, host);
			} else if (x >= downArrowX) {
				// Paging moves the selection by visibleRows, clamped to the last row: from row 15
				// with 10 visible and 20 rows it goes to 19.
				int row = selectedRow + visibleRows;
				if (row >= rowCount - 1)
					row = rowCount - 1;
				if (canScrollDown)
					selectCell(selectedColumn, row);
			} else if (x >= upArrowX) {
				int row = selectedRow - visibleRows;
				if (row < 0)
					row = 0;
				if (canScrollUp)
					selectCell(selectedColumn, row);
			} else if (x < upArrowX) {
				// A single command is fired at once, as its label was shown on the left key; two
				// or more open the menu on the next paint.
				Vector commands = host.getCommands();
				if (commands == null)
					;
				else {
					int commandCount = commands.size() - (menuSkipIndex == -1 ? 0 : 1);
					if (commandCount == 0)
						;
					else if (commandCount == 1)
						commandListener.commandAction((Command) commands.elementAt(menuSkipIndex == 0
								? 1 : 0), host);
					else {
						menuOpen = true;
						repaint();
					}
				}
			}
			return;
		}
		// In text mode a tap in the lower half pages down and a tap in the upper half pages up.
		if (textMode) {
			traverse(y >= height / 2 ? Canvas.DOWN : Canvas.UP, width, height, new int[] {0, 0,
					width, height});
			return;
		} else {
			// A tap on the header acts as a LEFT key press.
			if (y - headerOffset <= 0) {
				keyPressed(Canvas.LEFT);
				return;
			}
			int rowNum = firstVisibleRow + (y - headerOffset) / rowHeight;
			// A tap on the already selected row acts as RIGHT when a command is bound to it,
			// otherwise as GAME_B; a tap below the last row acts as LEFT.
			if (rowNum == selectedRow) {
				if (findKeyIndex(Canvas.RIGHT) != -1) {
					keyPressed(Canvas.RIGHT);
				} else {
					keyPressed(Canvas.GAME_B);
				}
			} else if (rowNum >= rowCount) {
				keyPressed(Canvas.LEFT);
			}
		}
	}

	public final Form getForm() {
		return host;
	}

	// Word-wraps the text into single-column rows, padding wrapped lines with spaces to justify them.
	public final void setText(String text) {
		// Each newline-separated paragraph is cut into lines that fit textPixelWidth, and every
		// line except the paragraph's last is justified.
		Vector lines = new Vector();
		int maxLineChars = 0;
		Font font = styles.cellStyle.font;
		// maxLineChars caps the first cut using the width of '.'; the cut is then shortened one
		// character at a time until the text fits.
		maxLineChars = (width - (softKeyReserve ? twoDigitWidth : 0)) / font.charWidth('.');
		int spaceWidth = font.charWidth(' ');

		int textPixelWidth = width - (softKeyReserve ? twoDigitWidth : 0) - 7;
		int textLen = text.length();
		for (int startIndex = 0; startIndex < textLen;) {
			int newLineIndex = text.indexOf("\n", startIndex);
			String nextLine;
			if (newLineIndex == -1) {
				nextLine = text.substring(startIndex);
			} else {
				nextLine = text.substring(startIndex, newLineIndex);
			}
			String remaining = nextLine;
			while (font.stringWidth(remaining) > textPixelWidth) {
				int cut = remaining.length();
				cut = cut < maxLineChars ? cut : maxLineChars;
				StringBuffer sb = new StringBuffer(remaining.substring(0, cut));
				char lastChar = sb.charAt(cut - 1);
				while (font.stringWidth(sb.toString()) > textPixelWidth) {
					lastChar = sb.charAt(--cut);
					sb.deleteCharAt(cut);
				}
				int savedLen = cut;
				StringBuffer savedSb = new StringBuffer(sb.toString());
				// A cut inside a word moves back to just after the last space, hyphen, period or
				// colon; a word with no such break stays cut where it reached the width, and
				// trailing spaces are then removed.
				if (lastChar != ' ') {
					char c = sb.charAt(cut - 1);
					while (cut > 0 && (c != ' ') && (c != '-') && (c != '.') && (c != ':')) {
						sb.deleteCharAt(--cut);
						if (cut > 0) {
							c = sb.charAt(cut - 1);
						}
					}
					if (cut == 0) {
						cut = savedLen;
						sb = savedSb;
					}
					while (c == ' ') {
						sb.deleteCharAt(--cut);
						c = sb.charAt(cut - 1);
					}
				}
				// Spaces are added one at a time until one more would pass the width, each at the
				// start of a gap, moving leftward from the end and wrapping around, so extra space
				// spreads over the gaps from right to left.
				if (sb.toString().indexOf(' ') != -1) {
					int lineWidth = font.stringWidth(sb.toString());
					int insertPos = sb.length() - 1;
					for (; lineWidth + spaceWidth <= textPixelWidth; lineWidth += spaceWidth) {
						while (sb.charAt(insertPos) != ' ') {
							insertPos = insertPos > 0 ? insertPos - 1 : sb.length() - 1;
						}
						while (sb.charAt(insertPos) == ' ') {
							insertPos = insertPos > 0 ? insertPos - 1 : sb.length() - 1;
						}
						sb.insert(insertPos + 1, ' ');
					}
				}
				lines.addElement(sb.toString());
				// A single space at the cut is dropped so the next line does not begin with it.
				if (remaining.substring(cut, cut + 1).equals(" ")) {
					cut = cut + 1;
				}
				remaining = remaining.substring(cut);
			}
			// The rest of each paragraph becomes one row without justification; an empty paragraph
			// gives an empty row.
			lines.addElement(remaining);
			startIndex = newLineIndex == -1 ? textLen : newLineIndex + "\n".length();
		}
		// Rows have columns.length cells, with the text only in column 0, so setColumns must have
		// run before this.
		cells = new String[lines.size()][columns.length];
		for (int i = 0; i < lines.size(); i++) {
			cells[i][0] = (String) lines.elementAt(i);
		}
		// Saved and current selection are zeroed so setCells starts at the top; textMode is set
		// after setCells, which clears it.
		savedColumn = 0;
		savedRow = 0;
		selectedColumn = 0;
		selectedRow = 0;
		cursorRow = 0;
		setCells(cells);
		textMode = true;
	}

	/**
	 * Each time the item is shown it counts as focused (state 1), closes the menu and lays out
	 * again for the current host size.
	 */
	protected final void showNotify() {
		super.showNotify();
		state = 1;
		menuOpen = false;
		resize();
	}

	protected final void hideNotify() {
		super.hideNotify();
		menuOpen = false;
	}

	/**
	 * Goes through selectCell with column 0, which scrolls the row into view and repaints.
	 */
	public final void selectRow(int column, int row) {
		selectCell(0, row);
	}

	/**
	 * paint centers the image on the item; no repaint is requested here.
	 */
	public final void setBackground(Image image) {
		background = image;
	}
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * A Form that keeps its commands, so a TableItem on it can show them on its own soft-key bar.
 */
public class Screen extends Form {
  private final Vector commands = new Vector();

  public Screen(String title) {
    super(title);
  }

  public Screen(String title, Item[] items) {
    super(title, items);
  }

  public void addCommand(Command cmd) {
    super.addCommand(cmd);
    if (!commands.contains(cmd))
      commands.addElement(cmd);
  }

  public void removeCommand(Command cmd) {
    super.removeCommand(cmd);
    commands.removeElement(cmd);
  }

  /** The commands added and not removed, in the order they were added. */
  public Vector getCommands() {
    return commands;
  }
}

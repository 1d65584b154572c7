package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * JSR-75 file browser. It lists the file roots, then the folders and the files with the shown
 * extension; choosing a folder opens it and ".." goes up. Choosing a file, or with no extension
 * a folder by selectCommand, passes selectCommand to the listener. Other commands go to the
 * listener as they are.
 */
public final class EventHandler extends List implements CommandListener {

  public static final Command selectCommand = new Command(LocaleFormat.getDayLabel(137), Command.ITEM, 0);

  private CommandListener listener;

  private String extension; // null: folders only

  private String folder; // URL of the listed folder, null for the roots

  private String file; // URL of the chosen file

  private String chosenFolder; // URL of the chosen folder, ends with "/"

  public EventHandler(Display display) {
    super("", List.IMPLICIT);
    super.setCommandListener(this);
  }

  public void setCommandListener(CommandListener listener) {
    this.listener = listener;
  }

  /**
   * Lists the roots. With "dat" the folders and *.dat files are shown, with null only folders.
   */
  public void showFiles(String ext) {
    extension = ext;
    list(null);
  }

  /**
   * A new connection to the chosen file; the caller closes it.
   */
  public FileConnection getFile() throws IOException {
    return (FileConnection) Connector.open(file);
  }

  public String getFolder() {
    return chosenFolder;
  }

  public void commandAction(Command c, Displayable d) {
    int index = getSelectedIndex();
    if (c != List.SELECT_COMMAND && c != selectCommand) {
      listener.commandAction(c, this);
    } else if (index < 0) {
      return;
    } else if (getString(index).equals("..")) {
      // "file:///a/b/" goes to "file:///a/", and "file:///a/" to the roots
      int slash = folder.lastIndexOf('/', folder.length() - 2);
      list(slash < 8 ? null : folder.substring(0, slash + 1));
    } else {
      String url = (folder == null ? "file:///" : folder) + getString(index);
      if (!url.endsWith("/")) {
        file = url;
        listener.commandAction(selectCommand, this);
      } else if (extension == null && c == selectCommand) {
        chosenFolder = url;
        listener.commandAction(selectCommand, this);
      } else {
        list(url);
      }
    }
  }

  private void list(String url) {
    deleteAll();
    folder = url;
    FileConnection fc = null;
    try {
      Enumeration names;
      if (url == null) {
        names = FileSystemRegistry.listRoots();
      } else {
        append("..", null);
        fc = (FileConnection) Connector.open(url, Connector.READ);
        names = fc.list();
      }
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        if (name.endsWith("/") || extension != null && name.toLowerCase().endsWith("." + extension)) {
          append(name, null);
        }
      }
    } catch (IOException e) {
      // a folder that cannot be read is shown with ".." only
    } finally {
      try {
        if (fc != null) {
          fc.close();
        }
      } catch (IOException e) {
      }
    }
  }
}

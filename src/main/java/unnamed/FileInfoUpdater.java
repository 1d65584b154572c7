/*
 * Fills the file detail items from the backup file: its name, modification date and time, a
 * rounded size and its path. If the file does not exist, the items are left as they were.
 */
package unnamed;

import Home.HomeMIDlet;

import java.io.IOException;

public final class FileInfoUpdater implements Runnable {

    private final HomeMIDlet midlet;

    public FileInfoUpdater(HomeMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        if (HomeMIDlet.getBackupFile(midlet).exists()) {
            HomeMIDlet.getFileNameItem(midlet).setText(HomeMIDlet.getBackupFile(midlet).getName());
            long lastModified = HomeMIDlet.getBackupFile(midlet).lastModified();
            HomeMIDlet.getModifiedItem(midlet).setText(LocaleFormat.formatDateMillis(lastModified) + ' ' + LocaleFormat.formatTime(lastModified));

            // If the size cannot be read, it stays 0 and is shown as 0 with no unit.
            long fileSize = 0;
            try {
                fileSize = HomeMIDlet.getBackupFile(midlet).fileSize();
            } catch (IOException ignored) {
            }
            String sizeUnit = "";
            // Integer division truncates, so 1536 bytes shows as 1 K and 3,000,000 bytes as 2 M.
            if (fileSize < 1024) {
                // fileSize is in bytes
            } else if (fileSize < 1048576) {
                fileSize /= 1024;
                sizeUnit = " K";
            } else if (fileSize < 1073741824) {
                fileSize /= 1048576;
                sizeUnit = " M";
            } else {
                fileSize /= 1073741824;
                sizeUnit = " Gb";
            }
            HomeMIDlet.getSizeItem(midlet).setText(LocaleFormat.formatNumber(fileSize, 0) + sizeUnit);
            HomeMIDlet.getFilePathItem(midlet).setText(HomeMIDlet.getBackupFile(midlet).getPath());
        }
    }

}

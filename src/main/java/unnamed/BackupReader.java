/*
 * Restores or checks a backup file on its own thread, reading the layout BackupWriter produces: a
 * UTF header name, version 1, a total record count, then store blocks until the file ends. run
 * opens the file, checks the header, sizes the progress gauge from the count and calls readRecords
 * once per block. Each block is a 101 marker, a store name, a record count and an encryption flag,
 * then length-prefixed records each marked 103, then a 105 end marker. With overwrite set, each
 * block replaces a record store; without it the records are only parsed and decrypted, which
 * validates the file. Afterwards run closes everything, resets the restore form's commands and
 * shows the outcome.
 */
package unnamed;

import Home.HomeMIDlet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BackupReader implements Runnable {

    /**
     * When true, records go into record stores and success triggers the store reset in run; when
     * false the file is only read through.
     */
    private final boolean overwrite;

    private final HomeMIDlet midlet;

    /**
     * Opened in run and also used by readRecords, whose record-length bound is the file size.
     */
    private FileConnection fileConnection;

    private InputStream inputStream;

    private DataInputStream dataInput;

    /**
     * The store currently being filled is held in a field so that run's finally can close it when
     * a block fails partway.
     */
    private RecordStore store;

    public BackupReader(HomeMIDlet midlet, boolean overwrite) {
        this.midlet = midlet;
        this.overwrite = overwrite;
        fileConnection = null;
        store = null;
    }

    /**
     * Reads one store block. It returns false at a normal end (end of file where a block marker
     * would start) or when the first stop flag is set, and true after a complete block so that run
     * asks for the next. A damaged block throws IOException.
     */
    private boolean readRecords() throws IOException, RecordStoreException {
        if (HomeMIDlet.getStopFlags(midlet)[0] != 0) {
            return false;
        }
        int marker;
        try {
            marker = dataInput.readInt();
        } catch (EOFException e) {
            return false;
        }
        if (marker != 101) {
            throw new IOException("Missing Start DB");
        }

        String storeName = dataInput.readUTF();
        // The summary text is appended to the stored name. Any existing store with that name is
        // deleted first so the restored records are not added after old ones. A failing delete, as
        // for a store that does not exist yet, is ignored.
        if (overwrite) {
            storeName += HomeMIDlet.getSummaryText(midlet);
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreException e) {
                // ignore it
            }
            store = RecordStore.openRecordStore(storeName, true);
        }
        int numRecords = dataInput.readInt();
        boolean encrypted = dataInput.readBoolean();
        Cipher cipher = encrypted ? new Cipher("KEY_PLACEHOLDER") : null;
        // Counting starts from the gauge's current value, so progress runs on across blocks toward
        // the total from the header. For example, after a first block of 40 records, the next
        // record sets the gauge to 41.
        int recordCount = HomeMIDlet.getProgressGauge(midlet).getValue();
        for (int i = 0; i < numRecords; i++) {
            if (HomeMIDlet.getStopFlags(midlet)[0] != 0) {
                return false;
            }
            if ((marker = dataInput.readInt()) != 103) {
                throw new IOException("Missing Begin of Record");
            }
            int numBytes = dataInput.readInt();
            if (numBytes == 0) {
                throw new IOException("Empty record");
            }
            // A record longer than the whole file cannot be valid, so a length of 5000 in a
            // 2000-byte file is rejected before the buffer is allocated.
            if (numBytes < 0 || numBytes > fileConnection.fileSize()) {
                throw new IOException("Invalid record length: " + numBytes);
            }
            byte[] dataBytes = new byte[numBytes];
            // read may return fewer bytes than asked, so it is repeated until the record is
            // complete. A record cut short by the end of the file is an error.
            int bytesRead = 0;
            while (bytesRead != numBytes) {
                int chunkLength = dataInput.read(dataBytes, bytesRead, numBytes - bytesRead);
                if (chunkLength < 0) {
                    throw new IOException("Invalid record length: completed " + bytesRead + ", expected " + numBytes);
                }
                bytesRead += chunkLength;
            }
            // Only blocks flagged as encrypted are decrypted. A decryption failure is reported as
            // an invalid record.
            if (encrypted) {
                try {
                    dataBytes = cipher.decrypt(dataBytes);
                } catch (CipherException e) {
                    throw new IOException("Invalid record");
                }
            }
            if (overwrite) {
                store.addRecord(dataBytes, 0, dataBytes.length);
            }
            HomeMIDlet.getProgressGauge(midlet).setValue(++recordCount);

            // Yields after each record so other threads get to run during a long restore.
            Thread.yield();
        }
        if ((marker = dataInput.readInt()) != 105) {
            throw new IOException("Missing End of DB");
        }

        // Closing here and clearing the field means run's finally only closes a store left open by
        // a failed or stopped block.
        if (overwrite) {
            store.closeRecordStore();
            store = null;
        }
        return true;
    }

    public final void run() {
        boolean error = false;
        // Default error text, replaced by label 152 plus the exception message if anything in the
        // try throws.
        String errorString = LocaleFormat.getDayLabel(151);
        try {
            fileConnection = HomeMIDlet.getExporter(midlet).getFile();
            if (!fileConnection.exists()) {
                throw new IOException("File not found");
            }
            inputStream = fileConnection.openInputStream();
            dataInput = new DataInputStream(inputStream);
            String name = dataInput.readUTF();
            if (!name.equals("Aimiya Data Storage")) {
                throw new IOException("Incorrect file format");
            }

            int version = dataInput.readInt();
            if (version != 1) {
                throw new IOException("Incorrect file format version");
            }

            int totalRecords = dataInput.readInt();
            HomeMIDlet.getProgressGauge(midlet).setMaxValue(totalRecords);
            // Each call consumes one store block. The loop ends at end of file or on a stop
            // request, or it is left by an exception.
            while (readRecords()) {
            }
        } catch (Exception ex) {
            error = true;
            errorString = LocaleFormat.getDayLabel(152) + '\n' + ex.getMessage();
        } finally {
            // Each close has its own try so that one failing close does not skip the rest. This
            // cleanup runs on success, error and stop alike.
            try {
                if (dataInput != null) {
                    dataInput.close();
                }
                dataInput = null;
            } catch (Exception e) {
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                inputStream = null;
            } catch (Exception e) {
            }
            try {
                if (fileConnection != null) {
                    fileConnection.close();
                }
                fileConnection = null;
            } catch (Exception e) {
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (Exception e) {
            }
            HomeMIDlet.getRestoreForm(midlet).delete(4);
        }

        Thread.yield();
        // A stop request counts as not succeeded even without an exception, so it takes the error
        // alert with the default text.
        boolean succeeded = HomeMIDlet.getStopFlags(midlet)[0] == 0 && !error;
        Alert alert = null;
        if (succeeded) {
            // After a successful overwrite, the current store is closed, the ready flag is
            // flipped, and the Const and Reference stores for the summary suffix are deleted. No
            // alert is built on this path, so showAlert receives null.
            if (overwrite) {
                HomeMIDlet.closeStore(midlet);
                HomeMIDlet.setReady(midlet, !HomeMIDlet.isReady(midlet));
                String storeSuffix = HomeMIDlet.getSummaryText(midlet);
                try {
                    RecordStore.deleteRecordStore("Const" + storeSuffix);
                } catch (RecordStoreException ignored) {
                }
                try {
                    RecordStore.deleteRecordStore("Reference" + storeSuffix);
                } catch (RecordStoreException ignored) {
                }
            } else {
                alert = new Alert(LocaleFormat.getDayLabel(156), LocaleFormat.getDayLabel(149), null, AlertType.INFO);
                alert.setTimeout(1000);
            }
        } else {
            alert = new Alert(LocaleFormat.getDayLabel(156), errorString, null, AlertType.ERROR);
            alert.setTimeout(5000);
            // A failed or stopped overwrite may already have replaced some stores, so the Const
            // and Reference stores are deleted here too.
            if (overwrite) {
                String storeSuffix = HomeMIDlet.getSummaryText(midlet);
                try {
                    RecordStore.deleteRecordStore("Const" + storeSuffix);
                } catch (RecordStoreException ignored) {
                }
                try {
                    RecordStore.deleteRecordStore("Reference" + storeSuffix);
                } catch (RecordStoreException ignored) {
                }
            }
        }

        HomeMIDlet.setCommandVisible(midlet, HomeMIDlet.getRestoreForm(midlet), HomeMIDlet.getStopCommand(midlet), false);
        if (succeeded && overwrite) {
            // Deletes from the last item down to index 1, keeping the first item. Going backwards
            // keeps the remaining indexes valid while the form shrinks.
            for (int i = HomeMIDlet.getRestoreForm(midlet).size() - 1; i > 0; i--) {
                HomeMIDlet.getRestoreForm(midlet).delete(i);
            }
            HomeMIDlet.getFileNameItem(midlet).setLabel(LocaleFormat.getDayLabel(149));
            HomeMIDlet.getFileNameItem(midlet).setText(LocaleFormat.getDayLabel(164));
            HomeMIDlet.setCommandVisible(midlet, HomeMIDlet.getRestoreForm(midlet), HomeMIDlet.getExitCommand(midlet), true);
        } else {
            // On any other outcome the form gets its commands back, so the user can pick a file
            // again, check it or retry.
            HomeMIDlet.setCommandVisible(midlet, HomeMIDlet.getRestoreForm(midlet), HomeMIDlet.getBackCommand(midlet), true);
            HomeMIDlet.setCommandVisible(midlet, HomeMIDlet.getRestoreForm(midlet), HomeMIDlet.getChooseFileCommand(midlet), true);
            HomeMIDlet.setCommandVisible(midlet, HomeMIDlet.getRestoreForm(midlet), HomeMIDlet.getCheckFileCommand(midlet), true);
            HomeMIDlet.setCommandVisible(midlet, HomeMIDlet.getRestoreForm(midlet), HomeMIDlet.getRestoreCommand(midlet), true);
            HomeMIDlet.setCommandVisible(midlet, HomeMIDlet.getRestoreForm(midlet), HomeMIDlet.getHelpCommand(midlet), true);
        }
        HomeMIDlet.setEditing(midlet, false);
        Thread.yield();
        HomeMIDlet.showAlert(midlet, alert, HomeMIDlet.getRestoreForm(midlet));
    }

}

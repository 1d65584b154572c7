/*
 * Writes a backup file on its own thread in the layout BackupReader reads. run sums the record
 * counts of the data store and the open stores for the gauge and the header. It then replaces any
 * existing file at the URL, writes the header and writes one block per store through writeStore,
 * encrypting only the data store's records. Both methods poll the first stop flag and advance the
 * shared progress gauge. Afterwards run closes the streams, restores the backup form's commands
 * and shows a result alert.
 */
package unnamed;

import Home.HomeMIDlet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BackupWriter implements Runnable {

    private final HomeMIDlet midlet;

    private final String fileUrl;

    private OutputStream outputStream;

    private DataOutputStream dataStream;

    /**
     * Index of the progress item in the backup form; that item is removed when the backup ends.
     */
    private final int progressIndex;

    public BackupWriter(HomeMIDlet midlet, String fileUrl, int progressIndex) {
        this.midlet = midlet;
        this.fileUrl = fileUrl;
        this.progressIndex = progressIndex;
    }

    /**
     * Writes one store block: a 101 marker, the name, the record count and the encryption flag,
     * then each record as 103, its length and its bytes, and finally 105. If the stop flag is
     * already set, nothing is written.
     */
    private void writeStore(RecordStore recordStore, boolean encrypt) throws IOException, RecordStoreException {
        if (HomeMIDlet.getStopFlags(midlet)[0] != 0) {
            return;
        }
        // 101 starts a store, 103 starts a record, 105 ends the store
        dataStream.writeInt(101);
        String storeName = recordStore.getName();
        // A name ending in 1 is cut at its first 1, so Data1 is written as Data. On restore,
        // BackupReader appends the summary text to the stored name.
        if (storeName.endsWith("1")) {
            storeName = storeName.substring(0, storeName.indexOf("1"));
        }
        dataStream.writeUTF(storeName);
        // The count is taken from getNumRecords up front, and the reader expects exactly this many
        // records in the block.
        dataStream.writeInt(recordStore.getNumRecords());
        dataStream.writeBoolean(encrypt);
        RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
        Cipher cipher = encrypt ? new Cipher("KEY_PLACEHOLDER") : null;
        try {
            // Progress continues from the gauge's value, so it counts across all stores toward the
            // total set in run.
            int recordCount = HomeMIDlet.getProgressGauge(midlet).getValue();
            while ((HomeMIDlet.getStopFlags(midlet)[0] == 0) && enumeration.hasNextElement()) {
                byte[] record = enumeration.nextRecord();
                if (encrypt) {
                    try {
                        record = cipher.encrypt(record);
                    } catch (CipherException e) {
                        // The block is flagged encrypted, so a plain record would fail the
                        // restore; the backup fails here instead.
                        throw new IOException("Invalid record");
                    }
                }
                dataStream.writeInt(103);
                dataStream.writeInt(record.length);
                // The record bytes go to the underlying stream directly after the length written
                // through dataStream.
                outputStream.write(record);
                HomeMIDlet.getProgressGauge(midlet).setValue(++recordCount);
                Thread.yield();
            }
        } catch (InvalidRecordIDException e) {
            // stops writing the records of this store
        }
        // The end marker is written whenever the loop ends, whether normally, on a stop request or
        // on an invalid record ID. Other exceptions pass to run.
        dataStream.writeInt(105);
    }

    public final void run() {
        FileConnection connection = null;
        outputStream = null;
        boolean error = false;
        String errorString = LocaleFormat.getDayLabel(151);
        try {
            // The header total is the data store's count plus every open store's count, for
            // example 120 + 30 + 5 = 155. It also becomes the gauge maximum.
            int totalRecords = HomeMIDlet.getDataStore(midlet).recordStore.getNumRecords();
            Vector stores = HomeMIDlet.getDataStore(midlet).root.getOpenStores();
            for (int i = 0; i < stores.size(); i++) {
                totalRecords += ((RecordStore) stores.elementAt(i)).getNumRecords();
            }
            HomeMIDlet.getProgressGauge(midlet).setMaxValue(totalRecords);
            connection = (FileConnection) Connector.open(fileUrl);
            // An existing file is deleted and created anew, so no old bytes remain beyond new
            // content that may be shorter.
            if (connection.exists()) {
                connection.delete();
            }
            connection.create();
            outputStream = connection.openOutputStream();
            dataStream = new DataOutputStream(outputStream);
            dataStream.writeUTF("Aimiya Data Storage");
            dataStream.writeInt(1);
            dataStream.writeInt(totalRecords);
            // The data store is written first and encrypted. The open stores follow unencrypted,
            // in vector order.
            writeStore(HomeMIDlet.getDataStore(midlet).recordStore, true);
            for (int i = 0; i < stores.size(); i++) {
                writeStore((RecordStore) stores.elementAt(i), false);
            }
            outputStream.flush();
        } catch (Exception ex) {
            error = true;
            errorString = LocaleFormat.getDayLabel(148) + '\n' + ex.getMessage();
        } finally {
            // Each close has its own try so that one failure does not skip the others. The form's
            // commands and progress item are reset whatever happened.
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (Exception e) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            HomeMIDlet.setCommandVisible(midlet, HomeMIDlet.getBackupForm(midlet), HomeMIDlet.getStopCommand(midlet), false);
            HomeMIDlet.setCommandVisible(midlet, HomeMIDlet.getBackupForm(midlet), HomeMIDlet.getBackCommand(midlet), true);
            HomeMIDlet.setCommandVisible(midlet, HomeMIDlet.getBackupForm(midlet), HomeMIDlet.getBackupCommand(midlet), true);
            HomeMIDlet.getBackupForm(midlet).delete(progressIndex);
        }
        Thread.yield();
        HomeMIDlet.setEditing(midlet, false);
        Alert alert;

        // A stop request without an exception still gets the error alert, with the default text.
        // Success shows for 1000 ms and errors for 5000 ms.
        if (HomeMIDlet.getStopFlags(midlet)[0] == 0 && !error) {
            alert = new Alert(LocaleFormat.getDayLabel(145), LocaleFormat.getDayLabel(149), null, AlertType.INFO);
            alert.setTimeout(1000);
        } else {
            alert = new Alert(LocaleFormat.getDayLabel(145), errorString, null, AlertType.ERROR);
            alert.setTimeout(5000);
        }
        HomeMIDlet.showAlert(midlet, alert, HomeMIDlet.getBackupForm(midlet));
    }

}

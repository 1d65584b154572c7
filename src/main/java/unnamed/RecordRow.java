/*
 * Holds one typed row of a RecordTable in memory and moves it to and from the table's RecordStore.
 * A stored record is a plain 4-byte table id, then a payload that repeats the table id and then
 * each column value in schema order; the payload is encrypted when the table is. loadRecord runs
 * readRecord, which checks both ids and leaves the shared static reader at the first value, and
 * then readValues. save runs writeValues into the shared static buffer and frames the result.
 * Every row shares these static streams, so each read or write pass must finish before another
 * starts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public class RecordRow {
    public RecordTable table;
    private ColumnSchema schema;
    /**
     * -1 marks a row not yet stored; save then adds a record and keeps the id the store returns.
     */
    public int recordId;
    /**
     * One slot per column in schema order; attach starts every slot as null until loadRecord fills
     * them.
     */
    private Vector values;
    private int columnCount;
    // set by setValue and setValueAt, cleared by loadRecord; save() leaves it
    private boolean modified;

    public int tableId;

    /**
     * Static, so every row serializes through this one buffer; save empties it before each use.
     */
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public static DataOutputStream writer = new DataOutputStream(buffer);
    /**
     * readRecord and matchesHeader replace it on each call, and readValues reads from whichever
     * stream was set last.
     */
    public static DataInputStream reader;

    private static ByteArrayInputStream inputBuffer;
    private static byte[] plainBytes;

    /**
     * Id -1 gives a blank row with per-type defaults and does not read the store.
     */
    public RecordRow(RecordTable table)
    {
        attach(table);
        loadRecord(-1);
    }

    public RecordRow(RecordTable table, int id)
    {
        attach(table);
        loadRecord(id);
    }

    /**
     * Copies tableId and schema from the table, so a later reassignment of table.tableId or
     * table.schema does not reach this row until attach runs again.
     */
    public void attach(RecordTable table)
    {
        int i;
        this.table = table;
        tableId = this.table.tableId;
        schema = this.table.schema;
        columnCount = schema.size();
        values = new Vector(columnCount);

        for (i=0; i<columnCount; i++)
            values.addElement(null);
    }

    /**
     * Fills each column with a zero of its type and strings with "", so getters and writeValues
     * see non-null values; byte-array columns stay null and are saved as empty arrays.
     */
    public void resetValues()
    {
        int i;
        int type;
        Object value = null;

        for (i=0; i<columnCount; i++) {

            type = ((Integer) schema.types.elementAt(i)).intValue();

            value = null;

            if (type == ColumnSchema.typeInt)
                value = new Integer(0);
            else if (type == ColumnSchema.typeLong)
                value = new Long(0);
            else if (type == ColumnSchema.typeString)
                value = "";
            else if (type == ColumnSchema.typeFloat)
                value = new Float(0);
            else if (type == ColumnSchema.typeDouble)
                value = new Double(0);
            else if (type == ColumnSchema.typeByte)
                value = new Byte((byte) 0);
            else if (type == ColumnSchema.typeShort)
                value = new Short((short) 0);
            else if (type == ColumnSchema.typeByteArray)
                value = null;

            values.setElementAt(value, i);
        }
    }

    // returns true if record was loaded or created
    // returns false if there was an error
    public final boolean loadRecord(int id)
    {
        // Cleared first, so even a failed load counts as unmodified.
        modified = false;

        if (id == -1) {
            recordId = id;
            resetValues();
            return true;
        }

        // A failed readRecord leaves values untouched, but a failed readValues can leave the first
        // columns overwritten; in both cases recordId keeps its previous value.
        if (!readRecord(id)) return false;
        if (!readValues()) return false;

        recordId = id;
        return true;
    }

    public final boolean loadRecord(Integer id)
    {
        return loadRecord(id.intValue());
    }

    public final boolean isNew()
    {
        return recordId == -1;
    }

    /**
     * Expects reader to sit just after the payload's table id, as readRecord leaves it. Each
     * column is read with the DataInputStream method that matches the one writeValues used, so the
     * schema types must match what was saved. A short record raises an EOFException, which is
     * returned as false.
     */
    public boolean readValues()
    {
        int i;
        int type;

        try {
            for (i=0; i<columnCount; i++) {

                type = ((Integer) schema.types.elementAt(i)).intValue();

                if (type == ColumnSchema.typeInt)
                    values.setElementAt(new Integer(reader.readInt()), i);
                else if (type == ColumnSchema.typeLong)
                    values.setElementAt(new Long(reader.readLong()), i);
                else if (type == ColumnSchema.typeString)
                    values.setElementAt(reader.readUTF(), i);
                else if (type == ColumnSchema.typeFloat)
                    values.setElementAt(new Float(reader.readFloat()), i);
                else if (type == ColumnSchema.typeDouble)
                    values.setElementAt(new Double(reader.readDouble()), i);
                else if (type == ColumnSchema.typeByte)
                    values.setElementAt(new Byte(reader.readByte()), i);
                else if (type == ColumnSchema.typeShort)
                    values.setElementAt(new Short(reader.readShort()), i);
                else if (type == ColumnSchema.typeByteArray) {

                    // Byte arrays are stored as an int length followed by the bytes; an array
                    // saved from null comes back as a zero-length array, not null.
                    int len = reader.readInt();
                    byte[] bytes = new byte[len];
                    reader.readFully(bytes);
                    values.setElementAt(bytes, i);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Appends the values to the static writer in schema order. A null in any column other than a
     * byte array makes its cast or write throw, which is caught and returned as false.
     */
    protected boolean writeValues()
    {
        int i;
        int type;
        byte[] bytes;

        try {

            for (i=0; i<columnCount; i++) {

                type = ((Integer) schema.types.elementAt(i)).intValue();

                if (type == ColumnSchema.typeInt)
                    writer.writeInt(((Integer) values.elementAt(i)).intValue());
                else if (type == ColumnSchema.typeLong)
                    writer.writeLong(((Long) values.elementAt(i)).longValue());
                else if (type == ColumnSchema.typeString)
                    writer.writeUTF((String) values.elementAt(i));
                else if (type == ColumnSchema.typeFloat)
                    writer.writeFloat(((Float) values.elementAt(i)).floatValue());
                else if (type == ColumnSchema.typeDouble)
                    writer.writeDouble(((Double) values.elementAt(i)).doubleValue());
                else if (type == ColumnSchema.typeByte)
                    writer.writeByte(((Byte) values.elementAt(i)).byteValue());
                else if (type == ColumnSchema.typeShort)
                    writer.writeShort(((Short) values.elementAt(i)).shortValue());
                else if (type == ColumnSchema.typeByteArray) {

                    // a null array is written as an empty one

                    bytes = (byte[]) values.elementAt(i);
                    if (bytes == null) bytes = new byte[0];
                    writer.writeInt(bytes.length);
                    writer.write(bytes);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean save()
    {
        byte[] record;

        // The static buffer may still hold bytes from an earlier save, so it is emptied first.
        buffer.reset();

        try {

            // This copy of tableId sits inside the payload and is encrypted with it; readRecord
            // checks it after decrypting.
            writer.writeInt(tableId);

            if (!writeValues()) return false;

            if (table.encrypted)
                record = table.database.encrypt(buffer.toByteArray());
            else
                record = buffer.toByteArray();

            // The buffer is reused for the framed record. For an unencrypted table with tableId 7
            // and one int column holding 5, the final record is 12 bytes: 00 00 00 07, 00 00 00
            // 07, 00 00 00 05.
            buffer.reset();

            // Prefix the (possibly encrypted) payload with the plain tableId
            // so the owning table can be recognised from the header alone

            writer.writeInt(tableId);
            writer.write(record);

            record = buffer.toByteArray();

            // addRecord returns the new id, and keeping it makes later saves overwrite the same
            // record; addId and updateId keep the table's cached id list in step.
            if (recordId == -1) {
                recordId = table.store.addRecord(record, 0, record.length);
                table.addId(recordId);
            } else {
                table.store.setRecord(recordId, record, 0, record.length);
                table.updateId(recordId);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns false for a row never stored. On success the row becomes a blank new row with
     * recordId -1, so a later save adds a fresh record and does not restore the deleted one.
     */
    public boolean delete()
    {
        int id = recordId;

        if (isNew()) return false;

        try {
            table.store.deleteRecord(id);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        table.removeId(id);
        return loadRecord(-1);
    }

    // Check our table identification in the record header without
    // copying or decrypting the rest of the record

    protected final boolean matchesHeader(int id)
    {
        byte[] record;
        try {
            // only the first four bytes hold the table id

            record = table.store.getRecord(id);
            if (record == null) return false;
            inputBuffer = new ByteArrayInputStream(record, 0, 4);
            reader = new DataInputStream(inputBuffer);
            // readInt decodes big-endian, the same byte order writeInt uses in save.
            return reader.readInt() == tableId;
        } catch (IOException e) {
            return false;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Checks the plain header, strips its 4 bytes, decrypts the rest when the table is encrypted,
     * and points the static reader at the plaintext. The id read from the payload must also equal
     * tableId, which leaves reader at the first column value for readValues. Store, cipher and
     * stream failures all return false.
     */
    private boolean readRecord(int id)
    {
        int idVal;
        byte[] record;

        try {

            record = table.store.getRecord(id);

            if (record == null)
                return false;

            inputBuffer = new ByteArrayInputStream(record, 0, 4);
            reader = new DataInputStream(inputBuffer);

            if (reader.readInt() != tableId)
                return false;

            // For an unencrypted table a 4-byte record leaves an empty payload, so the inner id
            // read fails and false is returned.
            byte[] bytes = new byte [record.length - 4];
            System.arraycopy(record, 4, bytes, 0, bytes.length);
            record = bytes;

            if (table.encrypted)
                plainBytes = table.database.decrypt(record);
            else
                plainBytes = record;

            inputBuffer = new ByteArrayInputStream(plainBytes);
            reader = new DataInputStream(inputBuffer);

        } catch (RecordStoreException e) {
            return false;
        } catch (CipherException e) {
            return false;
        } catch (CipherFailure e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        try {
            idVal = reader.readInt();
        } catch (IOException e) {
            return false;
        }

        return idVal == tableId;
    }

    /**
     * Converts the value to the column's declared integer width so the casts in writeValues
     * succeed. Narrowing keeps the low bits, so 70000 stored in a short column becomes 4464.
     */
    public final boolean setInt(String column, int value)
    {
        if (schema.getType(column) == ColumnSchema.typeLong)
            return setValue(column, new Long(value));
        else if (schema.getType(column) == ColumnSchema.typeByte)
            return setByte(column, new Integer(value).byteValue());
        else if (schema.getType(column) == ColumnSchema.typeShort)
            return setShort(column, new Integer(value).shortValue());
        else
            return setValue(column, new Integer(value));
    }

    public final boolean setLong(String column, long value)
    {
        return setValue(column, new Long(value));
    }

    public final boolean setByte(String column, byte value)
    {
        return setValue(column, new Byte(value));
    }

    public final boolean setShort(String column, short value)
    {
        return setValue(column, new Short(value));
    }

    public final boolean setIntAt(int index, int value)
    {
        return setValueAt(index, new Integer(value));
    }

    public final boolean setLongAt(int index, long value)
    {
        return setValueAt(index, new Long(value));
    }

    public final boolean setFloat(String column, float value)
    {
        return setValue(column, new Float(value));
    }

    /**
     * An unknown name returns false and changes nothing. The object is stored as given, and
     * writeValues later casts it to the column's type.
     */
    public final boolean setValue(String column, Object value)
    {
        int index = schema.indexOfName(column);

        if (index == -1) return false;

        values.setElementAt(value, index);
        modified = true;

        return true;
    }

    // index is not array index, it is column index
    public final boolean setValueAt(int index, Object value)
    {
        // Vector.setElementAt throws ArrayIndexOutOfBoundsException for an index outside
        // 0..columnCount-1; otherwise this returns true.
        values.setElementAt(value, index);
        modified = true;
        return true;
    }

    public final boolean isModified()
    {
        return modified;
    }

    /**
     * An unknown column or a null slot reads as 0, as in the other numeric getters; getString
     * gives "" and getBytes gives null in those cases.
     */
    public final int getInt(String name)
    {
        Object v = getObject(name);
        if (v == null) return 0;
        return ((Integer) v).intValue();
    }

    public final long getLong(String name)
    {
        Object v = getObject(name);
        if (v == null) return 0;
        return ((Long) v).longValue();
    }

    public final float getFloat(String name)
    {
        Object v = getObject(name);
        if (v == null) return 0;
        return ((Float) v).floatValue();
    }

    public final String getString(String name)
    {
        Object v = getObject(name);
        if (v == null) return "";
        return (String) v;
    }

    public final byte getByte(String name)
    {
        Object v = getObject(name);
        if (v == null) return 0;
        return ((Byte) v).byteValue();
    }

    public final short getShort(String name)
    {
        Object v = getObject(name);
        if (v == null) return 0;
        return ((Short) v).shortValue();
    }

    public final byte[] getBytes(String name)
    {
        return (byte[]) getObject(name);
    }

    public final Object getObject(String name)
    {
        int index = schema.indexOfName(name);

        if (index == -1) return null;

        return values.elementAt(index);
    }

    // index is not array index, it is column index
    public final int getIntAt(int index)
    {
        Object v = getObjectAt(index);
        return v == null ? 0 : ((Integer) v).intValue();
    }

    public final long getLongAt(int index)
    {
        Object v = getObjectAt(index);
        return v == null ? 0 : ((Long) v).longValue();
    }

    public final float getFloatAt(int index)
    {
        Object v = getObjectAt(index);
        return v == null ? 0 : ((Float) v).floatValue();
    }

    public final double getDoubleAt(int index)
    {
        Object v = getObjectAt(index);
        return v == null ? 0 : ((Double) v).doubleValue();
    }

    public final String getStringAt(int index)
    {
        Object v = getObjectAt(index);
        if (v == null) return "";
        return (String) v;
    }

    public final byte getByteAt(int index)
    {
        Object v = getObjectAt(index);
        return v == null ? 0 : ((Byte) v).byteValue();
    }

    public final short getShortAt(int index)
    {
        Object v = getObjectAt(index);
        return v == null ? 0 : ((Short) v).shortValue();
    }

    public final Object getObjectAt(int index)
    {
        return values.elementAt(index);
    }

    // reloads the record from store
    public final boolean refresh()
    {
        // New rows return false without touching the store; otherwise this is loadRecord on the
        // current id, which discards unsaved edits.
        if (recordId != -1 && loadRecord(recordId))
            return true;

        return false;
    }

    // for format changes and conversions between record tables
    // we have to rely on field names
    public final boolean migrate(int newTableId, ColumnSchema newSchema)
    {
        // Only a stored row has a record to rewrite, so new rows return false.
        if (isNew()) return false;

        // update the schema and values

        schema = newSchema;

        columnCount = schema.size();
        Vector oldValues = values;
        values = new Vector(columnCount);

        int i;
        for (i=0; i<columnCount; i++)
            values.addElement(null);

        resetValues();

        // now copy old values into new values if there is a field
        // with the same name in both schemas

        for(i=0; i<newSchema.size(); i++) {
            // Old positions come from table.schema, which this method does not change. With old
            // columns [Name, Age] and new [Age, City], Age moves from index 1 to 0 and City keeps
            // its reset default; the value object is copied unchanged.
            int oldindex = table.schema.names.indexOf(newSchema.names.elementAt(i));
            if (oldindex != -1)
                values.setElementAt(oldValues.elementAt(oldindex), i);
        }

        // The row is saved under newTableId, so it stops matching a table whose tableId
        // differs.
        tableId = newTableId;

        // recordId is set, so save overwrites the existing record, now framed with the new
        // tableId, and calls table.updateId.
        return save();
    }

    // records of the same class are equal when their recordId matches

    public boolean equals(Object obj)
    {
        // Two new rows both have recordId -1, so they compare equal.
        if (obj.getClass() == this.getClass()) {
            if (((RecordRow) obj).recordId == recordId)
                return true;
            else
                return false;
        } else {
            return super.equals(obj);
        }
    }

    public int hashCode()
    {
        // Equal rows share a recordId, so it serves as the hash.
        return recordId;
    }
}

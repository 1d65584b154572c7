/*
 * Keeps an ordered list of record ids for one table and hands out RecordRow objects that load,
 * save and delete those records. loadIds fills ids either from the database root's list or by
 * scanning the store for records whose header matches, checked through scratchRow. sortBy then
 * reorders that list by one column, reading every compared value back from the store. Rows report
 * their saves and deletes through addId, updateId and removeId, and suspendUpdates and
 * resumeUpdates fold the resulting re-sorts into one resort.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A typed view over the records of one RecordStore whose 4-byte header equals tableId. ids holds
 * their record ids in display order and is null until first loaded.
 */
public class RecordTable implements RecordFilter {
    protected RecordStore store;
    /**
     * loadIds creates it with keepUpdated true and keeps it across calls; migrateRows destroys and
     * recreates it.
     */
    private RecordEnumeration enumerator = null;
    public int tableId;
    public AppDatabase database;
    /**
     * Column index of the current order, or -1 when ids are in load order.
     */
    public int sortField;
    public boolean ascending = true;
    public ColumnSchema schema;
    public Vector ids;
    /**
     * Shared row used for header checks and as the key holder while sorting, so those calls
     * overwrite its contents.
     */
    public RecordRow scratchRow;
    public boolean suspended = false;
    /**
     * Set when a change arrives while suspended; resumeUpdates then runs a single resort.
     */
    private boolean pendingRefresh = false;

    /**
     * Defaults to true, which the no-argument constructor keeps.
     */
    protected boolean encrypted = true;

    public RecordTable()
    {

    }

    public RecordTable(RecordStore store, AppDatabase database,
                       int id, String schema, boolean encrypted)
    {
        this.store = store;

        tableId = id;

        this.database = database;
        this.encrypted = encrypted;
        this.schema = new ColumnSchema(schema);

        // newRow() must follow the schema and tableId assignments, since attach copies both into
        // the scratch row. The same order applies in initFrom.
        scratchRow = newRow();

        sortField = -1;
    }

    public void initFrom(RecordRow locator, RecordStore store,
                         AppDatabase database)
    {
        this.store = store;
        // Missing locator columns read as 0 or "", giving tableId 0, no encryption and an empty
        // schema. Only the byte value 1 in Encrypted turns encryption on.
        tableId = locator.getInt("Id");

        this.database = database;
        encrypted = locator.getByte("Encrypted") == (byte) 1;
        schema = new ColumnSchema(locator.getString("Params"));

        scratchRow = newRow();

        sortField = -1;
    }

    public final void loadIds()
    {
        // The enumerator is created once with keepUpdated set, and rebuilt and reset on each call. With no
        // comparator its order is the store's, which RMS leaves undefined.
        if (enumerator == null) {
            try {
                enumerator = store.enumerateRecords(null, null, true);
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
                enumerator = null;
                return;
            }
        }

        enumerator.rebuild();
        enumerator.reset();

        // ids is replaced here, which drops any earlier sort order; resort reapplies it
        // afterwards.
        ids = database.root == null ? null :
                database.root.lookupIndexed(this);

        // A cached list from the database's store is used as is, and the scan is skipped.
        if (ids != null) return;

        ids = new Vector(10);

        // Record ids in this vector are skipped during the scan even if their header matches.
        Vector searchExclusions =
                database.root == null ? null :
                database.root.collectLinked(this);

        try {
            while (enumerator.hasNextElement()) {
                int id = enumerator.nextRecordId();
                if (searchExclusions != null &&
                    searchExclusions.contains(new Integer(id))) continue;
                // matchesHeader reads only the 4-byte plain header, so no payload is decrypted
                // during the scan.
                if (scratchRow.matchesHeader(id))
                    ids.addElement(new Integer(id));
            }
        } catch (InvalidRecordIDException e) {
            // An invalid id ends the scan, and the ids gathered so far are kept.
            e.printStackTrace();
        }
    }

    public RecordRow newRow()
    {
        return new RecordRow(this);
    }

    /**
     * Returns null for an index outside the list. A failed load still returns the row, with
     * recordId still -1.
     */
    public final RecordRow rowAt(int index)
    {
        if (index >= ids.size() || index < 0) return null;

        RecordRow row = newRow();
        row.loadRecord((Integer) ids.elementAt(index));

        return row;
    }

    /**
     * As in rowAt, a failed load still returns the row, with recordId still -1.
     */
    private RecordRow loadRow(int id)
    {
        RecordRow row = newRow();
        row.loadRecord(id);
        return row;
    }

    public final RecordRow rowById(Integer id)
    {
        return loadRow(id.intValue());
    }

    /**
     * A field outside the schema becomes -1, which leaves ids in load order. When ids was never
     * loaded, it is loaded first with sortField -1, so the comparisons below start from load
     * order.
     */
    public final void sortBy(int field, boolean ascending)
    {
        int i, j;

        if (field < 0 || field >= schema.size())
            field = -1;

        if (ids == null) {
            sortField = -1;
            this.ascending = ascending;
            loadIds();
        }

        // Already in the requested order, so nothing is re-read.
        if (sortField == field && this.ascending == ascending)
            return;

        // Field -1 only marks the list as unsorted and keeps its current order.
        if (field == -1) {
            sortField = -1;
            return;
        }

        if (sortField == field && this.ascending == !ascending) {

            // same field, opposite direction: reverse the list

            int size = ids.size();
            // Reversing avoids reading records again; with 5 ids, mid is 2, so positions 0 and 4
            // swap, then 1 and 3, while 2 stays.
            int mid = size >> 1;
            Object saved;

            for (i=0; i<mid; i++) {
                saved = ids.elementAt(i);
                ids.setElementAt(ids.elementAt((size - i) - 1), i);
                ids.setElementAt(saved, (size - i) - 1);
            }

            this.ascending = ascending;
            return;
        }

        sortField = field;
        this.ascending = ascending;

        // Insertion sort: each id goes before the first placed id whose key does not lie on the
        // near side of it. Every comparison reloads a record, so n ids take up to n(n-1)/2 loads.
        // Equal keys end in reverse load order: ascending keys 5a, 3, 5b give 3, 5b, 5a.
        Vector newIds = new Vector(ids.size());

        // rec holds the placed row under comparison, while scratchRow holds the row being
        // inserted.
        RecordRow rec = newRow();

        int type = ((Integer) schema.types.elementAt(sortField)).intValue();

        if (type == ColumnSchema.typeInt) {

            // insertion sort for int type

            int key;

            for (i=0; i<ids.size(); i++) {

                scratchRow.loadRecord((Integer) ids.elementAt(i));
                key = scratchRow.getIntAt(sortField);

                for (j=0; j<newIds.size(); j++) {
                    rec.loadRecord((Integer) newIds.elementAt(j));
                    if (rec.getIntAt(sortField) < key && this.ascending ||
                        rec.getIntAt(sortField) > key && !this.ascending)
                        continue;
                    else
                        break;
                }

                newIds.insertElementAt(ids.elementAt(i), j);
            }

        } else if (type == ColumnSchema.typeLong) {

            // insertion sort for long type

            for (i=0; i<ids.size(); i++) {

                scratchRow.loadRecord((Integer) ids.elementAt(i));
                long key = scratchRow.getLongAt(sortField);

                for (j=0; j<newIds.size(); j++) {
                    rec.loadRecord((Integer) newIds.elementAt(j));
                    if (rec.getLongAt(sortField) < key && this.ascending ||
                        rec.getLongAt(sortField) > key && !this.ascending)
                        continue;
                    else
                        break;
                }

                newIds.insertElementAt(ids.elementAt(i), j);
            }

        } else if (type == ColumnSchema.typeString) {

            // insertion sort for string type

            for (i=0; i<ids.size(); i++) {

                scratchRow.loadRecord((Integer) ids.elementAt(i));
                // Keys are compared upper-cased, so letter case does not affect the order.
                String key = scratchRow.getStringAt(sortField).toUpperCase();

                for (j=0; j<newIds.size(); j++) {
                    rec.loadRecord((Integer) newIds.elementAt(j));
                    String otherKey = rec.getStringAt(sortField).toUpperCase();
                    if (otherKey.compareTo(key) < 0 && this.ascending ||
                        otherKey.compareTo(key) > 0 && !this.ascending)
                        continue;
                    else
                        break;
                }

                newIds.insertElementAt(ids.elementAt(i), j);
            }

        } else if (type == ColumnSchema.typeFloat) {

            // insertion sort for float type

            for (i=0; i<ids.size(); i++) {

                scratchRow.loadRecord((Integer) ids.elementAt(i));
                float key = scratchRow.getFloatAt(sortField);

                for (j=0; j<newIds.size(); j++) {
                    rec.loadRecord((Integer) newIds.elementAt(j));
                    if (rec.getFloatAt(sortField) < key && this.ascending ||
                        rec.getFloatAt(sortField) > key && !this.ascending)
                        continue;
                    else
                        break;
                }

                newIds.insertElementAt(ids.elementAt(i), j);
            }

        } else if (type == ColumnSchema.typeDouble) {

            // insertion sort for double type

            for (i=0; i<ids.size(); i++) {

                scratchRow.loadRecord((Integer) ids.elementAt(i));
                double key = scratchRow.getDoubleAt(sortField);

                for (j=0; j<newIds.size(); j++) {
                    rec.loadRecord((Integer) newIds.elementAt(j));
                    if (rec.getDoubleAt(sortField) < key && this.ascending ||
                        rec.getDoubleAt(sortField) > key && !this.ascending)
                        continue;
                    else
                        break;
                }

                newIds.insertElementAt(ids.elementAt(i), j);
            }

        } else if (type == ColumnSchema.typeByte) {

            // insertion sort for byte type

            for (i=0; i<ids.size(); i++) {

                scratchRow.loadRecord((Integer) ids.elementAt(i));
                byte key = scratchRow.getByteAt(sortField);

                for (j=0; j<newIds.size(); j++) {
                    rec.loadRecord((Integer) newIds.elementAt(j));
                    if (rec.getByteAt(sortField) < key && this.ascending ||
                        rec.getByteAt(sortField) > key && !this.ascending)
                        continue;
                    else
                        break;
                }

                newIds.insertElementAt(ids.elementAt(i), j);
            }

        } else if (type == ColumnSchema.typeShort) {

            // insertion sort for short type

            for (i=0; i<ids.size(); i++) {

                scratchRow.loadRecord((Integer) ids.elementAt(i));
                short key = scratchRow.getShortAt(sortField);

                for (j=0; j<newIds.size(); j++) {
                    rec.loadRecord((Integer) newIds.elementAt(j));
                    if (rec.getShortAt(sortField) < key && this.ascending ||
                        rec.getShortAt(sortField) > key && !this.ascending)
                        continue;
                    else
                        break;
                }

                newIds.insertElementAt(ids.elementAt(i), j);
            }

        }

        // Any other holder of the old vector reference sees it emptied.
        ids.removeAllElements();

        ids = newIds;
    }

    public final void sortBy(String column, boolean ascending)
    {
        sortBy(schema.indexOfName(column), ascending);
    }

    public final void resort()
    {
        // While suspended this only records that a refresh is due. Otherwise sortField is cleared
        // first, so sortBy cannot take its early return or reverse path and fully sorts the
        // freshly loaded ids.
        if (suspended) {
            pendingRefresh = true;
            return;
        }

        int savedField = sortField;

        sortField = -1;

        loadIds();

        if (savedField != -1)
            sortBy(savedField, ascending);

        pendingRefresh = false;
    }

    public final void resumeUpdates()
    {
        if (suspended) {
            suspended = false;
            if (pendingRefresh) resort();
        }
    }

    public final void suspendUpdates()
    {
        suspended = true;
    }

    public final int size()
    {
        // A null list triggers resort; while suspended that only sets pendingRefresh, so ids stays
        // null and size reports 0.
        if (ids == null) resort();
        return ids == null ? 0 : ids.size();
    }

    protected final void removeId(int id)
    {
        int index;

        // With no list loaded there is nothing to edit. The change is noted only when updates are
        // suspended, because the next load reads the store anyway.
        if (ids == null) {
            pendingRefresh = suspended;
            return;
        }

        if ((index = ids.indexOf(new Integer(id))) != -1)
            ids.removeElementAt(index);
    }

    protected final void updateId(int id)
    {
        if (ids == null) {
            pendingRefresh = suspended;
            return;
        }

        // An edited record can change its sort key, so a sorted list is rebuilt. In load order the
        // position stays, and ids not in the list are ignored.
        if (ids.indexOf(new Integer(id)) != -1) {
            if (sortField != -1) {
                resort();
                return;
            }
        }
    }

    protected final void addId(int id)
    {
        Integer boxedId;

        if (ids == null) {
            pendingRefresh = suspended;
            return;
        }

        boxedId = new Integer(id);

        if (ids.indexOf(boxedId) != -1) return;

        // An unsorted list just appends. A sorted list is rebuilt by resort, which reloads ids so
        // the new id lands in place. While suspended, the id is appended now and sorted when
        // updates resume.
        if (sortField == -1)
            ids.addElement(boxedId);
        else if (suspended) {
            ids.addElement(boxedId);
            pendingRefresh = true;
        } else {
            resort();
        }
    }

    // Caution!  This changes the schema and is not easily reversed

    public final boolean migrateRows(int newTableId, String params)
    {
        // Rewrites each record of this table under newTableId and the schema parsed from params,
        // through RecordRow.migrate. This method changes neither the table's tableId nor its
        // schema, so scratchRow keeps matching only the old header.
        int id;
        RecordRow row;
        ColumnSchema newSchema = new ColumnSchema(params);

        suspended = true;

        // The keep-updated enumeration from loadIds is released before it is replaced.
        if (enumerator != null) enumerator.destroy();

        try {
            // keepUpdated false gives a fixed snapshot, so the setRecord calls made while
            // migrating do not change the set being iterated.
            enumerator = store.enumerateRecords(null, null, false);
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
            enumerator = null;
            return false;
        }

        enumerator.rebuild();

        try {
            while (enumerator.hasNextElement()) {

                id = enumerator.nextRecordId();

                // optimized search to avoid unnecessary memory allocation

                if (scratchRow.matchesHeader(id)) {
                    row = loadRow(id);
                    // Each matching row is rewritten under newTableId and the new schema.
                    // A failure stops the pass, leaving earlier rows migrated and the snapshot
                    // enumerator in place.
                    if (!row.migrate(newTableId, newSchema)) return false;
                }
            }
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        }

        try {
            // After the pass the enumeration is kept updated again, in the form loadIds creates.
            enumerator = store.enumerateRecords(null, null, true);
        } catch (RecordStoreNotOpenException e) {
            enumerator = null;
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public final int indexOfRow(RecordRow row)
    {
        // Returns -1 when the list is not loaded, the row is null, or its id is absent, which
        // includes new rows with recordId -1.
        if (ids == null || row == null) return -1;
        return ids.indexOf(new Integer(row.recordId));
    }

    /**
     * RecordFilter test that decodes the first four bytes as a big-endian int, the layout
     * DataOutputStream.writeInt produces in RecordRow.save; tableId 258 matches a record starting
     * 00 00 01 02.
     */
    public boolean matches(byte[] record)
    {
        return ((record[0] & 0xff) << 24 |
                (record[1] & 0xff) << 16 |
                (record[2] & 0xff) << 8 |
                 record[3] & 0xff) ==
                    tableId;
    }

    public final String storeName()
    {
        try {
            // Returns null when there is no store or the store is not open.
            return store == null ? null : store.getName();
        } catch (RecordStoreNotOpenException e) {
            return null;
        }
    }

    /**
     * Appends to v without clearing it; a list never loaded adds nothing.
     */
    public final void copyIdsTo(Vector v)
    {
        int i;

        if (ids == null) return;

        int size = ids.size();

        for (i=0; i<size; i++)
            v.addElement(ids.elementAt(i));
    }
}

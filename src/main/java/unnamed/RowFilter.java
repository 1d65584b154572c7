/*
 * Filters the rows of a RecordTable by a conjunction of per-column conditions and returns the
 * record ids of matching rows, optionally keeping only the first row for each distinct combination
 * of key column values. Callers register conditions with addCondition or addNamedCondition and key
 * columns with addKeyName, then call select or selectAll. Conditions live in three parallel
 * vectors that share one index per condition. select walks the table in row order, tests each
 * condition by the column's schema type, and passes each matching row to addIfNewKey when keys are
 * set. Every select ends by clearing the conditions and key names, so they must be registered
 * again before the next query.
 */
package unnamed;

import java.util.Vector;

public final class RowFilter {
   private RecordTable        table;
   /**
    * Taken once from the table in the constructor and used to resolve column names and to read
    * each column's type code.
    */
   private ColumnSchema       schema;
   /**
    * Parallel lists: entry i of columnIndexes, values and operators together form condition i;
    * keyNames holds the names of the columns whose value combination must be distinct.
    */
   private Vector             columnIndexes,
                              values,
                              operators,
                              keyNames;
   /**
    * Operator code 0; conditions carrying it are skipped during select, so they never reject a
    * row.
    */
   private static Integer     OP_NONE = new Integer(0);
   /**
    * Number of key names at the start of the current select; zero disables duplicate removal.
    */
   private int                keyCount;
   /**
    * One vector per key column; the elements at the same index across all vectors form one key
    * combination already returned.
    */
   private Vector[]           keyValues;
   /**
    * Counts the distinct key combinations added during the last select; it is reset to zero at the
    * start of each select.
    */
   private int                distinctCount;

   public RowFilter(RecordTable table) {
      this.table = table;

      schema = table.schema;

      columnIndexes = new Vector(3);
      values        = new Vector(3);
      operators     = new Vector(3);
      keyNames      = new Vector(3);
   }

   /**
    * Drops all conditions and key names but leaves keyValues and distinctCount from the last
    * select untouched.
    */
   public final void clear() {
      columnIndexes.removeAllElements();
      values.removeAllElements();
      operators.removeAllElements();
      keyNames.removeAllElements();
   }

   /**
    * Always returns true and does no checking; value must be the wrapper class matching the column
    * type (Integer for int, String for string and so on), or a Vector of such wrappers for
    * operators 6 and 7, or select fails on the cast.
    */
   public final boolean addCondition(int columnIndex, Object value, int operator) {
      columnIndexes.addElement(new Integer(columnIndex));
      values.addElement(value);
      operators.addElement(new Integer(operator));

      return true;
   }

   /**
    * Returns false and adds nothing when the schema has no column of that name.
    */
   public final boolean addNamedCondition(String name, Object value, int operator) {
      int index;

      if ((index = schema.indexOfName(name)) != -1) {
         addCondition(index, value, operator);

         return true;
      }

      return false;
   }

   /**
    * Only the name is stored; addIfNewKey later reads each key value from the row by this name.
    */
   public final boolean addKeyName(String name) {
      if (schema.indexOfName(name) == -1) {
         return false;
      }

      keyNames.addElement(name);

      return true;
   }

   /**
    * A limit of 0 means no limit, so every matching row is returned.
    */
   public final Vector selectAll() {
      return select(0);
   }

   /**
    * Rows are scanned in table order and the scan stops once limit ids are collected; with limit 2
    * and matches at rows 1, 3 and 4, the result is the ids of rows 1 and 3. Rows rejected as
    * duplicate keys do not count toward the limit.
    */
   public final Vector select(int limit) {
      Vector result = new Vector(10);

      keyCount = keyNames.size();
      distinctCount = 0;

      // Fresh per-select storage, so duplicates are only detected within one call.
      if (keyCount == 0) {
         keyValues = null;
      } else {
         keyValues = new Vector[keyCount];

         for (int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
            keyValues[keyIndex] = new Vector(10);
         }
      }

      for (int rowIndex = 0; rowIndex < table.size() && (limit == 0 || result.size() < limit); rowIndex++) {
         RecordRow row = table.rowAt(rowIndex);

         // Conditions are combined with AND: the loop stops at the first failing condition, and a
         // row with no conditions, or only operator-0 ones, passes.
         boolean test = true;

         for (int condIndex = 0;
                 test && condIndex < columnIndexes.size() &&
                 columnIndexes.elementAt(condIndex) != null; condIndex++) {
            int columnIndex = ((Integer) columnIndexes.elementAt(condIndex)).intValue();
            Integer operatorObj;

            if ((operatorObj =
                    (Integer) operators.elementAt(condIndex)).equals(OP_NONE)) {
               continue;
            }

            // Set to false before dispatch, so an unknown operator code, an operator not handled
            // for the column type (such as 8 on a numeric column) or an unlisted column type
            // rejects the row.
            test = false;

            // operator codes: 1 =, 2 >, 3 <, 4 >=, 5 <=, 6 in, 7 not in, 8 starts with
            int operator = operatorObj.intValue();
            int type;

            if ((type = ((Integer) schema.types.elementAt(columnIndex)).intValue())
                    == ColumnSchema.typeInt) {
               int rowValue =
                  row.getIntAt(columnIndex);
               // For operators 6 and 7 the value slot holds a Vector, so the placeholder 0 avoids
               // casting it to Integer; the same pattern is repeated in each branch below.
               int conditionValue =
                  (operator == 6 || operator == 7)
                  ? 0
                  : ((Integer) values.elementAt(condIndex)).intValue();

               if (operator == 1) {
                  test = rowValue == conditionValue;
               } else if (operator == 2) {
                  test = rowValue > conditionValue;
               } else if (operator == 3) {
                  test = rowValue < conditionValue;
               } else if (operator == 4) {
                  test = rowValue >= conditionValue;
               } else if (operator == 5) {
                  test = rowValue <= conditionValue;
               } else if (operator == 6) {
                  // indexOf compares with equals, so the Vector must hold Integer objects; a Long
                  // with the same number does not match an int column.
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(new Integer(rowValue)) != -1;
               } else if (operator == 7) {
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(new Integer(rowValue)) == -1;
               }
            } else if (type == ColumnSchema.typeLong) {
               long rowValue =
                  row.getLongAt(columnIndex);
               long conditionValue =
                  (operator == 6 || operator == 7)
                  ? 0
                  : ((Long) values.elementAt(condIndex)).longValue();

               if (operator == 1) {
                  test = rowValue == conditionValue;
               } else if (operator == 2) {
                  test = rowValue > conditionValue;
               } else if (operator == 3) {
                  test = rowValue < conditionValue;
               } else if (operator == 4) {
                  test = rowValue >= conditionValue;
               } else if (operator == 5) {
                  test = rowValue <= conditionValue;
               } else if (operator == 6) {
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(new Long(rowValue)) != -1;
               } else if (operator == 7) {
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(new Long(rowValue)) == -1;
               }
            } else if (type == ColumnSchema.typeString) {
               String rowValue =
                  row.getStringAt(columnIndex);
               String conditionValue =
                  (operator == 6 || operator == 7)
                  ? null
                  : (String) values.elementAt(condIndex);

               if (operator == 1) {
                  test = rowValue.equals(conditionValue);
               } else if (operator == 2) {
                  // Ordering uses String.compareTo, which compares UTF-16 code units, so "Zoo"
                  // sorts before "apple".
                  test = rowValue.compareTo(conditionValue) > 0;
               } else if (operator == 3) {
                  test = rowValue.compareTo(conditionValue) < 0;
               } else if (operator == 4) {
                  test = rowValue.compareTo(conditionValue) >= 0;
               } else if (operator == 5) {
                  test = rowValue.compareTo(conditionValue) <= 0;
               } else if (operator == 6) {
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(rowValue) != -1;
               } else if (operator == 7) {
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(rowValue) == -1;
               } else if (operator == 8) {
                  // Starts-with test: true only when the condition string occurs at position 0,
                  // e.g. "abcd" with "ab".
                  test = rowValue.indexOf(conditionValue) == 0;
               }
            } else if (type == ColumnSchema.typeFloat) {
               float rowValue =
                  row.getFloatAt(columnIndex);
               float conditionValue =
                  (operator == 6 || operator == 7)
                  ? 0
                  : ((Float) values.elementAt(condIndex)).floatValue();

               if (operator == 1) {
                  test = rowValue == conditionValue;
               } else if (operator == 2) {
                  test = rowValue > conditionValue;
               } else if (operator == 3) {
                  test = rowValue < conditionValue;
               } else if (operator == 4) {
                  test = rowValue >= conditionValue;
               } else if (operator == 5) {
                  test = rowValue <= conditionValue;
               } else if (operator == 6) {
                  // Unlike the == tests above, membership uses Float.equals, so NaN matches NaN
                  // and 0.0f does not match -0.0f.
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(new Float(rowValue)) != -1;
               } else if (operator == 7) {
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(new Float(rowValue)) == -1;
               }
            } else if (type == ColumnSchema.typeDouble) {
               double rowValue =
                  row.getDoubleAt(columnIndex);
               double conditionValue =
                  (operator == 6 || operator == 7)
                  ? 0
                  : ((Double) values.elementAt(condIndex)).doubleValue();

               if (operator == 1) {
                  test = rowValue == conditionValue;
               } else if (operator == 2) {
                  test = rowValue > conditionValue;
               } else if (operator == 3) {
                  test = rowValue < conditionValue;
               } else if (operator == 4) {
                  test = rowValue >= conditionValue;
               } else if (operator == 5) {
                  test = rowValue <= conditionValue;
               } else if (operator == 6) {
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(new Double(rowValue)) != -1;
               } else if (operator == 7) {
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(new Double(rowValue)) == -1;
               }
            } else if (type == ColumnSchema.typeByte) {
               byte rowValue =
                  row.getByteAt(columnIndex);
               byte conditionValue =
                  (operator == 6 || operator == 7)
                  ? 0
                  : ((Byte) values.elementAt(condIndex)).byteValue();

               if (operator == 1) {
                  test = rowValue == conditionValue;
               } else if (operator == 2) {
                  test = rowValue > conditionValue;
               } else if (operator == 3) {
                  test = rowValue < conditionValue;
               } else if (operator == 4) {
                  test = rowValue >= conditionValue;
               } else if (operator == 5) {
                  test = rowValue <= conditionValue;
               } else if (operator == 6) {
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(new Byte(rowValue)) != -1;
               } else if (operator == 7) {
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(new Byte(rowValue)) == -1;
               }
            } else if (type == ColumnSchema.typeShort) {
               short rowValue =
                  row.getShortAt(columnIndex);
               short conditionValue =
                  (operator == 6 || operator == 7)
                  ? 0
                  : ((Short) values.elementAt(condIndex)).shortValue();

               if (operator == 1) {
                  test = rowValue == conditionValue;
               } else if (operator == 2) {
                  test = rowValue > conditionValue;
               } else if (operator == 3) {
                  test = rowValue < conditionValue;
               } else if (operator == 4) {
                  test = rowValue >= conditionValue;
               } else if (operator == 5) {
                  test = rowValue <= conditionValue;
               } else if (operator == 6) {
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(new Short(rowValue)) != -1;
               } else if (operator == 7) {
                  test = ((Vector) values.elementAt(condIndex))
                     .indexOf(new Short(rowValue)) == -1;
               }
            }
         }

         if (test) {
            // Without key names every matching row is kept; otherwise only the first row of each
            // key combination is kept.
            boolean toAdd = (keyCount == 0) || addIfNewKey(row);

            if (toAdd) {
               // The result holds record ids boxed as Integer, not row positions.
               result.addElement(new Integer(row.recordId));
            }
         }
      }

      // Conditions and key names are consumed by the query; a second select without re-adding them
      // returns every row, up to the limit.
      clear();

      return result;
   }

   /**
    * Returns false for a row whose key combination was already stored during this select;
    * otherwise stores the combination and returns true.
    */
   private boolean addIfNewKey(RecordRow row) {
      int index = -1;

      // A row is treated as already seen when a stored combination holds its first key value and
      // each of its other key values too. Values compare with equals on the column's own type.
      while ((index = keyValues[0].indexOf(row.getObject(
              (String) keyNames.elementAt(0)), index + 1)) != -1) {
         // index is a position in keyValues[0] whose value equals the row's first key value; the
         // remaining keys are checked at that same position.
         int keyIndex = 1;

         for (; keyIndex < keyCount; keyIndex++) {
            if (!keyValues[keyIndex].elementAt(index).equals(row
                    .getObject((String) keyNames.elementAt(keyIndex)))) {
               break;
            }
         }

         // All keys matched at this position, so the combination is a duplicate; otherwise the
         // search resumes after index. Example: with stored (A,2000) and (B,2000), row (A,2001)
         // matches A at 0, fails on 2001, finds no further A, and is added as a third combination.
         if (keyIndex == keyCount) return false;
      }

      // Appending to every vector together keeps the same index aligned across all key columns.
      for (int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
         keyValues[keyIndex].addElement(row.getObject(
                 (String) keyNames.elementAt(keyIndex)));
      }

      distinctCount++;

      return true;
   }
}

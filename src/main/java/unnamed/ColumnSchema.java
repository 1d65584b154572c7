package unnamed;

import java.util.Vector;

/**
 * Parses a column list "Name,type;Name,type" such as "Name,string;Sum,long"; "" gives no columns.
 * The type codes live only in memory and are never stored. An unknown type name gives -1.
 */
public final class ColumnSchema
{
  public static final int typeInt = 1, typeLong = 2, typeString = 3, typeFloat = 4,
      typeDouble = 5, typeByte = 6, typeShort = 7, typeByteArray = 8;
  private static final String[] typeNames =
      { "int", "long", "string", "float", "double", "byte", "short", "bytearray" };

  public Vector names = new Vector();
  public Vector types = new Vector();

  public ColumnSchema(String spec)
  {
    for (int start = 0, end; start < spec.length(); start = end + 1)
    {
      if ((end = spec.indexOf(';', start)) == -1)
        end = spec.length();
      int comma = spec.indexOf(',', start);
      String type = spec.substring(comma + 1, end);
      int code = -1;
      for (int i = 0; i < typeNames.length; i++)
        if (typeNames[i].equals(type))
          code = i + 1;
      names.addElement(spec.substring(start, comma));
      types.addElement(new Integer(code));
    }
  }

  public int size()
  {
    return names.size();
  }

  /** Returns -1 when the name is absent. */
  public int indexOfName(String name)
  {
    return names.indexOf(name);
  }

  /** Returns -1 for an unknown name. */
  public int getType(String name)
  {
    int index = names.indexOf(name);
    return index == -1 ? -1 : ((Integer)types.elementAt(index)).intValue();
  }
}

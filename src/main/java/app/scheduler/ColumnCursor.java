/*
 * Holds an open Cursor together with the column indexes to read a key and a value from.
 */
package app.scheduler;

import android.database.Cursor;

public class ColumnCursor
{
    public final int keyIndex;
    public final int valueIndex;
    public final Cursor cursor;

    public ColumnCursor(final int keyIndex, final int valueIndex, Cursor cursor)
    {
        this.keyIndex = keyIndex;
        this.valueIndex = valueIndex;
        this.cursor = cursor;
    }
}

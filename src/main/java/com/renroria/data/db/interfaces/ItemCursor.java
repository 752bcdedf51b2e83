/*
 * Turns the cursor's current row into one item of type T.
 */
package com.renroria.data.db.interfaces;

import android.database.Cursor;

public interface ItemCursor<T> {
    T getItemFromCursor(Cursor cursor);
}

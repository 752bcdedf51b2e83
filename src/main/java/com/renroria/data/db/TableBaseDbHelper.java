package com.renroria.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.core.base.providers.local.BaseLocalDataProvider;
import com.core.base.utils.DataBaseElementsHelper;
import com.renroria.RenroRiaApp;
import com.renroria.data.db.interfaces.ItemCursor;

import java.util.ArrayList;

/**
 * Base for per-table access. Every method opens its own helper and connection and closes them
 * before returning, except deleteAllData and countAll.
 */
public abstract class TableBaseDbHelper<T> implements BaseLocalDataProvider<T>, ItemCursor<T> {

    public void createTable(SQLiteDatabase database) {
        if (database == null) {
            Log.d("AT_DBMessage", "SQLiteDatabase is null in createTable method!");
            return;
        }
        database.execSQL(getCreateTableQuery());
    }

    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade versions and queries are parallel arrays; entry i of the query array must belong
        // to entry i of the version array, or the loop runs the wrong SQL or goes out of bounds.
        for (int i = 0; i < getUpgradeTableVersions().length;  i++) {
            int version = getUpgradeTableVersions()[i];
            // Runs only steps newer than the installed schema and not past the target. Example:
            // from 6 to 8 it runs steps tagged 7 and 8 but not 6.
            if(version > oldVersion && version <= newVersion) {
                db.execSQL(getUpgradeTableQueries()[i]);
            }
        }
    }

    protected abstract String getCreateTableQuery();
    protected abstract int[] getUpgradeTableVersions();
    protected abstract String[] getUpgradeTableQueries();

    protected abstract String getTableName();
    protected abstract String[] getTableProjection();

    protected abstract void setContentValuesForInsertion(ContentValues values, T item);
    protected abstract void setContentValuesForUpdate(ContentValues values, T item);

    @Override
    public T getFirst() {
        // A new helper per call means each call opens and closes its own connection.
        DataBaseHelper db = new DataBaseHelper(RenroRiaApp.getAppContext());

        SQLiteDatabase database = db.getReadableDatabase();

        // No ORDER BY, so "first" is whatever row SQLite returns first, not a defined ordering.
        Cursor c = database.query(
                getTableName(),   // The table to query
                getTableProjection(),  // The list of columns to return (pass null to get all)
                null,                   // The columns for the WHERE clause
                null,              // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                  // The sort order
        );
        // Returns null when the table is empty.
        T item = null;
        if(c != null) {
            if (c.moveToFirst())  {
                item = getItemFromCursor(c);
            }
            c.close();
        }
        database.close();
        db.close();
        return item;
    }

    @Override
    public T getLast() {
        DataBaseHelper db = new DataBaseHelper(RenroRiaApp.getAppContext());

        SQLiteDatabase database = db.getReadableDatabase();

        Cursor c = database.query(
                getTableName(),   // The table to query
                getTableProjection(),  // The list of columns to return (pass null to get all)
                null,                   // The columns for the WHERE clause
                null,              // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                  // The sort order
        );
        T item = null;
        if(c != null) {
            // With no sort order, "last" is simply the final row of an unordered scan.
            if (c.moveToLast())  {
                item = getItemFromCursor(c);
            }
            c.close();
        }
        database.close();
        db.close();
        return item;
    }

    @Override
    public ArrayList<T> getAll() {
        ArrayList<T> items = new ArrayList<>();
        DataBaseHelper db = new DataBaseHelper(RenroRiaApp.getAppContext());

        SQLiteDatabase database = db.getReadableDatabase();

        Cursor c = database.query(
                getTableName(),   // The table to query
                getTableProjection(),  // The list of columns to return (pass null to get all)
                null,                   // The columns for the WHERE clause
                null,              // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                  // The sort order
        );
        if(c != null) {
            // Starting before the first row, moveToNext visits every row; an empty table yields an
            // empty list, not null.
            while (c.moveToNext()) {
                T item = getItemFromCursor(c);
                items.add(item);
            }
            c.close();
        }
        database.close();
        db.close();
        return items;
    }

    @Override
    public ArrayList<T> getWithConditions(ArrayList<DataBaseElementsHelper.WhereClause> whereClauses, DataBaseElementsHelper.OrderClause orderClause) {
        ArrayList<T> items = new ArrayList<>();
        DataBaseHelper db = new DataBaseHelper(RenroRiaApp.getAppContext());

        SQLiteDatabase database = db.getReadableDatabase();
        // Passing null or empty clauses through the generators is meant to yield a query with no
        // filter.
        Cursor c = database.query(
                getTableName(),   // The table to query
                getTableProjection(),  // The list of columns to return (pass null to get all)
                DataBaseElementsHelper.generateWhereClauses(whereClauses),                   // The columns for the WHERE clause
                DataBaseElementsHelper.generateWhereClausesValues(whereClauses),              // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                DataBaseElementsHelper.generateOrderClause(orderClause)                  // The sort order
        );
        if(c != null) {
            while (c.moveToNext()) {
                T item = getItemFromCursor(c);
                items.add(item);
            }
            c.close();
        }
        database.close();
        db.close();
        return items;
    }

    @Override
    public long insert(T item) {
        // A null item writes nothing and returns -1, the same value SQLiteDatabase.insert returns
        // on failure.
        if(item == null) {
            return -1;
        }
        DataBaseHelper db = new DataBaseHelper(RenroRiaApp.getAppContext());
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        setContentValuesForInsertion(values, item);
        // Returns the new row id, or -1 if the insert failed.
        long id = database.insert(getTableName(), null, values);

        database.close();
        db.close();
        return id;
    }

    @Override
    public void delete(String whereClause, String[] whereValues) {
        DataBaseHelper dbHelper = new DataBaseHelper(RenroRiaApp.getAppContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Will Delete selected rows
        db.delete(getTableName(), whereClause, whereValues);
        db.close();
        dbHelper.close();
    }

    @Override
    public void update(T item, String whereClause, String[] whereValues) {
        // A null item leaves the table unchanged.
        if(item == null) {
            return;
        }
        DataBaseHelper db = new DataBaseHelper(RenroRiaApp.getAppContext());
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        setContentValuesForUpdate(values, item);
        // The number of rows changed is discarded, so callers cannot tell whether any row matched.
        database.update(getTableName(), values, whereClause, whereValues);

        database.close();
        db.close();
    }

    @Override
    public int countWhere(ArrayList<DataBaseElementsHelper.WhereClause> whereClauses) {
        DataBaseHelper db = new DataBaseHelper(RenroRiaApp.getAppContext());

        SQLiteDatabase database = db.getReadableDatabase();

        // Counts by fetching all matching rows and reading the cursor size; unlike the other
        // readers, this one does not check for a null cursor.
        Cursor cursor = database.query(
                getTableName(),   // The table to query
                getTableProjection(),  // The list of columns to return (pass null to get all)
                DataBaseElementsHelper.generateWhereClauses(whereClauses),                   // The columns for the WHERE clause
                DataBaseElementsHelper.generateWhereClausesValues(whereClauses),              // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                  // The sort order
        );
        int cnt = cursor.getCount();
        cursor.close();
        database.close();
        db.close();
        return cnt;
    }

    @Override
    public ArrayList<T> getWithConditionsAndLimit(ArrayList<DataBaseElementsHelper.WhereClause> whereClauses, DataBaseElementsHelper.OrderClause orderClause, int limit) {
        ArrayList<T> items = new ArrayList<>();
        DataBaseHelper db = new DataBaseHelper(RenroRiaApp.getAppContext());

        SQLiteDatabase database = db.getReadableDatabase();
        // The false argument means no DISTINCT. The limit is passed as text, so a limit of 0
        // returns no rows.
        Cursor c = database.query(
                false,
                getTableName(),   // The table to query
                getTableProjection(),  // The list of columns to return (pass null to get all)
                DataBaseElementsHelper.generateWhereClauses(whereClauses),                   // The columns for the WHERE clause
                DataBaseElementsHelper.generateWhereClausesValues(whereClauses),              // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                DataBaseElementsHelper.generateOrderClause(orderClause),                 // The sort order
                String.valueOf(limit)
        );
        if(c != null) {
            while (c.moveToNext()) {
                T item = getItemFromCursor(c);
                items.add(item);
            }
            c.close();
        }
        database.close();
        db.close();
        return items;
    }

    @Override
    public void deleteAllData() {
        // Deletes every row but leaves the table and its schema in place.
        DataBaseHelper db = new DataBaseHelper(RenroRiaApp.getAppContext());
        SQLiteDatabase database = db.getWritableDatabase();
        database.delete(getTableName(), null, null);
        database.close();
        db.close();
    }

    @Override
    public int countAll() {
        DataBaseHelper db = new DataBaseHelper(RenroRiaApp.getAppContext());
        SQLiteDatabase readableDatabase = db.getReadableDatabase();
        // Runs SELECT COUNT(*) on the table; this helper and connection are not closed here.
        long numberOfRowsInDatabase = DatabaseUtils.queryNumEntries(readableDatabase, getTableName());
        // ensure we don't overflow the int
        long clampedRows = Math.min(Integer.MAX_VALUE, numberOfRowsInDatabase);
        // A row count is never negative, so only the upper clamp changes anything; counts above
        // Integer.MAX_VALUE come back as that value.
        return (int) Math.max(Integer.MIN_VALUE, clampedRows);
    }
}

/*
 * Holds the column names every local table shares: row id plus creation and update times.
 */
package com.core.base.database;

public abstract class CoreDataBaseModel {

    public static final String _ID = "_id";
    public static final String _CREATED_AT = "_created_at";
    public static final String _UPDATED_AT = "_updated_at";

}

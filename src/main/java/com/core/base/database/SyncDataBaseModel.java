/*
 * Adds the server id, sync token and needs-sync column names for tables that sync with a server.
 */
package com.core.base.database;

public abstract class SyncDataBaseModel extends CoreDataBaseModel {

    public static final String _SERVER_ID = "_server_id";
    public static final String _SYNC_TOKEN = "_sync_token";
    public static final String _NEED_SYNC = "_need_sync";


}

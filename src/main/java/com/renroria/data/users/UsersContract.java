package com.renroria.data.users;

import android.provider.BaseColumns;

import com.core.base.database.contracts.UserModelContract;

public class UsersContract {

    //To prevent someone from accidentally instantiating the contract class.
    private UsersContract() {
    }

    /**
     * Inner class that defines the table contents.
     */
    public static class UserEntry extends UserModelContract implements BaseColumns {
        /**
         * Matches the value of BaseColumns._ID, so the getItemFromCursor switch and the users DDL
         * use the same primary key column.
         */
        protected static final String _ID = "_id";
    }
}

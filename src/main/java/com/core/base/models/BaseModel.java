/*
 * Base for model objects, holding an id plus creation and update times as longs; a new instance
 * has id -1 and both times 0 until the setters run. The parsers fill the times from server JSON,
 * using the TAG constants as keys.
 */
package com.core.base.models;

public abstract class BaseModel {
    public static final String TAG_ID = "id";
    public static final String TAG_CREATED_AT = "created_at";
    public static final String TAG_UPDATED_AT = "updated_at";

    private long mId;
    private long mCreatedAt;
    private long mUpdateAt;

    protected BaseModel() {
        mId = -1;
        mCreatedAt = 0;
        mUpdateAt = 0;
    }
    //region get/setters
    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(long createdAt) {
        mCreatedAt = createdAt;
    }

    public long getUpdatedAt() {
        return mUpdateAt;
    }

    public void setUpdateAt(long updateAt) {
        mUpdateAt = updateAt;
    }
    //endregion


    public class Value {
        /**
         * A non-static inner class, so every Value belongs to an enclosing model instance; its
         * constructor is package-private.
         */
        String mKey;
        Object mValue;

        Value(String key, Object value) {
            mKey = key;
            mValue = value;
        }

        public String getKey() {
            return mKey;
        }

        public Object getValue() {
            return mValue;
        }
    }
}

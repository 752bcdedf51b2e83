package com.core.base.database.models;

import com.core.base.models.SyncBaseModel;

/**
 * One user's delivery status of one audio message, linked to the message by its server id and by
 * its local id; the link ids start at -1, meaning not set yet.
 */
public class AudioMessageStatus extends SyncBaseModel {

    /**
     * Statuses in the order a message goes through them; a higher code is a later status.
     */
    public enum Status {
        /**
         * setStatus(int) matches on these codes, not on ordinal(), so constants may be reordered
         * freely as long as each keeps its code.
         */
        CREATED(0),
        SENT(1),
        RECEIVED(2),
        VIEWED(3),
        READ(4);

        private final int mCode;

        Status(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    private long mMessageServerId = -1;
    private long mMessageLocalId = -1;
    private long mUserServerId = -1;
    /**
     * A new status starts at CREATED, code 0.
     */
    private Status mStatus = Status.CREATED;

    public long getMessageServerId() {
        return mMessageServerId;
    }

    public void setMessageServerId(long messageServerId) {
        mMessageServerId = messageServerId;
    }

    public long getMessageLocalId() {
        return mMessageLocalId;
    }

    public void setMessageLocalId(long messageLocalId) {
        mMessageLocalId = messageLocalId;
    }

    public long getUserServerId() {
        return mUserServerId;
    }

    public void setUserServerId(long userServerId) {
        mUserServerId = userServerId;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    /**
     * Sets the status from its code, as stored locally and sent by the server; an unknown code
     * leaves the status unchanged.
     */
    public void setStatus(int code) {
        // With five constants a linear scan is enough; the first constant whose code matches is
        // taken.
        for (Status status : Status.values()) {
            if (status.getCode() == code) {
                mStatus = status;
                return;
            }
        }
    }

    /**
     * Reads the sync flag kept by SyncBaseModel.
     */
    public boolean isNeedSync() {
        return mNeedSync;
    }
}

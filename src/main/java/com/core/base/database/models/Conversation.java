/*
 * Holds one conversation as a synced model: its name, group flag, remote and local photo, status,
 * owner server id, stranger flag and a list of members that callers can change. The TAG constants
 * name the keys used when exchanging a conversation with the server. setUpdateAt keeps a readable
 * form of the timestamp in step with the base value, and the nested comparator orders
 * conversations by that timestamp. The owner is stored only as a server id and looked up in the
 * member list when asked for, so the owner must also be added as a member to be found.
 */
package com.core.base.database.models;

import com.core.base.models.SyncBaseModel;
import com.core.base.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class Conversation extends SyncBaseModel {

    // Tags for server communication
    public static final String TAG_SERVER_ID = "id";
    public static final String TAG_NAME = "name";
    public static final String TAG_IS_GROUP = "is_group";
    public static final String TAG_PHOTO = "photo";
    public static final String TAG_MEMBERS = "members";
    public static final String TAG_CONVERSATION = "conversation";
    public static final String TAG_CONVERSATION_ID = "conversation_id";
    public static final String TAG_MUTE_GROUP = "mute_group";
    public static final String TAG_STATUS = "conversation_status";
    public static final String TAG_STRANGER = "stranger";
    public static final String TAG_OWNER_ID = "owner_id";
    public static final String TAG_OUTSIDER = "outsider";
    public static final String TAG_LAST_MESSAGE = "last_message";

    // Constants for status
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;

    private String mName = "";
    private boolean mIsGroup = false;

    private String mRemotePhotoUrl = "";
    private String mLocalPhotoUrl = "";

    private ArrayList<User> mMembers = new ArrayList<>();
    /**
     * Starts as INACTIVE; setStatus stores any int without checking it against INACTIVE or ACTIVE.
     */
    private int mStatus = INACTIVE;
    /**
     * -1 means no owner is known, and getOwnerUser returns null for it without scanning.
     */
    private long mOwnerUserServerId = -1;

    private boolean mIsFromStranger = false;

    /**
     * Stays null until setUpdateAt is called, because only that setter fills it.
     */
    private String prettyUpdatedAt;

    public Conversation() {
        super();
    }

    @Override
    public void setUpdateAt(long updatedAt) {
        // The base value is stored first, then formatted, so the two fields always describe the
        // same timestamp after this call.
        super.setUpdateAt(updatedAt);
        this.prettyUpdatedAt = Utils.getPrettyDateFromTimestamp(updatedAt);
    }

    public String getPrettyUpdatedAt() {
        return prettyUpdatedAt;
    }

    public boolean isFromStranger() {
        return mIsFromStranger;
    }

    public void setIsFromStranger(boolean isFromStranger) {
        this.mIsFromStranger = isFromStranger;
    }

    public long getOwnerServerId() {
        return mOwnerUserServerId;
    }

    public void setOwnerId(long ownerId) {
        this.mOwnerUserServerId = ownerId;
    }

    @Nullable
    public User getOwnerUser() {
        // Linear scan that returns the first member whose server id equals the owner id, or null
        // if no member matches.
        if (mOwnerUserServerId != -1 && mMembers != null) {
            for (User u : mMembers) {
                if (u.getServerId() == mOwnerUserServerId) {
                    return u;
                }
            }
        }

        return null;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Returns the live list, not a copy, so adding to or removing from it changes this
     * conversation's members directly.
     */
    public ArrayList<User> getMembers() {
        return mMembers;
    }

    // Folder name for the files of this conversation, built from its id.
    public String getDir() {
        // For example, an id of 42 gives "conv42".
        return "conv" + getId();
    }

    public void addMember(User u) {
        // Duplicates are not checked, so adding the same user twice lists that user twice.
        mMembers.add(u);
    }

    public void addMembers(ArrayList<User> users) {
        // Appends in the given order; like addMember it does not remove duplicates.
        mMembers.addAll(users);
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setIsGroup(boolean isGroup) {
        this.mIsGroup = isGroup;
    }

    public boolean isGroup() {
        return mIsGroup;
    }

    public void setRemotePhotoUrl(String remotePhotoUrl) {
        this.mRemotePhotoUrl = remotePhotoUrl;
    }

    public String getRemotePhotoUrl() {
        return mRemotePhotoUrl;
    }

    public void setLocalPhotoUrl(String localPhotoUrl) {
        this.mLocalPhotoUrl = localPhotoUrl;
    }

    public String getLocalPhotoUrl() {
        return mLocalPhotoUrl;
    }

    public static class UpdatedAtComparator implements Comparator<Conversation> {
        @Override
        public int compare(Conversation conv1, Conversation conv2) {
            // Compares with relational operators rather than subtracting, so long timestamps
            // cannot overflow an int result; 100 against 200 gives -1, which sorts older
            // conversations first.
            if (conv1.getUpdatedAt() > conv2.getUpdatedAt()) {
                return 1;
            } else if (conv1.getUpdatedAt() < conv2.getUpdatedAt()) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}

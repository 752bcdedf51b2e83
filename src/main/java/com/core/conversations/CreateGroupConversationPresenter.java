/*
 * Drives the group-creation screen as a lazily created singleton. It holds the chosen members, a
 * flag that blocks overlapping create requests, and form data saved while the view is away.
 * createGroupConversation shows progress and sets the flag before validating. It then asks
 * ConversationSyncDataProvider to create the group. One callback receives the new conversation's
 * server id and another receives field errors from the server.
 */
package com.core.conversations;

import android.net.Uri;

import com.core.base.database.models.User;
import com.core.base.providers.remote.ConversationSyncDataProvider;
import com.core.base.utils.BasePresenter;
import com.core.base.utils.ValidationTypes;
import com.core.base.utils.api.GenericCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CreateGroupConversationPresenter extends BasePresenter<CreateGroupConversationContract.View> implements CreateGroupConversationContract.ViewActions {

    private static CreateGroupConversationPresenter mInstance;
    /**
     * Set by loadUsers and sent as the member list on create; it stays null until loadUsers is
     * called.
     */
    private ArrayList<User> mUsers;
    /**
     * True from the start of createGroupConversation until validation fails or the create callback
     * reports success or failure.
     */
    private boolean mConversationsIsCreating = false;
    private boolean mDataSaved = false;
    /**
     * Saved form values start as an empty name and no photo, and restore resets them to those
     * values.
     */
    private String mSavedGroupName = "";
    private Uri mSavedPhotoURI = null;

    public static CreateGroupConversationPresenter getInstance() {

        if (mInstance == null) {
            mInstance = new CreateGroupConversationPresenter();
        }

        return mInstance;
    }

    private CreateGroupConversationPresenter() {

    }

    @Override
    public void loadUsers(ArrayList<User> users) {
        mUsers = users;

        if (isViewAttached() && getView() != null) {
            getView().showUsers(mUsers);
        }
    }

    @Override
    public void openPhotoSelection() {
        if (isViewAttached() && getView() != null) {
            getView().showPhotoSelection();
        }
    }

    @Override
    public void setPhoto(Uri uri) {
        if (isViewAttached() && getView() != null) {
            getView().showPhoto(uri);
        }
    }

    @Override
    public void createGroupConversation(String groupName, File file) {

        // A second tap while a request is pending is ignored outright, without any view feedback.
        if (mConversationsIsCreating) {
            return;
        }

        if (isViewAttached() && getView() != null) {
            getView().startCreatingConversation();
        }

        mConversationsIsCreating = true;

        // On failed validation both the progress display and the flag are undone, so the user can
        // correct the name and try again.
        if (!validateInputs(groupName, file)) {
            if (isViewAttached() && getView() != null) {
                getView().endCreatingConversation();
            }

            mConversationsIsCreating = false;

            return;
        }

        GenericCallback<Long> createCallback = new GenericCallback<Long>() {
            @Override
            public void success(Long result) {
                if (isViewAttached() && getView() != null) {
                    getView().showAfterCreateGroupConversation(result);
                }

                mConversationsIsCreating = false;
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();

                if (isViewAttached() && getView() != null) {
                    getView().showError(e.getMessage());
                    getView().endCreatingConversation();
                }

                mConversationsIsCreating = false;
            }
        };
        // Receives server-side field errors keyed by field name. Only a "name" entry is shown, as
        // a message on the group-name field. This path does not touch the view's progress state or
        // the creating flag.
        GenericCallback<HashMap<String, String>> errorCallback = new GenericCallback<HashMap<String, String>>() {
            @Override
            public void success(HashMap<String, String> result) {
                if (result != null) {
                    if (result.containsKey("name") && isViewAttached()) {
                        if (getView() != null) {
                            getView().invalidGroupName(result.get("name"));
                        }
                    }
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
            }
        };

        ConversationSyncDataProvider.getInstance().createConversation(mUsers, groupName, file, true, createCallback, errorCallback);
    }

    @Override
    public void saveData(String savedGroupName, Uri photoUri) {
        mSavedGroupName = savedGroupName;
        mSavedPhotoURI = photoUri;

        mDataSaved = true;
    }

    @Override
    public void restore() {

        if (isViewAttached()) {
            if (getView() != null) {
                getView().restoreData(mSavedGroupName, mSavedPhotoURI);
            }

            mDataSaved = false;
            mSavedGroupName = "";
            mSavedPhotoURI = null;
        }
    }

    @Override
    public boolean validateInputs(String groupName, File file) {
        boolean valid = false;

        if (groupName == null || groupName.isEmpty()) {
            if (isViewAttached() && getView() != null) {
                getView().invalidGroupName(ValidationTypes.VALIDATION_NULL_OR_EMPTY);
            }
        } else {

            if (isViewAttached() && getView() != null) {
                getView().invalidGroupName(ValidationTypes.VALIDATION_CLEAR);
            }

            valid = true;
        }

        return valid;
    }
}

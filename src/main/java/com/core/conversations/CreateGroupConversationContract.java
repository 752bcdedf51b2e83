/*
 * Splits the group-creation screen into a View that shows members, photo and validation state, and
 * ViewActions that validate, create and keep form data across view recreation. Validation problems
 * reach the view in two forms: a server-supplied message string or an int code from
 * ValidationTypes.
 */
package com.core.conversations;

import android.net.Uri;

import com.core.base.database.models.User;
import com.core.base.utils.auth.BaseAuthView;

import java.io.File;
import java.util.ArrayList;

public class CreateGroupConversationContract {

    public interface View extends BaseAuthView {

        void invalidGroupName(String message);

        /**
         * Receives a ValidationTypes code; the presenter sends VALIDATION_NULL_OR_EMPTY for a
         * blank name and VALIDATION_CLEAR once the name passes.
         */
        void invalidGroupName(int validationType);

        void invalidGroupPhoto(String message);

        void invalidGroupPhoto(int validationType);

        void startCreatingConversation();

        void endCreatingConversation();

        void showAfterCreateGroupConversation(long serverConversationId);

        void showUsers(ArrayList<User> users);

        void showPhotoSelection();

        void showPhoto(Uri uri);

        void restoreData(String groupName, Uri photoUri);
    }

    public interface ViewActions {

        boolean validateInputs(String groupName, File file);

        void createGroupConversation(String groupName, File file);

        void loadUsers(ArrayList<User> users);

        void openPhotoSelection();

        void setPhoto(Uri uri);

        /**
         * saveData and restore are meant as a pair: store the form when the view goes away, hand
         * it back to the next attached view.
         */
        void saveData(String groupName, Uri photoUri);

        void restore();
    }
}

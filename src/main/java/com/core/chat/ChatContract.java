/*
 * Splits the chat screen into a display side and a driving side. View receives rendering commands:
 * pages of audio messages, toolbar content, filters, emoticons, recording state and the block or
 * new-user panels. ViewActions receives the user-driven and event-driven requests that lead to
 * those commands. View methods identify a conversation by its server id. ViewActions can be handed
 * either a server or a local conversation id. Because View extends BaseAuthView, every
 * implementation must also provide that interface's authentication methods.
 */
package com.core.chat;

import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.Conversation;
import com.core.base.database.models.User;
import com.core.base.utils.auth.BaseAuthView;

import java.io.File;
import java.util.ArrayList;

public class ChatContract {

    /**
     * Display commands for the chat screen; every conversation id passed in here is a server id.
     */
    public interface View extends BaseAuthView {

        /**
         * Takes a batch of server message ids, so several messages can be removed in one call.
         */
        void deleteMessagesWithServerIds(ArrayList<Long> serverIds);

        void updateToolbarForGroup(boolean isGroup);

        void showGroupInfo(long conversationServerId);

        void resetNotification(long conversationServerId);

        void notificationCounterReset(long conversationServerId);

        void showMessageDetails(long messageServerId);

        void startRecording();

        void stopRecording(long conversationServerId);

        void showNewUserConversation(User user);

        void closeActivity();

        void hideNewUserConversation();

        void hideScrollButton();

        void showScrollButton();

        void setScrollButtonStyle(boolean attachScroll);

        void setAdapter(Conversation conversation);

        void selectFilter(int index);

        void updateFilters();

        void showFilters(boolean animate);

        void afterEmoticonsSend();

        void showEmoticonsEmptyValidation();

        void hideEmoticons();

        void hideRecordButtonHint();

        void showRecordButtonHint();

        void showEmoticonsPopup();

        void startLoadMore();

        void stopLoadMore();

        void showConversationToolbarContent(boolean withPrivacy, String title);

        void showAudioMessages(ArrayList<AudioMessage> audioMessages);

        /**
         * Older and newer pages are delivered separately so the view can add them at the matching
         * end of the list instead of replacing what it already shows.
         */
        void showMoreOldAudioMessages(ArrayList<AudioMessage> audioMessages);

        void showMoreNewAudioMessages(ArrayList<AudioMessage> audioMessages);

        void updateSpecificAudioMessage(AudioMessage audioMessage);

        void showBlockView(User user);
    }

    /**
     * Requests the chat screen forwards to the object that drives it.
     */
    public interface ViewActions {

        void initLoad();

        void loadMoreNewAudioMessages();

        void loadMoreOldAudioMessages();

        void reset();

        void resetNotification();

        void notificationCounterReset();

        void updateSpecificAudioMessage(long localAudioMessageId);

        void processInteractionMessageForScrollButton(AudioMessage audioMessage);

        void processNewMessagesForScrollButton(ArrayList<AudioMessage> audioMessages);

        void showGroupInfo();

        void stopRecording();

        void startRecording();

        void openMessageDetails(long serverMessageId);

        void acceptUser(long userServerId);

        void declineUser(long userServerId);

        /**
         * One of two ways to select the conversation; the local-id setter below is the other.
         */
        void setConversationServerId(long serverConversationId);

        void setConversationLocalId(long localConversationId);

        /**
         * Takes a boxed Long, unlike the other id parameters, so a null user id can be passed
         * through.
         */
        void createConversationForUserId(Long serverUserId);

        void showBlockedView();

        void blockUser(long userServerId);

        void updateFilter();

        void selectFilter(int filterIndex);

        void toggleFilters();

        void hideFilters();

        void openEmoticons();

        void sendEmoticonMessage(String emoticonId);

        void hideEmoticons();

        void hideRecordHint();

        void setConversationTitle();

        void saveStatusForPlayMessage(AudioMessage audioMessage);

        /**
         * Gets the recorded file together with its file name.
         */
        void saveRecord(AudioMessage audioMessage, File file, String fileName);

        /**
         * Returns the selected conversation in server-id form, whichever setter was used.
         */
        long getActiveConversationServerId();
    }
}

package com.renroria.chat.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.core.base.database.models.AudioMessage;
import com.core.base.utils.auth.UserAuth;
import com.renroria.base.utils.audio.PlayerRecordManager;
import com.renroria.base.views.FullAvatarView;
import com.renroria.chat.interfaces.OnChatPlayerListener;
import com.renroria.chat.interfaces.OnPlayAudioMessageListener;
import com.renroria.chat.interfaces.OnSaveMessageStatus;
import com.renroria.chat.views.AudioMessageViewItem;
import com.renroria.chat.views.MyAudioMessageViewItem;
import com.renroria.chat.views.UserAudioMessageViewItem;

import java.util.ArrayList;

/**
 * Lists a conversation's messages oldest first: the logged user's own messages as
 * MyAudioMessageViewItem rows, everybody else's as UserAudioMessageViewItem rows. Each row plays
 * through PlayerRecordManager, so one message plays at a time, and playing a message is reported
 * to OnSaveMessageStatus. The adapter keeps its own copy of the list it is given.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.AudioMessageViewHolder> {

    private final Context mContext;
    private final OnSaveMessageStatus mOnSaveMessageStatus;
    private final OnChatPlayerListener mOnChatPlayerListener;
    private final boolean mIsGroupConversation;
    private FullAvatarView.FullAvatarBuilder.OnAvatarClickListener mOnAvatarClickListener;

    private final ArrayList<AudioMessage> mAudioMessages = new ArrayList<>();

    public ChatAdapter(Context context, OnSaveMessageStatus onSaveMessageStatus, OnChatPlayerListener onChatPlayerListener, boolean isGroupConversation) {
        mContext = context;
        mOnSaveMessageStatus = onSaveMessageStatus;
        mOnChatPlayerListener = onChatPlayerListener;
        mIsGroupConversation = isGroupConversation;
    }

    public void setOnAvatarClickListener(FullAvatarView.FullAvatarBuilder.OnAvatarClickListener onAvatarClickListener) {
        mOnAvatarClickListener = onAvatarClickListener;
    }

    private boolean isOwnMessage(AudioMessage audioMessage) {
        // A logged user is needed here: this runs for every view-type lookup and every bind, and
        // it decides which of the two row classes a message gets.
        return audioMessage.getUserServerId() == UserAuth.getInstance().getLoggedUser().getUserServerId();
    }

    @Override
    public int getItemViewType(int position) {
        return isOwnMessage(mAudioMessages.get(position)) ? MyAudioMessageViewItem.VIEW_TYPE : UserAudioMessageViewItem.VIEW_TYPE;
    }

    @NonNull
    @Override
    public AudioMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        AudioMessageViewItem item;
        // Any view type other than the own-message one becomes a row for another user's message.
        if (viewType == MyAudioMessageViewItem.VIEW_TYPE) {
            item = new MyAudioMessageViewItem(mContext);
        } else {
            item = new UserAudioMessageViewItem(mContext);
        }
        // Rows built in code have no layout params, so they are given full width and their own
        // height here.
        item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AudioMessageViewHolder(item);
    }

    /**
     * A message starts a run when the one before it is from another user and ends a run when the
     * one after it is. In a group the sender's avatar and name show on the first message of each
     * run of another user's messages; otherwise they stay hidden.
     */
    @Override
    public void onBindViewHolder(@NonNull AudioMessageViewHolder holder, int position) {
        final AudioMessage audioMessage = mAudioMessages.get(position);
        final AudioMessageViewItem item = holder.view;

        // Example: senders A, A, B give position 0 first and not last, position 1 last and not
        // first, position 2 both.
        boolean isFirstUserAudio = position == 0
                || mAudioMessages.get(position - 1).getUserServerId() != audioMessage.getUserServerId();
        boolean isLastUserAudio = position == mAudioMessages.size() - 1
                || mAudioMessages.get(position + 1).getUserServerId() != audioMessage.getUserServerId();
        // User info is shown only when the message is another user's, the conversation is a group
        // and the message starts a run.
        boolean hideUserInfo = isOwnMessage(audioMessage) || !mIsGroupConversation || !isFirstUserAudio;

        // Rows are recycled, so the previous message's content is cleared before this one is set.
        item.removeContent();
        // A new listener per bind captures this position's message and row, so a recycled row
        // never plays the message it showed before.
        item.setOnPlayButtonListener(new OnPlayAudioMessageListener() {
            @Override
            public void play(int startPoint) {
                // The message keeps its own track point, so playback starts from there.
                PlayerRecordManager.getInstance().pause();
                PlayerRecordManager.getInstance().play(audioMessage, item);

                // Both listeners are optional and may be null.
                if (mOnSaveMessageStatus != null) {
                    mOnSaveMessageStatus.onMessagePlay(audioMessage);
                }
                if (mOnChatPlayerListener != null) {
                    mOnChatPlayerListener.play();
                }
            }

            @Override
            public void resume() {
                PlayerRecordManager.getInstance().resume(item);
            }

            @Override
            public void pause() {
                PlayerRecordManager.getInstance().pause();

                if (mOnChatPlayerListener != null) {
                    mOnChatPlayerListener.pause();
                }
            }

            @Override
            public void stop() {
                PlayerRecordManager.getInstance().stop();

                if (mOnChatPlayerListener != null) {
                    mOnChatPlayerListener.stop();
                }
            }
        });
        item.setContent(audioMessage, hideUserInfo, isFirstUserAudio, isLastUserAudio, mIsGroupConversation, mOnAvatarClickListener);
    }

    @Override
    public int getItemCount() {
        return mAudioMessages.size();
    }

    /**
     * Lookup is by local id and returns -1 when absent. It is a linear scan, so adding k messages
     * costs k passes over the list.
     */
    private int indexOfLocalId(long localId) {
        for (int i = 0; i < mAudioMessages.size(); i++) {
            if (mAudioMessages.get(i).getId() == localId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the whole list.
     */
    public void setAudioMessages(ArrayList<AudioMessage> audioMessages) {
        // Only the elements are copied; later changes to the caller's list do not reach the
        // adapter.
        mAudioMessages.clear();
        mAudioMessages.addAll(audioMessages);
        notifyDataSetChanged();
    }

    /**
     * Puts older messages above the listed ones; messages already listed are skipped.
     */
    public void addAudioMessagesAtStart(ArrayList<AudioMessage> audioMessages) {
        ArrayList<AudioMessage> olderMessages = new ArrayList<>();
        for (AudioMessage audioMessage : audioMessages) {
            if (indexOfLocalId(audioMessage.getId()) == -1) {
                olderMessages.add(audioMessage);
            }
        }
        // When nothing is new, no change is notified.
        if (olderMessages.isEmpty()) {
            return;
        }

        mAudioMessages.addAll(0, olderMessages);
        notifyItemRangeInserted(0, olderMessages.size());
        // The message that was first may no longer start a run.
        if (mAudioMessages.size() > olderMessages.size()) {
            // Example: 3 older messages put above 5 listed ones insert rows 0 to 2 and rebind row
            // 3. When the list was empty there is no such row.
            notifyItemChanged(olderMessages.size());
        }
    }

    /**
     * Adds newer messages at the end; a message already listed is replaced where it stands.
     */
    public void addAudioMessages(ArrayList<AudioMessage> audioMessages) {
        for (AudioMessage audioMessage : audioMessages) {
            int index = indexOfLocalId(audioMessage.getId());
            if (index != -1) {
                // The message keeps its position.
                mAudioMessages.set(index, audioMessage);
                notifyItemChanged(index);
            } else {
                mAudioMessages.add(audioMessage);
                notifyItemInserted(mAudioMessages.size() - 1);
                // The message that was last may no longer end a run.
                if (mAudioMessages.size() > 1) {
                    // The row before the new one is rebound.
                    notifyItemChanged(mAudioMessages.size() - 2);
                }
            }
        }
    }

    /**
     * Replaces the listed message with the same local id. A loaded record is kept, so the wave
     * does not have to be read again; a message that is not listed is ignored.
     */
    public void updateAudioMessage(AudioMessage audioMessage) {
        // Matching is by local id, not server id.
        int index = indexOfLocalId(audioMessage.getId());
        if (index == -1) {
            return;
        }

        AudioMessage listedMessage = mAudioMessages.get(index);
        // Example: an incoming message with an empty record and a listed one with a loaded record
        // ends up holding the loaded record.
        if (audioMessage.getRecord().isEmpty() && !listedMessage.getRecord().isEmpty()) {
            audioMessage.setRecord(listedMessage.getRecord());
        }
        mAudioMessages.set(index, audioMessage);
        notifyItemChanged(index);
    }

    public void deleteMessagesWithServerIds(ArrayList<Long> audioMessagesServerIds) {
        // Walking backwards keeps the indexes still to be visited valid after each removal, so
        // each notifyItemRemoved gets the row's index at that moment.
        for (int i = mAudioMessages.size() - 1; i >= 0; i--) {
            if (audioMessagesServerIds.contains(mAudioMessages.get(i).getServerId())) {
                mAudioMessages.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    static class AudioMessageViewHolder extends RecyclerView.ViewHolder {

        final AudioMessageViewItem view;

        AudioMessageViewHolder(AudioMessageViewItem view) {
            super(view);
            this.view = view;
        }
    }
}

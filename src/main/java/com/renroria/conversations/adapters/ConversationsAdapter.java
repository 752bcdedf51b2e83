package com.renroria.conversations.adapters;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.Conversation;
import com.core.conversations.ConversationsPresenter;
import com.renroria.base.interfaces.ConversationMessagesListener;
import com.renroria.base.utils.views.UtilsViews;
import com.renroria.base.views.FullAvatarView;
import com.renroria.conversations.views.ConversationViewItem;
import com.renroria.conversations.views.NoConversationsView;
import com.renroria.peoplesuggestions.helpers.PeopleSuggestionsHelper;
import com.renroria.peoplesuggestions.views.PeopleSuggestionsFlat;

import java.util.ArrayList;

/**
 * Shows one row per conversation followed by a people-suggestions row at the end; with no
 * conversations it shows a "no conversations" row and then the suggestions row, so the count is
 * never below 2.
 */
public class ConversationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CONVERSATION_TYPE = 1;
    private static final int SUGGESTIONS_TYPE = 2;
    private static final int NO_CONVERSATIONS_TYPE = 3;

    private ArrayList<Conversation> mConversations;
    private ConversationMessagesListener mConversationMessagesListener;
    private Activity mActivity;
    private FullAvatarView.FullAvatarBuilder.OnAvatarClickListener onAvatarClickListener;
    public ConversationsAdapter(Activity activity) {
        mActivity = activity;
    }

    public void setConversationMessagesListener(ConversationMessagesListener messagesListener) {
        mConversationMessagesListener = messagesListener;
    }

    public void setConversations(ArrayList<Conversation> conversations) {
        mConversations = conversations;
        if(mConversations == null) {
            mConversations = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    public void setOnAvatarClickListener(FullAvatarView.FullAvatarBuilder.OnAvatarClickListener listener) {
        onAvatarClickListener = listener;
    }

    public Conversation getConversation(int position){
        return mConversations.get(position);
    }

    public void addConversations(ArrayList<Conversation> conversations) {
        if(conversations == null || mConversations == null || conversations.isEmpty()) {
            return;
        }
        // An empty list means position 0 held the "no conversations" row, which goes away once the
        // first conversation is added.
        if(mConversations.isEmpty()) {
            notifyItemRemoved(0);
        }
        for(Conversation newConversation : conversations) {
            boolean exists = false;
            for(Conversation conversation : mConversations) {
                // Duplicates are matched by server id, so an incoming conversation with a known
                // server id is skipped rather than added.
                if(newConversation.getServerId() == (conversation.getServerId())) {
                    exists = true;
                }
            }
            if(!exists) {
                mConversations.add(newConversation);
                notifyItemInserted(mConversations.size() - 1);
                // The former last row is rebound, so it drops the last row's bottom space.
                if(mConversations.size() > 1) {
                    notifyItemChanged(mConversations.size() - 2);
                }
            } else {
                // This refreshes the current last conversation row and not the row of the matching
                // duplicate.
                notifyItemChanged(mConversations.size() - 1);
            }
        }
    }

    public void removeConversation(Conversation conversation) {
        if(conversation == null || mConversations == null) {
            return;
        }
        for(int i = 0; i < mConversations.size(); i++) {
            if(mConversations.get(i).getServerId() == conversation.getServerId()) {
                mConversations.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
        // Any conversation removal ends in a full refresh. This also redraws the placeholder row
        // when the list becomes empty, since the row count then stays at 2.
        notifyDataSetChanged();
    }

    public void addConversationsAtStart(ArrayList<Conversation> conversations) {
        if(conversations == null || mConversations == null || conversations.isEmpty()) {
            return;
        }
        if(mConversations.isEmpty()) {
            notifyItemRemoved(0);
        }
        // Walking the batch in reverse and inserting each one at index 0 keeps the batch's own
        // order. For example, [A,B] added to [C] gives [A,B,C].
        for(int j = conversations.size() - 1; j >= 0; j--) {
            Conversation conversation = conversations.get(j);
            boolean exists = false;
            for(Conversation storedConversation : mConversations) {
                // This method matches by local id, while the other add and update paths match by
                // server id.
                if(conversation.getId() == storedConversation.getId()) {
                    exists = true;
                }
            }
            if(!exists) {
                mConversations.add(0, conversation);
                notifyItemInserted(0);
            }
        }
    }

    private void addConversationAtStart(Conversation conversation) {
        boolean exists = false;
        for(Conversation itConversation : mConversations) {
            if(conversation.getServerId() == itConversation.getServerId()) {
                exists = true;
            }
        }
        if(!exists) {
            mConversations.add(0, conversation);
            // If this is the first conversation, the placeholder row becomes a conversation row
            // while the count stays at 2, so item-level notifications would not describe that
            // change.
            if(mConversations.size() == 1) {
                notifyDataSetChanged();
            } else {
                notifyItemInserted(0);
            }
        }
    }

    /**
     * Only the first match moves. The remove and insert notifications together let the list
     * animate the move. An unknown id changes nothing.
     */
    public void moveConversationFirst(long serverId) {
        if(mConversations == null || mConversations.isEmpty()) {
            return;
        }
        for(int i = 0; i < mConversations.size(); i++) {
            if(mConversations.get(i).getServerId() == serverId) {
                Conversation conversation = mConversations.get(i);
                mConversations.remove(i);
                notifyItemRemoved(i);
                mConversations.add(0, conversation);
                notifyItemInserted(0);
                // The rows that moved down are rebound, so the former first row drops its top
                // space and a new last row gets its bottom space.
                notifyItemRangeChanged(1, i);
                return;
            }
        }
    }

    /**
     * This replaces a conversation in place by server id, or puts it at the top when it is not yet
     * present.
     */
    public void updateConversation(Conversation conversation) {
        if(conversation == null) {
            return;
        }
        if(mConversations == null) {
            mConversations = new ArrayList<>();
        }
        boolean found = false;
        for(int i = 0; i < mConversations.size(); i++) {
            if(mConversations.get(i).getServerId() == conversation.getServerId()) {
                mConversations.set(i, conversation);
                notifyItemChanged(i);
                found = true;
                break;
            }
        }
        if(!found) {
            addConversationAtStart(conversation);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case SUGGESTIONS_TYPE:
                PeopleSuggestionsFlat view = new PeopleSuggestionsFlat(mActivity);
                view.setOnAvatarClickListener(onAvatarClickListener);
                view.setActivity(mActivity);
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The bottom margin is given in dp and converted to pixels for this activity's
                // screen density.
                layoutParams.bottomMargin = UtilsViews.dpToPx(mActivity, 80.0F);
                view.setLayoutParams(layoutParams);
                return new SuggestionsViewHolder(view);
            case NO_CONVERSATIONS_TYPE:
                NoConversationsView noConversationsView = new NoConversationsView(mActivity);
                noConversationsView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new NoConversationsViewHolder(noConversationsView);
            case CONVERSATION_TYPE:
            default:
                ConversationViewItem conversationViewItem = new ConversationViewItem(mActivity);
                conversationViewItem.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ConversationsViewHolder(conversationViewItem);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case CONVERSATION_TYPE:
                Conversation conversation = mConversations.get(position);
                ((ConversationsViewHolder)holder).setContent(conversation, mConversationMessagesListener, onAvatarClickListener, position == getItemCount() - 2, position == 0);
                break;
            case SUGGESTIONS_TYPE:
                ((SuggestionsViewHolder)holder).setActivity(mActivity);
                // Binding the suggestions row triggers a fetch, so suggestions load when the row
                // first comes into view.
                PeopleSuggestionsHelper.INSTANCE.fetchIfEmpty();
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the suggestions row, whatever the list holds. With an empty
        // list, position 0 gets NO_CONVERSATIONS_TYPE and position 1 gets SUGGESTIONS_TYPE.
        if(position == getItemCount() - 1) {
            return SUGGESTIONS_TYPE;
        }
        if(mConversations == null || mConversations.isEmpty()) {
            return NO_CONVERSATIONS_TYPE;
        }
        return CONVERSATION_TYPE;
    }

    @Override
    public int getItemCount() {
        if(mConversations == null || mConversations.isEmpty()) {
            // With an empty or null list this stays at 2, so position 0 is never a conversation
            // and getConversation must not be called with it.
            return 2; //No conversations label
        }
        return mConversations.size() + 1; //+1 for the last item (people suggestions)
    }

    static class ConversationsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        LoadConversationTask mLoadTask;
        ConversationViewItem mConversationViewItem;
        Conversation mConversation;

        private void initAsyncTask(ConversationMessagesListener conversationMessagesListener, ConversationViewItem conversationViewItem) {
            mLoadTask = new LoadConversationTask(conversationMessagesListener, conversationViewItem);
        }

        ConversationsViewHolder(ConversationViewItem conversationViewItem) {
            super(conversationViewItem);
            mConversationViewItem = conversationViewItem;
            mConversationViewItem.setOnClickListener(this);
        }

        /**
         * The row is cleared and refilled first. Then message status is loaded off the main thread
         * by a fresh task, because an AsyncTask can only be executed once.
         */
        void setContent(Conversation conversation, ConversationMessagesListener conversationMessagesListener, FullAvatarView.FullAvatarBuilder.OnAvatarClickListener onAvatarClickListener, boolean isSecondToLast, boolean isFirst) {
            mConversation = conversation;
            mConversationViewItem.resetViewWithNoContent();
            mConversationViewItem.setContent(mConversation, isSecondToLast, isFirst, onAvatarClickListener);

            // A recycled holder may still have a task running for its previous conversation.
            // Cancelling it with interrupt set stops that task from later filling the row with
            // stale data, as long as it has not already posted its result.
            if(mLoadTask != null && mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadTask.cancel(true);
                initAsyncTask(conversationMessagesListener, mConversationViewItem);
            } else {
                initAsyncTask(conversationMessagesListener, mConversationViewItem);
            }
            // The task was just created, so it is PENDING and this check passes.
            if(mLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
                mLoadTask.execute(mConversation);
            }
        }

        @Override
        public void onClick(View v) {
            // Uses the conversation from the most recent bind, so a click before any bind would
            // find it null.
            ConversationsPresenter.getInstance().openChat(mConversation.getId());
        }

        private static class LoadConversationTask extends AsyncTask<Conversation, Void, Void> {

            ConversationMessagesListener mConversationMessagesListener;
            ContentHandler mContentHandler;

            LoadConversationTask(ConversationMessagesListener conversationMessagesListener, ConversationViewItem conversationViewItem) {
                mConversationMessagesListener = conversationMessagesListener;
                mContentHandler = new ContentHandler(Looper.getMainLooper());
                mContentHandler.setConversationViewItem(conversationViewItem);
            }

            @Override
            protected Void doInBackground(Conversation... conversations) {

                if(mConversationMessagesListener != null) {
                    mContentHandler.setConversation(conversations[0]);
                    mContentHandler.setNewMessages(mConversationMessagesListener.getNewMessages(conversations[0]));
                    mContentHandler.setLastMessage(mConversationMessagesListener.getLastMessage(conversations[0]));
                    mContentHandler.sendEmptyMessage(0);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // References are dropped after completion so a finished task does not keep the
                // listener or the view alive.
                mConversationMessagesListener = null;
                mContentHandler = null;
            }
        }

        private static class ContentHandler extends Handler {
            ConversationViewItem mConversationViewItem;
            int mNewMessages;
            AudioMessage mLastMessage;
            Conversation mConversation;

            public ContentHandler(Looper looper) {
                super(looper);
            }

            public void setLastMessage(AudioMessage lastMessage) {
                mLastMessage = lastMessage;
            }

            public void setNewMessages(int newMessages) {
                mNewMessages = newMessages;
            }

            public void setConversation(Conversation conversation) {
                mConversation = conversation;
            }

            public void setConversationViewItem(ConversationViewItem conversationViewItem) {
                mConversationViewItem = conversationViewItem;
            }

            @Override
            public void handleMessage(Message msg) {
                mConversationViewItem.setStatusContent(mConversation, mNewMessages, mLastMessage);
                mConversationViewItem = null;
                mConversation = null;
                mNewMessages = 0;
                mLastMessage = null;
            }
        }
    }

    static class SuggestionsViewHolder extends RecyclerView.ViewHolder {
        private PeopleSuggestionsFlat view;

        public SuggestionsViewHolder(@NonNull PeopleSuggestionsFlat itemView) {
            super(itemView);
            view = itemView;
        }

        public void setActivity(Activity activity) {
            view.setActivity(activity);
        }
    }

    static class NoConversationsViewHolder extends RecyclerView.ViewHolder {

        public NoConversationsViewHolder(@NonNull NoConversationsView itemView) {
            super(itemView);
        }
    }

    public int getConversationsSize() {
        if(mConversations == null) {
            return 0;
        }
        return mConversations.size();
    }
}

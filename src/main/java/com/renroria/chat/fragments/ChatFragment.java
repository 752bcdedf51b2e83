/*
 * Runs the chat screen for voice messages. It binds the message list, the press-to-record button,
 * the voice filter picker and an emoji-only input, and it is the view side of the ChatPresenter
 * singleton: most user actions go to that presenter, which calls back into the ChatContract.View
 * methods here. Startup picks the conversation from a saved or deep-linked user id, a notification
 * or plain arguments, then asks for microphone and storage permissions one at a time before the
 * presenter loads messages. A long press records through AudioHelperManager, and
 * stopRecording(long) either discards the take or saves it off the UI thread. Most callbacks move
 * onto the main thread with runOnUiThread or a main-looper Handler before they touch views.
 */
package com.renroria.chat.fragments;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.Conversation;
import com.core.base.database.models.User;
import com.core.base.utils.Utils;
import com.core.base.utils.auth.UserAuth;
import com.core.base.utils.filters.FilterTypes;
import com.core.chat.ChatContract;
import com.core.chat.ChatPresenter;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.renroria.R;
import com.renroria.base.fragments.BaseFragment;
import com.renroria.base.utils.Tracker;
import com.renroria.base.utils.audio.AudioFileHelperManager;
import com.renroria.base.utils.audio.AudioHelperManager;
import com.renroria.base.utils.audio.AudioReader;
import com.renroria.base.utils.audio.PlayerRecordManager;
import com.renroria.base.utils.audio.filters.FilterIconLoader;
import com.renroria.base.utils.audio.filters.FiltersUtils;
import com.renroria.base.utils.authentification.AuthenticationUtils;
import com.renroria.base.utils.notifications.NotificationsUtils;
import com.renroria.base.utils.views.UtilsAnimations;
import com.renroria.base.utils.views.UtilsViews;
import com.renroria.base.views.AdvancedRecyclerView;
import com.renroria.base.views.FullAvatarView;
import com.renroria.base.views.InverseRecyclerOnScrollListener;
import com.renroria.chat.adapters.ChatAdapter;
import com.renroria.chat.adapters.FiltersAdapter;
import com.renroria.chat.interfaces.OnChangeActivityViewListener;
import com.renroria.chat.interfaces.OnChatPlayerListener;
import com.renroria.chat.interfaces.OnChatToolbarChangeListener;
import com.renroria.chat.interfaces.OnFilterItemSelectListener;
import com.renroria.chat.interfaces.OnSaveMessageStatus;
import com.renroria.chat.interfaces.StartRecordingListener;
import com.renroria.chat.tasks.StartRecordingTask;
import com.renroria.chat.views.NewUserConversationLayout;
import com.renroria.filter_unlock.activities.UnlockFilterActivity;
import com.renroria.groupinfo.activities.GroupInfoActivity;
import com.renroria.messagedetails.activities.MessageDetailsActivity;

import java.io.File;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * One instance serves several roles: it is the presenter's view, the record button's touch
 * listener, the avatar click listener for the adapter, the filter adapter's selection listener and
 * the StartRecordingTask's callback target. Because of this, every press, filter tap and task
 * callback ends up in methods of this class.
 */
public class ChatFragment extends BaseFragment implements ChatContract.View, View.OnTouchListener, FullAvatarView.FullAvatarBuilder.OnAvatarClickListener, OnFilterItemSelectListener, StartRecordingListener {

    public static final String TAG="chat_fragment";
    private View mRootView;

    private FiltersAdapter filtersAdapter;

    private ImageView mRecordButton,mCancelButton,mScrollButton,mShaderCancelButton,mShaderRecordButton;
    private TextView mCounter,activeFilterName;
    InverseRecyclerOnScrollListener mInverseScrollListener;
    private ChatAdapter mAdapter;
    private AdvancedRecyclerView mMessagesListView;
    private OnChatToolbarChangeListener mOnChatToolbarChangeListener;
    private FullAvatarView fullAvatarView;
    /**
     * Id of a user to open a new conversation with, taken from saved state or a deep link. The
     * value -1 means no such user, and processData then falls back to initData.
     */
    private long mUserId = -1;

    //The recordbutton saves two state values
    private float mRecordButtonHeight;
    /**
     * Both values are refreshed by a global layout listener on the record button.
     * checkIfTouchCancelButton adds them to get the Y line below which a drag counts as a cancel.
     */
    private float mRecordButtonYPos;
    private View mBackground;
    private ImageView voiceEffectsButton;
    private ImageView emoticonSendButton;
    private FrameLayout mCounterWrapper;
    private EmojiPopup emojiPopup;
    /**
     * Seconds counted by the counter thread while recording. The thread adds one after each
     * one-second sleep and puts it back to 0 when its loop ends.
     */
    private int mTimeRecorded;
    /**
     * Rebuilt by initCounterThread each time the timer is shown, because a Thread can be started
     * only once. It is interrupted to stop the timer and set to null in onDestroy, which also ends
     * the loop.
     */
    private Thread mCounterThread;
    /**
     * Screen-space bounds of the cancel button, recomputed on each layout pass by setCancelRect.
     */
    private Rect mCancelRect;
    /**
     * True from the start of a take until stopRecording(long) finishes. While it is true,
     * onBackPressed refuses to finish and onPause asks the presenter to stop.
     */
    private boolean mIsRecording;
    /**
     * When true, the next stopRecording(long) cancels the take instead of saving it. A drag below
     * the record button sets it, onPause sets it, and onResume clears it.
     */
    private boolean mIsCancelActive;
    private OnChatPlayerListener mOnChatPlayerListener;
    private OnChangeActivityViewListener mOnChangeActivityViewListener;
    private OnSaveMessageStatus mOnSaveMessageStatus;
    private NewUserConversationLayout.OnNewConversationWrapperListener newConversationWrapperListener;

    private ConstraintLayout recordHint,filtersWrapper;
    private FrameLayout filtersBackground;
    private EmojiEditText emoticonInput;
    private View emoticonBackground;
    private ImageView emoticonButton;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. startRecord only starts a
     * recording if the finger is still down when the delayed task calls back.
     */
    private boolean isPressing = false;
    private RecyclerView filters;
    /**
     * Time of the last ACTION_DOWN on the record button. ACTION_UP and ACTION_CANCEL compare
     * against it to tell a tap from a hold.
     */
    private long pressStartTime = 0;

    /**
     * A new task is made for every press, since an AsyncTask instance can execute only once.
     */
    private StartRecordingTask startRecordingTask;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        // The id comes back from the "user_id" key written by onSaveInstanceState and is set
        // before super.onViewCreated runs. Init reads the deep link only while the id is still -1.
        if(savedInstanceState != null)
            mUserId = savedInstanceState.getLong("user_id",-1);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void init(View rootView, Bundle savedInstanceState) {

        this.mRootView = rootView;

        // A deep link can carry a "uid" query parameter asking for a conversation with that user.
        // It is read only when no id was restored. A non-numeric value is ignored like a missing
        // one.
        if(mUserId == -1 && getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getData() != null){
            Uri data = getActivity().getIntent().getData();
            if (data != null && data.isHierarchical()) {
                String userIdParam = data.getQueryParameter("uid");
                if (userIdParam != null && !userIdParam.isEmpty()) {
                    try {
                        mUserId = Long.parseLong(userIdParam);
                    } catch (NumberFormatException e) {
                        mUserId = -1;
                    }
                }
            }
        }

        // The full-screen avatar viewer is attached to the activity's root rather than to this
        // fragment's layout, so it can cover the whole window. onAvatarClick and onBackPressed
        // show and hide it.
        fullAvatarView = FullAvatarView.FullAvatarBuilder.buildFullAvatarView(getContext());
        FullAvatarView.FullAvatarBuilder.addToRoot(getActivity(),fullAvatarView);

        mIsRecording = false;

        if (getActivity() != null) {
            // Playback goes through the music stream, so the media volume controls message audio.
            AudioReader.getInstance().setStreamType(AudioManager.STREAM_MUSIC);
        }

        // The presenter is a singleton shared across screens, so its state is cleared before this
        // screen binds and asks it to load a conversation.
        ChatPresenter.getInstance().reset();

        recordHint=rootView.findViewById(R.id.record_hint_wrapper);
        mRecordButton = rootView.findViewById(R.id.record_button);
        mBackground = rootView.findViewById(R.id.background);
        mShaderRecordButton = rootView.findViewById(R.id.shade_record_button);
        mMessagesListView = rootView.findViewById(R.id.messages_list);
        mCancelButton = rootView.findViewById(R.id.cancel_button);
        mShaderCancelButton = rootView.findViewById(R.id.shade_cancel_button);
        mCounterWrapper =rootView.findViewById(R.id.counter_wrapper);
        mCounter = rootView.findViewById(R.id.counter);
        mScrollButton = rootView.findViewById(R.id.scroll_bottom);
        // A tap on the floating button jumps to the newest message. The button's visibility and
        // color are set by the scroll listener and by setScrollButtonStyle.
        mScrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollBottom();
            }
        });
        emoticonButton=rootView.findViewById(R.id.emoticons_button);
        filtersWrapper=rootView.findViewById(R.id.filters_wrapper);
        filtersBackground=rootView.findViewById(R.id.filters_background);
        // A tap on the dimmed area behind the filter picker closes the picker through the
        // presenter.
        filtersBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatPresenter.getInstance().hideFilters();
            }
        });
        filters=rootView.findViewById(R.id.filters);
        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatPresenter.getInstance().openEmoticons();
            }
        });
        emoticonInput=rootView.findViewById(R.id.emoticons_input);
        // The input accepts only emoji: as soon as the text holds any character that is not half
        // of a surrogate pair, the whole field is cleared. Clearing fires the watcher again, but
        // with an empty sequence, so the loop does not run and nothing repeats.
        emoticonInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing "a" after an emoji leaves a non-surrogate character in the
                // text, so the whole field is emptied. An emoji written as one surrogate pair
                // passes the check.
                for (int i=0;i < s.length(); i++) {
                    if (Character.getType(s.charAt(i)) != Character.SURROGATE) { // emoji are surrogate pairs.
                        emoticonInput.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        emoticonSendButton=rootView.findViewById(R.id.send_emoticon_button);
        emoticonSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null Editable is sent as an empty string. The presenter decides what to do
                // with empty input, and showEmoticonsEmptyValidation is the view's way to report
                // it.
                String emoticonMessage="";
                if(emoticonInput.getText() != null){
                    emoticonMessage=emoticonInput.getText().toString();
                }
                ChatPresenter.getInstance().sendEmoticonMessage(emoticonMessage);
            }
        });

        if (mMessagesListView != null) {
            mMessagesListView.setLoadMoreProgressBarPos(48);
            mMessagesListView.populateNoContentView(getString(R.string.no_content_messages), R.drawable.ic_no_messages);
        }

        emoticonBackground = rootView.findViewById(R.id.emoticons_background);
        emoticonBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatPresenter.getInstance().hideEmoticons();
            }
        });

        // The popup is anchored to the emoji input inside the root view. Its shown and dismissed
        // listeners keep the input, its dimmed background and the send button visible only while
        // the emoji keyboard is open, and they clear any text left over from the last time.
        emojiPopup = EmojiPopup.Builder.fromRootView(mRootView).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                emoticonInput.setVisibility(View.GONE);
                emoticonBackground.setVisibility(View.GONE);
                emoticonSendButton.setVisibility(View.GONE);
                emoticonInput.setText("");
            }
        }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                emoticonInput.setVisibility(View.VISIBLE);
                emoticonBackground.setVisibility(View.VISIBLE);
                emoticonSendButton.setVisibility(View.VISIBLE);
                emoticonInput.setText("");
            }
        }).build(emoticonInput);

        voiceEffectsButton=rootView.findViewById(R.id.voice_effects_button);
        voiceEffectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatPresenter.getInstance().toggleFilters();
            }
        });
        activeFilterName=rootView.findViewById(R.id.active_filter_name);
        mIsCancelActive = false;

        // The cancel rectangle and the record button position are both taken from layout passes,
        // because view sizes and screen positions are not known until the views have been laid
        // out.
        setCancelRect();

        //Hold the view that we want to listen to touch events
        mRecordButton.setOnTouchListener(this);

        // The loading indicator is shown at once, before the conversation is known. The counter
        // thread is built here but not started; updateTimerView(true) builds and starts a fresh
        // one for each take.
        mMessagesListView.startLoadMore();
        initCounterThread();

        // This runs on every layout pass, so the stored height and top stay correct after the
        // keyboard or other panels move the button.
        mRecordButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                mRecordButtonHeight=mRecordButton.getHeight();
                Rect visibleRect = new Rect();
                mRecordButton.getLocalVisibleRect(visibleRect);
                // Only the global visible rectangle's top is kept. It is in window-level
                // coordinates, and checkIfTouchCancelButton compares it with the raw Y of the
                // touch.
                mRecordButton.getGlobalVisibleRect(visibleRect);
                mRecordButtonYPos=visibleRect.top;

            }
        });

        // The conversation is resolved first. The filter list, the first start task and the
        // presenter's filter refresh come after, and selectFilter may then update the record
        // button icon and filter name.
        processData();
        setFiltersAdapter();
        initStartTask();

        ChatPresenter.getInstance().updateFilter();
    }

    /**
     * Gives onTouch a task to check and cancel on the first press, so the field is never null
     * there.
     */
    private void initStartTask(){
        startRecordingTask=new StartRecordingTask();
    }

    /**
     * The filter list scrolls horizontally. Taps in it come back to onFilterSelect, because the
     * fragment is passed to the adapter as its listener.
     */
    private void setFiltersAdapter(){
        //Register adapter
        filtersAdapter= new FiltersAdapter(getContext(),this);

        LinearLayoutManager manager=new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filters.setLayoutManager(manager);
        filters.setAdapter(filtersAdapter);
    }

    /**
     * Chooses how to open the chat on the UI thread. With a target user id, it requires a
     * logged-in user and refuses a conversation with oneself. Without one, it reads the
     * conversation from the intent or arguments through initData.
     */
    public void processData() {

        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(mUserId != -1){
                    if(!UserAuth.getInstance().isAuthenticated()){
                        Toast.makeText(getContext(),getString(R.string.need_login),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A deep link that points at the logged-in user shows a toast and closes the
                    // activity instead of creating a conversation.
                    if(mUserId == UserAuth.getInstance().getLoggedUser().getUserServerId()){
                        Toast.makeText(getContext(),getString(R.string.cannot_create_conv_with_yourself),Toast.LENGTH_SHORT).show();
                        if(getActivity() != null)
                            getActivity().finish();

                        return;
                    }
                    // The presenter creates or finds the conversation with this user. This branch
                    // does not call loadChatMessages itself.
                    ChatPresenter.getInstance().createConversationForUserId(mUserId);

                }else{
                    initData();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saving the target user id means that a recreated fragment takes the create-conversation
        // path again instead of reading the deep link a second time.
        outState.putLong("user_id",mUserId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_chat;
    }

    /**
     * The listener shows or hides the new-conversation or block panel. It is cleared in onDetach
     * so that no activity callback is kept after detaching.
     */
    public void setOnNewConversationListener(NewUserConversationLayout.OnNewConversationWrapperListener listener){
        this.newConversationWrapperListener = listener;
    }

    public void unsetOnNewConversationListener(){
        this.newConversationWrapperListener = null;
    }

    /**
     * Works out which conversation to open from the activity intent's action and tells the
     * presenter whether the id is a server id or a local id. Then it starts the permission and
     * load sequence.
     */
    public void initData() {
        long conversationId = -1;
        boolean isServerId = true;
        String intentAction = getActivity() != null && getActivity().getIntent() != null ? getActivity().getIntent().getAction() : null;
        if (intentAction == null)
            intentAction = "";

        switch (intentAction) {
            // A notification tap carries a server id in the arguments as a string, and a missing
            // value gives -1. With no arguments at all, -1 is passed as a local id.
            case "com.renroria_action_notification":
                if (getArguments() != null) {
                    conversationId = Long.parseLong(getArguments().getString("conversation_id","-1"));
                } else {
                    isServerId = false;
                }
                break;
            case Intent.ACTION_VIEW:
                // Only a query parameter "conversation_id" is read. A link without it, or with a
                // non-numeric one, leaves -1 as a server id.
                Uri data = getActivity().getIntent().getData();

                if (data != null ) {
                    String conversationIdParam = data.getQueryParameter("conversation_id");

                    if (conversationIdParam != null && !conversationIdParam.isEmpty()) {
                        try {
                            conversationId = Long.parseLong(conversationIdParam);
                        } catch (NumberFormatException e) {
                            conversationId = -1;
                        }
                    }
                }
                break;
            // A plain launch reads a local conversation id from the arguments, or uses -1 when
            // they are missing.
            default:
                if (getArguments() != null) {
                    conversationId = Long.parseLong(getArguments().getString("conversation_id","-1"));
                }
                isServerId = false;

                break;
        }

        // The id is always handed over, even when it is -1, and the choice between server and
        // local id is set by the switch above.
        if (isServerId)
            ChatPresenter.getInstance().setConversationServerId(conversationId);
        else
            ChatPresenter.getInstance().setConversationLocalId(conversationId);

        //load chat messages after data init
        loadChatMessages();
    }

    public void setOnToolbarChangeListener(OnChatToolbarChangeListener onChatToolbarChangeListener){
        mOnChatToolbarChangeListener = onChatToolbarChangeListener;
    }

    @Override
    public void resetNotification(final long conversationId) {

        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Nothing happens when there are no arguments, no context or no valid id. The
                // notification key is rebuilt from a bundle shaped like the one the message
                // notifications use.
                if(getContext() == null || getArguments() == null || conversationId == -1)
                    return;

                Bundle bundle = new Bundle();
                bundle.putString("conversation_id",String.valueOf(conversationId));

                // The same "message" type and bundle produce both the shared-preferences tag and
                // the system notification id. The notification is cancelled and its show counter
                // reset, so later notifications for this conversation start counting again.
                String tag = NotificationsUtils.generateNotificationTagForSharePrefs("message",bundle);
                int notifId = NotificationsUtils.getNotificationId("message",bundle);
                NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null)
                    mNotificationManager.cancel(notifId);
                NotificationsUtils.resetNotificationShowCounterInSharePrefs(getContext(),tag);
            }
        });
    }

    @Override
    public void showScrollButton() {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mScrollButton != null){
                    mScrollButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void hideScrollButton() {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mScrollButton != null){
                    mScrollButton.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void setScrollButtonStyle(final boolean newMessages) {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(getContext() == null)
                    return;

                Drawable bg;
                int scrollButtonColor;
                // New unseen messages turn the button light green with a white icon, and otherwise
                // it is light gray with a gray icon.
                if(newMessages){
                    bg= ResourcesCompat.getDrawable(getResources(),R.drawable.round_wrapper_light_green,null);
                    scrollButtonColor= ResourcesCompat.getColor(getResources(),R.color.white,null);
                }else {
                    bg= ResourcesCompat.getDrawable(getResources(),R.drawable.round_wrapper_light_gray,null);
                    scrollButtonColor= ResourcesCompat.getColor(getResources(),R.color.gray,null);
                }

                mScrollButton.setBackground(bg);
                mScrollButton.setColorFilter(scrollButtonColor, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    @Override
    public void updateToolbarForGroup(final boolean isGroup) {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Group conversations show the group info entry in the toolbar, and the menu
                // button is refreshed to match.
                if(mOnChatToolbarChangeListener != null){
                    mOnChatToolbarChangeListener.setGroupInfoVisibility(isGroup);
                    mOnChatToolbarChangeListener.updateGroupMenuButton();

                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Interrupting wakes the thread from its sleep and ends its loop. Setting the field to
        // null makes the loop condition false even if the interrupt is missed.
        if(mCounterThread != null) {
            mCounterThread.interrupt();
            mCounterThread = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unsetOnNewConversationListener();
    }

    /**
     * Builds the timer thread but does not start it. mTimeRecorded starts from zero for each new
     * take.
     */
    private void initCounterThread(){
        mTimeRecorded = 0;
        mCounterThread = new Thread(){
            @Override
            public void run() {
                // The label is reset to the start text before the first tick, so the previous
                // take's time does not show.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(mCounter != null)
                                mCounter.setText(getString(R.string.start_time));
                        }
                    });
                }
                final Runnable updateCounterText = new Runnable() {
                    @Override
                    public void run() {
                        // Seconds become mm:ss with two-digit fields: 75 gives 1 minute and 15
                        // seconds, shown as "01:15", and 605 gives "10:05".
                        int minutes = mTimeRecorded / 60;
                        int seconds = mTimeRecorded % 60;

                        String minStr = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
                        String secStr = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
                        String timeText = minStr.concat(":").concat(secStr);
                        if (mCounter != null) {
                            mCounter.setText(timeText);
                        }
                    }
                };

                try {
                    // Each pass posts the label update, sleeps a second and then counts that
                    // second, so the label shows 00:00 first and reaches 00:01 only after one full
                    // second.
                    while(mCounterThread != null && !mCounterThread.isInterrupted() && mCounterThread.isAlive()){

                        if(getActivity() != null)
                            getActivity().runOnUiThread(updateCounterText);
                        Thread.sleep(1000);
                        mTimeRecorded += 1;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Reached after an interrupt or once the field no longer points at a running
                // thread, so the next take starts counting from zero.
                mTimeRecorded = 0;
            }
        };
    }

    /**
     * The list grows toward older messages at the top, so the inverse listener asks for more when
     * the user scrolls up. It also keeps the scroll-to-bottom button in step with the position.
     */
    private void setInverseOnScrollListener(RecyclerView.LayoutManager layoutManager){
        if(mMessagesListView != null) {

            mInverseScrollListener=new InverseRecyclerOnScrollListener(layoutManager) {
                @Override
                public void loadMore() {
                    ChatFragment.this.loadMore();
                }

                @Override
                public void onScrolled(RecyclerView recyclerView,int dx,int dy) {

                    // The button shows whenever the last row is not visible. With 50 rows, a last
                    // visible position of 47 shows it and 49 hides it.
                    if(mMessagesListView.getLinearLayoutManager().findLastVisibleItemPosition() < mAdapter.getItemCount() - 1) {
                        showScrollButton();
                    }else {
                        hideScrollButton();
                    }

                    super.onScrolled(recyclerView,dx,dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView,int newState) {
                    super.onScrollStateChanged(recyclerView,newState);
                }
            };
            mMessagesListView.setInverseRecyclerOnScrollListener(mInverseScrollListener);
        }
    }

    public void setOnChangeActivityViewListener(OnChangeActivityViewListener onChangeActivityViewListener){
        this.mOnChangeActivityViewListener = onChangeActivityViewListener;
    }

    public void unsetOnChangeActivityViewListener(){
        if(this.mOnChangeActivityViewListener != null)
            this.mOnChangeActivityViewListener = null;
    }

    /**
     * Asks for permissions one at a time: microphone (request 1), then storage write (2), then
     * storage read (3). Each missing one triggers a request and returns.
     * onRequestPermissionsResult calls this method again on a grant, so the chain goes on until
     * all are granted and the presenter loads messages. A denial ends the chain.
     */
    public void loadChatMessages(){

        if(getActivity() == null){
            return;
        }

        // The loading indicator is shown before the checks, so it stays up while a permission
        // dialog is open.
        mMessagesListView.startLoadMore();
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        permissionCheck = ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return;
        }
        permissionCheck = ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
            return;
        }
        ChatPresenter.getInstance().initLoad();
    }

    private void loadMore() {

        if(getActivity() == null || mMessagesListView == null)
            return;

        mMessagesListView.startLoadMore();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatPresenter.getInstance().loadMoreOldAudioMessages();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsCancelActive = false;
        ChatPresenter.getInstance().checkUserAuthStatus();
    }

    @Override
    public void setAdapter(Conversation conversation) {
        // Rebuilt for each conversation. Playing a message reports back to the presenter so it can
        // save that message's play status.
        mOnSaveMessageStatus = new OnSaveMessageStatus() {
            @Override
            public void onMessagePlay(@NotNull AudioMessage audioMessage) {
                ChatPresenter.getInstance().saveStatusForPlayMessage(audioMessage);
            }
        };

        mAdapter = new ChatAdapter(getContext(), mOnSaveMessageStatus, mOnChatPlayerListener, conversation.isGroup());
        mAdapter.setOnAvatarClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // The layout manager is set first and the scroll listener is bound to that same manager
        // before the adapter is attached.
        if(mMessagesListView != null) {
            mMessagesListView.setLayoutManager(layoutManager);
            setInverseOnScrollListener(layoutManager);
            mMessagesListView.setAdapter(mAdapter);
        }
    }

    /**
     * Errors and messages from the presenter are ignored by this view; these four overrides do
     * nothing.
     */
    @Override
    public void showError(int messageId) {
    }

    @Override
    public void showError(String message) {
    }

    @Override
    public void showMessage(int messageId) {
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    protected void attachViewToPresenter(String uniqueId) {
        ChatPresenter.getInstance().attachView(this, uniqueId);
    }

    @Override
    protected void detachViewFromPresenter(String uniqueId) {
        ChatPresenter.getInstance().detachView(uniqueId);
    }

    /**
     * Unlike resetNotification, this only resets the shared-preferences show counter, keyed by the
     * local id. It leaves the system notification alone and does not move to the UI thread.
     */
    @Override
    public void notificationCounterReset(long localId) {

        Bundle bundle = new Bundle();
        bundle.putString("conversation_id",String.valueOf(localId));

        String tag = NotificationsUtils.generateNotificationTagForSharePrefs("message",bundle);
        NotificationsUtils.resetNotificationShowCounterInSharePrefs(getContext(),tag);
    }

    @Override
    public void showAudioMessages(final ArrayList<AudioMessage> audioMessages) {

        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Ensure permissions were accepted
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Without storage write permission the list is left unchanged and request 2 is
                // sent. A grant then runs loadChatMessages, which loads the messages again.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    //Request
                    ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
                else if(mAdapter != null && mMessagesListView != null) {
                    // The adapter's contents are replaced. An empty result shows the no-content
                    // view instead of the list.
                    mAdapter.setAudioMessages(audioMessages);
                    if (mAdapter.getItemCount() == 0) {
                        mMessagesListView.showNoContent();
                    } else {
                        mMessagesListView.showContent();
                        // The list jumps to the newest message only when the adapter holds exactly
                        // the rows just passed in. For example, 30 messages give 30 rows and a
                        // scroll to position 29.
                        if(mAdapter.getItemCount() > 0 && mAdapter.getItemCount() == audioMessages.size()) {
                            mMessagesListView.scrollToPosition(mAdapter.getItemCount() - 1, false);
                        }
                    }
                    mMessagesListView.finishLoadMore();
                }
            }
        });
    }

    @Override
    public void showMoreOldAudioMessages(final ArrayList<AudioMessage> audioMessages) {

        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAdapter != null && mMessagesListView != null) {
                    // Older messages go in at the top.
                    mAdapter.addAudioMessagesAtStart(audioMessages);
                    // Showing "no content" here depends on the whole list, so an empty older page
                    // keeps the messages already listed on screen.
                    if (mAdapter.getItemCount() > 0)
                        mMessagesListView.showContent();
                    else
                        mMessagesListView.showNoContent();

                    mMessagesListView.finishLoadMore();
                }
            }
        });
    }

    private void scrollBottom(){

        // The scroll is posted to the main looper, so it runs after the current message and its
        // layout changes. It is skipped while the user is already scrolling.
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                // The target is getItemCount(), one past the last position, with a smooth scroll.
                if(mMessagesListView != null && !mMessagesListView.isScrolling())
                    mMessagesListView.scrollToPosition(mAdapter.getItemCount(), true);
            }
        }.sendEmptyMessage(0);
    }

    @Override
    public void showMoreNewAudioMessages(final ArrayList<AudioMessage> audioMessages) {

        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(mAdapter != null && mMessagesListView != null && mMessagesListView.getLinearLayoutManager() != null) {

                    // Newer messages go in at the bottom.
                    mAdapter.addAudioMessages(audioMessages);
                    if (mAdapter.getItemCount() > 0)
                        mMessagesListView.showContent();
                    else
                        mMessagesListView.showNoContent();

                    mMessagesListView.finishLoadMore();

                    // The list follows new messages only if the user was already near the bottom.
                    // For example, with 20 rows and row 19 visible, one new message gives 21 rows
                    // and 19 ≥ 19 scrolls down. Three new messages give 23 rows and 19 ≥ 21 fails,
                    // so the view stays put.
                    boolean bottomScroll = mMessagesListView.getLinearLayoutManager().findLastVisibleItemPosition() >= mAdapter.getItemCount() - 2;
                    if(bottomScroll) {
                        scrollBottom();
                    }
                }
            }
        });
    }

    //////////////////////////
    ///audio record manager///
    //////////////////////////

    @Override
    public void startRecording() {
        // View callback that begins a take once the presenter decides to record. It checks storage
        // write, then microphone, which is the reverse of the loadChatMessages order. A missing
        // permission sends its request and returns, and a grant then runs loadChatMessages rather
        // than retrying the take.
        if(getActivity() == null){
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any message that is playing is paused, so its playback does not go on while the
                // take is recorded.
                PlayerRecordManager.getInstance().pause();

                if(getActivity() == null)
                    return;

                // The screen stays on during the take. stopRecording(long) clears the flag.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                //Ensure permissions were accepted
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    //Request
                    ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    return;
                }
                permissionCheck = ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.RECORD_AUDIO);
                if (permissionCheck!=PackageManager.PERMISSION_GRANTED) {
                    //Request
                    ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.RECORD_AUDIO}, 1);
                    return;
                }

                // Marks the take as live and swaps the UI into recording mode: the record button
                // shade bounces, the emoji button hides, the timer appears and the cancel button
                // fades in.
                startBounceAnimation(mShaderRecordButton);
                mIsRecording = true;
                emoticonButton.setVisibility(View.GONE);
                AudioHelperManager.getInstance().startRecording();
                updateTimerView(true);
                UtilsAnimations.fadeIn(mCancelButton,300);
            }
        });
    }

    /**
     * Shows or hides the mm:ss timer with a 300 ms fade that starts from the wrapper's current
     * alpha. Showing also starts a new counter thread, and hiding interrupts the running one.
     */
    private void updateTimerView(final boolean show) {
        if (show) {
            // A new thread is needed for each take because the previous one may already have run.
            initCounterThread();

            // The wrapper is made visible when the fade starts, so a view that was GONE is seen
            // while it fades in.
            AlphaAnimation alphaAnimation = new AlphaAnimation(mCounterWrapper.getAlpha(),1f);
            alphaAnimation.setDuration(300);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    mCounterWrapper.setVisibility(View.VISIBLE);
                    mCounterWrapper.setAlpha(mCounterWrapper.getAlpha());
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mCounterWrapper.startAnimation(alphaAnimation);

            //And also initiate the counter thread
            mCounterThread.start();
        }
        else {
            AlphaAnimation alphaAnimation = new AlphaAnimation(mCounterWrapper.getAlpha(),0f);
            alphaAnimation.setDuration(300);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    mCounterWrapper.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The wrapper is set to GONE only when the fade-out ends, so the fade can be seen.
            mCounterWrapper.startAnimation(alphaAnimation);
            //And also stop the counter thread
            if(mCounterThread != null && mCounterThread.isAlive()) {
                // The interrupt ends the thread's sleep, and its loop exits and resets
                // mTimeRecorded to zero.
                mCounterThread.interrupt();
            }
        }
    }

    /**
     * Fades the view in over 300 ms and then starts a bounce animation once the fade ends. It is
     * used on the record and cancel shades.
     */
    private void startBounceAnimation(final View view) {
        view.setVisibility(View.VISIBLE);
        Animation fadeAnim = UtilsAnimations.getFadeInAnimation(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Animation bounceAnim = UtilsAnimations.getBounceAnimation(getContext());
                view.startAnimation(bounceAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        },300);
        view.startAnimation(fadeAnim);
    }

    /**
     * Fades the view out over 300 ms, then hides it and clears its animation so that any bounce
     * stops.
     */
    private void stopBounceAnimation(final View view) {
        Animation fadeAnim = UtilsAnimations.getFadeOutAnimation(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        },300);
        view.startAnimation(fadeAnim);
    }

    /**
     * Turns the background red over 300 ms to show that letting go will cancel the take, and
     * lowers the cancel button's elevation to 4 dp on API 21 and above.
     */
    private void startCancelSelectAnimation() {
        // The starting color is read from the current background, so that background must be a
        // ColorDrawable or the cast fails.
        int from = ((ColorDrawable) mBackground.getBackground()).getColor();
        int to = ResourcesCompat.getColor(getResources(),R.color.red,null);
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mBackground.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });

        if (Build.VERSION.SDK_INT >= 21) {
            mCancelButton.setElevation(UtilsViews.dpToPx(getContext(),4f));
        }
        mBackground.setBackgroundColor(from);
        valueAnimator.start();
    }

    /**
     * Turns the background back to white from whatever color it has reached and restores the
     * cancel button to 5 dp elevation.
     */
    private void stopCancelSelectAnimation() {
        int from = ((ColorDrawable) mBackground.getBackground()).getColor();
        int to = ResourcesCompat.getColor(getResources(),R.color.white,null);
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mBackground.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });

        if (Build.VERSION.SDK_INT >= 21) {
            mCancelButton.setElevation(UtilsViews.dpToPx(getContext(),5f));
        }
        valueAnimator.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting the cancel flag before asking the presenter to stop means that the
        // stopRecording(long) callback, while the flag is still set, discards the take instead of
        // saving a partial one.
        mIsCancelActive = true;
        if(mIsRecording)
            ChatPresenter.getInstance().stopRecording();
    }

    /**
     * Ends a take. The screen-on flag, cancel button, timer, record shade and emoji button are
     * reset whatever happens next. Then the cancel flag decides whether the audio is thrown away
     * or turned into a message.
     */
    @Override
    public void stopRecording(final long conversationLocalId) {
        if(getActivity() != null)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UtilsAnimations.fadeOut(mCancelButton,500);
        updateTimerView(false);
        stopBounceAnimation(mShaderRecordButton);
        emoticonButton.setVisibility(View.VISIBLE);

        // In the cancel branch the red background and cancel shade are reverted and the recorder
        // drops its buffers.
        if(mIsCancelActive) {
            stopBounceAnimation(mShaderCancelButton);
            stopCancelSelectAnimation();

            //Cancel the recording
            AudioHelperManager.getInstance().cancelRecording();
            mIsRecording = false;
        }
        else {
            //Stop the recording
            AudioHelperManager.getInstance().stopRecording();

            final AudioMessage audioMessage = new AudioMessage();
            // The recording comes back as a list of byte buffers. With fewer than 30 of them, or
            // none, the take is too short and is cancelled without making a message.
            ArrayList<byte[]> audioStream = AudioHelperManager.getInstance().getRecording();
            if(audioStream == null || audioStream.isEmpty() || audioStream.size() < 30) {
                AudioHelperManager.getInstance().cancelRecording();
                mIsRecording = false;
                return;
            }
            // The message gets its sync token, message token, audio, duration and local
            // conversation id before its local file name is generated. The recorder is then reset,
            // ready for the next take.
            audioMessage.generateNewSyncToken();
            audioMessage.setMessageToken(Utils.generateToken());
            audioMessage.setRecord(audioStream);
            audioMessage.setDuration(AudioHelperManager.getInstance().getRecordLengthInMillis());
            audioMessage.setConversationLocalId(conversationLocalId);
            audioMessage.generateLocalFileName();

            //Reset recording
            AudioHelperManager.getInstance().resetRecording();

            //save in the background
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on a background thread. A message is written only if its first buffer
                    // holds at least 640 bytes. It is saved to a file under the message's
                    // subdirectory, then passed to the presenter with that file and its name, and
                    // a send event is tracked.
                    if (!audioMessage.getRecord().isEmpty() && audioMessage.getRecord().get(0).length >= 640) {
                        //Write record on file
                        AudioFileHelperManager.getInstance().writeAudioStreamToFile(audioMessage.getSubDir(), audioMessage.getRecordLocalFileName(), audioMessage.getRecord(), audioMessage.getDuration());

                        final String fileName = audioMessage.getRecordLocalFileName();
                        final File file = AudioFileHelperManager.getInstance().getAudioStreamFile(audioMessage.getSubDir(), audioMessage.getRecordLocalFileName());

                        //Save message
                        ChatPresenter.getInstance().saveRecord(audioMessage, file, fileName);

                        Tracker.trackEvent("send_message");
                    }
                }
            });

            // The flag is cleared at once, while the file write and save may still be running in
            // the background.
            mIsRecording = false;
        }
    }

    @Override
    public void showConversationToolbarContent(boolean isGroup, final String title) {
        if(mOnChangeActivityViewListener != null){
            mOnChangeActivityViewListener.onSetConversationTitle(isGroup,title);
        }
    }

    @Override
    public void updateSpecificAudioMessage(final AudioMessage audioMessage) {
        // Presenter updates are posted to the main looper, so the adapter is only changed on the
        // UI thread whatever thread calls this.
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(mAdapter != null && audioMessage != null){
                    mAdapter.updateAudioMessage(audioMessage);
                }
            }
        }.sendEmptyMessage(0);
    }

    @Override
    public void deleteMessagesWithServerIds(final ArrayList<Long> audioMessagesServerIds) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Removing the last rows shows the no-content view. Rows left over keep the list
                // as it is.
                if(mAdapter != null){
                    mAdapter.deleteMessagesWithServerIds(audioMessagesServerIds);
                    if(mAdapter.getItemCount() == 0)
                        mMessagesListView.showNoContent();

                }
            }
        }.sendEmptyMessage(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request codes 1, 2 and 3 match the microphone, storage write and storage read requests.
        // Any grant runs loadChatMessages again, which goes on to the next missing permission or
        // loads messages.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadChatMessages();
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadChatMessages();
                }
                break;
            }
            case 3:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadChatMessages();
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void showAuthScreen() {
        AuthenticationUtils.startAuthScreen(getActivity());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the record button is handled. Down schedules a recording, up or cancel ends it or
        // counts it as a tap, and move checks for a drag into the cancel zone. Returning true
        // keeps the rest of the gesture coming to this listener.
        int id=v.getId();
        int action=event.getAction();

        switch (id){
            case R.id.record_button:
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        // Any touch on the record button dismisses the visible usage hint.
                        if (recordHint.getVisibility()==View.VISIBLE){
                            ChatPresenter.getInstance().hideRecordHint();
                        }
                        isPressing=true;
                        // isPressing and pressStartTime are set before the task starts, so
                        // startRecord sees the press and the release can measure its length.
                        pressStartTime = System.currentTimeMillis();

                        // A task left from an earlier press is cancelled so that it cannot start a
                        // take. A new one is then executed with this fragment as its listener.
                        if(!startRecordingTask.isCancelled()){
                            startRecordingTask.cancel(true);
                        }

                        startRecordingTask=new StartRecordingTask();
                        startRecordingTask.execute(this);
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isPressing=false;
                        // A release (or a cancelled touch) within 200 ms is a tap: it toggles the
                        // filter picker, and the pending start task is cancelled, so no recording
                        // begins.
                        if(System.currentTimeMillis()-pressStartTime < 200){
                            //Tap event
                            ChatPresenter.getInstance().toggleFilters();
                        }
                        else {
                            //Press event
                            ChatPresenter.getInstance().stopRecording();
                        }
                        // The pending start task is cancelled on every release, so it cannot fire
                        // after the finger is lifted.
                        if(!startRecordingTask.isCancelled()){
                            startRecordingTask.cancel(true);
                        }
                        return true;

                    // For example, pressing at 1000 ms and releasing at 1150 ms is a tap, since
                    // 150 is under 200. Releasing at 1450 ms asks the presenter to stop recording.
                    case MotionEvent.ACTION_MOVE:
                        checkIfTouchCancelButton(event);
                        return true;
                }
                break;
        }
        return false;
    }

    /**
     * The cancel zone is everything below the record button's bottom edge. The red animation runs
     * only when the state flips, so small moves inside a zone do not start it again.
     */
    private void checkIfTouchCancelButton(MotionEvent motionEvent){
        //Check if we are below the record button on y axis
        int y = (int)motionEvent.getRawY();
        // For example, with the button's top at 1600 px and height at 150 px, a finger at raw Y
        // 1800 cancels and one at 1700 does not.
        if(y > mRecordButtonYPos+mRecordButtonHeight){
            if(!mIsCancelActive) {
                startCancelSelectAnimation();
            }
            mIsCancelActive = true;
        }
        else {
            //Remove possible cancel button ui
            if(mIsCancelActive) {
                stopCancelSelectAnimation();
            }
            mIsCancelActive = false;
        }
    }

    /**
     * The rectangle is the button's drawing bounds moved by its on-screen location, and it is
     * recomputed after every layout.
     */
    private void setCancelRect() {
        mCancelButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mCancelRect = new Rect();
                int[] location = new int[2];
                mCancelButton.getDrawingRect(mCancelRect);
                mCancelButton.getLocationOnScreen(location);
                mCancelRect.offset(location[0], location[1]);
            }
        });
    }

    /**
     * Returns true only when the activity may close. Each open overlay (avatar, emoji panel,
     * filter picker) is closed by this press, and a take in progress also blocks closing.
     */
    public boolean onBackPressed(){
        boolean finish = true;
        if (fullAvatarView.isVisible()){
            fullAvatarView.hideAvatar();
            finish = false;
        }
        if(emoticonBackground.getVisibility()== View.VISIBLE){
            ChatPresenter.getInstance().hideEmoticons();
            finish= false;
        }
        if(filtersWrapper.getVisibility() == View.VISIBLE){
            ChatPresenter.getInstance().hideFilters();
            finish = false;
        }
        if(mIsRecording)
            finish=false;
        return finish;
    }

    @Override
    public void showGroupInfo(long conversationId) {
        if(getActivity() == null)
            return;

        Intent intent = new Intent(getActivity(), GroupInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("conversation_id", conversationId);
        intent.putExtras(bundle);
        // The activity starts the group info screen with request code 106, so the result goes to
        // the activity and not to this fragment.
        getActivity().startActivityForResult(intent, 106);
    }

    @Override
    public void closeActivity() {
        if(getActivity() == null)
            return;

        getActivity().finish();
    }

    @Override
    public void showMessageDetails(long messageLocalId) {
        if(getContext() == null)
            return;

        // The detail screen receives the message's local id under the "id" key.
        Intent intent = new Intent(getContext(), MessageDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("id", messageLocalId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void showNewUserConversation(User newUserConversation) {
        // The false flag shows the new-conversation panel, while showBlockView passes true for the
        // block panel.
        if(newConversationWrapperListener != null){
            newConversationWrapperListener.show(newUserConversation,false);
        }
    }

    @Override
    public void hideNewUserConversation() {
        if(newConversationWrapperListener != null){
            newConversationWrapperListener.hide();
        }
    }

    @Override
    public void onAvatarClick(@NotNull String url, @NotNull String label, @Nullable String name, @Nullable Long userId, boolean showAddContact, @NotNull View view) {

        if(getActivity() != null) {

            // The avatar viewer is shown over the window's root view, so it covers the toolbar as
            // well. The tapped view is passed along as well.
            View rootView = getActivity().getWindow().getDecorView().getRootView();

            fullAvatarView.showAvatar(url,label,name,userId,showAddContact,view,(ViewGroup) rootView);
        }
    }

    @Override
    public void showBlockView(User conversationUser) {
        if(newConversationWrapperListener != null){
            newConversationWrapperListener.show(conversationUser,true);
        }
    }

    @Override
    public void showEmoticonsPopup() {
        // The filter picker is closed first so the two panels never show at once. The input,
        // dimmed background and send button are also made visible here, besides the popup's shown
        // listener.
        ChatPresenter.getInstance().hideFilters();
        emoticonInput.setVisibility(View.VISIBLE);
        emojiPopup.toggle();
        emoticonBackground.setVisibility(View.VISIBLE);
        emoticonSendButton.setVisibility(View.VISIBLE);

    }

    @Override
    public void showEmoticonsEmptyValidation() {
        Toast.makeText(getContext(),getString(R.string.empty_emoticons),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void afterEmoticonsSend() {
        if(getContext() !=null){
            // The soft keyboard is hidden before the popup is dismissed. The dismiss listener then
            // hides the input and clears it.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm !=null){
                imm.hideSoftInputFromWindow(mRootView.getWindowToken(),0);
            }
        }
        emojiPopup.dismiss();
    }

    /**
     * Hides the keyboard and the emoji popup, and also hides the input, background and send button
     * directly rather than waiting for the dismiss listener.
     */
    @Override
    public void hideEmoticons() {
        if(getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
            }
        }
        emojiPopup.dismiss();

        emoticonBackground.setVisibility(View.GONE);
        emoticonSendButton.setVisibility(View.GONE);
        emoticonInput.setVisibility(View.GONE);
    }

    @Override
    public void showFilters(final boolean show){
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(show){
                        // Both views fade in over 200 ms. The start action sets alpha to 0 and
                        // makes them visible first, so a view that was GONE fades in from fully
                        // transparent.
                        filtersBackground.animate().alpha(1f).withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                filtersBackground.setAlpha(0f);
                                filtersBackground.setVisibility(View.VISIBLE);
                            }
                        }).setDuration(200).start();

                        filtersWrapper.animate().alpha(1f).withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                filtersWrapper.setAlpha(0f);
                                filtersWrapper.setVisibility(View.VISIBLE);
                            }
                        }).setDuration(200).start();

                        Tracker.trackEvent("open_voice_effects");

                    }else{
                        // When hiding, the views are set to GONE only after the 200 ms fade-out
                        // ends.
                        filtersBackground.animate().alpha(0f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                filtersBackground.setAlpha(0f);
                                filtersBackground.setVisibility(View.GONE);
                            }
                        }).setDuration(200).start();

                        filtersWrapper.animate().alpha(0f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                filtersWrapper.setAlpha(0f);
                                filtersWrapper.setVisibility(View.GONE);
                            }
                        }).setDuration(200).start();
                    }
                }
            });
        }
    }

    @Override
    public void selectFilter(final int filter) {
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(filtersAdapter != null)
                        filtersAdapter.selectFilter(filter);

                    // The selected filter's icon is tinted white and becomes the record button
                    // image. If no icon loads, the old image stays. The picker highlight and
                    // filter name label are updated and the choice is tracked.
                    Drawable main_record_drawable= FilterIconLoader.INSTANCE.loadFilterIconInImageView(getContext(),filter,true);
                    if (main_record_drawable != null) {
                        main_record_drawable.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.white, null), PorterDuff.Mode.SRC_IN);
                        mRecordButton.setImageDrawable(main_record_drawable.mutate());
                    }

                    String filterName= FiltersUtils.INSTANCE.getFilterName(filter);
                    activeFilterName.setText(filterName);

                    Bundle bundle=new Bundle();
                    bundle.putInt("filter",filter);
                    Tracker.trackEvent("select_voice_select",bundle);
                }
            });
        }
    }

    @Override
    public void onFilterSelect(int filter) {
        // A locked filter is not applied. The unlock screen opens with the filter id as an extra,
        // and the tap is tracked.
        if(FilterTypes.INSTANCE.isFilterUnlocked(filter)){
            ChatPresenter.getInstance().selectFilter(filter);

        }else{
            Bundle bundle=new Bundle();
            bundle.putInt("filter",filter);
            Tracker.trackEvent("open_unlock_filter",bundle);

            Intent intent=new Intent(getContext(), UnlockFilterActivity.class);
            Bundle arguments=new Bundle();
            arguments.putInt("filter",filter);
            intent.putExtras(arguments);
            startActivity(intent);
        }
    }

    @Override
    public void startRecord() {
        // StartRecordingTask's callback. Recording starts only if the finger is still on the
        // button, and the filter picker is closed when it does.
        if(isPressing){
            ChatPresenter.getInstance().startRecording();
            ChatPresenter.getInstance().hideFilters();
        }
    }

    @Override
    public void stopLoadMore() {
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(mMessagesListView != null){
                        mMessagesListView.finishLoadMore();
                    }
                }
            });
        }
    }

    @Override
    public void startLoadMore() {
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(mMessagesListView != null){
                        mMessagesListView.startLoadMore();
                    }
                }
            });
        }
    }

    @Override
    public void showRecordButtonHint() {

        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(recordHint != null){
                        // The start action makes the hint visible at alpha 0 before the 200 ms
                        // fade-in, so it appears smoothly even if it was GONE.
                        recordHint.animate().withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                recordHint.setVisibility(View.VISIBLE);
                                recordHint.setAlpha(0f);
                            }
                        }).setDuration(200).alpha(1f).start();
                    }
                }
            });
        }
    }

    @Override
    public void hideRecordButtonHint() {
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(recordHint != null){
                        // The hint fades out over 200 ms and is set to GONE only when the fade
                        // ends.
                        recordHint.animate().setDuration(200).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                recordHint.setVisibility(View.GONE);
                            }
                        }).alpha(0f).start();
                    }
                }
            });
        }
    }

    @Override
    public void updateFilters() {
        if(getActivity() != null){

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Redraws every filter row, for example after a filter's locked state changes.
                    filtersAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}

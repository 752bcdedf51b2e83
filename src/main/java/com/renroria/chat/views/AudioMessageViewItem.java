/*
 * Chat row that shows either an audio message with a waveform and play and pause buttons, or an
 * emoticons-only message, and lets the user drag it sideways. setContent binds a message, picks
 * the audio or emoticons layout, colours the bubble, fills the avatar and status, and points the
 * click, touch and wave-progress listeners at this view. Taps go through playAudio or pauseAudio,
 * which fetch the record bytes when needed and forward to the injected OnPlayAudioMessageListener.
 * Player state callbacks carry a local message id and only change the buttons or progress of the
 * message bound at that moment. Horizontal drags are measured here and handed to the subclass
 * through movingWrapper and processMovement.
 */
package com.renroria.chat.views;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.AudioMessageStatus;
import com.core.base.database.models.User;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.api.NetworkUtils;
import com.core.base.utils.auth.UserAuth;
import com.core.chat.ChatPresenter;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;
import com.renroria.R;
import com.renroria.base.utils.audio.AudioMessageUtils;
import com.renroria.base.utils.audio.OnPlayerStateListener;
import com.renroria.base.utils.audio.PlayerRecordManager;
import com.renroria.base.utils.views.CircleTransform;
import com.renroria.base.utils.views.UtilsViews;
import com.renroria.base.views.FullAvatarView;
import com.renroria.chat.interfaces.OnPlayAudioMessageListener;

import java.util.ArrayList;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;

public abstract class AudioMessageViewItem extends RelativeLayout implements OnPlayerStateListener,
        View.OnClickListener, OnProgressListener, View.OnTouchListener {
    public static final int VIEW_TYPE_UNKNOWN = -1;
    protected static final int VERTICAL = 1;
    protected static final int HORIZONTAL = 2;
    protected static final int NONE = 0;
    protected static final int LEFT = 1;
    protected static final int RIGHT = -1;

    /**
     * Bounds for calculateDynamicMargin: the shortest message gets MAX_MARGIN and a message at or
     * over the maximum duration gets MIN_MARGIN.
     */
    protected final int MAX_MARGIN = 120;
    protected final int MIN_MARGIN = 25;
    protected LinearLayout mMessageContainer;
    protected RelativeLayout mMessageWrapper;
    protected RelativeLayout container;
    protected ImageView mUserIcon;
    protected TextView mCreatedAt;
    protected TextView mUserName;
    protected TextView mAudioTimer;
    protected ImageView mPlayView;
    protected ImageView mPauseView;
    protected ProgressBar mLoadingMessage;
    protected AudioWaveView mAudioWaveView;
    protected EmojiTextView emoticonsTextView;

    /**
     * The message bound now; removeContent sets it to null so player callbacks and wave progress
     * events no longer reach a recycled row.
     */
    protected AudioMessage mAudioMessage;
    /**
     * Toggled by playAudio, resumeAudio and pauseAudio; a tap on the wrapper reads it to choose
     * between pause and play.
     */
    private boolean mIsAudioPlaying;
    /**
     * When true, setContent skips the status view, presenter call and position reset, and onTouch
     * ignores drags apart from taps.
     */
    private boolean mIsShownInDetails = false;

    /**
     * NONE until a gesture moves past getThreshold, then VERTICAL or HORIZONTAL for the rest of
     * that gesture.
     */
    protected int movingOrientation;
    /**
     * Touch position at ACTION_DOWN; the total drag on release is measured from here.
     */
    float startX;
    float startY;
    /**
     * Position from the previous ACTION_MOVE, so each move hands over only the step since the last
     * one.
     */
    protected float lastX = 0;
    protected float lastY = 0;
    /**
     * Resting x positions of the created-at label and message container, captured after layout by
     * resetView and restored by resetViewsAtStartPoint.
     */
    float startCreatedAtX;
    float startMessageX;

    /**
     * Receives play, resume and pause requests; when it is null, taps only change mIsAudioPlaying.
     */
    protected OnPlayAudioMessageListener mOnPlayAudioMessageListener;
    boolean shownCreatedAt = false;
    protected boolean mIsGroupConversation = false;

    public AudioMessageViewItem(Context context) {
        super(context);
        init();
    }

    public AudioMessageViewItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioMessageViewItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from init while the superclass constructor is running, so the subclass must not read
     * its own instance fields here, because they are not yet initialized.
     */
    public abstract int getLayoutResId();

    public abstract void showCreatedAt();

    public abstract void hideCreatedAt();


    /**
     * Called on ACTION_UP or ACTION_CANCEL with the absolute horizontal distance between the down
     * point and the release point.
     */
    public abstract void processMovement(float delta);

    /**
     * Last step of setContent, so it runs after content, status and positions are set.
     */
    public abstract void setMarginsDependingOnRecordLength(AudioMessage message, boolean isFirstUserAudio, boolean isLastUserAudio);

    /**
     * Called on each horizontal move with 0.8 times the step since the last event (positive when
     * moving left), the current x, and the threshold on the first horizontal move or 0 afterwards.
     */
    public abstract void movingWrapper(float moveX, float currentX, float offset);

    public abstract int getMessageWrapperBackgroundColor();

    public abstract int getMessageButtonsColor();

    /**
     * First step of setContent, run before the new message is stored.
     */
    protected abstract void resetPositionOfView();

    abstract public void updateStatusView(AudioMessage message);

    protected abstract void hideStatusWrapper();

    /**
     * Runs from every constructor, so the child views exist before any setContent call.
     */
    private void init() {
        inflate(getContext(), getLayoutResId(), this);

        container = findViewById(R.id.container);
        mIsAudioPlaying = false;
        mMessageContainer = findViewById(R.id.message_container);
        mCreatedAt = findViewById(R.id.message_created_at);
        mUserIcon = findViewById(R.id.user_icon);
        mAudioWaveView = findViewById(R.id.audio_wave_view);
        mMessageWrapper = findViewById(R.id.audio_message_wrapper);
        mUserName = findViewById(R.id.name);
        mAudioTimer = findViewById(R.id.audio_timer);
        mPlayView = findViewById(R.id.play_button);
        mPauseView = findViewById(R.id.pause_button);
        mLoadingMessage = findViewById(R.id.loading_message);
        emoticonsTextView = findViewById(R.id.emoticons_text);
    }

    public void setShownInDetails(boolean shownInDetails) {
        mIsShownInDetails = shownInDetails;
    }

    /**
     * Longer messages get smaller margins. With a duration at half of MAX_DURATION the ratio is
     * 0.5, and the margin is 120 - (int)(0.5 * 95) = 73; a duration of 0 or less gives 120, and
     * any duration at or above the maximum gives 25.
     */
    protected int calculateDynamicMargin(long messageDuration) {
        float maxDuration = AudioMessage.MAX_DURATION;
        float durationRatio = messageDuration / maxDuration;
        if (durationRatio < 0) {
            durationRatio = 0;
        }
        durationRatio = durationRatio > 1 ? 1 : durationRatio;
        // The later clamps keep the result inside MIN_MARGIN..MAX_MARGIN even though durationRatio
        // is already limited to 0..1.
        int calculatedMargin = MAX_MARGIN - (int) (durationRatio * (MAX_MARGIN - MIN_MARGIN));
        if (calculatedMargin > MAX_MARGIN) {
            calculatedMargin = MAX_MARGIN;
        }
        if (calculatedMargin < MIN_MARGIN) {
            calculatedMargin = MIN_MARGIN;
        }
        return calculatedMargin;
    }

    /**
     * The cast drops any fractional pixel.
     */
    public int getDefaultHorizontalMarginInPixels() {
        // getDimension already converts the dp value to pixels.
        return (int) getContext().getResources().getDimension(R.dimen.chat_message_horizontal_margin);
    }

    /**
     * The same handler serves the play button, the pause button and the whole wrapper; any other
     * id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_button:
                playAudio();
                break;

            case R.id.pause_button:
                pauseAudio();
                break;

            // A tap on the bubble toggles playback using mIsAudioPlaying.
            case R.id.audio_message_wrapper:
                if (mIsAudioPlaying) {
                    pauseAudio();
                } else {
                    playAudio();
                }
                break;
        }
    }

    /**
     * Sets the playing flag before checking the listener and message, so the flag is true even
     * when nothing can play.
     */
    private void playAudio() {
        mIsAudioPlaying = true;

        if (mOnPlayAudioMessageListener != null && mAudioMessage != null) {
            // With no record bytes loaded, the loading spinner replaces both buttons and the file
            // is fetched; playback only starts in the success callback.
            if (mAudioMessage.getRecord().isEmpty()) {
                GenericCallback<ArrayList<byte[]>> genericCallback = new GenericCallback<ArrayList<byte[]>>() {
                    @Override
                    public void success(final ArrayList<byte[]> result) {
                        // The Handler is bound to the main looper, so view updates happen on the
                        // UI thread whatever thread the callback arrives on.
                        new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message inputMessage) {
                                if (mAudioMessage != null) {
                                    // mAudioMessage is checked again because the row may have been
                                    // cleared or rebound while the file loaded; an empty result
                                    // leaves the views as they are.
                                    if (result != null && !result.isEmpty()) {
                                        mAudioMessage.setRecord(result);
                                        mAudioWaveView.setRawData(mAudioMessage.getFullRecordByteArray());
                                        if (mOnPlayAudioMessageListener != null) {
                                            // Starts from the stored track point, so a position
                                            // dragged on the wave before loading is kept.
                                            mOnPlayAudioMessageListener.play(mAudioMessage.getTrackCurrentPoint());
                                        }
                                        mLoadingMessage.setVisibility(GONE);
                                        mPlayView.setVisibility(GONE);
                                        mPauseView.setVisibility(VISIBLE);
                                    }
                                }
                            }
                        }.sendEmptyMessage(0);
                    }

                    @Override
                    public void failure(final Exception error) {
                        // On failure the play button returns, and the toast says there is no
                        // connection when NetworkUtils reports none, or gives a generic fetch
                        // error otherwise.
                        error.printStackTrace();
                        new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message inputMessage) {
                                mLoadingMessage.setVisibility(GONE);
                                mPlayView.setVisibility(VISIBLE);
                                mPauseView.setVisibility(GONE);

                                if (getContext() != null) {
                                    String errorMessage = getContext().getString(R.string.error_fetch);

                                    if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
                                        errorMessage = getContext().getString(R.string.no_internet_connection);
                                    }

                                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.sendEmptyMessage(0);
                    }
                };

                mLoadingMessage.setVisibility(VISIBLE);
                mPlayView.setVisibility(GONE);
                mPauseView.setVisibility(GONE);
                AudioMessageUtils.loadAudioMessageFile(genericCallback, mAudioMessage);
            } else {
                // With the record already loaded, play is called at once; the button swap comes
                // from onPlayState when it is called with this message's id.
                mOnPlayAudioMessageListener.play(mAudioMessage.getTrackCurrentPoint());
            }
        }
    }


    /**
     * Used when a row is bound to the message the player is already playing: it shows the pause
     * button, tells the listener to resume, and fills the waveform, fetching the record first if
     * it is empty.
     */
    private void resumeAudio() {
        if (mOnPlayAudioMessageListener != null) {
            mIsAudioPlaying = true;
            mLoadingMessage.setVisibility(GONE);
            mPlayView.setVisibility(GONE);
            mPauseView.setVisibility(VISIBLE);
            mOnPlayAudioMessageListener.resume();

            if (mAudioMessage != null) {
                // Here playback is already running, so a failed fetch only prints the error and
                // leaves the buttons alone.
                if (mAudioMessage.getRecord().isEmpty()) {
                    GenericCallback<ArrayList<byte[]>> genericCallback = new GenericCallback<ArrayList<byte[]>>() {
                        @Override
                        public void success(final ArrayList<byte[]> result) {
                            new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message inputMessage) {
                                    if (mAudioMessage != null) {
                                        mAudioMessage.setRecord(result);
                                        mAudioWaveView.setRawData(mAudioMessage.getFullRecordByteArray());
                                    }
                                }
                            }.sendEmptyMessage(0);
                        }

                        @Override
                        public void failure(Exception error) {
                            error.printStackTrace();
                        }
                    };
                    AudioMessageUtils.loadAudioMessageFile(genericCallback, mAudioMessage);
                } else {
                    mAudioWaveView.setRawData(mAudioMessage.getFullRecordByteArray());
                }
            }
        }
    }

    /**
     * Only clears the flag and forwards; the buttons are swapped by onPauseState.
     */
    private void pauseAudio() {
        mIsAudioPlaying = false;

        if (mOnPlayAudioMessageListener != null) {
            mOnPlayAudioMessageListener.pause();
        }
    }

    public void setOnPlayButtonListener(OnPlayAudioMessageListener listener) {
        mOnPlayAudioMessageListener = listener;
    }

    /**
     * Restores the views to the positions captured on the previous bind (0 before any capture),
     * then captures fresh values once layout has run.
     */
    private void resetView() {
        resetViewsAtStartPoint();
        startX = 0;
        lastX = 0;

        // post delays the read until after layout, so getX returns the laid-out position and not a
        // stale one.
        mCreatedAt.post(new Runnable() {
            @Override
            public void run() {
                startCreatedAtX = mCreatedAt.getX();
            }
        });
        mMessageContainer.post(new Runnable() {
            @Override
            public void run() {
                startMessageX = mMessageContainer.getX();
            }
        });
    }

    private void resetViewsAtStartPoint() {
        shownCreatedAt = false;
        mMessageContainer.setX(startMessageX);
        mCreatedAt.setX(startCreatedAtX);
    }

    /**
     * Binds a message to a possibly recycled row; every visibility, listener and margin it touches
     * is set for both branches so nothing from a previous message stays behind.
     */
    public void setContent(final AudioMessage message,
                           boolean hideUserInfo,
                           boolean isFirstUserAudio,
                           boolean isLastUserAudio,
                           boolean groupConversation,
                           final FullAvatarView.FullAvatarBuilder.OnAvatarClickListener onAvatarClickListener) {
        resetPositionOfView();
        mAudioMessage = message;
        mIsGroupConversation = groupConversation;

        // Type 1 is an emoticons message, everything else is an audio message
        if (mAudioMessage.getType() != AudioMessage.EMOJI_MESSAGE) {
            setContentForAudioMessage(message, isFirstUserAudio, isLastUserAudio);
        } else {
            setContentForEmoticonsMessage();
        }

        //Reset emoticons text top margin
        ((MarginLayoutParams) emoticonsTextView.getLayoutParams()).topMargin = UtilsViews.dpToPx(getContext(), 0);

        // With hidden user info the icon stays INVISIBLE, so it still takes its space, while the
        // name is GONE; the emoticons get a 10dp top margin only under a visible name.
        if (hideUserInfo) {
            mUserIcon.setVisibility(INVISIBLE);
            mUserName.setText("");
            mUserName.setVisibility(GONE);
            ((MarginLayoutParams) emoticonsTextView.getLayoutParams()).topMargin = UtilsViews.dpToPx(getContext(), 0);
        } else {
            mUserIcon.setVisibility(VISIBLE);
            mUserName.setVisibility(VISIBLE);
            ((MarginLayoutParams) emoticonsTextView.getLayoutParams()).topMargin = UtilsViews.dpToPx(getContext(), 10);
            // A null user leaves the name text and avatar from the previous bind.
            final User user = message.getUser();
            if (user != null) {
                mUserName.setText(user.getSimplifiedName());
                mUserIcon.setVisibility(VISIBLE);

                // The click listener is only set when there is a photo; otherwise the one from an
                // earlier bind is cleared.
                if (!user.getRemotePhotoUrl().isEmpty()) {
                    mUserIcon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onAvatarClickListener != null) {
                                onAvatarClickListener.onAvatarClick(user.getRemotePhotoUrl(), user.getName(),
                                        user.getUsername(), user.getServerId(),
                                        false,
                                        mUserIcon);
                            }
                        }
                    });
                    mUserIcon.setPadding(0, 0, 0, 0);
                    mUserIcon.setColorFilter(new ColorFilter());
                    // Avatar is loaded asynchronously and cropped to a circle by CircleTransform.
                    Picasso.with(getContext())
                            .load(user.getRemotePhotoUrl())
                            .transform(new CircleTransform())
                            .into(mUserIcon);
                } else {
                    mUserIcon.setOnClickListener(null);
                }
            }
        }

        // Status updates and the presenter's scroll-button handling are only for the live chat
        // list, not for the details view.
        if (!mIsShownInDetails) {
            updateStatusView(message);
            ChatPresenter.getInstance().processInteractionMessageForScrollButton(mAudioMessage);
        }
        if (mCreatedAt != null) {
            mCreatedAt.setText(message.getPrettyCreatedAt());
        }
        // Touch listeners are attached on every bind, including in details mode, because onTouch
        // also turns taps into clicks there.
        implementOnTouchListener();

        // In the live list positions are reset for swiping; in details the status area is hidden
        // instead.
        if (!mIsShownInDetails) {
            resetView();
        } else {
            hideStatusWrapper();
        }

        setMarginsDependingOnRecordLength(message, isFirstUserAudio, isLastUserAudio);
    }

    /**
     * Colours the bubble, wires the listeners and shows the waveform if the bytes are present; if
     * this message is the one the player is playing, the row goes straight into the playing state.
     */
    private void setContentForAudioMessage(AudioMessage message, boolean isFirstUserAudio, boolean isLastUserAudio) {
        mMessageWrapper.setVisibility(VISIBLE);
        emoticonsTextView.setVisibility(GONE);
        if (mMessageWrapper != null) {
            Drawable drawable = mMessageWrapper.getBackground();

            int backgroundColor = getMessageWrapperBackgroundColor();
            int buttonsColor = getMessageButtonsColor();

            // The status is looked up for the sender's own user id.
            AudioMessageStatus audioMessageStatus = message.getStatusByUserServerId(message.getUserServerId());

            // The logged-in user's own message that has no status or is still CREATED is drawn in
            // light gray with gray controls in place of the subclass colours.
            if (message.getUserServerId() == UserAuth.getInstance().getLoggedUser().getUserServerId()
                    && (audioMessageStatus == null || audioMessageStatus.getStatus() == AudioMessageStatus.Status.CREATED)) {
                backgroundColor = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                buttonsColor = ResourcesCompat.getColor(getResources(), R.color.gray, null);
            }

            drawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            drawable.mutate();

            mAudioWaveView.setWaveColor(buttonsColor);
            mAudioTimer.setTextColor(buttonsColor);
            mPlayView.setColorFilter(buttonsColor, PorterDuff.Mode.SRC_IN);
            mPauseView.setColorFilter(buttonsColor, PorterDuff.Mode.SRC_IN);
        }

        mAudioWaveView.destroyDrawingCache();

        mAudioWaveView.setOnProgressListener(this);
        mPlayView.setOnClickListener(this);
        mPauseView.setOnClickListener(this);
        mMessageWrapper.setOnClickListener(this);

        mAudioTimer.setText(String.valueOf(message.getDurationInMinutes()));

        // Without loaded bytes the wave stays empty until a play or resume fetches them.
        if (!message.getRecord().isEmpty()) {
            mAudioWaveView.setRawData(message.getFullRecordByteArray());
        }

        // Matches the player's current local id, so a recycled row showing the playing message
        // gets the pause button back.
        if (PlayerRecordManager.getInstance().isPlaying() &&
                message.getId() == PlayerRecordManager.getInstance().getCurrentAudioMessageLocalId()) {
            resumeAudio();
        }
    }

    /**
     * Only the text and the two visibilities change; the audio listeners from an earlier bind are
     * left as they are.
     */
    private void setContentForEmoticonsMessage() {
        emoticonsTextView.setText(mAudioMessage.getText());
        emoticonsTextView.setVisibility(VISIBLE);
        mMessageWrapper.setVisibility(GONE);
    }


    private void implementOnTouchListener() {
        this.container.setOnTouchListener(this);
        this.mMessageWrapper.setOnTouchListener(this);
        this.mUserIcon.setOnTouchListener(this);
    }

    /**
     * All three wave callbacks store the dragged position as the message's track point, so the
     * next play starts from there.
     */
    @Override
    public void onStartTracking(float progress) {
        setTrackCurrentPoint(mAudioMessage, progress);
    }

    @Override
    public void onStopTracking(float progress) {
        setTrackCurrentPoint(mAudioMessage, progress);
    }

    @Override
    public void onProgressChanged(float progress, boolean fromUser) {
        setTrackCurrentPoint(mAudioMessage, progress);
    }

    /**
     * Called before a row is reused; it detaches listeners, empties the waveform and returns the
     * buttons to the idle play state.
     */
    public void removeContent() {
        mPlayView.setOnClickListener(null);
        mPauseView.setOnClickListener(null);
        mMessageWrapper.setOnClickListener(null);
        mUserIcon.setImageDrawable(null);

        mAudioWaveView.destroyDrawingCache();
        mAudioWaveView.setRawData(new byte[0]);
        mAudioWaveView.setOnProgressListener(null);
        mAudioWaveView.setProgress(0);

        // With the message gone, the id checks in the player callbacks and in setTrackCurrentPoint
        // ignore this row.
        mAudioMessage = null;
        mIsAudioPlaying = false;

        mPlayView.setVisibility(VISIBLE);
        mPauseView.setVisibility(GONE);
        mLoadingMessage.setVisibility(GONE);
    }

    /**
     * Callers pass mAudioMessage itself, so the null check on the field runs before the parameter
     * is dereferenced.
     */
    private void setTrackCurrentPoint(@NonNull AudioMessage audioMessage, float progress) {
        if (mAudioMessage != null && audioMessage.getId() == mAudioMessage.getId()) {
            // Progress is a percentage mapped onto record chunk indexes, plus one: at 50% of a
            // 40-chunk record the start point is (int)(0.5 * 40) + 1 = 21, and at 0% it is 1.
            int startPoint = (int) (progress / 100.0F * audioMessage.getRecord().size()) + 1;
            mAudioMessage.setTrackCurrentPoint(startPoint);
        }
    }

    /**
     * Progress is applied only when the playing message is the one bound to this row.
     */
    @Override
    public void onPlayingState(int currentAudioMessageTrackPoint, final long audioMessageLocalId) {
        if (mAudioMessage != null && mAudioMessage.getId() == audioMessageLocalId) {
            mAudioWaveView.setProgress(currentAudioMessageTrackPoint);
        }
    }

    /**
     * The id is checked inside the posted handler, so a row rebound before it runs is left alone.
     */
    @Override
    public void onPauseState(final long audioMessageLocalId) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (mAudioMessage != null && mAudioMessage.getId() == audioMessageLocalId) {
                    mPauseView.setVisibility(GONE);
                    mPlayView.setVisibility(VISIBLE);
                }
            }
        }.sendEmptyMessage(-1);
    }

    /**
     * A stop looks the same as a pause: the play button comes back.
     */
    @Override
    public void onStopState(long audioMessageLocalId) {
        if (mAudioMessage != null && mAudioMessage.getId() == audioMessageLocalId) {
            onPauseState(audioMessageLocalId);
        }
    }

    @Override
    public void onPlayState(final long audioMessageLocalId) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (mAudioMessage != null && mAudioMessage.getId() == audioMessageLocalId) {
                    mPauseView.setVisibility(VISIBLE);
                    mPlayView.setVisibility(GONE);
                }
            }
        }.sendEmptyMessage(-1);
    }

    //A horizontal drag moves the message wrapper by the difference between the
    //current and the last x position; on release the total distance from the
    //x position saved at the beginning of the move (startX) is processed

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Taps and drags share this method; a tap on the wrapper or icon becomes a click, and
        // horizontal drags move the bubble.
        final int action = event.getAction();

        // A release with no direction yet chosen is a tap; performClick routes it to onClick or
        // the avatar listener, and returning true skips the gesture reset below.
        if ((view.getId() == R.id.audio_message_wrapper ||
                view.getId() == R.id.user_icon)
                && action == MotionEvent.ACTION_UP) {
            if (movingOrientation == NONE) {
                //Clicked in message we will call performClick
                view.performClick();

                return true;
            }
        }

        // In details mode the gesture handling is skipped and false is returned.
        if (!mIsShownInDetails) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    movingOrientation = NONE;

                    startX = event.getX();
                    startY = event.getY();

                    lastX = startX;
                    lastY = startY;

                    // Returning true on down is needed to receive the following move and up
                    // events.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();

                    // Direction is judged on the total distance from the down point, not on the
                    // last step.
                    float dx = Math.abs(startX - x);
                    float dy = Math.abs(startY - y);

                    int oldMovingOrientation = movingOrientation;
                    processMovementDirection(dx, dy);
                    if (movingOrientation == HORIZONTAL) {
                        // On the first move that turns horizontal the subclass is given the
                        // threshold, so it can discount the distance travelled before the drag was
                        // recognized.
                        float offset = oldMovingOrientation != HORIZONTAL ? getThreshold() : 0;

                        // The bubble moves 0.8 of the finger step: a 10px move to the left passes
                        // 8.
                        movingWrapper((lastX - x) * 0.8f, x, offset);

                        lastX = x;
                        lastY = y;
                        // Stops a scrolling parent from taking over the gesture once the drag is
                        // horizontal.
                        requestDisallowInterceptTouchEvent(true);

                        return true;
                    } else {
                        // Vertical or undecided moves return false, leaving them to the parent.
                        return false;
                    }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // The release distance is processed even for vertical or undecided gestures,
                    // so processMovement may receive distances without a horizontal drag.
                    float distance = Math.abs(startX - event.getX());
                    processMovement(distance);
                    movingOrientation = NONE;
                    startX = 0;
                    lastX = 0;
                    startY = 0;
                    lastY = 0;
                // ACTION_UP and ACTION_CANCEL fall through to default after the reset; all three
                // end in return false.
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Locks the direction once per gesture, on the first move past the threshold; ties go to
     * HORIZONTAL. With a 20px threshold, dx 25 and dy 8 give HORIZONTAL, while dx 12 and dy 18
     * leave NONE.
     */
    private void processMovementDirection(float dx, float dy) {
        if (movingOrientation == NONE) {
            float minDistance = getThreshold();

            if (dy > minDistance || dx > minDistance) {
                if (dy > dx) {
                    movingOrientation = VERTICAL;
                } else {
                    movingOrientation = HORIZONTAL;
                }
            }
        }
    }

    /**
     * 10dp in pixels, so the threshold distance in dp is the same on every screen density.
     */
    private float getThreshold() {
        return UtilsViews.dpToPx(getContext(), 10);
    }
}

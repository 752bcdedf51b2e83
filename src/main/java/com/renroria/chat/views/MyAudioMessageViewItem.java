package com.renroria.chat.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.core.base.database.models.AudioMessage;
import com.core.chat.ChatPresenter;
import com.renroria.R;
import com.renroria.base.utils.views.UtilsViews;

/**
 * Row for a message sent by the logged user: the bubble sits at the right, its width grows with
 * the message length, and the status dots below it open the message details. Dragging the bubble
 * to the left uncovers the creation time at the right edge.
 */
public class MyAudioMessageViewItem extends AudioMessageViewItem {

    /**
     * Must differ from UserAudioMessageViewItem.VIEW_TYPE (2); the adapter picks the row class by
     * this value.
     */
    public static final int VIEW_TYPE = 1;

    private LinearLayout mStatusWrapper;
    private boolean mIsViewForMessageDetails = false;

    public MyAudioMessageViewItem(Context context) {
        super(context);
        // Called from every constructor, so the status click is wired however the row is built.
        initStatusWrapper();
    }

    public MyAudioMessageViewItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initStatusWrapper();
    }

    public MyAudioMessageViewItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStatusWrapper();
    }

    private void initStatusWrapper() {
        mStatusWrapper = findViewById(R.id.status_wrapper);
        if (mStatusWrapper == null) {
            // Rows of other people's messages have no status.
            return;
        }
        mStatusWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mAudioMessage is null until content is set, and a click before then does
                // nothing.
                if (mAudioMessage != null) {
                    ChatPresenter.getInstance().openMessageDetails(mAudioMessage.getId());
                }
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.my_audio_message_view_item;
    }

    /**
     * Used by the message details screen, where the row cannot be dragged: the creation time is
     * shown at all times, below the bubble.
     */
    public void setViewForMessageDetails() {
        mIsViewForMessageDetails = true;

        // The creation time must sit in a RelativeLayout, or this cast throws.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCreatedAt.getLayoutParams();
        params.removeRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.BELOW, R.id.message_container);
        mCreatedAt.setLayoutParams(params);
        mCreatedAt.setAlpha(1f);
    }

    @Override
    public void showCreatedAt() {
        shownCreatedAt = true;
        // The bubble moves left by the reveal distance over 150 ms, leaving room for the time.
        mMessageContainer.animate().translationX(-getRevealDistance()).setDuration(150).start();
        mCreatedAt.animate().alpha(1f).setDuration(150).start();
    }

    @Override
    public void hideCreatedAt() {
        shownCreatedAt = false;
        mMessageContainer.animate().translationX(0f).setDuration(150).start();
        mCreatedAt.animate().alpha(0f).setDuration(150).start();
    }

    /**
     * On release of a sideways drag the row settles open when the bubble was moved more than
     * half of the way, and closed otherwise.
     */
    @Override
    public void processMovement(float delta) {
        if (movingOrientation != HORIZONTAL) {
            return;
        }
        // Example: with a reveal distance of 80 px, releasing at -50 opens the row (50 > 40) and
        // releasing at -30 closes it.
        if (-mMessageContainer.getTranslationX() > getRevealDistance() / 2) {
            showCreatedAt();
        } else {
            hideCreatedAt();
        }
    }

    /**
     * Moves the bubble left by moveX (right when negative), less the threshold already travelled,
     * between its place and the full reveal; the creation time fades in as it is uncovered.
     */
    @Override
    public void movingWrapper(float moveX, float currentX, float offset) {
        // Example: with offset 10, moveX 25 gives a shift of 15, moveX -5 gives 0 and moveX -25
        // gives -15.
        float shift = moveX > 0 ? Math.max(0, moveX - offset) : Math.min(0, moveX + offset);
        float revealDistance = getRevealDistance();
        float translation = mMessageContainer.getTranslationX() - shift;
        translation = Math.max(-revealDistance, Math.min(0, translation));

        mMessageContainer.setTranslationX(translation);
        // Alpha runs from 0 at rest to 1 at full reveal; -40 of 80 gives 0.5. The 16 dp keeps the
        // distance above zero.
        mCreatedAt.setAlpha(-translation / revealDistance);
    }

    private float getRevealDistance() {
        // The distance is measured from the current text on every call, so a longer time text
        // needs a longer drag.
        return mCreatedAt.getPaint().measureText(mCreatedAt.getText().toString()) + UtilsViews.dpToPx(getContext(), 16);
    }

    @Override
    public int getMessageWrapperBackgroundColor() {
        return ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
    }

    @Override
    public int getMessageButtonsColor() {
        return ResourcesCompat.getColor(getResources(), R.color.white, null);
    }

    @Override
    protected void resetPositionOfView() {
        // Running animations are cancelled first; otherwise they would finish after the reset and
        // move the recycled row again.
        mMessageContainer.animate().cancel();
        mCreatedAt.animate().cancel();
        mMessageContainer.setTranslationX(0f);
        // On the message details screen the time stays visible.
        if (!mIsViewForMessageDetails) {
            mCreatedAt.setAlpha(0f);
        }
        shownCreatedAt = false;
    }

    /**
     * Longer messages get a wider bubble, and the first message of a run gets more space above.
     */
    @Override
    public void setMarginsDependingOnRecordLength(AudioMessage message, boolean isFirstUserAudio, boolean isLastUserAudio) {
        MarginLayoutParams params = (MarginLayoutParams) mMessageWrapper.getLayoutParams();
        // The duration-based margin goes on the start side; rows for other users' messages put it
        // on the end side.
        params.setMarginStart(UtilsViews.dpToPx(getContext(), calculateDynamicMargin(message.getDuration())));
        mMessageWrapper.setLayoutParams(params);

        // 8 dp above the first message of a run and 2 dp above the others.
        int top = UtilsViews.dpToPx(getContext(), isFirstUserAudio ? 8 : 2);
        container.setPadding(container.getPaddingLeft(), top, container.getPaddingRight(), container.getPaddingBottom());
    }

    @Override
    public void updateStatusView(AudioMessage message) {
        UtilsViews.updateStatusView(mStatusWrapper, message, true);
    }

    @Override
    protected void hideStatusWrapper() {
        // Rows whose layout has no status wrapper override this, because the field is null for
        // them.
        mStatusWrapper.setVisibility(GONE);
    }
}

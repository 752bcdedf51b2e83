package com.renroria.chat.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;

import com.core.base.database.models.AudioMessage;
import com.renroria.R;
import com.renroria.base.utils.views.UtilsViews;

/**
 * Row for a message from another user: avatar and bubble sit at the left and the bubble's width
 * grows with the message length. Dragging the row to the left uncovers the creation time at the
 * right edge. It shows no delivery status; that is only kept for the logged user's messages.
 */
public class UserAudioMessageViewItem extends AudioMessageViewItem {

    public static final int VIEW_TYPE = 2;

    public UserAudioMessageViewItem(Context context) {
        super(context);
    }

    public UserAudioMessageViewItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public UserAudioMessageViewItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.user_audio_message_view_item;
    }

    @Override
    public void showCreatedAt() {
        shownCreatedAt = true;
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
     * On release of a sideways drag the row settles open when it was moved more than half of the
     * way, and closed otherwise.
     */
    @Override
    public void processMovement(float delta) {
        if (movingOrientation != HORIZONTAL) {
            return;
        }
        if (-mMessageContainer.getTranslationX() > getRevealDistance() / 2) {
            showCreatedAt();
        } else {
            hideCreatedAt();
        }
    }

    /**
     * Moves the row left by moveX (right when negative), less the threshold already travelled,
     * between its place and the full reveal; the creation time fades in as it is uncovered.
     */
    @Override
    public void movingWrapper(float moveX, float currentX, float lastX) {
        float shift = moveX > 0 ? Math.max(0, moveX - lastX) : Math.min(0, moveX + lastX);
        float revealDistance = getRevealDistance();
        float translation = mMessageContainer.getTranslationX() - shift;
        translation = Math.max(-revealDistance, Math.min(0, translation));

        mMessageContainer.setTranslationX(translation);
        mCreatedAt.setAlpha(-translation / revealDistance);
    }

    private float getRevealDistance() {
        return mCreatedAt.getPaint().measureText(mCreatedAt.getText().toString()) + UtilsViews.dpToPx(getContext(), 16);
    }

    @Override
    public int getMessageWrapperBackgroundColor() {
        return ResourcesCompat.getColor(getResources(), R.color.chat_user_message_background, null);
    }

    @Override
    public int getMessageButtonsColor() {
        return ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
    }

    @Override
    protected void resetPositionOfView() {
        mMessageContainer.animate().cancel();
        mCreatedAt.animate().cancel();
        mMessageContainer.setTranslationX(0f);
        mCreatedAt.setAlpha(0f);
        shownCreatedAt = false;
    }

    /**
     * Longer messages get a wider bubble, and the first message of a run gets more space above.
     */
    @Override
    public void setMarginsDependingOnRecordLength(AudioMessage message, boolean isFirstUserAudio, boolean isLastUserAudio) {
        MarginLayoutParams params = (MarginLayoutParams) mMessageWrapper.getLayoutParams();
        params.setMarginEnd(UtilsViews.dpToPx(getContext(), calculateDynamicMargin(message.getDuration())));
        mMessageWrapper.setLayoutParams(params);

        int top = UtilsViews.dpToPx(getContext(), isFirstUserAudio ? 8 : 2);
        container.setPadding(container.getPaddingLeft(), top, container.getPaddingRight(), container.getPaddingBottom());
    }

    @Override
    public void updateStatusView(AudioMessage message) {
    }

    @Override
    protected void hideStatusWrapper() {
    }
}

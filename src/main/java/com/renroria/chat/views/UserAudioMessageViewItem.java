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
 * grows with the message length. Dragging works as on the logged user's rows. It shows no
 * delivery status; that is only kept for the logged user's messages.
 */
public class UserAudioMessageViewItem extends MyAudioMessageViewItem {

    /**
     * Must differ from MyAudioMessageViewItem.VIEW_TYPE (1).
     */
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
    public int getMessageWrapperBackgroundColor() {
        return ResourcesCompat.getColor(getResources(), R.color.chat_user_message_background, null);
    }

    @Override
    public int getMessageButtonsColor() {
        return ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
    }

    /**
     * Longer messages get a wider bubble, and the first message of a run gets more space above.
     */
    @Override
    public void setMarginsDependingOnRecordLength(AudioMessage message, boolean isFirstUserAudio, boolean isLastUserAudio) {
        MarginLayoutParams params = (MarginLayoutParams) mMessageWrapper.getLayoutParams();
        // The mirror of the logged user's row: the margin goes on the end side.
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

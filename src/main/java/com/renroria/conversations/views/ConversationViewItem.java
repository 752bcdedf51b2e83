package com.renroria.conversations.views;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.Conversation;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;
import com.renroria.R;
import com.renroria.base.utils.views.CircleTransform;
import com.renroria.base.utils.views.UtilsViews;
import com.renroria.base.views.FullAvatarView;

/**
 * One row of a RecyclerView conversation list. Rows are reused, so each bind must reset every
 * property that another branch or the placeholder may have changed.
 */
public class ConversationViewItem extends ConstraintLayout {

    private ImageView mConversationIcon;
    private ImageView mConversationDetailsImage;
    private TextView mConversationName;
    private ImageView mConversationNameIcon;
    private TextView mConversationLastActionTime;
    private LinearLayout mConversationNameWrapper;
    private LinearLayout mConversationDetailsWrapper;
    private LinearLayout mConversationStatusWrapper;
    private TextView mNotificationCounterLabel;

    private EmojiTextView mConversationDetails;

    public ConversationViewItem(Context context) {
        super(context);
        init();
    }

    public ConversationViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConversationViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.conversation_view_item, this);
        mConversationName = findViewById(R.id.conversation_name);
        mConversationNameIcon = findViewById(R.id.conversation_name_icon);
        mConversationNameWrapper = findViewById(R.id.conversation_name_wrapper);
        mConversationIcon = findViewById(R.id.user_icon);
        mConversationLastActionTime = findViewById(R.id.conversation_last_action_time);
        mNotificationCounterLabel = findViewById(R.id.conversation_notifications_counter);
        mConversationStatusWrapper = findViewById(R.id.status_wrapper);
        mConversationDetailsWrapper = findViewById(R.id.conversation_details_wrapper);
        mConversationDetails = findViewById(R.id.conversation_details);
        mConversationDetailsImage = findViewById(R.id.conversation_details_icon);

    }

    /**
     * The space-only texts give the gray rounded backgrounds some width, so the row reads as a
     * loading skeleton. setContent clears those backgrounds again.
     */
    public void resetViewWithNoContent() {
        mConversationIcon.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_wrapper_lighter_gray, null));
        mConversationName.setText("       ");
        mConversationNameWrapper.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_wrapper_lighter_gray, null));
        mConversationDetails.setText("   ");
        mConversationNameIcon.setVisibility(GONE);
        mConversationDetailsImage.setVisibility(GONE);
        mConversationLastActionTime.setText("       ");
        mConversationDetailsWrapper.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_wrapper_lighter_gray, null));
        mConversationStatusWrapper.setVisibility(GONE);

    }

    /**
     * An unread count takes priority over delivery status: the status wrapper is hidden and the
     * counter shown. At zero or below, the counter is hidden and the status comes from the last
     * message. The text color is primary when there are unread messages and gray otherwise.
     */
    public void setStatusContent(Conversation conversation, int unreadMessages, AudioMessage lastAudioMessage) {
        int lastMessageStatusColor = ResourcesCompat.getColor(getResources(), R.color.gray, null);

        if (unreadMessages > 0) {
            lastMessageStatusColor = ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
            mConversationStatusWrapper.setVisibility(GONE);
            mNotificationCounterLabel.setVisibility(VISIBLE);
            // The badge has room for one digit, so counts above 9 are capped. For example, 12
            // shows "9+".
            String unreadMessagesText = unreadMessages > 9 ? "9+" : String.valueOf(unreadMessages);
            mNotificationCounterLabel.setText(unreadMessagesText);
        } else {
            mNotificationCounterLabel.setVisibility(GONE);
            UtilsViews.updateStatusView(mConversationStatusWrapper, lastAudioMessage, false);
        }

        setLastMessageStatus(conversation, lastAudioMessage, lastMessageStatusColor);
    }

    private void setLastMessageStatus(Conversation conversation, AudioMessage lastMessage, int color) {

        // The margin is edited in place, and the text-message branch sets it to 0. Resetting it to
        // 8dp on every bind keeps a reused row from keeping that 0.
        final MarginLayoutParams layoutParams = (MarginLayoutParams) mConversationDetails.getLayoutParams();
        layoutParams.leftMargin = UtilsViews.dpToPx(getContext(), 8);

        // With no last message, the text and icon are always gray, whatever color the caller
        // passed.
        if (lastMessage == null) {
            mConversationDetails.setText(getContext().getString(R.string.no_messages_yet));
            int lastMessageStatusColor = ResourcesCompat.getColor(getResources(), R.color.gray, null);
            // mutate() gives this row its own drawable state, so the tint does not reach other
            // rows that share the resource.
            Drawable detailsImageDrawable = mConversationDetailsImage.getDrawable().mutate();
            detailsImageDrawable.setColorFilter(lastMessageStatusColor, PorterDuff.Mode.SRC_IN);
            mConversationDetails.setTextColor(lastMessageStatusColor);
            mConversationDetailsImage.setImageDrawable(detailsImageDrawable);
        } else {
            String conversationText;
            // Type 1 is a text message; any other type is shown by its duration
            if (lastMessage.getType() != AudioMessage.EMOJI_MESSAGE) {
                // Duration, then ".", then, only in groups with a known sender, the sender's
                // simplified name.
                conversationText = lastMessage.getDurationInMinutes();
                conversationText = conversationText.concat(".");
                if (conversation.isGroup() && lastMessage.getUser() != null) {
                    conversationText = conversationText.concat(lastMessage.getUser().getSimplifiedName());
                }
                Drawable detailsImageDrawable = mConversationDetailsImage.getDrawable().mutate();
                detailsImageDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                mConversationDetailsImage.setImageDrawable(detailsImageDrawable);
                mConversationDetailsImage.setVisibility(VISIBLE);

            } else {
                conversationText = lastMessage.getText();
                mConversationDetailsImage.setVisibility(GONE);
                // Text messages show no icon, so the 8dp gap before the text is removed.
                layoutParams.leftMargin = UtilsViews.dpToPx(getContext(), 0);
            }
            mConversationDetails.setText(conversationText);
            mConversationDetails.setTextColor(color);
        }
    }

    public void setContent(Conversation conversation, boolean shouldAddSpaceAtBottom, boolean shouldAddSpaceAtTop, FullAvatarView.FullAvatarBuilder.OnAvatarClickListener onAvatarClickListener) {

        mConversationIcon.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_wrapper_accent, null));

        // A new listener is set on every bind and captures this conversation, so a reused row
        // opens the right avatar. onAvatarClickListener is called without a null check.
        mConversationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvatarClickListener.onAvatarClick(conversation.getRemotePhotoUrl(),
                        conversation.getName(),
                        null,
                        null,
                        false,
                        mConversationIcon);
            }
        });

        // Removes the placeholder backgrounds that resetViewWithNoContent set.
        mConversationNameWrapper.setBackground(null);
        mConversationName.setText(conversation.getName());
        mConversationLastActionTime.setText(conversation.getPrettyUpdatedAt());
        mConversationDetailsWrapper.setBackground(null);
        mConversationDetailsImage.setVisibility(VISIBLE);

        Drawable conversationDrawable;
        if (conversation.isGroup()) {
            conversationDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_group, null);
            mConversationNameIcon.setVisibility(VISIBLE);
        } else {
            conversationDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_account, null);
            mConversationNameIcon.setVisibility(GONE);
        }

        // Mutated before tinting, so the lightGray filter does not change every other use of
        // ic_group or ic_account.
        if (conversationDrawable != null) {
            conversationDrawable = conversationDrawable.mutate();
            conversationDrawable.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.lightGray, null), PorterDuff.Mode.SRC_IN);
        }

        // A photo is loaded only when the URL is non-null, non-empty and not the literal text
        // "null"; otherwise the fallback icon is used.
        if (conversation.getRemotePhotoUrl() != null && !conversation.getRemotePhotoUrl().isEmpty() && !conversation.getRemotePhotoUrl().equals("null")) {
            mConversationIcon.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_wrapper_white, null));
            mConversationIcon.setPadding(0, 0, 0, 0);
            mConversationIcon.setColorFilter(new ColorFilter());
            // Clears the fallback icon's padding and image, so a reused row does not show it while
            // the photo loads.
            mConversationIcon.setImageDrawable(null);

            Picasso.with(getContext())
                    .load(conversation.getRemotePhotoUrl())
                    .transform(new CircleTransform())
                    .into(mConversationIcon);
        } else {
            // A load still pending for the row's previous conversation would replace the icon.
            Picasso.with(getContext()).cancelRequest(mConversationIcon);
            mConversationIcon.clearColorFilter();
            mConversationIcon.setImageBitmap(null);
            mConversationIcon.setImageDrawable(conversationDrawable);
            // The fallback icon sits inside a 7dp inset within the bordered circle.
            int dimen = UtilsViews.dpToPx(getContext(), 7);
            mConversationIcon.setPadding(dimen, dimen, dimen, dimen);
            mConversationIcon.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_wrapper_white_border, null));
        }

        // The view must already carry RecyclerView.LayoutParams; the cast has no check. Bottom
        // margin is 8dp or 4dp and top margin is 4dp or 0dp. Both are set on every bind so reuse
        // never keeps a previous row's spacing.
        if (shouldAddSpaceAtBottom) {
            RecyclerView.LayoutParams recyclerViewLayoutParams = (RecyclerView.LayoutParams) getLayoutParams();
            recyclerViewLayoutParams.bottomMargin = UtilsViews.dpToPx(getContext(), 8);
            setLayoutParams(recyclerViewLayoutParams);
        } else {
            RecyclerView.LayoutParams recyclerViewLayoutParams = (RecyclerView.LayoutParams) getLayoutParams();
            recyclerViewLayoutParams.bottomMargin = UtilsViews.dpToPx(getContext(), 4);
            setLayoutParams(recyclerViewLayoutParams);
        }
        if (shouldAddSpaceAtTop) {
            RecyclerView.LayoutParams recyclerViewLayoutParams = (RecyclerView.LayoutParams) getLayoutParams();
            recyclerViewLayoutParams.topMargin = UtilsViews.dpToPx(getContext(), 4);
            setLayoutParams(recyclerViewLayoutParams);
        } else {
            RecyclerView.LayoutParams recyclerViewLayoutParams = (RecyclerView.LayoutParams) getLayoutParams();
            recyclerViewLayoutParams.topMargin = UtilsViews.dpToPx(getContext(), 0);
            setLayoutParams(recyclerViewLayoutParams);
        }
    }
}

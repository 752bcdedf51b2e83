package com.renroria.conversations.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.base.database.models.User;
import com.squareup.picasso.Picasso;
import com.renroria.R;
import com.renroria.base.utils.views.CircleTransform;
import com.renroria.base.utils.views.UtilsViews;

import org.jetbrains.annotations.NotNull;

/**
 * Shows one selected user's name and photo. The fallback is a white-tinted ic_account icon.
 */
public class SelectedUserItemView extends ConstraintLayout {

    private TextView mUserName;
    private ImageView mUserPhoto;

    public SelectedUserItemView(Context context) {
        super(context);
        init();
    }

    public SelectedUserItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectedUserItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.selected_user_item_view, this);
        mUserPhoto = findViewById(R.id.user_icon);
        mUserName = findViewById(R.id.name);
    }

    /**
     * The photo URL must not be null, because isEmpty() is called on it directly. Unlike
     * ConversationViewItem, the literal text "null" is treated as a real URL here.
     */
    public void setContent(@NotNull User user) {
        // The views are checked for null because the layout may not contain these ids.
        if (mUserName != null) { mUserName.setText(user.getName()); }
        if(mUserPhoto != null) {
            if(!user.getRemotePhotoUrl().isEmpty()) {
                Picasso.with(getContext())
                        .load(user.getRemotePhotoUrl())
                        .transform(new CircleTransform())
                        .into(mUserPhoto);
            } else {
                // Cancels any load still pending for a previous user, so it cannot replace the
                // fallback icon.
                Picasso.with(getContext()).cancelRequest(mUserPhoto);
                Drawable picture = AppCompatResources.getDrawable(getContext(), R.drawable.ic_account);
                if(picture != null) {
                    // mutate() keeps the white tint off the shared ic_account drawable, which
                    // ConversationViewItem tints lightGray.
                    picture = picture.mutate();
                    picture.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.white, null), PorterDuff.Mode.SRC_IN);
                    int pixels = UtilsViews.dpToPx(getContext(), 5);
                    mUserPhoto.setPadding(pixels, pixels, pixels, pixels);
                    mUserPhoto.setImageDrawable(picture);
                }
            }
        }
    }
}

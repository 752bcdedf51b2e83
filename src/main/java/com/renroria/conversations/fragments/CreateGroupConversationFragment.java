/*
 * Runs the screen for creating a group conversation: a group name field, an optional photo, and a
 * horizontal list of the users passed in as arguments. The view forwards user actions to the
 * shared CreateGroupConversationPresenter instance (photo tap, add more, create), and the
 * presenter calls back into the View contract methods here. A photo goes from the permission check
 * to the image picker, then to cropping. The crop result lands in mPhotoUri, which is shared by
 * the add-more, restore and create paths. Most callbacks post to the main looper, so the presenter
 * may call them from another thread.
 */
package com.renroria.conversations.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.core.base.database.models.User;
import com.core.base.utils.ValidationTypes;
import com.core.conversations.CreateGroupConversationContract;
import com.core.conversations.CreateGroupConversationPresenter;
import com.squareup.picasso.Picasso;
import com.renroria.R;
import com.renroria.base.fragments.BaseFragment;
import com.renroria.base.utils.PathUtil;
import com.renroria.base.utils.Tracker;
import com.renroria.base.utils.views.CircleTransform;
import com.renroria.base.utils.views.UtilsViews;
import com.renroria.base.views.LoadingWrapper;
import com.renroria.conversations.activities.CreateGroupConversationActivity;
import com.renroria.conversations.adapters.SelectedUsersListAdapter;
import com.renroria.conversations.view_models.SelectedUserViewModel;
import com.yalantis.ucrop.UCrop;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.PicassoEngine;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * View side of the create-group contract; attach and detach hand this instance to the presenter
 * under a tag supplied by the base fragment.
 */
public class CreateGroupConversationFragment extends BaseFragment implements CreateGroupConversationContract.View {

    public static final String TAG = "create_group_conversation_fragment";

    private ImageView mGroupPhoto;
    private TextInputLayout mGroupNameWrapper;
    private TextInputEditText mGroupName;
    private TextView mUsersListLabel;
    private RecyclerView mUsersList;
    private LinearLayout mAddMore;
    private LoadingWrapper mLoading;
    private SelectedUsersListAdapter mAdapter;

    /**
     * Cropped or restored photo Uri. It is null while no photo is chosen, and then
     * createGroupConversation sends a null file.
     */
    private Uri mPhotoUri;

    /**
     * Set from outside through setOnCreateGroupListener and may stay null. It receives true when
     * creation starts and false when it ends or fails.
     */
    private CreateGroupConversationActivity.OnCreatingGroupListener mCreateGroupListener;

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_create_group_conversation;
    }

    @Override
    protected void init(View view, Bundle savedInstanceState) {
        mGroupPhoto = view.findViewById(R.id.group_photo);
        mGroupNameWrapper = view.findViewById(R.id.group_name_wrapper);
        mGroupName = view.findViewById(R.id.group_name);
        mUsersListLabel = view.findViewById(R.id.users_list_label);
        mUsersList = view.findViewById(R.id.users_list);
        mLoading = view.findViewById(R.id.create_group_loading);
        mAddMore = view.findViewById(R.id.add_more_friends_wrapper);
        // Each view is null-checked because findViewById returns null when the layout lacks that
        // id.
        if (mGroupPhoto != null) {
            mGroupPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateGroupConversationPresenter.getInstance()
                            .openPhotoSelection();
                }
            });
        }
        if (mAddMore != null) {
            mAddMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before leaving, the typed name and the chosen photo are saved in the
                    // presenter instance, which outlives this fragment, so a later restore can
                    // hand them back through restoreData.
                    if (getActivity() != null) {
                        String name = mGroupName != null
                                ? mGroupName.getText().toString()
                                : "";
                        CreateGroupConversationPresenter.getInstance()
                                .saveData(name, mPhotoUri);
                        getActivity().onBackPressed();
                    }
                }
            });
        }
        // The adapter must exist before loadUsers, because the presenter may answer with
        // showUsers, which writes into mAdapter. restore runs last, so the saved name and photo
        // land on views that are already bound.
        initAdapter();
        loadUsers();
        CreateGroupConversationPresenter.getInstance().restore();
    }

    /**
     * Turns the photo Uri into a file through PathUtil. If the path is null or the Uri cannot be
     * parsed, photo stays null and the group is still created without a file. The name is sent as
     * typed; validation is left to the presenter, which reports back through invalidGroupName.
     */
    public void createGroupConversation() {
        String name = mGroupName != null
                ? mGroupName.getText().toString()
                : "";
        File photo = null;
        if (mPhotoUri != null) {
            try {
                String imagePath = PathUtil.getPath(getContext(), mPhotoUri);
                photo = imagePath != null ? new File(imagePath) : null;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        Tracker.trackEvent("create_group_conversation");
        CreateGroupConversationPresenter.getInstance()
                .createGroupConversation(name, photo);
    }

    public void setOnCreateGroupListener(CreateGroupConversationActivity.OnCreatingGroupListener listener) {
        mCreateGroupListener = listener;
    }

    /**
     * Reads the "users" parcelable list from the arguments and converts it to User models. With no
     * arguments or no such key, nothing is sent to the presenter.
     */
    private void loadUsers() {
        if (getArguments() != null) {
            ArrayList<SelectedUserViewModel> usersInfo =
                    getArguments().getParcelableArrayList("users");
            if (usersInfo != null) {
                ArrayList<User> users = SelectedUserViewModel.buildUsersArrayList(usersInfo);
                CreateGroupConversationPresenter.getInstance().loadUsers(users);
            }
        }
    }

    private void initAdapter() {
        mAdapter = new SelectedUsersListAdapter(getContext());
        // Horizontal, not reversed, so the selected users scroll sideways in order.
        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        if (mUsersList != null) {
            mUsersList.setLayoutManager(layoutManager);
            mUsersList.setAdapter(mAdapter);
        }
    }

    @Override
    protected void attachViewToPresenter(String tag) {
        CreateGroupConversationPresenter.getInstance()
                .attachView(this, tag);
    }

    @Override
    protected void detachViewFromPresenter(String tag) {
        CreateGroupConversationPresenter.getInstance()
                .detachView(tag);
    }

    @Override
    public void showMessage(int messageRes) {

    }

    @Override
    public void showMessage(final String message) {
        // Posting to the main looper lets this run from a background thread. The context check
        // skips the toast if the fragment was detached before the message ran.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        };
        handler.sendEmptyMessage(0);
    }

    @Override
    public void showError(int errorRes) {

    }

    @Override
    public void showError(final String error) {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                }
            }
        };
        handler.sendEmptyMessage(0);
    }

    @Override
    public void showAuthScreen() {

    }

    @Override
    public void showUsers(ArrayList<User> users) {
        // A null list leaves the label and adapter untouched. An empty list still sets the label,
        // with count "0".
        if (users == null) return;
        if (mUsersListLabel != null) {
            // The count is passed as a string into the format resource; for example, 3 users gives
            // "3".
            String count = String.valueOf(users.size());
            mUsersListLabel.setText(getString(R.string.friends_invited, count));
        }
        if (mAdapter != null) {
            mAdapter.setUsers(users);
        }
    }

    @Override
    public void showPhotoSelection() {
        // Storage read permission is needed before the picker opens. When it is missing, the
        // request goes out and onRequestPermissionsResult opens the picker if the user grants it.
        if (getActivity() == null || getContext() == null) return;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 3 is the storage permission request code
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    3);
        } else {
            openPhotoSelection();
        }
    }

    /**
     * Opens a picker for exactly one JPEG or PNG image in portrait orientation. Its result comes
     * back in onActivityResult under the same request code.
     */
    private void openPhotoSelection() {
        // 103 is the image selection request code
        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                .countable(false)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(new PicassoEngine())
                .forResult(103);
    }

    @Override
    public void showPhoto(Uri uri) {
        // This runs on the calling thread, unlike most callbacks here.
        if (getContext() == null || uri == null || mGroupPhoto == null) return;
        int padding = UtilsViews.dpToPx(getContext(), 4f);
        mGroupPhoto.setPadding(padding, padding, padding, padding);
        // setColorFilter replaces any earlier filter on the view. Multiplying by white leaves the
        // photo's colors as they are.
        mGroupPhoto.setColorFilter(ContextCompat.getColor(getContext(),
                R.color.white),
                PorterDuff.Mode.MULTIPLY);
        // CircleTransform crops the loaded image to a circle before Picasso places it into the
        // view.
        Picasso.with(getContext())
                .load(uri)
                .transform(new CircleTransform())
                .into(mGroupPhoto);
        mGroupPhoto.invalidate();
    }

    @Override
    public void showAfterCreateGroupConversation(final long conversationId) {
        // On success the id goes back to the calling activity as the "conversation_id" extra with
        // RESULT_OK, and the activity finishes. On failure a toast is shown and the loading state
        // is cleared, so the user can try again.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // -1 means the conversation could not be created
                if (conversationId != -1L) {
                    if (getActivity() == null) return;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putLong("conversation_id", conversationId);
                    intent.putExtras(bundle);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.error_create_conversation,
                                Toast.LENGTH_SHORT).show();
                    }
                    endCreatingConversation();
                }
            }
        };
        handler.sendEmptyMessage(0);
    }

    @Override
    public void startCreatingConversation() {
        // Shows the loading overlay and tells the listener that creation is in progress;
        // endCreatingConversation undoes both.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mLoading != null) {
                    mLoading.setVisibility(View.VISIBLE);
                }
                if (mCreateGroupListener != null) {
                    mCreateGroupListener.onGroupCreateStatusChange(true);
                }
            }
        };
        handler.sendEmptyMessage(0);
    }

    @Override
    public void endCreatingConversation() {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mLoading != null) {
                    mLoading.setVisibility(View.GONE);
                }
                if (mCreateGroupListener != null) {
                    mCreateGroupListener.onGroupCreateStatusChange(false);
                }
            }
        };
        handler.sendEmptyMessage(0);
    }

    @Override
    public void restoreData(String name, Uri photoUri) {
        if (mGroupName != null) {
            mGroupName.setText(name);
        }
        if (mGroupPhoto != null && photoUri != null) {
            mPhotoUri = photoUri;
            CreateGroupConversationPresenter.getInstance()
                    .setPhoto(photoUri);
        }
    }

    @Override
    public void invalidGroupName(int code) {
        // Only VALIDATION_NULL_OR_EMPTY produces a message. Any other code leaves it null, which
        // turns the error off and clears its text. This overload is not posted, so it must be
        // called on the main thread.
        String message = null;
        switch (code) {
            // 1: the group name is empty
            case ValidationTypes.VALIDATION_NULL_OR_EMPTY:
                message = getString(R.string.input_required,
                        getString(R.string.group_name_input));
                break;
        }
        mGroupNameWrapper.setErrorEnabled(message != null);
        mGroupNameWrapper.setError(message);
    }

    @Override
    public void invalidGroupName(final String message) {
        // Unlike the code overload, this one sets the text without touching setErrorEnabled.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mGroupNameWrapper != null) {
                    mGroupNameWrapper.setError(message);
                }
            }
        };
        handler.sendEmptyMessage(0);
    }

    @Override
    public void invalidGroupPhoto(int code) {

    }

    @Override
    public void invalidGroupPhoto(final String message) {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        };
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first picked Uri is used. It is sent to cropping under the "group_icon" name,
        // and the cropped result returns here with UCrop.REQUEST_CROP.
        if (requestCode == 103 &&
                resultCode == Activity.RESULT_OK) {
            List<Uri> images = Matisse.obtainResult(data);
            if (images != null && !images.isEmpty()) {
                UtilsViews.cropImage(images.get(0),
                        "group_icon",
                        getActivity());
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // A cancelled or failed crop leaves mPhotoUri unchanged; errors are only printed.
            if (resultCode == Activity.RESULT_OK && data != null) {
                mPhotoUri = UCrop.getOutput(data);
                CreateGroupConversationPresenter.getInstance()
                        .setPhoto(mPhotoUri);
            } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
                Throwable error = UCrop.getError(data);
                if (error != null) {
                    error.printStackTrace();
                }
            }
        }
        // The super call runs for every request code, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Denial, or an empty result array from a cancelled request, does nothing, so the picker
        // simply stays closed.
        if (requestCode == 3 &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPhotoSelection();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}

package com.renroria.conversations.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.core.base.database.models.User;
import com.renroria.conversations.views.SelectedUserItemView;

import java.util.ArrayList;

/**
 * Shows the currently selected users as wrap-content items, one item per user.
 */
public class SelectedUsersListAdapter extends RecyclerView.Adapter<SelectedUsersListAdapter.SelectedUserItemViewHolder> {

    private Context mContext;
    private ArrayList<User> mUsers;

    public SelectedUsersListAdapter(Context context) {
        mContext = context;
        mUsers = new ArrayList<>();
    }


    /**
     * The list is copied into the adapter's own list, so later changes to the caller's list do not
     * affect it. No change is notified here, so callers must notify the adapter themselves.
     */
    public void setUsers(ArrayList<User> users) {
        if(mUsers == null) {
            mUsers = new ArrayList<>();
        }
        mUsers.clear();
        if(users != null) {
            mUsers.addAll(users);
        }
    }

    @Override
    public SelectedUserItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SelectedUserItemView view = new SelectedUserItemView(mContext);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SelectedUserItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectedUserItemViewHolder holder, int position) {
        holder.setContent(mUsers.get(position));
    }

    @Override
    public int getItemCount() {
        if(mUsers != null) {
            return mUsers.size();
        } else {
            return 0;
        }
    }

    public static class SelectedUserItemViewHolder extends RecyclerView.ViewHolder {

        private SelectedUserItemView mSelectedUserItemView;

        public SelectedUserItemViewHolder(SelectedUserItemView view) {
            super(view);
            mSelectedUserItemView = view;
        }

        public void setContent(User user) {
            mSelectedUserItemView.setContent(user);
        }
    }
}

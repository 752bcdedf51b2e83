package com.renroria.base.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.core.base.utils.Utils;

/**
 * Base for the app's fragments. The view is inflated from getFragmentLayout(); once it exists the
 * fragment is attached to its presenter under an id of its own and init runs, so presenter calls
 * made from init already reach this view. The view is detached again when it is destroyed.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Generated once per fragment, so attach and detach always name the same registration.
     */
    private final String mUniqueId = Utils.generateToken();

    protected abstract int getFragmentLayout();

    protected abstract void init(View rootView, Bundle savedInstanceState);

    protected abstract void attachViewToPresenter(String uniqueId);

    protected abstract void detachViewFromPresenter(String uniqueId);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself; the container still supplies the layout params.
        return inflater.inflate(getFragmentLayout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachViewToPresenter(mUniqueId);
        init(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Detached before super, while the view still exists. A fragment that comes back from the
        // back stack gets a new view and attaches again under the same id.
        detachViewFromPresenter(mUniqueId);
        super.onDestroyView();
    }
}

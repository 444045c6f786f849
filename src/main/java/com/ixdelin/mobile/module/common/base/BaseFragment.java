package com.ixdelin.mobile.module.common.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.utils.ToastUtil;

/**
 * Parent of the app's fragments. It tells its subclass when the fragment becomes visible to the
 * user or stops being so (resumed and shown, or selected in a pager), and carries the hooks that
 * the hosts call.
 */
public class BaseFragment extends Fragment {
    /** Set once the fragment's view exists. */
    protected boolean isPrepared;
    /** True until the fragment's first load has started. */
    protected boolean firstLoad = true;
    private boolean userVisible;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isPrepared = true;
    }

    @Override
    public void onDestroyView() {
        isPrepared = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && !isHidden()) {
            dispatchUserVisible(true);
        }
    }

    @Override
    public void onPause() {
        dispatchUserVisible(false);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            dispatchUserVisible(isVisibleToUser);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            dispatchUserVisible(!hidden);
        }
    }

    public void dispatchUserVisible(boolean visible) {
        if (userVisible != visible) {
            userVisible = visible;
            onVisibilityChanged(visible);
        }
    }

    public boolean isUserVisible() {
        return userVisible;
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /** The host's tab for this fragment was tapped while already selected. */
    public void onFragmentClickVisible() {
    }

    public void onNetworkStateChanged(boolean connected) {
    }

    /** The member signed in (true) or out (false); the host forwards its onAccessChanged. */
    public void updateAccess(boolean accessGranted) {
    }

    public void refresh() {
    }

    protected void showLoadError() {
        if (getContext() != null) {
            ToastUtil.show(getContext(), getString(R.string.load_error));
        }
    }
}

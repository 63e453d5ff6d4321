/*
 * Base for screen fragments. On attach it keeps the context and builds its NavigationItemAsset
 * from the arguments FragmentFactory set. onCreateView inflates the subclass's layout into mView.
 * setFragment passes a navigation item back to FragmentFactory to replace this screen in the host
 * activity.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * A screen: its layout in mView and its navigation item from its arguments.
 */
public abstract class BaseFragment extends Fragment {

    protected Context mContext;
    protected View mView;
    protected NavigationItemAsset mNavigationItemAsset;

    @LayoutRes
    public abstract int getLayoutId();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mContext = context;
        // Arguments are null for a fragment created without them, and NavigationItemAsset then
        // uses an empty bundle; the item is rebuilt on every attach.
        mNavigationItemAsset = new NavigationItemAsset(getArguments());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(getLayoutId(), container, false);
        return mView;
    }

    public void setFragment(@NonNull NavigationItemAsset navigationItemAsset) {
        // requireActivity throws if the fragment isn't attached, for example after it has been
        // removed.
        FragmentFactory.setFragment(requireActivity(), navigationItemAsset);
    }
}

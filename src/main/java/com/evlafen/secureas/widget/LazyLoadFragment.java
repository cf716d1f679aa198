/*
 * Subclasses name their layout and get lazyLoad() right after the view is created, paired with
 * stopLoad() just before it is destroyed. findViewById() searches the root kept from onCreateView,
 * so it works only after that has run; before then the root is null.
 */
package com.evlafen.secureas.widget;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlafen.secureas.BaseFragment;

/**
 * Inflates the layout that setContentView() names and calls lazyLoad() once the view exists;
 * stopLoad() runs when the view goes.
 */
public abstract class LazyLoadFragment extends BaseFragment {

    private View view;

    protected abstract int setContentView();

    protected abstract void lazyLoad();

    protected void stopLoad() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(setContentView(), container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after the super call so that the view is fully set up when subclasses look up
        // their children.
        lazyLoad();
    }

    @Override
    public void onDestroyView() {
        stopLoad();
        super.onDestroyView();
    }

    protected View findViewById(int id) {
        return view.findViewById(id);
    }
}

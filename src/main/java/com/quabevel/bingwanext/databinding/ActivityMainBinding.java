/*
 * Binds the main layout's FrameLayout root and its FragmentContainerView to typed fields; both
 * inflate overloads end in bind, which throws a NullPointerException naming the id when the
 * container is absent.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityMainBinding {
    private final FrameLayout rootView;

    public final FragmentContainerView fragmentContainer;

    private ActivityMainBinding(FrameLayout rootView, FragmentContainerView fragmentContainer) {
        this.rootView = rootView;
        this.fragmentContainer = fragmentContainer;
    }

    public static ActivityMainBinding bind(View view) {
        int id;
        id = ResourceIds.fragmentContainer;
        FragmentContainerView fragmentContainer = (FragmentContainerView) ViewBindings.findChildViewById(view, id);
        if (fragmentContainer == null) {
            // With only one required view, the check throws directly instead of breaking out of a
            // labelled block; getResourceName puts the readable id name in the message.
            String resourceName = view.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        return new ActivityMainBinding((FrameLayout) view, fragmentContainer);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return ActivityMainBinding.inflate(inflater, null, false);
    }

    public FrameLayout getRootView() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // False keeps inflate returning the layout root rather than the parent; attaching happens
        // afterwards and needs a non-null parent.
        View root = inflater.inflate(LayoutIds.activityMain, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return ActivityMainBinding.bind(root);
    }
}

/*
 * Binds the settings container layout, a LinearLayout root holding a TabLayout and a ViewPager2,
 * to typed fields. Both inflate methods inflate LayoutIds.fragmentSettingsContainer and pass the
 * result to bind. bind checks tabLayout, then viewPager, and throws a NullPointerException naming
 * the first id it cannot find.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class FragmentSettingsContainerBinding {
    private final LinearLayout rootLayout;

    public final TabLayout tabLayout;

    public final ViewPager2 viewPager;

    private FragmentSettingsContainerBinding(LinearLayout rootParam, TabLayout tabLayoutParam, ViewPager2
            viewPagerParam) {
        this.rootLayout = rootParam;
        this.tabLayout = tabLayoutParam;
        this.viewPager = viewPagerParam;
    }

    public LinearLayout getRoot() {
        return this.rootLayout;
    }

    public static FragmentSettingsContainerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup)null, false);
    }

    public static FragmentSettingsContainerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean
            attachToParent) {
        // attachToRoot is false so inflate returns the layout's own root, which bind needs for its
        // cast; attaching happens afterwards through addView.
        View root = inflater.inflate(LayoutIds.fragmentSettingsContainer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Uses the same ResourceIds.tabLayout and ResourceIds.viewPager as the shop container binding,
     * so both layouts depend on those ids. A root that is not a LinearLayout fails at the cast
     * before construction.
     */
    public static FragmentSettingsContainerBinding bind(View rootView0) {
        int id = ResourceIds.tabLayout;
        TabLayout tabLayout5;
        tabLayout5 = (TabLayout) ViewBindings.findChildViewById(rootView0, id);
        if (tabLayout5 != null) {
            id = ResourceIds.viewPager;
            ViewPager2 viewPager7;
            viewPager7 = (ViewPager2) ViewBindings.findChildViewById(rootView0, id);
            if (viewPager7 != null) {
                return new FragmentSettingsContainerBinding((LinearLayout) rootView0, tabLayout5, viewPager7);
            }
        }
        String missingId = rootView0.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

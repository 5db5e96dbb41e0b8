/*
 * Binds the shop container layout, a LinearLayout root with a TabLayout and a ViewPager2, to two
 * public fields. inflate uses LayoutIds.fragmentShopContainer and calls bind. bind requires
 * ResourceIds.tabLayout and then ResourceIds.viewPager, and throws a NullPointerException naming
 * whichever is missing first.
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

public final class FragmentShopContainerBinding {
    private final LinearLayout rootLayout;

    public final TabLayout tabLayout;

    public final ViewPager2 viewPager;

    private FragmentShopContainerBinding(LinearLayout rootParam, TabLayout tabLayoutParam, ViewPager2
            viewPagerParam) {
        this.rootLayout = rootParam;
        this.tabLayout = tabLayoutParam;
        this.viewPager = viewPagerParam;
    }

    public LinearLayout getRoot() {
        return this.rootLayout;
    }

    public static FragmentShopContainerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup)null, false);
    }

    public static FragmentShopContainerBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot false keeps root as the inflated LinearLayout that bind casts.
        View root = inflater.inflate(LayoutIds.fragmentShopContainer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Searches the same two ids as the settings container binding, so a change to either id
     * affects both layouts. If the tab layout is missing, the view pager is never looked up.
     */
    public static FragmentShopContainerBinding bind(View rootView0) {
        int id = ResourceIds.tabLayout;
        TabLayout tabLayout5;
        tabLayout5 = (TabLayout) ViewBindings.findChildViewById(rootView0, id);
        if (tabLayout5 != null) {
            id = ResourceIds.viewPager;
            ViewPager2 viewPager7;
            viewPager7 = (ViewPager2) ViewBindings.findChildViewById(rootView0, id);
            if (viewPager7 != null) {
                return new FragmentShopContainerBinding((LinearLayout) rootView0, tabLayout5, viewPager7);
            }
        }
        String missingId = rootView0.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the views of LayoutIds.activity_fleet_shop_settings to typed fields on a CoordinatorLayout
 * root. inflate creates and optionally attaches the tree, then calls bind. bind looks up four
 * children (a LinearLayout, a TabLayout, a MaterialToolbar and a ViewPager2) in order and throws a
 * NullPointerException naming the first missing id.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityFleetShopSettingsBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Filled from ResourceIds.llContainer, so the field name does not match the id it is bound to.
   */
  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ViewPager2 viewPager;

  private ActivityFleetShopSettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout llContent, @NonNull TabLayout tabLayout,
      @NonNull MaterialToolbar toolbar, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.llContent = llContent;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFleetShopSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFleetShopSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies only LayoutParams; attaching is done by hand when attachToParent is true,
    // and that requires a non-null parent.
    View root = inflater.inflate(LayoutIds.activity_fleet_shop_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFleetShopSettingsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The lookup uses llContainer while the local and the field are llContent, so a missing view
      // reports llContainer in the message.
      id = ResourceIds.llContainer;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = ResourceIds.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = ResourceIds.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = ResourceIds.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // All four children were found before this cast; a root that is not a CoordinatorLayout
      // throws ClassCastException here.
      return new ActivityFleetShopSettingsBinding((CoordinatorLayout) rootView, llContent, tabLayout,
          toolbar, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, with the fixed prefix followed by the id's resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the shop screen's layout, which has a CoordinatorLayout root, to fields for its app bar,
 * content frame and toolbar. Callers either inflate LayoutIds.activityShop through inflate or bind
 * a tree that already exists. Both paths reach bind, which returns an instance only when all three
 * views are present.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityShopBinding {
  private final CoordinatorLayout rootView;

  public final AppBarLayout appBarLayout;

  /**
   * Taken from ResourceIds.shopContainer. Apart from the layout id, this is the only id that
   * differs from the settings binding.
   */
  public final FrameLayout contentFrame;

  public final Toolbar toolbar;

  private ActivityShopBinding(CoordinatorLayout rootView,
      AppBarLayout appBarLayout, FrameLayout contentFrame,
      Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.contentFrame = contentFrame;
    this.toolbar = toolbar;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent there are no parent layout params to build, and the caller must place the
   * returned root itself.
   */
  public static ActivityShopBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityShopBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.activityShop, parent, false);
    // parent must be non-null here, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityShopBinding bind(View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      id = ResourceIds.appBarLayout;
      AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = ResourceIds.shopContainer;
      FrameLayout contentFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      // The same id as every other binding's toolbar. The cast to androidx Toolbar also accepts
      // its subclasses.
      id = ResourceIds.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityShopBinding((CoordinatorLayout) rootView, appBarLayout, contentFrame,
          toolbar);
    }
    // id still holds the value of the failed lookup; for example, it is ResourceIds.shopContainer
    // when the app bar was found but the frame was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

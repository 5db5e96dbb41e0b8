/*
 * Holds typed references to the app bar, the toolbar and the content frame of the layout
 * LayoutIds.activityAutoPilot, whose root is a CoordinatorLayout. inflate creates the view tree
 * and passes it to bind, and bind can also be called on an existing tree. bind either returns a
 * binding with all three views set or throws, naming the first view it could not find.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityAutoPilotBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final Toolbar toolbar;

  private ActivityAutoPilotBinding(@NonNull final CoordinatorLayout rootView,
      @NonNull final AppBarLayout appBarLayout, @NonNull final FrameLayout contentFrame,
      @NonNull final Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.contentFrame = contentFrame;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAutoPilotBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAutoPilotBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The parent supplies layout params only, and attaching is done with addView. So
    // attachToParent set to true requires a non-null parent.
    final View root = inflater.inflate(LayoutIds.activityAutoPilot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAutoPilotBinding bind(@NonNull final View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    // The checks run in the order appBarLayout, contentFrame, toolbar, so if several views are
    // absent the error names the earliest one.
    missingId: {
      id = ResourceIds.appBarLayout;
      final AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = ResourceIds.contentFrame;
      final FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = ResourceIds.toolbar;
      final Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Throws ClassCastException if the inflated root is not a CoordinatorLayout.
      return new ActivityAutoPilotBinding((CoordinatorLayout) rootView, appBarLayout,
          contentFrame, toolbar);
    }
    // getResourceName turns the int held in id into a readable name for the exception message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the retry-queue layout to an object exposing an app bar, two buttons, a linear content
 * layout, a RecyclerView and a toolbar, along with the CoordinatorLayout root. inflate builds the
 * tree from LayoutIds.activity_retry_queue, and bind resolves each of the six children by id in
 * order. It then returns the binding or throws with the first missing id's resource name.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityRetryQueueBinding {
  /**
   * Reached only through getRoot(). bind's cast requires the layout root to be a
   * CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final MaterialButton clearButton;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final RecyclerView queueList;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so every instance has passed bind's null checks on all six children.
   */
  private ActivityRetryQueueBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull MaterialButton retryButton,
      @NonNull MaterialButton clearButton, @NonNull LinearLayout contentLayout,
      @NonNull RecyclerView queueList, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.retryButton = retryButton;
    this.clearButton = clearButton;
    this.contentLayout = contentLayout;
    this.queueList = queueList;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRetryQueueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRetryQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the inflated root, not the parent, is returned and handed to
    // bind. The parent still supplies layout params.
    View root = inflater.inflate(LayoutIds.activity_retry_queue, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRetryQueueBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its id can be reported.
    int id;
    // A null lookup breaks out of this labeled block with id left at the missing view's id.
    // Falling through to the code after the block always means a failure.
    missingId: {
      // The order here decides which id is reported. For example, if retryButton and queueList are
      // both absent, only retryButton appears in the message.
      id = ResourceIds.appBar;
      AppBarLayout appBar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = ResourceIds.retryButton;
      MaterialButton retryButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = ResourceIds.clearButton;
      MaterialButton clearButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = ResourceIds.contentLayout;
      LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.queueList;
      RecyclerView queueList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (queueList == null) {
        break missingId;
      }

      id = ResourceIds.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only after all children are found, so a wrong root type shows up as
      // ClassCastException here.
      return new ActivityRetryQueueBinding((CoordinatorLayout) rootView, appBar, retryButton,
          clearButton, contentLayout, queueList, toolbar);
    }
    // getResourceName yields the full package:type/entry name for the failed id, or throws
    // Resources.NotFoundException if the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

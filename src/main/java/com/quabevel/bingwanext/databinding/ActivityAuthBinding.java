/*
 * Holds typed references to the views of the layout LayoutIds.activityAuth, whose root is a
 * ConstraintLayout. Callers either use inflate, which builds the view tree and then calls bind, or
 * call bind directly on a tree they already have. bind looks up each required child by resource id
 * and throws if any is absent, so a binding that is returned always has every field set.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityAuthBinding {
  /**
   * Kept private and exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton firstButton;

  @NonNull
  public final MaterialButton secondButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView firstTextView;

  @NonNull
  public final TextView secondTextView;

  @NonNull
  public final TextView thirdTextView;

  private ActivityAuthBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final MaterialButton firstButton, @NonNull final MaterialButton secondButton,
      @NonNull final ProgressBar progressBar, @NonNull final TextView firstTextView,
      @NonNull final TextView secondTextView, @NonNull final TextView thirdTextView) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.progressBar = progressBar;
    this.firstTextView = firstTextView;
    this.secondTextView = secondTextView;
    this.thirdTextView = thirdTextView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so there is no container to resolve the root's XML layout params
   * against.
   */
  @NonNull
  public static ActivityAuthBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The parent is passed only for layout params, and attaching is done with addView below. That
    // is why attachToParent set to true needs a non-null parent.
    final View root = inflater.inflate(LayoutIds.activityAuth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuthBinding bind(@NonNull final View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    // id always holds the id currently being checked, so after a break it names the missing view.
    missingId: {
      id = ResourceIds.firstButton;
      final MaterialButton firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = ResourceIds.secondButton;
      final MaterialButton secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = ResourceIds.progressBar;
      final ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = ResourceIds.firstTextView;
      final TextView firstTextView = ViewBindings.findChildViewById(rootView, id);
      if (firstTextView == null) {
        break missingId;
      }

      id = ResourceIds.secondTextView;
      final TextView secondTextView = ViewBindings.findChildViewById(rootView, id);
      if (secondTextView == null) {
        break missingId;
      }

      id = ResourceIds.thirdTextView;
      final TextView thirdTextView = ViewBindings.findChildViewById(rootView, id);
      if (thirdTextView == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; any other root throws
      // ClassCastException.
      return new ActivityAuthBinding((ConstraintLayout) rootView, firstButton, secondButton,
          progressBar, firstTextView, secondTextView, thirdTextView);
    }
    // Turns the numeric id into its resource name, so the message names the first of the six views
    // that was not found.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the onboarding layout's ConstraintLayout root and five required children in typed final
 * fields. inflate creates the layout and hands the root to bind. bind resolves the children in
 * order and throws on the first one missing, so a returned binding always holds all five views.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityOnboardingBinding {
  @NonNull
  public final MaterialButton button;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final TextView pageText;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Reached only from bind, after every child lookup has succeeded.
   */
  private ActivityOnboardingBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final MaterialButton button, @NonNull final LinearLayout contentLayout,
      @NonNull final LinearLayout footerLayout,
      @NonNull final TextView pageText, @NonNull final ViewPager2 pager) {
    this.rootView = rootView;
    this.button = button;
    this.contentLayout = contentLayout;
    this.footerLayout = footerLayout;
    this.pageText = pageText;
    this.pager = pager;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false here so that the explicit addView below is the only place the root joins the
    // parent.
    View root = inflater.inflate(LayoutIds.activityOnboarding, parent, false);
    if (attachToParent) {
      // When attaching, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The button field is filled from the onboardingButton ID, not from a plain button ID, so
      // the layout must use that name.
      id = ResourceIds.onboardingButton;
      MaterialButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = ResourceIds.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      // Likewise, footerLayout is read from the onboardingFooterLayout ID.
      id = ResourceIds.onboardingFooterLayout;
      LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = ResourceIds.pageText;
      TextView pageText = ViewBindings.findChildViewById(rootView, id);
      if (pageText == null) {
        break missingId;
      }

      id = ResourceIds.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout, or it throws
      // ClassCastException.
      return new ActivityOnboardingBinding((ConstraintLayout) rootView, button, contentLayout,
          footerLayout, pageText, pager);
    }
    // id holds the ID from the failed lookup, for example ResourceIds.pageText when the text view
    // is the first one absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

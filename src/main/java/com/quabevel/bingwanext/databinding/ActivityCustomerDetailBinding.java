/*
 * Binds the views of LayoutIds.activity_customer_detail to typed fields on a FrameLayout root.
 * inflate creates the tree, optionally adds it to a parent, and then calls bind. bind looks up six
 * required children in order and either returns the binding or throws a NullPointerException
 * naming the first absent id.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityCustomerDetailBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final RecyclerView rvTransactions;

  @NonNull
  public final TextView tvPhone;

  /**
   * Typed as the AppCompat Toolbar rather than MaterialToolbar, so the view under
   * ResourceIds.toolbar in this layout must be a Toolbar or a subclass, or the assignment in bind
   * throws ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * No checks here; non-null holds because bind, the only caller, throws before constructing if
   * any view is missing.
   */
  private ActivityCustomerDetailBinding(@NonNull FrameLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull LinearLayout llContent, @NonNull ProgressBar pbLoading,
      @NonNull RecyclerView rvTransactions, @NonNull TextView tvPhone, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.llContent = llContent;
    this.pbLoading = pbLoading;
    this.rvTransactions = rvTransactions;
    this.tvPhone = tvPhone;
    this.toolbar = toolbar;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCustomerDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCustomerDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout parameters; addView below attaches when asked and needs a
    // non-null parent.
    View root = inflater.inflate(LayoutIds.activity_customer_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCustomerDetailBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // id is set before each lookup, so a break leaves it naming the failed view. For example, a
    // missing rvTransactions, after appBar, llContent and pbLoading were found, is what the
    // exception reports.
    missingId: {
      id = ResourceIds.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = ResourceIds.llContent;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = ResourceIds.pbLoading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = ResourceIds.rvTransactions;
      RecyclerView rvTransactions = ViewBindings.findChildViewById(rootView, id);
      if (rvTransactions == null) {
        break missingId;
      }

      id = ResourceIds.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = ResourceIds.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The FrameLayout cast runs only after all six lookups pass; a different root type throws
      // ClassCastException.
      return new ActivityCustomerDetailBinding((FrameLayout) rootView, appBar, llContent, pbLoading,
          rvTransactions, tvPhone, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the scheduled-transactions layout to an object exposing two filter chips and their group,
 * a content layout, a progress bar, a RecyclerView, two empty-state text views, a toolbar and an
 * empty-state linear layout. inflate builds the tree from
 * LayoutIds.activity_scheduled_transactions and passes its root to bind. bind resolves all ten
 * children by id in a fixed order and returns a fully filled binding, or throws naming the first
 * id not found.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityScheduledTransactionsBinding {
  /**
   * Reached only through getRoot(). bind casts the given view to CoordinatorLayout, so the layout
   * root must be that class.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Chip firstFilter;

  @NonNull
  public final ChipGroup filterGroup;

  @NonNull
  public final Chip secondFilter;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerTransactions;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final TextView emptyMessage;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout layoutEmpty;

  /**
   * Private, so every instance comes from bind after all ten lookups returned non-null views.
   */
  private ActivityScheduledTransactionsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull Chip firstFilter, @NonNull ChipGroup filterGroup, @NonNull Chip secondFilter,
      @NonNull LinearLayout contentLayout, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerTransactions, @NonNull TextView emptyTitle,
      @NonNull TextView emptyMessage, @NonNull Toolbar toolbar, @NonNull LinearLayout layoutEmpty) {
    this.rootView = rootView;
    this.firstFilter = firstFilter;
    this.filterGroup = filterGroup;
    this.secondFilter = secondFilter;
    this.contentLayout = contentLayout;
    this.progressBar = progressBar;
    this.recyclerTransactions = recyclerTransactions;
    this.emptyTitle = emptyTitle;
    this.emptyMessage = emptyMessage;
    this.toolbar = toolbar;
    this.layoutEmpty = layoutEmpty;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScheduledTransactionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScheduledTransactionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so LayoutInflater returns the new root rather than the parent.
    // bind must receive that root to find the children and cast it. The parent still provides
    // layout params.
    View root = inflater.inflate(LayoutIds.activity_scheduled_transactions, parent, false);
    // attachToParent set to true requires a non-null parent, since addView is called on it
    // unchecked.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScheduledTransactionsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its id can be reported.
    int id;
    // Each failed lookup breaks out of this labeled block with id holding the missing id. The code
    // after the block runs only on failure.
    missingId: {
      // The chip stored in firstFilter is looked up by ResourceIds.chipActive. It is the id name
      // that must exist in the layout, not the field name.
      id = ResourceIds.chipActive;
      Chip firstFilter = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (firstFilter == null) {
        break missingId;
      }

      id = ResourceIds.filterGroup;
      ChipGroup filterGroup = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
      if (filterGroup == null) {
        break missingId;
      }

      id = ResourceIds.secondFilter;
      Chip secondFilter = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (secondFilter == null) {
        break missingId;
      }

      // The field contentLayout is resolved from ResourceIds.scheduledContentLayout, so the layout
      // must use that id.
      id = ResourceIds.scheduledContentLayout;
      LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.progressBar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The field recyclerTransactions is resolved from ResourceIds.transactionList.
      id = ResourceIds.transactionList;
      RecyclerView recyclerTransactions = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerTransactions == null) {
        break missingId;
      }

      id = ResourceIds.emptyTitle;
      TextView emptyTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = ResourceIds.emptyMessage;
      TextView emptyMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (emptyMessage == null) {
        break missingId;
      }

      id = ResourceIds.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = ResourceIds.layoutEmpty;
      // No explicit cast is needed because findChildViewById is generic and infers LinearLayout
      // from the assignment. A view of another type still fails with ClassCastException here, as
      // with the casts above.
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      // The root is cast last, after all ten children are found. A layout with every id but a
      // different root class fails here with ClassCastException.
      return new ActivityScheduledTransactionsBinding((CoordinatorLayout) rootView, firstFilter,
          filterGroup, secondFilter, contentLayout, progressBar, recyclerTransactions, emptyTitle,
          emptyMessage, toolbar, layoutEmpty);
    }
    // Converts the failed id into its package:type/entry name for the message.
    // Resources.getResourceName throws Resources.NotFoundException if the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing immediately means a layout missing any required id fails when bind is called, not
    // when the missing field is later used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

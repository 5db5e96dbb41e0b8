/*
 * Binds the views of the second offers layout variant to typed fields, using the same pattern as
 * the main offers binding but for a smaller set of views. inflate creates the layout from
 * LayoutIds.activityOffersClean and passes its root to bind. bind resolves twelve child IDs in
 * order, aborts on the first one missing, and casts the root to CoordinatorLayout. It never looks
 * up the main offers binding's button, card or footer IDs, so this layout does not need to contain
 * them.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityOffersCleanBinding {
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Chip chipOne;

  @NonNull
  public final Chip chipTwo;

  @NonNull
  public final ChipGroup chipGroup;

  @NonNull
  public final Chip chipThree;

  @NonNull
  public final Chip chipFour;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final LinearLayout panelLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The root is returned by getRoot; it is typed as CoordinatorLayout only because bind's cast
   * guarantees that type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Arguments arrive here only from bind, after each one has passed its null check.
   */
  private ActivityOffersCleanBinding(@NonNull final CoordinatorLayout rootView,
      @NonNull final AppBarLayout appBar, @NonNull final Chip chipOne,
      @NonNull final Chip chipTwo,
      @NonNull final ChipGroup chipGroup, @NonNull final Chip chipThree,
      @NonNull final Chip chipFour,
      @NonNull final FloatingActionButton fab, @NonNull final LinearLayout panelLayout,
      @NonNull final RecyclerView recyclerView, @NonNull final TextView titleText,
      @NonNull final TextView subtitleText, @NonNull final Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.chipOne = chipOne;
    this.chipTwo = chipTwo;
    this.chipGroup = chipGroup;
    this.chipThree = chipThree;
    this.chipFour = chipFour;
    this.fab = fab;
    this.panelLayout = panelLayout;
    this.recyclerView = recyclerView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOffersCleanBinding inflate(@NonNull LayoutInflater inflater) {
    // A convenience overload that inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOffersCleanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater, which lets bind work on the inflated root
    // itself rather than on the parent that the root was added to.
    View root = inflater.inflate(LayoutIds.activityOffersClean, parent, false);
    if (attachToParent) {
      // This dereference throws NullPointerException if the caller asks to attach but passes a
      // null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOffersCleanBinding bind(@NonNull View rootView) {
    // Holds the ID currently being resolved, which the error path uses after a break.
    int id;
    // Breaking out of this labeled block skips the return and falls through to the exception
    // below.
    missingId: {
      id = ResourceIds.appBar;
      // A match of the wrong class is not a null result: the implicit generic cast throws
      // ClassCastException at this assignment.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = ResourceIds.chipOne;
      Chip chipOne = ViewBindings.findChildViewById(rootView, id);
      if (chipOne == null) {
        break missingId;
      }

      id = ResourceIds.chipTwo;
      Chip chipTwo = ViewBindings.findChildViewById(rootView, id);
      if (chipTwo == null) {
        break missingId;
      }

      id = ResourceIds.chipGroup;
      ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      id = ResourceIds.chipThree;
      Chip chipThree = ViewBindings.findChildViewById(rootView, id);
      if (chipThree == null) {
        break missingId;
      }

      id = ResourceIds.chipFour;
      Chip chipFour = ViewBindings.findChildViewById(rootView, id);
      if (chipFour == null) {
        break missingId;
      }

      id = ResourceIds.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = ResourceIds.panelLayout;
      LinearLayout panelLayout = ViewBindings.findChildViewById(rootView, id);
      if (panelLayout == null) {
        break missingId;
      }

      id = ResourceIds.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ResourceIds.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // A ClassCastException is thrown here if the layout's root is not a CoordinatorLayout.
      return new ActivityOffersCleanBinding((CoordinatorLayout) rootView, appBar, chipOne, chipTwo,
          chipGroup, chipThree, chipFour, fab, panelLayout, recyclerView, titleText, subtitleText,
          toolbar);
    }
    // getResourceName turns the numeric ID into its package:type/entry name; an ID unknown to
    // these resources would make it throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception message names only the first view that was not found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

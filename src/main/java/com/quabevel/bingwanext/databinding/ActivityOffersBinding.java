/*
 * Gives typed access to the views of the offers activity layout, so callers read fields instead of
 * searching the hierarchy themselves. Both inflate methods create the layout and then call bind,
 * and bind can also be called directly on a root that is already inflated. bind looks up each
 * required child by resource ID in a fixed order and stops at the first one that is absent; only
 * when all fifteen are found does it call the private constructor. The fields are final and set
 * once, so a binding that was returned always holds every view.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityOffersBinding {
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final MaterialButton button;

  @NonNull
  public final MaterialCardView card;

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
  public final LinearLayout footerLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Kept private and exposed through getRoot; its type is CoordinatorLayout because bind casts the
   * root to that class before constructing.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked that
   * each argument is non-null.
   */
  private ActivityOffersBinding(@NonNull final CoordinatorLayout rootView,
      @NonNull final AppBarLayout appBar, @NonNull final MaterialButton button,
      @NonNull final MaterialCardView card,
      @NonNull final Chip chipOne,
      @NonNull final Chip chipTwo, @NonNull final ChipGroup chipGroup,
      @NonNull final Chip chipThree,
      @NonNull final Chip chipFour, @NonNull final FloatingActionButton fab,
      @NonNull final LinearLayout panelLayout, @NonNull final LinearLayout footerLayout,
      @NonNull final RecyclerView recyclerView,
      @NonNull final TextView titleText, @NonNull final TextView subtitleText,
      @NonNull final Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.button = button;
    this.card = card;
    this.chipOne = chipOne;
    this.chipTwo = chipTwo;
    this.chipGroup = chipGroup;
    this.chipThree = chipThree;
    this.chipFour = chipFour;
    this.fab = fab;
    this.panelLayout = panelLayout;
    this.footerLayout = footerLayout;
    this.recyclerView = recyclerView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the exact view object that bind received, so changes made through it affect the live
    // hierarchy.
    return rootView;
  }

  @NonNull
  public static ActivityOffersBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root element's layout params are not resolved against any container,
    // and the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOffersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for it; attach is always
    // false here because attaching is done on the next lines, so bind sees the same root either
    // way.
    View root = inflater.inflate(LayoutIds.activityOffers, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOffersBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that the value from the last lookup attempt is still
    // available after a break.
    int id;
    // Any failed lookup breaks out of this block to the error path after it, and only a pass
    // through every check reaches the return.
    missingId: {
      id = ResourceIds.appBar;
      // findChildViewById searches beneath rootView, and its generic result is cast to the
      // declared type, so a view with this ID but another class throws ClassCastException rather
      // than giving null.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      // id is reassigned before each lookup so that the error message names the view that failed,
      // not an earlier one.
      id = ResourceIds.button;
      MaterialButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = ResourceIds.card;
      MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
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

      id = ResourceIds.footerLayout;
      LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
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

      // The root itself must be a CoordinatorLayout, or this cast throws ClassCastException even
      // though every child was found.
      return new ActivityOffersBinding((CoordinatorLayout) rootView, appBar, button, card,
          chipOne, chipTwo, chipGroup, chipThree, chipFour, fab, panelLayout, footerLayout,
          recyclerView, titleText, subtitleText, toolbar);
    }
    // For example, if everything up to chipOne is found but chipTwo is not, id still holds
    // ResourceIds.chipTwo here, and its full name, in package:type/entry form, goes into the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported, so a layout that lacks several
    // views fails on the earliest one checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the quick-sell layout in an object whose final fields reach thirteen child views directly,
 * with the CoordinatorLayout root behind getRoot(). The inflate overloads build the view tree from
 * LayoutIds.activity_quick_sell and pass its root to bind. bind looks up each child by its
 * ResourceIds entry in a fixed order. It then either returns a binding with every field filled or
 * throws naming the first id it could not find. The constructor sets every field once and nothing
 * reassigns them, so a binding never changes which views it points to.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityQuickSellBinding {
  /**
   * Private, so it is read only through getRoot(). bind fills it by casting the view it was given,
   * so the layout's root element must be a CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * This field and the others below are non-null once an instance exists, because bind calls the
   * constructor only after every lookup has returned a view.
   */
  @NonNull
  public final MaterialButton confirmButton;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final Chip firstChip;

  @NonNull
  public final Chip secondChip;

  @NonNull
  public final ChipGroup firstChipGroup;

  @NonNull
  public final ChipGroup secondChipGroup;

  @NonNull
  public final Chip thirdChip;

  @NonNull
  public final Chip fourthChip;

  @NonNull
  public final TextInputEditText amountInput;

  @NonNull
  public final TextInputLayout amountLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so every instance comes from bind, which has already rejected any null view before
   * this runs.
   */
  private ActivityQuickSellBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton confirmButton, @NonNull MaterialButton cancelButton,
      @NonNull Chip firstChip, @NonNull Chip secondChip, @NonNull ChipGroup firstChipGroup,
      @NonNull ChipGroup secondChipGroup, @NonNull Chip thirdChip, @NonNull Chip fourthChip,
      @NonNull TextInputEditText amountInput, @NonNull TextInputLayout amountLayout,
      @NonNull ProgressBar progressBar, @NonNull TextView statusText, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.cancelButton = cancelButton;
    this.firstChip = firstChip;
    this.secondChip = secondChip;
    this.firstChipGroup = firstChipGroup;
    this.secondChipGroup = secondChipGroup;
    this.thirdChip = thirdChip;
    this.fourthChip = fourthChip;
    this.amountInput = amountInput;
    this.amountLayout = amountLayout;
    this.progressBar = progressBar;
    this.statusText = statusText;
    this.toolbar = toolbar;
  }

  /**
   * Returns the same object bind received, not a copy, so changes made through it act on the bound
   * view tree.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is attached nowhere and gets no layout params from a
   * parent.
   */
  @NonNull
  public static ActivityQuickSellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQuickSellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attach so that inflate returns the new layout root. With true,
    // LayoutInflater would return the parent instead, and bind would then search and cast the
    // wrong view. The parent is still passed so the root gets layout params generated from it.
    View root = inflater.inflate(LayoutIds.activity_quick_sell, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view that already holds this layout, whether it came from inflate here or was
   * inflated elsewhere. All thirteen ids are checked before an instance is built.
   */
  @NonNull
  public static ActivityQuickSellBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its id can be reported.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id that was
    // not found. Reaching the return inside the block means every lookup succeeded.
    missingId: {
      // Lookups run in this order and stop at the first miss. For example, if confirmButton is
      // found but cancelButton is not, id is left at ResourceIds.cancelButton and only that name
      // is reported, even if later views are also absent.
      id = ResourceIds.confirmButton;
      MaterialButton confirmButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = ResourceIds.cancelButton;
      MaterialButton cancelButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = ResourceIds.firstChip;
      Chip firstChip = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (firstChip == null) {
        break missingId;
      }

      id = ResourceIds.secondChip;
      Chip secondChip = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (secondChip == null) {
        break missingId;
      }

      id = ResourceIds.firstChipGroup;
      ChipGroup firstChipGroup = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
      if (firstChipGroup == null) {
        break missingId;
      }

      id = ResourceIds.secondChipGroup;
      ChipGroup secondChipGroup = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
      if (secondChipGroup == null) {
        break missingId;
      }

      id = ResourceIds.thirdChip;
      Chip thirdChip = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (thirdChip == null) {
        break missingId;
      }

      id = ResourceIds.fourthChip;
      Chip fourthChip = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (fourthChip == null) {
        break missingId;
      }

      id = ResourceIds.amountInput;
      TextInputEditText amountInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (amountInput == null) {
        break missingId;
      }

      id = ResourceIds.amountLayout;
      TextInputLayout amountLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (amountLayout == null) {
        break missingId;
      }

      id = ResourceIds.progressBar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = ResourceIds.statusText;
      TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = ResourceIds.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast assumes the layout root is a CoordinatorLayout. Any other root type fails here
      // with ClassCastException rather than with the missing-view message.
      return new ActivityQuickSellBinding((CoordinatorLayout) rootView, confirmButton, cancelButton,
          firstChip, secondChip, firstChipGroup, secondChipGroup, thirdChip, fourthChip, amountInput,
          amountLayout, progressBar, statusText, toolbar);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    // It throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a layout that drops or renames any of these ids fails at bind time, not
    // later when the field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

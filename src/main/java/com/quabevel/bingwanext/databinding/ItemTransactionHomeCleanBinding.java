/*
 * Binds the compact home transaction item layout, a MaterialCardView root with seven TextViews and
 * a divider, to final fields. Creation always runs through bind, either directly or after inflate.
 * bind builds the object only when all eight children are found and otherwise throws a
 * NullPointerException naming the first id that was not found. Every TextView field is filled from
 * an id whose name differs from the field, so follow the lookups in bind, not the field names.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemTransactionHomeCleanBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView amountText;

  @NonNull
  public final TextView codeText;

  @NonNull
  public final TextView typeText;

  @NonNull
  public final TextView noteText;

  @NonNull
  public final TextView phoneText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final View divider;

  /**
   * Only bind calls this, passing views in the same order as the fields, after each one was found.
   */
  private ItemTransactionHomeCleanBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView amountText, @NonNull TextView codeText, @NonNull TextView typeText,
      @NonNull TextView noteText, @NonNull TextView phoneText, @NonNull TextView statusText,
      @NonNull TextView timeText, @NonNull View divider) {
    this.rootView = rootView;
    this.amountText = amountText;
    this.codeText = codeText;
    this.typeText = typeText;
    this.noteText = noteText;
    this.phoneText = phoneText;
    this.statusText = statusText;
    this.timeText = timeText;
    this.divider = divider;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates a detached item with no parent.
   */
  @NonNull
  public static ItemTransactionHomeCleanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTransactionHomeCleanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root. When attachToParent is true, addView does it, and
    // parent must then be non-null.
    View root = inflater.inflate(LayoutIds.itemTransactionHomeClean, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTransactionHomeCleanBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // A break leaves id on the failed lookup. If transactionFee is absent, five views were found
    // and are dropped, and the message names transactionFee.
    missingId: {
      // amountText is filled from transactionDate, and the following lookups continue the shift:
      // codeText from transactionAmount, typeText from transactionPhone, noteText from
      // transactionStatus, phoneText from transactionCode, statusText from transactionFee and
      // timeText from transactionTotal.
      id = ResourceIds.transactionDate;
      TextView amountText = ViewBindings.findChildViewById(rootView, id);
      if (amountText == null) {
        break missingId;
      }

      id = ResourceIds.transactionAmount;
      TextView codeText = ViewBindings.findChildViewById(rootView, id);
      if (codeText == null) {
        break missingId;
      }

      id = ResourceIds.transactionPhone;
      TextView typeText = ViewBindings.findChildViewById(rootView, id);
      if (typeText == null) {
        break missingId;
      }

      id = ResourceIds.transactionStatus;
      TextView noteText = ViewBindings.findChildViewById(rootView, id);
      if (noteText == null) {
        break missingId;
      }

      id = ResourceIds.transactionCode;
      TextView phoneText = ViewBindings.findChildViewById(rootView, id);
      if (phoneText == null) {
        break missingId;
      }

      id = ResourceIds.transactionFee;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = ResourceIds.transactionTotal;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = ResourceIds.transactionDivider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The cast requires the root to be a MaterialCardView, or it throws a ClassCastException.
      return new ItemTransactionHomeCleanBinding((MaterialCardView) rootView, amountText, codeText,
          typeText, noteText, phoneText, statusText, timeText, divider);
    }
    // Runs only after a break and resolves id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

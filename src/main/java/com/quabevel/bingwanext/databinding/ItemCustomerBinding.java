/*
 * Binds a customer list-item card whose root is a MaterialCardView and exposes four text views.
 * inflate builds the card, optionally attaches it to parent, and calls bind. bind resolves the
 * four views by id and throws on the first missing one, so a returned binding has no null field.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

/**
 * The constructor is private, and bind is its only caller.
 */
public final class ItemCustomerBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView firstTextView;

  @NonNull
  public final TextView secondTextView;

  @NonNull
  public final TextView thirdTextView;

  @NonNull
  public final TextView fourthTextView;

  /**
   * Only stores references that bind has already checked.
   */
  private ItemCustomerBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView firstTextView, @NonNull TextView secondTextView,
      @NonNull TextView thirdTextView, @NonNull TextView fourthTextView) {
    this.rootView = rootView;
    this.firstTextView = firstTextView;
    this.secondTextView = secondTextView;
    this.thirdTextView = thirdTextView;
    this.fourthTextView = fourthTextView;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCustomerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCustomerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.item_customer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Performs four lookups in order, from the first to the fourth text view. The first null ends
   * the search.
   */
  @NonNull
  public static ItemCustomerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // With the second and fourth text views both missing, id remains customer_second_text_view,
    // and only that view is reported.
    missingId: {
      id = ResourceIds.customer_first_text_view;
      TextView firstTextView = ViewBindings.findChildViewById(rootView, id);
      if (firstTextView == null) {
        break missingId;
      }

      id = ResourceIds.customer_second_text_view;
      TextView secondTextView = ViewBindings.findChildViewById(rootView, id);
      if (secondTextView == null) {
        break missingId;
      }

      id = ResourceIds.customer_third_text_view;
      TextView thirdTextView = ViewBindings.findChildViewById(rootView, id);
      if (thirdTextView == null) {
        break missingId;
      }

      id = ResourceIds.customer_fourth_text_view;
      TextView fourthTextView = ViewBindings.findChildViewById(rootView, id);
      if (fourthTextView == null) {
        break missingId;
      }

      // Reached after all four lookups succeed. The cast rejects any root that is not a
      // MaterialCardView with ClassCastException.
      return new ItemCustomerBinding((MaterialCardView) rootView, firstTextView, secondTextView,
          thirdTextView, fourthTextView);
    }
    // The message names the missing view using the resource name of the id left by the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

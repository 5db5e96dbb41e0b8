/*
 * Binds the failure reason layout, a MaterialCardView holding three TextViews. bind checks the
 * children in the order firstText, secondText, thirdText and stops at the first one missing. The
 * root is cast to a card only once all three have been found, and then the private constructor
 * stores them.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemFailureReasonBinding {
  private final MaterialCardView rootView;

  public final TextView firstText;

  public final TextView secondText;

  public final TextView thirdText;

  /**
   * Only bind calls this, after every child has passed its null check, so all the fields are
   * non-null.
   */
  private ItemFailureReasonBinding(MaterialCardView rootView, TextView firstText,
      TextView secondText, TextView thirdText) {
    this.rootView = rootView;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
  }

  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * No parent is used, so the card comes back detached and without parent-derived LayoutParams.
   */
  public static ItemFailureReasonBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, since addView is called on it directly.
   */
  public static ItemFailureReasonBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.itemFailureReason, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a MaterialCardView, or the cast in the return throws ClassCastException.
   */
  public static ItemFailureReasonBinding bind(View rootView) {
    // Resolves each required child in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      id = ResourceIds.failureFirstText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.failureSecondText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResourceIds.failureThirdText;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      return new ItemFailureReasonBinding((MaterialCardView) rootView, firstText, secondText,
          thirdText);
    }
    // Reached only through a break, at which point id names the child that was absent, for example
    // ResourceIds.failureThirdText when only the first two were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

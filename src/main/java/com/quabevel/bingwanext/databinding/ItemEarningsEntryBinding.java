/*
 * Binds the earnings entry layout, a LinearLayout holding three TextViews, and exposes each view
 * as a final field. inflate creates the view and passes it to bind. bind finds the three children
 * by ID and builds the instance only when all of them exist.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemEarningsEntryBinding {
  private final LinearLayout rootView;

  public final TextView firstText;

  public final TextView secondText;

  public final TextView thirdText;

  private ItemEarningsEntryBinding(LinearLayout rootView, TextView firstText,
      TextView secondText, TextView thirdText) {
    this.rootView = rootView;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root is returned without being attached anywhere.
   */
  public static ItemEarningsEntryBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemEarningsEntryBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Here the parent only supplies LayoutParams. The addView step below needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(LayoutIds.itemEarningsEntry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, or the cast in the return throws ClassCastException.
   */
  public static ItemEarningsEntryBinding bind(View rootView) {
    // Resolves each required child in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      id = ResourceIds.earningsFirstText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.earningsSecondText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      // ItemLogEntryBinding and ItemNotificationRowBinding use this ID as well. Each lookup
      // searches only under the given rootView, so a view with the same ID in another layout is
      // never picked up.
      id = ResourceIds.itemEntryText;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      return new ItemEarningsEntryBinding((LinearLayout) rootView, firstText, secondText,
          thirdText);
    }
    // id still holds the failed lookup. For example, it is ResourceIds.earningsSecondText if only
    // the first text was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

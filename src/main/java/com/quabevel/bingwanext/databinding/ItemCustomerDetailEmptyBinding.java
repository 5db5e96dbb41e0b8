/*
 * Wraps an item layout whose root is a LinearLayout and exposes no child views, only the root.
 * inflate builds the layout and passes it to bind, which wraps the root without any id lookups.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.res.LayoutIds;

public final class ItemCustomerDetailEmptyBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemCustomerDetailEmptyBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCustomerDetailEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCustomerDetailEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.item_customer_detail_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCustomerDetailEmptyBinding bind(@NonNull View rootView) {
    // With no child lookups, this explicit null check is the only validation. Its message names
    // the parameter rather than a view id.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast is the only check on the view, so any LinearLayout is accepted whatever its
    // children are.
    return new ItemCustomerDetailEmptyBinding((LinearLayout) rootView);
  }
}

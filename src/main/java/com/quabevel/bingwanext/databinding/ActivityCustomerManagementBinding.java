/*
 * Binds the views of LayoutIds.activity_customer_management to typed fields on a LinearLayout
 * root. The inflate overloads inflate and optionally attach the root, then call bind. bind checks
 * seven child ids in field order and throws a NullPointerException naming the first absent one;
 * otherwise every field is non-null.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityCustomerManagementBinding {
  /**
   * rootView and llCount are both LinearLayout, but only llCount comes from an id lookup; the root
   * is the object bind received.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etSearch;

  @NonNull
  public final LinearLayout llCount;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final RecyclerView rvCustomers;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Parameters are positional, and tvCount and tvEmpty share the TextView type, so swapping them
   * here without changing bind still compiles.
   */
  private ActivityCustomerManagementBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etSearch, @NonNull LinearLayout llCount,
      @NonNull ProgressBar pbLoading, @NonNull RecyclerView rvCustomers,
      @NonNull TextView tvCount, @NonNull TextView tvEmpty, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.llCount = llCount;
    this.pbLoading = pbLoading;
    this.rvCustomers = rvCustomers;
    this.tvCount = tvCount;
    this.tvEmpty = tvEmpty;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCustomerManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no LayoutParams from a container and is never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCustomerManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.activity_customer_management, parent, false);
    // attachToParent true with a null parent throws NullPointerException here. When it succeeds,
    // the view is attached before bind runs, so a later bind failure leaves it in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCustomerManagementBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each id is assigned before its lookup, so the value current at the break names the view that
    // failed. For example, when tvEmpty is absent, id still holds ResourceIds.tvEmpty and toolbar
    // is never looked up.
    missingId: {
      id = ResourceIds.etSearch;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = ResourceIds.llCount;
      LinearLayout llCount = ViewBindings.findChildViewById(rootView, id);
      if (llCount == null) {
        break missingId;
      }

      id = ResourceIds.pbLoading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = ResourceIds.rvCustomers;
      RecyclerView rvCustomers = ViewBindings.findChildViewById(rootView, id);
      if (rvCustomers == null) {
        break missingId;
      }

      id = ResourceIds.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = ResourceIds.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = ResourceIds.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityCustomerManagementBinding((LinearLayout) rootView, etSearch, llCount,
          pbLoading, rvCustomers, tvCount, tvEmpty, toolbar);
    }
    // getResourceName yields the package:type/entry name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

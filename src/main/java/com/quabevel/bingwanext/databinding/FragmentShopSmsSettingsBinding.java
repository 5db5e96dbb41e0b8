/*
 * Binds the FRAGMENT_SHOP_SMS_SETTINGS layout, a LinearLayout root with a MaterialButton and a
 * RecyclerView, to typed fields. inflate passes the root to bind, which looks up the button and
 * then the list, and throws a NullPointerException naming the first missing ID.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class FragmentShopSmsSettingsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton actionButton;

  @NonNull
  public final RecyclerView recycler;

  private FragmentShopSmsSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton actionButton, @NonNull RecyclerView recycler) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.recycler = recycler;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShopSmsSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShopSmsSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.FRAGMENT_SHOP_SMS_SETTINGS, parent, false);
    // A true attachToParent with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShopSmsSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The field actionButton is filled from the button3 ID, so the field name does not match the
      // layout's ID for this button.
      id = ResourceIds.button3;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // The field is named recycler, but the lookup reads the recyclerViewSms ID. A layout
      // rename must change this constant.
      id = ResourceIds.recyclerViewSms;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; the cast to LinearLayout fails with
      // ClassCastException if the layout root is another class.
      return new FragmentShopSmsSettingsBinding((LinearLayout) rootView, actionButton, recycler);
    }
    // getResourceName gives the package:type/entry name of the missing ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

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

/**
 * Binds the shop SMS settings layout: a LinearLayout root with one button and one list.
 */
public final class FragmentShopSmsSettingsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton button3;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentShopSmsSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton button3, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.button3 = button3;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShopSmsSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is done by addView, not the inflater, so attachToParent true needs a non-null
   * parent.
   */
  @NonNull
  public static FragmentShopSmsSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.FRAGMENT_SHOP_SMS_SETTINGS, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails on the first absent view, naming its resource ID. A non-LinearLayout root fails at the
   * cast.
   */
  @NonNull
  public static FragmentShopSmsSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = ResourceIds.button3;
      MaterialButton button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      // The field is named recyclerView, but the lookup reads the recyclerViewSms ID. A layout
      // rename must change this constant.
      id = ResourceIds.recyclerViewSms;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentShopSmsSettingsBinding((LinearLayout) rootView, button3, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the fragment_auto_reply_settings layout, whose root is a LinearLayout, to three buttons
 * and a RecyclerView. The inflate overloads build the tree and call bind. bind looks up the four
 * children in order and throws an exception naming the first absent id; otherwise it passes them,
 * with the cast root, to the private constructor.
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

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class FragmentAutoReplySettingsBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Filled from ResourceIds.firstButton in bind, and the next two fields come from secondButton
   * and thirdButton, so the field names differ from the id names.
   */
  @NonNull
  public final MaterialButton btnAddTemplate;

  @NonNull
  public final MaterialButton btnRestoreDefaults;

  @NonNull
  public final MaterialButton btnSendTest;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentAutoReplySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAddTemplate, @NonNull MaterialButton btnRestoreDefaults,
      @NonNull MaterialButton btnSendTest, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.btnAddTemplate = btnAddTemplate;
    this.btnRestoreDefaults = btnRestoreDefaults;
    this.btnSendTest = btnSendTest;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAutoReplySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAutoReplySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false and attaching happens below, so parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(LayoutIds.fragment_auto_reply_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAutoReplySettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported.
    int id;
    missingId: {
      id = ResourceIds.firstButton;
      MaterialButton btnAddTemplate = ViewBindings.findChildViewById(rootView, id);
      if (btnAddTemplate == null) {
        break missingId;
      }

      id = ResourceIds.secondButton;
      MaterialButton btnRestoreDefaults = ViewBindings.findChildViewById(rootView, id);
      if (btnRestoreDefaults == null) {
        break missingId;
      }

      id = ResourceIds.thirdButton;
      MaterialButton btnSendTest = ViewBindings.findChildViewById(rootView, id);
      if (btnSendTest == null) {
        break missingId;
      }

      id = ResourceIds.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new FragmentAutoReplySettingsBinding((LinearLayout) rootView, btnAddTemplate,
      btnRestoreDefaults,
          btnSendTest, recyclerView);
    }
    // id is the first id whose lookup returned null, for example ResourceIds.recyclerView when
    // only the three buttons were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the two children of the LayoutIds.dialogShopSmsTemplate layout, a text
 * input and a text view, under a LinearLayout root. inflate builds the tree and passes its root to
 * bind, which throws a NullPointerException naming the first id it cannot find.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class DialogShopSmsTemplateBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText input;

  @NonNull
  public final TextView textView;

  /**
   * Private, so every instance comes from bind with both views found. The two arguments have
   * different types, so a swapped call does not compile.
   */
  private DialogShopSmsTemplateBinding(
      @NonNull LinearLayout rootView,
      @NonNull TextInputEditText input,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.input = input;
    this.textView = textView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShopSmsTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShopSmsTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.dialogShopSmsTemplate, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static DialogShopSmsTemplateBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // These two id constants are the same ones DialogEditTemplateBinding looks up for its
      // firstInput and titleView.
      id = ResourceIds.resourceId2131231378;
      TextInputEditText input = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131232028;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new DialogShopSmsTemplateBinding((LinearLayout) rootView, input, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
